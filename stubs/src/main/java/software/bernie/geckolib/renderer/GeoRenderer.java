// Stand-in for building and running the mod here: a plain replacement of GeckoLib, not its code.
package software.bernie.geckolib.renderer;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.Color;

/**
 * The steps of drawing an animated model. The game's renderer is not rebuilt here, so the steps
 * draw nothing.
 */
public interface GeoRenderer<T extends GeoAnimatable> {
    /** The key the instance's animation state is kept under. */
    default long getInstanceId(T animatable) {
        return 0;
    }

    /** The colour the model is drawn with: white by default. */
    default Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return new Color(0xFFFFFFFF);
    }

    /** The render layer for the model's texture; none here. */
    default class_1921 getRenderType(T animatable, class_2960 texture, class_4597 bufferSource, float partialTick) {
        return null;
    }

    default void preRender(class_4587 poseStack, T animatable, BakedGeoModel model, class_4597 bufferSource,
                           class_4588 buffer, boolean isReRender, float partialTick, int packedLight,
                           int packedOverlay, float red, float green, float blue, float alpha) {
    }

    /** Draws a bone and its children. */
    default void renderRecursively(class_4587 poseStack, T animatable, GeoBone bone, class_1921 renderType,
                                   class_4597 bufferSource, class_4588 buffer, boolean isReRender,
                                   float partialTick, int packedLight, int packedOverlay, float red,
                                   float green, float blue, float alpha) {
    }

    /** Draws the model again with another render layer, for a render layer's pass. */
    default void reRender(BakedGeoModel model, class_4587 poseStack, class_4597 bufferSource, T animatable,
                          class_1921 renderType, class_4588 buffer, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
    }

    /** Scales the pose by the renderer's width and height scale. */
    default void scaleModelForRender(float widthScale, float heightScale, class_4587 poseStack, T animatable,
                                     BakedGeoModel model, boolean isReRender, float partialTick,
                                     int packedLight, int packedOverlay) {
        if (widthScale != 1 || heightScale != 1) poseStack.method_22905(widthScale, heightScale, widthScale);
    }
}
