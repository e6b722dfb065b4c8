package dev.prince.grimwake;

import net.minecraft.class_2960;

/**
 * The harvest sign's look in one place: text scales, sprites, colours and
 * motion bits. The active look is selected by {@link #LOOK}.
 */
public final class HollowHarvestSignStyle {

    // =====================================================================
    //  AUTHORING SCALE - every text surface is sized here, relative to the
    //  board's size.
    //
    //  Ladder - keep every surface on one of these steps:
    //    TITLE_START  hub title open, dimmed start prompt
    //    TITLE        hub title, homily icons
    //    HEAD         section heads
    //    NAME         displayed words
    //    CHIP         chips, badges, blurbs
    //    SUB          subtitles, captions
    //    HINT         instructions, tiny tags
    //    MIN_TEXT     the legibility floor - nothing authors below it
    // =====================================================================
    public static final float MIN_TEXT = 0.23f; // per-text floor
    /**
     * Every step stays at or above MIN_TEXT. The lowest authored values are the 0.24 steps
     * (CHIP_TIGHT, SUB, HINT and the others).
     */
    public static final float TITLE = 0.50f; // the hub title + homily icon scale
    public static final float TITLE_LONG = 0.42f; // long titles
    public static final float TITLE_START = 0.60f; // closed-hub title + start prompt
    public static final float HEAD = 0.38f; // section heads
    public static final float HEAD_SMALL = 0.36f; // smaller section heads
    public static final float NAME = 0.32f; // displayed names
    // Display emphasis steps, sharing the ladder above:
    public static final float EMPHASIS = 0.30f; // spotlit lines, notices
    public static final float STRONG = 0.28f; // chip-level display words
    public static final float CARD = 0.28f; // card copy
    public static final float LABEL = 0.26f; // chip labels
    public static final float CHIP = 0.26f; // hover chips + chip rows
    public static final float CHIP_SMALL = 0.25f; // small chips
    public static final float CHIP_TIGHT = 0.24f; // tight chips
    public static final float SUB = 0.24f; // subtitles, captions
    public static final float HINT = 0.24f; // instructions, blurbs, tiny tags
    public static final float TAB = 0.27f; // tab names
    public static final float NAV = 0.30f; // back and close
    public static final float THEME_NAME = 0.24f; // the theme swatch's name
    public static final float MESSAGE = 0.24f; // the sign's message banners

    public static final float TAB_SHIFT = 7f; // entry: how far a tile settles as the sign opens
    public static final float TAB_ROOM_CUT = 20f; // board px taken off a tab's room
    public static final float TAB_SIGIL = 14.5f; // tab-sigil size, in board units (px)
    public static final float TAB_SIGIL_X = 10f; // offset from the tab centre to its sigil
    public static final float CARD_INSET = 0.06f; // card art insets from the plate edge
    // Rim metrics:
    public static final float RIM_INSET = 1.7f; // safe zone past the border band's outer edge
    public static final float TEXT_PAD = 2f; // text's breathing room past the card interior

    /**
     * This is a 24-bit RGB value without an alpha byte, like the palette colours.
     */
    public static final int UNLUCKY_RED = 0xFF5A4A;

    // Motion bits for Look.motion.
    public static final int MOTION_RUNES = 1; // the rune wheel moves
    public static final int MOTION_EMBERS = 2; // the ascending embers rise
    public static final int MOTION_TAB = 4; // the idle tabs breathe their sigils

    private HollowHarvestSignStyle() {
    }

    /**
     * A visual theme: its id, board art and motion bits.
     */
    public record Look(String id, class_2960 art, int motion) {
    }

    /**
     * C1: the {@code sign_c1.png} board art with every motion enabled.
     */
    public static final Look C1 =
            new Look("c1",
                    new class_2960("grimwake_reborn",
                            "textures/hollow_harvest/sign_c1.png"),
                    MOTION_RUNES | MOTION_EMBERS | MOTION_TAB);
    /**
     * Every reader of the active look goes through LOOK, so pointing it at another Look switches
     * the art and motion together.
     */
    public static final Look LOOK = C1;

    /** The neon glow texture for the bloom pass. */
    public static final class_2960 GLOW_TEXTURE =
            new class_2960("grimwake_reborn",
                    "textures/hollow_harvest/slot_neon.png");

    /** How many glyph boxes the board's decorative glow wheel is carved into. */
    public static final int RUNE_GLOWS = 24;

    /** Ascending embers rising behind the type. */
    public static final int EMBERS = 10;

    /** Glow strength around icons. */
    public static final float ICON_GLOW = 0.22f;

    /** How far the idle tabs breathe. */
    public static final float TAB_BREATH = 0.08f;

    /** Glow strength of the rune wheel. */
    public static final float RUNE_GLOW = 0.6f;

    // =====================================================================
    //  SPRITES: quads into a 512x512 sheet, in UV.
    // =====================================================================
    /** A sprite quad: UVs into the 512x512 sheet. */
    public record Sprite(float u0, float v0, float u1, float v1) {
    }

    /**
     * Maps a pixel rectangle on the 512x512 sheet to UVs. For example, cell(384, 0, 16, 16) gives
     * u0 = 384.5/512 ≈ 0.7510 and u1 = 399.5/512 ≈ 0.7803. A width or height of 1 collapses to a
     * zero-size quad.
     */
    private static Sprite cell(int x, int y, int w, int h) {
        // Half-texel insets keep a quad from sampling into the neighbouring cell.
        final float e = 0.5f;
        return new Sprite((x + e) / 512f, (y + e) / 512f,
                          (x + w - e) / 512f, (y + h - e) / 512f);
    }

    // The manuscript rules (256x16 cells stacked in the source PNG).
    public static final Sprite[] STROKE = {cell(0, 0, 256, 16), cell(0, 16, 256, 16),
            cell(0, 32, 256, 16), cell(0, 48, 256, 16)};
    // A full-width stroke's length on screen, in board units.
    public static final float STROKE_LENGTH = 72f;
    public static final Sprite SLAB = cell(256, 0, 64, 64); // rule + diamond + rule
    /// Screen units per diamond (half-rule + diamond + half-rule).
    public static final float SLAB_LENGTH = 22f;
    public static final Sprite SEED_EYE =
            cell(320, 0, 64, 64); // the title's eye
    public static final Sprite CHEVRON = cell(384, 0, 16, 16); // prompts, up-nav, tab marker
    /** A small solid cell. */
    public static final Sprite SOLID = cell(400, 0, 8, 8);
    /** A dot. */
    public static final Sprite DOT = cell(408, 0, 16, 16);

    public static final float RING_RADIUS = 0.8125f;

    public static final Sprite[] RING =
            {cell(0, 64, 128, 128), cell(128, 64, 128, 128)};

    // The rune wheel: 16 letters in 32x32 cells over rows 64-127.
    public static final Sprite[] RUNE = new Sprite[16];
    static {
        for (int i = 0; i < 16; i++) {
            // Eight 32px runes per row, starting at x = 256. For example, rune 9 sits at (288,
            // 96), and rune 15 ends at the sheet's right edge, x = 512.
            RUNE[i] = cell(256 + 32 * (i % 8), 64 + 32 * (i / 8), 32, 32);
        }
    }

    // The nine sigils (64x64 cells over rows 192-319).
    public static final Sprite[] SIGIL = new Sprite[9];
    static {
        for (int i = 0; i < 9; i++) {
            // Eight sigils fit across a row, so sigil 8 wraps to the start of the second row at
            // (0, 256).
            SIGIL[i] = cell(64 * (i % 8), 192 + 64 * (i / 8), 64, 64);
        }
    }

    // Per-theme chalk accents, indexed by theme.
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
    // Palettes built lazily, one per theme.
    private static final Palette[] colourings = new Palette[CHALK.length];
    public static final HollowHarvestTarotLayout.Theme DEFAULT_THEME =
            HollowHarvestTarotLayout.Theme.ROSE;

    public record Palette(int[] neon,
                          int[] words,
                          int ink,
                          int faint,
                          int soft,
                          int white,
                          int onLit,
                          int chip,
                          int chipDim,
                          int close,
                          int themeName,
                          int tab,
                          int tabIdle,
                          int chalk,
                          int bone,
                          int grey,
                          int grey2,
                          int gold, int ember, int slate, int slate2, int charcoal, int card,
                          int cardDim, int cardBack, int chipBg, int plate, int bar, int window,
                          int track) {

        /**
         * This is an alias for card.
         */
        public int cardGlass() {
            return card;
        }

        /**
         * This is an alias for chalk.
         */
        public int accent() {
            return chalk;
        }
    }

    public static Palette palette(int theme) {
        // floorMod wraps any int onto the CHALK slots, so -1 selects theme 9 and 10 selects theme
        // 0. Adding a chalk entry grows the cache with it.
        int t = Math.floorMod(theme, colourings.length);
        Palette p = colourings[t];
        // Each palette is built on first request and cached. Later calls return the same record,
        // whose neon and words arrays are the ones held in the cache.
        if (p == null) {
            int chalk = CHALK[t];
            int bone = 0xEADBC4;
            int grey = 0x4A4246;
            int grey2 = 0x6E6468;
            // Theme 3 alone gets the paler gold, and that choice carries into neon and words
            // through gold.
            int gold = t == 3 ? 0xE8D7A0 : 0xD9A441;
            // t is already wrapped here, so neon() only ever receives 0 to 9, and only its first
            // entry tints charcoal and slate.
            int deep = HollowHarvestSlots.neon(t)[0];
            int charcoal = mix(0x121012, deep, 0.12f);
            int slate = mix(0x211B1D, deep, 0.10f);
            int slate2 = mix(slate, chalk, 0.06f);
            int[] neon = {
                    charcoal, slate, chalk, chalk,
                    mix(bone, chalk, 0.20f), gold, chalk, 0x1A1416
            };
            int[] words = {
                    bone, bone, lighter(chalk, 0.15f), lighter(chalk, 0.15f),
                    bone, lighter(gold, 0.12f), chalk, bone
            };
            // The arguments are positional and must follow the record's component order. For
            // instance, 0xFF6B5E lands in close and lighter(chalk, 0.20f) in themeName, which feed
            // tarotClose and tarotStrong.
            p = new Palette(neon, words, bone, 0x9C9093, 0xCFC3B5, 0xF4EADB, 0x140F10, bone,
                    0x7A7073, 0xFF6B5E, lighter(chalk, 0.20f), 0xD9CCBA,
                    0x948A8D, chalk, bone, grey, grey2, gold, 0xFF8A4A, slate, slate2, charcoal,
                    0x231C1F, 0x181314, 0x171314, 0x171314, 0x090708, 0x0D0B0C, 0x0D0A0B, 0x0B0910);
            colourings[t] = p;
        }
        return p;
    }

    /**
     * Scene-screen accents taken from the theme's palette.
     */
    public static int tarotButton(int theme) {
        return palette(theme).chip();
    }

    public static int tarotStrong(int theme) {
        return palette(theme).themeName();
    }

    public static int tarotClose(int theme) {
        return palette(theme).close();
    }

    /** Channel-wise blend: {@code from} toward {@code to} by {@code amount}. */
    static int mix(int from, int to, float amount) {
        // Each channel moves from `from` toward `to` by `amount` and is truncated toward zero. For
        // example, lighter(0x3FBF95, 0.15) gives 0x5BC8A4. The top byte of either input is masked
        // off, so the result never carries alpha. Keep amount within 0 to 1, or a channel can
        // leave 0-255 and spill into its neighbour when the shifts are ORed together.
        return (int)(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * amount) << 16
                | (int)(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * amount) << 8
                | (int)((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * amount);
    }

    static int lighter(int c, float amount) {
        return mix(c, 0xFFFFFF, amount);
    }
}
