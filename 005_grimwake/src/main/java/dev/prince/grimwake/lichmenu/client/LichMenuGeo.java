package dev.prince.grimwake.lichmenu.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * The grimoire's GeckoLib models: the floating card, the flame, the burst and the sigil.
 *
 * Each model's controllers are seeked to an explicit clip time instead of running on their own
 * clock, and the bone poses are read back after each draw.
 */
public final class LichMenuGeo {
    /**
     * Holds only static state and helpers; never instantiated.
     */
    private LichMenuGeo() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("LichMenu");

    // ---- the pack's models, their tracks, and their textures --------------------------------

    static final class_2960 CARD = new class_2960("grimwake_reborn", "geo/lich_menu_card.geo.json");
    static final class_2960 CARD_ANIM = new class_2960("grimwake_reborn", "animations/lich_menu_card.animation.json");
    static final class_2960 CARD_TEX = new class_2960("grimwake_reborn", "textures/lich_menu/card/card.png");

    static final class_2960 FIRE = new class_2960("grimwake_reborn", "geo/lich_menu_fire.geo.json");
    static final class_2960 FIRE_ANIM = new class_2960("grimwake_reborn", "animations/lich_menu_fire.animation.json");

    static final class_2960 BURST = new class_2960("grimwake_reborn", "geo/lich_menu_burst.geo.json");
    static final class_2960 BURST_ANIM = new class_2960("grimwake_reborn", "animations/lich_menu_burst.animation.json");

    // Shared texture for the flame, the burst and the sigil.
    static final class_2960 FX_TEX = new class_2960("grimwake_reborn", "textures/lich_menu/fx/fx.png");

    // The "card" bone's pose from the last card draw or pose read.
    static float cardY;
    static float cardX;
    static float cardRot;

    /**
     * Every callback reads these statics, so each public entry point sets them before calling
     * draw, and nothing may draw concurrently.
     */
    static final class Ctx {
        // The current draw's settings, read by the model, controllers and renderer callbacks.

        static class_2960 model;
        static class_2960 anim;
        static class_2960 texture;
        static long instance;
        static String firstName;
        static String secondName;
        static double firstTime;
        static double secondTime;
        // Tick counter handed to the animation state when priming.
        static double stamp;
        static float alpha = 1.0f;
        // Selects the additive layer instead of the lit one.
        static boolean additive;
        // A pose read animates the bones but paints nothing.
        static boolean poseOnly;
        // Tint of the "back" bone and of every other bone.
        static int back = 0xFFFFFF;
        static int line = 0xFFFFFF;
    }

    /**
     * One animatable, model and renderer per GeckoLib model, so the instance caches and clip
     * histories of the card, flame, burst and sigil never mix.
     */
    private static final class Kit {
        final Anim anim = new Anim();
        final Model model = new Model();
        final Renderer renderer = new Renderer(model);
        /**
         * Set when a draw throws; the model then reports not ready until reset clears it.
         */
        boolean broken;
        // Last clip names per instance; a change primes the controllers before the draw.
        final Map<Long, String> lastA = new HashMap<>();
        final Map<Long, String> lastB = new HashMap<>();
    }

    private static final Kit CARD_KIT = new Kit();
    private static final Kit FIRE_KIT = new Kit();
    private static final Kit BURST_KIT = new Kit();
    private static final Kit SIGIL_KIT = new Kit();

    static final class_2960 SIGIL = new class_2960("grimwake_reborn", "geo/lich_menu_sigil.geo.json");
    static final class_2960 SIGIL_ANIM = new class_2960("grimwake_reborn", "animations/lich_menu_sigil.animation.json");
    // The "sigil" bone's pose from the last pose read; the rotation is in degrees.
    static float sigilX;
    static float sigilY;
    static float sigilRot;
    /** The "glow" bone's X scale from the last pose read. */
    static float sigilBreath = 1.0f;
    static long sigilDraws;

    /**
     * Re-enables every model disabled by a failed draw.
     */
    static void reset() {
        CARD_KIT.broken = false;
        FIRE_KIT.broken = false;
        BURST_KIT.broken = false;
        SIGIL_KIT.broken = false;
    }

    /**
     * Both the baked geometry and the baked animations must be loaded in GeckoLib's cache; either
     * one missing means no draw.
     */
    static boolean ready(class_2960 model, class_2960 anim) {
        return GeckoLibCache.getBakedModels().containsKey(model)
            && GeckoLibCache.getBakedAnimations().containsKey(anim);
    }

    static boolean cardReady() {
        return !CARD_KIT.broken && ready(CARD, CARD_ANIM);
    }

    static boolean fireReady() {
        return !FIRE_KIT.broken && ready(FIRE, FIRE_ANIM);
    }

    static boolean burstReady() {
        return !BURST_KIT.broken && ready(BURST, BURST_ANIM);
    }

    /**
     * Pose the summoning sigil without painting it and read its "sigil" and "glow" bones.
     *
     * @return false when the sigil could not be posed
     */
    static boolean sigilPose(class_4587 matrices, class_4597 consumers,
                             long key, double seconds, int light) {
        // Neutral values first, so a skipped or failed pose leaves no stale bone pose behind.
        sigilX = 0.0f;
        sigilY = 0.0f;
        sigilRot = 0.0f;
        sigilBreath = 1.0f;
        if (SIGIL_KIT.broken || !ready(SIGIL, SIGIL_ANIM)) return false;
        Ctx.model = SIGIL;
        Ctx.anim = SIGIL_ANIM;
        Ctx.texture = FX_TEX;
        Ctx.additive = false;
        Ctx.alpha = 1.0f;
        // Animate only; renderRecursively paints nothing while this is set.
        Ctx.poseOnly = true;
        try {
            // Both controllers are seeked to the same time.
            if (!draw(SIGIL_KIT, key, "idle", seconds, "breath", seconds, matrices, consumers, light)) {
                return false;
            }
        } finally {
            // Cleared in finally so later draws paint again even if draw lets an Error escape.
            Ctx.poseOnly = false;
        }
        // Bones are read after draw because the pose is only applied while rendering.
        GeoBone circle = SIGIL_KIT.model.getBone("sigil").orElse(null);
        GeoBone glow = SIGIL_KIT.model.getBone("glow").orElse(null);
        if (circle != null) {
            sigilX = circle.getPosX();
            sigilY = circle.getPosY();
            // GeckoLib bone rotations are radians; only the sigil's rotation is converted.
            sigilRot = (float) Math.toDegrees(circle.getRotZ());
        }
        if (glow != null) sigilBreath = glow.getScaleX();
        sigilDraws++;
        return true;
    }

    /** Draw the grimoire in the pack's model, floating. Returns false to fall back flat. */
    static boolean card(class_4587 matrices, class_4597 consumers, long key, double seconds,
                        double phase, int back, int line, float alpha, int light) {
        if (!cardReady()) return false;
        Ctx.model = CARD;
        Ctx.anim = CARD_ANIM;
        Ctx.texture = CARD_TEX;
        Ctx.additive = false;
        Ctx.alpha = alpha;
        Ctx.back = back;
        Ctx.line = line;
        // phase offsets this card's clips; the sway is offset further than the float.
        if (!draw(CARD_KIT, key, "float", seconds + phase, "sway", seconds + phase * 1.7, matrices, consumers, light)) {
            return false;
        }
        GeoBone bone = CARD_KIT.model.getBone("card").orElse(null);
        if (bone != null) {
            cardY = bone.getPosY();
            cardX = bone.getPosX();
            // Not converted, unlike sigilRot.
            cardRot = bone.getRotZ();
        } else {
            cardY = 0.0f;
            cardX = 0.0f;
            cardRot = 0.0f;
        }
        // cardPose also counts here, so this is draws plus pose reads.
        cardDraws++;
        return true;
    }

    /**
     * Pose-only twin of {@link #card}: refreshes {@link #cardY}/{@link #cardX}/{@link #cardRot}
     * without painting anything.
     */
    static boolean cardPose(class_4587 matrices, class_4597 consumers,
                            long key, double seconds, double phase, int light) {
        if (!cardReady()) return false;
        Ctx.model = CARD;
        Ctx.anim = CARD_ANIM;
        Ctx.texture = CARD_TEX;
        Ctx.additive = false;
        Ctx.alpha = 1.0f;
        // Same clips and times as card, so the pose read matches what card would show.
        Ctx.poseOnly = true;
        try {
            if (!draw(CARD_KIT, key, "float", seconds + phase, "sway", seconds + phase * 1.7,
                    matrices, consumers, light)) {
                return false;
            }
        } finally {
            Ctx.poseOnly = false;
        }
        GeoBone bone = CARD_KIT.model.getBone("card").orElse(null);
        if (bone != null) {
            cardY = bone.getPosY();
            cardX = bone.getPosX();
            cardRot = bone.getRotZ();
        } else {
            cardY = 0.0f;
            cardX = 0.0f;
            cardRot = 0.0f;
        }
        cardDraws++;
        return true;
    }

    /** The flame, drawn additively in the same renderer the card uses. */
    static boolean fire(class_4587 matrices, class_4597 consumers, double seconds,
                        int rgb, float alpha, int light) {
        if (!fireReady()) return false;
        Ctx.model = FIRE;
        Ctx.anim = FIRE_ANIM;
        Ctx.texture = FX_TEX;
        Ctx.additive = true;
        Ctx.alpha = alpha;
        Ctx.back = rgb;
        Ctx.line = rgb;
        // Every flame shares instance key 1, so all flames share one animation state; with no
        // second clip, controller "b" stops.
        if (!draw(FIRE_KIT, 1L, "burn", seconds, null, 0.0, matrices, consumers, light)) return false;
        fireDraws++;
        return true;
    }

    /** The death burst, in the same renderer; its time is given in ticks. */
    static boolean burst(class_4587 matrices, class_4597 consumers, long key,
                         double ticks, int rgb, int light) {
        if (!burstReady()) return false;
        Ctx.model = BURST;
        Ctx.anim = BURST_ANIM;
        Ctx.texture = FX_TEX;
        Ctx.additive = true;
        Ctx.alpha = 1.0f;
        Ctx.back = rgb;
        Ctx.line = rgb;
        // Ticks to seconds, which seek turns back to ticks: 30 ticks -> 1.5 s -> 30.
        if (!draw(BURST_KIT, key, "burst", ticks / 20.0, null, 0.0, matrices, consumers, light)) return false;
        burstDraws++;
        return true;
    }

    static long cardDraws;
    static long fireDraws;
    static long burstDraws;

    /**
     * Seeks the kit's clips to the given times and renders the model. The settings reach the
     * GeckoLib callbacks through {@link Ctx}.
     * A draw that throws disables that model until {@link #reset()} and lets the caller fall back
     * flat.
     */
    private static boolean draw(Kit kit, long key, String firstName, double firstTime, String secondName,
                                double secondTime, class_4587 matrices, class_4597 consumers,
                                int light) {
        try {
            Ctx.instance = key;
            Ctx.firstName = firstName;
            Ctx.secondName = secondName;
            // seek reads Ctx.anim, so the caller must set it before draw.
            Ctx.firstTime = seek(firstName, firstTime);
            Ctx.secondTime = seek(secondName, secondTime);
            // The non-short-circuit | updates both maps every draw. String.valueOf turns a null
            // name into "null"; a key's first draw finds no entry, so it always primes.
            boolean resumed = !String.valueOf(firstName).equals(kit.lastA.put(key, String.valueOf(firstName)))
                | !String.valueOf(secondName).equals(kit.lastB.put(key, String.valueOf(secondName)));
            // Caps the history at 64 keys; clearing both maps makes every key prime again on its
            // next draw.
            if (kit.lastA.size() > 64) {
                kit.lastA.clear();
                kit.lastB.clear();
            }
            if (resumed) prime(kit, key);
            // The stamp keeps rising so each draw and priming pass sees a new tick.
            Ctx.stamp += 1.0;
            // Render from a fresh stack holding only the caller's current matrices.
            class_4587 pose = new class_4587();
            pose.method_23760().method_23761().set(matrices.method_23760().method_23761());
            pose.method_23760().method_23762().set(matrices.method_23760().method_23762());
            kit.renderer.render(pose, kit.anim, consumers, null, null, light);
            return true;
        } catch (RuntimeException | LinkageError e) {
            kit.broken = true;
            // Ctx.model still names the model that failed.
            LOG.error("The Lich grimoire could not draw " + Ctx.model
                + "; its plain fallback is drawn until you reconnect", e);
            return false;
        } finally {
            // Cleared so a controller evaluated outside a draw finds no clip and stops, and alpha
            // does not leak into the next draw.
            Ctx.firstName = null;
            Ctx.secondName = null;
            Ctx.alpha = 1.0f;
        }
    }

    /** Convert seconds to ticks within the named clip: wrapped for a loop, clamped otherwise. */
    private static double seek(String name, double seconds) {
        // No clip name means time 0.
        if (name == null) return 0.0;
        BakedAnimations all = GeckoLibCache.getBakedAnimations().get(Ctx.anim);
        Animation animation = all == null ? null : all.getAnimation(name);
        if (animation == null) return 0.0;
        double len = animation.length();
        // Negative times clamp to 0; 20 ticks per second. Example: 2.5 s -> 50 ticks, and a
        // 40-tick loop wraps that to 10.
        double t = Math.max(0.0, seconds) * 20.0;
        if (animation.loopType() == Animation.LoopType.LOOP) {
            return len > 0.0 ? t % len : 0.0;
        }
        // A non-looping clip holds just short of its end. Example: length 30 gives at most 29.999.
        return Math.min(t, Math.max(0.0, len - 0.001));
    }

    /** Run the controllers twice without movement so they pick up the new clips. */
    private static void prime(Kit kit, long key) {
        // Failures here are only logged; unlike draw, they do not mark the kit broken.
        try {
            for (int i = 0; i < 2; i++) {
                Ctx.stamp += 1.0;
                AnimationState<Anim> state = new AnimationState<Anim>(
                    kit.anim, 0.0f, 0.0f,
                    class_310.method_1551().method_1488(),
                    false);
                state.setData(DataTickets.TICK, Ctx.stamp);
                // Each pass runs with zero limb swing, under a new tick stamp.
                kit.model.handleAnimations(kit.anim, key, state);
            }
        } catch (RuntimeException e) {
            LOG.warn("The Lich grimoire could not start an animation on " + Ctx.model, e);
        }
    }

    /**
     * The models' render types, one per texture. The class is only a subclass to reach the
     * protected render state shards.
     */
    private static final class Layers extends class_1921 {

        private Layers() {
            super("lich_menu_geo_factory", class_290.field_1580, class_293.class_5596.field_27382, 256, false, true,
                () -> {
                }, () -> {
                });
        }

        /**
         * One render type per texture, built on first use and reused for every later draw.
         */
        private static final Map<class_2960, class_1921> LIT = new HashMap<>();
        private static final Map<class_2960, class_1921> ADD = new HashMap<>();

        static class_1921 lit(class_2960 t) {
            return LIT.computeIfAbsent(t, x -> class_1921.method_24049("lich_menu_geo_lit",
                class_290.field_1580, class_293.class_5596.field_27382, 1536, false, false,
                class_1921.class_4688.method_23598()
                    .method_34578(field_38344)
                    .method_34577(new class_4668.class_4683(x, false, false))
                    .method_23615(field_21370)
                    .method_23603(field_21345)
                    .method_23616(field_21349)
                    .method_23611(field_21385)
                    // No fog on the models.
                    .method_23614(NO_FOG)
                    .method_23617(false)));
        }

        /** Same as {@link #lit} but blended with the client's additive transparency. */
        static class_1921 add(class_2960 t) {
            // Differs from lit only in its transparency shard.
            return ADD.computeIfAbsent(t, x -> class_1921.method_24049("lich_menu_geo_add",
                class_290.field_1580, class_293.class_5596.field_27382, 1536, false, false,
                class_1921.class_4688.method_23598()
                    .method_34578(field_38344)
                    .method_34577(new class_4668.class_4683(x, false, false))
                    .method_23615(LichMenuClient.Layers.LIGHT_ALPHA)
                    .method_23603(field_21345)
                    .method_23616(field_21349)
                    .method_23611(field_21385)
                    .method_23614(NO_FOG)
                    .method_23617(false)));
        }

        // Pushes the fog start to infinity while a layer draws and restores the saved value after.
        static final float[] FOG = {0f};
        /**
         * FOG is a single slot, so each setup must be followed by its clear before another layer
         * using NO_FOG sets up.
         */
        static final class_4668.class_4684 NO_FOG = new class_4668.class_4684(
            "lich_menu_geo_no_fog",
            () -> {
                FOG[0] = RenderSystem.getShaderFogStart();
                RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            },
            () -> RenderSystem.setShaderFogStart(FOG[0]));
    }

    /**
     * One instance cache per Anim; the instances inside it are keyed by Ctx.instance through
     * getInstanceId.
     */
    static final class Cache extends SingletonAnimatableInstanceCache {
        Cache(GeoAnimatable animatable) {
            super(animatable);
        }
    }

    /** Stand-in animatable; one per kit, its instances told apart by {@link Ctx#instance}. */
    static final class Anim implements GeoAnimatable {
        final Cache cache = new Cache(this);
        private final Map<String, RawAnimation> raw = new HashMap<>();

        /**
         * Reuses one RawAnimation per clip name instead of building a new one each evaluation.
         */
        RawAnimation raw(String name) {
            return raw.computeIfAbsent(name, n -> RawAnimation.begin().thenPlay(n));
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // "a" plays Ctx.firstName at firstTime, "b" plays Ctx.secondName at secondTime.
            controllers.add(new Seek(this, "a", true));
            controllers.add(new Seek(this, "b", false));
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public double getTick(Object object) {
            // The clock the controllers actually use comes from adjustTick.
            return RenderUtils.getCurrentTick();
        }

        @Override
        public double getBoneResetTime() {
            return 1.0;
        }
    }

    static final class Seek extends AnimationController<Anim> {
        private final boolean first;

        Seek(Anim animatable, String name, boolean first) {
            // A transition time of 0 switches clips with no blend. A null name stops the
            // controller.
            super(animatable, name, 0, state -> {
                String n = first ? Ctx.firstName : Ctx.secondName;
                return n == null ? PlayState.STOP : state.setAndContinue(animatable.raw(n));
            });
            this.first = first;
        }

        @Override
        protected double adjustTick(double tick) {
            // The controller's time is always the seeked clip time.
            this.shouldResetTick = false;
            this.tickOffset = 0;
            return this.first ? Ctx.firstTime : Ctx.secondTime;
        }
    }

    static final class Model extends GeoModel<Anim> {
        @Override
        public class_2960 getModelResource(Anim a) {
            // Each resource follows Ctx, so a kit's Model always serves the settings of the draw
            // in progress.
            return Ctx.model;
        }

        @Override
        public class_2960 getTextureResource(Anim a) {
            return Ctx.texture;
        }

        @Override
        public class_2960 getAnimationResource(Anim a) {
            return Ctx.anim;
        }

        @Override
        public boolean crashIfBoneMissing() {
            // Bones missing from a model are tolerated.
            return false;
        }
    }

    static final class Renderer extends GeoObjectRenderer<Anim> {
        Renderer(Model model) {
            super(model);
        }

        @Override
        public long getInstanceId(Anim a) {
            // Each key gets its own animation state within the kit's cache.
            return Ctx.instance;
        }

        @Override
        public Color getRenderColor(Anim a, float partialTick, int packedLight) {
            // Draw alpha reaches the vertices through the render colour.
            return Color.ofRGBA(1f, 1f, 1f, Ctx.alpha);
        }

        @Override
        public class_1921 getRenderType(Anim a, class_2960 texture,
                                        class_4597 buffers, float partialTick) {
            return Ctx.additive ? Layers.add(texture) : Layers.lit(texture);
        }

        @Override
        public void preRender(class_4587 poseStack, Anim a, BakedGeoModel model, class_4597 bufferSource,
                              class_4588 buffer, boolean isReRender, float partialTick, int packedLight,
                              int packedOverlay, float red, float green, float blue, float alpha) {
            // Keep the caller's matrix as it is: no object translation, only the model scale.
            this.objectRenderTranslations = new Matrix4f(poseStack.method_23760().method_23761());
            this.scaleModelForRender(this.scaleWidth, this.scaleHeight, poseStack, a, model,
                isReRender, partialTick, packedLight, packedOverlay);
        }

        @Override
        public void renderRecursively(class_4587 poseStack, Anim a, GeoBone bone, class_1921 renderType,
                                      class_4597 buffers, class_4588 buffer, boolean isReRender,
                                      float partialTick, int packedLight, int packedOverlay,
                                      float red, float green, float blue, float alpha) {
            // A pose read paints nothing.
            if (Ctx.poseOnly) return;
            // The "back" bone takes the back tint, every other bone the line tint. Additive
            // layers also scale the colour by alpha.
            int c = bone.getName().equals("back") ? Ctx.back : Ctx.line;
            float k = Ctx.additive ? alpha : 1f;
            super.renderRecursively(poseStack, a, bone, renderType, buffers, buffer, isReRender,
                partialTick, packedLight, packedOverlay,
                ((c >> 16) & 0xFF) / 255f * k, ((c >> 8) & 0xFF) / 255f * k, (c & 0xFF) / 255f * k, alpha);
        }
    }

    // ---- introspection for tests -----------------------------------------------------------

    /** {card, fire, burst}: how many times each drew. */
    public static long[] drawsForTests() {
        return new long[]{cardDraws, fireDraws, burstDraws};
    }

    /** How many times the sigil was posed. */
    public static long sigilDrawsForTests() {
        return sigilDraws;
    }

    /**
     * True if any of the four models is disabled.
     */
    public static boolean brokenForTests() {
        return CARD_KIT.broken || FIRE_KIT.broken || BURST_KIT.broken || SIGIL_KIT.broken;
    }
}
