package dev.prince.grimwake;

import dev.prince.grimwake.geo.Accessories;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_6025;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

/**
 * The Dead Zone "Impale" cast: the Lich's sword stabs every enemy left inside
 * the bound territory. A cast plans one blade per target, sends the plans to
 * nearby clients and deals the damage IMPACT_TICKS later; stabbed targets can
 * be pinned for the hold that follows.
 */
public final class LichGeoFx {
    private LichGeoFx() {}

    /** OUTBOUND: kind (byte, 1), caster id (varint), cast tick (long), theme (byte),
     *  item raw id (varint), CustomModelData (int), count (varint), then per stab:
     *  id (varint), x/y/z of the target (double), height, width, yaw, scale,
     *  ax/ay/az, pen, drive (float), flags (byte). */
    public static final class_2960 PACKET = new class_2960("grimwake_reborn", "lich_geo");

    /** The li.phase score value that means swimming. */
    public static final int IMPALE = 1;
    public static final int RANGE = 64;
    /**
     * Cap on stabbed targets per cast; the nearest to the caster are kept.
     */
    public static final int MAX_TARGETS = 48;
    /** Minimum ticks between two casts of the same player. */
    public static final int GAP_TICKS = 10;
    public static final int APPEAR_TICKS = 3;
    public static final int THRUST_START = 9;
    /** Ticks from the cast to the damage. */
    public static final int IMPACT_TICKS = THRUST_START + 2;
    /** The hold ends HOLD_END - IMPACT_TICKS ticks after the impact. */
    public static final int HOLD_END = 25;
    public static final int LIFE_TICKS = 35;
    public static final int DRILL_TICKS = 14;

    /** Ticks after the impact at which the grind sound plays. */
    static final int[] GRIND_AT = {4, 8, 12};

    public static final double BURY = 0.37;
    public static final int WARN_TICKS = 11;

    /** Damage: BASE plus PER_WIN per win (up to MAX_WINS), times the life stage. */
    public static final int BASE = 14;
    public static final int PER_WIN = 3;
    public static final int MAX_WINS = 12;

    /** Blade colour RRGGBB per li.theme score. */
    public static final int[] THEME_RGB = {7266745, 7925830, 9873604, 13492540, 15418935, 9851115};

    // Model measures in blocks at scale 1.
    public static final double MODEL_BLADE = 32.0 / 25.6;
    public static final double MODEL_LENGTH = 62.0 / 32.0;
    public static final double MODEL_TRAVEL = 18.0 / 32.0;
    public static final double MODEL_WIND = 3.0 / 32.0;
    public static final double MODEL_HALF = 15.0 / 32.0;

    /** Blade length per block of body height, clamped to MIN_BLADE..MAX_BLADE. */
    public static final double BLADE_RATIO = 0.95;
    public static final double MIN_BLADE = 0.9;
    public static final double MAX_BLADE = 6.0;

    /** Height of the blade line as a fraction of the body height. */
    public static final double STAB_HEIGHT = 0.64;
    /**
     * The tip depth stays at least GAP_MIN short of the thrust travel, GAP_TIGHT for the tight
     * fit; ROOM is spare room behind the blade and above the floor; SIDE_SHARE places the side
     * rays at that fraction of the guard.
     */
    static final double GAP_MIN = 0.15;
    static final double GAP_TIGHT = 0.12;
    static final double ROOM = 0.08;
    static final double SIDE_SHARE = 0.3;
    /** Yaw offsets tried around the target's facing, side throws first, then front throws. */
    static final double[] SIDE_OFFSETS = {0.0, 30.0, -30.0, 60.0, -60.0, 90.0, -90.0};
    static final double[] FRONT_OFFSETS = {125.0, -125.0};
    /** Blade scales tried when the full blade has no room. */
    static final double[] SHRINKS = {1.0, 0.75, 0.55};
    /**
     * Looked up at impact; when the registry lacks it, a plain player attack by the caster is
     * used.
     */
    static final class_5321<class_8110> IMPALE_DAMAGE = class_5321.method_29179(class_7924.field_42534,
            new class_2960("grimwake", "lich_impale"));


    private static final List<Hold> HOLDS = new ArrayList<>();

    private static final List<Pending> PENDING = new ArrayList<>();

    private static final Map<UUID, Long> LAST = new HashMap<>();

    /** Hits per target, bounded to 512 entries (oldest dropped). */
    private static final Map<UUID, Integer> HIT_COUNT = new LinkedHashMap<>() {
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, Integer> e) {
            return size() > 512;
        }
    };

    /** The plans of the last cast. */
    private static List<Stab> lastPlans = List.of();

    private static boolean initialized;
    private static long casts;
    private static long hits;
    private static long refused;
    private static long lastCastTick = -1;
    private static long lastHitTick = -1;
    private static int lastFound;
    private static int lastSent;
    private static int lastLanded;
    /** The item sent with the last cast: raw id, CustomModelData and id. */
    private static int lastItemRaw = -1;
    private static int lastItemModel;
    private static String lastItemId = "none";
    private static float lastDamage;
    /** The real damage dealt by the last hit, lowest and highest over its targets. */
    private static float lastDealtMin;
    private static float lastDealtMax;
    /** Sounds played since the last hit. */
    private static int lastSounds;
    private static int lastPinned;
    private static String last = "none";

    public static final class StabConfig {
        public static float damageMultiplier = 1.6f;
        /** Impact, grind and dissolve sounds, for at most the 6 first targets hit. */
        public static boolean sounds = true;
        public static boolean pin = true;
        /** Slowness amplifier for the hold (4 = Slowness V). */
        public static int pinSlowness = 4;

        static boolean loaded;

        static final String HEADER = "Dead Zone Impale (the Lich's sword stab), grimwake-lich-stab.properties\n"
                + "stabDamageMultiplier: the formula's damage (14 + 3 per conquest, times the life stage) is multiplied by this. 1.6 by default (it is an ultimate). 1.0 = the plain formula.\n"
                + "stabSounds: true = the heavy layered thud/pierce on impact, the metal grind during the hold and the deep boom as the blade dissolves (at most for the 6 nearest targets); false = silent.\n"
                + "stabPin: true = every stabbed target is pinned for the hold (Slowness + no jumping, cleared at the end). Never bosses, never the Lich's team.\n"
                + "stabPinSlowness: the amplifier of that Slowness (4 = Slowness V).";

        static void load() {
            // Runs once per JVM; edits need a restart.
            if (loaded) return;
            loaded = true;
            try {
                Path file = FabricLoader.getInstance().getConfigDir()
                        .resolve("grimwake-lich-stab.properties");
                Properties props = new Properties();
                if (Files.exists(file))
                    try (BufferedReader in = Files.newBufferedReader(file)) {
                        props.load(in);
                    }
                // Clamped to 0..10; pinSlowness below is clamped to 0..9. Anything but "true"
                // reads as false.
                float mult = 1.6f;
                try {
                    mult = Float.parseFloat(props.getProperty("stabDamageMultiplier", "1.6").trim());
                } catch (NumberFormatException badMultiplier) {
                    System.err.println("grimwake-lich-stab.properties: stabDamageMultiplier is not a number, using 1.6");
                }
                damageMultiplier = Math.max(0f, Math.min(10f, mult));
                sounds = Boolean.parseBoolean(props.getProperty("stabSounds", "true").trim());
                pin = Boolean.parseBoolean(props.getProperty("stabPin", "true").trim());
                pinSlowness = Math.max(0, Math.min(9,
                        Integer.parseInt(props.getProperty("stabPinSlowness", "4").trim())));
                // Written only when missing, with the values just loaded, so an edited file is
                // never overwritten.
                if (!Files.exists(file)) {
                    StringBuilder out = new StringBuilder();
                    for (String line : HEADER.split("\n"))
                        out.append("# ").append(line).append('\n');
                    out.append("stabDamageMultiplier=").append(damageMultiplier).append('\n')
                            .append("stabSounds=").append(sounds).append('\n')
                            .append("stabPin=").append(pin).append('\n')
                            .append("stabPinSlowness=").append(pinSlowness).append('\n');
                    Files.writeString(file, out.toString());
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /** A running hold. loud = the targets that got the impact sounds, pinned =
     *  the targets that got pinned, done = number of GRIND_AT ticks already
     *  played (one element, so the record can update it). */
    private record Hold(class_5321<class_1937> dim, long impactAt, List<UUID> loud, List<UUID> pinned, int[] done) {}

    /** A cast waiting for its impact tick. */
    private record Pending(UUID owner, class_5321<class_1937> dim, long hitAt, float damage,
                           List<UUID> targets, double ax, double az, double range) {}

    /** One blade for the client renderer. x/y/z = the target's position,
     *  height/width = its body size, yaw = the blade direction in degrees,
     *  scale = blade size relative to the model, {ax,ay,az} = offset from the
     *  target's position to the tip, pen = how deep the tip sits in the body,
     *  facing = the target's head yaw, offset = yaw offset from the facing,
     *  flags = bit0 angled or tight, bit1 shrunk, bit2 no free line,
     *  drive = extra travel of the tip in model units. */
    public record Stab(int id, double x, double y, double z,
                       float height, float width, float yaw, float scale,
                       float ax, float ay, float az, float pen, float facing, float offset,
                       int flags, float drive) {
        public double bladeLength() {
            return scale * MODEL_BLADE;
        }
    }

    static void init() {
        // Registers the callbacks only once, however often it is called.
        if (initialized) return;
        initialized = true;
        StabConfig.load();

        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
                dispatcher.register(class_2170.method_9247("lichimpale").requires(s -> s.method_9259(2))
                        .then(class_2170.method_9247("cast").executes(c -> cast(c.getSource())))));

        ServerTickEvents.END_SERVER_TICK.register(LichGeoFx::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID id = handler.field_14140.method_5667();
            // Casts still pending for that player are cancelled with their cooldown; holds already
            // running go on.
            PENDING.removeIf(p -> p.owner().equals(id));
            LAST.remove(id);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            // Counters and last-cast fields used by the ForTests accessors survive a stop.
            PENDING.clear();
            HOLDS.clear();
            LAST.clear();
            HIT_COUNT.clear();
            lastPlans = List.of();
        });
        LichCarrierChoice.init();
    }

    public static int theme(class_3222 p) {
        int t = LichArts.score(p.method_7327(), p, "li.theme");
        // Scores outside THEME_RGB fall back to theme 0.
        return t >= 0 && t < THEME_RGB.length ? t : 0;
    }

    public static int themeRgb(class_3222 p) {
        return THEME_RGB[theme(p)];
    }

    /** Bit 1 = swimming and sneaking, plus the carrier choice bits. */
    public static int swimFlags(class_3222 p) {
        boolean swimming = LichArts.score(p.method_7327(), p, "li.phase") == IMPALE;
        return (swimming && p.method_5715() ? 2 : 0) | LichCarrierChoice.flagBits(p);
    }

    /** The formula times the life stage: 0.6, 0.75, 0.9, 1.0 and 1.25 for stages 1 to 5. */
    public static float damageFor(int wins, int life) {
        double stage = switch (Math.max(1, Math.min(5, life))) {
            case 1 -> 0.60;
            case 2 -> 0.75;
            case 3 -> 0.90;
            case 4 -> 1.00;
            default -> 1.25;
        };
        // Wins clamp to 0..12 and life to 1..5: 0 wins at stage 1 = floor(14 x 0.6) = 8; 12 wins
        // at stage 5 = floor(50 x 1.25) = 62, times the default 1.6 = 99.2.
        return (float) Math.floor((BASE + PER_WIN * Math.max(0, Math.min(MAX_WINS, wins))) * stage);
    }

    /** Players, untamed hostiles and mobs targeting the caster, if
     *  CombatArts.eligibleVictim allows them; never the Lich's own tagged
     *  entities, owned pets or protected entities. */
    public static boolean enemy(class_3222 p, class_1309 t) {
        if (t == null || t == p || !CombatArts.eligibleVictim(p, t, false)) return false;
        Set<String> tags = t.method_5752();
        if (tags.contains("li.risen") || tags.contains("li.mount")
                || tags.contains("fr.pet") || tags.contains("vb.bound")
                || tags.contains("grimwake_protected"))
            return false;
        if (t instanceof class_1657) return true;
        // Checked before the monster test, so an owned tamed monster is never an enemy; players
        // pass even if tameable checks would apply.
        if (t instanceof class_6025 pet && pet.method_6139() != null) return false;
        if (t instanceof class_1569) return true;
        return t instanceof class_1308 mob && mob.method_5968() == p;
    }

    /** Inside the domain circle, Y ignored. */
    private static boolean inside(class_1309 t, double ax, double az, double range) {
        double dx = t.method_23317() - ax;
        double dz = t.method_23321() - az;
        // A target on the circle's edge counts as inside.
        return dx * dx + dz * dz <= range * range;
    }

    public static double bladeFor(double height) {
        return Math.max(MIN_BLADE, Math.min(MAX_BLADE, BLADE_RATIO * Math.max(0.0, height)));
    }

    /** Horizontal unit vector for a yaw angle in degrees (0 = south). */
    static class_243 dir(double yawDeg) {
        double r = Math.toRadians(yawDeg);
        return new class_243(-Math.sin(r), 0.0, Math.cos(r));
    }

    /** Free distance along back from five points around from (centre, both
     *  sides, above, below), by block raycasts; at most len. */
    static double clear(class_3218 world, class_1309 t, class_243 from, class_243 back,
                        double len, double half, double floorY) {
        class_243 side = new class_243(-back.field_1350, 0.0, back.field_1352); // horizontal, perpendicular to back
        double best = len;
        for (int k = 0; k < 5; k++) {
            class_243 off = k == 1 ? side.method_1021(half * SIDE_SHARE)
                    : k == 2 ? side.method_1021(-half * SIDE_SHARE)
                    : k == 3 ? new class_243(0.0, half, 0.0)
                    : k == 4 ? new class_243(0.0, -half, 0.0)
                    : class_243.field_1353;
            class_243 start = from.method_1019(off);
            // Rays starting below the feet plus ROOM are lifted, so the lower ray does not start
            // inside the floor.
            if (start.field_1351 < floorY + ROOM) start = new class_243(start.field_1352, floorY + ROOM, start.field_1350);
            class_3965 hit = world.method_17742(new class_3959(start,
                    start.method_1019(back.method_1021(len)), class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, t));
            if (hit.method_17783() != class_239.class_240.field_1333)
                best = Math.min(best, hit.method_17784().method_1022(start));
        }
        return best;
    }

    /** Whether the blade from tip back over reach would pass through the
     *  owner's hitbox, padded by the guard. */
    static boolean hitsOwner(class_1309 owner, class_243 tip, class_243 d, double reach, double guard) {
        if (owner == null) return false;
        // The owner's box grows by 90% of the guard, so a blade that only grazes the caster counts
        // too.
        class_238 b = owner.method_5829().method_1014(guard * 0.9);
        class_243 end = tip.method_1020(d.method_1021(reach));
        return b.method_1006(tip) || b.method_1006(end)
                || b.method_992(tip, end).isPresent();
    }

    /** Where to put the blade: every shrink step is tried with every side
     *  offset, then with the front offsets; the first try with room for the
     *  nominal or the tight depth wins. Otherwise the try with the most room is
     *  used, and as a last resort the smallest blade along the facing. */
    public static Stab plan(class_3218 world, class_1309 t, class_1309 owner) {
        class_238 box = t.method_5829();
        double h = Math.max(0.1, box.method_17940());
        double w = Math.max(0.1, Math.max(box.method_17939(), box.method_17941()));
        double half = w / 2.0;
        double blade = bladeFor(h);
        double s0 = blade / MODEL_BLADE;

        double cx = (box.field_1323 + box.field_1320) / 2.0;
        double cz = (box.field_1321 + box.field_1324) / 2.0;
        double facing = t.method_43078();
        Stab best = null;
        double bestRatio = -1;
        java.util.List<double[]> tries = new java.util.ArrayList<>();
        for (double shrink : SHRINKS)
            for (double off : SIDE_OFFSETS) tries.add(new double[]{shrink, off});
        for (double shrink : SHRINKS)
            for (double off : FRONT_OFFSETS) tries.add(new double[]{shrink, off});
        for (double[] tr : tries) {
            double shrink = tr[0];
            double off = tr[1];
            double s = s0 * shrink;
            double guard = MODEL_HALF * s;
            double travel = MODEL_TRAVEL * s;
            double length = (MODEL_LENGTH + MODEL_WIND) * s;
            // The blade line sits at 64% of body height but never so low that the guard touches
            // the ground: for h 1.8 and s 1.368 it is max(1.152, 0.641 + 0.05) = 1.152 above the
            // feet.
            double cy = Math.max(box.field_1322 + STAB_HEIGHT * h, box.field_1322 + guard + 0.05);
            class_243 centre = new class_243(cx, cy, cz);
            double yaw = facing + off;
            class_243 d = dir(yaw);
            class_243 back = d.method_22882();
            // Distance from the body centre to the body edge along d.
            double ext = half / Math.max(0.2, Math.max(Math.abs(d.field_1352), Math.abs(d.field_1350)));
            double pen = Math.max(0.05, Math.min(0.55 * w + 0.05, travel - GAP_MIN));
            double penTight = Math.max(pen, Math.min(travel - GAP_TIGHT, 2.0 * ext - 0.06));
            // Room needed behind the body for the whole blade.
            double needNom = ext + (travel - pen) + length + ROOM;
            double needTight = ext + (travel - penTight) + length + ROOM;
            double free = clear(world, t, centre, back, Math.max(needNom, needTight),
                    guard, box.field_1322);
            // A blade through the caster is never allowed.
            class_243 tipNom = centre.method_1019(d.method_1021(pen - ext));
            // Zero room sends this try to the no-room branch below.
            if (hitsOwner(owner, tipNom, d, travel + length, guard)) free = 0;
            double pen1;
            boolean tight;
            // A fit at the nominal depth wins at once; otherwise the tight depth; otherwise the
            // try is only remembered by its share of the tight need.
            if (free >= needNom) {
                pen1 = pen;
                tight = false;
            } else if (free >= needTight) {
                pen1 = penTight;
                tight = true;
            } else {
                // Share of the tight need that is free, 0 to 1; the highest share across all tries
                // is kept.
                double ratio = free / needTight;
                if (ratio > bestRatio) {
                    bestRatio = ratio;
                    best = build(t, cx, cz, cy, h, w, yaw, facing, off, s, penTight, ext,
                            4 | (shrink < 1 ? 2 : 0), shrink);
                }
                continue;
            }
            // Bit0 also marks any angled try, not only a tight one.
            int flags = (tight || off != 0 ? 1 : 0) | (shrink < 1 ? 2 : 0);
            return build(t, cx, cz, cy, h, w, yaw, facing, off, s, pen1, ext, flags, shrink);
        }
        if (best != null) return best;
        double lastShrink = SHRINKS[SHRINKS.length - 1];
        double sLast = s0 * lastShrink;
        return build(t, cx, cz, box.field_1322 + STAB_HEIGHT * h, h, w,
                facing, facing, 0.0, sLast, 0.1, half, 4, lastShrink);
    }

    /** Plans without an owner, so no owner collision check. */
    public static Stab plan(class_3218 world, class_1309 t) {
        return plan(world, t, null);
    }

    private static Stab build(class_1309 t, double cx, double cz, double cy,
                              double h, double w, double yaw, double facing,
                              double off, double s, double pen, double ext,
                              int flags, double shrink) {
        class_243 d = dir(yaw);
        // Tip position: pen deep past the body edge facing the blade.
        double tx = cx + d.field_1352 * (pen - ext);
        double tz = cz + d.field_1350 * (pen - ext);
        // drive = how much further the tip may travel through the body, in model units.
        double penPx = pen * 16.0 / s;
        // Room left inside the body beyond the tip, keeping 0.06 short of the far edge, converted
        // to model units (16 per block at scale 1).
        double room = Math.max(0.0, (2.0 * ext - pen - 0.06) * 16.0 / s);
        // Worked with the body above: penPx = 4.44, room = 1.87, so drive = min(7.4 - 4.44, 1.87)
        // = 1.87.
        double drive = Math.max(0.0, Math.min(7.4 - penPx, room));
        return new Stab(t.method_5628(), t.method_23317(), t.method_23318(), t.method_23321(),
                (float) h, (float) w, (float) yaw, (float) s,
                (float) (tx - t.method_23317()), (float) (cy - t.method_23318()), (float) (tz - t.method_23321()),
                (float) pen, (float) facing, (float) off, flags, (float) drive);
    }

    /** The caster's hunt item, or a netherite sword when there is none. */
    public static class_1799 formOf(class_3222 p) {
        class_1799 look = LichArts.huntItem(p);
        return look != null && !look.method_7960() ? look : new class_1799(class_1802.field_22022);
    }

    private static int cast(class_2168 src) {
        // Cooldown, origin, bound territory and a positive range are each required, and each
        // refusal is counted.
        if (!(src.method_9228() instanceof class_3222 p) || !p.method_5805()) return 0;
        p.method_5682();
        class_3218 world = p.method_51469();
        long now = world.method_8510();
        Long before = LAST.get(p.method_5667());
        if (before != null && now - before < GAP_TICKS) {
            refused++;
            return 0;
        }
        if (!Accessories.originMatches(p, "lich:lich")) {
            refused++;
            return 0;
        }
        class_269 board = p.method_7327();
        if (LichArts.score(board, p, "li.bound") != 1) {
            refused++;
            return 0;
        }
        double ax = LichArts.score(board, p, "li.ax");
        double az = LichArts.score(board, p, "li.az");
        double range = LichArts.score(board, p, "li.range");
        if (range <= 0) {
            refused++;
            return 0;
        }

        List<class_1309> found = new ArrayList<>();
        // At most 192 candidates are collected before sorting, so with more the nearest 48 come
        // only from those 192.
        world.method_47575(class_5575.method_31795(class_1309.class),
                new class_238(ax - range, world.method_31607(), az - range,
                        ax + range, world.method_31600(), az + range),
                e -> e.method_5805() && inside(e, ax, az, range) && enemy(p, e), found, 192);
        // Nearest first, then cap.
        found.sort(Comparator.comparingDouble(e -> e.method_5858(p)));
        if (found.size() > MAX_TARGETS) found = new ArrayList<>(found.subList(0, MAX_TARGETS));
        // The cooldown starts even when no enemy is found.
        LAST.put(p.method_5667(), now);
        casts++;
        lastFound = found.size();
        lastCastTick = now;
        if (found.isEmpty()) {
            last = "no enemies in the territory";
            lastSent = 0;
            lastPlans = List.of();
            return 0;
        }

        // The damage is fixed here; the impact deals it unchanged even if the scores change during
        // the delay.
        float damage = damageFor(LichArts.score(board, p, "li.wins"),
                LichArts.score(board, p, "li.life")) * StabConfig.damageMultiplier;
        lastDamage = damage;

        java.util.ArrayList<UUID> ids = new java.util.ArrayList<>(found.size());
        java.util.ArrayList<Stab> plans = new java.util.ArrayList<>(found.size());
        for (class_1309 t : found) {
            ids.add(t.method_5667());
            plans.add(plan(world, t, p));
        }
        lastPlans = plans;
        PENDING.add(new Pending(p.method_5667(), world.method_27983(), now + IMPACT_TICKS,
                damage, ids, ax, az, range));
        // One sword per cast, sent once for all blades.
        class_1799 form = formOf(p);
        int raw = class_7923.field_41178.method_10206(form.method_7909());
        int model = form.method_7985() ? form.method_7969().method_10550("CustomModelData") : 0;
        lastItemRaw = raw;
        lastItemModel = model;
        lastItemId = class_7923.field_41178.method_10221(form.method_7909()).toString();
        class_2540 buf = PacketByteBufs.create();

        buf.writeByte(1);
        buf.method_10804(p.method_5628());
        buf.writeLong(now);
        buf.writeByte(theme(p));
        buf.method_10804(raw);
        buf.writeInt(model);
        buf.method_10804(plans.size());
        // Write order must match the PACKET layout; facing and offset are kept in the Stab but
        // never sent.
        for (Stab st : plans) {
            buf.method_10804(st.id());
            buf.writeDouble(st.x());
            buf.writeDouble(st.y());
            buf.writeDouble(st.z());
            buf.writeFloat(st.height());
            buf.writeFloat(st.width());
            buf.writeFloat(st.yaw());
            buf.writeFloat(st.scale());
            buf.writeFloat(st.ax());
            buf.writeFloat(st.ay());
            buf.writeFloat(st.az());
            buf.writeFloat(st.pen());
            buf.writeFloat(st.drive());
            buf.writeByte(st.flags());
        }
        // Sent to players within 64 blocks of the caster or of any target.
        int sent = 0;
        try {
            for (class_3222 viewer : world.method_18456()) {
                // Players without this channel are skipped and not counted in sent.
                if (!ServerPlayNetworking.canSend(viewer, PACKET)) continue;
                // 4096 = 64 squared, so within 64 blocks of the caster or of any target.
                boolean near = viewer.method_5858(p) <= 4096.0;
                if (!near)
                    for (class_1309 t : found)
                        if (viewer.method_5858(t) <= 4096.0) {
                            near = true;
                            break;
                        }
                if (near) {
                    // Each viewer gets its own copy, so the shared buffer is released exactly once
                    // in the finally block, even if a send throws.
                    ServerPlayNetworking.send(viewer, PACKET,
                            PacketByteBufs.copy(buf));
                    sent++;
                }
            }
        } finally {
            buf.release();
        }
        lastSent = sent;
        last = "cast by " + p.method_5820() + ": " + found.size()
                + " enemies, " + damage + " damage, packet to " + sent
                + " players, hit on tick +" + IMPACT_TICKS;
        return found.size();
    }

    private static void tick(MinecraftServer server) {
        if (!HOLDS.isEmpty()) holds(server);
        if (PENDING.isEmpty()) return;
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending pending = it.next();
            class_3222 owner = server.method_3760().method_14602(pending.owner());
            if (owner == null || !owner.method_5805()
                    || owner.method_37908().method_27983() != pending.dim()) {
                it.remove(); // caster gone, dead or in another dimension -> no damage
                continue;
            }
            class_3218 world = owner.method_51469();
            if (world.method_8510() < pending.hitAt()) continue;
            // Removed before landing so the cast resolves exactly once, even if land throws.
            it.remove();
            land(owner, world, pending);
        }
    }

    private static void land(class_3222 owner, class_3218 world, Pending pending) {
        Optional<class_6880.class_6883<class_8110>> type = world.method_30349()
                .method_30530(class_7924.field_42534).method_40264(IMPALE_DAMAGE);
        // Falls back to a plain attack by the caster if the damage type is missing.
        class_1282 source = type.isPresent() ? new class_1282(type.get(), owner)
                : owner.method_48923().method_48802(owner);
        int landed = 0;
        int sounds = 0;
        float lo = Float.MAX_VALUE, hi = 0;
        java.util.ArrayList<UUID> loud = new java.util.ArrayList<>();
        java.util.ArrayList<UUID> pinned = new java.util.ArrayList<>();
        lastSounds = 0;
        for (UUID id : pending.targets()) {
            // Targets are checked again at impact, against the territory saved at the cast, not
            // the current one.
            if (!(world.method_14190(id) instanceof class_1309 t) || !t.method_5805()
                    || !inside(t, pending.ax(), pending.az(), pending.range())
                    || !enemy(owner, t))
                continue; // died, left the territory or no longer an enemy
            // Health plus absorption before the hit, so the dealt value below also counts damage
            // soaked by absorption.
            float hp = t.method_6032() + t.method_6067();
            // The flag is restored to its previous value, not to false, so a strike nested inside
            // another keeps the outer one's flag.
            boolean previous = LichArts.striking;
            LichArts.striking = true;
            boolean ok;
            try {
                ok = t.method_5643(source, pending.damage());
            } finally {
                LichArts.striking = previous;
            }
            if (ok) {
                landed++;
                hits++;
                HIT_COUNT.merge(id, 1, Integer::sum);
                // Real damage, not nominal.
                float dealt = Math.max(0f, hp - (t.method_6032() + t.method_6067()));
                lo = Math.min(lo, dealt);
                hi = Math.max(hi, dealt);
                // Only the first 6 hits that land get sounds, nearest first because targets were
                // sorted at the cast; each one adds 2 sounds.
                if (StabConfig.sounds && sounds++ < 6) {
                    world.method_43128(null, t.method_23317(), t.method_23318(), t.method_23321(),
                            class_3417.field_21076, class_3419.field_15248, 1f, 0.5f);
                    world.method_43128(null, t.method_23317(), t.method_23318(), t.method_23321(),
                            class_3417.field_15213, class_3419.field_15248,
                            1f, 0.6f);
                    loud.add(id);
                    lastSounds += 2;
                }
                if (StabConfig.pin && t.method_5805() && !isBoss(t) && pin(t))
                    pinned.add(id);
            }
        }
        // A hold is kept only when there is something to play or unpin.
        if (!loud.isEmpty() || !pinned.isEmpty())
            HOLDS.add(new Hold(world.method_27983(), world.method_8510(), loud, pinned, new int[]{0}));
        lastPinned = pinned.size();
        lastLanded = landed;
        lastHitTick = world.method_8510();
        // With no landed hit, min reports 0 instead of Float.MAX_VALUE.
        lastDealtMin = landed > 0 ? lo : 0f;
        lastDealtMax = hi;
        last = "landed on " + landed + " of " + pending.targets().size() + " on tick "
                + lastHitTick;
    }

    // Withers, Ender Dragons, anything with 500+ max health, and whatever
    // CthAim.boss reports (looked up by reflection, it may be absent).
    static boolean isBoss(class_1309 t) {
        // Max health of 500 or more.
        if (t instanceof class_1528
                || t instanceof class_1510
                || t.method_6063() >= 500)
            return true;
        // Looked up on every call; any failure counts as not a boss.
        try {
            return Boolean.TRUE.equals(Class.forName("dev.prince.grimwake.cthulhu.abilities.CthAim")
                    .getMethod("boss", class_1309.class).invoke(null, t));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /** Applies the hold's Slowness and jump block unless the target already
     *  has at least as strong an effect; true if anything was applied. */
    static boolean pin(class_1309 t) {
        // The pin lasts 25 - 11 + 3 = 17 ticks, 3 past the hold's end 14 ticks after the impact,
        // so it cannot lapse early and still has about 3 ticks left when unpin looks at it.
        int dur = HOLD_END - IMPACT_TICKS + 3;
        boolean any = false;
        class_1293 slow = t.method_6112(class_1294.field_5909);
        // Only the amplifier is compared, so a weaker Slowness with a long duration is replaced.
        if (slow == null || slow.method_5578() < StabConfig.pinSlowness) {
            t.method_6092(new class_1293(class_1294.field_5909,
                    dur, StabConfig.pinSlowness, false, false, false));
            any = true;
        }
        class_1293 jump = t.method_6112(class_1294.field_5913);
        // An existing jump effect of amplifier 128 or more blocks this one.
        if (jump == null || jump.method_5578() < 128) {
            t.method_6092(new class_1293(class_1294.field_5913,
                    dur, 128, false, false, false));
            any = true;
        }
        return any;
    }

    /** Removes only effects that still look like the pin's own (same
     *  amplifier, about to run out). */
    private static void unpin(class_1309 t) {
        class_1293 slow = t.method_6112(class_1294.field_5909);
        // A Slowness with the same amplifier but more than 6 ticks left came from somewhere else,
        // so it is left alone; the pin's own has about 3 left when the hold ends.
        if (slow != null && slow.method_5578() == StabConfig.pinSlowness
                && slow.method_5584() <= 6) t.method_6016(class_1294.field_5909);
        class_1293 jump = t.method_6112(class_1294.field_5913);
        if (jump != null && jump.method_5578() == 128
                && jump.method_5584() <= 6)
            t.method_6016(class_1294.field_5913);
    }

    private static void holds(MinecraftServer server) {
        Iterator<Hold> it = HOLDS.iterator();
        while (it.hasNext()) {
            Hold h = it.next();
            class_3218 world = server.method_3847(h.dim());
            // With its dimension gone, the hold is dropped without unpinning; the effects simply
            // run out.
            if (world == null) {
                it.remove();
                continue;
            }
            long age = world.method_8510() - h.impactAt();
            if (StabConfig.sounds) {
                // Catches up on every step whose tick has passed, so a skipped tick plays its
                // grind late instead of losing it; done is bumped first so each step plays once.
                for (int k = h.done()[0]; k < GRIND_AT.length && age >= GRIND_AT[k]; k++) {
                    h.done()[0] = k + 1;
                    for (UUID id : h.loud()) {
                        if (!(world.method_14190(id) instanceof class_1309 t)
                                || !t.method_5805())
                            continue;
                        // Quieter than the impact.
                        world.method_43128(null, t.method_23317(), t.method_23318(), t.method_23321(),
                                class_3417.field_16865, class_3419.field_15248,
                                0.5f, 0.7f);
                        lastSounds++;
                    }
                }
            }
            // 25 - 11 = 14 ticks after the impact, after the last grind at 12.
            if (age >= HOLD_END - IMPACT_TICKS) {
                if (StabConfig.sounds) {
                    for (UUID id : h.loud()) {
                        // No alive check here, unlike the grind, so the dissolve also plays at a
                        // dead target's last position.
                        if (!(world.method_14190(id) instanceof class_1309 t))
                            continue;
                        world.method_43128(null, t.method_23317(), t.method_23318(), t.method_23321(),
                                class_3417.field_15236, class_3419.field_15248,
                                0.4f, 0.6f);
                        lastSounds++;
                    }
                }
                for (UUID id : h.pinned()) {
                    if (world.method_14190(id) instanceof class_1309 t)
                        unpin(t);
                }
                it.remove();
            }
        }
    }


    public static long castsForTests() {
        return casts;
    }

    public static long hitsForTests() {
        return hits;
    }

    public static long refusedForTests() {
        return refused;
    }

    public static int lastFoundForTests() {
        return lastFound;
    }

    public static int lastSentForTests() {
        return lastSent;
    }

    public static int lastLandedForTests() {
        return lastLanded;
    }

    public static float lastDamageForTests() {
        return lastDamage;
    }

    public static int pendingForTests() {
        return PENDING.size();
    }

    public static String lastForTests() {
        return last;
    }

    public static long lastCastTickForTests() {
        return lastCastTick;
    }

    public static long lastHitTickForTests() {
        return lastHitTick;
    }

    public static float lastDealtMinForTests() {
        return lastDealtMin;
    }

    public static float lastDealtMaxForTests() {
        return lastDealtMax;
    }

    public static int hitCountForTests(UUID id) {
        return HIT_COUNT.getOrDefault(id, 0);
    }

    public static String lastItemIdForTests() {
        return lastItemId;
    }

    public static int lastItemRawForTests() {
        return lastItemRaw;
    }

    public static int lastItemModelForTests() {
        return lastItemModel;
    }

    public static int lastSoundsForTests() {
        return lastSounds;
    }

    public static int lastPinnedForTests() {
        return lastPinned;
    }

    public static int holdsForTests() {
        return HOLDS.size();
    }

    public static float damageMultiplierForTests() {
        return StabConfig.damageMultiplier;
    }

    public static void soundsForTests(boolean on) {
        StabConfig.sounds = on;
    }

    /** The plans of the last cast, one row per blade: id, x, y, z, height,
     *  width, yaw, scale, ax, ay, az, pen, facing, offset, flags, bladeLength, drive */
    public static double[][] plansForTests() {
        double[][] out = new double[lastPlans.size()][];
        int i = 0;
        for (Stab s : lastPlans)
            out[i++] = new double[]{s.id(), s.x(), s.y(), s.z(), s.height(), s.width(),
                    s.yaw(), s.scale(), s.ax(), s.ay(), s.az(), s.pen(), s.facing(),
                    s.offset(), s.flags(), s.bladeLength(), s.drive()};
        return out;
    }

    /** id, x, y, z, height, width, yaw, scale, ax, ay, az, pen, facing, offset, flags, bladeLength, drive */
    public static double[] planForTests(class_1309 t) {
        // The cast fails with ClassCastException for an entity in a client world.
        Stab s = plan((class_3218) t.method_37908(), t);
        return new double[]{s.id(), s.x(), s.y(), s.z(), s.height(), s.width(),
                s.yaw(), s.scale(), s.ax(), s.ay(), s.az(), s.pen(), s.facing(),
                s.offset(), s.flags(), s.bladeLength(), s.drive()};
    }
}
