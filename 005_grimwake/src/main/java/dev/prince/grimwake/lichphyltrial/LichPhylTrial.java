package dev.prince.grimwake.lichphyltrial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * The Phylactery Trial. It tests the Lich's Phylactery: within the configured
 * time, kill 50 hostile mobs or clear the area or slay one 200+ health creature,
 * or the phylactery breaks, you die, and one upgrade loses a point.
 *
 * <p>The trial state is sent to clients on the {@code grimwake:lich_trial}
 * packet for the scroll HUD; a vanilla boss bar shows otherwise. The trial
 * objectives and the two settings live on the scoreboard, the phylactery
 * anchor in the {@code lich:anchors} command storage.
 */
public final class LichPhylTrial implements ModInitializer {

    public static final String CFG = "li.trialcfg";            // trial duration, seconds
    public static final String CFG_HOLDER = "#seconds";
    // Quiet window: after a start with nothing hostile near the phylactery,
    // the Phylactery Trial begins as soon as something comes into range.
    public static final String CFG_GRACE = "#grace";           // quiet window, seconds
    public static final int DEFAULT_SECONDS = 1800;            // 30 minutes
    public static final int DEFAULT_GRACE = 120;               // 2 minutes quiet before it settles
    public static final int KILL_GOAL = 50;
    public static final int GREAT_HP = 200;

    // ---- client-state network API — one-way server→client state with an
    //      explicit version byte, sent only to clients that can receive it.
    //      Payload (protocol v1): byte version, byte state (0 none/1 running/
    //      2 quiet), varints time_left, time_total, kills, kill_goal,
    //      area_left, then byte great (0 unfinished/1 done), varint
    //      great_hp_threshold, int color_rgb, byte theme, byte result
    //      (0 none/1 kill-goal win/2 area-cleared win/3 great-kill win/
    //      4 settled/-1 failed), which stays until the next trial starts.

    /** The trial state packet. */
    public static final net.minecraft.class_2960 STATE_PACKET =
            new net.minecraft.class_2960("grimwake", "lich_trial");
    /** Protocol version.  */
    public static final int API_VERSION = 1;
    /**
     * These match the TRIAL objective values 0, 1 and 2.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_GRACE = 2;
    // ---- the trial objectives + the result slot --------------------------------

    static final String TRIAL = "li.trial";           // 0 idle, 1 running, 2 grace window
    static final String LEFT = "li.trialt";          // seconds left in the window
    static final String FULL = "li.trialn";          // the window's full length — the packet's time_total
    static final String KILLS = "li.trialk";          // hostiles fallen in the area this trial
    static final String GREAT = "li.trialg";          // a 200+ HP creature fallen this trial
    static final String AREA = "li.triala";          // hostiles left in the area (recounted)
    static final String RESULT = "li.trialw";          // 0 none, 1 kill-goal win, 2 area-cleared win, 3 great-kill win, 4 settled (quiet), -1 failed
    /**
     * Only these are created by ensure; other scores read here, such as li.theme, li.range and
     * li.bound, read as 0 when absent.
     */
    static final String[] OBJECTIVES = {TRIAL, LEFT, FULL, KILLS, GREAT, AREA, RESULT, CFG};

    // The nine upgrades the Phylactery Trial answers for: on a failed trial
    // the phylactery breaks, you die, and one of these loses a point.
    // Picked uniformly among those you have.
    static final String[][] UPGRADES = {
            {"li.wasting", "Withered Might"}, {"li.fracture", "Fractured Soul"}, {"li.sunward", "Curseward"},
            {"li.vigor", "Vigor"}, {"li.force", "Force"}, {"li.leaden", "Leaden Bones"}, {"li.frail", "Hollow Vessel"},
            {"li.guard", "Guard"}, {"li.stride", "Stride"}};

    // Theme colours and the matching boss-bar colours, indexed by li.theme.
    static final int[] MODE_RGB = {0x6EE1B9, 0x78F046, 0x96A8C4, 0xCDE13C, 0xEB4637, 0x9650EB};
    /**
     * Must have at least as many entries as MODE_RGB, since theme() bounds the index by
     * MODE_RGB.length.
     */
    static final net.minecraft.class_1259.class_1260[] MODE_BAR = {
            net.minecraft.class_1259.class_1260.field_5785, net.minecraft.class_1259.class_1260.field_5785,
            net.minecraft.class_1259.class_1260.field_5780, net.minecraft.class_1259.class_1260.field_5782,
            net.minecraft.class_1259.class_1260.field_5784, net.minecraft.class_1259.class_1260.field_5783};

    // The phylactery anchors in command storage — read back for the
    // dimension and position of each player's phylactery.
    static final net.minecraft.class_2960 ANCHORS = new net.minecraft.class_2960("lich", "anchors");
    // One boss bar per player — the fallback display when the scroll HUD
    // can't show, and a test surface.
    static final Map<UUID, net.minecraft.class_3213> BARS = new ConcurrentHashMap<>();
    /** Most recent failure punishment, for tests. */
    static volatile String lastFail = "";
    /** The most recent state line sent to each player, for tests. */
    static final Map<UUID, String> SENT = new ConcurrentHashMap<>();

    // ---- scroll HUD gating ------------------------------------------------------
    /** The scroll HUD's marker class — finding it on the runtime classpath
     *  means the scroll HUD is installed. */
    public static final String SCROLL_MARKER_CLASS = "dev.prince.grimwake.lichscroll.LichScrollHud";
    /** Cached scroll-HUD presence; null until first checked. */
    static volatile Boolean scrollHud;

    /** Forces the scroll-HUD path on. */
    public static void useScrollHud() { scrollHud = Boolean.TRUE; }

    /** Whether the scroll HUD is present: the {@code grimwake.lichscroll}
     *  system property or the marker class on the classpath. Cached. */
    static boolean scrollHud() {
        Boolean s = scrollHud;
        if (s == null) {
            ClassLoader cl = LichPhylTrial.class.getClassLoader();
            // The marker class is looked up as a resource, which finds it without loading it.
            // Either the system property set to true or the class file makes this true.
            s = Boolean.getBoolean("grimwake.lichscroll")
                    || cl.getResource(SCROLL_MARKER_CLASS.replace('.', '/') + ".class") != null;
            scrollHud = s;
        }
        return s;
    }

    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(s -> ensure(s.method_3845()));
        ServerTickEvents.END_SERVER_TICK.register(LichPhylTrial::tick);
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register(
                (w, killer, dead) -> killed(w, killer, dead));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // The bar and the sent record are dropped on disconnect; the next second rebuilds the
            // bar for a player still in a trial.
            dropBar(handler.field_14140.method_5667());
            SENT.remove(handler.field_14140.method_5667());
        });
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT
                .register((dispatcher, registries, environment) -> dispatcher.register(
                        class_2170.method_9247("lichtrial")
                                .requires(s -> s.method_9259(2))
                                .then(class_2170.method_9247("start")
                                        .executes(c -> start(c.getSource().method_9207())))
                                .then(class_2170.method_9247("status")
                                        .executes(c -> {
                                            net.minecraft.class_3222 p = c.getSource().method_9207();
                                            c.getSource().method_9226(() -> class_2561.method_43470(status(p)), false);
                                            // The command result is the trial state: 0 idle, 1
                                            // running, 2 quiet.
                                            return get(p, TRIAL);
                                        }))));
    }

    /**
     * Creates any missing objective and seeds both settings only when they have no score yet, so
     * values set on the scoreboard survive restarts.
     */
    static void ensure(class_269 b) {
        for (String n : OBJECTIVES) {
            if (b.method_1170(n) == null) {
                b.method_1168(n, class_274.field_1468, class_2561.method_43470(n), class_274.class_275.field_1472);
            }
        }
        class_266 cfg = b.method_1170(CFG);
        if (!b.method_1183(CFG_HOLDER, cfg)) {
            b.method_1180(CFG_HOLDER, cfg).method_1128(DEFAULT_SECONDS);
        }
        if (!b.method_1183(CFG_GRACE, cfg)) {
            b.method_1180(CFG_GRACE, cfg).method_1128(DEFAULT_GRACE);
        }
    }

    static int get(net.minecraft.class_3222 p, String obj) {
        return get(p.method_7327(), p.method_5820(), obj);
    }

    /**
     * A missing objective or score reads as 0, so unset players read as idle, untimed and
     * unthemed.
     */
    static int get(class_269 b, String holder, String obj) {
        class_266 o = b.method_1170(obj);
        return o != null && b.method_1183(holder, o) ? b.method_1180(holder, o).method_1126() : 0;
    }

    /**
     * Objectives removed while the server runs are recreated before the write.
     */
    static void set(net.minecraft.class_3222 p, String obj, int v) {
        var b = p.method_7327();
        class_266 o = b.method_1170(obj);
        if (o == null) {
            ensure(b);
            o = b.method_1170(obj);
        }
        b.method_1180(p.method_5820(), o).method_1128(v);
    }

    static int seconds(MinecraftServer s) {
        ensure(s.method_3845());
        return get(s.method_3845(), CFG_HOLDER, CFG);
    }

    static int graceSeconds(MinecraftServer s) {
        ensure(s.method_3845());
        return get(s.method_3845(), CFG_GRACE, CFG);
    }

    /** Runs a command as the player, at permission level 4, silently. */
    static int run(net.minecraft.class_3222 p, String cmd) {
        return p.method_5682().method_3734().method_44252(
                p.method_5671().method_9206(4).method_9217(), cmd);
    }

    static boolean running(net.minecraft.class_3222 p) {
        return get(p, TRIAL) == 1;
    }

    static boolean grace(net.minecraft.class_3222 p) {
        return get(p, TRIAL) == 2;
    }

    // ---- the trial -------------------------------------------------------------

    /** The bound phylactery: its dimension and position. */
    record Anchor(String dim, double x, double y, double z) {
    }

    /** The anchor of this player's phylactery, or null. */
    static Anchor anchor(net.minecraft.class_3222 p) {
        // Anchors are searched in lists b0 to b15, each holding compounds (type 10). They are
        // matched on the player's UUID stored as an int array.
        class_2487 root = p.method_5682().method_22827().method_22546(ANCHORS);
        int[] uuid = net.minecraft.class_2512.method_25929(p.method_5667()).method_10588();
        for (int i = 0; i < 16; i++) {
            for (class_2520 el : root.method_10554("b" + i, 10)) {
                class_2487 a = (class_2487) el;
                // The first entry with this UUID decides; when its pos is not three doubles or its
                // dim is empty, the result is null and no later entry is tried.
                if (Arrays.equals(a.method_10561("uuid"), uuid)) {
                    class_2499 pos = a.method_10554("pos", 6);
                    return pos.size() == 3 && !a.method_10558("dim").isEmpty()
                            ? new Anchor(a.method_10558("dim"), pos.method_10611(0), pos.method_10611(1),
                            pos.method_10611(2)) : null;
                }
            }
        }
        return null;
    }

    static net.minecraft.class_3218 world(MinecraftServer s, Anchor a) {
        return s.method_3847(net.minecraft.class_5321.method_29179(
                net.minecraft.class_7924.field_41223, new net.minecraft.class_2960(a.dim())));
    }

    /** The phylactery's range: li.range when positive, else 500. */
    static int range(net.minecraft.class_3222 p) {
        // A missing, zero or negative li.range falls back to 500 blocks.
        int r = get(p, "li.range");
        return r > 0 ? r : 500;
    }

    static boolean inArea(net.minecraft.class_1937 w, net.minecraft.class_1297 e, Anchor a, int r) {
        if (!w.method_27983().method_29177().toString().equals(a.dim())) {
            return false;
        }
        double dx = e.method_23317() - a.x();
        double dz = e.method_23321() - a.z();
        // Horizontal distance only: height is ignored, so the range is a vertical cylinder around
        // the anchor. The cast to double comes before the multiply because an int r*r overflows
        // once r passes 46340.
        return dx * dx + dz * dz <= (double) r * r;
    }

    /** Hostile = a living monster that is not tamed and carries none of the
     *  pet, mount, summon or menu tags. */
    static boolean hostile(net.minecraft.class_1297 e) {
        if (!(e instanceof net.minecraft.class_1569) || !(e instanceof net.minecraft.class_1309)) {
            return false;
        }
        // A tamed mob with an owner is never hostile, whatever its type.
        if (e instanceof net.minecraft.class_1321 t && t.method_6139() != null) {
            return false;
        }
        for (String tag : e.method_5752()) {
            if (tag.equals("li.mount") || tag.equals("fr.pet") || tag.equals("ro.pet")
                    || tag.equals("sl.summon") || tag.equals("sculk.bonded") || tag.equals("li.menu")) {
                return false;   // pets, mounts, summons, menu entities
            }
        }
        return true;
    }

    static int areaCount(net.minecraft.class_3222 p, Anchor a) {
        net.minecraft.class_3218 w = world(p.method_5682(), a);
        if (w == null) {
            return 0;
        }
        int r = range(p);
        int n = 0;
        for (net.minecraft.class_1297 e : w.method_27909()) {
            // Only living entities count, and the whole world's entity list is scanned on each
            // call.
            if (e.method_5805() && hostile(e) && inArea(w, e, a, r)) {
                n++;
            }
        }
        return n;
    }

    /** Starts the trial, or the quiet window when nothing hostile is in range.
     *  @return the new trial state. */
    static int start(net.minecraft.class_3222 p) {
        int secs = seconds(p.method_5682());
        // A duration of zero or less turns the trial off: start only clears the state and tells
        // the client.
        if (secs <= 0) {
            set(p, TRIAL, 0);
            set(p, RESULT, 0);
            dropBar(p.method_5667());
            // The client is told too, so any trial it was showing is cleared.
            send(p);   // may still have had a trial showing
            return 0;
        }
        Anchor a = anchor(p);
        // Without an anchor the area counts as 0. With a positive grace this opens the quiet
        // window, and the next second ends it as lifted.
        int area = a == null ? 0 : areaCount(p, a);
        int quiet = graceSeconds(p.method_5682());
        // A grace of zero or less skips the quiet window and begins the trial at once, even with
        // nothing hostile in range.
        if (area == 0 && quiet > 0) {
            // The land is quiet: wait for something to stir before the trial begins.
            set(p, TRIAL, 2);
            set(p, LEFT, quiet);
            set(p, FULL, quiet);
            set(p, KILLS, 0);
            set(p, GREAT, 0);
            set(p, AREA, 0);
            set(p, RESULT, 0);
            int rgb = rgb(p);
            p.method_43496(class_2561.method_43473()
                    .method_10852(class_2561.method_43470("The land is quiet. ")
                            .method_27694(s -> s.method_27703(net.minecraft.class_5251.method_27717(rgb)).method_10982(true)))
                    .method_10852(class_2561.method_43470("No hostile creature stirs within your phylactery's reach. "
                            + "If one comes within " + clock(quiet) + ", the Phylactery Trial begins; if none does, "
                            + "the phylactery takes root with no trial.")
                            .method_27694(s -> s.method_36139(0xC9CFC6))));
            p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                    net.minecraft.class_3417.field_26980, net.minecraft.class_3419.field_15248, 0.7f, 0.6f);
            bar(p);
            send(p);
            return 2;
        }
        begin(p, area, false);
        return 1;
    }

    /** Begins the Phylactery Trial; afterQuiet when something stirred during
     *  the quiet window. */
    static void begin(net.minecraft.class_3222 p, int area, boolean afterQuiet) {
        // Clamped for a duration set to zero or below after the quiet window opened; such a trial
        // lasts one second and then fails.
        int secs = Math.max(1, seconds(p.method_5682()));
        set(p, TRIAL, 1);
        set(p, LEFT, secs);
        set(p, FULL, secs);
        set(p, KILLS, 0);
        set(p, GREAT, 0);
        set(p, RESULT, 0);
        set(p, AREA, area);
        int rgb = rgb(p);
        p.method_43496(class_2561.method_43473()
                .method_10852(class_2561.method_43470((afterQuiet ? "Something stirs. " : "") + "Phylactery Trial. ")
                        .method_27694(s -> s.method_27703(net.minecraft.class_5251.method_27717(rgb)).method_10982(true)))
                .method_10852(class_2561.method_43470("Within " + clock(secs)
                        + ", inside its range: kill " + KILL_GOAL + " hostile mobs, or clear every hostile mob from "
                        + "the area, or slay one creature of " + GREAT_HP + "+ health. Fail, and the phylactery "
                        + "breaks, you die, and one upgrade loses a point.")
                        .method_27694(s -> s.method_36139(0xC9CFC6))));
        p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                net.minecraft.class_3417.field_15163, net.minecraft.class_3419.field_15248, 0.5f, 0.6f);
        bar(p);
        send(p);
    }

    /** Every 20 ticks, advances each player's trial or quiet window by one
     *  second. */
    static void tick(MinecraftServer srv) {
        // Only every 20th tick does any work, one trial second per 20 ticks.
        if (srv.method_3780() % 20 != 0) {
            return;
        }
        // Nothing runs until the objectives exist, which ensure sets up at server start.
        if (srv.method_3845().method_1170(TRIAL) == null) {
            return;   // nothing has initialized scoreboard state yet
        }
        // Iterate a copy of the player list.
        for (net.minecraft.class_3222 p : new ArrayList<>(srv.method_3760().method_14571())) {
            // One player's error is logged and skipped, so the others still advance this second.
            try {
                second(p);
            } catch (RuntimeException ex) {
                System.err.println("[Grimwake phylactery trial] " + p.method_5820() + ": " + ex);
            }
        }
    }

    static void second(net.minecraft.class_3222 p) {
        boolean quiet = grace(p);
        if (!quiet && !running(p)) {
            // This runs every second for idle players; dropBar does nothing when no bar is held.
            dropBar(p.method_5667());   // finished earlier: the bar must not linger
            return;
        }
        Anchor a = anchor(p);
        // The trial needs a bound phylactery, its anchor, and the lich origin;
        // the moment any of them is gone, the trial ends where it stands,
        // without failure.
        if (get(p, "li.bound") != 1 || a == null
                || run(p, "execute if predicate lich:origin") <= 0) {
            set(p, TRIAL, 0);
            set(p, RESULT, 0);
            dropBar(p.method_5667());
            send(p);
            p.method_43496(class_2561.method_43470(quiet
                    ? "The quiet ends: the phylactery was lifted."
                    : "The Phylactery Trial ends: the phylactery was lifted.")
                    .method_27694(s -> s.method_36139(0x9AA39A)));
            return;
        }
        // The area is recounted every second, so AREA follows mobs that spawn, leave or despawn.
        int area = areaCount(p, a);
        set(p, AREA, area);
        if (quiet) {
            if (area > 0) {
                // A hostile in range during the quiet window opens the full trial clock, replacing
                // the quiet countdown.
                begin(p, area, true);    // something stirred: the clock opens
                return;
            }
            // With the default grace of 120, the quiet window settles on its 120th second if
            // nothing hostile comes into range.
            int left = get(p, LEFT) - 1;
            set(p, LEFT, Math.max(0, left));
            if (left <= 0) {
                settle(p, a);            // the land stays quiet: no trial
                return;
            }
            bar(p);
            send(p);
            return;
        }
        // An area cleared after at least one kill wins; otherwise the clock
        // runs down toward failure.
        if (area == 0 && get(p, KILLS) >= 1) {
            win(p, a, 2);
            return;
        }
        // Counts down once per second: with 1800 seconds the trial fails on its 1800th tick of
        // this method. The stored value never drops below 0.
        int left = get(p, LEFT) - 1;
        set(p, LEFT, Math.max(0, left));
        if (left <= 0) {
            fail(p, a);
            return;
        }
        bar(p);   // the clock moved: the scroll row and the bar follow
        send(p);
    }

    /** A great kill: a creature of 200+ max health that is neither a player
     *  nor tamed. */
    static boolean great(net.minecraft.class_1309 dead) {
        // A non-hostile creature can still be a great kill; it sets GREAT without adding to KILLS.
        return dead.method_6063() >= GREAT_HP && !(dead instanceof net.minecraft.class_1657)
                && !(dead instanceof net.minecraft.class_1321 t && t.method_6139() != null);
    }

    static void killed(net.minecraft.class_3218 w, net.minecraft.class_1297 killer, net.minecraft.class_1309 dead) {
        // Only kills by a player count; other killers are ignored.
        if (!(killer instanceof net.minecraft.class_3222 p)) {
            return;
        }
        boolean quiet = grace(p);
        if (!quiet && !running(p)) {
            return;
        }
        Anchor a = anchor(p);
        // The dead creature's position at death decides, in the world the event reports.
        if (a == null || !inArea(w, dead, a, range(p))) {
            return;
        }
        if (quiet) {
            if (!hostile(dead) && !great(dead)) {
                return;
            }
            // begin zeroes KILLS and GREAT before this same kill is counted below, so the kill
            // that ends the quiet window is the trial's first.
            begin(p, areaCount(p, a), true);   // the kill counts from the start
        }
        boolean counted = false;
        if (hostile(dead)) {
            set(p, KILLS, get(p, KILLS) + 1);
            counted = true;
        }
        if (great(dead)) {
            set(p, GREAT, 1);
            counted = true;
        }
        if (!counted) {
            return;
        }
        // The kill goal is checked before the great kill, so a great creature that is also the
        // fiftieth hostile reports result 1.
        if (get(p, KILLS) >= KILL_GOAL) {
            win(p, a, 1);
        } else if (get(p, GREAT) >= 1) {
            win(p, a, 3);
        } else {
            bar(p);
            send(p);
        }
    }

    // ---- outcomes ---------------------------------------------------------------

    /** The land stayed quiet through the window — the phylactery takes root. */
    static void settle(net.minecraft.class_3222 p, Anchor a) {
        set(p, TRIAL, 0);
        set(p, RESULT, 4);
        set(p, LEFT, 0);
        dropBar(p.method_5667());
        send(p);
        net.minecraft.class_3218 w = world(p.method_5682(), a);
        if (w != null) {
            w.method_14199(net.minecraft.class_2398.field_22246,
                    a.x(), a.y() + 1.3, a.z(), 18, 0.35, 0.5, 0.35, 0.01);
            w.method_14199(net.minecraft.class_2398.field_11215,
                    a.x(), a.y() + 1.3, a.z(), 40, 0.5, 0.8, 0.5, 0.4);
            w.method_43128(null, a.x(), a.y() + 1.0, a.z(),
                    net.minecraft.class_3417.field_43154, net.minecraft.class_3419.field_15248, 0.8f, 0.7f);
        }
        p.method_17356(net.minecraft.class_3417.field_26980, net.minecraft.class_3419.field_15248, 0.6f, 0.8f);
        int rgb = rgb(p);
        p.method_43496(class_2561.method_43473()
                .method_10852(class_2561.method_43470("The land lies quiet. ")
                        .method_27694(s -> s.method_27703(net.minecraft.class_5251.method_27717(rgb)).method_10982(true)))
                .method_10852(class_2561.method_43470("Your phylactery takes root.")
                        .method_27694(s -> s.method_36139(0xC9CFC6))));
    }

    /** how: 1 = kill goal, 2 = area cleared, 3 = great kill. */
    static void win(net.minecraft.class_3222 p, Anchor a, int how) {
        set(p, TRIAL, 0);
        set(p, RESULT, how);
        // State and packet are updated before the effects, so the client sees the result even if
        // the world is not loaded.
        dropBar(p.method_5667());
        send(p);
        net.minecraft.class_3218 w = world(p.method_5682(), a);
        if (w != null) {
            w.method_14199(net.minecraft.class_2398.field_22246,
                    a.x(), a.y() + 1.3, a.z(), 70, 0.55, 0.9, 0.55, 0.03);
            w.method_14199(net.minecraft.class_2398.field_11207,
                    a.x(), a.y() + 1.3, a.z(), 30, 0.4, 1.2, 0.4, 0.05);
            w.method_43128(null, a.x(), a.y() + 1.0, a.z(),
                    net.minecraft.class_3417.field_14703, net.minecraft.class_3419.field_15248, 1.0f, 0.7f);
        }
        p.method_17356(net.minecraft.class_3417.field_15195, net.minecraft.class_3419.field_15248, 0.6f, 0.8f);
        String why = how == 1 ? KILL_GOAL + " hostile mobs fell to you."
                : how == 2 ? "No hostile mob is left in the area."
                : "A great creature fell to you.";
        int rgb = rgb(p);
        p.method_43496(class_2561.method_43473()
                .method_10852(class_2561.method_43470("Phylactery bound. ")
                        .method_27694(s -> s.method_27703(net.minecraft.class_5251.method_27717(rgb)).method_10982(true)))
                .method_10852(class_2561.method_43470(why + " The land answers to you now.")
                        .method_27694(s -> s.method_36139(0xC9CFC6))));
    }

    /**
     * The trial is lost: the phylactery is lifted, one of the nine upgrades the
     * player has loses a point at random, and the player dies.
     */
    static void fail(net.minecraft.class_3222 p, Anchor a) {
        set(p, TRIAL, 0);
        set(p, RESULT, -1);
        set(p, LEFT, 0);
        dropBar(p.method_5667());
        send(p);
        net.minecraft.class_3218 w = world(p.method_5682(), a);
        if (w != null) {
            w.method_14199(net.minecraft.class_2398.field_11236,
                    a.x(), a.y() + 1.2, a.z(), 3, 0.3, 0.3, 0.3, 0.0);
            w.method_14199(net.minecraft.class_2398.field_23114,
                    a.x(), a.y() + 1.2, a.z(), 60, 0.5, 0.7, 0.5, 0.06);
            w.method_14199(net.minecraft.class_2398.field_11237,
                    a.x(), a.y() + 1.2, a.z(), 40, 0.4, 0.6, 0.4, 0.03);
            w.method_43128(null, a.x(), a.y() + 1.0, a.z(),
                    net.minecraft.class_3417.field_15081, net.minecraft.class_3419.field_15248, 1.2f, 0.6f);
            w.method_43128(null, a.x(), a.y() + 1.0, a.z(),
                    net.minecraft.class_3417.field_15236, net.minecraft.class_3419.field_15248, 0.8f, 0.8f);
        }
        // The phylactery breaks: lift it silently, as the player.
        run(p, "function grimwake:lich/lift_silent");
        // One of the upgrades the player holds loses a point.
        ArrayList<String[]> have = new ArrayList<>();
        for (String[] u : UPGRADES) {
            if (get(p, u[0]) >= 1) {
                have.add(u);
            }
        }
        String taken;
        if (have.isEmpty()) {
            taken = "No upgrade had a point to lose.";
        } else {
            // Each held upgrade is equally likely; an upgrade at 1 drops to 0.
            String[] u = have.get(p.method_6051().method_43048(have.size()));
            int was = get(p, u[0]);
            set(p, u[0], was - 1);
            // Runs only when a point was taken.
            run(p, "function lich:progress/sync");
            taken = u[1] + " loses a point (" + was + " -> " + (was - 1) + ").";
        }
        lastFail = p.method_5820() + ": " + taken;
        int rgb = rgb(p);
        p.method_43496(class_2561.method_43473()
                .method_10852(class_2561.method_43470("The Phylactery Trial is lost. ")
                        .method_27694(s -> s.method_27703(net.minecraft.class_5251.method_27717(rgb)).method_10982(true)))
                .method_10852(class_2561.method_43470("Your phylactery shatters and takes you with it. "
                                + taken)
                        .method_27694(s -> s.method_36139(0xC9CFC6))));
        p.method_17356(net.minecraft.class_3417.field_15136, net.minecraft.class_3419.field_15248, 0.5f, 0.7f);
        // The kill comes last, after the message and sound have gone to the player.
        run(p, "kill @s");
    }

    // ---- surfaces ------------------------------------------------------------------

    /** Per-player theme (li.theme), indexing MODE_RGB and MODE_BAR.
     *  Out-of-range stored values read as 0. */
    static int theme(net.minecraft.class_3222 p) {
        int t = get(p, "li.theme");
        return t >= 0 && t < MODE_RGB.length ? t : 0;
    }

    static int rgb(net.minecraft.class_3222 p) {
        return MODE_RGB[theme(p)];
    }

    static String clock(int secs) {
        secs = Math.max(0, secs);
        // 125 gives "2:05" and 1800 gives "30:00". Minutes never roll into hours, so 3600 gives
        // "60:00", and a negative input gives "0:00".
        return secs / 60 + ":" + (secs % 60 < 10 ? "0" : "") + (secs % 60);
    }

    static String line(net.minecraft.class_3222 p) {
        if (grace(p)) {
            return "The land is quiet... " + clock(get(p, LEFT));
        }
        return "Phylactery Trial " + clock(get(p, LEFT)) + " · Kills " + Math.min(KILL_GOAL, get(p, KILLS)) + "/"
                + KILL_GOAL + " · Area " + get(p, AREA) + " left · Great kill "
                + Math.min(1, get(p, GREAT)) + "/1";
    }

    /** The boss bar shows unless the scroll HUD is installed and this
     *  player's client can receive {@link #STATE_PACKET}. */
    static boolean showBar(net.minecraft.class_3222 p) {
        // The bar shows when the scroll HUD is missing or this client cannot receive the state
        // packet, so exactly one of the two surfaces is used.
        return !scrollHud() || !net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(p, STATE_PACKET);
    }

    /** Shows or updates the player's boss bar: the status line in the theme
     *  colour, with the time left as progress. Dropped when the scroll HUD
     *  shows instead, so the player sees exactly one surface. */
    static void bar(net.minecraft.class_3222 p) {
        if (!showBar(p)) {
            dropBar(p.method_5667());
            return;
        }
        int t = theme(p);
        class_5250 name = class_2561.method_43470(line(p))
                .method_27694(s -> s.method_27703(net.minecraft.class_5251.method_27717(MODE_RGB[t])));
        // The bar is built once per player; name, colour and progress are refreshed on every call.
        net.minecraft.class_3213 bar = BARS.computeIfAbsent(p.method_5667(),
                u -> new net.minecraft.class_3213(name, MODE_BAR[t],
                        net.minecraft.class_1259.class_1261.field_5795));
        bar.method_5413(name);
        bar.method_5416(MODE_BAR[t]);
        int full = Math.max(1, get(p, FULL));
        // Progress is left over full: 900 of 1800 gives 0.5. The divisor of at least 1 avoids
        // dividing by zero, and the result is kept within 0 to 1.
        bar.method_5408(Math.max(0f, Math.min(1f, (float) get(p, LEFT) / full)));
        // A player object with the same UUID may be new while the old one is still on the bar, so
        // any stale entry for that UUID is removed before the current object is added.
        if (!bar.method_14092().contains(p)) {
            for (var old : List.copyOf(bar.method_14092())) {
                if (old.method_5667().equals(p.method_5667())) {
                    bar.method_14089(old);   // re-join: drop a stale reference first
                }
            }
            bar.method_14088(p);
        }
        bar.method_14091(true);
    }

    static void dropBar(UUID id) {
        net.minecraft.class_3213 bar = BARS.remove(id);
        if (bar != null) {
            // The bar's players are cleared and it is hidden before it is let go.
            bar.method_14094();
            bar.method_14091(false);
        }
    }

    /** Records this player's trial state for tests and, when the client can
     *  receive it, sends it on {@link #STATE_PACKET}. */
    static void send(net.minecraft.class_3222 p) {
        int state = running(p) ? STATE_ACTIVE : grace(p) ? STATE_GRACE : STATE_NONE;
        // With no trial, every count goes out as zero. The clamps keep the varints non-negative,
        // and kills and great are capped at their goals.
        int left = state == STATE_NONE ? 0 : Math.max(0, get(p, LEFT));
        int full = state == STATE_NONE ? 0 : Math.max(0, get(p, FULL));
        int kills = state == STATE_NONE ? 0 : Math.min(KILL_GOAL, get(p, KILLS));
        int area = state == STATE_NONE ? 0 : Math.max(0, get(p, AREA));
        int great = state == STATE_NONE ? 0 : Math.min(1, get(p, GREAT));
        int t = theme(p);
        // The result slot persists after a trial ends, until the next start
        // zeroes it.
        int result = get(p, RESULT);
        // The test record is kept even for clients that cannot receive the packet.
        SENT.put(p.method_5667(), "v" + API_VERSION + " state " + state
                + " left " + left + " full " + full + " kills " + kills + "/" + KILL_GOAL + " area " + area
                + " great " + great + " rgb " + String.format("%06X", MODE_RGB[t])
                + " theme " + t + " result " + result);
        if (!net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(p, STATE_PACKET)) {
            return;
        }
        net.minecraft.class_2540 buf = net.fabricmc.fabric.api.networking.v1.PacketByteBufs.create();
        // The write order must match the protocol v1 payload above field for field; any change to
        // the layout needs a new API_VERSION.
        buf.writeByte(API_VERSION);
        buf.writeByte(state);
        buf.method_10804(left);
        buf.method_10804(full);
        buf.method_10804(kills);
        buf.method_10804(KILL_GOAL);
        buf.method_10804(area);
        buf.writeByte(great);
        buf.method_10804(GREAT_HP);
        buf.writeInt(MODE_RGB[t]);
        buf.writeByte(t);
        // The result -1 for a failed trial goes out as a single byte.
        buf.writeByte(result);
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(p, STATE_PACKET, buf);
    }

    /** The line reported by {@code /lichtrial status}. */
    static String status(net.minecraft.class_3222 p) {
        if (!running(p) && !grace(p)) {
            return "No Phylactery Trial is running (bound " + get(p, "li.bound") + ", last result "
                    + get(p, RESULT) + ").";
        }
        return line(p);
    }

    // ---- introspection for tests ----------------------------------------------------

    /** The rendered bar, or "" if the player is not on one. */
    static String barForTests(net.minecraft.class_3222 p) {
        net.minecraft.class_3213 b = BARS.get(p.method_5667());
        return b != null && b.method_14092().contains(p)
                ? b.method_5414().getString() + " | " + b.method_5420() + " | " + b.method_5412() : "";
    }

    static String lastFailForTests() {
        return lastFail;
    }

    static int areaForTests(net.minecraft.class_3222 p) {
        Anchor a = anchor(p);
        return a == null ? -1 : areaCount(p, a);
    }

    static String anchorForTests(net.minecraft.class_3222 p) {
        Anchor a = anchor(p);
        return a == null ? "none" : a.toString();
    }

    static String sentForTests(net.minecraft.class_3222 p) {
        return SENT.getOrDefault(p.method_5667(), "");
    }

    static String cfgForTests(net.minecraft.class_3222 p) {
        return seconds(p.method_5682()) + "/" + graceSeconds(p.method_5682());
    }

    /** Sets the scroll-HUD presence flag ("null" re-detects it), refreshes the
     *  bar of a player in a trial or quiet window, and reports the flag. */
    static String scrollHudForTests(net.minecraft.class_3222 p, String v) {
        // Any value other than "null" parses as a Boolean, so anything but a case-insensitive
        // "true" turns the HUD path off.
        scrollHud = "null".equals(v) ? null : Boolean.valueOf(v);
        if (running(p) || grace(p)) {
            bar(p);
        }
        return String.valueOf(scrollHud());
    }
}
