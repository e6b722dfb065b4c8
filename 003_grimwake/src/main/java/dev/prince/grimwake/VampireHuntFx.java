/*
 * Reads each player's bso.mode score every tick and turns it into hunt visuals. ON and OFF go out
 * as packets on VISUAL, and volleys go through DarknessAid.visual. SEEN holds what was last
 * applied per player, so a visual is sent only when the mode changes, an attack rises or a refresh
 * is due. On any mode change the old visual is stopped before the new one starts. Disconnect and
 * server stop empty SEEN.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_1743;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_2540;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5575;
import net.minecraft.server.MinecraftServer;

public final class VampireHuntFx implements ModInitializer {
    public static final class_2960 VISUAL = new class_2960("grimwake_reborn", "vampire_hunt");
    public static final int OFF = 0;
    public static final int ON = 1;
    public static final int VOLLEY = 2;

    /**
     * attack is the bso.attack score seen on the last ON tick. ringAt is the tick a volley visual
     * is due, and 0 once it has played.
     */
    private record Seen(int mode, int attack, long ringAt) {
    }

    private static final Map<UUID, Seen> SEEN = new HashMap<>();
    private static boolean initialized;

    @Override
    public void onInitialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerTickEvents.END_SERVER_TICK.register(VampireHuntFx::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            class_3222 p = handler.field_14140;
            Seen seen = SEEN.remove(p.method_5667());
            if (seen != null) {
                stop(p, seen.mode(), 0L);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SEEN.clear());
    }

    private static class_1799 form(class_3222 p) {
        class_1799 held = p.method_6079();
        // Uses the held item when it is a class_1829, class_1743 or class_1835, otherwise a fixed
        // default item. The copy keeps only the item and an int CustomModelData.
        class_1799 stack = held.method_7909() instanceof class_1829 || held.method_7909() instanceof class_1743
                || held.method_7909() instanceof class_1835 ? held : new class_1799(class_1802.field_8802);
        class_1799 result = new class_1799(stack.method_7909());
        // 3 is the int tag type
        if (stack.method_7985() && stack.method_7969().method_10573("CustomModelData", 3)) {
            result.method_7948().method_10569("CustomModelData", stack.method_7969().method_10550("CustomModelData"));
        }
        return result;
    }

    private static class_1309 target(class_3222 p) {
        class_269 board = p.method_7327();
        // The wanted id comes from bso.target. The search returns the first living entity within
        // 24 blocks whose bso.id score equals it, stopping after one match. It returns null when
        // the id is not positive or bso.id is missing.
        int id = LichArts.score(board, p, "bso.target");
        class_266 mark = board.method_1170("bso.id");
        if (id <= 0 || mark == null) {
            return null;
        }
        List<class_1309> found = new ArrayList<>();
        p.method_51469().method_47575(
                class_5575.method_31795(class_1309.class),
                p.method_5829().method_1014(24),
                t -> board.method_1183(t.method_5820(), mark)
                        && board.method_1180(t.method_5820(), mark).method_1126() == id,
                found, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void send(class_3222 hunter, int kind, class_1799 form, int target, long start,
                             int length) {
        // Field order is kind, hunter id, item stack, target id, start tick, length, and the
        // client must read it the same way.
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(kind);
        buf.method_10804(hunter.method_5628());
        buf.method_10793(form);
        buf.method_10804(target);
        buf.writeLong(start);
        buf.method_10804(length);
        try {
            for (class_3222 viewer : hunter.method_51469().method_18456()) {
                // 64 * 64 is the squared range, so only viewers within 64 blocks who registered
                // the channel receive a copy.
                if (viewer.method_5858(hunter) < 64 * 64 && ServerPlayNetworking.canSend(viewer, VISUAL)) {
                    ServerPlayNetworking.send(viewer, VISUAL, PacketByteBufs.copy(buf));
                }
            }
        } finally {
            buf.release();
        }
    }

    /**
     * ON is ended with an OFF packet and VOLLEY with a DarknessAid.visual of kind 0 and length 1;
     * OFF needs nothing.
     */
    private static void stop(class_3222 p, int mode, long now) {
        if (mode == ON) {
            send(p, OFF, class_1799.field_8037, 0, now, 0);
        } else if (mode == VOLLEY) {
            DarknessAid.visual(p, p, class_1799.field_8037, 0, p.method_51469().method_8510(), 1);
        }
    }

    private static void tick(MinecraftServer server) {
        // The whole tick is skipped while nothing is tracked and the bso.mode objective does not
        // exist.
        if (SEEN.isEmpty() && server.method_3845().method_1170("bso.mode") == null) {
            return;
        }
        long now = server.method_30002().method_8510();
        for (class_3222 p : server.method_3760().method_14571()) {
            class_269 board = p.method_7327();
            Seen seen = SEEN.get(p.method_5667());
            // Dead or spectating players count as OFF, and so does any score other than 1 or 2.
            int mode = p.method_5805() && !p.method_7325() ? LichArts.score(board, p, "bso.mode") : OFF;
            if (mode != ON && mode != VOLLEY) {
                mode = OFF;
            }
            if (mode == OFF && seen == null) {
                continue;
            }
            int was = seen == null ? OFF : seen.mode();
            if (mode != was) {
                stop(p, was, now);
                if (mode == ON) {
                    send(p, ON, form(p), 0, now, 0);
                }
            }
            if (mode == OFF) {
                SEEN.remove(p.method_5667());
                continue;
            }
            if (mode == VOLLEY) {
                // Entering VOLLEY schedules the visual 2 ticks later; afterwards the stored ringAt
                // is reused. Entering at tick 500 plays it at 502, then 0 is stored so it does not
                // repeat while the volley lasts.
                long due = mode != was ? now + 2 : seen.ringAt();
                if (due > 0 && now >= due) {
                    DarknessAid.visual(p, p, form(p), 4, p.method_51469().method_8510(),
                            class_3532.method_15340(LichArts.score(board, p, "bso.time"), 10, 120));
                    due = 0L;
                }
                SEEN.put(p.method_5667(), new Seen(VOLLEY, 0, due));
                continue;
            }
            int attack = LichArts.score(board, p, "bso.attack");
            int before = mode == was && seen != null ? seen.attack() : 0;
            // While ON persists, ON is resent every 100 ticks of server time, which reaches
            // viewers who came into range later.
            if (mode == was && now % 100L == 0) {
                send(p, ON, form(p), 0, now, 0);
            }
            // A volley fires on the first positive attack, or when attack rises above last tick's
            // value. Its start is backdated by (48 − min(48, attack)) / 48 of the length. With
            // attack 12 and length 48 it starts 36 ticks ago, and with attack 48 or more it starts
            // now.
            if (attack > 0 && (before == 0 || attack > before)) {
                class_1309 t = target(p);
                int length = class_3532.method_15340(LichArts.score(board, p, "vh.length"), 8, 96);
                if (t != null) {
                    send(p, VOLLEY, class_1799.field_8037, t.method_5628(),
                            now - Math.round((48 - Math.min(48, attack)) * (double) length / 48.0), length);
                }
            }
            // The attack is stored even when no target was found, so the same value does not fire
            // again next tick.
            SEEN.put(p.method_5667(), new Seen(ON, attack, 0L));
        }
        // Above 256 entries, removes players no longer online.
        if (SEEN.size() > 256) {
            SEEN.keySet().removeIf(id -> server.method_3760().method_14602(id) == null);
        }
    }

    public static int seenForTests() {
        return SEEN.size();
    }
}
