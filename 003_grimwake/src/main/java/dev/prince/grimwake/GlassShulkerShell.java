/*
 * Builds a per-player glass shell menu anchored in the world and runs it. open() creates the
 * WorldMenu, stores a Session in the static map S keyed by player UUID, wires close, click and
 * hover callbacks, then lays out the fixed pieces with frame() and the card pages with page().
 * tick() must be called once per server tick for each player; it advances Session.age and drives
 * the opening timeline: walls rise at tick 2, lids and shards unhide at 14, lids open over the
 * next 20 ticks, shards orbit until 33, and cards appear at 34. After that, tick() rebuilds the
 * page every 20 ticks so the status text stays current. click() maps card ids to GlassShulker
 * actions, and hover() moves the highlight from the previous card to the new one.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.Button;
import dev.prince.grimwake.worldmenu.Piece;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3532;

/**
 * The world-anchored glass shell menu: four walls, a floor and five lids
 * described to WorldMenu once, animated open, then filled with cards on each wall.
 */
public final class GlassShulkerShell {

    static final double R = 2.0; // wall distance
    static final double WALL_H = 1.0; // wall height
    static final double LID_H = 1.2; // lid hinge height
    /**
     * Extra height the lids reach when fully open; lidPos() adds it to the base height of 1.
     */
    static final double LIFT = 1.55; 
    /**
     * Distance from the centre at which card plates and text sit, passed as the d argument of
     * Wall.at().
     */
    static final double CARD = 1.88; 
    /**
     * Hit areas sit at 1.82, slightly closer to the centre than the card plates at CARD.
     */
    static final double BTN = 1.82; 
    /**
     * OPEN and FOLDED are the lid angles in degrees that lidPos() rotates through.
     */
    static final float OPEN = 9f;   // lids a hair open
    static final float FOLDED = 90f; // flat on the wall tops

    /**
     * Hit-area size of a normal card, passed to wide().
     */
    static final float CW = 0.56f, CH = 0.70784f; // card width and height
    
    /**
     * The lid tilt is tilt0 + TILT_SIGN * beta, so the top lid (tilt0 90) has tilt 0 when folded
     * at 90.
     */
    static final float TILT_SIGN = -1f;
    static final float SX = 2f;

    /**
     * Model numbers passed to WorldMenus.glass(); shard i uses SHARD + i, so the shards take 209
     * to 216.
     */
    static final int WALL_F = 200, WALL_S = 201; // front / side
    static final int LID_F = 202, LID_S = 203, LID_T = 204;
    static final int FLOOR = 205, ORB = 206, SWATCH = 207, PLATE = 208;
    static final int SHARD = 209;

    /**
     * Tick numbers compared with the session age in tick().
     */
    static final int REVEAL_AT = 34, LID_AT = 14, LID_TICKS = 20, WALLS_AT = 2, ORBIT_END = 33;

    // u runs along the wall, d is the distance out from the shell centre.
    enum Wall {
        /**
         * spin turns a piece to face outward on its wall, and at() maps wall coordinates to shell
         * coordinates. For example, RIGHT.at(1, y, 2) gives (2, y, -1).
         */
        FRONT(0f), RIGHT(-90f), BACK(180f), LEFT(90f);

        final float spin;

        Wall(float spin) {
            this.spin = spin;
        }

        class_243 at(double u, double y, double d) {
            return switch (this) {
                case FRONT -> new class_243(u, y, d);
                case RIGHT -> new class_243(d, y, -u);
                case BACK -> new class_243(-u, y, -d);
                case LEFT -> new class_243(-d, y, u);
            };
        }
    }

    /**
     * Lids hinge around the x axis; y and zf are rotated by lidPos(), and x stays fixed.
     */
    private static final List<Lid> LID = List.of(
            new Lid("lidT", LID_T, 0, LID_H, +R, 0f, 90f, SX, SX),   // top
            new Lid("lidF", LID_F, 0, LID_H / 2, +R * 2, 0f, 0f, SX, SX),   // front
            new Lid("lidL", LID_S, -R, LID_H / 2, +R, 90f, 0f, SX, SX),   // left
            new Lid("lidR", LID_S, +R, LID_H / 2, +R, 90f, 0f, SX, SX),   // right
            new Lid("lidB", LID_S, 0, LID_H / 2, 0, 0f, 0f, SX, SX)); // back

    /**
     * Bars use CARD_HOVER + 2 (223) for their hover chip.
     */
    static final int CARD_PLATE = 220, CARD_HOVER = 221, CLOSE_PLATE = 222;
    /**
     * First card row height; the second row sits 0.76784 lower.
     */
    static final double ROW1 = 2.15;

    // One shell per player.
    private static final class Session {
        WorldMenu menu;
        float yaw;
        String hovered;                      // card id under the crosshair
        final Map<String, String[]> cards = new HashMap<>(); // id to [card key, title] for hover repaint
        /**
         * Ticks since open, counted by tick() only.
         */
        int age;
        /**
         * False until REVEAL_AT; card and text pieces are built hidden while it is false.
         */
        boolean shown;
        /**
         * Gate list taken once at open, so realms visited later appear only after reopening.
         */
        List<String> realms = List.of();
        /**
         * Clamped into range by page() on each rebuild, so prev/next may push it out of range
         * without harm.
         */
        int gatePage;
    }

    /**
     * One entry per player UUID; open() replaces any earlier entry for the same player.
     */
    private static final Map<UUID, Session> S = new HashMap<>();

    static boolean active(class_3222 p) {
        return S.containsKey(p.method_5667());
    }

    // Visibility state read by tx() while a page is being built.
    private static boolean SHOWN;
    private static Session CUR;

    /**
     * cmd is the glass model number, and tilt0 is the base tilt added to the animated angle.
     */
    private record Lid(String key, int cmd, double x, double y, double zf, float spin, float tilt0, float sx, float sy) {}
    
    // Opens the shell at the given feet position; false if no menu could be placed.
    static boolean open(class_3222 p, class_243 feet) {
        // Any vault still open for this player is returned before the shell takes its place.
        GlassShulker.returnOldVault(p);
        // A null menu means no placement was possible, and open() reports false without
        // registering a session.
        WorldMenu m = WorldMenus.openAt(p, feet, p.method_36454(), 2.0);
        if (m == null) {
            return false;
        }

        // The session is registered before page() runs so that callbacks and tick() can find it.
        Session s = new Session();
        s.menu = m;
        s.yaw = p.method_36454();
        S.put(p.method_5667(), s);
        // Snapshot of the visited realms, listed as gates.
        s.realms = List.copyOf(GlassShulkerStore.get(p.method_5682()).player(p.method_5667()).visited.keySet());

        // floorMod wraps the stored theme into COLORS, so a negative or too-large index still
        // selects a colour; for example, with 6 colours, -1 gives 5.
        int rgb = GlassShulker.COLORS[Math.floorMod(GlassShulker.theme(p), GlassShulker.COLORS.length)];
        // The close callback drops the session first, so later ticks and presses for this player
        // do nothing.
        m.onClose(() -> {
            S.remove(p.method_5667());
            GlassShulker.close(p);
        });
        // The callbacks capture this session directly instead of looking it up in S.
        m.onClick(c -> click(c.player(), s, c.button()));
        m.onHover((pl, id) -> hover(pl, s, id));
        m.clickSound(class_3417.field_26980, 1.3f);
        // The frame comes before the page, and s.shown is still false, so every card is built
        // hidden until the reveal.
        frame(m, rgb);
        page(p, s);

        return true;
    }

    /**
     * Routes a card id press from outside the menu to the player's shell.
     */
    public static void press(class_3222 p, String id) {
        // Presses from players without an open shell are ignored.
        Session s = S.get(p.method_5667());
        if (s != null) {
            click(p, s, id);
        }
    }

    /**
     * Finds the shell wall the player is currently facing and turns them to
     * face the next one.
     */
    public static void nextWall(class_3222 p) {
        Session s = S.get(p.method_5667());
        if (s == null || s.menu.isClosing()) {
            return;
        }
        // The player's yaw is taken relative to the shell's yaw and wrapped into [-180, 180) so it
        // can be compared with the four wall angles.
        float rel = class_3532.method_15393(p.method_36454() - s.yaw);
        float[] walls = { 0f, 90f, 180f, -90f };
        int cur = 0;
        float best = 999f;
        // Picks the nearest wall angle; for example, rel 80 is 10 from 90, so cur is 1.
        for (int i = 0; i < 4; i++) {
            float d = Math.abs(class_3532.method_15393(rel - walls[i]));
            if (d < best) {
                best = d;
                cur = i;
            }
        }

        // The next wall in the array is 90 degrees further on; from cur 1 the target is s.yaw +
        // 180, wrapped.
        float target = class_3532.method_15393(s.yaw + walls[(cur + 1) % 4]);
        // The player is moved to their own position, so only the yaw and a slight upward pitch of
        // -6 change.
        p.method_14251(p.method_51469(), p.method_23317(), p.method_23318(), p.method_23321(), target, -6f);
        p.method_5783(class_3417.field_26980, 0.7f, 1.4f);
    }

    static void dispose(class_3222 p) {
        // The session is removed before the menu closes, which plays the menu's own closing;
        // disposeNow() below does the same but closes immediately.
        Session s = S.remove(p.method_5667());
        if (s != null) {
            s.menu.close();
        }
    }

    static void disposeNow(class_3222 p) {
        Session s = S.remove(p.method_5667());
        if (s != null) {
            s.menu.closeNow();
        }
    }

    /**
     * Drops every session without closing its menu.
     */
    static void clear() {
        S.clear();
    }

    // Each lid is placed at its open pose (OPEN, LIFT) and shifted into its
    // folded pose (FOLDED, no lift); tick() then animates the shift back to zero.

    private static void frame(WorldMenu m, int rgb) {
        m.frame(f -> {
            wall(f, "wF", WALL_F, 0, +R, 0, rgb);   // front
            wall(f, "wB", WALL_S, 0, -R, 0, rgb);   // back
            wall(f, "wL", WALL_S, -R, 0, 90f, rgb); // left
            wall(f, "wR", WALL_S, +R, 0, 90f, rgb); // right

            // The floor lies flat 0.02 above the base, hidden and sunk 0.4 until tick WALLS_AT.
            f.item("floor", WorldMenus.glass(FLOOR, rgb), 0, 0.02, 0, 1f)
                    .scale(SX, SX, 1f).tilt(90f).hidden(true).shift(0, -0.4f, 0);

            for (Lid l : LID) {
                // The item is placed at the open pose, and the shift moves it to the folded pose,
                // so opening only has to bring the shift back to zero.
                class_243 open = lidPos(l, OPEN, LIFT);
                class_243 fold = lidPos(l, FOLDED, 0);
                f.item(l.key, WorldMenus.glass(l.cmd, rgb), open.field_1352, open.field_1351, open.field_1350, 1f)
                        .scale(l.sx, l.sy, 1f).spin(l.spin).tilt(l.tilt0 + TILT_SIGN * FOLDED).hidden(true) // hidden until the lid sequence
                        .shift((float) (fold.field_1352 - open.field_1352),
                                (float) (fold.field_1351 - open.field_1351),
                                (float) (fold.field_1350 - open.field_1350));
            }
            // Logo shards start hidden at their park positions above the shell.
            for (int i = 0; i < 8; i++) {
                // Shards always face the viewer and are drawn full-bright with a glow in the theme
                // colour.
                class_243 pk = shardPark(i);
                f.item("sh" + i, WorldMenus.glass(SHARD + i, rgb), pk.field_1352, pk.field_1351, pk.field_1350, 0.28f)
                        .billboard("center").light(15).glow(rgb).hidden(true); // full-bright, glowing
            }
        });
    }

    /**
     * Walls are centred at half their height (0.5), sunk 0.7 below that, and hidden until tick()
     * raises them.
     */
    private static void wall(WorldMenu f, String key, int cmd, double x, double z, float spin, int rgb) {
        // Panes start hidden and sunk; tick() raises them into place.
        f.item(key, WorldMenus.glass(cmd, rgb), x, WALL_H / 2, z, 1f).scale(SX, SX, 1f).spin(spin).hidden(true)
                .shift(0f, -0.7f, 0f);
    }

    /**
     * Rotates the hinge-relative point (y, zf) by beta about the x axis, then moves it to the back
     * wall at z = -R and up by 1 + lift. For the top lid at 90 with no lift: y = 2 and z = -1.2,
     * which gives (0, 3, -3.2).
     */
    private static class_243 lidPos(Lid l, float beta, double lift) {
        double b = Math.toRadians(beta);
        double y = l.y * Math.cos(b) + l.zf * Math.sin(b);
        double z = -l.y * Math.sin(b) + l.zf * Math.cos(b);
        return new class_243(l.x, 1 + lift + y, -R + z);
    }

    private static class_243 shardPark(int i) {
        // Shards are spread 3.2 wide in x, from -1.6 for i = 0 to 1.6 for i = 7.
        return new class_243(-1.6 + i * 0.4571428571428572, 3.4499999999999997, -2.2);
    }

    // Server side timeline for the open ceremony.
    static void tick(class_3222 p) {
        Session s = S.get(p.method_5667());
        if (s == null) {
            return;
        }

        WorldMenu m = s.menu;
        if (m.isClosing()) {
            return;
        }
        // t is the age before the increment, so the first tick seen is 0.
        int t = s.age++;

        // Tick 2: walls and floor rise into place. Text stays hidden until the
        // reveal.
        if (t == WALLS_AT) {
            for (String k : new String[] { "wF", "wB", "wL", "wR", "floor" }) {
                Piece pc = m.piece(k);
                if (pc != null) {
                    // A zero shift returns each piece to its base position, and smooth(12)
                    // animates the rise.
                    pc.hidden(false).shift(0, 0, 0).smooth(12);
                }
            }
            p.method_5783(class_3417.field_26945, 1f, 0.7f);
        }

        // Tick 14: every lid and shard unhides; the lift animates below.
        if (t == LID_AT) {
            for (Lid l : LID) {
                Piece pc = m.piece(l.key);
                if (pc != null) {
                    pc.hidden(false).smooth(3);
                }
            }
            for (int i = 0; i < 8; i++) {
                Piece pc = m.piece("sh" + i);
                if (pc != null) {
                    pc.hidden(false).smooth(4);
                }
            }
            p.method_5783(class_3417.field_15017, 1f, 0.7f);
        }

        // Lids rise and unfold as one, smooth-stepped over LID_TICKS.
        if (t > LID_AT && t <= LID_AT + LID_TICKS) {
            // q runs from 0.05 to 1 over ticks 15 to 34, then goes through smoothstep. At t = 24,
            // q = 0.5, beta = 49.5 and lift = 0.775; at t = 34 the shift reaches zero.
            double q = (t - LID_AT) / (double) LID_TICKS;
            q = q * q * (3 - 2 * q);                    // ease in/out
            float beta = (float) (FOLDED + (OPEN - FOLDED) * q);
            double lift = LIFT * q;
            for (Lid l : LID) {
                Piece pc = m.piece(l.key);
                if (pc == null) {
                    continue;
                }
                class_243 open = lidPos(l, OPEN, LIFT);
                class_243 now = lidPos(l, beta, lift);
                // The shift is measured from the open pose because that is where frame() placed
                // the item.
                pc.shift((float) (now.field_1352 - open.field_1352), (float) (now.field_1351 - open.field_1351),
                        (float) (now.field_1350 - open.field_1350)).tilt(l.tilt0 + TILT_SIGN * beta).smooth(2);
            }
        }

        // Every third tick the shards step along a circle inside the shell; on
        // the last beat before ORBIT_END they return to their park positions.
        if (t > LID_AT && t <= ORBIT_END && t % 3 == 0) {
            int k = (t - LID_AT) / 3;
            boolean end = t + 3 > ORBIT_END;
            for (int i = 0; i < 8; i++) {
                Piece pc = m.piece("sh" + i);
                if (pc == null) {
                    continue;
                }
                class_243 park = shardPark(i);
                if (end) {
                    pc.shift(0, 0, 0).smooth(5);
                } else {
                    // The target is a point on a circle of radius 1.25 centred at y 2.55, z -2.0,
                    // turned 45 degrees per shard and 38 degrees per step. The shift is that
                    // target minus the park point; for i = 0 and k = 0 it is (0, -0.9, 1.45).
                    double a = Math.toRadians(i * 45 + k * 38);
                    double rr = 1.25;
                    pc.shift(0, (float) (2.55 + Math.sin(a) * rr - park.field_1351), (float) (-2.0 + Math.cos(a) * rr - park.field_1350)).smooth(3);
                }
            }
        }

        // Reveal the card pages once the shell has opened.
        if (t == REVEAL_AT) {
            // shown is set before rebuilding so the new card pieces are built visible; the extra
            // smooth then fades all c_ pieces in.
            s.shown = true;
            page(p, s);
            for (Piece pc : m.pieces()) {
                if (pc.key().startsWith("c_")) {
                    pc.smooth(8);
                }
            }
        }

        // Periodic rebuild after the reveal keeps the live status current.
        if (t > REVEAL_AT && t % 20 == 0) {
            refresh(p, s);
        }
    }

    // ─────────────────────────────────────────────────────────────── panels

    private static int rgb(class_3222 p) {
        return GlassShulker.COLORS[Math.floorMod(GlassShulker.theme(p), GlassShulker.COLORS.length)];
    }

    private static class_2561 label(String t, int rgb, boolean bold) {
        return class_2561.method_43470(t).method_27694(st -> st.method_36139(rgb).method_10982(bold));
    }

    /** Text scale that fits s into width, capped at max. */
    private static float fit(String s, float max, float width, float charW) {
        // The scale is width divided by string width, capped at max; an empty string counts as one
        // character. "MOLTEN" gives 0.3808 / (6 × 0.19) = 0.33, capped to 0.24; "CONVERGENCE"
        // gives 0.18.
        return Math.min(max, width / (Math.max(1, s.length()) * charW));
    }

    private static void header(WorldMenu pg, String key, Wall w, String page, int rgb) {
        // Each wall gets a title line at 2.85 and a hint line at 2.68.
        tx(pg, key, w, 0, 2.85, CARD, label("GLASS SHULKER \u00b7 " + page, rgb, true), 0.50f);
        tx(pg, key + "h", w, 0, 2.68, CARD, label("Look at a card and click  \u00b7  Shift + Secondary: next wall", 0xD8CCF0, false), 0.27f);
    }

    private static void tx(WorldMenu pg, String key, Wall w, double u, double y, double d, class_2561 t, float scale) {
        class_243 v = w.at(u, y, d);
        // Reads the static SHOWN, which page() sets before building, rather than a session field.
        pg.text(key, t, v.field_1352, v.field_1351, v.field_1350, scale).spin(w.spin).hidden(!SHOWN).lineWidth(480);
    }

    /** Readable realm label built from a dimension id. */
    private static String prettyRealm(String id) {
        // Drops any namespace, then capitalises each underscore-separated word and skips empty
        // ones; "minecraft:the_nether" becomes "The Nether".
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        StringBuilder sb = new StringBuilder();
        for (String w : path.split("_")) {
            if (!w.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
        }
        return sb.toString();
    }

    // A card: plate, icon, title and subtitle. A non-null id also registers the
    // card for hover and adds a clickable hit area.
    private static void card(WorldMenu pg, Session s, String key, Wall w, double u, double y, String title, String sub, String id,
            int rgb, class_1799 icon) {
        card(pg, s, key, w, u, y, title, sub, id, rgb, icon, false);
    }

    private static void card(WorldMenu pg, Session s, String key, Wall w, double u, double y, String title, String sub, String id,
            int rgb, class_1799 icon, boolean lit) {
        // The plate sits at CARD, while the icon and texts sit 0.1 closer to the centre, with the
        // icon above centre and the texts below. paintHover() finds the title and icon by the key
        // suffixes "t" and "i".
        class_243 v = w.at(u, y, CARD);
        pg.item("c_" + key, WorldMenus.glass(lit ? CARD_HOVER : CARD_PLATE, rgb), v.field_1352, v.field_1351, v.field_1350, 0.56f).spin(w.spin).hidden(!s.shown);
        class_243 iv = w.at(u, y + 0.07361536264419555, CARD - 0.1d);
        pg.item("c_" + key + "i", icon, iv.field_1352, iv.field_1351, iv.field_1350, 0.308f)
                .itemMode(icon.method_31574(WorldMenus.GLASS_PIECE) ? "fixed" : "gui")
                .spin(w.spin).hidden(!s.shown);
        tx(pg, "c_" + key + "t", w, u, y - 0.22580096811056133, CARD - 0.1d, label(title, 0xFFFFFF, true), fit(title, 0.24f, 0.3808f, 0.19f));
        // Quieter than the title.
        tx(pg, "c_" + key + "s", w, u, y - 0.28809089034795765, CARD - 0.1d, label(sub, rgb | 0x404040, false), fit(sub, 0.17f, 0.3808f, 0.14f));
        // Cards with a null id, such as MOLTEN and SEAL, get no hit area and no hover entry.
        if (id != null) {
            // Maps the click id to the card key and title for paintHover(); a rebuild overwrites
            // entries with the same id.
            s.cards.put(id, new String[] { key, title });
            wide(pg, "b_" + key, id, w, u, y, CW, CH, "c_" + key, s.shown, WorldMenus.glass(CARD_HOVER, rgb), 0.08d);
        }
    }

    /** A wide nav bar (page arrows, close) with a hover chip. */
    private static void bar(WorldMenu pg, Session s, String key, Wall w, double u, double y, String title, String id, int rgb) {
        class_243 v = w.at(u, y, CARD);
        // Bars use a wider plate than cards (scale 0.90) and a 0.90 × 0.17 hit area.
        pg.item("c_" + key, WorldMenus.glass(CLOSE_PLATE, rgb), v.field_1352, v.field_1351, v.field_1350, 0.90f).spin(w.spin).hidden(!s.shown);
        tx(pg, "c_" + key + "t", w, u, y, CARD - 0.1d, label(title, 0xFFFFFF, true), fit(title, 0.30f, 0.8f, 0.19f));
        wide(pg, "b_" + key, id, w, u, y, 0.90d, 0.17d, "c_" + key, s.shown, WorldMenus.glass(CARD_HOVER + 2, rgb), 0.05d);
    }

    private static void wide(WorldMenu pg, String key, String id, Wall w, double u, double y, double width, double h, String hover, boolean on) {
        wide(pg, key, id, w, u, y, width, h, hover, on, null, 0.045d);
    }

    private static void wide(WorldMenu pg, String key, String id, Wall w, double u, double y, double width, double h,
            String hover, boolean on, class_1799 hoverStack, double lift) {
        // The width is split into segments of at most 0.26, centred on u. A card of 0.56 gets 3
        // segments of 0.187; a bar of 0.90 gets 4 of 0.225, at offsets of -1.5 to 1.5 segments.
        int n = (int) Math.ceil(width / 0.26);
        double seg = width / n;
        for (int i = 0; i < n; i++) {
            class_243 v = w.at(u + (i - (n - 1) / 2.0) * seg, y, BTN);
            // Each segment is a separate button that shares the id and hover target, and is
            // disabled until the shell is shown.
            Button b = pg.button(key + "_" + i, id, v.field_1352, v.field_1351, v.field_1350, (float) seg, (float) h)
                    .hover(hover).enabled(on);
            if (hoverStack != null) {
                b.hoverItem(hover, hoverStack);
            }
            b.hoverLift(hover, lift);
        }
    }

    private static class_1799 realmIcon(String dim) {
        // Only the three vanilla dimension ids have their own icon; every other id falls to the
        // default.
        class_1792 item = switch (dim) {
            case "minecraft:overworld" -> class_1802.field_8270;
            case "minecraft:the_nether" -> class_1802.field_8328;
            case "minecraft:the_end" -> class_1802.field_20399;
            default -> class_1802.field_8449;
        };
        return new class_1799(item);
    }

    static void page(class_3222 p, Session s) {
        WorldMenu m = s.menu;
        int rgb = rgb(p);
        GlassShulkerStore store = GlassShulkerStore.get(p.method_5682());
        GlassShulkerStore.Memory mem = store.player(p.method_5667());
        // tx() reads these statics, so they must be set before m.page() runs the builder.
        SHOWN = s.shown;
        CUR = s;

        m.page(pg -> {
            // FRONT: the rites, with the live status beneath them.
            header(pg, "c_h0", Wall.FRONT, "RITES", rgb);
            card(pg, s, "lock", Wall.FRONT, -1.02, ROW1, "PRISM LOCK", "aim, then click", "lock", rgb, new class_1799(class_1802.field_27070));
            card(pg, s, "conv", Wall.FRONT, -0.34, ROW1, "CONVERGENCE", convSub(p), "conv", rgb, new class_1799(class_1802.field_8301));
            card(pg, s, "molten", Wall.FRONT, 0.34, ROW1, "MOLTEN", "lava safe, rescue", null, rgb, new class_1799(class_1802.field_8187));
            card(pg, s, "seal", Wall.FRONT, 1.02, ROW1, "SHELL SEAL", "nothing passes", null, rgb, new class_1799(class_1802.field_8815));
            tx(pg, "c_status", Wall.FRONT, 0, 1.3821599745750426, CARD, label(statusText(p), 0xE0D0FF, false), 0.28f);

            // LEFT: gates to visited realms, paging and close.
            header(pg, "c_h1", Wall.LEFT, "GATES", rgb);
            // pages rounds up and is at least 1; for example, 9 realms give 2 pages, and 0 realms
            // give 1.
            int per = 8, pages = Math.max(1, (s.realms.size() + per - 1) / per);
            s.gatePage = Math.max(0, Math.min(pages - 1, s.gatePage));
            if (s.realms.isEmpty()) {
                tx(pg, "c_none", Wall.LEFT, 0, 1.95, CARD, label("visit a realm to open its gate", 0xC8B8E8, false), 0.30f);
            }
            for (int i = 0; i < per; i++) {
                int idx = s.gatePage * per + i;
                if (idx >= s.realms.size()) {
                    break;
                }
                String dim = s.realms.get(idx);
                // Four columns at u = -0.93, -0.31, 0.31 and 0.93, with the second four a row
                // lower.
                card(pg, s, "g" + i, Wall.LEFT, (i % 4 - 1.5) * 0.6200000023841858, ROW1 - (i / 4) * 0.7678400254249573, prettyRealm(dim).toUpperCase(Locale.ROOT), "step through", "gate:" + dim, rgb, realmIcon(dim));
            }
            // Prev and next bars appear only with more than one page; close bars are placed on
            // every wall.
            if (pages > 1) {
                bar(pg, s, "gp", Wall.LEFT, -1.0, 0.93, "< PREV", "gprev", rgb);
                bar(pg, s, "gn", Wall.LEFT, 1.0, 0.93, "NEXT " + (s.gatePage + 1) + "/" + pages + " >", "gnext", rgb);
            }
            bar(pg, s, "closeL", Wall.LEFT, 0, 0.93, "CLOSE SHELL", "close", rgb);
            bar(pg, s, "closeF", Wall.FRONT, 0, 0.93, "CLOSE SHELL", "close", rgb);
            bar(pg, s, "closeR", Wall.RIGHT, 0, 0.93, "CLOSE SHELL", "close", rgb);

            // RIGHT: palettes; tap one to re-theme the whole shell.
            header(pg, "c_h2", Wall.RIGHT, "PALETTES", rgb);
            // Wrapped like rgb(), so the current marker matches the colour actually in use.
            int cur = Math.floorMod(mem.theme, GlassShulker.COLORS.length);
            for (int i = 0; i < GlassShulker.COLORS.length; i++) {
                boolean on = i == cur;
                // Each palette card is drawn in its own colour.
                card(pg, s, "th" + i, Wall.RIGHT, (i % 4 - 1.5) * 0.6200000023841858, ROW1 - (i / 4) * 0.7678400254249573, GlassShulker.THEMES[i].toUpperCase(Locale.ROOT), on ? "\u2713 current" : "apply", "theme:" + i, GlassShulker.COLORS[i], WorldMenus.glass(SWATCH, GlassShulker.COLORS[i]), on);
            }

            // BACK: the vault and close.
            header(pg, "c_h3", Wall.BACK, "VAULT", rgb);
            card(pg, s, "vault", Wall.BACK, 0, ROW1, "OPEN VAULT", "shared stash", "vault", rgb, new class_1799(class_1802.field_8545));
            bar(pg, s, "close", Wall.BACK, 0, 0.93, "CLOSE SHELL", "close", rgb);

        });
        // Re-apply the hover highlight across the rebuild.
        paintHover(p, s, s.hovered, true);
    }

    private static String convSub(class_3222 p) {
        GlassShulkerStore.Memory m = GlassShulkerStore.get(p.method_5682()).player(p.method_5667());
        long now = p.method_5682().method_30002().method_8510();
        // Remaining ticks are rounded up to seconds: 21 ticks give (21 + 19) / 20 = 2. Once the
        // time has passed, cd is 0 or less and the orb damage is shown instead.
        long cd = (m.barrageAfter - now + 19) / 20;
        return cd > 0 ? "recovering " + cd + "s" : "8 orbs, " + String.format(java.util.Locale.ROOT, "%.1f", GlassShulker.orbDamage(p.field_7520)) + " each";
    }

    private static String statusText(class_3222 p) {
        return "target: " + GlassShulker.targetName(p) + "   shell: " + GlassShulker.shellSeconds(p) + "s";
    }

    /** Rebuilds the page unless the menu is closing. */
    static void refresh(class_3222 p, Session s) {
        // Rebuilding is skipped once closing has begun, so the closing pieces are not recreated.
        if (s.menu.isClosing()) {
            return;
        }
        page(p, s);
    }

    // ──────────────────────────────────────────────────────────────── hover

    static final boolean LOG_HOVER = Boolean.getBoolean("shulker.logHover");

    private static int bright(int rgb) {
        // Moves each channel three quarters of the way to 255 with integer division; a channel of
        // 0x40 becomes 64 + 573 / 4 = 207.
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        return ((r + (255 - r) * 3 / 4) << 16) | ((g + (255 - g) * 3 / 4) << 8) | (b + (255 - b) * 3 / 4);
    }

    /** Clear or apply hover: the title brightens from white toward the palette
     *  accent and the icon scales up slightly. */
    private static void paintHover(class_3222 p, Session s, String id, boolean on) {
        // Ids without a card entry, such as close, gprev and gnext, have nothing to paint.
        if (id == null) {
            return;
        }
        String[] info = s.cards.get(id);
        if (info == null) {
            return;
        }
        WorldMenu m = s.menu;
        Piece title = m.piece("c_" + info[0] + "t");
        Piece icon = m.piece("c_" + info[0] + "i");
        if (title != null) {
            title.text(label(info[1], on ? bright(rgb(p)) : 0xFFFFFF, true)).smooth(3);
        }
        if (icon != null) {
            // Pieces with an empty key keep their base scale.
            float k = icon.key().isEmpty() ? 1f : (on ? 1.2f : 1.0f);
            // Hovered icons grow from 0.308 to about 0.370.
            icon.scale(0.308f * k).smooth(3);
        }
    }

    static void hover(class_3222 p, Session s, String id) {
        // Enabled by the system property shulker.logHover.
        if (LOG_HOVER) {
            System.out.println("HOVER " + id);
        }
        if (s.menu.isClosing()) {
            return;
        }
        // The old highlight is cleared before the new one is set; hovering the same id again
        // clears it and then reapplies it.
        paintHover(p, s, s.hovered, false);
        s.hovered = id;
        paintHover(p, s, id, true);
    }

    // ─────────────────────────────────────────────────────────────── clicks

    private static void click(class_3222 p, Session s, String id) {
        // Clicks are ignored unless GlassShulker reports the player as active.
        if (!GlassShulker.active(p)) {
            return;
        }
        switch (id) {
            case "lock" -> {
                GlassShulker.lock(p);
                // Rebuilt so the status line shows the new target.
                refresh(p, s);
            }
            case "conv" -> GlassShulker.message(p, GlassShulker.barrage(p));
            case "vault" -> {
                // Close the shell before opening the vault.
                GlassShulker.close(p);
                GlassShulker.openVault(p);
            }
            case "close" -> GlassShulker.close(p);
            case "gprev" -> {
                // The value may leave the page range here; page() clamps it back.
                s.gatePage--;
                page(p, s);
            }
            case "gnext" -> {
                s.gatePage++;
                page(p, s);
            }
            default -> {
                if (id.startsWith("gate:")) {
                    GlassShulker.message(p, GlassShulker.gate(p, id.substring(5)));
                } else if (id.startsWith("theme:")) {
                    // Ids come from page() as "theme:" plus a COLORS index, so t indexes COLORS
                    // directly.
                    int t = Integer.parseInt(id.substring(6));
                    GlassShulkerStore store = GlassShulkerStore.get(p.method_5682());
                    // The new theme is saved to the store before the pieces are retinted.
                    store.player(p.method_5667()).theme = t;
                    store.method_80();
                    // Retint every piece except those keyed "c_sw", then rebuild.
                    int rgb = GlassShulker.COLORS[t];
                    for (Piece pc : s.menu.pieces()) {
                        if (!pc.key().startsWith("c_sw")) {
                            pc.tint(rgb);
                        }
                    }
                    GlassShulker.recolor(p, t);
                    // The rebuild picks up the new colour through rgb(), which reads the stored
                    // theme.
                    page(p, s);
                }
            }
        }
    }
}
