/*
 * Reads a player's width, height and model scales from Pehkui by reflection when that mod is
 * loaded, and returns 1 for every scale otherwise. Looked-up methods are cached by name, and any
 * failure sets a shared flag that forces 1 on later reads. priority reports whether any of four
 * scales differs from 1. When it does, target and modelFactors build sizes from those scales over
 * a 0.6 by 1.8 base; otherwise they use the form's entity type times a race multiplier and a baby
 * factor.
 */
package dev.prince.grimwake;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_4048;

import org.slf4j.LoggerFactory;

/**
 * Reads origin size scales from Pehkui by reflection when it is installed.
 * Any failure falls back to race sizes for the rest of the session.
 */
public final class OriginScale {
    /**
     * Cache keyed by Pehkui method name only, since every lookup takes the same single class_1297
     * parameter.
     */
    private static final ConcurrentHashMap<String, Method> METHODS = new ConcurrentHashMap<>();
    private static final boolean PEHKUI = FabricLoader.getInstance().isModLoaded("pehkui");
    /**
     * Once set, nothing shown clears it, so the fallback lasts as long as the class is loaded.
     */
    private static volatile boolean broken;
    public static final float BABY_MODEL = 1.15F;
    public static final float BABY_SIZE = 0.575F;

    private static float value(class_1657 player, String name) {
        if (!PEHKUI || broken) return 1F;
        try {
            Method method = METHODS.get(name);
            if (method == null) {
                method = Class.forName("virtuoel.pehkui.util.ScaleUtils").getMethod(name, class_1297.class);
                METHODS.put(name, method);
            }
            // The null receiver calls a static method, and the cast through Number accepts a float
            // or a double return type.
            float scale = ((Number) method.invoke(null, player)).floatValue();
            // Non-finite or non-positive scales count as unscaled.
            return Float.isFinite(scale) && scale > 0F ? scale : 1F;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // The catch also covers a ClassCastException from the Number cast and linkage errors
            // when the Pehkui class cannot be loaded.
            broken = true;
            LoggerFactory.getLogger("Grimwake").error("Cannot read origin size from Pehkui; using race sizes only", exception);
            return 1F;
        }
    }

    public static float width(class_1657 player) {
        return value(player, "getBoundingBoxWidthScale");
    }

    public static float height(class_1657 player) {
        return value(player, "getBoundingBoxHeightScale");
    }

    public static boolean priority(class_1657 player) {
        // Uses a tolerance of 0.0001, so a height scale of 1.00005 still counts as unscaled; each
        // call can make up to four reflective reads.
        return Math.abs(width(player) - 1F) > 0.0001D || Math.abs(height(player) - 1F) > 0.0001D
                || Math.abs(value(player, "getModelWidthScale") - 1F) > 0.0001D
                || Math.abs(value(player, "getModelHeightScale") - 1F) > 0.0001D;
    }

    public static float raceMultiplier(String body) {
        // Fixed multipliers come first; other bodies use 0.72 only when their catalog race is
        // enderman, and unknown bodies get 1.
        if ("piglin_brute".equals(body)) return 1.242F;
        if ("grimwake:werewolf".equals(body)) return 0.80F;
        Catalog.Body definition = Catalog.body(body);
        return definition != null && "enderman".equals(definition.race()) ? 0.72F : 1F;
    }

    /** Bounding box for the player's current form. */
    public static class_4048 target(class_1657 player, Catalog.Body body, boolean baby) {
        if (priority(player)) {
            // A width scale of 0.5 and a height scale of 2 give 0.3 by 3.6.
            return class_4048.method_18384(0.6F * width(player), 1.8F * height(player));
        }
        // An unknown entity id falls back to class_1299.field_6097. For an enderman-race baby, the
        // multiplier is 0.72 × 0.575 = 0.414.
        return class_1299.method_5898(body.entity()).orElse(class_1299.field_6097).method_18386()
                .method_18383(raceMultiplier(body.id()) * (baby ? BABY_SIZE : 1F));
    }

    /** Width and height scale factors for rendering the form model. */
    public static float[] modelFactors(class_1657 player, class_1297 model) {
        if (priority(player)) {
            // When the model is a class_1309 and method_6109 is true, the default size being
            // divided by is halved, so the factors double.
            float age = model instanceof class_1309 living && living.method_6109() ? 0.5F : 1F;
            class_4048 defaults = model.method_5864().method_18386();
            // Defaults of 0.6 by 1.95 with age 1 give factors 1.0 and about 0.923, which fits the
            // model to the Pehkui box.
            return new float[]{0.6F / (defaults.field_18067 * age), 1.8F / (defaults.field_18068 * age)};
        }
        RaceForms.Form form = RaceForms.current(player);
        // Baby models use BABY_MODEL (1.15), not BABY_SIZE; a werewolf baby gets 0.80 × 1.15 =
        // 0.92 on both axes.
        float scale = form == null ? 1F : raceMultiplier(form.body()) * (form.baby() ? BABY_MODEL : 1F);
        return new float[]{scale, scale};
    }
}
