/*
 * Registers the grimwake_lich_mode command, which advances an eligible, started player's theme
 * through a data-pack function, then rerenders the menu and refreshes the stored theme. A
 * per-player cooldown lives in a memory map that is cleared on disconnect and on server stop.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

public final class LichModeCycle implements ModInitializer {
    /**
     * Holds the earliest server tick at which each player may cycle again; a missing entry means
     * no wait.
     */
    private static final Map<UUID, Integer> NEXT = new HashMap<>();
    @Override public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, env) -> dispatcher.register(class_2170.method_9247("grimwake_lich_mode").executes(c -> cycle(c.getSource().method_9207()))));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> NEXT.remove(handler.field_14140.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> NEXT.clear());
    }

    public static int cycle(class_3222 player) {
        if (!LichBookmarks.eligible(player) || LichArts.score(player.method_7327(), player, "li.started") != 1) return 0;
        int now = player.method_5682().method_3780();
        if (now < NEXT.getOrDefault(player.method_5667(), 0)) return 0;
        // The next call is accepted 6 ticks later, and earlier calls return 0 with no effect.
        NEXT.put(player.method_5667(), now + 6);
        class_2170 c = player.method_5682().method_3734();
        // Runs at permission level 4 with output silenced, so the functions run for any player.
        class_2168 room = player.method_5671().method_9206(4).method_9217();
        c.method_44252(room, "function grimwake:lich/theme/next");
        if (LichArts.score(player.method_7327(), player, "li.menu") == 1) c.method_44252(room, "function lich:menu/rerender");
        OriginAbilityStorageLich.refreshTheme(player);
        return 1;
    }
}
