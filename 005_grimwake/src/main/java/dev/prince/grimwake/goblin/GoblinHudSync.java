/*
 * Every EVERY ticks, each player who can receive the goblin_hud channel gets a packet built from
 * GoblinDodge.breakdown, scoreboard values and an optional forge tail. When breakdown returns
 * null, a packet holding only varint 0 is sent, and only to players in SENT, so the client is told
 * to clear once. SENT is trimmed on disconnect and emptied when the server stops.
 */
package dev.prince.grimwake.goblin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_266;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class GoblinHudSync implements ModInitializer {
    public static final class_2960 ID = new class_2960("grimwake", "goblin_hud");
    public static final int VERSION = 1;
    public static final int EVERY = 10;
    /** Who has ever received live data: their first miss clears the HUD once. */
    static final Set<UUID> SENT = new HashSet<>();
    /** Optional hook that appends forge data to this same packet. */
    public static volatile BiConsumer<class_3222, class_2540> forgeTail;

    @Override public void onInitialize() {
        ServerTickEvents.END_SERVER_TICK.register(GoblinHudSync::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> SENT.remove(h.field_14140.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> SENT.clear());
    }

    /** Reads a player's score on an objective, 0 when absent. */
    static int score(MinecraftServer s, class_3222 p, String name) {
        class_2995 board = s.method_3845(); class_266 o = board.method_1165(name);
        // The objective must exist and hold a score for the player before it is read; otherwise
        // the result is 0.
        return o != null && board.method_1183(p.method_5820(), o)
                ? board.method_1180(p.method_5820(), o).method_1126() : 0;
    }

    static int ticks(MinecraftServer s, class_3222 p, String name) {
        // Clamps to 0..1,000,000 so negative or huge scores are not sent.
        return Math.max(0, Math.min(1_000_000, score(s, p, name)));
    }

    static void tick(MinecraftServer s) {
        if (s.method_3780() % EVERY != 0) return;
        for (class_3222 p : s.method_3760().method_14571()) {
            try {
                if (!ServerPlayNetworking.canSend(p, ID)) continue;
                double[] b = GoblinDodge.breakdown(p);
                if (b == null) {
                    // remove is true only for players sent live data before, so the clear packet
                    // goes out once.
                    if (SENT.remove(p.method_5667())) {
                        class_2540 off = PacketByteBufs.create(); off.method_10804(0);
                        ServerPlayNetworking.send(p, ID, off);
                    }
                    continue;
                }
                send(s, p, b);
                // Added only after send returns, so a failure before that leaves the player out of
                // SENT.
                SENT.add(p.method_5667());
            } catch (RuntimeException | LinkageError ignored) {
                // HUD sync failures are ignored.
            }
        }
    }

    static void send(MinecraftServer s, class_3222 p, double[] b) {
        long now = s.method_30002().method_8510();
        class_2540 out = PacketByteBufs.create();
        // Leading varint 1 marks a live packet; the order of writes below is the packet layout, so
        // adding or moving a field changes it for every receiver.
        out.method_10804(1);
        out.method_10804(Math.max(0, score(s, p, "lg.gold")));
        // breakdown entries are written out of index order: 7, 1, 3, 4, 8, 0, then method_6063,
        // then 2.
        out.writeFloat((float) b[7]);
        out.writeFloat((float) b[1]);
        out.writeFloat((float) b[3]);
        out.writeFloat((float) b[4]);
        out.writeFloat((float) b[8]);
        out.writeFloat((float) b[0]);
        out.writeFloat(p.method_6063());
        out.writeFloat((float) b[2]);
        // 45 and 55 are always sent as fixed floats.
        out.writeFloat(45.0F);
        out.writeFloat(55.0F);
        out.method_10804(ticks(s, p, "lg.trick"));
        out.method_10804(ticks(s, p, "lg.rush"));
        out.method_10804(ticks(s, p, "lg.rushcd"));
        out.method_10804(ticks(s, p, "lg.throwcd"));
        out.method_10804(ticks(s, p, "lg.archcd"));
        out.method_10804(ticks(s, p, "lg.stealcd"));
        out.method_10804(ticks(s, p, "lg.fixcd"));
        out.method_10804(Math.max(0, Math.min(3, score(s, p, "lg.choice"))));
        out.writeBoolean(score(s, p, "lg.hidden") > 0);
        // lg.reveal minus the time from method_30002().method_8510(), clamped to 0..1,000,000.
        out.method_10804((int) Math.max(0, Math.min(1_000_000, score(s, p, "lg.reveal") - now)));
        // Same chance formula as GoblinLuck.extraRolls, in percent: luck 2 gives 100*min(0.85,
        // 0.5) = 50.
        out.writeFloat((float) (100.0 * Math.min(0.85, 0.3 + 0.1 * Math.max(0.0F, p.method_7292()))));
        out.method_10804(GoblinDodge.dodgesOf(p));
        // The hook writes into its own buffer so a failed hook can be cleared and the main packet
        // still sent.
        class_2540 forge = PacketByteBufs.create();
        BiConsumer<class_3222, class_2540> hook = forgeTail;
        if (hook != null) {
            try { hook.accept(p, forge); } catch (RuntimeException | LinkageError ignored) {
                forge.clear();
            }
        }
        // The length prefix lets a reader skip the forge bytes; an absent or failed hook writes
        // length 0.
        out.method_10804(forge.readableBytes());
        out.writeBytes(forge);
        // lg.archery comes after the forge block, so its position depends on that length prefix.
        out.method_10804(ticks(s, p, "lg.archery"));
        ServerPlayNetworking.send(p, ID, out);
    }
}
