package dev.prince.grimwake.combatfeel.client;

import dev.prince.grimwake.client.FormRig;
import dev.prince.grimwake.client.RaceRenderer;
import dev.prince.grimwake.combatfeel.mixin.ModelPartAccessor;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5603;
import net.minecraft.class_583;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The first-person arm fitting for the forms: an arm that is longer or
 * wider than a vanilla arm (past some slack) is scaled down while it is
 * drawn, and its original scale is put back afterwards.
 */
public final class FirstPersonFit {
    /** Master switch for the arm fit. */
    public static volatile boolean enabled = true;

    // A vanilla arm's size in model pixels, and how far past it an arm
    // may reach before it gets scaled.
    static final float ARM_LENGTH = 12.0f;
    /**
     * A vanilla arm's width, compared against the larger of the arm's x and z extents.
     */
    static final float ARM_WIDTH = 4.0f;
    /**
     * An arm up to 6% longer than vanilla (12.72 px) is left alone; at 13 px it gets scaled.
     */
    static final float SLACK_LENGTH = 1.06f;
    /**
     * An arm up to 12% wider than vanilla (4.48 px) is left alone; at 5 px it gets scaled.
     */
    static final float SLACK_WIDTH = 1.12f;

    // Restore snapshots: the original x/y/z scale, then the applied
    // factors {xs, ys, xs}, stamped back whenever a render closes.
    private static final Map<class_630, float[]> FITTED = new IdentityHashMap<>();
    /**
     * Bounds per part, kept until clear(); an empty box (min x above max x) marks a part with no
     * boxes, so it is not measured again.
     */
    private static final Map<class_630, float[]> BOUNDS = new WeakHashMap<>();
    /** Form model renders in flight. */
    private static int depth;

    // Diagnostic counters: fits applied in the form pass and on the vanilla arm.
    static volatile long fitFrames;
    static volatile long vanillaFits;

    /**
     * A form model render begins: fitted arms stay fitted until the
     * outermost render ends.
     */
    public static void beginForm(final class_742 player) {
        // Nested form renders only count up; fit() skips arms already fitted, so the snapshot
        // keeps the scale from before the first fit.
        depth++;
    }

    /**
     * A form model render ends: the outermost end restores every fitted
     * arm. An unpaired end resets the counter to zero.
     */
    public static void endForm(final class_742 player,
                               final float delta, final class_4597 buffers, final int light) {
        // Only the outermost end restores, so an inner render cannot unscale arms the outer one
        // still draws.
        if (--depth <= 0) {
            depth = 0;

            restore();
        }
    }

    /**
     * Fit both arms of the form model during a first-person form render,
     * measured at the player's body scale.
     */
    static void fitArms(final class_742 player, final class_583<?> model) {
        // Fits only inside an open form render; otherwise nothing would restore the scale.
        if (!enabled || depth <= 0 || !RaceRenderer.firstPerson(player)) {
            return;
        }

        FormRig rig = FormRig.of(model);

        if (rig == null) {
            return;
        }

        float body = bodyScale(player);

        fit(rig.rightArm(), body);
        fit(rig.leftArm(), body);
        fitFrames++;
    }

    /**
     * Before the vanilla first-person arm draws: fit the matching arm of
     * the race model's renderer and report it to the combat readout.
     */
    public static void beginVanillaArm(final class_742 player,
                                       final class_1306 arm, final class_4587 pose) {
        try {
            class_1309 fake = RaceRenderer.model(player);

            if (fake == null) {
                return;
            }

            class_897<? super class_1309> renderer = class_310.method_1551()
                .method_1561().method_3953(fake);

            if (!(renderer instanceof class_922<?, ?> living)) {
                return;
            }

            FormRig rig = FormRig.of(living.method_4038());

            if (rig == null) {
                return;
            }

            // field_6183 selects the right arm; any other side selects the left.
            class_630 part = arm == class_1306.field_6183 ? rig.rightArm() : rig.leftArm();

            if (enabled) {
                // The vanilla arm is measured at the fixed 0.9375 draw scale, not the player's
                // feature scale.
                fit(part, 0.9375f);
                vanillaFits++;
            }

            if (CombatReadout.ON) {
                float[] scale = fitted(part);

                // fitted() returns {xs, ys, xs}, so [1] is the length factor and [0] the width
                // factor; an unfitted arm is reported at 1.
                lastPlain = size(part, scale == null ? 1.0f : scale[1], scale == null ? 1.0f : scale[0]);
                CombatReadout.vanillaFormArm(player, part, pose);
            }
        } catch (RuntimeException | LinkageError e) {
            FormFollow.fail(e);
        }
    }

    /**
     * The vanilla arm is drawn: restore the fitted arms unless a form
     * render is still open.
     */
    public static void endVanillaArm(final class_742 player, final class_1306 arm) {
        // While a form render is open its end restores instead; restoring here would unscale arms
        // it still draws.
        if (depth <= 0) {
            restore();
        }
    }

    /**
     * The render feature scale (1 if it fails or is not a positive
     * number), times 0.9375.
     */
    static float bodyScale(final class_742 player) {
        float s;

        try {
            s = RaceRenderer.featureScale(player);
        } catch (RuntimeException e) {
            s = 1.0f;
        }

        // NaN, infinite, zero and negative scales all fall back to 1.
        if (!Float.isFinite(s) || s <= 0.0f) {
            s = 1.0f;
        }

        // 0.9375 is 15/16.
        return s * 0.9375f;
    }

    /**
     * One arm: measure its bounds and, where it reaches past the slack,
     * snapshot its scale and scale it down to a vanilla arm's size.
     */
    private static void fit(final class_630 part, final float drawScale) {
        // An arm already fitted is skipped: a second pass would shrink it again and overwrite its
        // snapshot with the shrunken scale.
        if (part == null || FITTED.containsKey(part)) {
            return;
        }

        float[] box = bounds(part);

        if (box == null) {
            return;
        }

        // Compared against a vanilla arm (12 x 4 px) at a 0.9375 draw scale.
        float length = (box[4] - box[1]) * drawScale / 11.25f;
        float width = Math.max(box[3] - box[0], box[5] - box[2]) * drawScale / 3.75f;
        // Past the slack the factor brings the arm back to exactly vanilla size, not to the slack
        // limit.
        float ys = length > SLACK_LENGTH ? 1.0f / length : 1.0f;
        float xs = width > SLACK_WIDTH ? 1.0f / width : 1.0f;

        // An arm within both slacks takes no snapshot, so restore() never touches it.
        if (ys == 1.0f && xs == 1.0f) {
            return;
        }

        // The snapshot is taken before scaling; xs scales both x and z, so the cross-section keeps
        // its shape.
        FITTED.put(part, new float[] { part.field_37938, part.field_37939, part.field_37940, xs, ys, xs });
        part.field_37938 *= xs;
        part.field_37939 *= ys;
        part.field_37940 *= xs;
    }

    /**
     * The factors for one arm without a draw scale: (xs, ys), 1.0 where
     * the arm stays within the slack or fitting is off.
     */
    static float[] factors(final class_630 part) {
        // Same ratios as fit() with no draw scale: a 14 px arm gives 14 / 12 = 1.167, so ys =
        // 0.857.
        float[] box = enabled ? bounds(part) : null;

        if (box == null) {
            return new float[] { 1.0f, 1.0f };
        }

        float length = (box[4] - box[1]) / ARM_LENGTH;
        float width = Math.max(box[3] - box[0], box[5] - box[2]) / ARM_WIDTH;

        return new float[] {
            width > SLACK_WIDTH ? 1.0f / width : 1.0f,
            length > SLACK_LENGTH ? 1.0f / length : 1.0f };
    }

    /**
     * The factors a fitted arm currently wears: {xs, ys, xs}, or null for
     * an arm that is not fitted.
     */
    public static float[] fitted(final class_630 part) {
        float[] snap = part == null ? null : FITTED.get(part);

        // A copy, so a caller cannot change the factors kept in the snapshot.
        return snap == null ? null : new float[] { snap[3], snap[4], snap[5] };
    }

    /**
     * Stamp every snapshot back.
     */
    private static void restore() {
        if (FITTED.isEmpty()) {
            return;
        }

        // Puts back the scale from before the fit; any scale change made to a fitted part in the
        // meantime is overwritten.
        FITTED.forEach((part, snap) -> {
            part.field_37938 = snap[0];
            part.field_37939 = snap[1];
            part.field_37940 = snap[2];
        });

        // Cleared so the next render can fit these parts again.
        FITTED.clear();
    }

    /**
     * The arm's bounds in its own frame: {minX, minY, minZ, maxX, maxY,
     * maxZ} over its boxes and the boxes of its visible children at their
     * rest poses. Cached per part; a part that cannot be read caches as
     * empty. Null means no boxes at all.
     */
    static float[] bounds(final class_630 root) {
        float[] box = BOUNDS.get(root);

        if (box != null) {
            // The empty marker reads as null, the same as a part that was never readable.
            return box[0] > box[3] ? null : box;
        }

        // Start inverted so the first corner sets both min and max; with no boxes at all it stays
        // inverted and is cached as empty.
        box = new float[] { 1e9f, 1e9f, 1e9f, -1e9f, -1e9f, -1e9f };

        try {
            // The root's own pose is not applied: its boxes are measured in its own frame, and
            // children at their rest poses relative to it.
            ModelPartAccessor acc = (ModelPartAccessor) (Object) root;
            Matrix4f m = new Matrix4f();

            addCuboids(acc, m, box);

            for (class_630 child : acc.getCfChildren().values()) {
                add(child, m, box, 1);
            }
        } catch (RuntimeException | LinkageError e) {
            // Unreadable part: degrade to the empty case instead of
            // throwing inside a render.
            box = new float[] { 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f };
        }

        // The result is cached until clear(), so a model whose parts change needs clear() to be
        // measured again.
        BOUNDS.put(root, box);

        return box[0] > box[3] ? null : box;
    }

    private static void add(final class_630 part, final Matrix4f parent, final float[] box, final int level) {
        // Stops eight levels below the root, and an invisible part adds neither its own boxes nor
        // its children's.
        if (level > 8 || !part.field_3665) {
            return;
        }

        class_5603 rest = part.method_41921();
        // The rest pose is used, not the current angles, so the bounds do not change with
        // animation.
        Matrix4f m = new Matrix4f(parent).translate(rest.field_27702, rest.field_27703, rest.field_27704);

        // ModelPart.rotate order: rz, ry, rx.
        if (rest.field_27707 != 0.0f) {
            m.rotateZ(rest.field_27707);
        }

        if (rest.field_27706 != 0.0f) {
            m.rotateY(rest.field_27706);
        }

        if (rest.field_27705 != 0.0f) {
            m.rotateX(rest.field_27705);
        }

        ModelPartAccessor acc = (ModelPartAccessor) (Object) part;

        // A part with field_38456 set adds no boxes of its own, but its children are still walked.
        if (!part.field_38456) {
            addCuboids(acc, m, box);
        }

        for (class_630 child : acc.getCfChildren().values()) {
            add(child, m, box, level + 1);
        }
    }

    private static void addCuboids(final ModelPartAccessor part, final Matrix4f m, final float[] box) {
        for (class_630.class_628 cube : part.getCfCuboids()) {
            // Bits 0, 1 and 2 of the corner pick the min or max on x, y and z, giving all 8
            // corners; every corner is transformed so rotated boxes are measured correctly.
            for (int corner = 0; corner < 8; corner++) {
                Vector3f point = m.transformPosition(new Vector3f(
                    (corner & 1) == 0 ? cube.field_3645 : cube.field_3648,
                    (corner & 2) == 0 ? cube.field_3644 : cube.field_3647,
                    (corner & 4) == 0 ? cube.field_3643 : cube.field_3646));

                box[0] = Math.min(box[0], point.x);
                box[1] = Math.min(box[1], point.y);
                box[2] = Math.min(box[2], point.z);
                box[3] = Math.max(box[3], point.x);
                box[4] = Math.max(box[4], point.y);
                box[5] = Math.max(box[5], point.z);
            }
        }
    }

    /** Last vanilla-arm size text for the combat readout. */
    static volatile String lastPlain = "";
    /** That arm's {length, width, drawn length, drawn width}, or null without boxes. */
    static volatile float[] lastPlainDims;

    /**
     * Readable arm size in pixels plus the size drawn with the given factors.
     */
    static String size(final class_630 part, final float ys, final float xs) {
        // Sizes are in model pixels, before any scale.
        float[] box = bounds(part);

        if (box == null) {
            lastPlainDims = null;
            return "no boxes";
        }
        float length = box[4] - box[1];
        float width = Math.max(box[3] - box[0], box[5] - box[2]);
        // Updated as a side effect for the readout, and set to null when there are no boxes.
        lastPlainDims = new float[] { length, width, length * ys, width * xs };

        return String.format(Locale.ROOT, "%.1f x %.1f px, drawn %.1f x %.1f",
                length, width, length * ys, width * xs);
    }

    /** Drops the cached bounds. */
    public static void clear() {
        // Needed after models change, since bounds are otherwise never measured again.
        BOUNDS.clear();
    }
}
