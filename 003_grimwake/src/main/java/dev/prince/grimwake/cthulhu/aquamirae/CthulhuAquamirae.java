package dev.prince.grimwake.cthulhu.aquamirae;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Eldritch origin's part in Aquamirae, wired only when that mod is loaded:
 *
 * <p> - a quest tab, shipped as a built-in data pack;
 * <p> - the Ship Breaker guard;
 * <p> - the quest pass, run on a server tick;
 * <p> - the Drowned Captain ally and its command.
 *
 * Each piece starts on its own; one that fails is logged and the rest go on.
 */
public final class CthulhuAquamirae {

    private CthulhuAquamirae() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("Grimwake/CthulhuAquamirae");

    /** The Aquamirae mod id. */
    public static final String MOD = "aquamirae";

    /** The quest-tab data pack shipped inside the mod. */
    public static final class_2960 PACK = new class_2960("grimwake_reborn", "cthulhu_aquamirae");

    private static boolean ran;
    private static boolean on;

    /** True when Aquamirae is loaded. The soft-dependency switch. */
    public static boolean loaded() {
        return FabricLoader.getInstance().isModLoaded(MOD);
    }

    /** True once the pieces were wired. */
    public static boolean active() {
        return on;
    }

    /** Wires everything once, if Aquamirae is present. */
    public static void init() {
        if (ran) return;
        // Set before the loaded check, so a second call never re-checks or re-registers anything,
        // even when Aquamirae is absent.
        ran = true;
        if (!loaded()) return;
        safe("data pack", CthulhuAquamirae::registerPack);
        safe("Ship Breaker guard", ShipbreakerGuard::init);
        safe("quest", AquamiraeQuest::init);
        safe("Drowned Captain", CorneliaAlly::init);
        safe("command", CorneliaCommand::init);
        // Registered outside safe(), so the tick runs even when some pieces failed to start.
        ServerTickEvents.END_SERVER_TICK.register(CthulhuAquamirae::tick);
        // Set whenever Aquamirae is loaded, even if some pieces failed, so active() does not mean
        // every piece started.
        on = true;
    }

    private static void safe(String what, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Eldritch x Aquamirae: {} could not start", what, e);
        }
    }

    private static void registerPack() {
        ModContainer container = FabricLoader.getInstance().getModContainer("grimwake_reborn").orElse(null);
        // With no container nothing is registered and nothing is logged; the warning covers only a
        // refused registration.
        if (container != null
                && !ResourceManagerHelper.registerBuiltinResourcePack(PACK, container, ResourcePackActivationType.ALWAYS_ENABLED)) {
            LOG.warn("The Eldritch x Aquamirae data pack is missing from the mod; the quest tab will not exist.");
        }
    }

    // ---- ticking: Cornelia, and the quest pass ----

    private static void tick(MinecraftServer server) {
        int t = server.method_3780();

        // Every 10 ticks at offset 3 (ticks 3, 13, 23), so it never lands on the same tick as the
        // quest pass at offset 7.
        if (t % 10 == 3) {
            CorneliaAlly.tick(server);
        }

        if (t % 20 == 7) {
            // The pass runs at ticks 7, 27, 47 and scan alternates between them: t=7 gives 0
            // (scan), t=27 gives 1 (no scan), so a scan comes every 40 ticks.
            boolean scan = (t / 20) % 2 == 0;
            List<class_3222> players = server.method_3760().method_14571();
            for (int i = 0; i < players.size(); i++) {
                // Caught per player, so one failing player does not skip the rest.
                try {
                    AquamiraeQuest.pass(players.get(i), scan);
                } catch (RuntimeException | LinkageError e) {
                    LOG.warn("Quest pass failed: {}", e.toString());
                }
            }
        }
    }
}
