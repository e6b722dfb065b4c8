/*
 * Shows the sea bestiary as a world-space menu built from model items, text and buttons, with one
 * Sess per player kept in SESSIONS under the player's UUID. open creates the session, wires the
 * menu's click, hover and close callbacks and calls build; click, hover and requested change the
 * session's page, selection, hover key or message and then rebuild. build lays out the whole page
 * in one WorldMenu.page pass, and each control also gets a "-reach" button clone recorded as a
 * Reach in the session. The tick handler registered by init drops closed sessions, closes menus
 * when the player leaves or strays, and re-poses those clones through follow. init must have run
 * for that cleanup and reach tracking to happen.
 */
package dev.prince.grimwake.cthulhu.bestiary;

import dev.prince.grimwake.cthulhu.CthulhuMenu;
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
 * The sea bestiary page: a world-space menu showing a tank of sea creatures, a
 * depth gauge, a counter of creatures turned ON in the player's domain, a detail
 * card for the selected creature and a pager.
 */
final class BestiaryPage {
    private BestiaryPage() {
    }

    /** Panel geometry in menu-local coordinates. */
    static final double OX = 0.12;
    /** Tank rectangle (menu-local). */
    static final double WX = -0.55;
    /**
     * Tank top-left corner and size; slotX and slotY scale both tank-normalised axes by WW alone,
     * so WH is not used for placement.
     */
    static final double WY = 0.12;
    /**
     * Worked value: TX below is -0.55 + 0.12 = -0.43.
     */
    static final double WW = 1.5;
    static final double WH = 2.55;
    /** Horizontal centre of the tank. */
    static final double TX = WX + OX;

    /**
     * Creature placement on an 8-slot curve across the tank (tank-normalised x,y).
     */
    static final double[][] SLOT = {
            {-0.12, 0.74}, {0.20, 0.52}, {-0.20, 0.28}, {0.20, 0.06},
            {-0.18, -0.16}, {0.18, -0.38}, {-0.16, -0.60}, {0.14, -0.80}};
    /** Creature scale per size class. */
    static final float[] SIZE_SCALE = {0.62f, 0.80f, 1.00f};

    /** Distance (blocks) from the eye at which the reach hitboxes are parked. */
    static final double REACH = 2.55;
    /** ARGB palette. */
    static final int INK = 0x78070B14;
    /**
     * Background of text labels, alpha 0xA0 over a dark blue-black.
     */
    static final int SOFT_INK = 0xA0050B14;
    /**
     * Label and depth pairs for the gauge; gauge stacks them downward 0.5 apart starting at y
     * 1.18.
     */
    static final String[][] DEPTHS = {
            {"SUNLIT", "0 m"}, {"TWILIGHT", "200"}, {"MIDNIGHT", "1000"},
            {"ABYSS", "4000"}, {"HADAL", "6000"}};
    /**
     * One session per player UUID; read and changed by the tick handler, the menu callbacks and
     * closeAll.
     */
    static final Map<UUID, Sess> SESSIONS = new HashMap<>();
    /** Number of full builds so far. */
    private static long builds;
    /**
     * rgb24 colours that pal mixes the rim and body toward to get the deep and ink tones.
     */
    static final int ABYSS = 0x050B14;
    static final int TEAL_BLACK = 0x03181D;
    /**
     * ARGB tint of the bubble layer (alpha 0x40).
     */
    static final int BUBBLES = 0x409CC4CC;

    /**
     * Exposes the build counter so a test can check how many full rebuilds ran.
     */
    static long buildsForTests() {
        return builds;
    }

    /**
     * Per-opening state.
     */
    static final class Sess {
        /**
         * The viewing player; also the source of the eye position, world and server for every
         * lookup.
         */
        final class_3222 p;
        final WorldMenu menu;
        /**
         * Control key to its Reach, refilled by control during each build; insertion order only
         * fixes the order follow visits them.
         */
        final Map<String, Reach> reach = new LinkedHashMap<>();
        /**
         * Eye position the reach clones were last posed at; null until the first build, which
         * follow treats as moved.
         */
        class_243 reachEye;
        /**
         * Zero-based page index, clamped into range by pageList each time it is read through it.
         */
        int page;
        /**
         * Selected species id; null when no species exist, otherwise build falls back to the first
         * one on the page.
         */
        class_2960 sel;
        /**
         * Last hover key; an empty string means nothing is hovered, and the pager and chips
         * compare against it for their glow.
         */
        String hover = "";
        /**
         * Result text of the last toggle or page turn; empty shows the usage hint instead.
         */
        String message = "";
        final long opened;

        Sess(class_3222 p, WorldMenu menu) {
            this.p = p;
            this.menu = menu;
            this.opened = p.method_37908().method_8510();
        }
    }

    /**
     * Must be called once for the tick cleanup and reach following below to run at all.
     */
    static void init() {
        // Each tick: drop closed sessions, close menus of players who left or walked
        // away, and every other tick let the reach hitboxes follow the eye.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Cheap exit so idle ticks do no work.
            if (SESSIONS.isEmpty()) return;
            // Iterates a copy because finish and closing the menu remove entries from SESSIONS
            // inside the loop.
            for (Sess s : List.copyOf(SESSIONS.values())) {
                // A menu closed some other way leaves a stale session; it is dropped here without
                // touching the player.
                if (!s.menu.isOpen()) {
                    finish(s);
                    continue;
                }
                // Closing here goes through the menu, whose onClose callback from open then calls
                // finish; following only runs on even ticks to halve the work.
                if (s.p.method_31481() || !s.p.method_5805() || !withinBounds(s.p, s.menu)) WorldMenus.closeNow(s.p);
                else if (server.method_3780() % 2 == 0) follow(s);
            }
        });
    }

    /**
     * Whether {@code p} has an open bestiary page.
     */
    static boolean has(class_3222 p) {
        // An entry alone is not enough: a session whose menu already closed counts as not open.
        Sess s = SESSIONS.get(p.method_5667());
        return s != null && s.menu.isOpen();
    }

    static void closeAll() {
        // Closes every menu first, then clears the map so nothing is left even if a close callback
        // did not remove its entry.
        for (Sess s : List.copyOf(SESSIONS.values())) WorldMenus.closeNow(s.p);
        SESSIONS.clear();
    }

    private static void finish(Sess s) {
        // Two-argument remove only drops the entry if it is still this session, so a newer session
        // opened for the same player survives a late close of the old one.
        SESSIONS.remove(s.p.method_5667(), s);
    }

    static boolean withinBounds(class_3222 p, WorldMenu m) {
        // Offset from the menu anchor to the player's eye.
        class_243 d = p.method_33571().method_1020(m.anchor());
        // Keeps the player inside a cylinder: squared spread of the first and third components at
        // most 16 (radius 4) and the middle component within 8, the middle being the axis open
        // keeps at zero for its forward vector.
        return d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350 <= 4.0 * 4.0 && Math.abs(d.field_1351) <= 8;
    }

    // ---- open --------------------------------------------------------------------

    /**
     * Rebuilds the page if {@code p} has it open; no-op otherwise.
     */
    static void refresh(class_3222 p) {
        Sess s = SESSIONS.get(p.method_5667());
        // Rebuilds only live pages; a stale entry is ignored rather than rebuilt.
        if (s != null && s.menu.isOpen()) build(s);
    }

    static int open(class_3222 p) {
        // Placed ahead of the player at eye height; the yaw ignores pitch so the
        // panel always stands level.
        double yaw = Math.toRadians(p.method_36454());
        // Unit vector from yaw alone with zero middle component; at yaw 0 it is (0, 0, 1), at yaw
        // 90 degrees (-1, 0, 0).
        class_243 forward = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
        // The anchor is the player's position raised by the eye height for the standing pose, then
        // pushed 3.4 blocks along forward.
        WorldMenu menu = WorldMenus.openAt(p,
                p.method_19538().method_1031(0, p.method_18381(class_4050.field_18076), 0)
                        .method_1019(forward.method_1021(3.4)),
                p.method_36454(), 9.0);
        // A failed open returns 0 and leaves no session behind; success returns 1.
        if (menu == null) return 0;
        CthulhuBestiary.markSeenNear(p);

        Sess s = new Sess(p, menu);
        // Replaces any previous session for this player in the map.
        SESSIONS.put(p.method_5667(), s);
        List<BestiaryDex.Species> all = BestiaryDex.list(p.method_5682());
        // Starts on page 0 with the first species of that page selected, or no selection when the
        // dex is empty.
        s.sel = all.isEmpty() ? null : pageList(s, all).get(0).id();

        // hover maps a null key to the empty string so later equals and startsWith calls never see
        // null.
        menu.onClick(c -> click(s, c.button()))
                .onHover((owner, key) -> hover(s, key == null ? "" : key))
                .onClose(() -> finish(s))
                .clickSound(class_3417.field_26980, 0.6f)
                .hoverGrow(1.0f);
        // Sends the current state with result code 0 before the first build.
        BestiaryNet.send(p, CthulhuBestiary.state(p, 0));
        build(s);
        p.method_17356(class_3417.field_14756, class_3419.field_15248, 0.5f, 0.8f);
        return 1;
    }

    // ---- requests ----------------------------------------------------------------

    /**
     * A toggle request from the client: applied only while this player's page is
     * open, otherwise answered with a plain state.
     */
    static void requested(class_3222 p, class_2960 id, int want) {
        Sess s = SESSIONS.get(p.method_5667());
        // Without an open page the toggle is not applied; the client just gets the state back with
        // code 5.
        if (s == null || !s.menu.isOpen()) {
            BestiaryNet.send(p, CthulhuBestiary.state(p, 5));
            return;
        }
        // toggle returns a result code; answer turns it into the message line, and the same code
        // travels with the state sent to the client.
        int r = CthulhuBestiary.toggle(p, id, want);
        s.message = answer(r, id);
        BestiaryNet.send(p, CthulhuBestiary.state(p, r));
        // Turned on or off: select the requested creature.
        if (r == 1 || r == 2) s.sel = id;
        build(s);
    }

    // ---- interaction -------------------------------------------------------

    /*
     * Hovering a creature slot also selects that creature.
     */
    private static void hover(Sess s, String key) {
        // Repeated events for the same key return early, so hovering does not rebuild on every
        // event.
        if (key.equals(s.hover)) return;
        s.hover = key;
        // Only creature cells change the selection; hovering controls just updates the hover key
        // for the glow effects.
        if (key.startsWith("cr-")) {
            BestiaryDex.Species sp = at(s, index(key));
            // The tick sound plays only when the selection really changes.
            if (sp != null && !sp.id().equals(s.sel)) {
                s.sel = sp.id();
                s.p.method_17356(class_3417.field_15065, class_3419.field_15248, 0.18f, 1.3f);
            }
        }
        // Rebuilds even for non-creature keys so chips and pager chevrons can show their hover
        // state.
        build(s);
    }

    private static void click(Sess s, String id) {
        class_3222 p = s.p;
        if (id.startsWith("cr-")) {
            // Clicking a creature selects it and turns it ON/OFF; an empty slot does nothing.
            BestiaryDex.Species sp = at(s, index(id));
            if (sp == null) return;
            s.sel = sp.id();
            // A creature click toggles with want 0, the same path as the card's toggle control.
            toggleSel(s);
        } else switch (id) {
            case "toggle" -> toggleSel(s);
            case "prev" -> turn(s, -1);
            case "next" -> turn(s, 1);
            case "back" -> {
                // Closes at once, then hands the player back through BestiaryLink.back.
                WorldMenus.closeNow(p);
                BestiaryLink.back(p);
                return;
            }
            case "close" -> {
                // Uses WorldMenus.close rather than closeNow; the session is removed later by the
                // onClose callback or the tick pass, so no rebuild follows.
                WorldMenus.close(p);
                return;
            }
            default -> {
                // Unknown button ids do nothing and skip the rebuild.
                return;
            }
        }
        build(s);
    }

    private static void turn(Sess s, int dir) {
        // Page count comes from the species total via BestiaryDex.pages.
        int pages = BestiaryDex.pages(BestiaryDex.list(s.p.method_5682()).size());
        final String note;
        // With fewer than two pages the turn still runs but the message explains why the page did
        // not change.
        if (pages < 2) note = "Only one page of sea creatures so far";
        else note = "";
        s.message = note;
        // floorMod wraps both ways: with 3 pages, page 0 turned by -1 becomes 2 and page 2 turned
        // by +1 becomes 0.
        s.page = Math.floorMod(s.page + dir, pages);
        List<BestiaryDex.Species> list = pageList(s, BestiaryDex.list(s.p.method_5682()));
        // A page turn always moves the selection to the first species of the new page.
        s.sel = list.isEmpty() ? null : list.get(0).id();
        s.p.method_17356(class_3417.field_17481, class_3419.field_15248, 0.4f, 1.2f);
    }

    private static void toggleSel(Sess s) {
        class_3222 p = s.p;
        // Nothing is selected only when the page has no species.
        if (s.sel == null) return;
        // want 0 is passed here, as opposed to requested, which forwards the client's value.
        int r = CthulhuBestiary.toggle(p, s.sel, 0);
        s.message = answer(r, s.sel);
        BestiaryNet.send(p, CthulhuBestiary.state(p, r));
        BestiaryDex.Species sp = BestiaryDex.get(p.method_5682(), s.sel);
        // Result 1 gets a sound and a particle burst at the creature, 2 a lower sound, 3 and 6 a
        // refusal sound, and any other code stays silent.
        if (r == 1) {
            p.method_17356(class_3417.field_28292, class_3419.field_15248, 0.5f, 1.2f);
            burst(s, sp);
        } else if (r == 2)
            p.method_17356(class_3417.field_43154, class_3419.field_15248, 0.4f, 0.6f);
        else if (r == 3 || r == 6)
            p.method_17356(class_3417.field_26941, class_3419.field_15248, 0.6f, 0.5f);
    }

    /**
     * The plain-language reply for a toggle result.
     */
    private static String answer(int r, class_2960 id) {
        // Codes 1 and 2 are the ON and OFF outcomes, 3 means the cap is reached and 6 that the
        // creature is locked; any other code reads as an unknown creature.
        return switch (r) {
            case 1 -> "It will swim in your domain";
            case 2 -> "It will not swim in your domain";
            // The cap value is shown twice, e.g. with a cap of 5 the text reads "5 / 5 ON: turn
            // one OFF first".
            case 3 -> CthulhuBestiary.cap + " / " + CthulhuBestiary.cap + " ON: turn one OFF first";
            case 6 -> "Locked: slay one to unlock it";
            default -> "Unknown creature";
        };
    }

    private static void burst(Sess s, BestiaryDex.Species sp) {
        // A species missing from the dex, or one not on the current page, gives no burst.
        if (sp == null) return;
        List<BestiaryDex.Species> list = pageList(s, BestiaryDex.list(s.p.method_5682()));
        int i = list.indexOf(sp);
        if (i < 0) return;
        // The burst sits at the creature's slot, at menu depth 0.3 rather than the model's 0.30
        // layer offset from the tank front.
        class_243 at = s.menu.world(slotX(i, list.size()), slotY(i, list.size()), 0.3);
        // Six particles with a small spread around that world point.
        s.p.method_51469().method_14199(class_2398.field_11241, at.field_1352, at.field_1351, at.field_1350, 6,
                0.12, 0.10, 0.12, 0.01);
    }

    // ---- data helpers ------------------------------------------------------------

    /**
     * The current page's species (8 per page), sorted by depth then id. Clamps
     * {@code s.page} into range.
     */
    static List<BestiaryDex.Species> pageList(Sess s, List<BestiaryDex.Species> all) {
        // Clamps before slicing; with no pages the index becomes max(0, min(-1, page)) = 0 and the
        // slice is empty.
        int pages = BestiaryDex.pages(all.size());
        s.page = Math.max(0, Math.min(pages - 1, s.page));
        // Slices eight at a time in the dex's own order: with 19 species, page 2 takes indices 16
        // to 18, three entries.
        var sub = new ArrayList<>(all.subList(Math.min(all.size(), s.page * 8),
                Math.min(all.size(), (s.page + 1) * 8)));
        // Sorting happens after slicing, so depth then id order holds within a page only, not
        // across pages.
        sub.sort(Comparator.comparingDouble(BestiaryDex.Species::depth)
                .thenComparing(x -> x.id().toString()));
        return sub;
    }

    private static BestiaryDex.Species at(Sess s, int i) {
        // Re-reads the dex and re-slices each call, so the index is resolved against the page as
        // it is now.
        List<BestiaryDex.Species> l = pageList(s, BestiaryDex.list(s.p.method_5682()));
        // Out-of-range or negative indices, including -1 from a bad key, give null.
        return i >= 0 && i < l.size() ? l.get(i) : null;
    }

    private static int index(String key) {
        try {
            // Skips the three-character "cr-" prefix, so "cr-5" gives 5.
            return Integer.parseInt(key.substring(3));
        } catch (RuntimeException e) {
            // A non-numeric suffix or a key shorter than three characters throws and is mapped to
            // -1, which at then treats as no creature.
            return -1;
        }
    }

    /**
     * Spreads {@code n} creatures evenly over the slot curve; a single creature
     * sits in the middle slot.
     */
    static int slot(int i, int n) {
        // Spreads indices 0..n-1 over slots 0..7 with rounding: for n = 4 the slots are 0, 2, 5
        // and 7 (7/3 rounds to 2, 14/3 to 5).
        return n <= 1 ? 3 : Math.round(i * (float) (SLOT.length - 1) / (n - 1));
    }

    /**
     * Menu-local position of a creature's slot.
     */
    static double slotX(int i, int n) {
        // Slot 0 gives -0.43 + (-0.12 × 1.5) = -0.61.
        return TX + SLOT[slot(i, n)][0] * WW;
    }

    static double slotY(int i, int n) {
        // Slot 0 gives 0.12 + 0.74 × 1.5 = 1.23; the vertical offset is scaled by WW as well.
        return WY + SLOT[slot(i, n)][1] * WW;
    }

    // ---- ink & tint — all derived from the player's own palette ------------------

    /**
     * rgb24 → rgb24 by {@code t} (0..1).
     */
    static int mix(int from, int to, float t) {
        // Each channel is interpolated separately and rounded; mixing 0x000000 to 0xFFFFFF at 0.5
        // gives 127.5, rounded to 128, so 0x808080.
        int r = Math.round(((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
        int g = Math.round(((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
        int b = Math.round((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
        // The result has no alpha byte; callers OR their own alpha in.
        return r << 16 | g << 8 | b;
    }

    /**
     * A creature's tint as a soft ghost of the body colour: faint for lit 0,
     * medium for 1, brightest otherwise.
     */
    static int ghost(int lit, int body) {
        // The halfway blend of the body with a fixed grey-teal is the base for states 1 and 2.
        int soft = mix(body & 0xFFFFFF, 0x7FB1B4, 0.5f);
        return switch (lit) {
            // State 0 stays mostly the fixed grey-blue with only 15% body colour, at alpha 0x3C.
            case 0 -> 0x3C000000 | mix(0x7E8AA3, body & 0xFFFFFF, 0.15f);
            case 1 -> 0x8A000000 | soft;
            default -> 0xB4000000 | mix(soft, 0xE8F2F2, 0.35f);
        };
    }

    /**
     * Like {@link #ghost(int, int)}, but the brightest state leans toward {@code hiText}.
     */
    static int ghost(int lit, int body, int hiText) {
        // Same layout as the two-argument form, but with a darker mixing partner and lower alpha
        // for state 1.
        int soft = mix(body & 0xFFFFFF, 0x5E9EA2, 0.5f);
        return switch (lit) {
            case 0 -> 0x3C000000 | mix(0x7E8AA3, body & 0xFFFFFF, 0.15f);
            case 1 -> 0x7A000000 | soft;
            // State 2 is 30% of the way from hiText toward the soft body tone.
            default -> 0xB0000000 | mix(hiText & 0xFFFFFF, soft, 0.3f);
        };
    }

    /**
     * Tint of a locked creature, brighter when selected.
     */
    static int lockTint(boolean read) {
        // Fixed ARGB values independent of the palette; selected locked creatures get a higher
        // alpha and lighter grey.
        return read ? 0x66566080 : 0x44414A66;
    }

    /**
     * rgb24 colours derived per player by pal; base and glow add an alpha byte to deep and hi,
     * e.g. base(0x90) gives 0x90 in the top byte over deep.
     */
    record Pal(int rim, int body, int soft, int deep, int ink, int hi, int hiText) {
        int base(int a) {
            return a << 24 | deep;
        }

        int glow(int a) {
            return a << 24 | hi;
        }
    }

    static Pal pal(class_3222 p) {
        // The rim and body are both passed through BestiaryLink.soft before use; the alpha byte is
        // dropped.
        int rim = BestiaryLink.soft(BestiaryLink.rim(p)) & 0xFFFFFF;
        int body = BestiaryLink.soft(BestiaryLink.body(p)) & 0xFFFFFF;
        int soft = CthulhuMenu.softTint(p) & 0xFFFFFF;
        // The highlight is the complement of the rim colour.
        int hi = complement(BestiaryLink.rim(p) & 0xFFFFFF);
        // Deep is the rim taken 42% toward ABYSS, ink the body 60% toward TEAL_BLACK, and hiText
        // the highlight 45% toward white.
        return new Pal(rim, body, soft, mix(rim, ABYSS, 0.42f), mix(body, TEAL_BLACK, 0.60f),
                hi, mix(hi, 0xFFFFFF, 0.45f));
    }

    /**
     * The hue opposite {@code rgb} in HSV, with saturation clamped to 0.45..0.62
     * and value fixed at 0.96, so even a grey input yields a usable accent.
     */
    static int complement(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b)), d = mx - mn;
        // Hue in sextants 0..6; a near-zero spread (grey) is given hue 0 so the formula never
        // divides by zero.
        float h = d < 1e-4f ? 0 : mx == r ? ((g - b) / d + 6) % 6 : mx == g ? (b - r) / d + 2 : (r - g) / d + 4;
        float s = mx <= 0 ? 0 : d / mx;
        // Adding 3 sextants rotates the hue by 180 degrees.
        h = (h + 3) % 6;
        s = Math.max(0.45f, Math.min(0.62f, s));
        // Standard HSV to RGB with chroma c, the intermediate x and offset m. Pure red 0xFF0000: h
        // 0 becomes 3, s clamps to 0.62, c = x = 0.5952 and m = 0.3648, giving 0x5DF5F5.
        float v = 0.96f, c = v * s, x = c * (1 - Math.abs(h % 2 - 1)), m = v - c;
        float rr = 0, gg = 0, bb = 0;
        // The integer part of the hue picks the sextant; the default case covers sextant 5.
        switch ((int) h) {
            case 0 -> {
                rr = c;
                gg = x;
            }
            case 1 -> {
                rr = x;
                gg = c;
            }
            case 2 -> {
                gg = c;
                bb = x;
            }
            case 3 -> {
                gg = x;
                bb = c;
            }
            case 4 -> {
                rr = x;
                bb = c;
            }
            default -> {
                rr = c;
                bb = x;
            }
        }
        return Math.round((rr + m) * 255f) << 16 | Math.round((gg + m) * 255f) << 8 | Math.round((bb + m) * 255f);
    }

    // ---- fx item builders --------------------------------------------------------

    private static class_2561 txt(String s, int rgb) {
        // Literal text with a fixed colour applied through the style.
        return class_2561.method_43470(s).method_27694(st -> st.method_36139(rgb));
    }

    private static class_2561 txt(class_2561 t, int rgb) {
        // Copies the given text before styling it, so the caller's instance is not restyled.
        return t.method_27661().method_27694(st -> st.method_36139(rgb));
    }

    private static class_1799 geo(String model, String anim, int tint, float scale) {
        // When GeoKit.MODEL_ITEM is null a fixed plain item stands in for the model.
        if (GeoKit.MODEL_ITEM == null) return new class_1799(class_1802.field_8077);
        class_1799 st = GeoKit.modelStack(
                new class_2960("grimwake_reborn", "fx/" + model), anim, scale);
        // The stack's tag carries the vertical offset 0.5 and the ARGB tint.
        class_2487 n = st.method_7948();
        n.method_10548("GeoY", 0.5f);
        n.method_10569("GeoTint", tint);
        return st;
    }

    /**
     * Render-only creature stack. {@code lit} 0/1/2 selects the brightness state.
     */
    static class_1799 creature(class_2960 id, int lit, int face, int tint, boolean icon) {
        // Type, state, facing, seed, tint and the icon flag all go into the stack's tag for
        // rendering.
        class_1799 st = new class_1799(CthulhuBestiary.CREATURE);
        class_2487 n = st.method_7948();
        n.method_10582("Type", id.toString());
        n.method_10567("Lit", (byte) lit);
        n.method_10567("Face", (byte) face);
        // The seed is the id's hash masked to 16 bits, so it is always 0..65535 and stable for the
        // same id.
        n.method_10569("Seed", id.toString().hashCode() & 0xFFFF);
        n.method_10569("Tint", tint);
        // The flag is only written when set; the card icon passes true, tank creatures false.
        if (icon) n.method_10556("Icon", true);
        return st;
    }

    private static class_1799 icon(String id) {
        class_1792 item = class_7923.field_41178.method_10223(new class_2960(id));
        // An id that resolves to field_8162 is replaced by the same fallback item geo uses.
        return new class_1799(item == class_1802.field_8162 ? class_1802.field_8077 : item);
    }

    /**
     * Adds a control's button plus a {@code -reach} clone of it that is pulled to
     * at most {@link #REACH} from the eye and re-posed as the player moves.
     */
    private static void control(Sess s, WorldMenu m, String key, String id, double x, double y, double z, float w, float h) {
        // The full-size button sits at the control's place on the panel.
        m.button(key, id, x, y, z, w, h);
        Reach r = new Reach(key, id, x, y, z, w, h);
        // Recorded so follow can re-pose the clone on later ticks; build clears this map before
        // laying controls out again.
        s.reach.put(key, r);
        double[] at = near(s, r);
        // The clone carries the same id, so clicking either button sends the same action.
        m.button(key + "-reach", id, at[0], at[1], at[2], (float) (w * at[3]), (float) (h * at[3]));
    }

    /**
     * Menu-local position of a control moved toward the eye to at most
     * {@link #REACH}, plus the scale factor applied.
     */
    private static double[] near(Sess s, Reach r) {
        WorldMenu m = s.menu;
        class_243 eye = s.p.method_33571();
        // Vector from the eye to the control's world position.
        class_243 to = m.world(r.x(), r.y(), r.z()).method_1020(eye);
        // The menu's forward axis in world space, taken as the difference of two mapped points.
        class_243 fwd = m.world(0, 0, 1).method_1020(m.world(0, 0, 0));
        // Scale factor capped at 1, with the distance floored at 0.001 against division by zero: a
        // control 3.4 blocks away gets k = 2.55 / 3.4 = 0.75, one already within 2.55 gets 1.
        double k = Math.min(1.0, REACH / Math.max(0.001, to.method_1033()));
        // The pulled-in point, made relative to the menu anchor.
        class_243 at = eye.method_1019(to.method_1021(k)).method_1020(m.anchor());
        // Projects onto the menu's right and forward axes, but keeps the raw middle component for
        // menu-local y; the fourth value scales the button size.
        return new double[]{at.method_1026(m.right()), at.field_1351, at.method_1026(fwd), k};
    }

    /**
     * Re-poses every reach clone, but only when the eye has actually moved.
     */
    private static void follow(Sess s) {
        class_243 eye = s.p.method_33571();
        // A squared move under 0.0025, i.e. less than 0.05 blocks, counts as standing still.
        if (s.reachEye != null && eye.method_1025(s.reachEye) < 0.0025) return;
        s.reachEye = eye;
        for (Reach r : s.reach.values()) {
            Button b = s.menu.findButton(r.key() + "-reach");
            // Controls whose clone is not on the current page are skipped.
            if (b == null) continue;
            double[] at = near(s, r);
            // Resizes the existing clone in place rather than rebuilding the page.
            b.area(at[0], at[1], at[2], (float) (r.w() * at[3]), (float) (r.h() * at[3]));
        }
    }

    /**
     * One control's target, kept so the tick pass can re-pose its reach clone.
     */
    record Reach(String key, String id, double x, double y, double z, float w, float h) {
    }

    // ---- build -------------------------------------------------------------------

    /**
     * Rebuilds the whole page: tank and creatures, names, gauge, counter, card,
     * pager, chips and the message line.
     */
    static void build(Sess s) {
        // Calls after the menu has closed change nothing and do not count as builds.
        if (!s.menu.isOpen()) return;
        class_3222 p = s.p;
        List<BestiaryDex.Species> all = BestiaryDex.list(p.method_5682());
        // Counted before layout, once per build that reaches here.
        builds++;
        List<BestiaryDex.Species> list = pageList(s, all);
        int n = list.size(), pages = BestiaryDex.pages(all.size());

        int cap = CthulhuBestiary.cap;
        Set<class_2960> enabled = CthulhuBestiary.enabled(p);
        int on = enabled.size();
        BestiaryDex.Species sel = null;
        // Keeps the stored selection only if it is on the current page.
        for (BestiaryDex.Species sp : list) if (sp.id().equals(s.sel)) sel = sp;
        // A selection off the page, or a null one, falls back to the first species on it.
        if (sel == null && n > 0) {
            sel = list.get(0);
            s.sel = sel.id();
        }
        int selIndex = sel == null ? -1 : list.indexOf(sel);

        Pal c = pal(p);
        int bodyArgb = 0xFF000000 | c.body();
        // Copies for the page lambda, which needs effectively final variables.
        BestiaryDex.Species selF = sel;
        int selI = selIndex;
        s.menu.page(m -> {
            // Cleared inside the layout pass because every control call below adds its entry
            // again.
            s.reach.clear();
            // The layers go from back to front by depth: back 0.62, ink 0.56, glow 0.44, bubbles
            // 0.38, creatures 0.30, front 0.
            m.item("t-back", geo("cth4_tank_back", "idle", 0x000, 1), TX, WY, 0.62, 1).itemMode("gui");
            m.item("t-ink", geo("cth4_ink", "idle", 0x30000000 | c.ink(), 1), TX, WY, 0.56, 1).itemMode("gui");
            // Glow behind the selected creature.
            m.item("t-glow", geo("cth4_glow", "idle", c.glow(0x24), 1), selI < 0 ? TX : slotX(selI, n),
                    selI < 0 ? WY : slotY(selI, n), 0.44, 1.25f).itemMode("gui").hidden(selI < 0).smooth(4);
            m.item("t-bub", geo("cth4_bubbles", "idle", BUBBLES, 1), TX, WY, 0.38, 1).itemMode("gui");
            // The creature cells; unused ones stay hidden.
            for (int i = 0; i < 8; i++) {
                boolean used = i < n;
                BestiaryDex.Species sp = used ? list.get(i) : null;
                if (!used) m.item("cr-" + i, creature(new class_2960("minecraft", "cod"), 0, 1, 0x000, false),
                        TX, WY, 0.30, 0.5f).itemMode("gui").hidden(true);
                else {
                    boolean lk = CthulhuBestiary.locked(p, sp.id());
                    // Locked creatures are always dim (0); otherwise the selected one is brightest
                    // (2), an ON one medium (1) and the rest dim.
                    int lit = lk ? 0 : i == selI ? 2 : enabled.contains(sp.id()) ? 1 : 0;
                    int tint = lk ? lockTint(i == selI) : ghost(lit, bodyArgb, c.hiText());
                    // Facing alternates between -1 and 1 by slot index; the size class picks the
                    // scale.
                    m.item("cr-" + i, creature(sp.id(), lit, i % 2 == 0 ? -1 : 1, tint, false),
                            slotX(i, n), slotY(i, n), 0.30, SIZE_SCALE[sp.size()]).itemMode("gui").hidden(false);
                }
            }
            m.item("t-front", geo("cth4_tank_front", "idle", c.base(0x98), 1), TX, WY, 0, 1).itemMode("gui");

            m.text("title", txt("SEA BESTIARY", 0xE6E1F0), -1.2599999999999998, 1.74, -0.04, 0.38f)
                    .lineWidth(420)
                    .background(SOFT_INK);
            m.text("sub", txt("THE INK-CURRENT TANK", c.soft()), -1.2599999999999998, 1.5, -0.04, 0.17f)
                    .lineWidth(340)
                    .background(SOFT_INK);
            // Names and hit controls exist only for used cells, so empty slots have no click area.
            for (int i = 0; i < 8; i++) {
                if (i >= n) {
                    m.text("cn-" + i, class_2561.method_43470(" "), TX, WY, -0.06, 0.20f).hidden(true);
                    continue;
                }
                BestiaryDex.Species sp = list.get(i);
                boolean read = i == selI, lit = enabled.contains(sp.id()), lk = CthulhuBestiary.locked(p, sp.id());
                // Locked names use greys, the selected name the palette's hiText, ON names a pale
                // teal and the rest a muted lilac.
                int tint = lk ? (read ? 0xA9A3B8 : 0x7E7D96) : read ? c.hiText() : lit ? 0xBFDCDA : 0x9C9AB2;
                // The label drops further for bigger creatures: size class 2 (scale 1.0) gives
                // 0.20 + 0.38 × 0.10 = 0.238 below the slot.
                m.text("cn-" + i, txt(sp.name(), tint), slotX(i, n), slotY(i, n) - 0.20 - (SIZE_SCALE[sp.size()] - 0.62f) * 0.10, -0.06, 0.20f)
                        .lineWidth(220)
                        .background(SOFT_INK)
                        .hidden(false);
                // The button sits at depth -0.10, in front of the model and the label.
                control(s, m, "cr-" + i, "cr-" + i, slotX(i, n), slotY(i, n), -0.10, 0.42f, 0.44f);
            }
            gauge(m, c, n, selI);
            counter(m, c, on, cap);
            card(s, m, selF, c, enabled, on, cap);
            pager(s, m, c, pages);
            chip(s, m, "back", "back", -2.08, -1.58, "BACK", "minecraft:book", c);
            chip(s, m, "close", "close", -1.7200000000000002, -1.58, "CLOSE", "minecraft:barrier", c);
            // The usage hint until a toggle or page turn leaves a message.
            String msg = s.message.isEmpty()
                    ? "Aim at a creature  ·  click turns it ON or OFF in your domain  ·  up to " + cap + " ON" : s.message;
            // The hint and a message use different greys so feedback stands apart from the
            // standing hint.
            m.text("msg", txt(msg, s.message.isEmpty() ? 0xA9A5BE : 0xD4CFE6), 0.12, -2.0, -0.04, 0.15f)
                    .lineWidth(760)
                    .background(SOFT_INK);
        });
        // Matches what the build just laid out, so follow skips ticks until the eye moves.
        s.reachEye = p.method_33571();  // the build just laid every reach at this eye
    }

    /**
     * Depth gauge: labelled depth bands and a pearl at the selected creature's height.
     */
    private static void gauge(WorldMenu m, Pal c, int n, int selI) {
        final double GX = -1.7599999999999998;
        // Band labels start at y 1.18 and step down 0.5, reaching -0.82 for the fifth band.
        final double GY0 = 1.18, STEP = 0.5;
        m.item("g-plate", geo("cth4_gauge", "idle", c.base(0x90), 1), GX, WY, 0.02, 1).itemMode("gui");
        for (int i = 0; i < DEPTHS.length; i++) {
            m.text("g-z" + i,
                    class_2561.method_43473()
                            .method_10852(txt(DEPTHS[i][0] + "\n", 0xC9D8DC))
                            .method_10852(txt(DEPTHS[i][1], 0xA8B3C4)),
                    GX, GY0 - i * STEP, -0.04, 0.15f)
                    .lineWidth(120);
        }
        // The pearl is hidden when nothing is selected and otherwise follows the selected
        // creature's slot height, easing over 4 steps.
        boolean show = selI >= 0;
        m.item("g-dot", geo("cth4_pearl", "on", c.glow(0xB8), 0.8f), GX + 0.19,
                show ? slotY(selI, n) : WY, -0.05, 1).itemMode("gui").hidden(!show).smooth(4);
    }

    /**
     * "In the domain" counter: the count and one pearl per slot (at most 8 shown),
     * lit for each creature turned ON.
     */
    private static void counter(WorldMenu m, Pal c, int on, int cap) {
        final double CX = 1.7799999999999998, DX = 0.17;
        // At most eight pearls are drawn even if the cap is larger; the text still shows the full
        // cap.
        int shown = Math.min(8, cap);
        m.item("k-plate", geo("cth4_counter", "idle", c.base(0x90), 1), CX, 1.58, 0.02, 1).itemMode("gui");
        m.text("k-text", txt("IN THE DOMAIN   " + on + " / " + cap, 0xDCE6E8), CX, 1.71, -0.04, 0.17f).lineWidth(260);
        // Pearls are centred on CX: with 5 shown the offsets are -2 to 2 times 0.17; the first on
        // pearls are lit.
        for (int i = 0; i < shown; i++)
            m.item("k-p" + i, geo("cth4_pearl", i < on ? "on" : "off", i < on ? c.glow(0xB8) : c.base(0x90), 1),
                    CX + (i - (shown - 1) / 2.0) * DX, 1.47, -0.03, 1).itemMode("gui");
    }

    /**
     * Detail card of the selected creature: icon, name, mod, size and seen chips,
     * its ON/OFF state, a hint and the toggle control.
     */
    private static void card(Sess s, WorldMenu m, BestiaryDex.Species sp, Pal c, Set<class_2960> enabled, int on, int cap) {
        final double cx = 1.54;
        final double cy = -0.1;
        final int rim = c.base(0x90), body = c.body();
        m.item("c-plate", geo("cth4_card", "idle", rim, 1), cx, cy, 0.02, 1).itemMode("gui");
        m.item("c-medal", geo("cth4_medal", "idle", c.base(0x98), 2.2f), cx, cy + 0.645, 0, 1).itemMode("gui");
        // With no selection the card shows an install hint, hides the icon and adds no toggle
        // control.
        if (sp == null) {
            m.item("c-icon", creature(new class_2960("minecraft", "cod"), 0, 1, 0x000, true),
                    cx, cy + 0.645, -0.05, 0.90f).itemMode("gui").hidden(true);
            m.text("c-name", txt("No sea creatures found", 0xD8D3E6), cx, cy + 0.05, -0.04, 0.20f).lineWidth(300);
            m.text("c-mod", txt("Install a mod with sea creatures", 0x9CC4C6), cx, cy - 0.20, -0.04, 0.15f).lineWidth(300);
            return;
        }
        boolean lk = CthulhuBestiary.locked(s.p, sp.id());
        // Full means the creature is off, not locked, and the count already reaches the cap, so
        // turning it on would be refused.
        boolean isOn = !lk && enabled.contains(sp.id()), full = !lk && !isOn && on >= cap;
        boolean seen = CthulhuBestiary.seen(s.p, sp.id());

        // The card icon always uses the brightest state unless the creature is locked.
        m.item("c-icon", creature(sp.id(), lk ? 0 : 2, 1, lk ? lockTint(true) : ghost(2, 0xFF000000 | body, c.hiText()), true),
                cx, cy + 0.645, -0.05, 0.95f).itemMode("gui").hidden(false);
        m.text("c-name", txt(sp.name(), 0xF0ECF8).method_27661().method_27694(st -> st.method_10982(true)),
                cx, cy + 0.07, -0.04, 0.34f).lineWidth(300);
        m.text("c-mod", txt(sp.mod(), 0x9CC4C6), cx, cy - 0.20, -0.04, 0.20f).lineWidth(300);
        m.item("c-size-g", geo("cth4_chip_s", "idle", rim, 1), cx - 0.31, cy - 0.43, -0.02, 1).itemMode("gui");
        m.text("c-size-t", txt("SIZE " + sp.sizeLetter(), 0xE6E1F0), cx - 0.31, cy - 0.43, -0.06, 0.15f).lineWidth(120);
        m.item("c-seen-g", geo("cth4_chip_s", seen ? "on" : "off", rim, 1), cx + 0.31, cy - 0.43, -0.02, 1).itemMode("gui");
        m.text("c-seen-t", txt(lk ? "LOCKED" : seen ? "SEEN" : "UNSEEN",
                lk ? 0xC9A9A9 : seen ? c.soft() : 0xACA8C2), cx + 0.31, cy - 0.43, -0.06, 0.15f).lineWidth(120);

        m.item("c-state-g", geo("cth4_chip_w", isOn ? "on" : "off", isOn ? c.glow(0xA0) : rim, 1),
                cx, cy - 0.70, -0.02, 1).itemMode("gui");
        m.text("c-state-t",
                lk ? class_2561.method_43473()
                        .method_10852(txt("LOCKED", 0xC9A9A9).method_27661().method_27694(st -> st.method_10982(true)))
                        .method_10852(txt("  slay one to unlock", 0xD8D3E6))
                        : class_2561.method_43473()
                        .method_10852(txt(isOn ? "ON" : "OFF", isOn ? c.hiText() : 0xA9A5BE)
                                .method_27661().method_27694(st -> st.method_10982(true)))
                        .method_10852(txt(isOn ? "  in your domain" : "  click to turn ON", 0xD8D3E6)),
                cx, cy - 0.70, -0.06, 0.16f).lineWidth(260);
        // The hint previews the count after the click: with 3 of 5 ON an OFF creature shows
        // "Click: turn ON  (4 / 5 ON)".
        String hint = lk ? "Slay one to unlock"
                : full ? cap + " / " + cap + " ON  ·  turn one OFF first"
                : isOn ? "Click: turn OFF  (" + on + " / " + cap + " ON)"
                : "Click: turn ON  (" + (on + 1) + " / " + cap + " ON)";
        // Locked and full hints use a warm warning colour.
        m.text("c-hint", txt(hint, !lk && !full ? 0xBDB8D0 : 0xE2B1A8), cx, cy - 0.97, -0.04, 0.14f).lineWidth(300);
        // The toggle button covers the state chip and sends the same action as clicking the
        // creature.
        control(s, m, "toggle", "toggle", cx, cy - 0.70, -0.10, 0.84f, 0.26f);
    }

    /**
     * Pager: previous/next chevrons with labels and the page number.
     */
    private static void pager(Sess s, WorldMenu m, Pal c, int pages) {
        final double cx = -0.38, cy = -1.62;
        // Hover glow uses the button ids prev and next compared against the session's hover key.
        boolean hp = s.hover.equals("prev"), hn = s.hover.equals("next");
        m.item("p-prev", geo("cth4_chev", hp ? "hover" : "idle", hp ? c.glow(0xC8) : c.base(0x90), 1),
                cx - 0.62, cy, 0, 1).itemMode("gui");
        m.item("p-next", geo("cth4_chev", hn ? "hover" : "idle", hn ? c.glow(0xC8) : c.base(0x90), 1),
                cx + 0.62, cy, 0, 1).itemMode("gui").spin(180.0f);
        // Shows the page one-based, e.g. "PAGE 1 / 3" for index 0.
        m.text("p-text", txt("PAGE " + (s.page + 1) + " / " + pages,
                0xE6E1F0), cx, cy, -0.04, 0.20f).lineWidth(200);
        m.text("p-prevt", txt("PREV", hp ? c.hiText() : 0x9CC4C6),
                cx - 0.62, cy - 0.22, -0.05, 0.14f).lineWidth(100);
        m.text("p-nextt", txt("NEXT", hn ? c.hiText() : 0x9CC4C6),
                cx + 0.62, cy - 0.22, -0.05, 0.14f).lineWidth(100);
        control(s, m, "prev", "prev", cx - 0.62, cy, -0.10, 0.28f, 0.34f);
        control(s, m, "next", "next", cx + 0.62, cy, -0.10, 0.28f, 0.34f);
    }

    /**
     * A round button with an item icon and a label underneath; glows when hovered.
     */
    private static void chip(Sess s, WorldMenu m, String key, String id, double x, double y, String label, String item, Pal c) {
        // The glow is decided by comparing the hover key with the button id, not with the chip's
        // key.
        boolean hov = s.hover.equals(id);
        m.item("b-" + key + "-g", geo("cth4_medal", hov ? "hover" : "idle", hov ? c.glow(0xC8) : c.base(0x90), 1),
                x, y, 0, 1).itemMode("gui");
        m.item("b-" + key + "-i", icon(item), x, y, -0.05, 0.17f).itemMode("gui");
        m.text("b-" + key + "-n", txt(label, hov ? c.hiText() : 0xE6E1F0), x, y - 0.22, -0.06, 0.13f)
                .lineWidth(150)
                .background(SOFT_INK);
        // The control key carries a "b-" prefix while the id sent on click is the bare name, e.g.
        // key b-back with id back.
        control(s, m, "b-" + key, id, x, y, -0.10, 0.28f, 0.30f);
    }
}
