/*
 * Builds each page of the pumpkin sign menu. build picks a page method from the open state's page
 * number. That method draws headers, cards, chips, text and icons through the sign and registers
 * hit areas whose action strings (such as "cast:7", "eye:<id>" or "bind:0") carry clicks back. It
 * then returns one line of help text. The pages read the player's stored soul, armory, ritual,
 * fortune and tarot data along with the open state's eyes, selection and focus; rituals also
 * writes the garden power into that state and tarot clears its slide flag. signature hashes the
 * same inputs page by page and reuses the cached garden value, so a caller can tell when a rebuild
 * would look different.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.Piece;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * The pumpkin-sign pages. Each page lays out its cards, chips and hit areas on the sign and
 * returns a short line of help text.
 */
final class HollowHarvestSignPages {
    /**
     * Shared text scales in sign layout units; names with equal values (STRONG and CARD, or SUB
     * and HINT) stay separate so one can change without moving the other.
     */
    static final float TITLE_SCALE = .5f;
    static final float TITLE_LONG = .42f;
    static final float TITLE_START = .6f;
    static final float HEAD = .38f;
    static final float HEAD_SMALL = .36f;
    static final float NAME = .32f;
    static final float EMPHASIS = .3f;
    static final float STRONG = .28f;
    static final float CARD = .28f;
    static final float LABEL = .26f;
    static final float CHIP = .26f;
    static final float CHIP_SMALL = .25f;
    static final float CHIP_TIGHT = .24f;
    static final float SUB = .24f;
    static final float HINT = .24f;

    /**
     * Holds static page builders only and is never instantiated.
     */
    private HollowHarvestSignPages() {}

    /**
     * Page 7 has no case, so it falls through to the start page like any other unlisted number;
     * the tarot page is 8.
     */
    static String build(HollowHarvestSign.Sign s, HollowHarvestPumpkinControls.Open st) {
        return switch (st.page) {
            case 0 -> eyes(s, st);
            case 1 -> rites(s, st);
            case 2 -> masks(s, st);
            case 3 -> weapons(s, st);
            case 4 -> faces(s, st);
            case 5 -> rituals(s, st);
            case 6 -> growth(s, st);
            case 8 -> tarot(s, st);
            default -> start(s);
        };
    }

    /**
     * Draws at most five pumpkin eyes and three host eyes, keeping the order of st.eyes. Missing
     * slots are filled with placeholder cards, so the layout stays the same whatever the count.
     * Three action chips follow, whose style flags depend on whether an eye is picked and whether
     * the owner is borrowing.
     */
    static String eyes(HollowHarvestSign.Sign s, HollowHarvestPumpkinControls.Open st) {
        class_3222 p = s.menu.owner();
        s.split(318);
        // Eyes past the fifth pumpkin or third host are dropped from the page, not paged.
        List<HollowHarvestOrigin.EyeTarget> pumpkins =
                st.eyes.stream().filter(e -> !e.host()).limit(5).toList();
        List<HollowHarvestOrigin.EyeTarget> hosts =
                st.eyes.stream()
                        .filter(HollowHarvestOrigin.EyeTarget::host)
                        .limit(3)
                        .toList();
        // The count in the header is the listed count, so it never goes above the slot limit even
        // when more eyes exist.
        s.header("eyes-pumpkins", "PUMPKINS " + pumpkins.size() + " / 5", 92, 17, .38f,
                s.word(4), 20, 165, 4);
        s.header("eyes-hosts", "HOSTS " + hosts.size() + " / 3", 400, 17, .38f,
                s.word(5), 342, 458, 5);
        // Five pumpkin cards in two staggered rows; three host cards stack at the right.
        float[][] at = {{56, 62}, {146, 62}, {236, 62}, {101, 124}, {191, 124}};
        // When i runs past the list, eye receives null and draws an "EMPTY" placeholder titled
        // with the slot name, for example "PUMPKIN 4".
        for (int i = 0; i < 5; i++) {
            eye(s, st, i < pumpkins.size() ? pumpkins.get(i) : null,
                    "PUMPKIN " + (i + 1), at[i][0], at[i][1], 82f, 52f, false);
        }
        for (int i = 0; i < 3; i++) {
            // Host cards stack 50 units apart from y 54, at 54, 104 and 154, all on the same x.
            eye(s, st, i < hosts.size() ? hosts.get(i) : null, "HOST " + (i + 1), 398, 54 + i * 50,
                    96f, 46f, true);
        }
        s.textFitD("eyes-hint", "PICK A CARD \u00b7 SNEAK-CLICK A PUMPKIN TO CARVE IT", 140, 162, 250,
                .24f, 1, s.soft());
        // Null when st.selected matches no eye in the list, including a selection whose eye has
        // since left the list.
        HollowHarvestOrigin.EyeTarget picked = picked(st);
        boolean borrowing = HollowHarvestOrigin.borrowing(p);
        // With nothing picked, WATCH gets flag 2; once an eye is picked it gets 16.
        int watch = s.chip("label-watch", "WATCH", 14, 176, 94, 200, 3,
                picked == null ? 2 : 16, .26f);
        s.hitChip("button-watch", "watch", watch, "label-watch");
        // The label shows the cost after HollowHarvestCrusade.cost adjusts the base of 20 for this
        // player, the same figure the rites page shows for MOON STEP.
        int moon = s.chip("label-teleport", "MOON STEP \u00b7 " + HollowHarvestCrusade.cost(p, 20), 102, 176,
                198, 200, 4, picked == null ? 2 : 0, .26f);
        s.hitChip("button-teleport", "teleport", moon, "label-teleport");
        // RETURN is flagged 2 unless the owner is currently borrowing.
        int back = s.chip("label-return", "RETURN", 206, 176, 262, 200, 5,
                borrowing ? 0 : 2, .26f);
        s.hitChip("button-return", "return", back, "label-return");
        // The empty-list message takes priority, so a player with no eyes sees the planting prompt
        // rather than "NOTHING PICKED".
        String pick = picked == null
                ? (st.eyes.isEmpty() ? "PLANT A PUMPKIN FIRST" : "NOTHING PICKED")
                : "PICKED: " + label(picked);
        s.textFitD("eyes-picked", pick, 396, 192, 150, .26f, 1,
                picked == null ? s.soft() : s.word(3));
        // The tarot reminder is appended only when a reward is waiting and remaining is above
        // zero, matching the tarot page's "hand ready" conditions.
        String waiting = HollowHarvestCrusade.rewards(p) > 0 && HollowHarvestCrusade.remaining(p) > 0
                ? " A tarot hand waits: open the TAROT tab." : "";
        return picked == null
                ? "Pick a pumpkin or a host, then WATCH or MOON STEP." + waiting
                : "WATCH looks through " + label(picked) + ". MOON STEP takes you there." + waiting;
    }

    /** One eye: pumpkin (icon, coordinates) or host (name, health bar). */
    private static void eye(HollowHarvestSign.Sign s, HollowHarvestPumpkinControls.Open st,
                            HollowHarvestOrigin.EyeTarget e,
                            String slot, float x, float y, float w, float h, boolean host) {
        // Everything on the card, from the icon to the text and the bar, is positioned from lx,
        // the value s.lean returns for this row.
        float lx = s.lean(x, y);
        // Host icons are drawn slightly smaller (25) than pumpkin icons (28).
        float size = host ? 25 : 28;
        // beside receives the icon's right edge, its centre at lx - 0.30w plus half the icon size,
        // and returns the text centre and width to its right. For a pumpkin card (w 82, size 28)
        // the edge is lx - 24.6 + 14 = lx - 10.6.
        float[] t = HollowHarvestSign.beside(lx, w, h, lx - w * .30f + size / 2f);
        float tx = t[0], room = t[1];
        // Empty keys are built from the slot label ("PUMPKIN 3" gives "empty-pumpkin-3") so each
        // placeholder is distinct; filled cards key on the eye id, so the key follows the eye when
        // it moves to another slot.
        String key = e == null ? "empty-" + slot.toLowerCase(Locale.ROOT).replace(' ', '-')
                : "target-" + e.id();
        if (e == null) {
            // Placeholders take card flag 14 and register no hit area, so clicking an empty slot
            // does nothing.
            s.card(lx, y, w, h, 14);
            s.text(key + "-title", slot, lx, y - 7, HollowHarvestSign.fit(slot,
                    HollowHarvestSign.cardRoom(w, h), .28f), s.faint());
            s.text(key + "-detail", "EMPTY", lx, y + 8, .24f, s.faint());
            return;
        }
        // picked compares the eye id with st.selected, and out is the inverse of the eye's
        // availability.
        boolean picked = e.id().equals(st.selected), out = !e.available();
        // Flag 8 is always set; 1 is added when picked and 2 when unavailable, so a picked eye
        // that is unavailable gets 11.
        int card = s.card(lx, y, w, h, 8 | (picked ? 1 : 0) | (out ? 2 : 0));
        s.mainIcon(HollowHarvestOrigin.eyeIcon(s.menu.owner(), e), lx - w * .30f, y, size, out);
        String title = host ? HollowHarvestSign.upper(e.name()) : slot;
        // Unavailable wins over watching, so an unavailable eye that is still marked watching
        // draws faint.
        int tint = out ? s.faint() : e.watching() ? s.word(3) : s.ink();
        if (host) {
            // Host titles are names and can run to two lines anchored at the top inset; pumpkin
            // titles are the one-line slot label.
            s.textTop(key + "-title", title, tx, y - h / 2 + HollowHarvestSign.rimInset(w, h),
                    room, .28f, 2, tint);
        } else {
            s.textFit(key + "-title", title, tx, y - 9, room, .28f, 1, tint);
        }
        // Precedence is unavailable, then watching, then health for hosts or coordinates for
        // pumpkins.
        String detail = out ? "LAST SEEN"
                : e.watching() ? "WATCHING" : host ? hp(e) : coords(e);
        // Pumpkin details may wrap to two lines because coordinates can be long; host details stay
        // on one line above the health bar.
        s.textFit(key + "-detail", detail, tx, y + (host ? 5 : 8), room, .24f,
                host ? 1 : 2, out ? s.faint()
                        : e.watching() ? s.word(3) : HollowHarvestSign.mix(s.ink(), s.palette.cardGlass(), .20f));
        // Only hosts get a bar, filled by health(), which is already clamped to 0..1.
        if (host) s.bar(tx - room / 2, y + 13, room, 4, health(e), 5, 0, out ? 2 : 0);
        // The click action carries the eye id; the controls are expected to resolve it against
        // their own list.
        s.hitCard(key, "eye:" + e.id(), card, key + "-title");
    }

    /**
     * cost is the base before the per-player adjustment, after is the tick when the cooldown ends,
     * and duration is the full cooldown in ticks that the ring uses.
     */
    private record Rite(String click, String key, class_1799 icon, String title, String sub,
                        int cost, long after, int duration) {}

    /**
     * Draws four fixed rite cards, then one hold-rite card whose contents follow the chosen hold
     * action, plus three chips to switch between the hold actions.
     */
    static String rites(HollowHarvestSign.Sign s, HollowHarvestPumpkinControls.Open st) {
        class_3222 p = s.menu.owner();
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(p.method_5682()).player(p.method_5667());
        // ow is the current tick that every stored cooldown deadline on this page is compared
        // against.
        long ow = p.method_5682().method_30002().method_8510();
        s.header("rites-title", "RITES", 62, 17, .5f, s.word(6), 18, 108, 6);
        String dread = "DREAD " + soul.dread + " / 100";
        s.textD("rites-dread", dread, 236, 17, HollowHarvestSign.fit(dread, 90, .28f), s.word(6));
        // The bar fraction is dread / 100, so 50 dread gives half; the bar receives whatever a
        // value over 100 produces.
        s.bar(s.lean(292, 17), 17, 170, 10, soul.dread / 100f, 5, 10, 0);
        s.tube(new float[]{10, 152, 470, 152}, 4, 128);
        // moonTarget supplies the MOON STEP subtitle, so it can name an eye other than the picked
        // one when the picked one is unavailable.
        HollowHarvestOrigin.EyeTarget target = moonTarget(st);
        // Full cooldowns of 160, 400, 280 and 360 ticks are 8, 20, 14 and 18 seconds; they only
        // size the cooldown ring.
        List<Rite> list = List.of(
                new Rite("cast:2", "ability-2", new class_1799(class_1802.field_8693),
                        "LANTERN SENTRY", "AIM AT THE GROUND",
                        12, soul.anchorAfter, 160),
                new Rite("teleport", "button-teleport", new class_1799(moonIcon()),
                        "MOON STEP", target == null ? "NO EYE YET" : "TO " + label(target),
                        20, soul.manifestAfter, 400),
                new Rite("cast:5", "ability-5", new class_1799(class_1802.field_17518),
                        "PUMPKIN PATCH", "BURSTS IN 2 S",
                        22, soul.rootAfter, 280),
                new Rite("cast:6", "ability-6", new class_1799(class_1802.field_8070),
                        "HUNDRED FACES", "FEAR \u00b7 10 BLOCKS",
                        25, soul.fearAfter, 360));
        for (int i = 0; i < list.size(); i++) {
            Rite r = list.get(i);
            // Cards sit at x 50, 130, 210 and 290, all on row y 96.
            float x = 50 + 80 * i, y = 96;
            float lx = s.lean(x, y);
            int c = HollowHarvestCrusade.cost(p, r.cost());
            // Ticks left until the rite is ready; zero or negative means ready.
            long left = r.after() - ow;
            // poor compares stored dread with the adjusted cost, so a cost reduction can make an
            // otherwise unaffordable rite castable.
            boolean cooling = left > 0, poor = soul.dread < c;
            int card = s.card(lx, y, 70, 104, (cooling || poor) ? 2 : 0);
            s.mainIcon(r.icon(), lx, 76, 34, cooling || poor);
            if (cooling) {
                // The ring gets the end time on the sign's own clock plus the full duration, so it
                // can show how much of the cooldown is left.
                s.ring(lx, 76, 22, 5, s.now() + left, r.duration());
                // Adding 19 before dividing by 20 rounds up to whole seconds: 21 ticks show "2 S"
                // and 20 ticks show "1 S".
                s.text(r.key() + "-cd", (left + 19) / 20 + " S", lx, 76, .30f, s.white());
            }
            float room = HollowHarvestSign.cardRoom(70, 104);
            s.textFit(r.key() + "-title", r.title(), lx, 108, room, .28f, 2,
                    (cooling || poor) ? s.faint() : s.ink());
            s.textFit(r.key() + "-detail", r.sub(), lx, 125, room, .24f, 2, s.faint());
            int chip = s.chip(r.key() + "-cost", c + " DREAD", x - 30, 158, x + 24, 176, 5,
                    poor ? 2 : 0, .25f);
            // The card and its cost chip share one click action, and the chip is tied to the card
            // through its last two arguments.
            s.hitCard(r.key(), r.click(), card, r.key() + "-title");
            s.hitChip(r.key() + "-chip", r.click(), chip, r.key() + "-title", 1, card);
        }
        // Clamps the stored choice into 0..2 so it can index the HOLD_ arrays; for example, -1
        // becomes 0 and 5 becomes 2.
        int chosen = Math.max(0, Math.min(2, HollowHarvestSpells.chosen(p)));
        // A player with no entry reads 0, which gives a negative remainder and so no cooldown.
        long stakes = HollowHarvestSpells.Cooldowns.get(p.method_5682()).after
                .getOrDefault(p.method_5667(), 0L) - ow;
        // Choice 2, the mask toss, never shows as cooling here, even while the stake cooldown
        // runs.
        boolean cooling = chosen < 2 && stakes > 0;
        // The hold rite fires while Primary is held; a single tap still plants.
        float hx = s.lean(404, 96);
        float hroom = HollowHarvestSign.cardRoom(124, 104);
        int hold = s.card(hx, 96, 124, 104, cooling ? 2 : 0);
        s.textFit("rites-hold-title", "HOLD PRIMARY", hx, 61, hroom, .26f, 1, s.word(3));
        s.mainIcon(chosen == 2 ? new class_1799(class_1802.field_17519) : new class_1799(stakeIcon()),
                hx, 84, 30, cooling);
        if (cooling) {
            // Ring length is 160 ticks for the circle and 80 for the volley.
            s.ring(hx, 84, 19, 5, s.now() + stakes, chosen == 1 ? 160 : 80);
            s.text("rites-hold-cd", (stakes + 19) / 20 + " S", hx, 84, .30f, s.white());
        }
        s.textFit("rites-hold-name", HOLD_TITLE[chosen], hx, 112, hroom, .28f, 1,
                cooling ? s.faint() : s.ink());
        s.textFit("rites-hold-detail", HOLD_SUB[chosen] + " \u00b7 A TAP STILL PLANTS",
                hx, 128, hroom, .24f, 2, s.faint());
        s.hitCard("button-hold", "cast:" + HOLD_ACTIONS[chosen], hold, "rites-hold-name");
        // Base costs by hold index: volley 8, circle 15, mask toss 20, each adjusted per player.
        int[] costs = {8, 15, 20};
        for (int i = 0; i < 3; i++) {
            int c = HollowHarvestCrusade.cost(p, costs[i]);
            // Chips sit 48 units apart from x 330, so the first spans 330 to 374. The chosen chip
            // gets colour 3 and flag 16, and flag 2 is added when the adjusted cost exceeds dread.
            int chip = s.chip("label-hold-" + i, HOLD_LABEL[i] + " " + c,
                    330 + 48 * i, 158, 374 + 48 * i, 176, i == chosen ? 3 : 5,
                    (i == chosen ? 16 : 0) | (soul.dread < c ? 2 : 0), .24f);
            // Each hold chip casts its own action directly, the same way the card casts the
            // currently chosen one.
            s.hitChip("ability-" + HOLD_ACTIONS[i], "cast:" + HOLD_ACTIONS[i], chip,
                    "label-hold-" + i);
        }
        s.textFitD("rites-hint", "CLICK A RITE TO CAST \u00b7 PICK A HOLD RITE, THEN HOLD PRIMARY",
                240, 196, 440, .24f, 1, s.soft());
        return "Click a rite to cast it. Choose Volley, Circle or Mask Toss, then hold Primary; a tap still plants.";
    }

    /**
     * Hold action numbers sent as "cast:<n>". All four arrays are indexed by the clamped choice
     * and must stay the same length and order.
     */
    private static final int[] HOLD_ACTIONS = {230, 231, 301};
    private static final String[] HOLD_LABEL = {"VOLLEY", "CIRCLE", "MASK"};
    private static final String[] HOLD_TITLE = {"STAKE VOLLEY", "STAKE CIRCLE", "MASK TOSS"};
    private static final String[] HOLD_SUB = {
            "3 STAKES \u00b7 LANTERN", "SIX STAKES ORBIT", "BINDS UNDER 40% HP"};

    /**
     * Draws three host frames and two decoy frames, then lure, jaw and return chips. The RELEASE,
     * SWAP and PLANT chips appear only under particular slots, based on what is filled.
     */
    static String masks(HollowHarvestSign.Sign s, HollowHarvestPumpkinControls.Open st) {
        class_3222 p = s.menu.owner();
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(p.method_5682()).player(p.method_5667());
        long ow = p.method_5682().method_30002().method_8510();
        s.split(307);
        List<HollowHarvestOrigin.EyeTarget> hosts =
                st.eyes.stream()
                        .filter(HollowHarvestOrigin.EyeTarget::host)
                        .limit(3)
                        .toList();
        // At most two decoys are shown, even if more effigies are stored.
        int decoys = Math.min(2, soul.effigies.size());
        s.header("masks-hosts", "HOSTS " + hosts.size() + " / 3", 84, 17, .38f,
                s.word(3), 20, 152, 3);
        s.header("masks-decoys", "DECOYS " + decoys + " / 2", 394, 17, .38f,
                s.word(5), 334, 456, 5);
        float room = HollowHarvestSign.cardRoom(64, 92);
        // Host frames sit at x 52, 136 and 220.
        for (int i = 0; i < 3; i++) {
            float x = 52 + 84 * i, y = 82;
            float lx = s.lean(x, y);
            s.frame(lx, y, 74, 104, 3, 32);
            HollowHarvestOrigin.EyeTarget host = i < hosts.size() ? hosts.get(i) : null;
            // Empty slots are keyed by position and filled ones by host id, the same scheme the
            // eyes page uses.
            String key = host == null ? "empty-host-" + (i + 1) : "target-" + host.id();
            if (host == null) {
                s.card(lx, y, 64, 92, 4);
                s.text(key + "-title", "FREE", lx, 92, .28f, s.faint());
                s.textFit(key + "-detail", "LURE ONE IN", lx, 106, room, .24f, 1, s.faint());
            } else {
                boolean out = !host.available();
                int card = s.card(lx, y, 64, 92,
                        (host.id().equals(st.selected) ? 1 : 0) | (out ? 2 : 0));
                s.mainIcon(HollowHarvestOrigin.eyeIcon(p, host), lx, 58, 30, out);
                String name = HollowHarvestSign.upper(host.name());
                s.textFit(key + "-title", name, lx, 92, room, .28f, 2,
                        out ? s.faint() : s.ink());
                String life = out ? "LAST SEEN" : hp(host);
                s.textFit(key + "-detail", life, lx, 105, room, .24f, 1, s.faint());
                s.bar(lx - 25, 116, 50, 4, health(host), 3, 0, out ? 2 : 0);
                s.hitCard(key, "eye:" + host.id(), card, key + "-title");
                // RELEASE appears only under the first slot, and only when it holds a host.
                if (i == 0) {
                    int chip = s.chip("label-release", "RELEASE", x - 30, 140, x + 24, 158, 3, 0, .25f);
                    s.hitChip("ability-8", "cast:8", chip, "label-release");
                }
            }
        }
        class_1799 decoyIcon = decoyIcon();
        // Decoy frames sit at x 352 and 432.
        for (int i = 0; i < 2; i++) {
            float x = 352 + 80 * i, y = 82;
            float lx = s.lean(x, y);
            s.frame(lx, y, 74, 104, 5, 32);
            if (i < decoys) {
                HollowHarvestStore.Effigy e = soul.effigies.get(i);
                // Clamped at zero, so an expired decoy that is still listed shows "0 S".
                long left = Math.max(0, e.expires - ow);
                int card = s.card(lx, y, 64, 92, 0);
                s.mainIcon(decoyIcon, lx, 58, 30, false);
                s.text("decoy-" + i + "-title", "DECOY", lx, 92, .28f, s.ink());
                // For example, 30 ticks left and 7 recorded hits read "2 S · 5/5 HITS", since hits
                // are capped at five for display.
                String life = (left + 19) / 20 + " S \u00b7 " + Math.min(e.hits, 5) + "/5 HITS";
                s.textFit("decoy-" + i + "-detail", life, lx, 105, room, .24f, 2, s.faint());
                // Bar fraction is health / 40, so 40 health fills it.
                s.bar(lx - 25, 116, 50, 4, e.health / 40f, 5, 0, 0);
                // SWAP appears only under the first decoy and acts on it through action 11.
                if (i == 0) {
                    int chip = s.chip("label-swap", "SWAP", x - 30, 140, x + 24, 158, 5, 0, .25f);
                    s.hitChip("ability-11", "cast:11", chip, "label-swap", 1, card);
                }
            } else {
                s.card(lx, y, 64, 92, 4);
                s.text("decoy-" + i + "-title", "FREE", lx, 92, .28f, s.faint());
                s.textFit("decoy-" + i + "-detail", "PLANT ONE", lx, 106, room, .24f, 1, s.faint());
                // PLANT appears only on the first free slot. It sends action 11 when there are no
                // decoys and 12 when one exists, so action 11 serves both the plant and the swap
                // chips depending on the count.
                if (i == decoys) {
                    int action = decoys == 0 ? 11 : 12;
                    int chip = s.chip("label-plant", "PLANT", x - 30, 140, x + 24, 158, 5, 0, .25f);
                    s.hitChip("ability-" + action, "cast:" + action, chip, "label-plant");
                }
            }
        }
        // Null when the player has no anchors; otherwise it describes the anchor at the stored
        // selection.
        Lure lure = selectedAnchor(p);
        // A temporary anchor reads "TRAP" and hides its on or off state.
        String lureLabel = lure == null ? "LURE: NO EYE" : lure.temporary() ? "LURE: TRAP"
                : "LURE " + lure.name() + ": " + (lure.on() ? "ON" : "OFF");
        // Flag 2 when there is no anchor or it is temporary, 16 when the lure is on, otherwise 0.
        int l = s.chip("label-lure", lureLabel, 12, 172, 100, 196, 3,
                lure == null || lure.temporary() ? 2 : (lure.on() ? 16 : 0), .25f);
        s.hitChip("ability-7", "cast:7", l, "label-lure");
        int f = s.chip("label-false-face", "SNAPPING JAW \u00b7 " + HollowHarvestCrusade.cost(p, 8), 106, 172,
                190, 196, 4, 0, .25f);
        s.hitChip("ability-9", "cast:9", f, "label-false-face");
        int r = s.chip("label-return-body", "RETURN", 196, 172, 250, 196, 5,
                HollowHarvestOrigin.borrowing(p) ? 0 : 2, .25f);
        s.hitChip("ability-10", "cast:10", r, "label-return-body");
        // The costs line shows adjusted PLANT (base 18) and SWAP (base 10) prices, since their
        // chips carry no price.
        String costs = "PLANT " + HollowHarvestCrusade.cost(p, 18) + " \u00b7 SWAP "
                + HollowHarvestCrusade.cost(p, 10) + " DREAD";
        s.textFitD("masks-costs", costs, 396, 184, 150, .24f, 1, s.soft());
        return "LURE wakes the picked pumpkin. RELEASE frees the oldest host; SWAP trades places with the oldest Decoy Scarecrow.";
    }

    /**
     * Draws six gear cards in a three-by-two grid, then a detail panel for one focused piece with
     * its level, art cooldown and a summon chip.
     */
    static String weapons(HollowHarvestSign.Sign s, HollowHarvestPumpkinControls.Open st) {
        class_3222 p = s.menu.owner();
        HollowHarvestArmory.Soul armory = HollowHarvestArmory.Store.get(p.method_5682()).player(p.method_5667());
        long ow = p.method_5682().method_30002().method_8510();
        // summoned is the bound gear index; a negative value means nothing is bound.
        int bound = armory.summoned;
        // A focus outside 0..5 falls back to the bound index, or to 0 when nothing is bound.
        int focus = st.focus >= 0 && st.focus < 6 ? st.focus : Math.max(0, bound);
        s.header("weapons-title", "GEAR", 74, 17, .5f, s.word(6), 18, 130, 6);
        for (int i = 0; i < 6; i++) {
            // Columns sit at x 60, 152 and 244, with the first three cards at y 70 and the rest at
            // y 156.
            float x = 60 + 92 * (i % 3), y = i < 3 ? 70 : 156;
            float lx = s.lean(x, y);
            int level = HollowHarvestArmory.level(p, i), xp = HollowHarvestArmory.xp(p, i);
            int card = s.card(lx, y, 74, 78, i == bound ? 1 : 0);
            s.mainIcon(HollowHarvestArmory.weaponItem(i), lx, y - 6, 36, false);
            String title = arcana(i);
            s.textFit("weapon-" + i + "-title", title, lx, y + 22, HollowHarvestSign.cardRoom(74, 78), .28f, 1,
                    i == bound ? s.word(3) : s.ink());
            // Five level pips above the card, 7 units apart, filled for each level reached.
            for (int k = 0; k < 5; k++) {
                s.dot(lx - 14 + 7 * k, y - 31, 2.2f, 5, k < level);
            }
            s.bar(lx - 27, y + 32, 54, 3, progress(level, xp), 3, 0, 0);
            s.hitCard("button-weapon:" + i, "weapon:" + i, card, "weapon-" + i + "-title");
        }
        int level = HollowHarvestArmory.level(p, focus), xp = HollowHarvestArmory.xp(p, focus);
        String name = HollowHarvestSign.upper(HollowHarvestArmory.name(focus));
        s.textD("weapons-name", name, 385, 30, HollowHarvestSign.fit(name, 160, .32f), s.white());
        // At level 5 the target shown is a fixed 80 instead of a LEVEL_XP entry.
        String levelLine = "LEVEL " + level + " / 5 \u00b7 " + xp + " / "
                + (level >= 5 ? 80 : HollowHarvestArmory.LEVEL_XP[level]) + " XP";
        s.textFitD("weapons-level", levelLine, 385, 46, 160, .24f, 1, s.ink());
        s.mainIcon(HollowHarvestArmory.weaponItem(focus), s.lean(385, 73), 73, 36, false);
        s.textFitD("weapons-art", HollowHarvestArmory.description(focus), 385, 106, 164, .24f, 3, s.soft());
        // Ticks until the focused piece's art is ready; zero or less counts as ready.
        long ready = armory.ready[focus] - ow;
        // Gear index 5 is labelled SHOT instead of ART.
        String art = (focus == 5 ? "SHOT" : "ART") + (ready > 0 ? " IN " + (ready + 19) / 20 + " S" : " READY");
        s.textD("weapons-art-state", art, 385, 129, .26f, ready > 0 ? s.faint() : s.word(5));
        // The same action re-summons when the focused piece is already bound, so only the label
        // changes.
        int summon = s.chip("label-summon", bound == focus ? "SUMMON AGAIN" : "SUMMON",
                334, 140, 436, 164, 3, 16, .28f);
        s.hitChip("button-summon", "weapon:" + focus, summon, "label-summon");
        String held = bound < 0 ? "NOTHING BOUND" : "BOUND: " + arcana(bound);
        s.textFitD("weapons-bound", held, 385, 186, 150, .24f, 1, bound < 0 ? s.soft() : s.word(3));
        return "Click a gear card to summon it. One piece of gear is bound at a time; kills level it up.";
    }

    /**
     * Lays out a three-reel slot of head items with step and spin chips on the right, three face
     * chips with the mood text they select, and two chips for the night body and head looks.
     */
    static String faces(HollowHarvestSign.Sign s, HollowHarvestPumpkinControls.Open st) {
        class_3222 p = s.menu.owner();
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(p.method_5682()).player(p.method_5667());
        s.split(326);
        int count = HollowHarvestPumpkinSkins.skinCount();
        // floorMod keeps a negative stored selection in range, and Math.max(1, count) avoids a
        // modulo by zero when there are no skins, in which case skin is 0.
        int skin = Math.floorMod(HollowHarvestPumpkinSkins.selected(p), Math.max(1, count));
        // Only three faces exist, so any stored style wraps into 0..2.
        int face = Math.floorMod(soul.pumpkinStyle, 3);
        s.header("faces-title", "FACES & HEADS", 104, 17, .42f, s.word(6), 18, 196, 6);
        ArrayList<class_1799> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(HollowHarvestPumpkinSkins.item(i));
        }
        s.reel(items, skin, st.reelStart, st.reelMode);
        s.tube(HollowHarvestSlots.PAYLINE, 2, 128);
        // Each reel gets its own hit rectangle, all sending "skin-spin". Across, it spans r[0] -
        // r[4]/2 to r[0] + r[2] - r[4]/2, leaned at the reel's vertical middle; down, it spans
        // r[1] to r[1] + r[3].
        for (int i = 0; i < 3; i++) {
            float[] r = HollowHarvestSlots.REEL[i];
            float mid = r[1] + r[3] / 2;
            s.hit("skin-reel-" + i, "skin-spin", s.lean(r[0] - r[4] / 2, mid), r[1],
                    s.lean(r[0] + r[2] - r[4] / 2, mid), r[1] + r[3],
                    "label-skin-spin", 3, i);
        }
        String head = "HEAD " + (skin + 1) + " / " + count;
        s.header("faces-head", head, 396, 17, .36f, s.word(5), 340, 456, 5);
        String name = HollowHarvestSign.upper(HollowHarvestPumpkinSkins.name(skin));
        s.textFitD("faces-name", name, 396, 32, 140, .24f, 1, s.white());
        s.textD("faces-caption", "FACE \u00b7 MOOD", 396, 43, .23f, s.soft());
        // Palette codes for the three faces, used for each chip's colour and for the mood text of
        // the current face.
        int[] codes = {4, 3, 5};
        for (int i = 0; i < 3; i++) {
            // Only the first word of each face name is used as the chip label.
            String label = HollowHarvestSign.upper(HollowHarvestHelmet.faceName(i).split(" ")[0]);
            int chip = s.chip("label-face-" + i, label, 340, 50 + i * 22, 450, 68 + i * 22,
                    codes[i], i == face ? 16 : 0, .26f);
            // Face chips send actions 20, 21 and 22 by index.
            s.hitChip("ability-" + (20 + i), "cast:" + (20 + i), chip, "label-face-" + i);
        }
        s.textFitD("faces-mood", HollowHarvestSign.upper(HollowHarvestHelmet.mood(face)), 396, 125, 144, .24f, 2,
                s.word(codes[face]));
        int prev = s.chip("label-skin-prev", "\u25c0", 338, 140, 364, 164, 4, 0, .30f);
        s.hitChip("button-skin-prev", "skin-prev", prev, "label-skin-prev");
        int spin = s.chip("label-skin-spin", "SPIN", 372, 140, 426, 164, 3, 16, .28f);
        s.hitChip("button-skin-spin", "skin-spin", spin, "label-skin-spin");
        int next = s.chip("label-skin-next", "\u25b6", 434, 140, 460, 164, 4, 0, .30f);
        s.hitChip("button-skin-next", "skin-next", next, "label-skin-next");
        s.textFitD("faces-note", "COSMETIC \u00b7 YOUR GEAR STAYS AS IT IS", 396, 186, 150, .24f, 1,
                s.soft());
        // Both look chips take their labels from HollowHarvestLook and get flag 16 when the
        // player's own body or head is in use.
        int bodyChip = s.chip("label-night-body", HollowHarvestLook.bodyLabel(p),
                104, 186, 186, 206, 3, HollowHarvestLook.ownBody(p) ? 16 : 0, .25f);
        s.hitChip("ability-310", "cast:310", bodyChip, "label-night-body");
        int headChip = s.chip("label-night-head", HollowHarvestLook.headLabel(p),
                192, 186, 272, 206, 3, HollowHarvestLook.ownHead(p) ? 16 : 0, .25f);
        s.hitChip("ability-311", "cast:311", headChip, "label-night-head");
        return "Step or spin the reels to wear a head. A face chip picks your carving and its mood.";
    }

    /** The short effect under each chalk card, plus each chalk's crafting recipe. */
    private static final String[] CHALK_USE = {
            "+1 ANY RITE", "+4 RENEWAL", "+4 GUARDIAN", "+4 LANTERN"};

    /**
     * Indexed in step with CHALK_USE and with HollowHarvestChalk.Kind.values(); chalkInfo reads
     * all three with the same index.
     */
    private static final String[] CHALK_RECIPE = {
            "bone meal + clay ball + flint",
            "Ashen chalk + gold nugget + sunflower",
            "Ashen chalk + iron nugget + lapis lazuli",
            "Ashen chalk + blaze powder + coal"};

    /**
     * Draws the renewal rite, the eight-point circle around the current scarecrow, two smaller
     * rite cards, up to four chalk cards and an attune or unbind chip. Every rite shares one rest
     * cooldown.
     */
    static String rituals(HollowHarvestSign.Sign s, HollowHarvestPumpkinControls.Open st) {
        class_3222 p = s.menu.owner();
        long ow = p.method_5682().method_30002().method_8510();
        HollowHarvestRitualStore rituals = HollowHarvestRitualStore.get(p.method_5682());
        // One rest deadline per player covers all rites; a player with no entry reads 0 and counts
        // as ready.
        long rest = rituals.cooldowns.getOrDefault(p.method_5667(), 0L) - ow;
        boolean resting = rest > 0, bound = rituals.scarecrows.containsKey(p.method_5667());
        class_1297 center = ritualCenter(p);
        boolean[] lit = points(p, center);
        int litCount = 0;
        for (boolean b : lit) if (b) litCount++;
        // Garden power is read only when a scarecrow was found; otherwise it is 0 and the label
        // shows a dash.
        int garden = center == null ? 0
                : HollowHarvestRituals.environment(p.method_51469(), center.method_24515()).power();
        // Cached on the open state so signature can reuse it between its periodic recalculations.
        st.garden = garden;
        s.header("rituals-title", "RITUAL BOOK", 84, 17, .42f, s.word(6), 18, 160, 6);
        s.textD("rituals-garden", center == null ? "GARDEN \u2014 / 12"
                : "GARDEN " + garden + " / 12", 300, 17, .30f, s.word(5));
        s.textD("rituals-rest", resting ? "REST " + (rest + 19) / 20 + " S" : "READY",
                424, 17, .28f, resting ? s.soft() : s.word(3));
        float rx = s.lean(68, 100);
        int renewal = s.card(rx, 100, 104, 136, resting ? 2 : 0);
        s.mainIcon(class_1802.field_17518, rx, 58, 36, resting);
        // The rest ring uses a full length of 1800 ticks, 90 seconds.
        if (resting) s.ring(rx, 58, 23, 5, s.now() + rest, 1800);
        float rroom = HollowHarvestSign.cardRoom(104, 136);
        s.text("ritual-220-title", "HARVEST RENEWAL",
                rx, 92, HollowHarvestSign.fit("HARVEST RENEWAL", rroom, .28f), s.ink());
        s.text("ritual-220-detail", "+30 DREAD", rx, 106, .24f, s.word(5));
        // The three offering icons sit 1.3 icon sizes apart, centred under the card.
        offerings(s, rx, 130, 18, class_1802.field_17518, class_1802.field_8324, class_1802.field_8725);
        s.textFit("ritual-220-offer", "OFFER ALL THREE", rx, 149, rroom, .24f, 1, s.faint());
        s.hitCard("ability-220", "cast:220", renewal, "ritual-220-title");

        // The circle: eight dots placed by their ring offsets, lit where a point is marked.
        float cx = s.lean(240, 100);
        int circle = s.card(cx, 100, 168, 136, 0);
        float ccy = 74f;
        List<class_2338> ring = HollowHarvestRituals.ringOffsets();
        // At most eight dots, matching the eight flags returned by points.
        for (int i = 0; i < Math.min(8, ring.size()); i++) {
            class_2338 o = ring.get(i);
            // The dot angle comes from the offset's x and z, and the dot is placed on an ellipse
            // of radii 44 by 32; an offset of (2, 0, 2) gives 45 degrees, about 31.1 across and
            // 22.6 down.
            double a = Math.atan2(o.method_10260(), o.method_10263());
            s.dot(cx + (float) Math.cos(a) * 44, ccy + (float) Math.sin(a) * 32, 4.5f, 5, lit[i]);
        }
        // A 40-point ellipse through the dots, drawn in style 5 once all eight points are lit.
        s.tube(ellipse(cx, ccy, 44, 32, 40), litCount == 8 ? 5 : 4, 64);
        // Shows a different icon when a scarecrow is bound, and draws it dimmed when no scarecrow
        // is in range.
        s.icon(bound ? class_1802.field_17528 : decoyIcon().method_7909(), cx, ccy, 24,
                center == null);
        float croom = HollowHarvestSign.cardRoom(168, 136);
        s.text("ritual-circle-title", "THE HARVEST CIRCLE", cx, 121,
                HollowHarvestSign.fit("THE HARVEST CIRCLE", croom, .28f), s.ink());
        // Resting wins over a missing scarecrow, which wins over the point count; READY is added
        // only at 8 of 8.
        String status = resting ? "RESTING \u00b7 " + litCount + " / 8 POINTS"
                : center == null ? "NO SCARECROW WITHIN 8 BLOCKS"
                : litCount + " / 8 POINTS" + (litCount == 8 ? " \u00b7 READY" : "");
        s.textFit("ritual-circle-detail", status, cx, 137, croom, .24f, 1,
                litCount == 8 && !resting ? s.word(5) : s.faint());
        s.hitCard("button-circle", "circle", circle, "ritual-circle-title");

        // Both smaller rites share the rest state, and their card positions are the only layout
        // difference between them.
        ritualCard(s, 221, 400, 64, "GUARDIAN ROOT", "RESISTANCE I", class_1802.field_8620,
                resting, rest, class_1802.field_8620, class_1802.field_8606, class_1802.field_8725);
        ritualCard(s, 222, 400, 136, "SOUL LANTERN", "SIGHT + BREATH", class_1802.field_8070,
                resting, rest, class_1802.field_8601, class_1802.field_8070, class_1802.field_8725);
        HollowHarvestChalk.Kind[] kinds = HollowHarvestChalk.Kind.values();
        // Capped at four because CHALK_USE and CHALK_RECIPE hold four entries each.
        for (int i = 0; i < kinds.length && i < 4; i++) {
            float x = 50 + 78 * i, y = 190;
            float lx = s.lean(x, y);
            int card = s.card(lx, y, 70, 32, 0);
            // Text starts to the right of the icon edge at lx - 16, so names and effects share the
            // remaining width.
            float[] t = HollowHarvestSign.beside(lx, 70, 32, lx - 16);
            s.icon(HollowHarvestChalk.item(kinds[i]), lx - 24, y, 16, false);
            String name = HollowHarvestSign.upper(kinds[i].id);
            s.textFit("chalk-" + i + "-title", name, t[0], y - 6, t[1], .24f, 1, kinds[i].color);
            s.textFit("chalk-" + i + "-detail", CHALK_USE[i], t[0], y + 6.5f, t[1], .23f, 1, s.faint());
            s.hitCard("button-chalk:" + i, "chalk:" + i, card, "chalk-" + i + "-title");
        }
        // Binding sends action 223; once bound, the same chip sends 224 to unbind.
        int action = bound ? 224 : 223;
        String bind = bound ? "UNBIND SCARECROW" : "ATTUNE SCARECROW";
        int chip = s.chip("label-bind", bind, 326, 178, 458, 202, bound ? 5 : 4, 0, .25f);
        s.hitChip("ability-" + action, "cast:" + action, chip, "label-bind");
        return "Click a rite to perform it at your scarecrow. Click the circle or a chalk to read how.";
    }

    /** A small rite card: icon, title, effect and its three offerings. */
    private static void ritualCard(HollowHarvestSign.Sign s, int action, float x, float y, String title,
                                   String sub, class_1792 icon, boolean resting,
                                   long rest, class_1792 a,
                                   class_1792 b, class_1792 c) {
        // Lays the icon on the left, with title, effect and offerings beside it, so callers give
        // only the centre and contents.
        float lx = s.lean(x, y);
        int card = s.card(lx, y, 124, 64, resting ? 2 : 0);
        float[] t = HollowHarvestSign.beside(lx, 124, 64, lx - 28);
        s.mainIcon(icon, lx - 42, y - 6, 28, resting);
        // Shares the 1800-tick ring length with the renewal card, because all rites share one
        // rest.
        if (resting) s.ring(lx - 42, y - 6, 18, 5, s.now() + rest, 1800);
        String key = "ritual-" + action;
        s.textFit(key + "-title", title, t[0], y - 17, t[1], .28f, 1, s.ink());
        s.textFit(key + "-detail", sub, t[0], y - 4, t[1], .24f, 1, s.word(5));
        offerings(s, t[0], y + 16, 15, a, b, c);
        s.hitCard("ability-" + action, "cast:" + action, card, key + "-title");
    }

    /**
     * Three icons at -1.3, 0 and +1.3 icon sizes from lx.
     */
    private static void offerings(HollowHarvestSign.Sign s, float lx, float y, float size,
                                  class_1792 a, class_1792 b,
                                  class_1792 c) {
        s.icon(a, lx - size * 1.3f, y, size, false);
        s.icon(b, lx, y, size, false);
        s.icon(c, lx + size * 1.3f, y, size, false);
    }

    /** The scarecrow a ritual reads: the bound one, or else the nearest own living decoy within eight blocks. */
    static class_1297 ritualCenter(class_3222 p) {
        // A bound scarecrow always wins, whatever its distance.
        class_1297 bound = HollowHarvestRitualScarecrows.center(p);
        if (bound != null) return bound;
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(p.method_5682()).player(p.method_5667());
        String dimension = p.method_51469().method_27983().method_29177().toString();
        class_1297 best = null;
        // 64 is eight squared, matching the eight-block range in the status text.
        double distance = 64;
        for (HollowHarvestStore.Effigy e : soul.effigies) {
            // Skips effigies recorded in another dimension, and those whose stored position fails
            // the world's check.
            if (!e.dimension.equals(dimension) || !p.method_51469().method_22340(e.pos)) continue;
            class_1297 entity = p.method_51469().method_14190(e.entity);
            // A candidate must be a living, alive entity owned by this player and no farther than
            // the best so far; because of <=, a later candidate at the same distance replaces an
            // earlier one.
            if (entity instanceof class_1309 living && living.method_5805()
                    && p.method_5667().equals(HollowHarvestOrigin.effigyOwner(entity))
                    && entity.method_5858(p) <= distance) {
                distance = entity.method_5858(p);
                best = entity;
            }
        }
        return best;
    }

    /** The ring around the scarecrow: redstone blocks, or this player's chalk facing inward. */
    static boolean[] points(class_3222 p, class_1297 center) {
        // All eight flags start false and stay false when there is no scarecrow, or when a ring
        // position fails the world check.
        boolean[] lit = new boolean[8];
        if (center == null) return lit;
        class_3218 level = p.method_51469();
        class_2338 base = center.method_24515();
        HollowHarvestRitualStore store = HollowHarvestRitualStore.get(p.method_5682());
        List<class_2338> ring = HollowHarvestRituals.ringOffsets();
        for (int i = 0; i < Math.min(8, ring.size()); i++) {
            class_2338 at = base.method_10081(ring.get(i));
            if (!level.method_22340(at)) continue;
            class_2680 state = level.method_8320(at);
            // This block lights a point whoever placed it and whichever way it faces.
            if (state.method_27852(class_2246.field_10091)) {
                lit[i] = true;
            } else if (HollowHarvestChalk.kind(state) != null) {
                // Chalk counts only when it is this player's mark and faces the scarecrow.
                HollowHarvestRitualStore.Glyph mark = store.glyph(level, at);
                // A chalk point needs a stored glyph owned by this player and a FACING equal to
                // the inward direction for that ring offset; chalk of another player, or facing
                // the wrong way, stays unlit.
                lit[i] = mark != null && p.method_5667().equals(mark.owner())
                        && state.method_11654(HollowHarvestChalkGlyphBlock.FACING)
                        == HollowHarvestChalk.inward(ring.get(i));
            }
        }
        return lit;
    }

    /** A plain reading of one chalk kind, for the question bubble. */
    static String chalkInfo(int i) {
        HollowHarvestChalk.Kind[] kinds = HollowHarvestChalk.Kind.values();
        // Out-of-range indexes give an empty string instead of throwing.
        if (i < 0 || i >= kinds.length) return "";
        HollowHarvestChalk.Kind k = kinds[i];
        // Capitalises only the first letter of the kind id, so an id "abc" reads "Abc".
        String name = k.id.substring(0, 1).toUpperCase(Locale.ROOT) + k.id.substring(1);
        // The effect text is lowercased into the sentence, giving for example "+4 renewal power".
        return name + " chalk: " + CHALK_USE[i].toLowerCase(Locale.ROOT) + " power, " + k.charges
                + " marks. Craft: " + CHALK_RECIPE[i] + ".";
    }

    /** The circle bubble, in plain words (the status may carry a mojibake dot). */
    static String circleInfo(class_3222 p) {
        // Turns the two-character sequence U+00C2 U+00B7 into a single middle dot before trimming.
        String status = HollowHarvestRituals.status(p).replace("\u00c2\u00b7", "\u00b7").trim();
        // Adds a full stop only when the status lacks one, so the two sentences never get a
        // doubled stop.
        return status + (status.endsWith(".") ? " " : ". ")
                + "Eight marks two blocks from the scarecrow: corners and side centres, all redstone"
                + " or one chalk kind.";
    }

    /**
     * Shows five stat rows with rank bars and a spend chip each, a progress bar toward the next
     * point, and three wish slots bound to held items.
     */
    static String growth(HollowHarvestSign.Sign s, HollowHarvestPumpkinControls.Open st) {
        class_3222 p = s.menu.owner();
        HollowHarvestFortune.Bank bank = HollowHarvestFortune.bank(p);
        List<HollowHarvestFortune.Choice> stats = HollowHarvestFortune.choices(p, 1);
        s.header("growth-title", "GROWTH & WISHES", 100, 17, .42f, s.word(6), 18, 190, 6);
        String legend = "LEGEND " + bank.level + " \u00b7 " + bank.points
                + (bank.points == 1 ? " POINT" : " POINTS");
        s.header("growth-legend", legend, 330, 17, .30f, s.word(5), 262, 398, 5);
        int[] codes = {3, 4, 5, 3, 4};
        // Rows stop at five or at the list size, whichever is smaller; ranks are read by the same
        // index as the choices.
        for (int i = 0; i < 5 && i < stats.size(); i++) {
            HollowHarvestFortune.Choice stat = stats.get(i);
            float y = 48 + i * 27;
            // Only the first word of each choice title is shown, in a 44-unit column.
            String name = HollowHarvestSign.upper(stat.title().split(" ", 2)[0]);
            int rank = bank.ranks[i];
            s.icon(stat.icon(), s.lean(22, y), y, 18, false);
            s.textFitD("growth-" + i + "-name", name, 62, y, 44, .26f, 1, s.ink());
            float bx = s.lean(90, y);
            // Rank out of 10 sets the bar fraction, so rank 7 fills 0.7.
            s.bar(bx, y, 150, 11, rank / 10f, codes[i], 10, 0);
            s.text("growth-" + i + "-rank", rank + " / 10", bx + 172, y, .24f, s.white());
            // The plus chip gets flag 16 only with a spare point and a rank below 10; otherwise it
            // gets 2 but still registers its hit area.
            boolean can = bank.points > 0 && rank < 10;
            int chip = s.chip("label-grow-" + i, "+", 288, y - 10, 314, y + 10, 3,
                    can ? 16 : 2, .32f);
            // Stat rows send actions 242 to 246.
            s.hitChip("ability-" + (242 + i), "cast:" + (242 + i), chip, "label-grow-" + i);
        }
        float py = 186f;
        float px = s.lean(90, py);
        s.textD("growth-next", "NEXT POINT", 50, py, .24f, s.soft());
        // At level 50 the bar is full and the counter reads MAX; otherwise the fraction is kills
        // over needed, so 3 of 10 gives 0.3, and needed is floored at 1 to avoid dividing by zero.
        s.bar(px, py, 150, 6, bank.level >= 50 ? 1f
                : (float) bank.kills / Math.max(1, bank.needed()), 4, 0, 0);
        s.textFit("growth-kills", bank.level >= 50 ? "MAX" : bank.kills + " / " + bank.needed(),
                px + 172, py, 36, .24f, 1, s.soft());
        // Wish slots: clicking one binds the held item.
        for (int i = 0; i < 3; i++) {
            // Wish cards sit at y 52, 106 and 160.
            float y = 52 + 54 * i;
            float lx = s.lean(400, y);
            class_1799 wish = bank.wishes[i];
            boolean empty = wish.method_7960();
            int card = s.card(lx, y, 124, 48, empty ? 2 : 0);
            float[] t = HollowHarvestSign.beside(lx, 124, 48, lx - 28);
            // An empty slot shows a fixed placeholder item, drawn dimmed.
            s.mainIcon(empty ? new class_1799(class_1802.field_8407) : wish, lx - 42, y, 28, empty);
            s.text("wish-" + i + "-title", "WISH " + (i + 1), t[0], y - 10, .28f, s.ink());
            String what = empty ? "HOLD AN ITEM, CLICK" : HollowHarvestSign.upper(wish.method_7964().getString());
            s.textFit("wish-" + i + "-detail", what, t[0], y + 6, t[1], .24f, 2,
                    empty ? s.faint() : s.word(5));
            // Wish slots send actions 247 to 249; the return text says an empty hand clears the
            // slot.
            s.hitCard("ability-" + (247 + i), "cast:" + (247 + i), card, "wish-" + i + "-title");
        }
        return "Spend a point with +. Hold an item and click a wish to bind it; an empty hand clears it.";
    }

    private static final String[] NUMERAL = {"I", "II", "III"};
    private static final String[] RARITY_NAME = {"COMMON", "RARE", "LEGENDARY"};

    /**
     * Card art size and the larger slot frame, both in layout units, with T_Y as the shared row
     * centre.
     */
    static final float T_CARD_W = 62, T_CARD_H = 93;
    static final float T_SLOT_W = 72, T_SLOT_H = 106, T_Y = 84;
    static final float[] TAROT_X = {48, 130, 212, 294};
    /**
     * Card planes sit at depth .108 and icons at .104. One layout unit is 0.009166667 item units,
     * so a 62 by 93 card becomes about 0.568 by 0.853.
     */
    static final float PLANE_Z = .108f, ICON_Z = .104f,
            // Scale of one layout unit in item space.
            UNIT = 0.009166667f;

    /**
     * Draws a face-down deck with a reshuffle chip, three hand slots with bind chips, a
     * description or hint line, six bound-card slots, a fortune chip and a kill counter.
     */
    static String tarot(HollowHarvestSign.Sign s, HollowHarvestPumpkinControls.Open st) {
        class_3222 p = s.menu.owner();
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(p.method_5682()).player(p.method_5667());
        List<HollowHarvestTarot.Offer> offers = HollowHarvestCrusade.offers(p);
        boolean hand = !offers.isEmpty();
        boolean full = HollowHarvestCrusade.remaining(p) == 0;
        // Six cards can be bound per life, so bound is six minus the remaining count.
        int bound = 6 - HollowHarvestCrusade.remaining(p);
        int free = HollowHarvestCrusade.freeRerolls(p);
        int cost = HollowHarvestCrusade.cost(p, 12);
        int cool = HollowHarvestCrusade.rerollSeconds(p);
        int rewards = HollowHarvestCrusade.rewards(p);
        // Reshuffling needs room to bind and no cooldown. With a hand it also needs a free reroll
        // or enough dread; with no hand only a free reroll deals. For example, a hand, no free
        // rerolls, 10 dread and cost 12 give false.
        boolean canReshuffle = !full && cool == 0 && (hand ? (free > 0 || soul.dread >= cost) : free > 0);
        // The dealing animation is shown only when there is a hand to deal.
        boolean dealing = st.dealing && hand;
        // A focused card index outside the hand, or any index with no hand, becomes -1.
        int focus = hand && st.card >= 0 && st.card < offers.size() ? st.card : -1;
        // The slide animation applies to one build only, then resets.
        int smooth = st.slide ? 10 : 0;
        // Cleared here, so the next build draws without the smoothing unless the controls set the
        // flag again.
        st.slide = false;
        float cy = T_Y;

        s.header("tarot-title", "TAROT", 62, 17, .5f, s.word(6), 18, 108, 6);
        String status = full ? "ALL SIX CARDS BOUND"
                : hand ? "CHOOSE ONE \u00b7 BOUND UNTIL DEATH"
                : free > 0 ? "NO HAND \u00b7 A FREE RESHUFFLE DEALS ONE"
                : "NO HAND \u00b7 EARN ONE WITH 10 KILLS";
        s.textFitD("tarot-status", status, 222, 17, 214, .26f, 1,
                hand ? s.word(3) : s.soft());
        s.header("tarot-bound", "BOUND " + bound + " / 6", 406, 17, .36f,
                s.word(5), 346, 466, 5);

        s.tube(new float[]{340, 28, 340, 204}, 5, 128);

        // The face-down deck: three stacked card backs.
        float deckLx = s.lean(TAROT_X[0], cy);
        // Flag 4 is always set, and 2 is added when reshuffling is not possible.
        int deck = s.card(deckLx, cy, T_SLOT_W, T_SLOT_H, 4 | (canReshuffle ? 0 : 2));
        // Drawn back to front, k = 2 first; each layer moves 2.5 units right and up and slightly
        // nearer, so the backs look stacked.
        for (int k = 2; k >= 0; k--) {
            tarotPlane(s, "tarot-deck-" + k, HollowHarvestTarotArtwork.backItem(), k,
                    TAROT_X[0] + k * 2.5f, cy - k * 2.5f, 0, PLANE_Z + k * .0012f, 0);
        }
        // Chips and text under the slots are centred 3.3 units right of the slot centre.
        float dx = TAROT_X[0] + 3.3f;
        int reshuffle = s.chip("tarot-reshuffle", "RESHUFFLE", dx - 34, 143, dx + 34, 161,
                3, canReshuffle ? 16 : 2, .25f);
        s.hitChip("button-reshuffle", "reshuffle", reshuffle, "tarot-reshuffle", 1, deck);
        // The deck itself also reshuffles; it passes no label key.
        s.hitCard("button-deck", "reshuffle", deck, null);
        // Precedence is bound full, then cooldown, then free rerolls, then the dread price.
        String costLine = full ? "BOUND FULL" : cool > 0 ? "READY IN " + cool + " S"
                : free > 0 ? free + " FREE" : cost + " DREAD";
        s.textFitD("tarot-cost", costLine, dx, 171, T_SLOT_W + 6, .24f, 1,
                !full && cool <= 0 ? (free > 0 ? s.word(3) : s.word(5)) : s.faint());

        // The hand: up to three offered cards.
        for (int i = 0; i < 3; i++) {
            // Hand slots sit at x 130, 212 and 294.
            float x = TAROT_X[i + 1], lx = s.lean(x, cy);
            float cx = x + 3.3f;
            boolean has = i < offers.size();
            HollowHarvestTarot.Offer card = has ? offers.get(i) : null;
            boolean unlucky = has && HollowHarvestCrusade.unlucky(card.id());
            int slot = s.card(lx, cy, T_SLOT_W, T_SLOT_H, has ? (focus == i ? 1 : 0) : 6);
            if (has) {
                // While dealing, each card plane is shifted back by its distance from the deck in
                // item units, so it starts at the deck. If lean leaves x unchanged, slot 0 is 82
                // units away, a shift of about 0.75.
                float shift = dealing ? (lx - deckLx) * UNIT : 0;
                tarotPlane(s, "tarot-card-" + i, HollowHarvestTarotArtwork.frontItem(), i, x, cy, shift,
                        PLANE_Z, smooth);
                // Card text and icons are left out during the deal, so only the moving planes
                // show.
                if (!dealing) {
                    int ink = unlucky ? 0xff5a4a : s.ink();
                    s.text("tarot-" + i + "-numeral", NUMERAL[i], lx, cy - 33, .34f, s.ink());
                    s.textFit("tarot-" + i + "-title", HollowHarvestSign.upper(card.title()), lx, cy - 14,
                            T_CARD_W - 10, .26f, 2, ink);
                    tarotIcon(s, "tarot-" + i + "-icon", card.icon(), lx, cy + 8, 22);
                    // The skull marks that a bound card lasts until death.
                    tarotIcon(s, "tarot-" + i + "-skull", class_1802.field_8398, lx, cy + 38, 11);
                    // A rarity outside 0..2 shows a blank label; unlucky cards show UNLUCKY
                    // whatever their rarity.
                    int rarity = HollowHarvestCrusade.rarity(card.id());
                    s.textFitD("tarot-" + i + "-rarity", unlucky ? "UNLUCKY"
                            : rarity >= 0 && rarity < 3 ? RARITY_NAME[rarity] : "", cx, 171,
                            T_SLOT_W - 6, .24f, 1, unlucky ? 0xff5a4a
                                    : rarity == 2 ? s.word(5) : rarity == 1 ? s.word(4) : s.faint());
                }
                // While dealing, the card is clickable but passes no title key.
                s.hitCard("button-card:" + i, "card:" + i, slot, dealing ? null : "tarot-" + i + "-title");
            } else {
                s.text("tarot-" + i + "-title", "EMPTY", lx, cy + 34, .28f, s.faint());
            }
            // Empty slots draw an EMPTY chip with no hit area; unlucky cards read CURSED and get
            // flag 2 with colour 9.
            int bind = s.chip("tarot-bind-" + i, has ? (unlucky ? "CURSED" : "BIND " + NUMERAL[i])
                    : "EMPTY", cx - 31, 143, cx + 31, 161, unlucky ? 9 : 3,
                    has && !unlucky ? (focus == i ? 16 : 0) : 2, .25f);
            if (has) s.hitChip("button-bind:" + i, "bind:" + i, bind, "tarot-bind-" + i, 1, slot);
        }

        // With a focused card and no deal in progress, the bottom area shows its name and
        // description; otherwise a hint chosen by state.
        if (focus >= 0 && !dealing) {
            HollowHarvestTarot.Offer card = offers.get(focus);
            boolean unlucky = HollowHarvestCrusade.unlucky(card.id());
            s.textFitD("tarot-name", NUMERAL[focus] + " \u00b7 " + HollowHarvestSign.upper(card.title()), 180, 183,
                    318, .28f, 1, unlucky ? 0xff5a4a : s.word(3));
            s.textFitD("tarot-desc", card.description(), 180, 196, 318, .24f, 2,
                    unlucky ? 0xff5a4a : s.ink());
        } else {
            String hint = full ? "SIX CARDS BIND THIS LIFE \u00b7 DEATH BEGINS A NEW HARVEST"
                    : hand ? "CLICK A CARD TO READ IT \u00b7 CLICK IT AGAIN, OR BIND, TO KEEP IT UNTIL DEATH"
                    : free > 0 ? "RESHUFFLE DEALS A NEW HAND OF THREE \u00b7 YOU PICK ONE"
                    : "KILL 10 HOSTILE CREATURES FOR A HAND \u00b7 FREE RESHUFFLES COME FROM FORTUNE";
            s.textFitD("tarot-hint", hint, 180, 190, 318, .24f, 2, s.soft());
        }

        // Six bound-card slots, then the fortune wheel chip and the kill counter.
        List<HollowHarvestTarot.Offer> boundCards = HollowHarvestCrusade.boundCards(p);
        // Bound slots form two rows of three, 40 units apart, at y 58 and 106.
        float[][] at = {{366, 58}, {406, 58}, {446, 58}, {366, 106}, {406, 106}, {446, 106}};
        for (int i = 0; i < 6; i++) {
            float lx = s.lean(at[i][0], at[i][1]);
            boolean has = i < boundCards.size();
            // Filled slots show the card icon and send "bound:<i>"; empty ones get flag 6 and no
            // hit area.
            int card = s.card(lx, at[i][1], 36, 44, has ? 0 : 6);
            if (has) {
                s.icon(boundCards.get(i).icon(), lx, at[i][1], 22, false);
                s.hitCard("button-bound:" + i, "bound:" + i, card, null);
            }
        }
        s.textFitD("tarot-bound-note", "BOUND UNTIL DEATH", 406, 136, 118, .24f, 1, s.faint());
        int fortune = s.chip("label-fortune", "FORTUNE WHEEL", 350, 148, 462, 168, 4, 0, .25f);
        s.hitChip("button-fortune", "fortune", fortune, "label-fortune");
        // Precedence is full, then hand ready, then the kill count toward the next hand of ten.
        String line = full ? "ALL SIX BOUND" : rewards > 0 ? "HAND READY"
                : HollowHarvestCrusade.kills(p) + " / 10 KILLS TO THE NEXT HAND";
        s.textFitD("tarot-kills", line, 406, 184, 118, .24f, 2,
                rewards > 0 && !full ? s.word(3) : s.soft());
        return "Click a card to read it; click it again, or BIND, to bind it until death. RESHUFFLE deals a new hand.";
    }

    /** One flat card plane, tagged with its art region and the sign's palette. */
    private static void tarotPlane(HollowHarvestSign.Sign s, String key, class_1792 art, int region,
                                   float x, float cy, float shift, float z, int smooth) {
        // Writes the region and the sign's theme as integers into the stack's compound tag under
        // hh_tarot_ keys, so each plane carries which part of the art and which palette it shows.
        class_1799 stack = new class_1799(art);
        class_2487 n = stack.method_7948();
        n.method_10569("hh_tarot_region", region);
        n.method_10569("hh_tarot_palette", s.theme);
        // The plane is placed at the leaned position converted to menu coordinates, drawn as a gui
        // item turned 180 degrees, scaled to card size in item units with depth .008, shifted
        // along x for the deal, and lit at level 15.
        Piece piece = s.menu.item(key, stack, HollowHarvestSign.menuX(s.lean(x, cy)),
                        HollowHarvestSign.menuY(cy), z, 1f).itemMode("gui").spin(180)
                .scale(T_CARD_W * UNIT, T_CARD_H * UNIT, .008f)
                .shift(shift, 0, 0)
                .light(15);
        // Smoothing is applied only when the caller passes a positive count, which tarot does once
        // per set slide flag.
        if (smooth > 0) piece.smooth(smooth);
    }

    /** One small symbol floating on the card, in item space. */
    private static void tarotIcon(HollowHarvestSign.Sign s, String key, class_1792 item,
                                  float lx, float cy, float size) {
        // Uses the same unit conversion as the card plane, with depth set to 5 percent of the
        // size, on the slightly nearer ICON_Z layer.
        s.menu.item(key, new class_1799(item), HollowHarvestSign.menuX(lx),
                        HollowHarvestSign.menuY(cy), ICON_Z, 1f).itemMode("gui")
                .scale(size * UNIT, size * UNIT, size * UNIT * .05f).light(15);
    }

    /**
     * Shown whenever build receives a page number with no case: one help card and one START chip
     * sending "start".
     */
    static String start(HollowHarvestSign.Sign s) {
        s.header("start-title", "HOLLOW HARVEST", 240, 30, .60f, s.word(6), 120, 360, 6);
        float lx = s.lean(240, 100);
        s.card(lx, 100, 300, 90, 0);
        s.mainIcon(class_1802.field_8693, lx - 110, 100, 44, false);
        s.text("start-help", "LIGHT THE CANDLE BEHIND YOUR FACE.\nYOUR PUMPKIN FORM WAKES EACH NIGHT.",
                lx + 30, 100, .24f, s.ink());
        int chip = s.chip("label-start", "START HOLLOW HARVEST", 146, 158, 334, 186, 3, 16, .30f);
        s.hitChip("button-start", "start", chip, "label-start");
        return "One start click. Your activation is saved.";
    }

    /** A hash of the state the open page shows, so it changes when the page would look different. */
    static long signature(HollowHarvestPumpkinControls.Open st) {
        // The rule is that every value a page draws must feed this hash, or its change will not
        // trigger a rebuild.
        class_3222 p = st.menu.owner();
        MinecraftServer server = p.method_5682();
        long ow = server.method_30002().method_8510();
        // Seeds the hash with the page and the active flag; an inactive player hashes nothing
        // more, so only a page switch or activation changes it.
        long h = st.page * 31L + (HollowHarvestOrigin.active(p) ? 1 : 0);
        if (!HollowHarvestOrigin.active(p)) return h;
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(server).player(p.method_5667());
        switch (st.page) {
            // Page 0 folds in only borrowing and whether tarot rewards are waiting.
            case 0 -> h = (h * 31 + (HollowHarvestOrigin.borrowing(p) ? 1 : 0)) * 31
                    + (HollowHarvestCrusade.rewards(p) > 0 ? 1 : 0);
            case 1 -> {
                h = h * 31 + soul.dread;
                h = h * 31 + HollowHarvestSpells.chosen(p);
                // Cooldowns are hashed as whole seconds left, so the value changes once a second
                // while counting instead of every tick, and every expired deadline maps to 0.
                for (long after : new long[]{soul.anchorAfter, soul.manifestAfter, soul.rootAfter,
                        soul.fearAfter, HollowHarvestSpells.Cooldowns.get(server).after
                        .getOrDefault(p.method_5667(), 0L)}) {
                    h = h * 31 + seconds(after - ow);
                }
            }
            case 2 -> {
                h = h * 31 + soul.dread + (HollowHarvestOrigin.borrowing(p) ? 7 : 0);
                Lure lure = selectedAnchor(p);
                // An absent lure adds -1, on adds 1 and off adds 0, plus three times the raw
                // selection.
                h = h * 31 + (lure == null ? -1 : lure.on() ? 1 : 0) + soul.selected * 3;
                for (HollowHarvestStore.Effigy e : soul.effigies) {
                    // Each decoy mixes its seconds left, the raw bits of its health and its hit
                    // count under separate multipliers, so a change in any one of them moves the
                    // hash.
                    h = h * 31 + seconds(e.expires - ow) * 97 + Float.floatToIntBits(e.health)
                            + e.hits * 7919;
                }
                // The count is added after the loop, so removing a decoy changes the hash even if
                // the remaining terms would match.
                h = h * 31 + soul.effigies.size();
            }
            case 3 -> {
                HollowHarvestArmory.Soul a = HollowHarvestArmory.Store.get(server)
                        .player(p.method_5667());
                h = h * 31 + a.summoned;
                for (int i = 0; i < 6; i++) {
                    h = h * 31 + a.xp[i] * 7 + seconds(a.ready[i] - ow);
                }
            }
            case 4 -> {
                h = h * 31 + HollowHarvestPumpkinSkins.selected(p) * 3 + soul.pumpkinStyle;
                // Multiplying by 4 leaves room for the look bits, two flags' worth.
                h = h * 4 + HollowHarvestLook.bits(p);
            }
            case 5 -> {
                HollowHarvestRitualStore rituals = HollowHarvestRitualStore.get(server);
                h = h * 31 + seconds(rituals.cooldowns.getOrDefault(p.method_5667(), 0L) - ow)
                        + (rituals.scarecrows.containsKey(p.method_5667()) ? 1000 : 0);
                class_1297 center = ritualCenter(p);
                h = h * 31 + (center == null ? -1 : center.method_5628());
                // Each of the eight lit flags takes one bit, so any point turning on or off
                // changes the hash.
                for (boolean b : points(p, center)) h = h * 2 + (b ? 1 : 0);
                // Garden power is recalculated only on server ticks that are multiples of 40; at
                // other times the value cached by the last ritual build is used.
                if (center != null && server.method_3780() % 40 == 0) {
                    h = h * 31 + HollowHarvestRituals.environment(p.method_51469(),
                            center.method_24515()).power();
                } else h = h * 31 + st.garden;
            }
            case 6 -> {
                HollowHarvestFortune.Bank b = HollowHarvestFortune.bank(p);
                h = h * 31 + b.points;
                h = h * 31 + b.level;
                h = h * 31 + b.kills;
                for (int r : b.ranks) h = h * 31 + r;
                for (class_1799 w : b.wishes) {
                    // Empty wishes add 0; filled ones add the raw registry id of the item, so
                    // swapping one item for another changes the hash.
                    h = h * 31 + (w.method_7960() ? 0 : class_7923.field_41178.method_10206(w.method_7909()));
                }
            }
            case 8 -> {
                h = h * 31 + HollowHarvestCrusade.rewards(p);
                h = h * 31 + HollowHarvestCrusade.kills(p);
                h = h * 31 + HollowHarvestCrusade.freeRerolls(p);
                h = h * 31 + HollowHarvestCrusade.rerollSeconds(p);
                h = h * 31 + HollowHarvestCrusade.remaining(p);
                for (int id : HollowHarvestCrusade.handIds(p)) h = h * 31 + id;
                h = h * 31 + (soul.dread >= HollowHarvestCrusade.cost(p, 12) ? 1 : 0);
                // Multiplying the focused card index by 7 keeps it from colliding with the dealing
                // bit.
                h = h * 31 + st.card * 7 + (st.dealing ? 1 : 0);
            }
            default -> { }
        }
        return h;
    }

    /**
     * Rounds ticks up to whole seconds: 1 and 20 give 1, 21 gives 2, and zero or negative gives 0.
     */
    private static long seconds(long ticks) {
        return ticks <= 0 ? 0 : (ticks + 19) / 20;
    }

    static HollowHarvestOrigin.EyeTarget picked(HollowHarvestPumpkinControls.Open st) {
        // Returns the first eye whose id equals the selection, or null when none matches or
        // nothing is selected.
        return st.eyes.stream().filter(e -> e.id().equals(st.selected)).findFirst().orElse(null);
    }

    static HollowHarvestOrigin.EyeTarget moonTarget(HollowHarvestPumpkinControls.Open st) {
        HollowHarvestOrigin.EyeTarget picked = picked(st);
        // Prefers the picked eye when available, then the first available eye in list order;
        // failing both it returns the picked eye, which may be null or unavailable.
        if (picked != null && picked.available()) return picked;
        return st.eyes.stream().filter(HollowHarvestOrigin.EyeTarget::available).findFirst().orElse(picked);
    }

    static String label(HollowHarvestOrigin.EyeTarget eye) {
        return HollowHarvestSign.upper(eye.name());
    }

    private static String coords(HollowHarvestOrigin.EyeTarget eye) {
        class_2338 pos = eye.pos();
        // Eyes without a position read "PLACE UNKNOWN".
        return pos == null ? "PLACE UNKNOWN"
                : pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260();
    }

    private static String hp(HollowHarvestOrigin.EyeTarget eye) {
        // Both values must be finite, health non-negative and the maximum positive; otherwise "HP
        // UNKNOWN". Values are rounded to whole numbers, so 13.6 of 20 reads "HP 14 / 20".
        return Float.isFinite(eye.health()) && Float.isFinite(eye.maxHealth())
                && eye.health() >= 0 && eye.maxHealth() > 0
                ? String.format(Locale.ROOT, "HP %.0f / %.0f", eye.health(), eye.maxHealth())
                : "HP UNKNOWN";
    }

    private static float health(HollowHarvestOrigin.EyeTarget eye) {
        // Health over maximum, clamped to 0..1, so 5 of 20 gives 0.25; a maximum of 0 or a
        // non-finite health gives 0.
        return eye.maxHealth() > 0 && Float.isFinite(eye.health())
                ? Math.max(0, Math.min(1, eye.health() / eye.maxHealth())) : 0;
    }

    private static float progress(int level, int xp) {
        // Level 5 and above always counts as full.
        if (level >= 5) return 1f;
        // Expects a level of 1 to 4 here, since it reads the table at level - 1. If the thresholds
        // were 10 and 30, xp 20 would give 0.5; the span is floored at 1 so equal thresholds do
        // not divide by zero.
        int from = HollowHarvestArmory.LEVEL_XP[level - 1], to = HollowHarvestArmory.LEVEL_XP[level];
        return Math.max(0, Math.min(1, (xp - from) / (float) Math.max(1, to - from)));
    }

    static String arcana(int index) {
        String name = HollowHarvestArmory.name(index);
        // Keeps the last space-separated word of the gear name, so a name "Old Iron Staff" becomes
        // "THE STAFF"; a name with no space keeps the whole name.
        return "THE " + HollowHarvestSign.upper(name.substring(name.lastIndexOf(' ') + 1));
    }

    static class_1792 stakeIcon() {
        // Falls back to a fixed vanilla item when the stake item is unavailable.
        class_1792 item = HollowHarvestSpells.stakeItem();
        return item == null ? class_1802.field_8600 : item;
    }

    static class_1792 moonIcon() {
        // Same fallback pattern as stakeIcon, for the travel sigil item.
        class_1792 item = HollowHarvestTravelSigil.item();
        return item == null ? class_1802.field_8634 : item;
    }

    static class_1799 decoyIcon() {
        // Looks up one item id in the item registry and uses it only if it is registered;
        // otherwise a fixed vanilla item stands in.
        class_2960 id = new class_2960("dummmmmmy", "target_dummy");
        return new class_1799(class_7923.field_41178.method_10250(id)
                ? class_7923.field_41178.method_10223(id) : class_1802.field_8694);
    }

    /**
     * name is the one-based anchor label, on is the lure flag and temporary marks an anchor whose
     * lure state is hidden.
     */
    record Lure(String name, boolean on, boolean temporary) {}

    static Lure selectedAnchor(class_3222 p) {
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(p.method_5682()).player(p.method_5667());
        if (soul.anchors.isEmpty()) return null;
        // floorMod wraps the stored selection into the list, so selection 5 with three anchors
        // picks index 2, labelled "P3", and -1 picks the last.
        int i = Math.floorMod(soul.selected, soul.anchors.size());
        HollowHarvestStore.Anchor a = soul.anchors.get(i);
        return new Lure("P" + (i + 1), a.lure, a.temporary);
    }

    /**
     * Returns steps points as flat x, y pairs around the centre, starting at angle 0 and without
     * repeating the first point; 40 steps give 80 floats, 9 degrees apart.
     */
    private static float[] ellipse(float cx, float cy, float rx, float ry, int steps) {
        float[] p = new float[steps * 2];
        for (int i = 0; i < steps; i++) {
            double a = Math.PI * 2 * i / steps;
            p[i * 2] = cx + (float) Math.cos(a) * rx;
            p[i * 2 + 1] = cy + (float) Math.sin(a) * ry;
        }
        return p;
    }
}
