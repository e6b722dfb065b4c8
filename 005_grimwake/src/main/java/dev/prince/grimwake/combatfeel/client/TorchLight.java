package dev.prince.grimwake.combatfeel.client;

import dev.prince.grimwake.combatfeel.CombatFeel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;

/**
 * Light from the torch people hold, wherever they are standing.
 *
 * Works out which players hold a torch, where, and how bright. It reaches
 * LambDynamicLights only by reflection, so it loads without it.
 */
public final class TorchLight {
    /** On unless -Dgrimwake.torchlight.off is set. */
    public static volatile boolean enabled = !Boolean.getBoolean("grimwake.torchlight.off");

    /** Distance at which {@link #curve} reaches zero. */
    public static final double RADIUS = 7.75;

    /** Fraction of the standing eye height at which the light sits. */
    static final double HEIGHT = 0.7;

    /** Movement in blocks, per axis, below which a light is not re-placed. */
    public static final double MOVE = 0.25;

    static volatile long ticks;
    static volatile long created;
    static volatile long removed;
    static volatile long moves;

    public static void created(int added) { created += added; }
    public static void moved(int count) { moves += count; }
    public static void dropped(int count) { removed += count; }

    /**
     * Quadratic falloff from the full level at the centre to zero at
     * {@link #RADIUS}; zero for no level or at and past the radius.
     */
    public static double curve(int level, double distance) {
        // Written as !(distance < RADIUS) so a NaN distance also gives 0, along with every
        // distance at or past the radius.
        if (level <= 0 || !(distance < RADIUS)) return 0;
        // At half the radius (3.875) with level 14, k is 0.5 and the result is 14 * 0.75 = 10.5.
        double k = distance / RADIUS;
        return level * (1 - k * k);
    }

    /** One player's held light for this tick. */
    public record Want(UUID id, String name, double x, double y, double z, int lum, boolean self) {}

    /**
     * Builds a new list on each call. The list is empty when disabled or with no world, so every
     * existing light is dropped on that tick.
     */
    public static List<Want> wanted(class_638 world) {
        List<Want> out = new ArrayList<>();
        // Counted before the early return, so ticks also grows while disabled.
        ticks++;
        if (!enabled || world == null) return out;

        class_310 client = class_310.method_1551();
        // Read on every call, so a changed LambDynamicLights setting takes effect on the next
        // tick. Each reads true when it cannot be read.
        boolean mySelf = Ldl.setting("getSelfLightSource");
        boolean others = Ldl.setting("getEntitiesLightSource");
        boolean waterSensitive = Ldl.setting("getWaterSensitiveCheck");

        for (class_742 player : world.method_18456()) {
            if (player == null || player.method_31481() || player.method_7325() || player.method_5767()) continue;
            boolean self = player == client.field_1724;
            // The local player follows the self setting and everyone else follows the entities
            // setting.
            if (self ? !mySelf : !others) continue;
            int level = luminance(player, waterSensitive);
            if (level <= 0) continue;
            // The light sits at the player's x and z, raised by HEIGHT of method_5751. For a
            // height of 1.62 that is 1.134 above method_23318.
            out.add(new Want(player.method_5667(), player.method_5477().getString(),
                    player.method_23317(), player.method_23318() + player.method_5751() * HEIGHT, player.method_23321(),
                    level, self));
        }
        return out;
    }

    /**
     * The brightest torch in either hand, capped at 15; 0 when the water
     * check is on and the player's eyes are in fluid.
     */
    static int luminance(class_742 player, boolean waterSensitive) {
        int level = 0;
        boolean underwater = false;
        boolean known = false;
        // Both hands are checked, and the brighter torch wins.
        for (class_1268 hand : class_1268.values()) {
            class_1799 stack = player.method_5998(hand);
            if (!CombatFeel.torch(stack)) continue;
            if (!known) {
                known = true;
                // Computed once, and only when a torch is actually in hand.
                underwater = waterSensitive
                        && !player.method_37908().method_8316(class_2338.method_49637(
                        player.method_23317(), player.method_23320(), player.method_23321())).method_15769();
            }
            // Once the water check holds, a torch in either hand gives 0, whatever the other hand
            // holds.
            if (underwater) return 0;
            // Starting from 0 means a negative item luminance never lowers the result.
            level = Math.max(level, itemLuminance(stack));
        }
        // Capped at 15, so a larger LambDynamicLights value still ends at 15.
        return Math.min(15, level);
    }

    /** LambDynamicLights' number for this item, else its block's own luminance. */
    static int itemLuminance(class_1799 stack) {
        Integer here = Ldl.itemLuminance(stack);
        // LambDynamicLights' answer is used even when it is 0. The block fallback applies only
        // when it gives null.
        if (here != null) return here;
        try {
            return class_2248.method_9503(stack.method_7909()).method_9564().method_26213();
        } catch (RuntimeException e) {
            // Any runtime failure in the block lookup counts as no light.
            return 0;
        }
    }

    /**
     * The reflective bridge to LambDynamicLights: absent or failing, it
     * answers with defaults and nothing breaks.
     */
    static final class Ldl {
        /**
         * Each lookup is tried once. A null or a failure on that first try is kept, so it is not
         * retried later in the session.
         */
        private static Object config;
        private static boolean triedConfig;
        private static Method luminance;
        private static boolean triedLuminance;
        // Looked up once, not per player per tick.
        private static final Map<String, Method> GETTERS = new ConcurrentHashMap<>();

        /**
         * Not cached: every call repeats the class lookup and the get() call.
         */
        private static Object mod() {
            try {
                return Class.forName("dev.lambdaurora.lambdynlights.LambDynLights").getMethod("get").invoke(null);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                return null;
            }
        }

        private static Object config() {
            if (!triedConfig) {
                triedConfig = true;
                try {
                    Object mod = mod();
                    if (mod != null) config = mod.getClass().getField("config").get(mod);
                } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                    config = null;
                }
            }
            return config;
        }

        /** A boolean setting's current value; true when it cannot be read. */
        static boolean setting(String getter) {
            Object config = config();
            // Without a config every setting reads true, so self, other players and the water
            // check are all on.
            if (config == null) return true;
            try {
                // Cached by getter name alone. That holds because config() only ever returns one
                // object. A missing getter is never cached, so it fails again on each call.
                Method method = GETTERS.get(getter);
                if (method == null) {
                    method = config.getClass().getMethod(getter);
                    GETTERS.put(getter, method);
                }
                Object option = method.invoke(config);
                Object value = option.getClass().getMethod("get").invoke(option);
                // A value that is not a Boolean counts as true.
                return !(value instanceof Boolean flag) || flag;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                return true;
            }
        }

        /** LambDynamicLights' luminance for this item; null when it cannot be asked. */
        static Integer itemLuminance(class_1799 stack) {
            if (!triedLuminance) {
                triedLuminance = true;
                try {
                    Class<?> api = Class.forName("dev.lambdaurora.lambdynlights.LambDynLights");
                    luminance = api.getMethod("getLuminanceFromItemStack", class_1799.class, boolean.class);
                } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                    luminance = null;
                }
            }
            if (luminance == null) return null;
            try {
                // A non-Integer result fails the cast and gives null, and so does a null result.
                // Either way the caller falls back to the block luminance.
                return (Integer) luminance.invoke(null, stack, Boolean.FALSE);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                return null;
            }
        }
    }

    static volatile String shown = "no torch light";
    static volatile int shownCount;
    static volatile boolean hooked;

    /**
     * Set from the LambDynamicLights side on each tick, and on a failure.
     */
    public static void shown(int count, String text) { shownCount = count; shown = text; }
    public static String lightsText() { return shownCount + " torch light(s): " + shown; }
    public static int lightCount() { return shownCount; }
    public static boolean hooked() { return hooked; }
    public static void hooked(boolean value) { hooked = value; }

    /** The running counters as one line. */
    public static String counters() {
        // Locale.ROOT keeps the number format the same on every system locale.
        return String.format(Locale.ROOT, "torch light ticks %d, lights made %d, removed %d, moves %d, hooked %s",
                ticks, created, removed, moves, hooked);
    }

    /** LambDynamicLights' own answer for the light level at a block; -1 when unreachable. */
    public static double levelAt(int x, int y, int z) {
        try {
            Object mod = Ldl.mod();
            // -1 keeps "cannot ask" apart from a real level of 0.
            if (mod == null) return -1.0;
            return ((Number) mod.getClass().getMethod("getDynamicLightLevel", class_2338.class)
                    .invoke(mod, new class_2338(x, y, z))).doubleValue();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return -1.0;
        }
    }

    /**
     * LambDynamicLights' player light setting, set first when a value is
     * given. A null value reads only.
     */
    public static String ldlPlayersForTests(Boolean set) {
        try {
            Class<?> holder = Class.forName("dev.lambdaurora.lambdynlights.accessor.DynamicLightHandlerHolder");
            Object option = holder.getMethod("cast", class_1299.class)
                    .invoke(null, class_1299.field_6097);
            Object setting = option.getClass().getMethod("lambdynlights$getSetting").invoke(option);
            if (set != null) {
                // Only the first public set method with one parameter is called. If there is none,
                // nothing is set and the value is still read.
                for (Method method : setting.getClass().getMethods()) {
                    if (method.getName().equals("set") && method.getParameterCount() == 1) {
                        method.invoke(setting, set);
                        break;
                    }
                }
            }
            // Read after the set, so the string shows the value the setting now holds.
            return String.valueOf(setting.getClass().getMethod("get").invoke(setting));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return "unreadable: " + e;
        }
    }

    /** Whether LambDynamicLights would light this player up. */
    public static String ldlLightsPlayer(class_742 player) {
        try {
            return String.valueOf(Class.forName("dev.lambdaurora.lambdynlights.engine.DynamicLightingEngine")
                    .getMethod("canLightUp", class_1297.class).invoke(null, player));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return "unreadable: " + e;
        }
    }

    public static String ldlMode() {
        try {
            Object config = Ldl.config();
            // Reports a missing config apart from a failed read.
            if (config == null) return "no LambDynamicLights";
            return String.valueOf(config.getClass().getMethod("getDynamicLightsMode").invoke(config));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return "unreadable: " + e;
        }
    }

}
