package dev.prince.grimwake.cthulhu.charm;

import dev.prince.grimwake.cthulhu.CthulhuEnchant;

import net.minecraft.class_1772;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1890;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_5819;

/** Eldritch Charm book rarity: a charm book rolled at level L is re-rolled to
 *  a final level j (1..L) with chance weight(j) / sum(weight(1..L)), using
 *  CharmConfig.bookRarity. A book never drops below level I, and non-charm
 *  enchantments (and all five weights at 1) leave books as rolled. */
public final class CharmBooks {
	private CharmBooks() {}

	/** Counters: charm books above level I that were re-rolled, and how many
	 *  of them came out lower. */
	public static long seen;
	public static long lowered;

	private static double weight(int level) {
		return CharmConfig.bookRarity[Math.max(1, Math.min(CharmArmor.MAX_LEVEL, level)) - 1];
	}

	/** Final level for a book rolled at `generated`, given a uniform
	 *  fraction `u` in [0,1). Pure: the testable core of the rule. */
	public static int roll(int generated, double u) {
		int top = Math.max(1, Math.min(CharmArmor.MAX_LEVEL, generated));
		if (top == 1) return 1;
		double sum = 0;
		for (int i = 1; i <= top; i++) sum += weight(i);
		// Guards a table whose weights sum to zero or less, because bookRarity is public and can
		// be changed.
		if (sum <= 0) return 1;
		double x = u * sum;
		double acc = 0;
		for (int i = 1; i <= top; i++) {
			acc += weight(i);
			// Example with the defaults and top 3: the sum is 1.165, so u below about 0.858 gives
			// level I.
			if (x < acc) return i;
		}
		// Reached only when rounding leaves x at or above the last running total.
		return top;
	}

	/** Apply the rarity to an enchanted book carrying the charm.
	 *  Never throws. */
	public static void process(class_1799 stack, class_5819 random) {
		try {
			if (stack == null || stack.method_7960() || CthulhuEnchant.CHARM == null) return;
			if (!stack.method_31574(class_1802.field_8598) || !stack.method_7985()) return;
			class_2499 list = class_1772.method_7806(stack);
			if (list.isEmpty()) return;
			String id = class_1890.method_37423(CthulhuEnchant.CHARM).toString();
			for (int i = 0; i < list.size(); i++) {
				class_2487 c = list.method_10602(i);
				// Only the first charm entry is handled; the method returns after it.
				if (!id.equals(c.method_10558("id"))) continue;
				int level = c.method_10568("lvl");
				if (level <= 1) return;
				seen++;
				int fin = roll(level, random.method_43058());
				// roll never exceeds the rolled level, so a book is only ever lowered or left as
				// it is.
				if (fin < level) {
					c.method_10575("lvl", (short) fin);
					lowered++;
				}
				return;
			}
		} catch (RuntimeException ignored) {
		}
	}
}
