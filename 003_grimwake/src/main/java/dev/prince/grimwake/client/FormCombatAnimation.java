package dev.prince.grimwake.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1306;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_7833;

/**
 * Applies the body and held-item tracks of other mods' player animations to a form.
 *
 * <p>Better Combat keeps its swings in {@code attackAnimation} and its hand poses in
 * the {@code *BodyPose} / {@code *ItemPose} stacks; Spell Engine keeps its casts in
 * {@code castingAnimation} / {@code releaseAnimation}. Each active layer is sampled
 * through Player Animator's {@code get3DTransform}.
 *
 * <p>Soft dependency: Player Animator, Better Combat and Spell Engine reach us
 * only through reflection, resolved once behind {@code isModLoaded}. Absent or
 * broken, {@link #body}/{@link #item} do nothing and forms hold vanilla poses.
 */
public final class FormCombatAnimation {
    /**
     * Fixed at class load, so a mod missing at startup is never looked up by reflection.
     */
    private static final boolean PLAYER_ANIMATOR_LOADED =
            FabricLoader.getInstance().isModLoaded("player-animator");
    private static final boolean BETTER_COMBAT_LOADED =
            FabricLoader.getInstance().isModLoaded("bettercombat");
    private static final boolean SPELL_ENGINE_LOADED =
            FabricLoader.getInstance().isModLoaded("spell_engine");
    /**
     * Each ready flag caches a successful lookup. Each broken flag stops further attempts after a
     * failure, until rearm() clears it.
     */
    private static boolean playerAnimReady;
    private static boolean playerAnimBroken;
    private static boolean combatReady;
    private static boolean combatBroken;
    private static boolean spellReady;
    private static boolean spellBroken;
    private static boolean firstPersonReady;
    private static boolean firstPersonBroken;
    private static boolean warned;

    private static Method isActiveMethod;
    private static Method setupAnimMethod;
    private static Method get3DTransformMethod;
    private static Method vecGetX;
    private static Method vecGetY;
    private static Method vecGetZ;
    private static Method firstPersonPassMethod;
    private static Constructor<?> vecConstructor;
    private static Object rotationType;
    private static Object positionType;
    private static Field attackAnimation;
    private static Field attackBase;
    private static Field poseBase;
    private static Field castingAnimation;
    private static Field releaseAnimation;
    private static Field spellBase;
    /** Main hand, then off hand. */
    private static Field[] bodyPoses = new Field[0];

    private static Field[] itemPoses = new Field[0];

    /**
     * Resolves the shared Player Animator handles once. A failure midway can leave some handles
     * set, but ready stays false and broken stops every later use.
     */
    private static boolean playerAnimAvailable() {
        if (!PLAYER_ANIMATOR_LOADED || playerAnimBroken) return false;
        if (playerAnimReady) return true;
        try {
            Class<?> animation = Class.forName("dev.kosmx.playerAnim.api.layered.IAnimation");
            Class<?> vec = Class.forName("dev.kosmx.playerAnim.core.util.Vec3f");
            Class<?> type = Class.forName("dev.kosmx.playerAnim.api.TransformType");
            isActiveMethod = animation.getMethod("isActive");
            setupAnimMethod = animation.getMethod("setupAnim", float.class);
            get3DTransformMethod =
                    animation.getMethod("get3DTransform", String.class, type, float.class, vec);
            vecConstructor = vec.getConstructor(float.class, float.class, float.class);
            vecGetX = vec.getMethod("getX");
            vecGetY = vec.getMethod("getY");
            vecGetZ = vec.getMethod("getZ");
            rotationType = type.getField("ROTATION").get(null);
            positionType = type.getField("POSITION").get(null);
            playerAnimReady = true;
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            playerAnimBroken = true;
            warn(e);
            return false;
        }
    }

    private static boolean combatAvailable() {
        // Better Combat layers are sampled through Player Animator's methods, so they need it
        // resolved first.
        if (!BETTER_COMBAT_LOADED || combatBroken || !playerAnimAvailable()) return false;
        if (combatReady) return true;
        try {
            Class<?> player = class_742.class;
            attackAnimation = player.getDeclaredField("attackAnimation");
            attackAnimation.setAccessible(true);
            attackBase =
                    Class.forName("net.bettercombat.client.animation.AttackAnimationSubStack")
                            .getField("base");
            poseBase = Class.forName("net.bettercombat.client.animation.PoseSubStack")
                    .getField("base");
            // Main hand first, then off hand: itemLayer picks index 0 or 1 by arm.
            bodyPoses = declaredFields(player, "mainHandBodyPose", "offHandBodyPose");
            itemPoses = declaredFields(player, "mainHandItemPose", "offHandItemPose");
            combatReady = true;
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            combatBroken = true;
            warn(e);
            return false;
        }
    }

    /** Look up the named declared fields, in the order given, and make them accessible. */
    private static Field[] declaredFields(Class<?> owner, String... names)
            throws NoSuchFieldException {
        Field[] out = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            out[i] = owner.getDeclaredField(names[i]);
            out[i].setAccessible(true);
        }
        return out;
    }

    /** True when the layer exists and reports itself active. */
    private static boolean isLayerActive(Object layer) throws ReflectiveOperationException {
        // A null layer returns false without invoking. A result that is not Boolean.TRUE counts as
        // inactive.
        return layer != null && Boolean.TRUE.equals(isActiveMethod.invoke(layer));
    }

    private static boolean spellAvailable() {
        if (!SPELL_ENGINE_LOADED || spellBroken || !playerAnimAvailable()) return false;
        if (spellReady) return true;
        try {
            castingAnimation = class_742.class.getDeclaredField("castingAnimation");
            castingAnimation.setAccessible(true);
            releaseAnimation = class_742.class.getDeclaredField("releaseAnimation");
            releaseAnimation.setAccessible(true);
            spellBase = Class.forName("net.spell_engine.client.animation.AnimationSubStack")
                    .getField("base");
            spellReady = true;
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            spellBroken = true;
            warn(e);
            return false;
        }
    }

    private static boolean firstPersonAvailable() {
        // Gated only by Player Animator. A failure here is silent and does not use up the single
        // warning.
        if (firstPersonBroken || !playerAnimAvailable()) return false;
        if (firstPersonReady) return true;
        try {
            firstPersonPassMethod = Class.forName("dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode")
                    .getMethod("isFirstPersonPass");
            firstPersonReady = true;
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            firstPersonBroken = true;
            return false;
        }
    }

    /**
     * Which spell layer, if any, should drive this frame. The release layer is
     * checked before the casting layer.
     */
    private static Object spellLayer(class_742 player) throws ReflectiveOperationException {
        if (!spellAvailable()) return null;
        // Release is checked before casting, so when both are active the release layer drives the
        // frame.
        for (Field field : new Field[] {releaseAnimation, castingAnimation}) {
            Object sub = field.get(player);
            Object layer = sub == null ? null : spellBase.get(sub);
            if (isLayerActive(layer)) return layer;
        }
        return null;
    }

    /** True while a Spell Engine cast or release animation is active. */
    public static boolean casting(class_742 player) {
        try {
            return spellLayer(player) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn(e);
            return false;
        }
    }

    /** True while an action animation drives the player; currently the same as {@link #casting}. */
    public static boolean action(class_742 player) {
        return casting(player);
    }

    /** True during Player Animator's first-person render pass. */
    public static boolean firstPersonPass() {
        if (!firstPersonAvailable()) return false;
        try {
            // A static method, so it is invoked with a null receiver.
            return Boolean.TRUE.equals(firstPersonPassMethod.invoke(null));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn(e);
            return false;
        }
    }

    /** True while Better Combat's attack animation layer is active. */
    public static boolean attacking(class_742 player) {
        if (!combatAvailable()) return false;
        try {
            Object stack = attackAnimation.get(player);
            return stack != null && isLayerActive(attackBase.get(stack));
        } catch (ReflectiveOperationException | RuntimeException e) {
            warn(e);
            return false;
        }
    }

    /** True while either of Better Combat's body pose layers is active. */
    public static boolean posed(class_742 player) {
        if (!combatAvailable()) return false;
        try {
            for (Field f : bodyPoses) {
                Object stack = f.get(player);
                if (stack != null && isLayerActive(poseBase.get(stack))) return true;
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            warn(e);
            return false;
        }
    }

    /**
     * The animation feeding the given arm's item transform: a spell layer first,
     * then the attack layer, then that hand's item pose.
     */
    private static Object itemLayer(class_742 player, class_1306 arm)
            throws ReflectiveOperationException {
        // A cast wins over a swing, which wins over a hand pose.
        Object layer = spellLayer(player);
        // Checked again because spellLayer may return null, which isLayerActive treats as
        // inactive.
        if (isLayerActive(layer)) return layer;
        if (!combatAvailable()) return null;
        Object attackStack = attackAnimation.get(player);
        layer = attackStack == null ? null : attackBase.get(attackStack);
        if (isLayerActive(layer)) return layer;
        // Index 0 when arm equals player.method_6068(), else 1, matching the main-then-off order
        // of itemPoses.
        int hand = arm == player.method_6068() ? 0 : 1;
        Object pose = itemPoses[hand].get(player);
        layer = pose == null ? null : poseBase.get(pose);
        return isLayerActive(layer) ? layer : null;
    }

    /** Sample one track, returning {x, y, z}. */
    private static float[] sample(
                    Object layer, String name, Object kind, float delta)
                    throws ReflectiveOperationException {
        // A fresh zero vector is passed as the default for every sample.
        Object result = get3DTransformMethod.invoke(
                layer, name, kind, delta, vecConstructor.newInstance(0f, 0f, 0f));
        return new float[] {
            ((Number) vecGetX.invoke(result)).floatValue(),
            ((Number) vecGetY.invoke(result)).floatValue(),
            ((Number) vecGetZ.invoke(result)).floatValue(),
        };
    }

    /** Apply a rotation track in Z, Y, X order. */
    private static void rotate(class_4587 matrices, float[] angles, float weight) {
        // Z first, then Y, then X. Changing the order changes the resulting orientation for
        // combined angles.
        matrices.method_22907(class_7833.field_40718.rotation(angles[2] * weight));
        matrices.method_22907(class_7833.field_40716.rotation(angles[1] * weight));
        matrices.method_22907(class_7833.field_40714.rotation(angles[0] * weight));
    }

    /**
     * Apply the body track of a running cast or swing to the matrices, scaled by
     * {@code weight} and rotated about a pivot 0.7 up.
     */
    public static void body(class_742 player, class_4587 matrices, float delta, float weight) {
        // Weight is not clamped here, only tested for being positive.
        if (weight <= 0 || !playerAnimAvailable()) return;
        try {
            Object layer = spellLayer(player);
            // A spell layer wins. The attack layer is only consulted when no spell layer is
            // active.
            if (layer == null && combatAvailable()) {
                Object attackStack = attackAnimation.get(player);
                layer = attackStack == null ? null : attackBase.get(attackStack);
            }
            if (!isLayerActive(layer)) return;
            // The layer is set up for this partial tick before its tracks are sampled.
            setupAnimMethod.invoke(layer, delta);

            float[] pos = sample(layer, "body", positionType, delta);
            // Lifts 0.7 and rotates, then line 286 drops 0.7, so the rotation pivots 0.7 up. For
            // example, with weight 0.5 and pos y 0.2, the net lift is 0.1 + 0.7 - 0.7 = 0.1.
            matrices.method_22904(pos[0] * weight, pos[1] * weight + 0.7, pos[2] * weight);
            rotate(matrices, sample(layer, "body", rotationType, delta), weight);
            matrices.method_22904(0, -0.7, 0);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn(e);
        }
    }

    public static void item(class_742 player, class_1306 arm, class_4587 matrices, float delta) {
        // Full weight.
        item(player, arm, matrices, delta, 1f);
    }

    /**
     * Apply the {@code rightItem} or {@code leftItem} track for the given arm to the
     * matrices. The weight is clamped to [0, 1] (non-finite counts as 0), and
     * positions are divided by 16.
     */
    public static void item(
                    class_742 player,
                    class_1306 arm,
                    class_4587 matrices,
                    float delta,
                    float weight) {
        // Needed because Math.max and Math.min pass NaN through. Out-of-range values then clamp:
        // 1.5 becomes 1, and -0.2 becomes 0 and returns early.
        if (!Float.isFinite(weight)) weight = 0f;
        weight = Math.max(0f, Math.min(1f, weight));
        if (weight <= 0 || !playerAnimAvailable()) return;
        try {
            Object layer = itemLayer(player, arm);
            if (layer == null) return;
            setupAnimMethod.invoke(layer, delta);

            // field_6183 selects rightItem. Every other arm value uses leftItem.
            String name = arm == class_1306.field_6183 ? "rightItem" : "leftItem";
            float[] pos = sample(layer, name, positionType, delta);
            // Positions are divided by 16. For example, x 8 at weight 0.5 gives 8 * 0.5 / 16 =
            // 0.25.
            matrices.method_46416(pos[0] * weight / 16f, pos[1] * weight / 16f, pos[2] * weight / 16f);
            rotate(matrices, sample(layer, name, rotationType, delta), weight);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn(e);
        }
    }

    /**
     * Clears the failure flags and the warning latch so the next call retries. Ready flags stay
     * set, so resolved handles are reused.
     */
    public static void rearm() {
        warned = false;
        firstPersonBroken = false;
        spellBroken = false;
        combatBroken = false;
        playerAnimBroken = false;
    }

    private static void warn(Throwable cause) {
        // Only the first error is logged until rearm().
        if (warned) return;
        warned = true;
        org.slf4j.LoggerFactory.getLogger("Grimwake")
                .warn("Player Animator / combat / spell form bridge hit an error; "
                                + "affected frames use vanilla poses"
                        ,
                        cause);
    }
}
