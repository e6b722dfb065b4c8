package dev.prince.grimwake.client;

import dev.prince.grimwake.GrimProfiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Per-origin effect tiers and on/off flags for rendering, cached once per Performance.frame. A
 * level of 2 draws in full, 1 draws the reduced tier (see thin and keep), and anything lower draws
 * nothing.
 */
public final class OriginFxGate {
    private OriginFxGate() {
    }

    public static final int NONE = -1, VAMPIRE = 0, HEX = 1, LICH = 2, ELDRITCH = 3, HUNTER = 4,
            HOLLOW = 5, GOBLIN = 6, HOARDER = 7, CANDLE = 8, GLUTTONY = 9, BEELZEBUB = 10,
            SCULK = 11, REANIMATOR = 12, ICARUS = 13, SHULKER = 14, COUNT = 15;

    /** Rendering time only talks to O(1) arrays built from {@link GrimProfiler#KEYS}. */
    private static final String[] KEYS = Arrays.copyOf(GrimProfiler.KEYS, COUNT);

    /** Id -> slot index: every origin key and the ids listed for it. */
    private static final Map<String, Integer> INDEX;

    static {
        HashMap<String, Integer> index = new HashMap<>();
        for (int i = 0; i < COUNT; i++) {
            // Arrays.copyOf pads with null when GrimProfiler.KEYS is shorter than COUNT. A null
            // key stored here makes Map.copyOf below throw, so that array must supply COUNT
            // non-null keys.
            index.put(KEYS[i], i);
        }
        // Ids whose origin key is not one of the first COUNT keys are dropped. An id listed twice
        // keeps the slot from its last listing.
        for (Performance.OriginInfo info : Performance.ORIGINS) {
            Integer slot = index.get(info.key());
            if (slot != null) {
                for (String id : info.ids()) {
                    index.put(id, slot);
                }
            }
        }
        INDEX = Map.copyOf(index);
    }

    /** Cached dial reads, refreshed at most once per {@code Performance.frame}. */
    private static final int[] LEVEL = new int[COUNT];
    private static final boolean[] OFF = new boolean[COUNT];
    /**
     * The sentinel never equals a real frame, so the first read always refreshes.
     */
    private static long stamp = Long.MIN_VALUE;

    static {
        // Every origin starts at full. init() runs from this block, which is why initialized has
        // no initializer: an explicit "= false" would run after this block and let a later init()
        // register the hook twice.
        Arrays.fill(LEVEL, 2);
        init();
    }

    /** While set, Eldritch ignores its dial and always draws in full. */
    private static boolean cthFree = true;

    // Guards init() against registering the frame hook twice.
    private static boolean initialized;

    /** Idempotent: hooks the profiler clock to the start of each world render. */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        WorldRenderEvents.START.register(context -> {
            GrimProfiler.screenOpen(class_310.method_1551().field_1755 instanceof AntiLagScreen);
            GrimProfiler.frame();
        });
    }

    private static void refresh() {
        stamp = Performance.frame;
        // With Performance switched off, every origin draws in full and none is hidden.
        if (!Performance.enabled) {
            cthFree = true;
            Arrays.fill(LEVEL, 2);
            Arrays.fill(OFF, false);
            return;
        }
        cthFree = Performance.topSetting();
        for (int i = 0; i < COUNT; i++) {
            LEVEL[i] = Performance.originEffects(KEYS[i]);
            OFF[i] = !Performance.originForms(KEYS[i]);
        }
        if (cthFree) {
            LEVEL[ELDRITCH] = 2;
            OFF[ELDRITCH] = false;
        }
    }

    public static boolean cthFree() {
        // Lazy refresh: the dials are read at most once per frame, whichever accessor asks first.
        if (stamp != Performance.frame) {
            refresh();
        }
        return cthFree;
    }

    public static boolean eldritch(class_2960 id) {
        return indexOfAsset(id) == ELDRITCH;
    }

    /**
     * Bypasses the frame stamp, so a dial change is seen before the next frame starts.
     */
    public static void refreshNow() {
        refresh();
    }

    /** Full outside Grimwake, so every stock look stays as it is. */
    public static int level(int origin) {
        if (stamp != Performance.frame) {
            refresh();
        }
        // NONE and any other out-of-range slot fall back to the global Performance.effects() dial.
        if (origin >= 0 && origin < COUNT) {
            return LEVEL[origin];
        }
        return Performance.effects();
    }

    public static boolean off(int origin) {
        if (stamp != Performance.frame) {
            refresh();
        }
        // Out-of-range slots, NONE included, are never reported off.
        return origin >= 0 && origin < COUNT && OFF[origin];
    }

    /** String-keyed twins; same cached answer. */
    public static int level(String originId) {
        return level(index(originId));
    }

    public static boolean off(String originId) {
        return off(index(originId));
    }

    public static int index(String originId) {
        // Null or empty ids resolve to NONE, so they read the global dial.
        if (originId == null || originId.isEmpty()) {
            return NONE;
        }
        Integer slot = INDEX.get(originId);
        return slot == null ? NONE : slot;
    }

    public static String key(int origin) {
        return origin >= 0 && origin < COUNT ? KEYS[origin] : "other";
    }

    /** A count at the active tier: full / half, rounded up / none. */
    public static int thin(int origin, int full) {
        int level = level(origin);
        if (level >= 2) {
            return full;
        }
        if (level == 1) {
            // Rounds up, e.g. 5 -> 3 and 1 -> 1. Levels below 1 give 0.
            return (full + 1) / 2;
        }
        return 0;
    }

    /** Even draws survive the reduced tier, so each thinned mote is the same one at any rate. */
    public static boolean keep(int origin, int sequence) {
        int level = level(origin);
        // Keeps sequences 0, 2, 4 and so on. Over draws 0..n-1 that is (n+1)/2, the same count
        // thin() returns.
        return level >= 2 || (level == 1 && (sequence & 1) == 0);
    }

    // --- Texture-keyed classification, shared by every asset painter --------------------

    /** First matching rule wins. */
    private record Bound(String prefix, int origin) {
    }

    private static final List<Bound> BOUND = new ArrayList<>();
    private static final Map<class_2960, Integer> ASSETS = new HashMap<>();

    /** Bindings rank ahead of the built-in rules; binding clears the asset cache. */
    public static void bind(String prefix, int origin) {
        // Prefixes are lowercased to match the lowercased paths. Appended bindings rank after
        // earlier ones, and the cache is cleared because stored answers may no longer hold.
        BOUND.add(new Bound(prefix.toLowerCase(java.util.Locale.ROOT), origin));
        ASSETS.clear();
    }

    /** Cached by id. */
    public static int indexOfAsset(class_2960 id) {
        if (id == null) {
            return NONE;
        }
        Integer known = ASSETS.get(id);
        if (known == null) {
            // Only the path is classified, so the same path under two namespaces gets the same
            // slot.
            known = classify(id.method_12832());
            // The cache is emptied whole rather than evicted, so it never holds more than 513
            // entries.
            if (ASSETS.size() > 512) {
                ASSETS.clear();
            }
            ASSETS.put(id, known);
        }
        return known;
    }

    public static int levelOfAsset(class_2960 id) {
        return level(indexOfAsset(id));
    }

    public static boolean offAsset(class_2960 id) {
        return off(indexOfAsset(id));
    }

    /** Maps a texture path to its origin slot, or NONE. */
    static int classify(String path) {
        String p = path.toLowerCase(java.util.Locale.ROOT);
        int cut = p.lastIndexOf('/');
        // For "gui/hollow_mask.png", dir is "gui" and name is "hollow_mask.png". A path with no
        // slash has an empty dir.
        String dir = cut < 0 ? "" : p.substring(0, cut);
        String name = p.substring(cut + 1);
        // Bindings run before the screen-art rule, so a binding can claim art that would otherwise
        // be excluded.
        for (Bound b : BOUND) {
            if (name.startsWith(b.prefix()) || dir.startsWith(b.prefix())) {
                return b.origin();
            }
        }

        // Screen-only art is never an origin surface, themed or not.
        if (name.contains("menu") || name.contains("triptych") || name.contains("panel")
                || name.contains("preview") || name.contains("book") || name.contains("shutters")
                || name.startsWith("cth4_")) {
            // Checked before every origin rule, so "vampire_menu.png" resolves to NONE.
            return NONE;
        }
        // Hollow's art.
        if (dir.startsWith("hollow") || name.startsWith("hollow") || name.startsWith("tarot_")
                || name.startsWith("pumpkin") || name.startsWith("neck_flame")
                || name.equals("head_jaw") || name.equals("decoy_stakes")
                || name.equals("armory_lantern") || name.equals("horselessheadsman")) {
            return HOLLOW;
        }
        // Vampire art: coffins, hearts and blood included.
        if (name.startsWith("vampire") || dir.contains("vampire")
                || name.equals("banish_coffin") || name.startsWith("heart_")
                || name.startsWith("blood_")) {
            // Hollow is tested first, so "hollow/vampire_x.png" stays Hollow.
            return VAMPIRE;
        }
        if (name.startsWith("hunter")) {
            return HUNTER;
        }
        if (name.startsWith("lich") || name.startsWith("wraith_")
                || name.startsWith("darkness_")) {
            return LICH;
        }
        // The whole dark umbrella paints as Eldritch, domain specials included.
        if (name.startsWith("cth_") || name.startsWith("cthulhu_shard_")
                || name.startsWith("nulljaw_maw") || name.startsWith("cthulhu_maw")
                || name.equals("tide_sigil") || name.startsWith("domain_")
                || name.startsWith("eclipse_sun")) {
            return ELDRITCH;
        }
        // Sculk and deep dark surfaces.
        if (name.startsWith("sculk") || name.startsWith("shrieker") || name.startsWith("catalyst")
                || name.startsWith("ancient-city") || name.startsWith("sonic") || name.startsWith("echo-")
                || name.startsWith("heartbeat") || name.startsWith("resonan") || name.startsWith("choir")
                || name.startsWith("deep-sanctuary")) {
            return SCULK;
        }
        if (name.startsWith("hex_")) {
            return HEX;
        }
        if (name.startsWith("wax_") || name.startsWith("candle")) {
            return CANDLE;
        }
        if (name.startsWith("bile") || name.startsWith("gluttony")) {
            return GLUTTONY;
        }
        if (name.startsWith("beel") || name.startsWith("honeycomb") || name.startsWith("azazel")) {
            return BEELZEBUB;
        }
        if (name.startsWith("glass_shulker") || name.startsWith("shulker")) {
            return SHULKER;
        }
        // Goblin, Hoarder, Reanimator and Icarus have no built-in rule. Their textures reach a
        // slot only through bind().
        return NONE;
    }
}
