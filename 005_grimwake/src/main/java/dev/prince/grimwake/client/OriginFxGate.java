package dev.prince.grimwake.client;

import dev.prince.grimwake.GrimProfiler;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

/**
 * The gate between the performance profiler and an origin's visual effects.
 *
 * Per-origin effect levels and form toggles come from the profiler and are cached, refreshed
 * once per frame (detected by a frame-counter change). Render assets are classified into
 * origins by their path, either through explicit prefix bindings or built-in name patterns;
 * assets that classify as no origin are never gated.
 */
public final class OriginFxGate {

    private OriginFxGate() {}

    // ===== origin registry =====

    public static final int NONE       = -1;
    /**
     * Indices must match the first COUNT entries of GrimProfiler.KEYS, because KEYS copies those
     * entries by position.
     */
    public static final int VAMPIRE    = 0;
    public static final int HEX        = 1;
    public static final int LICH       = 2;
    public static final int ELDRITCH   = 3;
    public static final int HUNTER     = 4;
    public static final int HOLLOW     = 5;
    public static final int GOBLIN     = 6;
    public static final int HOARDER    = 7;
    public static final int CANDLE     = 8;
    public static final int GLUTTONY   = 9;
    public static final int BEELZEBUB  = 10;
    public static final int SCULK      = 11;
    public static final int REANIMATOR = 12;
    public static final int ICARUS     = 13;
    public static final int SHULKER    = 14;

    public static final int COUNT = 15;

    private static final String[] KEYS = java.util.Arrays.copyOf(GrimProfiler.KEYS, COUNT);
    private static final java.util.Map<String, Integer> INDEX;
    static {
        var m = new java.util.HashMap<String, Integer>();
        for (int i = 0; i < COUNT; i++) m.put(KEYS[i], i);
        // Extra ids from Performance.ORIGINS become aliases of their key's index. An origin whose
        // key is not among KEYS adds no aliases, and a later alias overwrites an earlier one.
        for (Performance.OriginInfo o : Performance.ORIGINS) {
            Integer idx = m.get(o.key());
            if (idx != null) for (String id : o.ids()) m.put(id, idx);
        }
        INDEX = java.util.Map.copyOf(m);
    }

    // Cached unpacked views, refreshed once per frame.
    private static final int[]     LEVEL = new int[COUNT];
    private static final boolean[] OFF   = new boolean[COUNT];
    /**
     * MIN_VALUE makes the first query after startup see a frame change and refresh.
     */
    private static long  stamp = Long.MIN_VALUE;

    public static void init() {
        // This runs from the static initializer and may be called again, so the guard keeps the
        // render listener registered only once.
        if (initialized) return;
        initialized = true;
        WorldRenderEvents.START.register(ctx -> {
            // Tells the profiler whether the anti-lag screen is the open screen before it advances
            // its frame.
            GrimProfiler.screenOpen(net.minecraft.class_310.method_1551().field_1755 instanceof AntiLagScreen);
            GrimProfiler.frame();
        });
    }

    // Emitter gate; a refresh opens it only at the top setting.
    private static boolean cthFree = true;

    private static boolean initialized;

    static {
        // Every origin reads as full level until the first refresh.
        java.util.Arrays.fill(LEVEL, 2);
        init();
    }

    private static void refresh() {
        // The stamp is taken first, so later queries in the same frame reuse the arrays even on
        // the disabled path.
        stamp = Performance.frame;
        // With the profiler off, every origin falls back to full level with forms on.
        if (!Performance.enabled) {
            cthFree = true;
            java.util.Arrays.fill(LEVEL, 2);
            java.util.Arrays.fill(OFF, false);
            return;
        }
        cthFree = Performance.topSetting();
        for (int i = 0; i < COUNT; i++) {
            LEVEL[i] = Performance.originEffects(KEYS[i]);
            OFF[i] = !Performance.originForms(KEYS[i]);
        }
        // While the emitter gate is open, Eldritch is held at full level with forms on, whatever
        // the profiler reports.
        if (cthFree) {
            LEVEL[ELDRITCH] = 2;
            OFF[ELDRITCH] = false;
        }
    }

    /** Whether emitter-style ornament may spawn this frame. Always true while the profiler is off. */
    public static boolean cthFree() {
        if (!Performance.enabled) return true;
        if (stamp != Performance.frame) refresh();
        return cthFree;
    }

    /** True when the asset classifies as Eldritch. */
    public static boolean eldritch(net.minecraft.class_2960 id) {
        return indexOfAsset(id) == ELDRITCH;
    }

    /** Test/diagnostic hook: force a refresh now. */
    public static void refreshNow() { refresh(); }

    // ===== per-frame level / off queries (one int load on the hot path) =====

    /** Current fx level for an origin index: 2 full, 1 reduced, 0 off. Lazily refreshed per frame. */
    public static int level(int origin) {
        if (!Performance.enabled) return 2;
        if (stamp != Performance.frame) refresh();
        // Indices outside the registry, NONE included, get the profiler's global effects level
        // instead of a per-origin one.
        return origin < 0 || origin >= COUNT ? Performance.effects() : LEVEL[origin];
    }

    /** True when the origin's forms are disabled and no transformation form should be rendered. */
    public static boolean off(int origin) {
        if (!Performance.enabled) return false;
        if (stamp != Performance.frame) refresh();
        // Out-of-range indices are never reported off.
        return origin >= 0 && origin < COUNT && OFF[origin];
    }

    /** Resolves an id or key to an origin index, then answers as {@link #level(int)}. */
    public static int level(String originId) {
        return level(index(originId));
    }

    /** Resolves an id or key to an origin index; true when the origin's forms are disabled. */
    public static boolean off(String originId) {
        return off(index(originId));
    }

    public static int index(String originId) {
        // The lookup covers the profiler keys and their alias ids. Anything else, and null or
        // empty input, resolves to NONE.
        if (originId == null || originId.isEmpty()) return NONE;
        Integer i = INDEX.get(originId);
        return i == null ? NONE : i;
    }

    /**
     * Out-of-range indices report as "other".
     */
    public static String key(int origin) { return origin < 0 || origin >= COUNT ? "other" : KEYS[origin]; }

    /** Scales a count by the origin's level: all at full, half (rounded up) at reduced, none at off. */
    public static int thin(int origin, int full) {
        int l = level(origin);
        // For example, full 5 gives 5 at level 2, 3 at level 1 and 0 at level 0.
        return l >= 2 ? full : l == 1 ? (full + 1) / 2 : 0;
    }

    /** Whether the i-th element is kept: all at full, every even one at reduced, none at off. */
    public static boolean keep(int origin, int i) {
        int l = level(origin);
        // At reduced level, indices 0, 2 and 4 are kept while 1 and 3 are dropped.
        return l >= 2 || l == 1 && (i & 1) == 0;
    }

    // ===== cross-origin asset bindings =====

    private record Bound(String prefix, int origin) {}
    private static final java.util.List<Bound> BOUND = new java.util.ArrayList<>();
    private static final java.util.Map<net.minecraft.class_2960, Integer> ASSETS = new java.util.HashMap<>();

    /** Bind every render asset starting with {@code prefix} (path, case-insensitive) to an origin index. */
    public static void bind(String prefix, int origin) {
        BOUND.add(new Bound(prefix.toLowerCase(java.util.Locale.ROOT), origin));
        // Cached classifications can be stale once a new binding exists, so the whole cache is
        // dropped.
        ASSETS.clear();
    }

    /** Origin index an asset is ornamentation for, or NONE when it is never gated. */
    public static int indexOfAsset(net.minecraft.class_2960 id) {
        if (id == null) return NONE;
        Integer v = ASSETS.get(id);
        if (v == null) {
            v = classify(id.method_12832());
            // The cache is cleared whole once it passes 512 entries. NONE results are cached too.
            if (ASSETS.size() > 512) ASSETS.clear();
            ASSETS.put(id, v);
        }
        return v;
    }

    /** As {@link #indexOfAsset} but resolved through the live level cache (one refresh per frame). */
    public static int levelOfAsset(net.minecraft.class_2960 id) {
        int origin = indexOfAsset(id);
        return origin == NONE ? 2 : level(origin);
    }

    /** True when the asset is ornamentation that the profiler currently has off. */
    public static boolean offAsset(net.minecraft.class_2960 id) {
        return off(indexOfAsset(id));
    }

    static int classify(String path) {
        String p = path.toLowerCase(java.util.Locale.ROOT);
        // For example, "textures/fx/hollow_spark.png" splits into dir "textures/fx" and name
        // "hollow_spark.png". A path with no slash has an empty dir.
        int slash = p.lastIndexOf('/');
        String dir = slash < 0 ? "" : p.substring(0, slash);
        String name = p.substring(slash + 1);

        // Bindings are tried in the order they were added, and the first match wins. They override
        // every built-in rule below, including the never-gated list.
        for (Bound b : BOUND) {
            if (name.startsWith(b.prefix()) || dir.startsWith(b.prefix())) return b.origin();
        }

        // Never gated: menu art, triptych and panel art, previews, books and shutters.
        if (name.contains("menu") || name.contains("triptych") || name.contains("panel")
                || name.contains("preview") || name.contains("book") || name.contains("shutters")
                || name.startsWith("cth4_")) {
            return NONE;
        }

        // The order of these checks decides overlaps: a never-gated name like "hollow_menu" stays
        // NONE, and Hollow is tested before Vampire.
        if (dir.startsWith("hollow") || name.startsWith("hollow") || name.startsWith("tarot_")
                || name.startsWith("pumpkin") || name.startsWith("neck_flame") || name.equals("head_jaw")
                || name.equals("decoy_stakes") || name.equals("armory_lantern") || name.equals("horselessheadsman")) {
            return HOLLOW;
        }
        if (name.startsWith("vampire") || dir.contains("vampire") || name.equals("banish_coffin")
                || name.startsWith("heart_") || name.startsWith("blood_")) {
            return VAMPIRE;
        }
        if (name.startsWith("hunter")) return HUNTER;
        if (name.startsWith("lich") || name.startsWith("wraith_") || name.startsWith("darkness_")) return LICH;
        // CTH assets not bound above, plus Eldritch's own look.
        if (name.startsWith("cth_") || name.startsWith("cthulhu_shard_") || name.startsWith("nulljaw_maw")
                || name.startsWith("cthulhu_maw") || name.equals("tide_sigil") || name.startsWith("domain_")
                || name.startsWith("eclipse_sun")) {
            return ELDRITCH;
        }
        if (name.startsWith("sculk") || name.startsWith("shrieker") || name.startsWith("catalyst") || name.startsWith("ancient-city")
                || name.startsWith("sonic") || name.startsWith("echo-") || name.startsWith("heartbeat")
                || name.startsWith("resonan") || name.startsWith("choir") || name.startsWith("deep-sanctuary")) return SCULK;
        if (name.startsWith("hex_")) return HEX;
        if (name.startsWith("wax_") || name.startsWith("candle")) return CANDLE;
        if (name.startsWith("bile") || name.startsWith("gluttony")) return GLUTTONY;
        if (name.startsWith("beel") || name.startsWith("honeycomb") || name.startsWith("azazel")) return BEELZEBUB;
        if (name.startsWith("glass_shulker") || name.startsWith("shulker")) return SHULKER;
        // GOBLIN, HOARDER, REANIMATOR and ICARUS have no built-in pattern, so only bind() can
        // classify assets into them.
        return NONE;
    }
}
