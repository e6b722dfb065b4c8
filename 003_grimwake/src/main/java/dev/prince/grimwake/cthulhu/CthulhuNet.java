/*
 * Encodes five kinds of server-to-client payloads into packet buffers, decodes and range-checks
 * them on the receiving side, and delivers them to players around a position. Each write method
 * emits fields in a fixed order that its matching read method consumes in the same order. A read
 * throws IllegalArgumentException on out-of-range values or leftover bytes. audience builds the
 * recipient set, and sendAll gives each recipient its own copy through send, which releases any
 * buffer that does not go out. The static sent counter records successful sends and is exposed by
 * sentForTests.
 */
package dev.prince.grimwake.cthulhu;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Payload codecs and delivery for Cthulhu's client-render paths:
 *  - cth_domain  — the domain globe.
 *  - cth_state   — compact per-player S2C sync.
 *  - cth_sets    — complete owned-set resync.
 *  - cth_event   — fauna emergence at a world position.
 *  - cth_eye     — the domain eye: verb animation + meter.
 * All server→client delivery goes through {@link #audience}/{@link #send}.
 */
public final class CthulhuNet {
    private CthulhuNet() {}

    /**
     * One identifier per payload kind named in the class comment, all under the grimwake_reborn
     * namespace; the same identifier is what send checks with ServerPlayNetworking.canSend.
     */
    public static final class_2960 DOMAIN = new class_2960("grimwake_reborn", "cth_domain");
    public static final class_2960 STATE = new class_2960("grimwake_reborn", "cth_state");
    public static final class_2960 SETS = new class_2960("grimwake_reborn", "cth_sets");
    public static final class_2960 EVENT = new class_2960("grimwake_reborn", "cth_event");
    public static final class_2960 EYE = new class_2960("grimwake_reborn", "cth_eye");

    /**
     * Shared cap for both sides of each id list: ids writes only the first 64 entries of a longer
     * array, so 100 spirits arrive as 64, and readIds rejects any count above 64.
     */
    public static final int MAX_IDS = 64;
    /** Radius in blocks around a position whose players receive a packet. */
    public static final int RANGE = 200;

    /**
     * Incremented only after ServerPlayNetworking.send returns normally, never on the release
     * paths, and never reset in this class.
     */
    private static int sent;

    public static int sentForTests() {
        return sent;
    }

    // — records —

    /** op 0 or 1; theme 0..4. */
    public record Domain(int op, UUID owner, class_2960 dim, double x, double y, double z,
                         float moonY, float radius, int remaining, int fold, int theme) {}

    /** Per-player state: abyss, moon, drain, slots (0..5) and mutation bits. */
    public record State(int abyss, boolean moonUp, int moonTicks, int drainLeft, int charmLeft,
                        int slotA, int slotB, int piranhaLeft, int brineState, int warpLeft,
                        int mercyLeft, boolean climb) {}

    /** Owned sets: variant 0 or 1. */
    public record Sets(UUID owner, int variant, int[] spirits, int[] called, int[] entranced,
                       int[] charmSpirits, int[] fauna) {}

    /** Fauna emergence event. */
    public record Event(int kind, UUID owner, int entity, double x, double y, double z) {}

    /** Eye state: flag 0..3, target entity id, meter 0..100. */
    public record Eye(UUID owner, int flag, double x, double y, double z,
                      float vx, float vy, float vz, int target, int meter) {}

    // — codecs —

    public static class_2540 write(Domain d) {
        // Field order here must stay in step with readDomain; op and theme go out as single bytes,
        // and the reader takes them back unsigned, so only 0..255 survive the trip.
        class_2540 b = PacketByteBufs.create();
        b.writeByte(d.op());
        b.method_10797(d.owner());
        b.method_10812(d.dim());
        b.writeDouble(d.x());
        b.writeDouble(d.y());
        b.writeDouble(d.z());
        b.writeFloat(d.moonY());
        b.writeFloat(d.radius());
        b.method_10804(d.remaining());
        b.method_10804(d.fold());
        b.writeByte(d.theme());
        return b;
    }

    public static class_2540 write(State s) {
        class_2540 b = PacketByteBufs.create();
        // Abyss travels as a short; readState accepts 0..800, so any value outside that range
        // fails on the receiving side rather than here.
        b.writeShort(s.abyss());
        b.writeBoolean(s.moonUp());
        b.method_10804(s.moonTicks());
        b.method_10804(s.drainLeft());
        b.method_10804(s.charmLeft());
        // Slots are single bytes; readState rejects 6 or above, matching the 0..5 range in the
        // State comment.
        b.writeByte(s.slotA());
        b.writeByte(s.slotB());
        b.method_10804(s.piranhaLeft());
        b.writeByte(s.brineState());
        b.method_10804(s.warpLeft());
        b.method_10804(s.mercyLeft());
        b.writeBoolean(s.climb());
        return b;
    }

    public static class_2540 write(Sets s) {
        class_2540 b = PacketByteBufs.create();
        b.method_10797(s.owner());
        b.writeByte(s.variant());
        // The five lists are written in a fixed order that readSets reads back with five readIds
        // calls in the same order.
        ids(b, s.spirits());
        ids(b, s.called());
        ids(b, s.entranced());
        ids(b, s.charmSpirits());
        ids(b, s.fauna());
        return b;
    }

    public static class_2540 write(Eye e) {
        class_2540 b = PacketByteBufs.create();
        b.method_10797(e.owner());
        b.writeByte(e.flag());
        b.writeDouble(e.x());
        b.writeDouble(e.y());
        b.writeDouble(e.z());
        b.writeFloat(e.vx());
        b.writeFloat(e.vy());
        b.writeFloat(e.vz());
        b.method_10804(e.target());
        b.writeByte(e.meter());
        return b;
    }

    public static class_2540 write(Event e) {
        class_2540 b = PacketByteBufs.create();
        b.writeByte(e.kind());
        b.method_10797(e.owner());
        b.method_10804(e.entity());
        b.writeDouble(e.x());
        b.writeDouble(e.y());
        b.writeDouble(e.z());
        return b;
    }

    private static void ids(class_2540 b, int[] arr) {
        // Truncates rather than failing, so the written count never exceeds what readIds will
        // accept.
        int n = Math.min(arr.length, MAX_IDS);
        b.method_10804(n);
        for (int i = 0; i < n; i++) b.method_10804(arr[i]);
    }

    public static Domain readDomain(class_2540 b) {
        // Every field is read before any check, so the trailing-byte test in the guard sees the
        // whole expected layout consumed.
        int op = b.readUnsignedByte();
        UUID owner = b.method_10790();
        class_2960 dim = b.method_10810();
        double x = b.readDouble();
        double y = b.readDouble();
        double z = b.readDouble();
        float moonY = b.readFloat();
        float r = b.readFloat();
        int rem = b.method_10816();
        int fold = b.method_10816();
        int theme = b.readUnsignedByte();
        // The radius test is written as a negated range so a NaN radius fails both comparisons and
        // is rejected; radius 0.5 fails, 256.0 passes, remaining must be 0..24000 and fold 0..200.
        if (op > 1 || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !(r >= 1.0F && r <= 256.0F) || !Float.isFinite(moonY) || rem < 0 || rem > 24000
                || fold < 0 || fold > 200 || theme > 4 || b.readableBytes() != 0) {
            throw new IllegalArgumentException("bad cth_domain");
        }
        return new Domain(op, owner, dim, x, y, z, moonY, r, rem, fold, theme);
    }

    public static State readState(class_2540 b) {
        // readShort is signed, so a negative abyss from a malformed buffer is caught by the abyss
        // < 0 check below.
        int abyss = b.readShort();
        boolean up = b.readBoolean();
        int ticks = b.method_10816();
        int drain = b.method_10816();
        int charm = b.method_10816();
        int slotA = b.readUnsignedByte();
        int slotB = b.readUnsignedByte();
        int piranha = b.method_10816();
        int brine = b.readUnsignedByte();
        int warp = b.method_10816();
        int mercy = b.method_10816();
        boolean climb = b.readBoolean();
        // Any bytes left after the last field mean the layout does not match write(State), and the
        // whole payload is rejected.
        if (abyss < 0 || abyss > 800 || ticks < 0 || drain < 0 || charm < 0
                || piranha < 0 || warp < 0 || mercy < 0 || brine > 2
                || slotA >= 6 || slotB >= 6 || b.readableBytes() != 0) {
            throw new IllegalArgumentException("bad cth_state");
        }
        return new State(abyss, up, ticks, drain, charm, slotA, slotB, piranha, brine, warp, mercy, climb);
    }

    public static Sets readSets(class_2540 b) {
        UUID owner = b.method_10790();
        int variant = b.readUnsignedByte();
        // The variant is checked before any list is read, so a bad variant fails without
        // allocating the id arrays.
        if (variant > 1) {
            throw new IllegalArgumentException("bad cth_sets variant");
        }
        Sets out = new Sets(owner, variant,
                readIds(b), readIds(b), readIds(b), readIds(b), readIds(b));
        if (b.readableBytes() != 0) {
            throw new IllegalArgumentException("bad cth_sets");
        }
        return out;
    }

    public static Eye readEye(class_2540 b) {
        UUID owner = b.method_10790();
        int flag = b.readUnsignedByte();
        double x = b.readDouble();
        double y = b.readDouble();
        double z = b.readDouble();
        float vx = b.readFloat();
        float vy = b.readFloat();
        float vz = b.readFloat();
        int target = b.method_10816();
        int meter = b.readUnsignedByte();
        // Summing the coordinates rejects any NaN or infinite part, and also finite parts whose
        // sum overflows: x = 1e308 and y = 1e308 give infinity and are refused. Each velocity
        // component must stay within magnitude 2.
        if (flag > 3 || meter > 100 || !Double.isFinite(x + y + z) || !Float.isFinite(vx + vy + vz)
                || Math.abs(vx) > 2.0F || Math.abs(vy) > 2.0F || Math.abs(vz) > 2.0F
                || b.readableBytes() != 0) {
            throw new IllegalArgumentException("bad cth_eye");
        }
        return new Eye(owner, flag, x, y, z, vx, vy, vz, target, meter);
    }

    public static Event readEvent(class_2540 b) {
        int kind = b.readUnsignedByte();
        UUID owner = b.method_10790();
        int entity = b.method_10816();
        double x = b.readDouble();
        double y = b.readDouble();
        double z = b.readDouble();
        // Kind must be 1..3, so 0 is refused here, unlike op, flag and theme in the other readers.
        if (kind < 1 || kind > 3 || !Double.isFinite(x + y + z) || b.readableBytes() != 0) {
            throw new IllegalArgumentException("bad cth_event");
        }
        return new Event(kind, owner, entity, x, y, z);
    }

    private static int[] readIds(class_2540 b) {
        int n = b.method_10816();
        // The count is checked before the array is allocated, so a huge count throws instead of
        // allocating a large array.
        if (n < 0 || n > MAX_IDS) throw new IllegalArgumentException("too many ids");
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = b.method_10816();
        return a;
    }

    // — delivery —

    /** Players around a world position: everyone within range, plus the owner if in the same world. */
    public static Collection<class_3222> audience(class_3218 world, class_243 at, class_3222 owner) {
        // The LinkedHashSet keeps PlayerLookup's order and prevents the owner from appearing twice
        // when already within RANGE.
        LinkedHashSet<class_3222> out = new LinkedHashSet<>(PlayerLookup.around(world, at, RANGE));
        // An owner outside RANGE but in the same world, compared by reference, is still included;
        // a null owner or one in another world is skipped.
        if (owner != null && owner.method_37908() == world) out.add(owner);
        return out;
    }

    /** Guarded send: releases the buffer instead of leaking it when the player can't receive it
     * or sending fails. */
    public static void send(class_3222 player, class_2960 id, class_2540 buf) {
        // On a successful send the buffer is handed to ServerPlayNetworking.send and not released
        // here; every other path releases it, including an exception thrown by canSend or send.
        try {
            if (ServerPlayNetworking.canSend(player, id)) {
                ServerPlayNetworking.send(player, id, buf);
                sent++;
                return;
            }
            buf.release();
        } catch (RuntimeException ignored) {
            // A second failure during release, for example on a buffer already freed, is swallowed
            // so send never throws.
            try { buf.release(); } catch (RuntimeException ignored2) {}
        }
    }

    public static void sendAll(Collection<class_3222> to, class_2960 id, class_2540 buf) {
        // Each recipient gets a fresh copy because send consumes the buffer it is given; the
        // original is released afterwards, so callers must not reuse buf after sendAll, and an
        // empty collection only releases it.
        for (class_3222 p : to) send(p, id, PacketByteBufs.copy(buf));
        buf.release();
    }
}
