package dev.prince.grimwake.combatfeel.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.prince.grimwake.combatfeel.mixin.ModelPartAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Probe-only readouts of how the race form's body, arms and weapon render next to the
 * player's own. {@link #ON} is set by the hprobe.mode system property.
 */
public final class CombatReadout {
    /**
     * Read once at class load; any value of the property, including an empty one, turns the probe
     * on.
     */
    public static final boolean ON = System.getProperty("hprobe.mode") != null;

    /** One captured body frame: form and player angles for the arms then the legs
     * (radians, form triple then player triple), plus first-person measurements. */
    static final class Frame {
        long nanos;
        boolean firstPerson, pass, bc;
        float weight;
        final float[] arms = new float[12], legs = new float[12];
        /** First person only: the drawn part names, the fraction of the screen all parts
         * and the arms alone cover, and the nearest box corner's eye distance. */
        String visible = "";
        float cov, armsCov, near = 99f;
        /** The same measures for the player's own arms. */
        float playerCov = -1f, playerNear = 99f;
        /** The arm fit description, and where the right arms render in view space:
         * "shoulder (x y z) hand (x y z)". */
        String fit = "", where = "";
        /** The overlay (-1 none), its visibility text, the slash progress and the ticks
         * since the click, and the race shoulder's screen point. */
        int overlay = -1;
        String visibility = "";
        float progress = -1f, ticks = -1f;
        float[] shoulder;
        /** The drawn race shoulder's view-space position (x,y,z). */
        float[] shoulderV;
        /** The player's weapon this frame (see lastItem), if drawn in this frame. */
        float[] item;
        /** The projection this frame was captured under. */
        Matrix4f proj;
    }

    /** The view-space point px pixels down the part's y axis, formatted for the "where" report. */
    static String point(net.minecraft.class_4587 m, net.minecraft.class_630 part, float px) {
        if (part == null) return "-";
        // Pushed and popped around the part's transform, so the caller's stack is unchanged. px /
        // 16 turns model pixels into blocks, so 10 means ten pixels down the arm.
        m.method_22903();
        try {
            part.method_22703(m);
            var v = m.method_23760().method_23761().transform(new org.joml.Vector4f(0f, px / 16f, 0f, 1f));
            return String.format(Locale.ROOT, "(%.2f %.2f %.2f)", v.x, v.y, v.z);
        } finally {
            m.method_22909();
        }
    }

    /** Distinct feature tags that rendered in first person. */
    private static final Set<String> FEATURES = Collections.synchronizedSet(new LinkedHashSet<>());

    /** The latest race-form body frame, and the latest first-person one. */
    private static volatile Frame form, formFirst;

    /** Rest-pose arm coverage of the form's and the player's plain arms:
     * {coverage, nearest, capture nanos}. */
    private static volatile float[] vanillaForm, vanillaHuman;
    /** The full-precision capture times of vanillaForm and vanillaHuman. */
    private static volatile long vanillaFormNanos, vanillaHumanNanos;

    /** Records the form's right arm after FormMotion.apply and, in third person, a body
     * frame comparing the form's limbs with the player's. */
    public static void applied(net.minecraft.class_742 p,
            net.minecraft.class_583<?> model) {
        // Only the local player is measured; other players' forms return here.
        if (p != net.minecraft.class_310.method_1551().field_1724) return;
        dev.prince.grimwake.client.FormRig rig =
            dev.prince.grimwake.client.FormRig.of(model);
        if (rig == null) return;
        var r = rig.rightArm();
        // Written before the first-person check, so formFrame can append the latest apply state to
        // its first-person "where" text.
        appliedText = String.format(Locale.ROOT, "after FormMotion.apply: weight %.2f,"
                + " form R %.0f/%.0f/%.0f, first person %s",
                dev.prince.grimwake.client.FormMotion.weight(p),
                Math.toDegrees(r.field_3654), Math.toDegrees(r.field_3675),
                Math.toDegrees(r.field_3674),
                dev.prince.grimwake.client.RaceRenderer.firstPerson(p));
        net.minecraft.class_591<?> src = dev.prince.grimwake.client.FormMotion.playerModelOf(p);
        // First-person body frames come from formFrame and fpEnd, so this path records third
        // person only.
        if (src == null || dev.prince.grimwake.client.RaceRenderer.firstPerson(p)) return;
        Frame f = new Frame();
        f.nanos = System.nanoTime();
        f.weight = dev.prince.grimwake.client.FormMotion.weight(p);
        f.bc = dev.prince.grimwake.client.FormCombatAnimation.attacking(p);
        angles(f.arms, 0, rig.rightArm(), src.field_3401);
        angles(f.arms, 6, rig.leftArm(), src.field_27433);
        if (rig.hasLegs()) {
            angles(f.legs, 0, rig.rightLeg(), src.field_3392);
            angles(f.legs, 6, rig.leftLeg(), src.field_3397);
        }
        form = f;
    }
    private static volatile String appliedText = "";

    /** The first-person arm pass in progress: collected boxes, the names of the arms that
     * drew any, the right arm's "where" text and its shoulder on screen and in view space. */
    private static final List<float[]> FP_BOXES = new ArrayList<>();
    private static final List<String> FP_NAMES = new ArrayList<>();
    private static String fpWhere = "";
    private static String fpVis = "";
    private static int fpOverlay;
    private static float[] fpShoulder;
    private static long fpStart;
    /** The drawn race shoulder's view-space position. */
    private static float[] fpShoulderV;

    /**
     * The pass state is plain static fields and unsynchronized lists, so fpBegin, each fpArm and
     * fpEnd must run in that order on the same thread. fpBegin clears whatever an unfinished pass
     * left behind.
     */
    public static void fpBegin(int overlay, String visibility) {
        FP_BOXES.clear();
        FP_NAMES.clear();
        fpWhere = "";
        fpOverlay = overlay;
        fpVis = visibility;
        fpShoulder = null;
        fpShoulderV = null;
        fpStart = System.nanoTime();
    }

    public static void fpArm(String name, net.minecraft.class_630 part,
            net.minecraft.class_4587 ms) {
        try {
            int before = FP_BOXES.size();
            // With rest set, child parts are posed by FirstPersonArms.rest, while the arm itself
            // keeps its own transform.
            collect(part, ms, FP_BOXES, 0, true);
            // A name is listed only if the arm added at least one visible box.
            if (FP_BOXES.size() > before) FP_NAMES.add(name);
            if (name.equals("rightArm")) {
                fpWhere = "form R shoulder " + point(ms, part, 0f) + " hand "
                    + point(ms, part, 10f);
                var v = pivot(ms, part);
                fpShoulder = screen(v);
                fpShoulderV = new float[] { v.x, v.y, v.z };
            }
        } catch (RuntimeException | LinkageError e) {
            FormFollow.fail(e);
        }
    }

    public static void fpEnd(net.minecraft.class_742 p, net.minecraft.class_591<?> src,
            net.minecraft.class_4587 ms, float dy) {
        try {
            Frame f = new Frame();
            f.nanos = System.nanoTime();
            f.weight = dev.prince.grimwake.client.FormMotion.weight(p);
            f.bc = dev.prince.grimwake.client.FormCombatAnimation.attacking(p);
            f.pass = true;
            f.firstPerson = true;
            f.visible = String.join(",", FP_NAMES);
            float[] cv = coverage(FP_BOXES);
            // Only arms were collected in this pass, so the total coverage and the arms coverage
            // are the same number.
            f.cov = f.armsCov = cv[0];
            f.near = cv[1];
            // The player's own arms under the same matrices.
            List<float[]> mine = new ArrayList<>();
            for (net.minecraft.class_630 part : new net.minecraft.class_630[] {
                    src.field_3401, src.field_27433 })
                if (part.field_3665) collect(part, ms, mine, 0);
            float[] pc = coverage(mine);
            f.playerCov = pc[0];
            f.playerNear = pc[1];
            f.fit = "human-eye arms (camera " + String.format(Locale.ROOT, "%+.2f", dy) + " over a human's eye)";
            f.where = fpWhere + ", player R shoulder " + point(ms, src.field_3401, 0f)
                + " hand " + point(ms, src.field_3401, 10f);
            f.overlay = fpOverlay;
            f.visibility = fpVis;
            f.progress = progress(p);
            f.shoulder = fpShoulder;
            f.shoulderV = fpShoulderV;
            // Ticks since the reset, with the partial tick. For example, age 105, partial 0.4 and
            // clickAge 100 give 5.4; -1 before any reset.
            f.ticks = clickAge == Integer.MIN_VALUE ? -1f
                : p.field_6012 + net.minecraft.class_310.method_1551().method_1488() - clickAge;
            // This frame's own projection, for projecting the human track later.
            f.proj = new Matrix4f(RenderSystem.getProjectionMatrix());
            float[] it = lastItem;
            // A weapon row stamped before this pass began belongs to an earlier frame, so it is
            // left out rather than paired with this frame's shoulder.
            if (it != null && lastItemNanos >= fpStart) f.item = it;
            formFirst = f;
        } catch (RuntimeException | LinkageError e) {
            FormFollow.fail(e);
        }
    }

    /** The player's own swing clock: the player's age at the last reset and the swing's
     * length in ticks. */
    private static volatile int clickAge = Integer.MIN_VALUE;
    private static volatile float clickLength = 1f;

    /** Slash progress (0..1): the playerAnim swing's own phase when one is live, else the
     * ticks since the last reset over {@code clickLength}; -1 before any reset. */
    static float progress(net.minecraft.class_742 p) {
        float phase = phase(p);
        if (phase >= 0) return phase;
        // The fallback is not clamped, so it keeps rising past 1 once the swing length has
        // elapsed. For example, 5.4 ticks over a length of 12 gives 0.45.
        return clickAge == Integer.MIN_VALUE ? -1f
            : (p.field_6012 + net.minecraft.class_310.method_1551().method_1488()
                - clickAge) / clickLength;
    }

    /** Reflective handles into playerAnim, looked up once; any failure disables the
     * phase clock for good. */
    private static java.lang.reflect.Method paTick;
    private static java.lang.reflect.Field paDelta, paData, paEnd;
    private static boolean paBroken;
    private static volatile Object clickSwing;

    /** The live playerAnim swing's normalized phase, or -1 when there is none or it is
     * the swing already seen at the last reset. */
    static float phase(net.minecraft.class_742 p) {
        if (paBroken) return -1f;
        try {
            Object a = AttackWatch.swing(p);
            // The swing that was already live at the last reset is ignored, so the phase clock
            // only follows a swing started afterwards.
            if (a == null || a == clickSwing) return -1f;
            // The handles are looked up lazily on first use. Any lookup or access failure sets
            // paBroken, which disables this path until the class is reloaded.
            if (paTick == null) {
                Class<?> k = Class.forName("dev.kosmx.playerAnim.api.layered"
                    + ".KeyframeAnimationPlayer");
                paTick = k.getMethod("getTick");
                paDelta = k.getDeclaredField("tickDelta");
                paDelta.setAccessible(true);
                paData = k.getDeclaredField("data");
                paData.setAccessible(true);
                paEnd = Class.forName("dev.kosmx.playerAnim.core.data."
                    + "KeyframeAnimation").getField("endTick");
            }
            // An animation of another type gives -1 without marking the reflection as broken.
            if (!paTick.getDeclaringClass().isInstance(a)) return -1f;
            // Whole tick plus the partial tick delta. For example, tick 6, delta 0.5 and endTick
            // 13 give a phase of 0.5.
            float t = ((Number) paTick.invoke(a)).intValue()
                + paDelta.getFloat(a);
            int end = paEnd.getInt(paData.get(a));
            // A zero or negative end tick gives -1 instead of dividing by it.
            return end > 0 ? t / end : -1f;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            paBroken = true;
            return -1f;
        }
    }

    /** The Better Combat swing duration in ticks, reflectively; falls back to vanilla's
     * attack cooldown. */
    static float swingTicks(net.minecraft.class_1657 p) {
        try {
            return ((Number) Class.forName("net.bettercombat.logic.PlayerAttackHelper")
                .getMethod("getAttackCooldownTicksCapped", net.minecraft.class_1657.class)
                .invoke(null, p)).floatValue();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return p.method_7279();
        }
    }

    /** A part's pivot mapped into view space. */
    static Vector4f pivot(net.minecraft.class_4587 m, net.minecraft.class_630 part) {
        m.method_22903();
        try {
            part.method_22703(m);
            return m.method_23760().method_23761().transform(new Vector4f(0, 0, 0, 1));
        } finally {
            m.method_22909();
        }
    }

    /** A view-space point's screen position under the live projection: {x, y, 1}, or
     * zeros when it is behind the camera. */
    static float[] screen(Vector4f view) {
        Vector4f c = new Matrix4f(RenderSystem
            .getProjectionMatrix()).transform(new Vector4f(view.x, view.y, view.z, 1));
        // A w at or near zero means the point is behind or on the camera plane. The third slot
        // works as an in-front flag: 1 in front, 0 behind.
        if (c.w <= 1e-5f) return new float[] { 0, 0, 0 };
        return new float[] { c.x / c.w, c.y / c.w, 1f };
    }

    /** The human track since the last reset, at most 2000 rows: {progress, shoulder x y,
     * grip x y, ticks, shoulder in front, grip in front, shoulder view xyz, grip view xyz}. */
    private static final List<float[]> TRACK = Collections.synchronizedList(new ArrayList<>());

    /** Saved human tracks by key, each sorted by progress. */
    private static final java.util.Map<String, float[][]> TRACKS = new java.util.concurrent.ConcurrentHashMap<>();

    /** The human right shoulder's screen point and view-space position from the latest
     * first-person human frame. */
    private static volatile float[] humanShoulder, humanShoulderV;

    private static volatile long humanShoulderNanos;

    /** Captures the local player's first-person hand-held weapon: its grip and tip on
     * screen at the current slash progress. While the player is drawn as a human, the row
     * also goes into the human track together with the latest human shoulder. */
    public static void item(net.minecraft.class_1309 holder, net.minecraft.class_811 mode,
            boolean leftHanded, net.minecraft.class_4587 m) {
        try {
            net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
            if (holder == null || holder != c.field_1724 || mode == null
                    || !mode.name().contains("_HAND")) return;
            if (!dev.prince.grimwake.client.FormCombatAnimation.firstPersonPass()) return;
            // Continues only when leftHanded agrees with whether the holder's main arm is
            // field_6182.
            if (leftHanded != (holder.method_6068() == net.minecraft.class_1306.field_6182)) return;
            // The item's unit cube is centered by -0.5 before the fixed grip and tip points on its
            // diagonal are mapped into view space.
            var at = new Matrix4f(m.method_23760().method_23761())
                .translate(-0.5f, -0.5f, -0.5f);
            var gv = at.transform(new Vector4f(0.24375f, 0.24375f, 0.5f, 1));
            var tv = at.transform(new Vector4f(0.9375f, 0.9375f, 0.5f, 1));
            float[] g = screen(gv), t = screen(tv);
            float pr = progress(c.field_1724);
            lastItemNanos = System.nanoTime();
            // Row layout as documented on lastItem. The leading 0 only pads the row.
            lastItem = new float[] { 0, pr, g[0], g[1], g[2], t[0], t[1], t[2], gv.x, gv.y, gv.z };
            float[] sh = humanShoulder, shv = humanShoulderV;
            float ticks = clickAge == Integer.MIN_VALUE ? -1f
                : c.field_1724.field_6012 + c.method_1488() - clickAge;
            // Only human-drawn frames with a fresh shoulder go into the track.
            if (dev.prince.grimwake.client.RaceRenderer.model(c.field_1724) == null
                    && sh != null && shv != null
                    && System.nanoTime() - humanShoulderNanos < 50_000_000L
                    && pr >= 0 && TRACK.size() < 2000)
                TRACK.add(new float[] { pr, sh[0], sh[1], g[0], g[1], ticks,
                    sh[2], g[2], shv[0], shv[1], shv[2], gv.x, gv.y, gv.z });
        } catch (RuntimeException | LinkageError e) {
            FormFollow.fail(e);
        }
    }

    /** The newest weapon row: {0, progress, grip x y in-front, tip x y in-front, grip view
     * xyz}. Null before any weapon capture. */
    private static volatile float[] lastItem;
    private static volatile long lastItemNanos;

    /** A feature drew for the local player or their form while in first person. */
    public static void feature(net.minecraft.class_1309 e, String what) {
        if (!ON || e == null) return;
        net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
        if (c.field_1724 == null) return;
        net.minecraft.class_742 owner = dev.prince.grimwake.client.RaceRenderer.owner(e);
        // Recorded only in first person. A tag is prefixed "form " when the entity has an owner,
        // and "player " otherwise.
        if ((owner == c.field_1724 || e == c.field_1724) && c.field_1690.method_31044().method_31034())
            FEATURES.add((owner != null ? "form " : "player ") + what);
    }

    public static void held(net.minecraft.class_1309 e,
            net.minecraft.class_583<?> model, net.minecraft.class_4587 matrices) {
        try {
            net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
            if (c.field_1724 == null) return;
            net.minecraft.class_742 owner = dev.prince.grimwake.client.RaceRenderer.owner(e);
            // A render for the player's form goes to formFrame. A render of the player themself
            // counts as human only while no race model is set for them.
            if (owner == c.field_1724) formFrame(c.field_1724, model, matrices);
            else if (e == c.field_1724 && dev.prince.grimwake.client.RaceRenderer.model(c.field_1724) == null)
                humanFrame(c.field_1724, model, matrices);
        } catch (RuntimeException | LinkageError err) {
            FormFollow.fail(err);
        }
    }

    private static void formFrame(net.minecraft.class_742 p,
            net.minecraft.class_583<?> model, net.minecraft.class_4587 matrices) {
        Frame f = new Frame();
        f.nanos = System.nanoTime();
        f.weight = dev.prince.grimwake.client.FormMotion.weight(p);
        f.bc = dev.prince.grimwake.client.FormCombatAnimation.attacking(p);
        f.pass = dev.prince.grimwake.client.FormCombatAnimation.firstPersonPass();
        f.firstPerson = dev.prince.grimwake.client.RaceRenderer.firstPerson(p);
        dev.prince.grimwake.client.FormRig rig =
            dev.prince.grimwake.client.FormRig.of(model);
        net.minecraft.class_591<?> src =
            dev.prince.grimwake.client.FormMotion.playerModelOf(p);
        if (rig != null && src != null) {
            angles(f.arms, 0, rig.rightArm(), src.field_3401);
            angles(f.arms, 6, rig.leftArm(), src.field_27433);
            if (rig.hasLegs()) {
                angles(f.legs, 0, rig.rightLeg(), src.field_3392);
                angles(f.legs, 6, rig.leftLeg(), src.field_3397);
            }
        }
        // First person only: which parts are drawn and how much of the screen they cover.
        if (f.firstPerson) {
            List<float[]> all = new ArrayList<>(), arms = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (Object[] named : parts(model)) {
                net.minecraft.class_630 part = (net.minecraft.class_630) named[1];
                if (part == null) continue;
                String name = (String) named[0];
                List<float[]> boxes = new ArrayList<>();
                collect(part, matrices, boxes, 0);
                if (boxes.isEmpty()) continue;
                names.add(name);
                all.addAll(boxes);
                if (rig != null && (part == rig.rightArm() || part == rig.leftArm()))
                    arms.addAll(boxes);
            }
            f.visible = String.join(",", names);
            float[] cv = coverage(all);
            f.cov = cv[0];
            f.near = cv[1];
            f.armsCov = coverage(arms)[0];
            if (rig != null)
                f.where = "form R shoulder " + point(matrices, rig.rightArm(), 0f) + " hand "
                    + point(matrices, rig.rightArm(), 10f) + " (drawn R " + deg(f.arms, 0)
                    + ", player R " + deg(f.arms, 3) + "; " + appliedText + ")";
            if (rig != null) {
                float[] r = FirstPersonFit.fitted(rig.rightArm());
                float[] l = FirstPersonFit.fitted(rig.leftArm());
                f.fit = (r == null ? "-" : fmt(r[0]) + "/" + fmt(r[1]))
                    + " " + (l == null ? "-" : fmt(l[0]) + "/" + fmt(l[1]));
            }
            // The player's own arms and sleeves under the latest player matrix.
            org.joml.Matrix4f pm = playerMatrix;
            // The player's matrix must be under 50 ms old; otherwise the player's arms are not
            // measured and playerCov stays -1.
            if (src != null && pm != null
                    && System.nanoTime() - playerMatrixNanos < 50_000_000L) {
                net.minecraft.class_4587 ms = new net.minecraft.class_4587();
                ms.method_23760().method_23761().set(pm);
                List<float[]> mine = new ArrayList<>();
                for (net.minecraft.class_630 part : new net.minecraft.class_630[] {
                        src.field_3401, src.field_27433, src.field_3486, src.field_3484 })
                    if (part.field_3665) collect(part, ms, mine, 0);
                float[] pc = coverage(mine);
                f.playerCov = pc[0];
                f.playerNear = pc[1];
                f.where += ", player R shoulder " + point(ms, src.field_3401, 0f)
                    + " hand " + point(ms, src.field_3401, 10f);
            }
            // formFirst changes only in first person, while form is replaced on every call.
            formFirst = f;
        }
        form = f;
    }

    private static void humanFrame(net.minecraft.class_742 p,
            net.minecraft.class_583<?> model, net.minecraft.class_4587 matrices) {
        Frame f = new Frame();
        f.nanos = System.nanoTime();
        f.bc = dev.prince.grimwake.client.FormCombatAnimation.attacking(p);
        f.pass = dev.prince.grimwake.client.FormCombatAnimation.firstPersonPass();
        net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
        // Counts as first person only during the first-person pass, with this player as the camera
        // entity and a first-person perspective. The weight is left at 0 here.
        f.firstPerson = f.pass && c.method_1560() == p && c.field_1690.method_31044().method_31034();
        if (f.firstPerson && model instanceof net.minecraft.class_591<?> pm) {
            List<float[]> mine = new ArrayList<>();
            for (net.minecraft.class_630 part : new net.minecraft.class_630[] {
                    pm.field_3401, pm.field_27433, pm.field_3486, pm.field_3484 })
                if (part.field_3665) collect(part, matrices, mine, 0);
            float[] cv = coverage(mine);
            f.cov = f.armsCov = f.playerCov = cv[0];
            f.near = f.playerNear = cv[1];
            f.visible = "arms";
            f.where = "player R shoulder " + point(matrices, pm.field_3401, 0f)
                + " hand " + point(matrices, pm.field_3401, 10f);
            Vector4f sv = pivot(matrices, pm.field_3401);
            humanShoulder = screen(sv);
            humanShoulderV = new float[] { sv.x, sv.y, sv.z };
            // item pairs a grip with this shoulder only within 50 ms of this stamp.
            humanShoulderNanos = System.nanoTime();
            humanFirst = f;
        }
        human = f;
    }

    /** Measures the form's arm at its default transform with zero rotation, then restores it. */
    public static void vanillaFormArm(net.minecraft.class_742 p, net.minecraft.class_630 part,
            net.minecraft.class_4587 m) {
        if (!ON || part == null) return;
        // The current transform is saved before the default one is applied and rotation is zeroed.
        // The finally block restores it even when measuring fails.
        net.minecraft.class_5603 saved = part.method_32084();
        try {
            part.method_32085(part.method_41921());
            part.field_3674 = 0f;
            part.field_3675 = 0f;
            part.field_3654 = 0f;
            List<float[]> boxes = new ArrayList<>();
            collect(part, m, boxes, 0);
            float[] c = coverage(boxes);
            vanillaFormNanos = System.nanoTime();
            vanillaForm = new float[] { c[0], c[1], vanillaFormNanos };
        } catch (RuntimeException | LinkageError e) {
            FormFollow.fail(e);
        } finally {
            part.method_32085(saved);
        }
    }

    /** Measures the player's arm and sleeve with zero pitch, then restores them. */
    public static void vanillaHumanArm(net.minecraft.class_630 arm, net.minecraft.class_630 sleeve,
            net.minecraft.class_4587 m) {
        if (!ON || arm == null) return;
        net.minecraft.class_5603 a = arm.method_32084();
        net.minecraft.class_5603 s = sleeve == null ? null : sleeve.method_32084();
        try {
            // Only the pitch is zeroed here; yaw and roll keep their current values until the
            // restore.
            arm.field_3654 = 0f;
            if (sleeve != null) sleeve.field_3654 = 0f;
            List<float[]> boxes = new ArrayList<>();
            collect(arm, m, boxes, 0);
            if (sleeve != null) collect(sleeve, m, boxes, 0);
            float[] c = coverage(boxes);
            vanillaHumanNanos = System.nanoTime();
            vanillaHuman = new float[] { c[0], c[1], vanillaHumanNanos };
        } catch (RuntimeException | LinkageError e) {
            FormFollow.fail(e);
        } finally {
            arm.method_32085(a);
            if (sleeve != null && s != null) sleeve.method_32085(s);
        }
    }

    private static volatile Frame human, humanFirst;
    /** The camera entity's latest render matrix. */
    private static volatile org.joml.Matrix4f playerMatrix;
    private static volatile long playerMatrixNanos;

    public static void playerMatrix(net.minecraft.class_1309 e, net.minecraft.class_4587 m) {
        if (ON && e == net.minecraft.class_310.method_1551().method_1560()) {
            // Copied, because the stack entry's matrix is changed by later rendering.
            playerMatrix = new org.joml.Matrix4f(m.method_23760().method_23761());
            playerMatrixNanos = System.nanoTime();
            // Publish the live swing phase once per frame.
            if (e instanceof net.minecraft.class_742 p) {
                float ph = phase(p);
                // A negative phase is never published, so framePhase keeps the last live value
                // until it is older than 250 ms.
                if (ph >= 0) {
                    framePhase = ph;
                    framePhaseNanos = System.nanoTime();
                }
            }
        }
    }

    /** The latest swing phase published by playerMatrix, and when it was published. */
    private static volatile float framePhase = -1f;
    private static volatile long framePhaseNanos;

    /** The latest published swing phase, or -1 when none was published in the last 250 ms. */
    public static float framePhase() {
        return !(framePhase < 0f) && System.nanoTime() - framePhaseNanos <= 250_000_000L ? framePhase : -1f;
    }

    /** The midpoint progress of the track's longest run where shoulder and grip are in
     * front of the camera and the grip is within 0.8 of the screen center; -1 if none. */
    public static float targetPhase(String key) {
        float[][] t = TRACKS.get(key);
        if (t == null) return -1f;
        float bestFrom = -1f, bestTo = -1f, from = -1f, last = -1f;
        for (float[] e : t) {
            // Columns 7 and 6 are the grip and shoulder in-front flags; columns 3 and 4 are the
            // grip's screen x and y.
            boolean in = e[7] > 0f && e[6] > 0f && Math.abs(e[3]) <= 0.8f && Math.abs(e[4]) <= 0.8f;
            // Because the track is sorted, a run is a progress interval. A strictly longer run is
            // needed to replace the best one, so on a tie the earlier run wins. A run of one row
            // still counts, with zero length.
            if (in) { if (from < 0) from = e[0]; last = e[0]; if (bestFrom < 0 || last - from > bestTo - bestFrom) { bestFrom = from; bestTo = last; } }
            else from = -1f;
        }
        // For example, a best run from 0.30 to 0.50 gives 0.40.
        return bestFrom < 0 ? -1f : (bestFrom + bestTo) / 2f;
    }

    /** Drops every per-session capture: the form and human frames, the live weapon and
     * phase, the features and the human track, and restarts the swing clock. */
    public static void reset() {
        // Saved tracks in TRACKS are kept across resets; only the live TRACK is cleared.
        form = formFirst = null;
        human = humanFirst = null;
        vanillaForm = vanillaHuman = null;
        lastItem = null;
        framePhase = -1f;
        FEATURES.clear();
        TRACK.clear();
        net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
        // The swing clock restarts at the player's current age. The swing live right now is
        // remembered so that phase and swingStarted skip it.
        clickAge = c.field_1724 == null ? Integer.MIN_VALUE : c.field_1724.field_6012;
        clickSwing = c.field_1724 == null ? null : AttackWatch.swing(c.field_1724);
        if (c.field_1724 != null) {
            float len = swingTicks(c.field_1724);
            // A non-finite length, or one of 0.5 ticks or less, is replaced by 1 so progress never
            // divides by zero or by a tiny value. With no player, the previous length is kept.
            clickLength = Float.isFinite(len) && len > 0.5f ? len : 1f;
        }
    }

    /** Sorts the human track recorded since the last reset by progress, stores it under
     * the key and describes it. */
    public static String saveHumanTrack(String key) {
        float[][] t;
        // Snapshot under the list's own lock, because item may be adding rows concurrently. Saving
        // does not clear TRACK, and saving under an existing key replaces that key's track.
        synchronized (TRACK) { t = TRACK.toArray(new float[0][]); }
        // humanAt, humanOn and targetPhase scan consecutive rows, which is only meaningful in
        // progress order.
        java.util.Arrays.sort(t, (a, b) -> Float.compare(a[0], b[0]));
        TRACKS.put(key, t);
        StringBuilder b = new StringBuilder();
        for (float[] e : t) b.append(e[7] > 0f
            ? String.format(Locale.ROOT, " [%.3f @%.2ft sh %+.2f %+.2f grip %+.2f %+.2f]",
                e[0], e[5], e[1], e[2], e[3], e[4])
            : String.format(Locale.ROOT, " [%.3f @%.2ft weapon behind the camera]", e[0], e[5]));
        return t.length + " frames" + (t.length > 0
            ? String.format(Locale.ROOT, ", slash phase %.2f..%.2f (one swing %.1f ticks):",
                t[0][0], t[t.length - 1][0], clickLength) : "") + b;
    }

    static float[] humanAt(String key, float progress) {
        float[][] t = TRACKS.get(key);
        // Progress outside the recorded range falls through the loop and returns null.
        if (t == null || t.length == 0 || progress < 0) return null;
        for (int i = 0; i + 1 < t.length; i++)
            if (t[i][0] <= progress && progress <= t[i + 1][0]) {
                // Linear blend of the two bracketing rows. With rows at 0.40 and 0.46 and progress
                // 0.43, k = 0.5. A zero-width span takes the earlier row.
                float span = t[i + 1][0] - t[i][0];
                float k = span <= 1e-6f ? 0 : (progress - t[i][0]) / span;
                // A span wider than 0.1 is a gap, not something to interpolate across.
                if (span > 0.1f) return null;
                float[] o = new float[4];
                // Columns 1..4 are the shoulder x y and grip x y on screen, as recorded.
                for (int j = 0; j < 4; j++) o[j] = t[i][j + 1] + (t[i + 1][j + 1] - t[i][j + 1]) * k;
                return o;
            }
        return null;
    }

    /** The track interpolated at the frame's own progress and projected with the frame's
     * own projection: {shoulder x y, grip x y, shoulder in front, grip in front}. */
    static float[] humanOn(Frame f, String key) {
        float[][] t = TRACKS.get(key);
        if (t == null || t.length == 0 || f.progress < 0 || f.proj == null) return null;
        for (int i = 0; i + 1 < t.length; i++)
            if (t[i][0] <= f.progress && f.progress <= t[i + 1][0]) {
                // Older rows shorter than 14 floats carry no view-space positions to reproject.
                if (t[i].length < 14 || t[i + 1].length < 14) return null;
                float span = t[i + 1][0] - t[i][0];
                float k = span <= 1e-6f ? 0 : (f.progress - t[i][0]) / span;
                // A span wider than 0.1 is a gap, not something to interpolate across.
                if (span > 0.1f) return null;
                float[] v = new float[6];
                // Columns 8..13 are the shoulder and grip in view space. Reprojecting them with
                // the frame's own projection keeps the comparison valid even if the field of view
                // changed since the track was recorded.
                for (int j = 0; j < 6; j++) v[j] = t[i][j + 8] + (t[i + 1][j + 8] - t[i][j + 8]) * k;
                float[] s = project(f.proj, v[0], v[1], v[2]), g = project(f.proj, v[3], v[4], v[5]);
                return new float[] { s[0], s[1], g[0], g[1], s[2], g[2] };
            }
        return null;
    }

    static float[] project(Matrix4f proj, float x, float y, float z) {
        Vector4f c = new Matrix4f(proj).transform(new Vector4f(x, y, z, 1));
        if (c.w <= 1e-5f) return new float[] { 0, 0, 0 };
        return new float[] { c.x / c.w, c.y / c.w, 1f };
    }

    /** {age ms, progress, shoulder mismatch, grip mismatch, weapon on screen (0/1),
     * coverage, overlay, drawn part count}. Mismatches are screen distances against the
     * human track; -1 when there is no pair to compare. */
    public static float[] placement(String key) {
        Frame f = formFirst;
        if (f == null) return null;
        float sh = -1f, gr = -1f;
        float[] h = humanOn(f, key);
        // The shoulder is compared only when both points are in front of their cameras, since a
        // point behind the camera projects to zeros.
        if (h != null && f.shoulder != null && f.shoulder[2] > 0f && h[4] > 0f)
            sh = (float) Math.hypot(f.shoulder[0] - h[0], f.shoulder[1] - h[1]);
        if (h != null && f.item != null && f.item[4] > 0f && h[5] > 0f)
            gr = (float) Math.hypot(f.item[2] - h[2], f.item[3] - h[3]);
        // The weapon counts as drawn when its grip or tip is on screen.
        boolean weapon = f.item != null && (onScreen(new float[] { f.item[2], f.item[3], f.item[4] })
            || onScreen(new float[] { f.item[5], f.item[6], f.item[7] }));
        return new float[] { ageMs(f), f.progress, sh, gr, weapon ? 1f : 0f,
            f.cov, f.overlay, f.visible.isEmpty() ? 0f : f.visible.split(",").length };
    }

    /** In front of the camera and inside normalized device coordinates. */
    static boolean onScreen(float[] s) {
        return s != null && s[2] > 0f && Math.abs(s[0]) <= 1f && Math.abs(s[1]) <= 1f;
    }

    public static String placementText(String key) {
        Frame f = formFirst;
        if (f == null) return "no first-person body frame";
        float[] h = humanOn(f, key);
        // Vertical field of view from the projection: m11 = 1 / tan(fov / 2).
        float fov = f.proj == null ? -1 : (float) Math.toDegrees(2 * Math.atan(1f / f.proj.m11()));
        return String.format(Locale.ROOT, "slash phase %.3f (%.2f ticks after the click), field of view %.1f deg:"
                + " race shoulder %s grip %s, a human's at this moment on this screen %s (%s),"
                + " parts [%s] (%s), screen %.3f, overlay %d",
            f.progress, f.ticks, fov, xy(f.shoulder, 0),
            f.item == null ? "(no weapon drawn)" : xy(f.item, 2) + " tip " + xy(f.item, 5),
            h == null ? "(no human frame at this moment)" : "shoulder " + xy(h, 0) + " grip " + xy(h, 2),
            key, f.visible, f.visibility, f.cov, f.overlay);
    }

    /** True once a swing other than the one seen at the last reset is live. */
    public static boolean swingStarted() {
        net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
        if (c.field_1724 == null) return false;
        Object a = AttackWatch.swing(c.field_1724);
        return a != null && a != clickSwing;
    }

    static String xy(float[] a, int at) {
        return a == null ? "-" : String.format(Locale.ROOT, "(%+.3f %+.3f)", a[at], a[at + 1]);
    }

    /** {last leg weight, last arm weight, age of the last leg record in ms (-1 before any)}. */
    public static float[] legs() {
        return new float[] { FormFollow.lastLegWeight, FormFollow.lastArmWeight,
            FormFollow.lastLegNanos == 0L ? -1f : (System.nanoTime() - FormFollow.lastLegNanos) / 1e6f };
    }

    /** Turns all the fixes on or off together. */
    public static void fixes(boolean on) {
        FormFollow.enabled = on;
        FirstPersonFit.enabled = on;
        TorchHold.enabled = on;
        TorchHand.enabled = on;
        RaceHandItems.enabled = on;
        TorchLight.enabled = on;
    }

    public static void torchLight(boolean on) { TorchLight.enabled = on; }

    /** Toggles the first-person torch hand, round-5 torch holding and race hand items. */
    public static void torchHand(boolean on) {
        TorchHand.enabled = on;
        // Unlike fixes, this leaves TorchLight, FormFollow and FirstPersonFit unchanged.
        TorchHold.round5 = on;
        RaceHandItems.enabled = on;
    }

    /** {race hand item draws, first-person torch hand draws}. */
    public static long[] handCounters() {
        return new long[] { RaceHandItems.draws,
            TorchHand.draws };
    }

    public static String counters() {
        return "swing clock restarts " + AttackWatch.restarts
            + ", legs " + FormFollow.legFrames
            + ", boosts " + FormFollow.boostFrames
            + ", emf leg pauses " + FormFollow.emfLegPauses
            + ", emf leg releases " + FormFollow.legReleases
            + ", fp fits " + FirstPersonFit.fitFrames
            + ", plain-arm fits " + FirstPersonFit.vanillaFits
            + ", fp arm draws " + FirstPersonArms.draws
            + ", fp invisible " + FirstPersonArms.hidden
            + ", torch holds " + TorchHold.applied
            + ", torch blends " + TorchHold.blended
            + ", torch grips " + TorchHold.gripped
            + ", first-person torch hands " + TorchHand.draws
            + " (no arm " + TorchHand.armless + ")"
            + ", enderman-body held items " + RaceHandItems.draws
            + ", " + TorchLight.counters();
    }

    /** The entity's type, or "none". */
    static String which(net.minecraft.class_1297 e) {
        return e == null ? "none" : e.method_5864().toString();
    }

    static net.minecraft.class_1306 arm(int i) {
        // Only index 0 maps to field_6183; every other index gives field_6182.
        return i == 0 ? net.minecraft.class_1306.field_6183 : net.minecraft.class_1306.field_6182;
    }

    static float ageMs(Frame f) {
        return f == null ? -1 : (System.nanoTime() - f.nanos) / 1e6f;
    }

    static String fmt(float v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** The radian triple at {@code at} as "x/y/z" degrees. */
    static String deg(float[] a, int at) {
        return String.format(Locale.ROOT, "%.0f/%.0f/%.0f", Math.toDegrees(a[at]),
            Math.toDegrees(a[at + 1]), Math.toDegrees(a[at + 2]));
    }

    /** Wrap-aware angle difference in degrees: the absolute delta folded into [0, 180]. */
    static float wrapDeg(float r) {
        double d = Math.toDegrees(r) % 360.0;
        // Folds into [-180, 180] before taking the absolute value. For example, 350 becomes -10
        // and reports 10, and -190 becomes 170.
        if (d > 180) d -= 360; else if (d < -180) d += 360;
        return (float) Math.abs(d);
    }

    static float worst(float[] a) {
        float w = 0;
        // Slots 0 and 6 start the right and left pairs, each a form triple followed by a player
        // triple. Legs a form lacks stay zero and report 0.
        for (int s = 0; s < 12; s += 6)
            for (int i = 0; i < 3; i++) w = Math.max(w, wrapDeg(a[s + i] - a[s + 3 + i]));
        return w;
    }

    /** {weight, arm deg, leg deg, age ms, bc, firstPerson}, or null before any frame. */
    public static float[] pose() {
        Frame f = form;
        return f == null ? null : new float[] { f.weight, worst(f.arms), worst(f.legs),
            ageMs(f), f.bc ? 1 : 0, f.firstPerson ? 1 : 0 };
    }

    public static String poseText() {
        Frame f = form;
        if (f == null) return "no body frame";
        return String.format(Locale.ROOT,
            "weight %.2f, arms off by %.1f deg, legs off by %.1f deg (form R %s player R %s), BC %s, first person %s, %.0f ms ago",
            f.weight, worst(f.arms), worst(f.legs), deg(f.arms, 0), deg(f.arms, 3),
            f.bc, f.firstPerson, ageMs(f));
    }

    /** {age ms, coverage, arms coverage, player arms coverage, nearest, player nearest,
     * count of drawn parts other than arms and sleeves}, or null before any frame. */
    public static float[] firstPerson() {
        Frame f = formFirst;
        if (f == null) return null;
        // Drawn parts other than the arms and their sleeves.
        int other = 0;
        // Splitting an empty name list yields one empty string, which the isEmpty check skips.
        for (String s : f.visible.split(","))
            if (!s.isEmpty() && !s.equals("rightArm") && !s.equals("leftArm")
                    && !s.equals("rightSleeve") && !s.equals("leftSleeve")) other++;
        return new float[] { ageMs(f), f.cov, f.armsCov, f.playerCov, f.near, f.playerNear,
            other };
    }

    public static String firstPersonText() {
        Frame f = formFirst;
        if (f == null) return "no first-person body frame";
        return String.format(Locale.ROOT,
            "%.0f ms ago, pass %s, parts [%s], screen %.3f (arms %.3f) vs the player's arms %.3f,"
            + " nearest %.2f vs %.2f, arm fit %s, features %s; %s; arms off by %.1f deg",
            ageMs(f), f.pass, f.visible, f.cov, f.armsCov, f.playerCov, f.near, f.playerNear,
            f.fit, FEATURES, f.where, worst(f.arms));
    }

    public static String humanText() {
        Frame f = humanFirst;
        return f == null ? "no human first-person frame"
            : String.format(Locale.ROOT, "%.0f ms ago, arms cover %.3f, nearest %.2f; %s",
                ageMs(f), f.cov, f.near, f.where);
    }

    /** {age ms, coverage, nearest eye distance}, or null before any human frame. */
    public static float[] human() {
        Frame f = humanFirst;
        return f == null ? null : new float[] { ageMs(f), f.cov, f.near };
    }

    /** [form arm coverage, player arm coverage, form age ms, player age ms], -1 where
     * nothing was measured. */
    public static float[] vanillaArms() {
        float[] a = vanillaForm, b = vanillaHuman;
        long now = System.nanoTime();
        return new float[] { a == null ? -1 : a[0], b == null ? -1 : b[0],
            a == null ? -1 : (now - vanillaFormNanos) / 1e6f,
            b == null ? -1 : (now - vanillaHumanNanos) / 1e6f };
    }

    /** The last plain-arm dimensions recorded by FirstPersonFit. */
    public static float[] plainArm() { return FirstPersonFit.lastPlainDims; }

    /** The last plain-arm description recorded by FirstPersonFit. */
    public static String plainArmText() { return FirstPersonFit.lastPlain; }

    /** Distinct features since the last reset; reset=true also clears them. */
    public static String features(boolean reset) {
        // Returns a copy, so the caller's string is unaffected by the clear that may follow.
        String s = String.valueOf(new ArrayList<>(FEATURES));
        if (reset) FEATURES.clear();
        return s;
    }

    private static void angles(float[] out, int at, net.minecraft.class_630 form, net.minecraft.class_630 player) {
        if (form == null || player == null) return;
        out[at] = form.field_3654;
        out[at + 1] = form.field_3675;
        out[at + 2] = form.field_3674;
        out[at + 3] = player.field_3654;
        out[at + 4] = player.field_3675;
        out[at + 5] = player.field_3674;
    }

    private static List<Object[]> parts(net.minecraft.class_583<?> model) {
        List<Object[]> out = new ArrayList<>();
        if (model instanceof net.minecraft.class_572<?> b) {
            out.add(new Object[] {"head", b.field_3398});
            out.add(new Object[] {"hat", b.field_3394});
            out.add(new Object[] {"body", b.field_3391});
            out.add(new Object[] {"rightArm", b.field_3401});
            out.add(new Object[] {"leftArm", b.field_27433});
            out.add(new Object[] {"rightLeg", b.field_3392});
            out.add(new Object[] {"leftLeg", b.field_3397});
            if (b instanceof net.minecraft.class_591<?> s) {
                out.add(new Object[] {"jacket", s.field_3483});
                out.add(new Object[] {"rightSleeve", s.field_3486});
                out.add(new Object[] {"leftSleeve", s.field_3484});
                out.add(new Object[] {"rightPants", s.field_3479});
                out.add(new Object[] {"leftPants", s.field_3482});
            }
        } else if (model instanceof net.minecraft.class_5597<?> root) {
            out.add(new Object[] {"root", root.method_32008()});
        } else {
            dev.prince.grimwake.client.FormRig rig =
                dev.prince.grimwake.client.FormRig.of(model);
            if (rig != null) {
                out.add(new Object[] {"head", rig.head()});
                out.add(new Object[] {"body", rig.body()});
                out.add(new Object[] {"rightArm", rig.rightArm()});
                out.add(new Object[] {"leftArm", rig.leftArm()});
                out.add(new Object[] {"rightLeg", rig.rightLeg()});
                out.add(new Object[] {"leftLeg", rig.leftLeg()});
            }
        }
        return out;
    }

    /** Depth-first: adds each visible cuboid as {column-major matrix, min xyz, max xyz}
     * in blocks. */
    private static void collect(net.minecraft.class_630 part, net.minecraft.class_4587 m,
            List<float[]> out, int depth) {
        collect(part, m, out, depth, false);
    }

    /** With rest set, child parts are posed by FirstPersonArms.rest instead of their own
     * transforms. Stops below depth 8. */
    private static void collect(net.minecraft.class_630 part, net.minecraft.class_4587 m,
            List<float[]> out, int depth, boolean rest) {
        // Invisible parts are skipped together with their children. Below depth 8 the walk stops,
        // so deep or cyclic hierarchies cannot recurse without bound.
        if (part == null || !part.field_3665 || depth > 8) return;
        ModelPartAccessor acc = (ModelPartAccessor) part;
        if (acc.getCfCuboids().isEmpty() && acc.getCfChildren().isEmpty()) return;
        // Push and pop in try/finally keep the caller's matrix stack balanced even when a part's
        // transform throws.
        m.method_22903();
        try {
            if (rest && depth > 0) FirstPersonArms.rest(part, m);
            else part.method_22703(m);
            // A part with field_38456 set adds no boxes of its own, but its children are still
            // walked.
            if (!part.field_38456) {
                float[] mat = new float[16];
                m.method_23760().method_23761().get(mat);
                for (net.minecraft.class_630.class_628 c : acc.getCfCuboids()) {
                    float[] box = new float[22];
                    System.arraycopy(mat, 0, box, 0, 16);
                    // Cuboid bounds are in pixels; dividing by 16 gives blocks, the unit the view
                    // matrices use.
                    box[16] = c.field_3645 / 16f;
                    box[17] = c.field_3644 / 16f;
                    box[18] = c.field_3643 / 16f;
                    box[19] = c.field_3648 / 16f;
                    box[20] = c.field_3647 / 16f;
                    box[21] = c.field_3646 / 16f;
                    out.add(box);
                }
            }
            for (net.minecraft.class_630 child : acc.getCfChildren().values()) collect(child, m, out, depth + 1, rest);
        } finally {
            m.method_22909();
        }
    }

    /** Casts eye rays through a 64x36 screen grid into the boxes: {fraction of screen
     * covered, nearest box corner distance in blocks}. */
    static float[] coverage(List<float[]> boxes) {
        // An empty box list reports no coverage and the 99-block sentinel for the nearest
        // distance.
        if (boxes.isEmpty()) return new float[] { 0, 99 };
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4f inv = proj.invert(new Matrix4f());
        int n = boxes.size();
        Matrix4f[] toBox = new Matrix4f[n];
        // Nearest distance is measured at the box corners.
        float near = 99;
        for (int i = 0; i < n; i++) {
            float[] b = boxes.get(i);
            // Each box carries its own column-major model-view matrix in slots 0..15; the inverse
            // is computed once per box rather than once per ray.
            Matrix4f m = new Matrix4f().set(b, 0);
            toBox[i] = m.invert(new Matrix4f());
            for (int k = 0; k < 8; k++) {
                Vector4f v = m.transform(new Vector4f((k & 1) == 0 ? b[16] : b[19],
                    (k & 2) == 0 ? b[17] : b[20], (k & 4) == 0 ? b[18] : b[21], 1));
                near = Math.min(near, (float) Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z));
            }
        }
        int W = 64, H = 36, hit = 0;
        for (int gy = 0; gy < H; gy++)
            for (int gx = 0; gx < W; gx++) {
                // Cell centers in normalized device coordinates, unprojected on the near plane (z
                // = -1). With 64 x 36 = 2304 cells, 576 hit cells give a coverage of 0.25.
                float nx = (gx + 0.5f) / W * 2 - 1, ny = (gy + 0.5f) / H * 2 - 1;
                Vector4f p = inv.transform(new Vector4f(nx, ny, -1, 1));
                if (p.w == 0) continue;
                float dx = p.x / p.w, dy = p.y / p.w, dz = p.z / p.w;
                for (int i = 0; i < n; i++) {
                    float[] b = boxes.get(i);
                    // The eye sits at the view-space origin, so mapping that origin and the ray
                    // direction (w = 0, so no translation) into box space lets each box be tested
                    // as an axis-aligned box.
                    Vector4f o = toBox[i].transform(new Vector4f(0, 0, 0, 1));
                    Vector4f d = toBox[i].transform(new Vector4f(dx, dy, dz, 0));
                    if (ray(o, d, b)) {
                        hit++;
                        // A cell counts once however many boxes it crosses, so coverage never
                        // exceeds 1.
                        break;
                    }
                }
            }
        return new float[] { (float) hit / (W * H), near };
    }

    private static boolean ray(Vector4f o, Vector4f d, float[] b) {
        float t0 = 0, t1 = Float.MAX_VALUE;
        float[] oo = { o.x, o.y, o.z }, dd = { d.x, d.y, d.z };
        for (int a = 0; a < 3; a++) {
            float lo = Math.min(b[16 + a], b[19 + a]), hi = Math.max(b[16 + a], b[19 + a]);
            // A ray parallel to an axis hits only if its origin already lies between that axis's
            // two faces; dividing by a near-zero component would give infinities.
            if (Math.abs(dd[a]) < 1e-9f) {
                if (oo[a] < lo || oo[a] > hi) return false;
                continue;
            }
            float ta = (lo - oo[a]) / dd[a], tb = (hi - oo[a]) / dd[a];
            if (ta > tb) { float t = ta; ta = tb; tb = t; }
            t0 = Math.max(t0, ta);
            t1 = Math.min(t1, tb);
            // Slab test against the box in its own space: each axis narrows the entry and exit
            // distances [t0, t1], and the ray misses as soon as they cross.
            if (t0 > t1) return false;
        }
        // Only hits in front of the ray origin count.
        return t1 > 0;
    }
}
