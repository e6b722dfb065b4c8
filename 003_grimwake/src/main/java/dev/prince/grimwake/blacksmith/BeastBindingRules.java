/*
 * Pure static formulas for a summoned companion: a tick countdown, a bonus to maximum health,
 * weapon damage bonuses and scaling of damage dealt to one's own companion. Each method turns
 * non-finite or out-of-range input into zero, so callers can pass raw attribute values.
 */
package dev.prince.grimwake.blacksmith;

/** Pure formulas and timers kept independent from live entity state. */
public final class BeastBindingRules {
	public static final int SUMMON_DURATION_TICKS = 20 * 60;
	public static final int SUMMON_COOLDOWN_TICKS = 20 * 60 * 5;
	public static final int DEATH_COOLDOWN_TICKS = 20 * 60 * 5;

	private BeastBindingRules() {}

	/**
	 * Counts down one tick per call and stops at zero, so negative inputs also settle at zero.
	 */
	public static int remainingTick(int ticks) { return ticks > 0 ? ticks - 1 : 0; }

	public static double summonHealthBonus(double maximumHealth) {
		if (!Double.isFinite(maximumHealth) || maximumHealth <= 0) return 0;
		// Both branches give 75 at 150 health; above that, 20% applies but never less than 75. For
		// example, 200 gives 75 and 500 gives 100.
		return maximumHealth <= 150 ? maximumHealth * 0.5 : Math.max(75, maximumHealth * 0.2);
	}

	public static double weaponDamageBonus(double baseDamage) {
		return Double.isFinite(baseDamage) && baseDamage > 0 ? baseDamage : 0;
	}

	public static double weaponDamageBonus(double baseDamage, double maximumHealth) {
		if (!Double.isFinite(baseDamage) || baseDamage < 0 || !Double.isFinite(maximumHealth) || maximumHealth <= 0) return 0;
		// For example, base 6 with maximum health 100 gives 6 + 8 + 5 = 19.
		double bonus = baseDamage + maximumHealth * 0.08D + 5D;
		return Double.isFinite(bonus) ? bonus : 0D;
	}

	public static float ownCompanionDamage(float incoming) {
		return Float.isFinite(incoming) && incoming > 0 ? incoming * 0.1F : 0F;
	}
}
