/*
 * Works out player hitbox sizes and model scale factors. Pehkui scales are read by reflection, and
 * each looked-up Method is cached by name. When any Pehkui scale differs from 1, that scale wins.
 * Otherwise a per-race multiplier is used, scaled again for babies.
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

public final class OriginScale {
    /**
     * Keyed by the ScaleUtils method name, so each method is looked up at most once per name,
     * barring a concurrent first call.
     */
    private static final ConcurrentHashMap<String, Method> METHODS = new ConcurrentHashMap<>();
    private static final boolean PEHKUI = FabricLoader.getInstance().isModLoaded("pehkui");
    /**
     * Once set it is never cleared, so every later read returns 1 without trying reflection again.
     */
    private static volatile boolean broken;
    public static final float BEAST_WOLF_SCALE = 1.6f, ENDERMAN_SCALE = 0.9f, BABY_MODEL = 1.15f, BABY_SIZE = 0.575f;

    private static float value(class_1657 player, String name) {
        if (!PEHKUI || broken) return 1f;
        try {
            var method = METHODS.get(name);
            if (method == null) {
                method = Class.forName("virtuoel.pehkui.util.ScaleUtils").getMethod(name, class_1297.class);
                METHODS.put(name, method);
            }
            float value = ((Number) method.invoke(null, player)).floatValue();
            // NaN, infinite, zero or negative results fall back to 1.
            return Float.isFinite(value) && value > 0f ? value : 1f;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken = true; LoggerFactory.getLogger("Grimwake").error("Cannot read origin size from Pehkui; using race sizes only", e); return 1f;
        }
    }
    public static float width(class_1657 player) { return value(player, "getBoundingBoxWidthScale"); }
    public static float height(class_1657 player) { return value(player, "getBoundingBoxHeightScale"); }

    public static boolean priority(class_1657 player) {
        // Any of the four scales more than 1e-4 away from 1 makes Pehkui take priority over race
        // sizes.
        return Math.abs(width(player)-1f)>1e-4 || Math.abs(height(player)-1f)>1e-4 || Math.abs(value(player, "getModelWidthScale")-1f)>1e-4 || Math.abs(value(player, "getModelHeightScale")-1f)>1e-4;
    }

    public static float raceMultiplier(String body) {
        if ("piglin_brute".equals(body)) return 1.242f;
        // The werewolf uses 0.8 in upright form and 1.6 otherwise.
        if ("grimwake:werewolf".equals(body)) return WolfForms.uprightModel() ? 0.8f : BEAST_WOLF_SCALE;
        var def = Catalog.body(body);
        return def != null && "enderman".equals(def.race()) ? ENDERMAN_SCALE : 1f;
    }

    public static class_4048 target(class_1657 player, Catalog.Body body, boolean baby) {
        // Example: width scale 2 and height scale 1 give a 1.2 by 1.8 box.
        if (priority(player)) return class_4048.method_18384(0.6f*width(player), 1.8f*height(player));
        var type = class_1299.method_5898(body.entity()).orElse(class_1299.field_6097);
        // An unknown entity id falls back to field_6097; a baby enderman body scales its
        // dimensions by 0.9 × 0.575 = 0.5175.
        return type.method_18386().method_18383(raceMultiplier(body.id()) * (baby ? BABY_SIZE : 1f));
    }

    public static float[] modelFactors(class_1657 player, class_1297 model) {
        if (priority(player)) {
            // Age is 0.5 when method_6109 is true, so the divisors below are halved and the
            // factors doubled.
            float age = model instanceof class_1309 living && living.method_6109() ? .5f : 1f;
            var fallback = model.method_5864().method_18386();
            // Factors stretch the model's base size to 0.6 by 1.8; a base of 0.6 by 1.95 at age 1
            // gives 1.0 and about 0.923.
            return new float[] {0.6f / (fallback.field_18067 * age), 1.8f / (fallback.field_18068 * age)};
        }
        var form = RaceForms.current(player);
        // With no current form the factor is 1; a baby werewolf that is not upright gets 1.6 ×
        // 1.15 = 1.84.
        float model0 = form == null ? 1f : raceMultiplier(form.body()) * (form.baby() ? BABY_MODEL : 1f);
        return new float[] {model0, model0};
    }
}
