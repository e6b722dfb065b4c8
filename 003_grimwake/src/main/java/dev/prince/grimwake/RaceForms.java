/*
 * Decides which racial form each player currently shows and sends it to clients as a small packet
 * of player id, body string and baby flag. On the server, current derives a Form from the stored
 * character; update compares that with the last form broadcast and sends only changes, while join,
 * start-tracking and resync push full state to one viewer. SENT is the shared record of what was
 * last broadcast; it is cleared on server stop and per player on disconnect, when other players
 * are sent an empty form. body and dimensions build on current to pick a render model and a
 * hitbox.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.class_4050;

/** Server authority for currently active racial forms plus compact client-side sync for nearby players. */
public final class RaceForms {
    /**
     * One channel id serves both the canSend check and the packet itself.
     */
    public static final class_2960 SYNC = new class_2960("grimwake_reborn", "form");
    /**
     * Form per player id, read by current whenever the world flag tested in current is set; a
     * concurrent map allows access from several threads without extra locking.
     */
    public static final Map<UUID, Form> CLIENT = new ConcurrentHashMap<>();
    /**
     * Last form broadcast per player id; a missing entry stands for no form, matching the null
     * that update compares against.
     */
    private static final Map<UUID, Form> SENT = new HashMap<>();

    public static void init() {
        // The joining player receives the form of every online player, its own included.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            for (class_3222 target : server.method_3760().method_14571()) send(handler.field_14140, target.method_5667(), current(target));
        });
        EntityTrackingEvents.START_TRACKING.register((entity, viewer) -> { if (entity instanceof class_3222 target) send(viewer, target.method_5667(), current(target)); });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SENT.clear());
        // On disconnect the sent entry is dropped and every other online player receives a removal
        // for the leaving player's id.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            SENT.remove(handler.field_14140.method_5667());
            for (class_3222 viewer : server.method_3760().method_14571()) if (viewer != handler.field_14140) send(viewer, handler.field_14140.method_5667(), null);
        });
    }

    public static Form current(class_1657 player) {
        if (player.method_37908().field_9236) return CLIENT.get(player.method_5667());
        CharacterStore.Character c = CharacterStore.get(player.method_5682()).player(player.method_5667());
        Catalog.Body body = Catalog.body(c.body);
        // Null when paused, race disabled, origin empty, body unknown or its requirements not
        // installed. In wolf form the body is WolfForms.formFor for werewolves, else the plain
        // body, and baby is forced false: wolfForm true, not a werewolf, body "x", baby true gives
        // Form("x", false).
        return c.paused || Capacity.raceDisabled((class_3222) player) || c.origin.isEmpty() || body == null || !Catalog.available(body.requires(), Grimwake::installed) ? null : new Form(c.wolfForm ? WolfForms.isWerewolf(c) ? WolfForms.formFor(c) : c.body : c.body, c.wolfForm ? false : c.baby);
    }

    /** Refresh one player for tracking observers. */
    public static void update(class_3222 player) {
        Form now = current(player);
        // Record equality compares body and baby, so an unchanged form sends nothing.
        if (Objects.equals(now, SENT.get(player.method_5667()))) return;
        if (now == null) SENT.remove(player.method_5667()); else SENT.put(player.method_5667(), now);
        player.method_18382();
        for (class_3222 viewer : player.method_5682().method_3760().method_14571()) send(viewer, player.method_5667(), now);
    }

    /** Send every online player's form to one viewer. */
    public static void resync(class_3222 viewer) {
        for (class_3222 target : viewer.method_5682().method_3760().method_14571()) send(viewer, target.method_5667(), current(target));
    }

    private static void send(class_3222 viewer, UUID id, Form form) {
        if (!ServerPlayNetworking.canSend(viewer, SYNC)) return;
        class_2540 out = PacketByteBufs.create();
        out.method_10797(id);
        // A null form goes out as an empty body string with baby false, which is how removal is
        // encoded; the body string is capped at 128 characters.
        out.method_10788(form == null ? "" : form.body, 128);
        out.writeBoolean(form != null && form.baby);
        ServerPlayNetworking.send(viewer, SYNC, out);
    }

    /** Body selected for rendering, if it is a real model form rather than normal player rendering. */
    public static Catalog.Body body(class_1657 player) {
        Form f = current(player);
        if (f == null) return null;
        // The wolf and werewolf ids resolve to WolfForms models instead of a catalog lookup.
        Catalog.Body body = "grimwake:wolf".equals(f.body) ? WolfForms.MODEL : "grimwake:werewolf".equals(f.body) ? WolfForms.beastModel() : Catalog.body(f.body);
        // A body whose entity is the vanilla player yields null, so normal player rendering is
        // kept.
        return body == null || body.entity().equals("minecraft:player") ? null : body;
    }

    /** Replace only the hitbox with body-owned dimensions. */
    public static class_4048 dimensions(class_1657 player, class_4050 pose) {
        // The two poses tested here keep the default hitbox.
        if (pose == class_4050.field_18078 || pose == class_4050.field_18082) return null;
        Catalog.Body body = body(player);
        if (body == null || OriginScale.priority(player)) return null;
        class_1299<?> type = class_1299.method_5898(body.entity()).orElse(null);
        if (type == null) return null;
        class_4048 dimensions = type.method_18386();
        Form form = current(player);
        // Race multiplier times 0.575 for babies: a multiplier of 1.2 on a baby gives 0.69.
        float scale = OriginScale.raceMultiplier(body.id()) * (form != null && form.baby ? 0.575F : 1F);
        // Two poses use a fixed 0.6 height, one uses 85% of the entity height; with entity height
        // 2.0 that is 1.7, and scale 0.69 makes it about 1.17. Width is scaled only by scale.
        float height = pose == class_4050.field_18079 || pose == class_4050.field_18077 ? 0.6F : pose == class_4050.field_18081 ? dimensions.field_18068 * 0.85F : dimensions.field_18068;
        return class_4048.method_18384(dimensions.field_18067 * scale, height * scale);
    }

    public record Form(String body, boolean baby) {}
}
