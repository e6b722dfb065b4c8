/*
 * Maps a model to seven named parts, taking them directly from class_572 models and by reflecting
 * public fields on the one class named by GOBLIN. Results are cached per model instance in a
 * WeakHashMap. Unsupported models cache the NONE sentinel, so they are resolved only once and of()
 * returns null for them.
 */
package dev.prince.grimwake.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_630;

public record FormRig(class_630 rightArm, class_630 leftArm,
                      class_630 body, class_630 head, class_630 hat,
                      class_630 rightLeg, class_630 leftLeg) {
    private static final String GOBLIN =
            "com.mrcrayfish.goblintraders.client.renderer.entity.model"
                    + ".GoblinTraderModel";
    /**
     * A sentinel distinct from null, so the unsupported outcome can be stored in CACHE.
     */
    private static final FormRig NONE =
            new FormRig(null, null, null, null, null, null, null);
    private static final Map<class_583<?>, FormRig> CACHE = new WeakHashMap<>();

    public static FormRig of(class_583<?> model) {
        if (model == null) return null;
        FormRig rig = CACHE.get(model);
        if (rig == null) {
            rig = resolve(model);
            CACHE.put(model, rig);
        }
        return rig == NONE ? null : rig;
    }

    private static FormRig resolve(class_583<?> model) {
        if (model instanceof class_572<?> humanoid) {
            return new FormRig(humanoid.field_3401, humanoid.field_27433,
                    humanoid.field_3391, humanoid.field_3398,
                    humanoid.field_3394, humanoid.field_3392,
                    humanoid.field_3397);
        }
        // Matches the exact class name only, so subclasses are not included. hat is always null
        // here, and the legs may come back null.
        if (model.getClass().getName().equals(GOBLIN)) {
            try {
                return new FormRig(
                        part(model, "rightArm"), part(model, "leftArm"),
                        part(model, "body"), part(model, "head"), null,
                        optional(model, "rightLeg"),
                        optional(model, "leftLeg"));
            } catch (ReflectiveOperationException
                     | ClassCastException ignored) {
                // A required part is missing or not a model part; the model
                // is treated as unsupported.
            }
        }
        return NONE;
    }

    /**
     * Leaves hat out when it is null, so callers get four parts instead of five.
     */
    public class_630[] upper() {
        return hat == null
                ? new class_630[] {rightArm, leftArm, body, head}
                : new class_630[] {rightArm, leftArm, body, head, hat};
    }

    public boolean hasLegs() {
        return rightLeg != null && leftLeg != null;
    }

    /**
     * getField finds public fields only; a value that is not a class_630 throws
     * ClassCastException, and a null field value is returned as null.
     */
    private static class_630 part(Object model, String name)
            throws ReflectiveOperationException {
        return (class_630) model.getClass().getField(name).get(model);
    }

    // Like part, but a missing or mistyped field yields null.
    private static class_630 optional(Object model, String name) {
        try {
            return part(model, name);
        } catch (ReflectiveOperationException
                 | ClassCastException ignored) {
            return null;
        }
    }
}
