/*
 * Decodes a rain packet, averages its targets into a centre, then either opens a new sun ten
 * blocks above that centre or extends and pulses one already close by, and queues one falling item
 * per target starting on that sun's rim. A client tick pass advances every fall, shares a small
 * particle budget among trails, bursts particles on landing and drops falls that have finished or
 * lost their target, while also expiring old suns. A render pass after entities draws each sun in
 * range as camera-facing disc, rim, halo and strand quads, then draws the falling items. FALLS and
 * ECLIPSES are the state shared by these handlers, all registered in init(), and both are cleared
 * on disconnect or whenever no world is loaded. Static counters and the LAST arrays keep figures
 * from the latest draws for the test accessors at the end.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.LichArts;
import dev.prince.grimwake.LichGeoFx;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

/**
 * Client side of the lich's item rain: a sun opens above the volley and items fall
 * from its rim onto each target entity or point.
 */
public final class LichRainRenderer {
    /** A falling item; a negative target means {@link #spot} is the impact point. */
    private record Fall(int target, net.minecraft.class_243 spot, net.minecraft.class_1799 item,
                        long start, int ticks, float spin, net.minecraft.class_243 sky) {
    }

    /**
     * A sun above one volley's centre. A later volley close by extends and pulses it
     * instead of opening another.
     */
    private static final class Eclipse {
        /**
         * Mean of the volley's loaded entities and finite spots; a later volley merges into this
         * sun when its centre lies within 3 blocks, that is a squared distance under 9.
         */
        final net.minecraft.class_243 centre;
        /**
         * World time the sun opened; the fade-in and the 80-tick merge window both count from
         * here.
         */
        final long start;
        /**
         * Last active tick, raised by each merge to now + ticks + 14; the sun fades over the 8
         * ticks after this and is removed once the time passes end + 8.
         */
        long end;
        /**
         * Palette row 0 to 5 from the opening packet; merged volleys keep it and do not change the
         * colour.
         */
        final int theme;
        /**
         * World time of the latest merge, or -1 when none, which keeps renderAll out of the pulse
         * branch.
         */
        long pulseAt = -1;

        Eclipse(net.minecraft.class_243 c, long s, long e, int theme) {
            this.centre = c;
            this.start = s;
            this.end = e;
            this.theme = theme;
        }
    }

    /**
     * Pending falls in arrival order; capped at 96 by dropping the oldest first.
     */
    private static final List<Fall> FALLS = new ArrayList<>();
    /**
     * Live suns in opening order, capped at 8; themeForTests reads the newest one.
     */
    private static final List<Eclipse> ECLIPSES = new ArrayList<>();
    /**
     * Height of the sun above the volley centre in blocks; the opening sound plays at half this
     * height.
     */
    private static final double HEIGHT = 10.0;

    // Particles are only spawned this close to the camera entity.
    private static final double FX_RANGE = 48.0;
    /**
     * Most trail particle puffs spawned per client tick, summed over every fall.
     */
    private static final int TRAIL_PER_TICK = 12;
    /**
     * Particles in each landing burst.
     */
    private static final int LANDING = 6;
    /**
     * Full sun radius in blocks; RIM_START places fall starts just outside it.
     */
    public static final float SUN_R = 2.0f;
    public static final float RIM_START = SUN_R + 0.05f;
    /**
     * Suns and falling items farther than this from the camera are not drawn.
     */
    public static final double SUN_RANGE = 96.0;
    /**
     * Ticks a new sun takes to fade in, ticks it fades out before removal, and length of one merge
     * pulse.
     */
    static final float OPEN = 9.0f;
    static final float CLOSE = 8.0f;
    static final float PULSE = 8.0f;
    /**
     * Opening sound id; opened() uses a built-in sound when this id is not registered.
     */
    private static final net.minecraft.class_2960 SPELL =
            new net.minecraft.class_2960("simplyswords", "dark_sword_spell");
    private static long serial = 1;
    /**
     * Test counters: suns drawn, rim starts in the camera plane, flat rim starts, merges and
     * frames that left the matrix stack unbalanced.
     */
    private static long sunDraws, rayStarts, rimStarts, pulses, stackLeaks;

    /**
     * Quads emitted this frame, the highest frame total seen, and sun draws that drawFlat refused.
     */
    private static long frameQuads, maxFrameQuads, drawsSkipped;
    /**
     * Animation phase name of the last sun that was actually drawn.
     */
    private static String lastAnim = "none";

    /** Length and view-axis share of the last camera-relative rim offset, for tests. */
    private static final double[] LAST_RIM = {-1, -1};
    /**
     * Registers the packet receiver, the disconnect handler, the tick handler and the render hook,
     * after initialising the mist depth and geo client helpers.
     */
    public static void init() {
        LichGraveMistDepth.init();

        LichGeoClient.init();

        // Payload order is item raw id, custom model number, flight ticks, an id count and ids, a
        // spot count and xyz doubles, then an optional theme byte; any RuntimeException while
        // reading drops the whole packet.
        ClientPlayNetworking.registerGlobalReceiver(LichArts.RAIN, (client, handler, buf, sender) -> {
            try {
                int raw = buf.method_10816();
                int model = buf.readInt();
                // A packet is untrusted input, so cap the counts.
                int ticks = Math.max(1, Math.min(40, buf.method_10816()));
                net.minecraft.class_1799 item = new net.minecraft.class_1799(
                        net.minecraft.class_7923.field_41178.method_10200(raw));
                // A zero model number leaves the item without CustomModelData.
                if (model != 0) {
                    item.method_7948().method_10569("CustomModelData", model);
                }

                // At most 32 entity ids are kept; they are resolved later inside the client task,
                // so an entity may already be gone by then.
                int n = Math.min(32, buf.method_10816());
                int[] ids = new int[n];
                for (int i = 0; i < n; i++) {
                    ids[i] = buf.method_10816();
                }
                // At most 18 point targets, each read as three doubles.
                int m = Math.min(18, buf.method_10816());
                net.minecraft.class_243[] spots = new net.minecraft.class_243[m];
                for (int i = 0; i < m; i++) {
                    spots[i] = new net.minecraft.class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                }

                // The theme byte is optional.
                int theme = buf.isReadable() ? net.minecraft.class_3532.method_15340(buf.readUnsignedByte(), 0, 5) : 0;

                // Decoding finishes here; everything that touches the world or the shared lists
                // runs inside this task handed to client.execute.
                client.execute(() -> {
                    if (client.field_1687 == null) {
                        return;
                    }
                    long now = client.field_1687.method_8510();
                    // Seeding with world time gives two volleys in the same tick the same sequence
                    // of rim angles.
                    java.util.Random rng = new java.util.Random(now);
                    // Sum the positions of loaded entities and finite spots to average them; e.g.
                    // one entity at x=0 and one spot at x=4 give centre x=2.
                    double sx = 0, sy = 0, sz = 0;
                    int count = 0;
                    for (int id : ids) {
                        net.minecraft.class_1297 e = client.field_1687.method_8469(id);
                        if (e == null) {
                            continue;
                        }
                        sx += e.method_23317();
                        sy += e.method_23318();
                        sz += e.method_23321();
                        count++;
                    }
                    for (net.minecraft.class_243 spot : spots) {
                        if (!Double.isFinite(spot.field_1352)) {
                            continue;
                        }
                        sx += spot.field_1352;
                        sy += spot.field_1351;
                        sz += spot.field_1350;
                        count++;
                    }
                    // With no loaded entity and no finite spot there is nothing to aim at, so no
                    // sun and no falls are made.
                    if (count == 0) {
                        return;
                    }
                    net.minecraft.class_243 centre = new net.minecraft.class_243(sx / count, sy / count, sz / count);

                    // Take the first sun within 3 blocks that opened under 80 ticks ago.
                    Eclipse sun = ECLIPSES.stream()
                            .filter(e -> e.centre.method_1025(centre) < 9.0 && now - e.start < 80)
                            .findFirst().orElse(null);
                    if (sun == null) {
                        // The sun outlives the flight by 14 ticks; e.g. now=100 and ticks=20 give
                        // end=134, fade-out from tick 134 and removal at tick 143.
                        sun = new Eclipse(centre, now, now + ticks + 14, theme);
                        ECLIPSES.add(sun);
                        // Evicts the oldest suns first once more than 8 are open.
                        while (ECLIPSES.size() > 8) {
                            ECLIPSES.remove(0);
                        }
                        // Only a newly opened sun plays the opening sound; merges pulse instead.
                        opened(client, centre);
                    } else {
                        // A merge never shortens the sun; it only pushes end later and restarts
                        // the pulse.
                        sun.end = Math.max(sun.end, now + ticks + 14);
                        sun.pulseAt = now;
                        pulses++;
                    }

                    // Falls start from the merged sun's rim even when this volley's own centre is
                    // slightly off.
                    net.minecraft.class_243 top = sun.centre.method_1031(0, HEIGHT, 0);
                    for (int id : ids) {
                        // One random angle per fall picks its rim start and also sets its spin and
                        // swirl phase in pos().
                        float a = rng.nextFloat() * 360f;
                        FALLS.add(new Fall(id, null, item, now, ticks, a, rim(top, a)));
                    }
                    for (net.minecraft.class_243 spot : spots) {
                        if (!Double.isFinite(spot.field_1352)) {
                            continue;
                        }
                        float a = rng.nextFloat() * 360f;
                        // Target -1 marks a point fall whose impact is the stored spot.
                        FALLS.add(new Fall(-1, spot, item, now, ticks, a, rim(top, a)));
                    }
                    // Over 96 falls, the oldest are dropped first.
                    while (FALLS.size() > 96) {
                        FALLS.remove(0);
                    }
                });
            } catch (RuntimeException malformed) {
                // A packet is untrusted input: drop it.
            }
        });

        // Leaving a server drops all falls and suns so none carry into the next world.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            FALLS.clear();
            ECLIPSES.clear();
        });

        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            if (c.field_1687 == null) {
                FALLS.clear();
                ECLIPSES.clear();
                return;
            }
            long now = c.field_1687.method_8510();
            // Suns expire 8 ticks after end, the same moment renderAll's close fade reaches zero.
            ECLIPSES.removeIf(e -> now > e.end + 8);
            if (FALLS.isEmpty()) {
                return;
            }
            // Budget shared by all falls this tick; falls later in the list get no trail once it
            // is spent.
            int budget = TRAIL_PER_TICK;
            net.minecraft.class_243 eye = c.field_1719 == null ? null : c.field_1719.method_19538();
            java.util.Iterator<Fall> it = FALLS.iterator();
            while (it.hasNext()) {
                Fall f = it.next();
                // Evaluated at partial tick 0; a null end means the target entity is no longer
                // loaded, and the fall is discarded with no landing burst.
                net.minecraft.class_243 end = end(c, f, 0f);
                if (end == null) {
                    it.remove();
                    continue;
                }
                // Progress in ticks; e.g. 10 ticks into a 20-tick flight gives t=0.5, and a fall
                // lands once t reaches 1.
                double t = (double) (now - f.start) / f.ticks;
                // Without a camera entity nothing counts as near, so falls still advance and
                // expire but spawn no particles.
                boolean near = eye != null && eye.method_1025(end) < FX_RANGE * FX_RANGE;

                // The landing burst happens on the first tick t reaches 1, and the fall is removed
                // that same tick.
                if (t >= 1) {
                    if (near) {
                        for (int i = 0; i < LANDING; i++) {
                            c.field_1687.method_8406(net.minecraft.class_2398.field_38002, end.field_1352, end.field_1351, end.field_1350,
                                    (c.field_1687.field_9229.method_43058() - 0.5) * 0.15, 0.05,
                                    (c.field_1687.field_9229.method_43058() - 0.5) * 0.15);
                        }
                    }
                    it.remove();
                    continue;
                }
                if (near && budget > 0) {
                    budget--;
                    net.minecraft.class_243 pos = pos(f, end, t);
                    c.field_1687.method_8406(net.minecraft.class_2398.field_22246, pos.field_1352, pos.field_1351 + 0.3, pos.field_1350, 0, 0.02, 0);
                    // About one trail puff in four also gets a second particle higher up.
                    if (c.field_1687.field_9229.method_43048(4) == 0) {
                        c.field_1687.method_8406(net.minecraft.class_2398.field_23114, pos.field_1352, pos.field_1351 + 0.5, pos.field_1350, 0, 0.03, 0);
                    }
                }
            }
        });

        // Notes the matrix stack's state before rendering and compares it afterwards, so a frame
        // that leaves it changed is counted even if renderAll throws.
        WorldRenderEvents.AFTER_ENTITIES.register(ctx -> {
            net.minecraft.class_4587 stack = ctx.matrixStack();
            boolean flat = stack != null && stack.method_22911();
            try {
                renderAll(ctx);
            } finally {
                // Count a push without a matching pop; it would poison every later layer.
                if (stack != null && stack.method_22911() != flat) {
                    stackLeaks++;
                }
            }
        });
    }

    /**
     * Draws each sun in range and then each falling item; world positions are made camera-relative
     * by subtracting the camera position before drawing.
     */
    private static void renderAll(WorldRenderContext ctx) {
        net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
        if (c.field_1687 == null || ctx.matrixStack() == null || ctx.consumers() == null) {
            return;
        }
        net.minecraft.class_243 cam = ctx.camera().method_19326();
        net.minecraft.class_4587 m = ctx.matrixStack();
        float delta = ctx.tickDelta();
        long now = c.field_1687.method_8510();

        // Reset the per-frame quad count that drawFlat adds to; its peak is kept in maxFrameQuads.
        frameQuads = 0;
        int full = 0;
        for (Eclipse sun : ECLIPSES) {
            net.minecraft.class_243 at = sun.centre.method_1031(0, HEIGHT, 0).method_1020(cam);
            if (at.method_1027() > SUN_RANGE * SUN_RANGE) {
                continue;
            }

            // Age, remaining time and pulse time include the partial tick so the fades move
            // smoothly between ticks.
            double age = now - sun.start + delta;
            double remaining = sun.end + 8 - now - delta;
            double since = now + delta - sun.pulseAt;
            // open ramps 0 to 1 over 9 ticks and close ramps 1 to 0 over the last 8; the drawn
            // strength is the smaller, e.g. 4.5 ticks after opening open=0.5.
            float open = (float) Math.min(1, age / OPEN);
            float close = (float) Math.max(0, Math.min(1, remaining / CLOSE));

            float pulse = 0f;
            String anim;
            // Closing wins over opening and pulsing, so a short sun that begins closing before
            // fully open reports close.
            if (remaining <= CLOSE) {
                anim = "close";
            } else if (age < OPEN) {
                anim = "open";
            } else if (sun.pulseAt >= 0 && since < PULSE) {
                anim = "pulse";
                // A half sine over 8 ticks, peaking at 1 four ticks after the merge and back to 0
                // at 8.
                pulse = (float) Math.sin(Math.PI * since / PULSE);
            } else {
                anim = "idle";
            }
            // Only the first two suns drawn this frame get the full detail level.
            int effects = Performance.effects();
            // full counts only suns actually drawn, so refused draws do not use up the two
            // full-detail slots.
            if (full >= 2) {
                effects = Math.min(effects, 1);
            }
            // A false return counts as skipped and leaves lastAnim unchanged.
            if (drawFlat(ctx, at, SUN_R,
                    Math.min(open, close), age, sun.theme, pulse, effects)) {
                sunDraws++;
                lastAnim = anim;
                full++;
            } else {
                drawsSkipped++;
            }

        }
        if (frameQuads > maxFrameQuads) {
            maxFrameQuads = frameQuads;
        }

        // Falling items.
        for (Fall f : FALLS) {
            // Uses the interpolated target position so items follow moving targets between ticks.
            net.minecraft.class_243 end = end(c, f, delta);
            if (end == null || end.method_1025(cam) > SUN_RANGE * SUN_RANGE) {
                continue;
            }
            // Capped at 1 so a fall past landing but not yet removed by the tick pass stays at its
            // end point.
            double t = Math.min(1f, (now - f.start + delta) / f.ticks);
            net.minecraft.class_243 pos = pos(f, end, t);

            // Each item has its own push and pop so transforms never build up across falls.
            m.method_22903();
            m.method_22904(pos.field_1352 - cam.field_1352, pos.field_1351 - cam.field_1351, pos.field_1350 - cam.field_1350);
            // Turns the item by its start angle plus a further 90 degrees over the flight, then
            // tilts it by a fixed 135 degrees.
            m.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(f.spin + (float) t * 90f));
            m.method_22907(net.minecraft.class_7833.field_40718.rotationDegrees(135f));
            m.method_22905(1.1f, 1.1f, 1.1f);
            // Light is sampled at the item's block and raised to the glow floor so items stay
            // visible in dark places.
            int light = net.minecraft.class_761.method_23794(c.field_1687,
                    net.minecraft.class_2338.method_49638(pos));
            c.method_1480().method_23178(f.item, net.minecraft.class_811.field_4319,
                    glowFloor(light), net.minecraft.class_4608.field_21444, m,
                    ctx.consumers(), c.field_1687, 0);
            m.method_22909();
        }
    }

    /** Start point on the sun's rim, in the camera plane when a camera is ready. */
    private static net.minecraft.class_243 rim(net.minecraft.class_243 top, float angle) {
        double a = Math.toRadians(angle);
        net.minecraft.class_4184 cam = net.minecraft.class_310.method_1551().field_1773 == null
                ? null : net.minecraft.class_310.method_1551().field_1773.method_19418();
        // With a ready camera the offset lies in the view plane, built from the camera's rotated x
        // and y axes, so the start sits on the rim as seen on screen; otherwise a flat horizontal
        // circle of the same radius is used.
        if (cam != null && cam.method_19332()) {
            org.joml.Quaternionf rot = cam.method_23767();
            org.joml.Vector3f left = new org.joml.Vector3f(1, 0, 0).rotate(rot);
            org.joml.Vector3f up = new org.joml.Vector3f(0, 1, 0).rotate(rot);
            double c = Math.cos(a) * RIM_START;
            double s = Math.sin(a) * RIM_START;
            net.minecraft.class_243 off = new net.minecraft.class_243(
                    left.x() * c + up.x() * s,
                    left.y() * c + up.y() * s,
                    left.z() * c + up.z() * s);
            org.joml.Vector3f fwd = new org.joml.Vector3f(0, 0, 1).rotate(rot);
            // Both axes are perpendicular to fwd, so the length should read RIM_START (2.05) and
            // the view-axis share near 0.
            LAST_RIM[0] = off.method_1033();
            LAST_RIM[1] = Math.abs(off.field_1352 * fwd.x()
                    + off.field_1351 * fwd.y()
                    + off.field_1350 * fwd.z()) / Math.max(1e-9, off.method_1033());
            rayStarts++;
            return top.method_1019(off);
        }
        // Counted apart from rayStarts so tests can tell which branch produced the starts.
        rimStarts++;
        return top.method_1031(Math.cos(a) * RIM_START, 0, Math.sin(a) * RIM_START);
    }

    /**
     * Plays the opening sound halfway between the volley centre and the sun at volume 0.9 and
     * pitch 0.8; it relies on a loaded world, which the packet task checks before calling it.
     */
    private static void opened(net.minecraft.class_310 c, net.minecraft.class_243 centre) {
        var sound = net.minecraft.class_7923.field_41172.method_10250(SPELL)
                ? net.minecraft.class_7923.field_41172.method_10223(SPELL)
                : net.minecraft.class_3417.field_23117.comp_349();
        net.minecraft.class_243 at = centre.method_1031(0, HEIGHT / 2, 0);
        c.field_1687.method_8486(at.field_1352, at.field_1351, at.field_1350,
                sound, net.minecraft.class_3419.field_15248, 0.9f, 0.8f, false);
    }

    /**
     * Strands drawn per sun at detail level 2 when its projected radius is at least 72 px.
     */
    static final int STRANDS = 24;

    /**
     * Ring width target in pixels; shape() widens w toward this on screen within its 4% to 16%
     * bounds.
     */
    private static final float MIN_RING_PX = 1.25f;

    /**
     * Per-draw geometry from shape(): disc radius, ring width, layer depth offset, alpha factors,
     * segment count, detail level, strand count and the band knots that drawFlat turns into quads.
     */
    static final class Shape {
        float rd, w, z, discAlpha, rimMul, haloMul;
        int n, lod, strands;
        float[] kr, ka;
        int[] kc, grp;
        /**
         * First knot index whose radius wobbles; knots from here outward form the outer halo.
         */
        int wobFrom;
        /** Projected disc radius in pixels. */
        double pr;
    }

    /** The packed light with block and sky light each raised to at least 0xB0, the glow floor. */
    static int glowFloor(int light) {
        return Math.max(light & 0xFFFF, 0xB0) | (Math.max(light >>> 16, 0xB0) << 16);
    }

    /**
     * Pure function of its arguments, so drawFlat and sunShapeForTests get the same geometry for
     * the same inputs.
     */
    static Shape shape(float fullRadius, float strength, double dist, double pxPerBlock, int effects) {
        Shape s = new Shape();
        float t = net.minecraft.class_3532.method_15363(strength, 0, 1);
        float sh = t * t * (3 - 2 * t);          // smoothstep

        // The radius grows from 62% to 100% of fullRadius as strength eases from 0 to 1.
        s.rd = fullRadius * (0.62f + 0.38f * sh);
        // For strength 0.5 the smoothstep is 0.5, so rd is 0.81 of fullRadius (1.62 for SUN_R),
        // disc alpha 0.9, rim factor 0.5 and halo factor 0.25; the halo trails the rim in both
        // fades.
        s.discAlpha = Math.min(1f, sh * 1.8f);
        s.rimMul = sh;
        s.haloMul = sh * sh;

        // Keeps px above zero so MIN_RING_PX / px stays finite.
        double px = Math.max(1e-4, pxPerBlock);
        s.pr = s.rd * px;
        // Width is 4% to 16% of rd, set to MIN_RING_PX on screen when that fits; e.g. rd=2 and
        // px=10 give 0.125, inside 0.08..0.32.
        s.w = (float) Math.min(.16 * s.rd, Math.max(.04f * s.rd, MIN_RING_PX / px));

        // Depth offset between the disc, rim and strand layers, growing with distance.
        s.z = (float) Math.max(0.0015, 0.004 * s.rd + 0.0004 * dist + 3.0e-6 * dist * dist);

        int e = net.minecraft.class_3532.method_15340(effects, 0, 2);
        // Effects are clamped to 0..2; level 2 drops to 1 while the projected radius is under 56
        // px.
        s.lod = e >= 2 ? (s.pr >= 56 ? 2 : 1) : e;

        s.strands = s.lod == 2 && s.pr >= 72 ? STRANDS : 0;

        // kr: band radii, ka: alphas, kc: palette slots, grp: 0 rim / 1 halo.
        float rd = s.rd, w = s.w;
        if (s.lod == 2) {
            // Since + binds tighter than &, this rounds ceil(π·sqrt(pr/0.4)) + 3 down to a
            // multiple of 4; e.g. pr=56 gives 38, then 41 & ~3 = 40. The clamp bounds are
            // multiples of 4 too, so n stays even and at most 96, as the disc loop and the
            // 100-entry scratch arrays require.
            s.n = Math.max(20, Math.min(96, (int) Math.ceil(Math.PI * Math.sqrt(Math.max(1, s.pr) / .4)) + 3 & ~3));
            // Seven knots from an inner soft edge through the bright rim pair to the far halo; the
            // first and last have zero alpha, so the bands fade out at both ends.
            s.kr = new float[]{rd - .45f * w - Math.max(.125f * rd, 3f * w), rd - .8f * w, rd - .45f * w, rd + .55f * w,
                    rd + 1.05f * w, rd + Math.max(.22f * rd, 4f * w), rd + Math.max(.72f * rd, 11f * w)};
            s.ka = new float[]{0, .30f, .92f, .92f, .52f, .34f, 0};
            s.kc = new int[]{3, 3, 1, 1, 2, 0, 0};
            s.grp = new int[]{0, 0, 0, 0, 1, 1, 1};
            s.wobFrom = 5;
        } else if (s.lod == 1) {
            // Level 1 has four knots, the rim pair then halo to zero alpha, with up to 48
            // segments.
            s.n = Math.max(20, Math.min(48, (int) Math.ceil(Math.PI * Math.sqrt(Math.max(1, s.pr) / .4)) + 3 & ~3));
            s.kr = new float[]{rd - .45f * w, rd + .55f * w, rd + 1.05f * w, rd + Math.max(.50f * rd, 8f * w)};
            s.ka = new float[]{.92f, .92f, .50f, 0};
            s.kc = new int[]{1, 1, 2, 0};
            s.grp = new int[]{0, 0, 1, 1};
            s.wobFrom = 3;
        } else {
            // Level 0 has three knots and 20 to 28 segments.
            s.n = Math.max(20, Math.min(28, (int) Math.ceil(Math.PI * Math.sqrt(Math.max(1, s.pr) / .4)) + 3 & ~3));
            s.kr = new float[]{rd - .45f * w, rd + .55f * w, rd + Math.max(.36f * rd, 6f * w)};
            s.ka = new float[]{.92f, .46f, 0};
            s.kc = new int[]{1, 1, 0};
            s.grp = new int[]{0, 1, 1};
            s.wobFrom = 2;
        }
        return s;
    }

    /** N/2 disc quads, N quads per band, one quad per strand. */
    static int quads(Shape s) {
        // E.g. level 2 with n=40 and 24 strands gives 20 + 6·40 + 24 = 284 quads.
        return s.n / 2 + (s.kr.length - 1) * s.n + s.strands;
    }

    // Per theme: halo, rim, halo/rim mix, hot rim.
    private static final int[][] SUN_RGB = new int[6][];

    static {
        // Theme 0 uses fixed colours; other rows derive rim as 80% toward white, slot 2 as 30%
        // from halo to rim, and slot 3 as halfway from rim to white.
        for (int t = 0; t < 6; t++) {
            // Themes beyond THEME_RGB reuse its last entry.
            int halo = t == 0 ? 0x9EC65C : LichGeoFx.THEME_RGB[Math.min(t, LichGeoFx.THEME_RGB.length - 1)];
            int rim = t == 0 ? 0xE2F8C8 : mix(halo, 0xFFFFFF, .80f);
            SUN_RGB[t] = new int[]{halo, rim, mix(halo, rim, .30f), mix(rim, 0xFFFFFF, .50f)};
        }
    }

    /**
     * Blends each 8-bit channel linearly, so t=0 gives a and t=1 gives b; fractions are truncated.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Deterministic per-strand noise in [0, 1). */
    private static float hash(int a, int b) {
        // Products wrap on int overflow; the low 24 bits divided by 2^24 give a value strictly
        // below 1.
        int h = a * 374761393 + b * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return ((h & 0xFFFFFF) / 16777216f);
    }

    /** Per-segment scratch: halo wobble, rim and halo alpha modulation, unit circle. */
    private static final float[] HW = new float[100], RM = new float[100], HA = new float[100], CS = new float[100], SN = new float[100];
    /**
     * Together they walk a band quad's corners: knot k at segment i+1, knot k+1 at i+1, knot k+1
     * at i, knot k at i.
     */
    private static final int[] QK = {0, 1, 1, 0}, QI = {1, 1, 0, 0};
    /**
     * Labels for LAST, in the order drawFlat fills it.
     */
    private static final String[] LAST_NAMES = {"discR", "discRound", "discMaxRgb", "discAlpha", "ringIn", "ringOut", "ringAlpha",
            "haloOut", "haloAlpha", "bloomAlpha", "quads", "segments", "strands", "plane", "face", "z", "lod", "distance",
            "ringPx", "haloRgb", "rimRgb"};
    private static final double[] LAST = new double[LAST_NAMES.length];

    /**
     * Draws one sun at the camera-relative point at, or returns false without drawing when it is
     * too faint, too small, within 0.3 blocks, beyond SUN_RANGE or not in front of the camera. It
     * shares static scratch arrays, so calls must not overlap.
     */
    static boolean drawFlat(WorldRenderContext ctx, net.minecraft.class_243 at,
                            float fullRadius, float strength, double time, int theme, float pulse, int effects) {
        if (strength <= 0.004f || fullRadius <= 0.002f) {
            return false;
        }
        org.joml.Quaternionf rot = ctx.camera().method_23767();
        org.joml.Vector3f left = new org.joml.Vector3f(1, 0, 0).rotate(rot);
        org.joml.Vector3f up = new org.joml.Vector3f(0, 1, 0).rotate(rot);
        org.joml.Vector3f fwd = new org.joml.Vector3f(0, 0, 1).rotate(rot);
        double dist = at.method_1033();
        // Distance along the view axis; 0.1 or less means behind or beside the camera.
        double depth = at.field_1352 * fwd.x() + at.field_1351 * fwd.y() + at.field_1350 * fwd.z();
        if (dist < .3 || dist > SUN_RANGE || depth <= .1) {
            return false;
        }
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        double fov = net.minecraft.class_3532.method_15340(
                mc.field_1690.method_41808().method_41753(), 30, 110);
        // Pixels per block at this distance, half the screen value read from the client over
        // dist·tan(fov/2); e.g. 720 at fov 70 and dist 10 gives about 51.4.
        double ppb = mc.method_22683().method_4506() * .5 / (dist * Math.tan(Math.toRadians(fov * .5)));
        Shape s = shape(fullRadius, strength, dist, ppb, effects);
        // The theme is clamped into SUN_RGB's rows.
        int[] col = SUN_RGB[net.minecraft.class_3532.method_15340(theme, 0, SUN_RGB.length - 1)];

        net.minecraft.class_4587 stack = ctx.matrixStack();
        org.joml.Matrix4f m = stack.method_23760().method_23761();
        float cx = (float) at.field_1352, cy = (float) at.field_1351, cz = (float) at.field_1350;
        int n = s.n, quads = 0;
        float rd = s.rd;

        // Unit circle plus slow wobble of the halo edge and the rim/halo alpha.
        for (int i = 0; i <= n; i++) {
            int j = i == n ? 0 : i;
            double th = 2 * Math.PI * j / n;
            CS[i] = (float) Math.cos(th);
            SN[i] = (float) Math.sin(th);
            HW[i] = (float) (1
                    + .05 * Math.sin(5 * th + .021 * time)
                    + .04 * Math.sin(8 * th - .017 * time + 1.3));
            // Slow per-segment breathing; a full pulse also raises rim alpha by 5% and halo alpha
            // by 22%.
            RM[i] = (float) ((1 + .035 * Math.sin(3 * th + .048 * time)) * (1 + .05 * pulse));
            HA[i] = (float) ((1 + .05 * Math.sin(4 * th - .036 * time + 2)) * (1 + .22 * pulse));
        }

        // Black disc, pushed slightly behind the centre so the rim draws over it.
        float kd = (float) ((depth + s.z) / depth);
        float dx0 = cx * kd, dy0 = cy * kd, dz0 = cz * kd, rr = rd * kd;
        net.minecraft.class_4588 disc = ctx.consumers().getBuffer(net.minecraft.class_1921.method_49042());
        int da = Math.round(255 * s.discAlpha), discRgb = 0;
        float minR = Float.MAX_VALUE, maxR = 0;
        // Each step writes the centre and three rim points spanning two segments, so n/2 quads
        // close the circle.
        for (int i = 0; i < n; i += 2) {
            put(disc, m, dx0, dy0, dz0, left, up, 0, 0, discRgb, da);
            for (int v = 2; v >= 0; v--) {
                float x = CS[i + v] * rr, y = SN[i + v] * rr;
                put(disc, m, dx0, dy0, dz0, left, up, x, y, discRgb, da);
                // Dividing by kd gives the unpushed radius; the spread of minR and maxR becomes
                // the roundness test value.
                float r = len(left, up, x, y) / kd;
                minR = Math.min(minR, r);
                maxR = Math.max(maxR, r);
            }
            quads++;
        }

        // Rim and halo bands, one quad per segment and band.
        net.minecraft.class_4588 light = ctx.consumers().getBuffer(net.minecraft.class_1921.method_23593());
        int K = s.kr.length;
        double ringIn = 0, ringOut = 0;
        int ringAlpha = 0, haloAlpha = 0, bloomAlpha = 0;
        float haloOut = 0;
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < K - 1; k++) {
                for (int v = 0; v < 4; v++) {
                    int knot = k + QK[v], idx = i + QI[v];
                    float r = s.kr[knot];
                    // Only halo knots wobble, so the rim keeps its exact radius.
                    if (knot >= s.wobFrom) {
                        r = rd + (r - rd) * HW[idx];        // radial wobble of the outer halo
                    }
                    // Rim knots are scaled by rimMul and RM, halo knots by haloMul and HA, then
                    // clamped to 1 and turned into 0..255.
                    float a = s.ka[knot] * (s.grp[knot] == 0 ? s.rimMul * RM[idx] : s.haloMul * HA[idx]);
                    int ia = Math.round(255 * Math.min(1, a));
                    put(light, m, cx, cy, cz, left, up, CS[idx] * r, SN[idx] * r, col[s.kc[knot]], ia);
                    // Record the first segment's radii and alphas for the test hooks.
                    if (i == 0) {
                        if (s.kc[knot] == 1 && ia > 0) {
                            // ringIn uses 0 as its unset value until the first rim-coloured vertex
                            // is seen.
                            ringIn = ringIn == 0 ? r : Math.min(ringIn, r);
                            ringOut = Math.max(ringOut, r);
                            ringAlpha = Math.max(ringAlpha, ia);
                        }
                        if (s.grp[knot] == 1) {
                            haloAlpha = Math.max(haloAlpha, ia);
                        }
                        // At level 2 the first two knots are the soft inner bloom.
                        if (knot < 2 && s.lod == 2) {
                            bloomAlpha = Math.max(bloomAlpha, ia);
                        }
                        if (ia > 0) {
                            haloOut = Math.max(haloOut, r);
                        }
                    }
                }
                quads++;
            }
        }

        // Faint strands, pulled slightly toward the camera.
        if (s.strands > 0) {
            // The mirror of kd: (depth - z) / depth moves strands forward along the view ray with
            // the same screen size.
            float ks = (float) ((depth - s.z) / depth);
            float sx0 = cx * ks, sy0 = cy * ks, sz0 = cz * ks;
            int sc = col[2];
            for (int j = 0; j < s.strands; j++) {
                float h1 = hash(j, 1), h2 = hash(j, 2), h3 = hash(j, 3);
                // Slots are evenly spaced, jittered by up to ±0.35 of a slot through h1, and turn
                // slowly with time.
                double th = (j + .7 * (h1 - .5)) * 2 * Math.PI / s.strands + time * .0008;
                // Length runs 45% to 95% of rd, half-width 8% to 15%.
                float len = rd * (.45f + .50f * (float) Math.pow(h2, 1.5));
                float hw = rd * (.08f + .07f * h1);
                // Strands belong to the halo, so they fade with haloMul.
                float a = Math.min(1f, (.10f + .10f * h3) * (float) (1 + .08 * Math.sin(.03 * time + j * 2.1)) * s.haloMul * (1 + .5f * pulse));
                int ia = Math.round(255 * a);
                if (ia <= 0) {
                    continue;
                }
                // Kite quad: base just outside the disc carries the alpha, the two side points at
                // 30% of the length and the tip are transparent, so each strand fades outward.
                float dx = (float) Math.cos(th), dy = (float) Math.sin(th), px = -dy, py = dx;
                float r0 = rd * 1.03f, mid = r0 + .30f * len;
                put(light, m, sx0, sy0, sz0, left, up, dx * r0, dy * r0, sc, ia);
                put(light, m, sx0, sy0, sz0, left, up, dx * mid + px * hw, dy * mid + py * hw, sc, 0);
                put(light, m, sx0, sy0, sz0, left, up, dx * (r0 + len), dy * (r0 + len), sc, 0);
                put(light, m, sx0, sy0, sz0, left, up, dx * mid - px * hw, dy * mid - py * hw, sc, 0);
                quads++;
            }
        }
        frameQuads += quads;

        // plane is |normal·fwd|, 1 when the disc faces the view axis; face works out to
        // depth/dist, the cosine between the view axis and the sun's direction.
        org.joml.Vector3f normal = new org.joml.Vector3f(left).cross(up).normalize();
        org.joml.Vector3f back = new org.joml.Vector3f(fwd).negate();
        org.joml.Vector3f toCam = new org.joml.Vector3f((float) -at.field_1352, (float) -at.field_1351, (float) -at.field_1350).normalize();
        LAST[0] = maxR;
        LAST[1] = maxR > 0 ? (maxR - minR) / maxR : 0;
        LAST[2] = discRgb;
        LAST[3] = da;
        LAST[4] = ringIn;
        LAST[5] = ringOut;
        LAST[6] = ringAlpha;
        LAST[7] = haloOut;
        LAST[8] = haloAlpha;
        LAST[9] = bloomAlpha;
        LAST[10] = quads;
        LAST[11] = n;
        LAST[12] = s.strands;
        LAST[13] = Math.abs(normal.dot(fwd));
        LAST[14] = back.dot(toCam);
        LAST[15] = s.z;
        LAST[16] = s.lod;
        LAST[17] = dist;
        // Ring width converted to pixels.
        LAST[18] = s.w * ppb;
        LAST[19] = col[0];
        LAST[20] = col[1];
        return true;
    }

    /**
     * Writes one vertex at the centre plus x along l and y along u, through matrix m, with packed
     * RGB and alpha a.
     */
    private static void put(net.minecraft.class_4588 buf, org.joml.Matrix4f m, float cx, float cy, float cz,
                            org.joml.Vector3f l, org.joml.Vector3f u, float x, float y, int rgb, int a) {
        buf.method_22918(m,
                        cx + l.x() * x + u.x() * y,
                        cy + l.y() * x + u.y() * y,
                        cz + l.z() * x + u.z() * y)
                .method_1336((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, a)
                .method_1344();
    }

    /**
     * World length of the in-plane offset that put() would apply.
     */
    private static float len(org.joml.Vector3f l, org.joml.Vector3f u, float x, float y) {
        float vx = l.x() * x + u.x() * y, vy = l.y() * x + u.y() * y, vz = l.z() * x + u.z() * y;
        return (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
    }

    /**
     * Returns the stored spot for point falls, null when the target entity is not loaded,
     * otherwise a point 60% up the entity's height.
     */
    private static net.minecraft.class_243 end(net.minecraft.class_310 c, Fall f, float delta) {
        if (f.target < 0) {
            return f.spot;
        }
        net.minecraft.class_1297 e = c.field_1687.method_8469(f.target);
        if (e == null) {
            return null;
        }
        // Aim at about 60% of the target's height.
        return e.method_30950(delta).method_1031(0, e.method_17682() * .6, 0);
    }

    /** Eased quadratic curve from the sky point down to the end, with a shrinking swirl. */
    private static net.minecraft.class_243 pos(Fall f, net.minecraft.class_243 end, double t) {
        // Eases out: t=0.5 gives e≈0.69, so items cover most of the path early and slow near the
        // end; then a quadratic curve runs from the sky point through a control 4.5 blocks above
        // the end down to the end.
        double e = 1 - Math.pow(1 - t, 1.7);
        double u = 1 - e;
        net.minecraft.class_243 control = end.method_1031(0, 4.5, 0);
        net.minecraft.class_243 p = f.sky.method_1021(u * u)
                .method_1019(control.method_1021(2 * u * e))
                .method_1019(end.method_1021(e * e));
        double a = Math.toRadians(f.spin) + t * 3;
        // Swirl radius shrinks from 0.7 to 0 at t=1, so the item reaches the end point exactly.
        double swirl = (1 - t) * .7;
        return p.method_1031(Math.cos(a) * swirl, 0, Math.sin(a) * swirl);
    }

    /**
     * Number of falls still queued.
     */
    public static int active() {
        return FALLS.size();
    }

    public static int sunsForTests() {
        return ECLIPSES.size();
    }

    public static long sunDrawsForTests() {
        return sunDraws;
    }

    public static long sunFallbacksForTests() {
        return 0;
    }

    public static long rayStartsForTests() {
        return rayStarts;
    }

    public static long rimStartsForTests() {
        return rimStarts;
    }

    /**
     * Returns copies so callers cannot change the recorded values.
     */
    public static double[] lastRimForTests() {
        return LAST_RIM.clone();
    }

    public static long pulsesForTests() {
        return pulses;
    }

    public static long skippedForTests() {
        return drawsSkipped;
    }

    public static String lastAnimForTests() {
        return lastAnim;
    }

    public static double sunRangeForTests() {
        return SUN_RANGE;
    }

    /**
     * Theme of the newest sun, or -1 when none is open.
     */
    public static int themeForTests() {
        return ECLIPSES.isEmpty() ? -1 : ECLIPSES.get(ECLIPSES.size() - 1).theme;
    }

    public static long stackLeaksForTests() {
        return stackLeaks;
    }

    public static long maxFrameQuadsForTests() {
        return maxFrameQuads;
    }

    public static void resetStatsForTests() {
        maxFrameQuads = 0;
    }

    /** Row order is given by {@link #lastSunNamesForTests()}. */
    public static double[] lastSunForTests() {
        return LAST.clone();
    }

    public static String[] lastSunNamesForTests() {
        return LAST_NAMES.clone();
    }

    /**
     * {rd, w, ringIn, ringOut, haloOut, discAlpha, rimAlpha, haloAlpha, bloomAlpha, segments, quads,
     * strands, z, lod, ringPx, pr}.
     */
    public static double[] sunShapeForTests(float fullRadius, float strength, double dist, int effects) {
        // Same formula as drawFlat with a screen value of 720 and a field of view of 70 degrees.
        double ppb = 360.0 / (dist * Math.tan(Math.toRadians(35)));
        Shape s = shape(fullRadius, strength, dist, ppb, effects);
        int first = -1, last = -1;
        // The first and last knots with palette slot 1 give the unwobbled inner and outer ring
        // radii.
        for (int k = 0; k < s.kc.length; k++) {
            if (s.kc[k] != 1) {
                continue;
            }
            if (first < 0) {
                first = k;
            }
            last = k;
        }
        // Peak alpha per group from knot alphas and fade factors, without the per-segment
        // modulation.
        double rimA = 0, haloA = 0;
        for (int k = 0; k < s.ka.length; k++) {
            if (s.grp[k] == 0) {
                rimA = Math.max(rimA, s.ka[k] * s.rimMul);
            } else {
                haloA = Math.max(haloA, s.ka[k] * s.haloMul);
            }
        }
        // Bloom is the second knot's alpha, and only level 2 has it.
        double bloom = s.lod == 2 ? s.ka[1] * s.rimMul : 0;
        return new double[]{s.rd, s.w, s.kr[first], s.kr[last], s.kr[s.kr.length - 1],
                255 * s.discAlpha, 255 * rimA, 255 * haloA, 255 * bloom, s.n, quads(s), s.strands, s.z, s.lod, s.w * ppb, s.pr};
    }
}
