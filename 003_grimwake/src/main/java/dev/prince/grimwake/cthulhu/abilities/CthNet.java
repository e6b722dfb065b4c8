/*
 * Builds and parses three custom payloads for Fabric play networking: effect messages (Fx), a
 * state snapshot (State) and id lists (Ids). Each write method caps its arrays to the same limit
 * that the matching read method enforces. Each reader takes fields in exactly the writer's order
 * and then rejects any leftover bytes. Effect messages reach players through broadcast, which
 * picks everyone within RANGE of a point plus the owner and sends each of them a freshly written
 * buffer.
 */
package dev.prince.grimwake.cthulhu.abilities;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class CthNet {
    private CthNet() {}

    /**
     * Every channel id here shares the grimwake_reborn namespace.
     */
    private static class_2960 id(String path) { return new class_2960("grimwake_reborn", path); }

    public static final class_2960 STATE = id("cth2_state");
    public static final class_2960 FX = id("cth2_fx");
    public static final class_2960 SET = id("cth2_set");
    public static final class_2960 GLIDE = id("cth2_glide");

    public static final int K_BUBBLE = 1;
    public static final int K_DROWN = 2;
    public static final int K_WARD = 3;
    public static final int K_ROAR = 4;
    public static final int K_WARP = 5;
    public static final int K_WELL = 6;
    public static final int K_GATE = 7;
    public static final int K_FEED = 8;

    public static final int RANGE = 96;
    /**
     * Upper bound on floats in Fx.pts; write truncates to it and readFx rejects any count above
     * it.
     */
    public static final int MAX_PTS = 48 * 3;
    public static final int MAX_IDS = 64;
    public static final int MAX_LEFT = 16;

    public record Fx(int kind, int op, int a, int b, double x, double y, double z, float f,
                     int ticks, int seed, int theme, float[] pts) {}
    public record State(boolean glide, String bindA, String bindB, int[] left) {}
    public record Ids(int kind, int[] ids) {}

    public static class_2540 write(Fx m) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(m.kind());
        buf.writeByte(m.op());
        buf.method_10804(m.a());
        buf.method_10804(m.b());
        buf.writeDouble(m.x());
        buf.writeDouble(m.y());
        buf.writeDouble(m.z());
        buf.writeFloat(m.f());
        buf.method_10804(m.ticks());
        buf.writeInt(m.seed());
        buf.writeByte(m.theme());
        // A null point array goes out as zero points, and 200 floats would be cut to the first
        // 144.
        float[] pts = m.pts() == null ? new float[0] : m.pts();
        int n = Math.min(pts.length, MAX_PTS);
        buf.method_10804(n);
        for (int i = 0; i < n; i++) {
            buf.writeFloat(pts[i]);
        }
        return buf;
    }

    public static class_2540 write(State s) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(s.glide());
        buf.method_10788(s.bindA(), 32);
        buf.method_10788(s.bindB(), 32);
        // The count is written as a single byte that readState reads unsigned, and the cap of 16
        // keeps it well inside that range.
        int n = Math.min(s.left().length, MAX_LEFT);
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            buf.method_10804(s.left()[i]);
        }
        return buf;
    }

    public static class_2540 write(Ids s) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(s.kind());
        int n = Math.min(s.ids().length, MAX_IDS);
        buf.method_10804(n);
        for (int i = 0; i < n; i++) {
            buf.method_10804(s.ids()[i]);
        }
        return buf;
    }

    public static Fx readFx(class_2540 buf) {
        // Fields are read in the order write(Fx) wrote them, so a change to either side must be
        // mirrored in the other.
        int kind = buf.readUnsignedByte();
        int op = buf.readUnsignedByte();
        int first = buf.method_10816();
        int second = buf.method_10816();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        float f = buf.readFloat();
        int ticks = buf.method_10816();
        int seed = buf.readInt();
        int theme = buf.readUnsignedByte();
        int n = buf.method_10816();
        // The count is bounded before the array is allocated, so a huge count can't size it.
        if (n < 0 || n > MAX_PTS) throw new IllegalArgumentException("bad cth2_fx points");
        float[] pts = new float[n];
        for (int i = 0; i < n; i++) pts[i] = buf.readFloat();
        // Negated range test so a NaN size is rejected as well
        if (kind < K_BUBBLE || kind > K_FEED || op > 3 || !Double.isFinite(x + y + z)
                || !(f >= 0 && f <= 128) || ticks < 0 || ticks > 24000 || theme > 4
                || buf.readableBytes() != 0) {
            // Summing x, y and z catches any NaN or infinite coordinate, and also finite values
            // whose sum overflows: x = y = 1e308 gives infinity and is rejected. Op and theme come
            // from unsigned bytes, so only their upper bounds need checking.
            throw new IllegalArgumentException("bad cth2_fx");
        }
        // Points are checked for NaN and infinity only after the header has passed.
        for (float v : pts) if (!Float.isFinite(v)) throw new IllegalArgumentException("bad cth2_fx point");
        return new Fx(kind, op, first, second, x, y, z, f, ticks, seed, theme, pts);
    }

    public static State readState(class_2540 buf) {
        boolean glide = buf.readBoolean();
        String bindA = buf.method_10800(32);
        String bindB = buf.method_10800(32);
        int n = buf.readUnsignedByte();
        // More than 16 entries is refused before allocation, and each entry must then lie in
        // 0..200000.
        if (n > MAX_LEFT) throw new IllegalArgumentException("bad cth2_state");
        int[] left = new int[n];
        for (int i = 0; i < n; i++) {
            left[i] = buf.method_10816();
            if (left[i] < 0 || left[i] > 200000) throw new IllegalArgumentException("bad cth2_state cooldown");
        }
        // Trailing bytes mean the payload does not match this layout, so the whole packet is
        // refused.
        if (buf.readableBytes() != 0) throw new IllegalArgumentException("bad cth2_state");
        return new State(glide, bindA, bindB, left);
    }

    public static Ids readIds(class_2540 buf) {
        int kind = buf.readUnsignedByte();
        int n = buf.method_10816();
        // The lower and upper bounds are both K_BUBBLE, so only kind 1 is accepted on this
        // channel.
        if (kind < K_BUBBLE || kind > K_BUBBLE || n < 0 || n > MAX_IDS) {
            throw new IllegalArgumentException("bad cth2_set");
        }
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) ids[i] = buf.method_10816();
        if (buf.readableBytes() != 0) throw new IllegalArgumentException("bad cth2_set");
        return new Ids(kind, ids);
    }

    /**
     * Takes ownership of buf: it is handed to ServerPlayNetworking.send, or released when the
     * player can't receive this channel or sending throws, and a failure of that release is
     * swallowed.
     */
    public static void send(class_3222 p, class_2960 id, class_2540 buf) {
        try {
            if (ServerPlayNetworking.canSend(p, id)) ServerPlayNetworking.send(p, id, buf);
            else buf.release();
        } catch (RuntimeException ignored) {
            try { buf.release(); } catch (RuntimeException ignoredAgain) {}
        }
    }

    public static Collection<class_3222> audience(class_3218 world, class_243 at, class_3222 owner) {
        // PlayerLookup.around collects players within RANGE (96) of the point, and the
        // LinkedHashSet keeps that order while dropping a duplicate owner.
        LinkedHashSet<class_3222> set = new LinkedHashSet<>(PlayerLookup.around(world, at, RANGE));
        // The owner is added even beyond range, but only if method_37908() returns this same world
        // instance.
        if (owner != null && owner.method_37908() == world) set.add(owner);
        return set;
    }

    public static void broadcast(class_3218 world, class_243 at, class_3222 owner, Fx m) {
        // write is called once per recipient because send consumes the buffer it is given.
        for (class_3222 p : audience(world, at, owner)) send(p, FX, write(m));
    }
}
