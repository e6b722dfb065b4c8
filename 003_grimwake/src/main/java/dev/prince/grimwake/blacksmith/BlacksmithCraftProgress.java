/*
 * Keeps per-player, per-work day stamps in world saved data and uses them to decide whether a
 * piece of work earns forge mastery. award loads that data and prunes stamps older than seven
 * days. For works not prefixed "craft:", it grants credit at most once per day per work. It then
 * adds points to the player's BlacksmithState mastery and announces any level rise. read and
 * method_75 convert the map to and from a Credits list of Owner/Work/Day entries.
 */
package dev.prince.grimwake.blacksmith;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** Retains a bounded, short-lived memory of the last mastery event a player received for each work. */
public final class BlacksmithCraftProgress extends class_18 {
	private final Map<UUID, Map<String, Long>> credits = new HashMap<>();

	private static BlacksmithCraftProgress read(class_2487 nbt) {
		BlacksmithCraftProgress progress = new BlacksmithCraftProgress();
		class_2499 list = nbt.method_10554("Credits", 10);
		for (int index = 0; index < list.size(); index++) {
			class_2487 entry = list.method_10602(index);
			// Entries without an Owner UUID are skipped; a repeated owner and work pair keeps the
			// later Day.
			if (!entry.method_25928("Owner")) continue;
			progress.credits.computeIfAbsent(entry.method_25926("Owner"), ignored -> new HashMap<>()).put(entry.method_10558("Work"), entry.method_10537("Day"));
		}
		return progress;
	}

	@Override public class_2487 method_75(class_2487 nbt) {
		class_2499 list = new class_2499();
		credits.forEach((owner, worked) -> worked.forEach((work, day) -> {
			class_2487 entry = new class_2487();
			entry.method_25927("Owner", owner);
			entry.method_10582("Work", work);
			entry.method_10544("Day", day);
			list.add(entry);
		}));
		nbt.method_10566("Credits", list);
		return nbt;
	}

	public static void award(class_3222 player, class_1799 gear, String work, int points) {
		if (!VillageBlacksmith.active(player) || gear.method_7960() || points <= 0) return;
		BlacksmithCraftProgress credit = player.method_5682().method_30002().method_17983().method_17924(BlacksmithCraftProgress::read, BlacksmithCraftProgress::new, "grimwake_forge_mastery");
		// Gives a day index at 24000 per day, so 50000 becomes day 2.
		long day = player.method_5682().method_30002().method_8510() / 24000L;
		Map<String, Long> map = credit.credits.computeIfAbsent(player.method_5667(), ignored -> new HashMap<>());
		// Drops stamps more than seven days old (on day 10, anything before day 3 goes), which
		// also keeps stale works from filling the 512-entry cap.
		map.entrySet().removeIf(entry -> entry.getValue() < day - 7L);
		// "craft:" works skip the daily stamp and always earn mastery. Other works earn it once
		// per day, and only while fewer than 512 works are stamped.
		if (!work.startsWith("craft:")) {
			if (map.getOrDefault(work, -1L) == day || map.size() >= 512) return;
			map.put(work, day);
			credit.method_80();
		}
		BlacksmithState store = BlacksmithState.get(player);
		BlacksmithState.State state = store.player(player.method_5667());
		int old = state.level;
		// Each award adds at least 10 points, and mastery caps at 1000; the long sum cannot
		// overflow before the cap applies.
		state.mastery = (int) Math.min(1000L, (long) state.mastery + Math.max(10, points));
		// The level never drops, even when masteryLevel computes a lower one.
		state.level = Math.max(old, BlacksmithCraftRules.masteryLevel(state.mastery));
		store.method_80();
		if (state.level > old) player.method_7353(class_2561.method_43470("Forge mastery " + state.level + " reached.").method_27694(style -> style.method_36139(0xE8BD64)), false);
	}
}
