/*
 * Drives a floating in-world menu built around a walk-through doorway for players of the sculk
 * summon family or the Cthulhu origin, with a separate layout for each. open() places the menu
 * ahead of the player, stores a Session in SESSIONS under the player's UUID, grants temporary
 * flight and draws the first page; every redraw rebuilds all pieces from the session's page, hover
 * and message. A server tick hook checks each session: it closes menus whose owner lost
 * eligibility, changed dimension or strayed too far, keeps flight on, detects entities crossing
 * the doorway plane and hands them to SculkDoorways.travel, and refreshes reach buttons, particles
 * and timed redraws. Clicks and hovers go through click() or cthulhuClick(), which change session
 * or player state and then redraw, and finish() restores flight and drops the session once the
 * menu closes. Most visuals are stacks of the one registered ART item whose NBT names the part to
 * draw and carries its parameters.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.cthulhu.CthulhuBoard;
import dev.prince.grimwake.cthulhu.CthulhuEye;
import dev.prince.grimwake.cthulhu.CthulhuMaw;
import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.cthulhu.CthulhuMenuBars;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;
import dev.prince.grimwake.cthulhu.CthulhuScale;
import dev.prince.grimwake.cthulhu.CthulhuStash;
import dev.prince.grimwake.cthulhu.CthulhuStore;
import dev.prince.grimwake.cthulhu.abilities.CthPower;
import dev.prince.grimwake.cthulhu.bestiary.CthulhuBestiary;
import dev.prince.grimwake.worldmenu.Piece;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4050;

public final class SculkRitualMenus implements ModInitializer {
    /**
     * Single item type behind every drawn piece; art() and cthulhuItem() make stacks of it and
     * stamp the part name and parameters into their NBT. onInitialize registers it under
     * grimwake_reborn:sculk_ritual_art.
     */
    public static final net.minecraft.class_1792 ART = new net.minecraft.class_1792(new net.minecraft.class_1792.class_1793().method_7889(1));
    /**
     * Particle type registered in onInitialize and spawned only by particles(), around the doorway
     * edges and the side ring.
     */
    public static final net.minecraft.class_2400 WISP = net.fabricmc.fabric.api.particle.v1.FabricParticleTypes.simple();
    /**
     * The doorway is a triangle in menu-local units, 3.6 tall with a 3.25 wide base at the bottom
     * and its apex on top; crosses() and the left button placement both use this shape.
     */
    public static final float PORTAL_HEIGHT = 3.6f;
    public static final float PORTAL_WIDTH = 3.25f;
    /**
     * Centre of the doorway triangle in menu-local x and y; crosses() measures from this point,
     * and particles, shards and node positions are offset from it.
     */
    public static final double PORTAL_X = -0.36;
    public static final double PORTAL_Y = 0.15;
    // Unit normal of the portal's right edge; the side ring is laid out along it.
    public static final double SIDE_NX = PORTAL_HEIGHT / Math.hypot(PORTAL_HEIGHT, PORTAL_WIDTH / 2);
    /**
     * With the values above the hypotenuse is sqrt(3.6² + 1.625²) ≈ 3.95, so the normal is about
     * (0.911, 0.411), pointing right and up away from the slanted edge.
     */
    public static final double SIDE_NY = PORTAL_WIDTH / 2 / Math.hypot(PORTAL_HEIGHT, PORTAL_WIDTH / 2);
    /**
     * Radius of the circle on which sidePoint() places the side buttons around SIDE_X, SIDE_Y.
     */
    public static final double SIDE_RADIUS = 0.9;
    /**
     * 0.4525 is PORTAL_X + PORTAL_WIDTH/4 and 0.15 is PORTAL_Y, the midpoint of the right edge;
     * moving 0.14 along the normal gives a ring centre near (0.58, 0.21), just outside the edge.
     */
    public static final double SIDE_X = 0.4525 + SIDE_NX * 0.14;
    public static final double SIDE_Y = 0.15 + SIDE_NY * 0.14;
    /**
     * Vertical centre of the seal, stat radar and stat labels; the labels sit on a circle of
     * AXIS_RADIUS around (PORTAL_X, GRAPH_Y).
     */
    public static final double GRAPH_Y = -0.4499999642372131;
    /**
     * Node heights: the warden node sits above the graph on the centre line, the other two sit
     * lower and NODE_OFFSET to either side.
     */
    public static final double WARDEN_Y = 0.86;
    public static final double LOWER_NODE_Y = -1.23;
    public static final double NODE_OFFSET = 0.8;
    /**
     * Scales for the seal and radar items, both centred at (PORTAL_X, GRAPH_Y).
     */
    public static final float SEAL_SIZE = 1.2800001f;
    public static final float RADAR_SIZE = 0.99200004f;
    public static final double AXIS_RADIUS = 0.5599999999999999;
    /**
     * Difference between the downward direction of the doorway's right edge, atan2(-H, W/2), and
     * the matching edge direction measured in the reference ring art; rotating the art by this
     * angle lines its edge up with the doorway edge.
     */
    public static final double REFERENCE_TURN = Math.atan2(-PORTAL_HEIGHT, PORTAL_WIDTH / 2) - Math.atan2(-1.48681640625, 0.4833984375);
    /**
     * A point in the art's own frame that must land on the side ring centre once the art is
     * rotated.
     */
    private static final double REFERENCE_MX = -0.21533203125;
    private static final double REFERENCE_MY = 0.02270507812499996;
    /**
     * The art's centre is chosen so that centre + rotate(REFERENCE_MX, REFERENCE_MY) equals
     * (SIDE_X, SIDE_Y); referencePixel() uses the same rotation, so art pixels line up with the
     * side ring.
     */
    public static final double REFERENCE_X = SIDE_X - (REFERENCE_MX * Math.cos(REFERENCE_TURN) - REFERENCE_MY * Math.sin(REFERENCE_TURN));
    public static final double REFERENCE_Y = SIDE_Y - (REFERENCE_MX * Math.sin(REFERENCE_TURN) + REFERENCE_MY * Math.cos(REFERENCE_TURN));

    // Decoration points in portal-local coordinates: {x, y, z}.
    private static final double[][] SHARD_POINTS = {
        {-0.82,  1.45, -0.36}, {0.85, 1.42, 0.45}, {-1.20, -1.35, 0.40},
        { 1.20, -1.25, -0.45}, {-0.48, -1.70, -0.40}, {0.15, 1.72, -0.42} };
    /**
     * Four sigil positions {x, y, z} relative to the doorway centre; the page builders give index
     * 3 glyph kind 4 and the others their own index.
     */
    private static final double[][] SIGIL_POINTS = {
        {-1.20, 0.90, -0.65}, {0.55, 1.25, -0.55}, {-0.40, -1.60, 0.60}, {1.35, -0.90, 0.48} };

    /**
     * Returns a copy of the row, so callers can offset it freely without changing the table; an
     * index past the table's length throws.
     */
    public static double[] decorationPoint(boolean sigil, int index) {
        return (sigil ? SIGIL_POINTS : SHARD_POINTS)[index].clone();
    }

    /**
     * Parallel tables indexed by creature kind 0, 1, 2: display name, unlock score key, rank score
     * key, catalysis tier shown while locked, internal key, value written to ss.choice on
     * selection, and energy cost shown on hover.
     */
    private static final String[] NAMES = { "WARDEN", "BROOD HOUNDS", "PHANTOM CHOIR" };
    private static final String[] UNLOCK = { "ss.warden", "ss.hound", "ss.leech" };
    private static final String[] RANK = { "ss.wrank", "ss.hrank", "ss.lrank" };
    private static final String[] TIER = { "V", "I", "III" };
    private static final String[] KEY = { "warden", "hound", "leech" };
    private static final int[] CHOICE = { 0, 1, 5 };
    private static final int[] COST = { 100, 25, 45 };
    /**
     * Six stat axes in display order; ATTR holds the attribute read for each axis in the same
     * order, and LIMIT, STEP and the radar all use this index.
     */
    private static final String[] AXES = { "HEALTH", "ARMOR", "TOUGHNESS", "AWARENESS", "SPEED", "DAMAGE" };
    private static final net.minecraft.class_1320[] ATTR = {
        net.minecraft.class_5134.field_23716, net.minecraft.class_5134.field_23724,
        net.minecraft.class_5134.field_23725, net.minecraft.class_5134.field_23717,
        net.minecraft.class_5134.field_23719, net.minecraft.class_5134.field_23721 };
    /**
     * Per kind and per axis, the value that fills the radar to its edge; art() divides by it and
     * clamps to [0, 1], so a warden with 500 health plots at 0.5 and one with 1500 still plots at
     * 1.
     */
    private static final float[][] LIMIT = {
        { 1000, 30, 20, 128, 0.60f, 90 },
        { 40, 20, 10, 96, 0.60f, 15 },
        { 60, 20, 10, 104, 0.60f, 12 } };
    /**
     * Per-level increment used to project the ghost radar: axes 1, 2 and 3 add STEP directly, axes
     * 0, 4 and 5 multiply it by instance.method_6201() first. Armor 10 at level 4 projects to 10 +
     * 1.0 × (10 − 4) = 16.
     */
    private static final double[] STEP = { 0.10, 1.0, 0.5, 4.0, 0.03, 0.05 };
    /**
     * INK is the text background colour on sculk pages; ROAR_TICKS is the span stored on the roar
     * plate so its cooldown can be drawn as a fraction.
     */
    private static final int INK = -1643902446, ROAR_TICKS = 400;
    /**
     * THREAD is the size of the thread item and the divisor that normalises its ends; REACH is the
     * farthest distance, in blocks, at which a reach twin button is placed from the eye.
     */
    private static final float THREAD = 6f; private static final double REACH = 2.55;
    /**
     * Geometry of a control, kept so follow() can move its "-reach" twin again when the eye moves
     * without a full redraw.
     */
    private record Reach(String key, String id, double x, double y, double z, float w, float h, String hover) {}
    /**
     * One session per player UUID. The tick loop iterates a copy, because finish() removes entries
     * while it runs.
     */
    private static final java.util.Map<java.util.UUID, Session> SESSIONS = new java.util.HashMap<>();
    // Runtime markers keep the prior flight state so it can be restored after a reload.
    private static final String FLIGHT = "gw.sculk.menuFlight", PRIOR_FLIGHT = "gw.sculk.menuPriorFlight",
        PRIOR_FLYING = "gw.sculk.menuPriorFlying", CRYSTAL_RING = "gw.sculk.crystalRing";

    /**
     * All state of one open menu: the owner, the menu and its dimension, per-entity positions for
     * crossing tests, which page and creature are shown, hover and message text, bind animation
     * timing and thread ends.
     */
    private static final class Session {
        final net.minecraft.class_3222 p; final dev.prince.grimwake.worldmenu.WorldMenu menu; final String dimension;
        /**
         * Last mid-height position of each entity near the doorway; cross() compares it with the
         * current one to find a plane crossing, and prunes entries for entities it did not see
         * this tick.
         */
        final java.util.Map<java.util.UUID, net.minecraft.class_243> previous = new java.util.HashMap<>();
        /**
         * World tick before which an entity may not cross again; set 40 ticks after each travel
         * attempt.
         */
        final java.util.Map<java.util.UUID, Long> retryAfter = new java.util.HashMap<>();
        /**
         * page is 0 main, 1 companions or arts, 2 destinations, 3 upgrades or growth; graph is the
         * creature shown in the radar, with −1 meaning "follow selected"; glint is the last
         * hovered reference slot; dest is the Cthulhu travel target, starting at 2 (overworld);
         * sneak is taken from the last click.
         */
        int selected, page, graph = -1, glint; int dest = 2; boolean sneak;
        /**
         * Bind animation: the server tick it started, the button it flies from, and the slot
         * letter, "B" when the click was crouched and "A" otherwise.
         */
        long bindAt; String bindId = "", bindSlot = "";
        /**
         * opened is the tick in the owner's world when the menu opened; released makes finish()
         * run once; cooling and locked cache the last seen doorway state so doorway() reacts only
         * to changes; thread holds normalised thread ends, starting at the item's centre.
         */
        long opened; boolean released, reference, cooling, locked; final double[] thread = { 0.5, 0.5, 0.5, 0.5 };
        /**
         * Insertion-ordered map of the controls placed on the current page, keyed by control key;
         * each page build clears it and control() refills it.
         */
        final java.util.Map<String, Reach> reach = new java.util.LinkedHashMap<>();
        net.minecraft.class_243 reachEye; String message = "", hover = ""; long msgAt;
        Session(net.minecraft.class_3222 p, dev.prince.grimwake.worldmenu.WorldMenu menu, int selected) {
            // The ornate reference ring is the default; it is off only while the player carries
            // the CRYSTAL_RING tag, which the ring-style button sets and clears.
            this.p = p; this.menu = menu; this.selected = selected; reference = !p.method_5752().contains(CRYSTAL_RING);
            // The dimension id is stored as a string so the tick loop can close the menu when the
            // owner leaves it; opened uses the owner's world time, while the cooldown checks below
            // use the server's method_30002() world.
            dimension = p.method_37908().method_27983().method_29177().toString(); opened = p.method_37908().method_8510();
            // Seeds the owner's previous position so a crossing can be detected from the first
            // checked tick.
            previous.put(p.method_5667(), p.method_19538().method_1031(0, p.method_17682() / 2, 0));
            // Cooldown and combat lock state at opening; doorway() compares later values with
            // these to play cues only on transitions.
            long now = p.method_5682().method_30002().method_8510(); locked = now < SculkDoorways.lockUntil(p); cooling = now < SculkDoorways.readyAt(p); } }

    /**
     * Registration order: the art item and particle, the doorway and stat systems, a join hook,
     * the client-only hook, the stash, the command and finally the tick loop.
     */
    @Override public void onInitialize() {
        net.minecraft.class_2378.method_10230(net.minecraft.class_7923.field_41178, new net.minecraft.class_2960("grimwake_reborn", "sculk_ritual_art"), ART);
        net.minecraft.class_2378.method_10230(net.minecraft.class_7923.field_41180, new net.minecraft.class_2960("grimwake_reborn", "sculk_wisp"), WISP);
        SculkDoorways.initialize(); SculkSummonStats.initialize();
        // Flight markers are tags on the player, so a player who left while the menu had granted
        // flight gets the prior flight state back when joining again.
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.register((h, s, m) -> recoverFlight(h.field_14140));
        // The client hook is referenced only inside this branch, so a server never initialises it.
        if (net.fabricmc.loader.api.FabricLoader.getInstance().getEnvironmentType() == net.fabricmc.api.EnvType.CLIENT) EldritchClientHook.init();
        dev.prince.grimwake.cthulhu.CthulhuStash.register();
        // /grimwake_sculk_menu opens the menu for the command source's player and returns open()'s
        // result, 1 on success and 0 otherwise.
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.register((d,r,e) -> d.register(net.minecraft.class_2170.method_9247("grimwake_sculk_menu").executes(c -> openReference(((net.minecraft.class_2168)c.getSource()).method_9207()))));
        // Runs after every server tick over a snapshot of the sessions, since finish() and closing
        // menus change SESSIONS during the loop.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(server -> {
            // A closed menu is finished; a menu whose owner is no longer eligible, changed
            // dimension or left withinBounds is closed at once; otherwise flight is turned back on
            // if it was taken away, then crossings are checked. cross() may close the menu, so the
            // rest runs only while it is still open: doorway transitions every tick, reach twins
            // on even ticks, one ambient particle every 5 ticks, a full redraw every 20 ticks, and
            // the bind animation for Cthulhu owners.
            for (Session s : java.util.List.copyOf(SESSIONS.values())) if (!s.menu.isOpen()) finish(s);
            else if (!eligible(s.p) || !s.dimension.equals(s.p.method_37908().method_27983().method_29177().toString()) || !withinBounds(s.p, s.menu)) dev.prince.grimwake.worldmenu.WorldMenus.closeNow(s.p);
            else { if (!s.p.method_31549().field_7478) { if (!FlightCompat.change(s.p, true)) s.p.method_31549().field_7478 = true; s.p.method_7355(); } cross(s); if (s.menu.isOpen()) { doorway(s); if ((server.method_3780() & 1) == 0) follow(s); if (server.method_3780() % 5 == 0) particles(s, false); if (server.method_3780() % 20 == 0) page(s); if (cth(s.p)) bindTick(s); } } });
    }
    /**
     * Every control is two buttons with the same click id: the real one where it is drawn, and a
     * "-reach" twin moved along the line from the eye to at most REACH blocks away and shrunk by
     * the same factor, so it covers the same view angle. A button 5.1 blocks away gets k = 0.5:
     * the twin sits 2.55 blocks from the eye at half width and height.
     */
    private static void control(Session s, dev.prince.grimwake.worldmenu.WorldMenu m, String key, String id, double x, double y, double z, float w, float h, String hover) {
        m.button(key, id, x, y, z, w, h).hover(hover); Reach r = new Reach(key, id, x, y, z, w, h, hover); s.reach.put(key, r);
        double[] at = near(s, r); m.button(key + "-reach", id, at[0], at[1], at[2], (float)(w * at[3]), (float)(h * at[3])).hover(hover); }
    /**
     * Computes the twin position: the vector from the eye to the button is scaled by k = min(1,
     * REACH / length), with the length floored at 0.001 to avoid dividing by zero; the point is
     * then expressed relative to the anchor as {along right, raw y, along forward, k}. Buttons
     * already within REACH get k = 1 and stay where they are.
     */
    private static double[] near(Session s, Reach r) { dev.prince.grimwake.worldmenu.WorldMenu m = s.menu;
        net.minecraft.class_243 eye = s.p.method_33571(), to = m.world(r.x(), r.y(), r.z()).method_1020(eye);
        net.minecraft.class_243 fwd = m.world(0, 0, 1).method_1020(m.world(0, 0, 0)); double k = Math.min(1, REACH / Math.max(.001, to.method_1033()));
        net.minecraft.class_243 at = eye.method_1019(to.method_1021(k)).method_1020(m.anchor()); return new double[] { at.method_1026(m.right()), at.field_1351, at.method_1026(fwd), k }; }
    /**
     * Skips work until the eye has moved more than 0.05 blocks (squared distance .0025) since the
     * last placement; page builders also reset reachEye, because they place the twins themselves.
     */
    private static void follow(Session s) { net.minecraft.class_243 eye = s.p.method_33571(); if (s.reachEye != null && eye.method_1025(s.reachEye) < .0025) return; s.reachEye = eye;
        // Twins missing from the current page are skipped.
        for (Reach r : s.reach.values()) { dev.prince.grimwake.worldmenu.Button b = s.menu.findButton(r.key() + "-reach"); if (b == null) continue;
            double[] at = near(s, r); b.area(at[0], at[1], at[2], (float)(r.w() * at[3]), (float)(r.h() * at[3])); } }
    /**
     * Compares the cooldown and lock state with the cached values: a cooldown that just ended
     * plays the recharge cue, a lock that just began plays a warning sound, and the page is
     * redrawn only when either flag changed, so its countdown text is not rebuilt every tick.
     */
    private static void doorway(Session s) { long now = s.p.method_5682().method_30002().method_8510();
        boolean cooling = now < SculkDoorways.readyAt(s.p), locked = now < SculkDoorways.lockUntil(s.p);
        if (s.cooling && !cooling) cue(s.p, "elemental_bow_recharge", net.minecraft.class_3417.field_43154, .55f, 1);
        if (locked && !s.locked) s.p.method_17356(net.minecraft.class_3417.field_38070, net.minecraft.class_3419.field_15248, .4f, 1);
        boolean changed = cooling != s.cooling || locked != s.locked; s.cooling = cooling; s.locked = locked; if (changed) page(s); }
    /**
     * The eye must stay within 4 blocks of the anchor horizontally (16 is 4 squared) and within 8
     * blocks vertically; an offset of (3, 0, 3) gives 18 > 16 and closes the menu.
     */
    public static boolean withinBounds(net.minecraft.class_3222 p, dev.prince.grimwake.worldmenu.WorldMenu m) {
        net.minecraft.class_243 q = p.method_33571().method_1020(m.anchor());
        return q.field_1352 * q.field_1352 + q.field_1350 * q.field_1350 <= 16 && Math.abs(q.field_1351) <= 8; }
    /**
     * Plays the sound id from another mod's namespace when that sound is registered, at pitch 1;
     * otherwise it plays the fallback sound at the given pitch.
     */
    private static void cue(net.minecraft.class_3222 p, String id, net.minecraft.class_3414 fallback, float volume, float pitch) {
        java.util.Optional<net.minecraft.class_3414> sound = net.minecraft.class_7923.field_41172.method_17966(new net.minecraft.class_2960("simplyswords", id)); p.method_17356(sound.orElse(fallback), net.minecraft.class_3419.field_15248, volume, sound.isPresent() ? 1 : pitch); }

    /** Grants and revokes menu flight through PlayerAbilityLib when it is installed. */
    private static final class FlightCompat {
        /**
         * All five handles stay null when the library is not loaded, and change() then returns
         * false so callers set the vanilla ability flags themselves.
         */
        private static final Object SOURCE;
        private static final Object ALLOW;
        private static final Object FLYING;
        private static final java.lang.reflect.Method GRANT;
        private static final java.lang.reflect.Method REVOKE;
        static {
            Object source = null, allow = null, flying = null;
            java.lang.reflect.Method grant = null, revoke = null;
            // Handles are looked up once by reflection, so the library is not needed at compile
            // time. A missing class or member is rethrown as IllegalStateException from the static
            // initialiser, which makes the first use of FlightCompat fail instead of falling back
            // to the vanilla flags.
            if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("playerabilitylib")) try {
                Class<?> pal = Class.forName("io.github.ladysnake.pal.Pal");
                Class<?> ability = Class.forName("io.github.ladysnake.pal.PlayerAbility");
                Class<?> sourceType = Class.forName("io.github.ladysnake.pal.AbilitySource");
                Class<?> vanilla = Class.forName("io.github.ladysnake.pal.VanillaAbilities");
                source = pal.getMethod("getAbilitySource", String.class, String.class).invoke(null, "grimwake_reborn", "sculk_menu");
                allow = vanilla.getField("ALLOW_FLYING").get(null);
                flying = vanilla.getField("FLYING").get(null);
                grant = sourceType.getMethod("grantTo", net.minecraft.class_1657.class, ability);
                revoke = sourceType.getMethod("revokeFrom", net.minecraft.class_1657.class, ability);
            } catch (ReflectiveOperationException opening) {
                throw new IllegalStateException("Cannot safely integrate Sculk menu flight with installed PAL", opening);  }
            SOURCE = source; ALLOW = allow; FLYING = flying; GRANT = grant; REVOKE = revoke; }
        /**
         * Returns true when the library handled the change. Granting adds ALLOW before FLYING and
         * revoking removes FLYING before ALLOW, so flying is never held without permission to fly;
         * a reflective failure is rethrown.
         */
        static boolean change(net.minecraft.class_3222 p, boolean enable) {
            if (SOURCE == null) return false;
            try {
                java.lang.reflect.Method method = enable ? GRANT : REVOKE;
                if (enable) { method.invoke(SOURCE, p, ALLOW); method.invoke(SOURCE, p, FLYING); }
                else { method.invoke(SOURCE, p, FLYING); method.invoke(SOURCE, p, ALLOW); }
                return true;
            } catch (ReflectiveOperationException failure) { throw new IllegalStateException("Sculk menu flight source update failed", failure); } } }

    /**
     * recoverFlight() runs first so a marker left by an earlier session restores the real prior
     * state; otherwise the prior flags recorded here would be the menu's own flight. The prior
     * flags are saved as tags before the FLIGHT marker, then flight is granted through the library
     * or by setting both vanilla flags.
     */
    private static void grantFlight(net.minecraft.class_3222 p) { recoverFlight(p);
        net.minecraft.class_1656 a = p.method_31549();
        if (a.field_7478) p.method_5780(PRIOR_FLIGHT); if (a.field_7479) p.method_5780(PRIOR_FLYING);
        p.method_5780(FLIGHT); if (!FlightCompat.change(p, true)) {
            a.field_7478 = true; a.field_7479 = true; } p.method_7355(); }
    /**
     * Acts only when the FLIGHT marker is present, so calling it again or without a grant does
     * nothing. Without the library, the saved flags are restored unless p.method_7337() or
     * p.method_7325() is true; flying comes back only if flight is allowed too. All three markers
     * are removed in every case.
     */
    public static void recoverFlight(net.minecraft.class_3222 p) { if (!p.method_5752().contains(FLIGHT)) return;
        net.minecraft.class_1656 a = p.method_31549();
        boolean managed = FlightCompat.change(p, false);
        if (!managed && !p.method_7337() && !p.method_7325()) {
            a.field_7478 = p.method_5752().contains(PRIOR_FLIGHT);
            a.field_7479 = a.field_7478 && p.method_5752().contains(PRIOR_FLYING); }
        p.method_5738(FLIGHT); p.method_5738(PRIOR_FLIGHT); p.method_5738(PRIOR_FLYING); p.field_6017 = 0; p.method_7355(); }
    /**
     * Runs once per session thanks to released; the two-argument remove drops the map entry only
     * if it still holds this session, so a newer session for the same player is kept.
     */
    private static void finish(Session s) { if (s.released) return; s.released = true; dev.prince.grimwake.cthulhu.CthulhuMenuBars.close(s.p); recoverFlight(s.p); SESSIONS.remove(s.p.method_5667(), s); }
    private static boolean cth(net.minecraft.class_3222 p) { return dev.prince.grimwake.cthulhu.CthulhuOrigin.active(p); }
    /**
     * Java precedence makes this (active summoner AND family "sculk") OR Cthulhu origin.
     */
    private static boolean eligible(net.minecraft.class_3222 p) { return SummonCompanions.active(p) && SummonCompanions.family(p).equals("sculk") || cth(p); }
    /**
     * Reads the player's score under key, or 0 when that key has no objective; the setter below
     * does nothing in that case.
     */
    private static int score(net.minecraft.class_3222 p, String key) { net.minecraft.class_269 b = p.method_7327(); net.minecraft.class_266 o = b.method_1165(key); return o == null ? 0 : b.method_1180(p.method_5820(), o).method_1126(); }
    private static void score(net.minecraft.class_3222 p, String key, int value) { net.minecraft.class_269 b = p.method_7327(); net.minecraft.class_266 o = b.method_1165(key); if (o != null) b.method_1180(p.method_5820(), o).method_1128(value); }
    /**
     * Runs a command as the player's command source with method_9206(4) applied and returns the
     * command's integer result, which page() uses to read resource values.
     */
    private static int command(net.minecraft.class_3222 p, String cmd) { return p.method_5682().method_3734().method_44252(p.method_5671().method_9206(4).method_9217(), cmd); }
    /**
     * Literal text in one RGB colour.
     */
    private static net.minecraft.class_2561 text(String s, int color) { return net.minecraft.class_2561.method_43470(s).method_27694(style -> style.method_36139(color)); }

    /** Keeps rendering-only types out of server-side initialization. */
    private static final class EldritchClientHook {
        static void init() { dev.prince.grimwake.cthulhu.client.CthulhuMenuBarsClient.init(); }
    }
    /**
     * Returns 0 without opening when the player is not eligible or WorldMenus.openAt gives no
     * menu, and 1 otherwise. A datapack close function runs first, then the yaw becomes a
     * horizontal forward vector (−sin, 0, cos).
     */
    public static int open(net.minecraft.class_3222 p) { if (!eligible(p)) return 0; dev.prince.grimwake.SculkCatalystProgression.update(p); SculkDoorways.remember(p);
        command(p, "function sculk_system:menu/close"); double yaw = Math.toRadians(p.method_36454());
        net.minecraft.class_243 forward = new net.minecraft.class_243(-Math.sin(yaw), 0, Math.cos(yaw));
        // Sculk menus are centred 3.4 blocks ahead at eye height; Cthulhu menus use cthCentre(),
        // which searches for a spot clear of blocks.
        net.minecraft.class_243 centre = cth(p)
            ? cthCentre(p, forward)
            : p.method_19538().method_1031(0D, p.method_18381(net.minecraft.class_4050.field_18076), 0D).method_1019(forward.method_1021(3.4));
        // The session is registered before the handlers, and the Cthulhu layout starts on the
        // player's stored tide rather than the doorway selection.
        dev.prince.grimwake.worldmenu.WorldMenu menu = dev.prince.grimwake.worldmenu.WorldMenus.openAt(p, centre, p.method_36454(), 9D); if (menu == null) return 0;
        Session s = new Session(p, menu, cth(p) ? dev.prince.grimwake.cthulhu.CthulhuBoard.tide(p) : SculkDoorways.selected(p)); SESSIONS.put(p.method_5667(), s);
        // The crouch state is saved before click() runs, because bind and equip actions read
        // s.sneak to choose slot B.
        menu.onClick(c -> { s.sneak = c.sneaking(); click(s, c.button()); }).onHover((owner, key) -> { String next = key == null ? "" : key;
            // Plays a soft tick only when the hover moves onto a different, non-empty key; a null
            // key is stored as "".
            if (!next.isEmpty() && !next.equals(s.hover)) p.method_17356(net.minecraft.class_3417.field_28081, net.minecraft.class_3419.field_15248, .25f, 1.5f);
            // On Cthulhu boards a message older than 30 ticks is cleared once the hover changes,
            // so a stale result gives way to the hover tip.
            if (cth(p) && !next.equals(s.hover) && p.method_5682().method_30002().method_8510() - s.msgAt > 30) s.message = "";
            s.hover = next;
            // The radar follows what is hovered: "upgrade-2" shows creature 2, and "stat-1-4"
            // shows creature 1 (the character at index 5). Every hover event ends in a full
            // redraw.
            if (s.hover.matches("(select|upgrade)-[0-2]")) s.graph = s.hover.charAt(s.hover.length() - 1) - '0';
            else if (s.hover.matches("stat-[0-2]-[0-5]")) s.graph = s.hover.charAt(5) - '0'; page(s); })
            .onClose(() -> finish(s)).clickSound(net.minecraft.class_3417.field_26980, .65f).hoverGrow(cth(p) ? 1.12f : 1f);
        // Flight is granted after the handlers are set, so the onClose → finish path that takes it
        // back is already in place.
        grantFlight(p);
        if (cth(p)) dev.prince.grimwake.cthulhu.CthulhuMenuBars.open(p, p.method_36454());
        page(s); particles(s, true); p.method_17356(cth(p) ? net.minecraft.class_3417.field_14756 : net.minecraft.class_3417.field_38068, net.minecraft.class_3419.field_15248, .75f, .9f);
        return 1; }
    /**
     * Sculk menus only. The opening burst spawns 12 wisps on the doorway's slanted edges,
     * otherwise one per call: y is a random height fraction, the half-width there is W·(1 − y)/2,
     * and the particle goes on a random side 0.07 outside it. For y = 0.5 the half-width is
     * 0.8125, so x = −0.36 ± 0.8825 at local height 0.15.
     */
    private static void particles(Session s, boolean opening) {
        if (cth(s.p)) return;
        net.minecraft.class_5819 random = s.p.method_6051(); int count = opening ? 12 : 1;
        for (int i = 0; i < count; i++) { double y = random.method_43058(), edge = PORTAL_WIDTH * (1 - y) * .5, x = PORTAL_X + (random.method_43056() ? 1 : -1) * (edge + .07);
            net.minecraft.class_243 at = s.menu.world(x, PORTAL_Y + (y - .5) * PORTAL_HEIGHT, -.02);
            s.p.method_51469().method_14199(WISP, at.field_1352, at.field_1351, at.field_1350, 1, .04, .06, .04, .005); particleEmissions++; }
        // Ambient calls also add a wisp at one of six random positions on the side ring.
        if (!opening) { double[] a = sidePoint(random.method_43048(6), 6); net.minecraft.class_243 at = s.menu.world(a[0], a[1], -.05);
            s.p.method_51469().method_14199(WISP, at.field_1352, at.field_1351, at.field_1350, 1, .03, .02, .03, .001); particleEmissions++; } }
    /**
     * Running total of wisps spawned, read through particleEmissionsForTests().
     */
    private static long particleEmissions;
    public static long particleEmissionsForTests() { return particleEmissions; }
    /**
     * Sculk menus test against the triangle centred on PORTAL_X, PORTAL_Y and Cthulhu menus
     * against the rift outline at the local origin, both 0.09 along the normal; normal and up are
     * the menu's local axes, taken as differences of mapped points.
     */
    private static void cross(Session s) {
        net.minecraft.class_243 rift = cth(s.p) ? s.menu.world(0, 0, .09) : s.menu.world(PORTAL_X, PORTAL_Y, .09);
        net.minecraft.class_243 normal = s.menu.world(0, 0, 1).method_1020(s.menu.world(0, 0, 0)),
            up = s.menu.world(0, 1, 0).method_1020(s.menu.world(0, 0, 0));
        long now = s.p.method_37908().method_8510();
        // Candidates are living mobs or players within 4 blocks of the doorway that are alive,
        // pass e.method_7325() as false and lack the "gw.menu" tag.
        java.util.List<net.minecraft.class_1297> nearby = s.p.method_51469().method_8333(null, new net.minecraft.class_238(rift, rift).method_1014(4),
            e -> e instanceof net.minecraft.class_1309 && (e instanceof net.minecraft.class_1308 || e instanceof net.minecraft.class_3222)
                && e.method_5805() && !e.method_7325() && !e.method_5752().contains("gw.menu"));
        // The owner is handled last, so others still cross before the menu closes.
        nearby.sort(java.util.Comparator.comparing(e -> e == s.p));
        // Each entity's mid-height position is recorded before any skip, so the next tick has a
        // valid previous point even while this one is held back.
        java.util.HashSet<java.util.UUID> seen = new java.util.HashSet<>();
        for (net.minecraft.class_1297 entity : nearby) { net.minecraft.class_1309 traveler = (net.minecraft.class_1309)entity;
            java.util.UUID id = entity.method_5667(); seen.add(id);
            net.minecraft.class_243 current = entity.method_19538().method_1031(0, entity.method_17682() / 2, 0);
            net.minecraft.class_243 before = s.previous.put(id, current);
            // Nobody crosses during the first 16 ticks after opening, nor before the entity's
            // retry time.
            if (now < s.retryAfter.getOrDefault(id, 0L) || now - s.opened < 16) continue;
            // Cthulhu boards travel to s.dest and reword the result with cthWords; sculk boards
            // travel to the selected creature's doorway.
            if (cth(s.p) ? crossesRift(before, current, rift, s.menu.right(), up, normal)
                    : crosses(before, current, rift, s.menu.right(), up, normal)) {
                s.message = cth(s.p) ? cthWords(SculkDoorways.travel(s.p, traveler, s.dest))
                    : SculkDoorways.travel(s.p, traveler, s.selected);
                // Any crossing, successful or not, blocks the same entity for 40 ticks, so
                // standing in the plane does not repeat the attempt each tick.
                s.retryAfter.put(id, now + 40);
                // Other players get the result in chat; the owner sees it on the page.
                if (traveler instanceof net.minecraft.class_3222 other && other != s.p)
                    other.method_7353(text(s.message, 11001599), false);
                // Only a successful trip by the owner closes the menu; it returns at once,
                // skipping the pruning below, which is unneeded once the session ends.
                if (s.message.startsWith("Travelled") && traveler == s.p) {
                    dev.prince.grimwake.worldmenu.WorldMenus.closeNow(s.p); return; }
                page(s); } }
        // Positions are kept only for entities seen this tick; retry entries stay until they
        // expire, even for entities that left range.
        s.previous.keySet().retainAll(seen); s.retryAfter.entrySet().removeIf(e -> !seen.contains(e.getKey()) && e.getValue() < now); }
    /**
     * Counts only a move from behind the plane (negative signed distance) to in front of or on it,
     * so walking back out the other way does not travel. A missing previous point or a jump of
     * more than 4 blocks (squared distance over 16) is rejected, so teleports are ignored.
     */
    public static boolean crosses(net.minecraft.class_243 before, net.minecraft.class_243 after, net.minecraft.class_243 origin, net.minecraft.class_243 right, net.minecraft.class_243 up, net.minecraft.class_243 normal) {
        if (before == null || before.method_1025(after) > 16) return false;
        double previous = before.method_1020(origin).method_1026(normal), current = after.method_1020(origin).method_1026(normal);
        if (previous >= 0 || current < 0 || current - previous < .00001) return false;
        // t is the fraction of the move at which the path meets the plane; the hit point is then
        // measured along the right and up axes.
        double t = -previous / (current - previous); net.minecraft.class_243 local = before.method_35590(after, t).method_1020(origin);
        double x = local.method_1026(right), y = local.method_1026(up);
        // Triangle test with the apex on top: the allowed half-width is W/2 · (H/2 − y)/H. At y =
        // 0 that is 1.625 · 1.8 / 3.6 = 0.8125, at the bottom (y = −1.8) it is 1.625, and at the
        // apex it is 0.
        return y >= -PORTAL_HEIGHT / 2 && y <= PORTAL_HEIGHT / 2 && Math.abs(x) <= PORTAL_WIDTH / 2 * (PORTAL_HEIGHT / 2 - y) / PORTAL_HEIGHT; }
    /**
     * Opens the menu and jumps straight to page 1 when a session exists afterwards; the result of
     * opening is returned either way.
     */
    public static int openCompanions(net.minecraft.class_3222 p) {
        int result = openReference(p); Session s = SESSIONS.get(p.method_5667()); if (s != null) { s.page = 1; page(s); } return result; }
    public static boolean referenceForTests(net.minecraft.class_3222 p) { Session s = SESSIONS.get(p.method_5667()); return s != null && s.reference; }
    public static int openReference(net.minecraft.class_3222 p) {
        return open(p);
    }

    /**
     * Pixel centres of the five slots on the reference ring art; the index is clamped to 0..4, so
     * any out-of-range index reuses an end slot.
     */
    public static double[] referencePoint(int index) { double[][] pixel = { {315,255}, {490,445}, {590,740}, {535,980}, {425,1190} };
        double[] q = pixel[Math.max(0, Math.min(4, index))]; return referencePixel(q[0], q[1]); }
    // Maps a pixel of the 1024x1536 reference ring art into portal-local coordinates.
    public static double[] referencePixel(double px, double py) {
        // The art spans 1.5 × 2.25 units, so pixel (512, 768) maps to (0, 0) and the right border
        // px = 1024 to x = 0.75; y is flipped because pixel rows grow downward. The offset is then
        // rotated by REFERENCE_TURN around the art centre, and the angle is returned as the third
        // element.
        double x = (px / 1024 - .5) * 1.5, y = (.5 - py / 1536) * 2.25, c = Math.cos(REFERENCE_TURN), s = Math.sin(REFERENCE_TURN);
        return new double[] { REFERENCE_X + x * c - y * s, REFERENCE_Y + x * s + y * c, REFERENCE_TURN }; }
    /**
     * Does nothing once the owner is no longer eligible or the menu has closed; Cthulhu owners are
     * handed to cthulhuClick. Branches that close the menu return early, and all others end in one
     * redraw.
     */
    private static void click(Session s, String id) {
        net.minecraft.class_3222 p = s.p; if (!eligible(p) || !s.menu.isOpen()) return;
        if (cth(p)) { cthulhuClick(s, id); return; }
        // "select-N" with N outside 0..2 is ignored; ss.choice is written only when that
        // creature's unlock score is positive.
        if (id.startsWith("select-")) { int next = Integer.parseInt(id.substring(7)); if (next < 0 || next > 2) return; s.selected = next; s.graph = next;
            SculkDoorways.select(p, next); SculkSummonStats.sync(p); s.message = SculkDoorways.status(p, next);
            if (score(p, UNLOCK[next]) > 0) score(p, "ss.choice", CHOICE[next]);
            cue(p, "magic_bow_charge_short_version", net.minecraft.class_3417.field_37364, .5f, 1.3f); }
        else if (id.matches("stat-[0-2]-[0-5]")) { int kind = id.charAt(5) - '0', axis = id.charAt(7) - '0'; s.graph = kind;
            s.message = SculkSummonStats.buy(p, kind, axis); }
        else if (id.startsWith("upgrade-")) { int selected = Integer.parseInt(id.substring(8)); if (selected < 0 || selected > 2) return; s.graph = selected;
            s.message = SculkSummonStats.rank(p, selected); }
        else switch (id) {
            // Page buttons only change page and clear the message; the rest act on companions,
            // storage or doorways and show the returned text.
            case "summon" -> { SculkDoorways.select(p, s.selected); s.message = "Secondary calls or switches to your selected summon \u00b7 walk through for travel"; }
            case "main" -> { s.page = 0; s.message = ""; }
            case "companions" -> { s.page = 1; s.message = ""; }
            case "sanctuary" -> { s.page = 2; s.message = ""; }
            case "upgrades" -> { s.page = 3; s.message = ""; }
            case "follow" -> { SummonCompanions.mode(p, true); s.message = "Close proximity \u00b7 follow and defend"; }
            case "roam" -> { SummonCompanions.mode(p, false); s.message = "Roam \u00b7 wander near where you left them"; }
            case "recall" -> s.message = SummonCompanionStorage.recall(p);
            case "store" -> s.message = SummonCompanionStorage.get(p.method_5682()).store(p);
            case "restore" -> s.message = SummonCompanionStorage.get(p.method_5682()).restore(p);
            case "bind" -> s.message = SculkDoorways.bindCity(p);
            case "bookmark" -> s.message = SculkDoorways.bookmarkOverworld(p);
            case "access" -> s.message = SculkDoorways.toggleAccess(p);
            // The tag is the saved setting: present means crystal ring, absent means the ornate
            // reference ring, and the session flag is flipped to match.
            case "ring-style" -> { s.reference = !s.reference; if (s.reference) p.method_5738(CRYSTAL_RING); else p.method_5780(CRYSTAL_RING);
                s.message = "Ring style: " + (s.reference ? "Ornate labelled ring" : "Crystal ring \u00b7 hover for labels") + " \u00b7 saved"; }
            case "overworld" -> { s.selected = 2; s.graph = 2; SculkDoorways.select(p, 2); SculkSummonStats.sync(p);
                if (score(p, UNLOCK[2]) > 0) score(p, "ss.choice", 5);
                s.message = "Overworld doorway selected \u00b7 " + SculkDoorways.status(p, 2) + " \u00b7 walk through to travel"; }
            case "travel" -> s.message = "Select your creature, then walk through the doorway \u00b7 " + SculkDoorways.status(p, s.selected);
            // ss.choice 6 and 4 pick the catalyst roar and the catalyst; 0, 1 and 5 come from
            // CHOICE for the creatures.
            case "roar" -> { score(p, "ss.choice", 6); s.message = "Catalyst Roar selected \u00b7 use Primary"; }
            case "catalyst" -> { score(p, "ss.choice", 4); s.message = "Catalyst selected \u00b7 use Primary"; }
            case "inventory" -> { dev.prince.grimwake.worldmenu.WorldMenus.closeNow(p); command(p, "function grimwake:inventory/open"); return; }
            case "close" -> { dev.prince.grimwake.worldmenu.WorldMenus.close(p); return; }
            default -> { return; }
        }
        page(s);
    }
    /**
     * First live companion that matches the kind: kind 0 by entity class, kind 2 by the ss.phantom
     * or ss.leech tag, kind 1 by the sculk.hound tag; null when there is none.
     */
    private static net.minecraft.class_1308 creature(net.minecraft.class_3222 p, int selected) {
        return SummonCompanionStorage.live(p).stream().filter(m -> selected == 0 ? m instanceof net.minecraft.class_7260
            : selected == 2 ? m.method_5752().contains("ss.phantom") || m.method_5752().contains("ss.leech")
            : m.method_5752().contains("sculk.hound")).findFirst().orElse(null); }
    /**
     * Entity type used for base previews and spawn-egg icons; kind 1 is looked up by registry id.
     */
    private static net.minecraft.class_1299<?> type(int selected) { return selected == 0 ? net.minecraft.class_1299.field_38095
        : selected == 2 ? net.minecraft.class_1299.field_6078
        : (net.minecraft.class_1299<?>)net.minecraft.class_7923.field_41177.method_10223(new net.minecraft.class_2960("deeperdarker:sculk_snapper")); }
    /**
     * Builds an ART stack whose "seal" is kind clamped to 0..2, with the part name and the opened
     * tick. When values are given, the first six are divided by that kind's LIMIT and clamped to
     * [0, 1] into the "radar" list: a warden with damage 45 stores 0.5.
     */
    public static net.minecraft.class_1799 art(int kind, String part, long opened, float[] values) {
        net.minecraft.class_1799 item = new net.minecraft.class_1799(ART); net.minecraft.class_2487 tag = item.method_7948();
        int breed = Math.max(0, Math.min(2, kind)); tag.method_10569("seal", breed); tag.method_10582("part", part); tag.method_10544("opened", opened);
        if (values != null) { net.minecraft.class_2499 list = new net.minecraft.class_2499(); for (int i = 0; i < 6; i++) list.add(net.minecraft.class_2494.method_23244(Math.max(0, Math.min(1, values[i] / LIMIT[breed][i])))); tag.method_10566("radar", list); }
        return item; }

    // Same art, but carrying the Eldritch theme colours when the owner is Cthulhu.
    private static class_1799 cthulhuItem(Session s, int kind, String part, long opened, float[] values) {
        // Adds the owner's theme index and its body and rim colours only for Cthulhu owners, so
        // sculk pieces carry the same tags as art().
        class_1799 item = art(kind, part, opened, values);
        if (cth(s.p)) { int theme = dev.prince.grimwake.cthulhu.CthulhuMenu.theme(s.p);
            net.minecraft.class_2487 tag = item.method_7948(); tag.method_10569("cthTheme", theme); tag.method_10569("cthBody", dev.prince.grimwake.cthulhu.CthulhuMenu.BODY[theme]); tag.method_10569("cthRim", dev.prince.grimwake.cthulhu.CthulhuMenu.RIM[theme]); }
        return item; }

    /**
     * A theme-aware node stack with its "selected" flag.
     */
    private static net.minecraft.class_1799 pageNode(Session s, int kind, boolean chosen) {
        class_1799 item = cthulhuItem(s, kind, "node", 0, null); item.method_7948().method_10556("selected", chosen); return item; }
    /**
     * Linear blend of each 8-bit RGB channel, giving an RGB result with no alpha. Black to white
     * at 0.5 gives round(127.5) = 128 per channel.
     */
    private static int blendColor(int from, int to, float amount) {
        int r = Math.round(((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * amount),
            g = Math.round(((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * amount), b = Math.round((from & 255) + ((to & 255) - (from & 255)) * amount);
        return (r << 16) | (g << 8) | b; }
    /**
     * Cthulhu owners get their theme rim colour blended toward white by the given amount; sculk
     * owners get the sculk colour unchanged.
     */
    private static int pageColor(Session s, int sculk, float white) {
        return cth(s.p) ? blendColor(dev.prince.grimwake.cthulhu.CthulhuMenu.RIM[dev.prince.grimwake.cthulhu.CthulhuMenu.theme(s.p)], 0xffffff, white) : sculk; }
    private static net.minecraft.class_1799 node(int kind, boolean chosen) {
        class_1799 item = art(kind, "node", 0, null); item.method_7948().method_10556("selected", chosen); return item; }
    /**
     * The kind's spawn egg, or a fixed fallback item when that type has no egg.
     */
    private static net.minecraft.class_1799 egg(int kind) {
        net.minecraft.class_1826 egg = net.minecraft.class_1826.method_8019(type(kind));
        return new net.minecraft.class_1799(egg == null ? net.minecraft.class_1802.field_37525 : (net.minecraft.class_1935)(Object)egg); }
    /**
     * Draws a wide plate with its label and a rune line below it. The "aspect" tag is width /
     * 0.21, the plate's width-to-height ratio. While left > 0 the plate stores when it is ready
     * and its span, the label dims, and the rune line counts down whole seconds rounded up: 21
     * ticks left shows "READY IN 2s".
     */
    private static void button(Session s, dev.prince.grimwake.worldmenu.WorldMenu m, String key, String label, double x, double y, float width, boolean hover, int left, long now) {
        class_1799 plate = cthulhuItem(s, 0, "plate", 0, null); net.minecraft.class_2487 tag = plate.method_7948();
        tag.method_10548("aspect", width / .21f); tag.method_10556("hover", hover);
        if (cth(s.p)) tag.method_10569("fill", CTH_INK);
        if (left > 0) { tag.method_10544("readyAt", now + left); tag.method_10569("span", ROAR_TICKS); }
        m.item(key + "-plate", plate, x, y, .03, 1).itemMode("gui").scale(width, .21f, .02f);
        m.text(key + "-label", text(label, pageColor(s, left > 0 ? 10467270 : 15595775, left > 0 ? .55f : .76f)), x, y - .025, -.04, .20f).lineWidth(190);
        // Without a cooldown the rune line repeats the label in lower case in the minecraft:alt
        // font, except on close.
        if (left > 0) m.text(key + "-runes", text("READY IN " + ((left + 19) / 20) + "s", pageColor(s, 10476021, .42f)), x, y - .075, -.045, .11f).lineWidth(240);
        else if (!key.equals("close")) m.text(key + "-runes", text(label.toLowerCase(java.util.Locale.ROOT), pageColor(s, 13298422, .55f)).method_27661().method_27694(style -> style.method_27704(new net.minecraft.class_2960("minecraft", "alt"))), x, y - .075, -.045, .11f).lineWidth(240);
        // The hit area is 76% of the plate width, so the plate's rim does not catch clicks.
        control(s, m, key, key, x, y, -.10, width * .76f, .21f, key + "-plate"); }
    /**
     * Spreads count slots from angle 1.02 down to 1.02 − 2.45 = −1.43 radians, measured from the
     * right edge's normal, on a circle of SIDE_RADIUS around the ring centre. The third value is
     * the slot's facing angle. With count 5, slot 2 sits at −0.205; with count 1 the divisor is
     * clamped to 1, so the only slot sits at 1.02.
     */
    public static double[] sidePoint(int index, int count) {
        double angle = 1.02 - 2.45 * index / Math.max(1, count - 1), nx = SIDE_NX * Math.cos(angle) - SIDE_NY * Math.sin(angle),
            ny = SIDE_NY * Math.cos(angle) + SIDE_NX * Math.sin(angle); return new double[] { SIDE_X + nx * SIDE_RADIUS, SIDE_Y + ny * SIDE_RADIUS, Math.atan2(ny, nx) }; }
    /**
     * On the main page in reference style, buttons take the five fixed art slots and no spear is
     * drawn, since the art shows them; otherwise each gets a spear item turned to face out from
     * the ring.
     */
    private static void sideButton(Session s, dev.prince.grimwake.worldmenu.WorldMenu m, String key, String label, int index, int count) {
        boolean reference = s.reference && s.page == 0; double[] a = reference ? referencePoint(index) : sidePoint(index, count);
        if (!reference) { class_1799 spear = cthulhuItem(s, 0, "spear", 0, null); spear.method_7948().method_10548("turn", (float) a[2]);
            spear.method_7948().method_10569("slot", index);
            spear.method_7948().method_10556("selected", s.hover.equals(key)); m.item(key + "-spear", spear, a[0], a[1], -.025, 1).itemMode("gui").scale(.32f, .32f, .02f); }
        // In reference style the hover highlight is the shared crystal glint rather than the
        // button's own piece.
        control(s, m, key, key, a[0], a[1], -.10, .32f, .27f, reference ? "crystal-glint" : key + "-spear");
        // Tooltips appear only for the hovered button; reference tooltips use one fixed spot, the
        // others sit 0.44 to the right of their slot with a rune line beneath.
        if (!s.hover.equals(key)) return; if (reference) { m.text("side-tooltip", text(label, pageColor(s, 15003123, .75f)), 1.50, -.98, -.065, .22f).lineWidth(260).background(INK); return; }
        double x = a[0] + 0.44; m.text("side-tooltip", text(label, pageColor(s, 15003123, .75f)), x, a[1] + .045, -.065, .22f).lineWidth(220).background(cth(s.p) ? CTH_INK : INK);
        m.text("side-tooltip-runes", text(label.toLowerCase(java.util.Locale.ROOT), pageColor(s, 12112093, .48f)).method_27661().method_27694(style -> style.method_27704(new net.minecraft.class_2960("minecraft", "alt"))), x, a[1] - .045, -.065, .11f).lineWidth(220); }

    /**
     * Rebuilds the whole sculk page from session state and returns early for ineligible owners or
     * closed menus; Cthulhu owners are sent to cthulhuPage. Stat values come from a live companion
     * when one exists, otherwise from a new entity with the player's stat levels applied.
     */
    private static void page(Session s) {
        class_3222 p = s.p;
        if (!eligible(p) || !s.menu.isOpen()) return;
        if (cth(p)) { cthulhuPage(s); return; }
        boolean showStats = true;
        // The radar shows the hovered or clicked creature (graph) when set, and the selected one
        // otherwise.
        int viewing = s.graph >= 0 ? s.graph : s.selected;
        class_1308 live = creature(p, viewing);
        boolean base = live == null;
        // Without a live companion, a detached entity previews the base stats.
        class_1297 preview = base ? type(viewing).method_5883(p.method_51469()) : live;
        if (base && preview instanceof class_1308 mob) SculkSummonStats.apply(mob, p, viewing);
        float[] values = new float[6];
        float[] reach = new float[6];
        // A missing attribute shows 0 on both the radar and the projection. reach is the value
        // after all remaining levels up to 10, drawn as the ghost outline.
        if (preview instanceof class_1309 living) {
            for (int i = 0; i < 6; i++) {
                class_1324 instance = living.method_5996(ATTR[i]);
                values[i] = instance == null ? 0.0f : (float) instance.method_6194();
                reach[i] = instance == null ? 0.0f
                    : (float) (values[i] + (i != 0 && i != 4 && i != 5 ? STEP[i] : instance.method_6201() * STEP[i])
                        * Math.max(0, 10 - SculkSummonStats.level(p, viewing, i)));
            }
        }
        long now = p.method_5682().method_30002().method_8510();
        long readyAt = SculkDoorways.readyAt(p);
        long lockUntil = SculkDoorways.lockUntil(p);
        // Energy and roar cooldown are read as command results and clamped to at least 0.
        int energy = Math.max(0, command(p, "resource get @s sculk_lord:energy"));
        int roar = Math.max(0, command(p, "resource get @s sculk_system:roar_cooldown"));
        // Highlights a radar axis only when the hovered stat belongs to the creature currently
        // shown.
        int hi = s.hover.startsWith("stat-" + viewing + "-") ? s.hover.charAt(7) - '0' : -1;
        boolean open = SculkDoorways.publicAccess(p);
        boolean ring = s.reference && s.page == 0;
        // Everything between here and the end of the lambda forms the new page; the reach map is
        // cleared first because each control() call adds to it.
        s.menu.page(m -> {
            s.reach.clear();
            m.text("title", text("SCULK SOVEREIGN", 15791341), PORTAL_X, 2.16, -.01, .29f).lineWidth(330);
            m.text("subheading", text("THE HOLLOW CHOIR \u00b7 " + (s.page == 1 ? "COMPANIONS"
                : s.page == 2 ? "DEEP SANCTUARY" : s.page == 3 ? "SUMMON ASCENSION" : "TRIANGULAR DOORWAY"), 8632559),
                PORTAL_X, 2.02, -.01, .16f).lineWidth(350).background(INK);
            // The gate carries the cooldown end, the lock end and the energy value, so one stack
            // holds all doorway state for drawing the rim.
            class_1799 gate = art(s.selected, "gate", s.opened, null);
            class_2487 rim = gate.method_7948();
            rim.method_10544("readyAt", readyAt);
            rim.method_10544("lockUntil", lockUntil);
            rim.method_10569("energy", energy);
            m.item("portal-gate", gate, PORTAL_X, PORTAL_Y, .09, 1).itemMode("gui").scale(PORTAL_WIDTH, PORTAL_HEIGHT, .02f);
            for (int i = 0; i < SHARD_POINTS.length; i++) {
                double[] q = decorationPoint(false, i);
                class_1799 shard = art(s.selected, "floating-shard", 0, null);
                // Each shard gets its own fixed turn of i × 0.71 radians.
                shard.method_7948().method_10548("turn", (float) (i * .71));
                m.item("floating-shard-" + i, shard, PORTAL_X + q[0], PORTAL_Y + q[1], q[2], 1).itemMode("gui").scale(.16f, .28f, .16f);
            }
            for (int i = 0; i < SIGIL_POINTS.length; i++) {
                double[] q = decorationPoint(true, i);
                class_1799 sigil = art(s.selected, "floating-sigil", 0, null);
                // Sigil 3 uses glyph kind 4, the same glyph as the ring-style sigil below.
                sigil.method_7948().method_10569("glyphKind", i == 3 ? 4 : i);
                m.item("floating-sigil-" + i, sigil, PORTAL_X + q[0], PORTAL_Y + q[1], q[2], 1).itemMode("gui").scale(.23f, .23f, .02f);
            }
            if (showStats) {
                m.item("portal-seal", art(viewing, "seal", s.opened, null), PORTAL_X, GRAPH_Y, .03, SEAL_SIZE).itemMode("gui");
                class_1799 radar = art(viewing, "radar", s.opened, values);
                class_2487 graph = radar.method_7948();
                class_2499 ghost = new class_2499();
                // The ghost outline is the projected reach, normalised and clamped like the radar
                // values.
                for (int i = 0; i < 6; i++) ghost.add(class_2494.method_23244(Math.max(0, Math.min(1, reach[i] / LIMIT[viewing][i]))));
                graph.method_10566("ghost", ghost);
                graph.method_10569("hi", hi);
                m.item("stat-radar", radar, PORTAL_X, GRAPH_Y, -.01, RADAR_SIZE).itemMode("gui");
            }
            if (showStats) {
                for (int i = 0; i < 6; i++) {
                    // Axis 0 points straight up and each next axis is 60° clockwise: axis 1 at
                    // 30°, axis 3 at −90° straight down.
                    double a = Math.PI / 2 - i * Math.PI / 3;
                    double x = PORTAL_X + Math.cos(a) * AXIS_RADIUS;
                    double y = GRAPH_Y + Math.sin(a) * AXIS_RADIUS;
                    // Values under 1 keep two decimals, so speed reads "0.30"; larger values are
                    // rounded to whole numbers.
                    String value = String.format(Locale.ROOT, values[i] < 1 ? "%.2f" : "%.0f", values[i]);
                    String key = "stat-" + viewing + "-" + i;
                    int level = SculkSummonStats.level(p, viewing, i);
                    m.text("stat-" + i, class_2561.method_43473()
                        .method_10852(text(AXES[i], s.hover.equals(key) ? 12908031 : 10470362))
                        .method_10852(text("\n" + value, 16186623))
                        .method_10852(text("  " + level + "/10", 9416900)), x, y - .04, -.04, .175f)
                        .lineWidth(200).background(INK);
                    // Each stat label is also a button "stat-kind-axis", which click() turns into
                    // a purchase.
                    control(s, m, key, key, x, y, -.10, .27f, .18f, "stat-" + i);
                }
                m.text("creature-caption", text(NAMES[viewing] + " \u00b7 " + (base ? "BASE PREVIEW" : "LIVE COMPANION"), 11064575),
                    PORTAL_X, .42, -.04, .15f).lineWidth(250).background(INK);
            }
            // The ring item draws one marker per button, so count follows the page: 6 on
            // companions, 4 on upgrades, 5 elsewhere.
            class_1799 side = art(s.selected, s.reference && s.page == 0 ? "reference-ring" : "side-ring", 0, null);
            side.method_7948().method_10569("count", s.page == 1 ? 6 : s.page == 3 ? 4 : 5);
            m.item("side-control-ring", side, s.reference && s.page == 0 ? REFERENCE_X : SIDE_X,
                s.reference && s.page == 0 ? REFERENCE_Y : SIDE_Y, .035, 1).itemMode("gui")
                .scale(s.reference && s.page == 0 ? 1.5f : 1.8f, s.reference && s.page == 0 ? 2.25f : 1.8f, .02f);
            m.item("side-guide", art(0, "side-guide", 0, null), SIDE_X, SIDE_Y, .025, 1).itemMode("gui").scale(1.8f, 1.8f, .02f);
            m.text("points", text(NAMES[viewing] + " POINTS  " + SculkSummonStats.points(p, viewing), 14479103),
                1.8, 1.45, -.03, .17f).lineWidth(220).background(INK);
            // Node 0 (warden) sits above the graph on the centre line; nodes 1 and 2 sit lower,
            // left and right of it.
            double[] nodeX = { PORTAL_X, PORTAL_X - NODE_OFFSET, PORTAL_X + NODE_OFFSET };
            double[] nodeY = { WARDEN_Y, LOWER_NODE_Y, LOWER_NODE_Y };
            for (int i = 0; i < 3; i++) {
                double x = nodeX[i];
                double y = nodeY[i];
                boolean unlocked = score(p, UNLOCK[i]) > 0;
                // Colour shows selected, unlocked or locked, in that order.
                int color = s.selected == i ? 9553919 : unlocked ? 11912401 : 7701397;
                String key = "select-" + i;
                class_1799 glass = node(i, s.selected == i);
                glass.method_7948().method_10556("hover", s.hover.equals(key));
                m.item(key + "-glass", glass, x, y, -.02, 1).itemMode("gui").scale(.5f, .48f, .02f);
                m.item(key + "-egg", egg(i), x, y + .08, -.055, .21f).itemMode("gui");
                if (s.selected != i) m.item(key + "-shade", art(i, "shade", 0, null), x, y + .08, -.065, .26f).itemMode("gui");
                double lx = x;
                double ly = y - .29;
                m.text(key + "-name", text(NAMES[i], color), lx, ly, -.075, .17f).lineWidth(180).background(INK);
                if (s.hover.equals(key)) {
                    m.text(key + "-details", text(unlocked ? "LEVEL " + score(p, RANK[i]) + " \u00b7 " + COST[i] + " ENERGY"
                        : "LOCKED \u00b7 CATALYSIS " + TIER[i], 10993876), lx, i == 0 ? y + .29 : y + .27, -.075, .14f)
                        .lineWidth(200).background(INK);
                }
                // Two click zones per node, the egg area and a smaller one lower down, share the
                // same click id; their keys differ so both stay in the reach map.
                control(s, m, key, key, x, y + .13, -.10, .34f, .12f, key + "-glass");
                control(s, m, key + "-lower", key, x, y + .025, -.10, .19f, .1f, key + "-glass");
            }
            double[] thread = null;
            // On the main page a thread links the hovered "summon" slot to the selected node, or
            // the "upgrades" slot to a fixed point near the seal.
            if (s.page == 0) {
                String[] keys = { "summon", "companions", "upgrades", "sanctuary", "access" };
                String[] labels = { "EQUIP TO SECONDARY", "COMPANIONS", "ASCENSION", "DESTINATIONS",
                    open ? "PORTAL: PUBLIC" : "PORTAL: PRIVATE" };
                for (int i = 0; i < keys.length; i++) sideButton(s, m, keys[i], labels[i], i, keys.length);
                int at = Arrays.asList(keys).indexOf(s.hover);
                if (at == 0 || at == 2) {
                    double[] q = ring ? referencePoint(at) : sidePoint(at, keys.length);
                    thread = at == 0 ? new double[] { q[0], q[1], nodeX[s.selected] + .12, nodeY[s.selected] + .1 }
                        : new double[] { q[0], q[1], -0.15999999999999998, -0.1999999642372131 };
                }
                // The glint stays on the last hovered slot and is hidden while nothing on the ring
                // is hovered.
                if (ring) {
                    if (at >= 0) s.glint = at;
                    double[] q = referencePoint(s.glint);
                    m.item("crystal-glint", art(0, "crystal-glint", 0, null), q[0], q[1], .045, .64f).itemMode("gui").hidden(at < 0);
                    double[] tag = referencePixel(750, 1340);
                    m.text("access-tag", text(open ? "NOW PUBLIC" : "NOW PRIVATE", open ? 11001599 : 12826111),
                        tag[0], tag[1], -.03, .14f).lineWidth(200).background(INK);
                }
            } else if (s.page == 1) {
                String[] keys = { "follow", "roam", "recall", "store", "restore", "main" };
                String[] labels = { "CLOSE PROXIMITY", "ROAM / WANDER", "RECALL NEARBY", "DESUMMON / STORE",
                    "RESUMMON ORIGINAL", "BACK" };
                for (int i = 0; i < keys.length; i++) sideButton(s, m, keys[i], labels[i], i, keys.length);
            } else if (s.page == 2) {
                String[] keys = { "bind", "bookmark", "overworld", "access", "main" };
                String[] labels = { "BIND ANCIENT CITY", "BOOKMARK OVERWORLD", "OPEN OVERWORLD",
                    open ? "PORTAL: PUBLIC" : "PORTAL: PRIVATE", "BACK" };
                for (int i = 0; i < keys.length; i++) sideButton(s, m, keys[i], labels[i], i, keys.length);
            } else {
                // Upgrade labels read MAX at rank 3 or more, and otherwise show the next rank and
                // its one-point cost.
                for (int i = 0; i < 3; i++) {
                    sideButton(s, m, "upgrade-" + i, NAMES[i] + "\n" + (score(p, RANK[i]) >= 3 ? "MAX LEVEL III"
                        : "LEVEL " + score(p, RANK[i]) + " \u2192 " + (score(p, RANK[i]) + 1) + " \u00b7 1 POINT"), i, 4);
                }
                sideButton(s, m, "main", "BACK", 3, 4);
                if (s.hover.matches("upgrade-[0-2]")) {
                    int i = s.hover.charAt(8) - '0';
                    double[] q = sidePoint(i, 4);
                    thread = new double[] { q[0], q[1], nodeX[i] + .12, nodeY[i] + .1 };
                }
            }
            // Hovering a node or a stat label overrides any thread set by the side buttons. The
            // stat thread runs from the label to the radar vertex, whose distance is 0.41664 times
            // the normalised value.
            if (s.hover.startsWith("select-")) {
                int i = s.hover.charAt(7) - '0';
                thread = new double[] { nodeX[i], nodeY[i] + .01, PORTAL_X, -0.4299999642372131 };
            } else if (hi >= 0) {
                double a = Math.PI / 2 - hi * Math.PI / 3;
                double r = 0.4166400182247162 * Math.max(0, Math.min(1, values[hi] / LIMIT[viewing][hi]));
                thread = new double[] { PORTAL_X + Math.cos(a) * AXIS_RADIUS, GRAPH_Y + Math.sin(a) * AXIS_RADIUS - .02,
                    PORTAL_X + Math.cos(a) * r, GRAPH_Y + Math.sin(a) * r };
            }
            // Thread ends are stored normalised to the 6-block thread item centred on the portal.
            if (thread != null) for (int i = 0; i < 4; i++) s.thread[i] = .5 + (thread[i] - (i % 2 == 0 ? PORTAL_X : 0)) / THREAD;
            class_1799 strand = art(0, "thread", 0, null);
            class_2487 ends = strand.method_7948();
            String[] end = { "x0", "y0", "x1", "y1" };
            for (int i = 0; i < 4; i++) ends.method_10548(end[i], (float) s.thread[i]);
            m.item("thread", strand, PORTAL_X, 0, -.07, THREAD).itemMode("gui").hidden(thread == null);
            String[] leftKeys = { "roar", "catalyst", "inventory" };
            String[] leftLabels = { "CATALYST ROAR", "CATALYST", "STASH" };
            // Button rows sit at y = 0.2, −0.14 and −0.48.
            for (int i = 0; i < 3; i++) {
                double y = .2 - i * .34;
                // Just outside the portal's left edge at this height.
                double x = PORTAL_X - PORTAL_WIDTH / 2 * (PORTAL_HEIGHT / 2 - (y - PORTAL_Y)) / PORTAL_HEIGHT - .52;
                // Only the roar button receives the roar cooldown.
                button(s, m, leftKeys[i], leftLabels[i], x, y, .86f, s.hover.equals(leftKeys[i]), i == 0 ? roar : 0, now);
            }
            class_1799 close = art(0, "close-sigil", 0, null);
            close.method_7948().method_10556("hover", s.hover.equals("close"));
            m.item("close-sigil", close, -1.98, -.87, -.025, 1).itemMode("gui").scale(.27f, .27f, .02f);
            control(s, m, "close", "close", -1.98, -.87, -.10, .28f, .28f, "close-sigil");
            if (s.hover.equals("close")) m.text("close-label", text("CLOSE", 13485818), -1.98, -1.065, -.04, .18f).lineWidth(140).background(INK);
            class_1799 styleSigil = art(0, "floating-sigil", 0, null);
            styleSigil.method_7948().method_10569("glyphKind", 4);
            styleSigil.method_7948().method_10556("hover", s.hover.equals("ring-style"));
            m.item("ring-style-sigil", styleSigil, -1.98, -1.35, -.025, 1).itemMode("gui").scale(.25f, .25f, .02f);
            control(s, m, "ring-style", "ring-style", -1.98, -1.35, -.10, .28f, .28f, "ring-style-sigil");
            if (s.hover.equals("ring-style")) {
                m.text("ring-style-label", text("RING STYLE: " + (s.reference ? "ORNATE" : "CRYSTAL") + "\nCLICK TO SWITCH", 14479103),
                    -1.98, -1.56, -.04, .17f).lineWidth(230).background(INK);
            }
            String state;
            int tone;
            // Priority order: combat lock, then doorway recovery, then energy below 20, else
            // ready. Times are shown in whole seconds rounded up.
            if (now < lockUntil) { state = "LOCKED \u00b7 IN COMBAT " + (lockUntil - now + 19) / 20 + "s"; tone = 13220095; }
            else if (now < readyAt) { state = "RECOVERING " + (readyAt - now + 19) / 20 + "s \u00b7 ENERGY " + energy + "/400"; tone = 10277614; }
            else if (energy < 20) { state = "NEEDS 20 ENERGY \u00b7 ENERGY " + energy + "/400"; tone = 13220095; }
            else { state = "TRAVEL READY \u00b7 ENERGY " + energy + "/400"; tone = 11001599; }
            // The ornate ring shows access on its own tag, so only the other styles add it to the
            // state line.
            if (!ring) state = state + (open ? " \u00b7 PUBLIC" : " \u00b7 PRIVATE");
            m.text("travel-state", text(state, tone), PORTAL_X, -1.36, -.04, .16f).lineWidth(280).background(INK);
            // An empty message falls back to a usage hint naming the current doorway destination.
            m.text("message", text(s.message.isEmpty()
                ? "Secondary calls selected summon \u00b7 walk through for " + SculkDoorways.status(p, s.selected) + " \u00b7 20 owner energy / traveler \u00b7 60s"
                : s.message, 12704494), PORTAL_X, -1.29, -.04, .14f).lineWidth(300).background(INK);
        });
        // The twins were placed with this eye position, so follow() waits until the eye moves from
        // here.
        s.reachEye = p.method_33571();
    }

    /**
     * Icon for each Cthulhu tide's node; cthEgg clamps the index to 0..2.
     */
    private static final String[] CTH_ICON = { "minecraft:heart_of_the_sea", "minecraft:tropical_fish", "minecraft:prismarine_crystals" };
    /**
     * CTH_S scales the art shards and splinters; RIFT_SCALE multiplies the outline from
     * RIFT_DESIGN and scales the rift models.
     */
    static final float CTH_S = 0.8f;
    static final float CTH_RIFT = 2.0f;
    static final float RIFT_SCALE = 1.6f;
    private static final double RIFT_X = 0;
    private static final double RIFT_Y = 0;
    static final float OLD_RIFT_W = 1.30f;
    static final float OLD_RIFT_H = 2.30f;
    /**
     * Equals the outline's height: (1.15 + 1.15) × 1.6 = 3.68.
     */
    static final float RIFT_H = 3.6800f;

    private static net.minecraft.class_1799 cthEgg(int i) { return new net.minecraft.class_1799(
        net.minecraft.class_7923.field_41178.method_10223(new net.minecraft.class_2960(CTH_ICON[Math.max(0, Math.min(2, i))]))); }

    /**
     * Slot letters are shown as words: A is PRIMARY, B is TERNARY; an unknown button or an unbound
     * art reads NOT EQUIPPED.
     */
    private static String cthSlotOf(net.minecraft.class_3222 p, String button) {
        var art = dev.prince.grimwake.cthulhu.CthulhuMenu.byButton(button);
        String sl = art == null ? "" : dev.prince.grimwake.cthulhu.CthulhuMenu.slotOf(p, art);
        return sl.equals("A") ? "PRIMARY" : sl.equals("B") ? "TERNARY" : "NOT EQUIPPED"; }
    /**
     * Same wording as cthSlotOf, but found by art index in the stored player record.
     */
    private static String cthSlot(net.minecraft.class_3222 p, int art) {
        CthulhuStore.P r = CthulhuStore.get(p.method_5682()).p(p);
        return r.slotA == art ? "PRIMARY" : r.slotB == art ? "TERNARY" : "NOT EQUIPPED"; }
    /**
     * Handles Cthulhu clicks the same way as click(): it changes tide, page, slots or doorways,
     * stores a message, stamps msgAt and redraws. Branches that close the menu return early, and
     * unknown ids do nothing.
     */
    private static void cthulhuClick(Session s, String id) {
        net.minecraft.class_3222 p = s.p;
        if (id.startsWith("select-")) { int next = Integer.parseInt(id.substring(7)); if (next < 0 || next > 2) return; s.selected = next; s.graph = next;
            dev.prince.grimwake.cthulhu.CthulhuBoard.tide(p, next); s.message = CthulhuScale.TIDES[next] + " \u00b7 " + dev.prince.grimwake.cthulhu.CthulhuBoard.DETAIL[next];
            cue(p, "magic_bow_charge_short_version", net.minecraft.class_3417.field_43154, .5f, 1.3f); }
        else if (id.matches("stat-[0-2]-[0-5]")) { // Growth points are only spent on the growth page
            if (s.page != 3) s.message = "Growth points are spent on the LEVEL & GROWTH page \u00b7 the GROWTH chip on the board";
            else { int kind = id.charAt(5) - '0', axis = id.charAt(7) - '0'; s.graph = kind;
                s.message = dev.prince.grimwake.cthulhu.CthulhuBoard.buy(p, kind, axis); } }
        else if (id.startsWith("upgrade-")) { int sel = Integer.parseInt(id.substring(8)); if (sel < 0 || sel > 2) return;
            s.graph = sel; s.selected = sel; dev.prince.grimwake.cthulhu.CthulhuBoard.tide(p, sel);
            s.message = CthulhuScale.TIDES[sel] + " \u00b7 click a stat to spend a Growth point \u00b7 " + dev.prince.grimwake.cthulhu.CthulhuBoard.points(p) + " points"; }
        else switch (id) {
            // Tide 1 binds piranha_frenzy and tide 2 binds pressure_bubble; tide 0 has no art to
            // bind.
            case "summon" -> s.message = s.selected == 1
                ? dev.prince.grimwake.cthulhu.CthulhuBoard.bind(p, "piranha_frenzy", s.sneak)
                : s.selected == 0 ? "The Drowned Moon is always on Secondary \u00b7 no art to equip"
                : dev.prince.grimwake.cthulhu.CthulhuBoard.bind(p, "pressure_bubble", s.sneak);
            case "main" -> { s.page = 0; s.message = ""; }
            case "companions" -> { s.page = 1; s.message = ""; }
            case "sanctuary" -> { s.page = 2; s.message = ""; }
            case "upgrades" -> { s.page = 3; s.message = ""; }
            // Gaze equips art 5 and charm equips art 2, each starting the bind animation from its
            // chip.
            case "gaze" -> { s.message = dev.prince.grimwake.cthulhu.CthulhuBoard.equip(p, 5, s.sneak)
                + " \u00b7 " + dev.prince.grimwake.cthulhu.CthulhuEye.cooldownLine(p); bind(s, "gaze"); }
            case "art-charm" -> {
                s.message = dev.prince.grimwake.cthulhu.CthulhuBoard.equip(p, 2, s.sneak);
                bind(s, "catalyst"); }
            // Art shards bind by their art key; only bindable arts start the pearl animation.
            case "art-drain", "art-piranha", "art-roar", "art-bubble", "art-drown", "art-warp", "art-well" -> {
                var art = dev.prince.grimwake.cthulhu.CthulhuMenu.byButton(id);
                if (art != null) { s.message = dev.prince.grimwake.cthulhu.CthulhuBoard.bind(p, art.key(), s.sneak);
                    if (art.bindable()) bind(s, id); } }
            case "art-moon" -> s.message =
                "The Drowned Moon is always on Secondary \u00b7 no art to equip \u00b7 " + dev.prince.grimwake.cthulhu.CthulhuBoard.status(p, 0L, 0L);
            case "theme" -> s.message = dev.prince.grimwake.cthulhu.CthulhuMenu.cycleTheme(p);
            // The board closes before the bestiary opens; if the bestiary returns 0 the board is
            // opened again.
            case "memory" -> { dev.prince.grimwake.worldmenu.WorldMenus.closeNow(p);
                if (dev.prince.grimwake.cthulhu.bestiary.CthulhuBestiary.open(p) == 0) open(p); return; }
            // A successful bind is recognised by the start of its message and makes the Ancient
            // City the travel target.
            case "bind" -> { String result = SculkDoorways.bindCity(p); s.message = cthWords(result); if (result.startsWith("Ancient City doorway bound.")) s.dest = 0; }
            case "bookmark" -> s.message = cthWords(SculkDoorways.bookmarkOverworld(p));
            case "overworld" -> { s.dest = 2; s.message = "Overworld doorway selected \u00b7 " + SculkDoorways.status(p, 2)
                + " \u00b7 walk through to travel"; }
            case "access" -> s.message = cthWords(SculkDoorways.toggleAccess(p));
            case "ring-style" -> s.message = "The ornate ring returns with the new art.";
            case "roar" -> { s.message = dev.prince.grimwake.cthulhu.CthulhuBoard.bind(p, "hadal_roar", s.sneak); }
            case "catalyst" -> { s.message = dev.prince.grimwake.cthulhu.CthulhuBoard.equip(p, 2, s.sneak)
                + " \u00b7 press the key to raise the Charm on your armour";
                bind(s, "catalyst"); }
            // The stash is tried first. Without the predicate, break leaves the switch, so the
            // menu stays open and redraws with the reason.
            case "inventory" -> {
                if (dev.prince.grimwake.cthulhu.CthulhuStash.open(p)) return;
                if (command(p, "execute if predicate grimwake:inventory/allowed") <= 0) { // Keep the menu open and explain why.
                    s.message = "The Stash cannot open: its power needs Deeper and Darker installed in this pack"; break; }
                dev.prince.grimwake.worldmenu.WorldMenus.closeNow(p); command(p, "function grimwake:inventory/open"); return; }
            case "close" -> { dev.prince.grimwake.worldmenu.WorldMenus.close(p); return; }
            default -> { return; } }
        s.msgAt = p.method_5682().method_30002().method_8510(); cthulhuPage(s); }

    // Rift outline in rift-local units, scaled by RIFT_SCALE.
    private static final double[][] RIFT_DESIGN = {
        { 0.0120, -1.1500 }, { 0.3010, -0.7670 }, { 0.5810, -0.3830 },
        { 0.3340,  0.0000 }, { 0.5900,  0.3830 }, { 0.2100,  0.7670 },
        { 0.0180,  1.1500 }, {-0.0100,  1.1500 }, {-0.3360,  0.7670 },
        {-0.3800,  0.3830 }, {-0.5000,  0.0000 }, {-0.3200, -0.3830 },
        {-0.4610, -0.7670 }, {-0.0070, -1.1500 } };
    /**
     * Equals the outline's width: (0.59 + 0.5) × 1.6 = 1.744.
     */
    static final float RIFT_W = 1.7440001f;
    static final float RAYS_SCALE = 0.92f;

    /**
     * Scales each design vertex by RIFT_SCALE around (RIFT_X, RIFT_Y): the first vertex (0.012,
     * −1.15) becomes (0.0192, −1.84). A new array is returned on each call.
     */
    static double[][] riftPoints() {
        double[][] p = new double[RIFT_DESIGN.length][2];
        for (int i = 0; i < p.length; i++) {
            p[i][0] = RIFT_X + RIFT_DESIGN[i][0] * RIFT_SCALE;
            p[i][1] = RIFT_Y + RIFT_DESIGN[i][1] * RIFT_SCALE;
        }
        return p;
    }

    // Splinters around the rift: {x, y, z, scale}.
    private static final double[][] SPLINTERS = { {-0.9, 1.62, 0.12, 1.0}, {0.7, 1.92, 0.14, 1.3},
        {-0.25, 1.98, 0.11, 0.8}, {0.8, 1.25, 0.13, 0.9}, {-0.94, -0.12, 0.12, 1.1}, {1.08, -0.22, 0.13, 1.0},
        {-0.72, -1.72, 0.12, 1.2}, {0.68, -1.68, 0.13, 0.9}, {-1.12, 1.0, 0.12, 0.8} };
    /**
     * Fixed colours for the Eldritch board; the TN_ fields below start from them.
     */
    static final int AQ_PEARL = 15399935;
    static final int AQ_FOAM = 11072998;
    static final int AQ_CYAN = 10479871;
    static final int AQ_ICE = 12708078;
    static final int AQ_GLINT = 13220095;
    static final int AQ_SEA = 10277614;
    static final int AQ_AQUA = 8386024;
    static final int AQ_READY = 12581866;
    static final int AQ_BODY = 14479094;
    static final int AQ_BADGE_INK = 401966;
    static final int AQ_NAME = 15661311;
    private static final int CTH_INK = -352186344;
    // Theme-dependent text tones, refreshed by tones() before each Eldritch page.
    private static int TN_FOAM = AQ_FOAM;
    private static int TN_CYAN = AQ_CYAN;
    private static int TN_ICE = AQ_ICE;
    private static int TN_SEA = AQ_SEA;
    private static int TN_AQUA = AQ_AQUA;
    private static int TN_READY = AQ_READY;
    private static int TN_BODY = AQ_BODY;
    /**
     * Chip row height and size; the chips are positioned in CTH_CHIPS.
     */
    private static final double CHIP_Y = -1.3;
    private static final float CHIP_W = .47f, CHIP_H = .21f;

    /**
     * Fills the TN_ tones for this player before a page is built.
     */
    private static void tones(class_3222 p) {
        TN_FOAM = CthulhuMenu.tone(p, .55f);
        TN_CYAN = CthulhuMenu.tone(p, .5f);
        TN_ICE = CthulhuMenu.tone(p, .74f);
        TN_SEA = CthulhuMenu.tone(p, .6f);
        TN_AQUA = CthulhuMenu.tone(p, .5f);
        TN_READY = CthulhuMenu.tone(p, .7f);
        TN_BODY = CthulhuMenu.tone(p, .8f);
    }

    /** The rift outline's bounding box: {cx, cy, w, h, minX, minY}. */
    static double[] riftBox() { double[][] p = riftPoints();
        // Starts from ±1e9 and takes the min and max over all vertices. For the current outline
        // this gives centre (0.072, 0), width 1.744, height 3.68 and minimum corner (−0.8, −1.84).
        double x0 = 1e9, x1 = -1e9, y0 = 1e9, y1 = -1e9;
        for (var q : p) { x0 = Math.min(x0, q[0]); x1 = Math.max(x1, q[0]); y0 = Math.min(y0, q[1]); y1 = Math.max(y1, q[1]); }
        return new double[] { (x0 + x1) / 2, (y0 + y1) / 2, x1 - x0, y1 - y0, x0, y0 }; }

    /** The outline normalised to its bounding box: {u, v} per vertex. */
    static float[] riftItemPoly() { double[][] p = riftPoints(); double[] b = riftBox();
        // Flattens the outline to u, v pairs in [0, 1] relative to the bounding box: the first
        // vertex gives u = (0.0192 + 0.8) / 1.744 ≈ 0.47 and v = 0.
        float[] out = new float[p.length * 2];
        for (int i = 0; i < p.length; i++) { out[i * 2] = (float)((p[i][0] - b[4]) / b[2]); out[i * 2 + 1] = (float)((p[i][1] - b[5]) / b[3]); }
        return out; }

    /**
     * key names the chip's pieces; id is what a click sends, so "charm" clicks run the catalyst
     * action.
     */
    private record CthChip(String key, String id, String label, double x, double y) {}
    /**
     * Eight chips at 0.5 spacing, four left and four right, with a gap between −1.16 and 1.16 for
     * the rift.
     */
    private static final CthChip[] CTH_CHIPS = {
        new CthChip("gaze", "gaze", "GAZE", -2.66, CHIP_Y), new CthChip("charm", "catalyst", "CHARM", -2.16, CHIP_Y),
        new CthChip("stash", "inventory", "STASH", -1.66, CHIP_Y),
        new CthChip("theme", "theme", "THEME", -1.16, CHIP_Y), new CthChip("arts", "companions", "ARTS", 1.16, CHIP_Y),
        new CthChip("growth", "upgrades", "GROWTH", 1.66, CHIP_Y), new CthChip("memory", "memory", "MEMORY", 2.16, CHIP_Y),
        new CthChip("close", "close", "CLOSE", 2.66, CHIP_Y) };
    /**
     * Positions of the A and B slot labels, and the x where the bind pearl ends.
     */
    private static final double SLOT_X = 1.33, SLOT_A_Y = 1.62, SLOT_B_Y = 1.40, PEARL_X = 1.0;
    /**
     * Placement search for cthCentre: preferred lift above eye height, distances from 3.4 down to
     * 1.7, clearance above the floor, and the menu's reach below centre.
     */
    static final double CTH_LIFT = 0.6;
    static final double CTH_DIST = 3.4, CTH_MIN_DIST = 1.7, CTH_CLEAR = .35, CTH_LOW = 2.6, CTH_HIGH = 1.95;

    /** Like {@link #crosses}, but tests the hit point against the rift outline. */
    public static boolean crossesRift(net.minecraft.class_243 before, net.minecraft.class_243 after, net.minecraft.class_243 origin,
            net.minecraft.class_243 right, net.minecraft.class_243 up, net.minecraft.class_243 normal) {
        // Same plane rejections and interpolation as crosses(); only the final shape test differs.
        if (before == null || before.method_1025(after) > 16) return false;
        double previous = before.method_1020(origin).method_1026(normal), current = after.method_1020(origin).method_1026(normal);
        if (previous >= 0 || current < 0 || current - previous < .00001) return false;
        net.minecraft.class_243 local = before.method_35590(after, -previous / (current - previous)).method_1020(origin);
        double x = local.method_1026(right), y = local.method_1026(up);
        return insideRift(x, y); }

    /** Point-in-polygon over {@link #riftPoints()}. */
    static boolean insideRift(double x, double y) {
        // Even-odd ray cast toward +x: each edge that straddles height y and crosses it to the
        // right of x flips the result. The strict > counts a shared vertex once, and horizontal
        // edges never straddle. A point such as (2, 0) lies right of every crossing, flips nothing
        // and is outside.
        double[][] p = riftPoints();
        boolean in = false;
        for (int i = 0, j = p.length - 1; i < p.length; j = i++)
            if (p[i][1] > y != p[j][1] > y
                && x < (p[j][0] - p[i][0]) * (y - p[i][1]) / (p[j][1] - p[i][1]) + p[i][0]) in = !in;
        return in; }

    /**
     * Falls back to a plain item when the model item is not registered; otherwise it builds the
     * model stack and sets its vertical pivot and ARGB tint.
     */
    private static net.minecraft.class_1799 cthGeo(String model, String anim, int argb, float scale) {
        if (dev.prince.grimwake.geo.GeoKit.MODEL_ITEM == null) return new net.minecraft.class_1799(net.minecraft.class_1802.field_8077);
        net.minecraft.class_1799 st =
            dev.prince.grimwake.geo.GeoKit.modelStack(new net.minecraft.class_2960("grimwake_reborn", "fx/" + model), anim, scale);
        net.minecraft.class_2487 tag = st.method_7948(); tag.method_10548("GeoY", .5f);
        tag.method_10569("GeoTint", argb); return st; }

    /** Where the Eldritch menu opens: ahead of the player, above the local floor, in the first spot clear of blocks. */
    static class_243 cthCentre(class_3222 p, class_243 forward) {
        // Tries distances 3.4, 3.1 … 1.7 (the bound 1.699999 lets floating-point steps still reach
        // 1.7). At each one it finds the highest floor under the footprint and sets the height to
        // at least want and at least floor + 2.95, but at most 5.6 above the feet, then rises in
        // 0.25 steps up to 2 until cthClear passes. With feet at 64, eyes 1.6 higher and flat
        // ground, want is 66.2 and the floor rule gives 66.95.
        double eyeY = p.method_23318() + p.method_18381(class_4050.field_18076);
        // Horizontal right-hand vector, perpendicular to forward.
        class_243 right = new class_243(-forward.field_1350, 0, forward.field_1352);
        class_243 first = null;
        class_3218 world = p.method_51469();
        for (double dist = CTH_DIST; dist >= 1.699999; dist -= .3) {
            double want = eyeY + CTH_LIFT;
            double floor = p.method_23318();
            // Probe the floor under the menu's footprint so it stays above raised ground.
            for (double ahead : new double[] { dist - .6, dist, dist + .6 }) {
                for (double side : new double[] { -2.4, -1.2, 0, 1.2, 2.4 }) {
                    class_243 at = p.method_19538().method_1019(forward.method_1021(ahead)).method_1019(right.method_1021(side));
                    class_243 from = new class_243(at.field_1352, want, at.field_1350);
                    class_243 to = new class_243(at.field_1352, p.method_23318() - 8, at.field_1350);
                    // Columns whose top is already inside a block are skipped, since a trace from
                    // there says nothing about the floor.
                    if (!cthSolid(world, from)) {
                        class_3965 hit = world.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
                        // Only block hits raise the floor; a miss leaves the feet level.
                        if (hit.method_17783() == class_239.class_240.field_1332) floor = Math.max(floor, hit.method_17784().field_1351);
                    }
                }
            }
            double y = Math.min(p.method_23318() + 5.6, Math.max(want, floor + CTH_CLEAR + CTH_LOW));
            class_243 base = p.method_19538().method_1019(forward.method_1021(dist));
            for (double up = 0; up <= 2.000001; up += .25) {
                class_243 c = new class_243(base.field_1352, y + up, base.field_1350);
                if (cthClear(world, c, right)) return c;
                // Keeps the first candidate tried, the preferred height at the farthest distance,
                // in case no spot is clear.
                if (first == null) first = c;
            }
        }
        // When the loop returns nothing, the first candidate is used; the final fallback, plain
        // eye height plus lift straight ahead, applies only if no candidate was recorded.
        return first != null ? first : p.method_19538().method_1031(0, eyeY - p.method_23318() + CTH_LIFT, 0).method_1019(forward.method_1021(CTH_DIST)); }

    private static boolean cthSolid(net.minecraft.class_1937 w, net.minecraft.class_243 at) {
        // Solid means the block at that position has a non-empty collision shape.
        net.minecraft.class_2338 pos = net.minecraft.class_2338.method_49638(at);
        return !w.method_8320(pos).method_26220(w, pos).method_1110(); }

    /** Nine probes across the menu's width and height; any solid block rejects the spot. */
    private static boolean cthClear(net.minecraft.class_1937 w, net.minecraft.class_243 c, net.minecraft.class_243 right) {
        // Probes a 3 × 3 grid: 1.8 to either side, and from 2.34 below to 1.755 above the centre.
        for (double a : new double[] { -1.8, 0, 1.8 }) for (double b : new double[] { -2.3400000000000003, 0, 1.755 }) {
            if (cthSolid(w, c.method_1019(right.method_1021(a)).method_1031(0, b, 0))) return false; } return true; }

    /** The centre the Eldritch menu would open at, for tests. */
    public static net.minecraft.class_243 centreForTests(net.minecraft.class_3222 p) {
        // Uses the same forward vector as open().
        double yaw = Math.toRadians(p.method_36454());
        return cthCentre(p, new net.minecraft.class_243(-Math.sin(yaw), 0, Math.cos(yaw))); }
    /**
     * Unknown ids resolve to air; the origin's own icon then falls back to a fixed item, and every
     * other id to a different one.
     */
    private static net.minecraft.class_1799 cthIcon(String id) {
        net.minecraft.class_1792 item = (net.minecraft.class_1792)net.minecraft.class_7923.field_41178.method_10223(new net.minecraft.class_2960(id));
        // Unknown ids resolve to air; fall back to a visible item.
        return new net.minecraft.class_1799(item == net.minecraft.class_1802.field_8162
            ? id.equals(dev.prince.grimwake.cthulhu.CthulhuOrigin.ICON.toString()) ? net.minecraft.class_1802.field_8209
            : net.minecraft.class_1802.field_8077 : item); }
    /**
     * Start of the bind pearl: the art shard's position, else the chip whose id matches, else the
     * board origin.
     */
    private static double[] cthBindFrom(String button) {
        var art = dev.prince.grimwake.cthulhu.CthulhuMenu.byButton(button);
        if (art != null) return new double[] { art.x(), art.y() };
        for (CthChip c : CTH_CHIPS) if (c.id().equals(button)) return new double[] { c.x(), c.y() };
        return new double[] { 0, 0 }; }
    /**
     * Starts the bind animation; bindTick and the Eldritch page read these fields.
     */
    private static void bind(Session s, String from) { s.bindAt = s.p.method_5682().method_30002().method_8510(); s.bindId = from; s.bindSlot = s.sneak ? "B" : "A"; }
    /**
     * Redraws at ages 2, 14 and 26, which start the pearl's flight, start the slot flash and end
     * it; a sound plays at 14, and after 28 the animation state is cleared. It runs only while the
     * owner is Cthulhu.
     */
    private static void bindTick(Session s) { if (s.bindAt <= 0) return;
        long age = s.p.method_5682().method_30002().method_8510() - s.bindAt;
        if (age == 2 || age == 14 || age == 26) page(s); if (age == 14) s.p.method_17356(net.minecraft.class_3417.field_26945, net.minecraft.class_3419.field_15248, .6f, 1.5f);
        if (age > 28) { s.bindAt = 0; s.bindId = ""; } }
    /**
     * Tip text for the hovered chip or the rift; anything else gets the general shard hint with
     * the current destination.
     */
    private static String chipTip(Session s, net.minecraft.class_3222 p) { String tip = switch (s.hover) {
        case "gaze" -> "GAZE \u00b7 the eye hangs over the strongest creature and lights it \u00b7 click = A \u00b7 crouch + click = B \u00b7 30 Abyss";
        case "inventory" -> "STASH \u00b7 opens your Eldritch stash book, tinted to your theme";
        case "theme" -> "THEME \u00b7 click cycles the five aquatic themes: every piece of the board follows";
        case "companions" -> "ARTS \u00b7 Piranha Frenzy, Charm and Hadal Roar on one page \u00b7 Back returns";
        case "upgrades" -> "LEVEL & GROWTH \u00b7 your Eldritch level, its power and cap, and the Growth points you can spend";
        case "memory" -> "MEMORY \u00b7 the Sea Bestiary: the creatures you have met and devoured";
        case "close" -> "CLOSE the board";
        case "sanctuary" -> "THE RIFT \u00b7 click for Destinations \u00b7 walk through it for "
            + SculkDoorways.status(p, s.dest) + " \u00b7 20 Abyss";
        default -> "Aim at a shard \u00b7 click = A \u00b7 crouch + click = B \u00b7 walk through the rift for "
            + SculkDoorways.status(p, s.dest) + " \u00b7 20 Abyss";
    }; return tip; }

    /**
     * Page 0 is the rift board and every other page uses the doorway layout; the bars are told
     * whether the main board is showing.
     */
    private static void cthulhuPage(Session s) {
        if (s.page == 0) cthulhuRift(s); else cthulhuOldPage(s);
        dev.prince.grimwake.cthulhu.CthulhuMenuBars.update(s.p, s.menu, s.page == 0);
    }

    // The main Eldritch board: the rift, its art shards, the chip row and the status lines.
    private static void cthulhuRift(Session s) {
        class_3222 p = s.p;
        // Theme tones are set first because the page build below reads them.
        tones(p);
        long now = p.method_5682().method_30002().method_8510();
        long readyAt = SculkDoorways.readyAt(p);
        long lockUntil = SculkDoorways.lockUntil(p);
        int rim = CthulhuMenu.rimTint(p);
        int body = CthulhuMenu.bodyTint(p);
        int rgb = CthulhuMenu.softTint(p);
        int bodyRgb = body & 0xffffff;
        int rimRgb = rim & 0xffffff;
        // bindAge is −1 when no bind runs; the rift plays its bind animation for the first 24
        // ticks.
        long bindAge = s.bindAt > 0 ? now - s.bindAt : -1;
        boolean binding = bindAge >= 0 && bindAge <= 24;
        CthulhuMenu.Art hover = CthulhuMenu.byButton(s.hover);
        boolean overRift = s.hover.equals("sanctuary");
        // Animation priority is bind, then hover over an art or the rift, then idle.
        String riftAnim = binding ? "bind" : hover == null && !overRift ? "idle" : "hover";
        boolean open = SculkDoorways.publicAccess(p);
        // The ornate reference ring is never used on Eldritch boards.
        s.reference = false;
        s.menu.page(m -> {
            s.reach.clear();
            m.item("m4-icon", cthIcon(CthulhuOrigin.ICON.toString()), -1.94, 1.34, -.03, 0.28800002f).itemMode("gui");
            m.text("m4-title", text("ELDRITCH", AQ_PEARL), -1.2, 1.4, -.02, .36f).lineWidth(330).background(CTH_INK);
            m.text("m4-sub", text("THE SCATTERED SHARDS", rgb), -1.2, 1.2, -.02, .2f).lineWidth(290).background(CTH_INK);
            class_1799 water = cthulhuItem(s, 0, "water", 0, null);
            class_2487 waterTag = water.method_7948();
            double[] box = riftBox();
            class_2499 poly = new class_2499();
            for (float v : riftItemPoly()) poly.add(class_2494.method_23244(v));
            // The water item gets the normalised outline plus the box size, so it can map the
            // polygon back to the board.
            waterTag.method_10566("poly", poly);
            waterTag.method_10548("w", (float) box[2]);
            waterTag.method_10548("h", (float) box[3]);
            waterTag.method_10548("moon", CthulhuBoard.moonPhase(p));
            waterTag.method_10548("moonU", (float) ((RIFT_X - box[4]) / box[2]));
            // The moon sits at rift-local (0, −1.3), stored in box units: u = 0.8 / 1.744 ≈ 0.46
            // and v = (−1.3 + 1.84) / 3.68 ≈ 0.15.
            waterTag.method_10548("moonV", (float) ((-1.3 - box[5]) / box[3]));
            waterTag.method_10569("grade", CthulhuMenu.waterGrade(CthulhuMenu.theme(p)));
            // Placed at the box centre and scaled to the box size, matching the normalisation in
            // riftItemPoly().
            m.item("m4-water", water, box[0], box[1], .3, 1).itemMode("gui").scale((float) box[2], (float) box[3], .05f);
            m.item("m4-rays", cthGeo("cth_portal_rays", riftAnim, body, 1), RIFT_X, RIFT_Y, .22, RAYS_SCALE).itemMode("gui");
            m.item("m4-rift", cthGeo("cth_portal", riftAnim, body, 1), RIFT_X, RIFT_Y, .09, RIFT_SCALE).itemMode("gui");
            m.item("m4-heart", cthGeo("cth_portal_heart", riftAnim, -1192561153, 1), RIFT_X, RIFT_Y, .05, RIFT_SCALE).itemMode("gui");
            m.item("m4-ring", cthulhuItem(s, 0, "ring", 0, null), -.12, 0, .075, 1.15f).itemMode("gui");
            m.item("m4-frame", cthGeo("cth_portal_rim", riftAnim, rim, 1), RIFT_X, RIFT_Y, .04, RIFT_SCALE).itemMode("gui");
            m.item("m4-moon", cthGeo("cthulhu_maw_sigil", "idle", body, .2f), RIFT_X, RIFT_Y, -.01, RIFT_SCALE).itemMode("gui");
            for (int i = 0; i < SPLINTERS.length; i++) {
                double[] q = SPLINTERS[i];
                m.item("m4-sl-" + i, cthGeo("cth_sliver", i % 3 == 0 ? "idle" : i % 3 == 1 ? "idle_b" : "idle_c", rim, 1),
                    q[0], q[1], q[2], (float) (CTH_S * q[3])).itemMode("gui");
            }
            // A large click zone over the rift opens the destinations page through the "sanctuary"
            // id.
            control(s, m, "m4-rift-b", "sanctuary", RIFT_X, RIFT_Y, -.1, 1.4f, 3.0f, "");
            double[] thread = null;
            for (CthulhuMenu.Art a : CthulhuMenu.ARTS) {
                String k = "m4-" + a.id();
                boolean hov = s.hover.equals(a.button());
                long cd = CthulhuMenu.cooldownTicks(p, a);
                String slot = CthulhuMenu.slotOf(p, a);
                boolean bound = !slot.isEmpty();
                String st = CthulhuMenu.state(p, a, hov);
                // An art on cooldown that is neither bound nor hovered shows its sealed state.
                if (cd > 0 && !bound && !hov) st = "sealed";
                // A hovered art is shifted 0.18 along −z.
                double lift = hov ? -.18 : 0;
                m.item(k + "-g", cthGeo("cthulhu_shard_" + a.id(), st, rim, 1), a.x(), a.y(), lift, CTH_S).itemMode("gui");
                m.item(k + "-i", cthIcon(a.icon()), a.x(), a.y(), lift - .05, hov ? .19f : .155f).itemMode("gui");
                m.text(k + "-n", text(a.name(), !hov && !bound ? AQ_NAME : rgb), a.x(), a.y() - a.h() / 2.0f - .17,
                    lift - .06, .26f).lineWidth(115).background(CTH_INK);
                if (bound) {
                    m.text(k + "-m", text(slot, AQ_BADGE_INK), a.x() + a.w() * .38, a.y() + a.h() * .5, lift - .1, .2f)
                        .lineWidth(40).background(0xf0000000 | rgb);
                }
                // Cooldown shown in whole seconds rounded up.
                if (cd > 0) {
                    m.text(k + "-c", text(String.valueOf((cd + 19) / 20), AQ_PEARL), a.x(), a.y() - .02, lift - .12, .27f)
                        .lineWidth(60).background(CTH_INK);
                }
                // The hit area height follows the art but is capped at 0.5.
                control(s, m, k + "-b", a.button(), a.x(), a.y(), -.1, .28f, Math.min(.5f, a.h()), k + "-g");
                if (hov) {
                    // The thread runs from the hovered shard toward x = ±0.55 on its own side, at
                    // half its height.
                    double sx = Math.signum(a.x());
                    thread = new double[] { a.x(), a.y(), sx * .55, a.y() * .5 };
                }
            }
            for (CthChip c : CTH_CHIPS) {
                String k = "m4-c-" + c.key();
                boolean hov = s.hover.equals(c.id());
                class_1799 plate = cthulhuItem(s, 0, "plate", 0, null);
                class_2487 plateTag = plate.method_7948();
                plateTag.method_10548("aspect", 2.2380953f);
                plateTag.method_10556("hover", hov);
                plateTag.method_10556("eldritchChip", true);
                plateTag.method_10569("fill", CTH_INK);
                m.item(k + "-g", plate, c.x(), c.y(), .03, 1).itemMode("gui").scale(CHIP_W, CHIP_H, .02f);
                class_2561 label = c.key().equals("theme")
                    ? class_2561.method_43473().method_10852(text("THEME ", hov ? rgb : AQ_NAME))
                        .method_10852(text("\u25cf", CthulhuMenu.swatch(bodyRgb)))
                        .method_10852(text("\u25cf", CthulhuMenu.swatch(rimRgb)))
                    : c.key().equals("growth")
                    ? class_2561.method_43473().method_10852(text("GROWTH ", hov ? rgb : AQ_NAME))
                        .method_10852(text(Integer.toString(CthulhuBoard.points(p)), TN_AQUA))
                    : text(c.label(), hov ? rgb : AQ_NAME);
                m.text(k + "-n", label, c.x(), c.y() - .03, -.04, .26f).lineWidth(100);
                // Gaze and charm chips show which slot their art is bound to.
                String cs = c.key().equals("gaze") ? CthulhuBoard.phase1Slot(p, 5)
                    : c.key().equals("charm") ? CthulhuBoard.phase1Slot(p, 2) : "";
                if (!cs.isEmpty()) {
                    m.text(k + "-m", text(cs, AQ_BADGE_INK), c.x() + 0.18799999952316285, c.y() + 0.10079999685287475, -.12, .16f)
                        .lineWidth(34).background(0xf0000000 | rgb);
                }
                control(s, m, k + "-b", c.id(), c.x(), c.y(), -.1, CHIP_W, CHIP_H, k + "-g");
            }
            CthulhuMenuBars.texts(m, p, AQ_PEARL, TN_ICE, TN_SEA);
            for (int i = 0; i < 2; i++) {
                String slot = i == 0 ? "A" : "B";
                double y = i == 0 ? SLOT_A_Y : SLOT_B_Y;
                // The slot label that receives the bind flashes from age 14 to 26.
                boolean flash = bindAge >= 14 && bindAge <= 26 && s.bindSlot.equals(slot);
                m.text("m4-slot-" + slot, class_2561.method_43473().method_10852(text(slot + "  ", flash ? AQ_BADGE_INK : rgb))
                    .method_10852(text(CthulhuMenu.slotName(p, i == 1), flash ? AQ_BADGE_INK : 16054527)), SLOT_X, y, -.03, .24f)
                    .lineWidth(250).background(flash ? 0xf0000000 | rgb : CTH_INK);
            }
            // A pearl flies from the bound art to its slot while binding.
            if (binding && bindAge <= 16) {
                // Starts at the source button; from age 2 on it is given a shift to the slot with
                // smoothing over 10, and it is not drawn after age 16.
                double[] from = cthBindFrom(s.bindId);
                double tx = PEARL_X;
                double ty = s.bindSlot.equals("B") ? SLOT_B_Y : SLOT_A_Y;
                Piece pearl = m.item("m4-pearl", new class_1799(class_1802.field_8634), from[0], from[1], -.16, .14f).itemMode("gui");
                if (bindAge >= 2) pearl.shift((float) (tx - from[0]), (float) (ty - from[1]), 0).smooth(10);
                // A source at x = 0 bends the thread to the right.
                thread = new double[] { from[0], from[1], Math.signum(from[0] == 0 ? 1 : from[0]) * .55, from[1] * .5 };
            }
            // Hovering an art replaces the status and hint lines with a card of its details and
            // the latest message.
            if (hover != null) {
                CthulhuMenu.Art a = hover;
                class_2561 card = class_2561.method_43473()
                    .method_10852(text(a.name() + "  \u00b7  " + a.tide() + " TIDE\n", rgb).method_27661().method_27694(style -> style.method_10982(true)))
                    .method_10852(text(a.desc() + "\n", 14477554))
                    .method_10852(text((a.ready() ? "COST " + a.cost() + "    COOLDOWN " + a.cd() + "    RANGE " + a.range()
                        : "WAKES IN THE NEXT UPDATE") + "\n", TN_FOAM))
                    .method_10852(text(a.bindable() ? "CLICK = A    \u00b7    CROUCH + CLICK = B"
                        : a.passive() ? "PASSIVE  \u00b7  WORKS BY ITSELF, NO KEY" : "SECONDARY RAISES IT", TN_CYAN))
                    .method_10852(text(a.id().equals("moon") ? "\n" + CthulhuMaw.line(p) : "", TN_FOAM))
                    .method_10852(text(s.message.isEmpty() ? "" : "\n" + s.message, TN_ICE));
                m.text("m4-card", card, 0, -2.3, -.04, .2f).lineWidth(540).background(CTH_INK);
            } else {
                long lockLeft = Math.max(0, lockUntil - now);
                String state = CthulhuBoard.status(p, lockLeft, Math.max(0, readyAt - now)) + (open ? " \u00b7 PUBLIC" : " \u00b7 PRIVATE");
                // Locked or short on Abyss uses the glint colour, recovering uses sea, "MOON UP"
                // uses aqua, and anything else uses the ready tone.
                int tone = !state.startsWith("LOCKED") && !state.startsWith("NEEDS")
                    ? state.startsWith("RECOVERING") ? TN_SEA : state.startsWith("MOON UP") ? TN_AQUA : TN_READY
                    : AQ_GLINT;
                boolean charmHover = s.hover.equals("catalyst");
                m.text("m4-status", text(charmHover ? "1 fish per enchanted piece \u00b7 more ranks/pieces: farther, faster" : state,
                    charmHover ? TN_FOAM : tone), 0, -2.04, -.03, .22f).lineWidth(410).background(CTH_INK);
                String hint = s.message.isEmpty()
                    ? charmHover ? "5\u00d7V (armor+shield): heal 4% max HP/charm; -5% dmg w/charmed ally" : chipTip(s, p)
                    : s.message;
                m.text("m4-hint", text(hint, TN_ICE), 0, -2.24, -.03, .18f).lineWidth(640).background(CTH_INK);
            }
            // Same normalisation as page(), still relative to PORTAL_X even though the rift is
            // centred at 0.
            if (thread != null) for (int i = 0; i < 4; i++) s.thread[i] = .5 + (thread[i] - (i % 2 == 0 ? PORTAL_X : 0)) / THREAD;
            class_1799 strand = art(0, "thread", 0, null);
            class_2487 ends = strand.method_7948();
            String[] end = { "x0", "y0", "x1", "y1" };
            for (int i = 0; i < 4; i++) ends.method_10548(end[i], (float) s.thread[i]);
            m.item("thread", strand, PORTAL_X, 0, -.07, THREAD).itemMode("gui").hidden(thread == null);
        });
        s.reachEye = p.method_33571();
    }

    // Eldritch level, progress bar, power and cap, drawn on the growth page.
    private static void levelBlock(Session s, WorldMenu m, int rim, int body, int soft) {
        // Draws ten bars of rising height, a partial bar for progress toward the next level, a
        // long progress bar and the power and cap lines.
        class_3222 p = s.p;
        CthulhuBoard.Level level = CthulhuBoard.levelOf(p);
        // The rim colour with different high bytes gives the lit, dim and frame tones.
        int lit = 0xff000000 | rim;
        int dim = 0x60000000 | rim & 0xffffff;
        int frame = 0x90000000 | body & 0xffffff;
        m.text("lv-label", text("ELDRITCH LEVEL", soft), -1.62, 1.82, -.03, .17f).lineWidth(205).background(CTH_INK);
        m.text("lv-num", text(Integer.toString(level.level()), AQ_PEARL), -2.52, 1.42, -.03, .75f).lineWidth(80).background(CTH_INK);
        m.text("lv-of", text(level.max() ? "MAX" : "OF 10", level.max() ? TN_AQUA : soft), -2.52, 1.12, -.03, .16f)
            .lineWidth(95).background(CTH_INK);
        for (int i = 1; i <= 10; i++) {
            double nx = -2.12 + (i - 1) * .145;
            boolean reached = i <= level.level();
            boolean next = i == level.level() + 1 && !level.max();
            // Heights run from 0.152 for bar 1 to 0.26 for bar 10, and the centre 1.5 + h/2 − 0.07
            // puts every bottom at 1.43, so bars rise from a common base.
            double h = .14 + .012 * i;
            m.item("lv-n" + i, cthGeo("cth_bar", reached ? "fill" : "idle", reached ? lit : frame, 1), nx,
                1.5 + h / 2 - .07, -.03, 1).itemMode("gui").scale(.11f, (float) h, .02f);
            // The partial bar is centred at 1.43 + h·progress/2, so it grows upward from the same
            // base.
            if (next && level.progress() > .02f) {
                m.item("lv-nf" + i, cthGeo("cth_bar", "fill", dim | 0x40000000, 1), nx, 1.43 + h * level.progress() / 2, -.04, 1)
                    .itemMode("gui").scale(.11f, (float) (h * level.progress()), .02f);
            }
            if (i == level.level()) {
                m.item("lv-cur", cthGeo("cth_bar", "fill", lit, 1), nx, 1.4, -.05, 1).itemMode("gui").scale(.13f, .025f, .02f);
            }
        }
        float prog = level.progress();
        double bx0 = -2.32;
        double bw = 1.52;
        double by = .96;
        m.item("lv-bar-f", cthGeo("cth_bar", "idle", frame, 1), bx0 + bw / 2, by, -.03, 1).itemMode("gui").scale((float) bw, .07f, .02f);
        // Centred at bx0 + bw·prog/2, the bar keeps its left edge at −2.32: at 50% it is 0.76 wide
        // and centred at −1.94.
        if (prog > .01f) {
            m.item("lv-bar", cthGeo("cth_bar", "fill", lit, 1), bx0 + bw * prog / 2, by, -.04, 1).itemMode("gui")
                .scale((float) (bw * prog), .055f, .02f);
        }
        m.text("lv-dev", text("DEVOURED " + level.devoured(), AQ_PEARL), bx0 + .42, by - .135, -.03, .16f).lineWidth(160).background(CTH_INK);
        m.text("lv-next", text(level.max() ? "HIGHEST LEVEL"
            : level.perLevel() - level.toNext() + " / " + level.perLevel() + " TO LEVEL " + (level.level() + 1), TN_FOAM),
            bx0 + bw - .52, by - .135, -.03, .16f).lineWidth(205).background(CTH_INK);
        m.text("lv-pow", class_2561.method_43473().method_10852(text("POWER ", soft))
            .method_10852(text(String.format(Locale.ROOT, "%.2f", level.power()), AQ_PEARL))
            .method_10852(text("     CAP ", soft))
            .method_10852(text(level.cap() >= .999 ? "NONE" : Math.round(level.cap() * 100) + "% OF A TARGET PER CAST", AQ_PEARL)),
            -1.58, .7, -.03, .165f).lineWidth(320).background(CTH_INK);
        // Gains per level are spread over the nine steps from level 1 to 10.
        double dp = (CthPower.powerMax - CthPower.powerStart) / 9.0;
        double dc = (1.0 - CthPower.capStart) / 9.0 * 100.0;
        m.text("lv-gain", text(String.format(Locale.ROOT, "EACH LEVEL: +%.2f POWER, +%.0f%% CAP \u00b7 10 = FULL POWER, NO CAP", dp, dc), TN_ICE),
            -1.64, .56, -.03, .16f).lineWidth(280).background(CTH_INK);
        m.text("lv-maw", text(CthulhuMaw.row(level.level()), AQ_PEARL), -1.62, .41, -.03, .16f).lineWidth(270).background(CTH_INK);
    }

    /**
     * Rewrites doorway messages into Eldritch words; replacements run in order on literal text.
     */
    private static String cthWords(String t) { return t.replace("Select Overworld / Phantom, then walk through.", "Walk through the rift to travel there.")
        .replace("Select Warden, then walk through.", "Kept as a LEGACY destination.").replace("their summons", "their allies").replace("own summons", "own allies")
        .replace("20 owner energy", "20 owner Abyss").replace("Sculk Energy", "Abyss"); }

    /**
     * Tip for the doorway-layout pages: stat axes, art shards and the known buttons each get their
     * own line, and anything else gets the general travel hint.
     */
    private static String oldTip(Session s, net.minecraft.class_3222 p) {
        String hover = s.hover;
        if (hover.matches("stat-[0-2]-[0-5]")) { int t = hover.charAt(5) - '0', a = hover.charAt(7) - '0';
            return CthulhuScale.TIDES[t] + " " + CthulhuScale.AXES[t][a] + " \u00b7 "
                + dev.prince.grimwake.cthulhu.CthulhuBoard.axisNote(t, a) + (s.page == 3 ? "" : " \u00b7 Growth points are spent on the LEVEL & GROWTH page"); }
        var art = dev.prince.grimwake.cthulhu.CthulhuMenu.byButton(hover);
        if (art != null) return art.name() + " \u00b7 " + art.cost()
            + (art.bindable() ? " \u00b7 click = A \u00b7 crouch + click = B"
                : art.passive() ? " \u00b7 passive: it works by itself, no key" : " \u00b7 always on Secondary");
        return switch (hover) {
            case "main" -> "BACK to the board";
            case "art-charm", "catalyst" -> "ELDRITCH CHARM \u00b7 an enchantment for your armour \u00b7 click = A \u00b7 crouch + click = B";
            case "roar" -> "HADAL ROAR \u00b7 " + dev.prince.grimwake.cthulhu.CthulhuMenu.art("roar").cost()
                + " \u00b7 click = A \u00b7 crouch + click = B";
            case "inventory" -> "STASH \u00b7 opens your Eldritch stash book, tinted to your theme";
            case "close" -> "CLOSE the board";
            case "bind" -> "BIND ANCIENT CITY \u00b7 stand inside an Ancient City and click \u00b7 kept as a legacy destination";
            case "bookmark" -> "BOOKMARK OVERWORLD \u00b7 saves where you stand (safe dry ground) as the Overworld doorway";
            case "overworld" -> "OVERWORLD DOORWAY \u00b7 walk through the rift to arrive at " + SculkDoorways.status(p, 2);
            case "access" -> "PORTAL " + (SculkDoorways.publicAccess(p) ? "PUBLIC" : "PRIVATE") + " \u00b7 click to switch \u00b7 public lets other players and creatures through at 20 Abyss each";
            case "upgrade-0", "upgrade-1", "upgrade-2" -> CthulhuScale.TIDES[hover.charAt(8) - '0'] + " \u00b7 "
                + dev.prince.grimwake.cthulhu.CthulhuBoard.DETAIL[hover.charAt(8) - '0'] + " \u00b7 click to see its six stats";
            case "select-0", "select-1", "select-2" -> CthulhuScale.TIDES[hover.charAt(7) - '0'] + " \u00b7 "
                + dev.prince.grimwake.cthulhu.CthulhuBoard.DETAIL[hover.charAt(7) - '0'];
            default -> "Secondary raises the Drowned Moon \u00b7 walk through for "
                + SculkDoorways.status(p, s.dest) + " \u00b7 20 Abyss \u00b7 60s"; }; }

    // The Eldritch sub-pages (arts, destinations, growth) on the doorway layout.
    private static void cthulhuOldPage(Session s) {
        // Cthulhu version of the doorway layout. Stats come from board levels, not entity
        // attributes, and travel state uses Abyss out of 800.
        class_3222 p = s.p;
        tones(p);
        int viewing = s.graph >= 0 ? s.graph : s.selected;
        float[] values = new float[6];
        float[] reach = new float[6];
        for (int i = 0; i < 6; i++) {
            // A stat at level 4 plots at 0.4 of its LIMIT; reach is the full LIMIT, so the ghost
            // outline is always full.
            values[i] = CthulhuBoard.level(p, viewing, i) / 10f * LIMIT[viewing][i];
            reach[i] = LIMIT[viewing][i];
        }
        long now = p.method_5682().method_30002().method_8510();
        long readyAt = SculkDoorways.readyAt(p);
        long lockUntil = SculkDoorways.lockUntil(p);
        int energy = CthulhuOrigin.abyss(p);
        int hi = s.hover.startsWith("stat-" + viewing + "-") ? s.hover.charAt(7) - '0' : -1;
        boolean open = SculkDoorways.publicAccess(p);
        String[][] axes = CthulhuScale.AXES;
        String[] tides = CthulhuScale.TIDES;
        int theme = CthulhuMenu.theme(p);
        int themeRim = CthulhuMenu.RIM[theme];
        int themeBody = CthulhuMenu.BODY[theme];
        int themeSoft = CthulhuMenu.SOFT[theme];
        s.reference = false;
        s.menu.page(m -> {
            s.reach.clear();
            m.text("title", text("ELDRITCH", themeSoft), PORTAL_X, 2.16, -.01, .34f).lineWidth(300).background(CTH_INK);
            // The subtitle index is clamped to 0..3.
            m.text("subheading", text(CthulhuBoard.SUBTITLE[Math.max(0, Math.min(3, s.page))], themeSoft), PORTAL_X, 2.02, -.01, .21f)
                .lineWidth(280).background(CTH_INK);
            class_1799 gate = cthulhuItem(s, s.selected, "gate", s.opened, null);
            class_2487 rim = gate.method_7948();
            rim.method_10544("readyAt", readyAt);
            rim.method_10544("lockUntil", lockUntil);
            rim.method_10569("energy", energy);
            rim.method_10569("energyMax", 800);
            m.item("portal-gate", gate, PORTAL_X, PORTAL_Y, .09, 1).itemMode("gui").scale(PORTAL_WIDTH, PORTAL_HEIGHT, .02f);
            for (int i = 0; i < SHARD_POINTS.length; i++) {
                double[] q = decorationPoint(false, i);
                class_1799 shard = cthulhuItem(s, s.selected, "floating-shard", 0, null);
                shard.method_7948().method_10548("turn", (float) (i * .71));
                m.item("floating-shard-" + i, shard, PORTAL_X + q[0], PORTAL_Y + q[1], q[2], 1).itemMode("gui").scale(.16f, .28f, .16f);
            }
            for (int i = 0; i < SIGIL_POINTS.length; i++) {
                double[] q = decorationPoint(true, i);
                class_1799 sigil = cthulhuItem(s, s.selected, "floating-sigil", 0, null);
                sigil.method_7948().method_10569("glyphKind", i == 3 ? 4 : i);
                m.item("floating-sigil-" + i, sigil, PORTAL_X + q[0], PORTAL_Y + q[1], q[2], 1).itemMode("gui").scale(.23f, .23f, .02f);
            }
            m.item("portal-seal", cthulhuItem(s, viewing, "seal", s.opened, null), PORTAL_X, GRAPH_Y, .03, SEAL_SIZE).itemMode("gui");
            class_1799 radar = cthulhuItem(s, viewing, "radar", s.opened, values);
            class_2487 graph = radar.method_7948();
            class_2499 ghost = new class_2499();
            for (int i = 0; i < 6; i++) ghost.add(class_2494.method_23244(Math.max(0, Math.min(1, reach[i] / LIMIT[viewing][i]))));
            graph.method_10566("ghost", ghost);
            graph.method_10569("hi", hi);
            m.item("stat-radar", radar, PORTAL_X, GRAPH_Y, -.01, RADAR_SIZE).itemMode("gui");
            for (int i = 0; i < 6; i++) {
                double a = Math.PI / 2 - i * Math.PI / 3;
                double x = PORTAL_X + Math.cos(a) * AXIS_RADIUS;
                double y = GRAPH_Y + Math.sin(a) * AXIS_RADIUS;
                String key = "stat-" + viewing + "-" + i;
                int level = CthulhuBoard.level(p, viewing, i);
                m.text("stat-" + i, class_2561.method_43473()
                    .method_10852(text(axes[viewing][i], s.hover.equals(key) ? AQ_PEARL : themeSoft))
                    .method_10852(text("\n" + CthulhuBoard.shown(p, viewing, i, level, s.page == 3), 16186623))
                    .method_10852(text("  " + level + "/10", themeSoft))
                    .method_10852(text(s.page == 3 && s.hover.equals(key) ? CthulhuBoard.costLine(p, viewing, i) : "", TN_FOAM)),
                    x, y - .04, -.04, .22f).lineWidth(160).background(CTH_INK);
                control(s, m, key, key, x, y, -.10, .27f, .18f, "stat-" + i);
            }
            m.text("creature-caption", text(tides[viewing] + " \u00b7 " + CthulhuBoard.DETAIL[viewing], themeSoft),
                PORTAL_X, .42, -.04, .2f).lineWidth(190).background(CTH_INK);
            class_1799 side = cthulhuItem(s, s.selected, "side-ring", 0, null);
            // Marker count for the side ring: 4 on the growth page, 5 on every other page.
            side.method_7948().method_10569("count", s.page == 1 ? 5 : s.page == 3 ? 4 : 5);
            m.item("side-control-ring", side, SIDE_X, SIDE_Y, .035, 1).itemMode("gui").scale(1.8f, 1.8f, .02f);
            m.item("side-guide", cthulhuItem(s, 0, "side-guide", 0, null), SIDE_X, SIDE_Y, .025, 1).itemMode("gui").scale(1.8f, 1.8f, .02f);
            m.text("points", text("GROWTH POINTS  " + CthulhuBoard.points(p), themeSoft), 1.8, 1.45, -.03, .22f)
                .lineWidth(175).background(CTH_INK);
            // The level block appears only on the growth page.
            if (s.page == 3) levelBlock(s, m, themeRim, themeBody, themeSoft);
            double[] nodeX = { PORTAL_X, PORTAL_X - NODE_OFFSET, PORTAL_X + NODE_OFFSET };
            double[] nodeY = { WARDEN_Y, LOWER_NODE_Y, LOWER_NODE_Y };
            for (int i = 0; i < 3; i++) {
                double x = nodeX[i];
                double y = nodeY[i];
                int color = s.selected == i ? AQ_PEARL : themeSoft;
                String key = "select-" + i;
                class_1799 glass = pageNode(s, i, s.selected == i);
                glass.method_7948().method_10556("hover", s.hover.equals(key));
                m.item(key + "-glass", glass, x, y, -.02, 1).itemMode("gui").scale(.5f, .48f, .02f);
                m.item(key + "-egg", cthEgg(i), x, y + .08, -.055, .21f).itemMode("gui");
                if (s.selected != i) m.item(key + "-shade", cthulhuItem(s, i, "shade", 0, null), x, y + .08, -.065, .26f).itemMode("gui");
                double lx = x;
                double ly = y - .29;
                m.text(key + "-name", text(tides[i], color), lx, ly, -.075, .22f).lineWidth(140).background(CTH_INK);
                if (s.hover.equals(key)) {
                    m.text(key + "-details", text(CthulhuBoard.DETAIL[i], themeSoft), lx, i == 0 ? y + .29 : y + .27, -.075, .19f)
                        .lineWidth(160).background(CTH_INK);
                }
                control(s, m, key, key, x, y + .13, -.10, .34f, .12f, key + "-glass");
                control(s, m, key + "-lower", key, x, y + .025, -.10, .19f, .1f, key + "-glass");
            }
            double[] thread = null;
            if (s.page == 0) {
                String[] keys = { "summon", "companions", "upgrades", "sanctuary", "access" };
                String[] labels = { "EQUIP ART", "ARTS", "GROWTH", "DESTINATIONS", open ? "PORTAL: PUBLIC" : "PORTAL: PRIVATE" };
                for (int i = 0; i < keys.length; i++) sideButton(s, m, keys[i], labels[i], i, keys.length);
                int at = Arrays.asList(keys).indexOf(s.hover);
                if (at == 0 || at == 2) {
                    double[] q = sidePoint(at, keys.length);
                    thread = at == 0 ? new double[] { q[0], q[1], nodeX[s.selected] + .12, nodeY[s.selected] + .1 }
                        : new double[] { q[0], q[1], -0.15999999999999998, -0.1999999642372131 };
                }
            } else if (s.page == 1) {
                // The arts page lists three arts and the passive frenzy, with their bound slot
                // under each name.
                String[] keys = { "art-drain", "art-piranha", "art-charm", "art-roar", "main" };
                String[] labels = { "PIRANHA FRENZY\n" + cthSlotOf(p, "art-drain"), "FEEDING FRENZY\nPASSIVE",
                    "ELDRITCH CHARM\n" + cthSlot(p, 2), "HADAL ROAR\n" + cthSlotOf(p, "art-roar"), "BACK" };
                for (int i = 0; i < keys.length; i++) sideButton(s, m, keys[i], labels[i], i, keys.length);
            } else if (s.page == 2) {
                String[] keys = { "bind", "bookmark", "overworld", "access", "main" };
                String[] labels = { "BIND ANCIENT CITY\nLEGACY", "BOOKMARK OVERWORLD", "OVERWORLD DOORWAY",
                    open ? "PORTAL: PUBLIC" : "PORTAL: PRIVATE", "BACK" };
                for (int i = 0; i < keys.length; i++) sideButton(s, m, keys[i], labels[i], i, keys.length);
            } else {
                for (int i = 0; i < 3; i++) {
                    sideButton(s, m, "upgrade-" + i, tides[i] + "\nGROWTH \u00b7 " + CthulhuBoard.points(p) + " POINTS", i, 4);
                }
                sideButton(s, m, "main", "BACK", 3, 4);
                if (s.hover.matches("upgrade-[0-2]")) {
                    int i = s.hover.charAt(8) - '0';
                    double[] q = sidePoint(i, 4);
                    thread = new double[] { q[0], q[1], nodeX[i] + .12, nodeY[i] + .1 };
                }
            }
            if (s.hover.startsWith("select-")) {
                int i = s.hover.charAt(7) - '0';
                thread = new double[] { nodeX[i], nodeY[i] + .01, PORTAL_X, -0.4299999642372131 };
            } else if (hi >= 0) {
                double a = Math.PI / 2 - hi * Math.PI / 3;
                double r = 0.4166400182247162 * Math.max(0, Math.min(1, values[hi] / LIMIT[viewing][hi]));
                thread = new double[] { PORTAL_X + Math.cos(a) * AXIS_RADIUS, GRAPH_Y + Math.sin(a) * AXIS_RADIUS - .02,
                    PORTAL_X + Math.cos(a) * r, GRAPH_Y + Math.sin(a) * r };
            }
            if (thread != null) for (int i = 0; i < 4; i++) s.thread[i] = .5 + (thread[i] - (i % 2 == 0 ? PORTAL_X : 0)) / THREAD;
            class_1799 strand = cthulhuItem(s, 0, "thread", 0, null);
            class_2487 ends = strand.method_7948();
            String[] end = { "x0", "y0", "x1", "y1" };
            for (int i = 0; i < 4; i++) ends.method_10548(end[i], (float) s.thread[i]);
            m.item("thread", strand, PORTAL_X, 0, -.07, THREAD).itemMode("gui").hidden(thread == null);
            String[] leftKeys = { "roar", "catalyst", "inventory" };
            String[] leftLabels = { "HADAL ROAR", "ELDRITCH CHARM", "STASH" };
            for (int i = 0; i < 3; i++) {
                double y = .2 - i * .34;
                // Same left-edge placement as the sculk page.
                double x = PORTAL_X - PORTAL_WIDTH / 2 * (PORTAL_HEIGHT / 2 - (y - PORTAL_Y)) / PORTAL_HEIGHT - .52;
                // These buttons never show a cooldown (left = 0).
                button(s, m, leftKeys[i], leftLabels[i], x, y, .86f, s.hover.equals(leftKeys[i]), 0, now);
            }
            class_1799 close = cthulhuItem(s, 0, "close-sigil", 0, null);
            close.method_7948().method_10556("hover", s.hover.equals("close"));
            m.item("close-sigil", close, -1.98, -.87, -.025, 1).itemMode("gui").scale(.27f, .27f, .02f);
            control(s, m, "close", "close", -1.98, -.87, -.10, .28f, .28f, "close-sigil");
            if (s.hover.equals("close")) m.text("close-label", text("CLOSE", themeSoft), -1.98, -1.065, -.04, .18f).lineWidth(140).background(CTH_INK);
            long lockLeft = Math.max(0, lockUntil - now);
            String state = CthulhuBoard.status(p, lockLeft, Math.max(0, readyAt - now)) + (open ? " \u00b7 PUBLIC" : " \u00b7 PRIVATE");
            // Locked or short on Abyss uses the glint colour, recovering uses sea, and anything
            // else uses the theme's soft colour.
            int tone = !state.startsWith("LOCKED") && !state.startsWith("NEEDS")
                ? state.startsWith("RECOVERING") ? TN_SEA : themeSoft : AQ_GLINT;
            m.text("travel-state", text(state, tone), PORTAL_X, -1.36, -.04, .21f).lineWidth(215).background(CTH_INK);
            m.text("message", text(s.message.isEmpty() ? oldTip(s, p) : s.message, themeSoft), PORTAL_X, -1.29, -.04, .2f)
                .lineWidth(215).background(CTH_INK);
        });
        // Marks the eye position used for the twins placed during this build.
        s.reachEye = p.method_33571();
    }
}
