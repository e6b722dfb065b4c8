/*
 * Keeps each player's night disguise as a two-bit mask: bit 1 for their own body and bit 2 for
 * their own head, where 0 means the Headsman body and the pumpkin head. The map lives in a
 * persistent store looked up under a fixed id. Commands under /grimwake hollow look and the toggle
 * methods both change the mask through one setter. After a real change, that setter calls
 * method_80 on the store and sends every player in the same world who can receive the
 * night-visuals channel a packet built for that viewer.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_18;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2561;
import net.minecraft.class_26;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Night disguise choice. The body and head toggle independently and are
 * stored as one bit mask per player.
 */
public final class HollowHarvestLook {
    public static final int TOGGLE_BODY = 310;
    public static final int TOGGLE_HEAD = 311;
    /**
     * The two bits combine, so 3 means both own body and own head.
     */
    public static final int OWN_BODY = 1;
    public static final int OWN_HEAD = 2;

    private static final String ID = "grimwake_hollow_look";
    /**
     * Stops the command from being registered twice.
     */
    private static boolean initialized;

    private HollowHarvestLook() {
    }

    private static final class Store extends class_18 {
        final Map<UUID, Integer> looks = new HashMap<>();

        @Override
        public class_2487 method_75(class_2487 nbt) {
            // Zero masks are not written, so a player with the default look leaves no entry in the
            // saved tag.
            for (Map.Entry<UUID, Integer> e : looks.entrySet())
                if (e.getValue() != 0) nbt.method_10569(e.getKey().toString(), e.getValue());
            return nbt;
        }

        static Store read(class_2487 nbt) {
            Store store = new Store();
            // Keys that are not valid UUIDs are skipped, and each value is cut to its low two
            // bits, so a stored 7 reads back as 3.
            for (String key : nbt.method_10541()) try {
                store.looks.put(UUID.fromString(key), nbt.method_10550(key) & 3);
            } catch (IllegalArgumentException ignored) {
            }
            return store;
        }
    }

    private static Store store(MinecraftServer server) {
        // Looks the store up under ID, decoding it with Store::read if it exists or creating an
        // empty one with Store::new.
        return server.method_30002().method_17983().method_17924(Store::read, Store::new, ID);
    }

    public static int bits(class_3222 player) {
        // A player with no entry gets 0, which is the Headsman body and the pumpkin head.
        return store(player.method_5682()).looks.getOrDefault(player.method_5667(), 0);
    }

    public static boolean ownBody(class_3222 player) {
        return (bits(player) & OWN_BODY) != 0;
    }

    public static boolean ownHead(class_3222 player) {
        return (bits(player) & OWN_HEAD) != 0;
    }

    public static String bodyLabel(class_3222 player) {
        return ownBody(player) ? "BODY: OWN SKIN" : "BODY: HEADSMAN";
    }

    public static String headLabel(class_3222 player) {
        return ownHead(player) ? "HEAD: OWN HEAD" : "HEAD: PUMPKIN";
    }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // /grimwake hollow look only reports the current look; the body and head subcommands set
        // or clear one bit each.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
            dispatcher.register(class_2170.method_9247("grimwake").then(class_2170.method_9247("hollow")
                .then(class_2170.method_9247("look")
                    .executes(ctx -> {
                        class_3222 player = ctx.getSource().method_9207();
                        ctx.getSource().method_9226(() -> class_2561.method_43470(describe(player)
                            + ". Change with /grimwake hollow look body headsman|own or /grimwake hollow look head pumpkin|own."), false);
                        return 1;
                    })
                    .then(class_2170.method_9247("body")
                        .then(class_2170.method_9247("headsman").executes(ctx -> set(ctx.getSource(), OWN_BODY, false)))
                        .then(class_2170.method_9247("own").executes(ctx -> set(ctx.getSource(), OWN_BODY, true))))
                    .then(class_2170.method_9247("head")
                        .then(class_2170.method_9247("pumpkin").executes(ctx -> set(ctx.getSource(), OWN_HEAD, false)))
                        .then(class_2170.method_9247("own").executes(ctx -> set(ctx.getSource(), OWN_HEAD, true))))))));
    }

    public static String describe(class_3222 player) {
        return "Night look: " + (ownBody(player) ? "your own skin" : "the Headsman")
            + ", " + (ownHead(player) ? "your own head" : "the pumpkin head");
    }

    /**
     * Command wrapper: it resolves the sender as a player, which may throw CommandSyntaxException,
     * applies the change and echoes the new look.
     */
    private static int set(class_2168 source, int bit, boolean on) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        set(player, bit, on);
        source.method_9226(() -> class_2561.method_43470(describe(player) + "."), false);
        return 1;
    }

    private static void set(class_3222 player, int bit, boolean on) {
        Store store = store(player.method_5682());
        int now = store.looks.getOrDefault(player.method_5667(), 0);
        // For example, now = 1 with bit 2 on gives 3; now = 3 with bit 1 off gives 2.
        int next = on ? now | bit : now & ~bit;
        // An unchanged mask returns early, so the store is not touched and no packets go out.
        if (next == now) return;
        // A zero mask is removed rather than kept, so the map holds only players with a
        // non-default look.
        if (next == 0) store.looks.remove(player.method_5667());
        else store.looks.put(player.method_5667(), next);
        store.method_80();
        // Each packet is built per viewer, and players without the channel are skipped instead of
        // being sent to.
        for (class_3222 viewer : player.method_51469().method_18456())
            if (ServerPlayNetworking.canSend(viewer, HollowHarvestOrigin.NIGHT_VISUALS))
                ServerPlayNetworking.send(viewer, HollowHarvestOrigin.NIGHT_VISUALS, HollowHarvestOrigin.nightVisualPacket(viewer));
    }

    /**
     * Flips the current body bit and returns the new description for display.
     */
    public static String toggleBody(class_3222 player) {
        set(player, OWN_BODY, !ownBody(player));
        return describe(player) + ".";
    }

    public static String toggleHead(class_3222 player) {
        set(player, OWN_HEAD, !ownHead(player));
        return describe(player) + ".";
    }

    /** Test-only: saves the store to disk and reads the player's bits back from the written file. */
    public static String diskRoundTripForTests(class_3222 player) {
        // Uses the same calls as a real save, then reads data/ID.dat and its "data" compound. It
        // returns the stored mask as text, "missing file" or "error …".
        try {
            class_26 manager = player.method_5682().method_30002().method_17983();
            Store store = store(player.method_5682());
            store.method_80();
            manager.method_125();
            var file = player.method_5682().method_27050(class_5218.field_24188)
                .resolve("data").resolve(ID + ".dat").toFile();
            if (!file.isFile()) return "missing file";
            Store disk = Store.read(class_2507.method_30613(file).method_10562("data"));
            return String.valueOf(disk.looks.getOrDefault(player.method_5667(), 0));
        } catch (Exception e) {
            return "error " + e;
        }
    }
}
