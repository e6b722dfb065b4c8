package dev.prince.grimwake.cthulhu.charm;

import dev.prince.grimwake.cthulhu.CthulhuAllies;
import dev.prince.grimwake.cthulhu.CthulhuEnchant;

import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1890;

/** The Eldritch Charm armor math: how charmed pieces are counted and how
 *  they scale range, follower count, duration and fill time.
 *
 *  All levels clamp to 1..MAX_LEVEL, and piece counts to 0..MAX_PIECES,
 *  whatever level the stack actually carries. */
public final class CharmArmor {
	private CharmArmor() {}

	/** Highest charm level that counts. */
	public static final int MAX_LEVEL = 5;

	/** Seconds of fill per point of max health, indexed by level (index 0 unused). */
	public static final double[] FACTOR = {0, 1.5, 1.25, 1, 0.75, 0.5};
	/** Fill cap: at most five minutes from 0 to 100%, whatever the target. */
	public static final double MAX_FILL_SECONDS = 300;
	/** A full fill. */
	public static final int FILL = 100;
	public static final double DECAY_PER_SECOND = 10.0;

	/** Which armor slots carry the charm. */
	public static final class_1304[] SLOTS = {
			class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166};
	/** Four armor pieces plus a shield. */
	public static final int MAX_PIECES = 5;

	/** The charm level on a stack, clamped to 0..MAX_LEVEL; 0 if not charmed. */
	public static int level(class_1799 s) {
		// An unregistered CHARM counts the same as an empty or uncharmed stack, so every caller
		// sees level 0.
		if (s == null || s.method_7960() || CthulhuEnchant.CHARM == null) return 0;
		return Math.min(MAX_LEVEL, Math.max(0, class_1890.method_8225(CthulhuEnchant.CHARM, s)));
	}

	/** Pieces of charmed armor currently worn and their level data. The shield
	 *  counts as another piece. */
	public record Worn(int pieces, int levels, int maxLevel) {
		/**
		 * worn() returns this one shared instance whenever no piece is charmed.
		 */
		public static final Worn NONE = new Worn(0, 0, 0);

		public boolean any() { return pieces > 0 && maxLevel > 0; }

		/** All pieces charmed. */
		public boolean fullSet() { return pieces == MAX_PIECES; }

		/** Full set with every piece at MAX_LEVEL. */
		public boolean fullSetMaxRank() { return fullSet() && levels == MAX_PIECES * MAX_LEVEL && maxLevel == MAX_LEVEL; }

		/** Range in blocks: base range plus 0.2 per level above one on each piece. */
		public double range() { return CharmArmor.range(pieces, levels); }

		/** Seconds for this set to fill mob `m`. */
		public double fillSeconds(class_1308 m) { return CharmArmor.fillSeconds(m, this); }

		/** Max charmed followers across the whole set. */
		public int followers() { return CharmArmor.maxFollowers(pieces); }

		/** Follower duration in seconds for this set. */
		public int seconds() { return CharmArmor.seconds(levels); }
	}

	public static Worn worn(class_1309 e) {
		if (e == null || CthulhuEnchant.CHARM == null) return Worn.NONE;
		int pieces = 0;
		int levels = 0;
		int max = 0;
		for (class_1304 slot : SLOTS) {
			class_1799 s = e.method_6118(slot);
			// A stack counts only when CthulhuEnchant.armor accepts it, whatever charm level it
			// carries.
			int l = CthulhuEnchant.armor(s) ? level(s) : 0;
			if (l > 0) { pieces++; levels += l; if (l > max) max = l; }
		}
		// A shield counts as one piece even when both hands hold one; only the better level is
		// added.
		int sh = shieldLevel(e);
		if (sh > 0) { pieces++; levels += sh; if (sh > max) max = sh; }
		return pieces == 0 ? Worn.NONE : new Worn(pieces, levels, max);
	}

	/** The better charm level on a shield in either hand, or 0. */
	public static int shieldLevel(class_1309 e) {
		int best = 0;
		class_1799 main = e.method_6047();
		class_1799 off = e.method_6079();
		if (CthulhuEnchant.shield(main)) best = level(main);
		if (CthulhuEnchant.shield(off)) best = Math.max(best, level(off));
		return best;
	}

	/** 6 blocks plus 3 per piece: 6, 9, 12, 15, 18, 21. */
	public static double range(int pieces) {
		return 6 + 3 * Math.max(0, Math.min(MAX_PIECES, pieces));
	}

	/** Adds 0.2 blocks for each level above one on each piece. */
	public static double range(int pieces, int levels) {
		int count = Math.max(0, Math.min(MAX_PIECES, pieces));
		// Example: three pieces at levels 2, 3 and 5 give levels 10 and rankAboveOne min(12, 7) =
		// 7, so range is 15 + 1.4 = 16.4. The most possible is 21 + 4 = 25.
		int rankAboveOne = Math.max(0, Math.min((MAX_LEVEL - 1) * count, levels - count));
		return range(count) + 0.2 * rankAboveOne;
	}

	/** Max charmed followers: 3 + pieces (levels don't matter). */
	public static int maxFollowers(int pieces) {
		return 3 + Math.max(0, Math.min(MAX_PIECES, pieces));
	}

	/** Follower duration: 24s plus 2s per total level, max 60s. */
	public static int seconds(int levels) {
		// 24 + 2 * 18 = 60, so total levels above 18 add nothing.
		return Math.min(60, 24 + 2 * Math.max(0, Math.min(MAX_PIECES * MAX_LEVEL, levels)));
	}

	/** Eldritch Piranha pets for the worn piece count: one per piece. */
	public static int fishFor(int pieces) {
		return Math.max(0, Math.min(MAX_PIECES, pieces));
	}

	/** Health -> seconds factor for one level, clamped to 1..MAX_LEVEL. */
	public static double factor(int level) {
		// Level 0 reads FACTOR[1], so index 0 is never read.
		return FACTOR[Math.max(1, Math.min(MAX_LEVEL, level))];
	}

	/** Speed multiplier: +2.5% per total level above the highest single
	 *  piece level, counting at most 20 levels. */
	public static double fillBoost(int levels, int maxLevel) {
		// Example: levels 10 with maxLevel 5 leave 5 extra levels, a 1.125 boost. The most
		// possible is 20 extra levels, a 1.5 boost.
		return 1.0 + 0.025 * Math.max(0, Math.min(20, levels - Math.max(1, Math.min(MAX_LEVEL, maxLevel))));
	}

	/** Seconds to 100% for a mob with `maxHealth`, clamped to
	 *  1..MAX_FILL_SECONDS. Bosses and mobs with 500 or more max health
	 *  always take MAX_FILL_SECONDS. */
	public static double fillSeconds(double maxHealth, boolean boss, int level) {
		if (boss || maxHealth >= 500.0) return MAX_FILL_SECONDS;
		// The 1-second floor keeps ratePerSecond finite even at zero health. Example: 20 health at
		// level 3 takes 20 s, a rate of 5 fill per second.
		return Math.max(1, Math.min(MAX_FILL_SECONDS, maxHealth * factor(level)));
	}

	public static double fillSeconds(class_1308 m, int level) {
		return fillSeconds(m.method_6063(), CthulhuAllies.isBoss(m), level);
	}

	/** Seconds for a mob from a combined set: the highest piece level's
	 *  factor, sped up by the total-level boost. */
	public static double fillSeconds(double maxHealth, boolean boss, Worn worn) {
		if (boss || maxHealth >= 500.0) return MAX_FILL_SECONDS;
		// Example: 100 health with levels 10 and maxLevel 5 takes 100 * 0.5 / 1.125, about 44.4 s.
		return Math.max(1, Math.min(MAX_FILL_SECONDS,
				maxHealth * factor(worn.maxLevel()) / fillBoost(worn.levels(), worn.maxLevel())));
	}

	public static double fillSeconds(class_1308 m, Worn worn) {
		return fillSeconds(m.method_6063(), CthulhuAllies.isBoss(m), worn);
	}

	/** Fill units per second at a single level. */
	public static double ratePerSecond(double maxHealth, boolean boss, int level) {
		// fillSeconds is at least 1, so the rate is at most 100 per second.
		return FILL / fillSeconds(maxHealth, boss, level);
	}
}
