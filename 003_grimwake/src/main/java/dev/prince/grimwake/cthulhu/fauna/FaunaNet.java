/*
 * Encodes and decodes the fauna set sent from server to clients on FAUNA. write emits fadeTotal
 * and the count with method_10804, then for each entry its id, one flag byte and fadeLeft. read
 * reverses this and throws IllegalArgumentException on any out-of-range field or leftover byte.
 * sendAll encodes once and gives each player a copy. send releases any buffer it does not hand
 * off.
 */
package dev.prince.grimwake.cthulhu.fauna;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * The cth3_fauna message: a complete set of domain creatures for the client to show. Reading is
 * strict and rejects any malformed packet.
 */
public final class FaunaNet {
    private FaunaNet() {
    }

    /**
     * Both the receiver and the senders must use this same id, grimwake_reborn:cth3_fauna.
     */
    public static final class_2960 FAUNA = new class_2960("grimwake_reborn", "cth3_fauna");
    /**
     * write truncates to this many entries, and read rejects any larger count.
     */
    public static final int MAX = 128;
    /**
     * Counts only sends that went through canSend and send without throwing.
     */
    private static int sent;

    public static int sentForTests() {
        return sent;
    }

    /** One creature: entity id, kind flags, theme (0..4), variant (0..2), fade ticks left (0..200). */
    public record Entry(int id, boolean piranha, boolean large, int theme, int variant, int fadeLeft) {
    }

    /** The complete set: fade length in ticks (1..200 on read) and the creatures. */
    public record Msg(int fadeTotal, List<Entry> entries) {
    }

    public static class_2540 write(Msg msg) {
        class_2540 buf = PacketByteBufs.create();
        // fadeTotal is not clamped here; read rejects anything outside 1..200, so callers must
        // keep it in that range.
        buf.method_10804(msg.fadeTotal());
        // For example, 150 entries result in 128 being written and the last 22 dropped.
        int n = Math.min(MAX, msg.entries().size());
        buf.method_10804(n);
        for (int i = 0; i < n; i++) {
            Entry e = msg.entries().get(i);
            // Flag example: piranha true, large false, theme 3, variant 2 gives 1 | (3<<2) |
            // (2<<5) = 1 + 12 + 64 = 77. Theme and variant are clamped first, so out-of-range
            // values are sent as the nearest bound.
            buf.method_10804(e.id());
            // bit 0 piranha, bit 1 large, bits 2-4 theme, bits 5-6 variant
            buf.writeByte((e.piranha() ? 1 : 0) | (e.large() ? 2 : 0)
                    | (Math.max(0, Math.min(4, e.theme())) << 2)
                    | (Math.max(0, Math.min(2, e.variant())) << 5));
            buf.method_10804(Math.max(0, Math.min(200, e.fadeLeft())));
        }
        return buf;
    }

    public static Msg read(class_2540 buf) {
        int total = buf.method_10816();
        int n = buf.method_10816();
        // The header is checked before allocating, so the list capacity never exceeds MAX.
        if (total < 1 || total > 200 || n < 0 || n > MAX) {
            throw new IllegalArgumentException("bad cth3_fauna");
        }
        List<Entry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int id = buf.method_10816();
            int flags = buf.readUnsignedByte();
            int left = buf.method_10816();
            // Three theme bits and two variant bits can hold 0..7 and 0..3, so the check below
            // narrows them to the ranges write produces; 77 decodes to theme 3 and variant 2.
            int theme = (flags >> 2) & 0x7;
            int variant = (flags >> 5) & 0x3;
            if (theme > 4 || variant > 2 || left < 0 || left > 200 || (flags & 0x80) != 0) {
                throw new IllegalArgumentException("bad cth3_fauna entry");
            }
            list.add(new Entry(id, (flags & 1) != 0, (flags & 2) != 0, theme, variant, left));
        }
        // Any bytes left after the last entry mark the packet as malformed.
        if (buf.readableBytes() != 0) {
            throw new IllegalArgumentException("bad cth3_fauna");
        }
        return new Msg(total, list);
    }

    public static void send(class_3222 p, class_2540 buf) {
        try {
            if (ServerPlayNetworking.canSend(p, FAUNA)) {
                ServerPlayNetworking.send(p, FAUNA, buf);
                sent++;
            } else {
                // The buffer was not handed off, so it is released here.
                buf.release();
            }
        } catch (RuntimeException e) {
            try {
                buf.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public static void sendAll(Collection<class_3222> to, Msg msg) {
        // With no recipients, nothing is encoded or allocated.
        if (to.isEmpty()) return;
        class_2540 buf = write(msg);
        // Each player gets its own copy because send either hands its buffer off or releases it;
        // the original is only read from, then released after the loop.
        for (class_3222 p : to) send(p, PacketByteBufs.copy(buf));
        buf.release();
    }
}
