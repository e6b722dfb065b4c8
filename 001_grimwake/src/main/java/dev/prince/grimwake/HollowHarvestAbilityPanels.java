package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.Button;
import dev.prince.grimwake.worldmenu.WorldMenu;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Card panels for the Hollow ability book: six slots in two rows of three, each with an
 * icon, a title and a detail line, plus the frame's heading and side seals.
 */
public final class HollowHarvestAbilityPanels {
    /** Number of ability slots. */
    public static final int MAX_SLOTS = 6;
    public static final float CARD_WIDTH = 1.12F;
    public static final float CARD_HEIGHT = 0.78F;
    /** Y of the footer band. */
    public static final double FOOTER_Y = -1.38D;

    private static final class_2960 CARD_ID = new class_2960(
            "grimwake_reborn", "hollow_harvest_ability_card");
    private static final class_2960 FONT = new class_2960("minecraft", "default");
    private static final int GOLD = 0xE2BD73, ORANGE = 0xD9803D, RED = 0xA84630, MUTED = 0xB69E82;

    private static class_1792 card;
    private static boolean initialized;

    private HollowHarvestAbilityPanels() {
    }

    /** Registers the card item; call once during mod initialization, before registries freeze. */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Repeat calls return at once. This also initializes the book frame, because the frame's
        // insets use this card item and render needs the frame item.
        card = class_7923.field_41178.method_10250(CARD_ID)
                ? class_7923.field_41178.method_10223(CARD_ID)
                : class_2378.method_10230(class_7923.field_41178, CARD_ID,
                        new class_1792(new class_1792.class_1793().method_7889(1)));
        HollowHarvestAbilityBookFrame.initialize();
    }

    public static class_1792 panelItem() {
        return card;
    }

    /** Six fixed slot centres: three columns, upper row first. */
    public static double slotX(int index) {
        checkIndex(index);
        // Columns sit at x = -1.24, 0 and 1.24; index 4 is at (0, -0.54).
        return ((index % 3) - 1) * 1.24D;
    }

    public static double slotY(int index) {
        checkIndex(index);
        return index < 3 ? 0.35D : -0.54D;
    }

    private static void checkIndex(int index) {
        if (index < 0 || index >= MAX_SLOTS) {
            throw new IllegalArgumentException("Hollow ability slot must be 0..5");
        }
    }

    /**
     * Renders the frame with the heading and instruction of one of the four ability groups;
     * the group index wraps around.
     */
    public static void frame(WorldMenu menu, int group) {
        String[] titles = {"HARVEST RITES", "THE THREE FACES", "HOSTS & EFFIGIES", "GALLOWS HEXES"};
        // floorMod keeps negative groups in range: -1 selects "GALLOWS HEXES" and 5 selects "THE
        // THREE FACES".
        int selected = Math.floorMod(group, titles.length);
        String encodedTitle = titles[selected];
        // Only the hex group gets the aiming instruction.
        String defaultInstruction = selected == 3
                ? "Prepare a hex · Close the menu and aim before releasing"
                : "Choose an inscription · Each panel is a separate control";
        frame(menu, encodedTitle, defaultInstruction);
    }

    /** Renders the book frame with a heading, an instruction line and the side seals. */
    public static void frame(WorldMenu menu, String heading, String instruction) {
        // Throws if the book frame has not been initialized.
        HollowHarvestAbilityBookFrame.render(menu);
        text(menu, "hollow-hex-heading", bounded(heading, 60),
                0.0D, 1.21D, -0.083D, 0.220F, GOLD, 220);
        text(menu, "hollow-hex-instruction", bounded(instruction, 100), 0.0D,
                1.020D, -0.085D, 0.120F, MUTED, 340);
        for (int side : new int[] {-1, 1}) {
            String key = "hollow-hex-seal-" + side;
            // The seals mirror at x = ±1.99, near each side edge of the 4.36-wide frame.
            text(menu, key, "◇", side * 1.99D, 0.970D, -0.077D, 0.180F, GOLD, 40);
            text(menu, key + "-stem", "│", side * 1.99D, 0.860D, -0.078D, 0.130F, RED, 40);
            text(menu, key + "-lower", "◇", side * 1.99D, -0.960D, -0.077D, 0.130F, ORANGE, 40);
        }
        text(menu, "hollow-hex-bottom", "—  ◇  —", 0.0D, -1.130D, -0.084D,
                0.120F, RED, 160);
    }

    /**
     * One ability card: panel, icon, title, detail and a click target, each a separate
     * WorldMenu component under its own key.
     */
    public static Button abilitySlot(WorldMenu menu, String key, String clickId, int index,
            String title, String detail, class_1799 icon) {
        checkIndex(index);
        // card stays null until initialize has run.
        if (card == null) {
            throw new IllegalStateException("Initialize HollowHarvestAbilityPanels before registries freeze");
        }
        double x = slotX(index);
        double y = slotY(index);
        menu.item(key + "-panel", new class_1799(card), x, y, 0.041D, 1.0F)
                .itemMode("gui").spin(180.0F).scale(CARD_WIDTH, CARD_HEIGHT, 1.0F).light(15);
        // Placeholder icon when the slot has none.
        class_1799 display = icon == null || icon.method_7960()
                ? new class_1799(class_1802.field_17519)
                : icon.method_7972();
        menu.item(key + "-icon", display, x, y + 0.18D, -0.043D, 0.270F)
                .itemMode("gui").spin(180.0F).light(15);
        text(menu, key + "-title", bounded(title, 44), x, y - 0.1392D, -0.0506D, 0.180F, GOLD, 164);
        text(menu, key + "-detail", bounded(detail, 128), x, y - 0.218D, -0.052D, 0.130F, MUTED, 180);
        // The button is returned so callers can add to it. Its 0.96 × 0.7 area sits 0.025 below
        // the card centre.
        return menu.button(key, clickId, x, y - 0.025D, -0.1083D, 0.96F, 0.7F)
                .hover(key + "-panel").hoverLift(key + "-icon", 0.025D);
    }

    /**
     * Colours are drawn as given here; unlike the book frame's text, they are not remapped to the
     * theme.
     */
    private static void text(WorldMenu menu, String key, String value, double x, double y,
            double z, float scale, int color, int width) {
        menu.text(key, class_2561.method_43470(value).method_27694(style -> style
                .method_36139(color).method_27704(FONT)), x, y, z, scale)
                .background(0).lineWidth(width).align("center").light(15);
    }

    private static String bounded(String value, int limit) {
        if (value == null) {
            return "";
        }
        // Line breaks in the input become spaces, so they never reach the text.
        String safe = value.replace('\r', ' ').replace('\n', ' ');
        // Longer values are cut to limit - 1 characters plus an ellipsis, so the result is exactly
        // limit characters: a 70-character heading with limit 60 becomes 59 characters plus "…".
        return safe.length() <= limit ? safe : safe.substring(0, limit - 1) + "…";
    }
}
