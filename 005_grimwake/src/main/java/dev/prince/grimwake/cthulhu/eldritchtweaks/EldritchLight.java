package dev.prince.grimwake.cthulhu.eldritchtweaks;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_18;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * ELDRITCH LIGHT. Setting per player: on, off, or black light.
 *
 * <p>The mode is stored with the world and sent to every client as a table of all online players,
 * together with each player's board theme, whenever it changes.
 */
public final class EldritchLight implements ModInitializer {

    /**
     * These values are also the NAMES indices and the bytes stored and sent. cycle relies on this
     * order.
     */
    public static final int ON = 0, OFF = 1, BLACK = 2;
    public static final String[] NAMES = {"on", "off", "black"};

    // Channel for the per-player table of light mode and board theme.
    public static final class_2960 SYNC = new class_2960("grimwake_reborn", "eldritch_light");

    public static long packets;
    public static long changes;

    /** The persisted answer, per player. Absence means ON, so only non-default players are written. */
    static final class Store extends class_18 {
        /**
         * Holds only OFF or BLACK, since set removes a player going back to ON.
         */
        final Map<UUID, Integer> by = new HashMap<>();

        public class_2487 method_75(class_2487 nbt) {
            class_2487 c = new class_2487();
            for (Map.Entry<UUID, Integer> e : by.entrySet())
                if (e.getValue() != ON) c.method_10567(e.getKey().toString(), (byte) e.getValue().intValue());
            nbt.method_10566("Light", c);
            return nbt;
        }

        static Store read(class_2487 nbt) {
            Store s = new Store();
            class_2487 c = nbt.method_10562("Light");
            // A key that is not a UUID makes UUID.fromString throw, and that entry is dropped.
            for (String k : c.method_10541()) {
                try {
                    int v = c.method_10571(k);
                    // Only 1 and 2 are kept. Any other value is dropped and reads back as ON.
                    if (v > ON && v <= BLACK) s.by.put(UUID.fromString(k), v);
                } catch (IllegalArgumentException ignored) {}
            }
            return s;
        }
    }

    /**
     * Every read and write in this class goes through this one named store.
     */
    private static Store store(MinecraftServer s) {
        return s.method_30002().method_17983()
                .method_17924(Store::read, Store::new, "grimwake_cth_eldritch_light");
    }

    /** A null server or player reads as ON. */
    public static int modeOf(MinecraftServer server, UUID player) {
        // A null server or player reads as ON without touching storage.
        if (server == null || player == null) return ON;
        Integer v = store(server).by.get(player);
        return v == null ? ON : v;
    }

    /**
     * Clamped so a bad mode cannot index past NAMES: -1 gives "on", 7 gives "black".
     */
    public static String nameOf(int mode) { return NAMES[Math.max(0, Math.min(NAMES.length - 1, mode))]; }

    /** The word the chat uses for a mode. */
    public static String wordOf(int mode) {
        // Unlike nameOf, an out-of-range mode reads as "ON" here, even 7.
        return mode == OFF ? "OFF" : mode == BLACK ? "BLACK LIGHT" : "ON";
    }

    public static void set(MinecraftServer server, UUID player, int mode) {
        if (server == null || player == null) return;
        // Clamped into range: 5 becomes BLACK, -3 becomes ON.
        mode = Math.max(ON, Math.min(BLACK, mode));
        Store st = store(server);
        if (mode == ON) st.by.remove(player); else st.by.put(player, mode);
        st.method_80();
        ++changes;
        // Forced, so choosing the mode already in force still re-sends the table.
        push(server, true);
    }

    /** Step ON -> OFF -> BLACK -> ON. Returns the new mode. */
    public static int cycle(MinecraftServer server, UUID player) {
        // Wraps BLACK (2) to ON (0), since (2 + 1) % 3 = 0.
        int next = (modeOf(server, player) + 1) % 3;
        set(server, player, next);
        return next;
    }

    /**
     * The theme this player has chosen for their board, clamped to the theme count. Players
     * without the origin, and any failure, give theme 1.
     */
    public static int themeOf(class_3222 player) {
        try {
            if (!CthulhuOrigin.active(player)) return 1;
            int t = CthulhuMenu.theme(player);
            // With NUM_THEMES 4, a theme of 9 gives 3 and -2 gives 0.
            return Math.max(0, Math.min(CthulhuMenu.NUM_THEMES - 1, t));
        } catch (RuntimeException | LinkageError e) {
            return 1;
        }
    }

    /** What the player is told when they choose. */
    public static String line(int mode) {
        return switch (mode) {
            case OFF -> "ELDRITCH LIGHT OFF \u00b7 your spirits, followers, fauna and the Eye keep "
                    + "their own glow but cast no light round them";
            case BLACK -> "BLACK LIGHT \u00b7 the dark gathers round your forms and their glow "
                    + "burns ultraviolet";
            default -> "ELDRITCH LIGHT ON \u00b7 your spirits, followers, fauna and the Eye light the "
                    + "world round them";
        };
    }

    /**
     * Signature of the last table sent. It is static and reset when the server stops.
     */
    private static String sent = "";

    /** [count], then [uuid][entity id][mode][theme] per online player. */
    private static class_2540 table(MinecraftServer server) {
        List<class_3222> list = server.method_3760().method_14571();
        class_2540 buf = PacketByteBufs.create();
        // The count comes first so a reader knows how many rows follow. Readers must use this same
        // field order.
        buf.method_10804(list.size());
        for (class_3222 p : list) {
            buf.method_10797(p.method_5667());
            buf.method_10804(p.method_5628());
            buf.writeByte(modeOf(server, p.method_5667()));
            buf.writeByte(themeOf(p));
        }
        return buf;
    }

    /**
     * Carries the same fields as the table, so any change to the table changes this string. Two
     * players give "a:5:0:1;b:9:2:0;".
     */
    private static String signature(MinecraftServer server) {
        StringBuilder b = new StringBuilder();
        for (class_3222 p : server.method_3760().method_14571())
            b.append(p.method_5667()).append(':').append(p.method_5628()).append(':')
                    .append(modeOf(server, p.method_5667())).append(':').append(themeOf(p)).append(';');
        return b.toString();
    }

    public static void push(MinecraftServer server, boolean force) {
        if (server == null) return;
        String sig = signature(server);
        // Unforced pushes stop here when nothing changed since the last send.
        if (!force && sig.equals(sent)) return;
        sent = sig;
        // Every viewer gets the whole table, rebuilt for each one.
        for (class_3222 viewer : server.method_3760().method_14571()) send(viewer, server);
    }

    private static void send(class_3222 viewer, MinecraftServer server) {
        // Clients without the channel are skipped and not counted.
        if (!ServerPlayNetworking.canSend(viewer, SYNC)) return;
        ServerPlayNetworking.send(viewer, SYNC, table(server));
        ++packets;
    }

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((d, r, env) -> register(d));

        // Deferred with execute so the push runs as a later server task, not inside the join
        // callback.
        ServerPlayConnectionEvents.JOIN.register((h, sender, server) ->
                server.execute(() -> push(server, true)));

        // The disconnector leaves the table, so the others receive the table without them.
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.DISCONNECT.register(
                (h, server) -> server.execute(() -> push(server, true)));

        // A theme change on the board has no event, so the table is checked once a second and
        // sent only when it changed.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // Runs every 20 ticks, on ticks where the count mod 20 is 13, and never with nobody
            // online.
            if (s.method_3780() % 20 == 13 && !s.method_3760().method_14571().isEmpty())
                push(s, false);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> sent = ""); // a rejoin must hear again
    }

    /**
     * Allowed when method_9259(2) passes, or when the source is a class_3222 with the origin
     * active.
     */
    private static boolean mine(class_2168 s) {
        return s.method_9259(2)
                || (s.method_9228() instanceof class_3222 p && CthulhuOrigin.active(p));
    }

    private static LiteralArgumentBuilder<class_2168> tree() {
        return class_2170.<class_2168>method_9247("light")
                .executes(c -> show(c.getSource()))
                .then(class_2170.<class_2168>method_9247("on")
                        .executes(c -> choose(c.getSource(), ON)))
                .then(class_2170.<class_2168>method_9247("off")
                        .executes(c -> choose(c.getSource(), OFF)))
                .then(class_2170.<class_2168>method_9247("black")
                        .executes(c -> choose(c.getSource(), BLACK)));
    }

    static void register(CommandDispatcher<class_2168> d) {
        // /eldritch light and /cthulhu light are the same command.
        d.register(class_2170.<class_2168>method_9247("eldritch").requires(EldritchLight::mine)
                .then(tree()));
        // Both roots share the same requirement and the same subtree.
        d.register(class_2170.<class_2168>method_9247("cthulhu").requires(EldritchLight::mine)
                .then(tree()));
    }

    private static int show(class_2168 src) {
        class_3222 p = src.method_44023();
        // A non-player source gets an error and the command returns 0.
        if (p == null) { src.method_9213(class_2561.method_43470("Only a player has an Eldritch light.")); return 0; }
        int m = modeOf(src.method_9211(), p.method_5667());
        src.method_9226(() -> class_2561.method_43470("Your Eldritch light is " + wordOf(m)
                + ". Choose with /eldritch light on | off | black, or the LIGHT chip on your board"
                + " (under THEME)."), false);
        return 1;
    }

    private static int choose(class_2168 src, int mode) {
        class_3222 p = src.method_44023();
        if (p == null) { src.method_9213(class_2561.method_43470("Only a player has an Eldritch light.")); return 0; }
        set(src.method_9211(), p.method_5667(), mode);
        // mode is always ON, OFF or BLACK here, as the command tree supplies it.
        src.method_9226(() -> class_2561.method_43470(line(mode) + "."), false);
        return 1;
    }

    // ---- tests ----

    /** A seam for the tests: persistence and the wire, without a player to command. */
    public static void setForTests(MinecraftServer server, UUID player, int mode) { set(server, player, mode); }

    public static boolean roundTripForTests(MinecraftServer server, UUID player) {
        Store st = store(server);
        // True only when the live mode equals what a save followed by a read of the store gives
        // back.
        return modeOf(server, player) == Store.read(st.method_75(new class_2487()))
                .by.getOrDefault(player, ON);
    }

    /**
     * One element per player entry. split drops the trailing empty piece after the last ';'.
     */
    public static List<String> sentForTests() { return new ArrayList<>(List.of(sent.split(";"))); }
}
