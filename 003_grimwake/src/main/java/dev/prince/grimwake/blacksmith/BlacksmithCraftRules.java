/*
 * Pure static integer formulas for blacksmith crafting: level clamping to 0–5, checks on random
 * rolls, durability, costs and enchantment limits. Callers supply their own rolls. Out-of-range
 * rolls fail the range checks, except in damagePercent, which wraps them into 0–99.
 */
package dev.prince.grimwake.blacksmith;

/** Deterministic crafting, material-return and upgrade rules, isolated from Minecraft state. */
public final class BlacksmithCraftRules {
	private BlacksmithCraftRules() {}
	public static int level(int value) { return Math.max(0, Math.min(5, value)); }
	public static int ingredientCount(int level, boolean stackable) { return 1; }
	public static boolean conserve(int level, int roll) { return level(level) >= 4 && roll >= 0 && roll < 30; }
	public static boolean disassemble(int roll) { return roll >= 0 && roll < 40; }
	/**
	 * Ten percent of maximum durability, rounded up: 250 gives 25, 251 gives 26.
	 */
	public static int disassemblyDamage(int maximumDurability) { return maximumDurability <= 0 ? 0 : (int) ((maximumDurability + 9L) / 10L); }
	/**
	 * Sixty percent rounded up, at least 1: 5 gives 3, 10 gives 6.
	 */
	public static int tradeCost(int original) { return original <= 1 ? 1 : (int) Math.max(1L, (original * 60L + 99L) / 100L); }
	/** Weighted damage percentage rolled only at level 2; other levels take none. */
	public static int damagePercent(int level, int roll) {
		if (level(level) != 2) return 0;
		int normalized = Math.floorMod(roll, 100);
		return normalized < 40 ? 20 : normalized < 70 ? 30 : normalized < 85 ? 40 : 60;
	}
	public static int masteryLevel(int points) {
		return points >= 1000 ? 5 : points >= 500 ? 4 : points >= 200 ? 3 : points >= 50 ? 2 : 1;
	}
	/**
	 * Ranks 0 to 4 cost 8, 16, 24, 32 and 40; any other rank returns -1.
	 */
	public static int upgradeCost(int currentRank) { return currentRank < 0 || currentRank >= 5 ? -1 : 8 * (currentRank + 1); }
	public static int durability(int base, int bonus) { return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, base + (long) Math.max(0, bonus))); }
	/** From mastery 3 upward the tier itself multiplies durability; below that it stays at 1. */
	public static int masteryMultiplier(int tier) { int bounded = level(tier); return bounded >= 3 ? bounded : 1; }
	/**
	 * A non-positive base is returned unchanged. Otherwise base 100 at tier 4 with bonus 10 gives
	 * 410, saturating at Integer.MAX_VALUE.
	 */
	public static int durability(int base, int bonus, int tier) {
		if (base <= 0) return base;
		return (int) Math.min(Integer.MAX_VALUE, base * (long) masteryMultiplier(tier) + Math.max(0, bonus));
	}
	/**
	 * Adds 2 to a cap clamped at zero, and returns Integer.MAX_VALUE near the top so the addition
	 * cannot overflow.
	 */
	public static int enchantLimit(int configuredCap) { return configuredCap >= Integer.MAX_VALUE - 2 ? Integer.MAX_VALUE : Math.max(0, configuredCap) + 2; }
}
