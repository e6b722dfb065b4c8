package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.cthulhu.companion.PatronProgress;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Swim toggle for children of Cthulhu. Swimming starts automatically and
 *  keeps fall distance at zero; toggling it OFF starts a short timed walk,
 *  after which swimming resumes on its own. A cooldown limits how often the
 *  walk can be taken. */
public final class CthGlide {
    private CthGlide() {
    }

    public static long togglesForTests() {
        return toggles;
    }

    /**
     * Counts swim start and end transitions, not toggle() calls.
     */
    private static long toggles = 0;

    /** Walk-when-off: the walk length and how long before it can be taken again. */
    public static final int MIN_AIR_TICKS = 0;
    public static final int WALK_TICKS = 400;            // 20s normal walking
    public static final int WALK_COOLDOWN_TICKS = 1200;  // 60s before another walk

    private static final Map<UUID, Integer> WALK_UNTIL = new HashMap<>();
    private static final Map<UUID, Integer> WALK_READY = new HashMap<>();
    private static final Set<UUID> TOLD = new HashSet<>();

    public static boolean gliding(class_3222 player) {
        return CthView.GLIDE.contains(player.method_5667());
    }

    /** Currently in a timed walk-when-off window? */
    public static boolean walking(class_3222 player, int now) {
        Integer until = WALK_UNTIL.get(player.method_5667());
        // The window is half-open. At tick `until` the walk is over.
        return until != null && now < until;
    }

    /** Player-driven. ON: swim, gated by the patron lock. OFF: ends the swim
     *  and starts a timed walk, subject to the walk cooldown.
     *  `want` null = toggle. Returns a message for the player, or "". */
    public static String toggle(class_3222 player, Boolean want) {
        if (!CthulhuAbilities.active(player)) {
            return "ONLY A CHILD OF CTHULHU";
        }
        int now = player.method_5682().method_3780();
        boolean swimming = gliding(player);
        boolean wantSwim = want == null ? !swimming : want;
        if (wantSwim == swimming) {
            return ""; // already there
        }
        if (!wantSwim) {
            // Opting out of swimming is rate-limited by the walk cooldown.
            int ready = WALK_READY.getOrDefault(player.method_5667(), 0);
            if (now < ready) {
                // Rounds the remaining ticks up to whole seconds, so 21 ticks left shows (21 + 19)
                // / 20 = 2s and never 0s while still resting.
                return "WALKING RESTS \u00b7 " + (((ready - now) + 19) / 20) + "s";
            }
            WALK_UNTIL.put(player.method_5667(), now + WALK_TICKS);
            // The cooldown counts from the start of the walk, so after the 400-tick walk another
            // walk is possible 800 ticks later.
            WALK_READY.put(player.method_5667(), now + WALK_COOLDOWN_TICKS);
            end(player, "YOU WALK \u00b7 SWIMMING RETURNS IN 20s \u00b7 DOUBLE JUMP TO SWIM NOW");
            return "";
        }
        // ON: patron-lock gated; cancels any running walk window.
        String lock = PatronProgress.lock(player, "abyssal_glide");
        if (lock != null) {
            return lock;
        }
        // The walk window is cleared before the checks below, so a refused ON still ends the walk
        // and lets auto() restart swimming once the player qualifies.
        WALK_UNTIL.remove(player.method_5667());
        if (player.method_7325() || player.method_5765()) {
            return "YOU CANNOT SWIM NOW";
        }
        start(player, "YOU SWIM AGAIN");
        return "";
    }

    private static void start(class_3222 player, String line) {
        // Returns early if already swimming, so toggles and messages change only on a real
        // transition.
        if (!CthView.GLIDE.add(player.method_5667())) return;
        CthView.anyGlide = true;
        toggles += 1;
        player.field_6017 = 0.0F; // reset fall distance
        CthulhuAbilities.sendState(player);
        if (!line.isEmpty()) {
            player.method_7353(class_2561.method_43470(line), true);
        }
    }

    static void end(class_3222 player, String line) {
        // A no-op for players not swimming, so callers may call it unconditionally.
        if (!CthView.GLIDE.remove(player.method_5667())) return;
        CthView.anyGlide = !CthView.GLIDE.isEmpty(); // re-sync after removal
        toggles += 1;
        player.field_6017 = 0.0F;
        CthulhuAbilities.sendState(player);
        if (!line.isEmpty()) {
            player.method_7353(class_2561.method_43470(line), true);
        }
    }

    static void endAll() {
        CthView.GLIDE.clear();
        CthView.anyGlide = false;
        WALK_UNTIL.clear();
        WALK_READY.clear();
        TOLD.clear();
    }

    /** Swimming costs nothing. */
    public static boolean free(class_3222 player) {
        return true;
    }

    /** Per-tick auto-swim: ends the swim for players who lost the ability and
     *  starts it for eligible players who are not in a walk window. */
    public static void auto(MinecraftServer server) {
        int now = server.method_3780();
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!CthulhuAbilities.active(player)) {
                if (gliding(player)) end(player, "");
                continue;
            }
            Integer until = WALK_UNTIL.get(player.method_5667());
            if (until != null) {
                if (now < until) continue;
                // Walk window expired: swimming resumes below.
                WALK_UNTIL.remove(player.method_5667());
            }
            // These are the same conditions tick() ends swimming on, so auto() never starts a swim
            // that tick() would end at once.
            if (gliding(player) || !player.method_5805() || player.method_7325() || player.method_5765()) {
                continue;
            }
            if (!PatronProgress.allows(player, "abyssal_glide")) continue;
            // The full hint is shown only the first time a player starts swimming.
            start(player, TOLD.add(player.method_5667())
                    ? "YOU SWIM THE AIR \u00b7 DOUBLE JUMP TO WALK FOR 20s"
                    : until != null ? "YOU SWIM AGAIN" : "");
        }
    }

    /** Each tick: drops swimmers who left, ends the swim for those no longer
     *  eligible, and keeps fall distance at zero for the rest. */
    static void tick(MinecraftServer server) {
        server.method_3780();
        if (CthView.GLIDE.isEmpty()) return; // steady state is zero-cost
        // Iterates over a copy because end() and the offline branch remove from GLIDE mid-loop,
        // which would break direct iteration of the set.
        for (UUID id : List.copyOf(CthView.GLIDE)) {
            class_3222 player = server.method_3760().method_14602(id);
            // An offline player gets no message. WALK_READY is kept, so the cooldown still applies
            // after rejoining.
            if (player == null) {
                CthView.GLIDE.remove(id);
                CthView.anyGlide = !CthView.GLIDE.isEmpty(); // re-sync after removal
                WALK_UNTIL.remove(id);
                continue;
            }
            if (!player.method_5805() || player.method_7325() || player.method_5765()
                    || !CthulhuAbilities.active(player)) {
                end(player, "");
                continue;
            }
            player.field_6017 = 0.0F;
        }
    }
}
