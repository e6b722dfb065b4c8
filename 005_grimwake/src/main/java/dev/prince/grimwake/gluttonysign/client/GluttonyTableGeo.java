/*
 * Draws the gluttony table's player bust and covered plate through GeckoLib, and tells callers
 * whether each draw succeeded. The bust and plate methods fill the static Ctx fields, and draw
 * then computes the ticks, primes the controllers when an act changes, and renders. Ctx is read
 * during that render by the Model for resources and bone angles, by the Seek controllers for acts
 * and ticks, and by the Renderer for the instance id, alpha and steam. Ctx.anim must be set before
 * draw, because seek looks animations up through it. After a plate draw, the plate bone's
 * transform is copied into plateY, plateScale and plateRot.
 */
package dev.prince.grimwake.gluttonysign.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1068;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;
import net.minecraft.class_640;
import net.minecraft.class_742;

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
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * The gluttony table drawn as GeckoLib models: a bust of the seated player and
 * the covered plate. Each has its own kit of animatable, model and renderer;
 * two controllers hold the animations at ticks computed for each frame. A draw
 * that throws marks its kit broken, and callers then draw their plain fallback
 * until {@link #reset()}.
 */
public final class GluttonyTableGeo {

    private GluttonyTableGeo() {}

    private static final Logger LOG = LoggerFactory.getLogger("GluttonySign");

    // ── Assets: model and animation files per kit; textures are set per draw ──
    static final class_2960 BUST = new class_2960("grimwake_reborn", "geo/gluttony_table_bust.geo.json");
    /**
     * Chosen instead of BUST when slim(owner) reports the slim arm model; both share BUST_ANIM.
     */
    static final class_2960 BUST_SLIM = new class_2960("grimwake_reborn", "geo/gluttony_table_bust_slim.geo.json");
    static final class_2960 BUST_ANIM = new class_2960("grimwake_reborn", "animations/gluttony_table_bust.animation.json");
    static final class_2960 PLATE = new class_2960("grimwake_reborn", "geo/gluttony_table_plate.geo.json");
    static final class_2960 PLATE_ANIM = new class_2960("grimwake_reborn", "animations/gluttony_table_plate.animation.json");
    /**
     * Fixed texture for the plate, while the bust's texture is the owner's skin.
     */
    static final class_2960 PLATE_TEXTURE = new class_2960("grimwake_reborn", "textures/gluttony_table/plate.png");

    /** The plate bone's position, scale and Z rotation in degrees from the last plate draw. */
    static float plateY, plateScale = 1f, plateRot;

    /** The current draw, visible to the model's bone code and the renderer. */
    static final class Ctx {
        static class_2960 model, anim, texture;
        /**
         * Returned by Renderer.getInstanceId, so each key keeps its own GeckoLib animation state.
         */
        static long instance;
        static String firstAct, secondAct;
        /**
         * First and second ticks come from seek, in animation ticks; stamp only grows, once per
         * draw and once per prime pass, and prime passes it as the TICK data.
         */
        static double firstTick, secondTick, stamp;
        /**
         * Reset to 1 in draw's finally block, so a translucent plate draw does not carry over to
         * the next draw.
         */
        static float alpha = 1f;
        /**
         * Steam gates the bones whose names start with "steam" in Renderer.renderRecursively.
         */
        static boolean steam, cutout;
        /**
         * Angles in degrees; Model converts them to radians, and zero leaves the bones alone.
         */
        static float neckYaw, neckPitch, armYaw;
    }

    /** One animatable, model and renderer; broken once a draw has thrown. */
    private static final class Kit {
        final Anim anim = new Anim();
        final Model model = new Model();
        /**
         * Built on this kit's own model, so plate() can read bones that this renderer just posed.
         */
        final Renderer renderer = new Renderer(model);
        boolean broken;
        /**
         * The last act per instance key for each channel, used by draw to detect a change and
         * prime the controllers.
         */
        final Map<Long, String> lastFirst = new HashMap<>(), lastSecond = new HashMap<>();
    }

    /**
     * Separate kits, so a bust failure leaves the plate drawable and the reverse.
     */
    private static final Kit BUST_KIT = new Kit(), PLATE_KIT = new Kit();

    // ── Draw counters for tests ──────────────────────────────────────────────
    static long bustDraws, plateDraws;

    /**
     * Clears only the broken flags; the per-key act maps are kept.
     */
    static void reset() {
        BUST_KIT.broken = PLATE_KIT.broken = false;
    }

    /**
     * False until GeckoLib has baked both the model and the animation file, for example before
     * resources load.
     */
    static boolean ready(class_2960 model, class_2960 anim) {
        return GeckoLibCache.getBakedModels().containsKey(model)
                && GeckoLibCache.getBakedAnimations().containsKey(anim);
    }

    static boolean plateReady() {
        // Callers can use this to pick the fallback before calling plate().
        return !PLATE_KIT.broken && ready(PLATE, PLATE_ANIM);
    }

    static boolean bustReady(boolean slim) {
        return !BUST_KIT.broken && ready(slim ? BUST_SLIM : BUST, BUST_ANIM);
    }

    /** The seated player's bust, wearing their own skin. */
    static boolean bust(class_4587 matrices, class_4597 buffers, UUID owner,
                        double seconds, String act, double actSeconds,
                        float yaw, float pitch, float armYaw, int light) {
        // The slim flag picks the model file and is also folded into the instance key below.
        boolean slim = slim(owner);
        var model = slim ? BUST_SLIM : BUST;
        if (BUST_KIT.broken || !ready(model, BUST_ANIM)) return false;
        Ctx.model = model;
        Ctx.anim = BUST_ANIM;
        Ctx.texture = skin(owner);
        Ctx.cutout = true;
        Ctx.steam = true;
        Ctx.alpha = 1f;
        Ctx.neckYaw = yaw;
        Ctx.neckPitch = pitch;
        Ctx.armYaw = armYaw;
        // XOR flips the lowest bit of the owner's high UUID bits: high bits 0x10 give key 0x10
        // wide and 0x11 slim, and a null owner gives 0 or 1. Channel one loops "breathe" at
        // seconds, and channel two plays act at actSeconds.
        if (!draw(BUST_KIT, (slim ? 1L : 0L) ^ (owner == null ? 0L : owner.getMostSignificantBits()),
                "breathe", seconds, act, actSeconds, matrices, buffers, light)) return false;
        bustDraws++;
        return true;
    }

    /** The covered plate; with steam on, the "steam" animation plays as the second channel. */
    static boolean plate(class_4587 matrices, class_4597 buffers, long key,
                         String act, double actSeconds, boolean steam, double seconds,
                         float alpha, int light) {
        if (PLATE_KIT.broken || !ready(PLATE, PLATE_ANIM)) return false;
        Ctx.model = PLATE;
        Ctx.anim = PLATE_ANIM;
        Ctx.texture = PLATE_TEXTURE;
        Ctx.cutout = false;
        Ctx.steam = steam;
        Ctx.alpha = alpha;
        Ctx.neckYaw = Ctx.neckPitch = Ctx.armYaw = 0f;
        // Here the act is the first channel and steam the optional second; a null second act makes
        // its controller stop.
        if (!draw(PLATE_KIT, key, act, actSeconds, steam ? "steam" : null, seconds,
                matrices, buffers, light)) return false;
        // Read after rendering, so the values are this frame's animated bone transform.
        var plate = PLATE_KIT.model.getBone("plate").orElse(null);
        if (plate != null) {
            plateY = plate.getPosY();
            // Scale is the mean of X and Y: 1.2 and 0.8 give 1.0. The Z rotation is stored in
            // radians on the bone and converted to degrees.
            plateScale = (plate.getScaleX() + plate.getScaleY()) / 2f;
            plateRot = (float) Math.toDegrees(plate.getRotZ());
        } else {
            // Without a plate bone, neutral values are published instead of stale ones.
            plateY = plateRot = 0f;
            plateScale = 1f;
        }
        plateDraws++;
        return true;
    }

    /** The frame: compute the ticks, bring the animation to them, draw. */
    private static boolean draw(Kit kit, long key, String firstAct, double firstTick,
                                String secondAct, double secondTick, class_4587 matrices,
                                class_4597 buffers, int light) {
        try {
            Ctx.instance = key;
            Ctx.firstAct = firstAct;
            Ctx.secondAct = secondAct;
            // Relies on Ctx.anim, which the caller set before calling draw.
            Ctx.firstTick = seek(firstAct, firstTick);
            Ctx.secondTick = seek(secondAct, secondTick);
            // put returns the previous act, and String.valueOf turns null into "null". A first
            // sighting compares against null and counts as changed, while a repeated null act
            // compares "null" with "null" and does not.
            boolean changedFirst = !String.valueOf(firstAct).equals(kit.lastFirst.put(key, String.valueOf(firstAct)));
            boolean changedSecond = !String.valueOf(secondAct).equals(kit.lastSecond.put(key, String.valueOf(secondAct)));
            // Past 256 keys both maps are emptied, so every instance is treated as changed on its
            // next draw and primed again.
            if (kit.lastFirst.size() > 256) {
                kit.lastFirst.clear();
                kit.lastSecond.clear();
            }
            // A new act for this instance runs the controllers before drawing.
            if (changedFirst || changedSecond) {
                prime(kit, key);
            }
            Ctx.stamp++;
            // A fresh stack holding copies of the caller's top pose and normal matrices, so pushes
            // and pops inside the renderer leave the caller's stack untouched.
            class_4587 pose = new class_4587();
            pose.method_23760().method_23761().set(matrices.method_23760().method_23761());
            pose.method_23760().method_23762().set(matrices.method_23760().method_23762());
            // The render type is chosen through getRenderType, which uses the cached layer for the
            // texture.
            kit.renderer.render(pose, kit.anim, buffers, null, null, light);
            return true;
        } catch (RuntimeException | LinkageError e) {
            kit.broken = true;
            LOG.error("THE TABLE could not draw " + Ctx.model
                    + "; the board draws its plain fallback until you reconnect", e);
            return false;
        } finally {
            // Runs on success and failure alike; with the acts cleared, any later controller pass
            // outside a draw returns STOP.
            Ctx.firstAct = Ctx.secondAct = null;
            Ctx.alpha = 1f;
        }
    }

    /** Seconds into an animation tick: looping animations wrap, others stop just before their end. */
    private static double seek(String name, double seconds) {
        // No act or an unknown animation name gives tick 0.
        if (name == null) return 0;
        var all = GeckoLibCache.getBakedAnimations().get(Ctx.anim);
        var animation = all == null ? null : all.getAnimation(name);
        if (animation == null) return 0;
        double len = animation.length();
        // Seconds become ticks at 20 per second, and negative time is clamped to 0.
        double t = Math.max(0, seconds) * 20; // GeckoLib animation ticks
        // For a loop of 40 ticks, 2.5 s gives t=50 and tick 10. For a one-shot of 40 ticks, 3 s
        // gives min(60, 39.999). A zero length gives 0 in both cases.
        return animation.loopType() == Animation.LoopType.LOOP
                ? (len > 0 ? t % len : 0) : Math.min(t, Math.max(0, len - 0.001));
    }

    /** Runs the controllers twice so a changed act is started before the draw. */
    private static void prime(Kit kit, long key) {
        try {
            // Two passes, each with its own stamp, before the frame is rendered.
            for (int i = 0; i < 2; i++) {
                Ctx.stamp++;
                var state = new AnimationState<Anim>(kit.anim, 0, 0,
                        class_310.method_1551().method_1488(), false);
                state.setData(DataTickets.TICK, Ctx.stamp);
                kit.model.handleAnimations(kit.anim, key, state);
            }
        } catch (RuntimeException e) {
            LOG.warn("THE TABLE could not start an animation on " + Ctx.model, e);
        }
    }

    // ── Skin and model type ──────────────────────────────────────────────────

    /** The player's skin: from the loaded player, then the player list, else the default skin. */
    static class_2960 skin(UUID id) {
        var mc = class_310.method_1551();
        // A null id gets the default skin without consulting the world or the player list.
        if (id == null) return class_1068.method_4649();
        // A player loaded in the current world is preferred over the player list.
        if (mc.field_1687 != null && mc.field_1687.method_18470(id) instanceof class_742 other)
            return other.method_3117();
        class_640 entry = mc.method_1562() == null ? null : mc.method_1562().method_2871(id);
        // Falls back to the default skin derived from the UUID.
        return entry != null ? entry.method_2968()
                : class_1068.method_4648(id);
    }

    static boolean slim(UUID id) {
        var mc = class_310.method_1551();
        // A null id counts as the wide model.
        if (id == null) return false;
        if (mc.field_1687 != null && mc.field_1687.method_18470(id) instanceof class_742 other)
            return "slim".equals(other.method_3121());
        class_640 entry = mc.method_1562() == null ? null : mc.method_1562().method_2871(id);
        // The model type string from the same sources as skin(), compared to "slim".
        return "slim".equals(entry != null ? entry.method_2977()
                : class_1068.method_4647(id));
    }

    // ── The shared scaffolding ───────────────────────────────────────────────

    /** Never instantiated; extends the render layer to reach its protected phases. */
    private static final class Layers extends class_1921 {
        /**
         * Exists only so lit() can use the protected phase fields of the render layer class.
         */
        private Layers() {
            super("gluttony_table_factory", class_290.field_1580,
                    class_293.class_5596.field_27382, 256, false, true, () -> {}, () -> {});
        }

        private static final Map<class_2960, class_1921> LIT = new HashMap<>();

        /** One cached layer per texture; the cache is dropped once it holds more than 64. */
        static class_1921 lit(class_2960 texture) {
            // Past 64 textures the whole cache is dropped and layers are rebuilt on demand.
            if (LIT.size() > 64) LIT.clear();
            // Each texture gets its own layer, built once and reused for later draws of it.
            return LIT.computeIfAbsent(texture, t -> class_1921.method_24049("gluttony_table_flat",
                    class_290.field_20888, class_293.class_5596.field_27382, 1536,
                    false, true, class_1921.class_4688.method_23598()
                            .method_34578(field_29427)
                            .method_34577(new class_4668.class_4683(t, false, false))
                            .method_23615(field_21370)
                            .method_23608(field_21383)
                            .method_23603(field_21345)
                            .method_23616(field_21349)
                            .method_23617(false)));
        }
    }

    static final class Cache extends SingletonAnimatableInstanceCache {
        Cache(GeoAnimatable animatable) {
            super(animatable);
        }
    }

    /** The animatable of a kit: owns the two seek controllers. */
    static final class Anim implements GeoAnimatable {
        final Cache cache = new Cache(this);
        private final Map<String, RawAnimation> raw = new HashMap<>();

        RawAnimation raw(String name) {
            // One RawAnimation per act name, so the controllers are handed the same object for the
            // same act on every frame.
            return raw.computeIfAbsent(name, n -> RawAnimation.begin().thenPlay(n));
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // Controller "a" reads the first channel from Ctx and "b" the second.
            controllers.add(new Seek(this, "a", true));
            controllers.add(new Seek(this, "b", false));
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public double getTick(Object anim) {
            // This tick is overridden by Seek.adjustTick, so the real clock does not drive the
            // animation.
            return RenderUtils.getCurrentTick();
        }

        @Override
        public double getBoneResetTime() {
            return 1;
        }
    }

    /** Plays its channel's act and holds it at the tick computed for this frame. */
    static final class Seek extends AnimationController<Anim> {
        private final boolean first;

        Seek(Anim owner, String name, boolean first) {
            // Zero transition ticks; the predicate reads the channel's act from Ctx on every pass.
            super(owner, name, 0, state -> {
                var n = first ? Ctx.firstAct : Ctx.secondAct;
                return n == null ? PlayState.STOP : state.setAndContinue(owner.raw(n));
            });
            this.first = first;
        }

        @Override
        protected double adjustTick(double tick) {
            // The reset flag and offset are cleared so the controller never rebases time on when
            // it started; the tick comes only from Ctx.
            this.shouldResetTick = false;
            this.tickOffset = 0;
            return first ? Ctx.firstTick : Ctx.secondTick;
        }
    }

    /** Takes model, texture and animation from Ctx; turns neck and arm by Ctx's angles. */
    static final class Model extends GeoModel<Anim> {
        @Override
        public class_2960 getModelResource(Anim animatable) {
            return Ctx.model;
        }

        @Override
        public class_2960 getTextureResource(Anim animatable) {
            return Ctx.texture;
        }

        @Override
        public class_2960 getAnimationResource(Anim animatable) {
            return Ctx.anim;
        }

        /** A missing bone does not throw; the model is drawn anyway. */
        @Override
        public boolean crashIfBoneMissing() {
            return false;
        }

        @Override
        public void setCustomAnimations(Anim animatable, long instanceId, AnimationState<Anim> animationState) {
            // Runs the base behaviour first, so the turns below are applied on top of it.
            super.setCustomAnimations(animatable, instanceId, animationState);
            if (Ctx.neckYaw != 0 || Ctx.neckPitch != 0) {
                // The head turn is set relative to the neck's rest pose.
                getBone("neck").ifPresent(bone -> {
                    BoneSnapshot initial = bone.getInitialSnapshot();
                    // Set from the rest pose, not added: a yaw of 90 gives the rest Y rotation
                    // minus π/2, so the head angle does not build up over frames.
                    bone.setRotX(initial.getRotX() - (float) Math.toRadians(Ctx.neckPitch));
                    bone.setRotY(initial.getRotY() - (float) Math.toRadians(Ctx.neckYaw));
                });
            }
            if (Ctx.armYaw != 0) {
                // Added on top of the animated arm rotation.
                getBone("right_arm").ifPresent(bone -> bone.setRotY(
                        bone.getRotY() - (float) Math.toRadians(Ctx.armYaw)));
            }
        }
    }

    static final class Renderer extends GeoObjectRenderer<Anim> {
        Renderer(Model model) {
            super(model);
        }

        @Override
        public long getInstanceId(Anim animatable) {
            // Ties this render to the per-key animation state chosen in draw.
            return Ctx.instance;
        }

        @Override
        public Color getRenderColor(Anim animatable, float partialTick, int packedLight) {
            // Only alpha varies: 1 for the bust and the caller's value for the plate.
            return Color.ofRGBA(1f, 1f, 1f, Ctx.alpha);
        }

        @Override
        public class_1921 getRenderType(Anim animatable, class_2960 texture,
                                        class_4597 bufferSource, float partialTick) {
            // Ignores the buffer source and uses the per-texture layer from Layers.lit.
            return Layers.lit(texture);
        }

        @Override
        public void preRender(class_4587 poseStack, Anim animatable, BakedGeoModel model,
                              class_4597 bufferSource, class_4588 buffer,
                              boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                              float red, float green, float blue, float alpha) {
            // Stores the current pose matrix as the object's render translations, then applies
            // this renderer's scale.
            this.objectRenderTranslations = new Matrix4f(poseStack.method_23760().method_23761());
            scaleModelForRender(this.scaleWidth, this.scaleHeight, poseStack, animatable, model,
                    isReRender, partialTick, packedLight, packedOverlay);
        }

        /** Bones named "steam..." are skipped unless steam is on. */
        @Override
        public void renderRecursively(class_4587 poseStack, Anim animatable, GeoBone bone,
                                      class_1921 renderType, class_4597 bufferSource,
                                      class_4588 buffer, boolean isReRender, float partialTick,
                                      int packedLight, int packedOverlay,
                                      float red, float green, float blue, float alpha) {
            // Returning here also skips all of the bone's children, since recursion starts at this
            // bone.
            if (!Ctx.steam && bone.getName().startsWith("steam")) return;
            super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource,
                    buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }

    public static long bustDrawsForTests() {
        return bustDraws;
    }

    public static long plateDrawsForTests() {
        return plateDraws;
    }

    public static boolean brokenForTests() {
        // True while either kit is broken; reset() makes it false again.
        return BUST_KIT.broken || PLATE_KIT.broken;
    }
}
