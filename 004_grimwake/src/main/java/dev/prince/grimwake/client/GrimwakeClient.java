/*
 * Sets up the client side of the mod at startup. It starts the helper modules and registers packet
 * receivers that fill shared static state: the menu snapshot, race forms, origin details, the
 * server performance report and the recipe screens. It also registers key bindings whose presses
 * are polled at the end of every client tick, and clears the server-derived state on disconnect.
 * Receivers parse their buffer where the packet arrives and pass the results to client.execute, so
 * screens and shared maps are changed on the client thread. Outgoing packets go through request
 * and art, and both do nothing when the server has no matching channel.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.Catalog;
import dev.prince.grimwake.CombatArts;
import dev.prince.grimwake.Grimwake;
import dev.prince.grimwake.OrbRecipes;
import dev.prince.grimwake.OriginsCompat;
import dev.prince.grimwake.RaceForms;
import dev.prince.grimwake.WerewolfForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

public final class GrimwakeClient implements ClientModInitializer {

    /**
     * Latest menu state, rebuilt from each SYNC packet with its catalog filtered to loaded mods.
     * It is null before the first sync and after disconnect, and the menu key checks that before
     * opening the screen from it.
     */
    public static Grimwake.Snapshot snapshot;
    public static class_304 menu;

    /**
     * primary and secondary are registered only when OriginsCompat is disabled, so they stay null
     * otherwise.
     */
    public static class_304 primary;
    public static class_304 secondary;
    /**
     * Registered with key code -1 (unbound); a press sends "wolf", or "wolftype" when
     * class_437.method_25442() is true.
     */
    public static class_304 werewolfTransformation;
    // Unbound by default; opens the anti-lag screen.
    public static class_304 antiLag;

    @Override
    public void onInitializeClient() {
        CombatArtRenderer.init();
        Performance.init();
        EnderBlinkInput.init();
        CrashWatch.init();
        PowerKeys.init();
        LichRainRenderer.init();

        // Orb recipes: refresh an open recipe screen, or open one when the server asks.
        ClientPlayNetworking.registerGlobalReceiver(OrbRecipes.CHANNEL,
                (client, handler, buf, responseSender) -> {
                    // Fields are read in a fixed order: open flag, message of up to 200 chars,
                    // enabled flag, then the recipe definitions. Malformed data throws, and the
                    // catch drops the packet without a trace.
                    try {
                        boolean open = buf.readBoolean();
                        String message = buf.method_10800(200);
                        boolean enabled = buf.readBoolean();
                        List<OrbRecipes.Def> defs = OrbRecipes.read(buf);
                        // An open RecipeScreen is refreshed in place whatever the open flag says.
                        // Otherwise a new screen opens only when open is true, with the current
                        // screen passed in as its parent.
                        client.execute(() -> {
                            if (client.field_1755 instanceof RecipeScreen screen) {
                                screen.refresh(enabled, defs, message);
                            } else if (open) {
                                client.method_1507(new RecipeScreen(client.field_1755, enabled, defs, message));
                            }
                        });
                    } catch (RuntimeException ignored) {
                    }
                });

        // Werewolf form model and renderer.
        EntityModelLayerRegistry.registerModelLayer(
                dev.prince.grimwake.client.WerewolfModel.LAYER,
                dev.prince.grimwake.client.WerewolfModel::texturedModelData);
        EntityRendererRegistry.register(
                WerewolfForm.TYPE,
                dev.prince.grimwake.client.WerewolfRenderer::new);
        // worldPass is true only between the start and end of world rendering, so RaceRenderer can
        // tell world drawing from other draws.
        WorldRenderEvents.START.register(ctx -> RaceRenderer.worldPass = true);
        WorldRenderEvents.END.register(ctx -> RaceRenderer.worldPass = false);
        ClientTickEvents.END_CLIENT_TICK.register(ChooserFallback::tick);

        // Hover-panel details sent by the server, keyed by origin id.
        ClientPlayNetworking.registerGlobalReceiver(Grimwake.DETAILS,
                (client, handler, buf, responseSender) -> {
                    try {
                        String id = buf.method_10800(128);
                        class_2561 description = OriginDetails.parse(buf.method_10800(32767));
                        // At most 64 power pairs are read; any further pairs in the buffer are
                        // left unread, e.g. a count of 100 yields 64 powers.
                        int count = Math.min(64, buf.method_10816());
                        List<OriginDetails.Power> powers = new ArrayList<>();
                        for (int i = 0; i < count; i++) {
                            powers.add(new OriginDetails.Power(
                                    OriginDetails.parse(buf.method_10800(32767)),
                                    OriginDetails.parse(buf.method_10800(32767))));
                        }
                        // List.copyOf stores an unmodifiable list, so later changes to the local
                        // builder list cannot reach OriginDetails.
                        OriginDetails.Entry entry = new OriginDetails.Entry(
                                description, List.copyOf(powers));
                        client.execute(() -> OriginDetails.put(id, entry));
                    } catch (RuntimeException ignored) {
                    }
                });
        ClientTickEvents.END_CLIENT_TICK.register(SkinRecovery::tick);
        ClientPlayNetworking.registerGlobalReceiver(Grimwake.PERF,
                (client, handler, buf, responseSender) -> {
                    try {
                        float mspt = buf.readFloat();
                        float fnMspt = buf.readFloat();
                        float gwMspt = buf.readFloat();
                        int entities = buf.method_10816();
                        int chunks = buf.method_10816();
                        int players = buf.method_10816();
                        int arts = buf.method_10816();
                        // At most five top entries are read. Each drops "minecraft:" and is joined
                        // with its count, e.g. "minecraft:zombie" and 12 become "zombie 12".
                        int count = Math.min(5, buf.method_10816());
                        List<String> top = new ArrayList<>();
                        for (int i = 0; i < count; i++) {
                            String id = buf.method_10800(128);
                            int n = buf.method_10816();
                            top.add(id.replace("minecraft:", "") + " " + n);
                        }
                        // The report carries its local arrival time in milliseconds next to the
                        // server figures.
                        Performance.ServerReport report = new Performance.ServerReport(mspt,
                                fnMspt, gwMspt, entities, chunks, players, arts,
                                List.copyOf(top), System.currentTimeMillis());
                        client.execute(() -> Performance.server = report);
                    } catch (RuntimeException ignored) {
                    }
                });
        antiLag = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.grimwake_reborn.anti_lag", class_3675.class_307.field_1668, -1, "category.grimwake_reborn"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The while loop consumes every press queued this tick. The screen opens only while in
            // a world with no other screen showing, with a null parent.
            while (antiLag.method_1436()) {
                if (client.field_1724 != null && client.field_1755 == null) {
                    client.method_1507(new AntiLagScreen(null));
                }
            }
        });

        werewolfTransformation = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.grimwake_reborn.werewolf_transformation", class_3675.class_307.field_1668, -1, "category.grimwake_reborn"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (werewolfTransformation.method_1436()) {
                if (client.field_1724 != null && client.field_1755 == null) {
                    request(class_437.method_25442() ? "wolftype" : "wolf", "", "", false);
                }
            }
        });

        // Race form sync for any player.
        ClientPlayNetworking.registerGlobalReceiver(RaceForms.SYNC,
                (client, handler, buf, responseSender) -> {
                    // The player UUID, form id and baby flag are read here, but the maps are
                    // changed only inside client.execute.
                    UUID pid = buf.method_10790();
                    String id = buf.method_10800(128);
                    boolean baby = buf.readBoolean();
                    client.execute(() -> {
                        // An empty id means the player has no form, so the entry and
                        // RaceRenderer's per-player data are both dropped.
                        if (id.isEmpty()) {
                            RaceForms.CLIENT.remove(pid);
                            RaceRenderer.forget(pid);
                        } else {
                            RaceForms.CLIENT.put(pid, new RaceForms.Form(id, baby));
                        }
                        // If the player is loaded in the current world, method_18382 is invoked on
                        // it. Unloaded players are skipped but keep their stored form.
                        class_1657 player = client.field_1687 == null
                                ? null : client.field_1687.method_18470(pid);
                        if (player != null) player.method_18382();
                    });
                });

        // The R and G art keys exist only without Origins compat; with it, no tick handler polls
        // them.
        if (!OriginsCompat.enabled()) {
            primary = KeyBindingHelper.registerKeyBinding(new class_304(
                    "key.grimwake_reborn.primary", class_3675.class_307.field_1668, GLFW.GLFW_KEY_R, "category.grimwake_reborn"));
            secondary = KeyBindingHelper.registerKeyBinding(new class_304(
                    "key.grimwake_reborn.secondary", class_3675.class_307.field_1668, GLFW.GLFW_KEY_G, "category.grimwake_reborn"));
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                while (primary.method_1436()) {
                    art(client, 0);
                }
                while (secondary.method_1436()) {
                    art(client, 1);
                }
            });
        }

        menu = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.grimwake_reborn.menu", class_3675.class_307.field_1668, GLFW.GLFW_KEY_O, "category.grimwake_reborn"));

        // The JSON, up to 262144 chars, is parsed and its catalog validated before anything is
        // scheduled. Any failure is logged and leaves the current snapshot as it was.
        ClientPlayNetworking.registerGlobalReceiver(Grimwake.SYNC, (client, handler, buf, responseSender) -> {
            try {
                boolean open = buf.readBoolean();
        String json = buf.method_10800(262144);
        Grimwake.Snapshot incoming = Catalog.JSON.fromJson(json, Grimwake.Snapshot.class);
        Catalog.validate(incoming.catalog());
        client.execute(() -> {
            // The catalog keeps only entries whose mod id FabricLoader reports loaded, and is then
            // localized. Null layers and disabledRaces become empty collections, so readers need
            // no null checks.
            snapshot = new Grimwake.Snapshot(OriginsCompat.localize(Catalog.filter(incoming.catalog(), id -> FabricLoader.getInstance().isModLoaded(id))), incoming.character(),
                    incoming.online(), incoming.locked(), incoming.caps(), incoming.occupied(),
                    incoming.raceCaps(), incoming.raceOccupied(), incoming.message(), incoming.raceScale(),
                    incoming.context(), incoming.layers() == null ? List.of() : incoming.layers(), incoming.disabledRaces() == null ? Set.of() : incoming.disabledRaces());
                // With open set, ChooserFallback is cleared and an existing OriginScreen is
                // updated; otherwise a new one is shown.
                if (open) {
                    ChooserFallback.clear();
                    if (client.field_1755 instanceof OriginScreen screen) {
                        screen.updateSnapshot();
                    } else {
                        client.method_1507(new OriginScreen());
                    }
                } else if (client.field_1755 instanceof OriginScreen screen) {
                    // Without open, only an OriginScreen already showing reacts. A confirmation
                    // message closes it unless the context marks the choice as required, e.g.
                    // "Layer confirmed." with a required context refreshes the screen instead.
                    boolean confirmation = incoming.message().startsWith("Character confirmed")
                            || incoming.message().equals("Layer confirmed.");
                    if (confirmation && (incoming.context() == null || !incoming.context().required())) {
                        screen.method_25419();
                    } else {
                        screen.updateSnapshot();
                    }
                }
            });
            } catch (RuntimeException exception) {
                LoggerFactory.getLogger("Grimwake").warn("menu sync failed", exception);
            }
        });

        // Every piece of server-derived client state is reset so nothing carries over to the next
        // server.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            snapshot = null;
            RaceForms.CLIENT.clear();
            RaceRenderer.clear();
            ChooserFallback.clear();
            Performance.server = null;
            SkinRecovery.reset();
            OriginDetails.clear();
            IconColor.clear();
        });

        // Pressing menu sends an "open" request. If a snapshot is already held and no OriginScreen
        // is showing, the screen opens at once from that cached state, and a later SYNC updates
        // it.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (menu.method_1436()) {
                if (client.field_1724 != null) {
                    if (ClientPlayNetworking.canSend(Grimwake.REQUEST)) {
                        request("open", "", "", false);
                        if (snapshot != null && !(client.field_1755 instanceof OriginScreen)) {
                            ChooserFallback.clear();
                            client.method_1507(new OriginScreen());
                        }
                    } else {
                        // When the server has no REQUEST channel, the player gets this message in
                        // the action bar instead.
                        client.field_1724.method_7353(class_2561.method_43470("Origins: Races & Bloodlines is not installed on this server."), true);
                    }
                }
            }
        });
    }

    /**
     * Sends one byte, the art slot (0 for primary, 1 for secondary). It sends only while in a
     * world, with no screen open, and when the server accepts CombatArts.INPUT.
     */
    private static void art(class_310 client, int slot) {
        if (client.field_1724 != null && client.field_1755 == null && ClientPlayNetworking.canSend(CombatArts.INPUT)) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.writeByte(slot);
            ClientPlayNetworking.send(CombatArts.INPUT, buffer);
        }
    }

    /**
     * Writes action (max 32 chars), origin (128), body (128) and the baby flag in that order,
     * which the server side must read back the same way. It returns without sending when the
     * server cannot receive REQUEST.
     */
    public static void request(String action, String origin, String body, boolean baby) {
        if (!ClientPlayNetworking.canSend(Grimwake.REQUEST)) {
            return;
        }
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10788(action, 32);
        buffer.method_10788(origin, 128);
        buffer.method_10788(body, 128);
        buffer.writeBoolean(baby);
        ClientPlayNetworking.send(Grimwake.REQUEST, buffer);
    }
}
