package dev.prince.grimwake.undeadair;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1310;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Undead players never run out of air: every ten ticks their air is
 *  refilled, unless they are in creative or spectator mode. */
public final class UndeadAir implements ModInitializer {

    @Override
    public void onInitialize() {
        ServerTickEvents.END_SERVER_TICK.register(UndeadAir::tick);
    }

    private static void tick(MinecraftServer server) {
        // Runs only on every tenth server tick. For example, tick 30 refills, and ticks 31 to 39
        // skip.
        if (server.method_3780() % 10 != 0) return;
        for (class_3222 p : server.method_3760().method_14571()) {
            // Tops up only when below maximum. The undead check runs last, after the cheaper mode
            // checks.
            if (p.method_5669() < p.method_5748() && !p.method_7325() && !p.method_7337()
                    && undead(p)) p.method_5855(p.method_5748());
        }
    }

    /** Whether the player belongs to the undead entity group. */
    public static boolean undead(class_3222 p) {
        return p.method_6046() == class_1310.field_6289;
    }
}
