/*
 * Builds the harvest book's content for one player and runs the rite chosen from it. chapters()
 * returns three chapters (guide, rituals, chalk) when permitted() holds, and an empty list
 * otherwise. Entry availability is fixed at build time from the player's active state and whether
 * a scarecrow binding is stored. perform() repeats the permission check and maps action codes to
 * handlers: 0 to the origin action, 220–222 to rituals 0–2, 223 to attune and 224 to dismantle.
 * Action -1 marks entries that only explain.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_3222;

public final class HollowHarvestBookPages {
	public static final int CHAPTER_COUNT = 3;
	public static final int MAX_CHAPTERS = 6;
	public static final int MAX_ENTRIES = 32;

	public record Entry(int action, String title, String detail, class_1792 icon, UUID target, boolean available) {
	}

	public record Chapter(String id, String title, String notes, List<Entry> entries) {
		/**
		 * The compact constructor copies entries with List.copyOf, so the record holds an
		 * unmodifiable list that later edits to the caller's list cannot reach. A null element
		 * makes the copy throw.
		 */
		public Chapter {
			entries = List.copyOf(entries);
		}
	}

	/**
	 * All four checks must pass: an origin is selected, the stored character is not paused,
	 * method_5805 holds and method_7325 does not.
	 */
	public static boolean permitted(class_3222 player) {
		return HollowHarvestOrigin.selected(player)
			&& !CharacterStore.get(player.method_5682()).player(player.method_5667()).paused
			&& player.method_5805() && !player.method_7325();
	}

	public static List<Chapter> chapters(class_3222 player) {
		if (!permitted(player)) {
			return List.of();
		}
		// Computed once and shared by the three ritual entries and the attune entry.
		boolean active = HollowHarvestOrigin.active(player);
		List<Entry> guide = List.of(
			entry(-1, "Build the Circle", "Lay eight matching owned chalk marks at the corners "
				+ "and side centers of a five-by-five square. Stand the scarecrow in its middle. "
				+ "Face inward as you draw.", class_1802.field_8449, false),
			entry(-1, "Feed the Garden", "Pumpkins, mature pumpkin vines and lit candles within "
				+ "four blocks feed the circle. Each source caps at four; total garden power "
				+ "caps at twelve.", class_1802.field_17518, false),
			entry(-1, "Bind a Scarecrow", "Prepare the circle first, summon your owned combat "
				+ "effigy into the center, then attune it within eight blocks. Its permanent "
				+ "binding survives the combat effigy's expiry.", class_1802.field_8694, false));
		List<Entry> rituals = List.of(
			entry(220, "Harvest Renewal", "Offer 1 pumpkin + 1 bone meal + 1 redstone. Restore "
				+ "30 dread plus garden and chalk power.", class_1802.field_17518, active),
			entry(221, "Guardian Root", "Offer 1 iron ingot + 1 bone + 1 redstone. Resistance I "
				+ "lasts 60 seconds plus 2 seconds per power.", class_1802.field_8620, active),
			entry(222, "Soul Lantern", "Offer 1 glowstone dust + 1 ghast tear + 1 redstone. "
				+ "Night vision and water breathing share the same duration.", class_1802.field_8070, active));
		ArrayList<Entry> chalk = new ArrayList<>();
		String[] recipes = { "Bone meal + clay ball + flint", "Ashen chalk + gold nugget + sunflower",
			"Ashen chalk + iron nugget + lapis lazuli", "Ashen chalk + blaze powder + coal" };
		String[] uses = { "Any ritual · +1 power", "Renewal · +4 power", "Guardian · +4 power",
			"Soul Lantern · +4 power" };
		int index = 0;
		// The recipes and uses arrays are read in enum order, so Kind must keep at most four
		// constants in that order. The title upper-cases only the first char of the id, so an id
		// abc gives "Abc Chalk"; an empty id would throw.
		for (HollowHarvestChalk.Kind kind : HollowHarvestChalk.Kind.values()) {
			String title = kind.id.substring(0, 1).toUpperCase()
				+ kind.id.substring(1) + " Chalk";
			chalk.add(entry(-1, title, uses[index] + " · " + kind.charges
				+ " marks\nCraft: " + recipes[index], HollowHarvestChalk.item(kind), false));
			index++;
		}
		// Attune is offered only when the player is active and has no stored binding. Dismantle
		// depends only on a binding existing.
		boolean bound = HollowHarvestRitualStore.get(player.method_5682())
			.scarecrows.containsKey(player.method_5667());
		chalk.add(entry(223, "Attune Scarecrow", "Prepare the circle and summon your owned "
			+ "effigy. Pay 1 stand + 1 hay bale + 1 carved pumpkin + 1 iron ingot + 1 redstone.",
			class_1802.field_8694, active && !bound));
		chalk.add(entry(224, "Dismantle Binding", "Release your permanent altar and its parts, "
			+ "including unloaded ones. Materials are not refunded.", class_1802.field_8868, bound));
		// The rituals notes embed HollowHarvestRituals.status(player) at build time. The text is
		// therefore a snapshot that a session keeps until the next send.
		return List.of(
			new Chapter("guide", "The Harvest Circle", "A circle, a garden, a scarecrow. The "
				+ "harvest answers care and preparation.\n\nEight dust points may form a basic "
				+ "circle, or use eight owned glyphs of one chalk kind. Never mix materials.\n\n"
				+ "Circle map:\nX . X . X\n. . . . .\nX . S . X\n. . . . .\nX . X . X\n\nS is "
				+ "your scarecrow. X marks a circle point.", guide),
			new Chapter("rituals", "Scarecrow Rituals", "Stand within eight blocks of your owned "
				+ "effigy or permanent bound scarecrow. All eight circle points must be loaded.\n\n"
				+ "The circle validates every offering before spending one of each. Failed rites "
				+ "spend nothing.\n\nShared ritual rest: ninety seconds.\n\n"
				+ HollowHarvestRituals.status(player), rituals),
			new Chapter("chalk", "Chalk & Scarecrows", "Draw on solid ground while facing the "
				+ "center. Sneak-use your own mark to erase it. No chalk refunds.\n\nAshen "
				+ "answers every ritual. Each specialty chalk answers its matching rite.\n\n"
				+ "One permanent, damageable altar may bind each owner. Unloaded bindings still "
				+ "count.\n\nChalk is crafted in your ordinary crafting table.", chalk));
	}

	private static Entry entry(int action, String title, String detail, class_1792 icon, boolean available) {
		return new Entry(action, title, detail, icon, null, available);
	}

	/**
	 * Order matters here. Permission is checked first, then any target is refused, and actions 0
	 * and 224 run before the active check, so a bound player can dismantle while not active. For
	 * example, action 221 on an active player calls HollowHarvestRituals.perform(player, 1).
	 */
	public static String perform(class_3222 player, int action, UUID target) {
		if (!permitted(player)) return "Resume your living Hollow Harvest character before reading a rite.";
		if (target != null) return "The ritual book does not accept an eye target.";
		if (action == 0) {
			HollowHarvestOrigin.action(player, 0);
			return "Tarot awaits in the Hollow Harvest display.";
		}
		if (action == 224) return HollowHarvestRitualScarecrows.dismantle(player);
		if (!HollowHarvestOrigin.active(player)) return "Awaken and resume Hollow Harvest before invoking a rite.";
		if (action >= 220 && action <= 222) return HollowHarvestRituals.perform(player, action - 220);
		if (action == 223) return HollowHarvestRitualScarecrows.attune(player);
		return "That ritual-book action is unavailable.";
	}

	private HollowHarvestBookPages() {
	}
}
