package dev.prince.grimwake.cthulhu;

import dev.prince.grimwake.cthulhu.abilities.CthPiranhas;
import dev.prince.grimwake.worldmenu.WorldMenu;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * The six status bars beside the Cthulhu menu: ABYSS, TIDE, MOON, PETS, DOMAIN and CHARM, all
 * read off the player's Cthulhu record. Live state goes to the client over the cth_bars channel;
 * the titles and values are also written as menu labels.
 */
public final class CthulhuMenuBars {
    private CthulhuMenuBars() {
    }

    /**
     * write() and read() must keep the same field order for this channel.
     */
    public static final class_2960 BARS = new class_2960("grimwake_reborn", "cth_bars");

    public static final String[]  NAMES = {"ABYSS", "TIDE", "MOON", "PETS", "DOMAIN", "CHARM"};

    // The x position of each of the six columns; Y0 is the span centre.
    public static final double[]  X  = {-2.35, -2.63, -2.91, 2.35, 2.63, 2.91};
    public static final double      Y0 = -0.75;
    // The span height.
    public static final double H = 1.7;

    // Label heights: titles above, values below.
    public static double titleY() {
        return 1.15;
    }
    public static double valueY() {
        return -0.95;
    }

    // Config gate: cthMenuBars in config/grimwake_reborn/cthulhu.properties, reloaded whenever
    // the file's modification time changes.
    private static boolean enabled = false;
    /**
     * Starting at -1 forces the first call to read the config. A missing file gives 0, which still
     * differs from -1.
     */
    private static long stamp = -1L;

    public static boolean enabled() {
        try {
            var path = FabricLoader.getInstance()
                .getConfigDir().resolve("grimwake_reborn").resolve("cthulhu.properties");
            // With no file the properties stay empty. The default "false" then leaves the bars
            // disabled.
            long modified = Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() : 0L;
            if (modified != stamp) {
                // The stamp is taken before loading. If a read fails, it is not retried until the
                // file's modification time changes again.
                stamp = modified;
                var props = new Properties();
                if (modified != 0L)
                    try (var in = Files.newInputStream(path)) {
                        props.load(in);
                    }
                // Any value other than "false" enables the bars: "yes" does, "FALSE" does not.
                enabled = !"false".equalsIgnoreCase(props.getProperty("cthMenuBars", "false").trim());
            }
        } catch (IOException | RuntimeException ignored) {
            // keep last value
        }
        return enabled;
    }

    /** Sets the gate for tests. */
    public static void setForTests(boolean on) {
        enabled();
        enabled = on;
    }

    /** One frame of live state. op 0 = close, op 1 = show. */
    public record Frame(int op, class_2960 dim, double x, double y, double z, float yaw, int theme,
                        int abyss32, int brine32, long moonReady, int moonTotal, boolean moonUp,
                        int pets, long petsEnd) {
        static Frame close() {
            return new Frame(0, new class_2960("minecraft", "overworld"), 0, 0, 0, 0f, 0, 0, 0, 0L, 0, false, 0, 0L);
        }
    }

    /** A fresh buffer with {@code f} written into it; the sender releases it. */
    public static class_2540 write(Frame f) {
        var buf = PacketByteBufs.create();
        // theme, abyss32, brine32 and pets each go out as one byte, so they must stay in 0..255.
        // read() enforces tighter bounds.
        buf.writeByte(f.op());
        buf.method_10812(f.dim());
        buf.writeDouble(f.x());
        buf.writeDouble(f.y());
        buf.writeDouble(f.z());
        buf.writeFloat(f.yaw());
        buf.writeByte(f.theme());
        buf.writeByte(f.abyss32());
        buf.writeByte(f.brine32());
        buf.writeLong(f.moonReady());
        buf.method_10804(f.moonTotal());
        buf.writeBoolean(f.moonUp());
        buf.writeByte(f.pets());
        buf.writeLong(f.petsEnd());
        return buf;
    }

    public static Frame read(class_2540 buf) {
        // The fields are read back in exactly the order write() emits them. Any leftover bytes are
        // rejected below.
        int op = buf.readUnsignedByte();
        var dim = buf.method_10810();
        double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
        float yaw = buf.readFloat();
        int theme = buf.readUnsignedByte(), abyss32 = buf.readUnsignedByte(), brine32 = buf.readUnsignedByte();
        long moonReady = buf.readLong();
        int moonTotal = buf.method_10816();
        boolean up = buf.readBoolean();
        int pets = buf.readUnsignedByte();
        long petsEnd = buf.readLong();
        // Reject anything out of range or with trailing bytes
        if (op > 1 || !Double.isFinite(x + y + z) || !Float.isFinite(yaw) || theme >= CthulhuMenu.NUM_THEMES || abyss32 > 32 || brine32 > 32 || moonTotal < 0 || moonTotal > 1_000_000 || pets > 16 || buf.readableBytes() != 0)
            throw new IllegalArgumentException("bad cth_bars");
        return new Frame(op, dim, x, y, z, yaw, theme, abyss32, brine32, moonReady, moonTotal, up, pets, petsEnd);
    }

    private static final class Sent {
        long hash;
        int tick;
        boolean shown;
        float yaw;
    }

    /**
     * Entries leave this map only through close(). update() creates an entry when none exists.
     */
    private static final Map<UUID, Sent> SENT = new HashMap<>();

    /** Starts tracking the player with the yaw the menu was opened at. */
    public static void open(class_3222 player, float menuYaw) {
        var sent = new Sent();
        sent.yaw = menuYaw;
        SENT.put(player.method_5667(), sent);
    }

    public static void close(class_3222 player) {
        var sent = SENT.remove(player.method_5667());
        // A close frame goes out only if the bars were actually shown.
        if (sent != null && sent.shown) send(player, Frame.close());
    }

    /**
     * One tick for one player: sends a frame when the state changed or 100 ticks have passed,
     * and closes the bars when not on the main page or when disabled.
     */
    public static void update(class_3222 player, WorldMenu menu, boolean main) {
        // A player tracked without open() gets yaw 0.
        var sent = SENT.computeIfAbsent(player.method_5667(), u -> new Sent());
        if (!main || !enabled()) {
            if (sent.shown) {
                send(player, Frame.close());
                // Clearing shown makes the next visible frame send at once.
                sent.shown = false;
                sent.hash = 0L;
            }
            return;
        }
        var server = player.method_5682();
        long gt = server.method_30002().method_8510();
        var rec = CthulhuStore.get(server).p(player);
        var dome = CthulhuDomains.of(player);
        // ABYSS 0..800 maps onto 32 steps, so 400 gives 16. The result is clamped to the 0..32
        // that read() accepts.
        int abyss32 = Math.max(0, Math.min(32, Math.round(rec.abyss * 32f / 800f)));
        // Permille 0..1000 maps onto 32 steps, so 500 gives 16.
        int brine32 = Math.max(0, Math.min(32, Math.round(CthulhuBrine.permille(rec) * 32f / 1000f)));
        long moonLeft = Math.max(0, rec.moonReady - gt);
        // The total is at least 3000 ticks, even when the moon is ready, and never more than
        // read()'s limit of 1,000,000.
        int moonTotal = Math.max(3000, (int) Math.min(1_000_000L, moonLeft));
        var pets = CthPiranhas.of(player.method_5667());
        int petLeft = 0;
        for (var p : pets)
            petLeft = Math.max(petLeft, p.lifeLeft());
        var a = menu.anchor();
        var f = new Frame(1, player.method_37908().method_27983().method_29177(),
            a.field_1352, a.field_1351, a.field_1350, sent.yaw, CthulhuMenu.theme(player),
            abyss32, brine32, rec.moonReady, moonTotal, dome != null,
            Math.min(16, pets.size()), pets.isEmpty() ? 0L : gt + petLeft);
        // petsEnd is hashed in whole seconds, so sub-second drift does not trigger a resend. Yaw
        // is left out because it is fixed when the menu opens.
        long hash = Objects.hash(f.theme(), f.abyss32(), f.brine32(), f.moonReady(), f.moonUp(),
            f.pets(), f.petsEnd() / 20, f.x(), f.y(), f.z());
        int tick = server.method_3780();
        // An unchanged frame is still resent every 100 ticks.
        if (sent.shown && hash == sent.hash && tick - sent.tick < 100) return;
        sent.hash = hash;
        sent.tick = tick;
        sent.shown = true;
        send(player, f);
    }

    private static void send(class_3222 player, Frame f) {
        var buf = write(f);
        try {
            // When the client cannot take this channel, the buffer is freed here because nothing
            // else will free it.
            if (ServerPlayNetworking.canSend(player, BARS))
                ServerPlayNetworking.send(player, BARS, buf);
            else
                buf.release();
        } catch (RuntimeException ignored) {
            // The buffer may already have been freed by the failed send, so a second release
            // failure is swallowed.
            try {
                buf.release();
            } catch (RuntimeException alreadyFreed) {
            }
        }
    }

    /** Writes the six title and value labels into the menu; does nothing while disabled. */
    public static void texts(WorldMenu menu, class_3222 player, int titleColor, int valueColor, int dimColor) {
        if (!enabled()) return;
        var server = player.method_5682();
        long gt = server.method_30002().method_8510();
        var rec = CthulhuStore.get(server).p(player);
        var dome = CthulhuDomains.of(player);
        var pets = CthPiranhas.of(player.method_5667());
        int petLeft = 0;
        for (var p : pets) petLeft = Math.max(petLeft, p.lifeLeft());
        // The order must match NAMES. MOON shows UP while a domain is up. CHARM shows meter as a
        // percentage, so 0.456 gives 46 %.
        String[] value = {
            rec.abyss + " / 800",
            CthulhuBrine.stateOf(player, rec) == 2 ? "PARCHED"
                : CthulhuBrine.stateOf(player, rec) == 1 ? "RISING" : "DRAINING",
            dome != null ? "UP" : rec.moonReady > gt ? clock(rec.moonReady - gt) : "READY",
            pets.isEmpty() ? "0" : pets.size() + " \u00b7 " + clock(petLeft),
            dome != null ? clock(dome.remaining()) : "-",
            dome != null ? Math.round(dome.meter * 100.0) + " %" : "0 %"};
        for (int i = 0; i < 6; i++) {
            menu.text("bar-t-" + i, class_2561.method_43470(NAMES[i]).method_27694(s -> s.method_36139(titleColor)),
                X[i], titleY(), -0.03, 0.1f).lineWidth(140).background(0);
            // A ready moon shows in the title colour, an idle domain is dimmed
            int vc = i == 2 && value[i].equals("READY") ? titleColor
                : i == 4 && dome == null ? dimColor : valueColor;
            menu.text("bar-v-" + i, class_2561.method_43470(value[i]).method_27694(s -> s.method_36139(vc)),
                X[i], valueY(), -0.03, 0.1f).lineWidth(140).background(0);
        }
    }

    private static String clock(long ticks) {
        // Both units round up: 1201 ticks gives 2m, 21 gives 2s, and 0 gives 0s.
        return ticks >= 1200L ? (ticks + 1199L) / 1200L + "m" : (ticks + 19L) / 20L + "s";
    }
}
