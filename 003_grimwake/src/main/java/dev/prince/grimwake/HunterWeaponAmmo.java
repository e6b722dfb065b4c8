/*
 * Lets an eligible player fire a one-handed melee weapon from the off hand through a bow or
 * crossbow, then gives that weapon back later. A bow fires straight from the off-hand stack. A
 * crossbow first stores one copy under ChargedProjectiles with a marker flag through load, and
 * fireCrossbow reads it back through loaded. launch spawns an arrow carrying the weapon copy and
 * records a Flight in the saved Escrow, keyed by the arrow's UUID. hit or finish marks the flight
 * ready, and returns, run every 20 ticks, puts ready items into the owner's inventory, keeping the
 * entry until that succeeds.
 */
package dev.prince.grimwake;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1661;
import net.minecraft.class_1665;
import net.minecraft.class_1667;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1829;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

public final class HunterWeaponAmmo implements ModInitializer {
	/**
	 * Tags are checked before the name list in oneHanded: the deny tag beats the allow tag, and
	 * the allow tag beats the name list.
	 */
	public static final class_6862<class_1792> ALLOW = class_6862.method_40092(class_7924.field_41197, new class_2960("grimwake_reborn", "one_handed_projectiles"));
	public static final class_6862<class_1792> DENY = class_6862.method_40092(class_7924.field_41197, new class_2960("grimwake_reborn", "two_handed_weapons"));
	/**
	 * Used only on the logical client, where the server-side check is unavailable; it rejects
	 * every entity until something replaces it.
	 */
	public static Predicate<class_1309> clientEligible = p -> false;
	/**
	 * Flag that tells loaded the ChargedProjectiles list was filled by load, so a normally loaded
	 * crossbow yields nothing here.
	 */
	private static final String LOADED = "GrimwakeWeaponLoaded";
	/**
	 * Substrings matched against the item's registry path, so a path such as iron_longsword counts
	 * as two-handed unless it carries the allow tag.
	 */
	private static final Set<String> TWO_HAND_NAMES = Set.of("greatsword","claymore","zweihander","glaive","halberd","warhammer","greataxe","battleaxe","longsword","scythe","spear","pike");

	@Override public void onInitialize() {
		// Runs returns only when the overworld time is a multiple of 20, so a return can lag a
		// flight becoming ready by up to 19 ticks.
		ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) s -> { if (s.method_30002().method_8510() % 20L == 0L) returns(s); });
	}

	/**
	 * Server players defer to HunterRain, any entity on the client goes through clientEligible,
	 * and a non-player on the server is never eligible.
	 */
	public static boolean eligible(class_1309 e) { return e instanceof class_3222 p ? HunterRain.eligible(p) : e.method_37908().field_9236 && clientEligible.test(e); }
	/**
	 * Order matters: an empty stack or a deny tag is rejected, the allow tag accepts, a matching
	 * name rejects, and otherwise only the two item classes tested last pass.
	 */
	public static boolean oneHanded(class_1799 stack) {
		if (stack.method_7960() || stack.method_31573(DENY)) return false;
		if (stack.method_31573(ALLOW)) return true;
		String path = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
		if (TWO_HAND_NAMES.stream().anyMatch(path::contains)) return false;
		return stack.method_7909() instanceof class_1829 || stack.method_7909() instanceof class_1743;
	}
	/**
	 * Returns the off-hand stack itself, not a copy, so callers that shrink it change the
	 * inventory. The launcher must be one of the two launcher item classes, otherwise the empty
	 * stack comes back.
	 */
	public static class_1799 ammo(class_1309 e, class_1799 ranged) {
		return eligible(e) && (ranged.method_7909() instanceof class_1753 || ranged.method_7909() instanceof class_1764) && oneHanded(e.method_6079()) ? e.method_6079() : class_1799.field_8037;
	}

	/**
	 * A weapon is returned only when the flag is set and the compound list (type 10) holds exactly
	 * one entry; two entries give the empty stack.
	 */
	public static class_1799 loaded(class_1799 crossbow) {
		class_2487 n = crossbow.method_7969();
		if (n == null || !n.method_10577(LOADED)) return class_1799.field_8037;
		class_2499 list = n.method_10554("ChargedProjectiles", 10);
		return list.size() == 1 ? class_1799.method_7915(list.method_10602(0)) : class_1799.field_8037;
	}

	/**
	 * On the client this only reports that loading would work and changes nothing; the server
	 * stores the weapon and shrinks the off hand.
	 */
	public static boolean load(class_1309 e, class_1799 bow) {
		class_1799 ammo = ammo(e, bow);
		if (ammo.method_7960()) return false;
		if (e.method_37908().field_9236) return true;
		// The copy is taken before shrinking, so the stored item keeps count 1 even when the
		// off-hand stack of 1 becomes empty.
		class_1799 original = ammo.method_7972();
		original.method_7939(1);
		class_2499 list = new class_2499();
		list.add(original.method_7953(new class_2487()));
		bow.method_7948().method_10566("ChargedProjectiles", list);
		bow.method_7948().method_10556(LOADED, true);
		ammo.method_7934(1);
		return true;
	}

	/**
	 * A charge below 0.1 fires nothing and keeps the weapon; the off hand shrinks only inside
	 * launch, after the arrow has spawned.
	 */
	public static boolean fireBow(class_3222 p, class_1799 bow, float charge) {
		class_1799 ammo = ammo(p, bow);
		if (ammo.method_7960() || charge < 0.1F) return false;
		return launch(p, bow, ammo, charge, false, () -> ammo.method_7934(1));
	}

	/**
	 * The stored weapon is checked again for eligibility and one-handedness when fired. On success
	 * its NBT entries are removed and the crossbow's charged state is reset.
	 */
	public static boolean fireCrossbow(class_3222 p, class_1799 bow) {
		class_1799 weapon = loaded(bow);
		if (weapon.method_7960() || !eligible(p) || !oneHanded(weapon)) return false;
		return launch(p, bow, weapon, 1.0F, true, () -> {
			bow.method_7948().method_10551("ChargedProjectiles");
			bow.method_7948().method_10551(LOADED);
			class_1764.method_7782(bow, false);
		});
	}

	/**
	 * Refuses when the escrow holds 4096 flights or this player already owns 8. The flight is
	 * saved before spawning so a failed spawn can be rolled back, and consume runs only after a
	 * successful spawn.
	 */
	private static boolean launch(class_3222 p, class_1799 bow, class_1799 weapon, float charge, boolean crossbow, Runnable consume) {
		Escrow store = Escrow.get(p.method_5682());
		if (store.flights.size() >= 4096 || store.flights.values().stream().filter(f -> f.owner.equals(p.method_5667())).count() >= 8L) {
			p.method_7353(class_2561.method_43470("Wait for a returning weapon, or clear inventory space."), true);
			return false;
		}
		class_1799 original = weapon.method_7972();
		original.method_7939(1);
		class_1667 arrow = new class_1667(p.method_51469(), p);
		arrow.field_7572 = class_1665.class_1666.field_7592;
		((HunterWeaponProjectile)arrow).grimwake$weapon(original, charge, class_1890.method_8225(class_1893.field_9103, bow), class_1890.method_8225(class_1893.field_9116, bow), class_1890.method_8225(class_1893.field_9126, bow));
		// Crossbow speed is fixed at 3.15, while a bow scales 3.0 by charge: a charge of 0.5 gives
		// 1.5.
		arrow.method_24919(p, p.method_36455(), p.method_36454(), 0.0F, crossbow ? 3.15F : charge * 3.0F, 1.0F);
		// Due 200 ticks after the current overworld time; after that, valid rejects the arrow and
		// returns forces the flight ready.
		Flight flight = new Flight(p.method_5667(), original, p.method_5682().method_30002().method_8510() + 200L, false);
		store.flights.put(arrow.method_5667(), flight);
		store.method_80();
		// If the spawn fails, the flight is removed and false is returned before anything is
		// consumed.
		if (!p.method_51469().method_8649(arrow)) { store.flights.remove(arrow.method_5667()); store.method_80(); return false; }
		consume.run();
		// The launcher takes 1 durability, and the callback reports a main-hand break.
		bow.method_7956(1, p, x -> x.method_20236(class_1268.field_5808));
		p.method_31548().method_5431();
		p.field_7512.method_7623();
		p.method_37908().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), crossbow ? class_3417.field_15187 : class_3417.field_14600, class_3419.field_15248, 1.0F, 1.0F);
		return true;
	}

	/**
	 * The client always accepts. The server needs a tracked flight that is not ready and not
	 * overdue, plus an owner who is a server player, still eligible and in the arrow's world.
	 */
	public static boolean valid(class_1665 arrow) {
		if (arrow.method_37908().field_9236) return true;
		Flight f = Escrow.get(arrow.method_5682()).flights.get(arrow.method_5667());
		return f != null && !f.ready && f.due > arrow.method_5682().method_30002().method_8510() && arrow.method_24921() instanceof class_3222 p && eligible(p) && p.method_37908() == arrow.method_37908();
	}
	/**
	 * True means no damage: the owner is not a server player, the target is not living, CombatArts
	 * rejects it, or the target has any of the four listed tags.
	 */
	public static boolean protectedTarget(class_1665 arrow, class_1297 target) { return !(arrow.method_24921() instanceof class_3222 p) || !(target instanceof class_1309 living) || !CombatArts.eligibleVictim(p, living, false) || !Collections.disjoint(target.method_5752(), Set.of("fr.pet", "vb.bound", "li.mount", "grimwake_protected")); }
	/**
	 * Base 1.0 plus the weapon's main-hand attack modifiers (skipping ones already present) plus
	 * the enchantment bonus for the target, tripled, plus the power bonus, times charge, clamped
	 * to 0..10000. Example: an additive +5 gives (6+0)*3 = 18, power 2 adds 1.5 for 19.5, and
	 * charge 0.5 gives 9.75.
	 */
	public static float damage(class_1799 weapon, class_1309 target, float charge, int power) {
		class_1324 value = new class_1324(class_5134.field_23721, x -> {});
		value.method_6192(1.0);
		for (class_1322 modifier : weapon.method_7926(class_1304.field_6173).get(class_5134.field_23721)) if (!value.method_6196(modifier)) value.method_26835(modifier);
		double raw = (value.method_6194() + class_1890.method_8218(weapon, target.method_6046())) * 3.0;
		if (power > 0) raw += power * 0.5 + 0.5;
		return Double.isFinite(raw) ? (float)Math.max(0.0, Math.min(10000.0, raw * charge)) : 0.0F;
	}
	/**
	 * An invalid arrow is only finished. Otherwise the arrow is the direct damage source and the
	 * player the attacker, and fire and knockback apply only if the damage landed.
	 */
	public static void hit(class_1665 arrow, class_1297 target) {
		if (!valid(arrow)) { finish(arrow); return; }
		HunterWeaponProjectile payload = (HunterWeaponProjectile)arrow;
		if (target instanceof class_1309 living && !protectedTarget(arrow, target)) {
			class_3222 p = (class_3222)arrow.method_24921();
			// striking is restored in finally, so a throwing damage call or a nested strike keeps
			// the earlier value.
			boolean old = CombatArts.striking;
			CombatArts.striking = true;
			try {
				if (living.method_5643(new class_1282(p.method_37908().method_30349().method_30530(class_7924.field_42534).method_40290(class_8111.field_42321), arrow, p), damage(payload.grimwake$weapon(), living, payload.grimwake$charge(), payload.grimwake$power()))) {
					// Fire is the larger of 5 from the launcher's flame or 4 per level of the
					// weapon's enchantment checked here; for example, level 2 gives 8.
					int fire = Math.max(payload.grimwake$flame() > 0 ? 5 : 0, class_1890.method_8225(class_1893.field_9124, payload.grimwake$weapon()) * 4);
					if (fire > 0) HunterAffliction.applyFire(living, fire, arrow);
					int knock = Math.max(payload.grimwake$punch(), class_1890.method_8225(class_1893.field_9121, payload.grimwake$weapon()));
					// Knockback uses the larger of the launcher punch and the weapon's level, at
					// 0.5 per level, directed along the arrow's horizontal velocity.
					if (knock > 0) living.method_6005(knock * 0.5, -arrow.method_18798().field_1352, -arrow.method_18798().field_1350);
				}
			} finally { CombatArts.striking = old; }
		}
		// Runs whether or not damage was dealt, so each hit ends the flight.
		finish(arrow);
	}
	/**
	 * On the client nothing happens. On the server, any tracked flight is marked ready and saved,
	 * and the arrow is discarded either way.
	 */
	public static void finish(class_1665 arrow) { if (arrow.method_37908().field_9236) return; Escrow store = Escrow.get(arrow.method_5682()); Flight f = store.flights.get(arrow.method_5667()); if (f != null) { f.ready = true; store.method_80(); } arrow.method_31472(); }
	/**
	 * Scans the main slots in order and uses the first slot that is empty or holds a matching
	 * stack with room. It returns false when none does, leaving the item in escrow.
	 */
	private static boolean insert(class_3222 p, class_1799 item) { class_1661 inv = p.method_31548(); for (int i = 0; i < inv.field_7547.size(); i++) { class_1799 slot = inv.method_5438(i); if (slot.method_7960()) { inv.method_5447(i, item.method_7972()); inv.method_5431(); p.field_7512.method_7623(); return true; } else if (class_1799.method_31577(slot, item) && slot.method_7947() + item.method_7947() <= slot.method_7914()) { slot.method_7933(item.method_7947()); inv.method_5431(); p.field_7512.method_7623(); return true; } } return false; }
	/**
	 * Overdue flights are marked ready and their arrows discarded in every world. Any ready flight
	 * whose owner is online and alive is then inserted and removed through the iterator; owners
	 * who are offline or have a full inventory keep the entry for a later pass.
	 */
	public static void returns(MinecraftServer s) { Escrow store = Escrow.get(s); long now = s.method_30002().method_8510(); Iterator<Map.Entry<UUID, Flight>> it = store.flights.entrySet().iterator(); while (it.hasNext()) { Map.Entry<UUID, Flight> entry = it.next(); Flight f = entry.getValue(); if (f.due <= now && !f.ready) { f.ready = true; store.method_80(); for (class_3218 world : s.method_3738()) { class_1297 e = world.method_14190(entry.getKey()); if (e != null) e.method_31472(); } } class_3222 p = s.method_3760().method_14602(f.owner); if (f.ready && p != null && p.method_5805() && insert(p, f.item)) { it.remove(); store.method_80(); } } }
	/**
	 * Counts all of this player's flights, ready or not, which is the same count launch limits to
	 * 8.
	 */
	public static int pending(class_3222 p) { return (int)Escrow.get(p.method_5682()).flights.values().stream().filter(f -> f.owner.equals(p.method_5667())).count(); }

	/**
	 * One weapon in escrow: the owner, the single-count item, the overworld time it is due, and
	 * whether it may be handed back.
	 */
	private static final class Flight {
		final UUID owner; final class_1799 item; final long due; boolean ready;
		Flight(UUID owner, class_1799 item, long due, boolean ready) { this.owner = owner; this.item = item; this.due = due; this.ready = ready; }
	}
	// Weapons in flight, kept until they can be handed back to their owner.
	public static final class Escrow extends class_18 {
		/**
		 * Keyed by arrow UUID; insertion order makes returns walk the oldest flights first.
		 */
		private final Map<UUID, Flight> flights = new LinkedHashMap<>();
		/**
		 * Stored in the overworld's saved state under one name, so every dimension shares one
		 * escrow.
		 */
		public static Escrow get(MinecraftServer s) { return s.method_30002().method_17983().method_17924(Escrow::read, Escrow::new, "grimwake_hunter_weapon_returns"); }
		/**
		 * Entries whose item decodes as empty are dropped, and entries that throw
		 * IllegalArgumentException are skipped rather than aborting the load.
		 */
		public static Escrow read(class_2487 n) { Escrow store = new Escrow(); for (class_2520 entry : n.method_10554("flights", 10)) { class_2487 f = (class_2487)entry; try { class_1799 item = class_1799.method_7915(f.method_10562("item")); if (!item.method_7960()) store.flights.put(f.method_25926("id"), new Flight(f.method_25926("owner"), item, f.method_10537("due"), f.method_10577("ready"))); } catch (IllegalArgumentException ignored) {} } return store; }
		/**
		 * Writes every flight, ready or not, so pending returns survive a restart.
		 */
		@Override public class_2487 method_75(class_2487 n) {
			class_2499 list = new class_2499();
			this.flights.forEach((id, f) -> { class_2487 tag = new class_2487(); tag.method_25927("id", id); tag.method_25927("owner", f.owner); tag.method_10566("item", f.item.method_7953(new class_2487())); tag.method_10544("due", f.due); tag.method_10556("ready", f.ready); list.add(tag); });
			n.method_10566("flights", list);
			return n;
		}
	}
}
