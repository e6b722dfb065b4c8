/*
 * Gives each player at most one tamed baby companion, taken from the dragons and mounts of two
 * optional mods, the first time they become a Hunter. selected() spends a one-time claim in the
 * saved Claims state and queues a Pending entry. The END_SERVER_TICK handler then retries spawn()
 * every tenth tick until a creature is placed or the 200-tick deadline passes. spawn() shuffles
 * candidateIds(), builds each creature with prepare() and looks for a spot with placement().
 * PENDING lives only in memory and is emptied on disconnect and server stop, while Claims is saved
 * with the world.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1321;
import net.minecraft.class_1496;
import net.minecraft.class_18;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_3730;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public final class HunterStartingCompanion implements ModInitializer {
	public static final String HUNTER = "hunter:hunter";
	public static final String TAG = "grimwake.hunter_starter";
	/**
	 * Entity names looked up under the saintsdragons and mythicmounts namespaces; add() skips any
	 * name the registry lacks.
	 */
	private static final List<String> SAINTS = List.of("raevyx", "stegonaut", "cindervane", "varasuchus", "volitans", "nulljaw", "atroxiia");
	private static final List<String> MYTHIC = List.of("acencia", "archelon", "netherbat", "courierbird", "geckotoalizard", "moth", "nightmare", "nudibranch", "ridinglizard", "direwolf", "colelytra", "firebird");
	/**
	 * Players waiting for their gift, keyed by UUID. It is never saved, so a restart drops an
	 * unfinished gift while the claim stays spent.
	 */
	private static final Map<UUID, Pending> PENDING = new HashMap<>();

	/**
	 * dimension is the identifier string of the player's world when the entry was queued; until is
	 * the clock value after which failed attempts give up.
	 */
	private record Pending(String dimension, long until) {}

	/**
	 * Saved set of player UUIDs whose one-time claim is used up, stored under the name
	 * grimwake_hunter_starting_companions.
	 */
	public static final class Claims extends class_18 {
		private final Set<UUID> consumed = new HashSet<>();
		public static Claims get(MinecraftServer s) { return s.method_30002().method_17983().method_17924(Claims::read, Claims::new, "grimwake_hunter_starting_companions"); }
		/**
		 * Keeps only keys that parse as UUIDs and whose value is true; a malformed key is skipped
		 * instead of failing the load.
		 */
		public static Claims read(class_2487 n) { Claims state = new Claims(); for (String key : n.method_10541()) try { if (n.method_10577(key)) state.consumed.add(UUID.fromString(key)); } catch (IllegalArgumentException ignored) {} return state; }
		@Override public class_2487 method_75(class_2487 n) { for (UUID id : consumed) n.method_10556(id.toString(), true); return n; }
		public boolean contains(UUID id) { return consumed.contains(id); }
		/**
		 * Returns true only the first time a UUID is added and marks the state dirty only then, so
		 * callers use it as a once-only gate.
		 */
		public boolean consume(UUID id) { boolean added = consumed.add(id); if (added) method_80(); return added; }
	}

	@Override public void onInitialize() {
		ServerTickEvents.END_SERVER_TICK.register(s -> {
			var iterator = PENDING.entrySet().iterator();
			while (iterator.hasNext()) {
				var entry = iterator.next();
				class_3222 p = s.method_3760().method_14602(entry.getKey());
				Pending pending = entry.getValue();
				// These exit checks run on every tick. They drop the request without a message
				// when the player is offline, fails the state checks, has left the recorded
				// dimension or no longer has Hunter as a primary layer.
				if (p == null || !p.method_5805() || p.method_7325() || !pending.dimension.equals(p.method_37908().method_27983().method_29177().toString()) || !HunterStartingCompanion.currentHunter(p)) { iterator.remove(); continue; }
				// Attempts run only on ticks divisible by 10, so a 200-tick window allows about 20
				// tries.
				if (s.method_3780() % 10 != 0) continue;
				class_1297 gift = spawn(p);
				if (gift != null) {
					p.method_7353(class_2561.method_43470("Your first Hunter companion: ").method_10852(gift.method_5476()).method_27693(" — tamed, young, and ready to grow alongside you."), false);
					iterator.remove();
				} else if (s.method_30002().method_8510() >= pending.until) {
					p.method_7353(class_2561.method_43470("Your Hunter companion could not be placed safely nearby. No creature was spawned."), false);
					iterator.remove();
				}
			}
		});
		// A player who leaves before the gift lands loses it, because selected() already spent the
		// claim.
		ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> PENDING.remove(h.field_14140.method_5667()));
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> PENDING.clear());
	}

	public static void selected(class_3222 p, boolean wasHunter) {
		if (p.method_5682() == null) return;
		Claims claims = Claims.get(p.method_5682());
		CharacterStore.Character existing = CharacterStore.get(p.method_5682()).player(p.method_5667());
		// Example: a new player picking Hunter has wasHunter false and no confirmed Hunter
		// character, so the gift path runs. Picking Hunter again on a confirmed Hunter character
		// skips it.
		if (!wasHunter && (!existing.confirmed || !HUNTER.equals(existing.origin))) {
			// consume() runs before the candidate check, so the claim is spent even when no
			// companion mod is present. The deadline is 200 ticks on the clock of the
			// method_30002() world, which is the clock the tick handler compares against.
			if (claims.consume(p.method_5667()) && !candidateIds().isEmpty()) PENDING.put(p.method_5667(), new Pending(p.method_37908().method_27983().method_29177().toString(), p.method_5682().method_30002().method_8510() + 200L));
			return;
		}
		// Players who already count as Hunters spend their claim here, so switching away and back
		// later earns no gift.
		claims.consume(p.method_5667());
	}

	public static void loadedHunter(class_3222 p) { if (p.method_5682() != null) Claims.get(p.method_5682()).consume(p.method_5667()); }
	/**
	 * True only when a layer from OriginsCompat.layers() is primary and has the Hunter id; any
	 * RuntimeException counts as not a Hunter.
	 */
	public static boolean currentHunter(class_3222 p) {
		try { for (Grimwake.LayerInfo layer : OriginsCompat.layers(p)) if (layer.primary() && HUNTER.equals(layer.id())) return true; return false; }
		catch (RuntimeException e) { return false; }
	}

	/**
	 * Saints ids come first, then Mythic ids, each filtered to loaded mods and registered entity
	 * types. The list is immutable, so spawn() copies it before shuffling.
	 */
	public static List<class_2960> candidateIds() { ArrayList<class_2960> ids = new ArrayList<>(); add(ids, "saintsdragons", SAINTS); add(ids, "mythicmounts", MYTHIC); return List.copyOf(ids); }
	private static void add(List<class_2960> ids, String mod, List<String> names) {
		if (!FabricLoader.getInstance().isModLoaded(mod)) return;
		for (String name : names) { class_2960 id = new class_2960(mod, name); if (class_7923.field_41177.method_10250(id)) ids.add(id); }
	}

	/**
	 * Walks the runtime class chain and compares fully qualified names, so optional-mod base
	 * classes can be tested without linking against them.
	 */
	private static boolean ancestor(class_1297 e, String name) {
		if (e == null) return false;
		for (Class<?> type = e.getClass(); type != null; type = type.getSuperclass()) if (type.getName().equals(name)) return true;
		return false;
	}

	/**
	 * Returns a configured mob that is not yet in the world, or null when the id is not a
	 * candidate or any type, age or ownership check fails.
	 */
	public static class_1308 prepare(class_3222 p, class_2960 id) {
		if (!candidateIds().contains(id)) return null;
		class_1297 entity = class_7923.field_41177.method_10223(id).method_5883(p.method_51469());
		// Both the namespace and the base class must match, so an id from one mod cannot pass the
		// other mod's check.
		boolean saint = id.method_12836().equals("saintsdragons") && ancestor(entity, "com.leon.saintsdragons.server.entity.base.DragonEntity");
		boolean mythic = id.method_12836().equals("mythicmounts") && ancestor(entity, "com.yahoo.chirpycricket.mythicmounts.entity.MountEntity");
		if (!(entity instanceof class_1308 mob) || !(entity instanceof class_1296 baby) || !(saint && entity instanceof class_1321) && !(mythic && entity instanceof class_1496)) return null;
		// The age of -24000 is set before initialization, passed in the Age tag and set again
		// afterwards, so whatever method_5943 sets is overwritten.
		baby.method_5614(-24000);
		class_2487 n = new class_2487(); n.method_10569("Age", -24000);
		mob.method_5943(p.method_51469(), p.method_51469().method_8404(p.method_24515()), class_3730.field_16461, null, n); baby.method_5614(-24000);
		if (entity instanceof class_1321 tame) { tame.method_6170(p); tame.method_6173(true); tame.method_24346(false); }
		else if (entity instanceof class_1496 horse) horse.method_6752(p);
		// Reads the results back instead of trusting the setters: the mob must report as a baby
		// and as owned by this player's UUID, or it is discarded.
		if (!baby.method_6109() || entity instanceof class_1321 tame && (!tame.method_6181() || !p.method_5667().equals(tame.method_6139())) || entity instanceof class_1496 horse && (!horse.method_6727() || !p.method_5667().equals(horse.method_6139()))) return null;
		// Adds the shared TAG and a second tag with the owner's UUID appended, such as
		// grimwake.hunter_starter.<uuid>.
		mob.method_5971(); mob.method_5980(null); mob.method_5780(HunterStartingCompanion.TAG); mob.method_5780(HunterStartingCompanion.TAG + "." + p.method_5667()); return mob;
	}

	private static class_1297 spawn(class_3222 p) {
		// Seeded from the player's random source, so each attempt tries the candidates in a new
		// order.
		ArrayList<class_2960> ids = new ArrayList<>(candidateIds()); Collections.shuffle(ids, new Random(p.method_6051().method_43055()));
		// A RuntimeException from one candidate is logged and the loop moves on to the next
		// candidate.
		for (class_2960 id : ids) try {
			class_1308 mob = prepare(p, id); if (mob == null) continue; class_243 at = placement(p, mob); if (at == null) continue;
			mob.method_5808(at.field_1352, at.field_1351, at.field_1350, p.method_36454(), 0); if (!p.method_51469().method_8649(mob)) continue;
			// Codex registration works through reflection on the dragon's baby component. If it
			// fails, only a warning is logged and the spawned mob is still returned.
			if (id.method_12836().equals("saintsdragons")) try { Object babyComponent = OriginsCompat.call(mob, "getBabyComponent"); OriginsCompat.call(babyComponent, "registerToOwnerCodex", mob, p.method_51469()); } catch (RuntimeException ex) { LoggerFactory.getLogger("Grimwake Hunter").warn("Starter dragon spawned, but native codex registration was unavailable", ex); }
			return mob;
		} catch (RuntimeException ex) { LoggerFactory.getLogger("Grimwake Hunter").warn("Starting companion {} unavailable", id, ex); }
		return null;
	}

	private static class_243 placement(class_3222 p, class_1308 mob) {
		// aquatic changes the test from a dry, solid floor to water at the spot and at the block
		// above it.
		class_3218 w = p.method_51469(); class_2338 center = p.method_24515(); boolean aquatic = ancestor(mob, "com.yahoo.chirpycricket.mythicmounts.entity.SwimmingMountEntity");
		// Search order is radius 2 out to 8, then 16 directions per ring, then nine heights, so
		// the closest ring near the player's level wins.
		for (int radius = 2; radius <= 8; radius++) for (int side = 0; side < 16; side++) for (int dy = 0; dy <= 8; dy++) {
			// vertical offsets alternate around the player's level: 0, -1, +1, -2, +2, ...
			double angle = side * Math.PI / 8; int y = center.method_10264() + (dy % 2 == 0 ? dy / 2 : -((dy + 1) / 2));
			// Directions are 22.5 degrees apart; with radius 2 and side 4 the angle is pi/2 and
			// the offset rounds to x+0, z+2.
			class_2338 pos = new class_2338(center.method_10263() + (int) Math.round(Math.cos(angle) * radius), y, center.method_10260() + (int) Math.round(Math.sin(angle) * radius));
			// Skips positions that fail method_22340, lie below one above the world's bottom or
			// lie within two of its top.
			if (!w.method_22340(pos) || pos.method_10264() < w.method_31607() + 1 || pos.method_10264() >= w.method_31600() - 2) continue;
			if (aquatic) { if (!w.method_8316(pos).method_15767(class_3486.field_15517) || !w.method_8316(pos.method_10084()).method_15767(class_3486.field_15517)) continue; }
			else { var floor = w.method_8320(pos.method_10074()); if (!floor.method_26212(w, pos.method_10074()) || floor.method_27852(class_2246.field_10092) || floor.method_27852(class_2246.field_17350) || floor.method_27852(class_2246.field_23860) || floor.method_27852(class_2246.field_10029) || !w.method_8316(pos).method_15769() || w.method_8320(pos).method_27852(class_2246.field_10036) || w.method_8320(pos).method_27852(class_2246.field_22089) || w.method_8320(pos).method_27852(class_2246.field_10606) || w.method_8320(pos).method_27852(class_2246.field_16999)) continue; }
			// Moves the mob to the block's bottom center so its box can be tested; spawn() sets
			// the same position again.
			class_243 at = class_243.method_24955(pos); mob.method_5808(at.field_1352, at.field_1351, at.field_1350, p.method_36454(), 0); var box = mob.method_5829();
			// The box must lie inside the world border, both of its corner columns must pass
			// method_22340, and it must pass method_8587. The method_8335 list for the box must be
			// empty, and land mobs must also fail method_22345.
			if (!w.method_8621().method_11966(box) || !w.method_22340(class_2338.method_49637(box.field_1323, box.field_1322, box.field_1321)) || !w.method_22340(class_2338.method_49637(box.field_1320, box.field_1322, box.field_1324)) || !w.method_8587(mob, box) || !w.method_8335(null, box).isEmpty() || !aquatic && w.method_22345(box)) continue;
			// Every block column under a land mob's box must pass the same floor test. The .001
			// inset stops an edge that lies on a block boundary from pulling in the next column,
			// so a box from x 10.0 to 11.0 checks only column 10.
			if (!aquatic) { boolean supported = true; for (int x = (int) Math.floor(box.field_1323 + .001); x <= (int) Math.floor(box.field_1320 - .001); x++) for (int z = (int) Math.floor(box.field_1321 + .001); z <= (int) Math.floor(box.field_1324 - .001); z++) { class_2338 below = new class_2338(x, pos.method_10264() - 1, z); var floor = w.method_8320(below); if (!floor.method_26212(w, below) || floor.method_27852(class_2246.field_10092) || floor.method_27852(class_2246.field_17350) || floor.method_27852(class_2246.field_23860) || floor.method_27852(class_2246.field_10029)) supported = false; } if (!supported) continue; }
			return at;
		}
		return null;
	}
}
