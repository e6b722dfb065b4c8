/*
 * Runs when a player's accepted hit lowers a mob's health and that mob belongs to one of the
 * player's kins. It marks the mob, and the nearest kin members within RADIUS, as hostile to that
 * player for 600 ticks; it also runs the kin's provoke function, applies boosts and anger, and
 * plays throttled effects. Marks are kept in MARKS, keyed by mob UUID, and betrayed reads them for
 * other code such as Horde's recruit filter. tick runs every 20 game ticks to calm mobs and drop
 * expired marks, and clear empties all three maps.
 */
package dev.prince.grimwake.undeadpact;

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
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** Hurting a member of one of your Kin turns it, and up to 47 of its kin
 *  nearby, against you for thirty seconds. */
public final class Betrayal {

    /**
     * Search radius in blocks. The box query is narrowed by squared distance (2025), so the area
     * is a sphere of 45.
     */
    public static final double RADIUS = 45.0;
    /**
     * Minimum game ticks between two area sweeps by the same player.
     */
    public static final int THROTTLE = 40;
    /**
     * Minimum ticks between two betrayal sounds for one player.
     */
    public static final int SOUND_EVERY = 100;
    /**
     * Cap on mobs turned per sweep, the hit victim included, so at most 47 bystanders.
     */
    public static final int MAX_TURNED = 48;

    /**
     * One mob's grudge: the player's UUID, the game time it ends, and the kin that was betrayed.
     */
    record Mark(UUID player, long until, Kin kin) {}

    static final Map<UUID, Mark> MARKS = new HashMap<>();
    static final Map<UUID, Long> LAST_CALL = new HashMap<>();
    static final Map<UUID, Long> LAST_SOUND = new HashMap<>();

    public static void hurt(class_1309 victim, class_1282 source, float oldHealth,
                            boolean accepted) {
        // Returns for client worlds, rejected damage, hits that didn't lower health, and victims
        // that aren't class_1308.
        if (victim.method_37908().field_9236 || !accepted
                || victim.method_6032() >= oldHealth || !(victim instanceof class_1308 mob)) return;
        // Counts only sources whose method_5529 entity is a player other than the victim.
        if (!(source.method_5529() instanceof class_3222 p) || p == victim) return;
        // the first of the player's kins the victim belongs to is betrayed
        for (Kin k : Kin.of(p)) {
            if (k.member(mob)) { betray(p, k, mob); return; }
        }
    }

    static void betray(class_3222 p, Kin k, class_1308 victim) {
        class_3218 w = p.method_51469();
        long now = w.method_8510();
        turn(p, k, victim, now, w);
        PactEffects.refresh(p);
        Long last = LAST_CALL.get(p.method_5667());
        // The victim is already marked above; this throttle skips only the sweep and the sounds.
        // last <= now makes a stamp that is ahead of the clock count as stale. Example: with last
        // 100, now 130 returns, while now 140 sweeps.
        if (last != null && now - last < THROTTLE && last <= now) return;
        LAST_CALL.put(p.method_5667(), now);
        List<class_1308> near = w.method_8390(class_1308.class,
                victim.method_5829().method_1014(RADIUS),
                m -> m != victim && m.method_5858(victim) <= RADIUS * RADIUS && k.member(m));
        near.sort(Comparator.comparingDouble(m -> m.method_5858(victim)));
        // Starts at 1 because the victim already took one of the MAX_TURNED slots.
        int n = 1;
        for (class_1308 m : near) {
            if (n >= MAX_TURNED) break;
            turn(p, k, m, now, w);
            n++;
        }
        Long ls = LAST_SOUND.get(p.method_5667());
        // ls > now resets the sound throttle when the clock has moved backwards.
        if (ls == null || now - ls >= SOUND_EVERY || ls > now) {
            LAST_SOUND.put(p.method_5667(), now);
            if (k == Kin.UNDEAD) {
                w.method_43128(null, victim.method_23317(), victim.method_23318(), victim.method_23321(),
                        class_3417.field_15168, class_3419.field_15251, 1.0F, 0.55F);
                w.method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                        class_3417.field_15163, class_3419.field_15251, 0.45F, 0.5F);
            } else {
                w.method_43128(null, victim.method_23317(), victim.method_23318(), victim.method_23321(),
                        class_3417.field_22265, class_3419.field_15251, 1.0F, 0.6F);
                w.method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                        class_3417.field_25729, class_3419.field_15251, 0.6F, 0.7F);
            }
        }
    }

    static void turn(class_3222 p, Kin k, class_1308 m, long now, class_3218 w) {
        // Read before the put below, which would otherwise make every mob look already betrayed.
        boolean fresh = !betrayed(m, p);
        // A repeat hit extends the mark to now + 600 and may replace its kin.
        MARKS.put(m.method_5667(), new Mark(p.method_5667(), now + 600L, k));
        // run the kin's provoke function as the mob when it has a team or the
        // kin's anger objective exists
        if (m.method_5781() != null || w.method_14170().method_1170(k.angerObjective) != null) {
            try {
                // The command runs through the server's command manager, using a source taken from
                // the mob.
                w.method_8503().method_3734().method_44252(
                        m.method_5671().method_9217().method_9206(2), "function " + k.provokeFunction);
            } catch (RuntimeException ignored) {
                // the mark stands even if the function fails
            }
        }
        // Boost and 600-tick anger are applied on every mark, fresh or renewed.
        PactBoosts.apply(m, PactBoosts.Kind.BETRAYAL, p.method_5667());
        PactBoosts.anger(m, p, 600);
        // particles only for mobs not already marked against this player
        if (fresh) {
            w.method_14199(class_2398.field_11231,
                    m.method_23317(), m.method_23320() + 0.4, m.method_23321(), 2, 0.25, 0.15, 0.25, 0.0);
            w.method_14199(k == Kin.UNDEAD ? class_2398.field_23114
                            : class_2398.field_11240,
                    m.method_23317(), m.method_23323(0.6), m.method_23321(), 5, 0.3, 0.4, 0.3, 0.02);
        }
    }

    /** is this mob a marked enemy of the player? */
    public static boolean betrayed(class_1297 observer, class_1297 target) {
        // Returns early when there are no marks; null entities are never betrayed.
        if (MARKS.isEmpty() || observer == null || target == null) return false;
        Mark m = MARKS.get(observer.method_5667());
        // A mark past its until time reads as not betrayed even before tick removes it.
        return m != null && m.player.equals(target.method_5667())
                && m.until > observer.method_37908().method_8510();
    }

    static void tick(class_3218 w) {
        long now = w.method_8510();
        if (now % 20 != 0) return;
        Iterator<Map.Entry<UUID, Mark>> it = MARKS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Mark> en = it.next();
            Mark m = en.getValue();
            // Marks that haven't ended yet are skipped.
            if (m.until > now) continue;
            class_1297 e = w.method_14190(en.getKey());
            if (e == null) { // not loaded: keep the mark a while longer
                // An expired mark on an unloaded mob is kept 1200 more ticks, then dropped without
                // calming.
                if (m.until + 1200 < now) it.remove();
                continue;
            }
            // A loaded mob is calmed toward the marked player before its mark is removed.
            if (e instanceof class_1308 mob) PactBoosts.calm(mob, m.player);
            it.remove();
        }
        // Drops throttle stamps more than 1200 ticks old or ahead of the clock.
        LAST_CALL.values().removeIf(t -> t + 1200 < now || t > now);
        LAST_SOUND.values().removeIf(t -> t + 1200 < now || t > now);
    }

    static void clear() {
        MARKS.clear();
        LAST_CALL.clear();
        LAST_SOUND.clear();
    }

    public static boolean betrayedForTests(class_1297 mob, class_1297 player) { return betrayed(mob, player); }
}
