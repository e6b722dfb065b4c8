package dev.prince.grimwake.reanimgear;

import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

/**
 * The Broken Gear Pouch as a 3D world menu: a slab thrown up just in front of the Reanimator,
 * 27 pieces on a grid, the picked piece large with what salvaging it gives, and one button to
 * take it back and one to break it down.
 *
 * <p>Salvaging a piece that still carries enchantments, a name or a trim asks once more before
 * it does anything. The menu repages whenever the pouch signature changes, and a click reads the
 * live bag at the moment it lands, so a piece that is already gone gets the refusal instead of a
 * stale grid.
 */
public final class ReanimatorPouchMenu {
    private ReanimatorPouchMenu() {}

    static final net.minecraft.class_2960 POUCH_MODEL =
        new net.minecraft.class_2960("grimwake_reborn", "reanimator/gear_pouch");

    static final int SLAB         = 0xEE141B16;
    static final int SLAB_EDGE    = 0xFF5F7A4C;
    static final int SLAB_EDGE2   = 0x99ABD68C;
    static final int CELL         = 0xCC1F2A22;
    static final int CELL_SEL     = 0xFF34482E;
    static final int CELL_EDGE    = 0x66ABD68C;
    static final int STITCH       = 0xD9C9A27A;
    static final int BUTTON       = 0xFF2B3A2C;
    static final int BUTTON_HI    = 0xFF3C5236;
    static final int BUTTON_RED   = 0xFF6A2A24;
    static final int BUTTON_OFF   = 0x80303630;

    static final double W = 2.2, H = 1.5, DIST = 1.85;

    // ------------------------------------------------------------------
    // Per-player state: one open menu each.
    // ------------------------------------------------------------------

    static final class Open {
        WorldMenu menu;
        /** The selected piece, or null. */
        UUID selected;
        /** Armed salvage: the piece and the tick the confirmation lapses at. */
        UUID confirm;
        long confirmUntil;
        /** The latest refusal or result, shown under the details. */
        String message = "";
        /** Menu tenure: the menu closes when this passes. */
        long expires;
        /** Click throttle, the menu clock. */
        long after;
        /** While a salvage animation plays, the tick the idle pose returns at. */
        long fxUntil;
        /** What the current pouch contents look like, to repage on change. */
        int signature;
    }

    private static final java.util.Map<UUID, Open> OPEN = new java.util.HashMap<>();

    private static boolean initialized;

    static void init() {
        // Guards against registering the tick and stop handlers twice.
        if (initialized) return;
        initialized = true;
        // Open menus are polled every five server ticks to close or repage them.
        ServerTickEvents.END_SERVER_TICK.register(ReanimatorPouchMenu::tick);
        // Dropping all state on stop keeps no Open from a stopped server alive into the next one
        // in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> OPEN.clear());
    }

    // ------------------------------------------------------------------
    // The command.
    // ------------------------------------------------------------------

    public static int command(net.minecraft.class_3222 player) {
        var bag = PouchStore.get(player.method_5682()).peek(player.method_5667());
        // Anyone holding a non-empty pouch or overflow may open it, even if they are not the
        // Reanimator.
        boolean has = bag != null && (!bag.items.isEmpty() || !bag.overflow.isEmpty());
        if (!has && !ReanimatorGear.reanimator(player)) {
            player.method_7353(net.minecraft.class_2561.method_43470(
                "Only the Reanimator carries a Broken Gear Pouch.")
                .method_27692(net.minecraft.class_124.field_1080), true);
            return 0;
        }
        // The dead and spectators are turned away silently, after the role check has had its say.
        if (!player.method_5805() || player.method_7325()) return 0;
        open(player);
        return 1;
    }

    public static boolean isOpen(net.minecraft.class_3222 player) {
        Open s = OPEN.get(player.method_5667());
        return s != null && s.menu.isOpen();
    }

    /** Closes the player's open menu now, from stored state. */
    public static void close(net.minecraft.class_3222 player) {
        Open s = OPEN.get(player.method_5667());
        if (s != null) s.menu.closeNow();
    }

    static void changed(UUID owner) {
        Open s = OPEN.get(owner);
        // Zeroing the stored signature forces a repage at the next five-tick poll, because
        // signature() never yields 0.
        if (s != null) s.signature = 0;
    }

    // ------------------------------------------------------------------
    // Opening
    // ------------------------------------------------------------------

    public static void open(net.minecraft.class_3222 player) {
        WorldMenus.init();
        ReanimatorGear.drain(player.method_5682(), player.method_5667());

        float yaw = player.method_36454();
        // Yaw 0 faces +Z. For example, yaw 90 gives a facing of (-1, 0, 0).
        var facing = new net.minecraft.class_243(
            -Math.sin(Math.toRadians(yaw)), 0.0, Math.cos(Math.toRadians(yaw)));
        // Just below eye height, DIST blocks ahead along the facing.
        var anchor = new net.minecraft.class_243(player.method_23317(),
            player.method_23320() - 0.08, player.method_23321()).method_1019(facing.method_1021(DIST));

        Open s = new Open();
        s.menu = WorldMenus.openAt(player, anchor, yaw, 4.0);
        // 600 * 2 is 1200 ticks, which is 60 seconds at 20 ticks per second. Clicks and looking at
        // the slab push this deadline out again.
        s.expires = now(player) + 600 * 2L;
        OPEN.put(player.method_5667(), s);

        // The two-argument remove only drops this exact Open, so a menu closing after a newer one
        // replaced it for the same player leaves the newer entry in place.
        s.menu.onClose(() -> OPEN.remove(player.method_5667(), s))
            .hoverGrow(1.08f)
            .clickSound(net.minecraft.class_3417.field_14628, 1.3f);
        s.menu.onClick(c -> click(player, s, c.button()));

        player.method_17356(net.minecraft.class_3417.field_14581,
            net.minecraft.class_3419.field_15248, 0.7f, 0.8f);
        page(s);
    }

    static long now(net.minecraft.class_3222 player) {
        return player.method_5682().method_30002().method_8510();
    }

    private static void tick(net.minecraft.server.MinecraftServer server) {
        if (OPEN.isEmpty() || server.method_3780() % 5 != 0) return;
        // The loop removes entries from OPEN and closes menus as it goes, so it walks a copy of
        // the values rather than the live map.
        for (Open s : java.util.List.copyOf(OPEN.values())) {
            try {
                net.minecraft.class_3222 player = s.menu.owner();
                // Same two-argument remove as the close hook: a newer Open for this player is
                // never removed by a stale one.
                if (!s.menu.isOpen()) { OPEN.remove(player.method_5667(), s); continue; }
                long now = now(player);
                if (player.method_31481() || !player.method_5805() || player.method_7325()
                        || server.method_3760().method_14602(player.method_5667()) != player
                        || now >= s.expires
                        || player.method_33571().method_1025(s.menu.anchor()) > 36) {
                    s.menu.closeNow();
                    continue;
                }
                // Looking at the slab extends the menu's tenure.
                if (clearLook(player, s.menu)) s.expires = now + 600 * 2L;
                // A lapsed confirmation also clears its prompt. The message is part of the
                // signature, so the grid repaints without the CONFIRM label.
                if (s.confirm != null && now >= s.confirmUntil) { s.confirm = null; s.message = ""; }
                if (signature(s) != s.signature) page(s);
            } catch (RuntimeException crash) {
                // One player's broken menu must not break the poll for all
                // the others. Close it and move on.
                ReanimatorGear.LOG.warn("Broken Gear Pouch menu failed, closing it", crash);
                try { s.menu.closeNow(); } catch (RuntimeException ignored) { /* best effort */ }
            }
        }
    }

    private static boolean clearLook(net.minecraft.class_3222 player, WorldMenu menu) {
        net.minecraft.class_243 to = menu.anchor().method_1020(player.method_33571());
        double d = to.method_1033();
        // The dot product of the look vector with the unit direction to the anchor must exceed
        // 0.6, which allows roughly 53 degrees off centre. The anchor must also sit within 8
        // blocks, and more than 0.01 away so the 1 / d division stays finite.
        return d > 0.01 && d < 8 && player.method_5828(1f).method_1026(to.method_1021(1 / d)) > 0.6;
    }

    // ------------------------------------------------------------------
    // Clicks: re-check the live pouch at click time.
    // ------------------------------------------------------------------

    /** Test hook: runs the click path directly, past the throttle. */
    public static void clickForTests(net.minecraft.class_3222 player, String id) {
        Open s = OPEN.get(player.method_5667());
        if (s == null) return;
        // Zeroing the throttle lets tests click back to back within the same tick.
        s.after = 0;
        click(player, s, id);
    }

    /** Test hook: describes the standing menu (the last message, what got
     *  selected, whether a confirmation is armed). */
    public static String stateForTests(net.minecraft.class_3222 player) {
        Open s = OPEN.get(player.method_5667());
        return s == null ? "closed" : "open, selected " + s.selected
            + ", confirm " + (s.confirm != null) + ", message " + s.message;
    }

    private static void click(net.minecraft.class_3222 player, Open s, String id) {
        if (!s.menu.isOpen()) return;
        long now = now(player);
        if (now < s.after) return;
        s.after = now + 3; // 150 ms of server ticks, no thread sleeping
        s.expires = now + 1200;

        var server = player.method_5682();
        PouchStore store = PouchStore.get(server);

        if (id.equals("close")) { s.menu.closeNow(); return; }

        if (id.startsWith("pick:")) {
            // A malformed id after "pick:" is ignored without changing any state.
            UUID pid; try { pid = UUID.fromString(id.substring(5)); } catch (IllegalArgumentException e) { return; }
            // Clicking the already selected piece deselects it.
            s.selected = pid.equals(s.selected) ? null : pid;
            s.confirm = null; s.message = "";
            if (s.selected != null)
                player.method_17356(net.minecraft.class_3417.field_34377,
                    net.minecraft.class_3419.field_15248, 0.6f, 1.0f);
            page(s);
            return;
        }

        if (id.equals("take")) {
            PouchStore.Entry e = s.selected == null ? null : store.find(player.method_5667(), s.selected);
            // find() reads the live bag, so a piece removed since the last repaint is refused here
            // rather than acted on.
            if (e == null) { s.selected = null; s.message = "That piece is no longer in the pouch."; page(s); return; }
            net.minecraft.class_1799 got = ReanimatorGear.take(player, e.pid());
            // The message names what take() itself returned, not the row
            // that was pressed.
            s.selected = null; s.confirm = null;
            s.message = got.method_7960()
                ? "That piece is no longer in the pouch."
                : "Took back " + got.method_7964().getString()
                    + ". Repair it at an anvil or a grindstone, or let Mending mend it.";
            page(s);
            return;
        }

        if (id.equals("salvage")) {
            PouchStore.Entry e = s.selected == null ? null : store.find(player.method_5667(), s.selected);
            if (e == null) { s.selected = null; s.message = "That piece is no longer in the pouch."; page(s); return; }
            net.minecraft.class_1799 stack = e.stack();
            List<net.minecraft.class_1799> mats = Salvage.materials(server, stack);
            // A piece with no recipe is refused before any confirmation is armed, so nothing
            // valuable is ever asked about for an item that cannot be salvaged.
            if (mats.isEmpty()) {
                s.message = "No known recipe for " + stack.method_7964().getString() + ": take it back to repair it.";
                page(s);
                return;
            }
            // Valuable loss is named before it burns, asked once per piece
            // per armed window.
            List<String> lost = losses(stack);
            if (!lost.isEmpty()) {
                // A second click on the same piece inside the armed window skips this block and
                // salvages. Clicking a different piece, or clicking after the window lapsed,
                // re-arms instead.
                if (!e.pid().equals(s.confirm) || now >= s.confirmUntil) {
                    s.confirm = e.pid();
                    // 100 ticks is 5 seconds at 20 ticks per second, matching the message.
                    s.confirmUntil = now + 100;
                    s.message = "Salvage destroys " + String.join(", ", lost) + ". Click CONFIRM within 5 seconds.";
                    player.method_17356((net.minecraft.class_3414)net.minecraft.class_3417.field_14624.comp_349(),
                        net.minecraft.class_3419.field_15248, 0.6f, 0.7f);
                    page(s);
                    return;
                }
            }
            List<net.minecraft.class_1799> got = ReanimatorGear.salvage(player, e.pid());
            s.selected = null; s.confirm = null;
            s.message = got.isEmpty()
                ? "That piece is no longer in the pouch."
                : "Salvaged " + stack.method_7964().getString() + ": " + describe(got) + ".";
            // 30 ticks is 1.5 seconds of the salvage animation. The signature carries whether this
            // window is still open, so the poll repaints back to the open or idle pose when it
            // ends.
            s.fxUntil = now + 30;
            page(s);
        }
    }

    /** What salvage throws away that it gives nothing back for. */
    static List<String> losses(net.minecraft.class_1799 stack) {
        List<String> out = new ArrayList<>();
        var ench = net.minecraft.class_1890.method_8222(stack);
        if (!ench.isEmpty()) {
            List<String> names = new ArrayList<>();
            ench.forEach((ench_, lvl) -> names.add(ench_.method_8179(lvl).getString()));
            out.add(String.join(", ", names));
        }
        if (stack.method_7938()) out.add("the name \"" + stack.method_7964().getString() + "\"");
        if (stack.method_7969() != null && stack.method_7969().method_10545("Trim"))
            out.add("its trim");
        return out;
    }

    static String describe(List<net.minecraft.class_1799> mats) {
        List<String> parts = new ArrayList<>();
        for (net.minecraft.class_1799 m : mats)
            parts.add(m.method_7947() + " " + m.method_7964().getString());
        return String.join(", ", parts);
    }

    private static int signature(Open s) {
        // The live bag is the truth the grid draws from, so this is too:
        // a piece leaving the pouch by any road repaints the grid at the
        // next poll.
        net.minecraft.class_3222 p = s.menu.owner();
        PouchStore.Bag bag = PouchStore.get(p.method_5682()).peek(p.method_5667());
        int h = 17;
        if (bag != null) {
            for (PouchStore.Entry e : bag.items) {
                h = h * 31 + e.pid().hashCode();
                // Durability belongs on the identity: a piece picking up a
                // scratch is a change the grid has to repaint.
                h = h * 31 + e.item().method_10562("tag").method_10550("Damage");
            }
            // Overflow counts toward the signature only by its size.
            h = h * 31 + bag.overflow.size();
        }
        h = h * 31 + (s.selected == null ? 0 : s.selected.hashCode());
        // Only whether a confirmation is armed counts, not which piece. The selected piece and the
        // message already tell the states apart.
        h = h * 31 + (s.confirm == null ? 0 : 1);
        h = h * 31 + s.message.hashCode();
        h = h * 31 + (now(p) < s.fxUntil ? 1 : 0);
        // signature() never returns 0, so the 0 that changed() writes can never match a real
        // signature, and the next poll always repages.
        return h == 0 ? 1 : h;
    }

    // ------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------

    static net.minecraft.class_5250 t(String s, int rgb) {
        return net.minecraft.class_2561.method_43470(s).method_27694(st -> st.method_36139(rgb));
    }

    /** A label shifted down by half its block height, so it is centred on its
     *  anchor the same way slab() centres a plate. */
    static void label(WorldMenu menu, String key, net.minecraft.class_2561 text,
                              double x, double y, double z, float unit) {
        int lines = 1; String c = text.getString();
        for (int i = 0; i < c.length(); i++) if (c.charAt(i) == '\n') lines++;
        // Each line is 0.25 * unit tall, so shifting down by 0.125 * lines * unit is half the
        // block height.
        menu.text(key, text, x, y - 0.125 * lines * unit, z, unit).lineWidth(1000).background(0);
    }

    /** A flat plate: a block of spaces drawn on a coloured text background. */
    static void slab(WorldMenu menu, String key, double cx, double cy, double z,
                             double w, double h, int argb) {
        // Text backgrounds can only sit behind text, so a "plate" is text
        // whose every character is a space; the line count and scale are
        // picked so the block covers w by h.
        double t = Math.max(0.02, Math.min(0.25, Math.min(w, h) / 1.5));
        // Dividing h into rows of 0.25 * t and then solving unit back from the row count makes
        // lines * 0.25 * unit equal h exactly. For example, with the full slab W 2.2 and H 1.5: t
        // is 0.25, lines is round(1.5 / 0.0625) = 24, unit is 0.25, and spaces is round(2.2 /
        // 0.025) = 88.
        int lines = Math.max(1, Math.min(60, (int)Math.round(h / (0.25 * t))));
        float unit = (float)(h / (lines * 0.25));
        int spaces = Math.max(1, (int)Math.round(w / (0.1 * unit)));
        String row = " ".repeat(spaces);
        StringBuilder block = new StringBuilder(row);
        for (int i = 1; i < lines; i++) block.append('\n').append(row);
        // Shift down by half the drawn height to centre the block on cy.
        double used = lines * 0.25 * unit;
        menu.text(key, net.minecraft.class_2561.method_43470(block.toString()),
            cx, cy - used / 2, z, unit)
            .lineWidth(spaces * 4 + 16).background(argb);
    }

    /** A ring around a centre: four plates meeting at the corners. */
    static void outline(WorldMenu menu, String key, double cx, double cy, double z,
                                double w, double h, double t, int argb) {
        slab(menu, key + "-t", cx, cy + (h / 2) - (t / 2), z, w, t, argb);
        slab(menu, key + "-b", cx, cy - (h / 2) + (t / 2), z, w, t, argb);
        // The side plates are 2t shorter than h so they fit between the top and bottom plates
        // without overlapping them at the corners.
        slab(menu, key + "-l", cx - (w / 2) + (t / 2), cy, z, t, h - 2 * t, argb);
        slab(menu, key + "-r", cx + (w / 2) - (t / 2), cy, z, t, h - 2 * t, argb);
    }

    /** The pouch's geo model item, carrying the animation id to play. */
    static net.minecraft.class_1799 pouchModel(String anim) {
        net.minecraft.class_1792 item = (net.minecraft.class_1792)
            net.minecraft.class_7923.field_41178.method_10223(
                new net.minecraft.class_2960("grimwake_reborn", "geo_model"));
        // An unknown registry id resolves to air, so the pouch falls back to a plain item instead
        // of rendering nothing.
        if (item == net.minecraft.class_1802.field_8162) // field_8162 = air
            return new net.minecraft.class_1799(net.minecraft.class_1802.field_27023);
        net.minecraft.class_1799 stack = new net.minecraft.class_1799(item);
        net.minecraft.class_2487 nbt = stack.method_7948();
        nbt.method_10582("GeoModel", POUCH_MODEL.toString());
        nbt.method_10582("GeoAnim", anim);
        return stack;
    }

    static int durabilityColor(net.minecraft.class_1799 stack) {
        if (!stack.method_7963()) return 0xC1C7B5;
        // Max(1, ...) keeps a zero max damage from dividing by zero. For example, 20 left of 250
        // is 0.08, which is at or below 0.10 and so draws red.
        double left = (double)(stack.method_7936() - stack.method_7919()) / Math.max(1, stack.method_7936());
        return left <= 0.10 ? 0xE0705F : left <= 0.50 ? 0xE0B04F : 0xABD68C;
    }

    static String durability(net.minecraft.class_1799 stack) {
        return stack.method_7963()
            ? (stack.method_7936() - stack.method_7919()) + "/" + stack.method_7936() : "-";
    }

    private static void page(Open s) {
        net.minecraft.class_3222 player = s.menu.owner();
        var server = player.method_5682();
        PouchStore store = PouchStore.get(server);
        PouchStore.Bag bag = store.peek(player.method_5667());
        // The grid draws from a copy of the bag's items taken once here, so the page lambda sees
        // one consistent list.
        List<PouchStore.Entry> items = bag == null ? List.of() : List.copyOf(bag.items);
        int waiting = bag == null ? 0 : bag.overflow.size();
        PouchStore.Entry sel = null;
        if (s.selected != null) {
            for (PouchStore.Entry e : items) if (e.pid().equals(s.selected)) sel = e;
        }
        // A selection whose piece has left the pouch is cleared, so the details pane and buttons
        // disappear with it.
        if (sel == null) s.selected = null;
        PouchStore.Entry shown = sel;
        long now = now(player);
        boolean salvaging = now < s.fxUntil;
        String anim = salvaging ? "salvage" : shown != null ? "open" : "idle";

        s.menu.page(p -> {
            // Backing plate, its two edge rings and the stitch rows.
            slab(p, "slab", 0, 0, 0.04, W, H, SLAB);
            outline(p, "edge", 0, 0, 0.035, W - 0.03, H - 0.03, 0.012, SLAB_EDGE);
            outline(p, "edge2", 0, 0, 0.035, W - 0.085, H - 0.085, 0.006, SLAB_EDGE2);
            String seam = String.join(" ", java.util.Collections.nCopies(46, "-"));
            label(p, "stitch-top", t(seam, 0xC9A27A), 0, H / 2 - 0.075, 0.03, 0.16f);
            label(p, "stitch-bot", t(seam, 0xC9A27A), 0, -(H / 2) + 0.07, 0.03, 0.16f);

            p.item("pouch", pouchModel(anim), -0.82, 0.31, -0.02, 0.40f).itemMode("gui");
            label(p, "count", t(items.size() + " / 27", 0xABD68C)
                .method_27694(s2 -> s2.method_10982(true)), -0.82, 0.03, -0.01, 0.24f);
            label(p, "count-sub", t(waiting > 0 ? waiting + " waiting beside it" : "pieces kept",
                waiting > 0 ? 0xE0B04F : 0xC1C7B5), -0.82, -0.05, -0.01, 0.14f);

            label(p, "title", t("BROKEN GEAR POUCH", 0xABD68C)
                .method_27694(s2 -> s2.method_10982(true)), 0.14, 0.60, -0.01, 0.27f);
            label(p, "subtitle", t("Your Creation's gear that gave out, kept at 1 durability", 0xC1C7B5),
                0.14, 0.52, -0.01, 0.15f);

            // The 27-cell grid; the selected cell gets its own fill and a ring.
            for (int i = 0; i < 27; i++) {
                // The grid is 9 columns by 3 rows on a 0.175 pitch, with 0.158 cells that leave a
                // gap between them. For example, i = 10 is column 1, row 1, centred at (-0.365,
                // 0.195).
                int x = i % 9, y = i / 9;
                double bx = -0.54 + x * 0.175, by = 0.37 - y * 0.175;
                // Only the first 27 items get cells. Overflow is shown solely as the "waiting"
                // count.
                PouchStore.Entry cellEntry = i < items.size() ? items.get(i) : null;
                boolean isSelected = cellEntry != null && shown != null && cellEntry.pid().equals(shown.pid());
                slab(p, "cell-" + i, bx, by, 0.025, 0.158, 0.158,
                    isSelected ? CELL_SEL : CELL);
                if (isSelected)
                    outline(p, "cellsel-" + i, bx, by, 0.02, 0.162, 0.162, 0.008, 0xFFABD68C);
                if (cellEntry == null) continue;
                net.minecraft.class_1799 stack = cellEntry.stack();
                p.item("icon-" + i, stack, bx, by + 0.018, -0.01, 0.105f).itemMode("gui");
                label(p, "dur-" + i, t(durability(stack), durabilityColor(stack)),
                    bx, by - 0.058, -0.012, 0.115f);
                p.button("hit-" + i, "pick:" + cellEntry.pid(), bx, by, -0.06, 0.16f, 0.16f)
                    .hover("icon-" + i);
            }
            slab(p, "divider", 0, -0.17, 0.03, W - 0.2, 0.006, SLAB_EDGE2);

            if (shown == null) {
                String hint = items.isEmpty()
                    ? "Your pouch is empty. When a piece of your Creation's gear gives out, it lands here at 1 durability instead of breaking."
                    : "Pick a piece to take it back or salvage it for its materials.";
                label(p, "hint", t(wrap(hint, 58), 0xC1C7B5), 0.1, -0.33, -0.01, 0.15f);
            } else {
                net.minecraft.class_1799 stack = shown.stack();
                p.item("big", stack, -0.84, -0.31, -0.02, 0.20f).itemMode("gui");
                label(p, "big-dur", t(durability(stack), durabilityColor(stack)),
                    -0.84, -0.45, -0.01, 0.13f);

                label(p, "name", stack.method_7964().method_27661()
                    .method_27694(s2 -> s2.method_36139(0xABD68C).method_10982(true).method_10978(false)),
                    -0.34, -0.24 + 0.02, -0.01, 0.17f);
                label(p, "from", t("From: " + shown.from() + "   Durability " + durability(stack), 0xC1C7B5),
                    -0.34, -0.29, -0.01, 0.135f);

                // Enchantments, trim and name of the piece.
                List<String> info = new ArrayList<>();
                var ench = net.minecraft.class_1890.method_8222(stack);
                if (!ench.isEmpty()) {
                    List<String> names = new ArrayList<>();
                    ench.forEach((e2, lvl) -> names.add(e2.method_8179(lvl).getString()));
                    info.add(String.join(", ", names));
                }
                if (stack.method_7969() != null && stack.method_7969().method_10545("Trim"))
                    info.add("Trimmed");
                if (stack.method_7938()) info.add("Named");
                label(p, "info", t(info.isEmpty() ? "No enchantments" : wrap(String.join(" | ", info), 40),
                    info.isEmpty() ? 0x8C9A86 : 0xC1C7B5), -0.34, -0.38, -0.01, 0.13f);

                List<net.minecraft.class_1799> mats = Salvage.materials(server, stack);
                label(p, "mats-head", t("SALVAGE GIVES", 0xABD68C)
                    .method_27694(s2 -> s2.method_10982(true)), 0.30, -0.24 + 0.02, -0.01, 0.13f);
                if (mats.isEmpty()) {
                    label(p, "mats-none", t("No known recipe:\ntake it back to repair it", 0x8C9A86),
                        0.30, -0.34, -0.01, 0.11f);
                } else {
                    for (int i = 0; i < Math.min(5, mats.size()); i++) {
                        // Up to five materials are centred on x = 0.30. For example, three
                        // materials sit at 0.18, 0.30 and 0.42, and any beyond the fifth are not
                        // drawn.
                        double mx = 0.30 + (i - (Math.min(5, mats.size()) - 1) / 2.0) * 0.12;
                        p.item("mat-" + i, mats.get(i), mx, -0.31, -0.02, 0.09f).itemMode("gui");
                        label(p, "matn-" + i, t("x" + mats.get(i).method_7947(), 0xC1C7B5),
                            mx, -0.39, -0.012, 0.125f);
                    }
                }

                button(p, "take", "take", "TAKE BACK", 0.82, -0.24, true, false);
                // CONFIRM shows only while the armed piece is this one and its window has not
                // lapsed.
                boolean confirming = shown.pid().equals(s.confirm) && now < s.confirmUntil;
                button(p, "salvage", "salvage", confirming ? "CONFIRM SALVAGE" : "SALVAGE",
                    0.82, -0.37, !mats.isEmpty(), confirming);
            }

            if (!s.message.isEmpty())
                label(p, "message", t(wrap(s.message, 70), s.confirm != null ? 0xE0B04F : 0xABD68C),
                    -0.12, -0.52, -0.012, 0.135f);
            label(p, "footer", t("Repair at an anvil or grindstone, or with Mending  |  /" + ReanimatorGear.rootWord + " pouch", 0x8C9A86),
                -0.12, -0.63, -0.01, 0.115f);
            button(p, "close", "close", "CLOSE", 0.82, -0.60, true, false);
        });
        s.menu.flush();
        // The signature is recorded after the flush, so the poll compares the live state against
        // what was just drawn.
        s.signature = signature(s);
    }

    /** A flat button: a fill plate, an edge ring, a bold label and a hit box. */
    private static void button(WorldMenu p, String key, String id, String text,
                               double bx, double by, boolean on, boolean danger) {
        double pw = 0.40, ph = 0.095, edge = 0.005;
        slab(p, "btn-" + key, bx, by, 0.02, pw, ph, !on ? BUTTON_OFF : danger ? BUTTON_RED : BUTTON);
        outline(p, "btnedge-" + key, bx, by, 0.015, pw, ph, edge,
            on ? (danger ? 0xFFE0705F : 0xFF7E9C66) : 0x60606060);
        label(p, "btnl-" + key, t(text, !on ? 0x707070 : danger ? 0xFFE6D8 : 0xABD68C)
            .method_27694(s2 -> s2.method_10982(true)), bx, by, -0.012, 0.14f);
        p.button("btnhit-" + key, id, bx, by, -0.06, 0.40f, 0.1f).hover("btnl-" + key).enabled(on);
    }

    /** Greedy word wrap to a measured column, it never splits a word. */
    static String wrap(String s, int cols) {
        StringBuilder out = new StringBuilder();
        int line = 0;
        for (String w : s.split(" ")) {
            // A word longer than cols is still placed whole on its own line, so that line runs
            // past the column.
            if (line > 0 && line + 1 + w.length() > cols) { out.append('\n'); line = 0; }
            else if (line > 0) { out.append(' '); line++; }
            out.append(w);
            line += w.length();
        }
        return out.toString();
    }
}
