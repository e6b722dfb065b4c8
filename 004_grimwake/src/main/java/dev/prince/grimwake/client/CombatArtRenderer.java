/*
 * Receives combat-art visuals and a status line from the server and draws them on the client.
 * Visual packets add or remove entries in VISUALS, which the tick handler turns into particle
 * rings and the world-render handler turns into flying item models. The status packet fills the
 * static fields that the HUD callback prints. Both packet handlers decode the buffer in the
 * receiver and pass their map and field writes to client.execute. Each draw pass takes a budget
 * from Performance.effects(), and disconnect wipes the map and status.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.CombatArts;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CombatArtRenderer {
    /**
     * start is a world tick that every age below is measured from; kind 1 is a four-item volley
     * from owner to target, while kinds 2 and 3 are falling rings around center, with kind 3 the
     * smaller one.
     */
    private record Visual(int owner, int target, int kind, long start, class_243 center, class_1799 item) {}
    /**
     * Insertion order matters here: when the cap is reached, the first key the iterator returns is
     * the oldest entry still stored, and that is the one evicted.
     */
    private static final Map<UUID, Visual> VISUALS = new LinkedHashMap<>();
    public static int blood, cooldown;
    public static String status = "", origin = "";

    public static void clearVisuals() { VISUALS.clear(); }
    public static int visualCount() { return VISUALS.size(); }
    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(CombatArts.VISUAL, (client, handler, buf, sender) -> {
        try {
            // Kind 0 removes the visual; unknown kinds above 3 are ignored.
            UUID id = buf.method_10790(); int kind = buf.readUnsignedByte(); if (kind == 0) { client.execute(() -> VISUALS.remove(id)); return; } if (kind > 3) return;
            int owner = buf.method_10816(), target = buf.method_10816(); long start = buf.readLong(); class_243 center = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            int itemId = buf.method_10816(); int model = buf.readInt(); if (!Double.isFinite(center.field_1352) || !Double.isFinite(center.field_1351) || !Double.isFinite(center.field_1350)) return;
            class_1799 item = new class_1799(class_7923.field_41178.method_10200(itemId)); if (model != 0) item.method_7948().method_10569("CustomModelData", model);
            // At 128 entries a new id evicts the oldest entry first; re-sending an existing id
            // replaces it in place and keeps its eviction slot.
            client.execute(() -> { if (VISUALS.size() >= 128 && !VISUALS.containsKey(id)) VISUALS.remove(VISUALS.keySet().iterator().next()); VISUALS.put(id, new Visual(owner, target, kind, start, center, item));});
        } catch (RuntimeException ignored) {}
        });

        // The label is read with a limit of 80 characters and the origin id with a limit of 128;
        // the HUD only shows anything while the label is non-blank.
        ClientPlayNetworking.registerGlobalReceiver(CombatArts.STATUS, (client, handler, buf, sender) -> {
        try {
        int value = buf.method_10816(), seconds = buf.method_10816(); String label = buf.method_10800(80), id = buf.method_10800(128);
        client.execute(() -> { blood = value; cooldown = seconds; status = label; origin = id; });
        } catch (RuntimeException ignored) {}
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> { VISUALS.clear(); status = ""; origin = ""; });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Runs on world ticks divisible by 5, so each visual gets at most five particle bursts
            // across its 0–20 tick window.
            if (VISUALS.isEmpty() || client.field_1687 == null || client.field_1724 == null || client.field_1687.method_8510() % 5 != 0) return;
            // Effects level 0, 1 or 2 gives 0, 16 or 64 particles shared by all visuals this pass,
            // so level 0 skips the pass entirely.
            int budget = new int[] {0, 16, 64}[Performance.effects()]; if (budget == 0) return;
        for (Visual v : VISUALS.values()) { long age = client.field_1687.method_8510() - v.start; if (v.kind == 1 || age < 0 || age > 20 || client.field_1724.method_5707(v.center) > 2304) continue; double radius = v.kind == 3 ? 2.5 : 4.0;
            // 16 points spaced π/8 apart close a full circle; for example i = 4 gives angle π/2,
            // which places the particle at radius along z, 0.12 above center.
            for (int i = 0; i < 16 && budget > 0; i++, budget--) { double angle = i * Math.PI / 8d; client.field_1687.method_8406(new class_2390(new Vector3f(0.65f, 0.8f, 0.35f), 0.8f), v.center.field_1352 + Math.cos(angle) * radius, v.center.field_1351 + 0.12, v.center.field_1350 + Math.sin(angle) * radius, 0, 0, 0); }
        }
        });
        HudRenderCallback.EVENT.register((drawContext, delta) -> { class_310 client = class_310.method_1551(); if (client.field_1724 == null || client.field_1690.field_1842 || client.field_1755 != null || status.isBlank()) return;
            // A vampire-origin player sees, for example, "Blood 120 / 666  ·  label"; a hunter
            // sees the label followed by "12s", or by "Ready" when cooldown is 0; any other origin
            // sees the label alone.
            String text = origin.equals("basic_origins:vampire_initiate") ? "Blood " + blood + " / 666  ·  " + status :
            origin.equals("hunter:hunter") ? status + "  ·  " + (cooldown > 0 ? cooldown + "s" : "Ready") : status; int x = 10, y = client.method_22683().method_4502() - 58;
        drawContext.method_25294(x - 4, y - 3, x + client.field_1772.method_1727(text) + 4, y + 12, 0xB0000000); drawContext.method_25303(client.field_1772, text, x, y, origin.equals("basic_origins:vampire_initiate") ? 0xEF6579 : 0xC9D5AE); });
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
        // The matrix stack or consumers can be absent from the render context, and nothing can be
        // positioned without them.
        if (VISUALS.isEmpty()) return; class_310 client = class_310.method_1551(); if (client.field_1687 == null) return; class_243 camera = context.camera().method_19326(); class_4587 matrices = context.matrixStack(); class_4597 consumers = context.consumers(); if (matrices == null || consumers == null) return;
        long artStart = System.nanoTime();
        try {
        int remaining = new int[] {12, 40, 96}[Performance.effects()];
        // Iterates over a snapshot because expired entries are removed from VISUALS inside the
        // loop; age adds tickDelta so motion is smooth between ticks.
        for (Map.Entry<UUID, Visual> entry : List.copyOf(VISUALS.entrySet())) { Visual v = entry.getValue(); double age = client.field_1687.method_8510() - v.start + context.tickDelta(); class_1297 owner = client.field_1687.method_8469(v.owner);
            // Expiry is checked before the budget, so stale entries are still pruned when the
            // budget is spent.
            if (age > 64 || age < -20 || owner == null || !owner.method_5805()) { VISUALS.remove(entry.getKey()); continue; } if (remaining <= 0 || owner.method_5707(camera) > 4096) continue;
            if (v.kind == 1) { class_1297 target = client.field_1687.method_8469(v.target); if (target == null) continue; class_243 op = owner.method_30950(context.tickDelta()), end = target.method_30950(context.tickDelta()).method_1031(0, target.method_17682() * 0.55, 0);
                // Item i launches at age 10 + 11i and flies over the 6 ticks before that. For i =
                // 0, t is 0.5 at age 7, and the item sits a quarter of the way to the target (t²).
                // Before that it bobs and rises out of a 0.7 dip over the first 4 ticks. Items
                // that have arrived are skipped without using the budget.
                for (int i = 0; i < 4 && remaining > 0; i++) { double launch = 10 + i * 11, t = (age - (launch - 6)) / 6; class_243 start = op.method_1031((i - 1.5) * 0.55, 2.35 + Math.cos(i) * 0.12, 0); if (t >= 1) continue; class_243 pos = t < 0 ? start.method_1031(0, Math.sin(age * 0.1 + i) * 0.06 - 0.7 * (1 - Math.min(1, Math.max(0, age / 4))), 0) : start.method_35590(end, t * t); draw(client, matrices, consumers, v.item, pos, camera, end.method_1020(start), 0.65f); remaining--; } continue; }
            int count = v.kind == 3 ? 4 : 8; double radius = v.kind == 3 ? 2.3 : 3.8;
            // Waves start at ages 12, 26 and 40 and each lasts 8 ticks; t² eases the drop from 8
            // blocks above center down to center.
            for (int wave = 0; wave < 3; wave++) { double t = (age - (12 + wave * 14)) / 8; if (t < 0 || t > 1) continue;
                // Each wave shifts by 0.3 of a slot; for example, kind 2 wave 1 item 0 sits at
                // 0.3·2π/8 radians.
                for (int i = 0; i < count && remaining > 0; i++, remaining--) { double angle = (i + 0.3 * wave) * Math.PI * 2 / count; class_243 pos = v.center.method_1031(Math.cos(angle) * radius, 8 * (1 - t * t), Math.sin(angle) * radius); draw(client, matrices, consumers, v.item, pos, camera, new class_243(0, -1, 0), v.kind == 3 ? 0.9f : 0.7f); }
            }
        }
        } finally { Performance.recordArt(System.nanoTime() - artStart); }
        });
    }

    /**
     * Pushes and pops the matrix stack around one item render, placing it relative to the camera,
     * turning its local up axis toward direction, applying a fixed -45° turn and scaling by size.
     * World light is sampled at the block under pos.
     */
    private static void draw(class_310 client, class_4587 matrices, class_4597 consumers, class_1799 item, class_243 pos, class_243 camera, class_243 direction, float size) {
        matrices.method_22903(); matrices.method_22904(pos.field_1352 - camera.field_1352, pos.field_1351 - camera.field_1351, pos.field_1350 - camera.field_1350); Vector3f dir = new Vector3f((float) direction.field_1352, (float) direction.field_1351, (float) direction.field_1350);
        // A near-zero direction skips the align step, because normalizing a zero-length vector has
        // no defined direction.
        if (dir.lengthSquared() > 0.0001) matrices.method_22907(new Quaternionf().rotationTo(new Vector3f(0, 1, 0), dir.normalize())); matrices.method_22907(class_7833.field_40718.rotationDegrees(-45)); matrices.method_22905(size, size, size);
        int light = class_761.method_23794(client.field_1687, class_2338.method_49638(pos)); client.method_1480().method_23178(item, class_811.field_4319, light, class_4608.field_21444, matrices, consumers, client.field_1687, 0); matrices.method_22909();
    }
}
