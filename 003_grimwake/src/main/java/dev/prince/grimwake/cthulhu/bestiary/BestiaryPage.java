/*
 * Builds and runs the in-world sea bestiary menu. open() places a WorldMenu ahead of the player,
 * stores a Sess under the player's UUID, wires the click, hover and close callbacks, and calls
 * build(). build() redraws every item, text and button from the session's page, selection, hover
 * key and message. Clicks and hovers change those Sess fields and then rebuild. The tick handler
 * registered by init() drops sessions whose menu has closed, force-closes menus whose owner is
 * removed, dead or out of range, and every other tick moves the eye-near "-reach" copy of each
 * control through follow().
 */
package dev.prince.grimwake.cthulhu.bestiary;

import dev.prince.grimwake.cthulhu.bestiary.BestiaryDex.Species;
import dev.prince.grimwake.geo.GeoKit;
import dev.prince.grimwake.worldmenu.Button;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4050;
import net.minecraft.class_7923;

/**
 * The Sea Bestiary as a live {@link WorldMenu}: the Ink-Current Tank.
 */
final class BestiaryPage {

    private BestiaryPage() {}

    /**
     * Layout constants in menu units: the tank is centred at (TX, WY) and WW scales the SLOT
     * offsets. For example, slot 0 at (-0.120, 0.740) lands at (-0.43 - 0.18, 0.12 + 1.11) =
     * (-0.61, 1.23).
     */
    static final double OX = 0.12, WX = -0.55, WY = 0.12, WW = 1.5, WH = 2.55;
    static final double TX = WX + OX;  // the tank's x on the menu

    /** Eight creature slots in tank units, top to bottom; scaled by WW around (TX, WY). */
    static final double[][] SLOT = {
        {-0.120, 0.740}, {0.200, 0.520},
        {-0.200, 0.280}, {0.200, 0.060},
        {-0.180,-0.160}, {0.180,-0.380},
        {-0.160,-0.600}, {0.140,-0.800},
    };
    /**
     * Indexed by Species.size(), so sizes must be 0 to 2. The nameplate offset in build() uses
     * (scale - 0.62), so the smallest size gets no extra drop.
     */
    static final float[] SIZE_SCALE = {0.62f, 0.80f, 1.00f};  // display scale per creature size

    /**
     * near() shortens the vector from the eye to a control so it is never longer than this, and
     * shrinks the click area by the same factor.
     */
    static final double REACH = 2.55;  // the farthest a click area sits from the eye

    // ARGB
    static final int INK = 0x78070B14, SOFT_INK = 0x50070B14;

    /**
     * Label and depth text for each gauge row; gauge() lays the five rows out 0.50 apart, downward
     * from y 1.18.
     */
    static final String[][] DEPTHS = {
        {"SUNLIT", "0 m"}, {"TWILIGHT", "200"}, {"MIDNIGHT", "1000"}, {"ABYSS", "4000"}, {"HADAL", "6000"}
    };

    /**
     * One session per player UUID; open() overwrites any earlier entry. finish() removes an entry
     * only when the mapped value is that same session, so a late close callback from an older menu
     * cannot drop a newer session.
     */
    static final Map<UUID, Sess> SESSIONS = new HashMap<>();

    private static long builds;  // full rebuilds, counted for tests

    static long buildsForTests() { return builds; }

    /** A click area as laid out; follow() re-derives its eye-near copy from it. */
    record Reach(String key, String id, double x, double y, double z, float w, float h) {}

    /** Live menu state, shared with the input path. */
    static final class Sess {
        final class_3222 p;
        final WorldMenu menu;
        /** key -> the control whose "-reach" copy follow() keeps near the eye */
        final Map<String, Reach> reach = new LinkedHashMap<>();
        /**
         * Eye position when the reach copies were last placed; follow() measures movement against
         * it, and build() resets it.
         */
        class_243 reachEye;
        /**
         * Zero-based page index; pageList() clamps it into range every time it is used.
         */
        int page;
        class_2960 sel;
        /**
         * hover holds the key last reported by onHover, or "" when nothing is hovered. A non-empty
         * message replaces the default help line at the bottom.
         */
        String hover = "", message = "";
        final long opened;
        Sess(class_3222 p, WorldMenu menu) {
            this.p = p; this.menu = menu;
            this.opened = p.method_37908().method_8510();
        }
    }

    /**
     * Registers the per-tick maintenance listener; each call adds another listener.
     */
    static void init() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (SESSIONS.isEmpty()) return;
            // Iterates over a copy because finish() removes entries from SESSIONS during the loop.
            for (Sess s : List.copyOf(SESSIONS.values())) {
                if (!s.menu.isOpen()) { finish(s); continue; }
                // Only closes the menu here; the session itself is dropped by the close callback
                // or on a later tick, once isOpen() reports false.
                if (s.p.method_31481() || !s.p.method_5805() || !withinBounds(s.p, s.menu)) {
                    WorldMenus.closeNow(s.p);
                    continue;
                }
                if (server.method_3780() % 2 == 0) follow(s);  // every other tick
            }
        });
    }

    /**
     * True only while a session exists and its menu is open. A closed menu whose session has not
     * yet been swept counts as absent.
     */
    static boolean has(class_3222 p) {
        Sess s = SESSIONS.get(p.method_5667());
        return s != null && s.menu.isOpen();
    }

    /**
     * The map is cleared after closing, so no session survives even if a close callback did not
     * remove it.
     */
    static void closeAll() {
        for (Sess s : List.copyOf(SESSIONS.values())) WorldMenus.closeNow(s.p);
        SESSIONS.clear();
    }

    private static void finish(Sess s) { SESSIONS.remove(s.p.method_5667(), s); }

    /**
     * Checks the offset from the eye to the anchor: up to 4 blocks horizontally (squared 16) and
     * up to 8 vertically. An offset of (3, 5, 3) gives 9 + 9 = 18 > 16 and fails.
     */
    static boolean withinBounds(class_3222 p, WorldMenu m) {
        class_243 d = p.method_33571().method_1020(m.anchor());
        return d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350 <= 16.0 && Math.abs(d.field_1351) <= 8.0;
    }

    /**
     * Does nothing for players without an open session.
     */
    static void refresh(class_3222 p) {
        Sess s = SESSIONS.get(p.method_5667());
        if (s != null && s.menu.isOpen()) build(s);
    }

    /** Open the tank in front of the player. Returns 1 if opened, 0 otherwise. */
    static int open(class_3222 p) {
        // Horizontal forward vector from yaw alone: yaw 0 gives (0, 0, 1) and yaw 90° gives (-1,
        // 0, 0). Pitch is ignored, so the tank is always placed level.
        double yaw = Math.toRadians(p.method_36454());
        class_243 forward = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
        // The anchor is at eye height above the position plus 3.4 blocks forward. A null menu
        // returns 0 before any session is created.
        WorldMenu menu = WorldMenus.openAt(p,
            p.method_19538().method_1031(0, p.method_18381(class_4050.field_18076), 0).method_1019(forward.method_1021(3.4)),
            p.method_36454(), 9.0);
        if (menu == null) return 0;
        CthulhuBestiary.markSeenNear(p);

        // The first selection is the first species of page 0 after sorting, or null when the
        // bestiary list is empty.
        Sess s = new Sess(p, menu);
        SESSIONS.put(p.method_5667(), s);
        List<Species> all = BestiaryDex.list(p.method_5682());
        s.sel = all.isEmpty() ? null : pageList(s, all).get(0).id();
        // Click handlers receive the button id rather than the key, so a control's "-reach" copy
        // fires the same action. Hover handlers receive the key.
        menu.onClick(c -> click(s, c.button()))
            .onHover((owner, key) -> hover(s, key == null ? "" : key))
            .onClose(() -> finish(s))
            .clickSound(class_3417.field_26980, 0.6f)
            .hoverGrow(1.0f);

        // Sends the initial state with code 0, as opposed to the toggle result codes sent later.
        BestiaryNet.send(p, CthulhuBestiary.state(p, 0));
        build(s);
        p.method_17356(class_3417.field_14756, class_3419.field_15248, 0.5f, 0.8f);
        return 1;
    }

    /** Client asked to set a creature ON or OFF. */
    static void requested(class_3222 p, class_2960 id, int want) {
        // Without an open tank the request is answered with code 5 and nothing is toggled.
        Sess s = SESSIONS.get(p.method_5667());
        if (s == null || !s.menu.isOpen()) {  // no open tank
            BestiaryNet.send(p, CthulhuBestiary.state(p, 5));
            return;
        }
        int r = CthulhuBestiary.toggle(p, id, want);
        s.message = answer(r, id);
        BestiaryNet.send(p, CthulhuBestiary.state(p, r));
        // The selection moves only on codes 1 and 2 (turned ON or OFF). If the creature is on
        // another page, build() falls back to that page's first species.
        if (r == 1 || r == 2) s.sel = id;
        build(s);
    }

    /**
     * Repeated reports of the same key are ignored, so only a change of hovered key, including
     * leaving to "", causes a rebuild.
     */
    private static void hover(Sess s, String key) {
        if (key.equals(s.hover)) return;
        s.hover = key;
        // index() gives -1 for "cr-N-reach" keys, so only hovering the laid-out area itself
        // changes the selection.
        if (key.startsWith("cr-")) {  // hovering a creature selects it
            Species sp = at(s, index(key));
            if (sp != null && !sp.id().equals(s.sel)) {
                s.sel = sp.id();
                s.p.method_17356(class_3417.field_15065, class_3419.field_15248, 0.18f, 1.3f);
            }
        }
        build(s);
    }

    private static void click(Sess s, String id) {
        class_3222 p = s.p;
        switch (id) {
            // Both cases return before build(), since the menu is going away. close goes through
            // WorldMenus.close, while back closes at once before handing off to BestiaryLink.
            case "close" -> { WorldMenus.close(p); return; }
            case "back" -> {
                WorldMenus.closeNow(p);
                BestiaryLink.back(p);
                return;
            }
            case "prev" -> turn(s, -1);
            case "next" -> turn(s, 1);
            case "toggle" -> toggleSel(s);
            // Clicking a creature selects it and toggles it in one step. Unknown ids and indexes
            // past the page's count return without a rebuild.
            default -> {
                if (!id.startsWith("cr-")) return;
                Species sp = at(s, index(id));
                if (sp == null) return;
                s.sel = sp.id();
                toggleSel(s);
            }
        }
        build(s);
    }

    /**
     * floorMod wraps in both directions: with 3 pages, page 0 - 1 gives 2 and page 2 + 1 gives 0.
     * With one page the index stays 0 and the message explains why.
     */
    private static void turn(Sess s, int dir) {
        int pages = BestiaryDex.pages(BestiaryDex.list(s.p.method_5682()).size());
        s.message = pages < 2 ? "Only one page of sea creatures so far" : "";
        s.page = Math.floorMod(s.page + dir, pages);
        List<Species> list = pageList(s, BestiaryDex.list(s.p.method_5682()));
        // Turning a page always resets the selection to the new page's first species.
        s.sel = list.isEmpty() ? null : list.get(0).id();
        s.p.method_17356(class_3417.field_17481, class_3419.field_15248, 0.4f, 1.2f);
    }

    /**
     * Passes want 0, while requested() forwards the client's value. The result code then drives
     * the message, the state packet and the sound.
     */
    private static void toggleSel(Sess s) {
        class_3222 p = s.p;
        if (s.sel == null) return;
        int r = CthulhuBestiary.toggle(p, s.sel, 0);
        s.message = answer(r, s.sel);
        BestiaryNet.send(p, CthulhuBestiary.state(p, r));
        Species sp = BestiaryDex.get(p.method_5682(), s.sel);
        if (r == 1) {  // turned ON
            p.method_17356(class_3417.field_28292, class_3419.field_15248, 0.5f, 1.2f);
            // Particles are shown only when a creature was turned ON.
            burst(s, sp);
        } else if (r == 2) {  // turned OFF
            p.method_17356(class_3417.field_43154, class_3419.field_15248, 0.4f, 0.6f);
        } else if (r == 3 || r == 6) {  // full or locked
            p.method_17356(class_3417.field_26941, class_3419.field_15248, 0.6f, 0.5f);
        }
    }

    /**
     * Maps toggle result codes to the message line; any code other than 1, 2, 3 or 6 reads
     * "Unknown creature". With cap 5, code 3 reads "5 / 5 ON: turn one OFF first".
     */
    private static String answer(int r, class_2960 id) {
        return switch (r) {
            case 1 -> "It will swim in your domain";
            case 2 -> "It will not swim in your domain";
            case 3 -> CthulhuBestiary.cap + " / " + CthulhuBestiary.cap + " ON: turn one OFF first";
            case 6 -> "Locked: slay one to unlock it";
            default -> "Unknown creature";
        };
    }

    // particles at the creature that was turned ON
    private static void burst(Sess s, Species sp) {
        // Particles are placed at the creature's slot on the current page, so a species that is
        // not on this page gets none. Six particles appear at depth 0.30.
        if (sp == null) return;
        List<Species> list = pageList(s, BestiaryDex.list(s.p.method_5682()));
        int i = list.indexOf(sp);
        if (i < 0) return;
        class_243 at = s.menu.world(slotX(i, list.size()), slotY(i, list.size()), 0.30);
        s.p.method_51469().method_14199(class_2398.field_11241,
            at.field_1352, at.field_1351, at.field_1350, 6, 0.12, 0.10, 0.12, 0.01);
    }

    /**
     * This page's species, sorted by depth then id. Clamps {@code page} into the list's range.
     */
    static List<Species> pageList(Sess s, List<Species> all) {
        // The slice is cut from the list in its given order and only then sorted, so depth order
        // holds within a page, not across pages. For example, with 19 species page 2 holds entries
        // 16 to 18.
        int pages = BestiaryDex.pages(all.size());
        // This also writes the clamped page back to the session. If pages() returns 0, Math.min
        // gives -1 and Math.max lifts it to 0; the size bounds then yield an empty slice.
        s.page = Math.max(0, Math.min(pages - 1, s.page));
        ArrayList<Species> sub = new ArrayList<>(all.subList(
            Math.min(all.size(), s.page * 8),
            Math.min(all.size(), (s.page + 1) * 8)));
        sub.sort(Comparator.comparingDouble(Species::depth).thenComparing(sp -> sp.id().toString()));
        return sub;
    }

    /**
     * Rebuilds the page list on every call, so an index matches build()'s layout only while the
     * bestiary list is unchanged.
     */
    private static Species at(Sess s, int i) {
        List<Species> l = pageList(s, BestiaryDex.list(s.p.method_5682()));
        return i >= 0 && i < l.size() ? l.get(i) : null;
    }

    /**
     * Parses everything after the three-character prefix. Any non-numeric tail gives -1, which
     * at() turns into null.
     */
    private static int index(String key) {
        try { return Integer.parseInt(key.substring(3)); } catch (RuntimeException e) { return -1; }
    }

    /**
     * The first creature takes slot 0 and the last slot 7. With n = 3 the slots are 0, 4 (3.5
     * rounds up) and 7. n is at most 8 because pageList() returns at most eight entries.
     */
    static int slot(int i, int n) {
        // spreads n creatures over the eight slots; a single one sits in slot 3
        return n <= 1 ? 3 : Math.round(i * 7f / (n - 1));
    }
    static double slotX(int i, int n) { return TX + SLOT[slot(i, n)][0] * WW; }
    static double slotY(int i, int n) { return WY + SLOT[slot(i, n)][1] * WW; }

    // linear blend of two RGB colours
    static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int g = Math.round(((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = Math.round((a & 255) * (1 - t) + (b & 255) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /*
     * Creature tint by light level: 0 dim and faint, 1 enabled, 2 selected (brightest).
     */
    static int ghost(int lit, int body) {
        // Alpha rises with level: 0x3C, 0x8A, then 0xB4, and any level above 1 takes the brightest
        // case. Level 0 is mostly a fixed base colour with 15% of the body. Levels 1 and 2 start
        // from a half blend, and level 2 is lifted a further 35% toward a light tone.
        int soft = mix(body & 0xFFFFFF, 0x7FB1B4, 0.5f);
        return switch (lit) {
            case 0  -> 0x3C000000 | mix(0x7E8AA3, body & 0xFFFFFF, 0.15f);
            case 1  -> 0x8A000000 | soft;
            default -> 0xB4000000 | mix(soft, 0xE8F2F2, 0.35f);
        };
    }

    // tint of a locked creature; the selected one reads a little brighter
    static int lockTint(boolean read) { return read ? 0x66566080 : 0x44414A66; }

    /**
     * Wraps a literal string in a component coloured with the given RGB value.
     */
    private static class_2561 txt(String s, int rgb) {
        return class_2561.method_43470(s)
            .method_27694(st -> st.method_36139(rgb));
    }

    private static class_2561 txt(class_2561 t, int rgb) {
        return t.method_27661()
            .method_27694(st -> st.method_36139(rgb));
    }

    private static class_1799 geo(String model, String anim, int tint, float scale) {
        // Without a model item, a fallback stack with no GeoY or GeoTint tags is returned.
        if (GeoKit.MODEL_ITEM == null) return new class_1799(class_1802.field_8077);
        class_1799 st = GeoKit.modelStack(
            new class_2960("grimwake_reborn", "fx/" + model), anim, scale);
        class_2487 n = st.method_7948();
        n.method_10548("GeoY", 0.5f);
        n.method_10569("GeoTint", tint);
        return st;
    }

    /*
     * A creature display stack: species, light level, facing, a per-species seed and the tint.
     */
    static class_1799 creature(class_2960 id, int lit, int face, int tint, boolean icon) {
        // The tags carry the species id, light level, facing, seed and tint. The seed is the id
        // string's hashCode masked to 16 bits, so it stays the same for a species across builds
        // and is always 0 to 65535.
        class_1799 st = new class_1799(CthulhuBestiary.CREATURE);
        class_2487 n = st.method_7948();
        n.method_10582("Type", id.toString());
        n.method_10567("Lit", (byte)lit);
        n.method_10567("Face", (byte)face);
        n.method_10569("Seed", id.toString().hashCode() & 0xFFFF);
        n.method_10569("Tint", tint);
        if (icon) n.method_10556("Icon", true);
        return st;
    }

    private static class_1799 icon(String id) {
        // Substitutes the fallback item when the registry lookup returns class_1802.field_8162.
        class_1792 item = class_7923.field_41178.method_10223(new class_2960(id));
        return new class_1799(item == class_1802.field_8162 ? class_1802.field_8077 : item);
    }

    /**
     * Each control is added twice under the same click id: once where it is laid out and once as
     * key + "-reach", placed by near(). The Reach record is kept so that follow() can recompute
     * the copy as the eye moves.
     */
    private static void control(Sess s, WorldMenu m, String key, String id, double x, double y, double z, float w, float h) {
        m.button(key, id, x, y, z, w, h);
        Reach r = new Reach(key, id, x, y, z, w, h);
        s.reach.put(key, r);
        double[] at = near(s, r);
        m.button(key + "-reach", id, at[0], at[1], at[2], (float)(w * at[3]), (float)(h * at[3]));
    }

    /** {x, y, z, k}: the control pulled toward the eye to at most REACH, k its scale factor. */
    private static double[] near(Sess s, Reach r) {
        // k = min(1, REACH / distance), so a control 5.1 away gets k = 0.5 and sits 2.55 from the
        // eye at half size, while a nearer one keeps k = 1. The 0.001 floor avoids dividing by
        // zero. The point is mapped back to menu coordinates by projecting onto right() and onto a
        // forward axis derived from two world() points, with the vertical offset taken directly.
        WorldMenu m = s.menu;
        class_243 eye = s.p.method_33571();
        class_243 to = m.world(r.x(), r.y(), r.z()).method_1020(eye);
        class_243 fwd = m.world(0, 0, 1).method_1020(m.world(0, 0, 0));
        double k = Math.min(1.0, REACH / Math.max(0.001, to.method_1033()));
        class_243 at = eye.method_1019(to.method_1021(k)).method_1020(m.anchor());
        return new double[] { at.method_1026(m.right()), at.field_1351, at.method_1026(fwd), k };
    }

    private static void follow(Sess s) {
        class_243 eye = s.p.method_33571();
        // skip while the eye has barely moved
        if (s.reachEye != null && eye.method_1025(s.reachEye) < 0.0025) return;
        s.reachEye = eye;
        for (Reach r : s.reach.values()) {
            Button b = s.menu.findButton(r.key() + "-reach");
            // Keys whose reach copy is not found in the menu are skipped.
            if (b == null) continue;
            double[] at = near(s, r);
            b.area(at[0], at[1], at[2], (float)(r.w() * at[3]), (float)(r.h() * at[3]));
        }
    }

    /** Rebuild the whole display list. */
    static void build(Sess s) {
        // Returns early for a closed menu, so callers need not check; builds is counted only past
        // this point.
        if (!s.menu.isOpen()) return;
        class_3222 p = s.p;
        List<Species> all = BestiaryDex.list(p.method_5682());
        builds++;
        List<Species> list = pageList(s, all);
        int n = list.size(), pages = BestiaryDex.pages(all.size());
        int cap = CthulhuBestiary.cap;
        Set<class_2960> enabled = CthulhuBestiary.enabled(p);
        int on = enabled.size();

        // Keeps the current selection when it is on this page. Otherwise the page's first species
        // is chosen and written back to s.sel, so the toggle button acts on what is shown.
        Species sel = null;
        for (Species sp : list) if (sp.id().equals(s.sel)) sel = sp;
        if (sel == null && n > 0) {
            sel = list.get(0);
            s.sel = sel.id();
        }
        int selIndex = sel == null ? -1 : list.indexOf(sel);

        // Rim and body colours keep their alpha for models; the RGB-only copies colour text.
        int rimArgb = BestiaryLink.soft(BestiaryLink.rim(p));
        int bodyArgb = BestiaryLink.soft(BestiaryLink.body(p));
        int rim = rimArgb & 0xFFFFFF;
        int body = bodyArgb & 0xFFFFFF;
        // Effectively-final copies so the page lambda can capture them.
        Species selF = sel;
        int selI = selIndex;

        // Everything inside is redrawn on each call. s.reach is cleared first so that control()
        // refills it with only this build's controls. The z values layer the scene: back 0.62, ink
        // 0.56, glow 0.44, bubbles 0.38, creatures 0.30, front 0.00, with text and click areas at
        // negative z.
        s.menu.page(m -> {
            s.reach.clear();
            m.item("t-back", geo("cth4_tank_back", "idle", 0, 1f), TX, WY, 0.62, 1f).itemMode("gui");
            m.item("t-ink", geo("cth4_ink", "idle", bodyArgb, 1f), TX, WY, 0.56, 1f).itemMode("gui");
            // the selection glow follows the selected creature
            m.item("t-glow", geo("cth4_glow", "idle", rimArgb, 1f),
                    selI < 0 ? TX : slotX(selI, n), selI < 0 ? WY : slotY(selI, n), 0.44, 1.25f)
                .itemMode("gui").hidden(selI < 0).smooth(4);
            m.item("t-bub", geo("cth4_bubbles", "idle", 0xFFB4CCD4, 1f), TX, WY, 0.38, 1f).itemMode("gui");

            // All eight cr- keys are written on every build; unused ones are hidden.
            for (int i = 0; i < 8; i++) {
                boolean used = i < n;
                Species sp = used ? list.get(i) : null;
                if (!used) {
                    // empty slots keep a hidden placeholder
                    m.item("cr-" + i, creature(new class_2960("minecraft", "cod"), 0, 1, 0, false),
                            TX, WY, 0.30, 0.50f).itemMode("gui").hidden(true);
                    continue;
                }
                boolean lk = CthulhuBestiary.locked(p, sp.id());
                // Locked takes precedence over selection: a locked creature stays at level 0 even
                // when selected, and its tint comes from lockTint rather than ghost().
                int lit = lk ? 0 : i == selI ? 2 : enabled.contains(sp.id()) ? 1 : 0;
                // Facing alternates -1 and 1 by index.
                m.item("cr-" + i,
                        creature(sp.id(), lit, i % 2 == 0 ? -1 : 1,
                            lk ? lockTint(i == selI) : ghost(lit, bodyArgb), false),
                        slotX(i, n), slotY(i, n), 0.30, SIZE_SCALE[sp.size()]).itemMode("gui").hidden(false);
            }
            m.item("t-front", geo("cth4_tank_front", "idle", rimArgb, 1f), TX, WY, 0.00, 1f).itemMode("gui");

            m.text("title", txt("SEA BESTIARY", 0xE6E1F0), -1.2599999999999998, 1.74, -0.04, 0.38f)
                .lineWidth(420).background(SOFT_INK);
            m.text("sub", txt("THE INK-CURRENT TANK", rim), -1.2599999999999998, 1.5, -0.04, 0.17f)
                .lineWidth(340).background(SOFT_INK);

            // nameplates under each creature, each with its click area
            for (int i = 0; i < 8; i++) {
                // Unused nameplate keys are still written, as hidden blanks.
                if (i >= n) { m.text("cn-" + i, class_2561.method_43470(" "), TX, WY, -0.06, 0.20f).hidden(true); continue; }
                Species sp = list.get(i);
                boolean read = i == selI;
                boolean lit = enabled.contains(sp.id());
                boolean lk = CthulhuBestiary.locked(p, sp.id());
                // The nameplate drops 0.20 below the slot plus 0.10 per unit of scale above 0.62,
                // so a size-2 creature (scale 1.00) drops a further 0.038.
                m.text("cn-" + i, txt(sp.name(),
                        lk ? read ? 0xA9A3B8 : 0x6B6A82 :
                        read ? rim : lit ? 0xBFDCDA : 0x9C9AB2),
                        slotX(i, n), slotY(i, n) - 0.20 - (SIZE_SCALE[sp.size()] - 0.62f) * 0.10, -0.06, 0.20f)
                        .lineWidth(220).background(SOFT_INK).hidden(false);
                // Key and id are the same, so hover sees "cr-N" and click resolves the same index.
                control(s, m, "cr-" + i, "cr-" + i, slotX(i, n), slotY(i, n), -0.10, 0.42f, 0.44f);
            }

            gauge(m, rim, n, selI);
            counter(m, rim, on, cap);
            card(s, m, selF, rim, body, enabled, on, cap);
            pager(s, m, rim, pages);
            chip(s, m, "back", "back", -2.08, -1.58, "BACK", "minecraft:book", rim);
            chip(s, m, "close", "close", -1.7200000000000002, -1.58, "CLOSE", "minecraft:barrier", rim);

            // A non-empty message replaces the default help line and is drawn in the brighter
            // colour.
            String msg = s.message.isEmpty()
                    ? "Aim at a creature  \u00b7  click turns it ON or OFF in your domain  \u00b7  up to " + cap + " ON"
                    : s.message;
            m.text("msg", txt(msg, s.message.isEmpty() ? 0xA9A5BE : 0xD4CFE6),
                    OX, -2.0, -0.04, 0.15f).lineWidth(760).background(SOFT_INK);
        });
        s.reachEye = p.method_33571();
    }

    // left: the depth gauge, SUNLIT 0 m down to HADAL 6000; the pearl sits at the selected creature's height
    private static void gauge(WorldMenu m, int rim, int n, int selI) {
        // Rows sit at y 1.18, 0.68, 0.18, -0.32 and -0.82. The pearl takes its height from slotY,
        // not from the species' depth value.
        double gx = -1.7599999999999998;
        m.item("g-plate", geo("cth4_gauge", "idle", 0xFF000000 | rim, 1f), gx, WY, 0.02, 1f).itemMode("gui");
        for (int i = 0; i < DEPTHS.length; i++) {
            double y = 1.18 - i * 0.50;
            m.text("g-z" + i, class_2561.method_43473()
                    .method_10852(txt(DEPTHS[i][0] + "\n", 0xC9D8DC))
                    .method_10852(txt(DEPTHS[i][1], 0x8E9AAE)),
                    gx, y, -0.04, 0.15f).lineWidth(120);
        }
        boolean show = selI >= 0;
        m.item("g-dot", geo("cth4_pearl", "on", 0xFF000000 | rim, 0.8f),
                gx + 0.19, show ? slotY(selI, n) : WY, -0.05, 1f)
            .itemMode("gui").hidden(!show).smooth(4);
    }

    // right: ON count out of the cap and a row of at most eight pearls
    private static void counter(WorldMenu m, int rim, int on, int cap) {
        double kx = 1.7799999999999998;
        // At most eight pearls are shown however large cap is, centred on kx. With five shown, the
        // offsets run from -2 to 2 times 0.170. Pearls at or past on use the "off" animation.
        int shown = Math.min(8, cap);
        m.item("k-plate", geo("cth4_counter", "idle", 0xFF000000 | rim, 1f), kx, 1.58, 0.02, 1f).itemMode("gui");
        m.text("k-text", txt("IN THE DOMAIN   " + on + " / " + cap, 0xDCE6E8), kx, 1.71, -0.04, 0.17f).lineWidth(260);
        for (int i = 0; i < shown; i++) {
            m.item("k-p" + i, geo("cth4_pearl", i < on ? "on" : "off", 0xFF000000 | rim, 1f),
                    kx + (i - (shown - 1) / 2.0) * 0.170, 1.47, -0.03, 1f).itemMode("gui");
        }
    }

    // the card for the selected creature: icon, name, mod, size, seen/locked, ON/OFF and a hint
    private static void card(Sess s, WorldMenu m, Species sp, int rim, int body, Set<class_2960> enabled, int on, int cap) {
        // The plate and medal are drawn even when there is no species.
        double cx = 1.54, cy = -0.1;
        int rimA = 0xFF000000 | rim;
        m.item("c-plate", geo("cth4_card", "idle", rimA, 1f), cx, cy, 0.02, 1f).itemMode("gui");
        m.item("c-medal", geo("cth4_medal", "idle", rimA, 2.2f), cx, cy + 0.645, 0.00, 1f).itemMode("gui");
        if (sp == null) {
            // no species at all: hide the icon and say so
            m.item("c-icon", creature(new class_2960("minecraft", "cod"), 0, 1, 0, true),
                    cx, cy + 0.645, -0.05, 0.9f).itemMode("gui").hidden(true);
            m.text("c-name", txt("No sea creatures found", 0xD8D3E6), cx, cy + 0.05, -0.04, 0.2f).lineWidth(300);
            m.text("c-mod", txt("Install a mod with sea creatures", 0x9CC4C6), cx, cy - 0.20, -0.04, 0.15f).lineWidth(300);
            return;
        }
        boolean lk = CthulhuBestiary.locked(s.p, sp.id());
        // isOn and full can only be true for unlocked species. full means this one is OFF and on
        // has reached cap, so a click would be refused.
        boolean isOn = !lk && enabled.contains(sp.id());
        boolean full = !lk && !isOn && on >= cap;
        boolean seen = CthulhuBestiary.seen(s.p, sp.id());
        // The card icon is always at level 2 unless the species is locked.
        m.item("c-icon", creature(sp.id(), lk ? 0 : 2, 1, lk ? lockTint(true) : ghost(2, 0xFF000000 | body), true),
                cx, cy + 0.645, -0.05, 0.95f).itemMode("gui").hidden(false);
        m.text("c-name", txt(sp.name(), 0xF0ECF8).method_27661().method_27694(x -> x.method_10982(true)),
                cx, cy + 0.07, -0.04, 0.34f).lineWidth(300);
        m.text("c-mod", txt(sp.mod(), 0x9CC4C6), cx, cy - 0.20, -0.04, 0.2f).lineWidth(300);
        m.item("c-size-g", geo("cth4_chip_s", "idle", rimA, 1f), cx - 0.31, cy - 0.43, -0.02, 1f).itemMode("gui");
        m.text("c-size-t", txt("SIZE " + sp.sizeLetter(), 0xE6E1F0), cx - 0.31, cy - 0.43, -0.06, 0.15f).lineWidth(120);
        m.item("c-seen-g", geo("cth4_chip_s", seen ? "on" : "off", rimA, 1f), cx + 0.31, cy - 0.43, -0.02, 1f).itemMode("gui");
        m.text("c-seen-t", txt(lk ? "LOCKED" : seen ? "SEEN" : "UNSEEN", lk ? 0xC9A9A9 : seen ? rim : 0x8E8AA6),
                cx + 0.31, cy - 0.43, -0.06, 0.15f).lineWidth(120);
        m.item("c-state-g", geo("cth4_chip_w", isOn ? "on" : "off", rimA, 1f), cx, cy - 0.70, -0.02, 1f).itemMode("gui");
        m.text("c-state-t", lk
                    ? class_2561.method_43473()
                        .method_10852(txt("LOCKED", 0xC9A9A9).method_27661().method_27694(x -> x.method_10982(true)))
                        .method_10852(txt("  slay one to unlock", 0xD8D3E6))
                    : class_2561.method_43473()
                        .method_10852(txt(isOn ? "ON" : "OFF", isOn ? 0xCFEDE8 : 0xA9A5BE).method_27661()
                            .method_27694(x -> x.method_10982(true)))
                        .method_10852(txt(isOn ? "  in your domain" : "  click to turn ON", 0xD8D3E6)),
                cx, cy - 0.70, -0.06, 0.16f).lineWidth(260);
        // the hint names what a click will do
        String hint = lk ? "Slay one to unlock"
                : full ? cap + " / " + cap + " ON  \u00b7  turn one OFF first"
                : isOn ? "Click: turn OFF  (" + on + " / " + cap + " ON)"
                : "Click: turn ON  (" + (on + 1) + " / " + cap + " ON)";
        // Locked or full hints use the alternate colour. In the OFF case the hint shows the count
        // after the click, so with 2 of 5 ON it reads (3 / 5 ON).
        m.text("c-hint", txt(hint, lk || full ? 0xE2B1A8 : 0xBDB8D0), cx, cy - 0.97, -0.04, 0.14f).lineWidth(300);
        // The toggle click area covers the state chip.
        control(s, m, "toggle", "toggle", cx, cy - 0.70, -0.10, 0.84f, 0.26f);
    }

    // the page rail: PREV and NEXT chevrons around the page number
    private static void pager(Sess s, WorldMenu m, int rim, int pages) {
        double px = -0.38, py = -1.62;
        int rimA = 0xFF000000 | rim;
        // Highlights only when the hovered key is exactly "prev" or "next".
        boolean hp = s.hover.equals("prev"), hn = s.hover.equals("next");
        m.item("p-prev", geo("cth4_chev", hp ? "hover" : "idle", rimA, 1f), px - 0.62, py, 0.00, 1f).itemMode("gui");
        // The same chevron model, spun 180 degrees, serves for NEXT.
        m.item("p-next", geo("cth4_chev", hn ? "hover" : "idle", rimA, 1f), px + 0.62, py, 0.00, 1f).itemMode("gui").spin(180f);
        m.text("p-text", txt("PAGE " + (s.page + 1) + " / " + pages, 0xE6E1F0), px, py, -0.04, 0.20f).lineWidth(200);
        m.text("p-prevt", txt("PREV", hp ? rim : 0x9CC4C6), px - 0.62, py - 0.22, -0.05, 0.14f).lineWidth(100);
        m.text("p-nextt", txt("NEXT", hn ? rim : 0x9CC4C6), px + 0.62, py - 0.22, -0.05, 0.14f).lineWidth(100);
        // The ids match the "prev" and "next" cases in click().
        control(s, m, "prev", "prev", px - 0.62, py, -0.10, 0.28f, 0.34f);
        control(s, m, "next", "next", px + 0.62, py, -0.10, 0.28f, 0.34f);
    }

    /** a button chip: medal, item icon and a label */
    private static void chip(Sess s, WorldMenu m, String key, String id, double x, double y, String label, String item, int rim) {
        // Compares the hovered key with the plain id, while the control below registers under "b-"
        // + key.
        boolean hov = s.hover.equals(id);
        m.item("b-" + key + "-g", geo("cth4_medal", hov ? "hover" : "idle", 0xFF000000 | rim, 1f), x, y, 0.00, 1f).itemMode("gui");
        m.item("b-" + key + "-i", icon(item), x, y, -0.05, 0.17f).itemMode("gui");
        m.text("b-" + key + "-n", txt(label, hov ? rim : 0xE6E1F0), x, y - 0.22, -0.06, 0.13f).lineWidth(150).background(SOFT_INK);
        // The click id stays unprefixed so that click() matches "back" and "close".
        control(s, m, "b-" + key, id, x, y, -0.10, 0.28f, 0.30f);
    }

}
