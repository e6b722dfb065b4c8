package dev.prince.grimwake.geo.client;

import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.geo.GeoModels;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4668;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_811;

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
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Renders Grimwake models from GeckoLib asset bundles: a model, a texture, an optional glow
 * texture and an animation file whose clips run on a base controller, a mode controller layered
 * over it, and a controller for triggered one-shot reactions.
 *
 * <p>Each entry point returns false when it cannot draw, so the caller can keep its own
 * rendering. A bone prefixed {@code glow_} draws only in the glow pass; a bone prefixed
 * {@code dark_} draws only in the base pass.</p>
 */
public final class GeoDraw {

    private GeoDraw() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("Grimwake");
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("grimwake-accessories.properties");

    /** Whether accessories are shown. Persists. */
    public static boolean show = true;
    /** Whether the glow layer runs while a shader pack is on. */
    public static boolean glowWithShaders = true;

    public static void loadConfig() {
        var props = new java.util.Properties();
        try (InputStream in = Files.newInputStream(FILE)) {
            props.load(in);
        } catch (IOException missing) {
            // Any read failure, including a missing file, writes the current values out and keeps
            // them.
            save();
            return;
        }
        // Anything but "false", in any case and after trimming, counts as on, and a missing key is
        // on too. For example "FALSE " turns it off and "no" leaves it on.
        show = !"false".equalsIgnoreCase(props.getProperty("showAccessories", "true").trim());
        glowWithShaders = !"false".equalsIgnoreCase(props.getProperty("glowWithShaders", "true").trim());
    }

    public static void setShow(boolean on) {
        show = on;
        save();
    }

    public static void save() {
        var props = new java.util.Properties();
        props.setProperty("showAccessories", String.valueOf(show));
        props.setProperty("glowWithShaders", String.valueOf(glowWithShaders));
        try {
            Files.createDirectories(FILE.getParent());
            try (OutputStream out = Files.newOutputStream(FILE)) {
                props.store(out, "Origins: Races & Bloodlines accessories (only changes what you see)");
            }
        } catch (IOException failure) {
            LOG.warn("Could not save accessory settings", failure);
        }
    }

    // Iris is looked up by reflection so it stays an optional dependency.
    private static Object iris;
    private static java.lang.reflect.Method irisPack;
    private static java.lang.reflect.Method irisShadow;
    private static boolean irisChecked;

    private static void iris() {
        if (irisChecked) return;
        // Set before the lookup, so a failed lookup is never retried. iris stays null unless all
        // three lookups succeed, so the methods below are only invoked when they were found.
        irisChecked = true;
        if (!FabricLoader.getInstance().isModLoaded("iris")) return;
        try {
            var api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            iris = api.getMethod("getInstance").invoke(null);
            irisPack = api.getMethod("isShaderPackInUse");
            irisShadow = api.getMethod("isRenderingShadowPass");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException noIris) {
            iris = null;
        }
    }

    /** Whether a shader pack is in use. */
    public static boolean shaderPack() {
        iris();
        try {
            // The unboxing cast and any failure of the call both end up false, never an exception.
            return iris != null && (boolean) irisPack.invoke(iris);
        } catch (ReflectiveOperationException | RuntimeException notIris) {
            return false;
        }
    }

    /** True while Iris renders a shadow pass. */
    public static boolean shadowPass() {
        iris();
        try {
            return iris != null && (boolean) irisShadow.invoke(iris);
        } catch (ReflectiveOperationException | RuntimeException notIris) {
            return false;
        }
    }

    /**
     * Whether the glow layer is allowed right now: never on a shadow pass, and under a shader
     * pack only when {@link #glowWithShaders} is on.
     */
    public static boolean glowAllowed() {
        // Example: with a shader pack on and glowWithShaders off this is false; with no pack it is
        // true unless a shadow pass is running.
        return !shadowPass() && (glowWithShaders || !shaderPack());
    }

    /** Whether the sprite fallbacks run: only without a shader pack. */
    public static boolean spritesAllowed() {
        return !shaderPack();
    }

    // Glow render types, one per glow texture.
    private static final Map<class_2960, class_1921> GLOW = new HashMap<>();

    /** The cached glow layer for a texture, or vanilla's layer if building ours fails. */
    public static class_1921 glowLayer(class_2960 texture) {
        // The fallback is cached as well, so a failed build is not retried.
        return GLOW.computeIfAbsent(texture, t -> {
            try {
                return Layers.glow(t);
            } catch (RuntimeException | LinkageError noShader) {
                return class_1921.method_23026(t);
            }
        });
    }

    /** Builds the glow render type. */
    private static final class Layers extends class_1921 {
        // Never constructed; subclassing only gives access to the protected phase fields.
        private Layers() {
            super("grimwake_unused", class_290.field_1592, class_293.class_5596.field_27382, 0, false, false, () -> {
            }, () -> {
            });
        }

        static class_1921 glow(class_2960 texture) {
            return class_1921.method_24049("grimwake_geo_glow",
                    class_290.field_1580,
                    class_293.class_5596.field_27382,
                    256, false, true,
                    class_1921.class_4688.method_23598()
                            .method_34578(field_29414)
                            .method_34577(new class_4668.class_4683(texture, false, false))
                            .method_23615(field_21366)
                            .method_23603(field_21345)
                            .method_23616(field_21350)
                            .method_23617(false));
        }
    }

    // Resource existence checks, cached until reset.
    private static final Map<class_2960, Boolean> EXISTS = new HashMap<>();

    /** Whether a resource exists. Cached; cleared by {@link #reset()}. */
    public static boolean exists(class_2960 id) {
        // A miss is cached too, so a resource added later reads as missing until reset().
        return EXISTS.computeIfAbsent(id,
                key -> class_310.method_1551().method_1478().method_14486(key).isPresent());
    }

    // The resolved glow texture per asset, cached until reset.
    private static final Map<class_2960, java.util.Optional<class_2960>> GLOW_TEX = new HashMap<>();

    /**
     * The glow texture for an asset: its {@code glow} texture if present, otherwise a
     * {@code _glowmask} texture next to its texture, otherwise null.
     */
    public static class_2960 glowTexture(GeoModels.Asset asset) {
        // Misses are stored as Optional.empty because computeIfAbsent records nothing for a null
        // result, so a missing glow would otherwise be looked up again on every draw. The cache is
        // keyed by asset id, so a per-draw glowOverride never passes through it.
        return GLOW_TEX.computeIfAbsent(asset.id(), key -> {
            if (exists(asset.glow())) return java.util.Optional.of(asset.glow());
            String path = asset.texture().method_12832();
            // Example: "textures/foo.png" gives "textures/foo_glowmask.png"; a path without ".png"
            // just gets "_glowmask.png" appended.
            String stem = path.endsWith(".png") ? path.substring(0, path.length() - 4) : path;
            class_2960 mask = new class_2960(asset.texture().method_12836(), stem + "_glowmask.png");
            return exists(mask) ? java.util.Optional.of(mask) : java.util.Optional.empty();
        }).orElse(null);
    }

    /** Per-draw values the geckolib render context reads, set around each renderer.render call. */
    static final class Ctx {
        static long instance;
        static String base;
        static String mode;
        static String seek;
        static double seekTicks;
        static double stamp;
        static float alpha = 1f;
        static float glow = 1f;
        static int tint = 0xFFFFFFFF;
        static boolean glowOn;
        static boolean inGlow;
        static boolean skipDetails;
        static class_2960 glowTex;
        static class_1799 weapon = class_1799.field_8037;
        static GeoModels.Asset asset;
        static Kit kit;
        static java.util.Map<String, float[]> bones;
        static final java.util.Map<String, class_243> tracked = new java.util.HashMap<>();
        /** A texture replacing the asset's own for this draw. */
        static class_2960 texture;
        /** A glow texture replacing the asset's own for this draw. */
        static class_2960 glowOverride;
    }

    /** Bone rotations in degrees for the next {@link #drawAt} call only; consumed by it. */
    static final java.util.Map<String, float[]> PENDING = new java.util.HashMap<>();

    /**
     * All runtime state for one Grimwake model, so different models never share a renderer,
     * a cache, a controller, or a broken flag.
     */
    static final class Kit {
        final GeoModels.Asset asset;
        final Anim anim;
        final Anim seek;
        final Model model;
        final Renderer renderer;
        boolean broken;
        long draws;
        final java.util.Map<Long, String> lastSeek = new java.util.HashMap<>();
        final java.util.Set<String> missing = new java.util.HashSet<>();
        /** Bone names whose world positions are recorded on each draw. */
        final java.util.Set<String> track = new java.util.HashSet<>();
        final java.util.Map<Long, java.util.Map<String, class_243>> bonePos = new java.util.HashMap<>();

        /** Builds the objects that draw this bundle. Safe to construct before it is baked. */
        Kit(GeoModels.Asset asset) {
            this.asset = asset;
            anim = new Anim(asset, false);
            seek = new Anim(asset, true);
            model = new Model(asset);
            renderer = new Renderer(model);
        }

        /** Whether the model and the animation file are both baked. */
        boolean ready() {
            return GeckoLibCache.getBakedModels().containsKey(asset.model())
                    && GeckoLibCache.getBakedAnimations().containsKey(asset.animation());
        }

        /** The baked clip, or null. */
        Animation animation(String name) {
            var all = GeckoLibCache.getBakedAnimations().get(asset.animation());
            return all == null ? null : all.getAnimation(name);
        }
    }

    private static final java.util.Map<class_2960, Kit> KITS = new java.util.HashMap<>();
    private static long draws;

    /** The kit for a bundle, built on first use. */
    static Kit kit(class_2960 id) {
        return KITS.computeIfAbsent(id, key -> new Kit(GeoModels.asset(key)));
    }

    /** A singleton instance cache that can drop, peek at and count its per-instance managers. */
    static final class Cache extends SingletonAnimatableInstanceCache {
        Cache(GeoAnimatable animatable) {
            super(animatable);
        }

        void forget(long id) {
            managers.remove(id);
        }

        /** Reads a manager without creating one. */
        AnimatableManager<?> peek(long id) {
            // Returns null when the instance has no manager, so read-only queries leave no state
            // behind.
            return managers.get(id);
        }

        int size() {
            return managers.size();
        }
    }

    /** A triggered one-shot: clip name, start and length in seconds, and priority. */
    record React(String name, double start, double length, int priority) {
    }

    /**
     * The animatable for one asset. The normal variant runs base, mode and react controllers;
     * the seek variant plays a clip at an explicit tick.
     */
    static final class Anim implements GeoAnimatable {
        final GeoModels.Asset asset;
        final boolean seek;
        final Cache cache = new Cache(this);
        private final java.util.Map<String, RawAnimation> raw = new java.util.HashMap<>();
        final java.util.Map<Long, React> reacts = new java.util.HashMap<>();

        Anim(GeoModels.Asset asset, boolean seek) {
            this.asset = asset;
            this.seek = seek;
        }

        RawAnimation raw(String name) {
            return raw.computeIfAbsent(name, n -> RawAnimation.begin().thenPlay(n));
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            if (seek) {
                controllers.add(new SeekController(this));
                return;
            }
            // Transition lengths in ticks: 3 for base, 5 for mode, 0 for react, so a reaction
            // switches in at once.
            controllers.add(new AnimationController<>(this, "base", 3, state ->
                    Ctx.base == null ? PlayState.STOP : state.setAndContinue(raw(Ctx.base))));
            // The mode clip is layered over the base clip.
            controllers.add(new AnimationController<>(this, "mode", 5, state ->
                    Ctx.mode == null ? PlayState.STOP : state.setAndContinue(raw(Ctx.mode))));
            // A reaction plays until its length has passed, then releases the controller.
            controllers.add(new AnimationController<>(this, "react", 0, state -> {
                React r = reacts.get(Ctx.instance);
                if (r == null) return PlayState.STOP;
                // Ticks become seconds to match React's start and length. The expired entry is
                // removed here, inside the controller's predicate.
                if (RenderUtils.getCurrentTick() / 20.0 > r.start() + r.length()) {
                    reacts.remove(Ctx.instance);
                    return PlayState.STOP;
                }
                return state.setAndContinue(raw(r.name()));
            }));
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public double getTick(Object object) {
            return RenderUtils.getCurrentTick();
        }

        @Override
        public double getBoneResetTime() {
            // The seek animatable resets bones after 1 tick, the normal one after 3.
            return seek ? 1.0 : 3.0;
        }
    }

    /** Plays the seek clip at the tick in {@code Ctx.seekTicks}, ignoring the clock. */
    static final class SeekController extends AnimationController<Anim> {
        SeekController(Anim anim) {
            super(anim, "seek", 0, state ->
                    Ctx.seek == null ? PlayState.STOP : state.setAndContinue(anim.raw(Ctx.seek)));
        }

        /**
         * The tick geckolib passes in is ignored: clearing shouldResetTick and tickOffset stops
         * the controller's own transition offset from shifting the clip, so the pose shown is
         * exactly Ctx.seekTicks into the seek clip.
         */
        @Override
        protected double adjustTick(double tick) {
            shouldResetTick = false;
            tickOffset = 0;
            return Ctx.seekTicks;
        }
    }

    /** Geckolib's model reading its resources from the asset, with per-draw pose overrides. */
    static final class Model extends GeoModel<Anim> {
        final GeoModels.Asset asset;

        Model(GeoModels.Asset asset) {
            this.asset = asset;
        }

        @Override
        public class_2960 getModelResource(Anim animatable) {
            return asset.model();
        }

        @Override
        public class_2960 getTextureResource(Anim animatable) {
            // A per-draw texture, when given, replaces the asset's own.
            return Ctx.texture != null ? Ctx.texture : asset.texture();
        }

        @Override
        public class_2960 getAnimationResource(Anim animatable) {
            return asset.animation();
        }

        /** A bundle with fewer bones still draws rather than crashing the client. */
        @Override
        public boolean crashIfBoneMissing() {
            return false;
        }

        /** The seek animatable runs on {@code Ctx.stamp} instead of the game tick. */
        @Override
        public void handleAnimations(Anim animatable, long id, AnimationState<Anim> state) {
            // Ctx.stamp goes up by one on every render and every prime step, so each call on the
            // seek animatable presents a tick later than the last.
            if (animatable.seek) state.setData(DataTickets.TICK, Ctx.stamp);
            super.handleAnimations(animatable, id, state);
        }

        /** Applies the caller's one-off pose on top of whichever clip drove this frame. */
        @Override
        public void setCustomAnimations(Anim animatable, long id, AnimationState<Anim> state) {
            super.setCustomAnimations(animatable, id, state);
            if (Ctx.bones == null) return;
            // Set each posed bone's rotation from its rest pose and the requested degrees
            // (X and Y subtracted, Z added), replacing what the clip set.
            for (var pose : Ctx.bones.entrySet()) {
                // A bone absent from the model is skipped. Each array needs at least three
                // entries, read as X, Y and Z degrees. Example: {90, 0, 0} on a bone at rest
                // rotation 0 gives rotX of -π/2.
                getBone(pose.getKey()).ifPresent(bone -> {
                    var bind = bone.getInitialSnapshot();
                    float[] degrees = pose.getValue();
                    bone.setRotX(bind.getRotX() - (float) Math.toRadians(degrees[0]));
                    bone.setRotY(bind.getRotY() - (float) Math.toRadians(degrees[1]));
                    bone.setRotZ(bind.getRotZ() + (float) Math.toRadians(degrees[2]));
                });
            }
        }
    }

    /** The renderer; everything per-call comes from {@link Ctx}. */
    static final class Renderer extends GeoObjectRenderer<Anim> {
        Renderer(Model model) {
            super(model);
            addRenderLayer(new Glow(this));
            addRenderLayer(new Weapon(this));
        }

        @Override
        public long getInstanceId(Anim animatable) {
            return Ctx.instance;
        }

        /** White, with the draw call's alpha. */
        @Override
        public Color getRenderColor(Anim animatable, float partialTick, int light) {
            return Color.ofRGBA(1f, 1f, 1f, Ctx.alpha);
        }

        @Override
        public class_1921 getRenderType(Anim animatable, class_2960 texture, class_4597 consumers, float partialTick) {
            return Ctx.alpha < 0.999f ? class_1921.method_23580(texture) : class_1921.method_23578(texture);
        }

        @Override
        public void preRender(class_4587 ps, Anim animatable, BakedGeoModel model,
                              class_4597 consumers, class_4588 buffer, boolean reRender, float partialTick,
                              int light, int overlay, float r, float g, float b, float alpha) {
            // The current pose matrix becomes the object's render translation before scaling; the
            // base class's preRender is not called.
            objectRenderTranslations = new org.joml.Matrix4f(ps.method_23760().method_23761());
            scaleModelForRender(scaleWidth, scaleHeight, ps, animatable, model, reRender, partialTick, light, overlay);
        }

        /**
         * Skips {@code glow_} bones in the base pass, {@code dark_} bones in the glow pass, and
         * detail bones when details are off; records positions of tracked bones.
         */
        @Override
        public void renderRecursively(class_4587 ps, Anim animatable, GeoBone bone, class_1921 layer,
                                      class_4597 consumers, class_4588 buffer, boolean reRender,
                                      float partialTick, int light, int overlay, float r, float g, float b, float alpha) {
            // reRender is true only for the glow layer's passes. Returning before the super call
            // also skips the bone's children.
            if (reRender ? skipInGlow(bone) : skipInBase(bone)) return;
            if (Ctx.skipDetails && isDetail(bone, animatable.asset)) return;
            // Record the world position of each tracked bone's pivot, in the base pass only.
            if (!reRender && Ctx.kit != null && !Ctx.kit.track.isEmpty()
                    && Ctx.kit.track.contains(bone.getName())) {
                // A copy of the matrix is used, so probing the pivot leaves the stack being drawn
                // untouched. A null from GeoLod.world records nothing for that bone.
                class_4587 probe = new class_4587();
                probe.method_23760().method_23761().set(ps.method_23760().method_23761());
                RenderUtils.prepMatrixForBone(probe, bone);
                RenderUtils.translateToPivotPoint(probe, bone);
                class_243 at = GeoLod.world(probe.method_23760().method_23761(), 0, 0, 0);
                if (at != null) Ctx.tracked.put(bone.getName(), at);
            }
            super.renderRecursively(ps, animatable, bone, layer, consumers, buffer, reRender, partialTick, light, overlay, r, g, b, alpha);
        }
    }

    /** Re-renders the model with the glow texture at full brightness, in up to two passes. */
    static final class Glow extends GeoRenderLayer<Anim> {
        Glow(GeoRenderer<Anim> renderer) {
            super(renderer);
        }

        @Override
        public void render(class_4587 ps, Anim animatable, BakedGeoModel model, class_1921 layer,
                           class_4597 consumers, class_4588 buffer, float partialTick, int light, int overlay) {
            if (!Ctx.glowOn || Ctx.glowTex == null) return;
            class_1921 glow = glowLayer(Ctx.glowTex);
            // The tint colours the glow.
            float tr = ((Ctx.tint >> 16) & 0xff) / 255f;
            float tg = ((Ctx.tint >> 8) & 0xff) / 255f;
            float tb = (Ctx.tint & 0xff) / 255f;
            // The tint's alpha fades the glow along with the model.
            float ta = ((Ctx.tint >>> 24) & 0xff) / 255f;
            // Example: glow 1.5, alpha 1 and tint alpha 1 give level 1.5, so the first pass draws
            // at scale 1 and the second at 0.5. A level of 0.8 draws once at 0.8, because the
            // second pass gets -0.2 and returns.
            float level = Ctx.glow * Ctx.alpha * ta;
            int glowLight = 15728880;
            // Set for the whole loop so the Weapon layer skips its item during these re-renders;
            // the finally clears it even when a pass returns early or throws.
            Ctx.inGlow = true;
            // The first pass carries up to 1 of the level, the second the remainder up to 1.
            try {
                for (int pass = 0; pass < 2; pass++) {
                    float scale = Math.min(1f, level - pass);
                    if (scale <= 0.004f) return;
                    // Brightness rides on the colour, which is scaled, while vertex alpha stays 1.
                    getRenderer().reRender(model, ps, consumers, animatable, glow,
                            consumers.getBuffer(glow), partialTick, glowLight, overlay,
                            tr * scale, tg * scale, tb * scale, 1f);
                }
            } finally {
                Ctx.inGlow = false;
            }
        }
    }

    /** Degrees the held item is rolled after moving to the weapon bone's pivot. */
    public static float WEAPON_ROLL = -45f;

    /** Draws the held item at a bone named {@code weapon}, in the base pass only. */
    static final class Weapon extends GeoRenderLayer<Anim> {
        Weapon(GeoRenderer<Anim> renderer) {
            super(renderer);
        }

        @Override
        public void renderForBone(class_4587 ps, Anim animatable, GeoBone bone, class_1921 layer,
                                  class_4597 consumers, class_4588 buffer, float partialTick, int light, int overlay) {
            // Only on the base pass and only at the "weapon" bone.
            if (Ctx.inGlow || Ctx.weapon.method_7960() || !"weapon".equals(bone.getName())) return;
            class_310 mc = class_310.method_1551();
            // The push and pop are balanced by the finally, so a failed item draw leaves the stack
            // unbalanced by nothing.
            ps.method_22903();
            try {
                RenderUtils.translateToPivotPoint(ps, bone);
                ps.method_22907(class_7833.field_40718.rotationDegrees(WEAPON_ROLL));
                mc.method_1480().method_23178(Ctx.weapon, class_811.field_4319, light, class_4608.field_21444,
                        ps, consumers, mc.field_1687, 0);
                weaponDraws++;
            } finally {
                ps.method_22909();
            }
        }
    }

    /** Counts weapon renders, for tests. */
    static long weaponDraws;

    public static long weaponDrawsForTests() {
        return weaponDraws;
    }

    static boolean skipInBase(GeoBone bone) {
        // The glow_ and dark_ prefixes are case-sensitive.
        return bone.getName().startsWith("glow_");
    }

    static boolean skipInGlow(GeoBone bone) {
        return bone.getName().startsWith("dark_");
    }

    /** Whether a bone is a detail bone, skipped when details are off. */
    static boolean isDetail(GeoBone bone, GeoModels.Asset asset) {
        String name = bone.getName();
        // The conventional prefix always counts as detail; an asset may name more prefixes.
        if (name.startsWith("detail_")) return true;
        // Each prefix is a plain case-sensitive startsWith test.
        for (String prefix : asset.details()) if (name.startsWith(prefix)) return true;
        return false;
    }

    /** Clears broken flags, missing-clip warnings and the resource caches. */
    public static void reset() {
        // Kits, reaction state, tracked bones and recorded positions are kept; only these flags
        // and caches are cleared.
        for (var kit : KITS.values()) {
            kit.broken = false;
            kit.missing.clear();
        }
        EXISTS.clear();
        GLOW_TEX.clear();
    }

    /** Whether this model is baked right now, for callers that keep their sprite until it is. */
    public static boolean ready(class_2960 id) {
        // Calling this builds the model's kit if there is none yet.
        Kit kit = kit(id);
        return !kit.broken && kit.ready();
    }

    /**
     * Draws one model at the current matrix position.
     *
     * @param instance key for this instance's animation state
     * @param base     clip for the base controller; null plays nothing
     * @param mode     clip layered over the base; null plays nothing
     * @param alpha    opacity; below 1 the model draws translucent
     * @param glow     multiplier for the glow layer
     * @return false when nothing was drawn
     */
    public static boolean draw(class_2960 id, long instance, class_4587 matrices, class_4597 consumers,
                               int light, String base, String mode, float alpha, float glow) {
        return draw(id, instance, matrices, consumers, light, base, mode, alpha, glow, 0xFFFFFFFF);
    }

    /**
     * Same as the other draw calls, but with a texture and glow texture replacing the asset's own
     * for this call.
     */
    public static boolean draw(class_2960 id, long instance, class_4587 matrices, class_4597 consumers,
                               int light, String base, String mode, float alpha, float glow, class_2960 texture,
                               class_2960 glowTexture, int tint) {
        // These override the asset for the inner draw only; the finally sets them back to null
        // rather than to any earlier value.
        Ctx.texture = texture;
        Ctx.glowOverride = glowTexture;
        try {
            return draw(id, instance, matrices, consumers, light, base, mode, alpha, glow, tint);
        } finally {
            Ctx.texture = null;
            Ctx.glowOverride = null;
        }
    }

    /** See {@link #draw(class_2960, long, class_4587, class_4597, int, String, String, float, float, class_2960, class_2960, int)}. */
    public static boolean draw(class_2960 id, long instance, class_4587 matrices, class_4597 consumers,
                               int light, String base, String mode, float alpha, float glow, class_2960 texture,
                               class_2960 glowTexture) {
        return draw(id, instance, matrices, consumers, light, base, mode, alpha, glow, texture, glowTexture, 0xFFFFFFFF);
    }

    public static boolean draw(class_2960 id, long instance, class_4587 matrices, class_4597 consumers,
                               int light, String base, String mode, float alpha, float glow, int tint) {
        // Alpha at or below 0.003 draws nothing. Unlike drawAt, this path takes nothing from
        // GeoLod's budget.
        if (alpha <= 0.003f || matrices == null || consumers == null) return false;
        double d = GeoLod.distance(matrices);
        if (d > GeoLod.range(id)) {
            GeoLod.culled++;
            return false;
        }
        Kit kit = kit(id);
        // kit() builds and keeps a Kit on first use, even when it is not ready.
        if (kit.broken || !kit.ready()) return false;
        // A model GeoLod rates as still at this distance plays no clips.
        boolean still = !GeoLod.moving(d);
        if (still) GeoLod.stills++;
        return render(kit, kit.anim, instance, matrices, consumers, light,
                still ? null : base, still ? null : mode, alpha, glow, tint, class_1799.field_8037, d);
    }

    static boolean drawAt(class_2960 id, long instance, String seek, double seconds,
                          class_4587 matrices, class_4597 consumers, int light,
                          class_1799 weapon, int tint, float alpha) {
        return drawAt(id, instance, seek, seconds, matrices, consumers, light, weapon, tint, alpha, false);
    }

    static boolean drawAtContinuous(class_2960 id, long instance, String seek, double seconds,
                                    class_4587 matrices, class_4597 consumers, int light,
                                    class_1799 weapon, int tint, float alpha) {
        return drawAt(id, instance, seek, seconds, matrices, consumers, light, weapon, tint, alpha, true);
    }

    /**
     * Draws one model posed at {@code seconds} into a clip, played by the seek controller. Pose
     * overrides queued in {@link #PENDING} apply to this call only.
     */
    private static boolean drawAt(class_2960 id, long instance, String seek, double seconds,
                                  class_4587 matrices, class_4597 consumers, int light,
                                  class_1799 weapon, int tint, float alpha, boolean continuous) {
        // Consume the caller's one-call pose whether or not we draw.
        java.util.Map<String, float[]> bones = PENDING.isEmpty() ? null : new java.util.HashMap<>(PENDING);
        PENDING.clear();
        if (alpha <= 0.003f || matrices == null || consumers == null || seek == null) return false;
        double d = GeoLod.distance(matrices);
        if (d > GeoLod.range(id)) {
            GeoLod.culled++;
            return false;
        }
        // Eldritch models draw from their own budget.
        if (OriginFxGate.eldritch(id) ? !GeoLod.takeEldritch() : !GeoLod.take()) return false;
        Kit kit = kit(id);
        if (kit.broken || !kit.ready()) return false;
        Ctx.bones = bones;
        // A missing clip is reported once and the caller sees false.
        var animation = kit.animation(seek);
        if (animation == null) {
            if (kit.missing.add(seek)) {
                LOG.warn("Grimwake model " + id + " has no animation '" + seek + "'");
            }
            return false;
        }
        double length = animation.length();
        // Looping clips wrap, or hold their first frame when still and not continuous;
        // other clips clamp to their last tick.
        double ticks = Math.max(0, seconds) * 20;
        boolean loop = animation.loopType() == Animation.LoopType.LOOP;
        if (loop && !continuous && !GeoLod.moving(d)) {
            ticks = 0;
            GeoLod.stills++;
        } else if (loop) {
            ticks = length > 0 ? ticks % length : 0;
        } else {
            ticks = Math.min(ticks, Math.max(0, length - 0.001));
        }
        Ctx.seek = seek;
        Ctx.seekTicks = ticks;
        // Prime the controller when an instance switches to a different clip, so it shows the
        // pose at once instead of easing into it.
        if (!seek.equals(kit.lastSeek.put(instance, seek))) {
            if (kit.lastSeek.size() > 256) kit.lastSeek.clear();
            prime(kit, instance);
        }
        return render(kit, kit.seek, instance, matrices, consumers, light, null, null, alpha, 1f, tint, weapon, d);
    }

    /**
     * Runs two animation steps for an instance on the seek animatable, so its controller is set
     * up on the current clip before the draw.
     */
    private static void prime(Kit kit, long instance) {
        try {
            for (int step = 0; step < 2; step++) {
                // Two steps, each with a fresh state and a tick one higher than the last. A
                // failure is only logged, and the draw goes ahead unprimed.
                Ctx.stamp += 1;
                var probe = new AnimationState<>(kit.seek, 0f, 0f,
                        class_310.method_1551().method_1488(), false);
                probe.setData(DataTickets.TICK, Ctx.stamp);
                kit.model.handleAnimations(kit.seek, instance, probe);
            }
        } catch (RuntimeException primerFailed) {
            LOG.warn("Grimwake could not start animation " + Ctx.seek + " on " + kit.asset.id(), primerFailed);
        }
    }

    /** Shared drawing core: sets up {@link Ctx}, draws, and resets it. */
    private static boolean render(Kit kit, Anim anim, long instance, class_4587 matrices,
                                  class_4597 consumers, int light, String base, String mode, float alpha,
                                  float glow, int tint, class_1799 weapon, double dist) {
        // Raise block light to the asset's minimum.
        int floor = kit.asset.minLight();
        // Only block light is raised, and sky light is kept. Example: minimum 10 turns block light
        // 3 into 10 and leaves 12 alone; a minimum of 0 or less leaves light unchanged.
        light = floor > 0
                ? class_765.method_23687(Math.max(class_765.method_24186(light), floor), class_765.method_24187(light))
                : light;
        Ctx.instance = instance;
        Ctx.base = base;
        Ctx.mode = mode;
        // Alpha is capped at 1; values above 1 act as fully opaque.
        Ctx.alpha = Math.min(1f, alpha);
        Ctx.glow = glow * kit.asset.glowLevel();
        Ctx.tint = tint;
        Ctx.asset = kit.asset;
        Ctx.weapon = weapon == null ? class_1799.field_8037 : weapon;
        Ctx.skipDetails = !GeoLod.details(dist);
        Ctx.inGlow = false;
        Ctx.stamp += 1;
        // Priority: no glow when glowAllowed is false; otherwise an override that exists;
        // otherwise the asset's own glow, which may be null. An override that does not exist falls
        // back to the asset's glow.
        Ctx.glowTex = !glowAllowed() ? null
                : Ctx.glowOverride != null && exists(Ctx.glowOverride) ? Ctx.glowOverride
                : glowTexture(kit.asset);
        Ctx.glowOn = Ctx.glowTex != null;
        Ctx.kit = kit;
        Ctx.tracked.clear();
        // Only the outermost draw uses the shared scratch stack; a nested draw gets a fresh one.
        boolean own = !scratchBusy;
        var ps = scratch(matrices);
        if (own) scratchBusy = true;
        try {
            kit.renderer.render(ps, anim, consumers, null, null, light);
            kit.draws++;
            draws++;
            // The stack should be back at its base entry after geckolib's pushes and pops;
            // anything else counts as unbalanced.
            if (!ps.method_22911()) {
                unbalanced++;
            }
            // The previous positions stay in place when this draw recorded none, for example when
            // tracked bones were skipped as details. Past 256 instances the map is cleared.
            if (!Ctx.tracked.isEmpty()) {
                if (kit.bonePos.size() > 256) kit.bonePos.clear();
                kit.bonePos.put(instance, new java.util.HashMap<>(Ctx.tracked));
            }
            return true;
        } catch (RuntimeException | LinkageError failure) {
            // Leave it hidden rather than trying again every frame.
            kit.broken = true;
            unbalanced++;
            LOG.error("Grimwake could not draw the model " + kit.asset.id()
                    + "; it stays hidden until you reconnect", failure);
            return false;
        } finally {
            // Only the fields listed here are restored. instance, asset, glowTex, glowOn, stamp
            // and tracked keep their last values, and texture and glowOverride are cleared by the
            // overload that sets them.
            if (own) scratchBusy = false;
            Ctx.base = null;
            Ctx.mode = null;
            Ctx.seek = null;
            Ctx.alpha = 1f;
            Ctx.glow = 1f;
            Ctx.tint = 0xFFFFFFFF;
            Ctx.weapon = class_1799.field_8037;
            Ctx.inGlow = false;
            Ctx.skipDetails = false;
            Ctx.kit = null;
            Ctx.bones = null;
        }
    }

    /** Reused stack for the outermost draw; popped back to its base entry before each use. */
    private static final class_4587 SCRATCH = new class_4587();

    private static boolean scratchBusy;

    /** Copies the top entry of the given stack into a clean stack for geckolib to push onto. */
    private static class_4587 scratch(class_4587 source) {
        class_4587 copy;
        // A nested draw gets a new stack. The shared one is first popped back to its base entry in
        // case an earlier draw left entries behind.
        if (scratchBusy) {
            copy = new class_4587();
        } else {
            copy = SCRATCH;
            while (!copy.method_22911()) copy.method_22909();
        }
        var top = copy.method_23760();
        top.method_23761().set(source.method_23760().method_23761());
        top.method_23762().set(source.method_23760().method_23762());
        return copy;
    }

    /** Draws that failed or left their stack unbalanced. */
    private static long unbalanced;

    public static long unbalancedForTests() {
        return unbalanced;
    }

    /** Plays a one-shot clip over whatever is playing until it completes, with priority 1. */
    public static boolean trigger(class_2960 id, long instance, String animation) {
        return trigger(id, instance, animation, 1);
    }

    /**
     * Plays a one-shot clip over whatever is running. A running reaction with a higher
     * {@code priority} is not displaced. Returns false when the model is not ready, the clip is
     * missing, or the trigger lost to a higher-priority reaction.
     */
    public static boolean trigger(class_2960 id, long instance, String animation, int priority) {
        if (animation == null) return false;
        Kit kit = kit(id);
        if (kit.broken || !kit.ready()) return false;
        var clip = kit.animation(animation);
        if (clip == null) {
            if (kit.missing.add(animation)) {
                LOG.warn("Grimwake model " + id + " has no animation '" + animation + "'");
            }
            return false;
        }
        double now = RenderUtils.getCurrentTick() / 20.0;
        // A reaction still running with a higher priority keeps playing.
        var current = kit.anim.reacts.get(instance);
        // An expired reaction never blocks, whatever its priority. An equal priority replaces the
        // running reaction.
        if (current != null && now <= current.start() + current.length()
                && current.priority() > priority) {
            return false;
        }
        // Clip length is in ticks, turned into seconds here, with a floor of 0.05 s. Example: a
        // 30-tick clip runs 1.5 s.
        kit.anim.reacts.put(instance, new React(animation, now, Math.max(0.05, clip.length() / 20.0), priority));
        try {
            // getManagerForId creates the manager if the instance has none yet. The trigger still
            // returns true when the reset throws.
            var manager = kit.anim.cache.getManagerForId(instance);
            var controller = manager.<Anim>getAnimationControllers().get("react");
            if (controller != null) controller.forceAnimationReset();
        } catch (RuntimeException failure) {
            LOG.warn("Grimwake could not start " + animation + " on " + id, failure);
        }
        return true;
    }

    /** The reaction playing on an instance, or "none". */
    public static String reaction(class_2960 id, long instance) {
        Kit kit = KITS.get(id);
        if (kit == null) return "none";
        var current = kit.anim.reacts.get(instance);
        if (current == null) return "none";
        // An expired reaction reads as "none" while its entry stays in the map until the react
        // controller removes it.
        return RenderUtils.getCurrentTick() / 20.0 > current.start() + current.length() ? "none" : current.name();
    }

    /** Drops all the animation state tied to an instance. */
    public static void forget(class_2960 id, long instance) {
        Kit kit = KITS.get(id);
        if (kit == null) return;
        // The normal and seek animatables keep separate caches, so both are cleared.
        kit.anim.cache.forget(instance);
        kit.anim.reacts.remove(instance);
        kit.seek.cache.forget(instance);
        kit.lastSeek.remove(instance);
    }

    /**
     * The clip a controller is playing for an instance, read without creating state, or "none".
     * A reaction the react controller has not picked up yet reads as its name plus
     * " (starting)".
     */
    public static String playing(class_2960 id, long instance, String controller) {
        Kit kit = KITS.get(id);
        if (kit == null) return "none";
        // controller must not be null. "seek" reads the seek cache, and every other name reads the
        // normal cache.
        var cache = controller.equals("seek") ? kit.seek.cache : kit.anim.cache;
        var manager = cache.peek(instance);
        var c = manager == null ? null : manager.getAnimationControllers().get(controller);
        var current = c == null ? null : c.getCurrentAnimation();
        String now = current == null || c.getAnimationState() == AnimationController.State.STOPPED
                ? "none" : current.animation().name();
        if (controller.equals("react") && now.equals("none")) {
            // A triggered reaction the controller has not started yet.
            String slot = reaction(id, instance);
            if (!slot.equals("none")) return slot + " (starting)";
        }
        return now;
    }

    /** Registers bones whose world positions are recorded on each draw of this model. */
    public static void track(class_2960 id, String... bones) {
        // Names add to the set and are never removed; a duplicate has no effect.
        kit(id).track.addAll(java.util.Arrays.asList(bones));
    }

    /** The world position of a tracked bone on the most recent draw of an instance, or null. */
    public static class_243 bonePos(class_2960 id, long instance, String bone) {
        Kit kit = KITS.get(id);
        if (kit == null) return null;
        var map = kit.bonePos.get(instance);
        return map == null ? null : map.get(bone);
    }

    public static long drawsForTests() {
        return draws;
    }

    public static long drawsForTests(class_2960 id) {
        Kit kit = KITS.get(id);
        return kit == null ? 0 : kit.draws;
    }

    public static int instancesForTests(class_2960 id) {
        Kit kit = KITS.get(id);
        // Counts the managers in both caches, so one instance drawn both ways counts twice.
        return kit == null ? 0 : kit.anim.cache.size() + kit.seek.cache.size();
    }
}
