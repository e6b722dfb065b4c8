package dev.prince.grimwake.lichmenu.client;

import com.mojang.blaze3d.systems.RenderSystem;
import dev.prince.grimwake.lichmenu.LichMenu;
import dev.prince.grimwake.lichmenu.LichMenuPalette;

import java.util.ArrayList;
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
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4588;
import net.minecraft.class_4668;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LichMenuClient implements ClientModInitializer {

    private static final Logger LOG = LoggerFactory.getLogger("LichMenu");

    public static volatile boolean crossPose;
    public static volatile boolean hideArmor;
    private static final int FULL = 15_728_880;

    // ========================================================================
    // Asset locations under textures/lich_menu/.
    // ========================================================================

    private static class_2960 tex(String path) {
        return new class_2960("grimwake_reborn", "textures/lich_menu/" + path);
    }

    static final class_2960 GLOW = tex("glow.png");
    static final class_2960 RUNES = tex("runes.png");
    static final class_2960 SPLASH = tex("splash.png");
    static final class_2960 PAGE_DARK = tex("page/dark.png");
    static final class_2960 PAGE_LIGHT = tex("page/light.png");
    static final class_2960 PAGE_SILVER = tex("page/silver.png");
    static final class_2960 PAGE_RIM = tex("page/rim.png");
    static final class_2960 PAGE_CORE = tex("page/core.png");
    static final class_2960 WEL = tex("slab/welcome.png");
    static final class_2960 WEL_RIM = tex("slab/welcome_rim.png");
    static final class_2960 OSS = tex("slab/ossuary.png");
    static final class_2960 OSS_RIM = tex("slab/ossuary_rim.png");
    static final class_2960 BADGE = tex("dk/arrow_badge.png");
    static final class_2960 CHALK = tex("chalk.png");
    static final class_2960 WHITE = tex("white.png");
    static final class_2960 GLASS_BODY = tex("glass/body.png");
    static final class_2960 GLASS_LIGHT = tex("glass/light.png");
    static final class_2960 RUNES_GLOW = tex("runes_glow.png");
    static final class_2960 PAGE_BLEED = tex("page/bleed.png");
    static final class_2960 PAGE_SILVER_GLOW = tex("page/silver_glow.png");
    static final class_2960 PANEL_RING_TEX = tex("sigil/panel_ring.png");

    static final String[] MODE_KEY = LichMenuPalette.MODE_KEY;
    static final String[] DK_KEY = { "unholy", "blood", "frost" };
    /** Colour per death-knight key (RGB). */
    static final int[] DK_COL = { 0x7CE840, 0xE8343A, 0x58C8FF };
    static final class_2960 GLASS_DISC = tex("glass/disc.png");
    static final class_2960 GLASS_DISC_S = tex("glass/disc_s.png");
    public static volatile int splashOption = -1;
    public static long hudHeldFrames;

    static String blotName() {
        // Only splash options 0 to 2 combined with mode 4 pick a lettered variant; for example
        // splashOption 1 gives "blot_b_blood". Any other pair falls back to the mode's own blot,
        // so modeI must stay a valid MODE_KEY index.
        if (splashOption >= 0 && splashOption < 3 && modeI == 4) {
            return "blot_" + "abc".charAt(splashOption) + "_blood";
        }
        return "blot_" + MODE_KEY[modeI];
    }

    private static final Map<String, class_2960> XT = new HashMap<>();

    /** Texture under x/ for the given name, cached by name. */
    static class_2960 X(String name) {
        // The cache is keyed by the name as given, so names differing only in case share one
        // identifier but take separate entries. Locale.ROOT keeps the lowercasing the same in
        // every locale, since identifier paths must be lowercase.
        return XT.computeIfAbsent(name, n -> tex("x/" + n.toLowerCase(Locale.ROOT) + ".png"));
    }

    private static String pk = "H_blood";
    private static int modeI = 1;
    static final float XPAGE_W = 332.24F, XPAGE_H = 397.76F, XPAGE_DY = 15F;
    static final float XCARD_DARK_W = 235.24F, XCARD_DARK_H = 297.34F, XCARD_ARMOR_W = 228.34F, XCARD_ARMOR_H = 287.68F, XFAN_X0 = 40F, XFAN_Y0 = 0F, XFAN_X1 = 1240F, XFAN_Y1 = 600F, XSIG_TILE = 192F, XBLOT_X = 640F, XBLOT_Y = 392F, XBLOT_W = 640F, XBLOT_H = 420F;
    static volatile long ownDrawAt;

    public static boolean holdPost() {
        return false;
    }

    static final class_2960[] PAGE_GLOW = new class_2960[3];
    static final class_2960[] PAGE_REGION = new class_2960[3];
    static final class_2960[] DK_FALLBACK = new class_2960[3];
    static final class_2960[] FRAME_S = new class_2960[3];
    static final class_2960[] FRAME_O = new class_2960[3];
    static final class_2960[] FRAME_G = new class_2960[3];
    static final Map<String, class_2960> ICON = new HashMap<>();
    static final Map<String, class_2960> PANEL = new HashMap<>();

    static {
        // PAGE_GLOW, PAGE_REGION and DK_FALLBACK are parallel to DK_KEY by index.
        for (int i = 0; i < 3; i++) {
            PAGE_GLOW[i] = tex("page/glow_" + DK_KEY[i] + ".png");
            PAGE_REGION[i] = tex("page/region_" + DK_KEY[i] + ".png");
            DK_FALLBACK[i] = tex("dk/fallback_" + DK_KEY[i] + ".png");
        }
        String[] sch = { "red", "teal", "orange" };
        // FRAME_S, FRAME_O and FRAME_G share the index of the colour scheme in sch.
        for (int i = 0; i < 3; i++) {
            FRAME_S[i] = tex("sigil/frame_" + sch[i] + "_s.png");
            FRAME_O[i] = tex("sigil/frame_" + sch[i] + "_o.png");
            FRAME_G[i] = tex("sigil/frame_" + sch[i] + "_g.png");
        }
        // ICON and PANEL are filled from the same name list, so a name present in one is present
        // in the other.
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
    static final String[] DK_TIP_ICON = { "prominent:textures/icon/talent_tree/magic_type/unholy.png", "prominent:textures/icon/talent_tree/magic_type/blood.png", "prominent:textures/icon/talent_tree/magic_type/frost.png" };

    /* Candidate icons per death-knight key, best match first. */
    private static final String[][] DK_IDS = {
        { DK_TIP_ICON[0], "death_knights:textures/mob_effect/unholy_power.png", "death_knights:textures/mob_effect/festering_struck.png" },
        { DK_TIP_ICON[1], "death_knights:textures/mob_effect/blood_power.png" },
        { DK_TIP_ICON[2], "spell_power:textures/mob_effect/frost.png" },
    };

    private static boolean initialized;
    static long draws;
    static long opens;
    static String hoverId = "";
    static int lastHover = -2;
    private static final Set<Long> SEEN_OPEN = new HashSet<>();
    /**
     * Keyed by tag identity, not content: a lookup only hits with the very same tag instance, and
     * an equal copy decodes again.
     */
    private static final Map<class_2487, L> CACHE = new IdentityHashMap<>();
    private static final Map<UUID, L> CURRENT = new HashMap<>();
    private static final Map<UUID, L> PREV = new HashMap<>();

    private static class_4588 buf;
    private static Matrix4f mat;
    private static Matrix3f nrm;
    private static float z;

    private static final float WU = 0.75F;
    private static final float WV = 0.25F;

    private static boolean adding;
    private static float[] CH = new float[18432];
    private static int chN;
    private static final Matrix4f FLAT = new Matrix4f();
    private static final Matrix4f VIEW = new Matrix4f();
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

    private static float t;
    private static float sec;
    private static int[] pal;
    private static boolean ink;
    private static float sentView = 1.0F;
    private static long sentAt = -1000L;
    private static long sentOpen = Long.MIN_VALUE;
    private static long lastSound;
    static float[] PAGE_POSE;
    static long washDraws;
    static long pageDraws;
    static long particleCount;
    static long blotDraws;
    static long nodePanelDraws;
    public static long postHeldFrames;
    private static boolean particleWarned;
    static float[] SPARK_AT;
    private static long lastPartNs;
    private static final float[] ACC = new float[8];
    private static final Random PR = new Random(13L);
    private static final Matrix4f VINV = new Matrix4f();
    private static final Vector4f PW = new Vector4f();
    static long fanDraws;
    static long glassDraws;
    static long motifDraws;
    static int motifLast = -1;
    static long moteCount;
    private static final List<float[]> LABELS = new ArrayList<>();
    private static float LABEL_SPIN;
    private static float LABEL_ALPHA;
    private static L LABEL_L;
    private static boolean bodyFailed;
    static long swordDraws;
    static String swordForTests = "";
    private static float swap = 0.0F;
    private static float swapT = -1.0F;
    private static final float[] HOVK = new float[2];
    private static final List<Object[]> CARD_WORDS = new ArrayList<>();
    static String cardChest = "";
    private static float tiltK = 1.0F;
    static long panelDraws;
    private static final float[] SIG_HOV = new float[16];
    static final float[][] SIG_POS = new float[16][3];
    private static Object[] HOVER_NAME;
    private static final List<Object[]> EXTRA_WORDS = new ArrayList<>();
    private static final List<Object[]> COUNTS = new ArrayList<>();
    private static String OSS_HOVER;
    private static float HOVER_X;
    private static float HOVER_Y;
    static final float MSG_Y = 604.0F;
    static long msgDraws;

    @Override
    public void onInitializeClient() {
        init();
    }

    public static void init() {
        // The flag is set before anything is registered, so repeated calls are no-ops. If the item
        // is missing, init returns early and later calls do not retry.
        if (initialized) {
            return;
        }
        initialized = true;
        // Depth capture is registered before the item check, so it runs even when the menu cannot
        // be drawn.
        WorldRenderEvents.LAST.register(c -> LichMenuOverlay.captureWorldDepth());
        class_1792 item = LichMenu.item();
        if (item == null) {
            LOG.warn("The Lich grimoire item is not registered; the menu will not be drawn");
            return;
        }
        BuiltinItemRendererRegistry.INSTANCE.register(item, LichMenuClient::render);
        // On leaving a server, decoded states, the previous-state map, geometry and the seen-open
        // set are dropped so nothing carries into the next session.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            CACHE.clear();
            PREV.clear();
            LichMenuGeo.reset();
            SEEN_OPEN.clear();
        });
        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return new class_2960("grimwake_reborn", "lich_menu_assets");
            }

            @Override
            public void method_14491(class_3300 manager) {
                // Icons are resolved before the caches are cleared, so states rebuilt after a
                // reload pick up the new icons.
                LichMenuClient.resolveDk(manager);
                LichMenuClient.CACHE.clear();
                LichMenuGeo.reset();
            }
        });
    }

    /** Picks the first candidate icon the resource manager has, else the bundled fallback. */
    static void resolveDk(class_3300 manager) {
        for (int i = 0; i < 3; i++) {
            // Each run starts from the bundled fallback and no badge, so removing a resource pack
            // reverts cleanly.
            DK[i] = DK_FALLBACK[i];
            DK_BADGE[i] = false;
            for (String s : DK_IDS[i]) {
                class_2960 id = new class_2960(s);
                if (manager.method_14486(id).isPresent()) {
                    DK[i] = id;
                    // The badge is true only when the festering icon is the candidate chosen.
                    DK_BADGE[i] = s.endsWith("festering_struck.png");
                    break;
                }
            }
        }
    }

    public static String dkIconForTests(int k) {
        // Gives "none" for an index outside 0 to 2 or before any reload has resolved the icons.
        return k >= 0 && k <= 2 && DK[k] != null ? DK[k].toString() : "none";
    }

    static final class Layers extends class_1921 {
        /**
         * Subclassing exists so the unqualified shared phase fields used below resolve. The
         * constructor is private and only the static factories are meant to be used.
         */
        private Layers() {
            super("lich_menu_factory", class_290.field_1580, class_293.class_5596.field_27382, 256, false, false,
                    () -> {}, () -> {});
        }

        private static final Map<class_2960, class_1921> TEX = new HashMap<>();
        private static final Map<class_2960, class_1921> ADD = new HashMap<>();
        private static final Map<class_2960, class_1921> ADDD = new HashMap<>();
        private static final Map<class_2960, class_1921> SOFT = new HashMap<>();
        private static final Map<class_2960, class_1921> FIG = new HashMap<>();
        /**
         * Identity set of every layer built by add and addD, so a layer can be tested for additive
         * blending by reference.
         */
        static final Set<class_1921> ADDITIVE = Collections.newSetFromMap(new IdentityHashMap<>());
        /* Additive colour, destination alpha kept. */
        static final class_4668.class_4685 LIGHT_ALPHA = new class_4668.class_4685("lich_menu_light_alpha", () -> {
            RenderSystem.enableBlend();
            // Factors are source and destination for colour, then for alpha. Colour adds onto what
            // is drawn, and alpha keeps the destination value.
            RenderSystem.blendFuncSeparate(1, 1, 0, 1);
        }, () -> {
            RenderSystem.disableBlend();
            // Puts back the default blend so later layers are not drawn additively.
            RenderSystem.defaultBlendFunc();
        });

        static class_1921 soft(class_2960 t) {
            return SOFT.computeIfAbsent(t,
                    x -> class_1921.method_24049("lich_menu_soft", class_290.field_1580,
                    class_293.class_5596.field_27382, 8192, false, false,
                    class_1921.class_4688.method_23598().method_34578(field_29409)
                    .method_34577(new class_4668.class_4683(x, true, false)).method_23615(field_21370)
                    .method_23603(field_21345).method_23616(field_21350).method_23614(NO_FOG).method_23617(false)));
        }

        /**
         * Unlike soft, the texture is sampled without blur and the layer is flagged translucent.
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
        static final class_4668.class_4684 NO_FOG = new class_4668.class_4684("lich_menu_no_fog", () -> {
            // FOG has a single slot, so setup and clear must alternate. A second setup before a
            // clear would save Float.MAX_VALUE and the real fog start would never come back.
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

        /**
         * Returns the very same cached layer as tex, so both names share one entry.
         */
        static class_1921 depth(class_2960 t) {
            return tex(t);
        }

        static class_1921 add(class_2960 t) {
            return ADD.computeIfAbsent(t, x -> {
                class_1921.class_4687 r = class_1921.method_24049("lich_menu_add", class_290.field_1580,
                        class_293.class_5596.field_27382, 8192, false, false,
                        class_1921.class_4688.method_23598().method_34578(field_29414)
                        .method_34577(new class_4668.class_4683(x, true, false)).method_23615(LIGHT_ALPHA)
                        .method_23603(field_21345).method_23616(field_21350).method_23614(NO_FOG).method_23617(false));
                // Registered inside computeIfAbsent, so each additive layer enters the set exactly
                // once.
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

    static final class Node {
        float x, y, r, tx, ty, ts, us;
        int k, s, al, pip, h;
        class_1799 i;
        String t, u;
        boolean tick, big, ho;
    }

    static final class Edge {
        float[] p;
        boolean lit, knot;
    }

    static final class Txt {
        String t;
        float x, y, s;
        int c, a;
        boolean bk;
    }

    static final class Chip {
        float x0, y0, x1, y1, k;
        String t;
        int s, h;
    }

    static final class Hit {
        String id;
        int k, sg;
        float a, b, c, d, rot;
        boolean on;
    }

    /** Decoded menu state, cached per tag. */
    static final class L {
        class_2487 key;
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
     * A null, empty or unparsable tag yields the empty stack instead of throwing, so callers need
     * no null check.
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
}
