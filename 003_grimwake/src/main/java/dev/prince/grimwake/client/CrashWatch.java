/*
 * Detects that the previous session crashed through a lock file: init deletes a leftover lock and
 * records the crash, each join rewrites the lock, and a disconnect or client stop deletes it. On
 * the first join after a detected crash it calls the RaceRenderer and CombatArtRenderer clears,
 * turns Performance on if it was off and messages the player. It also sets a countdown that tick
 * uses to send one "crashed" request once the channel accepts it.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.CrashGuard;
import dev.prince.grimwake.Grimwake;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class CrashWatch {
    // Written on join and removed on a clean disconnect or shutdown; finding it at startup means a crash.
    private static final Path LOCK = FabricLoader.getInstance().getConfigDir()
        .resolve("grimwake_reborn").resolve("session.lock");
    /**
     * Set at startup from a leftover lock and consumed by the next join.
     */
    static boolean crashed;
    /**
     * Ticks left to wait for the request channel: 200 on a crash join, 0 once sent or cleared.
     */
    private static int report;

    static void init() {
        try {
            // deleteIfExists both detects and removes the lock, so each leftover file is reported
            // once; an IO error leaves crashed false.
            if (Files.deleteIfExists(LOCK)) {
                crashed = true;
                CrashGuard.localCrash = true;
            }
        } catch (Exception ignored) {
        }
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            try {
                Files.createDirectories(LOCK.getParent());
                // Holds the join time in milliseconds, though only the file's presence is ever
                // checked.
                Files.writeString(LOCK, Long.toString(System.currentTimeMillis()));
            } catch (Exception ignored) {
            }
            if (!crashed) {
                return;
            }
            crashed = false;
            report = 200;
            if (!client.method_1496()) {
                CrashGuard.localCrash = false;
            }
            // The resets and message are queued onto the client via execute.
            client.execute(() -> {
                RaceRenderer.clear();
                CombatArtRenderer.clearVisuals();
                boolean wasOn = Performance.enabled;
                // toggle is called only when Performance was off, so it ends up on either way, and
                // the message says which case applied.
                if (!wasOn) {
                    Performance.toggle();
                }
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470(wasOn
                        ? "Your game crashed last time. Forms and effects got reset."
                        : "Your game crashed last time, so Anti-Lag got turned on. Turn it off in the Anti-Lag menu whenever.")
                        .method_27692(class_124.field_1065), false);
                }
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> clear());
        ClientTickEvents.END_CLIENT_TICK.register(CrashWatch::tick);
    }

    private static void tick(class_310 client) {
        // Ticks without a player do not count down; if the channel never becomes sendable within
        // 200 counted ticks, nothing is reported.
        if (report <= 0 || client.field_1724 == null) {
            return;
        }
        if (ClientPlayNetworking.canSend(Grimwake.REQUEST)) {
            GrimwakeClient.request("crashed", "", "", false);
            report = 0;
        } else {
            report--;
        }
    }

    private static void clear() {
        // Clearing the countdown cancels a pending report, and removing the lock marks this
        // session as ended normally.
        report = 0;
        try {
            Files.deleteIfExists(LOCK);
        } catch (Exception ignored) {
        }
    }
}
