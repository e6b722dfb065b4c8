/*
 * Bridges two optional animation mods through reflection so the renderer can copy their attack and
 * pose transforms onto another model without linking against them. pa() resolves the
 * player-animator layer API, and bc() resolves the bettercombat sub-stack fields on class_742;
 * bc() also requires pa(). Each probe runs at most once: success sets its Ready flag and failure
 * sets its Broken flag, which is never cleared. The queries attacking and posed return false, and
 * the appliers body and item do nothing, whenever their bridge is unavailable. The first error of
 * the session is logged through warn, and the affected frame keeps the pose it already had.
 */
package dev.prince.grimwake.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1306;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import org.slf4j.LoggerFactory;

public final class FormCombatAnimation {
    /**
     * Read once at class load; when the mod id is absent, pa() or bc() returns false without any
     * reflection.
     */
    private static final boolean PA =
            FabricLoader.getInstance().isModLoaded("player-animator");
    private static final boolean BC =
            FabricLoader.getInstance().isModLoaded("bettercombat");

    /**
     * Ready means every handle that probe fills is set, and Broken means its lookup threw and is
     * not retried; both false means the probe has not run yet.
     */
    private static boolean paReady;
    private static boolean paBroken;
    private static boolean bcReady;
    private static boolean bcBroken;
    /**
     * Shared by every catch block, so only the first error of the session reaches the log.
     */
    private static boolean warned;

    /**
     * Filled by pa() and used only after paReady is set.
     */
    private static Method getStack;
    private static Method active;
    private static Method setup;
    private static Method transform;
    private static Method x;
    private static Method y;
    private static Method z;
    private static Constructor<?> vector;
    private static Object rotation;
    private static Object position;

    /**
     * Filled by bc(); the arrays start empty, so the pose loops find nothing before bc() succeeds.
     */
    private static Field attack;
    private static Field attackBase;
    private static Field poseBase;
    private static Field[] bodyPoses = new Field[0];
    private static Field[] itemPoses = new Field[0];

    /**
     * Lookups run in a fixed order, so a throw can leave some handles assigned, but paBroken then
     * stops all further use of them.
     */
    private static boolean pa() {
        if (!PA || paBroken) return false;
        if (paReady) return true;
        try {
            Class<?> access = Class.forName(
                    "dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess");
            Class<?> animation = Class.forName(
                    "dev.kosmx.playerAnim.api.layered.IAnimation");
            Class<?> vec = Class.forName(
                    "dev.kosmx.playerAnim.core.util.Vec3f");
            Class<?> type = Class.forName(
                    "dev.kosmx.playerAnim.api.TransformType");
            getStack = access.getMethod(
                    "getPlayerAnimLayer", class_742.class);
            active = animation.getMethod("isActive");
            setup = animation.getMethod("setupAnim", float.class);
            transform = animation.getMethod("get3DTransform",
                    String.class, type, float.class, vec);
            vector = vec.getConstructor(float.class, float.class, float.class);
            x = vec.getMethod("getX");
            y = vec.getMethod("getY");
            z = vec.getMethod("getZ");
            // The two TransformType constants are read as static fields and later passed to
            // get3DTransform as the kind of transform to sample.
            rotation = type.getField("ROTATION").get(null);
            position = type.getField("POSITION").get(null);
            // The assignment caches the flag and returns true in one expression.
            return (paReady = true);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException notPresent) {
            paBroken = true;
            warn(notPresent);
            return false;
        }
    }

    private static boolean bc() {
        // bc() depends on pa() because on() and setup use handles that only pa() resolves.
        if (!BC || bcBroken || !pa()) return false;
        if (bcReady) return true;
        try {
            Class<?> player = class_742.class;
            // getDeclaredField searches class_742 itself and none of its superclasses;
            // setAccessible allows a non-public field to be read.
            attack = player.getDeclaredField("attackAnimation");
            attack.setAccessible(true);
            // base is looked up with getField, so it must be public on each sub-stack class; its
            // value is the layer that on() tests.
            attackBase = Class.forName(
                            "net.bettercombat.client.animation.AttackAnimationSubStack")
                    .getField("base");
            poseBase = Class.forName(
                            "net.bettercombat.client.animation.PoseSubStack")
                    .getField("base");
            bodyPoses = fields(player,
                    "mainHandBodyPose", "offHandBodyPose");
            itemPoses = fields(player,
                    "mainHandItemPose", "offHandItemPose");
            return (bcReady = true);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException notPresent) {
            bcBroken = true;
            warn(notPresent);
            return false;
        }
    }

    /**
     * Throws on the first missing name, so bc() fails as a whole instead of keeping a partly
     * filled array.
     */
    private static Field[] fields(Class<?> owner, String... names)
            throws NoSuchFieldException {
        Field[] out = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            out[i] = owner.getDeclaredField(names[i]);
            out[i].setAccessible(true);
        }
        return out;
    }

    /**
     * A null layer is inactive, and so is any isActive result other than Boolean.TRUE, including
     * null.
     */
    private static boolean on(Object layer) throws ReflectiveOperationException {
        return layer != null && Boolean.TRUE.equals(active.invoke(layer));
    }

    /**
     * True only when the attack sub-stack exists and its base layer reports active.
     */
    public static boolean attacking(class_742 player) {
        if (!bc()) return false;
        try {
            Object stack = attack.get(player);
            return stack != null && on(attackBase.get(stack));
        } catch (ReflectiveOperationException | RuntimeException thrown) {
            warn(thrown);
            return false;
        }
    }

    /**
     * Checks the main-hand body pose, then the off-hand one, and returns on the first active
     * layer.
     */
    public static boolean posed(class_742 player) {
        if (!bc()) return false;
        try {
            for (Field f : bodyPoses) {
                Object stack = f.get(player);
                if (stack != null && on(poseBase.get(stack))) return true;
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException thrown) {
            warn(thrown);
            return false;
        }
    }

    /**
     * Gate for item(): true when the attack layer or either item pose is active.
     */
    private static boolean itemDriven(class_742 player) {
        if (!bc()) return false;
        try {
            Object stack = attack.get(player);
            if (stack != null && on(attackBase.get(stack))) return true;
            for (Field f : itemPoses) {
                Object pose = f.get(player);
                if (pose != null && on(poseBase.get(pose))) return true;
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException thrown) {
            warn(thrown);
            return false;
        }
    }

    /**
     * Gets the player's combined layer, returns null when it is inactive, and otherwise runs
     * setupAnim with the partial tick so the following get3DTransform calls sample the current
     * frame.
     */
    private static Object stack(class_742 player, float delta)
            throws ReflectiveOperationException {
        Object layer = getStack.invoke(null, player);
        if (!on(layer)) return null;
        setup.invoke(layer, delta);
        return layer;
    }

    /**
     * Starts from a zero vector and unboxes each component through Number, giving a float array
     * ordered x, y, z.
     */
    private static float[] sample(Object layer, String name,
                                  Object kind, float delta)
            throws ReflectiveOperationException {
        Object result = transform.invoke(layer, name, kind, delta,
                vector.newInstance(0f, 0f, 0f));
        return new float[] {
                ((Number) x.invoke(result)).floatValue(),
                ((Number) y.invoke(result)).floatValue(),
                ((Number) z.invoke(result)).floatValue()
        };
    }

    /**
     * Applies angles[2], then angles[1], then angles[0], each about its own class_7833 axis and
     * scaled by weight; for example, weight 0.5 and angles[0] = 0.4 give a 0.2 rotation.
     */
    private static void rotate(class_4587 matrices, float[] angles, float weight) {
        matrices.method_22907(class_7833.field_40718.rotation(angles[2] * weight));
        matrices.method_22907(class_7833.field_40716.rotation(angles[1] * weight));
        matrices.method_22907(class_7833.field_40714.rotation(angles[0] * weight));
    }

    /**
     * Reads the attack layer directly instead of the combined stack, so only an active attack
     * moves the body. A weight of zero or less returns before any reflection.
     */
    public static void body(class_742 player, class_4587 matrices,
                            float delta, float weight) {
        if (weight <= 0 || !bc()) return;
        try {
            Object stack = attack.get(player);
            Object layer = stack == null ? null
                    : attackBase.get(stack);
            if (!on(layer)) return;
            setup.invoke(layer, delta);
            float[] pos = sample(layer, "body", position, delta);
            // Raising by 0.7 before rotating and lowering by 0.7 afterwards moves the pivot 0.7
            // above the origin; with pos all zero and weight 1, the steps are up 0.7, rotate, down
            // 0.7.
            matrices.method_22904(pos[0] * weight,
                    pos[1] * weight + 0.7, pos[2] * weight);
            rotate(matrices, sample(layer, "body", rotation, delta), weight);
            matrices.method_22904(0, -0.7, 0);
        } catch (ReflectiveOperationException | RuntimeException
                 | LinkageError thrown) {
            warn(thrown);
        }
    }

    /**
     * Uses the combined layer, so either an attack or an item pose can drive the item. field_6183
     * selects "rightItem" and every other arm value selects "leftItem".
     */
    public static void item(class_742 player, class_1306 arm,
                            class_4587 matrices, float delta) {
        if (!itemDriven(player)) return;
        try {
            Object layer = stack(player, delta);
            if (layer == null) return;
            String name = arm == class_1306.field_6183
                    ? "rightItem" : "leftItem";
            float[] pos = sample(layer, name, position, delta);
            // The position is divided by 16 and not weighted, so a sampled 8 becomes a 0.5
            // translation.
            matrices.method_46416(pos[0] / 16f, pos[1] / 16f, pos[2] / 16f);
            rotate(matrices, sample(layer, name, rotation, delta), 1f);
        } catch (ReflectiveOperationException | RuntimeException
                 | LinkageError thrown) {
            warn(thrown);
        }
    }

    /**
     * Sets warned before logging, so later errors from any caller are dropped.
     */
    private static void warn(Throwable thrown) {
        if (warned) return;
        warned = true;
        LoggerFactory.getLogger("Grimwake").warn(
                "Player Animator / Better Combat form bridge hit an error; "
                        + "affected frames use vanilla poses", thrown);
    }
}
