/*
 * Every 10 server ticks, sends each eligible player whose client accepts channel ID a binary
 * payload. It combines the player's craving state from GluttonyCravings with stomach and ability
 * scores read from the scoreboard. tick() filters the players, and send() builds the buffer in a
 * fixed field order that any reader must follow exactly, rolling a due craving list first as the
 * chat paths do. Score-based end times become remaining ticks against the world time, while the
 * craving timers use the wall clock.
 */
package dev.prince.grimwake.cravings;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_266;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Gluttony HUD payload: the craving state plus the server-side stomach and ability
 * scores. Sent every 10 ticks to eligible players whose client accepts the channel.
 */
public final class GluttonyHudSync implements ModInitializer {
    public static final class_2960 ID = new class_2960("grimwake_reborn", "gluttony_hud");

    /**
     * Returns 0 when the objective is missing or the player has no score on it.
     */
    static int score(MinecraftServer s, class_3222 p, String name) {
        class_2995 board = s.method_3845();
        class_266 o = board.method_1165(name);
        return o != null && board.method_1183(p.method_5820(), o) ? board.method_1180(p.method_5820(), o).method_1126() : 0;
    }

    /** A stored end-time score minus now, clamped to 0..1000000. */
    private static int left(MinecraftServer s, class_3222 p, String name, long now) {
        // Example: an end of 12,500 at time 12,000 sends 500; a past end sends 0, and a far one is
        // capped at 1,000,000.
        return (int) Math.max(0, Math.min(1_000_000L, score(s, p, name) - now));
    }

    @Override public void onInitialize() {
        ServerTickEvents.END_SERVER_TICK.register(GluttonyHudSync::tick);
    }

    private static void tick(MinecraftServer s) {
        if (s.method_3780() % 10 != 0) return;
        for (class_3222 p : s.method_3760().method_14571()) {
            if (!ServerPlayNetworking.canSend(p, ID) || !GluttonyCravings.eligible(p)) continue;
            // A failure for one player is swallowed, so the remaining players still get their
            // update.
            try { send(s, p); } catch (RuntimeException ignored) { }
        }
    }

    static void send(MinecraftServer s, class_3222 p) {
        long now = s.method_30002().method_8510();
        long ms = System.currentTimeMillis();
        GluttonyCravings.Store store = GluttonyCravings.Store.get(s);
        GluttonyCravings.P d = store.of(p.method_5667());
        // Saves a roll made here so the HUD and the chat views agree on the same list.
        if (GluttonyCravings.due(d, ms)) { GluttonyCravings.roll(p, d, ms); store.method_80(); }

        class_2540 out = PacketByteBufs.create();
        // Clamped to 0..12 so it fits in the single byte written.
        out.writeByte(Math.max(0, Math.min(12, score(s, p, "ry.full"))));
        out.writeInt(Math.max(0, score(s, p, "ry.bonus")));
        // Ticks left until each stored end time.
        out.method_10804(left(s, p, "ry.tuntil", now));
        out.method_10804(left(s, p, "ry.quakeuntil", now));
        out.method_10804(left(s, p, "ry.vomituntil", now));
        out.method_10804(left(s, p, "ry.flooduntil", now));
        // Each slot is written as its string followed by its done flag, three times, before the
        // completion count.
        for (int i = 0; i < 3; i++) { out.method_10814(d.slot[i]); out.writeBoolean(d.done[i]); }
        out.writeByte(d.completed);
        // These three values follow the same rules as snapshot(): bonus percent, minutes to the
        // next roll, and bonus minutes with a floor of 1.
        out.method_10804(ms < d.bonusEnd ? 15 * d.completed : 0);
        out.method_10804((int) (Math.max(0, d.rolledAt + GluttonyCravings.ROLL_MS - ms) / 60_000L));
        out.method_10804(ms < d.bonusEnd ? (int) Math.max(1, (d.bonusEnd - ms) / 60_000L) : 0);
        out.method_10814(d.fav);

        // Extension block with the ability bars.
        out.method_10804(1);                                // ext version
        // Clamped to 0..100; the other counts are only kept from going negative.
        out.method_10804(Math.max(0, Math.min(100, score(s, p, "gt.swallow"))));       // 0..100
        out.method_10804(Math.max(0, score(s, p, "gt.gorge")));
        out.method_10804(Math.max(0, score(s, p, "gt.gorgemax")));
        out.method_10804(Math.max(0, score(s, p, "gt.gmelee")));
        out.method_10804(left(s, p, "gt.bellend", now));                               // bellow window ticks
        out.method_10804(left(s, p, "gt.bellcd", now));                                // bellow cooldown ticks
        out.method_10804(Math.max(0, Math.min(100, score(s, p, "gt.gempow"))));        // 0..100
        ServerPlayNetworking.send(p, ID, out);
    }
}
