package dev.prince.grimwake.hollowstash;

/**
 * All of the Hollow Stash's screen geometry, in logical menu pixels.
 */
final class HollowStashLayout {
    private HollowStashLayout() {
    }

    // ------------------------------------------------------------------
    // Page chrome
    // ------------------------------------------------------------------

    /** Split between the grid column and the detail column. */
    static final float SPLIT = 332;

    /**
     * TITLE_X 104 is the midpoint of TITLE_X0 18 and TITLE_X1 190.
     */
    static final float TITLE_X = 104, TITLE_Y = 17;
    static final float TITLE_X0 = 18, TITLE_X1 = 190;

    /** Stack counter in the header. */
    static final float COUNT_X = 258, COUNT_ROOM = 76;

    // ------------------------------------------------------------------
    // Grid
    // ------------------------------------------------------------------

    static final int COLS = 3, ROWS = 3, PER_PAGE = COLS * ROWS;
    /**
     * Card origins step by card size plus a 10 px gap: 154 - 62 = 82 + 10 across, and 106 - 56 =
     * 40 + 10 down. The last column ends at 246 + 82 = 328, inside SPLIT 332.
     */
    static final float CARD_W = 82, CARD_H = 40;

    /** Card origins, one per column and one per row. */
    static final float[] CARD_X = {62, 154, 246};
    /**
     * CARD_X needs COLS entries and CARD_Y needs ROWS entries, so changing COLS or ROWS means
     * changing these arrays as well.
     */
    static final float[] CARD_Y = {56, 106, 156};
    static final float ICON = 24;

    /** Downward shift of a card's icon, as a fraction. */
    static final float ICON_SHIFT = 0.32f;

    /** Panel name start while the quantity is off. */
    static final float NAME_MIN = 0.26f;

    // ------------------------------------------------------------------
    // Detail
    // ------------------------------------------------------------------

    /** Vertical nudge for the detail text. */
    static final float DETAIL_DY = 10;

    // ------------------------------------------------------------------
    // Pager
    // ------------------------------------------------------------------

    static final float PAGER_Y0 = 186, PAGER_Y1 = 206;

    /**
     * PAGE_X 95 is the midpoint of PREV_X0 22 and NEXT_X1 168, and also of the arrows' inner edges
     * 50 and 140.
     */
    static final float PREV_X0 = 22, PREV_X1 = 50;
    static final float NEXT_X0 = 140, NEXT_X1 = 168;
    /** "1/4" centred between the arrows. */
    static final float PAGE_X = 95, PAGE_ROOM = 72;

    /** Detail index dots. */
    static final float DOT_X0 = 186, DOT_STEP = 12, DOT_R = 3.2f;
    /**
     * With DOT_STEP 12, the eighth dot centre sits at 186 + 7 × 12 = 270.
     */
    static final int DOTS = 8;

    // ------------------------------------------------------------------
    // Right rail
    // ------------------------------------------------------------------

    static final float RX0 = 340, RX1 = 464;

    /**
     * HEAD_X 402 centres both HEAD_X0..HEAD_X1 and the rail RX0..RX1. The rail starts 8 px right
     * of SPLIT.
     */
    static final float HEAD_X = 402, HEAD_X0 = 344, HEAD_X1 = 460;

    /** Category chips, three across. */
    static final float CAT_Y0 = 32, CAT_Y1 = 50;
    /**
     * The chip spans tile the rail from RX0 340 to RX1 464 with 4 px gaps. CAT_X, CAT_LABEL and
     * CAT_ID are read by the same index and must keep the same length and order.
     */
    static final float[][] CAT_X = {{340, 370}, {374, 426}, {430, 464}};
    static final String[] CAT_LABEL = {"ALL", "WEAPONS", "ARMOR"};
    static final String[] CAT_ID = {"all", "weapons", "armor"};

    /** Finding control: search on one row, then sorting chips. */
    static final float FIND_Y0 = 56, FIND_Y1 = 76;
    /**
     * The letter row splits the rail into prev, middle and next spans with 4 px gaps. The store
     * and export buttons split it the same way.
     */
    static final float LETTER_Y0 = 82, LETTER_Y1 = 102;
    static final float LPREV_X0 = 340, LPREV_X1 = 362;
    static final float LMID_X0 = 366, LMID_X1 = 438;
    static final float LNEXT_X0 = 442, LNEXT_X1 = 464;
    static final float SORT_Y0 = 108, SORT_Y1 = 128;

    /** Manual action row. */
    static final float STORE_Y0 = 136, STORE_Y1 = 160;
    static final float STORE_X0 = 340, STORE_X1 = 408;
    static final float EXPORT_X0 = 412, EXPORT_X1 = 464;

    /** Meters directly above the stacks block. */
    static final float METER_X = 344, METER_Y = 180, METER_W = 116, METER_H = 8;
    /**
     * STACKS_Y 194 leaves 6 px under the meter (180 + 8 = 188). STACKS_ROOM matches METER_W 116.
     */
    static final float STACKS_Y = 194, STACKS_ROOM = 116;
    static final int METER_NOTCHES = 12;
}
