/*
 * Keeps a per-player preset number in saved data and adds the command /grimwake hollow ghostfx to
 * show or change it. store loads or creates the data under one fixed key; preset reads a player's
 * value, falling back to DEFAULT when none is stored. set writes the value, confirms it to the
 * command source, and resends the night-visual packet to each player in the setter's world who can
 * receive it. Presets run from OFF to COUNT, and every value reaching NAMES stays in that range.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_18;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.server.MinecraftServer;

/**
 * Per-player ghost effect presets, persisted and sent to the viewers
 * in the player's world.
 */
public final class HollowHarvestGhostFx {
    public static final int OFF = 0;
    public static final int DEFAULT = 1;
    public static final int COUNT = 5;
    /**
     * COUNT + 1 entries, index 0 for off, so any preset from 0 to COUNT is a valid index.
     */
    public static final String[] NAMES = {"off", "G1 Soul Wisps", "G2 Grave Motes", "G3 Smouldering",
            "G4 Will-o'-wisp", "G5 Haunting"};
    private static boolean initialized;

    private HollowHarvestGhostFx() {}

    /**
     * Stores one int per player under the player's UUID string.
     */
    private static final class Store extends class_18 {
        final Map<UUID, Integer> presets = new HashMap<>();

        @Override
        public class_2487 method_75(class_2487 nbt) {
            for (Map.Entry<UUID, Integer> e : presets.entrySet())
                nbt.method_10569(e.getKey().toString(), e.getValue());
            return nbt;
        }

        /**
         * Keys that are not UUIDs are skipped through the caught IllegalArgumentException, and
         * values are clamped to 0..COUNT (9 loads as 5), so NAMES lookups stay in bounds.
         */
        static Store read(class_2487 nbt) {
            Store loaded = new Store();
            for (String key : nbt.method_10541()) {
                try {
                    loaded.presets.put(UUID.fromString(key),
                            class_3532.method_15340(nbt.method_10550(key), 0, COUNT));
                } catch (IllegalArgumentException ignored) {}
            }
            return loaded;
        }
    }

    private static Store store(MinecraftServer server) {
        return server.method_30002().method_17983()
                .method_17924(Store::read, Store::new, "grimwake_hollow_ghostfx");
    }

    public static int preset(class_3222 player) {
        Integer value = store(player.method_5682()).presets.get(player.method_5667());
        // Players who never chose keep DEFAULT, preset 1, rather than off.
        return value == null ? DEFAULT : value;
    }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> {
            var ghost = class_2170.method_9247("ghostfx")
                    .executes(ctx -> {
                        class_3222 player = ctx.getSource().method_9207();
                        int mine = preset(player);
                        ctx.getSource().method_9226(() -> class_2561.method_43470(
                                "Ghost effects: " + NAMES[mine] + ". "
                                        + "Choose with /grimwake hollow ghostfx g1, g2, g3, g4, g5 "
                                        + "or off."), false);
                        return 1;
                    });
            // The loop includes COUNT, giving the subcommands off, g1, g2, g3, g4 and g5.
            for (int i = 0; i <= COUNT; i++) {
                // Copied into a fresh local each pass so every lambda keeps its own preset number.
                int preset = i;
                ghost.then(class_2170.method_9247(i == OFF ? "off" : "g" + i)
                        .executes(ctx -> set(ctx.getSource().method_9207(), preset,
                                ctx.getSource())));
            }
            dispatcher.register(class_2170.method_9247("grimwake")
                    .then(class_2170.method_9247("hollow").then(ghost)));
        });
    }

    private static int set(class_3222 player, int preset, class_2168 source) {
        Store data = store(player.method_5682());
        data.presets.put(player.method_5667(), preset);
        data.method_80();
        source.method_9226(() -> class_2561.method_43470("Ghost effects: " + NAMES[preset] + "."), false);
        // Refresh night visuals for every viewer in the player's world that can receive them.
        for (class_3222 viewer : player.method_51469().method_18456()) {
            if (ServerPlayNetworking.canSend(viewer, HollowHarvestOrigin.NIGHT_VISUALS))
                ServerPlayNetworking.send(viewer, HollowHarvestOrigin.NIGHT_VISUALS,
                        HollowHarvestOrigin.nightVisualPacket(viewer));
        }
        return 1;
    }

}
