/*
 * Lets an admin edit the Origin Orb recipes locally and send them all back to the server. Each
 * definition is copied into an Edit, which holds nine row-major cells. The screen draws a recipe
 * list, a 3x3 grid for the selected recipe and a 36-slot palette taken from the local player's
 * inventory. Clicking the palette sets picked, and clicking the grid writes that item's registry
 * id into a cell. rebuild() recomputes the layout fields that drawing and hit tests read, and
 * recreates every widget, so it must run after any change to the list, selection or shape. save()
 * serializes the edits, and refresh() replaces them with server state.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.OrbRecipes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Admin editor for the recipes that craft the Origin Orb.
 */
public final class RecipeScreen extends class_437 {
    /**
     * method_25419 switches back to this screen.
     */
    final class_437 parent;
    /**
     * Only changes locally; the server sees it on the next save().
     */
    boolean enabled;
    final List<Edit> recipes = new ArrayList<>();
    /**
     * Index into recipes; can be out of range when the list is empty, which cur() turns into null.
     */
    int sel;
    String notice = "";
    /**
     * The notice shows in the info row for 6000 ms after this time.
     */
    long noticeAt;
    /** The item on the cursor; painting the grid copies it, a right click clears a slot. */
    class_1799 picked = class_1799.field_8037;

    /** Editable mirror of one recipe; cells hold item ids, "#tag" or "" for blank. */
    static final class Edit {
        String name;
        boolean shaped;
        int count;
        /**
         * Nine row-major entries: index k is row k / 3, column k % 3.
         */
        String[] cells;

        /**
         * Keeps the array it is given; callers pass a clone, so editing never touches the source
         * Def.
         */
        Edit(final String name, final boolean shaped, final int count, final String[] cells) {
            this.name = name;
            this.shaped = shaped;
            this.count = count;
            this.cells = cells;
        }
    }

    /**
     * Created again on each rebuild while a recipe is selected.
     */
    class_342 nameField;
    int x;
    int y;
    int w;
    int h;
    int gx;
    int gy;
    int px;
    int py;
    int listTop;
    /**
     * Written each frame in the draw pass and read by buttons through a supplier; it is 1 when
     * menu motion is off.
     */
    float intro;
    /**
     * Start time of the intro fade.
     */
    long opened = class_156.method_658();

    /**
     * Grid cells hit-test over the full 20 px but are drawn 2 px smaller, leaving a gap.
     */
    static final int SLOT = 20;
    static final int PSLOT = 18;
    private final MenuHud hud = new MenuHud();

    public RecipeScreen(final class_437 parent, final boolean enabled, final List<OrbRecipes.Def> defs, final String message) {
        super(class_2561.method_43470("Orb Recipes"));
        this.parent = parent;
        this.enabled = enabled;
        for (final OrbRecipes.Def def : defs) {
            recipes.add(new Edit(def.name(), def.shaped(), def.count(), def.cells().clone()));
        }
        if (!message.isBlank()) {
            say(message);
        }
    }

    /** Reloads the editor from new server state, keeping the selected recipe when it still exists. */
    public void refresh(final boolean enabled, final List<OrbRecipes.Def> defs, final String message) {
        // Keeps the selection by name, not index. If nothing matches, sel falls back to 0; with
        // duplicate names the last match wins.
        final String keep = sel < recipes.size() ? recipes.get(sel).name : "";
        this.enabled = enabled;
        recipes.clear();
        for (final OrbRecipes.Def def : defs) {
            recipes.add(new Edit(def.name(), def.shaped(), def.count(), def.cells().clone()));
        }
        sel = 0;
        for (int i = 0; i < recipes.size(); i++) {
            if (recipes.get(i).name.equals(keep)) sel = i;
        }
        if (!message.isBlank()) say(message);
        // Button labels bake in the selection and flags, so widgets have to be rebuilt.
        rebuild();
    }

    void say(final String s) {
        notice = s;
        noticeAt = class_156.method_658();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected void method_25426() {
        // Must stay paired with hud.restore() in method_25432, or the HUD stays hidden.
        hud.hide();
        rebuild();
    }

    @Override
    public void method_25432() {
        hud.restore();
        super.method_25432();
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    private int accent() {
        return 10405468;
    }

    /**
     * Every button is 15 px tall. It is registered with method_37063 so the super calls draw it
     * and route clicks to it.
     */
    private MenuButton button(final int bx, final int by, final int bw, final String label,
                              final Runnable action, final String desc) {
        return method_37063(new MenuButton(bx, by, bw, 15, label, action, this::accent, () -> intro, desc));
    }

    private Edit cur() {
        return sel >= 0 && sel < recipes.size() ? recipes.get(sel) : null;
    }

    void rebuild() {
        // Drops all widgets before re-adding them, so nothing is duplicated. The panel is capped
        // at 420x270 and centred; a 400 px wide window gives w = 384, x = 8.
        method_37067();
        w = Math.min(420, field_22789 - 16);
        h = Math.min(270, field_22790 - 10);
        x = (field_22789 - w) / 2;
        y = (field_22790 - h) / 2;

        button(x + w - 60, y + 6, 50, "CLOSE", this::method_25419, "Back to where u were.");
        button(x + w - 146, y + 6, 82, "ORIGIN MENU", () -> GrimwakeClient.request("open", "", "", false),
                "Open the origin menu.");

        // Left: recipe list
        listTop = y + 34;
        int i = 0;
        for (final Edit r : recipes) {
            final int k = i;
            // Rows stop above the NEW/DELETE row. With h = 270 the break hits at i = 8 (34 + 136 >
            // 160), so at most 8 recipes are listed.
            if (listTop + i * 17 > y + h - 110) break;
            button(x + 10, listTop + i * 17, 110, (k == sel ? "> " : "") + r.name,
                    () -> {
                        sel = k;
                        rebuild();
                    }, r.shaped ? "Shaped recipe" : "Shapeless recipe");
            i++;
        }
        button(x + 10, y + h - 104, 53, "NEW", () -> {
            // With 2 recipes this adds "recipe_3" at index 2 and selects it.
            recipes.add(new Edit("recipe_" + (recipes.size() + 1), true, 1, blank()));
            sel = recipes.size() - 1;
            rebuild();
        }, "Start a new empty recipe.");
        button(x + 67, y + h - 104, 53, "DELETE", () -> {
            if (cur() != null) {
                recipes.remove(sel);
                // Deleting the only recipe leaves sel at 0 with an empty list, so cur() returns
                // null.
                sel = Math.max(0, sel - 1);
                rebuild();
            }
        }, "Remove the selected recipe (after you save).");
        button(x + 10, y + h - 86, 110, "CRAFTING: " + (enabled ? "ON" : "OFF"),
                () -> {
                    enabled = !enabled;
                    rebuild();
                }, "Off means nobody can craft the orb at all.");

        // Right: editor for the selected recipe
        gx = x + 150;
        gy = y + 58;
        final Edit c = cur();
        if (c != null) {
            nameField = new class_342(field_22793, gx, y + 32, 130, 14, class_2561.method_43470("name"));
            nameField.method_1880(32);
            nameField.method_1852(c.name);
            nameField.method_1863(text -> {
                // Lowercases the name and replaces other characters with '_', so "My Orb!" is
                // stored as "my_orb_". The field still shows the raw text.
                if (cur() != null) cur().name = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
            });
            method_37063(nameField);

            // Count stays within 1..64. No rebuild is needed because the count is drawn live each
            // frame.
            button(gx + 60 + 44, gy + 20 + 3, 16, "-", () -> c.count = Math.max(1, c.count - 1),
                    "Fewer orbs per craft.");
            button(gx + 60 + 96, gy + 20 + 3, 16, "+", () -> c.count = Math.min(64, c.count + 1),
                    "More orbs per craft.");
            button(gx + 60 + 30, gy + 40 + 10, 110, c.shaped ? "SHAPED" : "SHAPELESS",
                    () -> {
                        c.shaped = !c.shaped;
                        rebuild();
                    }, "Shaped = items have to be in these exact spots. Shapeless = anywhere in the grid.");
            // The grid is drawn from c.cells every frame, so no rebuild is needed.
            button(gx, gy + 60 + 8, 60, "CLEAR", () -> c.cells = blank(), "Empty the grid.");
        }
        button(x + w - 110, y + h - 24, 100, "SAVE", this::save,
                "Save and put these recipes live for everyone.");

        // 9 columns of 18 px span 162 px, centred horizontally in the panel.
        px = x + (w - 162) / 2;
        py = y + h - 68;
    }

    /**
     * "" marks an empty cell.
     */
    private static String[] blank() {
        final String[] s = new String[9];
        Arrays.fill(s, "");
        return s;
    }

    /**
     * Writes the string "save", then the enabled flag, then the recipes, in that order. The reader
     * must follow the same layout.
     */
    void save() {
        final class_2540 buf = PacketByteBufs.create();
        buf.method_10788("save", 16);
        buf.writeBoolean(enabled);
        final List<OrbRecipes.Def> defs = new ArrayList<>();
        for (final Edit r : recipes) {
            defs.add(new OrbRecipes.Def(r.name, r.shaped, r.count, r.cells));
        }
        OrbRecipes.write(buf, defs);
        ClientPlayNetworking.send(OrbRecipes.CHANNEL, buf);
        say("Saving...");
    }

    private class_1799 stack(final String id) {
        // Empty means an empty cell. A "#" tag shows a fixed placeholder item. An id that fails to
        // parse shows nothing.
        if (id == null || id.isEmpty()) return class_1799.field_8037;
        if (id.startsWith("#")) return new class_1799(class_1802.field_8448); // hint that it's a tag
        final class_2960 key = class_2960.method_12829(id);
        return key == null ? class_1799.field_8037 : new class_1799(class_7923.field_41178.method_10223(key));
    }

    /**
     * Returns the row-major cell index, or -1. For example, (gx+25, gy+45) falls in column 1, row
     * 2, so it returns 7.
     */
    private int gridAt(final double mx, final double my) {
        for (int k = 0; k < 9; k++) {
            final int sx = gx + (k % 3) * SLOT;
            final int sy = gy + (k / 3) * SLOT;
            if (mx >= sx && mx < sx + SLOT && my >= sy && my < sy + SLOT) return k;
        }
        return -1;
    }

    private int paletteAt(final double mx, final double my) {
        for (int k = 0; k < 36; k++) {
            final int sx = px + (k % 9) * PSLOT;
            final int sy = py + (k / 9) * PSLOT;
            if (mx >= sx && mx < sx + PSLOT && my >= sy && my < sy + PSLOT) return k;
        }
        return -1;
    }

    @Override
    public boolean method_25402(final double mx, final double my, final int button) {
        // Widgets get the click first.
        if (super.method_25402(mx, my, button)) return true;
        final int pal = paletteAt(mx, my);
        if (pal >= 0 && field_22787.field_1724 != null) {
            // Index 0-26 inventory rows, 27-35 hotbar.
            final class_1799 icon = field_22787.field_1724.method_31548().field_7547.get(pal < 27 ? pal + 9 : pal - 27);
            picked = icon.method_7960() ? class_1799.field_8037 : icon.method_46651(1);
            return true;
        }
        final int cell = gridAt(mx, my);
        final Edit c = cur();
        if (cell >= 0 && c != null) {
            // A right click, or a click with nothing held, clears the cell. This path can only
            // write plain item ids; "#tag" cells come only from loaded definitions.
            if (button == 1 || picked.method_7960()) {
                c.cells[cell] = "";
            } else {
                c.cells[cell] = class_7923.field_41178.method_10221(picked.method_7909()).toString();
            }
            return true;
        }
        // A right click outside the grid and palette drops the held item.
        if (button == 1) {
            picked = class_1799.field_8037;
            return true;
        }
        return false;
    }

    @Override
    public void method_25394(final class_332 g, final int mx, final int my, final float delta) {
        // Elapsed ms divided by 220 feeds the easing curve, so the intro spans about 220 ms.
        intro = Performance.menuMotion() ? MenuDraw.ease((class_156.method_658() - opened) / 220f) : 1f;
        g.method_25296(0, 0, field_22789, field_22790, MenuDraw.fade(MenuTheme.glass(0x70), intro),
                MenuDraw.fade(MenuTheme.glass(0xA0), intro));
        MenuDraw.panel(g, field_22793, x, y, w, h, MenuTheme.glass(0xEE), true, intro);

        g.method_51427(new class_1799(class_7923.field_41178.method_10223(new class_2960("grimwake_reborn", "origin_orb"))),
                x + 10, y + 8);
        g.method_27535(field_22793, MenuText.apply("ORB RECIPES"), x + 30, y + 9,
                MenuDraw.text(10405468, intro));
        g.method_27535(field_22793, MenuText.apply("How players craft the Origin Orb"), x + 30, y + 19,
                MenuDraw.text(10261900, intro));

        final Edit c = cur();
        if (c != null) {
            // The grid.
            for (int k = 0; k < 9; k++) {
                final int sx = gx + (k % 3) * SLOT;
                final int sy = gy + (k / 3) * SLOT;
                final boolean over = mx >= sx && mx < sx + SLOT && my >= sy && my < sy + SLOT;
                // Uses the same bounds as gridAt, so the highlight matches the cell a click would
                // hit.
                g.method_25294(sx, sy, sx + SLOT - 2, sy + SLOT - 2, over ? 0xAA3E5A36 : 0xAA1A2420);
                g.method_25294(sx, sy, sx + SLOT - 2, sy + 1, 0x66D9DFC7);
                final class_1799 icon = stack(c.cells[k]);
                if (!icon.method_7960()) g.method_51427(icon, sx + 1, sy + 1);
            }
            // Arrow and result.
            final int ax = gx + 60 + 10;
            final int ay = gy + SLOT + 6;
            g.method_25303(field_22793, "->", ax, ay, 14278599);
            final int rx = gx + 60 + 64;
            final int ry = gy + SLOT;
            g.method_25294(rx - 2, ry - 2, rx + SLOT, ry + SLOT, 0xAA1A2420);
            g.method_51427(new class_1799(class_7923.field_41178.method_10223(new class_2960("grimwake_reborn", "origin_orb"))),
                    rx + 1, ry + 1);
            g.method_51432(field_22793, new class_1799(class_1802.field_8407, c.count), rx + 1, ry + 1,
                    String.valueOf(c.count));
        } else {
            g.method_27535(field_22793, MenuText.apply("No recipes. Press NEW to make one."), x + 150, y + 60, 11583399);
        }

        // The palette: the player's own inventory.
        g.method_27535(field_22793, MenuText.apply("Click an item, then click the grid."
                        + " Right click clears a slot."),
                px, py - 11, MenuDraw.text(11583399, intro));
        // Drawn only when a player exists, matching the guard in the click handler.
        if (field_22787.field_1724 != null) {
            for (int k = 0; k < 36; k++) {
                final int sx = px + (k % 9) * PSLOT;
                final int sy = py + (k / 9) * PSLOT;
                g.method_25294(sx, sy, sx + PSLOT - 1, sy + PSLOT - 1, 0x881A2420);
                // Must use the same mapping as the click handler, or clicks pick a different item
                // than the one drawn.
                final int li = k < 27 ? k + 9 : k - 27;
                final class_1799 icon = field_22787.field_1724.method_31548().field_7547.get(li);
                if (!icon.method_7960()) g.method_51427(icon, sx + 1, sy + 1);
            }
        }

        // Widgets draw after the grid and palette, so buttons sit on top.
        super.method_25394(g, mx, my, delta);

        // Tooltip: widget description, else the cell's id, else the notice.
        String info = "";
        // Priority: the hovered button's description, then the hovered cell's id, then a notice
        // younger than 6 s.
        for (final class_364 child : method_25396()) {
            if (child instanceof MenuButton b && b.method_49606()) {
                info = b.description;
                break;
            }
        }
        final int cell = gridAt(mx, my);
        if (info.isEmpty() && cell >= 0 && c != null && !c.cells[cell].isEmpty()) info = c.cells[cell];
        if (info.isEmpty() && !notice.isBlank() && class_156.method_658() - noticeAt < 6000) info = notice;
        if (!info.isEmpty()) {
            g.method_27535(field_22793, MenuText.apply(info), x + 10, y + h - 18, MenuDraw.text(14999254, intro));
        }

        // The held item follows the cursor.
        if (!picked.method_7960()) {
            g.method_51448().method_22903();
            // Lifts the held item by 300 in z so it draws over slots and widgets. The push/pop
            // pair keeps the offset from leaking.
            g.method_51448().method_46416(0.0F, 0.0F, 300.0F);
            g.method_51427(picked, mx - 8, my - 8);
            g.method_51448().method_22909();
        }
    }
}
