/*
 * Lets an eligible player pick one of eight color palettes for the hunter menu and applies it to
 * menu entities around them. The theme is stored per player as a palette index in BlacksmithState.
 * render draws one of two card pages; each card's button carries BASE plus a palette index. choose
 * checks that code against the page, saves the theme and reruns the menu rerender function; the
 * BASE + 9 button flips the page instead. The operator-only stamp command finds nearby display
 * entities for this player's current menu, writes the theme into panel items and recolors text.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.blacksmith.BlacksmithState;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import net.minecraft.class_8113;

public final class HunterForgeThemes {
    /**
     * FIRST and SECOND are the two page values that page() accepts. A card's choice code is BASE
     * plus a palette index from 0 to 7, and BASE + 9 means switch page.
     */
    public static final int FIRST = -27, SECOND = -28, OPEN = 29090, BASE = 29100;
    public record Palette(String name, String detail, int frame, int panel, int trim, int text, int active) {
        // Maps the original menu colors onto this palette's roles.
        public int color(int rgb, boolean binding) {
            // The Original palette hands back every color unchanged, so its role fields are never
            // read here.
            if (name.equals("Original")) return rgb;
            // In binding mode only the gold accent shades become trim. For example, 0x302118 stays
            // as it is here, while outside binding it becomes the frame color.
            if (binding) return switch (rgb) {
                case 0x9D7744, 0xA2824E, 0xB39559, 0xB89A60, 0xC6A36C -> trim;
                default -> rgb;
            };
            return switch (rgb) {
                case 0x302118, 0x4A3323 -> frame;
                case 0x816440, 0x94754A, 0x9D7744, 0xA2824E, 0xB89A60, 0xC6A36C -> trim;
                case 0xCDB58B, 0xD4B88A, 0xDECAA4 -> panel;
                case 0x822F28 -> active;
                default -> rgb;
            };
        }
    }
    /**
     * List position is the stored theme index, from 0 for Original to 7 for Sloth, and card() and
     * choose() depend on this order.
     */
    public static final List<Palette> PALETTES = List.of(
        new Palette("Original", "Hunter parchment & gold", 0x302118, 0xDECAA4, 0xA2824E, 0x201810, 0x822F28),
        new Palette("Pride", "Amethyst · pearl silver", 0x181321, 0x302642, 0xBFB1E3, 0xEFE5FF, 0x6E467C),
        new Palette("Greed", "Obsidian · antique gold", 0x101112, 0x28241B, 0xBE9549, 0xF1DFC0, 0x755927),
        new Palette("Lust", "Velvet plum · rose", 0x211219, 0x39232E, 0xD692A7, 0xF8E4E9, 0x863C62),
        new Palette("Envy", "Forest · sage emerald", 0x101C17, 0x22332B, 0x89B898, 0xE9F2E5, 0x38674F),
        new Palette("Gluttony", "Smoked umber · copper", 0x1A1512, 0x352822, 0xC39B71, 0xF4E1CC, 0x82553B),
        new Palette("Wrath", "Blood crimson · black iron", 0x1C0609, 0x4A0C16, 0xBE4E5B, 0xFFEDE2, 0x891127),
        new Palette("Sloth", "Midnight blue · mist silver", 0x111A22, 0x26313A, 0x9CB9C8, 0xE8F2F4, 0x496777)
    );
    /**
     * Clamps the index to 0..7, so palette(9) returns Sloth and palette(-3) returns Original, and
     * an out-of-range stored value cannot throw.
     */
    public static Palette palette(int value) { return PALETTES.get(Math.max(0, Math.min(7, value))); }
    public static boolean page(int value) { return value == FIRST || value == SECOND; }

    /**
     * Reads the player's own score on the named objective, keyed by the player's name; a missing
     * objective counts as 0.
     */
    private static int score(class_3222 p, String name) {
        class_266 objective = p.method_7327().method_1165(name);
        return objective == null ? 0 : p.method_7327().method_1180(p.method_5820(), objective).method_1126();
    }

    /**
     * Registers /grimwake_hunter_theme stamp, which needs permission level 2.
     */
    public static void initialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            dispatcher.register(class_2170.method_9247("grimwake_hunter_theme")
                .requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("stamp").executes(context -> stamp((class_2168) context.getSource())))));
    }

    /**
     * Returns 0 when the source has no player or the player is not eligible, and returns 1
     * otherwise, even when no entity changed.
     */
    public static int stamp(class_2168 s) {
        class_3222 p = s.method_44023();
        if (p == null || !HunterRain.eligible(p)) return 0;
        int index = BlacksmithState.get(p).player(p.method_5667()).theme;
        // Index 0 (Original) reports success without touching any entity.
        if (index == 0) return 1;
        Palette palette = palette(index);
        for (class_1297 entity : p.method_51469().method_8333(
                p, p.method_5829().method_1014(8.0),
                e -> (e.method_5752().contains("ht.new") || e.method_5752().contains("hr.new"))
                    && e instanceof class_8113)) {
            // Skips an entity unless its bso.owner score equals the player's bso.id and its
            // bso.uigen equals the player's bso.uigen. This leaves other players' menus and
            // earlier menu builds alone; a missing objective reads 0 on both sides.
            if (scoreEntity(p, entity.method_5820(), "bso.owner") != score(p, "bso.id")
                    || scoreEntity(p, entity.method_5820(), "bso.uigen") != score(p, "bso.uigen")) continue;
            // Writes the entity's NBT into a fresh compound, edits that compound and loads it back
            // with method_5651.
            class_2487 data = entity.method_5647(new class_2487());
            if (entity instanceof class_8113.class_8122) {
                class_2487 item = data.method_10562("item");
                // An item entity is accepted only if its item id is the literal panel id or the
                // registry id of HunterMenuPanels.PANEL.
                if (!item.method_10558("id").equals("grimwake_reborn:hunter_menu_panel")
                        && !item.method_10558("id").equals(
                            class_7923.field_41178.method_10221(HunterMenuPanels.PANEL).toString())) continue;
                class_2487 tag = item.method_10562("tag");
                // Items whose poster flag is nonzero keep their look.
                if (tag.method_10550("poster") != 0) continue;
                tag.method_10569("hunter_theme", index);
                item.method_10566("tag", tag);
                data.method_10566("item", item);
                entity.method_5651(data);
            } else if (entity instanceof class_8113.class_8123) {
                class_5250 original = class_2561.class_2562.method_10877(data.method_10558("text"));
                // Text that fails to parse or is blank is skipped. Otherwise it is re-serialized
                // with every part set to the palette's text color.
                if (original == null || original.getString().isBlank()) continue;
                data.method_10582("text", class_2561.class_2562.method_10867(
                    tint(original, palette.text)));
                entity.method_5651(data);
            }
        }
        return 1;
    }

    private static int scoreEntity(class_3222 p, String entry, String name) {
        class_266 objective = p.method_7327().method_1165(name);
        return objective == null ? 0 : p.method_7327()
            .method_1180(entry, objective).method_1126();
    }

    /**
     * Recursively recolors a text tree. Each node's style gets the color, and its child list is
     * cleared before the loop, so the result holds only tinted copies of the original children.
     */
    private static class_5250 tint(class_2561 original, int color) {
        class_5250 copy = original.method_27661();
        copy.method_10862(original.method_10866().method_36139(color));
        copy.method_10855().clear();
        for (class_2561 child : original.method_10855())
            copy.method_10852(tint(child, color));
        return copy;
    }

    public static void render(class_2168 s, int page) {
        int selected = BlacksmithState.get(s.method_44023()).player(s.method_44023().method_5667()).theme;
        // The FIRST page shows palettes 1–6 in slots 0–5. The other page shows Sloth (7) in slot 0
        // and Original (0) in slot 1, then three information cards whose action is -1.
        if (page == FIRST) for (int i = 1; i <= 6; i++) card(s, i - 1, i, selected);
        else {
            card(s, 0, 7, selected);
            card(s, 1, 0, selected);
            HunterForgeArtwork.card(s, 2, "COLOR ONLY", "No ability or stat changes\nSaved separately for each smith",
                0, class_1802.field_8892, -1, " ");
            HunterForgeArtwork.card(s, 3, "BEAST BINDING", "Always black / charcoal\nTheme accents only",
                0, class_1802.field_8634, -1, " ");
            HunterForgeArtwork.card(s, 4, "ORIGINAL ART", "Creature colors preserved\nSame menu shapes and layout",
                0, class_1802.field_8529, -1, " ");
        }
        HunterBestiaryJournal.text(s, 358, 126, class_2561.method_43470("SIN THEMES"), .32f, 0xbe);
        // Both pages send BASE + 9 for the page switch: SECOND uses a Back card in slot 5, and
        // FIRST uses a text button. Back to Forge sends 245.
        if (page == SECOND)
            HunterForgeArtwork.card(s, 5, "FIRST THEMES", "Pride · Greed · Lust\nEnvy · Gluttony · Wrath",
                0, class_1802.field_8107, BASE + 9, "Back");
        else {
            HunterBestiaryJournal.text(s, 1205, 902.5, class_2561.method_43470("Sloth / Original ▶"), .21f, 0xc8);
            HunterBestiaryJournal.button(s, 1205, 902.5, 350, 57, BASE + 9);
        }
        HunterBestiaryJournal.text(s, 773.5, 902.5, class_2561.method_43470("Back to Forge"), .24f, 0xfa);
        HunterBestiaryJournal.button(s, 773.5, 902.5, 500, 57, 245);
    }

    private static void card(class_2168 s, int slot, int index, int selected) {
        Palette palette = palette(index);
        class_1792 icon = switch (index) {
            case 1 -> class_1802.field_27063;
            case 2 -> class_1802.field_8695;
            case 3 -> class_1802.field_17527;
            case 4 -> class_1802.field_8687;
            case 5 -> class_1802.field_8176;
            case 6 -> class_1802.field_8183;
            case 7 -> class_1802.field_8345;
            default -> class_1802.field_8895;
        };
        HunterForgeArtwork.card(s, slot, palette.name.toUpperCase(Locale.ROOT),
            palette.detail + "\n" + (selected == index ? "Selected" : "Cosmetic color preset"),
            0, icon, BASE + index, selected == index ? "Selected" : "Apply");
    }

    public static int choose(class_2168 s, int page, int choice) {
        class_3222 p = s.method_44023();
        // Rejects the call when there is no player, the player is not eligible, or the page value
        // is not FIRST or SECOND.
        if (p == null || !HunterRain.eligible(p) || !page(page)) return 0;
        // Stores the opposite page in ht.page before rerendering, so the menu flips between the
        // two pages.
        if (choice == BASE + 9) {
            HunterBestiaryJournal.run(s, "scoreboard players set @s ht.page "
                + (page == FIRST ? SECOND : FIRST));
            return HunterBestiaryJournal.run(s, "function hunter:menu/rerender");
        }
        // For example, choice 29103 on FIRST gives index 3 and saves Lust. Choice 29107 on FIRST
        // is rejected, because 7 only appears on SECOND.
        int index = choice - BASE;
        if (page == FIRST && (index < 1 || index > 6)
                || page == SECOND && index != 0 && index != 7) return 0;
        BlacksmithState store = BlacksmithState.get(p);
        store.player(p.method_5667()).theme = index;
        store.method_80();
        // Confirms the new palette's name to the player after it is stored.
        p.method_7353(class_2561.method_43470("Hunter theme: " + palette(index).name), false);
        return HunterBestiaryJournal.run(s, "function hunter:menu/rerender");
    }

    private HunterForgeThemes() {}
}
