/*
 * Defines the packet ids and the byte layout for three messages: accessory snapshots, accessory
 * events and model effects. Each record has a write method and a matching read method, and each
 * read must take fields in the same order its write puts them. The writers check nothing. The
 * readers bound the total size, check every field's range, reject trailing bytes and throw
 * IllegalArgumentException on any failure. The describe methods turn the same records into text
 * for log lines.
 */
package dev.prince.grimwake.geo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * Packet ids and the wire format for accessory snapshots, accessory events and
 * model effects, strict about bounds on read.
 */
public final class GeoNet {

    private GeoNet() {}

    public static final class_2960 ACCESSORIES = GeoModels.id("accessories");
    public static final class_2960 ACCESSORY_EVENT = GeoModels.id("accessory_event");
    public static final class_2960 MODEL_FX = GeoModels.id("model_fx");

    /** The largest snapshot or model fx packet accepted. */
    public static final int MAX_BYTES = 1024;
    /**
     * The reader enforces this cap. The writer sends the count as one byte whatever its size.
     */
    public static final int MAX_WORN = 8;
    public static final int MAX_ANIM = 32;
    /**
     * 20 * 60 is 1200 ticks, which is one minute at the game's 20 ticks per second.
     */
    public static final int MAX_FX_TICKS = 20 * 60;

    // ---- event kinds ----

    public static final int ATTACK = 0;
    /**
     * These numbers are indices into EVENTS, so their order must match that array's order.
     */
    public static final int HIT = 1;
    public static final int HUNT = 2;
    public static final String[] EVENTS = {"attack", "hit", "hunt"};

    public record Worn(class_2960 id, int variant, int color, int flags) {}

    public record Snapshot(int entityId, UUID owner, List<Worn> worn) {}

    /** A one-off accessory event, an index into EVENTS. */
    public record Event(int entityId, int event, int seed) {}

    public static class_2540 write(Snapshot snapshot) {
        var buf = PacketByteBufs.create();
        buf.method_10804(snapshot.entityId());
        buf.method_10797(snapshot.owner());
        // Only the low 8 bits are written, and the reader reads them back as unsigned.
        buf.writeByte(snapshot.worn().size());
        for (Worn w : snapshot.worn()) {
            buf.method_10812(w.id());
            // Variant and flags are each cut to one byte and read back as 0 to 255, which leaves
            // room for FLAG_HIDDEN at 128.
            buf.writeByte(w.variant());
            buf.writeInt(w.color());
            buf.writeByte(w.flags());
        }
        return buf;
    }

    public static Snapshot readSnapshot(class_2540 buf) {
        // The size is checked before any parsing, so an oversized buffer is rejected without being
        // read.
        if (buf.readableBytes() > MAX_BYTES) throw new IllegalArgumentException("accessory snapshot too big");
        int id = buf.method_10816();
        UUID owner = buf.method_10790();
        int n = buf.readUnsignedByte();
        // n comes from an unsigned byte and cannot be negative. It is checked before the list is
        // sized, so the capacity never exceeds MAX_WORN.
        if (id < 0 || n > MAX_WORN) throw new IllegalArgumentException("bad accessory snapshot");
        ArrayList<Worn> worn = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Worn w = new Worn(buf.method_10810(), buf.readUnsignedByte(), buf.readInt(), buf.readUnsignedByte());
            // Duplicate ids are rejected. With n at most 8, this takes at most 28 comparisons.
            for (Worn existing : worn) if (existing.id().equals(w.id()))
                throw new IllegalArgumentException("accessory twice");
            worn.add(w);
        }
        if (buf.isReadable()) throw new IllegalArgumentException("accessory snapshot has trailing bytes");
        // The returned list cannot be modified.
        return new Snapshot(id, owner, List.copyOf(worn));
    }

    public static class_2540 write(Event event) {
        var buf = PacketByteBufs.create();
        buf.method_10804(event.entityId());
        buf.writeByte(event.event());
        buf.method_10804(event.seed());
        return buf;
    }

    public static Event readEvent(class_2540 buf) {
        // Two method_10804 varints plus one byte need at most 11 bytes, so 16 leaves room.
        if (buf.readableBytes() > 16) throw new IllegalArgumentException("accessory event too big");
        // The event is read unsigned and so is never negative; only its upper bound against EVENTS
        // needs checking.
        Event e = new Event(buf.method_10816(), buf.readUnsignedByte(), buf.method_10816());
        if (e.entityId() < 0 || e.event() >= EVENTS.length || buf.isReadable())
            throw new IllegalArgumentException("bad accessory event");
        return e;
    }

    /** A one-shot animated model in the world; follow is an entity id, or -1 for none. */
    public record ModelFx(class_2960 asset, double x, double y, double z, float yaw, float pitch,
                          float scale, String animation, int ticks, int follow, int seed) {}

    public static class_2540 write(ModelFx fx) {
        var buf = PacketByteBufs.create();
        buf.method_10812(fx.asset());
        buf.writeDouble(fx.x());
        buf.writeDouble(fx.y());
        buf.writeDouble(fx.z());
        buf.writeFloat(fx.yaw());
        buf.writeFloat(fx.pitch());
        buf.writeFloat(fx.scale());
        // The string is limited to MAX_ANIM characters, the same limit readModelFx passes to
        // method_10800.
        buf.method_10788(fx.animation(), MAX_ANIM);
        buf.method_10804(fx.ticks());
        buf.method_10804(fx.follow() + 1); // shifted so -1 (no follow) fits a varint as 0
        buf.writeInt(fx.seed());
        return buf;
    }

    public static ModelFx readModelFx(class_2540 buf) {
        if (buf.readableBytes() > MAX_BYTES) throw new IllegalArgumentException("model fx too big");
        ModelFx f = new ModelFx(buf.method_10810(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.method_10800(MAX_ANIM),
            buf.method_10816(), buf.method_10816() - 1, buf.readInt());
        // The scale tests are negated comparisons, so a NaN scale fails both and is rejected as
        // well.
        if (buf.isReadable() || !validAnimation(f.animation()) || f.ticks() < 1 || f.ticks() > MAX_FX_TICKS
                || !(f.scale() >= 0.05f) || !(f.scale() <= 16f) || f.follow() < -1
                || !Double.isFinite(f.x()) || !Double.isFinite(f.y()) || !Double.isFinite(f.z())
                || !Float.isFinite(f.yaw()) || !Float.isFinite(f.pitch()))
            throw new IllegalArgumentException("bad model fx");
        return f;
    }

    /**
     * An animation name of lowercase letters, digits, '_', '.' and '-', at most
     * MAX_ANIM characters.
     */
    public static boolean validAnimation(String s) {
        // "idle" and "turn_notch" pass, while "Idle", "" and names with spaces fail.
        return s != null && !s.isEmpty() && s.length() <= MAX_ANIM && s.matches("[a-z0-9_.\\-]+");
    }

    /** For log lines. */
    public static String describe(Snapshot snapshot) {
        var text = new StringBuilder("entity ").append(snapshot.entityId()).append(" owner ")
            .append(snapshot.owner()).append(" worn [");
        for (int i = 0; i < snapshot.worn().size(); i++) {
            Worn w = snapshot.worn().get(i);
            if (i > 0) text.append(", ");
            text.append(w.id()).append(" variant ").append(w.variant())
                .append(" colour ").append(String.format("#%06X", w.color() & 0xFFFFFF))
                .append(" flags ").append(w.flags());
        }
        return text.append(']').toString();
    }

    public static String describe(Event event) {
        // An event index at or above the length of EVENTS prints as "?", so an event that has not
        // been checked can still be logged.
        return "entity " + event.entityId() + " " + (event.event() < EVENTS.length ? EVENTS[event.event()] : "?")
            + " seed " + event.seed();
    }

    public static String describe(ModelFx fx) {
        // Locale.ROOT makes the numbers print with '.' as the decimal mark whatever the default
        // locale is.
        return String.format(Locale.ROOT,
            "%s '%s' at %.2f %.2f %.2f yaw %.0f pitch %.0f scale %.2f for %d ticks%s",
            fx.asset(), fx.animation(), fx.x(), fx.y(), fx.z(), fx.yaw(), fx.pitch(), fx.scale(),
            fx.ticks(), fx.follow() >= 0 ? " following " + fx.follow() : "");
    }
}
