package dev.prince.grimwake.lichmenu.client;

import com.mojang.blaze3d.systems.RenderSystem;
import dev.prince.grimwake.client.PackSafe;
import dev.prince.grimwake.lichmenu.LichMenu;
import dev.prince.grimwake.lichmenu.LichMenuLayout;
import dev.prince.grimwake.lichmenu.LichMenuPalette;
import dev.prince.grimwake.lichmenu.LichMenuText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1011;
import net.minecraft.class_1109;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_327;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4668;
import net.minecraft.class_5743;
import net.minecraft.class_703;
import net.minecraft.class_742;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_8150;
import net.minecraft.class_898;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side of the lich menu: it turns the server's tag into a cached layout and batches the
 * vertex drawing used to show it. Draws a grimoire from the "lm" item tag. Render state is static
 * and per frame, so draws must not overlap.
 */
public final class LichMenuClient implements ClientModInitializer {

    private static final Logger LOG = LoggerFactory.getLogger("LichMenu");

    /**
     * Set only for the duration of legacyBody's entity render; cleared in its finally block and
     * again at the end of every renderClear, so both are true only while the fallback body is
     * being drawn.
     */
    public static volatile boolean crossPose;
    public static volatile boolean hideArmor;
    private static final int FULL = 15_728_880;

    // ========================================================================
    // Asset locations under textures/lich_menu/.
    // ========================================================================

    private static class_2960 tex(String path) {
        // Every asset id shares this namespace and folder prefix; for example tex("page/dark.png")
        // becomes grimwake_reborn:textures/lich_menu/page/dark.png.
        return new class_2960("grimwake_reborn", "textures/lich_menu/" + path);
    }

    /** Soft round light; also used as a plain texture for flat shapes. */
    static final class_2960 GLOW = tex("glow.png");
    /**
     * Fixed textures bound through the Layers factories: RUNES and RUNES_GLOW feed runeArcs and
     * welcomeArcs, CHALK feeds chalkFlush, and GLASS_BODY and GLASS_LIGHT feed glass().
     */
    static final class_2960 RUNES = tex("runes.png");
    static final class_2960 SPLASH = tex("splash.png");
    static final class_2960 PAGE_DARK = tex("page/dark.png");
    static final class_2960 PAGE_LIGHT = tex("page/light.png");
    static final class_2960 PAGE_SILVER = tex("page/silver.png");
    static final class_2960 PAGE_RIM = tex("page/rim.png");
    static final class_2960 PAGE_CORE = tex("page/core.png");
    /**
     * Slab pages: WEL is drawn when the layout's slab is 1 and OSS when it is 2, each followed by
     * its rim through an addD layer tinted with palette colour 8.
     */
    static final class_2960 WEL = tex("slab/welcome.png");
    static final class_2960 WEL_RIM = tex("slab/welcome_rim.png");
    static final class_2960 OSS = tex("slab/ossuary.png");
    static final class_2960 OSS_RIM = tex("slab/ossuary_rim.png");
    /**
     * Drawn at a death-knight tab's corner in emblem only when DK_BADGE is set for that key.
     */
    static final class_2960 BADGE = tex("dk/arrow_badge.png");
    static final class_2960 CHALK = tex("chalk.png");
    static final class_2960 WHITE = tex("white.png");
    static final class_2960 GLASS_BODY = tex("glass/body.png");
    static final class_2960 GLASS_LIGHT = tex("glass/light.png");
    static final class_2960 RUNES_GLOW = tex("runes_glow.png");
    static final class_2960 PAGE_BLEED = tex("page/bleed.png");
    static final class_2960 PAGE_SILVER_GLOW = tex("page/silver_glow.png");
    static final class_2960 PANEL_RING_TEX = tex("sigil/panel_ring.png");

    /** Mode keys used to build the per-mode texture ids. */
    static final String[] MODE_KEY = LichMenuPalette.MODE_KEY;
    /**
     * The index order unholy, blood, frost is shared by DK_COL, DK_TIP_ICON, DK_IDS, PAGE_GLOW,
     * PAGE_REGION, DK_FALLBACK and DK, and by the dk index stored in the layout and in node item
     * tags.
     */
    static final String[] DK_KEY = { "unholy", "blood", "frost" };
    /** Colour per death-knight key (RGB). */
    static final int[] DK_COL = { 0x7CE840, 0xE8343A, 0x58C8FF };
    /**
     * Node backing discs in fanContent: GLASS_DISC is drawn through a soft layer in the tint
     * colour, GLASS_DISC_S through an additive layer as the slowly spinning sheen.
     */
    static final class_2960 GLASS_DISC = tex("glass/disc.png");
    static final class_2960 GLASS_DISC_S = tex("glass/disc_s.png");
    /**
     * -1 means no choice; values 0 to 2 pick a lettered blot variant, but only while the mode
     * index is 4 (see blotName).
     */
    public static volatile int splashOption = -1;
    public static long hudHeldFrames;

    /**
     * Example: splashOption 1 with modeI 4 gives "blot_b_blood"; any other combination gives
     * "blot_" plus the current mode key, which X() then resolves under x/.
     */
    static String blotName() {
        if (splashOption >= 0 && splashOption < 3 && modeI == 4) {
            return "blot_" + "abc".charAt(splashOption) + "_blood";
        }
        return "blot_" + MODE_KEY[modeI];
    }

    /**
     * Grows by one entry per distinct name and is never cleared; the name is lowercased only when
     * the path is built, so the key keeps the caller's spelling.
     */
    private static final Map<String, class_2960> XT = new HashMap<>();

    /** Texture under x/ for the given name, cached by name. */
    static class_2960 X(String name) {
        // Example: X("Board_H_blood") resolves to
        // grimwake_reborn:textures/lich_menu/x/board_h_blood.png; "board_H_blood" would be a
        // second map entry with the same id.
        return XT.computeIfAbsent(name, n -> tex("x/" + n.toLowerCase(Locale.ROOT) + ".png"));
    }

    /** Per-(theme,mode) texture key, "{H|I}_{mode}" */
    private static String pk = "H_blood";
    /**
     * Both pk and modeI are overwritten at the start of every renderClear, so these defaults only
     * matter for code that reads them before the first frame, such as blotName.
     */
    private static int modeI = 1;
    /**
     * Reference sizes in canvas units; the draw code uses the same figures inline, for example the
     * 332.24 x 397.76 page sprite in emblem and the 235.24 x 297.34 dark card face in card.
     */
    static final float XPAGE_W = 332.24F, XPAGE_H = 397.76F, XPAGE_DY = 15F;
    static final float XCARD_DARK_W = 235.24F, XCARD_DARK_H = 297.34F, XCARD_ARMOR_W = 228.34F, XCARD_ARMOR_H = 287.68F, XFAN_X0 = 40F, XFAN_Y0 = 0F, XFAN_X1 = 1240F, XFAN_Y1 = 600F, XSIG_TILE = 192F, XBLOT_X = 640F, XBLOT_Y = 392F, XBLOT_W = 640F, XBLOT_H = 420F;
    /**
     * Wall-clock milliseconds of the last frame in which the local player's own book was drawn;
     * written in renderClear.
     */
    static volatile long ownDrawAt;

    public static boolean holdPost() {
        return false;
    }

    /**
     * Filled once by the static block below: three entries per death-knight key or frame scheme,
     * and one icon and one panel id per named sigil in the two maps.
     */
    static final class_2960[] PAGE_GLOW = new class_2960[3];
    static final class_2960[] PAGE_REGION = new class_2960[3];
    static final class_2960[] DK_FALLBACK = new class_2960[3];
    static final class_2960[] FRAME_S = new class_2960[3];
    static final class_2960[] FRAME_O = new class_2960[3];
    static final class_2960[] FRAME_G = new class_2960[3];
    static final Map<String, class_2960> ICON = new HashMap<>();
    static final Map<String, class_2960> PANEL = new HashMap<>();

    static {
        // Index i follows DK_KEY, so PAGE_GLOW[1] is page/glow_blood.png and DK_FALLBACK[2] is
        // dk/fallback_frost.png.
        for (int i = 0; i < 3; i++) {
            PAGE_GLOW[i] = tex("page/glow_" + DK_KEY[i] + ".png");
            PAGE_REGION[i] = tex("page/region_" + DK_KEY[i] + ".png");
            DK_FALLBACK[i] = tex("dk/fallback_" + DK_KEY[i] + ".png");
        }
        // Frame schemes are indexed 0 red, 1 teal, 2 orange, the same indices frameOf returns.
        String[] sch = { "red", "teal", "orange" };
        for (int i = 0; i < 3; i++) {
            FRAME_S[i] = tex("sigil/frame_" + sch[i] + "_s.png");
            FRAME_O[i] = tex("sigil/frame_" + sch[i] + "_o.png");
            FRAME_G[i] = tex("sigil/frame_" + sch[i] + "_g.png");
        }
        // Eleven names; each gets an icon and a panel id with the same suffix, for example
        // sigil/icon_close.png and sigil/panel_close.png.
        for (String n : new String[] { "covenant", "grave_arts", "soul_anchor",
                "her_darkness", "living_armor", "pillage", "reliquary",
                "ossuary", "bookmarks", "divination", "close" }) {
            ICON.put(n, tex("sigil/icon_" + n + ".png"));
            PANEL.put(n, tex("sigil/panel_" + n + ".png"));
        }
    }

    /** Resolved icon per death-knight key, and whether the festering icon was the one picked. */
    static final class_2960[] DK = new class_2960[3];
    static final boolean[] DK_BADGE = new boolean[3];
    /**
     * Full resource ids in other namespaces; each is also the first and preferred candidate for
     * its key in DK_IDS.
     */
    static final String[] DK_TIP_ICON = { "prominent:textures/icon/talent_tree/magic_type/unholy.png", "prominent:textures/icon/talent_tree/magic_type/blood.png", "prominent:textures/icon/talent_tree/magic_type/frost.png" };

    /* Candidate icons per death-knight key, best match first. */
    private static final String[][] DK_IDS = {
        { DK_TIP_ICON[0], "death_knights:textures/mob_effect/unholy_power.png", "death_knights:textures/mob_effect/festering_struck.png" },
        { DK_TIP_ICON[1], "death_knights:textures/mob_effect/blood_power.png" },
        { DK_TIP_ICON[2], "spell_power:textures/mob_effect/frost.png" },
    };

    /**
     * Guards init() so a second call, from onInitializeClient or from direct use, registers
     * nothing twice.
     */
    private static boolean initialized;
    /**
     * draws counts every renderClear that got past its early returns, including frames that
     * failed; opens counts distinct menu openings seen by layout().
     */
    static long draws;
    static long opens;
    /**
     * Id of the hit under the reticle as of the last hover change; empty when nothing is hovered
     * or the index is out of range.
     */
    static String hoverId = "";
    /**
     * Starts at -2, a value hovered() never returns, so the first frame always records its hover
     * state.
     */
    static int lastHover = -2;
    /**
     * Holds the keys built in layout() from openAt and the owner's hash; cleared on disconnect,
     * otherwise it grows by one key per opening.
     */
    private static final Set<Long> SEEN_OPEN = new HashSet<>();
    /**
     * Keyed by tag object identity, not content, so an equal tag arriving as a new object is
     * parsed again; layout() clears it once it holds more than 8 entries, and reload and
     * disconnect clear it too.
     */
    private static final Map<class_2487, L> CACHE = new IdentityHashMap<>();
    // per-player layout history: the current layout and the one before the last page change
    private static final Map<UUID, L> CURRENT = new HashMap<>();
    /**
     * CURRENT holds each owner's newest layout; PREV holds the layout from before a page change
     * only while the turn is fading, since frameAll removes it once the turn progress reaches 1.
     */
    private static final Map<UUID, L> PREV = new HashMap<>();

    // current vertex target and its transform
    private static class_4588 buf;
    /**
     * buf is the vertex target chosen by use(); mat is the transform v() applies to each position
     * and points at FLAT in this class, whose copy is refreshed once per frame in renderClear.
     */
    private static Matrix4f mat;
    /**
     * Taken from the pose in renderClear and applied to the +Z normal of every vertex for the rest
     * of the frame.
     */
    private static Matrix3f nrm;
    // Current draw depth.
    private static float z;

    /**
     * The same constant UV that quad, quad4 and line give every vertex.
     */
    private static final float WU = 0.75F;
    private static final float WV = 0.25F;

    /**
     * True while the selected layer is in Layers.ADDITIVE, which makes v() premultiply colour by
     * alpha.
     */
    private static boolean adding;
    /**
     * Pending chalk segments, nine floats each; the initial 18432 floats hold 2048 segments before
     * chalkSeg doubles the array.
     */
    private static float[] CH = new float[18432];
    /**
     * Number of queued chalk segments; only chalkFlush resets it to 0.
     */
    private static int chN;
    /** Snapshot of the model-to-canvas transform for the current frame */
    private static final Matrix4f FLAT = new Matrix4f();
    /** Camera view (pitch + yaw), rebuilt per frame */
    private static final Matrix4f VIEW = new Matrix4f();
    /**
     * Scratch matrix and vectors shared by hovered() and cameraOnPlusZ; both overwrite P and Q, so
     * their values are only meaningful inside one call.
     */
    private static final Matrix4f INV = new Matrix4f();
    private static final Vector4f P = new Vector4f();
    private static final Vector4f Q = new Vector4f();

    /* Depth levels of the menu layers, back to front. */
    static final float Z0 = 0.5F;
    static final float Z_FAN = 0.51F;
    static final float Z_EDGE = 0.52F;
    static final float Z_NODE = 0.53F;
    static final float Z_PAGE = 0.55F;
    static final float Z_CARD = 0.58F;
    static final float Z_SIGIL = 0.64F;
    static final float Z_CHIP = 0.67F;
    static final float Z_BACK = 0.69F;
    static final float Z_TEXT = 0.71F;
    static final float Z_ICON = 0.75F;

    /**
     * Time in ticks, rebuilt each frame in renderClear; every timestamp ending in At in a layout
     * is compared against it, so a difference of 20 is one second (sec = t / 20).
     */
    private static float t;
    // seconds, advanced once per frame
    private static float sec;
    /**
     * Palette of the current layout. As used in this class: 0 main accent, 1 ink accent, 2 to 4
     * text colours, 5 dark fill, 6 chalk, 7 haze, 8 fire, 9 card aura, and 10 a signature colour
     * read only when the array is longer than 10.
     */
    private static int[] pal;
    /**
     * True when the layout's theme is 1; most colour and alpha choices branch on it.
     */
    private static boolean ink;
    /** Last view scale sent to the server */
    private static float sentView = 1.0F;
    /**
     * sentView, sentAt and sentOpen throttle view(); all three reset whenever a new openAt is
     * seen.
     */
    private static long sentAt = -1000L;
    private static long sentOpen = Long.MIN_VALUE;
    /**
     * Wall-clock milliseconds of the last hover sound.
     */
    private static long lastSound;
    /** Page pose used for the edge particles: x, y, width, height, tilt */
    static float[] PAGE_POSE;
    /** Page/wash frames drawn, read by the test probes. */
    static long washDraws;
    static long pageDraws;
    /** Particles spawned, read by the test probes. */
    static long particleCount;
    static long blotDraws;
    static long nodePanelDraws;
    public static long postHeldFrames;
    /**
     * Makes the particle failure log appear only once, not once per frame.
     */
    private static boolean particleWarned;
    /** Canvas point for a one-shot spark burst */
    static float[] SPARK_AT;
    /**
     * System.nanoTime of the previous particles() call; 0 until the first call, which therefore
     * only records the time.
     */
    private static long lastPartNs;
    /** Fractional emit accumulators, one per emitter */
    private static final float[] ACC = new float[8];
    /**
     * Fixed seed, so the random sequence repeats each run; particles and mote picks draw from the
     * same generator.
     */
    private static final Random PR = new Random(13L);
    /** Reused inverse view */
    private static final Matrix4f VINV = new Matrix4f();
    /**
     * Scratch vector reused by toWorld.
     */
    private static final Vector4f PW = new Vector4f();
    /** Card-fan frames drawn, read by the test probes. */
    static long fanDraws;
    static long glassDraws;
    static long motifDraws;
    static int motifLast = -1;
    static long moteCount;
    // per-node label offsets {dx, dy}
    private static final List<float[]> LABELS = new ArrayList<>();
    /**
     * Rotation and alpha of the fan pass whose offsets are in LABELS; texts() draws node labels
     * with LABEL_ALPHA.
     */
    private static float LABEL_SPIN;
    private static float LABEL_ALPHA;
    // The layout LABELS belong to; labels are only drawn for that layout.
    private static L LABEL_L;
    /**
     * Once set by legacyBody, body() returns at once for the rest of the process; nothing resets
     * it.
     */
    private static boolean bodyFailed;
    static long swordDraws;
    /**
     * Last sword drawn by body(), as its registry id with "+HerDarkness" appended when the stack's
     * tag has that flag set.
     */
    static String swordForTests = "";
    // how far the armor card has swung to the front (0 dark card in front, 1 armor card in front)
    private static float swap = 0.0F;
    /**
     * -1 means no previous sample, so the first cards() frame advances swap by zero.
     */
    private static float swapT = -1.0F;
    // smoothed hover intensity per card: [0] dark card, [1] armor card
    private static final float[] HOVK = new float[2];
    // {title, title xy, angle, scale, subtitle, subtitle xy, z, extra, extra xy}
    private static final List<Object[]> CARD_WORDS = new ArrayList<>();
    // registry id of the chest item last shown on the armor card
    static String cardChest = "";
    // horizontal squash applied to the rune arcs
    private static float tiltK = 1.0F;
    static long panelDraws;
    // eased hover amount per sigil
    private static final float[] SIG_HOV = new float[16];
    // last drawn position and colour per sigil: x, y, colour
    static final float[][] SIG_POS = new float[16][3];
    // hovered sigil name with its label position: name, x, y
    private static Object[] HOVER_NAME;
    // extra labels: label, x, y
    private static final List<Object[]> EXTRA_WORDS = new ArrayList<>();
    /**
     * Stack counts queued by ossuary as {count, x, y}; texts() draws them right-aligned and clears
     * the list.
     */
    private static final List<Object[]> COUNTS = new ArrayList<>();
    /**
     * Name of the hovered ossuary slot, set on every ossuary frame (null when no slot is hovered)
     * and cleared after texts() draws it.
     */
    private static String OSS_HOVER;
    // last reticle point on the panel plane
    private static float HOVER_X;
    /**
     * HOVER_X and HOVER_Y are written by hovered() only once a ray crossing has been accepted, so
     * they keep an earlier frame's point when there is no target.
     */
    private static float HOVER_Y;
    /**
     * The same y at which texts() draws the status message.
     */
    static final float MSG_Y = 604.0F;
    static long msgDraws;

    @Override
    public void onInitializeClient() {
        // Delegates to init(), which can also be called directly because it ignores repeat calls.
        init();
    }

    /**
     * The world-render capture hook is registered even when the item is missing, but the item
     * renderer, the disconnect hook and the reload listener are only added when LichMenu.item()
     * returns an item.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        // Set before anything can fail, so a missing item still counts as initialized and later
        // calls return at once.
        initialized = true;
        // Registered before the item check, so this hook exists even when the menu will never be
        // drawn.
        WorldRenderEvents.LAST.register(c -> LichMenuOverlay.captureWorldDepth());
        class_1792 item = LichMenu.item();
        if (item == null) {
            LOG.warn("The Lich grimoire item is not registered; the menu will not be drawn");
            return;
        }
        // Every draw of the item goes to render(), which only hands the call on to the overlay
        // queue.
        BuiltinItemRendererRegistry.INSTANCE.register(item, LichMenuClient::render);
        // On leaving a server, decoded states, the current and previous-state maps, geometry and
        // the seen-open set are dropped so nothing carries into the next session.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            CACHE.clear();
            CURRENT.clear();
            PREV.clear();
            LichMenuGeo.reset();
            SEEN_OPEN.clear();
        });
        // On the reload registered here, icons are resolved again against the new resources and
        // cached layouts and geometry are dropped; unlike disconnect, CURRENT, PREV and SEEN_OPEN
        // are kept.
        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return new class_2960("grimwake_reborn", "lich_menu_assets");
            }

            @Override
            public void method_14491(class_3300 manager) {
                // resolveDk runs first so DK and DK_BADGE are current before any layout is parsed
                // again.
                LichMenuClient.resolveDk(manager);
                LichMenuClient.CACHE.clear();
                LichMenuGeo.reset();
            }
        });
    }

    /** Picks the first candidate icon the resource manager has, else the bundled fallback. */
    static void resolveDk(class_3300 manager) {
        // Each key starts from its bundled fallback with no badge, and the first candidate found
        // in the resource manager replaces it. Example: if only the second unholy candidate
        // exists, DK[0] becomes that id and DK_BADGE[0] stays false; the badge is set only when
        // the chosen id ends in festering_struck.png.
        for (int i = 0; i < 3; i++) {
            DK[i] = DK_FALLBACK[i];
            DK_BADGE[i] = false;
            for (String s : DK_IDS[i]) {
                // Parses a full "namespace:path" string, so the candidates keep their own
                // namespaces.
                class_2960 id = new class_2960(s);
                if (manager.method_14486(id).isPresent()) {
                    DK[i] = id;
                    DK_BADGE[i] = s.endsWith("festering_struck.png");
                    break;
                }
            }
        }
    }

    /**
     * Reports "none" for an index outside 0 to 2 or for a slot still null because no reload has
     * resolved it yet.
     */
    public static String dkIconForTests(int k) {
        return k >= 0 && k <= 2 && DK[k] != null ? DK[k].toString() : "none";
    }

    /**
     * Factory for the menu's render layers. Each method caches one layer per texture id, so
     * repeated use() calls with the same texture get the same layer object, and that identity is
     * what the ADDITIVE lookups depend on.
     */
    static final class Layers extends class_1921 {
        private Layers() {
            super("lich_menu_factory", class_290.field_1580, class_293.class_5596.field_27382, 256, false, false,
                    () -> {}, () -> {});
        }

        /**
         * One cache per layer kind; none is ever cleared, so a layer lives for the rest of the
         * session.
         */
        private static final Map<class_2960, class_1921> TEX = new HashMap<>();
        private static final Map<class_2960, class_1921> ADD = new HashMap<>();
        private static final Map<class_2960, class_1921> ADDD = new HashMap<>();
        private static final Map<class_2960, class_1921> SOFT = new HashMap<>();
        private static final Map<class_2960, class_1921> FIG = new HashMap<>();
        /**
         * Identity set of every layer built by add() and addD(); use() checks membership to switch
         * v() into premultiplied colour.
         */
        static final Set<class_1921> ADDITIVE = Collections.newSetFromMap(new IdentityHashMap<>());
        /* Additive colour, destination alpha kept. */
        static final class_4668.class_4685 LIGHT_ALPHA = new class_4668.class_4685("lich_menu_light_alpha", () -> {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(1, 1, 0, 1);
        }, () -> {
            RenderSystem.disableBlend();
            // Teardown restores the default blend function, so the next layer starts from the
            // defaults whatever this one set.
            RenderSystem.defaultBlendFunc();
        });

        /**
         * soft and add pass field_21350 to method_23616, while tex, addD and figure pass
         * field_21349; tex and addD also add method_23611(field_21385) and share shader
         * field_38344. Every kind installs NO_FOG and uses the same vertex format and draw mode
         * with an 8192 buffer.
         */
        static class_1921 soft(class_2960 t) {
            return SOFT.computeIfAbsent(t,
                    x -> class_1921.method_24049("lich_menu_soft", class_290.field_1580,
                    class_293.class_5596.field_27382, 8192, false, false,
                    class_1921.class_4688.method_23598().method_34578(field_29409)
                    .method_34577(new class_4668.class_4683(x, true, false)).method_23615(field_21370)
                    .method_23603(field_21345).method_23616(field_21350).method_23614(NO_FOG).method_23617(false)));
        }

        /**
         * Same phases as soft except that the texture phase's first flag is false, method_23616
         * gets field_21349, and the second boolean of method_24049 is true.
         */
        static class_1921 figure(class_2960 t) {
            return FIG.computeIfAbsent(t,
                    x -> class_1921.method_24049("lich_menu_figure", class_290.field_1580,
                    class_293.class_5596.field_27382, 8192, false, true,
                    class_1921.class_4688.method_23598().method_34578(field_29409)
                    .method_34577(new class_4668.class_4683(x, false, false)).method_23615(field_21370)
                    .method_23603(field_21345).method_23616(field_21349).method_23614(NO_FOG).method_23617(false)));
        }

        static boolean isTexturePhase(Class<?> c) {
            return class_4668.class_5939.class.isAssignableFrom(c);
        }

        static Class<?> texturePhaseClass() {
            return class_4668.class_5939.class;
        }

        static Class<?> phasesClass() {
            return class_1921.class_4688.class;
        }

        /* Fog start saved while NO_FOG is active. */
        static final float[] FOG = {0.0F};
        /**
         * Pushing the fog start to Float.MAX_VALUE keeps fog off the menu, and the saved value is
         * put back on teardown; FOG holds a single saved start, so setup and teardown must
         * alternate.
         */
        static final class_4668.class_4684 NO_FOG = new class_4668.class_4684("lich_menu_no_fog", () -> {
            Layers.FOG[0] = RenderSystem.getShaderFogStart();
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        }, () -> RenderSystem.setShaderFogStart(Layers.FOG[0]));

        static class_1921 tex(class_2960 t) {
            return TEX.computeIfAbsent(t,
                    x -> class_1921.method_24049("lich_menu_tex", class_290.field_1580,
                    class_293.class_5596.field_27382, 8192, false, false,
                    class_1921.class_4688.method_23598().method_34578(field_38344)
                    .method_34577(new class_4668.class_4683(x, true, false)).method_23615(field_21370)
                    .method_23603(field_21345).method_23616(field_21349).method_23611(field_21385).method_23614(NO_FOG)
                    .method_23617(false)));
        }

        static class_1921 depth(class_2960 t) {
            return tex(t);
        }

        /**
         * The layer is added to ADDITIVE inside the factory, so only layers built here and in addD
         * get premultiplied colour in v().
         */
        static class_1921 add(class_2960 t) {
            return ADD.computeIfAbsent(t, x -> {
                class_1921.class_4687 r = class_1921.method_24049("lich_menu_add", class_290.field_1580,
                        class_293.class_5596.field_27382, 8192, false, false,
                        class_1921.class_4688.method_23598().method_34578(field_29414)
                        .method_34577(new class_4668.class_4683(x, true, false)).method_23615(LIGHT_ALPHA)
                        .method_23603(field_21345).method_23616(field_21350).method_23614(NO_FOG).method_23617(false));
                ADDITIVE.add(r);
                return r;
            });
        }

        static class_1921 addD(class_2960 t) {
            return ADDD.computeIfAbsent(t, x -> {
                class_1921.class_4687 r = class_1921.method_24049("lich_menu_addd", class_290.field_1580,
                        class_293.class_5596.field_27382, 8192, false, false,
                        class_1921.class_4688.method_23598().method_34578(field_38344)
                        .method_34577(new class_4668.class_4683(x, true, false)).method_23615(LIGHT_ALPHA)
                        .method_23603(field_21345).method_23616(field_21349).method_23611(field_21385)
                        .method_23614(NO_FOG).method_23617(false));
                ADDITIVE.add(r);
                return r;
            });
        }
    }

    /**
     * One fan node as decoded by parse. As used in this class: x, y, r are its centre and radius;
     * t and u are title and subtitle placed at tx, ty with scales ts and us; al is alignment (0
     * centred, 1 from the left edge, otherwise to the right edge); s picks ring style and colour;
     * k 3 skips badges and drips and k 0 gets larger badges and icons; h is compared with the
     * hover index; pip fills the pips; i is the icon stack; tick adds a check badge; ho hides the
     * label unless hovered.
     */
    static final class Node {
        float x, y, r, tx, ty, ts, us;
        int k, s, al, pip, h;
        class_1799 i;
        String t, u;
        boolean tick, big, ho;
    }

    /**
     * Polyline of x, y pairs in canvas units, decoded from quarter units; lit picks the stronger
     * stroke, and knot puts a ring on the second point and widens the gap after it.
     */
    static final class Edge {
        float[] p;
        boolean lit, knot;
    }

    /**
     * One printed line: t drawn at (x, y) with scale s; c is a colour role passed to role(), a the
     * alignment (0 centred, 1 starting at x, otherwise ending at x), and bk adds a dark backing
     * plate.
     */
    static final class Txt {
        String t;
        float x, y, s;
        int c, a;
        boolean bk;
    }

    // chip button geometry and state
    static final class Chip {
        /**
         * Box from (x0, y0) to (x1, y1) with label t at text scale k; s 1 is drawn filled and
         * highlighted, s 2 dimmed; h is compared with the hover index.
         */
        float x0, y0, x1, y1, k;
        String t;
        int s, h;
    }

    /**
     * Hit box tested by hovered(): k 0 is a circle centred on (a, b) with radius c, k 1 an axis
     * box from (a, b) to (c, d), and any other k a c by d box centred on (a, b) and rotated by rot
     * degrees. id names the target, sg links the box to a sigil index, and boxes with on false are
     * skipped.
     */
    static final class Hit {
        String id;
        int k, sg;
        float a, b, c, d, rot;
        boolean on;
    }

    /** Decoded menu state, cached per tag. */
    static final class L {
        /**
         * The tag this layout was parsed from, the same object CACHE uses as its key.
         */
        class_2487 key;
        /**
         * Fields ending in At are tick stamps compared with t; most draw steps treat a stamp of 0
         * or below as no event, while a negative pageAt counts as a finished page turn.
         */
        int page, prevPage, burst, modeTo, buyNode, activeSigil, mode, mi, theme, look;
        int lives, wins, points, integ, slab, ench, enchMax, dk, dkTo, msgRgb;
        String msg;
        long openAt, pageAt, burstAt, modeAt, themeAt, lookAt, buyAt, walkAt, dkAt, msgAt;
        boolean armorOff, started, emblem, cards, sigils, body, fan, legend, dkOn;
        float fanDim;
        int[] pal;
        Node[] nodes;
        Edge[] edges;
        Txt[] texts;
        Chip[] chips;
        Hit[] hits;
        class_2499 extra;
        class_1799[] cap, armor, slotItem;
        int[] slotN;
        String[] slotName;
        class_1799 dark;
        String darkLine, armorLine;
        UUID owner;
    }

    /**
     * A null or empty compound gives the empty stack, and a compound that throws while decoding
     * also gives the empty stack instead of aborting the whole parse.
     */
    static class_1799 item(class_2487 tag) {
        try {
            return tag == null || tag.method_33133()
                    ? class_1799.field_8037
                    : class_1799.method_7915(tag);
        } catch (final RuntimeException e) {
            return class_1799.field_8037;
        }
    }

    /**
     * Copies every field out of the tag at once, so drawing never reads the tag again. Missing
     * keys come back as the tag getters' defaults (zero, false, empty string, empty array or
     * list), except dkTo, which becomes -1, and fanDim, which becomes 1.
     */
    static L parse(class_2487 tag) {
        L lay = new L();
        lay.key = tag;
        lay.page = tag.method_10550("page");
        lay.prevPage = tag.method_10550("prevPage");
        lay.burst = tag.method_10550("burst");
        lay.modeTo = tag.method_10550("modeTo");
        lay.buyNode = tag.method_10550("buyNode");
        lay.activeSigil = tag.method_10550("activeSigil");
        lay.mode = tag.method_10550("mode");
        lay.mi = tag.method_10550("mi");
        lay.theme = tag.method_10550("theme");
        lay.look = tag.method_10550("look");
        lay.lives = tag.method_10550("lives");
        lay.wins = tag.method_10550("wins");
        lay.points = tag.method_10550("points");
        lay.integ = tag.method_10550("integ");
        lay.slab = tag.method_10550("slab");
        lay.ench = tag.method_10550("ench");
        lay.enchMax = tag.method_10550("enchMax");
        lay.dk = tag.method_10550("dk");
        lay.dkOn = tag.method_10577("dkOn");
        lay.dkAt = tag.method_10537("dkAt");
        // -1 rather than 0, so a missing target never matches tab 0 in emblem's equip sweep.
        lay.dkTo = tag.method_10545("dkTo") ? tag.method_10550("dkTo") : -1;
        lay.msg = tag.method_10558("msg");
        lay.msgAt = tag.method_10537("msgAt");
        lay.msgRgb = tag.method_10550("msgRgb");
        lay.openAt = tag.method_10537("openAt");
        lay.pageAt = tag.method_10537("pageAt");
        lay.burstAt = tag.method_10537("burstAt");
        lay.modeAt = tag.method_10537("modeAt");
        lay.themeAt = tag.method_10537("themeAt");
        lay.lookAt = tag.method_10537("lookAt");
        lay.buyAt = tag.method_10537("buyAt");
        lay.walkAt = tag.method_10537("walkAt");
        lay.armorOff = tag.method_10577("armorOff");
        lay.started = tag.method_10577("started");
        lay.emblem = tag.method_10577("emblem");
        lay.cards = tag.method_10577("cards");
        lay.sigils = tag.method_10577("sigils");
        lay.body = tag.method_10577("body");
        lay.fan = tag.method_10577("fan");
        lay.legend = tag.method_10577("legend");
        // An absent fanDim means fully lit; a stored 0 dims the fan and its content down to
        // nothing.
        lay.fanDim = tag.method_10545("fanDim") ? tag.method_10583("fanDim") : 1f;
        lay.pal = tag.method_10561("pal");
        // A missing or short palette (under 12 entries) is replaced by LichMenuPalette.of for the
        // layout's mode index and theme.
        if (lay.pal.length < 12) lay.pal = LichMenuPalette.of(lay.mi, lay.theme);
        // owner stays null without a stored UUID; such layouts skip the history maps and are never
        // the viewer's own, so view reports, particles and the body are skipped for them.
        if (tag.method_25928("owner")) lay.owner = tag.method_25926("owner");
        // Every list is read with element type 10 (compounds); a list stored with another element
        // type reads as empty, giving zero nodes, edges and so on.
        class_2499 nl = tag.method_10554("nodes", 10);
        lay.nodes = new Node[nl.size()];
        for (int i = 0; i < nl.size(); i++) {
            class_2487 c = nl.method_10602(i);
            Node o = new Node();
            o.x = c.method_10583("x");
            o.y = c.method_10583("y");
            o.r = c.method_10583("r");
            o.k = c.method_10550("k");
            o.s = c.method_10550("s");
            o.i = item(c.method_10562("i"));
            o.t = c.method_10558("t");
            o.u = c.method_10558("u");
            o.tx = c.method_10583("tx");
            o.ty = c.method_10583("ty");
            o.ts = c.method_10583("ts");
            o.us = c.method_10583("us");
            o.al = c.method_10550("al");
            o.pip = c.method_10550("pip");
            o.h = c.method_10550("h");
            o.tick = c.method_10577("tick");
            o.big = c.method_10577("big");
            o.ho = c.method_10577("ho");
            lay.nodes[i] = o;
        }
        class_2499 el = tag.method_10554("edges", 10);
        lay.edges = new Edge[el.size()];
        for (int i = 0; i < el.size(); i++) {
            class_2487 c = el.method_10602(i);
            Edge e = new Edge();
            int[] q = c.method_10561("p");
            e.p = new float[q.length];
            // Points arrive as ints in quarter units, so a stored 2562 becomes 640.5.
            for (int j = 0; j < q.length; j++) e.p[j] = q[j] / 4f;
            // Only an s of exactly 1 marks the edge as lit.
            e.lit = c.method_10550("s") == 1;
            e.knot = c.method_10577("knot");
            lay.edges[i] = e;
        }
        class_2499 xl = tag.method_10554("texts", 10);
        lay.texts = new Txt[xl.size()];
        for (int i = 0; i < xl.size(); i++) {
            class_2487 c = xl.method_10602(i);
            Txt t = new Txt();
            t.t = c.method_10558("t");
            t.x = c.method_10583("x");
            t.y = c.method_10583("y");
            t.s = c.method_10583("s");
            t.c = c.method_10550("c");
            t.a = c.method_10550("a");
            t.bk = c.method_10577("bk");
            lay.texts[i] = t;
        }
        class_2499 ph = tag.method_10554("chips", 10);
        lay.chips = new Chip[ph.size()];
        for (int i = 0; i < ph.size(); i++) {
            class_2487 c = ph.method_10602(i);
            Chip h = new Chip();
            h.x0 = c.method_10583("x0");
            h.y0 = c.method_10583("y0");
            h.x1 = c.method_10583("x1");
            h.y1 = c.method_10583("y1");
            h.t = c.method_10558("t");
            h.s = c.method_10550("s");
            h.h = c.method_10550("h");
            h.k = c.method_10583("k");
            lay.chips[i] = h;
        }
        class_2499 hl = tag.method_10554("hits", 10);
        lay.hits = new Hit[hl.size()];
        for (int i = 0; i < hl.size(); i++) {
            class_2487 c = hl.method_10602(i);
            Hit h = new Hit();
            h.id = c.method_10558("id");
            h.k = c.method_10550("k");
            h.a = c.method_10583("a");
            h.b = c.method_10583("b");
            h.c = c.method_10583("c");
            h.d = c.method_10583("d");
            h.rot = c.method_10583("rot");
            h.sg = c.method_10550("sg");
            h.on = c.method_10577("on");
            lay.hits[i] = h;
        }
        // Kept as raw compounds; extras() reads their type and fields on each frame.
        lay.extra = tag.method_10554("extra", 10);
        // capItems fill the mode bar icons, and cap[1] is the fallback source for the armor card's
        // chest item.
        class_2499 cap = tag.method_10554("capItems", 10);
        lay.cap = new class_1799[cap.size()];
        for (int i = 0; i < cap.size(); i++) lay.cap[i] = item(cap.method_10602(i));
        // armor[1] is the first choice for the armor card's chest item (see chestOf).
        class_2499 ar = tag.method_10554("armor", 10);
        lay.armor = new class_1799[ar.size()];
        for (int i = 0; i < ar.size(); i++) lay.armor[i] = item(ar.method_10602(i));
        lay.dark = item(tag.method_10562("dark"));
        lay.darkLine = tag.method_10558("darkLine");
        lay.armorLine = tag.method_10558("armorLine");
        // Three parallel arrays, one index per ossuary slot: the stack, its count n and its name
        // t.
        class_2499 sl = tag.method_10554("slots", 10);
        lay.slotItem = new class_1799[sl.size()];
        lay.slotN = new int[sl.size()];
        lay.slotName = new String[sl.size()];
        for (int i = 0; i < sl.size(); i++) {
            class_2487 c = sl.method_10602(i);
            lay.slotItem[i] = item(c.method_10562("i"));
            lay.slotN[i] = c.method_10550("n");
            lay.slotName[i] = c.method_10558("t");
        }
        return lay;
    }

    /**
     * Returns the cached layout for this exact tag object, else parses and caches it. Owner
     * history and the open count are only touched on a cache miss, so a tag object drawn every
     * frame is handled once.
     */
    static L layout(class_2487 held) {
        L lay = CACHE.get(held);
        if (lay != null) return lay;
        // Clearing everything once more than 8 layouts are held bounds memory; any tag drawn again
        // afterwards is simply parsed anew.
        if (CACHE.size() > 8) CACHE.clear();
        lay = parse(held);
        CACHE.put(held, lay);
        if (lay.owner != null) {
            L cur = CURRENT.get(lay.owner);
            // A new layout with a different pageAt means the page changed, so the outgoing layout
            // moves to PREV for frameAll's 15-tick crossfade; a new tag object on the same page
            // leaves PREV alone.
            if (cur != null && cur.pageAt != lay.pageAt) PREV.put(lay.owner, cur);
            CURRENT.put(lay.owner, lay);
        }
        // count each menu open once: the key (openAt, owner) is constant for the menu's life but changes when the menu reopens
        if (SEEN_OPEN.add(lay.openAt * 31L + (lay.owner == null ? 0 : lay.owner.hashCode()))) opens++;
        return lay;
    }

    /**
     * Selects the buffer for layer l; every later v() call writes into it until the next use().
     * Each switch also nudges z up by 0.0015, so layers drawn without an explicit z still land in
     * front of the previous one; many callers set z outright right after.
     */
    private static void use(class_4597 a, class_1921 l) {
        buf = a.getBuffer(l);
        z += 0.0015f;
        adding = Layers.ADDITIVE.contains(l);
    }

    /**
     * Writes one vertex: position through mat at depth z, colour, UV, the fixed overlay and light
     * values, and a +Z normal through nrm. Alpha is clamped to 0..1 first. Example in an additive
     * layer: rgb 0xFF8000 at a 0.5 writes colour (127, 64, 0) with alpha 127, so the light fades
     * with alpha rather than only through blending.
     */
    private static void v(float x, float y, int rgb, float a, float u, float v) {
        a = Math.max(0f, Math.min(1f, a));
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255, al = Math.max(0, Math.min(255, (int) (a * 255)));
        if (adding) {
            buf.method_22918(mat, x, y, z).method_1336((int) (r * a), (int) (g * a), (int) (b * a), al)
                    .method_22913(u, v).method_22922(class_4608.field_21444).method_22916(0xF000F0)
                    .method_23763(nrm, 0f, 0f, 1f).method_1344();
        } else {
            buf.method_22918(mat, x, y, z).method_1336(r, g, b, al).method_22913(u, v).method_22922(class_4608.field_21444)
                    .method_22916(0xF000F0).method_23763(nrm, 0f, 0f, 1f).method_1344();
        }
    }

    /**
     * Axis-aligned rectangle with every vertex at UV (0.75, 0.25), so the whole shape takes one
     * texel of the bound texture and its colour comes from rgb.
     */
    private static void quad(float x0, float y0, float x1, float y1, int rgb, float a) {
        v(x0, y0, rgb, a, 0.75f, 0.25f);
        v(x0, y1, rgb, a, 0.75f, 0.25f);
        v(x1, y1, rgb, a, 0.75f, 0.25f);
        v(x1, y0, rgb, a, 0.75f, 0.25f);
    }

    /**
     * Four arbitrary corners in winding order; callers pass the same point twice to make a
     * triangle, as disc and fanTex do.
     */
    private static void quad4(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int rgb, float a) {
        v(ax, ay, rgb, a, 0.75f, 0.25f);
        v(bx, by, rgb, a, 0.75f, 0.25f);
        v(cx, cy, rgb, a, 0.75f, 0.25f);
        v(dx, dy, rgb, a, 0.75f, 0.25f);
    }

    /**
     * Thick segment as a quad: the corners are offset by half the width along the unit normal.
     * Example: (0, 0) to (10, 0) with w 2 gives corners (0, 1), (10, 1), (10, -1), (0, -1).
     * Segments shorter than 0.001 draw nothing.
     */
    private static void line(float x0, float y0, float x1, float y1, float w, int rgb, float a) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.hypot(dx, dy);
        if (len < 1e-3f) return;
        float px = -dy / len * w / 2f, py = dx / len * w / 2f;
        quad4(x0 + px, y0 + py, x1 + px, y1 + py, x1 - px, y1 - py, x0 - px, y0 - py, rgb, a);
    }

    /**
     * At most one step per 4 degrees of span, and about one per 3 units of arc length with a floor
     * of 6, never fewer than 2. Example: r 100 over 360 degrees gives min(90, 209) = 90 steps; r
     * 3.2 over 360 gives 6.
     */
    private static int arcSteps(float r, float a0, float a1) {
        float span = Math.abs(a1 - a0);
        return Math.max(2, (int) Math.min(span / 4f, Math.max(6, r * Math.toRadians(span) / 3)));
    }

    /**
     * Angles are degrees measured clockwise from straight up on the y-down canvas: 0 is (cx, cy -
     * r) and 90 is (cx + r, cy). Each step is its own line quad, so joints are not mitred.
     */
    private static void arc(float cx, float cy, float r, float a0, float a1, float w, int rgb, float a) {
        int steps = arcSteps(r, a0, a1);
        for (int i = 0; i < steps; i++) {
            double t0 = Math.toRadians(a0 + (a1 - a0) * i / steps), t1 = Math.toRadians(a0 + (a1 - a0) * (i + 1) / steps);
            float x0 = cx + r * (float) Math.sin(t0), y0 = cy - r * (float) Math.cos(t0);
            float x1 = cx + r * (float) Math.sin(t1), y1 = cy - r * (float) Math.cos(t1);
            line(x0, y0, x1, y1, w, rgb, a);
        }
    }

    /**
     * n arcs spaced 360 / n degrees apart, each covering the fraction fill of its slot, starting
     * at rot. Example: n 12, fill 0.5, rot 0 gives 15-degree dashes starting at 0, 30, 60 and so
     * on.
     */
    private static void dashed(float cx, float cy, float r, int n, float fill, float rot, float w, int rgb, float a) {
        float step = 360f / n;
        for (int i = 0; i < n; i++) arc(cx, cy, r, rot + i * step, rot + i * step + step * fill, w, rgb, a);
    }

    /**
     * Filled circle as a fan of triangles, each quad4 repeating the centre as its last corner; at
     * least 12 wedges, more for large radii (r 56 gives 67).
     */
    private static void disc(float cx, float cy, float r, int rgb, float a) {
        int steps = Math.max(12, (int) (r * 1.2f));
        for (int i = 0; i < steps; i++) {
            double t0 = 2 * Math.PI * i / steps, t1 = 2 * Math.PI * (i + 1) / steps;
            quad4(cx, cy, cx + r * (float) Math.sin(t0), cy - r * (float) Math.cos(t0),
                    cx + r * (float) Math.sin(t1), cy - r * (float) Math.cos(t1), cx, cy, rgb, a);
        }
    }

    // a textured quad centred on (cx, cy), optionally rotated
    private static void sprite(float cx, float cy, float w, float h, float rot, int rgb, float a, float u0, float v0, float u1, float v1) {
        // Corners are the half extents rotated by rot degrees about the centre. UV (u0, v0) goes
        // to the corner that is top-left before rotation and (u1, v1) to bottom-right, written
        // top-left, bottom-left, bottom-right, top-right.
        double rr = Math.toRadians(rot);
        float co = (float) Math.cos(rr), si = (float) Math.sin(rr), hw = w / 2, hh = h / 2;
        float ax = cx + (-hw * co - (-hh) * si), ay = cy + (-hw * si + (-hh) * co);
        float bx = cx + (-hw * co - hh * si), by = cy + (-hw * si + hh * co);
        float qx = cx + (hw * co - hh * si), qy = cy + (hw * si + hh * co);
        float dx = cx + (hw * co - (-hh) * si), dy = cy + (hw * si + (-hh) * co);
        v(ax, ay, rgb, a, u0, v0);
        v(bx, by, rgb, a, u0, v1);
        v(qx, qy, rgb, a, u1, v1);
        v(dx, dy, rgb, a, u1, v0);
    }

    /**
     * Maps the whole texture onto the sprite.
     */
    private static void sprite(float cx, float cy, float w, float h, float rot, int rgb, float a) {
        sprite(cx, cy, w, h, rot, rgb, a, 0f, 0f, 1f, 1f);
    }

    // queues one chalk segment as nine packed floats; colours are stored as raw int bits
    private static void chalkSeg(float x0, float y0, float x1, float y1, float w, int rgb, float a, int glow, float ga) {
        // Segments that would be invisible in both passes (alpha and glow alpha both at most
        // 0.004) are dropped when queued.
        if (a <= 0.004f && ga <= 0.004f) return;
        // Doubles the capacity whenever the next nine floats would not fit, so queueing never
        // overflows; the array never shrinks.
        if ((chN + 1) * 9 > CH.length) CH = Arrays.copyOf(CH, CH.length * 2);
        int o = chN * 9;
        CH[o] = x0;
        CH[o + 1] = y0;
        CH[o + 2] = x1;
        CH[o + 3] = y1;
        CH[o + 4] = w;
        // Colour ints are stored bit for bit and read back with floatToRawIntBits in chalkFlush.
        CH[o + 5] = Float.intBitsToFloat(rgb);
        CH[o + 6] = a;
        CH[o + 7] = Float.intBitsToFloat(glow);
        CH[o + 8] = ga;
        chN++;
    }

    /**
     * Queues the same steps arc() would draw, but as chalk segments, so nothing appears until the
     * next chalkFlush.
     */
    private static void chalkArc(float cx, float cy, float r, float a0, float a1, float w, int rgb, float a, int glow, float ga) {
        int steps = arcSteps(r, a0, a1);
        for (int i = 0; i < steps; i++) {
            double t0 = Math.toRadians(a0 + (a1 - a0) * i / steps), t1 = Math.toRadians(a0 + (a1 - a0) * (i + 1) / steps);
            chalkSeg(cx + r * (float) Math.sin(t0), cy - r * (float) Math.cos(t0),
                    cx + r * (float) Math.sin(t1), cy - r * (float) Math.cos(t1), w, rgb, a, glow, ga);
        }
    }

    private static void chalkDashed(float cx, float cy, float r, int n, float fill, float rot, float w, int rgb, float a, int glow, float ga) {
        float step = 360f / n;
        for (int i = 0; i < n; i++) chalkArc(cx, cy, r, rot + i * step, rot + i * step + step * fill, w, rgb, a, glow, ga);
    }

    /**
     * Draws the whole queue as two layers, an additive glow pass and then the textured stroke
     * pass, and empties it. Nothing is emitted before this call, so depth comes from z when the
     * flush runs (plus use()'s bumps), not from z when each segment was queued.
     */
    private static void chalkFlush(class_4597 a) {
        if (chN == 0) return;
        use(a, Layers.add(CHALK));
        // glow first
        int o;
        for (int i = 0; i < chN; i++) {
            o = i * 9;
            float ga = CH[o + 8];
            if (ga <= 0.004f) continue;
            float x0 = CH[o], y0 = CH[o + 1], x1 = CH[o + 2], y1 = CH[o + 3], w = CH[o + 4];
            int gc = Float.floatToRawIntBits(CH[o + 7]);
            // Glow swings between 0.6 and 1.0 of its strength, phase-shifted by position so
            // neighbouring segments don't pulse in step.
            float pulse = 0.8f + 0.2f * (float) Math.sin(sec * 1.4f + x0 * 0.011f + y0 * 0.013f);
            // Two glow widths per segment: a wide faint halo (7w + 4 at 42% of the glow alpha) and
            // a narrower stronger core (2.6w + 1.5 at 70%), both sampling CHALK at u 0 with v from
            // 0.53125 to 0.96875.
            strip(x0, y0, x1, y1, w * 7f + 4f, gc, ga * 0.42f * pulse, 0f, 0f, 0.53125f, 0.96875f);
            strip(x0, y0, x1, y1, w * 2.6f + 1.5f, gc, ga * 0.7f * pulse, 0f, 0f, 0.53125f, 0.96875f);
        }
        // then the chalk strokes themselves
        use(a, Layers.tex(CHALK));
        for (int i = 0; i < chN; i++) {
            o = i * 9;
            float al = CH[o + 6];
            if (al <= 0.004f) continue;
            float x0 = CH[o], y0 = CH[o + 1], x1 = CH[o + 2], y1 = CH[o + 3], w = CH[o + 4];
            float slen = (float) Math.hypot(x1 - x0, y1 - y0);
            // u starts at a position-dependent offset and advances one unit per 40 canvas units of
            // length; v uses the 0.03125 to 0.46875 band of CHALK. Example: a 20-unit segment from
            // (100, 100) runs u from 1.35 to 1.85.
            float sv = (x0 * 0.31f + y0 * 0.23f) / 40f, sv1 = sv + slen / 40f;
            // Stroke alpha is raised by 15% and capped at 1, and the width becomes 1.8w + 0.6.
            strip(x0, y0, x1, y1, w * 1.8f + 0.6f, Float.floatToRawIntBits(CH[o + 5]), Math.min(1f, al * 1.15f), sv, sv1, 0.03125f, 0.46875f);
        }
        // Resetting the count is what keeps these segments from being drawn again by the next
        // flush.
        chN = 0;
    }

    // a textured strip along a segment, extended half a unit past each end
    private static void strip(float x0, float y0, float x1, float y1, float w, int rgb, float a, float u0, float u1, float v0, float v1) {
        // u runs from u0 to u1 along the segment and v from v0 to v1 across it; segments shorter
        // than 0.001 draw nothing.
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.hypot(dx, dy);
        if (len < 1e-3f) return;
        float ux = dx / len, uy = dy / len, px = -uy * w / 2, py = ux * w / 2;
        float ext = 0.5f, x0e = x0 - ux * ext, y0e = y0 - uy * ext, x1e = x1 + ux * ext, y1e = y1 + uy * ext;
        v(x0e + px, y0e + py, rgb, a, u0, v0);
        v(x1e + px, y1e + py, rgb, a, u1, v0);
        v(x1e - px, y1e - py, rgb, a, u1, v1);
        v(x0e - px, y0e - py, rgb, a, u0, v1);
    }

    /**
     * Uses the left half of the bound texture (u 0 to 0.5, v 0 to 1).
     */
    private static void dot(float cx, float cy, float size, int rgb, float a) {
        sprite(cx, cy, size, size, 0f, rgb, a, 0f, 0f, 0.5f, 1f);
    }

    /**
     * Uses the lower-right quarter of the bound texture (u and v from 0.5 to 1), stretched to w by
     * h and rotated.
     */
    private static void beam(float cx, float cy, float w, float h, float rot, int rgb, float a) {
        sprite(cx, cy, w, h, rot, rgb, a, 0.5f, 0.5f, 1f, 1f);
    }

    /**
     * Linear blend per channel with k clamped to 0..1; the result carries no alpha byte. Example:
     * mix(0x000000, 0xFF8040, 0.5) gives 0x7F4020.
     */
    static int mix(int a, int b, float k) {
        k = Math.max(0f, Math.min(1f, k));
        int r = (int) (((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * k);
        int g = (int) ((((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * k));
        int bl = (int) (((a & 255) + ((b & 255) - (a & 255)) * k));
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Darkens toward black: scale(c, 0.5) halves each channel.
     */
    static int scale(int c, float k) {
        return mix(0, c, k);
    }

    static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Smoothstep of the clamped input: ease(0.25) = 0.15625 and ease(0.5) = 0.5, and inputs
     * outside 0..1 pin to 0 or 1, so callers pass raw (elapsed - delay) / duration ratios.
     */
    static float ease(float t) {
        t = clamp(t);
        return t * t * (3f - 2f * t);
    }

    /**
     * Item-renderer callback: nothing is drawn here; the call is handed to LichMenuOverlay.queue
     * with its pose, light and overlay, and skipped entirely while PackSafe.shadowPass() is true.
     */
    private static void render(class_1799 coins, class_811 mode, class_4587 poses, class_4597 a, int light, int ov) {
        if (PackSafe.shadowPass()) return; // nothing is queued during the shadow pass
        LichMenuOverlay.queue(coins, mode, poses, light, ov);
    }

    /**
     * Draws one menu frame from the stack's "lm" list: returns with no world, no tag or an empty
     * list, and only the list's first compound is used.
     */
    static void renderClear(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 providers, int light, int overlay) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || stack.method_7969() == null) return;
        class_2499 wrap = stack.method_7969().method_10554("lm", 10);
        if (wrap.isEmpty()) return;
        L l = layout(wrap.method_10602(0));
        // t is the world's tick counter plus method_1488(); sec is t in seconds at 20 ticks each,
        // and every animation below keys off these two.
        t = client.field_1687.method_8510() + client.method_1488();
        sec = t / 20f;
        pal = l.pal;
        ink = l.theme == 1;
        // floorMod keeps a negative mode index in range: with n mode keys, mi -1 maps to n - 1.
        modeI = Math.floorMod(l.mi, MODE_KEY.length);
        // Example: theme 1 with mode key "blood" gives pk "I_blood", the suffix of most x/ texture
        // names.
        pk = (ink ? "I_" : "H_") + MODE_KEY[modeI];
        // Remember when the local owner's own book was last drawn
        if (client.field_1724 != null && client.field_1724.method_5667().equals(l.owner)) ownDrawAt = System.currentTimeMillis();
        // Runs before the pose is changed; it reads the projection matrix, not the pose.
        view(client, l);

        matrices.method_22903();
        // Flip to face the viewer when the camera is not on the +Z side
        if (!cameraOnPlusZ(matrices)) {
            // Translating by (1, 0, 1) and then scaling by (-1, 1, -1) maps x to 1 - x and z to 1
            // - z, a half turn about the vertical line through the unit block's centre, so the
            // canvas is not mirrored.
            matrices.method_46416(1f, 0f, 1f);
            matrices.method_22905(-1f, 1f, -1f);
        }
        // Lifts by one unit so canvas y 0 lands at model y 1 once the next scale flips y.
        matrices.method_46416(0, 1, 0);
        // Map the 1280x720 canvas, y down, onto the model
        matrices.method_22905(1f / 1280f, -1f / 720f, 1f);
        // FLAT is a copy, so later push and pop on matrices cannot change what mat points to;
        // canvas (0, 0) sits at model (0, 1) and (1280, 720) at model (1, 0).
        FLAT.set(matrices.method_23760().method_23761());
        mat = FLAT;
        // The normal matrix is taken once here and used for every vertex in the frame.
        nrm = matrices.method_23760().method_23762();

        try {
            // hovered() also refreshes tiltK, so it must run before frameAll draws the rune arcs
            // and sigils.
            int hover = hovered(client, l);
            String hid = hover < 0 || hover >= l.hits.length ? "" : l.hits[hover].id;
            // A hover change updates hoverId, and the sound plays only when the new hover is a
            // real hit (0 or more); losing hover is silent.
            if (hover != lastHover) {
                lastHover = hover;
                hoverId = hid;
                if (hover >= 0) hoverSound(client);
            }
            frameAll(client, l, matrices, providers, overlay, hover, hid);
        } catch (RuntimeException e) {
            LOG.warn("Lich grimoire frame failed", e);
        } finally {
            crossPose = false;
            hideArmor = false;
            matrices.method_22909();
            draws += 1;
        }
    }

    /** Reports the owner's view scale to the server, throttled */
    private static void view(class_310 c, L l) {
        // Only the owner's own client reports, and only when method_1562() returns a connection.
        if (c.field_1724 == null || l.owner == null || !l.owner.equals(c.field_1724.method_5667())) return;
        if (c.method_1562() == null) return;
        float m11 = RenderSystem.getProjectionMatrix().m11();
        if (!(m11 > 0)) return;
        // m11 of a perspective projection is 1 / tan(half the vertical field of view), so k =
        // tan(fov / 2) / tan(35°), 1 at a 70-degree view. Example: m11 2.0 gives k ≈ 0.714, sent
        // as "lichmenu view 714".
        float k = (float) (1f / m11 / Math.tan(Math.toRadians(35.0)));
        if (!Float.isFinite(k)) return;
        // Clamped to 0.3 to 2.5 before sending.
        k = Math.max(0.3f, Math.min(2.5f, k));
        long now = c.field_1687.method_8510();
        // A new openAt resets the throttle, so the first frame of every opening sends its scale.
        if (l.openAt != sentOpen) { sentOpen = l.openAt; sentView = -1f; sentAt = -1000L; }
        // Otherwise a send needs a change above 0.015 and at least 10 world ticks since the last
        // one.
        if (Math.abs(k - sentView) <= 0.015f || now - sentAt < 10) return;
        sentView = k;
        sentAt = now;
        // Sent through method_45730 as the text "lichmenu view N", with N the scale in
        // thousandths.
        c.method_1562().method_45730("lichmenu view " + Math.round(k * 1000f));
    }

    /** A quiet hover sound, at most once per 60 ms. */
    private static void hoverSound(class_310 c) {
        long now = System.currentTimeMillis();
        if (now - lastSound < 60) return;
        lastSound = now;
        // The sound is looked up by id in a registry; when that id is absent, a built-in fallback
        // sound is played instead.
        class_3414 s = class_7923.field_41172.method_17966(new class_2960("simplyswords", "dark_sword_enchant"))
                .orElse(class_3417.field_26980);
        c.method_1483().method_4873(class_1109.method_4757(s, 1.25f, 0.18f));
    }

    /** Ticks since the book opened. */
    private static float open(L l) {
        // Negative before the openAt stamp; the ease() calls downstream treat that as not yet
        // started.
        return t - l.openAt;
    }

    private static void frameAll(class_310 client, L l, class_4587 matrices, class_4597 providers, int overlay,
            int hover, String hid) {
        // Opening timeline in ticks after openAt: the fan reveal (fanIn) runs 0 to 26, the page
        // unfurl 6 to 26, and controls and labels (ui) 18 to 30. Example at o 12: fanIn ≈ 0.44,
        // unfurl ≈ 0.22, ui 0.
        float o = open(l);
        float fanIn = ease(o / 26f);
        float unfurl = ease((o - 6f) / 20f);
        float ui = ease((o - 18f) / 12f);
        // Page-turn progress over 15 ticks; a negative pageAt counts as already finished.
        float pt = l.pageAt < 0 ? 1f : clamp((t - l.pageAt) / 15f);
        L prev = l.owner == null ? null : PREV.get(l.owner);
        // The outgoing layout is dropped once the turn completes, so PREV only lives for the fade.
        if (prev != null && pt >= 1f) PREV.remove(l.owner);

        // — Fan and board —
        if (l.fan) {
            // Scales the alpha of every fan layer below, including the content passes.
            float dim = l.fanDim;
            use(providers, Layers.soft(X("board_" + pk)));
            // Depth inside the fan: the board at 0.5, lights, glass, blot and embers just above
            // it, then the fans reset to 0.51.
            z = 0.5f;
            sprite(640, 360, 1280, 720, 0, 0xFFFFFF, (ink ? 0.8f : 0.74f) * fanIn * dim);
            use(providers, Layers.add(GLOW));
            z += 0.001f;
            int haze = ink ? pal[1] : pal[7];
            int modeC = ink ? pal[1] : pal[0];
            // breathe swings between 0.7 and 1.0 over a 5.2-second period.
            float breathe = 0.85f + 0.15f * (float) Math.sin(sec * 2f * Math.PI / 5.2);
            dot(640, 274, 1500 * fanIn, haze, (ink ? 0.10f : 0.36f) * dim * breathe);
            dot(640, 364, 980 * fanIn, modeC, (ink ? 0.08f : 0.18f) * dim * breathe);
            dot(340, 384, 520 * fanIn, haze, (ink ? 0.06f : 0.16f) * dim);
            dot(940, 384, 520 * fanIn, haze, (ink ? 0.06f : 0.16f) * dim);
            // The glass reveal runs faster than the fan and is complete at 14 ticks.
            glass(providers, clamp(o / 14f), dim);
            // The ink-blot behind the fan, with a slow pulse
            if (ink) {
                // The blot grows from 30% to full size between ticks 4 and 16 and breathes by
                // ±1.2% over a 6.5-second period.
                float bl = ease((o - 4f) / 12f);
                float bk = 0.3f + 0.7f * bl;
                float br = 1f + 0.012f * (float) Math.sin(sec * 2f * Math.PI / 6.5);
                String bn = blotName();
                use(providers, Layers.soft(X(bn)));
                z += 0.001f;
                // The base layer reaches full alpha at 62.5% of the reveal, ahead of the additive
                // light layer.
                sprite(640, 392, 640 * bk * br, 420 * bk * br, 0, 0xFFFFFF,
                        clamp(bl * 1.6f) * dim);
                use(providers, Layers.add(X(bn + "_l")));
                sprite(640, 392, 640 * bk * br, 420 * bk * br, 0, 0xFFFFFF,
                        bl * dim * (0.75f + 0.25f * (float) Math.sin(sec * 1.3f)));
                blotDraws += 1;
            }
            embers(providers, l, fanIn, dim);
            // Two counter-drifting fans
            z = 0.51f;
            // The fans open from 0 to 110 degrees on each side between ticks 2 and 24.
            float span = 110f * ease((o - 2f) / 22f);
            // Mode index 2 drifts at half speed (92-second period instead of 46); the two fans
            // turn opposite ways, by up to 3.2 and 2.6 degrees.
            float drift = (float) Math.sin(sec * 2f * Math.PI / (modeI == 2 ? 92 : 46));
            fanTex(providers, "fan_A_" + pk, 3.2f * drift, span, dim, 0.9f + 0.1f * (float) Math.sin(sec * 1.3f));
            fanTex(providers, "fan_B_" + pk, -2.6f * drift, span, dim, 0.9f + 0.1f * (float) Math.sin(sec * 1.3f + 1.7f));
            // Chalk arc with tick marks
            int chalk = ink ? 0xBDBBB6 : pal[6];
            int glowC = ink ? 0xFFFFFF : pal[0];
            float ca = (ink ? 0.5f : 0.42f) * dim, cg = (ink ? 0.22f : 0.42f) * dim;
            // The chalk ring opens with the fan from the top, reaching ±90 degrees at full reveal.
            chalkArc(640, 424, LichMenuLayout.RING[0], -90 * fanIn, 90 * fanIn, 1.2f, chalk, ca * 0.8f, glowC, cg * 0.9f);
            // Ticks every 5 degrees from -90 to 90; every third tick is longer (12 units instead
            // of 9) and brighter, and ticks beyond the current reveal (92 × fanIn) are skipped.
            for (int k = -18; k <= 18; k++) {
                float a = k * 5;
                if (Math.abs(a) > 92 * fanIn) continue;
                float ln = k % 3 == 0 ? 12f : 9f;
                chalkSeg(LichMenuLayout.nodeX(LichMenuLayout.RING[0] - 6, a), LichMenuLayout.nodeY(LichMenuLayout.RING[0] - 6, a), LichMenuLayout.nodeX(LichMenuLayout.RING[0] - ln, a), LichMenuLayout.nodeY(LichMenuLayout.RING[0] - ln, a), 0.8f, chalk, ca * (k % 3 == 0 ? 0.8f : 0.45f), glowC, cg * 0.3f);
            }
            // One flush draws the ring and all its ticks.
            chalkFlush(providers);
            if (span < 108) { // star marks opening with the fans
                use(providers, Layers.add(GLOW));
                // The marks sit on the fan edges (±span) on rings 1 and 3 of LichMenuLayout.RING,
                // a white core with a mode-coloured halo.
                for (int s = -1; s <= 1; s += 2) for (float r : new float[]{LichMenuLayout.RING[1], LichMenuLayout.RING[3]}) {
                    float a = s * span;
                    dot(LichMenuLayout.nodeX(r, a), LichMenuLayout.nodeY(r, a), 26, 0xFFFFFF, 0.8f * dim);
                    dot(LichMenuLayout.nodeX(r, a), LichMenuLayout.nodeY(r, a), 70, modeC, 0.5f * dim);
                }
            }

            // Page-turn crossfade: the outgoing page's fan fades while the new one rises
            if (prev != null && pt < 1f) {
                // The old fan fades out over the first half of the turn (alpha 1 - 2pt) while
                // rotating away toward +90 degrees, with no overlays and no hover; at pt 0.25 it
                // is at half alpha and turned about 14 degrees.
                float pa = clamp(1f - pt * 2f);
                if (pa > 0f)
                    fanContent(client, prev, matrices, providers, overlay, -1,
                            90 * ease(pt), pa * fanIn * l.fanDim, false);
            }
            // The new fan swings in from -90 degrees and its alpha rises from 0.3 to 1 over the
            // turn, all scaled by ui, so it stays hidden until the controls begin to appear.
            float ra = pt < 1f ? -90 * (1f - ease(pt)) : 0;
            float aa = (pt < 1f ? 0.3f + 0.7f * ease(pt) : 1f) * ui * l.fanDim;
            fanContent(client, l, matrices, providers, overlay, hover, ra, aa, true);
            // The hub and, for the owner, the figure sit on top of the fan content.
            hub(client, l, matrices, providers, overlay, hover, hid, ui);
            // The mode overlay is drawn last in the fan block so it covers nodes and hub.
            motifs(providers, l, ui, l.fanDim);
        }

        // slab 1 is the welcome page and slab 2 the ossuary; any other value draws no slab.
        if (l.slab == 1) welcome(client, l, matrices, providers, overlay, hover, ui);
        if (l.slab == 2) ossuary(client, l, matrices, providers, overlay, hover, ui);

        // — Page modes —
        if (l.emblem) emblem(client, l, matrices, providers, overlay, hover, hid, unfurl);
        if (l.cards) cards(client, l, matrices, providers, overlay, hover, hid, ui);

        // — Rune arcs and sigils, or the welcome page's arcs —
        if (l.sigils) {
            // Rune arcs on both sides, centred at x 170 and 1110, the right one mirrored.
            runeArcs(providers, l, ui, 170, false);
            runeArcs(providers, l, ui, 1110, true);
            sigils(client, l, matrices, providers, hover, o);
        } else if (l.slab == 1) {
            welcomeArcs(providers, ui);
        }

        // These three run for every layout, with or without the fan.
        header(providers, l, ui);
        chips(client, l, matrices, providers, hover, ui);
        extras(client, l, matrices, providers, hover, ui);

        // — Theme change: a brief wash over the page —
        if (l.themeAt > 0) {
            // Theme wash: a glow growing from (244, 200) and fading over 29 ticks.
            float p = clamp((t - l.themeAt) / 29f);
            if (p < 1f) {
                use(providers, Layers.add(GLOW));
                z = 0.72f;
                dot(244, 200, 2600 * ease(p), pal[0], 0.22f * (1f - p));
            }
        }
        // — Mode change: an expanding ring wash —
        if (l.modeAt > 0 && l.modeTo >= 0 && l.modeTo < MODE_KEY.length) {
            // Mode wash over 26 ticks; the modeTo guard keeps it to a valid mode index.
            float q = clamp((t - l.modeAt) / 26f);
            if (q < 1f) {
                use(providers, Layers.add(GLOW));
                z = 0.721f;
                float wx = LichMenuLayout.pageX(150), wy = LichMenuLayout.pageY(216);
                // The radius grows from 40 to 1540 units. Example at q 0.5: r = 790 with a ring
                // width of 17.
                float r = 40 + 1500 * ease(q);
                int mc = ink ? pal[1] : pal[0];
                dot(wx, wy, r * 2.1f, mc, 0.28f * (1f - q));
                arc(wx, wy, r, 0, 360, 26 * (1f - q) + 4, mc, 0.35f * (1f - q));
                arc(wx, wy, r * 0.82f, 0, 360, 8 * (1f - q) + 2, mix(mc, 0xFFFFFF, 0.5f), 0.3f * (1f - q));
                washDraws += 1;
            }
        }
        // A failure in the particle layer is logged once and does not stop the frame
        try {
            // Runs after all drawing except text, so it uses this frame's SPARK_AT, SIG_POS and
            // PAGE_POSE.
            particles(client, l, o, hover);
        } catch (RuntimeException e) {
            if (!particleWarned) { particleWarned = true; LOG.warn("Lich grimoire particles failed", e); }
        }
        // Runs last, after every layer that queues words, and clears the queued lists.
        texts(client, l, matrices, providers, ui, hover);
    }

    /** The particle layer, shown only to the book's owner. */
    private static void particles(class_310 c, L l, float o, int hover) {
        // Besides the owner check, it needs a world and a player and returns whenever
        // method_1493() is true.
        if (c.field_1687 == null || c.method_1493() || c.field_1724 == null) return;
        if (l.owner == null || !l.owner.equals(c.field_1724.method_5667())) return;
        long now = System.nanoTime();
        // dt is real seconds since the previous call, capped at 0.1; the first call gets 0 and
        // returns, only recording the time.
        float dt = lastPartNs == 0 ? 0 : Math.min(0.1f, (now - lastPartNs) / 1e9f);
        lastPartNs = now;
        // The time is recorded before this return, so waiting out the reveal does not cause a
        // backlog of emits afterwards.
        if (dt <= 0 || o < 10) return; // wait out the reveal

        class_4184 cam = c.field_1773.method_19418();
        // VIEW is rebuilt from camera pitch and yaw (+180) and inverted into VINV for toWorld.
        VIEW.rotationX((float) Math.toRadians(cam.method_19329()))
                .rotateY((float) Math.toRadians(cam.method_19330() + 180.0f));
        VINV.set(VIEW).invert();
        class_243 cp = cam.method_19326();

        // — dust drifting off the page edge —
        if (l.emblem && PAGE_POSE != null) {
            // Up to 5.5 per second around the page border; in modes 0 and 2, 40% of them use the
            // other particle type instead of the palette-coloured dust.
            int n = emit(0, 5.5f, dt);
            int fc = pal[8];
            class_2390 dust = new class_2390(new Vector3f(
                    ((fc >> 16) & 0xFF) / 255f, ((fc >> 8) & 0xFF) / 255f, (fc & 0xFF) / 255f), 0.8f);
            boolean soul = modeI == 0 || modeI == 2;
            for (int i = 0; i < n; i++) {
                // A random point on the page border, mapped through the stored page pose into
                // canvas space.
                float[] e = edge(PR.nextFloat());
                float[] q = pageToCanvas(e[0], e[1], PAGE_POSE[0], PAGE_POSE[1], PAGE_POSE[2], PAGE_POSE[3], PAGE_POSE[4]);
                if (inWords(l, q[0], q[1], 10)) continue; // skip points over text
                spawn(c, cp, soul && PR.nextFloat() < 0.4f
                                ? class_2398.field_22246 : dust, q[0], q[1], 0, 0.004 + PR.nextFloat() * 0.004, 0);
            }
        }
        if (l.fan) {
            // — mode motes across the fan —
            int n = emit(1, 4.0f, dt);
            // Up to 4 per second anywhere in a ±85-degree band of the fan between radii 140 and
            // 440, skipping points near text.
            for (int i = 0; i < n; i++) {
                float a = (PR.nextFloat() - 0.5f) * 170, r = 140 + PR.nextFloat() * 300;
                if (inWords(l, LichMenuLayout.nodeX(r, a), LichMenuLayout.nodeY(r, a), 6)) continue;
                class_2394 mt = mote(modeI);
                double[] w = toWorld(cp, LichMenuLayout.nodeX(r, a), LichMenuLayout.nodeY(r, a));
                if (w == null) continue;
                // Spawned directly rather than through spawn(), so the scale factors below are
                // chosen per mote type.
                class_703 pt = c.field_1713.method_3056(mt,
                        w[0], w[1], w[2], 0, mt instanceof class_2390 ? 0.004 : 0, 0);
                if (pt != null) {
                    float k = mt.method_10295() == class_2398.field_11237 ? 0.22f
                        : mt instanceof class_2390 ? 0.32f
                        : mt.method_10295() == class_2398.field_43379 ? 0.6f : 0.4f;
                    pt.method_3087(k);
                    particleCount++; moteCount++;
                }
            }
            // — motes moving from the hub outward —
            n = emit(2, 2.5f, dt);
            for (int i = 0; i < n; i++) {
                float a = (PR.nextFloat() - 0.5f) * 200, r = 120 + PR.nextFloat() * 190;
                float sx = LichMenuLayout.nodeX(r, a), sy = LichMenuLayout.nodeY(r, a);
                if (inWords(l, sx, sy, 8)) continue;
                // Spawned at the hub (640, 392) with a velocity equal to the world offset to its
                // target, so it heads outward toward that fan point.
                double[] tw = toWorld(cp, 640, 392), sw = toWorld(cp, sx, sy);
                if (tw == null || sw == null) continue;
                class_703 pt = c.field_1713.method_3056(class_2398.field_11215, tw[0], tw[1], tw[2],
                        sw[0] - tw[0], sw[1] - tw[1], sw[2] - tw[2]);
                if (pt != null) { pt.method_3087(0.5f); pt.method_3084(0.85f, 0.85f, 0.9f); }
                particleCount++;
            }
            // — rising from the centre —
            n = emit(3, 0.9f, dt);
            // Under one per second, inside a 60 by 60 box around (640, 412).
            for (int i = 0; i < n; i++)
                spawn(c, cp, class_2398.field_23114, 640 + (PR.nextFloat() - 0.5f) * 60, 382 + PR.nextFloat() * 60, 0, 0.02, 0);
            // — one-shot spark burst —
            if (SPARK_AT != null) {
                // The burst point is read once: SPARK_AT is cleared after this frame's emit.
                n = emit(4, 8, dt);
                for (int i = 0; i < n; i++)
                    spawn(c, cp, class_2398.field_11207, SPARK_AT[0], SPARK_AT[1],
                            (PR.nextFloat() - 0.5f) * 0.03, -PR.nextFloat() * 0.02, (PR.nextFloat() - 0.5f) * 0.03);
                SPARK_AT = null;
            }
        }
        // — sigils: ambient drift, plus a ring burst on hover —
        if (l.sigils) {
            // About 1.2 per second on a randomly chosen sigil's last drawn position.
            int n = emit(5, 1.2f, dt);
            for (int i = 0; i < n; i++) {
                int s = PR.nextInt(LichMenuLayout.SIGIL.length);
                spawn(c, cp, class_2398.field_38002, SIG_POS[s][0], SIG_POS[s][1], 0, 0.006, 0);
            }
            // Emitter 6 is fed once per hovered sigil, so its output grows with the number
            // hovered; points sit on a ring of half the sigil's size.
            for (int s = 0; s < LichMenuLayout.SIGIL.length; s++) if (SIG_HOV[s] > 0.5f) {
                n = emit(6, 6.0f, dt);
                for (int i = 0; i < n; i++) {
                    double a = PR.nextDouble() * Math.PI * 2;
                    float rr = LichMenuLayout.SIGIL_S[s] * 0.5f;
                    spawn(c, cp, class_2398.field_11207, SIG_POS[s][0] + rr * (float) Math.cos(a), SIG_POS[s][1] + rr * (float) Math.sin(a), 0, 0.01, 0);
                }
            }
        }
    }

    /** Accumulate fractional emits frame-rate-independently; capped at 8 per call */
    private static int emit(int k, float rate, float dt) {
        // Example: rate 5.5 at dt 0.05 adds 0.275 per frame, so the fourth frame reaches 1.1,
        // emits 1 and keeps 0.1; any count above 8 is dropped rather than carried over.
        ACC[k] += rate * dt;
        int n = (int) ACC[k];
        ACC[k] -= n;
        return Math.min(n, 8);
    }

    /** True when the point lies within {@code pad} of a printed line or a labelled node. */
    private static boolean inWords(L l, float x, float y, float pad) {
        // Text boxes use the same alignment rule as drawing (0 centred on x, 1 starting at x,
        // otherwise ending at x) and are centred vertically on y; node labels hang down from ty
        // and include the subtitle line.
        for (Txt t : l.texts) {
            float w = LichMenuText.width(t.t, t.s), h = LichMenuText.height(t.s);
            float x0 = t.a == 0 ? t.x - w / 2f : t.a == 1 ? t.x : t.x - w;
            if (x >= x0 - pad && x <= x0 + w + pad && y >= t.y - h / 2f - pad && y <= t.y + h / 2f + pad) return true;
        }
        // Each labelled node also blocks its own circle, widened by pad.
        for (Node n : l.nodes) {
            // Nodes with an empty title are skipped entirely, circle included.
            if (n.t.isEmpty()) continue;
            float w = Math.max(LichMenuText.width(n.t, n.ts), n.u.isEmpty() ? 0f : LichMenuText.width(n.u, n.us));
            float h = LichMenuText.height(n.ts) + (n.u.isEmpty() ? 0f : 2f + LichMenuText.height(n.us));
            float x0 = n.al == 0 ? n.tx - w / 2f : n.al == 1 ? n.tx : n.tx - w;
            if (x >= x0 - pad && x <= x0 + w + pad && y >= n.ty - pad && y <= n.ty + h + pad) return true;
            if (Math.hypot(x - n.x, y - n.y) < n.r + pad) return true;
        }
        return false;
    }

    /** Maps a canvas coordinate into the world around the camera position. */
    private static double[] toWorld(class_243 cp, float x, float y) {
        // Unproject at a fixed depth through the flat projection and the inverse view.
        PW.set(x, y, 0.71f, 1f);
        FLAT.transform(PW);
        VINV.transform(PW);
        // A non-finite result yields null, and callers skip that particle.
        if (!Float.isFinite(PW.x)) return null;
        // The offset from the camera is scaled by 0.92, pulling points slightly toward the camera
        // position.
        double k = 0.92;
        return new double[]{cp.field_1352 + PW.x * k, cp.field_1351 + PW.y * k, cp.field_1350 + PW.z * k};
    }

    /** Spawns one particle at a canvas point, scaled down for known types. */
    private static void spawn(class_310 client, class_243 cp, class_2394 type,
                               float x, float y, double vx, double vy, double vz) {
        // Scales of 0.2 to 0.45 for the listed types and 0.32 for any coloured dust; other types
        // keep their size.
        double[] w = toWorld(cp, x, y);
        if (w == null) return;
        float k = type == class_2398.field_22246 ? 0.32f
                : type == class_2398.field_38002 ? 0.30f
                : type == class_2398.field_23114 ? 0.38f
                : type == class_2398.field_22247 ? 0.45f
                : type == class_2398.field_11207 ? 0.20f
                : type instanceof class_2390 ? 0.32f : 1f;
        class_703 pt = client.field_1713.method_3056(type, w[0], w[1], w[2], vx, vy, vz);
        if (pt != null) {
            // particleCount counts only particles the engine actually created.
            if (k != 1f) pt.method_3087(k);
            particleCount++;
        }
    }

    private static void fanTex(class_4597 buffers, String name, float rot,
                               float span, float a, float lk) {
        // Draws a fan texture clipped to the open wedge ±span, once through a soft layer at alpha
        // a and once through the additive _l layer at a × lk.
        if (span <= 0.5f || a <= 0.01f) return;
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) use(buffers, Layers.soft(X(name)));
            else use(buffers, Layers.add(X(name + "_l")));
            float al = pass == 0 ? a : a * lk;
            // 44 slices over -110 to 110 degrees, 5 degrees each; slices partly outside ±span are
            // trimmed to it.
            int n = 44;
            for (int i = 0; i < n; i++) {
                float a0 = -110f + 220f * i / n, a1 = -110f + 220f * (i + 1) / n;
                if (a1 < -span || a0 > span) continue; // outside the revealed wedge
                a0 = Math.max(a0, -span); a1 = Math.min(a1, span);
                // Each slice's outer corners lie on the texture rectangle's border (wedgeR), so
                // the fan fills the texture to its edges.
                float r0 = wedgeR(a0), r1 = wedgeR(a1);
                float ux0 = 640f + r0 * (float) Math.sin(Math.toRadians(a0)), uy0 = 424f - r0 * (float) Math.cos(Math.toRadians(a0));
                float ux1 = 640f + r1 * (float) Math.sin(Math.toRadians(a1)), uy1 = 424f - r1 * (float) Math.cos(Math.toRadians(a1));
                // UVs come from the unrotated points, so the texture turns with the geometry when
                // the fan drifts.
                float[] q0 = rot(ux0, uy0, rot), q1 = rot(ux1, uy1, rot);
                float fw = 1200f, fh = 600f;
                // UV maps canvas x 40 to 1240 and y 0 to 600 onto the texture, so the fan centre
                // (640, 424) samples u 0.5, v ≈ 0.707; each slice is a triangle with the centre
                // written twice.
                v(640f, 424f, 0xFFFFFF, al, 600f / fw, 424f / fh);
                v(q0[0], q0[1], 0xFFFFFF, al, (ux0 - 40f) / fw, uy0 / fh);
                v(q1[0], q1[1], 0xFFFFFF, al, (ux1 - 40f) / fw, uy1 / fh);
                v(640f, 424f, 0xFFFFFF, al, 600f / fw, 424f / fh);
            }
        }
        fanDraws++;
    }

    /** Distance from the fan centre to the texture's boundary along angle a. */
    private static float wedgeR(float a) {
        // Distance from (640, 424) to the nearest side of the 40..1240 by 0..600 rectangle along
        // angle a, inset by half a unit and capped at 900. Examples: a 0 (straight up) gives
        // 423.5, a 90 gives 599.5, a 180 gives 175.5.
        double s = Math.sin(Math.toRadians(a)), c = -Math.cos(Math.toRadians(a));
        float r = 900f;
        if (s > 1e-4) r = Math.min(r, (float) (599.5 / s));
        if (s < -1e-4) r = Math.min(r, (float) (-599.5 / s));
        if (c > 1e-4) r = Math.min(r, (float) (175.5 / c));
        if (c < -1e-4) r = Math.min(r, (float) (-423.5 / c));
        return Math.max(0f, r);
    }

    /** The glass pane behind the page: a tinted body and an additive rim light. */
    private static void glass(class_4597 buffers, float fanIn, float dim) {
        // Grows from 35% to full size as its reveal runs, and its centre moves from near the fan
        // centre up to y 276.
        if (fanIn <= 0.01f) return;
        float gw = 824f, gh = 528f;
        float cy = 12f + gh / 2f;
        // Grows from a smaller size toward the centre as the fan opens.
        float k = 0.35f + 0.65f * fanIn;
        float ccy = 424f + (cy - 424f) * k;
        // The body is near black in ink mode; otherwise a blend of palette 5 toward palette 7.
        int tint = ink ? 0x07070A : mix(pal[5], pal[7], 0.20f);
        int rim = ink ? 0xE6E4E0 : mix(pal[0], 0xFFFFFF, 0.35f);
        use(buffers, Layers.soft(GLASS_BODY));
        z += 0.001f;
        // The body keeps 40% of its alpha even when fanDim is 0, while the rim dims fully with it.
        sprite(640f, ccy, gw * k, gh * k, 0f, tint, (ink ? 0.80f : 0.78f) * fanIn * (0.4f + 0.6f * dim));
        use(buffers, Layers.add(GLASS_LIGHT));
        float br = 0.85f + 0.15f * (float) Math.sin(sec * 0.9f);
        sprite(640f, ccy, gw * k, gh * k, 0f, rim, (ink ? 0.70f : 0.95f) * br * fanIn * dim);
        glassDraws++;
    }

    /** Soft motes rising inside the vignette. */
    private static void embers(class_4597 buffers, L l, float fanIn, float dim) {
        use(buffers, Layers.add(GLOW));
        int c = ink ? pal[1] : mix(pal[0], 0xFFFFFF, 0.25f);
        // 30 motes with staggered lives of 5 to 10.4 seconds; golden-ratio steps spread them
        // across 720 units, and any that drift beyond radius 422 of the fan centre are skipped
        // that frame.
        for (int i = 0; i < 30; i++) {
            float life = 5f + i % 7 * 0.9f, ph = ((sec + i * 1.37f) % life) / life;
            // Spread across the vignette, then dropped outside its radius.
            float fx = (float) ((i * 0.6180339f) % 1.0) - 0.5f;
            float x = 640f + fx * 720f + 14f * (float) Math.sin(sec * 0.7f + i);
            float y = 484f - ph * (260 + i % 5 * 40);
            float r = (float) Math.hypot(x - 640f, y - 424f);
            if (r > 422f) continue;
            float a = (float) Math.sin(Math.PI * ph) * (0.55f + 0.45f * ((i % 3) / 2f)) * fanIn * dim;
            dot(x, y, 5f + i % 4 * 2.5f, c, a * (ink ? 0.70f : 0.95f));
        }
    }

    /** Draws the signature layer of the current mode over the scene. */
    private static void motifs(class_4597 buffers, L l, float fanIn, float dim) {
        // Skipped when the alpha is 0.02 or less; otherwise draws the overlay for modeI and
        // records it in motifDraws and motifLast, even for an index with no overlay.
        float a = fanIn * dim;
        if (a <= 0.02f) return;
        int mc = ink ? pal[1] : pal[0];                 // ink colour
        int sig = pal.length > 10 ? pal[10] : mc;       // signature / spark colour
        int fire = pal[8];
        // fp, neck, ro and pi place the figure's tip point: neck = 533 - 24 × 4.9 = 415.4, and the
        // top is 39.2 units along the ro direction with its y shortened by cos(pi).
        float fp = 4.9f;
        float neck = 533f - 24f * fp;
        double ro = -0.49f;
        double pi = -0.35f;
        float ux = (float) Math.sin(ro), uy = -(float) Math.cos(ro);
        float topX = 640f + 8f * fp * ux, topY = neck + 8f * fp * uy * (float) Math.cos(pi);

        switch (modeI) {
            case 0: { // sparkles circling a tilted ellipse above the tip
                use(buffers, Layers.add(GLOW));
                z = 0.8f;
                float cx = topX + 7f * ux, cy = topY + 7f * uy;
                float rx = 25f, ry = 7f;
                float c = (float) Math.cos(ro), s = (float) Math.sin(ro);
                // Six sparkles 60 degrees apart circle the ellipse; those on the far half (sin <
                // 0) are drawn at 45% length and alpha.
                for (int k = 0; k < 6; k++) {
                    double th = sec * 0.55 + k * Math.PI / 3;
                    float lx = rx * (float) Math.cos(th), ly = ry * (float) Math.sin(th);
                    float x = cx + lx * c - ly * s, y = cy + lx * s + ly * c;
                    float front = (float) Math.sin(th) > 0 ? 1f : 0.45f;
                    float tw = 0.55f + 0.45f * (float) Math.max(0, Math.sin(sec * 3.1 + k * 1.7));
                    float len = (7f + 9f * tw) * front;
                    glint(x, y, len, sig, a * front * (0.6f + 0.4f * tw));
                }
                // one brighter glint pulsing every three seconds
                float[] q = local(1184f, 212f, 14f, 0f, -96.5f);
                float pulse = (float) Math.max(0, Math.sin(sec * 2f * Math.PI / 3));
                glint(q[0], q[1], 8f + 16f * pulse, sig, a * (0.35f + 0.65f * pulse));
                break;
            }
            case 1: { // wings beat at fixed positions
                // Six fixed spots, each given as {angle, radius} about the fan layout.
                float[][] at = {{-86, 414}, {86, 414}, {-62, 432}, {62, 432}, {-38, 422}, {38, 422}};
                for (int k = 0; k < at.length; k++) {
                    float x = LichMenuLayout.nodeX(at[k][1], at[k][0]), y = LichMenuLayout.nodeY(at[k][1], at[k][0]);
                    if (inWords(l, x, y, 10f)) continue;
                    // mostly folded; a short beat every few seconds
                    float per = 5.5f + (k % 3) * 0.9f;
                    float q = (float) (((sec + k * 1.37) % per) / per);
                    float open = q < 0.6f ? clamp((float) Math.sin(Math.PI * q / 0.6) * 1.7f) : 0f;
                    use(buffers, Layers.soft(GLOW));
                    z = 0.52099997f;
                    // The dark shadow dot is drawn for every spot clear of text, even while the
                    // wing is folded.
                    dot(x, y, 70f, ink ? 0x0A0A0A : 0x0C1A0A, 0.55f * a);
                    if (open <= 0.02f) continue;
                    use(buffers, Layers.add(GLOW));
                    z = 0.523f;
                    for (int e = -1; e <= 1; e += 2) {
                        float ex = x + e * 8;
                        sprite(ex, y, 14f, 6f * open, e * 6, mc, 0.95f * a * open, 0f, 0f, 0.5f, 1f);
                        dot(ex, y, 22f, mc, 0.35f * a * open);
                    }
                    use(buffers, Layers.tex(GLOW));
                    z = 0.524f;
                    for (int e = -1; e <= 1; e += 2) { // dark spine of each wing
                        float ex = x + e * 8;
                        quad(ex - 0.7f, y - 2.4f * open, ex + 0.7f, y + 2.4f * open, 0x050805, 0.95f * a * open);
                    }
                }
                break;
            }
            case 2: { // ash drifting down over the scene
                use(buffers, Layers.tex(GLOW));
                z = 0.52099997f;
                int ash = ink ? 0xC8C6C2 : 0xD8DEE6;
                // 30 flakes falling top to bottom, each cycle taking roughly one to one and a half
                // minutes, skipped outside radius 452 or near words.
                for (int i = 0; i < 30; i++) {
                    float sp = 0.6f + 0.4f * ((i % 3) / 2f);
                    float q = (float) (((sec * 0.017 * sp + i * 0.137) % 1.0));
                    // kept inside the vignette and away from labels
                    float x = 640f + ((float) (((i * 0.6180339f)) % 1.0) - 0.5f) * 780f + 16f * (float) Math.sin(sec * 0.35 + i);
                    float y = 40f + q * 520f;
                    if (Math.hypot(x - 640f, y - 424f) > 452.0 || inWords(l, x, y, 3f)) continue;
                    float fa = (float) Math.sin(Math.PI * q);
                    float s = 2.2f + (i % 4) * 0.7f;
                    sprite(x, y, s, s * 0.7f, sec * 12f + i * 37, ash, 0.60f * a * fa,
                        0.75f, 0.25f, 0.75f, 0.25f);
                }
                break;
            }
            case 3: { // drips fall from the nodes; small flecks circle near the centre
                int ich = ink ? mc : mix(mc, 0x2A2A08, 0.30f);
                use(buffers, Layers.tex(GLOW));
                z = 0.53599995f;
                for (int i = 0; i < l.nodes.length; i++) {
                    Node n = l.nodes[i];
                    // Kind-3 nodes and nodes without a radius don't drip.
                    if (n.k == 3 || n.r <= 0) continue;
                    float per = 3.2f + i % 3 * 0.7f;
                    float q = (float) (((sec + i * 0.53) % per) / per);
                    float x = n.x + (i % 2 == 0 ? -0.25f : 0.3f) * n.r, y0 = n.y + n.r + 2f, y = y0;
                    float r; // grow at the mouth, then fall; zero while the ripple shows
                    // Phase 0 to 0.55: the drop swells from radius 1 to 2.8 at the node's lower
                    // edge; 0.55 to 0.80: it falls 24 units at radius 2.2 with a trailing line;
                    // after 0.80 only the ripple shows, 28 units below, widening from 4 to 8.
                    if (q < 0.55f) { r = 1f + 1.8f * (q / 0.55f); y = y0 + r; }
                    else if (q < 0.80f) { float f = ease((q - 0.55f) / 0.25f); r = 2.2f; y = y0 + 3f + 24f * f; }
                    else r = 0f;
                    if (inWords(l, x, y, 2f)) continue;
                    if (r > 0) {
                        disc(x, y, r, ich, 0.92f * a);
                        if (q >= 0.55f) line(x, y - r * 2.2f, x, y, r * 1.1f, ich, 0.7f * a);
                    } else { // tiny ripple spreading where it lands
                        float f = (q - 0.8f) / 0.2f;
                        ellipse(x, y0 + 28f, 4f + 4f * f, 1.6f, 0f, ich, 0.8f * a * (1f - f));
                    }
                }
                for (int k = 0; k < 5; k++) {
                    float x = 640f + 62f * (float) Math.sin(sec * 2.3 + k * 1.9) + 14f * (float) Math.sin(sec * 7.1 + k);
                    float y = 396f + 34f * (float) Math.sin(sec * 3.1 + k * 2.4);
                    disc(x, y, 1.7f, 0x101008, 0.9f * a);
                }
                use(buffers, Layers.add(GLOW));
                for (int k = 0; k < 5; k++) {
                    float x = 640f + 62f * (float) Math.sin(sec * 2.3 + k * 1.9) + 14f * (float) Math.sin(sec * 7.1 + k);
                    float y = 396f + 34f * (float) Math.sin(sec * 3.1 + k * 2.4);
                    dot(x, y - 1.5f, 7f, 0xFFFFFF, 0.18f * a);
                }
                break;
            }
            case 4: { // embers rise from the hub and the page edges
                use(buffers, Layers.tex(GLOW));
                z = 0.8f;
                // Indices 18 to 29 rise from the hub; 0 to 17 rise from the page border and are
                // skipped when there is no page pose or no emblem.
                for (int i = 0; i < 30; i++) {
                    boolean hub = i >= 18;
                    float life = 1.4f + i % 5 * 0.25f, q = (float) (((sec + i * 0.41) % life) / life);
                    float x, y;
                    if (hub) { x = 640f + ((i * 37) % 100 - 50) * 0.9f; y = 422f + (i * 13) % 40; }
                    else { if (PAGE_POSE == null || !l.emblem) continue; float[] e = edge(((i * 53) % 100) / 100f);
                        float[] w = pageToCanvas(e[0], e[1], PAGE_POSE[0], PAGE_POSE[1], PAGE_POSE[2], PAGE_POSE[3], PAGE_POSE[4]);
                        x = w[0]; y = w[1]; }
                    x += 8f * (float) Math.sin(sec * 2f + i) * q; y -= q * (50 + i % 4 * 14);
                    if (inWords(l, x, y, 3f)) continue;
                    float s = 2.2f + (i % 3) * 0.7f;
                    int col = mix(0xFFF0C8, fire, clamp(q * 1.4f));
                    sprite(x, y, s, s, sec * 90f + i * 30, col, a * (1f - q), 0.75f, 0.25f, 0.75f, 0.25f);
                }
                use(buffers, Layers.add(GLOW));
                // The additive pass adds a fire-coloured glow to every second ember, using the
                // same position formula but without the inWords test.
                for (int i = 0; i < 30; i += 2) {
                    boolean hub = i >= 18;
                    float life = 1.4f + i % 5 * 0.25f, q = (float) (((sec + i * 0.41) % life) / life);
                    float x, y;
                    if (hub) { x = 640f + ((i * 37) % 100 - 50) * 0.9f; y = 422f + (i * 13) % 40; }
                    else { if (PAGE_POSE == null || !l.emblem) continue; float[] e = edge(((i * 53) % 100) / 100f);
                        float[] w = pageToCanvas(e[0], e[1], PAGE_POSE[0], PAGE_POSE[1], PAGE_POSE[2], PAGE_POSE[3], PAGE_POSE[4]);
                        x = w[0]; y = w[1]; }
                    x += 8f * (float) Math.sin(sec * 2f + i) * q; y -= q * (50 + i % 4 * 14);
                    dot(x, y, 12f, fire, 0.5f * a * (1f - q));
                }
                break;
            }
            case 5: { // petals fall and tumble
                use(buffers, Layers.tex(GLOW));
                z = 0.52199996f;
                int rose = sig, deep = mix(sig, 0x3A0420, 0.45f);
                // 18 petals, each drawn as a dark shape with a smaller rose one on top, faded in
                // and out over their fall.
                for (int i = 0; i < 18; i++) {
                    float q = (float) (((sec * 0.045 * (0.8 + 0.3 * (i % 3)) + i * 0.173) % 1.0));
                    float x = 640f + ((float) (((i * 0.6180339f)) % 1.0) - 0.5f) * 820f + 34f * (float) Math.sin(sec * 0.8 + i);
                    float y = 30f + q * 540f;
                    if (Math.hypot(x - 640f, y - 424f) > 462.0 || inWords(l, x, y, 4f)) continue;
                    // The absolute cosine squeezes the petal's height to imitate tumbling.
                    float turn = (float) Math.abs(Math.cos(sec * 1.7 + i)); // tumbling
                    float fa = (float) Math.sin(Math.PI * q), rot = sec * 60f * (i % 2 == 0 ? 1 : -1) + i * 40;
                    sprite(x, y, 9f, 2f + 4.6f * turn, rot, deep, 0.85f * a * fa, 0f, 0f, 0.5f, 1f);
                    sprite(x, y, 6.5f, 1.4f + 3.4f * turn, rot, rose, 0.95f * a * fa, 0f, 0f, 0.5f, 1f);
                }
                break;
            }
            default:
                break;
        }
        motifDraws++;
        motifLast = modeI;
    }

    /** A small cross-shaped sparkle at (x, y). */
    private static void glint(float x, float y, float len, int rgb, float a) {
        beam(x, y, len, 2.4f, 0f, rgb, a); beam(x, y, 2.4f, len, 0f, rgb, a);
        dot(x, y, len * 0.9f, rgb, 0.45f * a); dot(x, y, 4f, 0xFFFFFF, a);
    }

    /** Filled ellipse with radii rx/ry rotated by rot degrees, as 16 wedges. */
    private static void ellipse(float cx, float cy, float rx, float ry, float rot, int rgb, float a) {
        int n = 16;
        double r = Math.toRadians(rot); float c = (float) Math.cos(r), s = (float) Math.sin(r);
        for (int i = 0; i < n; i++) {
            double t0 = i * 2 * Math.PI / n, t1 = (i + 1) * 2 * Math.PI / n;
            float x0 = rx * (float) Math.cos(t0), y0 = ry * (float) Math.sin(t0);
            float x1 = rx * (float) Math.cos(t1), y1 = ry * (float) Math.sin(t1);
            quad4(cx, cy, cx + x0 * c - y0 * s, cy + x0 * s + y0 * c, cx + x1 * c - y1 * s, cy + x1 * s + y1 * c,
                cx, cy, rgb, a);
        }
    }

    // Picks a random particle for the given mote mode.
    private static class_2394 mote(int m) {
        // One uniform draw picks the particle by cumulative thresholds; for mode 0, r below 0.3
        // gives the first type, 0.3 to 0.55 the second, 0.55 to 0.8 a coloured dust, and the rest
        // the last. Any mode outside 0 to 4 uses the default list.
        float r = PR.nextFloat();
        class_2394 particle;
        switch (m) {
            case 0:
                particle = r < 0.3F ? class_2398.field_23114
                        : r < 0.55F ? class_2398.field_22246
                        : r < 0.8F ? dust(0.43F, 0.88F, 0.73F) : class_2398.field_29643;
                break;
            case 1:
                particle = r < 0.35F ? dust(0.47F, 0.94F, 0.27F)
                        : r < 0.6F ? class_2398.field_11234
                        : r < 0.85F ? class_2398.field_17741 : class_2398.field_11237;
                break;
            case 2:
                particle = r < 0.35F ? class_2398.field_28013
                        : r < 0.65F ? class_2398.field_23956
                        : r < 0.85F ? dust(0.59F, 0.66F, 0.77F)
                        : new class_2388(class_2398.field_11206, class_2246.field_10491.method_9564());
                break;
            case 3:
                particle = r < 0.3F ? class_2398.field_20535
                        : r < 0.45F ? class_2398.field_20534
                        : r < 0.75F ? dust(0.8F, 0.88F, 0.24F)
                        : r < 0.9F ? class_2398.field_11219 : class_2398.field_11246;
                break;
            case 4:
                particle = r < 0.4F ? dust(0.78F, 0.12F, 0.1F)
                        : r < 0.55F ? class_2398.field_11239
                        : r < 0.8F ? class_2398.field_11240 : class_2398.field_22248;
                break;
            default:
                particle = r < 0.3F ? class_2398.field_11214
                        : r < 0.45F ? class_2398.field_23190
                        : r < 0.75F
                        ? new class_5743(new Vector3f(0.59F, 0.31F, 0.92F), new Vector3f(1.0F, 0.48F, 0.66F), 0.9F)
                        : class_2398.field_43379;
                break;
        }
        return particle;
    }

    /**
     * Coloured dust at size 0.8, with channels given as 0..1 floats.
     */
    private static class_2390 dust(float r, float g, float b) {
        return new class_2390(new Vector3f(r, g, b), 0.8F);
    }

    /**
     * Returns the motif counters, the two fixed motif angles in whole degrees (-20 and -28), the
     * figure's tilt in degrees and its head draw count.
     */
    public static long[] sinsForTests() {
        return new long[] { motifDraws, motifLast, moteCount, Math.round(Math.toDegrees(-0.3499999940395355)),
                Math.round(Math.toDegrees(-0.49000000953674316)), Math.round(Math.toDegrees(LichMenuFigure.deadTilt())),
                LichMenuFigure.headDraws };
    }

    // Rotates a point about the fan centre (640, 424) by the given degrees.
    private static float[] rot(float x, float y, float deg) {
        // Example: (740, 424) turned by 90 degrees becomes (640, 524), which is clockwise on the
        // y-down canvas.
        double r = Math.toRadians(deg);
        float dx = x - 640.0F;
        float dy = y - 424.0F;
        return new float[] { 640.0F + (float) (dx * Math.cos(r) - dy * Math.sin(r)),
                424.0F + (float) (dx * Math.sin(r) + dy * Math.cos(r)) };
    }

    /**
     * Draws edges, node discs, rings, badges and pips, and when overlays is true also label
     * backings, icons and the LABELS offsets for texts(); rot turns everything about the fan
     * centre and a scales every alpha. During a page turn it runs twice: for the outgoing layout
     * with overlays false and no hover, then for the current one.
     */
    private static void fanContent(class_310 client, L l, class_4587 m, class_4597 vc, int light, int hov, float rot, float a, boolean overlays) {
        if (a <= 0.01F) return;
        int silk = ink ? 14210770 : pal[6];
        int dim  = ink ? 6973542 : scale(pal[6], 0.5F);
        int gold = pal[0];
        int pale = ink ? 16777215 : pal[0];

        // Edges are queued as chalk and flushed in one batch after the loop.
        z = 0.52F;
        for (Edge e : l.edges) {
            boolean lit = e.lit;
            float w = lit ? 2.6F : 1.7F;
            float af = lit ? 1.0F : 0.62F;
            float gl = lit ? 1.0F : 0.42F;
            float al = af * a;
            float glo = gl * a;
            // This local int named ink hides the boolean field, hence LichMenuClient.ink on this
            // line.
            int ink = lit ? (LichMenuClient.ink ? 16777215 : mix(silk, 16777215, 0.35F)) : (LichMenuClient.ink ? 11052706 : mix(silk, dim, 0.35F));
            // Broken slightly at each end of a segment, and more widely after a knot.
            for (int i = 0; i + 3 < e.p.length; i += 2) {
                float[] a0 = rot(e.p[i], e.p[i + 1], rot);
                float[] b0 = rot(e.p[i + 2], e.p[i + 3], rot);
                float dx = b0[0] - a0[0];
                float dy = b0[1] - a0[1];
                float len = (float) Math.hypot(dx, dy);
                if (len < 1.0F) continue;
                // The first segment starts 0.6 units in, the one after a knot (i == 2) starts 3.5
                // units in, and every segment stops 0.6 short of its end.
                float o0 = i == 2 && e.knot ? 3.5F : 0.6F;
                chalkSeg(a0[0] + dx / len * o0, a0[1] + dy / len * o0, b0[0] - dx / len * 0.6F, b0[1] - dy / len * 0.6F, w, ink, al, pale, glo);
            }
            // The knot ring sits on the second point and needs at least three points.
            if (e.knot && e.p.length >= 6) {
                float[] kn = rot(e.p[2], e.p[3], rot);
                chalkArc(kn[0], kn[1], 3.2F, 0F, 360F, 1.4F, ink, al, pale, glo * 1.2F);
            }
        }
        chalkFlush(vc);
        // The traveling spark along the edge that ends at the bought node.
        if (overlays && l.buyNode >= 0 && l.buyNode < l.nodes.length && l.buyAt > 0L && t - l.buyAt < 34.0F) {
            // Runs for 34 ticks after buyAt, in the main pass only. The path is the edge whose
            // last point is nearest the bought node, accepted only within r + 14 of its centre.
            Node bn = l.nodes[l.buyNode];
            Edge path = null;
            float best = 1e9F;
            for (Edge e : l.edges) if (e.p.length >= 4) {
                float d = (float) Math.hypot(e.p[e.p.length - 2] - bn.x, e.p[e.p.length - 1] - bn.y);
                if (d < best) { best = d; path = e; }
            }
            if (path != null && best < bn.r + 14F) {
                // The head covers the whole path in 12 ticks, eased; the lit trail behind it then
                // fades over the following 22.
                float sp = clamp((t - l.buyAt) / 12.0F);
                float total = 0.0F;
                for (int i = 0; i + 3 < path.p.length; i += 2) total += (float) Math.hypot(path.p[i + 2] - path.p[i], path.p[i + 3] - path.p[i + 1]);
                float travel = total * ease(sp);
                float walked = 0.0F;
                use(vc, Layers.add(GLOW));
                z = 0.523F;
                int spark = ink ? 16777215 : mix(gold, 16777215, 0.4F);
                for (int i = 0; i + 3 < path.p.length; i += 2) {
                    float[] a0 = rot(path.p[i], path.p[i + 1], rot);
                    float[] b0 = rot(path.p[i + 2], path.p[i + 3], rot);
                    float len = (float) Math.hypot(b0[0] - a0[0], b0[1] - a0[1]);
                    // How much of this segment the head has passed: 0 before it arrives, the full
                    // length once past.
                    float lit = Math.min(len, Math.max(0.0F, travel - walked));
                    if (lit > 0.0F) {
                        float fx = a0[0] + (b0[0] - a0[0]) * lit / len;
                        float fy = a0[1] + (b0[1] - a0[1]) * lit / len;
                        float mx = (a0[0] + fx) / 2.0F;
                        float my = (a0[1] + fy) / 2.0F;
                        float ang = (float) Math.toDegrees(Math.atan2(fy - a0[1], fx - a0[0]));
                        float wake = 1.0F - clamp((t - l.buyAt - 12.0F) / 22.0F);
                        float ai = 0.7F * wake * a;
                        beam(mx, my, lit + 6.0F, 7.0F, ang, gold, ai);
                    }
                    // The head lies in this segment; SPARK_AT hands its point to particles() for a
                    // spark burst.
                    if (travel >= walked && travel <= walked + len) {
                        float f = (travel - walked) / len;
                        float px = a0[0] + (b0[0] - a0[0]) * f;
                        float py = a0[1] + (b0[1] - a0[1]) * f;
                        if (sp < 1.0F) {
                            dot(px, py, 34.0F, 16777215, 0.95F * a);
                            dot(px, py, 90.0F, spark, 0.6F * a);
                            SPARK_AT = new float[] { px, py };
                        }
                    }
                    walked += len;
                }
                // On arrival: an expanding ring and a fading bloom at the bought node.
                if (sp >= 1.0F) {
                    // After arrival at tick 12, a ring expands by 40 units and a bloom fades over
                    // 16 ticks.
                    float imp = clamp((t - l.buyAt - 12.0F) / 16.0F);
                    float[] c = rot(bn.x, bn.y, rot);
                    arc(c[0], c[1], bn.r + 4.0F + 40.0F * ease(imp), 0F, 360F, 2.2F, spark, (1.0F - imp) * a);
                    dot(c[0], c[1], bn.r * 8.0F * (0.5F + imp), gold, (1.0F - imp) * 0.8F * a);
                }
            }
        }
        // Soft aura behind each node, stronger by state and on hover.
        use(vc, Layers.add(GLOW));
        z = 0.52599996F;
        for (int i = 0; i < l.nodes.length; i++) {
            Node n = l.nodes[i];
            float[] c = rot(n.x, n.y, rot);
            boolean h0 = hov >= 0 && n.h == hov;
            // State 3 is strongest at 0.60, 2 is 0.42, 1 pulses between 0.22 and 0.46, 5 is 0.20
            // and others 0.08; hover adds 0.4, and a recent buy adds up to 0.9 more, fading over
            // 28 ticks.
            float aur = n.s == 3 ? 0.60F : n.s == 2 ? 0.42F : n.s == 1 ? 0.34F + 0.12F * (float) Math.sin(sec * 2.4F + i) : n.s == 5 ? 0.20F : 0.08F;
            if (h0) aur += 0.4F;
            // In-panel buy confirmation: a long soft bloom.
            if (l.buyNode == i && l.buyAt > 0L && t - l.buyAt < 28.0F) aur += 0.9F * (1.0F - clamp((t - l.buyAt) / 28.0F));
            if (aur > 0.0F) dot(c[0], c[1], n.r * 3.6F, gold, aur * a * (!ink ? 1.0F : 0.55F));
        }
        // Rotated centres and radii; a just-bought node pops, a hovered one grows slightly.
        float[] r0 = new float[l.nodes.length];
        float[][] pc = new float[l.nodes.length][];
        for (int i = 0; i < l.nodes.length; i++) {
            Node n = l.nodes[i];
            float[] c = rot(n.x, n.y, rot);
            pc[i] = c;
            boolean h0 = hov >= 0 && n.h == hov;
            // The pop peaks at 1.25x seven ticks after a buy and is back to 1 at tick 14, staying
            // there until the 28-tick window ends.
            float pop = l.buyNode == i && l.buyAt > 0L && t - l.buyAt < 28.0F
                    ? 1.0F + 0.25F * (float) Math.sin(Math.PI * clamp((t - l.buyAt) / 14.0F)) : 1.0F;
            r0[i] = n.r * (h0 ? 1.08F : 1.0F) * pop;
        }
        int tint = ink ? (0x060606) : mix(0, pal[5], 0.75F);
        int sheen = !ink ? mix(pal[0], 16777215, 0.3F) : mix(pal[1], 16777215, 0.35F);
        use(vc, Layers.soft(GLASS_DISC));
        z = 0.528F;
        for (int i = 0; i < l.nodes.length; i++) {
            Node n = l.nodes[i];
            // Discs extend 5 units past the ring radius on each side.
            float d = (r0[i] + 5.0F) * 2.0F;
            float ah = n.s == 0 || n.s == 4 ? 0.72F : (0.92F);
            sprite(pc[i][0], pc[i][1], d, d, 0F, tint, ah * a);
            nodePanelDraws += 1L;
        }
        use(vc, Layers.add(GLASS_DISC_S));
        z = 0.529F;
        for (int i = 0; i < l.nodes.length; i++) {
            Node n = l.nodes[i];
            float d = (r0[i] + 5.0F) * 2.0F;
            boolean h0 = hov >= 0 && n.h == hov;
            float ah = (n.s == 0 || n.s == 4 ? 0.22F : (0.42F)) + (h0 ? 0.30F : 0F);
            // The sheen turns at 16 degrees per second, offset by 47 degrees per node.
            sprite(pc[i][0], pc[i][1], d, d, sec * 16.0F + i * 47, sheen, ah * a);
        }
        // State rings around each node.
        use(vc, Layers.tex(GLOW));
        z = 0.530F;
        for (int i = 0; i < l.nodes.length; i++) {
            Node n = l.nodes[i];
            float[] c = pc[i];
            boolean h0 = hov >= 0 && n.h == hov;
            float r = r0[i];
            // State 1: ring plus a pulsing outer ring; 2: single ring; 3: heavy accent ring plus
            // outer ring; 4: sparse 10-dash ring in the dim colour; 5: thin ring; anything else: a
            // 12-dash ring.
            switch (n.s) {
                case 1: {
                    // A soft pulsing outer ring.
                    float pulse = 0.55F + 0.35F * (float) Math.sin(sec * 2.4F + i);
                    chalkArc(c[0], c[1], r, 0F, 360F, 1.7F, silk, 0.95F * a, pale, 0.6F * a);
                    chalkArc(c[0], c[1], r + 5F, 0F, 360F, 1.1F, gold, pulse * a, gold, 0.7F * pulse * a);
                    break;
                }
                case 2:
                    chalkArc(c[0], c[1], r, 0F, 360F, 1.9F, silk, a, pale, 0.8F * a);
                    break;
                case 3:
                    chalkArc(c[0], c[1], r, 0F, 360F, 2.4F, gold, a, pale, 0.8F * a);
                    chalkArc(c[0], c[1], r + 5F, 0F, 360F, 1.2F, gold, 0.8F * a, gold, 0.6F * a);
                    break;
                case 4:
                    chalkDashed(c[0], c[1], r, 10, 0.6F, 0F, 1.2F, dim, 0.8F * a, pale, 0.15F * a);
                    break;
                case 5:
                    chalkArc(c[0], c[1], r, 0F, 360F, 1.5F, silk, 0.8F * a, pale, 0.45F * a);
                    break;
                default:
                    chalkDashed(c[0], c[1], r, 12, 0.62F, 0F, 1.1F, mix(dim, silk, 0.3F), 0.85F * a, pale, 0.20F * a);
            }
            // Hover ring.
            if (h0) chalkArc(c[0], c[1], r + 3F, 0F, 360F, 1.6F, 16777215, 0.9F * a, 16777215, 0.6F * a);
        }
        chalkFlush(vc);
        // Corner badge at the upper right of each node except kind 3.
        use(vc, Layers.tex(GLOW));
        z = 0.53099996F;
        for (int i = 0; i < l.nodes.length; i++) {
            Node n = l.nodes[i];
            if (n.k == 3) continue;
            float[] c = pc[i];
            float r = r0[i];
            // Placed up-right at 45 degrees just outside the ring; a second, offset disc in the
            // tint colour is drawn over it, leaving a crescent.
            float rd = n.k == 0 ? 4.6F : 3.6F;
            float cxx = c[0] + (r + rd + 3.0F) * 0.7071F;
            float cyy = c[1] - (r + rd + 3.0F) * 0.7071F;
            // States 0 and 4 count as inactive here and in the icon dimming below.
            boolean inb = n.s != 0 && n.s != 4;
            disc(cxx, cyy, rd, inb ? silk : (dim), inb ? 0.95F * a : 0.6F * a);
            disc(cxx + rd * 0.45F, cyy - rd * 0.2F, rd * 0.82F, tint, a);
        }
        use(vc, Layers.tex(GLOW));
        for (int i = 0; i < l.nodes.length; i++) {
            Node n = l.nodes[i];
            float[] c = rot(n.x, n.y, rot);
            float r = r0[i];
            // Five pips below the node, filled up to n.pip.
            if (n.pip >= 0) {
                // A negative pip hides the row; otherwise five pips fan over 56 degrees under the
                // node. Example: pip 2 fills the two pips at angles 152 and 166, which lie to the
                // right of straight down.
                for (int k = 0; k < 5; k++) {
                    float ang = -28 + k * 14;
                    float px = c[0] + (r + 7.0F) * (float) Math.sin(Math.toRadians(180 + ang));
                    float py = c[1] - (r + 7.0F) * (float) Math.cos(Math.toRadians(180 + ang));
                    if (k < n.pip) disc(px, py, 2.1F, gold, a);
                    else arc(px, py, 2.1F, 0F, 360F, 0.8F, (dim), a);
                }
            }
            // Check mark badge.
            if (n.tick) {
                float bx = c[0] + r * 0.75F;
                float by = c[1] - r * 0.75F;
                disc(bx, by, 6.0F, 0x0A0A0A, a);
                line(bx - 3.0F, by, bx - 1.0F, by + 2.5F, 1.4F, silk, a);
                line(bx - 1.0F, by + 2.5F, bx + 3.2F, by - 2.5F, 1.4F, silk, a);
            }
        }

        // The outgoing-page pass stops here, with no labels, icons or LABELS update.
        if (!overlays) return;
        // Label backings.
        use(vc, Layers.soft(GLOW));
        z = 0.69F;
        // Backings for labels that are always shown, or for hide-until-hover labels whose node is
        // hovered.
        for (Node n : l.nodes) if (!n.ho || hov >= 0 && n.h == hov) {
            float[] c = rot(n.x, n.y, rot);
            labelBox(n, c[0] - n.x, c[1] - n.y, a);
        }
        for (Node n : l.nodes) {
            // Icons need alpha of at least 0.35 and a non-empty stack.
            if (n.i.method_7960() || a < 0.35F) continue;
            float[] c = rot(n.x, n.y, rot);
            float is = n.r * (n.k == 0 ? 1.62F : 1.55F);
            // A node stack whose tag holds GwDkIcon (checked with type 99) set to 0, 1 or 2 is
            // drawn as that death-knight icon instead of the item.
            int dk = n.i.method_7985() && n.i.method_7969().method_10573("GwDkIcon", 99) ? n.i.method_7969().method_10550("GwDkIcon") : -1;
            if (dk >= 0 && dk < 3) {
                // A flat texture icon, greyed for inactive nodes.
                float z0 = z;
                // z is saved before and restored after, so the following item icons keep the depth
                // they had.
                use(vc, Layers.tex(DK[dk] == null ? DK_FALLBACK[dk] : DK[dk]));
                z = 0.75F;
                boolean off = n.s == 0 || n.s == 4;
                int col = off ? 0x5A5A5A : 0xFFFFFF;
                sprite(c[0], c[1], is * 0.78F, is * 0.78F, 0F, col, a);
                z = z0;
            } else {
                icon(client, n.i, m, vc, c[0], c[1], is, light, n.s == 0 || n.s == 4);
            }
        }

        // Rotation offsets of each node, kept for the later label pass.
        LABELS.clear();
        // One offset per node, in node order; texts() adds them to each label position, and
        // LABEL_L ties them to this layout.
        for (Node n : l.nodes) { float[] c = rot(n.x, n.y, rot); LABELS.add(new float[] { c[0] - n.x, c[1] - n.y }); }
        LABEL_SPIN = rot; LABEL_ALPHA = a; LABEL_L = l;
    }

    private static void labelBox(Node n, float ox, float oy, float a) {
        // The box is the wider of title and subtitle plus 6, tall enough for both lines and
        // spacing; its left edge follows the label alignment with 3 units of padding on the
        // anchored side.
        if (n.t.isEmpty() && n.u.isEmpty()) return;
        float tw = LichMenuText.width(n.t, n.ts);
        float uw = n.u.isEmpty() ? 0.0F : LichMenuText.width(n.u, n.us);
        float bw = Math.max(tw, uw) + 6.0F;
        float bh = LichMenuText.height(n.ts) + (n.u.isEmpty() ? 0.0F : 2.0F + LichMenuText.height(n.us)) + 4.0F;
        float tx0 = n.al == 0 ? n.tx - bw / 2.0F : n.al == 1 ? n.tx - 3.0F : n.tx - bw + 3.0F;
        float by = n.ty - 2.0F;
        float ix = tx0 + ox, iy = by + oy;
        // Soft backing plate behind the label; ink mode adds a denser inner one.
        beam(ix + bw / 2.0F, iy + bh / 2.0F, bw + 22.0F, bh + 16.0F, 0F, ink ? 0x050505 : pal[5], (ink ? 0.95F : 0.62F) * a);
        if (ink) beam(ix + bw / 2.0F, iy + bh / 2.0F, bw + 8.0F, bh + 4.0F, 0F, 0x050505, (0.60F) * a);
    }

    // ===== fan-out hub =====

    private static void hub(class_310 client, L l, class_4587 m,
            class_4597 p, int overlay, int hover, String hid, float ui) {
        // The hub radius grows with ui to 36; the phase arc spans ph × 360 degrees centred on the
        // bottom, so ph 0.5 draws a half ring from 90 to 270.
        float mr = 36f * ui;
        float ph = LichMenuPalette.PHASE[modeI];
        int lit = ink ? pal[1] : pal[0];
        // "moon" is the hub's hit id.
        boolean hov = "moon".equals(hid);

        if (ink) {
            // === ink mode: a glowing core with a wide bloom and scattered motes ===
            float rr = 56f * ui;
            float cx = 640f, cy = 399f;
            use(p, Layers.add(GLOW));
            z = 0.52599996f;
            dot(cx, cy, rr * 3.2f, lit, 0.50f * l.fanDim);                 // wide outer bloom
            use(p, Layers.tex(GLOW));
            z = 0.530f;
            disc(cx, cy, rr, lit, 0.96f * l.fanDim);                       // the dense core ember
            // motes scattered in a loose ring around the core
            for (int i = 0; i < 10; i++) {
                float a = i * 36f + 11f * (float) Math.sin(i * 2.1f);
                float d = rr + 2f + (i * 7 % 4) * 3f;
                disc(cx + d * (float) Math.sin(Math.toRadians(a)),
                     cy - d * (float) Math.cos(Math.toRadians(a)),
                     2.2f + (i % 3), lit, 0.9f * l.fanDim);
            }
            // Hover adds a turning dashed ring and armorOff a thin closed ring, both dark in ink
            // mode.
            if (hov) dashed(cx, cy, rr + 7f, 24, 0.5f, sec * 8f, 1.2f, 0x111111, 0.90f);
            if (l.armorOff) arc(cx, cy, rr + 3f, 0, 360, 1.4f, 0x111111, 0.80f);
        } else {
            // === light mode: a pale disc with a phase arc and a chalk outline ===
            use(p, Layers.tex(GLOW));
            z = 0.530f;
            disc(640, 391, mr, pal[5], 0.85f * l.fanDim);
            arc(640, 391, mr * 0.82f, 180 - ph * 180f, 180 + ph * 180f, mr * 0.36f, lit,
                    0.55f * l.fanDim);
            chalkArc(640, 391, mr, 0, 360, 1.4f, pal[6], 0.8f * l.fanDim, pal[0], 0.5f * l.fanDim);
            if (hov) chalkDashed(640, 391, mr + 6f, 20, 0.5f, sec * 8f, 1.2f, 0xFFFFFF, 0.90f,
                    0xFFFFFF, 0.4f);
            if (l.armorOff) chalkArc(640, 391, mr + 3f, 0, 360, 1.0f, pal[1], 0.70f, pal[1], 0.3f);
            chalkFlush(p);
            use(p, Layers.add(GLOW));
            z = 0.53199995f;
            dot(640, 391, mr * 3.4f, lit, (hov ? 0.55f : 0.35f) * l.fanDim);
        }

        // The figure only appears once ui passes 0.3.
        if (l.body && ui > 0.3f) body(client, l, m, p, overlay, ui);
    }

    private static void body(class_310 client, L l, class_4587 m,
            class_4597 p, int overlay, float ui) {
        // Needs the camera entity to be a class_742 whose UUID is the owner's; after a legacy
        // failure the whole body step is skipped.
        if (bodyFailed || !(client.method_1560() instanceof class_742 e)
                || l.owner == null || !e.method_5667().equals(l.owner)) return;
        // Draw the player's figure; fall back to the entity render if that fails.
        float feet = 533, zk = 0.083f;
        int glow = ink ? pal[1] : pal[0];
        // Figure alpha ramps from 0 at ui 0.3 to 0.8 at ui 0.7.
        boolean ok = LichMenuFigure.draw(client, e, m, p, 640, feet, 0.75f, 4.9f, zk,
                l.armorOff, glow, 0.8f * clamp((ui - 0.3f) / 0.4f), client.method_1488());
        // legacyBody runs only when LichMenuFigure.draw returns false.
        if (!ok) legacyBody(client, l, m, p, e);

        // ===== the held weapon; a plain sword when the dark item is empty =====
        mat = FLAT;
        class_1799 sword = l.dark.method_7960()
                ? new class_1799(net.minecraft.class_1802.field_22022) : l.dark;
        // The hand point is (651, 429.4) on the canvas.
        float ex = 651, ey = feet - 117.600006f + 14;           // weapon hand
        // The sword is drawn flat onto the page at an angle, with a glow along the blade
        // and a blood drip at the hand.
        float th = (float) Math.toRadians(28);     // blade tip leans toward the fan
        // (dx, dy) is the blade's unit direction, 28 degrees off vertical; the item's centre sits
        // 5 units back along it ((24 - 34) / 2), and its size is 58 / 1.32 ≈ 43.9.
        float dx = -(float) Math.sin(th), dy = (float) Math.cos(th);
        float vis = 34f, bur = 24f;                // visible past the hand  vs buried in it
        float cx = ex + dx * (bur - vis) / 2f, cy = ey + dy * (bur - vis) / 2f;
        float size = (vis + bur) / 1.32f;
        // glow along the blade, drawn before the sword itself
        use(p, Layers.add(GLOW));
        z = 0.765f;
        // The blade glow is centred 18.7 units (0.55 × 34) from the hand along -(dx, dy).
        float hx = ex - dx * vis * 0.55f, hy = ey - dy * vis * 0.55f;
        beam(hx, hy, vis * 1.5f, 12f, (float) Math.toDegrees(Math.atan2(dy, dx)), glow,
                0.45f * ui);
        beam(hx, hy, vis * 1.2f, 4f, (float) Math.toDegrees(Math.atan2(dy, dx)), 0xFFFFFF,
                0.22f * ui);
        dot(hx, hy, 60f, glow, 0.25f * ui);
        // The item pose: placed at the blade centre, turned by the blade angle plus 45 degrees,
        // scaled with y flipped, then multiplied by a matrix with m02 and m12 set to -0.75 before
        // the item renderer draws it.
        m.method_22903();
        m.method_46416(cx, cy, 0.771f);
        m.method_22907(class_7833.field_40718.rotationDegrees(
                (float) Math.toDegrees(Math.atan2(dy, dx)) + 45f));
        m.method_22905(size, -size, 0.04f);
        m.method_23760().method_23761().mul(new Matrix4f().m02(-0.75f).m12(-0.75f));
        // render the sword item through the item renderer
        client.method_1480().method_23178(sword, class_811.field_4317, 0xF000F0,
                overlay, m, p, client.field_1687, 0);
        m.method_22909();
        swordDraws++;
        // Recorded after every sword draw, for figureSwordForTests.
        swordForTests = class_7923.field_41178.method_10221(sword.method_7909())
                + (sword.method_7985() && sword.method_7969().method_10577("HerDarkness")
                        ? "+HerDarkness" : "");
        // blood dripping from the hand
        use(p, Layers.tex(GLOW));
        z = 0.780f;
        int blood = 0x9E0F16;
        // One drop slides 5 units down the right trail every 1 / 0.35 ≈ 2.86 seconds.
        float drip = (float) ((sec * 0.35) % 1.0);
        line(ex - 1f, ey + 1f, ex - 2f, ey + 13f, 1.6f, blood, 0.9f * ui);
        line(ex + 3f, ey + 2f, ex + 3.5f, ey + 9f + 5f * drip, 1.3f, blood, 0.85f * ui);
        disc(ex + 3.5f, ey + 10f + 5f * drip, 1.5f, blood, 0.9f * ui);
        disc(ex - 2f, ey + 14f, 1.7f, blood, 0.9f * ui);
        // red glow at the hand
        use(p, Layers.add(GLOW));
        dot(ex, ey + 4f, 18f, 0xFF2020, 0.35f * ui);
    }

    /** Fallback: the entity render with the body and head angles zeroed, used when
     *  the figure draw fails. */
    private static void legacyBody(class_310 client, L l, class_4587 m,
            class_4597 p, class_1657 e) {
        // Scales the player so its height becomes 150.528 canvas units, with heights under 0.5
        // treated as 0.5. Example: height 1.8 gives k ≈ 83.6.
        float h = Math.max(0.5f, e.method_17682());
        float k = 150.528f / h;
        // All eight rotation values are saved before zeroing, and the finally block restores them
        // even when the render throws.
        float by = e.field_6283, pby = e.field_6220, hy = e.field_6241, phy = e.field_6259;
        float yw = e.method_36454(), pyw = e.field_5982, pi = e.method_36455(), ppi = e.field_6004;
        net.minecraft.class_898 d = client.method_1561();
        m.method_22903();
        try {
            e.field_6220 = 0;
            e.field_6283 = 0;
            e.field_6259 = 0;
            e.field_6241 = 0;
            e.method_36456(0);
            e.field_5982 = 0;
            e.method_36457(0);
            e.field_6004 = 0;
            // crossPose and hideArmor are set only around this one render call.
            crossPose = true;
            hideArmor = l.armorOff;
            m.method_46416(640, 533, 0.75f);
            m.method_22905(k, -k, 0.05f / Math.max(0.3f, e.method_17681()));
            // Turned off for this render and back on in the finally block.
            d.method_3948(false);
            d.method_3954(e, 0, 0, 0.0, 0, 1, m, p, 0xF000F0);
        } catch (Throwable x) {
            // Any throwable disables the body for good, since bodyFailed is never reset, and is
            // logged once; the finally block still restores the entity.
            bodyFailed = true;
            LOG.warn("The Lich grimoire could not draw your body ({}); it is left out",
                    x.toString());
            return;
        } finally {
            crossPose = false;
            hideArmor = false;
            e.field_6283 = by;
            e.field_6220 = pby;
            e.field_6241 = hy;
            e.field_6259 = phy;
            e.method_36456(yw);
            e.field_5982 = pyw;
            e.method_36457(pi);
            e.field_6004 = ppi;
            d.method_3948(true);
            m.method_22909();
        }
    }

    // ===== the emblem page with its tabs and controls, which tilt with the page =====

    private static void emblem(class_310 client, L l, class_4587 m,
            class_4597 p, int overlay, int hover, String hid, float u) {
        // Nothing draws until the unfurl is above zero; u then drives alpha, lift and the tilt
        // offset.
        if (u <= 0f) return;
        float bob = 2f * (float) Math.sin(sec * 1.15f);
        // The tilt sways ±1.1 degrees and starts 7 degrees back, settling as u reaches 1; lift
        // starts 18 units down.
        float tilt = 1.1f * (float) Math.sin(sec * 0.6f) - 7f * (1f - u);
        float lift = 18f * (1f - u);                                   // rises as it opens
        float cx = 114.12f;
        float cy = 231.88f + bob + lift;
        // w and h are the page's 276 × 324 page units at the 0.74 scale used by pageToCanvas.
        float w = 204.24f, h = 239.76001f;
        int wi = Math.max(0, l.mi);
        int fire = pal[8];
        int hot = ink ? mix(pal[1], 0xFFFFFF, 0.25f) : mix(pal[0], 0xFFFFFF, 0.45f);

        // === the page sprite, crossfading between its dark and light looks ===
        float lk = l.lookAt > 0 ? clamp((t - l.lookAt) / 16f) : 1f;   // look crossfade progress
        // Stored every frame for particles() and the mode-4 motif, which map border points with
        // it.
        PAGE_POSE = new float[]{cx, cy, w, h, tilt};
        // Example: pk "H_blood" with look 0 gives current "page_H_blood_dark" and old
        // "page_H_blood_light".
        String pn = "page_" + pk + "_", cur = pn + (l.look == 0 ? "dark" : "light"),
               old = pn + (l.look == 0 ? "light" : "dark");
        double tr = Math.toRadians(tilt);
        // The sprite centre sits 15 units below the pose centre, along the tilted vertical.
        float pcx = cx - 15f * (float) Math.sin(tr), pcy = cy + 15f * (float) Math.cos(tr);
        float breath = 0.82f + 0.18f * (float) Math.sin(sec * 2.2f);
        float flick = 0.92f + 0.08f * (float) Math.sin(sec * 7.3f) * (float) Math.sin(sec * 3.1f + 1f);

        z = 0.551f;
        // The old look fades out over 16 ticks after lookAt while the new one fades in; outside a
        // swap only the current look is drawn.
        if (lk < 1f) {                                 // look swap: fade out the old look
            use(p, Layers.soft(X(old)));
            sprite(pcx, pcy, 332.24f, 397.76f, tilt, 0xFFFFFF, u * (1f - lk));
            use(p, Layers.add(X(old + "_l")));
            sprite(pcx, pcy, 332.24f, 397.76f, tilt, 0xFFFFFF, u * (1f - lk));
        }
        use(p, Layers.soft(X(cur)));
        z = 0.5515f;
        sprite(pcx, pcy, 332.24f, 397.76f, tilt, 0xFFFFFF, u * lk);
        use(p, Layers.add(X(cur + "_l")));
        z = 0.552f;
        // The light layer breathes and flickers from two multiplied sines.
        sprite(pcx, pcy, 332.24f, 397.76f, tilt, 0xFFFFFF, u * lk * breath * flick);
        // A slightly larger fire-tinted copy pulses behind the edge.
        sprite(pcx, pcy, 336.22687f, 401.7376f, tilt, fire,
                u * lk * 0.22f * (0.5f + 0.5f * (float) Math.sin(sec * 3.7f)));
        pageDraws++;

        // === fire along the page; the flat jets below stand in when the geo model is missing ===
        m.method_22903();
        // Pose for LichMenuGeo.fire: origin at the page's top-left corner, tilted with the page,
        // 11.84 canvas units per model unit, y flipped.
        m.method_46416(cx, cy, 0.556f);
        m.method_22907(class_7833.field_40718.rotationDegrees(tilt));
        m.method_46416(-w / 2f, -h / 2f, 0f);
        m.method_22905(11.84f, -11.84f, 1f);
        boolean geo = LichMenuGeo.fire(m, p, sec, fire, u, 0xF000F0);
        m.method_22909();
        mat = FLAT;
        // embers rising off the page edge
        use(p, Layers.add(GLOW));
        z = 0.55700004f;
        for (int i = 0; i < 34; i++) {                          // sparse embers drifting up, off the page
            float life = 1f + 0.8f * (i * 37 % 10) / 10f;
            float ph = ((sec + i * 0.37f) % life) / life;             // 0 bottom → 1 top
            float ex = (i * 53 % 100) / 100f;
            float[] e = edge(ex);
            // Each ember starts at a fixed border spot and rises 10 to 24.4 page units while
            // fading.
            float px = e[0], py = e[1] - ph * (10 + 16 * (i * 13 % 10) / 10f);
            float dx = 6f * (float) Math.sin(i + sec);
            float[] q = pageToCanvas(px + dx, py, cx, cy, w, h, tilt);
            dot(q[0], q[1], 5f, mix(fire, 0xFFFFFF, 0.55f), u * (1f - ph) * 0.9f);
        }
        if (!geo) {                                 // fallback jet columns off the page edge
            for (int i = 0; i < 22; i++) {
                float[] e = edge(i / 22f);
                float fl = 0.6f + 0.4f * (float) Math.sin(sec * (2.2f + i * 0.06f) + i);
                float[] q = pageToCanvas(e[0], e[1] - 3f, cx, cy, w, h, tilt);
                beam(q[0], q[1] - 4f * fl, 5f, 10f * fl, 90f, fire, u * 0.6f);
            }
        }

        // === the mode moon and the three death knight tabs, placed on the page ===
        float[] mc = pageToCanvas(150f, 216f, cx, cy, w, h, tilt);
        use(p, Layers.tex(GLOW));
        z = 0.558f;
        float ph = LichMenuPalette.PHASE[modeI];
        float mr = 12.728001f;
        // Same phase arc as the hub, turned by the page tilt; its colour follows the page look.
        arc(mc[0], mc[1], mr * 0.55f, 180 - ph * 180f + tilt, 180 + ph * 180f + tilt,
                mr * 0.9f, l.look == 0 ? 0xD6D8DE : 0x2A1E16, u * 0.9f);
        // The ids "modemoon", "dk:0" to "dk:2", "theme", "look" and "modebar" are hit ids from the
        // layout; their hover also sets HOVER_NAME for texts().
        if ("modemoon".equals(hid)) {
            dashed(mc[0], mc[1], 19.060001f, 18, 0.5f, sec * 10f, 1.3f, 0xFFFFFF, u);
            use(p, Layers.add(GLOW));
            dot(mc[0], mc[1], 70f, pal[0], 0.5f * u);
            HOVER_NAME = new Object[]{"NEXT MODE", mc[0], mc[1] + 22f};
            use(p, Layers.tex(GLOW));
        }
        for (int k = 0; k < 3; k++) {
            // Tabs sit 62.3 page units from the moon, at the angles in LichMenuLayout.SEG_ANG.
            float[] wc = pageToCanvas(150f + 62.3f * (float) Math.sin(Math.toRadians(LichMenuLayout.SEG_ANG[k])),
                    216f - 62.3f * (float) Math.cos(Math.toRadians(LichMenuLayout.SEG_ANG[k])), cx, cy, w, h, tilt);
            // A tab is active only when dkOn is set and it is the selected dk.
            boolean act = l.dkOn && k == l.dk;
            boolean hov = ("dk:" + k).equals(hid);
            if (hov) {
                dashed(wc[0], wc[1], 20.54f, 16, 0.5f, sec * 10f, 1.3f, 0xFFFFFF, u);
                HOVER_NAME = new Object[]{l.dkOn ? LichMenuPalette.DK_NAME[k] + (act ? "  (ARMOUR)" : "") : "NEEDS DEATH KNIGHTS MOD",
                        wc[0], wc[1] + 20f};
            }
            if (l.dkTo == k && l.dkAt > 0 && t - l.dkAt < 9f) {   // equip sweep: a ring expands out
                float q = (t - l.dkAt) / 9f;
                arc(wc[0], wc[1], (20f + 22f * q) * 0.74f, 0, 360, 2f, DK_COL[k], u * (1f - q));
            }
            if (act) {
                use(p, Layers.add(GLOW));
                z = 0.5585f;
                dot(wc[0], wc[1], 80.808f, DK_COL[k], u * (0.6f + 0.15f * (float) Math.sin(sec * 2.6f)));
            }
            use(p, Layers.tex(DK[k] == null ? DK_FALLBACK[k] : DK[k]));
            z = 0.559f;
            float s = 26.935999f * (act ? 1.12f : 1f);
            // Inactive tabs are greyed, darker still when dkOn is false, in which case a diagonal
            // strike is added below.
            int col = act ? 0xFFFFFF : (l.dkOn ? 0x777777 : 0x4A4A4A);   // dim, desaturated when off
            sprite(wc[0], wc[1], s, s, 0f, col, u * (act ? 1f : (l.dkOn ? 0.7f : 0.5f)));
            if (DK_BADGE[k]) {                          // badge marker at the tab's corner
                use(p, Layers.tex(BADGE));
                sprite(wc[0] + s * 0.38f, wc[1] - s * 0.32f, 7f, 8f, 0f, act ? 0xFFFFFF : 0x808080, u);
            }
            use(p, Layers.tex(GLOW));
            if (act) arc(wc[0], wc[1], 17.54f, 0, 360, 1.5f, DK_COL[k], u);
            if (!l.dkOn) line(wc[0] - 7f, wc[1] + 7f, wc[0] + 7f, wc[1] - 7f, 1.4f, 0x8A8885, 0.8f * u);
        }
        // mode change: a trail of dots sweeps round to the selected tab
        if (l.modeAt > 0 && t - l.modeAt < 20f && l.modeTo >= 0) {
            // The trail runs from tick 4 to 16 after modeAt, sweeping 324 degrees toward the
            // selected tab's angle; 12 dots 5 degrees apart, each smaller and fainter than the one
            // ahead.
            float q = clamp((t - l.modeAt - 4f) / 12f);
            if (q > 0f && q < 1f) {
                float a1 = LichMenuLayout.SEG_ANG[Math.max(0, l.dk) % 3] - 360f * (1f - q) * 0.9f;
                use(p, Layers.add(GLOW));
                z = 0.560f;
                for (int s = 0; s < 12; s++) {
                    float a = a1 - s * 5f;
                    float[] pp = pageToCanvas(150f + 89f * (float) Math.sin(Math.toRadians(a)),
                            216f - 89f * (float) Math.cos(Math.toRadians(a)), cx, cy, w, h, tilt);
                    dot(pp[0], pp[1], 10f - s * 0.6f, pal[0],
                            u * (1f - s / 12f));
                }
            }
        }

        // ===== the page controls =====
        use(p, Layers.tex(GLOW));
        z = 0.67f;
        // Both toggles outline in white when hovered.
        boolean hT = "theme".equals(hid), hL = "look".equals(hid);
        int chalk = ink ? 0xD8D6D2 : pal[6];
        int mcol = ink ? pal[1] : pal[0];
        {   // theme toggle: capsule track with a sliding knob
            float x = 244f;
            capsule(x, 150, 250, 13f, ink ? 0x080808 : pal[5], 0.88f * u, mcol, u, hT);
            line(x, 180, x, 220, 1.2f, mix(mcol, 0, 0.35f), 0.9f * u);
            // The knob slides over 10 ticks from the opposite end to 166 (theme 0) or 234 (theme
            // 1); with no theme stamp it rests at its end.
            float kt = l.themeAt > 0 ? ease((t - l.themeAt) / 10f) : 1f;
            float ky = (l.theme == 0 ? 166f : 234f), from = (l.theme == 0 ? 234f : 166f);
            float knob = from + (ky - from) * kt;
            capsule(x, knob - 13f, knob + 13f, 9f, mix(mcol, 0, 0.55f), 0.95f * u,
                    mix(mcol, 0xFFFFFF, 0.25f), u, false);
        }
        // look toggle: a dark and a light page swatch
        {
            float x = 244f;
            capsule(x, 274, 336, 13f, ink ? 0x080808 : pal[5], 0.88f * u, mcol, u, hL);
            // Two swatches, dark at y 291 and light at 319; the selected one is framed and drawn
            // at full alpha.
            for (int k = 0; k < 2; k++) {
                float py = (k == 0) ? 291f : 319f;
                boolean on = l.look == k;
                float lk2 = l.lookAt > 0 ? ease((t - l.lookAt) / 10f) : 1f;
                int fill = (k == 0) ? 0x141016 : 0xCEBA92;
                // Another local named ink hides the field inside this loop; it holds the swatch's
                // text-line colour.
                int ink = (k == 0) ? 0xD6D8DE : 0x3A2A1E;
                float al = on ? u : 0.45f * u;
                if (on) {                                   // selected: framed
                    quad(x - 9, py - 11, x + 9, py + 11, mix(mcol, 0, 0.55f), 0.9f * u * lk2);
                    line(x - 9, py - 11, x + 9, py - 11, 1f, mcol, u);
                    line(x - 9, py + 11, x + 9, py + 11, 1f, mcol, u);
                    line(x - 9, py - 11, x - 9, py + 11, 1f, mcol, u);
                    line(x + 9, py - 11, x + 9, py + 11, 1f, mcol, u);
                }
                quad(x - 5, py - 7, x + 5, py + 7, fill, al);
                for (int j = 0; j < 3; j++)                    // text lines on the swatch
                    line(x - 3, py - 3 + j * 3, x + 3, py - 3 + j * 3, 0.8f, ink, al);
            }
        }
        // ===== mode bar =====
        boolean hM = "modebar".equals(hid);
        // The mode bar is a rounded bar from (14, 360) to (262, 380); hovering adds a glow and the
        // "NEXT MODE" name.
        roundRect(14, 360, 262, 380, ink ? 0x060606 : pal[5], 0.86f * u,
                mcol, u * (hM ? 1f : 0.9f), hM);
        if (hM) { use(p, Layers.add(GLOW)); dot(74, 370, 180f, mcol, 0.3f * u);
                  HOVER_NAME = new Object[]{"NEXT MODE", 74f, 386f}; use(p, Layers.tex(GLOW)); }
        // item icons on the mode bar
        if (u > 0.4f) for (int i = 0; i < l.cap.length; i++) {
            // Mode bar icons start at x 170 and step 15 units, and appear after u passes 0.4.
            if (!l.cap[i].method_7960()) icon(client, l.cap[i], m, p, 170 + i * 15, 370, 13, overlay, false);
        }
    }

    /**
     * A vertical pill from y0 to y1 with half-width hw: a centre rectangle and two end discs,
     * outlined twice (outer at hw, inner 3 units in at 60% alpha); hover whitens only the outer
     * outline.
     */
    private static void capsule(float x, float y0, float y1, float hw, int fill, float fa,
                                int ol, float oa, boolean hov) {
        quad(x - hw, y0 + hw, x + hw, y1 - hw, fill, fa);
        disc(x, y0 + hw, hw, fill, fa);
        disc(x, y1 - hw, hw, fill, fa);
        for (int k = 0; k < 2; k++) {
            float r = k == 0 ? hw : hw - 3.0F;
            float w = k == 0 ? 1.4F : 0.8F;
            float a = oa * (k == 0 ? 1.0F : 0.60F);
            int c = hov && k == 0 ? 0xFFFFFF : ol;
            arc(x, y0 + hw, r, -90.0F, 90.0F, w, c, a);
            arc(x, y1 - hw, r, 90.0F, 270.0F, w, c, a);
            line(x - r, y0 + hw, x - r, y1 - hw, w, c, a);
            line(x + r, y0 + hw, x + r, y1 - hw, w, c, a);
        }
    }

    /**
     * A horizontal pill whose end radius is half its height; the outer outline is pushed 2.5 units
     * outward and the inner one sits on the edge.
     */
    private static void roundRect(float x0, float y0, float x1, float y1, int fill, float fa,
                                  int ol, float oa, boolean hov) {
        float r = (y1 - y0) / 2.0F;
        quad(x0 + r, y0, x1 - r, y1, fill, fa);
        disc(x0 + r, (y0 + y1) / 2.0F, r, fill, fa);
        disc(x1 - r, (y0 + y1) / 2.0F, r, fill, fa);
        for (int k = 0; k < 2; k++) {
            float e = k == 0 ? -2.5F : 0.0F;
            float rr = r - e;
            float w = k == 0 ? 1.4F : 0.8F;
            float a = oa * (k == 0 ? 1.0F : 0.60F);
            int c = hov && k == 0 ? 0xFFFFFF : ol;
            line(x0 + r, y0 + e, x1 - r, y0 + e, w, c, a);
            line(x0 + r, y1 - e, x1 - r, y1 - e, w, c, a);
            arc(x0 + r, (y0 + y1) / 2.0F, rr, 180.0F, 360.0F, w, c, a);
            arc(x1 - r, (y0 + y1) / 2.0F, rr, 0.0F, 180.0F, w, c, a);
        }
    }

    /** A dark square with a chalk outline; when hovered, white bars are added above and below. */
    private static void pill(float x, float y0, float y1, int chalk, boolean hov, float u) {
        quad(x - 12.0F, y0, x + 12.0F, y1, ink ? 0x080808 : pal[5], 0.85F * u);
        line(x - 12.0F, y0, x + 12.0F, y0, 1.2F, chalk, u);
        line(x - 12.0F, y1, x + 12.0F, y1, 1.2F, chalk, u);
        line(x - 12.0F, y0, x - 12.0F, y1, 1.2F, chalk, u);
        line(x + 12.0F, y0, x + 12.0F, y1, 1.2F, chalk, u);
        if (hov) {
            line(x - 15.0F, y0 - 3.0F, x + 15.0F, y0 - 3.0F, 1.0F, 0xFFFFFF, u);
            line(x - 15.0F, y1 + 3.0F, x + 15.0F, y1 + 3.0F, 1.0F, 0xFFFFFF, u);
        }
    }

    /** Maps a point on a card's page (scaled by 0.74, centered on w x h) onto the canvas,
     *  rotated by {@code tilt} degrees around {@code (cx, cy)}. */
    private static float[] pageToCanvas(float lx, float ly, float cx, float cy, float w, float h, float tilt) {
        // Example: page point (150, 216) with w 204.24 and h 239.76 gives the local point (8.88,
        // 39.96) before rotation, so at tilt 0 it lands at (cx + 8.88, cy + 39.96).
        float x = lx * 0.74F - w / 2.0F;
        float y = ly * 0.74F - h / 2.0F;
        double r = Math.toRadians(tilt);
        return new float[]{cx + (float) (x * Math.cos(r) - y * Math.sin(r)),
            cy + (float) (x * Math.sin(r) + y * Math.cos(r))};
    }

    /** position {@code f} (wrapped to 0..1) along the page border. */
    private static float[] edge(float f) {
        f -= (float) Math.floor(f);
        float per = 1200.0F;
        float d = f * per;
        if (d < 276.0F) {            // top edge, left to right
            return new float[]{d, 5.0F};
        }
        d -= 276.0F;
        if (d < 324.0F) {            // right edge, top to bottom
            return new float[]{271.0F, d};
        }
        d -= 324.0F;
        if (d < 276.0F) {            // bottom edge, right to left
            return new float[]{276.0F - d, 319.0F};
        }
        d -= 276.0F;
        return new float[]{5.0F, 324.0F - d};
    }

    /** the dark card and the armor card; hovering the armor card swings it to the front,
     *  otherwise the dark card returns to the front */
    private static void cards(class_310 client, L l, class_4587 m, class_4597 p, int overlay,
                              int hover, String hid, float ui) {
        if (ui <= 0.0F) {
            return;
        }
        // advance the swap by elapsed time, capped so a long frame can't jump too far
        float dt = swapT < 0.0F ? 0.0F : Math.max(0.0F, Math.min(0.25F, (t - swapT) / 17.0F));
        // Dividing elapsed ticks by 17 makes a full swing take 17 ticks; the 0.25 cap limits any
        // frame to a quarter swing.
        swapT = t;
        // Hovering the armor card swings toward 1; anything else, including hovering the dark
        // card, swings back toward 0.
        swap = clamp(swap + ("card:armor".equals(hid) ? dt : -dt));
        float sw = ease(swap);
        // Past the midpoint of the eased swing the armor card counts as in front; hovered() uses
        // the same 0.5 split on swap to decide which card scores 0.
        boolean armorFront = sw > 0.5F;
        // the cards slide in from the right as the UI fades in
        float slide = (1.0F - ui) * 70.0F;
        // the card at the back draws first
        if (armorFront) {
            // Arguments after overlay: dark, front, eased swing, slide, hovered.
            card(client, l, m, p, overlay, true, false, sw, slide, "card:dark".equals(hid));
            card(client, l, m, p, overlay, false, true, sw, slide, "card:armor".equals(hid));
        } else {
            card(client, l, m, p, overlay, false, false, sw, slide, "card:armor".equals(hid));
            card(client, l, m, p, overlay, true, true, sw, slide, "card:dark".equals(hid));
        }
    }

    /**
     * Draws one card and queues its text in CARD_WORDS. It returns before drawing while the flip
     * has not started, and stops after the face while the flip is under 0.5, so the scan, edge
     * glow, rim spark, item and text only appear on a mostly open card.
     */
    private static void card(class_310 client, L l, class_4587 m, class_4597 p, int overlay,
                             boolean dark, boolean front, float sw, float slide, boolean hov) {
        // resting position, tilt and size of each card
        float cx = dark ? 1184.0F : 1034.0F;
        float cy = dark ? 212.0F : 230.0F;
        float tilt = dark ? 14.0F : -14.0F;
        float w = dark ? 135.0F : 128.0F;
        float h = dark ? 197.0F : 188.0F;
        float sc = 1.0F;
        // mid-swap the cards move apart; the armor card lifts, grows and straightens
        float lift = (float) Math.sin(Math.PI * sw);
        if (!dark) {
            cx -= 22.0F * lift;
            cy -= 14.0F * lift;
            sc = 1.0F + 0.04F * lift;
            tilt *= 1.0F - 0.35F * lift;
        } else {
            cx += 12.0F * lift;
        }
        // the hovered card grows slightly and rises
        float hv = hov ? 1.0F : 0.0F;
        // Each frame closes 18% of the gap to the hover target.
        HOVK[dark ? 0 : 1] += (hv - HOVK[dark ? 0 : 1]) * 0.18F;
        float hk = HOVK[dark ? 0 : 1];
        sc *= 1.0F + 0.05F * hk;
        cy -= 6.0F * hk;
        cx += slide;
        // each card flips open once the menu is far enough open, the dark one slightly later
        float fl = clamp((open(l) - 20.0F - (dark ? 5 : 0)) / 13.0F);
        float flip = (float) Math.sin((Math.PI / 2.0F) * ease(fl));
        if (fl <= 0.0F) {
            return;
        }
        int runeGlow = ink ? pal[1] : pal[0];
        // The front card sits 0.025 further forward in z than the back one.
        float zc = 0.580F + (front ? 0.025F : 0.0F);
        double s = sec;
        float phase = dark ? 0.0F : 2.3F;
        float fy, fr;
        m.method_22903();
        m.method_46416(cx, cy, zc);
        m.method_22907(class_7833.field_40718.rotationDegrees(tilt));
        m.method_22905((w / 128.0F) * sc * 16.0F, (-h / 192.0F) * sc * 16.0F, 16.0F);
        // animated card model; when it is drawn, its bob and sway are read back from LichMenuGeo
        boolean geo = LichMenuGeo.cardPose(m, p, dark ? 11L : 12L, s, phase, 0xF000F0);
        m.method_22909();
        float fAngle;
        if (geo) {
            // With a geo pose, bob and sway come from LichMenuGeo.cardY and cardRot, scaled to the
            // card height; without one, a 5.7-second bob of up to 2.2 units and a 7.9-second sway
            // of ±1 degree are used.
            fy = -LichMenuGeo.cardY * (h / 192.0F);
            fr = (float) Math.toDegrees(LichMenuGeo.cardRot);
            fAngle = tilt - fr;
            cy += fy;
        } else {
            // no animated pose: a gentle bob and sway of its own
            fy = -2.2F * (float) (0.5 - 0.5 * Math.cos((2 * Math.PI) * (s + phase) / 5.7));
            fr = (float) Math.sin((2 * Math.PI) * (s + phase * 1.7) / 7.9);
            fAngle = tilt - fr;
            cy += fy;
        }
        mat = FLAT;
        float hw = w * sc / 2.0F;
        float hh = h * sc / 2.0F;
        String nm = "card_" + (dark ? "dark" : "armor") + "_" + pk;
        // The face texture is larger than the card box, so its art extends past the hit area.
        float xw = (dark ? 235.24F : 228.34F) * sc;
        float xh = (dark ? 297.34F : 287.68F) * sc;

        // slow breathing factor shared by the glows
        float br = 0.75F + 0.25F * (float) Math.sin(s * 2.0 * Math.PI / 2.6);
        int aura = ink ? runeGlow : pal[9];
        use(p, Layers.add(GLOW));

        // glow behind the card, stronger for the front one
        z = zc - 0.002F;
        dot(cx, cy, (w * 2.6F) * flip, aura, (front ? 0.32F : 0.20F) * br);
        // The seam fades out as the flip completes.
        if (flip < 0.999F) {
            // a bright seam while the card is still flipping open
            use(p, Layers.add(GLOW));
            z = zc;
            beam(cx, cy, h * sc, (w * sc) * flip * 1.4F + 6.0F, fAngle + 90.0F,
                runeGlow, 0.9F * (1.0F - flip));
        }
        // the card face
        use(p, Layers.soft(X(nm)));
        z = zc + 0.001F;
        // The width shrinks with the flip so the card opens from edge-on; the back card is tinted
        // slightly grey.
        sprite(cx, cy, xw * flip, xh, fAngle, front ? 0xFFFFFF : 0xE4E4E4, 1.0F);
        // the card's light layer, added on top
        use(p, Layers.add(X(nm + "_l")));
        z = zc + 0.0015F;
        sprite(cx, cy, xw * flip, xh, fAngle, 0xFFFFFF, (front ? 1.35F : 0.9F) * (0.85F + 0.15F * br));

        // the remaining effects only once the card is mostly open
        if (flip < 0.5F) {
            return;
        }

        // a band of light scanning down the card
        float band = (float) ((s % 3.2) / 3.2);
        // The scan band loops from top to bottom every 3.2 seconds.
        float[] q = local(cx, cy, fAngle, 0.0F, -hh + band * h * sc);
        use(p, Layers.add(GLOW));
        z = zc + 0.002F;
        beam(q[0], q[1], w * sc * 1.05F, 22.0F, fAngle, runeGlow, 0.34F);

        // a soft glow along all four edges
        use(p, Layers.add(GLOW));
        z = zc + 0.0035F;
        for (int k2 = 0; k2 < 4; k2++) {
            boolean vert = k2 > 1;
            float lx = vert ? (k2 == 2 ? -1 : 1) * (hw - 2.0F) : 0.0F;
            float ly = vert ? 0.0F : (k2 == 0 ? -1 : 1) * (hh - 2.0F);
            float[] q1 = local(cx, cy, fAngle, lx, ly);
            beam(q1[0], q1[1], (vert ? h : w) * sc * 1.08F, 10.0F, fAngle + (vert ? 90 : 0), runeGlow, 0.30F);
        }

        // a bright spark running around the rim
        float f = (float) (((s + phase) % 4.8) / 4.8);
        // The rim spark loops every 4.8 seconds, offset between the two cards by their phase.
        float[] e = rectEdge(f, hw - 3.0F, hh - 3.0F);
        float[] q1 = local(cx, cy, fAngle, e[0], e[1]);
        dot(q1[0], q1[1], 18.0F, 0xFFFFFF, 0.7F);
        dot(q1[0], q1[1], 40.0F, runeGlow, 0.5F);

        // a shine sweeps the face while hovered
        if (hk > 0.02F) {
            // The shine crosses the face every 1.6 seconds while hovered.
            float g = (float) ((s * 0.9) % 1.6 / 1.6);
            float[] q2 = local(cx, cy, fAngle, -hw + g * w * sc * 1.4F, 0.0F);
            beam(q2[0], q2[1], 14.0F, h * sc * 1.05F, fAngle + 18.0F, 0xFFFFFF, 0.35F * hk);
            dot(cx, cy, w * 2.2F, pal[0], 0.22F * hk);
        }

        // glow behind the item shown on the card
        float[] center = local(cx, cy, fAngle, 0.0F, (dark ? -17.25F : -27.6F) * sc);
        // The item centre sits above the card centre: 17.25 units for the dark card and 27.6 for
        // the armor card, both scaled.
        use(p, Layers.add(GLOW));
        z = zc + 0.0039F;
        dot(center[0], center[1], w * 1.3F, aura, (ink ? 0.50F : 0.75F) * br);
        dot(center[0], center[1], w * 0.7F, mix(runeGlow, 0xFFFFFF, 0.35F), 0.38F * br);

        if (dark) {
            // rising, fading motes
            for (int i = 0; i < 14; i++) {
                // 14 motes rise 44 units and fade over lives of 1.6 to 2.6 seconds.
                float life = 1.6F + (i % 5) * 0.25F;
                float ph = (float) (((s + i * 0.41) % life) / life);
                float[] q2 = local(cx, cy, fAngle, (-30 + (i * 23) % 60), 40.0F - ph * 44.0F);
                dot(q2[0], q2[1], 5.0F, mix(runeGlow, 0xFFFFFF, 0.30F * (1.0F - ph)),
                        0.75F * (1.0F - ph));
            }
            // the dark item, held diagonally and narrowed with the flip
            if (!l.dark.method_7960()) {
                // The dark item is turned 135 degrees off the card angle and narrowed with the
                // flip.
                m.method_22903();
                m.method_46416(center[0], center[1], zc + 0.004F);
                m.method_22907(class_7833.field_40718.rotationDegrees(fAngle + 135.0F));
                m.method_22905(118.0F * sc * flip, -118.0F * sc, 0.02F);
                client.method_1480().method_23178(l.dark, class_811.field_4317,
                    0xF000F0, 0, m, p, client.field_1687, 0);
                m.method_22909();
            }
        } else {
            // the chest item, with a highlight sweeping across it
            class_1799 chest = chestOf(l);
            float sweep = (float) (((s + 1.0) % 3.4) / 3.4);
            float[] q2 = local(cx, cy, fAngle, -hw * 0.7F + sweep * w * sc * 1.1F, -27.6F * sc);
            beam(q2[0], q2[1], 10.0F, h * sc * 0.42F, fAngle + 20.0F, 0xFFFFFF, 0.14F);
            // cardChest is written only when a chest item is drawn, so it keeps the last value
            // while the chest slot is empty.
            if (!chest.method_7960()) {
                m.method_22903();
                m.method_46416(center[0], center[1], zc + 0.004F);
                m.method_22907(class_7833.field_40718.rotationDegrees(fAngle));
                m.method_22905(80.0F * sc * flip, -80.0F * sc, 0.02F);
                client.method_1480().method_23178(chest, class_811.field_4317,
                    0xF000F0, 0, m, p, client.field_1687, 0);
                m.method_22909();
                // remember which chest item the card shows
                cardChest = class_7923.field_41178.method_10221(chest.method_7909()).toString();
            }
            // seven enchant diamonds: filled for each enchantment, outlined for the rest
            use(p, Layers.tex(GLOW));
            z = zc + 0.004F;
            float sy = hh - 38.6F * sc;
            for (int i = 0; i < 7; i++) {
                // Seven diamonds 12.42 units apart (18 × 0.69) centred on the card; the first ench
                // of them are filled. Example: ench 3 fills three and leaves four outlined.
                float gx = (-54 + i * 18) * 0.69F * sc;
                float[] c = local(cx, cy, fAngle, gx, sy);
                float r = 3.6F * sc;
                if (i < l.ench) {
                    quad4(c[0], c[1] - r, c[0] + r, c[1], c[0], c[1] + r, c[0] - r, c[1], runeGlow, 1.0F);
                } else {
                    line(c[0], c[1] - r, c[0] + r, c[1], 0.8F, 0x9A9490, 0.9F);
                    line(c[0] + r, c[1], c[0], c[1] + r, 0.8F, 0x9A9490, 0.9F);
                    line(c[0], c[1] + r, c[0] - r, c[1], 0.8F, 0x9A9490, 0.9F);
                    line(c[0] - r, c[1], c[0], c[1] - r, 0.8F, 0x9A9490, 0.9F);
                }
            }
            use(p, Layers.add(GLOW));
            for (int i = 0; i < Math.min(7, l.ench); i++) {
                float gx = (-54 + i * 18) * 0.69F * sc;
                float[] c = local(cx, cy, fAngle, gx, sy);
                dot(c[0], c[1], 16.0F, runeGlow, 0.6F);
            }
        }

        // text for the card face: title, description line, enchant count, with their positions
        CARD_WORDS.add(new Object[]{
            dark ? "HER DARKNESS" : "LIVING ARMOR",
            local(cx, cy, fAngle, 0.0F, hh - 21.4F * sc), fAngle, 0.86F * sc,
            dark ? l.darkLine : l.armorLine, local(cx, cy, fAngle, 0.0F, hh - 12.6F * sc), zc,
            dark ? "" : "ENCHANTS " + l.ench + " / 7",
            local(cx, cy, fAngle, 0.0F, hh - 48.3F * sc),
        });
    }

    /** the chest slot item from the armor, else from the cap list, else the empty stack */
    static class_1799 chestOf(L l) {
        // Index 1 of each array is the one checked; arrays of length 0 or 1 fall through to the
        // next source.
        if (l.armor.length > 1 && !l.armor[1].method_7960()) {
            return l.armor[1];
        }
        if (l.cap.length > 1 && !l.cap[1].method_7960()) {
            return l.cap[1];
        }
        return class_1799.field_8037;
    }

    /** point {@code (lx,ly)} from a card's own frame, out where the posed card stands */
    private static float[] local(float cx, float cy, float ang, float lx, float ly) {
        // Same rotation as pageToCanvas without the page scale. Example: (10, 0) at angle 90 from
        // (100, 100) gives (100, 110).
        double r = Math.toRadians(ang);
        return new float[]{cx + (float) (lx * Math.cos(r) - ly * Math.sin(r)),
            cy + (float) (lx * Math.sin(r) + ly * Math.cos(r))};
    }

    /** a fraction around a perimeter of {@code (+-hw,+-hh)} in a card's local frame */
    private static float[] rectEdge(float f, float hw, float hh) {
        // Walks the border clockwise on the y-down canvas from the top-left corner. Example: hw
        // 10, hh 5, f 0.5 gives d 30, which lands at the bottom-right corner (10, 5).
        float per = 4.0F * (hw + hh);
        float d = f * per;
        if (d < 2.0F * hw) {
            return new float[]{-hw + d, -hh};
        }
        d -= 2.0F * hw;
        if (d < 2.0F * hh) {
            return new float[]{hw, -hh + d};
        }
        d -= 2.0F * hh;
        if (d < 2.0F * hw) {
            return new float[]{hw - d, hh};
        }
        d -= 2.0F * hw;
        return new float[]{-hw, hh - d};
    }

    /** one quad of the rune sheet: 64 runes in an 8x8 grid */
    private static void runeQuad(float cx, float cy, float h, float rot, int i, int rgb, float a) {
        // Example: i 9 selects column 1, row 1, UV (0.125, 0.125) to (0.25, 0.25); the quad is a
        // square h × 4/3 on each side.
        float u0 = (i % 8) / 8.0F;
        float v0 = (i / 8) / 8.0F;
        sprite(cx, cy, h * 32.0F / 24.0F, h * 32.0F / 24.0F, rot, rgb, a,
            u0, v0, u0 + 0.125F, v0 + 0.125F);
    }

    /** two partial rings of scrolling runes on one side, drawn as a glow pass and then a
     *  texture pass */
    private static void runeArcs(class_4597 p, L l, float ui, float cxArc, boolean right) {
        if (ui <= 0.0F) {
            return;
        }
        // Stretches x only, by the tiltK that hovered() computed this frame.
        float k = tiltScale();
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) {
                use(p, Layers.add(RUNES_GLOW));
                z = 0.63699996F;
            } else {
                use(p, Layers.tex(RUNES));
                z = 0.638F;
            }
            for (int ring = 0; ring < 2; ring++) {
                // The inner ring is larger-lettered and brighter and scrolls forward; the outer
                // one scrolls backward.
                float r = ring == 0 ? 172.0F : 196.0F;
                float step = ring == 0 ? 12.5F : 11.0F;
                float h = ring == 0 ? 9.5F : 8.0F;
                float alpha = (ring == 0 ? 0.72F : 0.48F) * ui;
                float w0 = ring == 0 ? 200.0F : 218.0F;
                float w1 = ring == 0 ? 380.0F : 352.0F;
                float slide = sec * (ring == 0 ? 3.0F : -2.0F);
                // Ring 0 holds round(2π × 172 / 12.5) = 86 runes and ring 1 round(2π × 196 / 11) =
                // 112.
                int n = Math.round((float) (2.0 * Math.PI * r / step));
                for (int i = 0; i < n; i++) {
                    float a = i * 360.0F / n + slide;
                    a = ((a % 360.0F) + 360.0F) % 360.0F;
                    // Angles are unwrapped so the 200..380 window can cross 360; runes within 18
                    // degrees of either end fade out.
                    float aa = a < w0 - 0.001F ? a + 360.0F : a;
                    // only runes inside the visible window [w0, w1], faded at its ends
                    if (aa < w0 || aa > w1) {
                        continue;
                    }
                    float fade = Math.min(1.0F, Math.min((aa - w0) / 18.0F, (w1 - aa) / 18.0F));
                    // The right side negates the angle, mirroring the left arc.
                    float ang = right ? -aa : aa;
                    float x = cxArc + r * (float) Math.sin(Math.toRadians(ang)) * k;
                    // Both rings are centred at y 586.
                    float y = 586.0F - r * (float) Math.cos(Math.toRadians(ang));
                    // Every sixth rune is grey and gets no glow.
                    int col = (i % 6 == 0) ? 0x605C5A : 0xC84B45;
                    if (pass == 0) {
                        if (i % 6 != 0) {
                            // glow pass: a faint, slowly pulsing glow under every rune except each sixth
                            runeQuad(x, y, h, ang, (i * 11 + ring * 17 + (right ? 5 : 0)) % 64,
                                    mix(0xC84B45, 0xFFFFFF, 0.15F),
                                    alpha * fade * (0.5F + 0.12F * (float) Math.sin(sec * 1.2F + i * 0.4F)));
                        }
                    } else {
                        runeQuad(x, y, h, ang, (i * 11 + ring * 17 + (right ? 5 : 0)) % 64, col, alpha * fade);
                    }
                }
            }
        }
    }

    /** the welcome screen's runes: two scrolling rings, visible only in a left and a right arc */
    private static void welcomeArcs(class_4597 p, float ui) {
        use(p, Layers.tex(RUNES));
        z = 0.640F;
        for (int ring = 0; ring < 2; ring++) {
            float r = ring == 0 ? 330.0F : 370.0F;
            // Ring 0 holds 173 runes and ring 1 holds 194.
            int n = Math.round((float) (2.0 * Math.PI * r / 12.0));
            float slide = sec * (ring == 0 ? 2.6F : -2.6F);
            for (int i = 0; i < n; i++) {
                float a = (((i * 360.0F / n + slide) % 360.0F) + 360.0F) % 360.0F;
                // runes only in the left (220..320) and right (40..140) arcs
                boolean left = a >= 220.0F && a <= 320.0F;
                boolean rgt = a >= 40.0F && a <= 140.0F;
                if (left || rgt) {
                    float fade = left ? Math.min(1.0F, Math.min((a - 220.0F) / 18.0F, (320.0F - a) / 18.0F))
                        : Math.min(1.0F, Math.min((a - 40.0F) / 18.0F, (140.0F - a) / 18.0F));
                    float x = 640.0F + r * (float) Math.sin(Math.toRadians(a));
                    float y = 340.0F - r * (float) Math.cos(Math.toRadians(a));
                    runeQuad(x, y, 8.5F, a, (i * 13 + ring * 7) % 64,
                        (i % 6 == 0) ? 0x605C5A : 0xC84B45,
                        (ring == 0 ? 0.78F : 0.50F) * fade * ui);
                }
            }
        }
    }

    /** horizontal scale applied to the rune arcs */
    private static float tiltScale() {
        return tiltK;
    }

    private static void sigils(class_310 client, L l, class_4587 matrices, class_4597 buffers, int hover, float o) {
        // The first loop computes each sigil's pose, size, alpha, glow and texture names into
        // local arrays; the later loops draw under-print, panel face, sheen, glow, glyph and hover
        // layers in turn, so each layer covers the previous one across all sigils.
        final int n = LichMenuLayout.SIGIL.length;
        float[] X = new float[n];
        float[] Y = new float[n];
        float[] T = new float[n];
        float[] S = new float[n];
        float[] A = new float[n];
        float[] G = new float[n];
        float[] B = new float[n];
        // ignition flare: rises and falls as each sigil arrives
        float[] F = new float[n];
        int[] TOP = new int[n];
        boolean[] HOV = new boolean[n];
        boolean[] ON = new boolean[n];
        boolean[] ACT = new boolean[n];
        String[] NM = new String[n];
        String[] OLD = new String[n];
        float paperMix = l.lookAt > 0L ? clamp((t - l.lookAt) / 16F) : 1F;
        float kx = tiltScale();
        for (int i = 0; i < n; i++) {
            // Sigil i starts igniting 24 + 2i ticks after opening and eases in over 10 ticks;
            // sigils not yet ignited are left out of every layer this frame.
            float ign = ease((o - 24F - i * 2) / 10F);
            if (ign <= 0F) continue;
            ON[i] = true;
            // The flare rises and falls over 12 ticks from the same start.
            F[i] = (float) Math.sin(Math.PI * clamp((o - 24F - i * 2) / 12F));
            // A sigil is hovered when the hovered hit links to it through sg.
            boolean hov = false; for (int h = 0; h < l.hits.length; h++) if (l.hits[h].sg == i && h == hover) hov = true;
            HOV[i] = hov;
            float zd = LichMenuLayout.SIGIL_Z[i];
            // Its results (sigilX, sigilY, sigilRot, sigilBreath) are read straight after each
            // call, before the next call replaces them.
            LichMenuGeo.sigilPose(matrices, buffers, i + 1, sec + i * 0.71, 0xF000F0);
            X[i] = LichMenuLayout.SIGIL_X[i] + LichMenuGeo.sigilX;
            // An unfinished ignition drops the sigil up to 26 units and turns it back up to 40
            // degrees.
            Y[i] = LichMenuLayout.SIGIL_Y[i] + LichMenuGeo.sigilY + (1F - ign) * 26F;
            T[i] = LichMenuLayout.SIGIL_TILT[i] + LichMenuGeo.sigilRot - (1F - ign) * 40F;
            // eased hover amount
            SIG_HOV[i] += ((hov ? 1F : 0F) - SIG_HOV[i]) * 0.25F;
            float hk = SIG_HOV[i];
            S[i] = LichMenuLayout.SIGIL_S[i] * (1F + 0.08F * hk) * (0.7F + 0.3F * ign); // gentle surface zoom
            ACT[i] = l.activeSigil == i;
            float alpha = ign * (0.86F + 0.1F * Math.max(hk, ACT[i] ? 1F : 0F));
            // Burst progress over 10 ticks for the bursting sigil; 2 means no burst and fails the
            // 0..1 test below.
            float bt = l.burst == i && l.burstAt > 0 ? (t - l.burstAt) / 10F : 2F;
            B[i] = bt;
            if (bt >= 0 && bt < 1) {
                S[i] *= 1F + 0.7F * ease(bt); // expands, spins and fades during the burst
                T[i] += 220F * ease(bt);
                alpha *= 1F - bt;
            }
            A[i] = alpha;
            // Mode 2 uses a fixed pale colour; other modes blend palette 0 toward palette 1.
            TOP[i] = modeI == 2 ? 0xD8E2ED : mix(pal[0], pal[1], 0.25F);
            // current and previous look, cross-faded by paperMix
            NM[i] = "sigils/" + pk + "_" + (l.look == 0 ? "dark" : "light") + "/" + LichMenuLayout.SIGIL[i];
            OLD[i] = "sigils/" + pk + "_" + (l.look == 0 ? "light" : "dark") + "/" + LichMenuLayout.SIGIL[i];
            float breath = LichMenuGeo.sigilBreath;
            // Glow strength: base (lower in ink mode, weighted by depth and breath) plus hover,
            // active and flare terms, raised 35% during a burst.
            G[i] = ((ink ? 0.62F : 1F) * (0.75F + 0.25F * zd) * breath + 0.38F * hk + (ACT[i] ? 0.18F : 0F) + 0.65F * F[i]) * (bt >= 0 && bt < 1 ? 1.35F : 1F);
        }
        // 1 ring under-print
        use(buffers, Layers.soft(PANEL_RING_TEX));
        z = 0.640F;
        for (int i = 0; i < n; i++) if (ON[i]) { float d = S[i] * 0.97999996F; sprite(X[i], Y[i], d * kx, d, T[i], 0, 0); }
        // 2 per-sigil panel face
        for (int i = 0; i < n; i++) {
            if (!ON[i]) continue;
            use(buffers, Layers.soft(X("sigils/pan_" + LichMenuLayout.SIGIL[i])));
            z = 0.6404F;
            sprite(X[i], Y[i], S[i] * kx, S[i], T[i], 0xFFFFFF, A[i]);
            panelDraws++;
        }
        // 3 a slow diagonal sheen through the glass
        int mc = ink ? pal[1] : pal[0];
        for (int i = 0; i < n; i++) {
            if (!ON[i]) continue;
            use(buffers, Layers.add(X("sigils/pan_" + LichMenuLayout.SIGIL[i] + "_s")));
            z = 0.64059997F;
            sheen(X[i], Y[i], S[i] * 1.06f * kx, S[i] * 1.06f, T[i], TOP[i], 0, sec * 0.32f + i * 0.37f);
        }
        // 4 additive glow layer, cross-faded between the old and new look
        for (int i = 0; i < n; i++) {
            if (!ON[i]) continue;
            // Glow alpha is 0.35 × min(1.6, G) × min(1, 1.2A), drawn at twice the sigil size.
            float a = 0.35F * Math.min(1.6F, G[i]) * Math.min(1F, A[i] * 1.2f);
            z = 0.6408F;
            if (paperMix < 1F) {
                use(buffers, Layers.add(X(OLD[i] + "_l")));
                sprite(X[i], Y[i], 2F * S[i] * kx, 2F * S[i], T[i], 0xFFFFFF, a * (1F - paperMix));
            }
            use(buffers, Layers.add(X(NM[i] + "_l")));
            sprite(X[i], Y[i], 2F * S[i] * kx, 2F * S[i], T[i], 0xFFFFFF, a * paperMix);
        }
        // glyph, with the lit variant when hovered or active
        for (int i = 0; i < n; i++) {
            if (!ON[i]) continue;
            // The lit glyph (_h) replaces the plain one past half hover or while active.
            boolean lit = SIG_HOV[i] > 0.5F || ACT[i];
            z = 0.6410F;
            if (paperMix < 1F) {
                use(buffers, Layers.soft(X(OLD[i] + (lit ? "_h" : ""))));
                sprite(X[i], Y[i], S[i] * kx, S[i], T[i], 0xFFFFFF, A[i] * (1F - paperMix));
            }
            use(buffers, Layers.soft(X(NM[i] + (lit ? "_h" : ""))));
            sprite(X[i], Y[i], S[i] * kx, S[i], T[i], 0xFFFFFF, A[i] * paperMix);
        }
        // hover glow
        for (int i = 0; i < n; i++) {
            if (!ON[i]) continue;
            float hk = SIG_HOV[i];
            if (hk > 0.05F) {
                use(buffers, Layers.add(X(NM[i] + "_l")));
                z = 0.6415F;
                sprite(X[i], Y[i], 2F * S[i] * kx, 2F * S[i], T[i], 0xFFFFFF, 0.25F * hk * A[i]);
                use(buffers, Layers.add(GLOW));
                dot(X[i], Y[i], S[i] * 2.4F, TOP[i], 0.3F * hk);
            }
            if (HOV[i] || ACT[i]) {
                // dashed chalk ring around a hovered or active sigil
                chalkDashed(X[i], Y[i], S[i] * 0.62F, 26, 0.5F, sec * 8F, 1.2F, ink ? 0xECEAE6 : pal[6], HOV[i] ? 0.95F : 0.5F, TOP[i], HOV[i] ? 0.6F : 0.3F);
            }
            // Each hovered sigil overwrites HOVER_NAME, so the last one in index order wins.
            if (HOV[i]) HOVER_NAME = new Object[] { LichMenuLayout.SIGIL_NAME[i], X[i], Y[i] + S[i] * 0.62F + 10F };
        }
        // The dashed rings are flushed at this fixed depth.
        z = 0.644F;
        chalkFlush(buffers);
        for (int i = 0; i < n; i++) {
            float bt = B[i];
            if (!ON[i] || bt < 0 || bt >= 1) continue;
            matrices.method_22903();
            matrices.method_46416(X[i], Y[i], 0.64599997F);
            matrices.method_22905(16F * S[i] / 40F, -16F * S[i] / 40F, 1F);
            // When LichMenuGeo.burst returns false, a flat ring expands from 0.5 to 1.6 times the
            // sigil size and fades.
            if (!LichMenuGeo.burst(matrices, buffers, i, bt * 10F, TOP[i], 0xF000F0)) {
                mat = FLAT; // fallback: expanding ring pulse
                use(buffers, Layers.tex(GLOW));
                arc(X[i], Y[i], S[i] * (0.5F + 1.1F * bt), 0, 360, 2F, TOP[i], 1F - bt);
            }
            matrices.method_22909();
            mat = FLAT;
        }
        // export final positions and colour
        for (int i = 0; i < n; i++) if (ON[i]) { SIG_POS[i][0] = X[i]; SIG_POS[i][1] = Y[i]; SIG_POS[i][2] = TOP[i]; }
    }

    /**
     * True for sigils whose layout y is 600 or more.
     */
    private static boolean BOTTOM(int i) { return LichMenuLayout.SIGIL_Y[i] >= 600f; }

    // a slow diagonal sheen band over a quad (UV-space, rotated with the panel)
    private static void sheen(float cx, float cy, float w, float h, float rot, int rgb, float a, float phase) {
        // A 6 × 6 grid of quads; each vertex's alpha follows a Gaussian of its distance to a
        // diagonal band (u weighted 0.7, v 0.3), from 0.22 away from the band to 1 on it. The band
        // runs from -0.4 to 1.4 as phase climbs, wrapping every 1.8. Example: distance 0.1 gives
        // 0.69.
        double r = Math.toRadians(rot); float c = (float) Math.cos(r), s = (float) Math.sin(r);
        final int N = 6;
        float band = (float) (phase % 1.8) - 0.4f;
        for (int i = 0; i < N; i++) for (int j = 0; j < N; j++) {
            float[] us = {i / (float) N, i / (float) N, (i + 1) / (float) N, (i + 1) / (float) N};
            float[] vs = {j / (float) N, (j + 1) / (float) N, (j + 1) / (float) N, j / (float) N};
            for (int k = 0; k < 4; k++) {
                float u = us[k], vv = vs[k];
                float d = u * 0.7f + vv * 0.3f - band;
                float kk = 0.22f + 0.78f * (float) Math.exp(-d * d / 0.02f);
                float lx = (u - 0.5f) * w, ly = (vv - 0.5f) * h;
                v(cx + lx * c - ly * s, cy + lx * s + ly * c, rgb, a * kk, u, vv);
            }
        }
    }

    /**
     * Maps scheme 1 to 1 and 2 to 2; any other scheme gives 0, the red entry of the FRAME_*
     * arrays.
     */
    static int frameOf(int i) {
        return LichMenuLayout.SIGIL_SCHEME[i] == 1 ? 1 : LichMenuLayout.SIGIL_SCHEME[i] == 2 ? 2 : 0;
    }

    /**
     * Quad coloured top along its upper edge and bot along the lower, so the colours interpolate
     * between them; rotated about the centre.
     */
    private static void grad(float cx, float cy, float w, float h, float rot, int top, int bot, float a) {
        double r = Math.toRadians(rot); float c = (float) Math.cos(r), s = (float) Math.sin(r);
        float hw = w / 2, hh = h / 2;
        v(cx + (-hw * c + hh * s), cy + (-hw * s - hh * c), top, a, 0, 0);
        v(cx + (-hw * c - hh * s), cy + (-hw * s + hh * c), bot, a, 0, 1);
        v(cx + (hw * c - hh * s), cy + (hw * s + hh * c), bot, a, 1, 1);
        v(cx + (hw * c + hh * s), cy + (hw * s - hh * c), top, a, 1, 0);
    }

    private static void header(class_4597 buffers, L l, float ui) {
        // Drawn for every layout at full alpha regardless of ui, except the legend lines.
        use(buffers, Layers.tex(GLOW));
        z = 0.670F;
        line(30, 52, 226, 52, 2, pal[0], 0.9F);
        line(30, 56, 176, 56, 1, pal[0], 0.6F);
        for (int i = 0; i < 5; i++) { // life heart diamonds
            float x = 36 + i * 16, y = 96; boolean on = i < l.lives;
            // Filled diamonds for the first lives; the rest are drawn at alpha 0 and outlined
            // instead.
            quad4(x, y - 5, x + 4, y, x, y + 5, x - 4, y, on ? pal[0] : 0, on ? 1F : 0);
            if (!on) { line(x, y - 5, x + 4, y, 1, pal[0], 0.8F); line(x + 4, y, x, y + 5, 1, pal[0], 0.8F); line(x, y + 5, x - 4, y, 1, pal[0], 0.8F); line(x - 4, y, x, y - 5, 1, pal[0], 0.8F); }
        }
        // The legend adds two rule lines and a small sigil at the top centre, faded with ui.
        if (l.legend) {
            int c = ink ? 0x8E8C88 : pal[6];
            line(430, 84, 630, 84, 1, c, 0.45F * ui);
            line(650, 84, 850, 84, 1, c, 0.45F * ui);
            // compass sigil
            arc(640, 30, 10, 0, 360, 1.2F, c, 0.6F * ui);
            arc(640, 30, 7, 200, 340, 4F, c, 0.4F * ui);
        }
    }

    private static void chips(class_310 client, L l, class_4587 matrices, class_4597 buffers, int hover, float ui) {
        use(buffers, Layers.tex(GLOW));
        z = 0.670F;
        int chalk = ink ? 0xD8D6D2 : pal[6];
        for (Chip c : l.chips) {
            boolean hov = c.h >= 0 && c.h == hover;
            // The plate leans by 6 units: the top edge is shifted right of the bottom edge.
            float sk = 6; // slanted chalk plate
            int fill = c.s == 1 ? (ink ? pal[1] : mix(pal[0], 0x000000, 0.25F)) : (ink ? 0x080808 : pal[5]);
            float a = (c.s == 2 ? 0.45F : 0.9F) * ui;
            // The fill is a parallelogram through the four slanted corners, in the same order the
            // outline lines follow.
            quad4(c.x0 + sk, c.y0, c.x0, c.y1, c.x1 - sk, c.y1, c.x1, c.y0, fill, a);
            int ol = hov ? 0xFFFFFF : (c.s == 1 ? mix(pal[0], 0xFFFFFF, 0.3F) : chalk);
            line(c.x0 + sk, c.y0, c.x1, c.y0, 1.2F, ol, a);
            line(c.x1, c.y0, c.x1 - sk, c.y1, 1.2F, ol, a);
            line(c.x1 - sk, c.y1, c.x0, c.y1, 1.2F, ol, a);
            line(c.x0, c.y1, c.x0 + sk, c.y0, 1.2F, ol, a);
            if (hov) { use(buffers, Layers.add(GLOW)); dot((c.x0 + c.x1) / 2, (c.y0 + c.y1) / 2, (c.x1 - c.x0) * 1.4F, pal[0], 0.2F); use(buffers, Layers.tex(GLOW)); }
        }
        if (l.walkAt > 0 && t - l.walkAt < 16) { // walk confirmation: an expanding, fading ellipse
            float q = (t - l.walkAt) / 16F;
            arcEll(640, 566, 40 + 140 * q, 0.35F, pal[0], 1F - q);
        }
    }

    private static void arcEll(float cx, float cy, float r, float k, int rgb, float a) {
        // 48 segments; the ellipse is r wide and r × k tall.
        int n = 48; for (int i = 0; i < n; i++) {
            double t0 = i * 2 * Math.PI / n, t1 = (i + 1) * 2 * Math.PI / n;
            line(cx + r * (float) Math.cos(t0), cy + r * k * (float) Math.sin(t0), cx + r * (float) Math.cos(t1), cy + r * k * (float) Math.sin(t1), 2, rgb, a);
        }
    }

    private static void extras(class_310 client, L l, class_4587 matrices, class_4597 buffers, int hover, float ui) {
        // Types other than "arrows" and "row" are ignored.
        for (int i = 0; i < l.extra.size(); i++) {
            class_2487 e = l.extra.method_10602(i);
            String type = e.method_10558("type");
            // Prev at x 520 and next at 760, y 562; a disabled arrow is faint and never counts as
            // hovered. The label is queued at (520, 589).
            if (type.equals("arrows")) {
                use(buffers, Layers.tex(GLOW)); z = 0.670F;
                for (int k = 0; k < 2; k++) {
                    boolean on = e.method_10577(k == 0 ? "prev" : "next");
                    int h = e.method_10550(k == 0 ? "hp" : "hn");
                    float x = k == 0 ? 520 : 760, y = 562;
                    boolean hov = h == hover && on;
                    float a = (on ? 0.95F : 0.30F) * ui;
                    int c = hov ? 0xFFFFFF : 0xC84B45;
                    arc(x, y, 17, 0, 360, 1.6F, c, a);
                    dashed(x, y, 21, 12, 0.4F, sec * (k == 0 ? -8 : 8), 1F, c, a * 0.7F);
                    float d = k == 0 ? -1 : 1;
                    line(x - 4 * d, y - 7, x + 4 * d, y, 2.2F, c, a);
                    line(x + 4 * d, y, x - 4 * d, y + 7, 2.2F, c, a);
                    if (hov) { use(buffers, Layers.add(GLOW)); dot(x, y, 70, 0xC84B45, 0.3F); use(buffers, Layers.tex(GLOW)); }
                }
                EXTRA_WORDS.add(new Object[] { e.method_10558("label"), 520f, 589f });
            }
            if (type.equals("row")) {
                // A sigil row at x 465 and the stored y: the armor sigil uses its
                // per-theme-and-mode texture, others a shared one.
                int sg = e.method_10550("sigil");
                float y = e.method_10583("y"), x = 465, s = 40;
                String nm = LichMenuLayout.SIGIL[sg].equals("armor") ? "sig_armor_" + pk : "sig_" + LichMenuLayout.SIGIL[sg];
                use(buffers, Layers.soft(X("pan_" + LichMenuLayout.SIGIL[sg]))); z = 0.640F; sprite(x, y, s, s, 0, 0, 0.9F * ui);
                use(buffers, Layers.add(X(nm + "_l"))); sprite(x, y, 2 * s, 2 * s, 0, 0xFFFFFF, 0.9F * ui);
                use(buffers, Layers.soft(X(nm))); sprite(x, y, s, s, 0, 0xFFFFFF, ui);
            }
        }
    }

    private static void welcome(class_310 client, L l, class_4587 matrices, class_4597 buffers, int overlay, int hover, float ui) {
        // the slab fades in while rising into place
        float u = ease((open(l) - 4f) / 20f);
        // Starts 18 units low; u runs from tick 4 to 24 after opening, independent of ui.
        float cx = 640, cy = 338 + 18 * (1 - u);
        float w = 470, h = 520;
        // Only the non-ink theme draws the bloom.
        if (!ink) { use(buffers, Layers.add(GLOW)); z = 0.500F; // bloom stays subtle behind PNGs
            dot(cx, cy, 1100, scale(pal[7], 0.6F), 0.5F * u);
        }
        use(buffers, Layers.tex(WEL)); z = 0.550F; sprite(cx, cy, w, h, 0, 0xFFFFFF, u);
        // rim: the frame edge, breathing gently
        use(buffers, Layers.addD(WEL_RIM)); sprite(cx, cy, w, h, 0, pal[8], u * (0.85f + 0.15f * (float) Math.sin(sec * 3)));
        // glow along the bottom edge
        use(buffers, Layers.add(GLOW)); dot(cx, 578, w * 1.1f, pal[8], u * 0.2f);
        // logomark: halo, glow and mark
        int top = 0xC84B45;
        use(buffers, Layers.add(GLOW)); z = 0.640F; dot(640, 138, 140, top, 0.25F * u);
        // Halo glow at twice the mark's size, then the mark itself at 74 units.
        use(buffers, Layers.add(X("sig_arts_l"))); sprite(640, 138, 148, 148, 0, 0xFFFFFF, u);
        use(buffers, Layers.soft(X("sig_arts"))); sprite(640, 138, 74, 74, 0, 0xFFFFFF, u); // clean mark, no circle ring
        use(buffers, Layers.tex(GLOW)); z = 0.670F;
        line(490, 298, 630, 298, 1, 0xCED2E0, 0.7F * u); line(650, 298, 790, 298, 1, 0xCED2E0, 0.7F * u);
        use(buffers, Layers.tex(RUNES)); runeQuad(640, 298, 10, 0, 9, 0xC84B45, u);
    }

    private static void ossuary(class_310 mc, L l, class_4587 m,
            class_4597 p, int overlay, int hover, float ui) {
        // A grid of 9 × 5 cells of 38 units from (469, 122); slot i goes to column i % 9 and row i
        // / 9. Example: slot 10 centres at (526, 179).
        float cx = 640, cy = 203, w = 420, h = 290;
        use(p, Layers.tex(OSS));
        z = 0.58f; sprite(cx, cy, w, h, 0, 0xFFFFFF, ui);
        use(p, Layers.addD(OSS_RIM));
        sprite(cx, cy, w, h, 0, pal[8],
                ui * (0.85f + 0.15f * (float) Math.sin(sec * 3.0f)));

        // Cell grid, and an X mark at each corner.
        use(p, Layers.tex(GLOW));
        z = 0.582f;
        int silver = 0xCED2E0;
        // Ten vertical and six horizontal lines bound the cells.
        for (int c = 0; c <= 9; c++)
            line(469 + c * 38, 122, 469 + c * 38, 312, 1f, silver, 0.35f * ui);
        for (int r = 0; r <= 5; r++)
            line(469, 122 + r * 38, 811, 122 + r * 38, 1f, silver, 0.35f * ui);
        for (int k = 0; k < 4; k++) {
            float x = k % 2 == 0 ? 446 : 834, y = k < 2 ? 74 : 332;
            line(x - 8, y - 8, x + 8, y + 8, 2f, silver, 0.7f * ui);
            line(x - 8, y + 8, x + 8, y - 8, 2f, silver, 0.7f * ui);
        }

        String hovName = null;
        for (int i = 0; i < l.slotItem.length; i++) {
            float x = 469 + (i % 9) * 38 + 19, y = 122 + (i / 9) * 38 + 19;
            boolean hov = false;
            // A slot is hovered when the hovered hit's id is "o:" followed by its index.
            for (int hh = 0; hh < l.hits.length; hh++)
                if (hh == hover && l.hits[hh].id.equals("o:" + i)) hov = true;
            if (hov) {
                // Highlight the hovered slot.
                quad(x - 19 + 1, y - 19 + 1, x + 19 - 1, y + 19 - 1, pal[0], 0.28f);
                hovName = l.slotName[i];
            }
        }
        for (int i = 0; i < l.slotItem.length; i++) {
            float x = 469 + (i % 9) * 38 + 19, y = 122 + (i / 9) * 38 + 19;
            if (l.slotItem[i].method_7960() || !(ui > 0.4f)) continue;
            icon(mc, l.slotItem[i], m, p, x, y, 26f, overlay, false);
            // Only counts above 1 are queued.
            if (l.slotN[i] > 1)
                COUNTS.add(new Object[] { l.slotN[i], x + 15f, y + 15f });
        }
        // Deferred: drawn at the end of texts() so no icon covers the name.
        OSS_HOVER = hovName;
    }

    private static int role(int c) {
        // Colour roles for Txt.c and node labels: 0, 2, 3 and 5 read palette slots directly, 1, 4
        // and 6 change with ink, 8 and 9 are fixed, and 7 or any other value falls to the default
        // light colour.
        return switch (c) {
            case 0 -> pal[2];
            case 1 -> ink ? mix(pal[3], 0xFFFFFF, 0.4f) : pal[3];
            case 2 -> pal[4];
            case 3 -> pal[6];
            case 4 -> ink ? mix(pal[1], 0xFFFFFF, 0.3f) : pal[0];
            case 5 -> pal[1];
            case 6 -> ink ? 0x8A8885 : mix(pal[6], 0x000000, 0.4f);
            case 8 -> 0xC84B45;
            case 9 -> 0xCED2E0;
            default -> 0xF2F0EC;
        };
    }

    /**
     * Draws all text for the frame and empties every deferred list (LABEL_L, CARD_WORDS,
     * EXTRA_WORDS, HOVER_NAME, COUNTS, OSS_HOVER), so each must be refilled by the next frame's
     * drawing; backings are drawn first so words land on top.
     */
    private static void texts(class_310 mc, L l, class_4587 m,
            class_4597 p, float ui, int hover) {
        class_327 tr = mc.field_1772;
        float a = ui;
        for (Txt k : l.texts)
            if (k.bk) {
                use(p, Layers.soft(GLOW));
                z = 0.69f;
                float w = LichMenuText.width(k.t, k.s) + 8, h2 = LichMenuText.height(k.s) + 4;
                float x0 = k.a == 0 ? k.x - w / 2 : k.a == 1 ? k.x - 4 : k.x - w + 4;
                beam(x0 + w / 2, k.y, w + 16, h2 + 8, 0, ink ? 0x050505 : pal[5], (ink ? 0.8f : 0.5f) * a);
            }
        // Text y is centred: half the line height is taken off y.
        for (Txt k : l.texts) word(tr, m, p, k.t, k.x, k.y - LichMenuText.height(k.s) / 2f, k.s, role(k.c), a, k.a);
        // Node labels, only for the layout their offsets were computed for.
        if (LABEL_L == l)
            for (int i = 0; i < l.nodes.length && i < LABELS.size(); i++) {
                Node n = l.nodes[i];
                float dx = LABELS.get(i)[0], dy = LABELS.get(i)[1];
                boolean hov = hover >= 0 && n.h == hover;
                if (n.ho && !hov) continue;
                // Hovered labels are white; otherwise the colour follows the node state, with 0
                // using role 6 and 4 a darkened text colour.
                int tc = hov ? 0xFFFFFF : n.s == 0 ? role(6)
                        : n.s == 4 ? mix(pal[2], 0, 0.25f) : n.s == 3 ? (ink ? 0xFFFFFF : pal[2])
                        : pal[2];
                int uc = n.s == 0 ? role(6) : n.s == 4 ? mix(pal[3], 0, 0.2f)
                        : (ink ? mix(pal[1], 0xFFFFFF, 0.62f) : pal[3]);
                word(tr, m, p, n.t, n.tx + dx, n.ty + dy, n.ts, tc, LABEL_ALPHA, n.al);
                if (!n.u.isEmpty())
                    word(tr, m, p, n.u, n.tx + dx,
                            n.ty + dy + LichMenuText.height(n.ts) + 2f,
                            n.us, uc, LABEL_ALPHA, n.al);
            }
        // Clearing LABEL_L means a frame whose fanContent did not reach its overlay pass shows no
        // node labels.
        LABEL_L = null;
        for (Chip c : l.chips) {
            int col = c.s == 1 ? (ink ? 0x0A0A0A : 0xFFFFFF) : c.s == 2 ? 0x8A8885
                    : ink ? 0xECEAE6 : pal[2];
            // Chip labels are centred in their box at the chip's own text scale.
            word(tr, m, p, c.t, (c.x0 + c.x1) / 2, (c.y0 + c.y1) / 2 - LichMenuText.height(c.k) / 2, c.k, col, ui, 0);
        }
        // Rotated card text: title, subtitle and an optional extra line.
        for (Object[] w : CARD_WORDS) {
            // Entries follow the CARD_WORDS layout: title, its point, angle, scale, subtitle, its
            // point, card z, extra line, its point.
            float[] q = (float[]) w[1];
            float ang = (Float) w[2], s = (Float) w[3];
            float zc = (Float) w[6];
            int sub = ink ? 0xE8E4DE
                    : mix(pal[3], 0xFFFFFF, 0.3f);
            // Text sits 0.008 in front of its card.
            wordRot(tr, m, p, (String) w[0], q[0], q[1], ang, s * 1.04f,
                    ink ? 0xFFFFFF : pal[2], ui, zc + 0.008f);
            float[] q2 = (float[]) w[5];
            wordRot(tr, m, p, (String) w[4], q2[0], q2[1], ang, s * 0.86f, sub, ui, zc + 0.008f);
            String e = (String) w[7];
            if (!e.isEmpty()) {
                float[] q3 = (float[]) w[8];
                wordRot(tr, m, p, e, q3[0], q3[1], ang, s * 0.86f, sub, ui, zc + 0.008f);
            }
        }
        CARD_WORDS.clear();
        for (Object[] w : EXTRA_WORDS)
            word(tr, m, p, (String) w[0], (Float) w[1], (Float) w[2], 0.85f, role(1), ui, 0);
        EXTRA_WORDS.clear();
        // The hovered name on a dark pill, drawn after the card text so nothing covers it.
        if (HOVER_NAME != null) {
            // The hovered name is read once and cleared.
            Object[] h = HOVER_NAME; HOVER_NAME = null;
            String s = (String) h[0]; float x = (Float) h[1], y = (Float) h[2];
            float w = LichMenuText.width(s, 0.95f) + 8;
            use(p, Layers.tex(GLOW));
            z = 0.69f;
            // A dark plate 12 units tall under the name.
            quad(x - w / 2, y - 2, x + w / 2, y + 10, 0x050505, 0.7f);
            word(tr, m, p, s, x, y, 0.95f, ink ? 0xECEAE6 : pal[6], 1f, 0);
        }
        // Counts are right-aligned (align 2), 7 units above their anchor.
        for (Object[] c : COUNTS)
            word(tr, m, p, String.valueOf(c[0]), (Float) c[1], (Float) c[2] - 7, 0.8f, 0xFFFFFF, 1f, 2);
        COUNTS.clear();
        // Status message, fading out over 90 ticks.
        if (l.msg != null && !l.msg.isEmpty() && l.msgAt > 0) {
            float age = t - l.msgAt;
            if (age < 90) {
                // Fades in over the first couple of ticks and out over the last 20 of 90. Example:
                // age 1 gives about 0.63, age 80 gives 0.5.
                float ma = clamp((90 - age) / 20f) * clamp(0.3f + age / 3f);
                // Uppercased and cut to 560 units at scale 0.95.
                String s = LichMenuText.cut(l.msg.toUpperCase(Locale.ROOT),
                        560, 0.95f);
                float w = LichMenuText.width(s, 0.95f) + 14;
                use(p, Layers.soft(GLOW));
                z = 0.69f;
                beam(640, 609, w + 30, 20, 0, 0x050505, 0.85f * ma);
                // msgRgb 0 means the default pale colour.
                word(tr, m, p, s, 640, 604, 0.95f,
                        l.msgRgb == 0 ? 0xC9CFC6 : l.msgRgb, ma, 0);
                msgDraws++;
            }
        }
        // Drawn last so no icon covers it.
        if (OSS_HOVER != null) { word(tr, m, p, OSS_HOVER, 640, 304, 0.9f, pal[2], 1f, 0);
            OSS_HOVER = null; }
    }

    private static void word(class_327 tr, class_4587 m,
            class_4597 p, String s, float x, float y,
            float scale, int rgb, float a, int align) {
        // Returns for null, empty, or alpha under 0.04. align 0 centres, 1 starts at x, otherwise
        // ends at x, using the font's unscaled width.
        if (s == null || s.isEmpty() || a < 0.04f) return;
        int w = tr.method_1727(s);
        float x0 = align == 0 ? -w / 2f : align == 1 ? 0 : -w;
        // Alpha never drops below 5 of 255.
        int al = Math.max(5, Math.min(255, (int) (a * 255)));
        m.method_22903();
        m.method_46416(x, y, 0.71f);
        // z is scaled by -0.01, so the later translate of -1 in z places the fill 0.01 canvas
        // units in front of the shadows.
        m.method_22905(scale, scale, -0.01f);
        Matrix4f mt2 = m.method_23760().method_23761();
        // Shadow alpha is a × 200 with a floor of 5, in colour 0x050505.
        int sh = (Math.max(5, (int) (a * 200)) << 24) | 0x050505;
        // The plain shadow is offset by half a unit right and down.
        tr.method_27521(s, x0 + 0.5f, 0.5f, sh, false, mt2, p, class_327.class_6415.field_33993, 0, 0xF000F0);
        // In ink mode the shadow is also drawn as a dark outline around the text.
        if (ink) {
            tr.method_27521(s, x0 - 0.6f, 0, sh, false, mt2, p, class_327.class_6415.field_33993, 0, 0xF000F0);
            tr.method_27521(s, x0 + 0.6f, 0, sh, false, mt2, p, class_327.class_6415.field_33993, 0, 0xF000F0);
            tr.method_27521(s, x0, -0.6f, sh, false, mt2, p, class_327.class_6415.field_33993, 0, 0xF000F0);
            tr.method_27521(s, x0, 0.6f, sh, false, mt2, p, class_327.class_6415.field_33993, 0, 0xF000F0);
        }
        m.method_46416(0, 0, -1);
        tr.method_27521(s, x0, 0, (al << 24) | (rgb & 0xFFFFFF), false, mt2, p, class_327.class_6415.field_33993, 0, 0xF000F0);
        m.method_22909();
    }

    /** Text centred on (cx, cy), rotated by deg degrees. Four offset shadow passes
        give it an engraved weight. */
    private static void wordRot(class_327 tr, class_4587 m,
            class_4597 p, String s,
            float cx, float cy, float deg, float scale, int rgb, float a, float zz) {
        // Four shadows offset 0.7 left, right, up and down, then the fill; text is centred on cx
        // and drawn 4 units above cy.
        if (s == null || s.isEmpty()) return;
        int w = tr.method_1727(s);
        m.method_22903();
        m.method_46416(cx, cy, zz);
        m.method_22907(class_7833.field_40718.rotationDegrees(deg));
        m.method_22905(scale, scale, -0.01f);
        int sh = (Math.max(5, (int) (a * 220)) << 24) | 0x040404;
        Matrix4f mt2 = m.method_23760().method_23761();
        int fl0 = 0;
        for (int k = 0; k < 4; k++)
            tr.method_27521(s, -w / 2f + (k == 0 ? -0.7f : k == 1 ? 0.7f : 0),
                    -4 + (k == 2 ? -0.7f : k == 3 ? 0.7f : 0), sh, false, mt2, p,
                    class_327.class_6415.field_33993, fl0, 0xF000F0);
        // Same z step as in word(); the matrix is fetched again afterwards for the fill.
        m.method_46416(0, 0, -1);
        tr.method_27521(s, -w / 2f, -4, (Math.max(5, Math.min(255, (int) (a * 255))) << 24) | (rgb & 0xFFFFFF),
                false, m.method_23760().method_23761(), p, class_327.class_6415.field_33993, 0, 0xF000F0);
        m.method_22909();
    }

    /** An item stack drawn on the slab at (x, y), just in front of the panel plane. */
    private static void icon(class_310 mc, class_1799 stack,
            class_4587 m, class_4597 p,
            float x, float y, float size, int overlay, boolean dim) {
        // Sized by size on x and y and 0.06 on z with y flipped; dim passes a low packed light
        // from method_23687(4, 4) instead of the full value.
        if (stack.method_7960()) return;
        m.method_22903();
        m.method_46416(x, y, 0.75f);
        m.method_22905(size, -size, 0.06f);
        mc.method_1480().method_23178(stack,
                class_811.field_4317,
                dim ? class_765.method_23687(4, 4) : 0xF000F0, overlay, m, p, mc.field_1687, 0);
        m.method_22909();
    }

    /** Updates tiltK from the viewing angle, then projects the ray from the eye through the
        targeted interaction entity onto the panel plane. Stores the point in HOVER_X/Y and
        returns the index of the nearest hit box there, or -1 if none. */
    private static int hovered(class_310 mc, L l) {
        // tiltK is reset to 1 first, so an early return leaves the arcs unsquashed.
        tiltK = 1f;
        if (mc.field_1724 == null) return -1;
        class_4184 camera = mc.field_1773.method_19418();
        VIEW.rotationX((float) Math.toRadians(camera.method_19329()))
                .rotateY((float) Math.toRadians(camera.method_19330() + 180f));
        // Points relative to the camera go through VIEW into the pose's space and through INV, the
        // inverse of FLAT, into canvas units; the camera itself becomes Q.
        INV.set(FLAT).invert();
        Q.set(0, 0, 0, 1); VIEW.transform(Q); INV.transform(Q);
        // cos = |dz| / hypot(dx, dz), and tiltK becomes 1 / max(0.8, cos), capped at 1.25.
        // Example: cos 0.9 gives 1.11; any cos of 0.8 or less gives 1.25.
        float dz = (Q.z - 0.5f) * 0.02f * 208f, dx = Q.x - 640f;
        float cos = (float) (Math.abs(dz) / Math.hypot(dx, dz));
        if (java.lang.Float.isFinite(cos) && cos > 0.01f)
            tiltK = Math.min(1.25f, 1f / Math.max(0.8f, cos));
        // Hover only exists while the crosshair is on an entity of type class_8150.
        if (mc.field_1765 instanceof class_3966 er
                && er.method_17782() instanceof class_8150 st)
        {
            class_243 pos = camera.method_19326();
            class_238 b = st.method_5829();
            class_243 eye = mc.field_1724.method_33571();
            // P is the centre of the target's box relative to the camera, carried into canvas
            // space.
            P.set((float) ((b.field_1323 + b.field_1320) / 2 - pos.field_1352),
                  (float) ((b.field_1322 + b.field_1325) / 2 - pos.field_1351),
                  (float) ((b.field_1321 + b.field_1324) / 2 - pos.field_1350), 1f); VIEW.transform(P); INV.transform(P);
            Q.set((float) (eye.field_1352 - pos.field_1352), (float) (eye.field_1351 - pos.field_1351),
                  (float) (eye.field_1350 - pos.field_1350), 1f); VIEW.transform(Q); INV.transform(Q);
            float dz2 = P.z - Q.z;
            if (!java.lang.Float.isFinite(dz2) || java.lang.Math.abs(dz2) < 1e-5) return -1;
            // tt is where the eye-to-target line crosses the z 0.5 plane, as a multiple of the
            // eye-to-target step; crossings before 0.9 or beyond 6 are rejected.
            float tt = (0.5f - Q.z) / dz2, x, y;
            if (tt < 0.9f || tt > 6f) return -1;
            x = Q.x + (P.x - Q.x) * tt;
            y = Q.y + (P.y - Q.y) * tt;
            // The point is stored before the bounds check, so the probe can report crossings that
            // fall off the canvas.
            HOVER_X = x; HOVER_Y = y;
            if (!java.lang.Float.isFinite(x) || x < 0 || x > 1280 || y < 0 || y > 720) return -1;
            int best = -1; float bestD = Float.MAX_VALUE;
            for (int i = 0; i < l.hits.length; i++) {
                Hit h = l.hits[i]; if (!h.on) continue;
                // Circles score by distance, rectangles by half the distance to their centre,
                // rotated cards 0 on the visible face and 50 on the hidden one.
                float d;
                switch (h.k) {
                    // Circles accept points within radius + 6 and score by distance to the centre.
                    case 0: d = (float) Math.hypot(x - h.a, y - h.b) <= h.c + 6 ? (float) Math.hypot(x - h.a, y - h.b) : -1f; break;
                    case 1:
                        // Boxes accept a 3-unit margin and score by half the distance to their
                        // centre.
                        d = x >= h.a - 3 && x <= h.c + 3 && y >= h.b - 3 && y <= h.d + 3
                                ? (float) Math.hypot(x - (h.a + h.c) / 2, y - (h.b + h.d) / 2) * 0.5f : -1f;
                        break;
                    default: double ga = Math.toRadians(-h.rot);
                        float lx = (float) ((x - h.a) * Math.cos(ga) - (y - h.b) * Math.sin(ga)),
                              ly = (float) ((x - h.a) * Math.sin(ga) + (y - h.b) * Math.cos(ga));
                        boolean in = Math.abs(lx) <= h.c / 2f + 3 && Math.abs(ly) <= h.d / 2f + 3;
                        // The card named card:dark is the front one while swap is under 0.5; the
                        // front card scores 0, so only an earlier hit also scoring 0 can beat it,
                        // while the back card's 50 loses to closer hits.
                        boolean front = h.id.equals("card:dark") == (swap < 0.5f);
                        d = !in ? -1f : front ? 0f : 50f; break;
                }
                // Lowest score wins; ties keep the earlier hit.
                if (d >= 0 && d < bestD) { bestD = d; best = i; }
            }
            return best;
        }
        return -1;
    }

    /** True when the camera lies on the side that the panel's +Z axis points to. */
    private static boolean cameraOnPlusZ(class_4587 m) {
        // Transforms the panel points (0.5, 0.5, 0.5) and (0.5, 0.5, 1) into view space, where the
        // camera is the origin; the dot product of the +Z step with the vector from P back to the
        // origin is positive when the camera is on the +Z side. It overwrites P and Q.
        Matrix4f v = m.method_23760().method_23761();
        float ax = 0.5f, ay = 0.5f, az = 0.5f, bx = 0.5f, by = 0.5f, bz = 1f;
        v.transform(P.set(ax, ay, az, 1f)); v.transform(Q.set(bx, by, bz, 1f));
        float sx = Q.x - P.x, sy = Q.y - P.y, sz = Q.z - P.z;
        return sx * -P.x + sy * -P.y + sz * -P.z > 0f;
    }

    // -- verify seams --
    public static long drawsForTests() { return draws; }

    public static long opensForTests() { return opens; }

    public static String hoverForTests() { return hoverId; }

    /** The last reticle point projected onto the panel plane. */
    public static float[] hoverPointForTests() { return new float[] { HOVER_X, HOVER_Y }; }

    /**
     * True when a candidate icon, not the bundled fallback, was resolved for that key.
     */
    public static boolean dkRealForTests(int i) { return DK[i] != null && !DK[i].equals(DK_FALLBACK[i]); }

    public static String dkForTests(int i) { return String.valueOf(DK[i]); }

    public static float swapForTests() { return swap; }

    /**
     * The first five LichMenuFigure counters followed by the sword draw count.
     */
    public static long[] figureForTests() {
        long[] f = LichMenuFigure.countsForTests();
        return new long[] { f[0], f[1], f[2], f[3], f[4], swordDraws };
    }

    public static String figureSwordForTests() {
        return swordForTests + " alpha " + LichMenuFigure.lastAlpha
                + " invisible " + LichMenuFigure.lastInvisible;
    }

    public static long glassForTests() { return glassDraws; }

    public static long[] finishForTests() {
        return new long[] { blotDraws, nodePanelDraws, hudHeldFrames, msgDraws };
    }

    public static void splashForTests(int i) { splashOption = i; }

    public static long panelsForTests() { return panelDraws; }

    /** Counters for test probes. */
    public static long[] lookForTests() {
        return new long[] { fanDraws, pageDraws, particleCount, postHeldFrames, washDraws };
    }

    /** Walks the runtime texture ids and returns those that do not resolve. Empty on a complete build. */
    public static List<String> exportsMissingForTests() {
        // For each theme letter and mode key it checks 16 names, then two blot names per mode,
        // then three panel names per sigil plus three glyph names for every sigil but armor; names
        // go through X(), so the x/ folder and lowercasing apply.
        class_3300 rm = class_310.method_1551().method_1478();
        ArrayList<String> out = new ArrayList<>();
        for (String th : new String[]{"H", "I"})
            for (String md : LichMenuPalette.MODE_KEY) {
                String k = th + "_" + md;
                for (String n : new String[]{"page_" + k + "_dark", "page_" + k + "_dark_l",
                        "page_" + k + "_light", "page_" + k + "_light_l",
                        "card_dark_" + k, "card_dark_" + k + "_l",
                        "card_armor_" + k, "card_armor_" + k + "_l",
                        "fan_A_" + k, "fan_A_" + k + "_l",
                        "fan_B_" + k, "fan_B_" + k + "_l",
                        "board_" + k,
                        "sig_armor_" + k, "sig_armor_" + k + "_l", "sig_armor_" + k + "_h"})
                    if (rm.method_14486(X(n)).isEmpty()) out.add(n);
            }
        for (String md : LichMenuPalette.MODE_KEY)
            for (String n : new String[]{"blot_" + md, "blot_" + md + "_l"})
                if (rm.method_14486(X(n)).isEmpty()) out.add(n);
        for (String s : LichMenuLayout.SIGIL) {
            for (String n : new String[]{"pan_" + s, "pan_" + s + "_s", "ico_" + s})
                if (rm.method_14486(X(n)).isEmpty()) out.add(n);
            if (!s.equals("armor"))
                for (String n : new String[]{"sig_" + s, "sig_" + s + "_l", "sig_" + s + "_h"})
                    if (rm.method_14486(X(n)).isEmpty()) out.add(n);
        }
        return out;
    }

    public static String cardChestForTests() { return cardChest; }

    /** Test probe: shape metrics of one sigil's backing panel straight from the resource
     *  PNGs. Returns {@code [fraction of ink texels covered by the panel, farthest panel texel
     *  from the ink (screen px), box-fill of the panel mask, disc-fill of the panel mask]}.
     *  {@code -1f} in every slot on any failure. */
    public static float[] panelShapeForTests(int sigil) {
        // Any exception (missing resource, decode error, bad index) yields -1 in all four slots.
        class_3300 rm = class_310.method_1551().method_1478();
        try (var icon = class_1011.method_4309(
                 ((class_3298) rm.method_14486(X("ico_" + LichMenuLayout.SIGIL[sigil])).orElseThrow()).method_14482());
             var pan = class_1011.method_4309(
                 ((class_3298) rm.method_14486(X("pan_" + LichMenuLayout.SIGIL[sigil])).orElseThrow()).method_14482())) {
            int pw = pan.method_4307(), ph = pan.method_4323(), iw = icon.method_4307();
            float fill = 1.0f;  // sigil draw scale
            boolean[] ic = new boolean[pw * ph], pm = new boolean[pw * ph];
            int icN = 0, cov = 0, pmN = 0, x0 = pw, y0 = ph, x1 = -1, y1 = -1;
            for (int y = 0; y < ph; y++) for (int x = 0; x < pw; x++) {
                // map the panel pixel to the centered icon texel
                float u = ((x + 0.5f) / pw - 0.5f) * fill + 0.5f;
                float v = ((y + 0.5f) / ph - 0.5f) * fill + 0.5f;
                int ix = (int) (u * iw), iy = (int) (v * icon.method_4323());
                boolean on = ix >= 0 && iy >= 0 && ix < iw && iy < icon.method_4323()
                        && (icon.method_4315(ix, iy) >>> 24 & 0xff) > 0x80;
                ic[y * pw + x] = on;
                int pa = pan.method_4315(x, y) >>> 24 & 0xff;
                pm[y * pw + x] = pa > 20;
                if (on) { icN++; if (pa > 0x3c) cov++; }
                // Tracks the mask's bounding box for the fill ratios.
                if (pm[y * pw + x]) { pmN++; x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y); }
            }
            // two-pass chamfer distance to the nearest ink texel
            float[] d = new float[pw * ph];
            // Chamfer distance: ink texels start at 0 and others at 1e9; the forward pass takes
            // the left, up and two upper diagonal neighbours, the backward pass their mirrors,
            // with steps of 1 straight and 1.414 diagonal.
            for (int i = 0; i < d.length; i++) d[i] = ic[i] ? 0f : 1e9f;
            for (int y = 0; y < ph; y++) for (int x = 0; x < pw; x++) {
                int i = y * pw + x;
                if (x > 0) d[i] = Math.min(d[i], d[i - 1] + 1f);
                if (y > 0) d[i] = Math.min(d[i], d[i - pw] + 1f);
                if (x > 0 && y > 0) d[i] = Math.min(d[i], d[i - pw - 1] + 1.414f);
                if (x < pw - 1 && y > 0) d[i] = Math.min(d[i], d[i - pw + 1] + 1.414f);
            }
            for (int y = ph - 1; y >= 0; y--) for (int x = pw - 1; x >= 0; x--) {
                int i = y * pw + x;
                if (x < pw - 1) d[i] = Math.min(d[i], d[i + 1] + 1f);
                if (y < ph - 1) d[i] = Math.min(d[i], d[i + pw] + 1f);
                if (x < pw - 1 && y < ph - 1) d[i] = Math.min(d[i], d[i + pw + 1] + 1.414f);
                if (x > 0 && y < ph - 1) d[i] = Math.min(d[i], d[i + pw - 1] + 1.414f);
            }
            float beyond = 0;
            // The farthest mask texel from any ink.
            for (int i = 0; i < d.length; i++) if (pm[i]) beyond = Math.max(beyond, d[i]);
            // Converts texel distance to canvas units using the sigil's drawn size.
            float pxPerTexel = LichMenuLayout.SIGIL_S[sigil] / pw;
            float box = (x1 - x0 + 1f) * (y1 - y0 + 1f);
            // The disc radius is half the box's larger side. Example: a 40 × 30 box gives radius
            // 20 and area ≈ 1256.6.
            float rad = Math.max(x1 - x0 + 1, y1 - y0 + 1) / 2f;
            float discA = (float) (Math.PI * rad * rad);
            return new float[] {
                icN == 0 ? 0 : cov / (float) icN,
                beyond * pxPerTexel,
                box <= 0 ? 1 : pmN / box,
                discA <= 0 ? 1 : pmN / discA
            };
        } catch (Exception e) {
            return new float[] { -1f, -1f, -1f, -1f };
        }
    }
}
