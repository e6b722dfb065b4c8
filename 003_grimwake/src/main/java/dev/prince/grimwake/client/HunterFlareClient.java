/*
 * Plays three kinds of server-sent visual effects on the client: an arrow flying between two
 * points, a flare column with ground rings, and a pack of translucent wolves that circle and bite
 * a target entity. A global packet receiver parses each message and hands the decoded values to
 * the client thread with client.execute, which appends to one of three static lists. The
 * end-of-tick handler ages each entry, drops expired ones and spawns particles from a shared
 * per-tick spark budget. The after-entities render handler then draws the surviving entries with
 * partial-tick interpolation. init must run once before anything appears; a disconnect, or a tick
 * with no world loaded, empties all three lists.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.HunterFlare;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1493;
import net.minecraft.class_1667;
import net.minecraft.class_1921;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4066;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5819;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds only static state; the three lists are written inside client.execute callbacks and by
 * tick, and render iterates them afterwards.
 */
public final class HunterFlareClient {
    /**
     * Capped at 16 arrows, 16 lights and 24 hounds; the receiver trims the oldest entries from the
     * front of the list.
     */
    private static final List<Arrow> ARROWS = new ArrayList<>();
    private static final List<Light> LIGHTS = new ArrayList<>();
    private static final List<Hound> HOUNDS = new ArrayList<>();
    private static final class_2960 WOLF = new class_2960("textures/entity/wolf/wolf_angry.png");
    /**
     * Compared against squared distances, so the effective limit is 64 * 64 = 4096.
     */
    private static final double FX_RANGE = 64.0D;
    /**
     * FADE is the number of ticks a hound keeps drifting and fading after its last bite; the
     * colours are packed 0xRRGGBB and split into channels with shifts and masks.
     */
    private static final int FADE = 14, EMBER = 0xFFB35C, CORE = 0xFFE2B0, GHOST = 0xBFE8FF;

    /**
     * Registers the packet receiver, the disconnect cleanup, the tick handler and the render
     * handler; calling it twice would register each of them twice.
     */
    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(HunterFlare.VISUAL, (client, handler, buf, sender) -> {
            try {
                // A leading type byte selects the layout: 0 is an arrow, 1 a light, 2 a hound
                // pack, and any other value is ignored.
                byte type = buf.readByte();
                if (type == 0) {
                    class_243 from = vec(buf), to = vec(buf);
                    long start = buf.readLong();
                    // Clamped to 1..20 so the progress divisions in tick and render never divide
                    // by zero; a byte of 0 becomes 1 and 255 becomes 20.
                    int travel = Math.max(1, Math.min(20, buf.readUnsignedByte()));
                    // A non-finite coordinate in either endpoint drops the whole message.
                    if (!ok(from) || !ok(to)) return;
                    // Reading happens on the receiving thread, but the list is changed only in
                    // this deferred task, which captures already-decoded values.
                    client.execute(() -> {
                        if (client.field_1687 == null) return;
                        class_1667 arrow = new class_1667(client.field_1687, from.field_1352, from.field_1351, from.field_1350);
                        arrow.method_5639(5);
                        ARROWS.add(new Arrow(from, to, start, travel, arrow));
                        while (ARROWS.size() > 16) ARROWS.remove(0);
                    });
                    return;
                }
                if (type == 1) {
                    class_243 at = vec(buf);
                    long start = buf.readLong();
                    // The variable-length duration is clamped to 1..200 ticks.
                    int duration = Math.max(1, Math.min(200, buf.method_10816()));
                    if (!ok(at)) return;
                    client.execute(() -> {
                        LIGHTS.add(new Light(at, start, duration));
                        while (LIGHTS.size() > 16) LIGHTS.remove(0);
                    });
                    return;
                }
                if (type != 2) return;
                class_243 center = vec(buf);
                long start = buf.readLong();
                // At most 8 hounds are read; any further entries in the buffer are left unread.
                int n = Math.min(8, buf.readUnsignedByte());
                if (!ok(center)) return;
                // Each accepted hound is stored as {spawn, target, first, gap, bites, index}, with
                // the slot index kept for the base angle.
                java.util.ArrayList<Object[]> made = new java.util.ArrayList<>();
                for (int i = 0; i < n; i++) {
                    class_243 spawn = vec(buf);
                    int target = buf.method_10816();
                    // first is at least 1 and gap at least 2, so the divisions and the modulo in
                    // houndPos and tick never see zero; bites stays within 1..6.
                    int first = Math.max(1, buf.readUnsignedByte());
                    int gap = Math.max(2, buf.readUnsignedByte());
                    int bites = Math.max(1, Math.min(6, buf.readUnsignedByte()));
                    // A hound with a bad spawn is skipped, but its fields have already been read,
                    // so the next entry stays aligned.
                    if (ok(spawn)) made.add(new Object[]{spawn, target, first, gap, bites, i});
                }
                client.execute(() -> {
                    if (client.field_1687 == null) return;
                    for (Object[] data : made) {
                        // The base angle is index * 1.7 radians, which spreads the pack around the
                        // prey; for example, slot 2 starts at 3.4.
                        HOUNDS.add(new Hound((class_243) data[0], (int) data[1], (int) data[2], (int) data[3], (int) data[4],
                                start, ((int) data[5]) * 1.7D, new class_1493(class_1299.field_6055, client.field_1687)));
                    }
                    while (HOUNDS.size() > 24) HOUNDS.remove(0);
                });
            } catch (RuntimeException ignored) {
            }
        });
        // Clearing on disconnect keeps effects from one session from replaying in the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            long pf = GrimProfiler.start();
            // The profiler stop call sits in finally, so the measurement closes even if tick
            // throws; both handlers pass 4 to the profiler.
            try { tick(client); } finally { GrimProfiler.stop(4, pf); }
        });
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            long pf = GrimProfiler.start();
            try { render(context); } finally { GrimProfiler.stop(4, pf); }
        });
    }

    private static void clear() {
        ARROWS.clear();
        LIGHTS.clear();
        HOUNDS.clear();
    }

    private static class_243 vec(class_2540 buf) {
        return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static boolean ok(class_243 v) {
        return Double.isFinite(v.field_1352) && Double.isFinite(v.field_1351) && Double.isFinite(v.field_1350);
    }

    /**
     * Thins the requested count through OriginFxGate, then scales it by the particle setting:
     * field_18199 gives 0, field_18198 gives half, and anything else gives the full value. For
     * example, if thin returns 8 under field_18198, the result is 4.
     */
    private static int budget(class_310 client, int per) {
        per = OriginFxGate.thin(4, per);
        class_4066 mode = client.field_1690.method_42475().method_41753();
        if (mode == class_4066.field_18199) return 0;
        if (mode == class_4066.field_18198) return per / 2;
        return per;
    }

    private static void tick(class_310 client) {
        // Without a world there is nothing to spawn into, so all pending effects are dropped.
        if (client.field_1687 == null) {
            clear();
            return;
        }
        long time = client.field_1687.method_8510();
        // One budget is shared by the arrows, lights and hounds in that order, so earlier entries
        // can use it up before later ones get any.
        int sparks = budget(client, 8);
        class_1297 camera = client.field_1719;
        Iterator<Arrow> arrowIt = ARROWS.iterator();
        while (arrowIt.hasNext()) {
            Arrow arrow = arrowIt.next();
            // Each arrow lives one tick past its travel time; with start 100 and travel 10, it is
            // removed at time 112, when 12 > 11.
            if (time - arrow.start() > arrow.travel() + 1) {
                arrowIt.remove();
                continue;
            }
            // Progress is clamped to 0..1, so an arrow whose start lies in the future sits at
            // from, and one past its travel sits at to.
            double p = Math.max(0.0D, Math.min(1.0D, (double) (time - arrow.start()) / arrow.travel()));
            class_243 at = arrow.from().method_35590(arrow.to(), p);
            if (sparks > 0 && camera != null && camera.method_5707(at) < FX_RANGE * FX_RANGE) {
                sparks--;
                client.field_1687.method_8406(class_2398.field_11240, at.field_1352, at.field_1351, at.field_1350, 0, 0, 0);
                client.field_1687.method_8406(class_2398.field_11251, at.field_1352, at.field_1351, at.field_1350, 0, 0.01D, 0);
            }
        }
        Iterator<Light> lightIt = LIGHTS.iterator();
        while (lightIt.hasNext()) {
            Light light = lightIt.next();
            long age = time - light.start();
            if (age > light.duration()) {
                lightIt.remove();
                continue;
            }
            // The upward burst fires only on the tick where age is exactly 0, so a light first
            // ticked after its start never bursts. The burst draws on its own budget rather than
            // on sparks.
            if (age == 0 && camera != null && camera.method_5707(light.at()) < FX_RANGE * FX_RANGE) {
                class_5819 random = client.field_1687.method_8409();
                for (int i = 0; i < Math.min(18, budget(client, 18)); i++) {
                    client.field_1687.method_8406(class_2398.field_11240, light.at().field_1352, light.at().field_1351 + 0.2D, light.at().field_1350,
                            (random.method_43058() - 0.5D) * 0.5D, 0.15D + random.method_43058() * 0.20D,
                            (random.method_43058() - 0.5D) * 0.5D);
                }
            }
            // Every third tick, one falling spark appears 3 to 6 blocks above the light, within
            // ±0.7 horizontally.
            if (age % 3 == 0 && sparks > 0 && camera != null && camera.method_5707(light.at()) < FX_RANGE * FX_RANGE) {
                sparks--;
                class_5819 random = client.field_1687.method_8409();
                client.field_1687.method_8406(class_2398.field_11240,
                        light.at().field_1352 + (random.method_43058() - 0.5D) * 1.4D, light.at().field_1351 + 3.0D + random.method_43058() * 3.0D,
                        light.at().field_1350 + (random.method_43058() - 0.5D) * 1.4D, 0, -0.05D, 0);
            }
        }
        Iterator<Hound> houndIt = HOUNDS.iterator();
        while (houndIt.hasNext()) {
            Hound hound = houndIt.next();
            long age = time - hound.start;
            // A hound is kept until FADE ticks after its last bite; with first 5, gap 4 and bites
            // 3, last is 13 and removal happens once age exceeds 27.
            if (age > hound.last() + FADE) {
                houndIt.remove();
                continue;
            }
            // The target is looked up by id every tick; while it is missing, the last known
            // position is reused, which starts out as the spawn point.
            class_1297 prey = client.field_1687.method_8469(hound.target);
            if (prey != null) hound.lastPrey = prey.method_19538();
            class_243 at = houndPos(hound, hound.lastPrey, age);
            // One position per tick is appended, and only the newest 9 are kept for the trail
            // strip in render.
            hound.trail.addLast(at);
            while (hound.trail.size() > 9) hound.trail.removeFirst();
            // A blood burst plays on ticks first, first+gap, and so on up to last; with first 5
            // and gap 4, that is 5, 9 and 13, each costing one spark.
            if (age >= hound.first && age <= hound.last() && (age - hound.first) % hound.gap == 0
                    && sparks > 0 && camera != null && camera.method_5707(at) < FX_RANGE * FX_RANGE) {
                sparks--;
                class_5819 random = client.field_1687.method_8409();
                for (int i = 0; i < 4; i++) {
                    client.field_1687.method_8406(class_2398.field_22246, hound.lastPrey.field_1352, hound.lastPrey.field_1351 + 0.7D,
                            hound.lastPrey.field_1350, (random.method_43058() - 0.5D) * 0.2D, 0.08D,
                            (random.method_43058() - 0.5D) * 0.2D);
                }
            }
        }
    }

    // Leap from the spawn point onto a ring around the prey, lunge in and out on each bite, then drift away and rise.
    private static class_243 houndPos(Hound hound, class_243 prey, double age) {
        // The orbit angle advances 0.1 radians per tick from the hound's base angle, in every
        // phase.
        double ang = hound.base + age * 0.1D, r, hop = 0.0D;
        // Approach phase: s runs from 0 to 1, e = 3s²−2s³ eases the motion, and the lift sin(πe)
        // peaks at 1 block halfway before landing on the 0.9 ring.
        if (age < hound.first) {
            double s = age / hound.first;
            double e = s * s * (3.0D - 2.0D * s);
            return hound.spawn.method_35590(ring(prey, 0.9D, ang), e)
                    .method_1031(0, Math.sin(Math.PI * e) * 1.0D, 0);
        }
        if (age <= hound.last()) {
            // Bite phase: frac cycles once per gap, so the radius is 0.7 on each bite tick and
            // swings out to 2.3 midway. With gap 4, age first+2 gives frac 0.5, radius 2.3 and hop
            // 0.3.
            double k = (age - hound.first) / hound.gap, frac = k - Math.floor(k);
            r = 0.7D + 1.6D * Math.sin(Math.PI * frac);
            hop = 0.3D * Math.sin(Math.PI * frac);
        } else {
            // Retreat phase: u climbs to 1 over FADE ticks, widening the radius from 0.7 to 3.7
            // and rising by up to 1 block, then holds there.
            double u = Math.min(1.0D, (age - hound.last()) / (double) FADE);
            r = 0.7D + u * 3.0D;
            hop = u * 1.0D;
        }
        return ring(prey, r, ang).method_1031(0, hop, 0);
    }

    /**
     * Point on a horizontal circle of radius r around prey, at the prey's height.
     */
    private static class_243 ring(class_243 prey, double r, double ang) {
        return new class_243(prey.field_1352 + Math.cos(ang) * r, prey.field_1351, prey.field_1350 + Math.sin(ang) * r);
    }

    /**
     * Draws nothing when there is no world, the context lacks a matrix stack or consumers, or the
     * gate reports channel 4 off.
     */
    private static void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || context.matrixStack() == null || context.consumers() == null) return;
        if (OriginFxGate.off(4)) return;
        class_243 camera = context.camera().method_19326();
        float delta = context.tickDelta();
        for (Arrow arrow : ARROWS) {
            // Adding the partial tick delta makes the arrow move smoothly between ticks; the
            // result is clamped to 0..1 as in tick.
            double p = Math.max(0.0F, Math.min(1.0F, (client.field_1687.method_8510() - arrow.start() + delta) / arrow.travel()));
            class_243 pos = arrow.from().method_35590(arrow.to(), p);
            class_243 dir = arrow.to().method_1020(arrow.from());
            // Yaw and pitch come from the fixed from→to direction and are written both through the
            // setters and into the fields, so the renderer sees one consistent angle.
            float yaw = (float) Math.toDegrees(Math.atan2(dir.field_1352, dir.field_1350));
            float pitch = (float) Math.toDegrees(Math.atan2(dir.field_1351, dir.method_37267()));
            arrow.entity().method_36456(yaw);
            arrow.entity().field_5982 = yaw;
            arrow.entity().method_36457(pitch);
            arrow.entity().field_6004 = pitch;
            // The position is passed relative to the camera.
            client.method_1561().method_3954(arrow.entity(), pos.field_1352 - camera.field_1352, pos.field_1351 - camera.field_1351,
                    pos.field_1350 - camera.field_1350, yaw, delta, context.matrixStack(), context.consumers(), 15728880);
        }
        // Lights beyond FX_RANGE are skipped, and the age passed in includes the partial tick.
        for (Light light : LIGHTS) if (light.at().method_1025(camera) < FX_RANGE * FX_RANGE) light(context, light, client.field_1687.method_8510() - light.start() + delta);
        int index = 0;
        for (Hound hound : HOUNDS) {
            // index counts every hound, drawn or not, so OriginFxGate.keep decides by list
            // position which ones are drawn.
            if (OriginFxGate.keep(4, index++)) hound(client, context, hound, client.field_1687.method_8510() - hound.start + delta);
        }
    }

    private static void light(WorldRenderContext context, Light light, double age) {
        // Fades in over 4 ticks and out over the final 12; with duration 100, age 2 gives 0.5 and
        // age 94 gives 0.5.
        float fade = (float) Math.max(0.0D, Math.min(1.0D, Math.min(age / 4.0D, (light.duration() - age) / 12.0D)));
        if (fade <= 0) return;
        class_243 camera = context.camera().method_19326();
        Matrix4f matrix = context.matrixStack().method_23760().method_23761();
        class_243 at = light.at().method_1020(camera);
        // A slow ±8% pulse applied to the column widths and the disc radius.
        double pulse = 1.0D + 0.08D * Math.sin(age * 0.6D);
        Quaternionf rot = context.camera().method_23767();
        // Camera-facing axes, so the glow disc always faces the viewer.
        Vector3f right = new Vector3f(1, 0, 0).rotate(rot);
        Vector3f up = new Vector3f(0, 1, 0).rotate(rot);
        // The column is 6 blocks tall: a wide, dim ember ribbon with a narrow, bright core ribbon
        // over it.
        class_243 top = at.method_1031(0.0D, 6.0D, 0.0D);
        ribbon(context.consumers().getBuffer(class_1921.method_23593()), matrix, at, top, (float) (0.22D * pulse), EMBER, (int) (70 * fade));
        ribbon(context.consumers().getBuffer(class_1921.method_23593()), matrix, at, top, (float) (0.06D * pulse), CORE, (int) (210 * fade));
        disc(context.consumers().getBuffer(class_1921.method_23593()), matrix, at.method_1031(0, 0.4D, 0), right, up, 0.0F, (float) (1.3D * pulse), EMBER, (int) (150 * fade), 0);
        // A radius-9 ground circle, drawn as a 0.12-wide bright rim plus a faint fill whose alpha
        // drops from 26 at the centre to 8 at the rim.
        double r = 9.0D;
        class_4588 buf = context.consumers().getBuffer(class_1921.method_23593());
        groundRing(buf, matrix, at.method_1031(0, 0.06D, 0), r - 0.12D, r, EMBER, (int) (150 * fade), (int) (150 * fade));
        groundRing(buf, matrix, at.method_1031(0, 0.06D, 0), 0.0D, r - 0.12D, EMBER, (int) (26 * fade), (int) (8 * fade));
        // The ripple grows from the centre to the rim every 20 ticks and becomes more transparent
        // as it widens.
        double ripple = (age * 0.05D) % 1.0D;
        groundRing(buf, matrix, at.method_1031(0, 0.07D, 0), r * ripple, r * ripple + 0.1D, CORE, (int) (120 * fade * (1 - ripple)), (int) (120 * fade * (1 - ripple)));
    }

    private static void hound(class_310 client, WorldRenderContext context, Hound hound, double age) {
        // Uses the prey's position interpolated for this frame, or the last known position when
        // the entity is gone.
        class_1297 prey = client.field_1687.method_8469(hound.target);
        class_243 preyPos = prey != null ? prey.method_30950(context.tickDelta()) : hound.lastPrey;
        class_243 at = houndPos(hound, preyPos, age);
        class_243 camera = context.camera().method_19326();
        if (at.method_1025(camera) > FX_RANGE * FX_RANGE) return;
        // Fades in over the first 3 ticks and out over FADE ticks after the last bite, with a
        // ceiling of 0.62.
        float alpha = (float) (age > hound.last() ? Math.max(0, 1.0D - (age - hound.last()) / FADE) : Math.min(1.0D, age / 3.0D)) * 0.62F;
        if (alpha <= 0.02F) return;
        class_243 dir = preyPos.method_1020(at);
        // Turns the wolf to face the prey, and every yaw field below gets the same value so body
        // and head agree.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
        class_1493 wolf = hound.wolf;
        wolf.field_6012 = (int) age;
        wolf.field_42108.method_48568(0.9F, 1.0F);
        wolf.method_36456(yaw);
        wolf.field_5982 = yaw;
        wolf.method_5636(yaw);
        wolf.field_6220 = yaw;
        wolf.method_5847(yaw);
        wolf.field_6259 = yaw;
        class_4587 matrices = context.matrixStack();
        matrices.method_22903();
        matrices.method_22904(at.field_1352 - camera.field_1352, at.field_1351 - camera.field_1351, at.field_1350 - camera.field_1350);
        // The wolf is drawn 15% larger than normal.
        matrices.method_22905(1.15F, 1.15F, 1.15F);
        // Every render layer is redirected to a tinted, translucent wolf texture.
        class_4597 ghost = layer -> new Ghost(context.consumers().getBuffer(class_1921.method_23580(WOLF)), alpha, GHOST);
        client.method_1561().method_3954(wolf, 0.0D, 0.0D, 0.0D, yaw, context.tickDelta(),
                matrices, ghost, 15728880);
        matrices.method_22909();
        // The trail needs at least two points; they are lifted 0.5 and made camera-relative. Its
        // alpha is 170 × 0.7 at full strength and follows the hound's fade through alpha / 0.62.
        if (hound.trail.size() >= 2) {
            java.util.ArrayList<class_243> points = new java.util.ArrayList<>();
            for (class_243 p : hound.trail) points.add(p.method_1031(0, 0.5D, 0).method_1020(camera));
            strip(context.consumers().getBuffer(class_1921.method_23593()), context.matrixStack().method_23760().method_23761(),
                    points, 0.09F, GHOST, (int) (170 * alpha / 0.62F * 0.7));
        }
    }

    // Passes vertices through, tinting their color and scaling their alpha.
    private static final class Ghost implements class_4588 {
        private final class_4588 in;
        private final float alpha;
        private final int tr, tg, tb;

        /**
         * Splits the packed tint into 0..255 channels once, so each vertex only multiplies.
         */
        Ghost(class_4588 in, float alpha, int rgb) {
            this.in = in;
            this.alpha = alpha;
            this.tr = rgb >> 16 & 255;
            this.tg = rgb >> 8 & 255;
            this.tb = rgb & 255;
        }

        public class_4588 method_22912(double x, double y, double z) {
            in.method_22912(x, y, z);
            return this;
        }

        public class_4588 method_1336(int r, int g, int b, int a) {
            // Each channel is multiplied by the tint over 255, so a white 255 red becomes 191
            // under GHOST's 0xBF. Alpha is scaled by the fade factor.
            in.method_1336(r * tr / 255, g * tg / 255, b * tb / 255, (int) (a * alpha));
            return this;
        }

        public class_4588 method_22913(float u, float v) {
            in.method_22913(u, v);
            return this;
        }

        public class_4588 method_22917(int u, int v) {
            in.method_22917(u, v);
            return this;
        }

        public class_4588 method_22921(int u, int v) {
            in.method_22921(u, v);
            return this;
        }

        public class_4588 method_22914(float x, float y, float z) {
            in.method_22914(x, y, z);
            return this;
        }

        public void method_1344() {
            in.method_1344();
        }

        public void method_22901(int r, int g, int b, int a) {
            in.method_22901(r, g, b, a);
        }

        public void method_35666() {
            in.method_35666();
        }
    }

    /**
     * The side vector comes from the segment direction and its camera-relative midpoint,
     * normalized and scaled to w; a non-finite result or zero alpha draws nothing. The quad runs
     * a−side, b−side, b+side, a+side.
     */
    private static void ribbon(class_4588 buf, Matrix4f matrix, class_243 a, class_243 b, float w, int rgb, int alpha) {
        class_243 dir = b.method_1020(a);
        class_243 side = dir.method_1036(a.method_1019(b).method_1021(0.5D)).method_1029().method_1021(w);
        if (!Double.isFinite(side.field_1352) || alpha <= 0) return;
        class_243[] v = {a.method_1020(side), b.method_1020(side), b.method_1019(side), a.method_1019(side)};
        for (class_243 p : v) buf.method_22918(matrix, (float) p.field_1352, (float) p.field_1351, (float) p.field_1350)
                .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.min(255, alpha)).method_1344();
    }

    /**
     * Width and alpha taper from zero at the oldest point to full at the newest; with 9 points,
     * point 4 gets half the width.
     */
    private static void strip(class_4588 buf, Matrix4f matrix, List<class_243> pts, float width, int rgb, int alpha) {
        int n = pts.size();
        if (n < 2 || alpha <= 0) return;
        class_243[] side = new class_243[n];
        for (int i = 0; i < n; i++) {
            // Interior points take the direction between their two neighbours, and the end points
            // use their single neighbour.
            class_243 dir = pts.get(Math.min(n - 1, i + 1)).method_1020(pts.get(Math.max(0, i - 1)));
            side[i] = dir.method_1036(pts.get(i)).method_1029();
            // A non-finite side vector is replaced with class_243.field_1353 instead of poisoning
            // the vertices.
            side[i] = Double.isFinite(side[i].field_1352) ? side[i].method_1021(width * i / (n - 1.0F)) : class_243.field_1353;
        }
        for (int i = 1; i < n; i++) {
            int a0 = (int) (alpha * (i - 1) / (n - 1.0F)), a1 = (int) (alpha * i / (n - 1.0F));
            class_243 p = pts.get(i - 1), q = pts.get(i);
            vertex(buf, matrix, p.method_1020(side[i - 1]), rgb, a0);
            vertex(buf, matrix, q.method_1020(side[i]), rgb, a1);
            vertex(buf, matrix, q.method_1019(side[i]), rgb, a1);
            vertex(buf, matrix, p.method_1019(side[i - 1]), rgb, a0);
        }
    }

    private static void vertex(class_4588 buf, Matrix4f matrix, class_243 v, int rgb, int alpha) {
        buf.method_22918(matrix, (float) v.field_1352, (float) v.field_1351, (float) v.field_1350)
                .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.min(255, alpha)).method_1344();
    }

    /**
     * Builds a 28-segment ring from r0 to r1 in the plane spanned by right and up, with alpha ai
     * at r0 and ao at r1. With r0 = 0 and ao = 0, as light uses it, it is a filled disc that fades
     * to nothing at the edge.
     */
    private static void disc(class_4588 buf, Matrix4f matrix, class_243 center, Vector3f right, Vector3f up,
                              float r0, float r1, int rgb, int ai, int ao) {
        int steps = 28;
        for (int i = 0; i < steps; i++) {
            float a0 = (float) (i * Math.PI * 2.0D / steps);
            float a1 = (float) ((i + 1) * Math.PI * 2.0D / steps);
            float[][] v = {{r0, a1, ai}, {r1, a1, ao}, {r1, a0, ao}, {r0, a0, ai}};
            for (float[] p : v) {
                float x = (float) Math.cos(p[1]) * p[0];
                float y = (float) Math.sin(p[1]) * p[0];
                buf.method_22918(matrix, (float) center.field_1352 + right.x() * x + up.x() * y, (float) center.field_1351 + right.y() * x + up.y() * y,
                        (float) center.field_1350 + right.z() * x + up.z() * y).method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, (int) p[2]).method_1344();
            }
        }
    }

    /**
     * A flat 40-segment ring at the centre's height, skipped entirely when both alphas are zero or
     * below.
     */
    private static void groundRing(class_4588 buf, Matrix4f matrix, class_243 center, double r0, double r1, int rgb,
                                     int ai, int ao) {
        if (ai <= 0 && ao <= 0) return;
        int steps = 40;
        for (int i = 0; i < steps; i++) {
            double a0 = i * Math.PI * 2.0D / steps, a1 = (i + 1) * Math.PI * 2.0D / steps;
            double[][] v = {{r0, a0, ai}, {r1, a0, ao}, {r1, a1, ao}, {r0, a1, ai}};
            // Emit each quad in both windings so it shows from above and below.
            for (int side = 0; side < 2; side++) {
                for (int k = 0; k < 4; k++) {
                    double[] p = v[side == 0 ? k : 3 - k];
                    buf.method_22918(matrix, (float) (center.field_1352 + Math.cos(p[1]) * p[0]), (float) center.field_1351,
                            (float) (center.field_1350 + Math.sin(p[1]) * p[0])).method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255,
                            (int) p[2]).method_1344();
                }
            }
        }
    }

    /**
     * Total number of live effects across the three lists.
     */
    public static int activeForTests() {
        return ARROWS.size() + LIGHTS.size() + HOUNDS.size();
    }

    /**
     * Arrow timing is in world ticks from start; entity is the object handed to the entity
     * renderer for drawing.
     */
    private record Arrow(class_243 from, class_243 to, long start, int travel, class_1667 entity) {}

    private record Light(class_243 at, long start, int duration) {}

    /**
     * All fields are fixed except lastPrey and trail, which tick updates each tick and render
     * reads.
     */
    private static final class Hound {
        final class_243 spawn;
        final int target, first, gap, bites;
        final long start;
        final double base;
        final class_1493 wolf;
        class_243 lastPrey;
        final ArrayDeque<class_243> trail = new ArrayDeque<>();

        Hound(class_243 spawn, int target, int first, int gap, int bites, long start, double base, class_1493 wolf) {
            this.spawn = spawn;
            this.target = target;
            this.first = first;
            this.gap = gap;
            this.bites = bites;
            this.start = start;
            this.base = base;
            this.wolf = wolf;
            this.lastPrey = spawn;
        }

        /**
         * Age of the final bite: with first 5, gap 4 and 3 bites, it is 5 + 2 × 4 = 13; with one
         * bite, it equals first.
         */
        int last() {
            return first + (bites - 1) * gap;
        }
    }
}
