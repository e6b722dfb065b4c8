/*
 * Detects a session that ended without a clean disconnect or client shutdown by leaving a lock
 * file behind. On startup a leftover lock marks a crash; the next join rewrites the lock, clears
 * form and combat visuals, switches Anti-Lag on if it was off, and tells the player in chat. For
 * up to 200 ticks after that join, each client tick tries once to send a "crashed" request, giving
 * up when the counter runs out.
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
    private static final Path LOCK = FabricLoader.getInstance().getConfigDir().resolve("grimwake_reborn").resolve("session.lock");
    /**
     * report counts down the remaining ticks in which the crash request may still be sent; zero
     * means nothing is pending.
     */
    static boolean crashed; private static int report;
    static void init() {
        // A lock file left over from the previous session means it ended without a clean disconnect or shutdown.
        try { if (Files.deleteIfExists(LOCK)) { crashed = true; CrashGuard.localCrash = true; } } catch (Exception ignored) {}
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
        // The lock is written on every join, before the crash check, so this session is also
        // watched.
        try { Files.createDirectories(LOCK.getParent()); Files.writeString(LOCK, Long.toString(System.currentTimeMillis())); } catch (Exception ignored) {}
        if (!crashed) return; crashed = false; report = 200;
        if (!client.method_1496()) CrashGuard.localCrash = false;
        client.execute(() -> { RaceRenderer.clear(); CombatArtRenderer.clearVisuals(); boolean was = Performance.enabled; if (!was) Performance.toggle(); if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(was ? "Your game crashed last time. Forms and effects got reset." : "Your game crashed last time, so Anti-Lag got turned on. Turn it off in the Anti-Lag menu whenever.").method_27692(class_124.field_1065), false); });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> clear()); ClientTickEvents.END_CLIENT_TICK.register(CrashWatch::tick);
    }
    /**
     * Sending the request sets the counter to zero so it is sent once; while the channel is
     * unavailable the counter only drops by one per tick.
     */
    private static void tick(class_310 client) { if (report <= 0 || client.field_1724 == null) return; if (ClientPlayNetworking.canSend(Grimwake.REQUEST)) { GrimwakeClient.request("crashed", "", "", false); report = 0; } else report--; }
    private static void clear() { report = 0; try { Files.deleteIfExists(LOCK); } catch (Exception ignored) {} }
}
