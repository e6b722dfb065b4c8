/*
 * Integer ids name the art cells of the reliquary page, and each id is also the row of SIZE that
 * holds that cell's width and height, so a cell's size is read as SIZE[id]. Row 0 is padding,
 * which is why ids start at 1. The states of one control sit at consecutive ids and share a size,
 * so switching state never moves the layout.
 */
package dev.prince.grimwake.cthulhu.reliquary;

/**
 * Art cell ids for the reliquary page and the size of each cell.
 */
public final class ReliquaryArt
{
    /**
     * At 980 by 620, TABLET is the largest cell in SIZE; every other cell is at most 390 wide.
     */
    public static final int TABLET             = 1;   // the open page

    /**
     * The three niche states are all 100 by 100, so lighting or emptying a niche keeps its
     * footprint.
     */
    public static final int NICHE              = 2;
    public static final int NICHE_EMPTY        = 3;
    public static final int NICHE_LIT          = 4;

    // THE CHIP ROW.
    public static final int CHIP_ALL_NORMAL    = 5;
    /**
     * The ALL chip's hover and active states follow its normal id at +1 and +2. Weapons (8 to 10)
     * and armor (11 to 13) repeat this pattern, each group sharing one width: 90, 130 and 110.
     */
    public static final int CHIP_ALL_HOVER     = 6;
    public static final int CHIP_ALL_ACTIVE    = 7;
    public static final int CHIP_WEAPONS_NORMAL = 8;
    public static final int CHIP_WEAPONS_HOVER = 9;
    public static final int CHIP_WEAPONS_ACTIVE = 10;
    public static final int CHIP_ARMOR_NORMAL  = 11;
    public static final int CHIP_ARMOR_HOVER   = 12;
    public static final int CHIP_ARMOR_ACTIVE  = 13;
    /**
     * The arrow chips have a DIM third state in place of ACTIVE, and all three are 60 by 40.
     */
    public static final int CHIP_ARROW_NORMAL  = 14;
    public static final int CHIP_ARROW_HOVER   = 15;
    public static final int CHIP_ARROW_DIM     = 16;
    /**
     * The close, menu and theme chips have only two states each, with widths of 110, 180 and 220.
     */
    public static final int CHIP_CLOSE_DANGER      = 17;
    public static final int CHIP_CLOSE_DANGERHOVER = 18;
    public static final int CHIP_MENU_NORMAL   = 19;
    public static final int CHIP_MENU_HOVER    = 20;
    public static final int CHIP_THEME_NORMAL  = 21;
    public static final int CHIP_THEME_HOVER   = 22;

    // ACTION chips.
    public static final int CHIP_ACTION_NORMAL      = 23;
    /**
     * All five action chip states are 390 by 50, the widest and tallest chips in the table.
     */
    public static final int CHIP_ACTION_HOVER       = 24;
    public static final int CHIP_ACTION_PRIMARY      = 25;
    public static final int CHIP_ACTION_PRIMARYHOVER  = 26;
    public static final int CHIP_ACTION_DIM           = 27;

    // Page pearls.
    public static final int PEARL_ON           = 28;
    /**
     * Each pearl state is 16 by 16, the smallest cell in the table.
     */
    public static final int PEARL_OFF          = 29;
    public static final int PEARL_HOVER        = 30;

    /** {width, height} of each cell, indexed by id; entry 0 is unused. */
    public static final float[][] SIZE =
    {
            {0f, 0f},                                        // 0 pad
            {980, 620},                                      //  1 TABLET
            {100, 100},                                      //  2 NICHE
            {100, 100},                                      //  3 NICHE_EMPTY
            {100, 100},                                      //  4 NICHE_LIT
            {90, 40},                                        //  5 CHIP_ALL_NORMAL
            {90, 40},                                        //  6 CHIP_ALL_HOVER
            {90, 40},                                        //  7 CHIP_ALL_ACTIVE
            {130, 40},                                       //  8 CHIP_WEAPONS_NORMAL
            {130, 40},                                       //  9 CHIP_WEAPONS_HOVER
            {130, 40},                                       //  10 CHIP_WEAPONS_ACTIVE
            {110, 40},                                       //  11 CHIP_ARMOR_NORMAL
            {110, 40},                                       //  12 CHIP_ARMOR_HOVER
            {110, 40},                                       //  13 CHIP_ARMOR_ACTIVE
            {60, 40},                                        //  14 CHIP_ARROW_NORMAL
            {60, 40},                                        //  15 CHIP_ARROW_HOVER
            {60, 40},                                        //  16 CHIP_ARROW_DIM
            {110, 40},                                       //  17 CHIP_CLOSE_DANGER
            {110, 40},                                       //  18 CHIP_CLOSE_DANGERHOVER
            {180, 40},                                       //  19 CHIP_MENU_NORMAL
            {180, 40},                                       //  20 CHIP_MENU_HOVER
            {220, 40},                                       //  21 CHIP_THEME_NORMAL
            {220, 40},                                       //  22 CHIP_THEME_HOVER
            {390, 50},                                       //  23 CHIP_ACTION_NORMAL
            {390, 50},                                       //  24 CHIP_ACTION_HOVER
            {390, 50},                                       //  25 CHIP_ACTION_PRIMARY
            {390, 50},                                       //  26 CHIP_ACTION_PRIMARYHOVER
            {390, 50},                                       //  27 CHIP_ACTION_DIM
            {16, 16},                                        //  28 PEARL_ON
            {16, 16},                                        //  29 PEARL_OFF
            {16, 16},                                        //  30 PEARL_HOVER
    };
    /**
     * COUNT equals the highest id, so valid ids run from 1 to COUNT and SIZE has COUNT + 1 rows,
     * 31 in all.
     */
    public static final int COUNT = 30;

    /**
     * The private constructor means the class is never instantiated; it only holds static data.
     */
    private ReliquaryArt() {}
}
