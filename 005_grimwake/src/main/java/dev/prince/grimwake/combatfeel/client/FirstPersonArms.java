package dev.prince.grimwake.combatfeel.client;

import dev.prince.grimwake.OriginScale;
import dev.prince.grimwake.WolfForms;
import dev.prince.grimwake.client.FormCombatAnimation;
import dev.prince.grimwake.client.FormMotion;
import dev.prince.grimwake.client.FormRig;
import dev.prince.grimwake.client.RaceRenderer;
import dev.prince.grimwake.combatfeel.mixin.LivingRendererFeaturesAccessor;
import dev.prince.grimwake.combatfeel.mixin.ModelPartAccessor;

import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3887;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5603;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_897;
import net.minecraft.class_898;
import net.minecraft.class_922;
import net.minecraft.class_989;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Draws the race arms in the first person. */
public final class FirstPersonArms {
    /** The hand transform of the current first-person pass. */
    private static Matrix4f pending;
    private static Matrix3f pendingNormal;
    private static class_742 pendingFor;

    static volatile long draws;
    /** Passes with no rig for the race model: only the held item was drawn. */
    static volatile long weaponOnly;
    /** Passes where the player was invisible to us, so no arms were drawn. */
    static volatile long hidden;

    /**
     * Only the camera entity is captured. Outside a first-person pass, the pending matrix is
     * cleared, so draw cannot use a stale one.
     */
    public static void capture(class_1309 entity, class_4587 matrices) {
        if (entity != class_310.method_1551().method_1560() || !(entity instanceof class_742 player)) return;
        if (!FormCombatAnimation.firstPersonPass()) { pending = null; return; }
        // Copied, because the live stack entry changes after this call.
        pending = new Matrix4f(matrices.method_23760().method_23761());
        pendingNormal = new Matrix3f(matrices.method_23760().method_23762());
        pendingFor = player;
    }

    /** Draws the race arms at the captured matrix. */
    public static boolean draw(class_742 player, float h, class_4587 ms, class_4597 vcp, int light) {
        // The capture is taken and cleared before any early return, so each capture serves at most
        // one draw.
        Matrix4f m = pending;
        Matrix3f n = pendingNormal;
        class_742 captured = pendingFor;
        pending = null;
        pendingNormal = null;
        pendingFor = null;
        // A capture made for another player is discarded; false means nothing was drawn here.
        if (!FirstPersonFit.enabled || m == null || captured != player) return false;
        if (!FormCombatAnimation.firstPersonPass()) return false;
        if (!RaceRenderer.firstPerson(player)) return false;
        if (WolfForms.active(player)) return false;
        class_1309 model = RaceRenderer.model(player);
        if (model == null) return false;
        class_898 dispatcher = class_310.method_1551().method_1561();
        class_897<? super class_742> renderer = dispatcher.method_3953(player);
        class_591<?> playerArms = FormMotion.playerModelOf(player);
        if (!(renderer instanceof class_922<?, ?> playerRenderer) || playerArms == null) return false;
        Matrix4f at = new Matrix4f(m);
        // Shift by the difference between the real eye height and the human eye height.
        float dy = eyeAboveFeet(player, h) - humanEye(player);
        // Eye heights within 1e-4 of each other need no shift.
        if (Math.abs(dy) > 1e-4f) {
            Matrix4f t = ms.method_23760().method_23761();
            // Move along the stack's local up axis.
            Vector3f up = new Vector3f(t.m10(), t.m11(), t.m12());
            float len = up.length();
            if (len > 1e-6f) {
                up.mul(dy / len);
                // Multiplying on the left applies the shift after the captured hand transform.
                at = new Matrix4f().translation(up).mul(at);
            }
        }
        class_4587 stack = new class_4587();
        stack.method_23760().method_23761().set(at);
        // Falls back to the current normal matrix when no normal was captured.
        stack.method_23760().method_23762().set(n != null ? n : ms.method_23760().method_23762());
        class_897<? super class_1309> bodyRenderer = dispatcher.method_3953(model);
        FormRig topology = bodyRenderer instanceof class_922<?, ?> fr
                ? FormRig.of(fr.method_4038()) : null;
        class_310 client = class_310.method_1551();
        boolean visible = !player.method_5767();
        // Invisible, yet not invisible to the local player.
        boolean peered = !visible && client.field_1724 != null && !player.method_5756(client.field_1724);
        int overlay = class_922.method_23622(player, 0f);
        if (CombatReadout.ON) CombatReadout.fpBegin(overlay, visible ? "visible" : peered ? "translucent" : "invisible");
        // Invisible, but still seen by us: the race arms draw faint.
        if (topology != null && (visible || peered)) {
            class_583<?> body = ((class_922<?, ?>) bodyRenderer).method_4038();
            class_2960 texture = bodyRenderer.method_3931(model);
            // The translucent layer lets the 0.15 alpha show; otherwise the model's own layer is
            // used.
            class_4588 vc = vcp.getBuffer(peered ? class_1921.method_29379(texture) : body.method_23500(texture));
            float alpha = peered ? 0.15f : 1f;
            // Each race part is drawn in the pose of the matching player arm.
            arm("rightArm", topology.rightArm(), playerArms.field_3401, stack, vc, light, overlay, alpha);
            arm("leftArm", topology.leftArm(), playerArms.field_27433, stack, vc, light, overlay, alpha);
            // Sleeves follow the player's arms too.
            if (body instanceof class_591<?> peer) {
                arm("rightSleeve", peer.field_3486, playerArms.field_3401, stack, vc, light, overlay, alpha);
                arm("leftSleeve", peer.field_3484, playerArms.field_27433, stack, vc, light, overlay, alpha);
            }
            draws++;
        } else if (topology != null) {
            hidden++;
        } else {
            weaponOnly++;
        }
        // Held items follow the race fists.
        if (topology != null) {
            // The fist offsets last only for the held-item render and are reset in the finally
            // below.
            TorchHold.fistOverride(fist(topology.rightArm(), playerArms.field_3401, true),
                    fist(topology.leftArm(), playerArms.field_27433, false));
        }
        try {
            // The held item, drawn through the first held-item feature of the player's own renderer.
            for (class_3887<?, ?> feature : ((LivingRendererFeaturesAccessor) playerRenderer).getCfFeatures()) {
                // Only the first held-item feature is rendered.
                if (feature instanceof class_989) {
                    heldItem(feature, stack, vcp, light, player, h);
                    break;
                }
            }
        } catch (RuntimeException | LinkageError err) {
            FormFollow.fail(err);
        } finally {
            TorchHold.fistOverride(null, null);
        }
        if (CombatReadout.ON) CombatReadout.fpEnd(player, playerArms, stack, dy);
        return true;
    }

    /** Renders one held-item feature for the player. */
    private static void heldItem(class_3887<?, ?> feature, class_4587 stack, class_4597 vcp,
                                 int light, class_742 player, float h) {
        @SuppressWarnings({"rawtypes", "unchecked"})
        class_3887 raw = (class_3887) feature;
        // Limb swing and head angles are 0; the age argument is the tick age plus the partial
        // tick.
        raw.method_4199(stack, vcp, light, player, 0f, 0f, h, player.field_6012 + h, 0f, 0f);
    }

    private static void arm(String name, class_630 arm, class_630 player, class_4587 ms,
                            class_4588 vc, int light, int overlay, float alpha) {
        // A hidden player arm hides the race arm too.
        if (arm == null || player == null || !player.field_3665) return;
        // The pose, scale and visibility are saved here and restored in the finally, even if
        // drawing throws.
        class_5603 saved = arm.method_32084();
        float sx = arm.field_37938, sy = arm.field_37939, sz = arm.field_37940;
        boolean v = arm.field_3665, h = arm.field_38456;
        try {
            arm.method_32085(player.method_32084());
            arm.field_3665 = true;
            arm.field_38456 = false;
            // Shrink an arm longer or wider than the player's 12x4 arm; undone in the finally below.
            float[] b = FirstPersonFit.bounds(arm);
            if (b != null) {
                // Bounds are in pixels. An arm 16 long gives 16/12 ≈ 1.33, so the Y scale becomes
                // 0.75. An arm 12.6 long gives 1.05 and is left alone.
                float ly = (b[4] - b[1]) / 12f;
                // The larger of X and Z decides: a 6-wide arm gives 1.5, so both X and Z are
                // scaled by about 0.667.
                float lx = Math.max(b[3] - b[0], b[5] - b[2]) / 4f;
                arm.field_37939 = sy * (ly > 1.06f ? 1f / ly : 1f); // never lengthen
                float fixX = lx > 1.12f ? 1f / lx : 1f; // never widen
                arm.field_37938 = sx * fixX;
                arm.field_37940 = sz * fixX;
            }
            // Pose the arm, then draw its boxes and its child bones.
            ms.method_22903();
            try {
                arm.method_22703(ms);
                boxes(arm, ms, vc, light, overlay, alpha);
                // Depth starts at 1 for the arm's direct children.
                bones(arm, ms, vc, light, overlay, alpha, 1);
            } finally {
                ms.method_22909();
            }
            if (CombatReadout.ON) CombatReadout.fpArm(name, arm, ms);
        } finally {
            arm.method_32085(saved);
            arm.field_3665 = v;
            arm.field_38456 = h;
            arm.field_37938 = sx;
            arm.field_37939 = sy;
            arm.field_37940 = sz;
        }
    }

    /**
     * Where the fist of the fitted race arm sits, relative to the player's arm, or null if the race arm has no
     * bounds.
     */
    static float[] fist(class_630 race, class_630 player, boolean right) {
        if (race == null || player == null) return null;
        float[] r = FirstPersonFit.bounds(race), p = FirstPersonFit.bounds(player);
        if (r == null) return null;
        // These must match the factors in arm(), or the fist would not sit on the drawn arm.
        float ly = (r[4] - r[1]) / 12f;
        float lx = Math.max(r[3] - r[0], r[5] - r[2]) / 4f;
        float fy = ly > 1.06f ? 1f / ly : 1f;
        float fx = lx > 1.12f ? 1f / lx : 1f;
        // Centred on the player arm, without its 1px pivot offset to the side.
        float shoulder = p == null ? 0f : (p[0] + p[3]) / 2f - (right ? -1 : 1);
        // The lowest point scaled by fy, less 2: 16 with fy 0.75 gives 10.
        return new float[]{(r[0] + r[3]) / 2f * fx - shoulder, r[4] * fy - 2f, (r[2] + r[5]) / 2f * fx};
    }

    /** Draws the part's own boxes at the current matrix. */
    private static void boxes(class_630 part, class_4587 ms, class_4588 vc, int light, int overlay, float alpha) {
        for (class_630.class_628 box : ((ModelPartAccessor) (Object) part).getCfCuboids()) {
            box.method_32089(ms.method_23760(), vc, light, overlay, 1f, 1f, 1f, alpha);
        }
    }

    /** Draws the visible children of a part at their default pose, recursively. */
    private static void bones(class_630 part, class_4587 ms, class_4588 vc, int light, int overlay, float alpha, int depth) {
        // Children more than 8 levels below the arm are not drawn.
        if (depth > 8) return; // depth limit
        for (class_630 child : ((ModelPartAccessor) (Object) part).getCfChildren().values()) {
            if (!child.field_3665) continue;
            ms.method_22903();
            try {
                rest(child, ms);
                // A child with hidden boxes still draws its own children.
                if (!child.field_38456) boxes(child, ms, vc, light, overlay, alpha);
                bones(child, ms, vc, light, overlay, alpha, depth + 1);
            } finally {
                ms.method_22909();
            }
        }
    }

    /** Applies a part's default pose within its parent, without drawing anything. */
    static void rest(class_630 part, class_4587 ms) {
        class_5603 t = part.method_41921();
        // The pivot is in pixels, at 16 per block.
        ms.method_46416(t.field_27702 / 16f, t.field_27703 / 16f, t.field_27704 / 16f);
        if (t.field_27705 != 0f || t.field_27706 != 0f || t.field_27707 != 0f) {
            // Rotation is applied in Z, Y, X order, and skipped when all angles are 0.
            ms.method_22907(new Quaternionf().rotationZYX(t.field_27707, t.field_27706, t.field_27705));
        }
        if (part.field_37938 != 1f || part.field_37939 != 1f || part.field_37940 != 1f) {
            ms.method_22905(part.field_37938, part.field_37939, part.field_37940);
        }
    }

    /**
     * Eye height above the feet, measured from the camera when it is focused on this player, else the
     * standing eye height.
     */
    static float eyeAboveFeet(class_742 player, float h) {
        class_4184 camera = class_310.method_1551().field_1773.method_19418();
        if (camera != null && camera.method_19331() == player) {
            // The feet height is interpolated by the partial tick h, matching the camera of the
            // rendered frame.
            return (float) (camera.method_19326().field_1351 - class_3532.method_16436(h, player.field_6036, player.method_23318()));
        }
        return player.method_5751();
    }

    /** Vanilla eye height for the player's pose, scaled by the origin's height scale. */
    static float humanEye(class_742 player) {
        // Eye heights in blocks for each pose; any pose not listed uses the standing 1.62.
        float eye = switch (player.method_18376()) {
            case field_18079, field_18077, field_18080 -> 0.4f;
            case field_18081 -> 1.27f;
            case field_18078 -> 0.2f;
            default -> 1.62f;
        };
        float s;
        try {
            s = OriginScale.height(player);
        } catch (RuntimeException | LinkageError ignored) {
            s = 1f;
        }
        // A failing lookup, or a scale that is not finite or not above 0, counts as 1. Standing at
        // scale 0.5 gives 0.81.
        return eye * (Float.isFinite(s) && s > 0f ? s : 1f);
    }
}
