package dev.prince.grimwake.lichmenu;

/**
 * LAYOUT — one place for every size and position on the menu screen, as
 * constants in the background image's own pixels.
 */
public final class LichMenuLayout {
    private LichMenuLayout() {}

    /** The menu is a 1280x720 image in world space at 208 px per block. */
    public static final float W = 1280f, H = 720f;
    /**
     * At 208 px per block the 1280x720 image spans about 6.15 by 3.46 blocks.
     */
    public static final float PX_PER_BLOCK = 208f;
    public static final float PLANE = 2.47f;
    public static final float HUB_X = 640f, HUB_Y = 424f;
    /**
     * Horizontal offsets are measured from the hub. For example, x = 848 gives (848 - 640) / 208 =
     * 1.0 block right.
     */
    public static double bx(float x) { return (x - HUB_X) / PX_PER_BLOCK; }
    /**
     * Vertical offsets are measured from y = 360, not from HUB_Y. For example, y = 152 gives 1.0
     * block up.
     */
    public static double by(float y) { return (360f - y) / PX_PER_BLOCK; }   // up from the image's middle line

    // ── the moon wheel ──
    public static final float[] RING = {112f, 200f, 282f, 356f, 424f};
    public static final float SEAL = 25f, STAR = 18f, RANK = 13f, GHOST = 10f;
    public static final int K_SEAL = 0, K_STAR = 1, K_RANK = 2, K_GHOST = 3;
    public static final int LOCKED = 0, NEXT = 1, LIT = 2, SEL = 3, WALKED = 4, HALF = 5;

    // ── the figure ──
    public static final float BODY_X0 = 640 - 74, BODY_Y0 = 352, BODY_X1 = 640 + 74, BODY_Y1 = 536; // body box, px
    public static final float MOON_X = 640, MOON_Y = 391, MOON_R = 36;
    public static final float COUNTER_Y = 566;
    public static final float FIGURE_PX = 4.9f;
    public static final float MOON_INK_R = 50f;
    public static final float GLASS_R = 392f;

    // ── the research panel (an open page) ──
    public static final float GLASS_PAD = 20f, GLASS_BELOW = 116f;
    /**
     * Page px convert to image px as 12 + lx * 0.74 (and 112 + ly * 0.74). The 276 px page width
     * becomes about 204 image px.
     */
    public static final float PAGE_X = 12f, PAGE_Y = 112f, PAGE_K = 0.74f;
    public static final float PAGE_W = 276f, PAGE_H = 324f;      // the page's control span (in PAGE px)
    public static final float CIRCLE_X = 150f, CIRCLE_Y = 216f;  // the circle's centre (in PAGE px)
    public static final float RO = 98f, RI = 89f;                // the ring's outer and inner radius
    public static final float WELL_R = 21f;                      // the hollow's open disc radius
    public static final float MOON_PAGE_R = 19f;                 // the moon's drawn radius

    /**
     * The angle runs clockwise from the top. Image y grows downward, so cos is subtracted, and 90
     * degrees lands r px to the right of the hub.
     */
    public static float nodeX(float r, float deg) { return HUB_X + r * (float) Math.sin(Math.toRadians(deg)); }
    public static float nodeY(float r, float deg) { return HUB_Y - r * (float) Math.cos(Math.toRadians(deg)); }

    /**
     * Only three entries, so wellX and wellY accept modes 0..2 only.
     */
    public static final float[] SEG_ANG = {324f, 36f, 180f};   // well angle per mode, degrees clockwise from the top
    public static final float THEME_X = 244f, THEME_Y0 = 150f, THEME_Y1 = 250f;
    public static final float LOOK_Y0 = 274f, LOOK_Y1 = 336f;
    public static final float SWITCH_W = 26f;
    public static final float CAP_X0 = 14f, CAP_X1 = 262f, CAP_Y0 = 360f, CAP_Y1 = 380f;
    public static final float ARMOR_CX = 1034f, ARMOR_CY = 230f, ARMOR_TILT = -14f, ARMOR_W = 128f, ARMOR_H = 188f;
    public static final float DARK_CX = 1184f, DARK_CY = 212f, DARK_TILT = 14f, DARK_W = 135f, DARK_H = 197f;

    public static float pageX(float lx) { return PAGE_X + lx * PAGE_K; }
    public static float pageY(float ly) { return PAGE_Y + ly * PAGE_K; }
    /**
     * Wells sit 62.3 page px from the circle centre. Mode 2 (180 degrees) lands at (123, ~318) in
     * image px.
     */
    public static float wellX(int mode) { return pageX(CIRCLE_X + 62.3f * (float) Math.sin(Math.toRadians(SEG_ANG[mode]))); }
    public static float wellY(int mode) { return pageY(CIRCLE_Y - 62.3f * (float) Math.cos(Math.toRadians(SEG_ANG[mode]))); }

    // ── the sigils ──
    public static final String[] SIGIL = {"anchor", "arts", "oss", "pillage", "reliq", "dark", "armor", "marks", "div",
            "close"};
    public static final String[] SIGIL_ICON = {"soul_anchor", "grave_arts", "ossuary", "pillage", "reliquary",
            "her_darkness", "living_armor", "bookmarks", "divination", "close"};
    public static final String[] SIGIL_NAME = {"SOUL ANCHOR", "GRAVE ARTS", "THE OSSUARY", "PILLAGE / CONQUEST",
            "THE RELIQUARY", "HER DARKNESS", "LIVING ARMOR", "BOOKMARKS", "DIVINATION", "CLOSE"};
    public static final float[] SIGIL_X = {72f, 178f, 270f, 98f, 212f, 1012f, 1100f, 1206f, 1064f, 1184f};
    public static final float[] SIGIL_Y = {510f, 468f, 514f, 614f, 610f, 508f, 466f, 514f, 610f, 614f};
    public static final float[] SIGIL_S = {86f, 76f, 84f, 80f, 70f, 84f, 78f, 72f, 84f, 70f};
    public static final float[] SIGIL_TILT = {-6f, 4f, -3f, 5f, -5f, 5f, -4f, 3f, -6f, 4f};
    public static final float[] SIGIL_Z = {0.92f, 1f, 0.88f, 0.96f, 0.86f, 0.9f, 1f, 0.94f, 0.98f, 0.87f};
    public static final int[] SIGIL_SCHEME = {1, 0, 0, 2, 0, 0, 3, 1, 0, 0};
    /**
     * Plain 0xRRGGBB with no alpha.
     */
    public static final int RED = 0xC84B45, ORANGE = 0xE67A2E, TEAL_TOP = 0x46CEB2, TEAL_BOT = 0x2E84D2, GREY = 0x423F3D;
    public static final float SIGIL_RING = 0.9f, PANEL_RING = 0.97999996f, PANEL_ICON = 1.5f;

    // ── the side arcs ──
    public static final float ARC_LX = 170, ARC_RX = 1110;     // left and right arc x
    public static final float ARC_Y = 586f, ARC_R1 = 172f, ARC_R2 = 196f;

    // ── divination ──
    public static final float DIV_SEL_Y = 540f;
    public static final float DIV_CHIP_X0 = 558f, DIV_CHIP_X1 = 722f, DIV_CHIP_Y0 = 554f, DIV_CHIP_Y1 = 578f;
    public static final float DIV_REST_Y = 588f;
    public static final float DIV_PREV_X = 520f, DIV_NEXT_X = 760f, DIV_ARROW_Y = 562f, DIV_ARROW_S = 40f;
    public static final float DIV_TOG_X0 = 396f, DIV_TOG_X1 = 488f, DIV_TOG_Y0 = 556f, DIV_TOG_Y1 = 592f;

    // ── the ossuary grid ──
    public static final float OSS_X0 = 430f, OSS_Y0 = 58f, OSS_X1 = 850f, OSS_Y1 = 348f;
    public static final float OSS_GX = 469f, OSS_GY = 122f, OSS_CELL = 38f;
    /**
     * A 9x5 grid of 38 px cells from (469,122) ends at (811,312), inside the ossuary box.
     */
    public static final int OSS_COLS = 9, OSS_ROWS = 5;

    // ── the welcome panel ──
    public static final float WEL_X0 = 405f, WEL_Y0 = 78f, WEL_X1 = 875f, WEL_Y1 = 598f;
}
