/*
 * Holds integer ids for interface sprites and a table of two floats per id. Ids run from 1 to 59
 * in named groups, and SIZE[id] gives a sprite's pair, so an id and its row must change together.
 */
package dev.prince.grimwake.cthulhu.reliquary;

/**
 * Sprite ids and their sizes; {@link #SIZE} is indexed by the id.
 */
public final class LeviathanArt {
    /**
     * The private constructor stops the constant holder from being created outside this class.
     */
    private LeviathanArt() {}

    /**
     * Ids start at 1 because row 0 of SIZE is a {0, 0} placeholder that no constant names.
     */
    public static final int HELD_PRIMARY = 1;
    public static final int HELD_PRIMARYHOVER = 2;
    public static final int HELD_LIT = 3;
    /**
     * Each NORMAL, HOVER and ACTIVE triple shares one pair; ids 4 to 6 all give {166, 28}.
     */
    public static final int M_NORMAL = 4;
    public static final int M_HOVER = 5;
    public static final int M_ACTIVE = 6;
    public static final int LETTER_NORMAL = 7;
    public static final int LETTER_HOVER = 8;
    public static final int LETTER_ACTIVE = 9;
    public static final int ARROW_NORMAL = 10;
    public static final int ARROW_HOVER = 11;
    public static final int ARROW_DIM = 12;
    /**
     * The plain and 2 variants alternate: ids 13 and 15 map to {330, 28}, while 14 and 16 map to
     * {330, 40}.
     */
    public static final int EXPORT_NORMAL = 13;
    public static final int EXPORT2_NORMAL = 14;
    public static final int EXPORT_HOVER = 15;
    public static final int EXPORT2_HOVER = 16;
    public static final int FILTER_NORMAL = 17;
    public static final int FILTER_HOVER = 18;
    public static final int FILTER_ACTIVE = 19;
    public static final int CLOSE_DANGER = 20;
    public static final int CLOSE_DANGERHOVER = 21;
    public static final int MENU_NORMAL = 22;
    public static final int MENU_HOVER = 23;
    public static final int THEME_NORMAL = 24;
    public static final int THEME_HOVER = 25;
    public static final int PORT_IDLE = 26;
    public static final int PORT_LIT = 27;
    public static final int PORT_DIM = 28;
    public static final int NAME_NORMAL = 29;
    public static final int NAME_LIT = 30;
    /**
     * The 25 gauge steps are consecutive, so GAUGE_nn equals 31 + nn (GAUGE_10 is 41), and all of
     * them share {417.6, 10}.
     */
    public static final int GAUGE_00 = 31;
    public static final int GAUGE_01 = 32;
    public static final int GAUGE_02 = 33;
    public static final int GAUGE_03 = 34;
    public static final int GAUGE_04 = 35;
    public static final int GAUGE_05 = 36;
    public static final int GAUGE_06 = 37;
    public static final int GAUGE_07 = 38;
    public static final int GAUGE_08 = 39;
    public static final int GAUGE_09 = 40;
    public static final int GAUGE_10 = 41;
    public static final int GAUGE_11 = 42;
    public static final int GAUGE_12 = 43;
    public static final int GAUGE_13 = 44;
    public static final int GAUGE_14 = 45;
    public static final int GAUGE_15 = 46;
    public static final int GAUGE_16 = 47;
    public static final int GAUGE_17 = 48;
    public static final int GAUGE_18 = 49;
    public static final int GAUGE_19 = 50;
    public static final int GAUGE_20 = 51;
    public static final int GAUGE_21 = 52;
    public static final int GAUGE_22 = 53;
    public static final int GAUGE_23 = 54;
    public static final int GAUGE_24 = 55;
    public static final int LANTERN_OFF = 56;
    public static final int LANTERN_ON = 57;
    public static final int LANTERN_CUR = 58;
    public static final int LANTERN_HOVER = 59;

    /**
     * Row i belongs to id i, giving 60 rows for ids 0 to 59; SIZE[LETTER_HOVER] is SIZE[8], which
     * is {108, 28}. A new id needs a row at the same index, or later lookups shift.
     */
    public static final float[][] SIZE = {
        {0f, 0f},
        {340f, 38f}, {340f, 38f}, {340f, 38f},
        {166f, 28f}, {166f, 28f}, {166f, 28f},
        {108f, 28f}, {108f, 28f}, {108f, 28f},
        {30f, 28f}, {30f, 28f}, {30f, 28f},
        {330f, 28f}, {330f, 40f}, {330f, 28f}, {330f, 40f},
        {148f, 28f}, {148f, 28f}, {148f, 28f},
        {100f, 28f}, {100f, 28f},
        {190f, 28f}, {190f, 28f}, {228f, 28f}, {228f, 28f}, {76f, 76f},
        {76f, 76f}, {76f, 76f}, {84f, 15.5f}, {84f, 15.5f},
        {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f},
        {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f},
        {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f},
        {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f},
        {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f}, {417.6f, 10f},
        {36f, 40f}, {36f, 40f}, {36f, 40f}, {36f, 40f}
    };

    /**
     * COUNT is the highest id, not SIZE.length, which is 60; ids 1 through COUNT inclusive cover
     * every row except the placeholder.
     */
    public static final int COUNT = 59;
}
