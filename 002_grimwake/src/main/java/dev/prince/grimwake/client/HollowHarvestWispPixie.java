/*
 * Draws small glowing pixies that hover near an owner's shoulder, keeps a short dust trail behind
 * each one, and renders the bolts and glows they fire. tick runs per game tick and creates,
 * updates and reaps the shared PIXIES state, while render, streak, softGlow and boltDust read or
 * add to it during world rendering. Every drawn shape is a camera-facing quad built by quad, which
 * samples a radial dot texture that ensureDot builds once, on first use. beginFrame should run
 * once per frame before render so the per-frame body cap is reset.
 */
package dev.prince.grimwake.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class HollowHarvestWispPixie {
    private HollowHarvestWispPixie() {
    }

    /**
     * The texture is generated in code by ensureDot rather than loaded from resources.
     */
    private static final class_2960 DOT = new class_2960("grimwake_reborn",
            "textures/hollow_harvest/pixie_dot_generated.png");
    static final int CORE = 0x00FFF4DC;
    static final int HALO = 0x00FFB84A;
    static final int WING = 0x00DDEEFF;
    static final int DUST = 0x00FFD27A;
    static final int MAX_PIXIES = 16;
    static final int MAX_DUST = 32;
    static final double RANGE = 48.0;

    /**
     * One dust mote: spawn position, per-tick velocity, spawn tick, lifetime in ticks, half-size,
     * colour, and a phase offset so neighbouring motes twinkle out of step.
     */
    private record Speck(class_243 at, class_243 v, long born, int life, float size, int rgb, float seed) {
    }

    /**
     * Per-owner state: last is the previous tick's position, used to tell whether the pixie moved;
     * seen is the last tick it was updated; fired starts at -100 so no flash shows before the
     * first shot.
     */
    private static final class Pixie {
        class_243 last;
        long seen;
        long fired = -100;
        final List<Speck> dust = new ArrayList<>();
    }

    /**
     * Keyed by owner entity id; tick, fired and boltDust all write here.
     */
    private static final Map<Integer, Pixie> PIXIES = new HashMap<>();
    private static final Random RANDOM = new Random();
    private static boolean dotReady;
    /**
     * frameDrawn counts bodies drawn this frame, and lastFrameDrawn keeps the previous frame's
     * total for frameForTests.
     */
    private static int frameDrawn, lastFrameDrawn;
    private static long bodies, streaks;

    /** Deterministic world-space position. Re-deriving it is what makes the
     *  bolt able to start exactly where the light actually is. */
    static class_243 where(class_1297 owner, double time, float delta) {
        class_243 shoulder = HollowHarvestCombatCardsClient.shoulder(owner, time, delta);
        return shoulder.method_1019(zip(owner.method_5628(), time));
    }

    /**
     * Gives the pixie's offset from the shoulder: a short outward dart at the start of each cycle,
     * and zero for the rest of it. For id 5, period is 46 + 5*3 = 61 and u is time + 68.5, so the
     * pixie darts only while u % 61 is below 12.
     */
    static class_243 zip(int id, double time) {
        double period = 46 + (id & 7) * 3; // staggered cycles
        double u = time + id * 13.7;
        double phase = u % period;
        if (phase >= 12) return class_243.field_1353; // tucked close
        // The seed is the cycle index, so direction and height stay fixed within one dart and
        // change on the next.
        Random r = new Random((long) Math.floor(u / period) * 31 + id); // new shape each cycle
        double a = r.nextDouble() * Math.PI * 2;
        double up = (r.nextDouble() - 0.35) * 0.10; // mostly sideways, slightly biased upward
        // e rises over the first 3 ticks as 1-(1-p/3)^2 (phase 1.5 gives 0.75), then falls
        // linearly back to 0 by phase 12. Smoothstepping turns 0.75 into 0.84, and the horizontal
        // radius tops out at 0.16.
        double e = phase < 3 ? 1 - (1 - phase / 3) * (1 - phase / 3)
                : 1 - class_3532.method_15350((phase - 3) / 9, 0, 1);
        e = e * e * (3 - 2 * e); // ease out, ease back in
        return new class_243(Math.cos(a) * 0.16 * e, up * e, Math.sin(a) * 0.16 * e);
    }

    /** Leaves a dust trail behind a moving pixie and reaps the dead. */
    static void tick(class_310 client, Map<Integer, Integer> masks, int wispBit, int level) {
        // With no world or camera entity there is nothing to track, so all state is dropped.
        if (client.field_1687 == null || client.field_1719 == null) {
            PIXIES.clear();
            return;
        }
        long now = client.field_1687.method_8510();
        class_243 cam = client.field_1719.method_19538();
        for (Map.Entry<Integer, Integer> e : masks.entrySet()) {
            if ((e.getValue() & wispBit) == 0) continue;
            class_1297 owner = client.field_1687.method_8469(e.getKey());
            // Owners beyond RANGE from the camera are skipped, so their seen stops updating and
            // the pixie is reaped after 40 ticks.
            if (owner == null || owner.method_5707(cam) > RANGE * RANGE) continue;
            Pixie px = PIXIES.computeIfAbsent(e.getKey(), k -> new Pixie());
            px.seen = now;
            class_243 at = where(owner, now, 1);
            if (level > 0 && px.last != null) {
                double moved = at.method_1022(px.last);
                // A pixie that moved more than 0.06 since the last tick sheds 2 motes at level 2
                // and 1 otherwise. A still pixie sheds one mote only on every eighth tick.
                int n = moved > 0.06 ? (level == 2 ? 2 : 1) : (now % 8 == 0 ? 1 : 0);
                for (int i = 0; i < n; i++) {
                    // Each mote spawns at a random point between the old and new positions,
                    // jittered by up to 0.03 on each axis. Its velocity makes it sink slightly,
                    // and it lives 12 to 21 ticks.
                    class_243 p = px.last.method_35590(at, RANDOM.nextDouble())
                            .method_1031((RANDOM.nextDouble() - 0.5) * 0.06,
                                    (RANDOM.nextDouble() - 0.5) * 0.06,
                                    (RANDOM.nextDouble() - 0.5) * 0.06);
                    add(px, new Speck(p, new class_243((RANDOM.nextDouble() - 0.5) * 0.010,
                            -0.004 - RANDOM.nextDouble() * 0.008, (RANDOM.nextDouble() - 0.5) * 0.010),
                            now, 12 + RANDOM.nextInt(10), 0.016f + RANDOM.nextFloat() * 0.018f,
                            RANDOM.nextInt(3) == 0 ? CORE : DUST, RANDOM.nextFloat() * 6.28f));
                }
            }
            // last is updated even at level 0, so turning the effect on later does not draw a
            // streak from a stale position.
            px.last = at;
            px.dust.removeIf(s -> now - s.born() > s.life());
        }
        // Pixies not refreshed by tick, fired or boltDust in the last 40 ticks are removed,
        // together with their dust.
        PIXIES.values().removeIf(px -> now - px.seen > 40);
    }

    /**
     * Caps the trail at MAX_DUST by dropping the oldest motes, which are at the front of the list.
     */
    private static void add(Pixie px, Speck s) {
        px.dust.add(s);
        while (px.dust.size() > MAX_DUST) px.dust.remove(0);
    }

    /** Marks the moment a pixie fired; the body flares for a few ticks after. */
    static void fired(int owner, long now) {
        // Raising seen to now keeps a freshly created pixie from being reaped before tick next
        // sees its owner.
        Pixie px = PIXIES.computeIfAbsent(owner, k -> new Pixie());
        px.fired = now;
        px.seen = Math.max(px.seen, now);
    }

    /** A thin shower of starlight between a pixie and its target. */
    static void boltDust(int owner, class_243 from, class_243 to, double reach, long now, int level) {
        // Dust is only added to pixies already tracked; an unknown owner or a non-positive reach
        // adds nothing.
        Pixie px = PIXIES.get(owner);
        if (px == null || level == 0 || reach <= 0) return;
        for (int i = 0; i < (level == 2 ? 3 : 1); i++) {
            // reach is a fraction of the way from from to to, so motes land only on the part of
            // the path covered so far.
            class_243 p = from.method_35590(to, RANDOM.nextDouble() * reach)
                    .method_1031((RANDOM.nextDouble() - 0.5) * 0.10,
                            (RANDOM.nextDouble() - 0.5) * 0.10,
                            (RANDOM.nextDouble() - 0.5) * 0.10);
            add(px, new Speck(p, new class_243(0, -0.006, 0), now, 8 + RANDOM.nextInt(8),
                    0.014f + RANDOM.nextFloat() * 0.014f,
                    RANDOM.nextBoolean() ? CORE : DUST, RANDOM.nextFloat() * 6.28f));
        }
    }

    static void clear() {
        PIXIES.clear();
    }

    /**
     * Saving the count before resetting lets frameForTests report the finished frame.
     */
    static void beginFrame() {
        lastFrameDrawn = frameDrawn;
        frameDrawn = 0;
    }

    /** Draws one pixie body; when level is above 0 also its trail and wings. */
    static void render(WorldRenderContext context, class_1297 owner, double time, float delta, int level) {
        // Once MAX_PIXIES bodies have been drawn this frame, further pixies draw neither dust nor
        // body.
        if (frameDrawn >= MAX_PIXIES) return;
        ensureDot();
        class_243 cam = context.camera().method_19326();
        Quaternionf rot = context.camera().method_23767();
        Vector3f right = new Vector3f(1, 0, 0).rotate(rot);
        Vector3f up = new Vector3f(0, 1, 0).rotate(rot);
        Matrix4f m = context.matrixStack().method_23760().method_23761();
        class_4588 buf = context.consumers().getBuffer(class_1921.method_23026(DOT));

        Pixie px = PIXIES.get(owner.method_5628());

        if (px != null && level > 0) for (Speck s : px.dust) {
            // time is compared in ticks with born, so a mote's age is also its drift multiplier
            // along v.
            double age = time - s.born();
            if (age < 0 || age > s.life()) continue;
            double k = age / s.life();
            class_243 p = s.at().method_1019(s.v().method_1021(age)).method_1020(cam);
            // Motes within 0.5 blocks of the camera are skipped so they don't fill the view.
            if (p.method_1027() < 0.5 * 0.5) continue;
            double twinkle = 0.55 + 0.45 * Math.sin(time * 1.9 + s.seed());
            billboard(buf, m, p, right, up, s.size() * (1 - 0.4 * k), s.rgb(), (1 - k) * twinkle);
        }

        class_243 at = where(owner, time, delta).method_1020(cam);
        if (at.method_1027() < 0.5 * 0.5) return; // too close to the camera

        // Only bodies that actually draw count toward the cap.
        frameDrawn++;
        bodies++;
        double pulse = 0.5 + 0.5 * Math.sin(time * 0.13 + owner.method_5628());
        // The flash decays linearly over 4 ticks after firing. One tick after a shot it is 0.75,
        // which enlarges the halo by 0.135 and adds 0.375 to its level.
        double flash = px == null ? 0 : class_3532.method_15350(1 - (time - px.fired) / 4.0, 0, 1);
        // Three stacked billboards: a wide amber halo, a smaller warm core, and a tiny white
        // center at full level.
        billboard(buf, m, at, right, up, 0.21 + 0.02 * pulse + 0.18 * flash,
                HALO, 0.36 + 0.08 * pulse + 0.50 * flash);
        billboard(buf, m, at, right, up, 0.075 + 0.05 * flash, CORE, 0.85 + 0.15 * pulse);
        billboard(buf, m, at, right, up, 0.030, 0x00FFFFFF, 1);

        if (level > 0) {
            // Each side gets an upper wing at about 0.275 to 0.725 radians and a lower wing at
            // 1.815 to 2.085 radians, mirrored by side. Flap moves the two in opposite directions.
            double flap = Math.sin(time * 3.7 + owner.method_5628()) * 0.45;
            for (int side = -1; side <= 1; side += 2) {
                wing(buf, m, at, right, up, side * (0.5 + flap * 0.5), 0.17, 0.05,
                        0.20 + 0.10 * Math.abs(Math.sin(time * 2.3 + side)));
                wing(buf, m, at, right, up, side * (1.95 - flap * 0.3), 0.10, 0.034,
                        0.15 + 0.08 * Math.abs(Math.sin(time * 2.9 - side)));
            }
        }
    }

    /** The traveling mote: a head larger than everything behind it, followed
     *  by a tail of fading stars. */
    static void streak(WorldRenderContext context, class_1297 owner, class_243 to, double t, double time, float delta) {
        ensureDot();
        class_243 cam = context.camera().method_19326();
        class_243 from = where(owner, time, delta);
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        if (len < 0.05) return;

        // head reaches the target at t = 2/3, and the tail trails 0.55 of the path behind it. At t
        // = 0.5, head is 0.75 and tail is 0.2; fade begins at t = 0.7 and reaches zero at t = 1.
        double head = Math.min(1, t * 1.5);
        double tail = Math.max(0, head - 0.55);
        double fade = class_3532.method_15350((1 - t) / 0.3, 0, 1);

        Quaternionf rot = context.camera().method_23767();
        Vector3f right = new Vector3f(1, 0, 0).rotate(rot);
        Vector3f up = new Vector3f(0, 1, 0).rotate(rot);
        Matrix4f m = context.matrixStack().method_23760().method_23761();
        class_4588 buf = context.consumers().getBuffer(class_1921.method_23026(DOT));

        // The number of motes follows the visible segment length at about one per 0.12 blocks,
        // clamped to 6..40. A 6-block bolt with a 0.55 segment gets 27.
        int n = Math.min(40, Math.max(6, (int) (len * (head - tail) / 0.12)));
        for (int i = 0; i <= n; i++) {
            // k grows toward the head, so motes nearer the head are larger and brighter.
            double k = (double) i / n;
            class_243 p = from.method_1019(d.method_1021(tail + (head - tail) * k)).method_1020(cam);
            if (p.method_1027() < 0.5 * 0.5) continue;
            double twinkle = 0.6 + 0.4 * Math.sin(i * 2.7 + time * 2.1);
            billboard(buf, m, p, right, up, 0.022 + 0.026 * k,
                    i % 3 == 0 ? CORE : DUST, (0.25 + 0.60 * k) * twinkle * fade);
        }
        // The head is drawn last, on top of its tail, with a halo and core that share the tail's
        // fade.
        class_243 hp = from.method_1019(d.method_1021(head)).method_1020(cam);
        if (hp.method_1027() >= 0.5 * 0.5) {
            billboard(buf, m, hp, right, up, 0.12, HALO, 0.60 * fade);
            billboard(buf, m, hp, right, up, 0.05, CORE, fade);
        }
        streaks++;
    }

    /** A single glow billboard at a world position. */
    static void softGlow(WorldRenderContext context, class_243 world, double size, int rgb, double level) {
        ensureDot();
        class_243 p = world.method_1020(context.camera().method_19326());
        if (p.method_1027() < 0.6 * 0.6) return; // too close to the camera
        Quaternionf rot = context.camera().method_23767();
        billboard(context.consumers().getBuffer(class_1921.method_23026(DOT)),
                context.matrixStack().method_23760().method_23761(), p,
                new Vector3f(1, 0, 0).rotate(rot), new Vector3f(0, 1, 0).rotate(rot), size, rgb, level);
    }

    /** One wing: a quad turned by angle in the camera plane, pushed out from
     *  the body along its own length. */
    private static void wing(class_4588 c, Matrix4f m, class_243 at, Vector3f right, Vector3f up,
                             double angle, double length, double width, double level) {
        float s = (float) Math.sin(angle), co = (float) Math.cos(angle);
        // along points from the body out along the wing in the camera plane; across is
        // perpendicular to it and sets the wing width.
        Vector3f along = new Vector3f(right).mul(s * (float) length / 2)
                .add(new Vector3f(up).mul(co * (float) length / 2));
        Vector3f across = new Vector3f(right).mul(co * (float) width / 2)
                .sub(new Vector3f(up).mul(s * (float) width / 2));
        // The center is pushed 1.15 half-lengths out, so the wing's near edge sits just outside
        // the body instead of overlapping it.
        quad(c, m, at.method_1031(along.x() * 1.15, along.y() * 1.15, along.z() * 1.15), along, across, WING, level);
    }

    private static void billboard(class_4588 c, Matrix4f m, class_243 at, Vector3f right, Vector3f up,
                                  double size, int rgb, double level) {
        quad(c, m, at, new Vector3f(right).mul((float) size), new Vector3f(up).mul((float) size), rgb, level);
    }

    private static void quad(class_4588 c, Matrix4f m, class_243 at, Vector3f a, Vector3f b, int rgb, double level) {
        // Near-invisible quads are skipped entirely.
        if (level <= 0.004) return;
        double l = Math.min(1, level);
        // Colour is multiplied by level with alpha kept at 0xFF, so fading is done by darkening
        // the RGB channels rather than through alpha.
        int r = (int) (((rgb >> 16) & 0xFF) * l);
        int g = (int) (((rgb >> 8) & 0xFF) * l);
        int bl = (int) ((rgb & 0xFF) * l);
        float[][] k = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        // The same four corners are written twice, the second time in reverse order, so the quad
        // has both windings and shows from either side.
        for (int side = 0; side < 2; side++) for (int i = 0; i < 4; i++) {
            float[] p = k[side == 0 ? i : 3 - i];
            c.method_22918(m, (float) (at.field_1352 + a.x() * p[0] + b.x() * p[1]),
                    (float) (at.field_1351 + a.y() * p[0] + b.y() * p[1]),
                    (float) (at.field_1350 + a.z() * p[0] + b.z() * p[1]))
                    .method_1336(r, g, bl, 0xFF).method_22913(p[0] < 0 ? 0 : 1, p[1] < 0 ? 1 : 0)
                    .method_22922(class_4608.field_21444).method_22916(0xF000F0)
                    .method_22914(0, 1, 0).method_1344();
        }
    }

    private static void ensureDot() {
        if (dotReady) return;
        // The flag is set first, so the texture is built only once.
        dotReady = true;
        class_1011 img = new class_1011(32, 32, true);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) {
            // Alpha falls off radially from the center. Near the middle, r is about 0.046, which
            // gives 1.04 and clamps to full; at the edge and in the corners it is 0.
            double r = Math.hypot(x - 15.5, y - 15.5) / 15.5;
            double a = r >= 1 ? 0 : Math.pow(1 - r, 2.1) * 1.15;
            int v = (int) (255 * class_3532.method_15350(a, 0, 1));
            // The same value goes into every channel, so the dot is white and its brightness
            // matches its opacity.
            img.method_4305(x, y, (v << 24) | (v << 16) | (v << 8) | v);
        }
        class_310.method_1551().method_1531().method_4616(DOT, new class_1043(img));
    }

    public static int frameForTests() { return lastFrameDrawn; }
    public static long drawsForTests() { return bodies; }
    public static long streaksForTests() { return streaks; }
    public static int dustForTests() {
        int n = 0;
        for (Pixie px : PIXIES.values()) n += px.dust.size();
        return n;
    }
    /**
     * Returns the fewest ticks since any tracked pixie fired, or -1 when there is no world or no
     * pixie.
     */
    public static long firedAgoForTests() {
        var c = class_310.method_1551();
        if (c.field_1687 == null || PIXIES.isEmpty()) return -1;
        long best = Long.MAX_VALUE;
        for (Pixie px : PIXIES.values()) best = Math.min(best, c.field_1687.method_8510() - px.fired);
        return best;
    }
}
