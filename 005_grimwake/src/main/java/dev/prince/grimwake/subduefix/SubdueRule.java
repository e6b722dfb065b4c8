/*
 * Computes the health a creature must be at or below to be subdued, and checks current health
 * against that limit.
 */
package dev.prince.grimwake.subduefix;

public final class SubdueRule {
	private SubdueRule() {}

	public static double allowed(double max) {
		if (!(max > 0.0D) || Double.isInfinite(max)) {
			return 0.0D;
		}
		// Example: max 400 gives 25 * 4^0.65 ≈ 61.6; max 40 gives 10, which the floor raises to
		// 20.
		double share = max <= 100.0D
				? 0.25D * max
				: 25.0D * Math.pow(max / 100.0D, 0.65D);
		return Math.max(20.0D, share);
	}

	public static boolean eligible(double current, double max) {
		return Double.isFinite(current)
				&& Double.isFinite(max)
				&& current > 0.0D
				&& max > 0.0D
				&& current <= max
				&& current <= allowed(max);
	}
}
