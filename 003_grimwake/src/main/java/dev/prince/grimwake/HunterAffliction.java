/*
 * Makes periodic damage from two supported status effects, and from burning, stronger when an
 * eligible hunter player caused them, by 5% per rank stored in a scoreboard objective. Hooks such
 * as applied, removed, cleared, ignition and fireTicks record or drop per-target credits. periodic
 * and burning read those credits when the damage is dealt. Every access to the weakly keyed state
 * map is guarded by synchronizing on that map. applyFire and decayFireTicks set thread-local
 * values around the entity call, so hooks that run during that call know who lit the fire or that
 * the change is decay. The upgrade command spends one point to raise the rank.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1295;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_8111;

public final class HunterAffliction implements ModInitializer {
    public static final String OBJECTIVE = "ht.affliction";
    public static final int MAX_RANK = 20;
    /**
     * With the rank capped at MAX_RANK, the largest bonus is 20 × 0.05 = +100%, which doubles the
     * damage.
     */
    public static final double PER_RANK = .05;

    /**
     * until is the game time at which the credit lapses. instance and amplifier record the exact
     * effect seen when credit was given; fire credits store null and 0 for them.
     */
    private record Credit(UUID owner, long until, class_1293 instance, int amplifier) {}
    private static boolean supported(class_1291 effect) {
        return effect == class_1294.field_5899 || effect == class_1294.field_5920;
    }

    /**
     * A missing objective or score reads as 0. A score outside the range is clamped, so 25 becomes
     * 20 and −3 becomes 0.
     */
    public static int rank(class_3222 player) {
        var board = player.method_7327();
        var objective = board.method_1165(OBJECTIVE);
        return objective != null && board.method_1183(player.method_5820(), objective)
            ? Math.max(0, Math.min(MAX_RANK, board.method_1180(player.method_5820(), objective).method_1126())) : 0;
    }

    /** Resolves the player behind a direct attacker, a projectile or an effect cloud. */
    public static class_3222 owner(class_1297 source) {
        // Checked in order: a player as the direct attacker, then a projectile's owner, then a
        // cloud's owner. Anything else yields null.
        if (source instanceof class_3222 player) return player;
        if (source instanceof class_1676 projectile && projectile.method_24921() instanceof class_3222 player) return player;
        if (source instanceof class_1295 cloud && cloud.method_5601() instanceof class_3222 player) return player;
        return null;
    }

    /**
     * Each target holds at most one credit per supported effect type and one fire credit.
     */
    private static final class State {
        final Map<class_1291, Credit> effects = new HashMap<>();
        Credit fire;
    }

    /** Keyed by entity instance and weakly held. */
    private static final Map<class_1309, State> STATES = new WeakHashMap<>();
    /**
     * Non-null only inside applyFire, so ignition and fireTicks running within that call can see
     * the igniter.
     */
    private static final ThreadLocal<class_1297> FIRE_SOURCE = new ThreadLocal<>();
    /**
     * True only inside decayFireTicks, on the thread that made the call.
     */
    private static final ThreadLocal<Boolean> FIRE_DECAY = ThreadLocal.withInitial(() -> false);

    @Override public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, a, e) -> dispatcher.register(class_2170.method_9247("grimwake_hunter_affliction")
            .then(class_2170.method_9247("upgrade").executes(c -> upgrade(((class_2168)c.getSource()).method_9207())))));
        // Thread-local values are removed only for the thread that runs this callback.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { synchronized (STATES) { STATES.clear(); } FIRE_SOURCE.remove(); FIRE_DECAY.remove(); });
    }

    public static int upgrade(class_3222 player) {
        // Returns 1 on success and 0 on each refusal, after sending a message to the player.
        if (!HunterRain.eligible(player)) { player.method_7353(class_2561.method_43470("Affliction upgrades require an active Hunter."), true); return 0; }
        var board = player.method_7327();
        var ranks = board.method_1165(OBJECTIVE);
        var points = board.method_1165("ht.points");
        if (ranks == null || points == null) { player.method_7353(class_2561.method_43470("Hunter upgrades are not ready yet."), true); return 0; }
        // A missing score counts as 0. Example: rank 3 with 2 points ends at rank 4 with 1 point,
        // and the message shows +20%.
        int current = board.method_1183(player.method_5820(), ranks) ? board.method_1180(player.method_5820(), ranks).method_1126() : 0;
        int available = board.method_1183(player.method_5820(), points) ? board.method_1180(player.method_5820(), points).method_1126() : 0;
        if (current < 0 || current >= MAX_RANK) { player.method_7353(class_2561.method_43470("Affliction Damage is at its maximum rank."), true); return 0; }
        if (available < 1) { player.method_7353(class_2561.method_43470("You need 1 upgrade point."), true); return 0; }
        board.method_1180(player.method_5820(), points).method_1128(available - 1);
        board.method_1180(player.method_5820(), ranks).method_1128(current + 1);
        player.method_7353(class_2561.method_43470("Affliction Damage: rank " + (current + 1) + " — +" + ((current + 1) * 5) + "%."), true);
        return 1;
    }

    /**
     * Creates the State on first use. Callers must already hold the STATES lock.
     */
    private static State state(class_1309 target) { return STATES.computeIfAbsent(target, t -> new State()); }

    /**
     * Used before any credit is granted or honoured. A player who is missing, fails method_5805,
     * is no longer an eligible hunter or may no longer attack the target gives no bonus.
     */
    private static boolean safe(class_3222 player, class_1309 target) {
        return player != null && player.method_5805() && HunterRain.eligible(player) && HunterArchery.target(player, target);
    }

    public static void applied(class_1309 target, class_1293 incoming, class_1297 source, boolean accepted) {
        if (target.method_37908().field_9236 || !accepted || !supported(incoming.method_5579())) return;
        synchronized (STATES) {
            var state = state(target); var type = incoming.method_5579();
            // The old credit is dropped first, so an application that fails the checks below
            // leaves the type with no credit at all.
            state.effects.remove(type); var current = target.method_6112(type);
            class_3222 player = owner(source);
            // Credit is given only if the effect now on the target has the incoming amplifier and
            // is no longer than the incoming one, meaning this application set it. Example: an
            // existing 200-tick effect that survives a 100-tick application stays uncredited.
            if (!safe(player, target) || current == null || incoming.method_5584() <= 0 || current.method_5578() != incoming.method_5578() || current.method_5584() > incoming.method_5584()) return;
            state.effects.put(type, new Credit(player.method_5667(), target.method_37908().method_8510() + incoming.method_5584(), current, current.method_5578()));
        }
    }

    public static void removed(class_1309 target, class_1291 type) {
        if (target.method_37908().field_9236) return;
        // Removing or clearing effects drops the matching credits, so a later reapplication starts
        // uncredited.
        synchronized (STATES) { var state = STATES.get(target); if (state != null) state.effects.remove(type); }
    }

    public static void cleared(class_1309 target) {
        if (target.method_37908().field_9236) return;
        synchronized (STATES) { var state = STATES.get(target); if (state != null) state.effects.clear(); }
    }

    /** The credited player while the credit is still running and the player may still attack the target. */
    private static class_3222 activeOwner(class_1309 target, Credit credit) {
        // Expiry is inclusive: a credit whose until equals the current time is already inactive.
        // The owner is looked up by UUID, so a player who has logged off yields null.
        if (credit == null || target.method_5682() == null || credit.until <= target.method_37908().method_8510()) return null;
        var player = target.method_5682().method_3760().method_14602(credit.owner);
        return safe(player, target) ? player : null;
    }

    public static float periodic(class_1309 target, class_1291 type, float normal) {
        // Client-side calls, unsupported types, and amounts that are non-positive, NaN or infinite
        // pass through unchanged.
        if (target.method_37908().field_9236 || !supported(type) || normal <= 0 || !Float.isFinite(normal)) return normal;
        synchronized (STATES) {
            var state = STATES.get(target); if (state == null) return normal;
            var credit = state.effects.get(type); var current = target.method_6112(type);
            if (credit == null) return normal;
            var player = activeOwner(target, credit);
            // If the live instance is no longer the credited one, or its amplifier changed, the
            // effect was replaced, so its credit is discarded rather than inherited.
            if (player == null || current != credit.instance || current.method_5578() != credit.amplifier) { state.effects.remove(type); return normal; }
            int rank = rank(player); if (rank == 0) return normal;
            float scaled = scaled(normal, rank);
            // For the first supported type only, the scaled damage is capped at one less than the
            // sum of method_6032 and method_6067, and never below 0.
            return type == class_1294.field_5899 ? Math.min(scaled, Math.max(0, target.method_6032() - 1 + target.method_6067())) : scaled;
        }
    }

    /**
     * Example: 4 at rank 10 gives 4 × 1.5 = 6. The cap keeps an overflowing product finite.
     */
    private static float scaled(float normal, int rank) { return (float)Math.min(Float.MAX_VALUE, normal * (1 + PER_RANK * rank)); }

    /** Sets the target on fire with the given source recorded as the igniter. */
    public static void applyFire(class_1297 target, int seconds, class_1297 source) {
        var previous = FIRE_SOURCE.get(); FIRE_SOURCE.set(source);
        // Restoring the previous value keeps an outer igniter in place when calls are nested.
        try { target.method_5639(seconds); } finally { if (previous == null) FIRE_SOURCE.remove(); else FIRE_SOURCE.set(previous); }
    }

    public static void ignition(class_1297 target) {
        if (!(target instanceof class_1309 living) || target.method_37908().field_9236) return;
        // Lighting by a hunter who passes safe keeps the credit; fireTicks then renews it. Any
        // other ignition clears it.
        if (FIRE_SOURCE.get() != null && safe(owner(FIRE_SOURCE.get()), living)) return;
        synchronized (STATES) { var state = STATES.get(living); if (state != null) state.fire = null; }
    }

    /** Sets fire ticks as natural decay, which keeps an existing fire credit. */
    public static void decayFireTicks(class_1297 target, int ticks) {
        var previous = FIRE_DECAY.get(); FIRE_DECAY.set(true);
        // The prior flag is restored rather than reset, so nested calls keep decay mode on.
        try { target.method_20803(ticks); } finally { FIRE_DECAY.set(previous); }
    }

    public static void fireTicks(class_1297 target, int ticks) {
        if (!(target instanceof class_1309 living) || target.method_37908().field_9236) return;
        synchronized (STATES) {
            var state = STATES.get(living); var source = FIRE_SOURCE.get();
            // A value of zero or less means the fire is out, so its credit ends.
            if (ticks <= 0) { if (state != null) state.fire = null; return; }
            if (source == null) {
                // Decay below the current countdown keeps the credit; any other source-free change drops it.
                if (state != null && (!FIRE_DECAY.get() || ticks >= target.method_20802())) state.fire = null;
                return;
            }
            var player = owner(source);
            if (!safe(player, living)) { if (state != null) state.fire = null; return; }
            // A hunter's relight replaces the credit, with an expiry of the current time plus the
            // new tick count.
            state(living).fire = new Credit(player.method_5667(), target.method_37908().method_8510() + ticks, null, 0);
        }
    }

    public static float burning(class_1297 target, class_1282 source, float normal) {
        // Only damage sources that pass the method_49708 check are scaled.
        if (!(target instanceof class_1309 living) || target.method_37908().field_9236
            || !source.method_49708(class_8111.field_42337) || normal <= 0 || !Float.isFinite(normal)) return normal;
        synchronized (STATES) {
            var state = STATES.get(living); if (state == null || state.fire == null) return normal;
            var player = activeOwner(living, state.fire);
            // If the fire is out, the credit is dropped even when it has not yet expired. Rank 0
            // scales by exactly 1.
            if (player == null || target.method_20802() <= 0) { state.fire = null; return normal; }
            return scaled(normal, rank(player));
        }
    }
}
