/*
 * Decides whether an active smith stands near a fluid in class_3486.field_15518 and adds BONUS to
 * two chance values when so.
 */
package dev.prince.grimwake.blacksmith;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;

public final class BlacksmithLavaForge {
	public static final int RANGE = 4;
	public static final int BONUS = 10;

	private BlacksmithLavaForge() {
	}

	public static boolean near(class_3222 player) {
		if (!VillageBlacksmith.active(player)) return false;
		class_3218 world = player.method_51469();
		class_2338 origin = player.method_24515();
		// Scans the 9x9x9 cube around the player's block, keeping only loaded positions whose
		// method_10262 distance is at most 16, which is RANGE squared.
		for (class_2338 at : class_2338.method_10097(origin.method_10069(-RANGE, -RANGE, -RANGE),
				origin.method_10069(RANGE, RANGE, RANGE))) {
			if (at.method_10262(origin) <= 16.0D && world.method_22340(at)
					&& world.method_8316(at).method_15767(class_3486.field_15518)) return true;
		}
		return false;
	}

	public static int disassemblyChance(class_3222 player) {
		return 40 + (near(player) ? BONUS : 0);
	}

	public static int conservationChance(class_3222 player) {
		// Below crafting level 4 this is 0; otherwise it is 30, or 40 near the fluid.
		return BlacksmithCrafting.level(player) >= 4 ? 30 + (near(player) ? BONUS : 0) : 0;
	}
}
