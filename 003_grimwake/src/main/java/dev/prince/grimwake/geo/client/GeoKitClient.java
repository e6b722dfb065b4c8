/*
 * Registers the client renderers for the geo model item and the familiar entity, after loading the
 * draw config and starting the LOD, accessory and FX client hooks. Item drawing reads optional NBT
 * keys for the model id, animation, scale, vertical offset and tint, falls back to defaults for
 * each, and draws through GeoDraw under a per-model-and-animation key. The familiar renderer
 * resolves resources from the entity's asset id, lifts and scales the pose, and lets GeoDraw skip
 * bones separately in the base and glow passes. A render layer then re-renders the baked model
 * full-bright with the asset's glow texture.
 */
package dev.prince.grimwake.geo.client;

import dev.prince.grimwake.geo.GeoKit;
import dev.prince.grimwake.geo.GeoModels;
import dev.prince.grimwake.geo.GeoSummon;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_811;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Client wiring: the GeckoLib-baked GUI item and the owned summon renderer.
 */
public final class GeoKitClient {
    private GeoKitClient() {}

    /**
     * Set before any wiring runs, so a repeated init call returns at once; nothing in this class
     * clears it.
     */
    private static boolean initialized;

    /** Idempotent: the wiring runs only on the first call. */
    public static void init() {
        if (initialized) return;
        initialized = true;
        // The config is loaded before the renderers are registered, so the first item or entity
        // draw already sees it.
        GeoDraw.loadConfig();
        GeoLod.init();
        AccessoryLayer.init();
        GeoFxClient.init();
        BuiltinItemRendererRegistry.INSTANCE.register(GeoKit.MODEL_ITEM, GeoKitClient::renderItem);
        EntityRendererRegistry.register(GeoKit.FAMILIAR, SummonRenderer::new);
    }

    static void renderItem(class_1799 stack, class_811 mode, class_4587 m,
                           class_4597 consumers, int light, int overlay) {
        class_2487 nbt = stack.method_7969();
        // Tag type 8 means a string tag; tryParse gives null for a malformed id, so a bad id also
        // falls through to the blood sigil default below.
        class_2960 id = nbt != null && nbt.method_10573("GeoModel", 8)
                ? class_2960.method_12829(nbt.method_10558("GeoModel")) : null;
        if (id == null) id = GeoModels.BLOOD_SIGIL.id();
        GeoModels.Asset asset = GeoModels.asset(id);
        String anim = nbt != null && nbt.method_10573("GeoAnim", 8)
                ? nbt.method_10558("GeoAnim") : asset.idle();
        // Type 99 accepts any numeric tag; the scale is clamped to 0.05–4, so a stored 10 draws at
        // 4 and a stored 0 draws at 0.05.
        float scale = nbt != null && nbt.method_10573("GeoScale", 99)
                ? class_3532.method_15363(nbt.method_10583("GeoScale"), 0.05F, 4.0F) : 1.0F;
        float lift = nbt != null && nbt.method_10573("GeoY", 99)
                ? class_3532.method_15363(nbt.method_10583("GeoY"), -2.0F, 2.0F) : 0.0F;
        // -1 is the same untinted value the facade's untinted draw passes.
        int tint = nbt != null && nbt.method_10573("GeoTint", 99) ? nbt.method_10550("GeoTint") : -1;
        // The push is paired with the pop in finally, so a throwing draw still leaves the caller's
        // stack balanced.
        m.method_22903();
        try {
            // Centres the model horizontally in the block space and applies the clamped lift
            // vertically.
            m.method_22904(0.5, lift, 0.5);
            if (scale != 1.0F) {
                // Scale about the vertical middle of the block space.
                m.method_22904(0, 0.5, 0);
                // The pose keeps y = 0.5 fixed: with scale 2, y = 0 maps to -0.5 and y = 1 maps to
                // 1.5.
                m.method_22905(scale, scale, scale);
                m.method_22904(0, -0.5, 0);
            }
            // Drawn under a per-model/animation menu key; only successful draws are counted.
            if (GeoDraw.draw(id, menuInstance(id, anim), m, consumers, light, anim, null,
                    1.0F, 1.0F, tint)) menuDraws++;
        } finally {
            m.method_22909();
        }
    }

    /** Inventory-item instance key: bit 41 set, low 32 bits hashed from model id and animation. */
    public static long menuInstance(class_2960 id, String anim) {
        // The long multiply and the 32-bit mask drop any sign extension of a negative hash, so bit
        // 41 never overlaps the hash bits. For example, an id hash of 1 and an anim hash of 2 give
        // 33 | 2^41 = 2199023255585. Pairs whose combined hash collides share one key.
        return (1L << 41) | (((long) id.hashCode() * 31 + anim.hashCode()) & 0xFFFFFFFFL);
    }

    /** Test hook: geo items whose menu draw reported success. */
    private static long menuDraws;

    public static long menuDrawsForTests() { return menuDraws; }

    /**
     * Resolves the summon's model, texture and animation from its asset id.
     */
    static final class SummonModel extends GeoModel<GeoSummon> {
        /**
         * Each resource is looked up on every call from the entity's asset id; this model caches
         * nothing.
         */
        @Override public class_2960 getModelResource(GeoSummon entity) {
            return GeoModels.asset(entity.assetId()).model();
        }

        @Override public class_2960 getTextureResource(GeoSummon entity) {
            return GeoModels.asset(entity.assetId()).texture();
        }

        @Override public class_2960 getAnimationResource(GeoSummon entity) {
            return GeoModels.asset(entity.assetId()).animation();
        }

        /** A missing bone must not crash the draw. */
        public boolean crashIfBoneMissing() {
            return false;
        }
    }

    /** The owned familiar renderer: baked GeckoLib model, lifted to its hitbox center,
     *  scaled by the entity's model scale, with a glow layer on top. */
    public static final class SummonRenderer extends GeoEntityRenderer<GeoSummon> {
        public SummonRenderer(class_5617.class_5618 context) {
            super(context, new SummonModel());
            addRenderLayer(new SummonGlow(this));
            // Sets the entity shadow radius to a quarter block.
            this.field_4673 = 0.25F;
        }

        @Override
        public void method_3936(GeoSummon entity, float yaw, float partialTick, class_4587 poseStack,
                                class_4597 bufferSource, int packedLight) {
            // Lift to the hitbox center.
            poseStack.method_22903();
            try {
                // The lift by half the entity height comes before the scale, so the lift itself
                // stays unscaled and the model grows about its hitbox centre.
                poseStack.method_22904(0, entity.method_17682() * 0.5, 0);
                float s = entity.modelScale();
                if (s != 1.0F) poseStack.method_22905(s, s, s);
                super.method_3936(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
            } finally {
                poseStack.method_22909();
            }
        }

        @Override
        public void renderRecursively(class_4587 poseStack, GeoSummon animatable, GeoBone bone,
                                      class_1921 renderType, class_4597 bufferSource,
                                      class_4588 buffer, boolean isReRender, float partialTick,
                                      int packedLight, int packedOverlay, float red, float green,
                                      float blue, float alpha) {
            // Re-renders come from the glow layer, so each pass has its own skip rule; returning
            // here also skips the bone's children, since the super call is what recurses into
            // them.
            if (isReRender ? GeoDraw.skipInGlow(bone) : GeoDraw.skipInBase(bone)) return;
            super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }

    /** Full-bright pass over the asset's glow texture; skipped when glow isn't allowed
     *  or the asset has no glow texture. */
    static final class SummonGlow extends GeoRenderLayer<GeoSummon> {
        SummonGlow(GeoRenderer<GeoSummon> renderer) {
            super(renderer);
        }

        @Override
        public void render(class_4587 poseStack, GeoSummon entity, BakedGeoModel bakedModel,
                           class_1921 renderType, class_4597 bufferSource,
                           class_4588 buffer, float partialTick, int packedLight,
                           int packedOverlay) {
            GeoModels.Asset asset = GeoModels.asset(entity.assetId());
            // glowAllowed is checked first, so glowTexture is not consulted when glow is off.
            class_2960 tex = GeoDraw.glowAllowed() ? GeoDraw.glowTexture(asset) : null;
            if (tex == null) return;
            class_1921 glow = GeoDraw.glowLayer(tex);
            // The glow level becomes a grey colour capped at 1: a level of 0.6 gives 0.6 per
            // channel, and 1.5 gives 1.0.
            float k = Math.min(1.0F, asset.glowLevel());
            // 15728880 packs maximum block and sky light, so the glow ignores world lighting.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, entity, glow,
                    bufferSource.getBuffer(glow), partialTick, 15728880, packedOverlay,
                    k, k, k, 1.0F);
        }
    }
}
