package dev.prince.grimwake;

import net.minecraft.class_2960;

/**
 * Hollow Harvest sign look: text scales, hub and tarot metrics, art slices of
 * {@code hollow_harvest/sign_c1.png} and the per-theme palettes.
 */
public final class HollowHarvestSignStyle {
    // ---- Text ------------------------------------------------------------------------

    public static final float MIN_TEXT = 0.23f;

    public static final float TITLE = 0.5f;

    public static final float TITLE_LONG = 0.42f;

    public static final float TITLE_START = 0.6f;

    public static final float HEAD = 0.38f;
    public static final float HEAD_SMALL = 0.36f;

    public static final float NAME = 0.32f;

    public static final float EMPHASIS = 0.30f;

    public static final float STRONG = 0.28f;

    public static final float CARD = 0.28f;

    public static final float LABEL = 0.26f;

    public static final float CHIP = 0.26f;

    public static final float CHIP_SMALL = 0.25f;

    public static final float CHIP_TIGHT = 0.24f;

    public static final float SUB = 0.24f;

    public static final float HINT = 0.24f;

    public static final float TAB = 0.27f;

    public static final float NAV = 0.30f;

    public static final float THEME_NAME = 0.24f;

    public static final float MESSAGE = 0.24f;

    // ---- Hub metrics -----------------------------------------------------------------

    public static final float TAB_SHIFT = 7f;
    public static final float TAB_ROOM_CUT = 20f;

    public static final float TAB_SIGIL = 14.5f;
    public static final float TAB_SIGIL_X = 10f;
    public static final float CARD_INSET = 0.06f;
    public static final float RIM_INSET = 1.7f;

    public static final float TEXT_PAD = 2f;

    /** Unlucky accent. */
    public static final int UNLUCKY_RED = 0xFF5A4A;

    // ---- Tarot metrics -----------------------------------------------------------------------

    public static final float TAROT_REAR_OPACITY = 0.95f;
    public static final float TAROT_PLATE_OPACITY = 0.92f;

    /** Card-face tint amount. */
    public static final float PANEL_TINT = 0.08f;

    public static final float TAROT_CARD_W = 62f;
    public static final float TAROT_CARD_H = 93f;

    public static final float TAROT_SLOT_W = 72f;
    public static final float TAROT_SLOT_H = 106f;
    public static final float TAROT_Y = 84f;

    public static final float TAROT_GAP = 10f;

    // ---- Motion flags ------------------------------------------------------------------

    public static final int MOTION_RUNES = 1;
    /**
     * Flags are distinct bits, combined with | into Look.motion.
     */
    public static final int MOTION_EMBERS = 1 << 1;
    public static final int MOTION_TAB = 1 << 2;

    // ---- Styles ------------------------------------------------------------------------

    /** One look entry. */
    public record Look(String id, net.minecraft.class_2960 art, int motion) {
    }

    /**
     * Sets all three motion flags.
     */
    public static final Look C1 = new Look("c1",
            new net.minecraft.class_2960("grimwake_reborn", "textures/hollow_harvest/sign_c1.png"),
            MOTION_RUNES | MOTION_EMBERS | MOTION_TAB);

    /**
     * The look in use; C1 is the only one defined.
     */
    public static final Look LOOK = C1;

    public static final net.minecraft.class_2960 GLOW_TEXTURE =
            new net.minecraft.class_2960("grimwake_reborn", "textures/hollow_harvest/slot_neon.png");

    public static final int RUNE_GLOWS = 24;
    public static final int EMBERS = 10;
    public static final float ICON_GLOW = 0.22f;
    public static final float TAB_BREATH = 0.08f;
    public static final float RUNE_GLOW = 0.6f;

    // ---- Art cuts ----------------------------------------------------------------------
    //
    // Each cut is in normalized u0/v0/u1/v1 of sign_c1.png.

    /** Normalized UV rectangle of one cut. */
    public record Sprite(float u0, float v0, float u1, float v1) {
    }

    // Sheet is 512 texels per side; a w x h cell at sheet (x, y), inset half a texel.
    private static Sprite cell(int x, int y, int w, int h) {
        // One texel is 1/512 of the sheet. Each edge moves half a texel inward so edge sampling
        // stays inside the cell; cell(400, 0, 8, 8) spans u 400.5/512 to 407.5/512.
        float t = 1f / 512f;
        return new Sprite((x + 0.5f) * t, (y + 0.5f) * t, (x + w - 0.5f) * t, (y + h - 0.5f) * t);
    }

    // Strokes at sheet x 0..256, y 0/16/32/48; 256 x 16 each.
    // Drawn STROKE_LENGTH wide.
    public static final Sprite[] STROKE = {cell(0, 0, 256, 16), cell(0, 16, 256, 16), cell(0, 32, 256, 16), cell(0, 48, 256, 16)};
    public static final float STROKE_LENGTH = 72f;

    // Slab at sheet x 256.
    // 64 x 64.
    public static final Sprite SLAB = cell(256, 0, 64, 64);
    public static final float SLAB_LENGTH = 22f;

    // Seed eye at sheet x 320.
    // 64 x 64 native.
    public static final Sprite SEED_EYE = cell(320, 0, 64, 64);

    // Chevron at sheet x 384.
    // 16 x 16.
    public static final Sprite CHEVRON = cell(384, 0, 16, 16);

    // Solid cell at sheet x 400.
    // 8 x 8.
    public static final Sprite SOLID = cell(400, 0, 8, 8);

    // Dot at sheet x 408.
    // 16 x 16.
    public static final Sprite DOT = cell(408, 0, 16, 16);

    // Sigil ring halves at sheet y 64, x 0 and x 128.
    // 128 x 128 native.
    public static final Sprite[] RING = {cell(0, 64, 128, 128), cell(128, 64, 128, 128)};

    // Ring runes at sheet (256+32c, 64+32r), 8 per row.
    // 32 x 32 native.
    public static final Sprite[] RUNE = new Sprite[16];

    // Emblem tiles at sheet (64c, 192+64r), 8 per row.
    // 64 x 64 native.
    public static final Sprite[] SIGIL = new Sprite[9];

    static {
        // 16 runes fill two rows of eight 32-texel cells, x 256..512 and y 64..128; rune 9 sits at
        // (288, 96).
        for (int i = 0; i < RUNE.length; i++) {
            RUNE[i] = cell(256 + 32 * (i % 8), 64 + 32 * (i / 8), 32, 32);
        }
        // With 9 tiles at 8 per row, tile 8 wraps to the second row at (0, 256).
        for (int i = 0; i < SIGIL.length; i++) {
            SIGIL[i] = cell(64 * (i % 8), 192 + 64 * (i / 8), 64, 64);
        }
    }

    public static final float RING_RADIUS = 0.8125f;

    // ---- Palette --------------------------------------------------------------------------
    //
    // One chalk colour per theme; palette(theme) derives the theme's run-time colours
    // around it.

    private static final int[] CHALK = {
            0x3FBF95,
            0xA77BE0,
            0xD8433A,
            0xE7A13B,
            0x8FC7EE,
            0xD9497F,
            0x6FCB6A,
            0x7C86E8,
            0xE8DCC0,
            0xD9814F
    };

    /**
     * Components are positional: palette() passes 30 ints in this exact order, so reordering them
     * here silently swaps colours. The neon and words arrays are held as given and shared by every
     * caller of a cached palette, so they must not be modified.
     */
    public record Palette(int[] neon, int[] words, int ink, int faint, int soft, int white, int onLit,
                          int chip, int chipDim, int close, int themeName, int tab, int tabIdle,
                          int chalk, int bone, int grey, int grey2, int gold, int ember, int slate,
                          int slate2, int charcoal, int card, int cardDim, int cardBack,
                          int chipBg, int plate, int bar, int window, int track) {
        /** Glass tint (alias of the card surface). */
        public int cardGlass() { return card; }

        /** Accent = chalk. */
        public int accent() { return chalk; }
    }

    // Builds and caches the palette of a theme; the index wraps into range.
    public static Palette palette(int theme) {
        // floorMod keeps negative themes in range: theme -1 maps to 9, theme 12 to 2. PALETTES and
        // CHALK both have 10 entries, so t indexes both.
        int t = Math.floorMod(theme, PALETTES.length);
        Palette p = PALETTES[t];
        // Built on the first request for a theme and reused after that.
        if (p == null) {
            int chalk = CHALK[t];
            int bone = 0xEADBC4;
            int grey = 0x4A4246;
            int grey2 = 0x6E6468;
            // Theme 3's chalk 0xE7A13B is near the default gold 0xD9A441; that theme alone gets
            // the paler 0xE8D7A0.
            int gold = t == 3 ? 0xE8D7A0 : 0xD9A441;
            // The dark surfaces take a little of this theme's slot neon: charcoal is 12% of the
            // way from 0x121012 toward it.
            int deep = HollowHarvestSlots.neon(t)[0];
            int charcoal = mix(0x121012, deep, 0.12f);
            int slate = mix(0x211B1D, deep, 0.10f);
            int slate2 = mix(slate, chalk, 0.06f);
            int[] neon = {charcoal, slate, chalk, chalk, mix(bone, chalk, 0.20f), gold, chalk, 0x1A1416};
            int[] words = {bone, bone, lighter(chalk, 0.15f), lighter(chalk, 0.15f), bone,
                    lighter(gold, 0.12f), chalk, bone};
            p = PALETTES[t] = new Palette(neon, words, bone, 0x9C9093, 0xCFC3B5,
                    0xF4EADB, 0x140F10, bone, 0x7A7073, 0xFF6B5E,
                    lighter(chalk, 0.20f), 0xD9CCBA, 0x948A8D, chalk, bone, grey, grey2, gold,
                    0xFF8A4A, slate, slate2, charcoal,
                    mix(0x33292C, chalk, 0.08f),
                    mix(0x281F22, chalk, 0.055999998f),
                    mix(0x2C2326, chalk, 0.064f),
                    0x171314, 0x090708, 0x0D0B0C, 0x0D0A0B, 0x0B0910);
        }
        return p;
    }

    /**
     * Declared after palette() and filled only by it; a static initializer that calls palette()
     * must run after this line, or the array is still null.
     */
    private static final Palette[] PALETTES = new Palette[10];

    /** Unselected tarot button colour. */
    public static int tarotButton(int theme) { return palette(theme).chip(); }

    /** Selected/claim emphasis: the theme-name colour. */
    public static int tarotStrong(int theme) { return palette(theme).themeName(); }

    /** Close cross. */
    public static int tarotClose(int theme) { return palette(theme).close(); }

    /**
     * Per-channel linear blend of the low 24 bits. The alpha byte is dropped and each channel
     * truncates toward zero. Amounts in 0..1 keep each channel in 0..255: mix(0x000000, 0xFFFFFF,
     * 0.5f) gives 0x7F7F7F.
     */
    static int mix(int from, int to, float amount) {
        return (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * amount) << 16
                | (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * amount) << 8
                | (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * amount);
    }

    /**
     * Moves a colour toward white. Amount 0 returns its RGB unchanged, and amount 1 gives
     * 0xFFFFFF.
     */
    static int lighter(int color, float amount) {
        return mix(color, 0xFFFFFF, amount);
    }

    /** The default tarot theme. */
    public static final HollowHarvestTarotLayout.Theme DEFAULT_THEME =
            HollowHarvestTarotLayout.Theme.ROSE;

    private HollowHarvestSignStyle() {
    }
}
