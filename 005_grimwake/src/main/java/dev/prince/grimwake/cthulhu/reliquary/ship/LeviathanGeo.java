package dev.prince.grimwake.cthulhu.reliquary.ship;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Vector3f;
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
 * Draws the Leviathan item from its GeckoLib model in two whole-model passes: the
 * base texture, then the glow texture on an additive layer. Each animation
 * controller is seeked to a time derived from the stack's tags. Any error disables
 * the draw until the next reconnect.
 */
public final class LeviathanGeo {
    private LeviathanGeo() {}

    private static final Logger LOG = LoggerFactory.getLogger("EldritchLeviathan");

    static final class_2960 MODEL =
            new class_2960("grimwake_reborn", "geo/eldritch_leviathan.geo.json");
    static final class_2960 ANIM =
            new class_2960("grimwake_reborn", "animations/eldritch_leviathan.animation.json");

    /**
     * There are ten texture tiers, indexed by the "th" tag, which render clamps to 0-9.
     */
    private static final class_2960[] BASE = new class_2960[10];
    private static final class_2960[] GLOW = new class_2960[10];

    static {
        for (int i = 0; i < 10; i++) {
            BASE[i] = new class_2960("grimwake_reborn",
                    "textures/eldritch_leviathan/geo/ship_" + i + ".png");
            GLOW[i] = new class_2960("grimwake_reborn",
                    "textures/eldritch_leviathan/geo/ship_" + i + "_glow.png");
        }
    }

    /** World blocks per model unit. */
    static final float UNIT = 0.05376F;

    /** Observations for the probes: draws, open arcs, page waves, stores, slams,
     *  and the flip count (items turned about to face the camera). */
    static long draws;
    static long openStarts;
    static long pageWaves;
    static long stores;
    static long slams;
    static long flips;
    static boolean broken;
    static String lastError = "";
    static float boneShipY = Float.NaN, boneFluke = Float.NaN;
    static float boneLid0 = Float.NaN, boneFin = Float.NaN;

    /**
     * These maps hold the last timestamp seen per item id. They feed only the probe counters.
     */
    private static final Map<Long, Long> SEEN_OPEN = new HashMap<>();
    private static final Map<Long, Long> SEEN_PAGE = new HashMap<>();
    private static final Map<Long, Long> SEEN_STORE = new HashMap<>();
    private static final Map<Long, Long> SEEN_SLAM = new HashMap<>();

    private static final Anim ANIMATABLE = new Anim();
    private static final Model GEO_MODEL = new Model();
    private static final Renderer RENDERER = new Renderer(GEO_MODEL);

    /** One item's frame as the per-instance providers see it. */
    static final class Ctx {
        /**
         * These are static frame fields read by the providers during RENDERER.render. They must be
         * set before each pass, so draws cannot overlap.
         */
        static class_2960 texture;
        static boolean additive;
        static long instance;
        static String idleAnim, pageAnim, actionAnim, openAnim;
        static double idleTime, pageTime, actionTime, openTime;
        /** Tick value handed to GeckoLib; advanced on every pass. */
        static double stamp;
        /** Fade-in alphas for the whale and the ship during the open arc. */
        static float whaleA = 1F;
        static float shipA = 1F;

        /** Glow brightness on whale bones: a slow 0.78-1.0 swell over 114 ticks. */
        static float gain = 1F;
    }

    /** Drop cached per-item state and re-enable drawing. */
    static void reset() {
        // Clearing LAST forces every item to re-prime its controllers on its next draw.
        broken = false;
        LAST.clear();
        SEEN_OPEN.clear();
        SEEN_PAGE.clear();
        SEEN_STORE.clear();
        SEEN_SLAM.clear();
    }

    /** The draw needs the baked model and its animation file in place. */
    static boolean ready() {
        // Once broken is set, every draw is skipped until reset runs.
        return !broken
                && GeckoLibCache.getBakedModels().containsKey(MODEL)
                && GeckoLibCache.getBakedAnimations().containsKey(ANIM);
    }

    /** Smoothstep over x clamped to [0, 1]. */
    static float smooth(double x) {
        // For example, smooth(0.25) = 0.15625 and smooth(0.5) = 0.5. Inputs outside [0, 1] give 0
        // or 1.
        x = Math.max(0.0, Math.min(1.0, x));
        return (float) (x * x * (3.0 - 2.0 * x));
    }

    /**
     * Draws one frame of the Leviathan into the item's pose at {@link #UNIT} blocks per
     * model unit, centered in the item's block: a base pass, then an additive glow pass,
     * both at full brightness.
     */
    public static void render(class_1799 stack, class_811 mode, class_4587 matrices,
                              class_4597 consumers, int light, int overlay) {
        class_2487 tag = stack.method_7969();
        // A stack without a true "lv" flag draws nothing at all.
        if (tag == null || !tag.method_10577("lv") || !ready()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        // Without a world there is no time base for the animations.
        if (mc.field_1687 == null) {
            return;
        }
        try {
            // World time plus the partial tick gives fractional ticks for smooth seeking.
            double now = mc.field_1687.method_8510() + mc.method_1488();
            // The clamp keeps the index inside BASE and GLOW. Out-of-range tiers draw the nearest
            // tier.
            int th = Math.max(0, Math.min(9, tag.method_10550("th")));
            // All per-item state is keyed by "id", so items sharing an id share counters and
            // priming.
            long key = tag.method_10537("id");
            long op = tag.method_10537("op");
            long pg = tag.method_10537("pg");
            long st = tag.method_10537("st");
            long sl = tag.method_10537("sl");
            int sp = tag.method_10550("sp");
            int lp = tag.method_10550("lp");

            // Probe counters: each new timestamp counts once per item.
            if (op > 0 && !Long.valueOf(op).equals(SEEN_OPEN.put(key, op))) {
                openStarts++;
            }
            if (pg > 0 && !Long.valueOf(pg).equals(SEEN_PAGE.put(key, pg))) {
                pageWaves++;
            }
            if (st > 0 && !Long.valueOf(st).equals(SEEN_STORE.put(key, st))) {
                stores++;
            }
            if (sl > 0 && !Long.valueOf(sl).equals(SEEN_SLAM.put(key, sl))) {
                slams++;
            }
            // This bounds the maps at 64 items. Clearing all four makes the next draw of every
            // item count again.
            if (SEEN_OPEN.size() > 64) {
                SEEN_OPEN.clear();
                SEEN_PAGE.clear();
                SEEN_STORE.clear();
                SEEN_SLAM.clear();
            }

            // Fade-in during the open arc; outside a plausible arc both are fully shown.
            double tOpen = now - op;
            // The whale fades in over ticks 4-18 of the arc, the ship over ticks 16-32. At tOpen =
            // 11, whaleA = 0.5 and shipA = 0.
            Ctx.whaleA = smooth((tOpen - 4.0) / 14.0);
            Ctx.shipA = smooth((tOpen - 16.0) / 16.0);
            // A missing open stamp, a stamp ahead of the clock, or one over 100,000 ticks old
            // shows both fully.
            if (op <= 0 || tOpen < 0 || tOpen > 100_000) {
                Ctx.whaleA = 1F;
                Ctx.shipA = 1F;
            }
            Ctx.gain = (float) (0.78 + 0.22 * (0.5 + 0.5
                    * Math.sin(now * 2.0 * Math.PI / 114.0)));

            // Clip and seek time for each controller channel.
            Ctx.instance = key;
            Ctx.idleAnim = "idle";
            Ctx.idleTime = seek("idle", now);

            // Page wave for 20 ticks after a page event, or during the open arc.
            if (pg > 0 && now - pg >= 0 && now - pg < 20.0) {
                Ctx.pageAnim = "page";
                Ctx.pageTime = seek("page", now - pg);
            } else if (tOpen >= 0 && tOpen < 48.0) {
                Ctx.pageAnim = "page";
                Ctx.pageTime = seek("page", Math.max(0, tOpen - 28));
            } else {
                Ctx.pageAnim = null;
            }
            // Store takes precedence over slam.
            if (st > 0 && sp >= 0 && sp < 15 && now - st >= 0 && now - st < 18.0) {
                Ctx.actionAnim = "store_" + sp;
                Ctx.actionTime = seek(Ctx.actionAnim, now - st);
            } else if (sl > 0 && lp >= 0 && lp < 15 && now - sl >= 0 && now - sl < 12.0) {
                Ctx.actionAnim = "slam_" + lp;
                Ctx.actionTime = seek(Ctx.actionAnim, now - sl);
            } else {
                Ctx.actionAnim = null;
            }
            if (tOpen >= 0 && tOpen < 48.0) {
                Ctx.openAnim = "open";
                Ctx.openTime = seek("open", tOpen);
            } else {
                Ctx.openAnim = null;
            }

            // Re-prime the controllers whenever this item's clip selection changes.
            String sig = Ctx.idleAnim + "|" + Ctx.pageAnim + "|" + Ctx.actionAnim + "|" + Ctx.openAnim;
            if (!sig.equals(LAST.put(key, sig))) {
                prime(key);
            }
            // Clearing LAST when it passes 64 entries makes each item re-prime on its next draw.
            if (LAST.size() > 64) {
                LAST.clear();
            }

            matrices.method_22903();
            // The pose pop and the additive reset run in finally, so a failed draw leaves the
            // caller's stack balanced.
            try {
                matrices.method_22904(0.5, 0.5, 0.5);

                // Turn the model about Y when its forward axis points away from the camera.
                Matrix4f pm = matrices.method_23760().method_23761();
                Vector3f o = pm.transformPosition(new Vector3f());
                Vector3f z = pm.transformDirection(new Vector3f(0F, 0F, 1F));
                // o is the model origin in view space, so -o points toward the camera. A negative
                // dot means forward faces away from the camera.
                boolean turned = z.dot(new Vector3f(o).negate()) < 0.0F;
                if (turned) {
                    matrices.method_22907(class_7833.field_40716.rotationDegrees(180F));
                    flips++;
                }

                matrices.method_22905(UNIT, UNIT, UNIT);

                // This is packed block light 15 and sky light 15, which gives full brightness
                // regardless of the light argument.
                int full = 0xF000F0;
                Ctx.additive = false;
                Ctx.texture = BASE[th];
                Ctx.stamp++;
                // Each pass gets its own copy, so both start from the same pose and the renderer
                // never pushes onto the caller's stack.
                RENDERER.render(copy(matrices), ANIMATABLE, consumers, null, null, full);
                Ctx.additive = true;
                Ctx.texture = GLOW[th];
                Ctx.stamp++;
                RENDERER.render(copy(matrices), ANIMATABLE, consumers, null, null, full);
                // Bones are read after the glow pass, so the probes see the last animated state.
                readBack();
                draws++;
            } finally {
                matrices.method_22909();
                Ctx.additive = false;
            }
        } catch (RuntimeException | LinkageError e) {
            broken = true;
            lastError = String.valueOf(e);
            LOG.error("THE LEVIATHAN could not draw its ship; it is hidden until you reconnect", e);
        }
    }

    /** A fresh pose stack holding a copy of the current pose and normal matrices. */
    private static class_4587 copy(class_4587 from) {
        // A fresh stack holds one entry, so only the top pose of from is carried over.
        class_4587 to = new class_4587();
        to.method_23760().method_23761().set(from.method_23760().method_23761());
        to.method_23760().method_23762().set(from.method_23760().method_23762());
        return to;
    }

    /** Records a few bone values from the last draw for the probes. */
    private static void readBack() {
        GeoBone bone = GEO_MODEL.getBone("ship").orElse(null);
        boneShipY = bone == null ? Float.NaN : bone.getPosY();
        bone = GEO_MODEL.getBone("w_fluke").orElse(null);
        boneFluke = bone == null ? Float.NaN : bone.getRotZ();
        bone = GEO_MODEL.getBone("s_lid_0").orElse(null);
        boneLid0 = bone == null ? Float.NaN : bone.getScaleY();
        bone = GEO_MODEL.getBone("w_fin").orElse(null);
        boneFin = bone == null ? Float.NaN : bone.getRotZ();
    }

    /** Seek time for a clip: looping clips wrap, others hold just before their end. */
    private static double seek(String name, double ticks) {
        BakedAnimations all = GeckoLibCache.getBakedAnimations().get(ANIM);
        Animation clip = all == null ? null : all.getAnimation(name);
        if (clip == null) {
            // A missing animation file or clip seeks to 0.
            return 0.0;
        }
        double len = clip.length();
        double t = Math.max(0.0, ticks);
        if (clip.loopType() == Animation.LoopType.LOOP) {
            // For example, a looping clip of length 40 at t = 95 seeks to 15.
            return len > 0.0 ? t % len : 0.0;
        }
        // For example, a clip of length 20 is held at 19.999, so the seek stays just inside the
        // clip. Negative ticks clamp to 0.
        return Math.min(t, Math.max(0.0, len - 0.001));
    }

    /** Runs the animation handlers twice so a newly selected clip is applied at once. */
    private static void prime(long key) {
        try {
            // Two handler runs, each on a new stamp, apply a new selection within the same frame.
            for (int i = 0; i < 2; i++) {
                Ctx.stamp++;
                AnimationState<Anim> state = new AnimationState<>(ANIMATABLE, 0.0F, 0.0F,
                        class_310.method_1551().method_1488(), false);
                state.setData(DataTickets.TICK, Ctx.stamp);
                GEO_MODEL.handleAnimations(ANIMATABLE, key, state);
            }
        } catch (RuntimeException e) {
            LOG.warn("THE LEVIATHAN could not start an animation", e);
        }
    }

    // --- the animatable: clip selection and timebases in code -----------------

    private static final Map<Long, String> LAST = new HashMap<>();

    /** Render layers per texture: a translucent lit layer and an additive glow layer, both without fog. */
    private static final class Layers extends class_1921 {
        private Layers() {
            super("eldritch_leviathan_factory", class_290.field_1580, class_293.class_5596.field_27382, 256, false,
                    true, () -> {}, () -> {});
        }

        /**
         * One layer is built per texture on first use, then reused.
         */
        private static final Map<class_2960, class_1921> LIT = new HashMap<>();
        private static final Map<class_2960, class_1921> ADD = new HashMap<>();
        /** Fog start saved while fog is pushed out, restored afterwards. */
        static final float[] FOG = {0.0F};
        /**
         * Setup and teardown run as a pair around the layer's draw. The saved fog start is
         * restored so later geometry keeps normal fog.
         */
        static final class_4668.class_4684 NO_FOG = new class_4668.class_4684("eldritch_leviathan_no_fog", () -> {
            FOG[0] = RenderSystem.getShaderFogStart();
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        }, () -> RenderSystem.setShaderFogStart(FOG[0]));

        static class_1921 lit(class_2960 texture) {
            return LIT.computeIfAbsent(texture,
                    x -> class_1921.method_24049("eldritch_leviathan_lit", class_290.field_1580,
                            class_293.class_5596.field_27382, 4096, false, false,
                            class_1921.class_4688.method_23598().method_34578(field_38344)
                                    .method_34577(new class_4668.class_4683(x, true, false))
                                    .method_23615(field_21370)
                                    .method_23603(field_21345).method_23616(field_21349)
                                    .method_23611(field_21385).method_23614(NO_FOG)
                                    .method_23617(false)));
        }

        /**
         * This layer is the same as lit except for its transparency and write-mask states.
         */
        static class_1921 add(class_2960 texture) {
            return ADD.computeIfAbsent(texture,
                    x -> class_1921.method_24049("eldritch_leviathan_add", class_290.field_1580,
                            class_293.class_5596.field_27382, 4096, false, false,
                            class_1921.class_4688.method_23598().method_34578(field_38344)
                                    .method_34577(new class_4668.class_4683(x, true, false))
                                    .method_23615(field_21366)
                                    .method_23603(field_21345).method_23616(field_21350)
                                    .method_23611(field_21385).method_23614(NO_FOG)
                                    .method_23617(false)));
        }
    }

    /**
     * The single shared animatable. Each of its four controllers plays the clip chosen
     * for its channel in {@link Ctx}, with the tick replaced by that channel's seek time.
     */
    static final class Anim implements GeoAnimatable {
        final Cache cache = new Cache(this);
        private final Map<String, RawAnimation> raw = new HashMap<>();

        RawAnimation raw(String name) {
            // One RawAnimation is kept per clip name, built on first request.
            return raw.computeIfAbsent(name, n -> RawAnimation.begin().thenPlay(n));
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar c) {
            // The channel numbers 0-3 must match the switch order in name() and time().
            c.add(new Seek(this, "a", 0));
            c.add(new Seek(this, "b", 1));
            c.add(new Seek(this, "c", 2));
            c.add(new Seek(this, "d", 3));
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public double getTick(Object o) {
            return RenderUtils.getCurrentTick();
        }

        @Override
        public double getBoneResetTime() {
            return 1.0;
        }
    }

    /** Singleton instance cache; per-item state is keyed by the instance id. */
    static final class Cache extends SingletonAnimatableInstanceCache {
        Cache(GeoAnimatable owner) {
            super(owner);
        }
    }

    /** The clip and seek time for each controller channel this frame. */
    static String name(int channel) {
        // The default case covers channel 3, the open clip.
        return switch (channel) {
            case 0 -> Ctx.idleAnim;
            case 1 -> Ctx.pageAnim;
            case 2 -> Ctx.actionAnim;
            default -> Ctx.openAnim;
        };
    }

    static double time(int channel) {
        return switch (channel) {
            case 0 -> Ctx.idleTime;
            case 1 -> Ctx.pageTime;
            case 2 -> Ctx.actionTime;
            default -> Ctx.openTime;
        };
    }

    static final class Seek extends AnimationController<Anim> {
        private final int channel;

        Seek(Anim owner, String name, int channel) {
            // A null clip for this channel stops the controller, so that channel contributes
            // nothing this frame.
            super(owner, name, 0, s -> {
                String clip = LeviathanGeo.name(channel);
                if (clip == null) {
                    return PlayState.STOP;
                }
                return s.setAndContinue(owner.raw(clip));
            });
            this.channel = channel;
        }

        @Override
        protected double adjustTick(double tick) {
            shouldResetTick = false; // time comes straight from Ctx
            tickOffset = 0.0;
            // The controller's own accumulated time is ignored. Playback position is fully set by
            // the seek time.
            return LeviathanGeo.time(channel);
        }
    }

    static final class Model extends GeoModel<Anim> {
        @Override
        public class_2960 getModelResource(Anim a) {
            return LeviathanGeo.MODEL;
        }

        @Override
        public class_2960 getTextureResource(Anim a) {
            return Ctx.texture;
        }

        @Override
        public class_2960 getAnimationResource(Anim a) {
            return LeviathanGeo.ANIM;
        }

        public boolean crashIfBoneMissing() {
            return false;
        }
    }

    static final class Renderer extends GeoObjectRenderer<Anim> {
        Renderer(Model model) {
            super(model);
        }

        @Override
        public long getInstanceId(Anim a) {
            // GeckoLib keeps per-instance animation state under this id, which makes the shared
            // animatable per item.
            return Ctx.instance;
        }

        @Override
        public Color getRenderColor(Anim a, float partialTick, int light) {
            return Color.ofRGBA(1.0F, 1.0F, 1.0F, 1.0F);
        }

        @Override
        public class_1921 getRenderType(Anim a, class_2960 texture, class_4597 consumers, float partialTick) {
            return Ctx.additive ? Layers.add(texture) : Layers.lit(texture);
        }

        @Override
        public void preRender(class_4587 ps, Anim a, BakedGeoModel model, class_4597 consumers, class_4588 buffer,
                boolean reRender, float partialTick, int light, int overlay, float r, float g, float b, float alpha) {
            // Centering was already done in render, so only the current pose is recorded and the
            // scale applied.
            objectRenderTranslations = new Matrix4f(ps.method_23760().method_23761());
            scaleModelForRender(scaleWidth, scaleHeight, ps, a, model, reRender, partialTick, light, overlay);
        }

        /** Applies the fade alphas to the whale and ship roots; the glow pass scales color by alpha and gain. */
        @Override
        public void renderRecursively(class_4587 ps, Anim a, GeoBone bone, class_1921 layer, class_4597 consumers,
                class_4588 buffer, boolean reRender, float partialTick, int light, int overlay, float r, float g,
                float b, float alpha) {
            String nm = bone.getName();
            // Bones prefixed "w_" or "whale" count as whale bones for the glow swell. Only the
            // named roots get an alpha override.
            boolean whale = nm.startsWith("w_") || nm.startsWith("whale");
            if (nm.equals("whale") || nm.equals("whale_front")) {
                alpha = Ctx.whaleA;
            } else if (nm.equals("ship")) {
                alpha = Ctx.shipA;
            }
            if (Ctx.additive) {
                // The glow layer is additive, so dimming the color fades it. For example, alpha
                // 0.5 and gain 0.8 give k = 0.4.
                float k = alpha * (whale ? Ctx.gain : 1.0F);
                super.renderRecursively(ps, a, bone, layer, consumers, buffer, reRender, partialTick, light, overlay,
                        k, k, k, alpha);
            } else {
                super.renderRecursively(ps, a, bone, layer, consumers, buffer, reRender, partialTick, light, overlay,
                        1.0F, 1.0F, 1.0F, alpha);
            }
        }
    }

    public static long[] countersForTests() {
        // Order: draws, openStarts, pageWaves, stores, slams, flips.
        return new long[]{draws, openStarts, pageWaves, stores, slams, flips};
    }

    public static String bonesForTests() {
        return "shipY " + boneShipY + " fluke " + boneFluke + " lid0 " + boneLid0 + " fin " + boneFin;
    }

    public static boolean brokenForTests() {
        return broken;
    }

    public static String errorForTests() {
        return lastError;
    }
}
