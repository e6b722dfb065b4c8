/*
 * Draws a form's own arms or a wolf form's paws in the first-person view, using the proxy from
 * RaceRenderer.model and the renderer the dispatcher returns for it. arm and hasNativeArms accept
 * only a class_922 renderer whose model FormRig.of recognizes, and paws only a model that is a
 * WolfModelAccessor. Parts belong to the same model that draws the full body, so each part's pose
 * is saved before drawing and put back afterward. An exception in arm goes to RaceRenderer.failed,
 * after which model returns null for that player.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.mixin.WolfModelAccessor;

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_897;
import net.minecraft.class_922;

/**
 * Puts a player's own form arms on screen in first person.
 */
public final class RaceFirstPerson {
    /**
     * Draws the form's own arm for one hand on screen, with its sleeve when
     * the model has one. False when there is no form or drawing failed.
     */
    public static boolean arm(class_742 player, class_1306 side, class_4587 matrices,
                              class_4597 consumers, int light) {
        class_1309 entity = RaceRenderer.model(player);
        if (entity == null) {
            return false;
        }
        // Any RuntimeException or LinkageError while drawing is caught below, so the caller gets
        // false instead of a crash.
        try {
            class_897<? super class_1309> held = class_310.method_1551().method_1561()
                    .method_3953(entity);
            if (held instanceof class_922<?, ?> living
                    && FormRig.of(living.method_4038()) != null) {
                FormRig rig = FormRig.of(living.method_4038());
                class_583 model = living.method_4038();
                // field_6183 picks the rig's right arm; any other side draws the left arm.
                class_630 part = side == class_1306.field_6183 ? rig.rightArm() : rig.leftArm();
                class_5603 pose = part.method_32084();
                // The arm is drawn from the pose method_41921 returns, with the three fields below
                // zeroed, so it does not reuse the pose from the last full-body draw.
                part.method_32085(part.method_41921());
                part.field_3674 = 0F;
                part.field_3675 = 0F;
                part.field_3654 = 0F;
                try {
                    part.method_22698(matrices,
                            consumers.getBuffer(class_1921.method_23578(held.method_3931(entity))),
                            light, class_4608.field_21444);
                } finally {
                    // Restored in finally so the third-person model keeps its pose even when
                    // drawing throws.
                    part.method_32085(pose);
                }
                // Only class_591 models have sleeves; they get the same reset and restore, drawn
                // through the method_23580 layer.
                if (model instanceof class_591<?> humanoid) {
                    class_630 sleeve = side == class_1306.field_6183
                            ? humanoid.field_3486 : humanoid.field_3484;
                    class_5603 sleeve2 = sleeve.method_32084();
                    sleeve.method_32085(sleeve.method_41921());
                    sleeve.field_3674 = 0F;
                    sleeve.field_3675 = 0F;
                    sleeve.field_3654 = 0F;
                    try {
                        sleeve.method_22698(matrices,
                                consumers.getBuffer(class_1921.method_23580(held.method_3931(entity))),
                                light, class_4608.field_21444);
                    } finally {
                        sleeve.method_32085(sleeve2);
                    }
                }
            }
            // This is also reached when the renderer has no rig, so true means no error, not that
            // an arm was drawn.
            return true;
        } catch (RuntimeException | LinkageError bad) {
            RaceRenderer.failed(player, bad);
            return false;
        }
    }

    /** True when the current form draws its own arms; otherwise generic arms. */
    public static boolean hasNativeArms(class_742 player) {
        class_1309 entity = RaceRenderer.model(player);
        return entity != null
                && class_310.method_1551().method_1561().method_3953(entity)
                instanceof class_922<?, ?> living
                && FormRig.of(living.method_4038()) != null;
    }

    /**
     * Draws the wolf form's paws in first person, raised with the swing
     * progress. Nothing is drawn while the player is invisible.
     */
    public static void paws(class_742 player, float strength, class_4587 matrices,
                            class_4597 consumers, int light) {
        class_1309 entity = RaceRenderer.model(player);
        if (entity == null || player.method_5767()) {
            return;
        }
        class_897<? super class_1309> held = class_310.method_1551().method_1561().method_3953(entity);
        if (!(held instanceof class_922<?, ?> living)
                || !(living.method_4038() instanceof WolfModelAccessor paws)) {
            return;
        }
        // Sine of strength times pi is 0 at 0 and 1 and peaks at 1 for 0.5, so mid-swing the paw
        // moves up 0.06 and forward 0.16.
        float raise = (float) Math.sin(strength * Math.PI);
        class_2960 skin = class_310.method_1551().method_1561().method_3953(entity).method_3931(entity);
        // Small and down in the corner of the view.
        for (int side : new int[]{-1, 1}) {
            class_630 paw = side < 0 ? paws.grimwake$leftPaw() : paws.grimwake$rightPaw();
            // The push and pop keep each paw's translate, rotate and scale from reaching the other
            // paw or the caller.
            matrices.method_22903();
            matrices.method_22904(side * 0.28, -0.42 + raise * 0.06, -0.55 - raise * 0.16);
            matrices.method_22907(class_7833.field_40714.rotationDegrees(-65F));
            matrices.method_22905(0.75F, 0.75F, 0.75F);
            // Undo the part's pivot so the paw draws around the matrix origin.
            matrices.method_46416(-paw.field_3657 / 16F, -paw.field_3656 / 16F,
                    -paw.field_3655 / 16F);
            // This path has no finally, so the pose is restored only when drawing returns
            // normally.
            class_5603 pose = paw.method_32084();
            paw.field_3674 = 0F;
            paw.field_3675 = 0F;
            paw.field_3654 = 0F;
            paw.method_22698(matrices, consumers.getBuffer(class_1921.method_23578(skin)),
                    light, class_4608.field_21444);
            paw.method_32085(pose);
            matrices.method_22909();
        }
    }
}
