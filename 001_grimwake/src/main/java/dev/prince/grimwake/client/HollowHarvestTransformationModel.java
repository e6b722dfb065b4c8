/*
 * Draws a transformed player with a shared HollowHarvestHeadsmanModel instead of the normal body.
 * renderWorld screens out players it should not draw and lazily builds one static instance plus a
 * 64x64 biped pose. It fills that pose from the player's interpolated angles, limb motion and arm
 * poses, and hands it to the source model. Under a pushed matrix it then draws an optional custom
 * pumpkin head, the body, the optional body-details hook and both held items. The instance methods
 * delegate to the current source model and do nothing while it is null.
 */
package dev.prince.grimwake.client;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5605;
import net.minecraft.class_5607;
import net.minecraft.class_572;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_811;

/** Shared transformation model used to render transformed players in the world. */
public final class HollowHarvestTransformationModel {
    public static final float VISUAL_HEIGHT = 2.5625f;
    /** Scale of the carved-pumpkin head. */
    public static final float PUMPKIN_SCALE = 0.8125f;

    @FunctionalInterface
    public interface HeadRenderer { void render(class_4587 m, class_4597 v, int light, float delta); }

    /** Hook for extra body details, invoked after the body is rendered and before held items. */
    @FunctionalInterface
    public interface BodyDetailsRenderer {
        /**
         * Receives the same instance and matrices that renderWorld used for the body, so an
         * implementation can call headTransform, handTransform or ankleTransform to attach
         * details.
         */
        void render(HollowHarvestTransformationModel model, class_4587 matrices, class_4597 vertices, int light, float animationTicks);
    }

    private static HeadRenderer legacyHeadRenderer;
    /**
     * A single static hook shared by every instance; setting it replaces the previous hook, and
     * null disables it.
     */
    private static BodyDetailsRenderer bodyDetailsRenderer;

    /**
     * Created on the first renderWorld call that gets past its checks and reused for every player;
     * its model field is overwritten on each call.
     */
    private static HollowHarvestTransformationModel worldModel;
    private static class_572<class_742> worldPose;

    private HollowHarvestHeadsmanModel model;
    /**
     * Incremented only when render actually drew the model.
     */
    private long draws;

    public HollowHarvestTransformationModel() {
        HollowHarvestHeadsmanModel.initialize();
    }

    public static void setHeadRenderer(HeadRenderer renderer) {
        legacyHeadRenderer = renderer;
        HollowHarvestHeadsmanModel.initialize();
    }

    public static void setBodyDetailsRenderer(BodyDetailsRenderer renderer) {
        bodyDetailsRenderer = renderer;
    }

    /** Renders the transformed player in the world; returns false when it is not drawn this way. */
    public static boolean renderWorld(class_742 player, float yaw, float delta,
                                      class_4587 matrices, class_4597 providers, int light) {
        class_310 client = class_310.method_1551();
        // Returns false, so the caller draws normally, for a null, dead, spectating or invisible
        // player. It also returns false when this player is the camera entity and the perspective
        // option's method_31034 returns true.
        if (player == null || !player.method_5805() || player.method_7325() || player.method_5767()
                || (client.method_1560() == player && client.field_1690.method_31044().method_31034())) return false;
        HollowHarvestHeadsmanModel source = HollowHarvestHeadsmanModel.get();
        if (source == null) return false;
        if (worldModel == null) {
            worldModel = new HollowHarvestTransformationModel();
            worldPose = new class_572<>(class_5607.method_32110(class_572.method_32011(class_5605.field_27715, 0f),
                    64, 64).method_32109());
        }
        worldModel.model = source;
        // Yaws and pitch are interpolated between their previous and current values by delta.
        float bodyYaw = class_3532.method_17821(delta, player.field_6220, player.field_6283);
        float headYaw = class_3532.method_17821(delta, player.field_6259, player.field_6241);
        float pitch = class_3532.method_16439(delta, player.field_6004, player.method_36455());
        float limb = player.field_42108.method_48572(delta), speed = player.field_42108.method_48570(delta),
                age = player.field_6012 + delta;
        worldPose.field_3400 = player.method_5715();
        worldPose.field_3449 = player.method_5765();
        worldPose.field_3448 = false;
        worldPose.field_3447 = player.method_6055(delta);
        worldPose.field_3396 = player.method_6024(delta);
        worldPose.field_3395 = armPose(player, class_1306.field_6183);
        worldPose.field_3399 = armPose(player, class_1306.field_6182);
        worldPose.method_17086(player, limb, speed, delta);
        // Head yaw is passed relative to body yaw.
        worldPose.method_17087(player, limb, speed, age, class_3532.method_15393(headYaw - bodyYaw), pitch);
        // The booleans tell the source whether the right and left hands hold items. For a player
        // whose main arm is left, the right hand holds the offhand stack, matching
        // renderHeldItems.
        boolean mainLeft = player.method_6068() == class_1306.field_6182;
        source.pose(worldPose, age, limb, speed,
                !(mainLeft ? player.method_6047() : player.method_6079()).method_7960(),
                !(mainLeft ? player.method_6079() : player.method_6047()).method_7960());
        // The finally blocks pop every push even if a renderer throws, keeping the caller's matrix
        // stack balanced.
        matrices.method_22903();
        try {
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180f - bodyYaw));
            matrices.method_22905(-1f, -1f, 1f);
            // Tilts by 75 degrees while method_20232 or method_6128 is true.
            if (player.method_20232() || player.method_6128())
                matrices.method_22907(class_7833.field_40714.rotationDegrees(-75f));
            // The overlay's second argument is true while field_6235 is above 0.
            int overlay = class_4608.method_23624(0f, player.field_6235 > 0);
            boolean customHead = false;
            // The head transform sits in its own push so it does not carry over to the body.
            matrices.method_22903();
            try {
                source.headTransform(matrices);
                // Uses the same offset and PUMPKIN_SCALE as headTransform, so custom heads line up
                // with it.
                matrices.method_46416(0f, 0f, 0.0625f);
                matrices.method_22905(PUMPKIN_SCALE, PUMPKIN_SCALE, PUMPKIN_SCALE);
                customHead = HollowHarvestPumpkinSkinsClient.renderSelectedHead(player, matrices, providers, light);
            } finally { matrices.method_22909(); }
            // When a custom head was drawn, the model's own head is hidden so two heads are not
            // drawn.
            source.setHeadVisible(!customHead);
            worldModel.render(matrices, providers, light, overlay);
            if (bodyDetailsRenderer != null)
                bodyDetailsRenderer.render(worldModel, matrices, providers, light, age);
            worldModel.renderHeldItems(player, matrices, providers, light, overlay);
        } finally { matrices.method_22909(); }
        return true;
    }

    /**
     * An empty hand gives field_3409, and a hand in active use maps its use action to a pose. Any
     * other held item, or an unlisted action, gives field_3410.
     */
    private static class_572.class_573 armPose(class_742 player, class_1306 arm) {
        boolean main = player.method_6068() == arm;
        class_1268 hand = main ? class_1268.field_5808 : class_1268.field_5810;
        class_1799 stack = player.method_5998(hand);
        if (stack.method_7960()) return class_572.class_573.field_3409;
        if (player.method_6115() && player.method_6058() == hand) {
            class_1839 action = stack.method_7976();
            if (action == class_1839.field_8949) return class_572.class_573.field_3406;
            if (action == class_1839.field_8953) return class_572.class_573.field_3403;
            if (action == class_1839.field_8951) return class_572.class_573.field_3407;
            if (action == class_1839.field_8947) return class_572.class_573.field_3405;
            if (action == class_1839.field_27079) return class_572.class_573.field_27434;
        }
        return class_572.class_573.field_3410;
    }

    /** Poses the model from a biped pose, without limb motion or held items. */
    public void pose(class_572<?> player, float age) {
        // Refetches the source model on each call, so a null result leaves the model unset.
        model = HollowHarvestHeadsmanModel.get();
        if (model != null) model.pose(player, age, 0f, 0f, false, false);
    }

    public void render(class_4587 matrices, class_4597 providers, int light, int overlay) {
        if (model == null) model = HollowHarvestHeadsmanModel.get();
        if (model != null) {
            model.render(matrices, providers, light, overlay);
            draws++;
        }
    }

    public void headTransform(class_4587 matrices) {
        if (model != null) {
            model.headTransform(matrices);
            matrices.method_46416(0f, 0f, 0.0625f);
            matrices.method_22905(PUMPKIN_SCALE, PUMPKIN_SCALE, PUMPKIN_SCALE);
        }
    }

    public void handTransform(class_4587 matrices, class_1306 side) {
        if (model != null) model.handTransform(matrices, side);
    }

    public void ankleTransform(class_4587 matrices, class_1306 side) {
        if (model != null) model.ankleTransform(matrices, side);
    }

    /** Renders the items held in the right and left hands. */
    public void renderHeldItems(class_742 player, class_4587 matrices,
                                class_4597 providers, int light, int overlay) {
        // The right side gets the main-hand stack unless the main arm is left, and the left side
        // gets the other stack.
        boolean mainLeft = player.method_6068() == class_1306.field_6182;
        held(player, mainLeft ? player.method_6079() : player.method_6047(), class_1306.field_6183,
                matrices, providers, light, overlay);
        held(player, mainLeft ? player.method_6047() : player.method_6079(), class_1306.field_6182,
                matrices, providers, light, overlay);
    }

    private void held(class_742 player, class_1799 stack, class_1306 side,
                      class_4587 matrices, class_4597 providers, int light, int overlay) {
        if (stack.method_7960()) return;
        if (model == null) return;
        matrices.method_22903();
        try {
            handTransform(matrices, side);
            // Rotations and a ±0.045 sideways nudge, mirrored per side, place the item in the
            // hand.
            matrices.method_22907(class_7833.field_40714.rotationDegrees(-90));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180));
            boolean left = side == class_1306.field_6182;
            matrices.method_22904(left ? -0.045 : 0.045, 0.06, 0);
            class_310.method_1551().method_1480().method_23177(player, stack,
                    left ? class_811.field_4323
                        : class_811.field_4320,
                    left, matrices, providers, player.method_37908(), light, overlay, player.method_5628());
        } finally { matrices.method_22909(); }
    }

    public long drawCountForTests() { return draws; }
    /**
     * These return fixed constants that do not depend on the model.
     */
    public float armLengthForTests() { return 15f / 16f; }
    public float hipHeightForTests() { return 0.75f; }
}
