package dev.prince.grimwake.goblin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.prince.grimwake.goblin.sidebarmixin.GoblinChatAccess;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_156;
import net.minecraft.class_1659;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_303;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_3532;
import net.minecraft.class_408;
import net.minecraft.class_4587;
import net.minecraft.class_7923;

/**
 * The Loot Goblin's side bar.
 *
 * This class draws ONLY when {@link #draw} is called and the side bar is the
 * mode ({@code GoblinHud.mode == 1}). A failure is reported through
 * {@link #fail}, because a broken side bar must never break the status bar.
 */
public final class GoblinSidebar {
    private GoblinSidebar() { }

    // ---- Art (see assets/grimwake_reborn/textures/gui/goblin_sidebar) ----
    static final class_2960 LEAVES =
            new class_2960("grimwake_reborn", "textures/gui/goblin_sidebar/leaves.png");
    static final class_2960 GLINT =
            new class_2960("grimwake_reborn", "textures/gui/goblin_sidebar/glint.png");

    // The coin IS the vanilla item, so it rides the player's resource pack.
    static final class_1799 NUGGET = new class_1799(class_1802.field_8397);
    static final class_1799 INGOT = new class_1799(class_1802.field_8695);
    static final class_1799 NETHERITE = new class_1799(class_1802.field_22020);

    static final int SLAB       = 0xC80B170F;
    static final int SLAB_RGB   = 0xFF0B170F;
    static final int OLIVE      = 0xFF637333;
    static final int LINE       = 0xC8AF8A36;
    static final int RIM        = 0xFFAF8A36;
    static final int LABEL      = 0xFFC9A85A;
    static final int DIVIDE     = 0x96AF8A36;
    static final int WELL       = 0xFF14231A;
    static final int WELL_SH    = 0xFF07130C;
    static final int STONE      = 0xFF7E7466;
    static final int STONE_SH   = 0xFF5E5649;
    static final int FLASH      = 0xFFF3D179;

    static final int COL = 78;          // text columns: two per row
    static final int MIN_CW = 120;      // the widest fixed row
    static final int SX = 7;            // the coin well's corner
    static final int SY = 6;
    static final int TEXT_X = 8;        // the text's left edge
    static final int HEAD_X = 32;       // the title, past the coin well

    static final String SEP = " / ";

    /**
     * Together with tierAt, these persist across frames to time the tier flash.
     */
    private static int lastTier = -1;
    /**
     * Starts far in the past so no flash shows before a tier change.
     */
    private static long tierAt = -999L;

    // ---- Diagnostics & test seams ----
    static volatile boolean broken;
    static volatile boolean failNext;
    private static volatile long frames;
    private static volatile int failures;
    private static volatile String drawnItem = "none";
    private static volatile int lastW, lastH;
    private static boolean logged;

    static final int LEFT = 9;

    static final int BOTTOM = 6;     // the gap under the panel
    static final int VINE_UP = 5;    // how far the top vine reaches above the panel
    static final int Z = -200;

    static final float GAP = 3f;   // side bar bottom to the chat's first row
    private static float liftTarget;
    private static float liftShown;
    private static long lastMs;
    private static int liftGui;
    private static int liftSh;

    // ---- Pure helpers ------------------------------------------------------

    static int tier(int gold) {
        // 0 or less gives tier 0, 1-999 tier 1, 1000-9999 tier 2, and 10000 or more tier 3.
        return gold <= 0 ? 0 : gold < 1000 ? 1 : gold < 10000 ? 2 : 3;
    }

    static class_1799 icon(int tier) {
        // Any tier other than 1, 2 or 3 falls through to the last stack, and callers test that
        // stack before drawing or naming it.
        return tier == 1 ? NUGGET : tier == 2 ? INGOT
                : tier == 3 ? NETHERITE : class_1799.field_8037;
    }

    // ---- The draw ----------------------------------------------------------

    public static void draw(class_332 g, float pt) {
        // Thrown before anything is pushed, so no pose has to be popped.
        if (failNext) {
            failNext = false;
            throw new IllegalStateException("goblin side bar: forced failure (test)");
        }
        class_310 mc = class_310.method_1551();
        GoblinHud.State s = GoblinHud.state;
        if (GoblinHud.mode != 1 || s == null || mc.field_1724 == null
                || mc.field_1687 == null || mc.field_1690.field_1842) {
            return;
        }
        long now = mc.field_1687.method_8510();
        GoblinHud.State cur = GoblinHud.current(now);
        // A changed current state is stored back so later reads see it. A null state ends the
        // draw.
        if (cur != s) {
            s = cur;
            GoblinHud.state = cur;
            if (s == null) return;
        }
        // A non-demo state older than 80 ticks, four seconds at 20 ticks a second, is not drawn.
        if (!s.demo && now - s.at > 80L) return;
        // Hidden while the chat screen is open.
        if (mc.field_1755 instanceof class_408) {
            hiddenWhy = "chat open";
            return;
        }
        String[] t = GoblinHud.texts(s, now);

        int cw = contentWidth(mc.field_1772, s, t);
        int w = TEXT_X + cw + LEFT;
        // A fixed 144 units plus one 10-unit row per forge line. For example, 2 forge lines give
        // 164.
        int h = 144 + 10 * s.forge.size();

        // Scaled to fit the room beside the offhand, and lifted above the
        // chat while the chat shows.
        int gui = guiScale(mc);
        int sw = g.method_51421(), sh = g.method_51443();
        float sc = scaleFor(sw, GoblinHud.offhandLeft(mc), w, gui);
        float[] chat = chatBlock(mc, sh);
        // A resize snaps the lift instead of easing it.
        if (gui != liftGui || sh != liftSh) {
            liftGui = gui;
            liftSh = sh;
            liftShown = 0;
            liftTarget = 0;
        }
        // The lift that keeps the panel's bottom edge GAP above the chat's
        // first row.
        float need = chat[0] > 0 && !stayDownForTests
                ? Math.max(0, sh - BOTTOM * sc - (chat[1] - GAP)) : 0f;
        // The target only rises while the chat shows and drops to zero once
        // it is gone; the shown lift eases down and jumps up at once.
        liftTarget = chat[0] > 0 ? Math.max(liftTarget, need) : 0f;
        long msNow = class_156.method_658();
        // The first frame has no previous time and eases by nothing; a stall longer than 250 ms
        // counts as 250.
        float dtMs = lastMs == 0 ? 0 : Math.min(250, msNow - lastMs);
        lastMs = msNow;
        // Exponential ease with a 110 ms time constant: after one 110 ms frame the remaining gap
        // is about 37% of what it was.
        liftShown = liftTarget + (liftShown - liftTarget)
                * (float) Math.exp(-dtMs / 110.0);
        // Rising snaps straight to the target, and a gap under 0.05 snaps too, so the ease settles
        // instead of trailing forever.
        if (liftShown < liftTarget || liftShown - liftTarget < 0.05f) {
            liftShown = liftTarget;
        }
        // The lift in scaled units, rounded up to whole pixels.
        int liftU = (int) Math.ceil(liftShown / sc - 1e-4);
        // The panel's top in scaled units. For example, sh 240, sc 0.5, h 164 and no lift give 480
        // - 6 - 164 = 310.
        int y0 = (int) (sh / sc) - BOTTOM - h - liftU;
        lastChat = chat;
        // The top vine reaches VINE_UP above y0, so it has to stay at least one unit below the
        // screen top. The -1 entries mark a layout that did not draw.
        if (y0 - VINE_UP < 1) {
            hiddenWhy = "no room above the chat";
            lastLayout = new double[] { sc, gui, -1, -1, -1, -1,
                    liftShown, chat[0], chat[1], chat[2], -1 };
            return;
        }
        hiddenWhy = "";

        class_4587 ms = g.method_51448();
        ms.method_22903();
        ms.method_46416(0, 0, Z);
        ms.method_22905(sc, sc, 1f);
        // The finally pops the pose even when panel() throws, so the caller's stack stays balanced
        // when the failure goes to fail().
        try {
            panel(g, mc, s, now, pt, LEFT, y0, t, cw, w, h);
        } finally {
            ms.method_22909();
        }
        // A throw out of panel() never reaches here, so frames counts only
        // a complete draw.
        frames++;
        lastW = w;
        lastH = h;
        // Everything here is in gui units, the panel's units multiplied by sc.
        lastLayout = new double[] { sc, gui, LEFT * sc, y0 * sc, (y0 + h) * sc,
                (LEFT + w) * sc,
                liftShown, chat[0], chat[1], chat[2],
                (y0 - VINE_UP) * sc };
    }

    private static volatile String hiddenWhy = "";

    // The last draw's working numbers, so a test can read them instead of
    // mirroring them (a mirror passes when the real thing is broken).
    private static volatile double[] lastLayout = new double[11];
    private static volatile float[] lastChat = new float[3];

    static volatile boolean stayDownForTests;

    /** The window's gui scale, rounded, never below 1. */
    static int guiScale(class_310 mc) {
        return Math.max(1, (int) Math.round(mc.method_22683().method_4495()));
    }

    /**
     * The one scale rule, shared with the test:
     * 1. start at round(0.6 * gui) / gui;
     * 2. step DOWN by ONE scale step (1/gui) at a time;
     * 3. stop at the first scale where the panel fits the room;
     * 4. if no step fits, the room's own ratio, clamped to 0.45..0.6.
     */
    static float scaleFor(int scaledW, boolean offLeft, int w, int gui) {
        // The largest scale at which the left margin plus the panel still fits the room limit.
        float lim = GoblinHud.limit(scaledW, offLeft) / (LEFT + w);
        // The first candidate scale is round(0.6 * gui) / gui, and every step stays a multiple of
        // 1/gui. For example, gui 3 tries 2/3 and then 1/3, gui 2 tries only 1/2, and gui 4 tries
        // 2/4 and then 1/4.
        int p = Math.max(1, Math.round(0.6f * gui));
        for (; p >= 1; p--) {
            float sc = (float) p / gui;
            // The tolerance keeps a limit that equals p/gui exactly from being rejected because of
            // float rounding.
            if (sc <= lim + 1e-6f) return sc;
        }
        // Reached only when even 1/gui is too big. For example, gui 2 with a limit of 0.4 returns
        // 0.45.
        return Math.max(0.45f, Math.min(0.6f, lim));
    }

    /**
     * The chat block at the screen's left edge, which the panel has to rise
     * above. Returns the number of rows drawn within the last 200 ticks, the
     * y of its FIRST row, and the HEIGHT of the block; no rows when the chat
     * is hidden or nothing shows.
     */
    static float[] chatBlock(class_310 mc, int sh) {
        if (mc.field_1690.method_42539().method_41753() == class_1659.field_7536) {
            return new float[] { 0, sh, 0 };
        }
        class_338 hud = mc.field_1705.method_1743();
        GoblinChatAccess a = (GoblinChatAccess) hud;
        List<class_303.class_7590> v = a.grimwake$goblinVisible();
        int ticks = mc.field_1705.method_1738();
        int max = hud.method_1813();
        int off = a.grimwake$goblinScrolled();
        int rows = 0;
        // Walks from the scroll offset, stopping at max rows or at the end of the list. The count
        // runs to the last recent line, so an older line between two recent ones still counts.
        for (int r = 0; r + off < v.size() && r < max; r++) {
            class_303.class_7590 l = v.get(r + off);
            if (l != null && ticks - l.comp_895() < 200) rows = r + 1;
        }
        if (rows == 0) return new float[] { 0, sh, 0 };
        float f = (float) hud.method_1814();
        int o = (int) (9.0 * (mc.field_1690.method_42546().method_41753() + 1.0));
        int m = class_3532.method_15375((sh - 40) / f);
        int k = class_3532.method_15386(hud.method_1811() / f);
        // o is the row height, 9 * (spacing + 1), and f turns chat units into screen units. For
        // example, f 1, spacing 0, sh 240 and 3 rows give m 200 and a first row at 200 - 27 = 173.
        return new float[] { rows, (m - rows * o) * f, (k + 12) * f };
    }

    /**
     * Every failure counts, but only the first one is printed.
     */
    public static void fail(Throwable e) {
        broken = true;
        failures++;
        if (!logged) {
            logged = true;
            System.err.println("[Grimwake] Loot Goblin side bar: the new panel "
                    + "failed, the old one draws instead: " + e);
        }
    }

    // ---- Content -----------------------------------------------------------

    /** The width of the widest content row, never below MIN_CW. */
    static int contentWidth(class_327 f, GoblinHud.State s, String[] t) {
        int w = Math.max(f.method_1727(t[1] + t[2]),
                Math.max(f.method_1727(t[3] + SEP + t[4]), f.method_1727(t[5] + " " + t[14])));
        w = Math.max(w, Math.max(f.method_1727(t[6]), f.method_1727(t[7])));
        w = Math.max(w, Math.max(f.method_1727(t[8]) + 6, f.method_1727(t[13]) + 6));
        // The right job column starts at COL plus the 6-unit bullet indent, 78 + 6 = 84.
        w = Math.max(w, 84 + Math.max(f.method_1727(t[10]), f.method_1727(t[12])));
        w = Math.max(w, Math.max(6 + f.method_1727(t[9]), 6 + f.method_1727(t[11])));
        // The title and the figure both sit past the coin well.
        w = Math.max(w, 24 + Math.max(f.method_1727("GOLD RESERVES"), f.method_1727(gold(s))));
        for (int i = 0; i < s.forge.size(); i++) {
            // The last forge line shares rows with the corner nugget drawn at h - 17, so it needs
            // 18 more units to clear it.
            w = Math.max(w, f.method_27525(s.forge.get(i)) + (i == s.forge.size() - 1 ? 18 : 0));
        }
        return Math.max(MIN_CW, w);
    }

    static String gold(GoblinHud.State s) {
        // Locale.ROOT keeps the grouping the same for every player. For example, 12345 becomes
        // "12,345".
        return String.format(Locale.ROOT, "%,d", s.gold);
    }

    // ---- The plaque --------------------------------------------------------

    private static void panel(class_332 g, class_310 mc, GoblinHud.State s,
                              long now, float pt, int x0, int y0, String[] t,
                              int cw, int w, int h) {
        class_327 font = mc.field_1772;
        float tt = (now + pt) / 20f;
        boolean win = GoblinHud.left(s.trick, s.at, now) > 0;
        class_4587 ms = g.method_51448();
        ms.method_22903();
        ms.method_46416(x0, y0, 0);
        try {
        frame(g, w, h);

        // The rim flashes when the gold tier changes.
        int tier = tier(s.gold);
        if (tier != lastTier) {
            // lastTier starts at -1, so the first tier seen sets the baseline without a flash.
            if (lastTier >= 0) tierAt = now;
            lastTier = tier;
        }
        float since = now + pt - tierAt;
        // A half sine over 10 ticks: 0 at the change, full brightness at tick 5, and 0 again at
        // tick 10.
        float fl = since >= 0 && since < 10 ? (float) Math.sin(Math.PI * since / 10.0) : 0f;
        int rim = fl > 0 ? GoblinHud.mix(FLASH, 0xFFFFFFFF, fl) : RIM;
        int rimDk = fl > 0 ? GoblinHud.mix(rim, 0xFF000000, 0.2f) : GoblinHud.mix(RIM, 0xFF000000, 0.35f);

        // The well the coin sits in: stone for netherite, lit on the top
        // and left, shaded on the bottom and right.
        boolean neth = tier == 3;
        g.method_25294(SX, SY, SX + 20, SY + 20, neth ? STONE : WELL);
        g.method_25294(SX + 1, SY + 1, SX + 19, SY + 3, neth ? STONE_SH : WELL_SH);
        g.method_25294(SX + 1, SY + 3, SX + 3, SY + 19, neth ? STONE_SH : WELL_SH);
        g.method_25294(SX + 1, SY, SX + 19, SY + 1, rim);
        g.method_25294(SX, SY + 1, SX + 1, SY + 19, rim);
        g.method_25294(SX + 1, SY + 19, SX + 19, SY + 20, rimDk);
        g.method_25294(SX + 19, SY + 1, SX + 20, SY + 19, rimDk);

        // Hairlines under the header and above the jobs, the first with a
        // notch in the middle.
        g.method_25294(SX, 30, w - SX, 31, DIVIDE);
        int mx = w / 2;
        // The notch is painted in opaque slab colour over the hairline, and the leaves then draw
        // on top of it.
        g.method_25294(mx - 4, 29, mx + 5, 32, SLAB_RGB);
        g.method_25294(SX + 5, 94, w - SX - 5, 95, DIVIDE);

        // The leaves: on the notch, over the top-right corner, and down the
        // left edge.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Leaf sheet is 64 by 67. Rows 0-11 hold the corner vine, rows 12-63 the left vine, and
        // rows 64-66 the notch leaves.
        g.method_25290(LEAVES, mx - 5, 29, 0, 64, 11, 3, 64, 67);
        g.method_25290(LEAVES, w - 64, -VINE_UP, 0, 0, 64, 12, 64, 67);
        // x of -8 reaches left of the panel. LEFT of 9 keeps this vine on screen, starting at gui
        // x 1.
        g.method_25290(LEAVES, -8, h - 52, 0, 12, 16, 52, 64, 67);
        RenderSystem.disableBlend();

        // The coin for the current tier.
        class_1799 it = icon(tier);
        if (!it.method_7960()) g.method_51427(it, SX + 2, 8);
        // A nugget in the bottom-right corner.
        g.method_51427(NUGGET, w - 17, h - 17);
        drawnItem = it.method_7960() ? "none"
                : String.valueOf(class_7923.field_41178.method_10221(it.method_7909()));

        // The glitter walks the coin on its own six-second clock, only while
        // a coin is drawn.
        ms.method_22903();
        // Raised above the coin item so the glint and sparkle lay over it.
        ms.method_46416(0, 0, 200);
        try {
            // Phase within a six-second loop. The glint runs from 2.0 to 2.9 s, and k picks one of
            // 16 frames, clamped to 15.
            double ph = ((now + pt) / 20.0) % 6.0;
            if (!it.method_7960() && ph >= 2.0 && ph < 2.9) {
                int k = Math.min(15, (int) ((ph - 2.0) / 0.9 * 16));
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // Glint sheet is 256 by 48: 16 frames across and one row per tier from 1 to 3.
                // Only a non-empty coin, tier 1 or more, reaches this line, so the row is never
                // negative.
                g.method_25290(GLINT, SX + 2, 8, k * 16, (tier - 1) * 16, 16, 16, 256, 48);
                RenderSystem.disableBlend();
            }

            // The sparkle, three points staggered two ticks apart. Only when
            // the gold rose.
            float gs = now + pt - s.goldAt;
            // Each point lasts 8 ticks and starts 2 ticks after the one before it, so the three
            // points together take 12 ticks.
            if (s.goldUp && gs >= 0 && gs < 12) {
                int[][] at = { { 25, 8 }, { 28, 14 }, { 21, 5 } };
                for (int i = 0; i < 3; i++) {
                    float a = gs - 2 * i;
                    if (a >= 0 && a < 8) sparkle(g, at[i][0], at[i][1], a / 8f);
                }
            }
        } finally {
            ms.method_22909();
        }

        // The gold reserves and their figure, which flashes when it changes.
        g.method_25303(font, "GOLD RESERVES", HEAD_X, SY + 1, LABEL);
        // Fades from full to nothing over 12 ticks after the gold changes.
        float gf = Math.max(0, 1f - (now + pt - s.goldAt) / 12f);
        g.method_25303(font, gold(s), HEAD_X, SY + 11,
                gf > 0 ? GoblinHud.mix(0xFFFFCF4A, s.goldUp ? 0xFFFFF6D0 : 0xFFE0785A, gf * 0.8f) : 0xFFFFCF4A);

        int x = TEXT_X;
        int y = SY + 29;

        // The status lines; the first lifts for a moment after a dodge.
        float df = Math.max(0, 1f - (now + pt - s.dodgeAt) / 10f);
        g.method_25303(font, t[1], x, y, df > 0 ? GoblinHud.mix(0xFFE9F0C4, 0xFFFFFFFF, df * 0.8f) : 0xFFE9F0C4);
        g.method_25303(font, t[2], x + font.method_1727(t[1]), y,
                win ? GoblinHud.mix(0xFFF0A04B, 0xFFFFE6B0, 0.2f + 0.3f * GoblinHud.pulse(tt, 9f)) : 0xFF8C8A74);
        y += 10;
        bar(g, x, y, cw - 2, s, win, tt);
        y += 8;
        int px = seg(g, font, t[3], x, y, 0xFFD4DDA7);
        px = seg(g, font, SEP, px, y, 0xFF8C8A74);
        seg(g, font, t[4], px, y, 0xFFE58A8F);
        y += 10;
        int cy = y;
        px = seg(g, font, t[5], x, cy, 0xFF8FD6A0);
        seg(g, font, " " + t[14], px, cy, GoblinHud.mix(0xFF8FD6A0, 0xFF8C8A74, 0.55f));
        y += 10;
        g.method_25303(font, t[6], x, y, 0xFFE58A8F);
        y += 10;
        g.method_25303(font, t[7], x, y, 0xFFA6CF6E);
        y += 10;

        // The jobs below the second hairline, one bullet line each; a job
        // on cooldown is dimmed.
        y = 98;
        int rushCol = win ? GoblinHud.mix(0xFFF0A04B, 0xFFFFE6B0, 0.15f + 0.3f * GoblinHud.pulse(tt, 9f))
                : GoblinHud.left(s.rush, s.at, now) > 0 ? 0xFFF0A04B
                : GoblinHud.left(s.rushCd, s.at, now) > 0 ? GoblinHud.dim(0xFFF0A04B) : 0xFFF0A04B;
        bullet(g, x, y, rushCol, s.choice == 0);
        g.method_25303(font, t[8], x + 6, y, rushCol);
        y += 10;
        int[] tc = { 0xFFB9C7D6, 0xFFE9D27A, 0xFFB89CDB, 0xFFC9A36B };
        int[] cd = { s.blade, s.volley, s.steal, s.patch };
        boolean volleyOn = GoblinHud.left(s.volleyOn, s.at, now) > 0;
        for (int i = 0; i < 4; i++) {
            int tx = x + i % 2 * COL;
            int ty = y + (i / 2) * 10;
            // The Volley pulses while it is active.
            int col = i == 1 && volleyOn ? GoblinHud.mix(0xFFE9D27A, 0xFFFFF6D0, 0.15f + 0.3f * GoblinHud.pulse(tt, 6f))
                    : GoblinHud.left(cd[i], s.at, now) > 0 ? GoblinHud.dim(tc[i]) : tc[i];
            // Choices 1-3 mark the first three jobs with an arrow. The fourth job is never marked.
            bullet(g, tx, ty, col, i < 3 && s.choice == i + 1);
            g.method_25303(font, t[9 + i], tx + 6, ty, col);
        }
        y += 20;
        int hc = s.hidden ? GoblinHud.mix(0xFF7FBFA4, 0xFFE6FFF4, 0.15f * GoblinHud.pulse(tt, 4f))
                : GoblinHud.left(s.seen, s.at, now) > 0 ? GoblinHud.dim(0xFF7FBFA4) : 0xFF7FBFA4;
        bullet(g, x, y, hc, false);
        g.method_25303(font, t[13], x + 6, y, hc);
        y += 10;

        // The forge lines, last.
        for (class_2561 f : s.forge) {
            g.method_27535(font, f, x, y, 0xFFD4DDA7);
            y += 10;
        }
        } finally {
            ms.method_22909();
        }
    }

    // ---- Chrome ------------------------------------------------------------

    /** Beveled slab with an olive edge and a translucent inner rule. */
    private static void frame(class_332 g, int w, int h) {
        // Each corner is stepped back by one more pixel over the last 3 rows, giving a 3-pixel
        // bevel.
        g.method_25294(3, 0, w - 3, 1, SLAB);
        g.method_25294(2, 1, w - 2, 2, SLAB);
        g.method_25294(1, 2, w - 1, 3, SLAB);
        g.method_25294(0, 3, w, h - 3, SLAB);
        g.method_25294(1, h - 3, w - 1, h - 2, SLAB);
        g.method_25294(2, h - 2, w - 2, h - 1, SLAB);
        g.method_25294(3, h - 1, w - 3, h, SLAB);

        // The slab's olive edge along the straights.
        g.method_25294(4, 0, w - 4, 1, OLIVE);
        g.method_25294(4, h - 1, w - 4, h, OLIVE);
        g.method_25294(0, 4, 1, h - 4, OLIVE);
        g.method_25294(w - 1, 4, w, h - 4, OLIVE);

        // Four olive pixels per corner, stepping along the bevel.
        int[][] cn = { { 0, 0, 1, 1 }, { w - 1, 0, -1, 1 }, { 0, h - 1, 1, -1 }, { w - 1, h - 1, -1, -1 } };
        // For the top-left corner this lights (0,3), (1,2), (2,1) and (3,0), and the other corners
        // are mirrored by the signs.
        for (int[] k : cn) for (int i = 0; i <= 3; i++) {
            g.method_25294(k[0] + k[2] * i, k[1] + k[3] * (3 - i),
                    k[0] + k[2] * i + 1, k[1] + k[3] * (3 - i) + 1, OLIVE);
        }

        // An inner rule, inset to the straights. Translucent, because straight
        // black is a border and this is not one.
        g.method_25294(5, 2, w - 5, 3, LINE);
        g.method_25294(5, h - 3, w - 5, h - 2, LINE);
        g.method_25294(2, 5, 3, h - 5, LINE);
        g.method_25294(w - 3, 5, w - 2, h - 5, LINE);
        // Two more pixels in each of the rule's four corners.
        int[][] gn = { { 2, 2, 1, 1 }, { w - 3, 2, -1, 1 }, { 2, h - 3, 1, -1 }, { w - 3, h - 3, -1, -1 } };
        // For the top-left corner this lights (3,4) and (4,3).
        for (int[] k : gn) for (int i = 0; i < 2; i++) {
            g.method_25294(k[0] + k[2] * (i + 1), k[1] + k[3] * (2 - i),
                    k[0] + k[2] * (i + 1) + 1, k[1] + k[3] * (2 - i) + 1, LINE);
        }
    }

    /** A small star: bright center, fainter arms, tips after the first quarter. */
    private static void sparkle(class_332 g, int x, int y, float f) {
        // Alpha holds at 0xE6 for the first half, then falls linearly to 0. For example, f 0.75
        // gives 115.
        int a = (int) (0xE6 * (f < 0.5f ? 1f : 1f - (f - 0.5f) * 2f));
        if (a <= 0) return;
        // ARGB with the same colour and alpha ratios of full, half and quarter.
        int core = a << 24 | 0xFFF6D0, arm = (a / 2) << 24 | 0xFFF6D0, tip = (a / 4) << 24 | 0xFFF6D0;
        g.method_25294(x, y, x + 1, y + 1, core);
        g.method_25294(x - 1, y, x, y + 1, arm);
        g.method_25294(x + 1, y, x + 2, y + 1, arm);
        g.method_25294(x, y - 1, x + 1, y, arm);
        g.method_25294(x, y + 1, x + 1, y + 2, arm);
        if (f >= 0.25f) {
            g.method_25294(x - 2, y, x - 1, y + 1, tip);
            g.method_25294(x + 2, y, x + 3, y + 1, tip);
            g.method_25294(x, y - 2, x + 1, y - 1, tip);
            g.method_25294(x, y + 2, x + 1, y + 3, tip);
        }
    }

    private static int seg(class_332 g, class_327 font, String s, int x, int y, int col) {
        g.method_25303(font, s, x, y, col);
        return x + font.method_1727(s);
    }

    /** A bullet: a small square, or a small arrow when equipped. */
    private static void bullet(class_332 g, int x, int y, int col, boolean equipped) {
        if (!equipped) {
            g.method_25294(x, y + 2, x + 3, y + 5, col);
            return;
        }
        g.method_25294(x, y + 1, x + 1, y + 6, col);
        g.method_25294(x + 1, y + 2, x + 2, y + 5, col);
        g.method_25294(x + 2, y + 3, x + 3, y + 4, col);
    }

    /** The stacked bar: base, hp and speed against the cap, a tick every five. */
    private static void bar(class_332 g, int x, int y, int bw, GoblinHud.State s, boolean win, float tt) {
        // A cap of at least 1 keeps k finite. Segments are cumulative and clamped to the cap.
        float cap = Math.max(1f, s.cap);
        float k = bw / cap;
        g.method_25294(x, y, x + bw, y + 4, 0xFF4A4A36);
        g.method_25294(x + 1, y + 1, x + bw - 1, y + 3, 0xFF121810);
        int a = Math.round(Math.min(cap, s.base) * k);
        int b = Math.round(Math.min(cap, s.base + s.hp) * k);
        int e = Math.round(Math.min(cap, s.base + s.hp + s.speed) * k);
        if (a > 0) g.method_25296(x, y, x + a, y + 4, GoblinHud.mix(0xFFD4DDA7, 0xFFFFFFFF, 0.2f), GoblinHud.mix(0xFFD4DDA7, 0xFF2A2523, 0.25f));
        if (b > a) g.method_25296(x + a, y, x + b, y + 4, GoblinHud.mix(0xFFE58A8F, 0xFFFFFFFF, 0.2f), GoblinHud.mix(0xFFE58A8F, 0xFF2A2523, 0.3f));
        if (e > b) g.method_25296(x + b, y, x + e, y + 4, GoblinHud.mix(0xFF8FD6A0, 0xFFFFFFFF, 0.2f), GoblinHud.mix(0xFF8FD6A0, 0xFF2A2523, 0.3f));
        if (win) {
            int hi = GoblinHud.mix(0xFFF0A04B, 0xFFFFE6B0, 0.15f + 0.35f * GoblinHud.pulse(tt, 9f));
            // The win overlay keeps an alpha of 0xD0, so the segments under it still show faintly.
            g.method_25296(x, y, x + bw, y + 4, 0xD0000000 | (hi & 0xFFFFFF), 0xD0000000 | (GoblinHud.mix(0xFFF0A04B, 0xFF2A2523, 0.3f) & 0xFFFFFF));
        }
        // Ticks every 5 units of the cap. For example, cap 20 on a 118-wide bar puts them at 30,
        // 59 and 89.
        for (int p = 5; p < cap; p += 5) g.method_25294(x + Math.round(p * k), y, x + Math.round(p * k) + 1, y + 4, 0xA00B170F);
    }

    // ---- Test seams --------------------------------------------------------

    /** The scale and width a test can predict, at the current gui scale. */
    public static double[] fitForTests(int scaledW, boolean offLeft) {
        return fitForTests(scaledW, offLeft, guiScale(class_310.method_1551()));
    }

    /** The same, at an explicit gui scale. */
    public static double[] fitForTests(int scaledW, boolean offLeft, int gui) {
        class_310 mc = class_310.method_1551();
        // All -1 when there is no world or no current state.
        if (mc.field_1687 == null) return new double[] { -1, -1, -1, -1 };
        long now = mc.field_1687.method_8510();
        GoblinHud.State s = GoblinHud.current(now);
        if (s == null) return new double[] { -1, -1, -1, -1 };
        String[] t = GoblinHud.texts(s, now);
        int w = TEXT_X + contentWidth(mc.field_1772, s, t) + LEFT;
        float sc = scaleFor(scaledW, offLeft, w, gui);
        return new double[] { sc, (LEFT + w) * sc, GoblinHud.limit(scaledW, offLeft), w };
    }

    /** The last draw's real numbers: scale, gui, left, top, bottom, right,
     *  lift-shown, chat rows, chat y, chat height, vine top (gui units). */
    public static double[] layoutForTests() {
        // A copy, so callers cannot change the stored layout.
        return lastLayout.clone();
    }

    /** Empty when drawn; otherwise why it stayed out of the chat's way. */
    public static String hiddenForTests() {
        return hiddenWhy;
    }

    /** Keeps the panel from lifting over the chat. */
    public static void stayDownForTests(boolean on) {
        stayDownForTests = on;
    }

    /** The chat block at the left edge right now: [0]=rows that draw,
     *  [1]=the y of its FIRST row, [2]=the block's height. */
    public static float[] chatForTests() {
        class_310 mc = class_310.method_1551();
        return mc.method_22683() == null ? new float[] { -1, -1, -1 }
                : chatBlock(mc, mc.method_22683().method_4502());
    }

    /** The item the coin actually drew, by registry id. */
    public static String itemForTests() {
        return drawnItem;
    }

    public static String itemFor(int gold) {
        class_1799 it = icon(tier(gold));
        return it.method_7960() ? "none" : String.valueOf(class_7923.field_41178.method_10221(it.method_7909()));
    }

    public static long framesForTests() {
        return frames;
    }

    public static int[] sizeForTests() {
        return new int[] { lastW, lastH };
    }

    public static int failuresForTests() {
        return failures;
    }

    public static boolean brokenForTests() {
        return broken;
    }

    public static void failNextForTests() {
        failNext = true;
    }

    /**
     * Leaves logged and failures as they are, so a later failure is counted but not printed.
     */
    public static void repairForTests() {
        broken = false;
        failNext = false;
    }
}
