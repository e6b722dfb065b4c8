/*
 * Renders and handles clicks for a four-tab container screen. Its content comes from state read
 * through field_2797: the selected tab, page, theme index, cooldown seconds, target id and a list
 * of realm names. method_2389 draws the framed background, the tab column and then only the
 * selected tab's body. method_25402 maps left clicks on those same rectangles to numeric ids and
 * sends them with method_2900, so drawing and hit-testing must keep matching coordinates. Every
 * drawing helper takes positions relative to the origin field_2776/field_2800 and adds that origin
 * itself.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.GlassShulker;
import dev.prince.grimwake.GlassShulkerMenu;

import java.util.Locale;

import net.minecraft.class_1297;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_465;

public final class GlassShulkerScreen extends class_465<GlassShulkerMenu> {

    /**
     * Tab captions by index 0-3. Lowercased, they form translation key suffixes such as tab.rites,
     * and they also serve as the fallback text.
     */
    private static final String[] TABS = {"RITES", "VAULT", "GATES", "PALETTES"};

    public GlassShulkerScreen(GlassShulkerMenu menu, class_1661 inv, class_2561 title) {
        super(menu, inv, title);
        // The 280 by 250 size encloses the frame drawn in method_2389, which spans 6..274 by
        // 6..244.
        this.field_2792 = 280;
        this.field_2779 = 250;
    }

    /**
     * Returns the theme colour as RGB, and theme() must be a valid index into GlassShulker.COLORS.
     * Callers OR an alpha byte onto the result.
     */
    private int color() {
        return GlassShulker.COLORS[this.field_2797.theme()];
    }

    private String wording(String key, String fallback) {
        // When the lookup of menu.crystal_reliquary.<key> comes back as the key string itself, it
        // is treated as missing and the fallback text is returned.
        String translated = class_2561.method_43471("menu.crystal_reliquary." + key).getString();
        return translated.equals("menu.crystal_reliquary." + key) ? fallback : translated;
    }

    private void label(class_332 graphics, String text, int px, int py, int colour) {
        graphics.method_25303(this.field_22793, text, this.field_2776 + px, this.field_2800 + py, colour);
    }

    /**
     * Draws a pixel-stepped line with integer interpolation, one 1x1 fill per step, where steps is
     * the larger axis distance. Example: (0,0) to (3,1) gives steps 3 and points (0,0), (1,0),
     * (2,0), (3,1). Math.max(1, steps) avoids a division by zero when both ends coincide, which
     * draws a single pixel.
     */
    private void line(class_332 graphics, int x1, int y1, int x2, int y2, int colour) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps; i++) {
            int px = this.field_2776 + x1 + (x2 - x1) * i / Math.max(1, steps);
            int py = this.field_2800 + y1 + (y2 - y1) * i / Math.max(1, steps);
            graphics.method_25294(px, py, px + 1, py + 1, colour);
        }
    }

    /**
     * Outlines a diamond of radius size centred on (px, py), then adds a horizontal line through
     * its middle.
     */
    private void facet(class_332 graphics, int px, int py, int size, int colour) {
        this.line(graphics, px, py - size, px + size, py, colour);
        this.line(graphics, px + size, py, px, py + size, colour);
        this.line(graphics, px, py + size, px - size, py, colour);
        this.line(graphics, px - size, py, px, py - size, colour);
        this.line(graphics, px - size, py, px + size, py, colour);
    }

    /**
     * Draws a filled rectangle, darker and more opaque when active, with a stronger top edge and a
     * fainter bottom edge in the theme colour.
     */
    private void panel(class_332 graphics, int px, int py, int w, int h, boolean active) {
        int colour = this.color();
        graphics.method_25294(this.field_2776 + px, this.field_2800 + py, this.field_2776 + px + w,
                this.field_2800 + py + h, active ? 0xD0201538 : 0xC0120E20);
        graphics.method_25294(this.field_2776 + px, this.field_2800 + py, this.field_2776 + px + w, this.field_2800 + py + 1, 0x90000000 | colour);
        graphics.method_25294(this.field_2776 + px, this.field_2800 + py + h - 1, this.field_2776 + px + w, this.field_2800 + py + h, 0x60000000 | colour);
    }

    /**
     * Draws a fixed 181x31 panel at x 87 holding an item icon, a name and a detail line passed
     * through method_27523 with 146, the width left beside the icon. The realm-card click
     * rectangles rely on this height.
     */
    private void card(class_332 graphics, int py, class_1792 item, String name, String detail) {
        this.panel(graphics, 87, py, 181, 31, false);
        graphics.method_51427(new class_1799(item), this.field_2776 + 93, this.field_2800 + py + 7);
        this.label(graphics, name, 115, py + 5, 0xEFDEFF);
        this.label(graphics, this.field_22793.method_27523(detail, 146), 115, py + 17, 0xAD9BC4);
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
        int colour = this.color();
        // Lays a dark backing fill, then three passes of an octagon outline with 18-pixel cut
        // corners, each pass moved one pixel inward by i.
        graphics.method_25294(this.field_2776 + 6, this.field_2800 + 6, this.field_2776 + 274, this.field_2800 + 244, 0xDF080711);
        for (int i = 0; i < 3; i++) {
            this.line(graphics, 6 + i, 24, 24, 6 + i, 0x50000000 | colour);
            this.line(graphics, 24, 6 + i, 256, 6 + i, 0x50000000 | colour);
            this.line(graphics, 256, 6 + i, 274 - i, 24, 0x50000000 | colour);
            this.line(graphics, 274 - i, 24, 274 - i, 226, 0x50000000 | colour);
            this.line(graphics, 274 - i, 226, 256, 244 - i, 0x50000000 | colour);
            this.line(graphics, 256, 244 - i, 24, 244 - i, 0x50000000 | colour);
            this.line(graphics, 24, 244 - i, 6 + i, 226, 0x50000000 | colour);
            this.line(graphics, 6 + i, 226, 6 + i, 24, 0x50000000 | colour);
        }
        this.facet(graphics, 42, 30, 16, 0xFF000000 | colour);
        this.label(graphics, this.wording("title", "THE CRYSTAL RELIQUARY"), 79, 18, 0xF0DEFF);
        this.label(graphics, this.wording("subtitle", "An archive beyond the veil"), 79, 31, 0xA192BB);

        // Tab buttons are stacked every 35 pixels from y 56, and these rectangles must match the
        // hit test in method_25402.
        for (int i = 0; i < 4; i++) {
            this.panel(graphics, 13, 56 + i * 35, 66, 28, this.field_2797.tab() == i);
            this.label(graphics, this.wording("tab." + TABS[i].toLowerCase(Locale.ROOT), TABS[i]), 20, 66 + i * 35,
                    this.field_2797.tab() == i ? colour : 0xADA4C3);
        }
        this.label(graphics, "SHELL", 18, 207, 0xAAA0BB);
        this.label(graphics, this.field_2797.shellSeconds() + "s", 18, 219, colour);

        // Only the selected tab's body is drawn: 0 shows the abilities, 1 the vault grid, 2 the
        // realms, and any other value the palettes.
        if (this.field_2797.tab() == 0) {
            this.card(graphics, 53, class_1802.field_8449, "Prism Lock", this.targetName());
            // While barrageSeconds() is positive, the card shows the remaining cooldown. Otherwise
            // the damage is shown from tenths, so 73 gives 7.3.
            this.card(graphics, 89, class_1802.field_27063, "Eightfold Convergence",
                    this.field_2797.barrageSeconds() > 0 ? "Recovering: " + this.field_2797.barrageSeconds() + "s"
                            : "8 orbs / " + this.field_2797.damageTenths() / 10.0F + " dmg each");
            this.card(graphics, 125, class_1802.field_8634, "Glass Gates", "Remember realms by visiting them");
            this.card(graphics, 161, class_1802.field_8814, "Molten Refraction", "Fire ward / safe lava escape");
            // Draws the cast button. The same 87..268 by 200..225 rectangle sends id 20 on click
            // and shows the tooltip in method_25394.
            this.panel(graphics, 87, 200, 181, 25, false);
            this.label(graphics, this.field_2797.barrageSeconds() > 0 ? "BARRAGE RECOVERING" : "CAST EIGHTFOLD CONVERGENCE",
                    93, 208, this.color());
            this.label(graphics, "4 food / 30s / shell closes", 94, 229, 0xA192BB);
        } else if (this.field_2797.tab() == 1) {
            this.label(graphics, "VIOLET VAULT", 93, 47, 0xEEDFFF);
            // Draws a 5 by 4 grid of 18-pixel cells on a 20-pixel pitch, each cell with a faint
            // top edge in the theme colour.
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 5; col++) {
                    int px = 93 + col * 20, py = 60 + row * 20;
                    graphics.method_25294(this.field_2776 + px, this.field_2800 + py, this.field_2776 + px + 18,
                            this.field_2800 + py + 18, 0xA8211833);
                    graphics.method_25294(this.field_2776 + px, this.field_2800 + py, this.field_2776 + px + 18,
                            this.field_2800 + py + 1, 0x60000000 | colour);
                }
            }
            this.panel(graphics, 87, 141, 181, 14, false);
            this.label(graphics, "< PREV", 94, 144, colour);
            // page() is zero-based, and the total shown here is fixed at 2.
            this.label(graphics, this.field_2797.page() + 1 + " / 2", 161, 144, 0xEEDFFF);
            this.label(graphics, "NEXT >", 211, 144, colour);
            // Draws backing squares on an 18-pixel pitch: three rows from y 159 and one separate
            // row at y 217.
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 9; col++) {
                    graphics.method_25294(this.field_2776 + 53 + col * 18, this.field_2800 + 159 + row * 18,
                            this.field_2776 + 71 + col * 18, this.field_2800 + 177 + row * 18, 0x9020182D);
                }
            }
            for (int col = 0; col < 9; col++) {
                graphics.method_25294(this.field_2776 + 53 + col * 18, this.field_2800 + 217,
                        this.field_2776 + 71 + col * 18, this.field_2800 + 235, 0x9020182D);
            }
        } else if (this.field_2797.tab() == 2) {
            this.label(graphics, "THE REMEMBERED REALMS", 94, 53, 0xEEDFFF);
            for (int i = 0; i < 4; i++) {
                // Computes the absolute realm index for this page. The loop stops early on a last
                // page that is only partly filled.
                int index = this.field_2797.page() * 4 + i;
                if (index >= this.field_2797.realms.size()) break;
                this.card(graphics, 70 + i * 34, class_1802.field_8838, "Open glass gate",
                        this.field_2797.realms.get(index).replace("minecraft:", ""));
            }
            this.panel(graphics, 87, 212, 181, 18, false);
            this.label(graphics, "< PREV", 94, 217, colour);
            // Page count rounds up in groups of four with a floor of one: 5 realms give (5+3)/4 =
            // 2, and none gives max(1, 0) = 1.
            this.label(graphics, this.field_2797.page() + 1 + " / "
                            + Math.max(1, (this.field_2797.realms.size() + 3) / 4), 160, 217, 0xEEDFFF);
            this.label(graphics, "NEXT >", 211, 217, colour);
            if (this.field_2797.realms.isEmpty()) {
                this.label(graphics, "Explore a realm to remember it.", 90, 91, 0xA192BB);
            }
        } else {
            this.label(graphics, "SIX SHADES OF THE VEIL", 94, 54, 0xEEDFFF);
            for (int i = 0; i < 6; i++) {
                // Uses a two-column layout where i % 2 picks the column and i / 2 the row, so i =
                // 3 lands at (180, 120). The click test repeats this formula.
                int px = 87 + i % 2 * 93, py = 75 + i / 2 * 45;
                this.panel(graphics, px, py, 88, 38, this.field_2797.theme() == i);
                this.facet(graphics, px + 13, py + 12, 6, 0xFF000000 | GlassShulker.COLORS[i]);
                this.label(graphics, this.wording("palette." + i, GlassShulker.THEMES[i]), px + 6, py + 25, GlassShulker.COLORS[i]);
            }
            this.label(graphics, "Visual only. Saved per player.", 93, 222, 0xA192BB);
        }
    }

    private String targetName() {
        // Needs both field_22787 and its field_1687 to be non-null. It looks up targetId() with
        // method_8469 and falls back to the prompt text when either is missing or no entity
        // matches.
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            class_1297 entity = this.field_22787.field_1687.method_8469(this.field_2797.targetId());
            return entity == null ? "Primary marks a visible enemy" : "Locked: " + entity.method_5477().getString();
        }
        return "Primary marks a visible enemy";
    }

    @Override
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters because later draws cover earlier ones: the background goes first, then
        // the inherited rendering, then method_2380, then the tooltip on top.
        this.method_25420(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        this.method_2380(graphics, mouseX, mouseY);
        if (this.field_2797.tab() == 0 && mouseX >= this.field_2776 + 87 && mouseX < this.field_2776 + 268
                && mouseY >= this.field_2800 + 200 && mouseY < this.field_2800 + 225) {
            graphics.method_51438(this.field_22793, class_2561.method_43470(
                    "8 orbs; each 5 + 0.2 per XP level (level 100 cap). Costs 4 food. 30s cooldown. Clear line of sight required."),
                    mouseX, mouseY);
        }
    }

    private void button(int id) {
        // Pairs the id with field_7763 and sends it through method_2900. Nothing is sent if
        // field_22787 or its field_1761 is null.
        if (this.field_22787 != null && this.field_22787.field_1761 != null) {
            this.field_22787.field_1761.method_2900(this.field_2797.field_7763, id);
        }
    }

    @Override
    public boolean method_25402(double rawX, double rawY, int button) {
        // Only button 0 is handled here, and other buttons go straight to the superclass.
        if (button != 0) return super.method_25402(rawX, rawY, button);
        // Converts to origin-relative coordinates so the tests use the same numbers as the drawing
        // code.
        int px = (int) rawX - this.field_2776;
        int py = (int) rawY - this.field_2800;
        // Tab buttons are tested first and send ids 0-3 from any tab.
        for (int i = 0; i < 4; i++) {
            if (px >= 13 && px < 79 && py >= 56 + i * 35 && py < 84 + i * 35) {
                this.button(i);
                return true;
            }
        }
        if (this.field_2797.tab() == 0 && px >= 87 && px < 268 && py >= 200 && py < 225) {
            this.button(20);
            return true;
        }
        // The prev/next row sits at a different height on each tab: its left part sends 10 and its
        // right part sends 11. On tab 2 this test runs before the realm cards, but their rows do
        // not overlap, since the last card ends at y 203.
        if ((this.field_2797.tab() == 1 && py >= 141 && py < 155)
                || (this.field_2797.tab() == 2 && py >= 212 && py < 230)) {
            if (px >= 87 && px < 143) {
                this.button(10);
                return true;
            }
            if (px >= 204 && px < 268) {
                this.button(11);
                return true;
            }
        }
        // Realm cards send 100 plus the absolute realm index, and the index check keeps empty
        // slots on the last page unclickable. Example: on page 1, the third card sends 106.
        if (this.field_2797.tab() == 2 && px >= 87 && px < 268) {
            for (int i = 0; i < 4; i++) {
                if (py >= 70 + i * 34 && py < 101 + i * 34
                        && this.field_2797.page() * 4 + i < this.field_2797.realms.size()) {
                    this.button(100 + this.field_2797.page() * 4 + i);
                    return true;
                }
            }
        }
        // Palette squares send 30 + i, using the same layout as the drawing loop.
        if (this.field_2797.tab() == 3) {
            for (int i = 0; i < 6; i++) {
                int sx = 87 + i % 2 * 93, sy = 75 + i / 2 * 45;
                if (px >= sx && px < sx + 88 && py >= sy && py < sy + 38) {
                    this.button(30 + i);
                    return true;
                }
            }
        }
        // Left clicks that match no rectangle fall through to the superclass.
        return super.method_25402(rawX, rawY, button);
    }
}
