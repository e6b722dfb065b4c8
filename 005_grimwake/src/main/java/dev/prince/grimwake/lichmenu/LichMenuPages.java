/*
 * Builds one grimoire page on the server and handles its clicks. build reads the player's scores,
 * the stored preferences and the worn armour, and writes them into the tag the client reads. It
 * then draws text, nodes, chips and hit areas onto the canvas, and records in the GrimoireState's
 * actions map the action string each hit id triggers. divination caches the site and road lists on
 * the state, so that java's pick and walk index the same lists the page was drawn from. java
 * splits an action on colons and switches on its first part, which matches the word that follows
 * "j:" in the recorded strings. Page counters that java moves freely are clamped back into range
 * on the next build.
 */
package dev.prince.grimwake.lichmenu;

import dev.prince.grimwake.LichRoads;
import dev.prince.grimwake.OriginAbilityStorage;

import java.util.List;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3222;

/**
 * The grimoire's pages: build() draws the page that is showing into the canvas and writes the
 * lich's state into the tag the client reads (LichMenuClient.parse); java() runs the "j:" actions
 * of the buttons a page recorded.
 */
final class LichMenuPages {

    private LichMenuPages() {}

    /**
     * The pages the Covenant's wheel leads to, in wheel order: those LichMenu.nav can turn to. The
     * others (looks, soulcraft, enchants, the feeding pages) open when the scripts point li.page at
     * them.
     */
    static final int[] WHEEL = {LichMenu.ARTS, LichMenu.ANCHOR, LichMenu.PILLAGE, LichMenu.CATALOGUE,
            LichMenu.RELIQUARY, LichMenu.DARKNESS, LichMenu.ARMOR, LichMenu.STEED, LichMenu.DIVINATION,
            LichMenu.OSSUARY};
    /** Divination entries per page, and ossuary cells per page. */
    static final int DIV_PER = 8, OSS_PER = LichMenuLayout.OSS_COLS * LichMenuLayout.OSS_ROWS;
    /** Head, chest, legs, feet: the order the client reads "armor" and "capItems" in. */
    static final class_1304[] ARMOR = {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172,
            class_1304.field_6166};

    static void build(class_3222 p, LichMenu.GrimoireState s, LichMenuCanvas c, class_2487 lm) {
        LichMenuStore.P pr = LichMenuStore.get(p.method_5682()).of(p.method_5667());
        // The li.theme score is sent as the mode, and LichMenuPalette.mode turns it into the index
        // mi that selects the per-mode entries of pr.theme and pr.looks.
        int li = LichMenu.score(p, "li.theme"), mi = LichMenuPalette.mode(li), theme = pr.theme[mi];
        boolean started = LichMenu.score(p, "li.started") == 1;
        int page = s.page;
        // Welcome and ossuary are the two slab pages; controls, emblem, cards, sigils and body are
        // shown only once the lich has started and the page is not a slab.
        boolean slab = page == LichMenu.WELCOME || page == LichMenu.OSSUARY;
        boolean open = started && !slab;

        lm.method_10569("mode", li);
        lm.method_10569("mi", mi);
        lm.method_10569("theme", theme);
        lm.method_10569("look", pr.look);
        lm.method_10569("lives", LichMenu.score(p, "li.life"));
        lm.method_10569("wins", LichMenu.score(p, "li.wins"));
        lm.method_10569("points", LichMenu.score(p, "li.points"));
        lm.method_10569("integ", LichMenu.score(p, "la.plates"));
        // Sent as 1 for welcome, 2 for ossuary and 0 for any other page, so the client knows which
        // slab to draw.
        lm.method_10569("slab", page == LichMenu.WELCOME ? 1 : page == LichMenu.OSSUARY ? 2 : 0);
        class_2487 lib = dev.prince.grimwake.CharacterStore.get(p.method_5682()).player(p.method_5667()).lichEnchants;
        // The count of entries in the character's "armor" enchant list; the client shows it
        // against enchMax.
        lm.method_10569("ench", lib.method_10554("armor", 8).size());
        // The armor card draws seven enchant diamonds.
        lm.method_10569("enchMax", 7);
        lm.method_10569("dk", LichMenuDk.selected(p));
        lm.method_10556("dkOn", LichMenuDk.loaded());
        lm.method_10556("armorOff", pr.armorOff);
        lm.method_10556("started", started);
        lm.method_10556("emblem", open);
        lm.method_10556("cards", open);
        lm.method_10556("sigils", open);
        lm.method_10556("body", open);
        lm.method_10556("fan", true);
        lm.method_10556("legend", !slab);
        // A slab page lies over the wheel, which dims behind it.
        lm.method_10548("fanDim", slab ? 0.35f : 1f);
        lm.method_10539("pal", LichMenuPalette.of(li, theme));

        // The worn armour, and the Living Armor shell pieces among it.
        class_2499 cap = new class_2499(), armor = new class_2499();
        // Both lists are filled in ARMOR order and always get four entries: cap takes every worn
        // piece, while armor puts an empty stack wherever the worn piece is not a Living Armor
        // shell, so the slots stay aligned.
        for (class_1304 slot : ARMOR) {
            class_1799 worn = p.method_6118(slot);
            cap.add(stack(worn));
            armor.add(stack(LichMenuDk.shell(worn) ? worn : class_1799.field_8037));
        }
        lm.method_10566("capItems", cap);
        lm.method_10566("armor", armor);
        class_1799 dark = class_1799.field_8037;
        // The loop condition stops once dark is no longer empty, so the first inventory stack
        // LichMenuDk.hers accepts is the one shown.
        for (int i = 0; i < p.method_31548().method_5439() && dark.method_7960(); i++) {
            if (LichMenuDk.hers(p.method_31548().method_5438(i), p)) dark = p.method_31548().method_5438(i);
        }
        lm.method_10566("dark", stack(dark));
        lm.method_10582("darkLine", dark.method_7960() ? "NOT CARRIED" : dark.method_7964().getString());
        lm.method_10582("armorLine", LichMenuDk.bound(p)
                ? "BOUND" + (LichMenuDk.loaded() ? " \u00b7 " + LichMenuPalette.DK_NAME[LichMenuDk.selected(p)] : "")
                : "UNBOUND");

        // PAGE_TITLE is indexed by page id; the points and wins line sits under it.
        c.text(LichMenu.PAGE_TITLE[page], 30, 40, 1.5f, 0, 1, false);
        c.text(LichMenu.score(p, "li.points") + " POINTS \u00b7 " + LichMenu.score(p, "li.wins") + " WINS",
                30, 72, 0.9f, 1, 1, false);
        // Hit areas for sigils, cards, switches, wells and moons exist only on open pages, so none
        // of them can be hit on a slab page or before the lich has started.
        if (open) controls(c);
        // slots stays an empty list on every page but the ossuary, which returns its filled cells.
        class_2499 slots = new class_2499();
        switch (page) {
            case LichMenu.WELCOME -> {
                c.text(LichMenuPalette.name(mi), 640, 330, 1.4f, 0, 0, false);
                c.text(LichMenuPalette.line(mi), 640, 360, 1f, 1, 0, false);
            }
            case LichMenu.COVENANT -> {
                for (int i = 0; i < WHEEL.length; i++) {
                    // Nodes alternate between columns 1 and 2 and step 18 apart from -81, so the
                    // ten wheel pages span -81 (i=0) to 81 (i=9), centred on zero; each one's
                    // action is "g:" plus its page id.
                    LichMenuCanvas.Node n = c.node("p" + WHEEL[i], 1 + i % 2, -81 + i * 18, LichMenuLayout.K_STAR,
                            LichMenuLayout.LIT, null, LichMenu.PAGE_TITLE[WHEEL[i]], "", "g:" + WHEEL[i]);
                    record(s, n);
                }
                c.autoBranches();
            }
            case LichMenu.DIVINATION -> divination(p, s, c);
            case LichMenu.OSSUARY -> slots = ossuary(p, s, c);
            case LichMenu.LOOKS -> {
                // WEAR is lit only when this mode already has a saved look; otherwise it is drawn
                // locked.
                record(s, c.node("wear", 1, -30, LichMenuLayout.K_STAR, pr.looks[mi] != null ? LichMenuLayout.LIT
                        : LichMenuLayout.LOCKED, null, "WEAR", "the saved look", "j:wear"));
                record(s, c.node("save", 1, 30, LichMenuLayout.K_STAR, LichMenuLayout.NEXT, null, "SAVE",
                        "this form's look", "j:save"));
                record(s, c.node("prev", 2, -50, LichMenuLayout.K_RANK, LichMenuLayout.NEXT, null, "PREVIOUS", "",
                        "c:17101"));
                record(s, c.node("lock", 2, 0, LichMenuLayout.K_RANK, LichMenuLayout.NEXT, null, "LOCK", "", "c:17102"));
                record(s, c.node("next", 2, 50, LichMenuLayout.K_RANK, LichMenuLayout.NEXT, null, "NEXT", "",
                        "c:17100"));
                c.autoBranches();
            }
            default -> { }
        }
        lm.method_10566("slots", slots);
        // Once started, each page except the Covenant itself gets a chip back to the Covenant.
        if (started && page != LichMenu.COVENANT) c.chip("home", "COVENANT", 590, 686, 690, 708, 0, 1f);
        c.placeLabels();
    }

    /** A node's action, under the id its hit carries. */
    private static void record(LichMenu.GrimoireState s, LichMenuCanvas.Node n) {
        // Actions are keyed "n:" plus the node id; a node with a null action gets no entry.
        if (n.action != null) s.actions.put("n:" + n.id, n.action);
    }

    /** The hit areas of the sigils, the cards, the emblem's switches and wells, and the hub's moon. */
    private static void controls(LichMenuCanvas c) {
        for (int i = 0; i < LichMenuLayout.SIGIL.length; i++) {
            // hitCircle returns the new hit's index in c.hits, which is used to tag that hit with
            // its sigil number; the radius is half the sigil's size.
            int h = c.hitCircle("s:" + i, LichMenuLayout.SIGIL_X[i], LichMenuLayout.SIGIL_Y[i], LichMenuLayout.SIGIL_S[i] / 2f);
            c.hits.get(h).sigil = i;
        }
        c.hitCard("card:dark", LichMenuLayout.DARK_CX, LichMenuLayout.DARK_CY, LichMenuLayout.DARK_W,
                LichMenuLayout.DARK_H, LichMenuLayout.DARK_TILT, 0f);
        c.hitCard("card:armor", LichMenuLayout.ARMOR_CX, LichMenuLayout.ARMOR_CY, LichMenuLayout.ARMOR_W,
                LichMenuLayout.ARMOR_H, LichMenuLayout.ARMOR_TILT, 0f);
        float hw = LichMenuLayout.SWITCH_W / 2f;
        c.hitRect("theme", LichMenuLayout.THEME_X - hw, LichMenuLayout.THEME_Y0, LichMenuLayout.THEME_X + hw,
                LichMenuLayout.THEME_Y1);
        c.hitRect("look", LichMenuLayout.THEME_X - hw, LichMenuLayout.LOOK_Y0, LichMenuLayout.THEME_X + hw,
                LichMenuLayout.LOOK_Y1);
        c.hitRect("modebar", LichMenuLayout.CAP_X0, LichMenuLayout.CAP_Y0, LichMenuLayout.CAP_X1, LichMenuLayout.CAP_Y1);
        c.hitCircle("modemoon", LichMenuLayout.pageX(LichMenuLayout.CIRCLE_X), LichMenuLayout.pageY(LichMenuLayout.CIRCLE_Y),
                LichMenuLayout.MOON_PAGE_R);
        // Three wells, hit ids "dk:0" to "dk:2", with their radius scaled by PAGE_K.
        for (int k = 0; k < 3; k++) {
            c.hitCircle("dk:" + k, LichMenuLayout.wellX(k), LichMenuLayout.wellY(k), LichMenuLayout.WELL_R * LichMenuLayout.PAGE_K);
        }
        c.hitCircle("moon", LichMenuLayout.MOON_X, LichMenuLayout.MOON_Y, LichMenuLayout.MOON_R);
    }

    /** Sites found by the reading, or the roads already walked, eight to a page. */
    private static void divination(class_3222 p, LichMenu.GrimoireState s, LichMenuCanvas c) {
        // Stored on the state rather than kept local, so a later pick or walk click resolves its
        // index against these same lists.
        s.sites = LichRoads.sites(p);
        s.roadList = LichRoads.roads(p);
        int size = s.roads ? s.roadList.size() : s.sites.size();
        // Ceiling division with a floor of one page: 0 or 8 entries give 1 page, 9 entries give 2.
        int pages = Math.max(1, (size + DIV_PER - 1) / DIV_PER);
        // Clamps the page, which java's "div" case moves by ±1 with no bound check.
        s.divPage = Math.max(0, Math.min(pages - 1, s.divPage));
        // A selection past the end of the current list, for example after a road is forgotten, is
        // dropped.
        if (s.sel >= size) s.sel = -1;
        // Draws only the current page's slice: with divPage 1 and 11 entries, i runs from 8 to 10.
        for (int i = s.divPage * DIV_PER; i < Math.min(size, (s.divPage + 1) * DIV_PER); i++) {
            String name, sub;
            boolean walked;
            if (s.roads) {
                LichRoads.Road r = s.roadList.get(i);
                name = r.name();
                sub = r.x() + ", " + r.z();
                walked = true;
            } else {
                LichRoads.Site t = s.sites.get(i);
                name = t.name();
                sub = t.d() + " BLOCKS";
                walked = t.walked();
            }
            // Selection wins over walked; every road counts as walked, and a site uses its own
            // flag.
            int state = i == s.sel ? LichMenuLayout.SEL : walked ? LichMenuLayout.WALKED : LichMenuLayout.NEXT;
            // The node id and action use the absolute index i, while the vertical place uses the
            // index within the page, from -70 to 70 in steps of 20.
            record(s, c.node("d" + i, 3, -70 + (i % DIV_PER) * 20, LichMenuLayout.K_RANK, state, null, name, sub,
                    "j:pick:" + i));
        }
        // An empty list shows either that no road has been walked or the reading's progress as two
        // counts.
        if (size == 0) {
            int[] done = LichRoads.progress(p);
            c.text(s.roads ? "NO ROAD WALKED YET" : "READING " + done[0] + " / " + done[1], 640, 300, 1f, 1, 0, false);
        }
        // The walk action is registered only while something is selected; otherwise the chip gets
        // a null id and style 2.
        if (s.sel >= 0) {
            c.text(s.roads ? s.roadList.get(s.sel).name() : s.sites.get(s.sel).name(), 640,
                    LichMenuLayout.DIV_SEL_Y, 1f, 0, 0, false);
            s.actions.put("div:walk", "j:walk");
        }
        c.chip(s.sel >= 0 ? "div:walk" : null, "WALK THE ROAD", LichMenuLayout.DIV_CHIP_X0, LichMenuLayout.DIV_CHIP_Y0,
                LichMenuLayout.DIV_CHIP_X1, LichMenuLayout.DIV_CHIP_Y1, s.sel >= 0 ? 0 : 2, 1f);
        s.actions.put("div:roads", "j:roads");
        c.chip("div:roads", s.roads ? "SITES" : "ROADS", LichMenuLayout.DIV_TOG_X0, LichMenuLayout.DIV_TOG_Y0,
                LichMenuLayout.DIV_TOG_X1, LichMenuLayout.DIV_TOG_Y1, s.roads ? 1 : 0, 1f);
        long rest = LichRoads.newLeft(p), again = LichRoads.againLeft(p);
        // The wait line appears only while at least one of the two waits is still running.
        if (rest > 0 || again > 0) {
            c.text("NEW ROAD " + LichRoads.secs(rest) + " \u00b7 WALKED ROAD " + LichRoads.secs(again), 640,
                    LichMenuLayout.DIV_REST_Y, 0.8f, 6, 0, false);
        }
        arrows(s, c, "div", s.divPage, pages);
    }

    /** The lich's bank, a grid of cells a page; a cell withdraws its stack. */
    private static class_2499 ossuary(class_3222 p, LichMenu.GrimoireState s, LichMenuCanvas c) {
        // Each bank row holds its stack under "item"; the page count uses the same ceiling
        // division as divination.
        class_2499 rows = OriginAbilityStorage.exportBridgeWork(p).method_10562("bank").method_10554("items", 10);
        int pages = Math.max(1, (rows.size() + OSS_PER - 1) / OSS_PER);
        s.ossPage = Math.max(0, Math.min(pages - 1, s.ossPage));
        class_2499 slots = new class_2499();
        // Fills up to OSS_PER cells and stops at the end of the bank, so the last page can be
        // partly empty.
        for (int i = 0; i < OSS_PER && s.ossPage * OSS_PER + i < rows.size(); i++) {
            int row = s.ossPage * OSS_PER + i;
            class_1799 item = class_1799.method_7915(rows.method_10602(row).method_10562("item"));
            class_2487 slot = new class_2487();
            slot.method_10566("i", stack(item));
            slot.method_10569("n", item.method_7947());
            slot.method_10582("t", item.method_7964().getString());
            slots.add(slot);
            // Cells fill row by row: column i % OSS_COLS, row i / OSS_COLS, each OSS_CELL square.
            float x = LichMenuLayout.OSS_GX + (i % LichMenuLayout.OSS_COLS) * LichMenuLayout.OSS_CELL;
            float y = LichMenuLayout.OSS_GY + (i / LichMenuLayout.OSS_COLS) * LichMenuLayout.OSS_CELL;
            c.hitRect("o:" + i, x, y, x + LichMenuLayout.OSS_CELL, y + LichMenuLayout.OSS_CELL);
            // The hit id is page-local, but the action carries the absolute bank row for java's
            // "take" case.
            s.actions.put("o:" + i, "j:take:" + row);
        }
        s.actions.put("oss:store", "j:store");
        c.chip("oss:store", "STORE HELD", 590, 360, 690, 382, 0, 1f);
        arrows(s, c, "oss", s.ossPage, pages);
        return slots;
    }

    /** The previous and next arrows under a paged list, and their page label. */
    private static void arrows(LichMenu.GrimoireState s, LichMenuCanvas c, String kind, int page, int pages) {
        class_2487 e = new class_2487();
        e.method_10582("type", "arrows");
        e.method_10556("prev", page > 0);
        e.method_10556("next", page + 1 < pages);
        // A hit circle is made only for an arrow that can move; an arrow that cannot is sent as -1
        // and has no hit area, so its always-registered action cannot be reached.
        e.method_10569("hp", page > 0 ? c.hitCircle(kind + ":prev", LichMenuLayout.DIV_PREV_X, LichMenuLayout.DIV_ARROW_Y,
                LichMenuLayout.DIV_ARROW_S / 2f) : -1);
        e.method_10569("hn", page + 1 < pages ? c.hitCircle(kind + ":next", LichMenuLayout.DIV_NEXT_X,
                LichMenuLayout.DIV_ARROW_Y, LichMenuLayout.DIV_ARROW_S / 2f) : -1);
        // One-based for display: page 0 of 3 reads "PAGE 1 / 3".
        e.method_10582("label", "PAGE " + (page + 1) + " / " + pages);
        c.extra(e);
        s.actions.put(kind + ":prev", "j:" + kind + ":-1");
        s.actions.put(kind + ":next", "j:" + kind + ":1");
    }

    private static class_2487 stack(class_1799 item) {
        // An empty stack goes out as an empty compound instead of a saved item.
        return item.method_7960() ? new class_2487() : item.method_7953(new class_2487());
    }

    /** Runs one "j:" action; a sneaking click on a walked road forgets it. */
    static void java(class_3222 p, LichMenu.GrimoireState s, String action, boolean sneak) {
        String[] a = action.split(":");
        switch (a[0]) {
            // Page moves are unbounded here; the next build clamps them.
            case "div" -> s.divPage += Integer.parseInt(a[1]);
            case "oss" -> s.ossPage += Integer.parseInt(a[1]);
            // Switching between sites and roads resets the selection and the page, because their
            // indices belonged to the other list.
            case "roads" -> { s.roads = !s.roads; s.sel = -1; s.divPage = 0; }
            case "pick" -> {
                int i = Integer.parseInt(a[1]);
                // In road view, a sneaking pick forgets road i and clears the selection; the
                // message appears only when forget reports success.
                if (sneak && s.roads) {
                    if (LichRoads.forget(p, i)) LichMenu.say(p, "The road is forgotten.", 0xC9CFC6);
                    s.sel = -1;
                } else {
                    s.sel = i;
                }
            }
            case "walk" -> {
                List<?> list = s.roads ? s.roadList : s.sites;
                // Checks the index against the list cached by the last divination build, and does
                // nothing when it falls outside.
                if (s.sel < 0 || s.sel >= list.size()) return;
                String said;
                if (s.roads) {
                    LichRoads.Road r = s.roadList.get(s.sel);
                    // A road is walked with true as its walked flag, and a site passes its own.
                    said = LichRoads.walk(p, r.key(), r.name(), r.ns(), r.x(), r.z(), r.dim(), true);
                } else {
                    LichRoads.Site t = s.sites.get(s.sel);
                    said = LichRoads.walk(p, t.key(), t.name(), t.ns(), t.x(), t.z(), t.dim(), t.walked());
                }
                s.walkAt = LichMenu.now(p);
                LichMenu.say(p, said, 0xC9CFC6);
            }
            case "take" -> {
                // The bank is read again here; a row index past its end hands withdraw a null row,
                // and whatever message it returns is shown.
                class_2499 rows = OriginAbilityStorage.exportBridgeWork(p).method_10562("bank").method_10554("items", 10);
                int i = Integer.parseInt(a[1]);
                LichMenu.say(p, OriginAbilityStorage.withdraw(p, i < rows.size()
                        ? new OriginAbilityStorage.Row(i, rows.method_10602(i)) : null), 0xC9CFC6);
            }
            case "store" -> LichMenu.say(p, OriginAbilityStorage.depositHand(p), 0xC9CFC6);
            case "save" -> {
                class_2487 sel = OriginAbilityStorage.exportBridgeWork(p).method_10562("bank")
                        .method_10562("living_armor").method_10562("selected");
                int m = LichMenuPalette.mode(LichMenu.score(p, "li.theme"));
                // Saving needs a selected Living Armor look; without one the player is told and
                // nothing is stored.
                if (sel.method_33133()) {
                    LichMenu.say(p, "The Living Armor has no look selected to save.", 0xC9A6F0);
                    return;
                }
                LichMenuStore gs = LichMenuStore.get(p.method_5682());
                class_2487 kit = new class_2487();
                kit.method_10566("selected", sel);
                // The selection is wrapped under "selected" and stored for the current mode only,
                // replacing that mode's previous look.
                gs.of(p.method_5667()).looks[m] = kit;
                gs.method_80();
                LichMenu.say(p, "Look saved for " + LichMenuPalette.name(m) + ".", 0xC9CFC6);
            }
            case "wear" -> {
                // modeLook returning 0 is taken as no saved look for this form.
                if (LichMenu.modeLook(p) == 0) LichMenu.say(p, "No look is saved for this form.", 0xC9A6F0);
            }
            // Unknown actions are only logged at debug level.
            default -> LichMenu.LOG.debug("Unknown grimoire action j:{}", action);
        }
    }
}
