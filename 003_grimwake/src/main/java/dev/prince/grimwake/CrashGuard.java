package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Keeps players from being trapped in a crash loop.
 *
 * Detection (server side). Two crash shapes are caught:
 * <ul>
 *   <li>A local client crash was reported through {@link #localCrash}; only
 *       the host of an integrated server consumes it, once.</li>
 *   <li>A fast-leave streak: {@value #QUICK_LEAVES} joins in a row that each
 *       ended within {@value #QUICK_LEAVE} ticks.</li>
 * </ul>
 *
 * Recovery: cancel the player's ability effects, refresh forms and, if the
 * player opted in, send them to world spawn one tick later.
 */
public final class CrashGuard {
    /** A "quick leave" lasts less than this many ticks (30 seconds). */
    static final int QUICK_LEAVE = 600;
    /** This many quick leaves in a row count as a crash loop. */
    static final int QUICK_LEAVES = 3;
    /** A session this long or longer is stable: the crash count clears. */
    static final int STABLE = 12000;

    /** Set when a local crash was reported; consumed by join. */
    public static volatile boolean localCrash;

    private static final Map<UUID, Integer> JOINED = new HashMap<>();
    private static final Map<UUID, Integer> SPAWN = new HashMap<>();
    private static final Set<UUID> HANDLED = new HashSet<>();

    /**
     * Repair runs before any detection, so an origin left paused by an older recovery is resumed
     * before this join can trigger a new recovery.
     */
    static void join(class_3222 player) {
        repair(player);
        MinecraftServer server = player.method_5682();
        JOINED.put(player.method_5667(), server.method_3780());
        // A new session starts with recovery not yet handled, so a later crash report in this
        // session can still recover once.
        HANDLED.remove(player.method_5667());
        CharacterStore.Character data = CharacterStore.get(server).player(player.method_5667());
        // The local flag is used only when this player is the host; on any other join it stays
        // set.
        boolean host = !server.method_3816() && server.method_19466(player.method_7334());
        // The local flag is consumed only by the host of an integrated server.
        if (host && localCrash) {
            localCrash = false;
            recover(player, "Your game crashed last time.");
        } else if (data.quickLeaves >= QUICK_LEAVES) {
            recover(player, "You got disconnected right after joining a few times.");
        }
    }

    static void leave(class_3222 player) {
        SPAWN.remove(player.method_5667());
        HANDLED.remove(player.method_5667());
        Integer joined = JOINED.remove(player.method_5667());
        // No recorded join means no session length to judge, so the streak is left unchanged.
        if (joined == null) {
            return;
        }
        CharacterStore store = CharacterStore.get(player.method_5682());
        CharacterStore.Character data = store.player(player.method_5667());
        // Example: joined at tick 1000 and left at 1500 gives 500 < 600, so the streak grows; any
        // longer session resets it to 0.
        if (player.method_5682().method_3780() - joined < QUICK_LEAVE) {
            data.quickLeaves++;
        } else {
            data.quickLeaves = 0;
        }
        store.method_80();
    }

    /** Once a session has lasted {@value #STABLE} ticks, the crash count resets. */
    static void upkeep(class_3222 player) {
        Integer joined = JOINED.get(player.method_5667());
        // At 20 ticks per second, 12000 ticks is ten minutes of one session.
        if (joined == null || player.method_5682().method_3780() - joined < STABLE) {
            return;
        }
        CharacterStore store = CharacterStore.get(player.method_5682());
        CharacterStore.Character data = store.player(player.method_5667());
        // Writes only when there is something to clear, since this runs for every player check.
        if (data.crashes > 0) {
            data.crashes = 0;
            store.method_80();
        }
    }

    /** Sends players queued for crash spawn once their tick has come. */
    static void tick(MinecraftServer server) {
        if (SPAWN.isEmpty()) {
            return;
        }
        int now = server.method_3780();
        // A due entry is always removed, even when the player is offline, so a crash spawn never
        // waits for a later login.
        SPAWN.entrySet().removeIf(entry -> {
            if (now < entry.getValue()) {
                return false;
            }
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player != null) {
                Grimwake.safely("crash spawn", () -> {
                    String message = Grimwake.crashSpawn(player);
                    if (!message.isEmpty()) {
                        player.method_7353(class_2561.method_43470(message).method_27692(class_124.field_1065), false);
                    }
                });
            }
            return true;
        });
    }

    /** Forgets all session state. */
    public static void clear() {
        JOINED.clear();
        SPAWN.clear();
        HANDLED.clear();
    }

    /** Handles a crash report unless recovery already ran this session. */
    static String reported(class_3222 player) {
        // Join may already have recovered this session; this keeps a crash report from counting a
        // second crash.
        if (!HANDLED.contains(player.method_5667())) {
            recover(player, "Your game crashed last time.");
        }
        // Always empty: recover sends its own message.
        return "";
    }

    /** Opt in or out of being sent to world spawn after a crash. */
    static String toggleSpawn(class_3222 player) {
        CharacterStore store = CharacterStore.get(player.method_5682());
        CharacterStore.Character data = store.player(player.method_5667());
        data.autoRecovery = !data.autoRecovery;
        store.method_80();
        return data.autoRecovery
                ? "Crash spawn on. If your game crashes you'll be at world spawn next time you join."
                : "Crash spawn off. You'll stay where you were after a crash.";
    }

    static void recover(class_3222 player, String prefix) {
        // Marked first so a crash report arriving later in this session is ignored.
        HANDLED.add(player.method_5667());
        CharacterStore store = CharacterStore.get(player.method_5682());
        CharacterStore.Character data = store.player(player.method_5667());
        // The streak is reset so that only three further quick leaves trigger recovery again.
        data.quickLeaves = 0;
        data.crashes++;
        List<String> did = new ArrayList<>();
        Grimwake.safely("crash cleanup", () -> CombatArts.cancel(player, ""));
        did.add("cleared your ability effects");
        if (data.crashes >= 2 && !data.paused) {
            did.add("kept your race stuff active");
        }
        store.method_80();
        Grimwake.safely("crash forms", () -> {
            Grimwake.apply(player);
            RaceForms.resync(player);
        });
        did.add("refreshed forms");
        if (data.autoRecovery) {
            // Queued for the next tick rather than run here; tick sends the player there and drops
            // the entry.
            SPAWN.put(player.method_5667(), player.method_5682().method_3780() + 1);
            did.add("sent you to world spawn (Return in Anti-Lag takes you back)");
        }
        player.method_5682().method_30002().method_17983().method_125();
        player.method_7353(class_2561.method_43470(
                prefix + " Races & Bloodlines " + String.join(", ", did) + ".")
                .method_27692(class_124.field_1065), false);
    }

    /** Resumes an origin that an older crash recovery had paused. */
    private static void repair(class_3222 player) {
        CharacterStore store = CharacterStore.get(player.method_5682());
        CharacterStore.Character data = store.player(player.method_5667());
        // Only a record that is both paused and has two or more crashes is resumed; the crash
        // count restarts at 0.
        if (data.paused && data.crashes >= 2) {
            data.paused = false;
            data.crashes = 0;
            store.method_80();
            // The resumed state is already stored before this, so a failure here still leaves the
            // origin resumed and the message sent.
            try {
                Grimwake.apply(player);
                RaceForms.resync(player);
            } catch (Throwable ignored) {
                // Best effort; the origin is resumed either way.
            }
            player.method_7353(class_2561.method_43470(
                            "[Races & Bloodlines] Resumed your origin: an old crash recovery had paused it.")
                    .method_27692(class_124.field_1065), false);
        }
    }
}
