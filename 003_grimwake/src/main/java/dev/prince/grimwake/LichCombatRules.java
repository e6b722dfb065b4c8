/*
 * Combat arithmetic: damage scales up 20% for each life above one, up to five lives (3 lives gives
 * 1.4), and each harvest adds 15% of maximum health, capped at 666.
 */
package dev.prince.grimwake;

public final class LichCombatRules {
	public static final double EXECUTE_FRACTION = 0.15;
	public static final double MAX_HARVEST = 666.0;

	public static float lifeDamageScale(int lives) {
		return 1.0F + 0.20F * Math.max(0, Math.min(5, lives) - 1);
	}

	public static double harvestAfter(double before, double maximumHealth) {
		if (!Double.isFinite(before) || before < 0.0) before = 0.0;
		// Bad or non-positive maximum health adds nothing.
		if (!Double.isFinite(maximumHealth) || maximumHealth <= 0.0) return Math.min(MAX_HARVEST, before);
		return Math.min(MAX_HARVEST, before + EXECUTE_FRACTION * maximumHealth);
	}

	private LichCombatRules() {}
}
