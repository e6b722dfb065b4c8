/*
 * Each RAIN packet turns every target id and spot into a Fall in one shared list. Each client tick
 * emits particles and removes falls that have landed or lost their target. Each frame draws the
 * remaining falls at positions interpolated with tickDelta. Both passes work out position through
 * end and then pos, so the particle trail and the drawn model follow the same path. All list
 * changes happen on the client thread, since the receiver adds through client.execute.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.LichArts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;

/** Client half of the lich arrow rain: each arrow is an item model drawn in the
 *  world pass after entities, falling onto a target entity or a fixed spot,
 *  with a particle trail while falling and a burst when it lands. */
public final class LichRainRenderer {
    /**
     * A targetEntityId of -1 marks a spot fall aimed at durableAim. spin is a start angle in
     * degrees, and ticks is the fall's length in world ticks.
     */
    private record Fall(int targetEntityId, class_243 durableAim, class_1799 proto, long startTime,
                        int ticks, float spin) {}

    /**
     * Oldest first, capped at 96 entries by the receiver.
     */
    private static final List<Fall> FALLS = new ArrayList<>();

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(
                LichArts.RAIN, (client, handler, buf, responseSender) -> {
                    try {
                        int itemId = buf.method_10816();
                        int modelData = buf.readInt();
                        // ticks is clamped to 1–40; the lower bound keeps the progress division in
                        // tick and render from dividing by zero.
                        int ticks = Math.max(1, Math.min(40, buf.method_10816()));
                        class_1799 proto = new class_1799(
                                class_7923.field_41178.method_10200(itemId));
                        // A modelData of 0 leaves the stack without a CustomModelData tag.
                        if (modelData != 0) {
                            proto.method_7948().method_10569("CustomModelData", modelData);
                        }
                        // Target and spot counts are each capped at 16, and only that many entries
                        // are read.
                        int targetCount = Math.min(16, buf.method_10816());
                        int[] targets = new int[targetCount];
                        for (int i = 0; i < targetCount; i++) targets[i] = buf.method_10816();
                        int posCount = Math.min(16, buf.method_10816());
                        class_243[] spots = new class_243[posCount];
                        for (int i = 0; i < posCount; i++) {
                            spots[i] = new class_243(
                                    buf.readDouble(), buf.readDouble(), buf.readDouble());
                        }
                        client.execute(() -> {
                            if (client.field_1687 == null) return;
                            long now = client.field_1687.method_8510();
                            // Seeding with world time gives every fall from one packet its own
                            // spin drawn from one sequence.
                            Random spin = new Random(now);
                            for (int id : targets) FALLS.add(new Fall(
                                    id, null, proto, now, ticks, spin.nextFloat() * 360f));
                            for (class_243 spot : spots) {
                                // Only the x coordinate is tested; a spot whose x is not finite is
                                // skipped.
                                if (Double.isFinite(spot.field_1352)) FALLS.add(new Fall(
                                        -1, spot, proto, now, ticks, spin.nextFloat() * 360f));
                            }
                            // bound it: drop the oldest beyond a sane ceiling
                            while (FALLS.size() > 96) FALLS.remove(0);
                        });
                    } catch (RuntimeException ignored) {
                    }
                });
        // state must not leak across worlds
        ClientPlayConnectionEvents.DISCONNECT
                .register((h, c) -> FALLS.clear());

        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            if (FALLS.isEmpty() || c.field_1687 == null) return;
            long now = c.field_1687.method_8510();
            Iterator<Fall> it = FALLS.iterator();
            while (it.hasNext()) {
                Fall f = it.next();
                class_243 end = end(c, f, 0f);
                if (end == null) {
                    it.remove();
                    continue;
                }
                // Progress as a fraction of the fall, e.g. start 100, ticks 20, now 110 gives 0.5.
                double t = (double) (now - f.startTime) / f.ticks;
                // On landing, ten particles burst at the end point and the fall is removed.
                if (t >= 1.0) {
                    for (int i = 0; i < 10; i++) {
                        c.field_1687.method_8406(class_2398.field_38002, end.field_1352, end.field_1351, end.field_1350,
                                (c.field_1687.field_9229.method_43058() - 0.5) * 0.15, 0.05,
                                (c.field_1687.field_9229.method_43058() - 0.5) * 0.15);
                    }
                    it.remove();
                    continue;
                }
                class_243 pos = pos(f, end, t);
                c.field_1687.method_8406(class_2398.field_22246, pos.field_1352, pos.field_1351 + 0.3, pos.field_1350,
                        0, 0.02, 0); // arrow trail
                // A second particle is added on ticks when method_43048(3) returns 0.
                if (c.field_1687.field_9229.method_43048(3) == 0) {
                    c.field_1687.method_8406(class_2398.field_23114, pos.field_1352, pos.field_1351 + .5, pos.field_1350, 0, .03, 0);
                }
            }
        });

        WorldRenderEvents.AFTER_ENTITIES.register(ctx -> {
            if (FALLS.isEmpty()) return;
            class_310 c = class_310.method_1551();
            if (c.field_1687 == null || ctx.matrixStack() == null || ctx.consumers() == null) return;
            class_243 cam = ctx.camera().method_19326();
            class_4587 m = ctx.matrixStack();
            float delta = ctx.tickDelta();
            for (Fall f : FALLS) {
                class_243 end = end(c, f, delta);
                if (end == null) continue;
                // Adding the partial tick smooths motion between ticks. The cap at 1 draws a fall
                // still waiting for removal at its end point.
                double t = Math.min(1.0f, (c.field_1687.method_8510() - f.startTime + delta) / f.ticks);
                class_243 pos = pos(f, end, t);
                m.method_22903();
                m.method_22904(pos.field_1352 - cam.field_1352, pos.field_1351 - cam.field_1351, pos.field_1350 - cam.field_1350);
                // The model turns a further 90 degrees across the fall on top of its random start
                // angle.
                m.method_22907(class_7833.field_40716.rotationDegrees(f.spin + (float) t * 90f));
                m.method_22907(class_7833.field_40718.rotationDegrees(135f)); // point-down
                m.method_22905(1.1f, 1.1f, 1.1f);
                int light = class_761.method_23794(
                        c.field_1687, class_2338.method_49638(pos));
                c.method_1480().method_23178(f.proto,
                        class_811.field_4319,
                        // an arrow in flight glows faintly
                        Math.max(light & 0xFFFF, 0xB0) | (Math.max(light >>> 16, 0xB0) << 16),
                        class_4608.field_21444,
                        m, ctx.consumers(), c.field_1687, 0);
                m.method_22909();
            }
        });
    }

    /** A locked fall tracks its target every frame; one without a target falls to
     *  its spot. Returns null once the target is gone. */
    private static class_243 end(class_310 c, Fall f, float delta) {
        if (f.targetEntityId < 0) return f.durableAim;
        class_1297 target = c.field_1687.method_8469(f.targetEntityId);
        if (target == null) return null;
        // The fall aims at 60% of the target's height above its interpolated position, so it
        // follows a moving target.
        return target.method_30950(delta).method_1031(0, target.method_17682() * 0.6, 0);
    }

    /** Position along the fall: starts nine blocks above the end and spirals
     *  inward as it lands. */
    private static class_243 pos(Fall f, class_243 end, double t) {
        // At t=0 the drop is 9 and the swirl radius 1.2. At t=0.5 the drop is about 2.97 and the
        // radius 0.6. At t=1 both reach 0, exactly at the end point.
        double drop = 9.0 * Math.pow(1.0 - t, 1.6); // ease-out: fast then settle
        double swirl = (1.0 - t) * 1.2;
        double a = Math.toRadians(f.spin) + t * 2.4;
        return end.method_1031(Math.cos(a) * swirl, drop, Math.sin(a) * swirl);
    }

    /**
     * Count of falls currently tracked, read straight from the shared list.
     */
    public static int active() { return FALLS.size(); }
}
