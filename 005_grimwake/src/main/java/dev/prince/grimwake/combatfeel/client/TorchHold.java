/*
 * Draws a torch in a hand using a fixed sword pose while its holder attacks, blending between the
 * item's own pose and that sword pose by a per-player weight. apply is the entry point: it picks
 * one of four sword poses for the display mode, measures the torch model's long axis and grip once
 * per model (align and compute), reads the holder's weight, builds the sword hold, and in third
 * person shifts that hold so the grip lands on the fist. Callers must set holder(entity) before
 * apply. armFrame records the arm's matrix just before the item is drawn, and armDone drops it
 * afterwards. While CombatReadout.ON is set, WEIGHTS, GRIPS and CHECK collect per-mode readouts,
 * which the text and lookup methods report and clear() empties.
 */
package dev.prince.grimwake.combatfeel.client;

import dev.prince.grimwake.client.FormCombatAnimation;
import dev.prince.grimwake.client.FormMotion;
import dev.prince.grimwake.client.RaceRenderer;
import dev.prince.grimwake.combatfeel.CombatFeel;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1087;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_742;
import net.minecraft.class_777;
import net.minecraft.class_7833;
import net.minecraft.class_804;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds a torch the way a sword is held while its holder attacks. The torch's
 * axis and grip are measured from its baked model, then the hand transform is
 * blended from the item's own pose towards the sword pose.
 */
public final class TorchHold {
    /**
     * Ticks to blend into the sword pose.
     */
    static final float IN = 1.5f;
    /**
     * Ticks to blend back out of it.
     */
    static final float OUT = 4f;
    /**
     * When false, apply returns false at once and leaves the matrices untouched.
     */
    public static volatile boolean enabled = true;
    /**
     * Counters: applied counts draws at full weight or with no item pose, and blended counts
     * partial-weight draws.
     */
    static volatile long applied, blended;

    /**
     * The entity whose item is about to be drawn. apply reads it for the weight, and fistFor
     * compares the recorded arm's owner to it by identity.
     */
    private static class_1309 holder;
    /**
     * Per player: last seen partial tick time and the raw swing weight.
     */
    private static final Map<class_742, float[]> SWING = Collections.synchronizedMap(new WeakHashMap<>());

    public static void holder(class_1309 entity) {
        holder = entity;
    }

    public static class_1309 holder() {
        return holder;
    }

    /**
     * Maps four display modes to the fixed poses declared below. Any other mode gives null, and
     * apply then declines the draw.
     */
    private static class_804 hold(class_811 mode) {
        return switch (mode) {
            case field_4320 -> THIRD_R;
            case field_4323 -> THIRD_L;
            case field_4322 -> FIRST_R;
            case field_4321 -> FIRST_L;
            default -> null;
        };
    }

    /**
     * How far a hand is blended into the sword pose. It ramps up while the
     * player attacks and down otherwise; only the main hand takes it.
     */
    static float weight(class_1309 entity, boolean left) {
        // No holder means no blend, so the item keeps its own pose.
        if (entity == null) {
            return 0f;
        }
        // A non-player entity is resolved to a player through RaceRenderer.owner. If no player is
        // found, the weight is zero.
        class_742 player = entity instanceof class_742 real ? real : RaceRenderer.owner(entity);
        if (player == null) {
            return 0f;
        }
        // main is true when the requested side matches the main arm, taking field_6182 as left
        // just as armFrame does.
        boolean main = left == (entity.method_6068() == class_1306.field_6182);
        // Whole ticks plus the client's fractional tick, so the time keeps rising from frame to
        // frame within a tick.
        float time = player.field_6012 + class_310.method_1551().method_1488();
        // NaN marks a state that has never been updated, so the first update uses a delta of zero.
        float[] swing = SWING.computeIfAbsent(player, p -> new float[]{Float.NaN, 0f});
        synchronized (swing) {
            // The state advances only once per distinct time, so several draws in one frame move
            // it once. The delta is clamped to 0..10 ticks, which means a backwards jump adds
            // nothing on the way down. Ramp up adds at least 0.25/1.5 ≈ 0.167 per new frame, e.g.
            // 0 → 0.667 → 1 at one tick per frame. Ramp down takes 4 ticks to go from 1 to 0.
            if (time != swing[0]) {
                float delta = Float.isNaN(swing[0]) ? 0f : class_3532.method_15363(time - swing[0], 0f, 10f);
                swing[0] = time;
                boolean swinging = FormCombatAnimation.attacking(player);
                swing[1] = swinging
                        ? Math.min(1f, swing[1] + Math.max(delta, 0.25f) / IN)
                        : Math.max(0f, swing[1] - delta / OUT);
            }
            // The raw weight is eased before use. The off hand always gets 0 but still drives the
            // shared state forward.
            return main ? FormMotion.easedActionWeight(swing[1]) : 0f;
        }
    }

    /**
     * Blends the hold towards the model.  True = consumed the draw.
     */
    public static boolean apply(class_1799 stack, class_811 mode, boolean left, class_1087 model,
                                class_4587 matrices, class_804 pack) {
        // Returning false tells the caller to draw the item normally.
        if (!enabled || model == null || mode == null) {
            return false;
        }
        class_804 sword = hold(mode);
        if (sword == null || !CombatFeel.torch(stack)) {
            return false;
        }
        Align a = align(model);
        if (a == NONE) {
            return false;
        }
        // The weight is recorded for the readout before the zero check, so idle torches show up as
        // 0.
        float weight = weight(holder, left);
        if (CombatReadout.ON) {
            WEIGHTS.put(mode, new double[]{weight, System.nanoTime()});
        }
        if (weight <= 0f) {
            return false;
        }
        // This is the live top matrix of the stack. blend writes onto this same matrix, so cur
        // changes once blend runs.
        Matrix4f cur = matrices.method_23760().method_23761();
        Matrix4f held;
        // The hold is built on a fresh stack, so held is relative to cur and does not include it.
        class_4587 to = new class_4587();
        swordHold(sword, a, left, to);
        held = new Matrix4f(to.method_23760().method_23761());
        float[] off = null;
        float[] grip = gripOf(a);
        // A fist position is used only with the measured grip and only when the recorded arm
        // belongs to this holder and side.
        Vector3f fist = round5 ? fist(left) : null;
        // The uncorrected grip distance is taken before any shift, for the readout.
        if (CombatReadout.ON && fistFor(left)) {
            off = new float[]{gripOff(cur, held, grip)};
        }
        // in third person, move the hold so the grip lands on the drawn fist
        if (fist != null && mode.name().startsWith("THIRD_PERSON") && cur.determinant3x3() > 1e-12f) {
            // The grip is centred by subtracting 0.5, then placed by the hold. The fist is brought
            // into cur's local space through the inverse, and the prepended translation d moves
            // the grip exactly onto it.
            Vector3f g = held.transformPosition(new Vector3f(grip[0] - 0.5f, grip[1] - 0.5f, 0f));
            Vector3f d = new Matrix4f(cur).invert().transformPosition(new Vector3f(fist)).sub(g);
            held = new Matrix4f().translation(d).mul(held);
            gripped++;
        }
        // With no item pose, or weight at 1, only the hold is drawn. Blending from identity with w
        // = 1 rebuilds held from its translation, rotation and scale.
        if (weight >= 0.999f || pack == null) {
            // A copy is needed because cur is the stack's own matrix and blend mutates it.
            Matrix4f before = CombatReadout.ON ? new Matrix4f(cur) : null;
            if (!blend(matrices, new Matrix4f(), held, 1f)) {
                return false;
            }
            applied++;
            if (before != null) {
                check(mode, left, sword, a, before, matrices.method_23760().method_23761());
                grip(mode, left, a, matrices.method_23760().method_23761(), weight, off);
            }
            return true;
        }
        // The item's own pose is applied to an identity stack to get it as a standalone matrix.
        class_4587 from = new class_4587();
        pack.method_23075(left, from);
        // blend fails when either matrix has a determinant at or below 1e-9, such as a zero scale.
        if (!blend(matrices, from.method_23760().method_23761(), held, weight)) {
            // At half weight or more, the full hold is the closer result. Below that, the normal
            // draw is left to the caller.
            if (weight >= 0.5f) {
                // the item's own pose can't be blended, show the full hold instead
                if (!blend(matrices, new Matrix4f(), held, 1f)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        if (CombatReadout.ON) {
            grip(mode, left, a, matrices.method_23760().method_23761(), weight, off);
        }
        blended++;
        return true;
    }

    /**
     * The sword pose, turned and scaled so the torch's measured axis runs
     * along the blade and its grip sits where the sword's hilt would.
     */
    private static void swordHold(class_804 sword, Align a, boolean left, class_4587 m) {
        // The steps act on vertices in reverse order: the grip is first moved to (0.5, 0.5), then
        // rotated, then scaled about it, then shifted. With the -0.5 recentring that check also
        // applies, the grip lands where the sword's point at 0.24375 (0.5 - 0.25625) sits.
        sword.method_23075(left, m);
        m.method_46416(-0.25625f, -0.25625f, 0f);
        // The third-person sword poses already scale by 0.85, so dividing by it leaves the torch
        // at its measured scale. For example, 0.9/0.85 ≈ 1.059, times 0.85 gives 0.9. The
        // first-person poses scale by 0.68 instead.
        float scale = round5 ? a.scale() / 0.85f : 1f;
        m.method_22905(scale, scale, scale);
        m.method_22907(class_7833.field_40718.rotation(a.turn()));
        float[] grip = gripOf(a);
        m.method_46416(0.5f - grip[0], 0.5f - grip[1], 0f);
    }

    /**
     * Selects the measured grip and scale over the older fixed-offset grip.
     */
    public static volatile boolean round5 = true;

    /**
     * The grip point in model units for the chosen branch.
     */
    static float[] gripOf(Align a) {
        if (round5) {
            return new float[]{a.gripX(), a.gripY()};
        }
        // The older branch moves from the measured grip along the axis by a step clamped to
        // 0.15..0.25. For example, length 0.9 gives s = 0.198, and with up = 0.1875 the grip moves
        // 0.0105 along the axis.
        float s = Math.max(0.15f, Math.min(0.25f, 0.22f * a.length()));
        float st = s - a.up();
        return new float[]{a.gripX() + a.axisX() * st, a.gripY() + a.axisY() * st};
    }

    // the arm's frame as last drawn, to find the fist the grip should land on
    private static final Matrix4f FIST_FRAME = new Matrix4f();
    /**
     * These identify the entity and side that FIST_FRAME was recorded for. fistValid drops in
     * armDone or when the input is null.
     */
    private static class_1309 fistHolder;
    private static boolean fistLeft, fistValid;
    private static final org.joml.Vector3f FIST_LOCAL = new org.joml.Vector3f();

    /**
     * Records the arm's frame for the item drawn right after it.
     */
    public static void armFrame(class_1309 entity, class_1306 arm, class_4587 matrices) {
        if (entity == null || arm == null) {
            fistValid = false;
            return;
        }
        fistHolder = entity;
        fistLeft = arm == class_1306.field_6182;
        // set copies the values, so later pushes and pops on the stack leave the frame as
        // recorded.
        FIST_FRAME.set(matrices.method_23760().method_23761());
        // Overrides are read here, so a change from fistOverride applies at the next armFrame.
        float[] o = fistLeft ? overrideLeft : overrideRight;
        if (o != null) {
            FIST_LOCAL.set(o[0], o[1], o[2]);
        } else {
            // The default fist point is in arm pixels, mirrored in x by side, and divided by 16
            // when used.
            FIST_LOCAL.set(fistLeft ? 1f : -1f, 8f, 0f);
        }
        fistValid = true;
    }

    /**
     * Called after the item draw so that a later draw without an arm frame does not reuse this
     * one.
     */
    public static void armDone() {
        fistValid = false;
        fistHolder = null;
    }

    private static float[] overrideRight, overrideLeft;

    /**
     * A null array restores the default point for that side.
     */
    static void fistOverride(float[] right, float[] left) {
        overrideRight = right;
        overrideLeft = left;
    }

    private static boolean fistFor(boolean left) {
        return fistValid && fistHolder != null && fistHolder == holder && fistLeft == left;
    }

    private static Vector3f fist(boolean left) {
        if (!fistFor(left)) {
            return null;
        }
        // Arm pixels become model units (÷16) and are then placed in stack space by the recorded
        // frame.
        return FIST_FRAME.transformPosition(new Vector3f(FIST_LOCAL).div(16f));
    }

    /**
     * gripped counts the third-person draws whose hold was shifted onto the fist. GRIPS holds per
     * mode: weight, distance, arm-frame x y z, the uncorrected distance or -1, nanoTime, then fist
     * x y z.
     */
    static volatile long gripped;
    static final Map<class_811, double[]> GRIPS = new ConcurrentHashMap<>();

    /**
     * Records how far the drawn grip is from the fist, in arm pixels.
     */
    private static void grip(class_811 mode, boolean left, Align a, Matrix4f drawn, float w, float[] before) {
        if (!fistFor(left)) {
            return;
        }
        float[] gg = gripOf(a);
        // The same -0.5 recentring as the draw, with the grip at depth 0.5 so that it maps to the
        // model's middle plane.
        Matrix4f inv = new Matrix4f(drawn).translate(-0.5f, -0.5f, -0.5f);
        Vector3f g = inv.transformPosition(new Vector3f(gg[0], gg[1], 0.5f));
        // The grip is mapped back into the arm frame in pixels so it can be compared with
        // FIST_LOCAL.
        Vector3f inArm = new Matrix4f(FIST_FRAME).invert().transformPosition(g).mul(16f);
        GRIPS.put(mode, new double[]{w, inArm.distance(FIST_LOCAL), inArm.x, inArm.y, inArm.z,
                before == null ? -1 : before[0], System.nanoTime(), FIST_LOCAL.x, FIST_LOCAL.y, FIST_LOCAL.z});
    }

    /**
     * How far the grip would land from the fist without the fist correction, in arm pixels.
     */
    private static float gripOff(Matrix4f cur, Matrix4f h, float[] g) {
        // Uses cur times the hold before the fist shift, with the grip centred as in apply.
        Vector3f p = new Matrix4f(cur).mul(h).transformPosition(new Vector3f(g[0] - 0.5f, g[1] - 0.5f, 0f));
        return new Matrix4f(FIST_FRAME).invert().transformPosition(p).mul(16f).distance(FIST_LOCAL);
    }

    public static String gripText() {
        StringBuilder b = new StringBuilder();
        long now = System.nanoTime();
        // The age in ms comes from the stored nanoTime. Order follows the map's iteration, not the
        // mode order.
        GRIPS.forEach((mode, g) -> b.append(mode)
                .append(String.format(Locale.ROOT,
                ": weight %.2f, grip %.2f px off the middle of the fist (arm frame %.1f %.1f %.1f, fist %.1f %.1f %.1f; before the fix %.2f px), %.0f ms ago; ",
                g[0], g[1], g[2], g[3], g[4], g[7], g[8], g[9], g[5], (now - (long) g[6]) / 1e6)));
        return b.length() == 0 ? "no swinging torch drawn in a hand" : b.toString();
    }

    /**
     * Matched by enum name. It returns weight, distance, arm x y z, the uncorrected distance and
     * age in ms, but not the fist point. It returns null if that mode was never recorded.
     */
    public static float[] gripFor(String mode) {
        for (Map.Entry<class_811, double[]> e : GRIPS.entrySet()) {
            if (e.getKey().name().equals(mode)) {
                double[] g = e.getValue();
                return new float[]{(float) g[0], (float) g[1], (float) g[2], (float) g[3],
                        (float) g[4], (float) g[5], (float) ((System.nanoTime() - (long) g[6]) / 1e6)};
            }
        }
        return null;
    }

    /**
     * False leaves the matrices as they were.
     */
    static boolean blend(class_4587 out, Matrix4f first, Matrix4f second, float w) {
        // The negated comparison also fails on NaN. Mirrored matrices, whose determinant is
        // negative, are refused as well.
        if (!(first.determinant3x3() > 1e-9f) || !(second.determinant3x3() > 1e-9f)) {
            return false;
        }
        // Each matrix is split into translation, scale and rotation. getUnnormalizedRotation
        // extracts rotation without being thrown off by the scale.
        Vector3f ta = first.getTranslation(new Vector3f());
        Vector3f tb = second.getTranslation(new Vector3f());
        Vector3f sa = first.getScale(new Vector3f());
        Vector3f sb = second.getScale(new Vector3f());
        Quaternionf qa = first.getUnnormalizedRotation(new Quaternionf());
        Quaternionf qb = second.getUnnormalizedRotation(new Quaternionf());
        // Translation and scale are lerped and rotation is slerped. At w = 0.5 the translation
        // lands midway.
        Vector3f t = ta.lerp(tb, w, new Vector3f());
        Vector3f s = sa.lerp(sb, w, new Vector3f());
        Quaternionf q = qa.slerp(qb, w, new Quaternionf());
        // The parts are applied in T·R·S order onto out's top matrix, the same order a
        // decomposition assumes.
        out.method_46416(t.x, t.y, t.z);
        out.method_22907(q);
        out.method_22905(s.x, s.y, s.z);
        return true;
    }

    /**
     * Per mode: the weight and nanoTime at the last apply that passed the torch and model checks,
     * written only while the readout is on.
     */
    static final Map<class_811, double[]> WEIGHTS = new ConcurrentHashMap<>();

    public static String holdText() {
        StringBuilder b = new StringBuilder();
        long now = System.nanoTime();
        WEIGHTS.forEach((mode, w) -> b.append(mode).append(String.format(Locale.ROOT, " %.2f (%.0f ms ago); ",
                w[0], (now - (long) w[1]) / 1e6)));
        return b.length() == 0 ? "no torch drawn in a hand" : b.toString();
    }

    /**
     * Returns weight and age in ms, or null if the mode was never recorded.
     */
    public static float[] holdWeight(String mode) {
        for (Map.Entry<class_811, double[]> e : WEIGHTS.entrySet()) {
            if (e.getKey().name().equals(mode)) {
                return new float[]{(float) e.getValue()[0], (float) ((System.nanoTime() - (long) e.getValue()[1]) / 1e6)};
            }
        }
        return null;
    }

    /**
     * Per mode: the angle between the drawn torch and the sword's blade, the
     * distance between their grips, and both lengths.
     */
    static final Map<class_811, float[]> CHECK = new ConcurrentHashMap<>();

    /**
     * Rebuilds where a sword would be drawn from the same starting matrix and compares it with the
     * drawn torch.
     */
    private static void check(class_811 mode, boolean left, class_804 sword, Align a, Matrix4f before, Matrix4f after) {
        class_4587 swordMatrices = new class_4587();
        swordMatrices.method_23760().method_23761().set(before);
        sword.method_23075(left, swordMatrices);
        swordMatrices.method_46416(-0.5f, -0.5f, -0.5f);
        Matrix4f swordM = swordMatrices.method_23760().method_23761();
        Matrix4f torchM = new Matrix4f(after).translate(-0.5f, -0.5f, -0.5f);
        // the torch's far end along its axis
        float up = a.up();
        // The grip sits up from the butt along the axis, so the far end is length - up beyond it.
        float fx = a.gripX() + a.axisX() * (a.length() - up);
        float fy = a.gripY() + a.axisY() * (a.length() - up);
        Vector3f tg = torchM.transformPosition(new Vector3f(a.gripX(), a.gripY(), 0.5f));
        Vector3f tf = torchM.transformPosition(new Vector3f(fx, fy, 0.5f));
        // The sword's grip and tip lie on the diagonal. The tip at 0.9375 matches compute's
        // target, so a torch of that length gets scale 1.
        Vector3f sg = swordM.transformPosition(new Vector3f(0.24375f, 0.24375f, 0.5f));
        Vector3f sp = swordM.transformPosition(new Vector3f(0.9375f, 0.9375f, 0.5f));
        Vector3f td = new Vector3f(tf).sub(tg);
        Vector3f sd = new Vector3f(sp).sub(sg);
        CHECK.put(mode, new float[]{(float) Math.toDegrees(td.angle(sd)), tg.distance(sg),
                td.length(), sd.length()});
    }

    public static String checkText() {
        StringBuilder b = new StringBuilder();
        CHECK.forEach((mode, c) -> b.append(mode)
                .append(String.format(Locale.ROOT, ": flame line %.1f deg off the blade line, grips %.3f apart, torch %.2f / blade %.2f long; ",
                c[0], c[1], c[2], c[3])));
        // Returns an empty string when nothing has been checked.
        return b.toString();
    }

    public static float worstCheck() {
        // Largest angle recorded, or -1 when CHECK is empty.
        float w = -1f;
        for (float[] c : CHECK.values()) {
            w = Math.max(w, c[0]);
        }
        return w;
    }

    /**
     * Keyed by model, one measurement per model until clear() runs or the model is collected. NONE
     * is cached too, so failed measurements are not retried.
     */
    private static final Map<class_1087, Align> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A sentinel compared by identity with ==.
     */
    private static final Align NONE = new Align(0, 0, 0, 0, 0, 0, 0);

    /**
     * A torch model's measured axis: the turn onto the sword's diagonal, the
     * grip point and the length in model units, how elongated it is, the
     * scale it is drawn at and how far the grip sits up from its butt.
     */
    record Align(float turn, float gripX, float gripY, float length,
                 float elongation, float scale, float up) {
        /**
         * turn was derived as SWORD_ANGLE minus the axis angle, so SWORD_ANGLE - turn recovers the
         * measured unit axis.
         */
        float axisX() {
            return (float) Math.cos(SWORD_ANGLE - turn);
        }

        float axisY() {
            return (float) Math.sin(SWORD_ANGLE - turn);
        }
    }

    static final float TARGET_PX = 15f;

    static final float GRIP_PX = 3f;

    static final float MIN_SCALE = 0.45f, MAX_SCALE = 1f;

    private static final float SWORD_SCALE = 0.85f;

    /**
     * The sword's blade runs along the item's diagonal.
     */
    private static final float SWORD_ANGLE = (float) Math.toRadians(45);

    /**
     * Equals 0.5 - 0.25625, the shift in swordHold, and the grip point check uses.
     */
    private static final float SWORD_GRIP = 0.24375f;

    /**
     * Each left pose negates the second and third components of the right pose's first vector.
     */
    private static final class_804 THIRD_R = new class_804(new Vector3f(0f, -90f, 55f), new Vector3f(0f, 0.25f, 0.03125f), new Vector3f(SWORD_SCALE, SWORD_SCALE, SWORD_SCALE));
    private static final class_804 THIRD_L = new class_804(new Vector3f(0f, 90f, -55f), new Vector3f(0f, 0.25f, 0.03125f), new Vector3f(SWORD_SCALE, SWORD_SCALE, SWORD_SCALE));
    private static final class_804 FIRST_R = new class_804(new Vector3f(0f, -90f, 25f), new Vector3f(0.070625f, 0.2f, 0.070625f), new Vector3f(0.68f, 0.68f, 0.68f));
    private static final class_804 FIRST_L = new class_804(new Vector3f(0f, 90f, -25f), new Vector3f(0.070625f, 0.2f, 0.070625f), new Vector3f(0.68f, 0.68f, 0.68f));

    static Align align(class_1087 model) {
        Align a = CACHE.get(model);
        if (a == null) {
            try {
                a = compute(model);
            } catch (RuntimeException e) {
                a = NONE;
            }
            CACHE.put(model, a);
        }
        return a;
    }

    /**
     * Measures the model's main axis from the corners of its narrow quads
     * (full-size faces are skipped) with a principal component fit.
     */
    private static Align compute(class_1087 model) {
        // A fixed seed makes the quad lists repeatable for the same model.
        class_5819 random = class_5819.method_43049(42L);
        double sx = 0;
        double sy = 0;
        double sxx = 0;
        double syy = 0;
        double sxy = 0;
        int n = 0;
        float[][] pts = new float[1024][];
        int count = 0;
        // null first, then six directions, so both unsided and sided quads are read.
        class_2350[] faces = {null, class_2350.field_11033, class_2350.field_11036, class_2350.field_11043,
                class_2350.field_11035, class_2350.field_11039, class_2350.field_11034};
        for (class_2350 face : faces) {
            for (class_777 quad : model.method_4707(null, face, random)) {
                int[] data = quad.method_3357();
                // Four vertices per quad are assumed. The first two ints of each vertex are read
                // as x and y floats.
                int stride = data.length / 4;
                if (stride < 3) {
                    continue;
                }
                // Starting bounds lie outside any model coordinate, so the first corner sets them.
                float minX = 9f;
                float maxX = -9f;
                float minY = 9f;
                float maxY = -9f;
                float[][] corners = new float[4][];
                for (int i = 0; i < 4; i++) {
                    float x = Float.intBitsToFloat(data[i * stride]);
                    float y = Float.intBitsToFloat(data[i * stride + 1]);
                    corners[i] = new float[]{x, y};
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
                // A quad spanning 0..1 in both x and y is skipped, while a strip 0.125 wide is
                // kept.
                if (maxX - minX > 0.9f && maxY - minY > 0.9f) {
                    continue;
                }
                for (float[] p : corners) {
                    // Only the first 1024 corners are kept for the extent pass, but the sums use
                    // every corner.
                    if (count < pts.length) {
                        pts[count++] = p;
                    }
                    sx += p[0];
                    sy += p[1];
                    sxx += p[0] * p[0];
                    syy += p[1] * p[1];
                    sxy += p[0] * p[1];
                    n++;
                }
            }
        }
        // n counts corners, so at least two quads are needed.
        if (n < 8) {
            return NONE;
        }
        double mx = sx / n;
        double my = sy / n;
        // 2×2 covariance. Its eigenvalues come from the trace and determinant, and l2 is floored
        // to avoid dividing by zero.
        double cxx = sxx / n - mx * mx;
        double cyy = syy / n - my * my;
        double cxy = sxy / n - mx * my;
        double tr = cxx + cyy;
        double det = cxx * cyy - cxy * cxy;
        double disc = Math.sqrt(Math.max(0.0, tr * tr / 4.0 - det));
        double l1 = tr / 2.0 + disc;
        double l2 = Math.max(1e-6, tr / 2.0 - disc);
        double ex;
        double ey;
        // (l1 - cyy, cxy) is the principal eigenvector. Without correlation, the axis with larger
        // variance is picked.
        if (Math.abs(cxy) > 1e-9) {
            ex = l1 - cyy;
            ey = cxy;
        } else if (cxx >= cyy) {
            ex = 1.0;
            ey = 0.0;
        } else {
            ex = 0.0;
            ey = 1.0;
        }
        double len = Math.hypot(ex, ey);
        ex /= len;
        ey /= len;
        // the axis points upwards, from butt to flame
        if (ey < 0.0) {
            ex = -ex;
            ey = -ey;
        }
        float elongation = (float) Math.sqrt(l1 / l2);
        // The spread must be at least twice as long as it is wide, and ey < 0.2 (under about 11.5°
        // from horizontal) is rejected.
        if (elongation < 2f || ey < 0.2) {
            return NONE;
        }
        double tmin = 1e9;
        double tmax = -1e9;
        for (int i = 0; i < count; i++) {
            double t = (pts[i][0] - mx) * ex + (pts[i][1] - my) * ey;
            tmin = Math.min(tmin, t);
            tmax = Math.max(tmax, t);
        }
        double length = tmax - tmin;
        // Anything shorter than 0.25 model units, i.e. 4 pixels, is rejected.
        if (length < 0.25) {
            return NONE;
        }
        // Scales the length towards 0.9375. For example, 1.25 gives 0.75, while 0.5 gives 1.875
        // and is clamped to 1.
        float scale = class_3532.method_15363((float) (0.9375 / length), MIN_SCALE, MAX_SCALE);
        // Keeps the grip 0.1875 drawn units from the butt, capped at 45% of the length. For
        // example, scale 0.75 and length 1.25 give min(0.25, 0.5625) = 0.25.
        double up = Math.min(0.1875 / scale, 0.45 * length);
        double gx = mx + (tmin + up) * ex;
        double gy = my + (tmin + up) * ey;
        // For example, a vertical axis (90°) gives a turn of -45°.
        float turn = (float) (SWORD_ANGLE - Math.atan2(ey, ex));
        return new Align(turn, (float) gx, (float) gy, (float) length, elongation, scale, (float) up);
    }

    /**
     * The measured alignment for a stack, in degrees and pixels, or null if none.
     */
    public static float[] alignForTests(class_1799 stack) {
        class_310 client = class_310.method_1551();
        // Returns null without a client or an item renderer.
        if (client == null || client.method_1480() == null) {
            return null;
        }
        class_1087 model = client.method_1480().method_4019(stack, client.field_1687, client.field_1724, 0);
        Align a = align(model);
        // Angles are in degrees and positions in pixels (×16). The last entry is the drawn length,
        // i.e. length times scale.
        return a == NONE ? null
                : new float[]{(float) Math.toDegrees(a.turn()), a.gripX() * 16f, a.gripY() * 16f,
                a.length() * 16f, a.elongation(), a.scale(), a.up() * 16f, a.length() * 16f * a.scale()};
    }

    static Align alignOrNull(class_1087 model) {
        Align a = model == null ? NONE : align(model);
        return a == NONE ? null : a;
    }

    /**
     * Per-player swing states in SWING are not reset.
     */
    public static void clear() {
        CACHE.clear();
        CHECK.clear();
        WEIGHTS.clear();
        GRIPS.clear();
    }
}
