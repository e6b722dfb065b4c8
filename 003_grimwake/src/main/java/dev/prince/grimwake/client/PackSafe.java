/*
 * Detects whether an Iris shader pack is active, reaching Iris only by reflection, and gives the
 * menus render layers and a vertex helper to draw with. shaderPack() resolves the API once and
 * then rechecks at most every 250 ms; shadowPass() reuses the handle it stores. fail() switches
 * detection off for the rest of the process, and the counters tally custom versus fallback draws
 * per group for report().
 */
package dev.prince.grimwake.client;

import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_4668;

public final class PackSafe {

    private PackSafe() {
    }

    /**
     * Read once at class load: on forces true, off forces false, and any other value falls through
     * to probing Iris.
     */
    private static final String MODE = System.getProperty("grimwake.packSafe", "auto").trim().toLowerCase(Locale.ROOT);
    /**
     * Reflection state filled by the first probe; absent makes every later call return false once
     * Iris is found not loaded.
     */
    private static boolean resolved;
    private static boolean absent;
    private static Object api;
    private static Class<?> apiClass;
    private static java.lang.reflect.Method inUse;
    /**
     * Long.MIN_VALUE marks that no probe has run yet; cached holds the last probe's answer.
     */
    private static long checkedAt = Long.MIN_VALUE;
    private static boolean cached;
    public static final int FULL_LIGHT = 15728880;
    /**
     * Volatile so a fail() on one thread is seen by the next shaderPack() call on another.
     */
    private static volatile boolean disabled;

    /** Tests flip this instead of loading Iris. */
    private static volatile boolean forced;

    public static void forceForTests(boolean on) {
        forced = on;
    }

    public static boolean forcedForTests() {
        return forced;
    }

    /** Probes the pack at most once per 250 ms. */
    public static boolean shaderPack() {
        if (forced || MODE.equals("on")) {
            return true;
        }
        if (MODE.equals("off") || absent || disabled) {
            return false;
        }
        long now = System.nanoTime();
        // Example: probes at 0 ms and 100 ms share one answer; a call at 300 ms probes again.
        if (checkedAt != Long.MIN_VALUE && now - checkedAt < 250_000_000L) {
            return cached;
        }
        // Stamped before probing, so a failing probe is also not retried inside the window.
        checkedAt = now;
        try {
            // Resolution runs once; even if it throws, resolved stays set and later probes only
            // re-invoke the stored method.
            if (!resolved) {
                resolved = true;
                if (!FabricLoader.getInstance().isModLoaded("iris")) {
                    absent = true;
                    return cached = false;
                }
                Class<?> c;
                try {
                    // Tries the net.irisshaders package first and falls back to net.coderbot when
                    // that class is absent.
                    c = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                } catch (ClassNotFoundException e) {
                    c = Class.forName("net.coderbot.iris.api.v0.IrisApi");
                }
                apiClass = c;
                api = c.getMethod("getInstance").invoke(null);
                inUse = c.getMethod("isShaderPackInUse");
            }
            // Boolean.TRUE.equals treats a null or non-Boolean result as no pack.
            cached = api != null && Boolean.TRUE.equals(inUse.invoke(api));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            cached = false;
        }
        return cached;
    }

    /** Cached lookup of Iris's shadow-pass query. */
    private static java.lang.reflect.Method inShadow;

    public static boolean shadowPass() {
        // api is set only by a shaderPack() probe, so before the first probe this returns false
        // without running one.
        if (api == null || !shaderPack()) {
            return false;
        }
        try {
            if (inShadow == null) {
                inShadow = apiClass.getMethod("isRenderingShadowPass");
            }
            return Boolean.TRUE.equals(inShadow.invoke(api));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * One failure logs once per site and disables the shader-pack fallback for the rest of
     * the process, so the menus go back to their original paths.
     */
    public static void fail(String where, Throwable error) {
        // Set before logging; from then on shaderPack() answers false unless forced or MODE is on.
        disabled = true;
        // Set.add returns false for a site already logged, so each site logs once however often it
        // fails.
        if (FAILED.add(where)) {
            LOG.error("Shader-pack fallback failed in {}; the menus use their original paths from now on", where, error);
        }
    }

    public static boolean disabledForTests() {
        return disabled;
    }

    private static final java.util.Set<String> FAILED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("Grimwake PackSafe");

    // --- Draw counters: custom vs fallback draws per group ---

    private static final java.util.Map<String, java.util.concurrent.atomic.LongAdder> CUSTOM =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<String, java.util.concurrent.atomic.LongAdder> FALLBACK =
            new java.util.concurrent.ConcurrentHashMap<>();

    public static void custom(String group) {
        // computeIfAbsent creates one LongAdder per group on first use; increments from several
        // threads add without a lock.
        CUSTOM.computeIfAbsent(group, g -> new java.util.concurrent.atomic.LongAdder()).increment();
    }

    public static void fallback(String group) {
        FALLBACK.computeIfAbsent(group, g -> new java.util.concurrent.atomic.LongAdder()).increment();
    }

    public static long customDraws(String group) {
        return sum(CUSTOM, group);
    }

    public static long fallbackDraws(String group) {
        return sum(FALLBACK, group);
    }

    /**
     * Clearing both maps drops every group, so report() returns none until the next draw is
     * counted.
     */
    public static void resetCounters() {
        CUSTOM.clear();
        FALLBACK.clear();
    }

    /**
     * Groups from both maps are merged and sorted by name into custom/fallback pairs, e.g. CUSTOM
     * a=3 and FALLBACK a=1, b=2 gives a=3/1, b=0/2.
     */
    public static String report() {
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        names.addAll(CUSTOM.keySet());
        names.addAll(FALLBACK.keySet());
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            sb.append(sb.length() == 0 ? "" : ", ").append(n).append('=')
                    .append(sum(CUSTOM, n)).append('/').append(sum(FALLBACK, n));
        }
        return sb.length() == 0 ? "none" : sb.toString();
    }

    private static long sum(java.util.Map<String, java.util.concurrent.atomic.LongAdder> m, String group) {
        // An empty group name sums every group in the map; a group never counted reads 0.
        if (!group.isEmpty()) {
            java.util.concurrent.atomic.LongAdder a = m.get(group);
            return a == null ? 0 : a.sum();
        }
        long t = 0;
        for (java.util.concurrent.atomic.LongAdder a : m.values()) {
            t += a.sum();
        }
        return t;
    }

    public static class_1921 glass(class_2960 texture) {
        return class_1921.method_42600(texture);
    }

    public static class_1921 opaqueFill(class_2960 texture) {
        return class_1921.method_23578(texture);
    }

    /** Cached per texture. */
    private static final java.util.Map<class_2960, class_1921> SOFT = new java.util.concurrent.ConcurrentHashMap<>();
    /** Separate caches so the depth and non-depth layers of one texture never collide. */
    private static final java.util.Map<class_2960, class_1921> DEPTH = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<class_2960, class_1921> DEPTH_SOFT = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Blurred, colour-only layer, built once per texture and shared by every later call.
     */
    public static class_1921 soft(class_2960 texture) {
        return SOFT.computeIfAbsent(texture, t -> Factory.make(t, true, false));
    }

    /** Like {@link #soft}, but with the depth write mask; blur selects filtered sampling. */
    public static class_1921 glassDepth(class_2960 texture, boolean blur) {
        // The cache is chosen by blur, so each texture keeps one layer per blur setting.
        return (blur ? DEPTH_SOFT : DEPTH).computeIfAbsent(texture, t -> Factory.make(t, blur, true));
    }

    private static final class Factory extends class_1921 {
        // Never constructed; subclassing only gives access to the protected render phases.
        private Factory() {
            super("grimwake_packsafe_unused", class_290.field_1580,
                    class_293.class_5596.field_27382, 256, false, true, () -> {}, () -> {});
        }

        static class_1921 make(class_2960 texture, boolean blur, boolean depth) {
            // Both kinds share the 256 buffer size, vertex format, draw mode and other phases;
            // only the layer name, the texture's blur flag and the write mask differ, where depth
            // picks the mask that also writes depth and otherwise a colour-only one.
            return class_1921.method_24049(
                    depth ? "grimwake_packsafe_depth" : "grimwake_packsafe_soft",
                    class_290.field_1580,
                    class_293.class_5596.field_27382,
                    256,
                    true,
                    true,
                    class_1921.class_4688.method_23598().method_34578(field_38344)
                            .method_34577(new class_4668.class_4683(texture, blur, false))
                            .method_23615(field_21370)
                            .method_23604(field_21348)
                            .method_23603(field_21345)
                            .method_23616(depth ? field_21349 : field_21350)
                            .method_23611(field_21385)
                            .method_23617(true));
        }
    }

    /**
     * One quad vertex the way the layers above draw: given colour, default overlay,
     * full light and a front-facing normal.
     */
    public static void vertex(class_4588 out, class_4587.class_4665 at,
                              float x, float y, float z, int r, int g, int b, int a, float u, float v) {
        // Writes the six elements in fixed order and ends the vertex, so each call adds exactly
        // one vertex of a quad.
        out.method_22918(at.method_23761(), x, y, z)
                .method_1336(r, g, b, a)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_22916(FULL_LIGHT)
                .method_23763(at.method_23762(), 0f, 0f, 1f)
                .method_1344();
    }

    public static void vertex(class_4588 out, class_4587.class_4665 at,
                              float x, float y, float z, int rgb, int a, float u, float v) {
        // Unpacks 0xRRGGBB, e.g. 0x336699 gives r 51, g 102, b 153; bits above 23 are ignored.
        vertex(out, at, x, y, z, (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, a, u, v);
    }
}
