package dev.prince.grimwake.cthulhu;

import dev.prince.grimwake.cthulhu.charm.CharmVariant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1307;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1420;
import net.minecraft.class_1480;
import net.minecraft.class_1531;
import net.minecraft.class_1634;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4050;
import net.minecraft.class_4466;
import net.minecraft.class_7298;
import net.minecraft.server.MinecraftServer;

/**
 * Owns every active {@link CthulhuDomain} and its lifecycle (start / tick / end), and provides the
 * lookups other systems use. Each domain is ticked by {@link #tick} every server tick.
 */
public final class CthulhuDomains {
	private CthulhuDomains() {}

	/**
	 * Domains are kept in start order. Every lookup returns the first match, so where spheres
	 * overlap the earlier dome wins.
	 */
	public static final List<CthulhuDomain> ACTIVE = new ArrayList<>();
	private static long domainsStarted;
	private static long domainsEnded;

	public static long startedForTests() {
		return domainsStarted;
	}

	public static long endedForTests() {
		return domainsEnded;
	}

	public static void init() {
		ServerTickEvents.END_SERVER_TICK.register(CthulhuDomains::tick);
		// This clears the list without calling end(), so a server stop leaves no scar, sets no
		// cooldown and runs no unwind.
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> ACTIVE.clear());

		// A player leaving closes their dome.
		ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> EldritchGuard.rule("domain-leave", () ->
				end(of(h.field_14140.method_5667()), "left the game")));
		// A joining player is sent every nearby dome at once, so it renders without waiting for
		// the next broadcast.
		ServerPlayConnectionEvents.JOIN.register((h, s, server) -> EldritchGuard.rule("domain-join", () -> {
			class_3222 p = h.field_14140;
			catchUp(p);
		}));
		// A player who changes dimension mid-dome ends that dome.
		ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((p, from, to) -> EldritchGuard.rule("domain-world", () -> {
			CthulhuDomain d = of(p.method_5667());
			// Only a move to a world other than the dome's ends it. catchUp then sends the domes
			// of the destination world.
			if (d != null && d.world != to) end(d, "changed dimension");
			catchUp(p);
		}));

		// Hurt non-player entities within a dome's reach are queued as pending for that dome.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amount) ->
				EldritchGuard.guardBool("domain-damaged", true, () -> damaged(e, src, amount)));
		ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> EldritchGuard.rule("domain-death", () -> {
			if (ACTIVE.isEmpty()) return;
			// of() may return null here, and end() ignores null. Any other entity is dropped from
			// every domain's tracking.
			if (e instanceof class_3222 p) end(of(p.method_5667()), "died");
			else forget(e);
		}));
		ServerEntityEvents.ENTITY_LOAD.register((e, world) -> EldritchGuard.rule("domain-load", () -> {
			// Only living entities loaded on the server side are checked. cleanup undoes domain
			// tags that no domain still tracks.
			if (e instanceof class_1309 l && !world.field_9236) cleanup(l);
		}));

		// A kill inside a dome by its caster or an ally extends that dome, scaled by the victim's max health.
		ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((world, killer, killed) -> EldritchGuard.rule("domain-kill", () -> {
			if (ACTIVE.isEmpty() || world.field_9236) return;
			if (killed == CthulhuSpirits.consuming) return; // the consume kill itself does not count
			if (killed instanceof class_1657 || killed instanceof class_1531) return; // players and armour stands never count
			// The dome's own fauna and spirits never extend it.
			if (killed.method_5752().contains("gw.cth.fauna") || killed.method_5752().contains("gw.cth.spirit")) return;
			for (CthulhuDomain d : ACTIVE) {
				if (d.world != world || d.player == null) continue;
				// The victim must be inside this dome and not one of its allies. The killer must
				// be the caster or an ally.
				if (!d.contains(killed) || d.ally(killed)) continue;
				if (killer != d.player && !d.ally(killer)) continue;
				int ticks = d.extend(CthulhuDomain.ticksFor(1.0, 5.0, killed.method_6063()));
				// The ripple plays only when extend returns a positive count.
				if (ticks > 0) CthulhuMoon.ripple(d, killed);
				// A kill extends at most one dome, the first match in ACTIVE order.
				break;
			}
		}));
	}

	// ---- lookups ----

	public static CthulhuDomain of(UUID owner) {
		// The first match wins. Null if the owner has no dome.
		for (CthulhuDomain d : ACTIVE) if (d.owner.equals(owner)) return d;
		return null;
	}

	public static CthulhuDomain of(class_3222 p) { return of(p.method_5667()); }

	/** The domain (if any) whose sphere contains {@code pos} in {@code world}. */
	public static CthulhuDomain at(class_3218 world, class_243 pos) {
		for (CthulhuDomain d : ACTIVE) if (d.world == world && d.contains(pos)) return d;
		return null;
	}

	/** True if the entity is currently inside ANY owner's dome. */
	public static boolean insideAny(class_1297 e) {
		if (ACTIVE.isEmpty()) return false;
		for (CthulhuDomain d : ACTIVE) if (d.contains(e)) return true;
		return false;
	}

	/** True iff this exact mob is tracked as fauna of {@code owner}'s dome. */
	public static boolean faunaOf(class_1308 m, UUID owner) {
		CthulhuDomain d = of(owner);
		return d != null && d.fauna.contains(m.method_5667());
	}

	/** The first domain whose sphere contains the entity and which does not count it as an ally.
	 *  Null if none. */
	public static CthulhuDomain swimDomain(class_1297 e) {
		if (ACTIVE.isEmpty()) return null;
		for (CthulhuDomain d : ACTIVE) if (d.contains(e) && !d.ally(e)) return d;
		return null;
	}

	/** True if this server-side mob is inside a domain that does not count it as an ally. */
	public static boolean virtualWater(class_1308 mob) {
		// The cheap checks run first, so swimDomain only scans while a dome is active.
		return mob != null && !mob.method_37908().field_9236 && !ACTIVE.isEmpty() && swimDomain(mob) != null;
	}

	/** True iff {@code pos} lies within an unexpired scar left in this world by an ended domain. */
	public static boolean scarAt(class_3218 world, class_243 pos) {
		// end() stores the expiry on the same server clock read here, so scars expire on one time
		// base whatever world they lie in.
		long now = world.method_8503().method_30002().method_8510();
		String key = world.method_27983().method_29177().toString();
		for (CthulhuStore.Scar s : CthulhuStore.get(world.method_8503()).scars()) {
			// Expired scars are skipped here, not removed.
			if (s.until() <= now || !s.world().equals(key)) continue;
			double dx = pos.field_1352 - s.x(), dy = pos.field_1351 - s.y(), dz = pos.field_1350 - s.z();
			// Squared distances avoid a square root. A point exactly on the boundary counts as
			// inside.
			if (dx * dx + dy * dy + dz * dz <= s.radius() * s.radius()) return true;
		}
		return false;
	}

	// ---- start ----

	static CthulhuDomain start(class_3222 p, CthulhuDomain d) {
		ACTIVE.add(d);
		domainsStarted++;
		CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, p), CthulhuNet.DOMAIN, CthulhuNet.write(msg(d, 0)));
		d.world.method_43128(null, d.center.field_1352, d.center.field_1351, d.center.field_1350, class_3417.field_14700, class_3419.field_15248, 2.0F, 0.55F);
		CthulhuKit.moonRose(d);
		return d;
	}

	static CthulhuNet.Domain msg(CthulhuDomain d, int op) {
		// Op 1 is the closing message from end() and the only one that carries 30 in that slot. Op
		// 0 goes out on start, grow sync and catch-up. The moon height is sent relative to the
		// centre.
		return new CthulhuNet.Domain(op, d.owner, d.world.method_27983().method_29177(),
				d.center.field_1352, d.center.field_1351, d.center.field_1350, (float) (d.moonY - d.center.field_1351), (float) d.radius,
				d.remaining(), op == 1 ? 30 : 0, d.theme);
	}

	/** End a domain by the public API. */
	public static void end(CthulhuDomain d, String why) {
		// remove() returns false for a dome already gone, so a second end() is a no-op.
		// Disconnect, death and the tick checks can all try to close the same dome, and only the
		// first counts.
		if (d == null || !ACTIVE.remove(d)) return;
		domainsEnded++;
		// Unwind every active system so nothing outlives the dome.
		try { CthulhuEye.endGaze(d, "the moon set"); } catch (Throwable ignored) {}
		try { CthulhuEye.endMercy(d, d.player); } catch (Throwable ignored) {}
		try { CthulhuSpirits.releaseAll(d); CthulhuCharm.releaseAll(d, true); } catch (Throwable ignored) {}
		restorePoses(d);
		// The caster must wait before raising the moon again; the wait is shortened by level.
		MinecraftServer server = d.world.method_8503();
		CthulhuStore store = CthulhuStore.get(server);
		CthulhuStore.P rec = store.p(d.owner);
		// The cooldown is 3000 ticks scaled by shorten. For example, if shorten returns 0.5, the
		// moon is ready 1500 ticks after this end.
		rec.moonReady = server.method_30002().method_8510()
				+ Math.round(3000.0 * CthulhuScale.shorten(rec.level(0, 5)));
		// Leave a scar on the ground for a while.
		store.method_80();
		// The scar lasts 12000 ticks. The world is stored as its id string, which is the form
		// scarAt compares.
		store.addScar(new CthulhuStore.Scar(d.world.method_27983().method_29177().toString(),
				d.center.field_1352, d.center.field_1351, d.center.field_1350, d.radius, server.method_30002().method_8510() + 12000L));
		// The closing message uses the last kept caster reference, since the caster may already be
		// offline.
		CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, d.player), CthulhuNet.DOMAIN, CthulhuNet.write(msg(d, 1)));
		d.world.method_43128(null, d.center.field_1352, d.center.field_1351, d.center.field_1350, class_3417.field_14979, class_3419.field_15248, 2.0F, 0.6F);
		// The caster is looked up fresh. Only an online caster gets the readout refresh and the
		// message.
		class_3222 p = server.method_3760().method_14602(d.owner);
		if (p != null) {
			CthulhuOrigin.sendState(p); // refresh the cooldown readout
			// An empty reason, as on natural expiry, gives just "The Drowned Moon sets.".
			p.method_7353(class_2561.method_43470("The Drowned Moon sets"
					+ (why.isEmpty() ? "" : " (" + why + ")") + "."), true);
		}
	}

	/** End every domain. */
	public static void endAll(String why) {
		// This iterates a copy because end() removes from ACTIVE.
		for (CthulhuDomain d : List.copyOf(ACTIVE)) end(d, why);
	}

	/** Stand back up every entity this domain put into the swimming pose. */
	private static void restorePoses(CthulhuDomain d) {
		for (UUID id : List.copyOf(d.posed)) {
			// Entities no longer found in this world are skipped. The set is cleared regardless.
			class_1297 e = d.world.method_14190(id);
			if (e instanceof class_1309 l && l.method_18376() == class_4050.field_18079 && !l.method_5799())
				l.method_18380(class_4050.field_18076);
		}
		d.posed.clear();
	}

	/** Tell a freshly-joined/teleported player about any domain nearby so it renders. */
	static void catchUp(class_3222 p) {
		if (ACTIVE.isEmpty()) return;
		for (CthulhuDomain d : ACTIVE) {
			// The radius is 200 blocks, compared squared (40,000).
			if (d.world != p.method_51469() || p.method_5707(d.center) > 200.0 * 200.0) continue;
			CthulhuNet.send(p, CthulhuNet.DOMAIN, CthulhuNet.write(msg(d, 0)));
			// The set snapshot is sent too, so the client does not wait for the next sets()
			// broadcast.
			CthulhuNet.send(p, CthulhuNet.SETS, CthulhuNet.write(setSnapshot(d)));
			CthulhuEye.catchUp(p, d);
		}
	}

	/** Stop tracking a dead entity in every domain. */
	static void forget(class_1309 e) {
		// The dead entity is removed from every domain, since more than one may track it.
		for (CthulhuDomain d : ACTIVE) { d.spirits.remove(e.method_5667()); d.charmed.remove(e.method_5667()); d.charmQueue.remove(e.method_5667()); d.fauna.remove(e.method_5667()); d.members.remove(e); }
	}

	// ---- threat takeover ----

	private static boolean damaged(class_1309 e, class_1282 src, float amount) {
		// A hit on an entity still tagged as a spirit that no domain holds releases it.
		if (amount > 0 && !e.method_37908().field_9236 && !(e instanceof class_1657) && e.method_5655())
			releaseStale(e);
		// The stale-tag release above runs before this check, so it works even with no dome
		// active.
		if (ACTIVE.isEmpty()) return true;
		if (amount <= 0 || e.method_37908().field_9236 || e instanceof class_1657) return true;
		for (CthulhuDomain d : ACTIVE) {
			if (!d.inReach(e)) continue;
			// An entity is queued in every dome that reaches it, up to 64 per dome. Hits past the
			// cap are dropped, not retried.
			if (d.pending.size() >= 64) continue;            // per-domain cap
			if (d.pending.contains(e) || d.spirits.containsKey(e.method_5667())) continue;
			d.pending.add(e); // drained by CthulhuSpirits.pending
		}
		return true; // never cancel the damage
	}

	/** If an entity carries the spirit tag but no domain holds it (a stale tag), restore it. */
	private static void releaseStale(class_1309 e) {
		Set<String> tags = e.method_5752();
		if (tags.isEmpty() || !tags.contains("gw.cth.spirit")) return;
		for (CthulhuDomain d : ACTIVE) if (d.spirits.containsKey(e.method_5667())) return; // it IS held; leave it
		staleReleased++;
		CthulhuSpirits.restore(e);
	}

	/** Count of stale spirit tags released on a hit. */
	public static long staleReleased = 0;

	// ---- cleanup of tagged entities the domain systems lost track of ----

	/** A tagged entity loaded: if no domain still tracks it, undo its domain state. */
	private static void cleanup(class_1309 e) {
		Set<String> tags = e.method_5752();
		// Most entities carry no tags, so this return skips the domain scan.
		if (tags.isEmpty()) return;
		boolean spirit = tags.contains("gw.cth.spirit");
		boolean charmed = tags.contains("gw.cth.charmed");
		boolean entranced = tags.contains("gw.cth.entranced");
		boolean fauna = tags.contains("gw.cth.fauna");
		if (!spirit && !charmed && !entranced && !fauna) return;
		// A domain is still holding this one — leave it be.
		for (CthulhuDomain d : ACTIVE) if (d.spirits.containsKey(e.method_5667()) || d.charmed.containsKey(e.method_5667())
				|| d.fauna.contains(e.method_5667())) return;
		if (spirit) CthulhuSpirits.restore(e);
		if (charmed || entranced) CthulhuCharm.restore(e);
		if (fauna) e.method_31472(); // fauna whose domain is gone is discarded
	}

	// ---- tick ----

	private static void tick(MinecraftServer server) {
		if (ACTIVE.isEmpty()) return;
		// This iterates a copy because a dome's tick can end it, and end() removes from ACTIVE.
		for (CthulhuDomain d : List.copyOf(ACTIVE)) {
			try {
				tick(server, d);
			} catch (Throwable t) {
				// One failing dome must not stop the others; close it so its spirits and charms are released.
				EldritchGuard.fail("domain-tick", t, 100_000);
				try { end(d, "error"); } catch (Throwable ignored) {}
			}
		}
	}

	private static void tick(MinecraftServer server, CthulhuDomain d) {
		class_3222 p = server.method_3760().method_14602(d.owner);
		// The dome stays open only while its caster is online, alive, still active in this origin and in the dome's world.
		if (p == null || !p.method_5805() || p.method_31481() || !CthulhuOrigin.active(p) || p.method_51469() != d.world) {
			end(d, p == null ? "left the game" : "the caster is gone");
			return;
		}
		// Turning the config off ends each dome on its next tick.
		if (!CthulhuConfig.enabled) { end(d, "disabled"); return; }
		d.player = p; // keep reference fresh
		// age only counts ticks that pass the checks above. The schedules below key on it.
		d.age++;
		// While mercy is active the caster must stay inside the dome.
		if (d.mercyUntil > 0 && !d.contains(p)) {
			// endMercy is called here with the live player. end() calls it again inside a try.
			CthulhuEye.endMercy(d, p);
			end(d, "the mended left the dome");
			return;
		}
		// The clock only runs while mercy is not active.
		if (d.mercyUntil <= 0 && --d.ticksLeft <= 0) { end(d, ""); return; } // ran its time naturally

		EldritchGuard.rule("dome-maw", () -> CthulhuMaw.tick(d));
		EldritchGuard.rule("dome-spirits", () -> CthulhuSpirits.tick(d));
		EldritchGuard.rule("dome-charm", () -> CthulhuCharm.tick(d));
		EldritchGuard.rule("dome-eye", () -> CthulhuEye.tick(d));
		DomainSnapshots.tick(d);
		// Periods are staggered. Pending runs every 2 ticks, members/poses/sets every 10, effects
		// every 20, grow sync at 10 past each 20 and gaze at 30 past each 60. This spreads the
		// heavier work over different ticks.
		if (d.age % 2 == 0) EldritchGuard.rule("dome-pending", () -> CthulhuSpirits.pending(d));
		if (d.age % 10 == 0) EldritchGuard.rule("dome-members", () -> {
			d.refreshMembers();
			poses(d);
			sets(d);
			CthulhuOrigin.sendState(p);
		});
		if (d.age % 20 == 0) {
			EldritchGuard.rule("dome-effects", () -> {
				effects(d);
				CthulhuKit.ambient(d);
			});
		}
		// lastGrowSent holds the rounded radius, so a sync goes out once the radius is half a
		// block from it. For example, with 12 last sent, a radius of 12.5 triggers one.
		if (d.age % 20 == 10 && Math.abs(d.radius - d.lastGrowSent) >= 0.5) { // sparse grow sync
			EldritchGuard.rule("dome-grow", () -> {
				d.lastGrowSent = (int) Math.round(d.radius);
				CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, p), CthulhuNet.DOMAIN, CthulhuNet.write(msg(d, 0)));
			});
		}
		if (d.age % 60 == 30) EldritchGuard.rule("dome-gaze", () -> CthulhuMoon.gaze(d));
	}

	// Non-allied ground mobs inside the dome are put into the swimming pose; `posed` records exactly
	// which ones we changed so only those are stood back up.
	private static void poses(CthulhuDomain d) {
		// refreshMembers runs just before this call, so members is current.
		for (class_1309 e : d.members) {
			if (e instanceof class_1657) continue; // players are left alone
			// Only pathing mobs; never water creatures, flyers, bats, bees, vexes or allays.
			if (!(e instanceof class_1314)
					|| e instanceof class_1480
					|| e instanceof class_1307
					|| e instanceof class_1420
					|| e instanceof class_4466
					|| e instanceof class_1634
					|| e instanceof class_7298) continue;
			// Spirits count as allies here, so they are never posed.
			boolean ally = d.ally(e) || d.spirits.containsKey(e.method_5667());
			if (!ally && !e.method_6113() && !e.method_5799() && !e.method_5765()
					&& e.method_18376() == class_4050.field_18076) {
				e.method_18380(class_4050.field_18079);
				d.posed.add(e.method_5667());
				continue;
			}
			// An ally that this dome had posed is stood back up and removed from posed.
			if (ally && d.posed.remove(e.method_5667()) && e.method_18376() == class_4050.field_18079)
				e.method_18380(class_4050.field_18076);
		}
		// Once a second, drop posed entries for entities that are gone or have left the dome.
		if (!d.posed.isEmpty() && d.age % 20 == 0) d.posed.removeIf(id -> {
			class_1297 e = d.world.method_14190(id);
			if (!(e instanceof class_1309 l)) return true; // gone / unloaded
			if (d.members.contains(l)) return false;        // still in the dome → keep it posed
			if (l.method_18376() == class_4050.field_18079 && !l.method_5799())
				l.method_18380(class_4050.field_18076);       // left the dome: stand it back up
			return true;
		});
	}

	// Refreshed every second: allies get one effect, everyone else two, and non-allied players one more.
	private static void effects(CthulhuDomain d) {
		// The 50-tick durations outlast the 20-tick refresh, so effects never lapse while an
		// entity stays inside. After it leaves they run out within 50 ticks (120 for a player's
		// extra effect).
		for (class_1309 e : d.members) {
			if (d.spirits.containsKey(e.method_5667()) || e.method_5752().contains("gw.cth.fauna")) continue; // the dome's own are left alone
			if (d.ally(e)) {
				e.method_6092(new class_1293(class_1294.field_5907, 50, 0, true, false, false));
				continue;
			}
			e.method_6092(new class_1293(class_1294.field_5909, 50, 0, true, false, false));
			e.method_6092(new class_1293(class_1294.field_5911, 50, 0, true, false, false));
			if (e instanceof class_3222)
				e.method_6092(new class_1293(class_1294.field_38092, 120, 0, true, false, false));
		}
	}

	// ---- sync ----

	/** Build the entity-id set snapshot for a domain. */
	private static CthulhuNet.Sets setSnapshot(CthulhuDomain d) {
		// Only loaded entities are included, and each uuid set is capped at 64 by ids().
		int[] spirits = ids(d.spirits.keySet(), d);
		ArrayList<Integer> called = new ArrayList<>();
		ArrayList<Integer> entranced = new ArrayList<>();
		for (CthulhuCharm.Walker w : d.charmed.values()) {
			class_1308 m = d.mob(w.id);
			// Walkers whose mob is not found are left out of both lists.
			if (m == null) continue;
			(w.tide ? called : entranced).add(m.method_5628());
		}
		// Live spirits that came from a charm.
		ArrayList<Integer> charmSpirits = new ArrayList<>();
		for (CthulhuSpirits.Spirit s : d.spirits.values()) {
			if (!s.fromCharm) continue;
			class_1308 m = d.mob(s.id);
			// Only charm spirits that are alive and not removed are sent.
			if (m != null && m.method_5805() && !m.method_31481()) charmSpirits.add(m.method_5628());
		}
		return new CthulhuNet.Sets(d.owner,
				CharmVariant.variantOf(d.world.method_8503(), d.owner),
				spirits,
				called.stream().mapToInt(Integer::intValue).toArray(),
				entranced.stream().mapToInt(Integer::intValue).toArray(),
				charmSpirits.stream().mapToInt(Integer::intValue).toArray(),
				ids(d.fauna, d));
	}

	private static void sets(CthulhuDomain d) {
		CthulhuNet.Sets s = setSnapshot(d);
		// content hash so the rebroadcast is skipped unless a set changed — but it is still
		// resent at least every 200 ticks.
		long h = Arrays.hashCode(s.spirits()) * 31L + Arrays.hashCode(s.called()) * 131L
				+ Arrays.hashCode(s.entranced()) * 17L + Arrays.hashCode(s.charmSpirits()) * 47L
				+ Arrays.hashCode(s.fauna())
				+ s.variant() * 101L;
		// sets() runs every 10 ticks. A changed set goes out within 10 ticks, and an unchanged or
		// hash-colliding one at least every 200.
		if (h == d.lastSetsHash && d.age - d.lastSetsSent < 200) return;
		d.lastSetsHash = h;
		d.lastSetsSent = d.age;
		CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, d.player), CthulhuNet.SETS, CthulhuNet.write(s));
	}

	/** Entity ids of the loaded entities in a uuid set within a domain's world, capped at 64. */
	private static int[] ids(Collection<UUID> uuids, CthulhuDomain d) {
		ArrayList<Integer> out = new ArrayList<>();
		for (UUID u : uuids) {
			class_1297 e = d.world.method_14190(u);
			if (e != null) out.add(e.method_5628());
			// The check comes after adding, so the result holds at most 64 ids.
			if (out.size() >= 64) break;
		}
		return out.stream().mapToInt(Integer::intValue).toArray();
	}

	// ---- diagnostics ----

	public static String describe() {
		if (ACTIVE.isEmpty()) return "no domains";
		StringBuilder sb = new StringBuilder();
		for (CthulhuDomain d : ACTIVE) sb.append(d.describe()).append("; ");
		return sb.toString();
	}
}
