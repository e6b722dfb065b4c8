package dev.prince.grimwake.cthulhu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1496;
import net.minecraft.class_1588;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4140;
import net.minecraft.class_4141;
import net.minecraft.class_6025;
import net.minecraft.server.MinecraftServer;

/**
 * Charming hostile mobs. Inside the owner's domain a charmed mob joins its
 * spirits (or waits in a queue for a free slot); outside a domain it is
 * entranced for a while and fights for the owner until it wakes.
 */
public final class CthulhuCharm {
    private CthulhuCharm() {}

    /** Cap on bound walkers. */
    public static final int WALKER_CAP = 12;

    /** Base entranced duration in ticks, scaled by CthulhuScale.dur. */
    public static final int ENTRANCE_TICKS = 240;

    public static final String FOLLOWER = "cth_charmed_follower";
    public static final String CHARMER = "cth_charmer";

    /** Tags recording the mob's own no-AI / no-gravity flags, restored on unbind. */
    private static final String C_AI = "gw.cth.c.noai";
    private static final String C_GRAV = "gw.cth.c.nograv";

    /**
     * until is an absolute server tick, compared against the server tick count.
     */
    private record Entrance(UUID owner, int until) {}

    /**
     * This map is static and shared by every world on the server. Each mob holds at most one
     * entrancement, and the map is cleared on server stop.
     */
    private static final Map<UUID, Entrance> ENTRANCED = new HashMap<>();
    private static long rolls, charms, breaks;

    static final class Walker {
        final UUID id; final boolean tide;
        Walker(UUID id, boolean tide) { this.id = id; this.tide = tide; }
    }
    public static long rollsForTests() { return rolls; }
    public static long charmsForTests() { return charms; }
    public static int entrancedForTests() { return ENTRANCED.size(); }

    public static void init() {
        // Entranced mobs belong to no domain; one server-wide tick tends them all.
        ServerTickEvents.END_SERVER_TICK.register(CthulhuCharm::tickEntranced);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> ENTRANCED.clear());
    }

    /** Charm chance for this mob at the given charm multiplier; the curve
     *  lives in {@link CthulhuScale#charmChance}. */
    public static double chance(class_1309 e, double chm) {
        return CthulhuScale.charmChance(e.method_6063(), CthulhuAllies.isBoss(e), chm);
    }

    /** Roll a charm on this mob. Gaze and bubble rolls happen once per mob per
     *  domain. Returns whether the roll succeeded. */
    public static boolean roll(class_3222 owner, class_1308 m, String source, double extraChm) {
        // Mobs already charmed or entranced never roll, so they do not add to the roll counter.
        if (owner == null || m == null || !CthulhuAllies.eligible(owner, m)
                || m.method_5752().contains("gw.cth.charmed") || ENTRANCED.containsKey(m.method_5667())) return false;
        CthulhuDomain d = CthulhuDomains.of(owner);
        // The mark is set before the roll, so a failed gaze or bubble roll also uses up that mob's
        // chance in this domain. Other sources may roll any number of times.
        if (d != null && (source.equals("gaze") || source.equals("bubble"))) {
            if (d.rolled(source, m.method_5667())) return false;
            d.markRolled(source, m.method_5667());
        }
        rolls++;
        double chm = CthulhuScale.chm(CthulhuScale.v(owner)) * extraChm;
        boolean ok = owner.method_6051().method_43058() < chance(m, chm);
        if (ok) charm(owner, m);
        return ok;
    }

    /** Bind the mob: into the owner's domain when one stands, otherwise entranced. */
    public static boolean charm(class_3222 owner, class_1308 m) {
        if (owner == null || m == null || !m.method_5805()) return false;
        CthulhuDomain d = CthulhuDomains.of(owner);
        if (d != null) return tide(d, m);
        return entrance(owner, m);
    }

    static boolean tide(CthulhuDomain d, class_1308 m) {
        if (d.spirits.containsKey(m.method_5667())) return true; // already a spirit
        // Spirits are capped at 64, and so are the queue and the server-wide entranced map.
        if (d.spirits.size() >= 64) return false;
        // Past the charmed slots, mobs wait in the queue; the gaze target always takes a seat.
        boolean viaGaze = m.method_5667().equals(d.gazeTarget);
        boolean waiting = !viaGaze && d.charmedCount() >= d.slots();
        // A mob already in the queue passes this cap check even when the queue is full.
        if (waiting && !d.charmQueue.contains(m.method_5667()) && d.charmQueue.size() >= 64) return false;
        // The entrancement is lifted before queuing or seating, so the server-wide tick stops
        // tending this mob.
        Entrance held = ENTRANCED.remove(m.method_5667());
        if (held != null) { // no longer entranced
            m.method_5738("gw.cth.entranced");
            m.method_5980(null);
        }
        if (waiting) { d.charmQueue.add(m.method_5667()); return true; } // seated by tick() when a slot opens
        // The mob is removed from the queue before it is marked, so a seated mob never also waits.
        d.charmQueue.remove(m.method_5667());
        if (!CthulhuSpirits.mark(d, m, true)) return false;
        // Remember that the gaze seated this spirit.
        if (viaGaze) {
            CthulhuSpirits.Spirit sp = d.spirits.get(m.method_5667());
            if (sp != null) sp.viaGaze = true;
        }
        charms++;
        mood(m);
        return true;
    }

    static boolean entrance(class_3222 owner, class_1308 m) {
        // At 64 entranced mobs server-wide, further out-of-domain charms fail.
        if (ENTRANCED.size() >= 64) return false;
        m.method_5780("gw.cth.entranced");
        m.method_5980(null); // drop its current target
        int server = owner.method_5682().method_3780();
        // For example, a dur of 1.5 gives 360 ticks.
        int len = (int) Math.round(ENTRANCE_TICKS * CthulhuScale.dur(CthulhuScale.v(owner)));
        ENTRANCED.put(m.method_5667(), new Entrance(owner.method_5667(), server + len));
        charms++;
        mood(m);
        return true;
    }

    private static void mood(class_1308 m) {
        class_3218 w = (class_3218) m.method_37908();
        w.method_14199(class_2398.field_11229, m.method_23317(), m.method_23323(1.0), m.method_23321(),
                12, 0.4, 0.5, 0.4, 0.3);
        w.method_43128(null, m.method_23317(), m.method_23318(), m.method_23321(),
                class_3417.field_14881, class_3419.field_15251, 1.0f, 0.6f);
        CthulhuKit.charmed(w, m.method_19538());
    }

    /** The owner's domain has risen: entranced mobs it can find join its tide;
     *  missing or dead ones are dropped. */
    static void moonRose(CthulhuDomain d) {
        // The entries are copied because tide removes from ENTRANCED during the loop.
        for (Map.Entry<UUID, Entrance> e : new ArrayList<>(ENTRANCED.entrySet())) {
            if (!e.getValue().owner().equals(d.owner)) continue;
            class_1308 m = d.mob(e.getKey());
            if (m == null || !m.method_5805()) { ENTRANCED.remove(e.getKey()); continue; }
            // If tide fails at the spirit or queue cap, the mob stays entranced. If it fails only
            // at mark, the entrancement is already gone.
            tide(d, m);
        }
    }

    /** True when this owner's charm holds the mob's mind. */
    public static boolean charmedBy(class_1308 m, UUID owner) {
        // Entranced by exactly this owner still counts.
        Entrance held = ENTRANCED.get(m.method_5667());
        // This check runs before any domain lookup, so an entranced mob counts as charmed even
        // when the owner has no domain.
        if (held != null && held.owner().equals(owner)) return true;
        CthulhuDomain d = CthulhuDomains.of(owner);
        if (d == null) return false;
        if (d.charmed.containsKey(m.method_5667())) return true;
        // Spirits that came from a charm count too.
        CthulhuSpirits.Spirit sp = d.spirits.get(m.method_5667());
        return sp != null && sp.fromCharm;
    }

    /** Whether the entity carries the charm follower tag, as a scoreboard tag or in its NBT. */
    public static boolean isCharmFollower(class_1297 e) {
        if (e == null) return false;
        if (e.method_5752().contains(FOLLOWER)) return true;
        // The fallback serialises the entity into a fresh tag. Any failure reads as not a
        // follower.
        try { return e.method_5647(new class_2487()).method_10545(FOLLOWER); }
        catch (RuntimeException | LinkageError ex) { return false; }
    }

    /** NBT keys under which mobs may store an owner. */
    private static final String[] OWNER_KEYS =
            {"Owner", "owner", "OwnerUUID", "OwnerUuid", "owner_uuid", "OwnerUniqueId"};

    public static boolean owned(class_1297 e) {
        // Tamed animals and horses with an owner.
        if (e instanceof class_1321 tame && tame.method_6139() != null) return true;
        if (e instanceof class_1496 horse && horse.method_6139() != null) return true;
        // Any other ownable entity with a live owner.
        if (e instanceof class_6025 ownable && ownable.method_6139() != null) return true;
        // Fallback: a non-zero owner stored in NBT, as an int-array UUID or a
        // string. Any failure reads as not owned.
        try {
            class_2487 tag = e.method_5647(new class_2487());
            for (String k : OWNER_KEYS) {
                class_2520 el = tag.method_10580(k);
                if (el == null) continue;
                if (el instanceof class_2495 a) { // [I 4-word UUID
                    int[] v = a.method_10588();
                    // An all-zero UUID counts as no owner.
                    if (v.length == 4 && (v[0] != 0 || v[1] != 0 || v[2] != 0 || v[3] != 0)) return true;
                } else if (el instanceof class_2519 text) { // string id
                    String v = text.method_10714();
                    // A string made only of zeros and dashes counts as no owner.
                    if (!v.isEmpty() && !v.replace("0", "").replace("-", "").isEmpty()) return true;
                }
            }
            return false;
        } catch (RuntimeException | LinkageError e2) { return false; }
    }

    /** True when this mob must not go after the target: a player being mended,
     *  an active pact bearer facing a kin mob it has not struck, or an ally of
     *  the player whose charm holds the mob. */
    public static boolean refuses(class_1308 m, class_1309 target) {
        if (target == null || m.method_37908().field_9236) return false;
        if (target instanceof class_3222 mended
                && CthulhuEye.mending(mended.method_5667())) return true;
        // Kin mobs leave active pact bearers alone unless that player attacked them.
        if (target instanceof class_3222 kin
                && m.method_5864().method_20210(CthulhuAllies.KIN)
                && m.method_6065() != kin && CthulhuOrigin.active(kin)) return true;
        // The mending and kin checks come before this early exit, because they apply even when
        // nothing is entranced or bound.
        if (ENTRANCED.isEmpty() && CthulhuDomains.ACTIVE.isEmpty()) return false;
        Entrance held = ENTRANCED.get(m.method_5667());
        UUID owner = held == null ? null : held.owner();
        // The first active domain holding the mob as charmed decides the owner.
        if (owner == null) for (CthulhuDomain d : CthulhuDomains.ACTIVE) {
            if (d.charmed.containsKey(m.method_5667())) { owner = d.owner; break; }
        }
        if (owner == null) return false;
        class_3222 p = m.method_5682().method_3760().method_14602(owner);
        return p != null && CthulhuAllies.isAlly(p, target);
    }

    /** Drop dead or removed charmed mobs, then seat queued mobs while slots are free. */
    static void tick(CthulhuDomain d) {
        if (!d.charmed.isEmpty()) d.charmed.keySet().removeIf(uid -> {
            class_1308 m = d.mob(uid);
            return m == null || !m.method_5805() || m.method_31481();
        });
        // Seat queued mobs in order; invalid entries are dropped.
        if (!d.charmQueue.isEmpty() && d.player != null) {
            Iterator<UUID> it = d.charmQueue.iterator();
            // Seating stops as soon as the slots are full, and the entries left keep their order.
            while (it.hasNext() && d.charmedCount() < d.slots()) {
                UUID id = it.next();
                class_1308 m = d.mob(id);
                if (m == null || !m.method_5805() || !d.contains(m)
                        || d.spirits.containsKey(id) || !CthulhuAllies.eligible(d.player, m)) { it.remove(); continue; }
                // The entry is removed before marking, so a mob that fails mark is dropped rather
                // than retried.
                it.remove();
                if (CthulhuSpirits.mark(d, m, true)) { charms++; mood(m); }
            }
        }
    }

    /** Every 10 ticks: entranced mobs fight the owner's attack target or the
     *  nearest hostile, otherwise follow the owner. They wake weakened when
     *  their time runs out, they die, the owner is gone or the pact lapses. */
    private static void tickEntranced(MinecraftServer server) {
        if (ENTRANCED.isEmpty()) return;
        int now = server.method_3780();
        // The entrancement end is only checked every 10 ticks, so a mob may wake up to 9 ticks
        // after until.
        if (now % 10 != 0) return;
        var it = ENTRANCED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Entrance> en = it.next();
            class_3222 owner = server.method_3760().method_14602(en.getValue().owner());
            class_1308 m = null;
            // The mob is looked up in every world of the owner's server.
            if (owner != null) for (class_3218 w : owner.method_5682().method_3738()) {
                class_1297 e = w.method_14190(en.getKey());
                if (e instanceof class_1308 mm) { m = mm; break; }
            }
            if (m == null) { // unloaded or dead
                // When the owner is offline the mob cannot be looked up, so the entry is dropped
                // at once without wake. When the owner is online, an unfound mob is kept until 400
                // ticks past until.
                if (owner == null) it.remove();
                else if (now > en.getValue().until() + 400) it.remove();
                continue;
            }
            // A dead mob also goes through wake before its entry is dropped.
            if (!m.method_5805() || owner == null || now >= en.getValue().until()
                    || !CthulhuOrigin.active(owner)) {
                it.remove();
                wake(m, true);
                continue;
            }
            // The timer keeps running while the mob and its owner are in different dimensions.
            if (m.method_37908() != owner.method_37908()) continue; // wait while in another dimension
            // Keep a live, non-allied target it already has.
            class_1308 mob = m;
            class_1309 target = m.method_5968();
            if (target != null && target.method_5805() && !CthulhuAllies.isAlly(owner, target)) continue;
            // Prefer the owner's own target, else the nearest hostile.
            class_1309 focus = owner.method_6052();
            // 1024 is 32 blocks squared. The owner's target is ignored when it is farther from the
            // mob than that.
            if (focus == null || !focus.method_5805() || focus == m || CthulhuAllies.isAlly(owner, focus)
                    || focus.method_5858(m) > 1024.0) {
                focus = null;
                // 256 is 16 squared, matching the 16-block box, so mobs in the box corners beyond
                // 16 blocks are skipped.
                double best = 256.0; // 16 blocks, nearest first
                for (class_1588 c : m.method_37908().method_8390(class_1588.class,
                        m.method_5829().method_1014(16.0),
                        x -> x != mob && x.method_5805() && !CthulhuAllies.isAlly(owner, x)
                                && !ENTRANCED.containsKey(x.method_5667()))) { // skip other entranced mobs
                    double q = c.method_5858(m);
                    if (q < best) { best = q; focus = c; }
                }
            }
            // With no target, the mob only paths back to the owner when it is more than 4 blocks
            // away (16 squared), and only every 20 ticks.
            if (focus != null) aim(m, focus);
            else if (m.method_5858(owner) > 16.0 && now % 20 == 0) m.method_5942().method_6335(owner, 1.1);
        }
    }

    /** Set the target on the mob and, for brain-driven mobs, in its brain memory too. */
    static void aim(class_1308 m, class_1309 target) {
        m.method_5980(target);
        try {
            // The brain memory is only written when this check passes. Any error leaves just the
            // plain target set.
            if (m.method_18868().method_18876(class_4140.field_22355, class_4141.field_18458))
                m.method_18868().method_18878(class_4140.field_22355, target);
        } catch (RuntimeException | LinkageError e) { /* no usable brain memory */ }
    }

    private static void wake(class_1308 m, boolean weak) {
        m.method_5738("gw.cth.entranced");
        m.method_5980(null);
        if (weak) m.method_6092(new class_1293(class_1294.field_5911, 100, 0)); // brief weakness
    }

    /** Unbind one charmed mob, optionally restoring its flags. */
    static void release(CthulhuDomain d, UUID id, boolean restore) {
        // Without restore, the mob keeps its tags and flags and only leaves the charmed map.
        d.charmed.remove(id);
        if (!restore) return;
        class_1308 m = d.mob(id);
        if (m != null) restoreFlags(m);
    }

    static void releaseAll(CthulhuDomain d, boolean weak) {
        // The keys are copied because entries are removed inside the loop.
        for (UUID id : List.copyOf(d.charmed.keySet())) {
            class_1308 m = d.mob(id);
            d.charmed.remove(id);
            if (m != null && m.method_5805()) {
                restoreFlags(m);
                if (weak) m.method_6092(new class_1293(class_1294.field_5911, 100, 0));
            }
        }
    }

    private static void restoreFlags(class_1308 m) {
        restore(m);
    }

    /** Undo any binding: restore the mob's own no-AI / no-gravity flags from
     *  the {@link #C_AI}/{@link #C_GRAV} tags, clear its target, strip our tags
     *  and drop any entrancement. */
    public static void restore(class_1309 e) {
        Set<String> tags = e.method_5752();
        // The tags are read before line 487 strips them. The flags are only reset for mobs
        // carrying the charmed tag.
        boolean wasCharmed = tags.contains("gw.cth.charmed");
        if (e instanceof class_1308 m && wasCharmed) {
            m.method_5977(tags.contains(C_AI));
            m.method_5875(tags.contains(C_GRAV));
        }
        if (e instanceof class_1308 mob) mob.method_5980(null);
        for (String t : List.of("gw.cth.charmed", "gw.cth.entranced", C_AI, C_GRAV)) e.method_5738(t);
        // Dropping the mob from ENTRANCED stops the server-wide tick from tending it.
        ENTRANCED.remove(e.method_5667());
    }
}
