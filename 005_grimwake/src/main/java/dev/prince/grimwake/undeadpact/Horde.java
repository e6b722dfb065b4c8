/*
 * Rallies a player's kin against a foe in two ways. hurt takes the health before damage and
 * whether the damage was accepted, works out which side is the player, and calls recruit for each
 * kin that counts the foe as an enemy. recruit throttles per player and kin, picks the nearest
 * free members within RADIUS, and records each one both as a lease in PIGLIN_HELPERS and in RALLY.
 * Separately, callers bracket work with begin and end; joined, called in between, records undead
 * rallies for the recruiting player, and end announces them. tick prunes the static maps, and
 * clear resets everything.
 */
package dev.prince.grimwake.undeadpact;

import dev.prince.grimwake.undead.UndeadRelations;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_4141;

/** A fight between a player and a hostile mob rallies free members of the
 *  player's Kin within 45 blocks - at most six active helpers per player -
 *  to attack the foe for 600 ticks. */
public final class Horde {

    /**
     * Recruit radius in blocks; with the squared check below, the area is a sphere of 45.
     */
    public static final double RADIUS = 45.0;
    /**
     * Cap on one player's unexpired leases in PIGLIN_HELPERS, counted across kins.
     */
    public static final int MAX_HELPERS = 6;
    /**
     * Length of leases and rallies, in ticks.
     */
    public static final int LEASE = 600;
    public static final int THROTTLE = 40;
    public static final int NOTICE_EVERY = 100;

    /**
     * Helper lease: owning player, foe, and end time, keyed by the helper's UUID.
     */
    record Lease(UUID owner, UUID target, long until) {}

    static final Map<UUID, Lease> PIGLIN_HELPERS = new HashMap<>();
    static final Map<UUID, Long> PIGLIN_CALL = new HashMap<>();
    static final Map<UUID, Long> NOTICE = new HashMap<>();

    /**
     * Rally entry keyed by the mob's UUID: player, enemy, end time and kin.
     */
    record Rally(UUID owner, UUID enemy, long until, Kin kin) {}

    // rallied mobs; dropped when the rally expires or either side dies
    static final Map<UUID, Rally> RALLY = new HashMap<>();
    // the player recruiting between begin and end
    static class_3222 recruiting;
    /**
     * Number of mobs passed to joined since begin, whether or not a player was recruiting.
     */
    static int joinedNow;

    /**
     * Must come before joined for the mobs to be rallied to p; end must follow so the shared
     * fields are reset.
     */
    public static void begin(class_3222 p) {
        recruiting = p;
        joinedNow = 0;
    }

    /** A mob joining the fight against the enemy; rallied to the recruiting
     *  player if there is one. */
    public static void joined(class_1308 m, class_1309 enemy) {
        if (m == null || enemy == null || m.method_37908().field_9236) return;
        PactBoosts.apply(m, PactBoosts.Kind.HORDE, enemy.method_5667());
        if (m.method_37908() instanceof class_3218 w)
            w.method_14199(class_2398.field_23114,
                    m.method_23317(), m.method_23323(0.6), m.method_23321(), 3, 0.25, 0.35, 0.25, 0.01);
        // With no recruiting player the mob still gets the boost and particles but no RALLY entry;
        // the kin recorded here is always UNDEAD.
        if (recruiting != null) RALLY.put(m.method_5667(), new Rally(recruiting.method_5667(),
                enemy.method_5667(), m.method_37908().method_8510() + LEASE, Kin.UNDEAD));
        joinedNow++;
    }

    /** Announces the mobs that joined since {@link #begin}. */
    public static void end(class_3222 p) {
        // Announces only for the player that begin was given, so a mismatched end only resets the
        // fields.
        if (p != null && p == recruiting && joinedNow > 0) {
            notice(p, Kin.UNDEAD, joinedNow);
            PactEffects.refresh(p);
        }
        recruiting = null;
        joinedNow = 0;
    }

    /** Sees the enemy, or is within 61 blocks of it in the same world. */
    public static boolean farSight(class_1308 m, class_1297 enemy) {
        // 3721 is 61 squared, so this checks a range of 61 blocks without a square root.
        return m.method_6057(enemy)
                || m.method_37908() == enemy.method_37908()
                        && m.method_5858(enemy) <= 3721.0;
    }

    public static void hurt(class_1309 victim, class_1282 source, float oldHealth,
                            boolean accepted) {
        // Same filters as Betrayal.hurt: server side, damage accepted, and health actually
        // dropped.
        if (victim.method_37908().field_9236 || !accepted
                || victim.method_6032() >= oldHealth) return;
        class_1297 a = source.method_5529();
        class_3222 p; class_1309 foe;
        // When a player hits something, the victim is the foe; when a living entity hits a player,
        // the attacker is the foe. If a player hits a player, the foe is a player and enemy
        // rejects it.
        if (a instanceof class_3222 sp && sp != victim) { p = sp; foe = victim; }
        else if (victim instanceof class_3222 sp && a instanceof class_1309 le) {
            p = sp; foe = le;
        } else return;
        for (Kin k : Kin.of(p)) {
            // Skips only the undead kin for undead players; their other kins can still rally.
            if (k == Kin.UNDEAD && raceUndead(p)) continue; // undead players don't rally undead kin
            if (!enemy(foe, k)) continue;
            recruit(p, foe, k);
        }
    }

    // UndeadRelations may be missing at runtime; any failure counts as not undead
    static boolean raceUndead(class_3222 p) {
        try { return UndeadRelations.undead(p); }
        catch (RuntimeException | LinkageError e) { return false; }
    }

    // an enemy is a living mob, not a player, not of this kin and not a companion
    static boolean enemy(class_1309 e, Kin k) {
        // Rejects class_1657, mobs whose method_5805 is false, mobs of kind k, and companions as
        // defined by Kin.
        return e instanceof class_1308 m && !(e instanceof class_1657)
                && m.method_5805() && !k.kind(m) && !Kin.companion(m);
    }

    static void recruit(class_3222 p, class_1309 enemy, Kin k) {
        class_3218 w = p.method_51469();
        long now = w.method_8510();
        // Gives each kin its own throttle slot for the same player by XORing the low bits with
        // ordinal+1: ordinal 0 flips bit 0, and ordinal 1 flips bit 1.
        UUID key = new UUID(p.method_5667().getMostSignificantBits(),
                p.method_5667().getLeastSignificantBits() ^ (k.ordinal() + 1));
        Long last = PIGLIN_CALL.get(key);
        // Returns within 40 ticks of the last call unless the stamp is ahead of the clock. The
        // stamp is written before the cap check, so a call stopped by the cap still starts a new
        // window.
        if (last != null && now - last < THROTTLE && last <= now) return;
        PIGLIN_CALL.put(key, now);
        // count this player's active helpers
        int count = (int) PIGLIN_HELPERS.values().stream()
                .filter(l -> l.owner.equals(p.method_5667()) && l.until > now).count();
        if (count >= MAX_HELPERS) return;
        // Candidates must be within RADIUS of the player, be kin members, be free, and not be
        // betrayed against the player. They must also pass a check that depends on the kin: kins
        // other than piglin also require class_1588.
        List<class_1308> near = w.method_8390(class_1308.class,
                p.method_5829().method_1014(RADIUS),
                m -> m != enemy && m.method_5858(p) <= RADIUS * RADIUS
                        && k.member(m) && free(m, now, p)
                        && !Betrayal.betrayed(m, p)
                        && (k == Kin.PIGLIN ? !m.method_6109()
                        : m instanceof class_1588
                                && !m.method_5947()
                                && !m.method_5722(enemy)));
        // Sorted nearest to the player first, so the cap keeps the closest helpers.
        near.sort(Comparator.comparingDouble(m -> m.method_5858(p)));
        int joined = 0;
        for (class_1308 m : near) {
            // count starts at the existing leases, so with 4 active leases only 2 new helpers
            // join.
            if (count >= MAX_HELPERS) break;
            PIGLIN_HELPERS.put(m.method_5667(), new Lease(p.method_5667(), enemy.method_5667(), now + LEASE));
            RALLY.put(m.method_5667(), new Rally(p.method_5667(), enemy.method_5667(), now + LEASE, k));
            // Drops the player as the helper's target.
            if (m.method_5968() == p) m.method_5980(null);
            // The helper is calmed toward the player before it is angered at the enemy.
            PactBoosts.calm(m, p.method_5667());
            PactBoosts.anger(m, enemy, LEASE);
            PactBoosts.apply(m, PactBoosts.Kind.HORDE, enemy.method_5667());
            w.method_14199(k == Kin.UNDEAD ? class_2398.field_23114
                            : class_2398.field_11240,
                    m.method_23317(), m.method_23323(0.6), m.method_23321(), 3, 0.25, 0.35, 0.25, 0.01);
            count++;
            joined++;
        }
        if (joined > 0) {
            notice(p, k, joined);
            PactEffects.refresh(p);
        }
    }

    /**
     * A mob is free when it has no unexpired lease, no brain memory naming someone other than p,
     * and a target that is either empty or p.
     */
    static boolean free(class_1308 m, long now, class_3222 p) {
        Lease l = PIGLIN_HELPERS.get(m.method_5667());
        if (l != null && l.until > now) return false;
        // a mob already fighting someone other than the player isn't free
        class_4095<?> br = m.method_18868();
        // Mobs without this memory, or holding p in it, pass this check.
        if (br.method_18876(class_4140.field_22355, class_4141.field_18456)
                && br.method_18904(class_4140.field_22355)
                        .orElse(null) != p) return false;
        return m.method_5968() == null || m.method_5968() == p;
    }

    /**
     * Throttled per player across all kins, so a second kin's rally within 100 ticks plays no
     * sound.
     */
    static void notice(class_3222 p, Kin k, int n) {
        long now = p.method_51469().method_8510();
        Long last = NOTICE.get(p.method_5667());
        if (last != null && now - last < NOTICE_EVERY && last <= now) return;
        NOTICE.put(p.method_5667(), now);
        class_3218 w = p.method_51469();
        if (k == Kin.UNDEAD) w.method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                class_3417.field_15174, class_3419.field_15251, 0.5F, 0.6F);
        else w.method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                class_3417.field_22265, class_3419.field_15251, 0.5F, 0.9F);
    }

    static void tick(class_3218 w) {
        long now = w.method_8510();
        // Every 10 ticks, drops rallies that have expired or whose mob or enemy is missing or
        // dead.
        if (now % 10 == 0 && !RALLY.isEmpty()) {
            RALLY.entrySet().removeIf(en -> {
                Rally r = en.getValue();
                if (r.until <= now) return true;
                class_1297 e = w.method_14190(en.getKey());
                // A rally whose mob isn't loaded is kept; the until check above removes it once it
                // expires.
                if (e == null) return r.until + 1200 < now;
                class_1297 t = w.method_14190(r.enemy);
                return !e.method_5805() || t == null || !t.method_5805();
            });
        }
        if (now % 10 == 0 && !PIGLIN_HELPERS.isEmpty()) {
            Iterator<Map.Entry<UUID, Lease>> it = PIGLIN_HELPERS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Lease> en = it.next();
                Lease l = en.getValue();
                class_1297 e = w.method_14190(en.getKey());
                // A lease whose mob isn't loaded is kept until 1200 ticks after it ends, then
                // dropped without calming.
                if (e == null) {
                    if (l.until + 1200 < now) it.remove();
                    continue;
                }
                class_1297 t = w.method_14190(l.target);
                // A lease is over once it expires, or once the foe or the helper is missing, not
                // living, or dead.
                boolean over = l.until <= now || !(t instanceof class_1309 le)
                        || !le.method_5805() || !(e instanceof class_1308 m) || !m.method_5805();
                if (!over) continue;
                // Calming is skipped if the helper now holds a betrayal mark against its owner. If
                // the owner isn't found, betrayed gets null and returns false, so the helper is
                // calmed.
                if (e instanceof class_1308 helper && !Betrayal.betrayed(helper, w.method_18470(l.owner)))
                    PactBoosts.calm(helper, l.target);
                it.remove();
            }
            // Returns whenever leases exist on a tick that is a multiple of 10, so the stamp
            // cleanup below runs only on ticks when PIGLIN_HELPERS is empty.
            return;
        }
        if (now % 200 == 0) {
            // Drops stamps more than 1200 ticks old or ahead of the clock.
            PIGLIN_CALL.values().removeIf(t -> t + 1200 < now || t > now);
            NOTICE.values().removeIf(t -> t + 1200 < now || t > now);
        }
    }

    /**
     * Resets every map and the begin/end fields.
     */
    static void clear() {
        RALLY.clear();
        PIGLIN_HELPERS.clear();
        PIGLIN_CALL.clear();
        NOTICE.clear();
        recruiting = null;
        joinedNow = 0;
    }

    public static String leaseForTests(class_1297 m) { return pigLeaseForTests(m); }
    /**
     * Returns the leased foe's UUID as text, or null when there is no lease; an expired lease
     * still reports until tick drops it.
     */
    public static String pigLeaseForTests(class_1297 m) {
        Lease l = PIGLIN_HELPERS.get(m.method_5667());
        return l == null ? null : l.target.toString();
    }
}
