/*
 * Sets up the client side of the mod at startup: it initializes helper systems, installs network
 * receivers that parse each server frame on the network thread and pass finished values to the
 * client thread through client.execute, and registers key bindings whose queued presses are
 * drained at each end of client tick. The last menu state lives in the static snapshot, which the
 * SYNC receiver replaces, the menu key reads and the disconnect handler clears along with the
 * other per-session caches. Every outbound action goes through request, which sends nothing when
 * the server lacks the REQUEST channel.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.Catalog;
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
import net.minecraft.class_3675;
import net.minecraft.class_437;

import org.slf4j.LoggerFactory;

public final class GrimwakeClient implements ClientModInitializer {
    /**
     * Latest menu state from the SYNC channel; null before the first sync and after a disconnect,
     * and the menu key opens the chooser at once only when it is non-null.
     */
    public static Grimwake.Snapshot snapshot;
    /**
     * Bindings assigned in onInitializeClient; primary and secondary are set only when
     * OriginsCompat.enabled() is false and otherwise stay null.
     */
    public static class_304 menu, primary, secondary, werewolfTransformation, antiLag;

    @Override
    public void onInitializeClient() {
        CombatArtRenderer.init();
        Performance.init();
        EnderBlinkInput.init();
        CrashWatch.init();
        PowerKeys.init();
        LichRainRenderer.init();
        ClientPlayNetworking.registerGlobalReceiver(OrbRecipes.CHANNEL, (client, handler, buf, sender) -> {
            // Tolerant read: the whole frame is parsed before the client
            // thread sees it, so a malformed frame leaves the screen as is.
            try {
                // Recipe reply layout, read in this order: open flag, error string, found flag,
                // then the definitions from OrbRecipes.read; the server must write the same order.
                boolean opened = buf.readBoolean();
                String error = buf.method_10800(200);
                boolean found = buf.readBoolean();
                List<OrbRecipes.Def> defs = OrbRecipes.read(buf);
                // Only the screen change runs on the client thread: an already open RecipeScreen
                // is refreshed in place, and a new one is opened only when the server set the open
                // flag, so an unrequested reply with no recipe screen showing is dropped.
                client.execute(() -> {
                    if (client.field_1755 instanceof RecipeScreen screen) {
                        screen.refresh(found, defs, error);
                    } else if (opened) {
                        client.method_1507(new RecipeScreen(client.field_1755, found, defs, error));
                    }
                });
            } catch (RuntimeException ignored) {
            }
        });
        // Werewolf form model and renderer.
        EntityModelLayerRegistry.registerModelLayer(WerewolfModel.LAYER, WerewolfModel::texturedModelData);
        EntityRendererRegistry.register(WerewolfForm.TYPE, WerewolfRenderer::new);
        // Race rendering is flagged as inside the world pass only between these events.
        WorldRenderEvents.START.register(d -> RaceRenderer.worldPass = true);
        WorldRenderEvents.END.register(d -> RaceRenderer.worldPass = false);
        ClientTickEvents.END_CLIENT_TICK.register(ChooserFallback::tick);
        ClientPlayNetworking.registerGlobalReceiver(Grimwake.DETAILS, (client, handler, buf, sender) -> {
            // A malformed frame is skipped; the parse completes before any write.
            try {
            String id = buf.method_10800(128);
            class_2561 desc = OriginDetails.parse(buf.method_10800(32767));
            // The power count is capped at 64, so a frame declaring 100 powers reads only the
            // first 64 pairs and leaves the rest of the buffer unread.
            int n = Math.min(64, buf.method_10816());
            List<OriginDetails.Power> powers = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                powers.add(new OriginDetails.Power(
                        OriginDetails.parse(buf.method_10800(32767)),
                        OriginDetails.parse(buf.method_10800(32767))));
            }
            // List.copyOf makes the power list unmodifiable before the entry crosses to the client
            // thread.
            OriginDetails.Entry entry = new OriginDetails.Entry(desc, List.copyOf(powers));
            client.execute(() -> OriginDetails.put(id, entry));
            } catch (RuntimeException ignored) {
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> SkinRecovery.tick(client));
        ClientPlayNetworking.registerGlobalReceiver(Grimwake.PERF, (client, handler, buf, sender) -> {
            try {
                // Performance frame layout: three floats of tick timing, four varint counts, then
                // a count of type and count pairs.
                float msptAvg = buf.readFloat(), msptMax = buf.readFloat(), mfuncAvg = buf.readFloat();
                int entities = buf.method_10816(), chunks = buf.method_10816(), players = buf.method_10816();
                int rounds = buf.method_10816();
                // At most five pairs are read; a declared count of 9 reads 5.
                int n = Math.min(5, buf.method_10816());
                List<String> top = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    String type = buf.method_10800(128);
                    int count = buf.method_10816();
                    // Drops the namespace text, so type "minecraft:zombie" with count 12 becomes
                    // the line "zombie 12".
                    top.add(type.replace("minecraft:", "") + " " + count);
                }
                // Stamped with the local receive time in milliseconds, not a server time.
                Performance.ServerReport report = new Performance.ServerReport(
                        msptAvg, msptMax, mfuncAvg, entities, chunks, players, rounds, List.copyOf(top),
                        System.currentTimeMillis());
                // The report is published on the client thread and set back to null on disconnect.
                client.execute(() -> Performance.server = report);
            } catch (RuntimeException ignored) {
            }
        });
        antiLag = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.grimwake_reborn.anti_lag", class_3675.class_307.field_1668, -1,
                "category.grimwake_reborn"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every press queued this tick; the anti-lag screen opens only with a player
            // present and no other screen shown, so presses in a menu are discarded.
            while (antiLag.method_1436()) {
                if (client.field_1724 != null && client.field_1755 == null) {
                    client.method_1507(new AntiLagScreen(null));
                }
            }
        });
        werewolfTransformation = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.grimwake_reborn.werewolf_transformation", class_3675.class_307.field_1668, -1,
                "category.grimwake_reborn"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (werewolfTransformation.method_1436()) {
                if (client.field_1724 != null && client.field_1755 == null) {
                    // Holding shift asks for the wolf-type menu instead of the transformation.
                    request(class_437.method_25442() ? "wolftype" : "wolf", "", "", false);
                }
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(RaceForms.SYNC, (client, handler, buf, sender) -> {
            // An empty form string means removal: the stored form and the render state for that
            // UUID are dropped; any other string stores the form with its water flag.
            UUID id = buf.method_10790();
            String form = buf.method_10800(128);
            boolean water = buf.readBoolean();
            client.execute(() -> {
                if (form.isEmpty()) {
                    RaceForms.CLIENT.remove(id);
                    RaceRenderer.forget(id); // an emptied form drops its render state too
                } else {
                    RaceForms.CLIENT.put(id, new RaceForms.Form(form, water));
                }
                if (client.field_1687 != null) { // refresh the player's dimensions if it is loaded
                    class_1657 tracked = client.field_1687.method_18470(id);
                    if (tracked != null) tracked.method_18382();
                }
            });
        });
        AbilityKeys.init();
        // With OriginsCompat disabled, primary and secondary point at the first two AbilityKeys
        // bindings.
        if (!OriginsCompat.enabled()) {
            primary = AbilityKeys.KEYS[0];
            secondary = AbilityKeys.KEYS[1];
        }
        menu = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.grimwake_reborn.menu", class_3675.class_307.field_1668, 79,
                "category.grimwake_reborn"));
        ClientPlayNetworking.registerGlobalReceiver(Grimwake.SYNC, (client, handler, buf, sender) -> {
            // Defense: an uncaught throw here would kill the connection channel.
            try {
                // Menu frame: an open flag, then the whole snapshot as JSON; parsing and
                // Catalog.validate run before anything is scheduled, so a failure is logged and
                // the held snapshot stays as it was.
                boolean open = buf.readBoolean();
                String json = buf.method_10800(262144);
                Grimwake.Snapshot incoming = Catalog.JSON.fromJson(json, Grimwake.Snapshot.class);
                Catalog.validate(incoming.catalog());
                client.execute(() -> {
                    // The stored copy keeps only catalog entries whose id names a loaded mod,
                    // localizes them, and swaps a null layers or disabledRaces for an empty
                    // collection so readers need no null checks.
                    snapshot = new Grimwake.Snapshot(OriginsCompat.localize(Catalog.filter(incoming.catalog(), id -> FabricLoader.getInstance().isModLoaded(id))), incoming.character(),
                            incoming.online(), incoming.locked(), incoming.caps(), incoming.occupied(),
                            incoming.raceCaps(), incoming.raceOccupied(), incoming.message(),
                            incoming.raceScale(), incoming.context(),
                            incoming.layers() == null ? List.of() : incoming.layers(),
                            incoming.disabledRaces() == null ? Set.of() : incoming.disabledRaces(),
                            incoming.reloading());
                    // An open frame updates a showing OriginScreen or opens a new one; a non-open
                    // frame only touches an OriginScreen already shown and never opens one.
                    if (open) {
                        ChooserFallback.clear(); // a pick in flight dies with a fresh menu
                        if (client.field_1755 instanceof OriginScreen screen) screen.updateSnapshot();
                        else client.method_1507(new OriginScreen());
                    } else if (client.field_1755 instanceof OriginScreen screen) {
                        // A confirmation closes the chooser unless the context still requires it;
                        // other snapshots update it in place.
                        if ((incoming.message().startsWith("Character confirmed") || incoming.message().equals("Layer confirmed."))
                                && (incoming.context() == null || !incoming.context().required())) screen.method_25419();
                        else screen.updateSnapshot();
                    }
                });
            } catch (RuntimeException exception) {
                LoggerFactory.getLogger("Grimwake").warn("menu sync failed", exception);
            }
        });
        // Per-session caches are reset so nothing from one server carries into the next
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            snapshot = null;
            RaceForms.CLIENT.clear();
            RaceRenderer.clear(); // no render state survives the session
            ChooserFallback.clear(); // no pick in flight survives either
            Performance.server = null; // a dead link's numbers stop speaking
            SkinRecovery.reset();
            OriginDetails.clear();
            IconColor.clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (menu.method_1436()) {
                // Presses without a player are discarded; when the server has no REQUEST channel,
                // each press shows a message to the player instead.
                if (client.field_1724 == null) continue;
                if (!ClientPlayNetworking.canSend(Grimwake.REQUEST)) {
                    client.field_1724.method_7353(class_2561.method_43470(
                            "Origins: Races & Bloodlines is not installed on this server."), true);
                    continue;
                }
                // Asks the server to open the menu; if a snapshot is already held the chooser
                // opens at once from it, and the server's open reply then updates that screen in
                // place instead of opening another.
                request("open", "", "", false);
                if (snapshot != null && !(client.field_1755 instanceof OriginScreen)) {
                    ChooserFallback.clear();
                    client.method_1507(new OriginScreen());
                }
            }
        });
    }

    /**
     * Writes the action, origin and layer strings, then the confirmed flag, in the order the
     * server must read them; returns silently when the channel is unavailable, so key handlers can
     * call it without checking.
     */
    public static void request(String action, String origin, String layer, boolean confirmed) {
        if (!ClientPlayNetworking.canSend(Grimwake.REQUEST)) return;
        class_2540 buf = PacketByteBufs.create();
        buf.method_10788(action, 32);
        buf.method_10788(origin, 128);
        buf.method_10788(layer, 128);
        buf.writeBoolean(confirmed);
        ClientPlayNetworking.send(Grimwake.REQUEST, buf);
    }
}
