/*
 * Keeps one saved record per owned companion, keyed by the companion's entity UUID and written to
 * disk as a list under "records". track makes a record for a newly bonded mob. store copies live
 * mobs' full data into their records, marks them stored and removes the mobs from the world.
 * restore rebuilds stored mobs from those records after checking world, duplicates and generation.
 * Entity load and unload events keep the records in step with the world, and generation compares
 * each record's saved generation score with the owner's current one.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1321;
import net.minecraft.class_1628;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4466;
import net.minecraft.class_5321;
import net.minecraft.class_7260;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/** Saved records of owned companions, including stored ones removed from the world. */
public final class SummonCompanionStorage extends class_18 {
	/**
	 * Insertion order is kept, so the saved list and every scan follow the order in which
	 * companions were first recorded. A record holds entity, owner, family, world and stored, and
	 * may also hold scores, body, remaining, phantomRemaining, sculkKind and bodyKind.
	 */
	private final Map<UUID, class_2487> records = new LinkedHashMap<>();

	public static SummonCompanionStorage get(MinecraftServer server) {
		// Every caller shares one instance, saved under "grimwake_owned_companions": read builds
		// it from saved data, and the constructor is used when nothing is saved yet.
		return server.method_30002().method_17983().method_17924(SummonCompanionStorage::read,
			SummonCompanionStorage::new, "grimwake_owned_companions");
	}

	public static SummonCompanionStorage read(class_2487 tag) {
		SummonCompanionStorage bank = new SummonCompanionStorage();
		// Type 10 is the NBT compound tag, so list entries of any other type are not read.
		for (class_2520 value : tag.method_10554("records", 10)) {
			class_2487 record = (class_2487) value;
			// A record without both entity and owner UUIDs is dropped. If two records share an
			// entity UUID, the later one replaces the earlier.
			if (record.method_25928("entity") && record.method_25928("owner")) {
				bank.records.put(record.method_25926("entity"), record.method_10553());
			}
		}
		return bank;
	}

	@Override
	public class_2487 method_75(class_2487 tag) {
		class_2499 list = new class_2499();
		// Copies are written so the saved list never shares tag objects with the live map.
		records.values().forEach(record -> list.add(record.method_10553()));
		tag.method_10566("records", list);
		return tag;
	}

	/** Discards stored companions that load again and forgets records of companions that died. */
	public static void init() {
		// If a stored companion's entity turns up while a chunk loads, it is removed, so the
		// stored body stays its only copy.
		ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
			class_2487 r = get(world.method_8503()).records.get(entity.method_5667());
			if (r != null && r.method_10577("stored")) entity.method_31472();
		});
		ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
			SummonCompanionStorage bank = get(world.method_8503());
			class_2487 r = bank.records.get(entity.method_5667());
			// Only entities that are no longer alive, have a removal reason that reports true and
			// have an unstored record are forgotten. The stored check keeps the discard done by
			// store from erasing the record store has just written.
			if (!entity.method_5805() && entity.method_35049() != null && entity.method_35049().method_31486()
				&& r != null && !r.method_10577("stored")) {
				bank.records.remove(entity.method_5667());
				bank.method_80();
			}
		});
	}

	public int count(class_3222 player) {
		// Only records of the player's current family count, because owned also matches the
		// family. This total is the reserve size checked against the cap of 32.
		return (int) records.values().stream().filter(r -> owned(player, r) && r.method_10577("stored")).count();
	}

	List<class_2487> creationRecords(class_3222 player) {
		// Unlike owned, this ignores the player's current family and the stored flag, so it
		// returns every creation record of this owner.
		return records.values().stream().filter(r -> r.method_25928("owner")
			&& r.method_25926("owner").equals(player.method_5667()) && r.method_10558("family").equals("creation"))
			.toList();
	}

	/** Records a newly bonded companion once, together with its generation scores. */
	public void track(class_1308 mob) {
		// Returns early if the mob has no bond, its bond has no owner, or it already has a record,
		// so a stored record is never overwritten here.
		if (!(mob instanceof SummonCompanions.Carrier carrier) || carrier.grimwake$bond().owner == null
			|| records.containsKey(mob.method_5667())) return;
		class_2487 record = new class_2487();
		record.method_25927("entity", mob.method_5667());
		record.method_25927("owner", carrier.grimwake$bond().owner);
		record.method_10582("family", carrier.grimwake$bond().family);
		record.method_10582("world", mob.method_37908().method_27983().method_29177().toString());
		record.method_10556("stored", false);
		class_2487 scores = new class_2487();
		class_269 board = mob.method_37908().method_8428();
		// Only these five generation and slot objectives are copied, and only when the mob has a
		// score in them. Missing ones are left out, which generation treats as a mismatch.
		for (String name : List.of("fr.gen", "ro.gen", "sculk.hslot", "sculk.hgen", "ss.lgen")) {
			class_266 objective = board.method_1165(name);
			if (objective != null && board.method_1183(mob.method_5820(), objective)) {
				scores.method_10569(name, board.method_1180(mob.method_5820(), objective).method_1126());
			}
		}
		record.method_10566("scores", scores);
		// The owner lookup returns null when the owner is offline, and then no bodyKind is
		// written.
		class_3222 player = wOwner(mob);
		if (player != null && record.method_10558("family").equals("creation")) {
			record.method_10569("bodyKind", ReanimatorBodies.score(player, "fr.kind"));
		}
		if (record.method_10558("family").equals("sculk")) record.method_10569("sculkKind", sculkKind(mob));
		records.put(mob.method_5667(), record);
		method_80();
	}

	private static class_3222 wOwner(class_1308 mob) {
		// The cast is unchecked, so callers must pass a Carrier; track checks this before calling.
		return mob.method_5682().method_3760().method_14602(((SummonCompanions.Carrier) mob).grimwake$bond().owner);
	}

	public boolean retain(class_3222 player) {
		return retain(player, SummonCompanions.family(player));
	}

	public boolean retain(class_3222 player, String family) {
		// Returns whether any record of that family still matches the owner's generation. Storing
		// happens only as a side effect, and its result message is thrown away.
		boolean retained = records.values().stream().anyMatch(r -> r.method_25928("owner")
			&& r.method_25926("owner").equals(player.method_5667()) && r.method_10558("family").equals(family)
			&& generation(player, r));
		// Only the currently active ability stores its mobs; other dormant records remain untouched.
		if (retained && SummonCompanions.active(player) && SummonCompanions.family(player).equals(family)
			&& !live(player).isEmpty()) store(player);
		return retained;
	}

	private static boolean owned(class_3222 player, class_2487 record) {
		// Because the family must equal the player's current family, records of other families are
		// hidden from count, restore, storedSculk and unloadedSculk.
		return record.method_25928("owner") && record.method_25926("owner").equals(player.method_5667())
			&& record.method_10558("family").equals(SummonCompanions.family(player));
	}

	public static List<class_1308> live(class_3222 player) {
		ArrayList<class_1308> out = new ArrayList<>();
		// Scans every entity in every loaded world, so the cost grows with the entity count. adopt
		// runs on every mob before the owner test, and ownership is matched by object identity
		// with this player.
		for (class_3218 world : player.method_5682().method_3738()) {
			for (class_1297 entity : world.method_27909()) {
				if (entity instanceof class_1308 mob) {
					SummonCompanions.adopt(mob);
					if (SummonCompanions.owner(mob) == player && mob.method_5805()) out.add(mob);
				}
			}
		}
		return out;
	}

	/** Stores all loaded living companions owned by the player. */
	public String store(class_3222 player) {
		return store(player, live(player));
	}

	/**
	 * Gates run in order: controls active, a non-empty list, then capacity. Capacity counts all
	 * candidates, even those skipped later: with 30 stored and 3 candidates, 33 > 32 refuses all
	 * three.
	 */
	private String store(class_3222 player, List<class_1308> mobs) {
		if (!SummonCompanions.active(player)) return "Companion controls are unavailable.";
		if (mobs.isEmpty()) return "No loaded owned companions to desummon. Nothing was deleted.";
		if (count(player) + mobs.size() > 32) return "The companion reserve is full; your summons stay in the world.";
		int stored = 0;
		for (class_1308 mob : mobs) {
			// These mobs are left in the world. If none is stored, the final message asks the
			// player to dismount or unleash them.
			if (mob.method_5782() || mob.method_5765() || mob.method_5934()) continue;
			class_2487 record = new class_2487();
			record.method_25927("entity", mob.method_5667());
			record.method_25927("owner", player.method_5667());
			record.method_10582("family", SummonCompanions.family(player));
			record.method_10582("world", mob.method_37908().method_27983().method_29177().toString());
			if (record.method_10558("family").equals("sculk")) record.method_10569("sculkKind", sculkKind(mob));
			if (record.method_10558("family").equals("creation")
				&& !ReanimatorBodies.snapshot(player, mob, record)) continue;
			class_2487 body = new class_2487();
			// If the mob's data cannot be written into body, the mob is left in the world and no
			// record is changed.
			if (!mob.method_5662(body)) continue;
			record.method_10566("body", body);
			class_2487 scores = new class_2487();
			// Every objective whose name starts with fr., ro., ss. or sculk. is copied when the
			// mob has a score there, so restore can put the scores back.
			for (class_266 objective : mob.method_37908().method_8428().method_1151()) {
				String key = objective.method_1113();
				if ((key.startsWith("fr.") || key.startsWith("ro.") || key.startsWith("ss.")
					|| key.startsWith("sculk."))
					&& mob.method_37908().method_8428().method_1183(mob.method_5820(), objective)) {
					scores.method_10569(key, mob.method_37908().method_8428()
						.method_1180(mob.method_5820(), objective).method_1126());
				}
			}
			record.method_10566("scores", scores);
			record.method_10556("stored", true);
			class_266 clock = mob.method_37908().method_8428().method_1165("ro.clock");
			if (clock != null && scores.method_10545("ro.until")) {
				int now = mob.method_37908().method_8428().method_1180("#now", clock).method_1126();
				// Keeps the time left rather than the absolute end. With ro.until 500 and #now 380
				// it saves 120. An already passed end, such as 300 against 380, is kept as 1.
				record.method_10569("remaining", Math.max(1, scores.method_10550("ro.until") - now));
			}
			if (mob.method_5752().contains("ss.phantom")) {
				// The phantom's remaining life is kept on the owner's score.
				class_266 timer = player.method_7327().method_1165("ss.llife");
				if (timer != null) record.method_10569("phantomRemaining",
					player.method_7327().method_1180(player.method_5820(), timer).method_1126());
			}
			records.put(mob.method_5667(), record);
			method_80();
			// The record is added and the world's saved data is written out before the mob is
			// discarded, so the record exists by the time the mob is gone.
			player.method_5682().method_30002().method_17983().method_125();
			mob.method_31472();
			stored++;
		}
		// ro.summonon is cleared only when no live court companion is left. ss.lactive is cleared
		// only when no live kind-2 sculk companion remains.
		if (stored > 0 && SummonCompanions.family(player).equals("court") && live(player).isEmpty()) {
			set(player, "ro.summonon", 0);
		}
		if (stored > 0 && SummonCompanions.family(player).equals("sculk")
			&& live(player).stream().noneMatch(other -> sculkKind(other) == 2)) set(player, "ss.lactive", 0);
		// stored is 0 when every candidate was skipped, for example because it was mounted,
		// leashed, failed its snapshot or could not be saved.
		return stored == 0 ? "Dismount/unleash companions first. Every creature stays intact."
			: "Desummoned " + stored + " owned companions with their complete data.";
	}

	public String restore(class_3222 player) {
		return restore(player, -1, false);
	}

	/**
	 * A sculkKind of -1 accepts every kind. crossRealm places sculk records in the player's
	 * current world instead of their saved one.
	 */
	private String restore(class_3222 player, int sculkKind, boolean crossRealm) {
		if (!SummonCompanions.active(player)) return "Companion controls are unavailable.";
		int restored = 0;
		int blocked = 0;
		// Loops over a copy, so code called from inside the loop cannot disturb the iteration.
		for (class_2487 r : List.copyOf(records.values())) {
			if (owned(player, r) && r.method_10577("stored") && (sculkKind < 0 || sculkKind(r) == sculkKind)
				&& (!r.method_10558("family").equals("creation")
				|| ReanimatorBodies.kind(r) == ReanimatorBodies.score(player, "fr.kind"))) {
				class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223,
					new class_2960(r.method_10558("world")));
				class_3218 realm = crossRealm
					&& r.method_10558("family").equals("sculk") ? player.method_51469()
					: player.method_5682().method_3847(key);
				// The target world must be the one the player stands in, so without crossRealm the
				// player has to be in the saved world. Any other world counts as blocked, and the
				// record stays stored.
				if (realm == null || realm != player.method_51469()) {
					blocked++;
					continue;
				}
				class_1297 duplicate = null;
				// If an entity with the same UUID exists in any world, restoring would make a
				// second copy, so the record is skipped.
				for (class_3218 world : player.method_5682().method_3738()) {
					class_1297 found = world.method_14190(r.method_25926("entity"));
					if (found != null) {
						duplicate = found;
						break;
					}
				}
				if (duplicate != null) {
					blocked++;
					continue;
				}
				// Refuse records whose generation no longer matches the owner's.
				if (!generation(player, r)) {
					blocked++;
					continue;
				}
				// Built from a copy of body, so the saved body stays unchanged if the spawn is
				// refused later on.
				class_1297 entity = class_1299.method_17842(r.method_10562("body").method_10553(),
					realm, e -> e);
				// The rebuilt mob must keep the stored UUID, carry a bond to this player in the
				// same family, and pass rescue. Otherwise it is never added to the world.
				if (!(entity instanceof class_1308 mob) || !r.method_25926("entity").equals(mob.method_5667())
					|| !(mob instanceof SummonCompanions.Carrier carrier)
					|| !player.method_5667().equals(carrier.grimwake$bond().owner)
					|| !carrier.grimwake$bond().family.equals(r.method_10558("family"))
					|| !SummonCompanions.rescue(mob, player)) {
					blocked++;
					continue;
				}
				class_2487 scores = r.method_10562("scores");
				class_2995 board = realm.method_14170();
				// Only objectives that exist on this world's board get their scores back, and the
				// rest are ignored.
				for (String name : scores.method_10541()) {
					class_266 objective = board.method_1165(name);
					if (objective != null) board.method_1180(mob.method_5820(), objective)
						.method_1128(scores.method_10550(name));
				}
				class_266 until = board.method_1165("ro.until");
				class_266 clock = board.method_1165("ro.clock");
				// Turns the saved remaining time back into an absolute end: #now 1000 with
				// remaining 120 gives ro.until 1120.
				if (r.method_10558("family").equals("court") && until != null && clock != null) {
					board.method_1180(mob.method_5820(), until).method_1128(
						board.method_1180("#now", clock).method_1126() + Math.max(1, r.method_10550("remaining")));
				}
				if (mob instanceof class_1321 tame) {
					tame.method_6174(player.method_5667());
					tame.method_6173(true);
					tame.method_24346(false);
					class_2487 body = r.method_10562("body");
					// Type 9 means the body holds a list under Attributes, and type 99 accepts any
					// numeric Health tag. These values are applied again after the owner is set.
					if (body.method_10573("Attributes", 9)) {
						mob.method_6127().method_26850(body.method_10554("Attributes", 10));
					}
					if (body.method_10573("Health", 99)) mob.method_6033(body.method_10583("Health"));
				}
				// Mark the record restored before spawning; revert it if the world refuses the entity.
				r.method_10556("stored", false);
				method_80();
				// If the world refuses the mob, the flag goes back to stored, so the record is not
				// lost or left marked as restored.
				if (!realm.method_8649(mob)) {
					r.method_10556("stored", true);
					method_80();
					blocked++;
					continue;
				}
				r.method_10582("world", realm.method_27983().method_29177().toString());
				if (r.method_10558("family").equals("sculk") && sculkKind(mob) == 2) {
					set(player, "ss.lactive", 1);
				}
				if (r.method_10545("phantomRemaining")) {
					class_266 timer = board.method_1165("ss.llife");
					if (timer != null) board.method_1180(player.method_5820(), timer)
						.method_1128(Math.max(1, r.method_10550("phantomRemaining")));
				}
				restored++;
			}
		}
		// Court counters are rebuilt from the live mobs found after restoring. ro.bcap and ro.scap
		// each count instances of one mob class plus mobs tagged as already counted.
		if (restored > 0 && SummonCompanions.family(player).equals("court")) {
			List<class_1308> court = live(player);
			set(player, "ro.count", court.size());
			set(player, "ro.bcap", (int) court.stream().filter(other -> other instanceof class_4466
				|| other.method_5752().contains("ro.bcap_counted")).count());
			set(player, "ro.scap", (int) court.stream().filter(other -> other instanceof class_1628
				|| other.method_5752().contains("ro.scap_counted")).count());
			set(player, "ro.summonon", 1);
			set(player, "bz.idle", 120);
		}
		// blocked decides the wording: some records were found but held back, as opposed to there
		// being none to restore.
		return restored == 0 ? (blocked > 0
			? "Cannot restore here yet. Check the saved realm, safe space and active bond; your companions remain stored."
			: "No stored companions. Summon your first companion through its normal ability.")
			: "Resummoned " + restored + " original companions"
			+ (blocked > 0 ? "; " + blocked + " remain safely stored." : ".");
	}

	public static int sculkKind(class_1308 mob) {
		// 0 for instances of class_7260, 1 for mobs tagged sculk.hound, and 2 for every other mob.
		return mob instanceof class_7260 ? 0 : mob.method_5752().contains("sculk.hound") ? 1 : 2;
	}

	private static int sculkKind(class_2487 record) {
		// An explicit saved kind wins. Without one, a warden body is 0, a body tagged sculk.hound
		// or a record with a sculk.hslot score is 1, and anything else is 2. Type 8 reads the Tags
		// list as strings.
		if (record.method_10545("sculkKind")) return record.method_10550("sculkKind");
		class_2487 body = record.method_10562("body");
		if (body.method_10558("id").equals("minecraft:warden")) return 0;
		for (class_2520 value : body.method_10554("Tags", 8)) {
			if (value.method_10714().equals("sculk.hound")) return 1;
		}
		return record.method_10562("scores").method_10545("sculk.hslot") ? 1 : 2;
	}

	public int storedSculk(class_3222 player, int kind) {
		return (int) records.values().stream().filter(r -> owned(player, r) && r.method_10577("stored")
			&& sculkKind(r) == kind).count();
	}

	/** Whether a tracked, unstored companion of this kind is loaded in no world. */
	public boolean unloadedSculk(class_3222 player, int kind) {
		// True only if some tracked, unstored record of this kind matches an entity found in no
		// loaded world.
		return records.values().stream().anyMatch(r -> owned(player, r) && !r.method_10577("stored")
			&& sculkKind(r) == kind && unloaded(player, r.method_25926("entity")));
	}

	private static boolean unloaded(class_3222 player, UUID id) {
		for (class_3218 world : player.method_5682().method_3738()) {
			if (world.method_14190(id) != null) return false;
		}
		return true;
	}

	public boolean canSwitchSculk(class_3222 player, int kind) {
		if (!SculkDoorways.eligible(player)) return false;
		List<class_1308> mobs = live(player);
		// Capacity counts every live companion, whatever its kind, and one mounted or leashed mob
		// blocks the switch.
		return count(player) + mobs.size() <= 32 && mobs.stream().allMatch(m -> !m.method_5765()
			&& !m.method_5782() && !m.method_5934());
	}

	public String storeOtherSculk(class_3222 player, int kind) {
		// Stores every live companion except those of the given kind, using the same reserve cap
		// and skips as store.
		return SculkDoorways.eligible(player) ? store(player, live(player).stream()
			.filter(m -> sculkKind(m) != kind).toList()) : "Companion controls unavailable.";
	}

	public String storeSculk(class_3222 player, int kind) {
		return SculkDoorways.eligible(player) ? store(player, live(player).stream()
			.filter(m -> sculkKind(m) == kind).toList()) : "Companion controls unavailable.";
	}

	public String restoreSculk(class_3222 player, int kind) {
		// Restores only this kind and allows the player's current world, so stored sculk can
		// follow the player into another world.
		return SculkDoorways.eligible(player) ? restore(player, kind, true)
			: "Companion controls unavailable.";
	}

	private static void set(class_3222 player, String name, int value) {
		class_266 objective = player.method_7327().method_1165(name);
		// Does nothing when the objective does not exist.
		if (objective != null) player.method_7327().method_1180(player.method_5820(), objective).method_1128(value);
	}

	private static boolean generation(class_3222 player, class_2487 record) {
		class_2487 scores = record.method_10562("scores");
		String family = record.method_10558("family");
		String playerKey; String mobKey;
		// Both sides read the same key, except for sculk records with a slot: the mob's sculk.hgen
		// is compared with the player's slot objective, so slot 2 reads sculk.hg2. Records with no
		// known generation key always pass.
		if (family.equals("creation")) playerKey = mobKey = "fr.gen";
		else if (family.equals("court")) playerKey = mobKey = "ro.gen";
		else if (scores.method_10545("sculk.hslot")) {
			mobKey = "sculk.hgen";
			playerKey = "sculk.hg" + scores.method_10550("sculk.hslot");
		} else if (scores.method_10545("ss.lgen")) playerKey = mobKey = "ss.lgen";
		else return true;
		class_266 objective = player.method_7327().method_1165(playerKey);
		// False if the record lacks the score, the objective is missing, the player has no score
		// in it, or the values differ: mob ro.gen 3 against player ro.gen 4 fails.
		return scores.method_10545(mobKey) && objective != null && player.method_7327()
			.method_1183(player.method_5820(), objective)
			&& scores.method_10550(mobKey) == player.method_7327().method_1180(player.method_5820(), objective)
				.method_1126();
	}

	/** Recalls every loaded companion the player owns. */
	public static String recall(class_3222 player) {
		int recalled = 0;
		// Only mobs for which rescue reports success are counted, and the others stay where they
		// are.
		for (class_1308 mob : live(player)) {
			if (SummonCompanions.rescue(mob, player)) recalled++;
		}
		return recalled > 0 ? "Recalled " + recalled + " original companions."
			: "No loaded companion could safely recall. Nothing was replaced.";
	}

}
