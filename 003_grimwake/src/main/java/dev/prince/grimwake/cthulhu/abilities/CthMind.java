package dev.prince.grimwake.cthulhu.abilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_3222;
import net.minecraft.class_4140;
import net.minecraft.class_4141;

/** Mob crowd control: a daze stops a mob from targeting anything, a blind
 *  stops it from targeting one caster. */
public final class CthMind {

    /* ============================= control ============================= */

    /** Mob UUID → server tick the daze ends. */
    private static final Map<UUID, Integer> DAZED = new HashMap<>();

    /**
     * Keeps the mob itself so tick() can act on it without a lookup.
     */
    private record Unseen(class_1308 mob, UUID caster, int until) {}

    /**
     * Keyed by mob UUID, so a mob holds one blind at a time. A new blindTo replaces the old one,
     * even for a different caster.
     */
    private static final Map<UUID, Unseen> UNSEEN = new HashMap<>();

    private CthMind() {}

    /** Daze a mob for {@code ticks} and make it forget its target. */
    public static void daze(class_1308 mob, int ticks) {
        if (mob.method_5682() == null) return;
        // A new daze replaces the old end tick, even when it is sooner.
        DAZED.put(mob.method_5667(), mob.method_5682().method_3780() + ticks);
        clear(mob);
    }

    public static boolean dazed(class_1308 mob) {
        if (DAZED.isEmpty() || mob.method_5682() == null) return false;
        Integer until = DAZED.get(mob.method_5667());
        if (until == null) return false;
        // Expires on the end tick exactly. Expired entries are removed when read.
        if (mob.method_5682().method_3780() >= until) {
            DAZED.remove(mob.method_5667());
            return false;
        }
        return true;
    }

    /** Is this mob unable to target {@code target} right now? True while it
     *  is dazed, blinded to that target, or blinded by a bubble. Always false
     *  on the client; returns early when nothing is active. */
    public static boolean refuses(class_1308 mob, class_1309 target) {
        if (target == null || mob.method_37908().field_9236) return false;
        // Returns early when no daze, blind or bubble is active anywhere.
        if (DAZED.isEmpty() && UNSEEN.isEmpty() && CthBubble.ACTIVE.isEmpty()) {
            return false;
        }
        return dazed(mob) || unseen(mob, target.method_5667()) || CthBubble.blinds(mob);
    }

    /* ============================== blinding ============================== */

    /** Blind {@code mob} to {@code caster} for {@code ticks}. The mob drops
     *  its aim at once, and {@link #unseen} keeps it from targeting the
     *  caster until the blind runs out. */
    public static void blindTo(class_1308 mob, class_3222 caster, int ticks) {
        if (mob.method_5682() == null) return;
        UNSEEN.put(mob.method_5667(),
                new Unseen(mob, caster.method_5667(), mob.method_5682().method_3780() + ticks));
        forget(mob, caster.method_5667());
    }

    public static boolean unseen(class_1308 mob, UUID who) {
        if (UNSEEN.isEmpty() || mob.method_5682() == null) return false;
        Unseen u = UNSEEN.get(mob.method_5667());
        if (u == null) return false;
        if (mob.method_5682().method_3780() >= u.until()) {
            UNSEEN.remove(mob.method_5667());
            return false;
        }
        return u.caster().equals(who);
    }

    /** Whether damage to {@code victim} comes from a mob blinded to it. */
    static boolean cancels(class_1309 victim, class_1282 src) {
        if (UNSEEN.isEmpty()) return false;
        // Only cancels when the damage source's entity is a mob that is blinded to the victim.
        return src.method_5529() instanceof class_1308 mob
                && unseen(mob, victim.method_5667());
    }

    /** Drop a blinded mob's memory of {@code who} — its aim and, where the
     *  brain keeps one, its remembered attack target. */
    private static void forget(class_1308 mob, UUID who) {
        class_1309 t = mob.method_5968();
        if (t != null && t.method_5667().equals(who)) clear(mob);
        // Brain access may throw for some mobs. Failures are ignored so the target reset above
        // still stands.
        try {
            Optional<class_1309> mem = mob.method_18868()
                    .method_18904(class_4140.field_22355);
            // Only erases the memory when it points at the blinded caster; other targets are kept.
            if (mem != null && mem.isPresent() && mem.get().method_5667().equals(who)) {
                mob.method_18868().method_18875(class_4140.field_22355);
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Make a mob forget what it wanted: its target and, where its brain
     *  has one, the attack-target memory. */
    public static void clear(class_1308 mob) {
        mob.method_5980(null);
        try {
            // The memory is touched only when the brain has it in the state named here. Otherwise
            // only the plain target is cleared.
            if (mob.method_18868().method_18876(
                    class_4140.field_22355,
                    class_4141.field_18458)) {
                mob.method_18868().method_18875(
                        class_4140.field_22355);
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Put a mob on a target, in its target and its brain's memory. */
    public static void aim(class_1308 mob, class_1309 target) {
        mob.method_5980(target);
        try {
            if (mob.method_18868().method_18876(
                    class_4140.field_22355,
                    class_4141.field_18458)) {
                mob.method_18868().method_18878(
                        class_4140.field_22355, target);
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /* ============================== server tick ============================== */

    static void tick(int now) {
        if (!DAZED.isEmpty() && now % 20 == 0) {
            // Sweeps expired dazes once a second. dazed() also drops them when read.
            DAZED.values().removeIf(until -> now >= until);
        }
        // Every 4 ticks, keep blinded mobs off their caster; drop expired,
        // removed or dead entries.
        if (!UNSEEN.isEmpty() && now % 4 == 0) {
            Iterator<Unseen> it = UNSEEN.values().iterator();
            while (it.hasNext()) {
                Unseen u = it.next();
                // Applied again every 4 ticks because the mob may pick the caster up again between
                // checks.
                if (now < u.until() && !u.mob().method_31481() && u.mob().method_5805()) {
                    forget(u.mob(), u.caster());
                } else {
                    it.remove();
                }
            }
        }
    }

    static void clearAll() { DAZED.clear(); UNSEEN.clear(); }
    public static int dazedForTests() { return DAZED.size(); }
    public static int unseenForTests() { return UNSEEN.size(); }
}
