/*
 * Holds the sign's constants: text scales, layout offsets, motion flags, sprite rectangles on one
 * 512×512 atlas, and ten colour themes. Static initialisers place the sprites through cell, which
 * converts pixel rectangles into half-texel-inset UVs. palette(theme) builds each theme's Palette
 * on first request from its CHALK and DEEP entries with mix and lighter, then caches it in
 * PALETTES.
 */
package dev.prince.grimwake.gluttonysign;

import net.minecraft.class_2960;

/**
 * G1 look, text scales, theme palettes and the shared sprite-sheet atlas.
 */
public final class GluttonySignStyle {
    /* ===================== Text scales ===================== */
    /** Minimum text scale for every gluttony-sign text node. */
    public static final float MIN_TEXT = 0.23f;
    /**
     * Each scale here is at or above MIN_TEXT; the lowest is 0.24.
     */
    public static final float TITLE       = 0.50f;
    public static final float TITLE_LONG  = 0.42f;
    public static final float TITLE_START = 0.60f;
    public static final float HEAD        = 0.38f;
    public static final float HEAD_SMALL  = 0.36f;
    public static final float NAME        = 0.32f;
    public static final float EMPHASIS    = 0.30f;
    public static final float STRONG      = 0.28f;
    public static final float CARD        = 0.28f;
    public static final float LABEL       = 0.26f;
    public static final float CHIP        = 0.26f;
    public static final float CHIP_SMALL  = 0.25f;
    public static final float CHIP_TIGHT  = 0.24f;
    public static final float SUB         = 0.24f;
    public static final float HINT        = 0.24f;
    public static final float TAB         = 0.27f;
    public static final float NAV         = 0.30f;
    public static final float THEME_NAME  = 0.24f;
    public static final float MESSAGE     = 0.24f;

    public static final float TAB_SHIFT    = 7f;
    public static final float TAB_ROOM_CUT = 20f;
    public static final float TAB_SIGIL    = 14.5f;
    public static final float TAB_SIGIL_X  = 10f;
    public static final float CARD_INSET   = 0.06f;
    public static final float RIM_INSET    = 1.7f;
    public static final float TEXT_PAD     = 2f;

    /** Motion flags of a {@link Look}. */
    public static final int MOTION_RUNES   = 1 << 0;
    /**
     * The flags are OR-ed into Look.motion; G1 sets all three, giving 7.
     */
    public static final int MOTION_EMBERS  = 1 << 1;
    public static final int MOTION_TAB     = 1 << 2;

    /* ===================== Sprite sheets ===================== */
    public static final Sprite[] STROKE = {
            cell(  0,  0, 256, 16), cell(  0, 16, 256, 16), cell(  0, 32, 256, 16),
            cell(  0, 48, 256, 16)
    };
    /**
     * The four stroke cells are 256×16 strips stacked from y = 0 to y = 48.
     */
    public static final float STROKE_LENGTH = 72f;
    /**
     * Slab, seed eye, chevron, solid and dot sit side by side on the top row, starting at x = 256.
     */
    public static final Sprite SLAB      = cell(256,  0, 64, 64);
    public static final float SLAB_LENGTH = 22f;
    public static final Sprite SEED_EYE  = cell(320,  0, 64, 64);
    public static final Sprite CHEVRON   = cell(384,  0, 16, 16);
    public static final Sprite SOLID     = cell(400,  0,  8, 8);
    public static final Sprite DOT       = cell(408,  0, 16, 16);
    /**
     * The ring frames are two 128-pixel cells at y = 64.
     */
    public static final Sprite[] RING    = { cell(0, 64, 128, 128), cell(128, 64, 128, 128) };
    public static final float RING_RADIUS = 0.8125f;

    public static final Sprite[] RUNE  = new Sprite[16];   // 32px cells, 8 per row
    public static final Sprite[] SIGIL = new Sprite[9];    // 64px cells, 8 per row
    public static final Sprite[] BUBBLE = new Sprite[4];   // 48px cells in one row

    static {
        // Rune i sits at column i % 8 and row i / 8, e.g. i = 9 gives cell(288, 96), filling x
        // 256–511 and y 64–127.
        for (int i = 0; i < RUNE.length; i++) {
            RUNE[i] = cell(256 + 32 * (i % 8), 64 + 32 * (i / 8), 32, 32);
        }
        for (int i = 0; i < SIGIL.length; i++) {
            // The last sigil, i = 8, wraps to cell(0, 256).
            SIGIL[i] = cell(64 * (i % 8), 192 + 64 * (i / 8), 64, 64);
        }
        for (int i = 0; i < BUBBLE.length; i++) {
            // The bubbles run along y = 320 from x = 0 to x = 192.
            BUBBLE[i] = cell(48 * i, 320, 48, 48);
        }
    }

    /* ===================== Themes ===================== */
    public static final int THEME_COUNT = 10;
    /**
     * Indices match CHALK and DEEP; a theme number selects the same slot in all three arrays.
     */
    public static final String[] THEME_NAMES = {
            "Flesh", "Blood Red", "Bile", "Amber", "Bone",
            "Wine", "Moss", "Jade", "Violet", "Moonlight"
    };

    // Per-theme accent and dark base colours.
    private static final int[] CHALK = {
            0xF08A7C, 0xD8433A, 0x9CCB4B, 0xE7A13B, 0xE8DCC0,
            0xD9497F, 0x6FCB6A, 0x3FBF95, 0xA77BE0, 0x8FC7EE
    };
    /**
     * Dark base of each theme, blended into the ink and slate colours by small fractions.
     */
    private static final int[] DEEP = {
            0x2A1210, 0x260508, 0x16240A, 0x2A1406, 0x1E1B16,
            0x22092A, 0x0A2010, 0x08201A, 0x1C1230, 0x0B1830
    };

    /**
     * Filled lazily by palette; entries stay null until first requested.
     */
    private static final Palette[] PALETTES = new Palette[THEME_COUNT];
    public static final int DEFAULT_THEME = 0;

    public record Look(String id, class_2960 art, int motion) {}

    public static final Look G1 = new Look(
            "g1",
            new class_2960("grimwake_reborn", "textures/gluttony_sign/sign_g1.png"),
            MOTION_RUNES | MOTION_EMBERS | MOTION_TAB);
    /**
     * The single look in use; callers read LOOK and not G1 directly.
     */
    public static final Look LOOK = G1;

    /* ===================== G1 extra sprite sheets ===================== */
    public static final class_2960 GLOW_TEXTURE =
            new class_2960("grimwake_reborn", "textures/gluttony_sign/glow.png");

    public static final int RUNE_GLOWS = 24;
    public static final int EMBERS = 10;
    public static final float ICON_GLOW = 0.22f;
    public static final float TAB_BREATH = 0.08f;
    public static final float RUNE_GLOW = 0.6f;

    private GluttonySignStyle() {}

    /**
     * Its components are positional; neon and words are stored as given, so every caller of a
     * cached palette gets the same arrays.
     */
    public record Palette(
            int[] neon, int[] words,
            int ink, int faint, int soft, int white, int onLit,
            int chip, int chipDim, int close, int themeName,
            int tab, int tabIdle,
            int chalk, int bone, int grey, int grey2, int gold, int ember,
            int slate, int slate2, int charcoal, int card, int cardDim, int cardBack,
            int chipBg, int plate, int bar, int window, int track) {
        /**
         * These are aliases for card and chalk.
         */
        public int cardGlass() { return card; }
        public int accent() { return chalk; }
    }

    /** Builds and caches the palette of a theme; out-of-range indices wrap around. */
    public static Palette palette(int theme) {
        // Out-of-range themes wrap: -1 becomes 9 and 12 becomes 2.
        int t = Math.floorMod(theme, PALETTES.length);
        Palette p = PALETTES[t];
        if (p == null) {
            int chalk = CHALK[t];
            int bone = 0xEADBC4;
            int grey = 0x4A4246;
            int grey2 = 0x6E6468;
            // Theme 3 (Amber) uses a paler gold so it stands apart from its amber accent.
            int gold = t == 3 ? 0xE8D7A0 : 0xD9A441;
            int deep = DEEP[t];
            int inkCold  = mix(0x121012, deep, 0.12f);
            int slateDeep = mix(0x211B1D, deep, 0.10f);
            int slate2  = mix(slateDeep, chalk, 0.06f);

            int[] neon = new int[] { inkCold, slateDeep, chalk, chalk,
                    mix(bone, chalk, 0.20f), gold, chalk, 0x1A1416 };
            int neonGlow = chalk;
            int themeName = lighter(neonGlow, 0.20f);

            // The argument order must follow the record; the inline labels mark where each group
            // starts.
            p = PALETTES[t] = new Palette(
                    neon,
                    /* words */  new int[] { bone, bone, lighter(neonGlow, 0.15f),
                            lighter(neonGlow, 0.15f), bone, lighter(gold, 0.12f), neonGlow, bone },
                    /* ink   */  bone, 0x9C9093, 0xCFC3B5, 0xF4EADB, 0x140F10,
                    /* chip  */  bone, 0x7A7073, 0xFF6B5E, themeName,
                    /* tabs  */  0xD9CCBA, 0x948A8D,
                    neonGlow, bone, grey, grey2, gold, 0xFF8A4A,
                    slateDeep, slate2, inkCold, 0x231C1F, 0x181314,
                    0x171314, 0x171314, 0x090708, 0x0D0B0C, 0x0D0A0B, 0x0B0910);
        }
        return p;
    }

    /**
     * Interpolates each RGB channel linearly and truncates; bits above 24 are ignored. Example:
     * mix(0x000000, 0xFFFFFF, 0.5f) gives 127 per channel, 0x7F7F7F.
     */
    static int mix(int a, int b, float f) {
        return (((int) ((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * f)) << 16)
                | (((int) ((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * f)) << 8)
                | ((int) ((a & 255) + ((b & 255) - (a & 255)) * f));
    }

    /**
     * Blends toward white, e.g. lighter(0x000000, 0.2f) gives 0x333333.
     */
    static int lighter(int c, float f) { return mix(c, 0xFFFFFF, f); }

    /* ===================== Sprite geometry / builders ===================== */
    public record Sprite(float u0, float v0, float u1, float v1) {}

    /**
     * The atlas is 512×512 pixels.
     */
    private static final float HX = 1f / 512f, HY = 1f / 512f;

    /** A pixel sub-rect of the sheet, inset half a texel. */
    private static Sprite cell(int x, int y, int w, int h) {
        // Example: cell(400, 0, 8, 8) spans u from 400.5/512 to 407.5/512, which keeps sampling
        // off the neighbouring cells.
        return new Sprite((x + 0.5f) * HX, (y + 0.5f) * HY,
                (x + w - 0.5f) * HX, (y + h - 0.5f) * HY);
    }
}
