/*
 * Draws a WerewolfForm using a WerewolfModel baked from WerewolfModel.LAYER and one fixed texture.
 * It adds a feature layer drawn with the EYES render type built from the eye texture. Before the
 * model draws, the pose stack is scaled by SCALE on all axes, making the form 1.3 times model
 * size.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.WerewolfForm;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4606;
import net.minecraft.class_5617;
import net.minecraft.class_909;

/** Renders the werewolf form with a glowing eye layer. */
public final class WerewolfRenderer extends class_909<WerewolfForm, WerewolfModel> {
    static final class_2960 TEXTURE = new class_2960("grimwake_reborn", "textures/entity/werewolf.png");
    private static final class_1921 EYES = class_1921.method_23026(new class_2960("grimwake_reborn",
            "textures/entity/werewolf_eyes.png"));

    static final float SCALE = 1.3f;

    public WerewolfRenderer(final class_5617.class_5618 context) {
        super(context, new WerewolfModel(context.method_32167(WerewolfModel.LAYER)), 0.7F);

        // Returning EYES from method_23193 is what makes this layer draw the eye texture rather
        // than the base one.
        method_4046(new class_4606<WerewolfForm, WerewolfModel>(this) {
            @Override
            public class_1921 method_23193() {
                return EYES;
            }
        });
    }

    @Override
    public class_2960 method_3931(WerewolfForm form) {
        return TEXTURE;
    }

    @Override
    protected void method_4042(final WerewolfForm form, final class_4587 poseStack, final float partialTick) {
        // Uniform scale, so proportions are kept.
        poseStack.method_22905(SCALE, SCALE, SCALE);
    }
}
