/*
 * Works out each player's race form on the server from CharacterStore data and sends it to
 * clients, which use it for the body model and the hitbox. SENT remembers the last form broadcast
 * per player so update sends only on change, while join, tracking and resync send unconditionally.
 * On the client side current reads CLIENT instead. Each packet carries the player's UUID, the body
 * id (empty for no form) and the baby flag.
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

/** Server-side race forms, synced to clients for the rendered model and the hitbox. */
public final class RaceForms {
    public record Form(String body, boolean baby) {
    }

    public static final class_2960 SYNC = new class_2960("grimwake_reborn", "form");
    public static final Map<UUID, Form> CLIENT = new ConcurrentHashMap<>();
    /**
     * Last form broadcast per player UUID; entries are dropped on disconnect and all are cleared
     * when the server stops, so no stale entry outlives a session.
     */
    private static final Map<UUID, Form> SENT = new HashMap<>();

    public static void init() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Send the joining player the form of every online player.
            for (class_3222 player : server.method_3760().method_14571()) {
                send(handler.field_14140, player.method_5667(), current(player));
            }
        });
        EntityTrackingEvents.START_TRACKING.register((entity, viewer) -> {
            if (entity instanceof class_3222 player) send(viewer, player.method_5667(), current(player));
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SENT.clear());
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            SENT.remove(handler.field_14140.method_5667());
            for (class_3222 viewer : server.method_3760().method_14571()) {
                // Every other online player is told the leaving player has no form.
                if (viewer != handler.field_14140) send(viewer, handler.field_14140.method_5667(), null);
            }
        });
    }

    public static Form current(class_1657 player) {
        if (player.method_37908().field_9236) return CLIENT.get(player.method_5667());
        CharacterStore.Character character = CharacterStore.get(player.method_5682()).player(player.method_5667());
        Catalog.Body body = Catalog.body(character.body);
        // No form when the character is paused, the race is disabled, no origin is chosen, the
        // body is unknown or its requirements are not installed. A werewolf in wolf form uses
        // WolfForms.formFor as its body, and any wolf form is never a baby.
        return character.paused || Capacity.raceDisabled((class_3222) player) || character.origin.isEmpty() || body == null || !Catalog.available(body.requires(), Grimwake::installed)
                ? null : new Form(character.wolfForm && WolfForms.isWerewolf(character)
                ? WolfForms.formFor(character) : character.body,
                character.wolfForm ? false : character.baby);
    }

    public static void update(class_3222 player) {
        Form form = current(player);
        // Objects.equals also treats a null form and an absent entry as equal, so nothing is sent
        // in that case.
        if (Objects.equals(form, SENT.get(player.method_5667()))) return;
        if (form == null) SENT.remove(player.method_5667());
        else SENT.put(player.method_5667(), form);
        // Recompute the hitbox for the new form.
        player.method_18382();
        for (class_3222 viewer : player.method_5682().method_3760().method_14571()) {
            send(viewer, player.method_5667(), form);
        }
    }

    /** Sends the viewer every online player's current form, whether or not it changed. */
    public static void resync(class_3222 viewer) {
        for (class_3222 player : viewer.method_5682().method_3760().method_14571()) {
            send(viewer, player.method_5667(), current(player));
        }
    }

    private static void send(class_3222 viewer, java.util.UUID id, Form form) {
        // Skip clients that cannot receive the form packet.
        if (!ServerPlayNetworking.canSend(viewer, SYNC)) return;
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(id);
        // An empty body string stands for no form; the written id is limited to 128 characters.
        buffer.method_10788(form == null ? "" : form.body, 128);
        buffer.writeBoolean(form != null && form.baby);
        ServerPlayNetworking.send(viewer, SYNC, buffer);
    }

    /** Model body for the player's form, or null when it renders as a plain player. */
    public static Catalog.Body body(class_1657 player) {
        Form form = current(player);
        if (form == null) return null;
        // The two wolf ids map to WolfForms models instead of Catalog entries.
        Catalog.Body body = "grimwake:wolf".equals(form.body) ? WolfForms.MODEL
                : "grimwake:werewolf".equals(form.body) ? WolfForms.BEAST_MODEL
                : Catalog.body(form.body);
        // Bodies whose entity is the vanilla player render as a plain player.
        return body == null || body.entity().equals("minecraft:player") ? null : body;
    }

    public static class_4048 dimensions(class_1657 player, class_4050 pose) {
        // Sleeping and dying keep the vanilla dimensions.
        if (pose == class_4050.field_18078 || pose == class_4050.field_18082) return null;
        Catalog.Body body = body(player);
        // When OriginScale takes priority, or the body's entity id is not a registered entity
        // type, vanilla dimensions apply.
        if (body == null || OriginScale.priority(player)) return null;
        class_1299<?> type = class_1299.method_5898(body.entity()).orElse(null);
        if (type == null) return null;
        class_4048 base = type.method_18386();
        Form form = current(player);
        // With a race multiplier of 1, a standing baby form on a 0.6 by 1.95 base gives 0.345 by
        // about 1.12. Crouching uses 85 percent of the base height, and swimming or gliding uses a
        // fixed 0.6 before scaling.
        float scale = OriginScale.raceMultiplier(body.id()) * (form != null && form.baby() ? 0.575f : 1f);
        float height = pose == class_4050.field_18079 || pose == class_4050.field_18077
                ? 0.6f : pose == class_4050.field_18081 ? base.field_18068 * 0.85f : base.field_18068;
        return class_4048.method_18384(base.field_18067 * scale, height * scale);
    }
}
