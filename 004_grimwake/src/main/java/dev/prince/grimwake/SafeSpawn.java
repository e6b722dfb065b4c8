/*
 * Gives players who respawn after death a short spell of protection by setting the abilities flag
 * field_7480, and takes it away again. start records a Guard per player UUID in GUARDS and sets
 * the flag. tick checks every guard once per server tick and calls stop once the player has moved
 * away, the deadline has passed or the player has entered one of the excluded modes. stop clears
 * the flag only for players who still have a guard, so a flag that start did not set is never
 * reset. Attacking, the server stopping and toggling the setting off also end a guard early.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_1269;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Optional respawn protection: the player cannot be hurt until they have
 * walked away from the spawn point or the time limit has passed.
 */
public final class SafeSpawn {

    /** Walked this far (blocks) from the protection point clears it. */
    static final double MOVE = 2.5;
    /** Protection never lasts longer than this many ticks (30s). */
    static final int MAX = 600;

    /**
     * Per-player protection state: from is the point distance is measured from, last is the
     * position seen on the previous tick, and until is the server tick at which protection ends.
     */
    private static final class Guard {
        class_243 from;
        class_243 last;
        int until;

        Guard(class_243 at, int until) {
            this.from = at;
            this.last = at;
            this.until = until;
        }
    }

    /**
     * Keyed by player UUID; it holds an entry only while that player is protected, which is what
     * active reports.
     */
    private static final Map<UUID, Guard> GUARDS = new HashMap<>();

    static void init() {
        ServerPlayerEvents.AFTER_RESPAWN.register((old, now, alive) -> {
            // Only respawns after death start protection; a respawn with alive set to true does
            // nothing here.
            if (!alive) {
                Grimwake.safely("safe spawn", () -> start(now));
            }
        });
        // Attacking ends the protection.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // Reacts only on the server side and only to server players, so stop always gets a
            // class_3222.
            if (!world.method_8608() && player instanceof class_3222 p) {
                stop(p);
            }
            return class_1269.field_5811;
        });
        ServerTickEvents.END_SERVER_TICK.register(SafeSpawn::tick);
        // Drops each online player's guard so their flag is reset before shutdown, then clears any
        // guards left for players who are not online.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (class_3222 p : server.method_3760().method_14571()) {
                stop(p);
            }
            GUARDS.clear();
        });
    }

    static void start(class_3222 p) {
        // Skips players in the method_7325 or method_7337 modes, players whose flag is already
        // set, and players who turned the feature off, so stop never clears a flag that something
        // else granted.
        if (p.method_7325() || p.method_7337() || p.method_31549().field_7480
                || CharacterStore.get(p.method_5682()).player(p.method_5667()).safeSpawnOff) {
            return;
        }
        // The deadline is the current server tick plus MAX; a respawn at tick 1000 stays protected
        // until tick 1600 at the latest.
        GUARDS.put(p.method_5667(), new Guard(p.method_19538(),
                p.method_5682().method_3780() + MAX));
        p.method_31549().field_7480 = true;
        p.method_7355();
    }

    static void stop(class_3222 p) {
        // remove returns null when the player had no guard, so calling stop on an unprotected
        // player changes nothing.
        if (GUARDS.remove(p.method_5667()) == null) {
            return;
        }
        // Leaves the flag alone for players in the two modes that start also skips.
        if (!p.method_7325() && !p.method_7337()) {
            p.method_31549().field_7480 = false;
            p.method_7355();
        }
    }

    public static boolean active(class_3222 p) {
        return GUARDS.containsKey(p.method_5667());
    }

    private static void tick(MinecraftServer server) {
        if (GUARDS.isEmpty()) {
            return;
        }
        int now = server.method_3780();
        // Iterates over a copy of the keys because stop and the offline branch remove entries
        // during the loop.
        for (UUID id : List.copyOf(GUARDS.keySet())) {
            class_3222 p = server.method_3760().method_14602(id);
            Guard g = GUARDS.get(id);
            // A player who is no longer online loses the entry without the flag being touched.
            if (p == null) {
                GUARDS.remove(id);
                continue;
            }
            class_243 at = p.method_19538();
            // A jump between ticks means a teleport: restart rather than clear.
            if (at.method_1025(g.last) > 64) {
                // More than 8 blocks (squared distance over 64) since the last tick counts as a
                // teleport, so the measuring point moves there instead of ending protection.
                g.from = at;
            }
            g.last = at;
            // Only horizontal distance counts; moving 2 blocks in x and 2 in z gives 8, which
            // exceeds 6.25 (2.5 squared) and ends protection.
            double dx = at.field_1352 - g.from.field_1352;
            double dz = at.field_1350 - g.from.field_1350;
            if (now >= g.until || dx * dx + dz * dz > MOVE * MOVE
                    || p.method_7337() || p.method_7325()) {
                stop(p);
            }
        }
    }

    /** Flips the player's per-character safe-spawn setting. */
    static String toggle(class_3222 p) {
        CharacterStore store = CharacterStore.get(p.method_5682());
        CharacterStore.Character c = store.player(p.method_5667());
        c.safeSpawnOff = !c.safeSpawnOff;
        store.method_80();
        // Turning the setting off ends any current protection; turning it on starts none until the
        // next respawn.
        if (c.safeSpawnOff) {
            stop(p);
        }
        return c.safeSpawnOff
                ? "Safe spawn off."
                : "Safe spawn on. After you join or respawn you can't get hurt till you move a bit.";
    }
}
