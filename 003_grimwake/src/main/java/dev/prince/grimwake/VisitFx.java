package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * The effect message Grimwake Visit sends to clients. One channel carries three phases: start,
 * arrive and break. Every field is bounded, and a frame outside those bounds is refused.
 */
public final class VisitFx {
    private VisitFx() {}

    public static final int START = 0;
    public static final int ARRIVE = 1;
    public static final int BREAK = 2;
    /**
     * Indexed by phase, so the order must stay START, ARRIVE, BREAK.
     */
    public static final String[] PHASES = { "start", "arrive", "break" };

    /** Flag bits carried in the flags byte. */
    public static final int F_THREAD = 1;
    /**
     * Each flag is its own bit so they combine in one byte; read accepts any bit pattern, so
     * unknown bits pass through.
     */
    public static final int F_FORCE = 2;
    public static final int F_FROM = 4;
    public static final int F_TO = 8;
    public static final int F_CALL = 16;

    /** Packet caps. */
    public static final int MAX_BYTES = 512;
    /**
     * 1200 ticks, one minute at the usual 20 ticks per second.
     */
    public static final int MAX_TICKS = 20 * 60;
    /**
     * write and read share these caps, so changing one on a single side breaks frames the other
     * side produces.
     */
    public static final int MAX_ORIGIN = 128;
    public static final int MAX_DIM = 64;

    /** Sends fan out over this radius. */
    public static final double RADIUS = 64.0;

    /**
     * One message. A START message must carry a length of at least one tick.
     */
    public record Msg(int phase, int rite, String origin, int ticks, int flags, int id1, int id2,
                      String dim1, String dim2,
                      double x1, double y1, double z1, double x2, double y2, double z2) {
        /** Tests one flag, so a check names the feature instead of sprinkling the mask around. */
        public boolean has(int flag) {
            return (flags & flag) != 0;
        }

        public class_243 p1() {
            return new class_243(x1, y1, z1);
        }

        public class_243 p2() {
            return new class_243(x2, y2, z2);
        }
    }

    /** Lays out the bytes. Ids are shifted up by one so that -1 is written as zero. */
    public static class_2540 write(Msg m) {
        // Field order here must match read exactly; the frame has no tags or lengths to resync on.
        class_2540 b = PacketByteBufs.create();
        // Only the low eight bits go out and read takes them unsigned, so a phase of -1 arrives as
        // 255 and is refused.
        b.writeByte(m.phase());
        b.method_10804(m.rite());
        // A null string is written as empty, so the reader sees "" rather than null.
        b.method_10788(m.origin() == null ? "" : m.origin(), MAX_ORIGIN);
        b.method_10804(m.ticks());
        b.writeByte(m.flags());
        // Worked: id -1 goes out as 0 and id 4 as 5; an id below -1 still comes back below -1 and
        // fails read.
        b.method_10804(m.id1() + 1);
        b.method_10804(m.id2() + 1);
        b.method_10788(m.dim1() == null ? "" : m.dim1(), MAX_DIM);
        b.method_10788(m.dim2() == null ? "" : m.dim2(), MAX_DIM);
        b.writeDouble(m.x1());
        b.writeDouble(m.y1());
        b.writeDouble(m.z1());
        b.writeDouble(m.x2());
        b.writeDouble(m.y2());
        b.writeDouble(m.z2());
        return b;
    }

    /**
     * Reads one, holding every field to a range a writer could produce. Anything outside those ranges,
     * or any trailing bytes, is treated as a malformed frame and refused whole.
     */
    public static Msg read(class_2540 b) {
        // Checked before parsing, so an oversized frame is refused without reading any field.
        if (b.readableBytes() > MAX_BYTES) {
            throw new IllegalArgumentException("visit fx too big");
        }
        // Unsigned, so 0 to 255; only the upper phase bound needs checking.
        int phase = b.readUnsignedByte();
        int rite = b.method_10816();
        String origin = b.method_10800(MAX_ORIGIN);
        int ticks = b.method_10816();
        int flags = b.readUnsignedByte();
        int id1 = b.method_10816() - 1;
        int id2 = b.method_10816() - 1;
        String dim1 = b.method_10800(MAX_DIM);
        String dim2 = b.method_10800(MAX_DIM);
        // Java evaluates arguments left to right, so the six doubles land in x1 to z2 in write
        // order.
        Msg m = new Msg(phase, rite, origin, ticks, flags, id1, id2, dim1, dim2,
                b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble());
        // isReadable is true when bytes remain after the last field, which is the trailing-bytes
        // case.
        if (b.isReadable() || phase > BREAK || rite < 0 || ticks < 0 || ticks > MAX_TICKS || id1 < -1 || id2 < -1
                || !finite(m.x1()) || !finite(m.y1()) || !finite(m.z1())
                || !finite(m.x2()) || !finite(m.y2()) || !finite(m.z2())) {
            throw new IllegalArgumentException("bad visit fx");
        }
        // ARRIVE and BREAK may carry zero ticks; only START needs a length.
        if (phase == START && ticks < 1) {
            throw new IllegalArgumentException("visit fx start without a length");
        }
        return m;
    }

    /** NaN and infinity would otherwise sail through every range check above. */
    private static boolean finite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    /** A log line describing one message. */
    public static String describe(Msg m) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the server locale; the min keeps
        // a phase above BREAK from indexing past PHASES.
        return String.format(Locale.ROOT,
                "%s rite %d origin '%s' ticks %d flags %d ids %d/%d dims %s/%s p1 %.2f %.2f %.2f p2 %.2f %.2f %.2f",
                PHASES[Math.min(m.phase(), BREAK)], m.rite(), m.origin(), m.ticks(), m.flags(),
                m.id1(), m.id2(), m.dim1(), m.dim2(), m.x1(), m.y1(), m.z1(), m.x2(), m.y2(), m.z2());
    }

    /** Who is near enough to this point to see it. */
    public static Collection<class_3222> around(class_3218 world, class_243 pos) {
        try {
            return PlayerLookup.around(world, pos, RADIUS);
        } catch (RuntimeException e) {
            // Sending is best-effort: no audience rather than a crash.
            return List.of();
        }
    }

    // Test introspection, so a test can assert what reached whom.
    private static volatile Msg last;
    private static volatile int lastRecipients;
    private static volatile int sent;
    private static volatile int skipped;

    public static Msg lastForTests() { return last; }
    public static int lastRecipientsForTests() { return lastRecipients; }
    public static int sentForTests() { return sent; }
    public static int skippedForTests() { return skipped; }

    /** Sends to every recipient that can receive the channel, and skips the rest. */
    public static int send(Collection<class_3222> to, Msg m) {
        // With effects off nothing is sent and the test counters stay as they were.
        if (!Visit.CONFIG.effects) return 0;
        // Drops duplicates while keeping first-seen order, so a player listed twice gets one
        // packet.
        Set<class_3222> unique = new LinkedHashSet<>(to);
        int n = 0;
        for (class_3222 p : new ArrayList<>(unique)) {
            try {
                if (!ServerPlayNetworking.canSend(p, Visit.FX)) {
                    skipped++;
                    continue;
                }
                // Each recipient gets its own freshly written buffer.
                ServerPlayNetworking.send(p, Visit.FX, write(m));
                n++;
            } catch (RuntimeException e) {
                // A failed send counts as skipped.
                skipped++;
            }
        }
        // Recorded even when nobody received it, so lastRecipients can be 0.
        last = m;
        lastRecipients = n;
        sent += n;
        return n;
    }

    /** The everyone-near audience, topped up with players who must see it wherever they are. */
    public static Set<class_3222> audience(class_3218 world, class_243 pos, class_3222... always) {
        // Nearby players come first; null extras are skipped, and a player already nearby is not
        // added twice.
        Set<class_3222> set = new LinkedHashSet<>(around(world, pos));
        for (class_3222 p : always) {
            if (p != null) set.add(p);
        }
        return set;
    }
}
