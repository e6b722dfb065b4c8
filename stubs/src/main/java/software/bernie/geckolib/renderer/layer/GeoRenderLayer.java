// Stand-in for building and running the mod here: a plain replacement of GeckoLib, not its code.
package software.bernie.geckolib.renderer.layer;

import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/** An extra pass over a model, after it was drawn or at each bone. */
public abstract class GeoRenderLayer<T extends GeoAnimatable> {
    protected final GeoRenderer<T> renderer;

    public GeoRenderLayer(GeoRenderer<T> entityRendererIn) {
        this.renderer = entityRendererIn;
    }

    public GeoRenderer<T> getRenderer() {
        return renderer;
    }

    public void render(class_4587 poseStack, T animatable, BakedGeoModel bakedModel, class_1921 renderType,
                       class_4597 bufferSource, class_4588 buffer, float partialTick, int packedLight,
                       int packedOverlay) {
    }

    public void renderForBone(class_4587 poseStack, T animatable, GeoBone bone, class_1921 renderType,
                              class_4597 bufferSource, class_4588 buffer, float partialTick, int packedLight,
                              int packedOverlay) {
    }
}
