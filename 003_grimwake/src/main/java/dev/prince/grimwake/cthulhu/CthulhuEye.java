package dev.prince.grimwake.cthulhu;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1280;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1702;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2709;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4050;
import net.minecraft.class_4081;
import net.minecraft.class_4140;
import net.minecraft.class_5134;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Eye of Cthulhu.
 * Server-tick driven wander with smoothed flight, the scare-jump, the channelled gaze
 * and the Imperfect Mercy. Rest/in-flight state, smoothed position and timings live on the
 * {@link CthulhuDomain}; abyss cost, cooldown and charm rolls go through
 * {@link CthulhuOrigin}/{@link CthulhuCharm}.
 */
public final class CthulhuEye {
    private CthulhuEye() {}

    private static final Random R = new Random();

    public static final int LAND = 6;        // the Eye counts as lit within this distance of its hover point
    public static final int REST = 50;

    // ---- test hooks ---------------------------------------------------------------
    public static long scaresForTests;       // total scare-jumps performed server-wide
    public static volatile boolean freeze;   // tests pin the Eye (no auto-roaming) while true

    // ---- wander + effect tick -------------------------------------------------------

    static void tick(CthulhuDomain d) {
        class_3222 p = d.player;
        if (p == null) return;

        // A pending scare outranks the Mercy and the gaze. While it waits out scareAt, nothing is
        // streamed and the Eye stays where jump put it.
        if (d.scareTarget != null) {          // landing window: paused, tips at the mob
            if (d.age < d.scareAt) return;
            class_1308 m = d.mob(d.scareTarget);
            d.scareTarget = null;
            d.restUntil = d.age + REST;
            // A mob already held in spirits is not rolled again. The landing still sets the REST
            // pause whether or not the roll happens.
            if (m != null && m.method_5805() && !d.spirits.containsKey(m.method_5667())
                    && CthulhuAllies.eligible(p, m)) {
                int lvl = CthulhuStore.get(p.method_5682()).p(p).level(0, 3);
                double growth = CthulhuScale.growth(lvl);
                boolean ok = CthulhuCharm.roll(p, m, "gaze", growth);
                CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, p), CthulhuNet.EVENT,
                        CthulhuNet.write(new CthulhuNet.Event(2, d.owner,
                                m.method_5628(), m.method_23317(), m.method_23323(0.7), m.method_23321())));
                if (ok) d.stats += 1;     // one charm per landing
            }
            return;
        }
        if (d.mercyUntil > 0) { mercyTick(d, p); return; }   // the Mercy holds the owner
        if (d.gazeTarget != null) { gazeTick(d); return; }

        if (!freeze && d.age >= d.restUntil) {
            double maxR = d.radius * 0.6;
            double dist = dist(d.ex, d.ey, d.ez, d.wx, d.wy, d.wz);
            // wspeed 0 is the re-pick signal, set by the leash, jump, endGaze and endMercy. A
            // target closer than 1.2 counts as reached.
            if (d.wspeed == 0 || d.age >= d.wanderUntil || dist < 1.2) pick(d, maxR);

            double gx = d.wx - d.ex, gy = d.wy - d.ey, gz = d.wz - d.ez;
            double gl = Math.sqrt(gx * gx + gy * gy + gz * gz);
            double wantX = 0, wantY = 0, wantZ = 0;
            if (gl > 1.0E-6) {
                double s = d.wspeed / gl;
                wantX = gx * s; wantY = gy * s; wantZ = gz * s;
            }
            // Exponential smoothing: velocity closes 4% of the gap to the wanted velocity each
            // tick. After 25 ticks about 64% of a change has taken effect (1 − 0.96²⁵).
            d.evx += (wantX - d.evx) * 0.04;
            d.evy += (wantY - d.evy) * 0.04;
            d.evz += (wantZ - d.evz) * 0.04;
            d.ex += d.evx; d.ey += d.evy; d.ez += d.evz;

            // Leash: never escape the ward — clamp toward its centre, above ground.
            double cx = d.center.field_1352, cy = d.center.field_1351, cz2 = d.center.field_1350;
            double ox = d.ex - cx, oy = d.ey - cy, oz = d.ez - cz2;
            double o = Math.sqrt(ox * ox + oy * oy + oz * oz);
            // Clamping onto the 0.6 × radius sphere zeroes wspeed. The next tick then picks a
            // fresh target instead of pressing against the leash.
            if (o > maxR && o > 1.0E-6) {
                double k = maxR / o;
                d.ex = cx + ox * k; d.ey = cy + oy * k; d.ez = cz2 + oz * k;
                d.wspeed = 0; // re-roll a target inside the leash
            }
            // Only velocity pointing into the ground or ceiling is zeroed, so smoothing doesn't
            // keep pushing into the clamp. The vertical band here matches the one pick accepts.
            if (d.ey < d.groundY + 1.5) { d.ey = d.groundY + 1.5; if (d.evy < 0) d.evy = 0; }
            double top = cy + d.radius * 0.4;
            if (d.ey > top) { d.ey = top; if (d.evy > 0) d.evy = 0; }

            send(d, 0);
        } else {
            // Resting (post-scare/post-gaze): the position is still streamed.
            send(d, 0);
        }
    }

    private static double dist(double ax, double ay, double az, double bx, double by, double bz) {
        double x = ax - bx, y = ay - by, z = az - bz;
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static void pick(CthulhuDomain d, double maxR) {
        // Rejection sampling of a cube point inside the maxR ball and the vertical band. If all 12
        // tries fail, the previous target is kept, but speed and timer are still re-rolled.
        for (int t = 0; t < 12; t++) {
            double x = (R.nextDouble() * 2 - 1) * maxR;
            double y = (R.nextDouble() * 2 - 1) * maxR;
            double z = (R.nextDouble() * 2 - 1) * maxR;
            if (x * x + y * y + z * z <= maxR * maxR) {
                double tyy = d.center.field_1351 + y;
                if (tyy >= d.groundY + 1.5 && tyy <= d.center.field_1351 + d.radius * 0.4) {
                    d.wx = d.center.field_1352 + x; d.wy = tyy; d.wz = d.center.field_1350 + z; break;
                }
            }
        }
        // 0.3–0.6 blocks per second, as 0.015–0.03 per tick. wanderUntil then re-picks after
        // 100–199 ticks even if the target was never reached.
        d.wspeed = (0.3 + R.nextDouble() * 0.3) / 20.0;
        d.wanderUntil = d.age + 100 + R.nextInt(100);
    }

    /** Scare-jump: dive onto the mob (damps smoothed movement) when the Eye is free and rested. */
    public static boolean scare(CthulhuDomain d, class_1308 m) {
        if (freeze || d.gazeTarget != null || d.scareTarget != null || d.age < d.nextScare)
            return false;
        if (d.age < d.restUntil || m == null || !m.method_5805()) return false;
        return jump(d, m);
    }

    /** Low-level dive: moves the Eye onto the mob, zeroes smoothed velocity, sends the event.
     *  In-range targets only (fails when the landing point would leave the ward). */
    public static boolean jump(CthulhuDomain d, class_1308 m) { return jump(d, m, true); }

    static boolean jump(CthulhuDomain d, class_1308 m, boolean scare) {
        double ty = m.method_23318() + m.method_17682() + 3.0 + R.nextDouble();   // tips high above the head
        class_243 to = new class_243(m.method_23317(), ty, m.method_23321());
        double dc = dist(to.field_1352, to.field_1351, to.field_1350,
                d.center.field_1352, d.center.field_1351, d.center.field_1350);
        // Dives landing past 0.96 × radius are refused. The Eye is left untouched, and no scare
        // counters or cooldowns change.
        if (dc > d.radius * 0.96) return false;
        d.ex = to.field_1352; d.ey = to.field_1351; d.ez = to.field_1350;
        d.evx = 0; d.evy = 0; d.evz = 0;
        d.wspeed = 0;
        if (scare) {
            d.scareTarget = m.method_5667();
            d.scareAt = d.age + 6;
            // The next scare is allowed 160–299 ticks later. Gaze dives (scare false) touch
            // neither scareTarget nor nextScare.
            d.nextScare = d.age + 160 + R.nextInt(140);
        }
        d.scares++;
        scaresForTests++;
        CthulhuKit.scare(d);   // jump-scare sting for the owner (scare AND gaze dive)
        send(d, 1, m.method_5628());
        return true;
    }

    // ---- the gaze -------------------------------------------------------------------

    /** Cast the gaze at the strongest valid ally in the domain. Returns "" on success, or a
     *  denial line. Flies the Eye over the target, then runs {@link #gazeTick}. */
    public static String cast(class_3222 p) {
        CthulhuDomain d = CthulhuDomains.of(p);
        if (d == null) return "THE MOON MUST BE UP TO GAZE";
        if (d.gazeTarget != null) return "THE EYE IS ALREADY GAZING";
        MinecraftServer srv = p.method_5682();
        CthulhuStore store = CthulhuStore.get(srv);
        CthulhuStore.P rec = store.p(p);
        long now = srv.method_30002().method_8510();
        // (left + 19) / 20 rounds up to whole seconds: 1 tick left shows 1 s, 21 ticks show 2 s.
        if (rec.gazeReady > now)
            return "GAZE RECOVERING · " + ((rec.gazeReady - now + 19L) / 20L) + "s";
        if (rec.abyss < CthulhuConfig.gazeCost)
            return "NEEDS " + CthulhuConfig.gazeCost + " ABYSS · ABYSS "
                    + rec.abyss + "/800";
        class_1308 best = highest(d, p);
        if (best == null) return "NOTHING TO GAZE AT";
        // Abyss is spent only after a target is found, so "nothing to gaze at" costs nothing. The
        // earlier abyss check only chooses the message.
        if (!CthulhuOrigin.spend(p, CthulhuConfig.gazeCost))
            return "NEEDS " + CthulhuConfig.gazeCost + " ABYSS";
        d.gazeTarget = best.method_5667();
        d.gazeUntil = d.age + CthulhuConfig.gazeSeconds * 20;
        d.litTicks = 0; d.meter = 0; d.gazeRolls = 0;
        d.scareTarget = null;
        // The return value is ignored. If the dive is refused, gazeTick's chase still flies the
        // Eye to the hover point.
        jump(d, best, false);     // the Eye flies to over the target — no scare roll on a gaze
        return "";
    }

    /** The valid ally with the highest max health inside the ward (ties → first found), or null. */
    public static class_1308 highest(CthulhuDomain d, class_3222 p) {
        class_1308 best = null;
        for (class_1309 e : d.members) {
            if (!(e instanceof class_1308 m)) continue;
            // The comparison is strict, so on equal max health the first member found wins.
            if (m.method_5805() && !d.spirits.containsKey(m.method_5667()) && !CthulhuSpirits.isSpirit(m)
                    && CthulhuAllies.eligible(p, m)
                    && (best == null || m.method_6063() > best.method_6063())) best = m;
        }
        return best;
    }

    /** The hover point: gazeHeight up, or lower (down to 4) when the cap would breach the ward. */
    public static class_243 hover(CthulhuDomain d, class_1297 t) {
        double cx = t.method_23317(), cy = t.method_23323(0.5), cz = t.method_23321();
        double lim = d.radius * 0.92;
        // Lowers the hover height in 0.5 steps until it is within 0.92 × radius. If even height 4
        // is outside, the fallback scales that point back onto the limit sphere toward the centre.
        for (double h = CthulhuConfig.gazeHeight; h >= 4.0; h -= 0.5) {
            double dx = cx - d.center.field_1352, dy = cy + h - d.center.field_1351, dz = cz - d.center.field_1350;
            if (dx * dx + dy * dy + dz * dz <= lim * lim)
                return new class_243(cx, cy + h, cz);
        }
        double dx = cx - d.center.field_1352, dy = cy + 4.0 - d.center.field_1351, dz = cz - d.center.field_1350;
        double o = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (o > lim) {
            double k = lim / o;
            return new class_243(d.center.field_1352 + dx * k, d.center.field_1351 + dy * k,
                    d.center.field_1350 + dz * k);
        }
        return new class_243(cx, cy + 4.0, cz);
    }

    /** Smooth follow to a goal; returns the remaining distance. Shared by the gaze hover and
     *  the Mercy hover, deterministic per tick. */
    static double chase(CthulhuDomain d, class_243 goal) {
        double gx = goal.field_1352 - d.ex, gy = goal.field_1351 - d.ey, gz = goal.field_1350 - d.ez;
        double gl = Math.sqrt(gx * gx + gy * gy + gz * gz);
        // Examples: a goal 10 away gives a step of 2.5, capped to 0.7. A goal 1 away gives 0.25. A
        // goal 0.03 away snaps exactly onto it. Velocity is set, not smoothed. The distance
        // returned is measured before the step.
        double step = Math.min(gl, Math.max(0.05, gl * 0.25));     // ease onto the hover point
        step = Math.min(step, 0.7);
        if (gl > 1.0E-6) {
            d.evx = gx / gl * step; d.evy = gy / gl * step; d.evz = gz / gl * step;
            d.ex += d.evx; d.ey += d.evy; d.ez += d.evz;
        }
        return gl;
    }

    /** Fill time: 3 seconds at full charm chance up to 9 seconds at none. */
    static double fillSeconds(double chance) {
        // Chance is clamped to 0..1. For example, 0.5 gives 6 s.
        double c = Math.max(0.0, Math.min(1.0, chance));
        return 3.0 + 6.0 * (1.0 - c);
    }

    /** The lit-streak multiplier. */
    public static double multiplier(int lit) {
        // Thresholds in lit ticks: 60 (3 s) gives ×1.5, 120 gives ×2, 200 gives ×3.
        return lit >= 200 ? 3.0 : lit >= 120 ? 2.0 : lit >= 60 ? 1.5 : 1.0;
    }

    private static void gazeTick(CthulhuDomain d) {
        class_3222 p = d.player;
        class_1308 m = d.mob(d.gazeTarget);
        if (m == null || !m.method_5805()) { endGaze(d, "it died"); return; }
        if (d.spirits.containsKey(m.method_5667()) || CthulhuSpirits.isSpirit(m)) {
            endGaze(d, "charmed"); return;
        }
        if (!d.contains(m) || !CthulhuAllies.eligible(p, m)) { endGaze(d, "it left"); return; }
        if (d.age >= d.gazeUntil) { endGaze(d, "timed out"); return; }

        double len = chase(d, hover(d, m));
        // Lit is judged on the pre-step distance. An unlit tick costs two lit ticks, so brief
        // misses shrink the streak faster than it grows.
        boolean lit = len < LAND;
        d.litTicks = lit ? d.litTicks + 1 : Math.max(0, d.litTicks - 2);

        int lvl = CthulhuStore.get(p.method_5682()).p(p).level(0, 3);
        double chm = CthulhuScale.chm(CthulhuScale.v(p)) * CthulhuScale.growth(lvl);
        double chance = CthulhuCharm.chance(m, chm);
        if (lit) {
            // Each lit tick adds multiplier / (20 × fillSeconds). At chance 0.5 (6 s) with no
            // streak, 1/120 per tick fills in 120 ticks. At the ×3 streak it fills in 40 ticks.
            d.meter += multiplier(d.litTicks) / (20.0 * fillSeconds(chance));
        } else {
            d.meter = Math.max(0, d.meter - 0.025);     // ≈ 2 s to empty when losing the beam
        }

        // One roll per full meter. A failed roll resets the meter, and the gaze goes on until
        // gazeUntil.
        if (d.meter >= 1.0) {
            d.meter = 0; d.gazeRolls++;
            boolean ok = CthulhuCharm.roll(p, m, "beam", CthulhuScale.growth(lvl));
            CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, p), CthulhuNet.EVENT,
                    CthulhuNet.write(new CthulhuNet.Event(2, d.owner,
                            m.method_5628(), m.method_23317(), m.method_23323(0.7), m.method_23321())));
            if (ok) { d.stats++; endGaze(d, "charmed"); return; }
        }
        if (d.age % 5 == 0)
            CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, p), CthulhuNet.EYE,
                    CthulhuNet.write(new CthulhuNet.Eye(d.owner, 2, d.ex, d.ey, d.ez,
                            (float) d.evx, (float) d.evy, (float) d.evz, m.method_5628(),
                            (int) Math.max(0, Math.min(100, Math.round(d.meter * 100))))));
    }

    static void endGaze(CthulhuDomain d, String why) {
        // Only a running gaze is ended, so calling this twice is harmless. The cooldown is stamped
        // only when the owner and server are present.
        if (d.gazeTarget == null) return;
        d.gazeTarget = null;
        d.restUntil = d.age + 30;       // brief pause after a gaze
        d.evx = d.evy = d.evz = 0; d.wspeed = 0;
        d.litTicks = 0; d.meter = 0;
        class_3222 p = d.player;
        if (p != null && p.method_5682() != null) {
            MinecraftServer srv = p.method_5682();
            CthulhuStore st = CthulhuStore.get(srv);
            st.p(p).gazeReady = srv.method_30002().method_8510()
                    + CthulhuConfig.gazeCooldown * 20L;
            st.method_80();
            lastEnd = why;
            CthulhuOrigin.sendState(p);     // pushes the new cooldown to the owner
            send(d, 0, -1);
        }
    }

    /** The owner's gaze-cooldown line; shows the cost when ready. */
    public static String cooldownLine(class_3222 p) {
        MinecraftServer srv = p.method_5682();
        long left = CthulhuStore.get(srv).p(p).gazeReady - srv.method_30002().method_8510();
        return left > 0 ? "GAZE RECOVERING " + ((left + 19L) / 20L) + "s"
                : "GAZE READY · " + CthulhuConfig.gazeCost + " ABYSS";
    }

    /** Why the last gaze ended (diagnostics / tests). */
    public static volatile String lastEnd = "";

    /** A tracked mob was eaten: a charmed eat cuts the pending gaze cooldown; any eat cuts
     *  the pending Mercy cooldown. */
    static void devoured(CthulhuDomain d, boolean charmed) {
        class_3222 p = d.player;
        if (p == null || p.method_5682() == null) return;
        MinecraftServer srv = p.method_5682();
        CthulhuStore st = CthulhuStore.get(srv);
        CthulhuStore.P rec = st.p(p);
        long now = srv.method_30002().method_8510();
        boolean changed = false;
        if (charmed && CthulhuConfig.gazeDevour > 0 && rec.gazeReady > now) {
            // The cut never puts the ready time before now. The store is saved only when a
            // cooldown actually changed.
            rec.gazeReady = Math.max(now, rec.gazeReady - CthulhuConfig.gazeDevour * 20L);
            changed = true;
        }
        if (CthulhuConfig.mercyEatReduction > 0 && rec.mercyReady > now) {
            rec.mercyReady = Math.max(now, rec.mercyReady - CthulhuConfig.mercyEatReduction * 20L);
            changed = true;
        }
        if (changed) {
            st.method_80();
            CthulhuOrigin.sendState(p);
        }
    }

    // ---- The Imperfect Mercy: near-death hold ---------------------------------------

    /** Registers the Mercy death/damage hooks and blocks all interaction while the owner is mended. */
    public static void init() {
        // A lethal hit on an eligible owner becomes the Mercy instead of a death.
        ServerLivingEntityEvents.ALLOW_DEATH.register((e, src, amount) ->
                !(e instanceof class_3222 p && mercyTry(p)));
        // This pre-empts a lethal hit before it lands. The ALLOW_DEATH hook above is the fallback
        // when a death arrives without a lethal-looking hit. mercyApplies is checked first, so the
        // mercyAsked counter only rises here for eligible lethal hits.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amount) -> EldritchGuard.guardBool("eye-damage",
                true, () -> {
            if (e instanceof class_3222 p) {
                // A held owner takes no damage at all, even non-lethal hits. A second Mercy cannot
                // start anyway, because mercyApplies rejects any domain with mercyUntil > 0.
                if (mending(p.method_5667())) return false;   // no damage while held
                if (amount > 0.0f && mercyApplies(p) && lethal(p, src, amount) && mercyTry(p)) return false;
                return true;
            }
            return true;
        }));
        UseItemCallback.EVENT.register((pl, w, h) -> mending(pl.method_5667())
                ? class_1271.method_22431(pl.method_5998(h)) : class_1271.method_22430(pl.method_5998(h)));
        UseBlockCallback.EVENT.register((pl, w, h, hit) -> mending(pl.method_5667())
                ? class_1269.field_5814 : class_1269.field_5811);
        UseEntityCallback.EVENT.register((pl, w, h, en, hit) -> mending(pl.method_5667())
                ? class_1269.field_5814 : class_1269.field_5811);
        AttackBlockCallback.EVENT.register((pl, w, h, pos, dir) -> mending(pl.method_5667())
                ? class_1269.field_5814 : class_1269.field_5811);
        AttackEntityCallback.EVENT.register((pl, w, h, en, hit) -> mending(pl.method_5667())
                ? class_1269.field_5814 : class_1269.field_5811);
        // The set is static, so it is cleared when the server stops. It is also cleared per player
        // on join and disconnect, so a stale hold never freezes input in a new session.
        ServerLifecycleEvents.SERVER_STOPPED.register(sv -> MENDING.clear());
        ServerPlayConnectionEvents.DISCONNECT.register((h, sv) -> MENDING.remove(h.field_14140.method_5667()));
        ServerPlayConnectionEvents.JOIN.register((h, sender, sv) -> MENDING.remove(h.field_14140.method_5667()));
    }

    /** Owners currently held by the Mercy. */
    private static final Set<UUID> MENDING = ConcurrentHashMap.newKeySet();
    public static volatile int mercyAsked;
    public static volatile int mercyDone;

    /** Is this player held by a live Mercy window? Stale entries are dropped. */
    public static boolean mending(UUID id) {
        // The isEmpty check is a fast path for the common case. Entries whose domain is gone or
        // whose window has closed are pruned here lazily.
        if (!MENDING.isEmpty() && MENDING.contains(id)) {
            CthulhuDomain d = CthulhuDomains.of(id);
            if (d != null && d.mercyUntil > 0) return true;
            MENDING.remove(id);
            return false;
        }
        return false;
    }

    /** Releases owners whose Mercy window is gone, restoring gravity and pose. */
    public static void sweepMending(MinecraftServer server) {
        if (MENDING.isEmpty()) return;
        // Iterates over a copy because entries are removed during the loop.
        for (UUID id : new ArrayList<>(MENDING)) {
            class_3222 p = server.method_3760().method_14602(id);
            CthulhuDomain d = CthulhuDomains.of(id);
            // An entry is only kept while the player is online and the domain's window is open.
            // Otherwise gravity and pose are restored here, since endMercy may never have run.
            if (p != null && d != null && d.mercyUntil > 0) continue;
            MENDING.remove(id);
            if (p != null) {
                p.method_5875(false);
                if (p.method_18376() == class_4050.field_18078) p.method_18380(class_4050.field_18076);
            }
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger("Grimwake/Cthulhu");
    static final double MERCY_LIFT = 1.8;

    /** Eldritch-Guard site: any fault in engaging the Mercy is reported and the hit lands.
     *  Returns true iff the Mercy engaged (the caller cancels the death). */
    public static boolean mercyTry(class_3222 p) {
        mercyAsked++;
        if (!mercyApplies(p)) return false;
        try {
            return mercyStart(p);
        } catch (Throwable e) {
            // Any Throwable, including errors, is contained. The hit then lands as normal, and the
            // player is not left half-held.
            EldritchGuard.fail("mercy", e, 100000);
            return false;
        }
    }

    /** Would this hit kill the player after armor? */
    static boolean lethal(class_3222 p, class_1282 src, float amount) {
        float left = src.method_48789(class_8103.field_42241) ? amount
                : class_1280.method_5496(amount, p.method_6096(),
                        (float) p.method_26825(class_5134.field_23725));
        // Uses >=, so a hit that leaves exactly zero counts as lethal. Damage carrying the tag
        // checked at 440 is compared unreduced.
        return left >= p.method_6032() + p.method_6067();
    }

    /** Full gate (flag + owner + domain + no window running + cooldown). */
    public static boolean mercyApplies(class_3222 p) {
        if (p == null || p.method_5682() == null || !CthulhuConfig.enabled || !CthulhuOrigin.active(p)) return false;
        CthulhuDomain d = CthulhuDomains.of(p);
        if (d == null || d.mercyUntil > 0 || !d.contains(p)) return false;
        MinecraftServer srv = p.method_5682();
        return CthulhuStore.get(srv).p(p).mercyReady <= srv.method_30002().method_8510();
    }

    /** Engage the Imperfect Mercy: the owner is set to 1 health, stripped of harmful effects,
     *  held in place and lifted, while the Eye hovers over them for the window.
     *  Throws are contained by {@link #mercyTry}. */
    private static boolean mercyStart(class_3222 p) {
        CthulhuDomain d = CthulhuDomains.of(p);
        // A running gaze is ended first so its cooldown is stamped. This also keeps gazeTick from
        // running once mercyUntil takes priority in tick.
        if (d.gazeTarget != null) endGaze(d, "mercy");
        d.scareTarget = null;
        p.method_6033(1.0f);
        p.method_5646();
        for (class_1293 inst : new ArrayList<>(p.method_6026()))
            if (inst.method_5579().method_18792() == class_4081.field_18272)
                p.method_6016(inst.method_5579());      // strip every harmful effect
        p.method_6092(new class_1293(class_1294.field_5907, 60, 4, true, false, false));
        p.field_6008 = Math.max(p.field_6008, 40);
        // The window is mercySeconds × 20 ticks of refill plus 60 ticks of slack. A full refill
        // normally ends it sooner, because 542 cuts mercyUntil to 25 ticks from that point. With
        // mercySeconds 10 the window is 260 ticks.
        d.mercyUntil = d.age + CthulhuConfig.mercySeconds * 20 + 60;
        d.mercyLower = false;
        d.mercyStart = d.age;
        d.mercyX = p.method_23317(); d.mercyY = p.method_23318(); d.mercyZ = p.method_23321();   // freeze point
        // The id is added before the pose and position changes. This way the input callbacks in
        // init refuse use and attack from this tick on.
        MENDING.add(p.method_5667());
        p.method_5875(true);
        p.method_18800(0, 0, 0);
        p.method_18380(class_4050.field_18078);
        // The Eye jumps to hover over the owner for the whole window.
        class_243 to = hover(d, p);
        d.ex = to.field_1352; d.ey = to.field_1351; d.ez = to.field_1350;
        d.evx = d.evy = d.evz = 0; d.wspeed = 0;
        d.scares++; scaresForTests++;
        CthulhuKit.scare(d);
        send(d, 1, p.method_5628());
        p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                class_3417.field_14703, class_3419.field_15248, 0.7f, 1.4f);
        CthulhuOrigin.sendState(p);
        mercyDone++;
        return true;
    }

    /** Vertical teleport of the held owner to {@code y}. Skips non-finite or tiny moves, and
     *  upward moves into blocked space. */
    static void mercyPlace(class_3222 p, double y) {
        // Moves under 0.002 are skipped, so a body already in place is not teleported every tick.
        if (!Double.isFinite(y) || Math.abs(y - p.method_23318()) < 0.002) return;
        // Upward moves probe a 0.3 × 0.3 × 0.3 box at the new height. Downward moves are never
        // blocked here.
        if (y > p.method_23318() && !p.method_37908().method_8587(p, new class_238(
                p.method_23317() - 0.15, y, p.method_23321() - 0.15,
                p.method_23317() + 0.15, y + 0.3, p.method_23321() + 0.15)))
            return;   // never lift the body into a ceiling
        p.field_13987.method_14360(p.method_23317(), y, p.method_23321(), 0f, 0f,
                EnumSet.of(class_2709.field_12397, class_2709.field_12401));
        p.method_18800(0, 0, 0);
    }

    private static void mercyTick(CthulhuDomain d, class_3222 p) {
        if (!p.method_5805() || !d.contains(p) || d.age >= d.mercyUntil) { endMercy(d, p); return; }
        // The Eye hovers over the held body.
        class_243 goal = hover(d, p);
        chase(d, goal);
        float max = p.method_6063();
        p.field_6017 = 0.0f;
        int since = d.age - d.mercyStart;
        // The lowering branch moves the body down 0.072 per tick, never below the freeze point.
        // Over the 25-tick lowering window that adds up to 25 × 0.072 = 1.8, exactly MERCY_LIFT,
        // so the owner reaches the freeze point just as the window closes.
        if (!d.mercyLower) {
            double top = d.mercyY + MERCY_LIFT;
            if (since >= 1 && since <= 20) {
                double t = since / 20.0;
                // Smoothstep t²(3 − 2t) over ticks 1–20. At tick 10 (t = 0.5) the body is 0.9
                // above the freeze point; at tick 20 it sits at the full 1.8.
                mercyPlace(p, d.mercyY + MERCY_LIFT * t * t * (3 - 2 * t));   // eased rise over the first second
            } else if (since > 20 && since % 10 == 0 && Math.abs(p.method_23318() - top) > 0.3) {
                mercyPlace(p, top);                            // corrective re-lock if anything drifted him
            }
        } else {
            // Glide back down, never below the freeze point.
            mercyPlace(p, Math.max(d.mercyY, p.method_23318() - 0.07200000000000001));
        }
        if (since > 20 && !d.mercyLower && since % 10 == 0) {
            p.method_18800(0, 0, 0);
            p.field_6037 = true;
        }
        // Mobs targeting the owner lose him.
        if (d.age % 5 == 0) {
            // Every 5 ticks, mobs within 32 blocks whose target is the owner are cleared. Errors
            // from the memory call are swallowed so one mob cannot stop the loop.
            for (class_1308 m : d.world.method_8390(class_1308.class, p.method_5829().method_1014(32.0),
                    x -> x.method_5968() == p)) {
                m.method_5980(null);
                try { m.method_18868().method_18875(class_4140.field_22355); }
                catch (RuntimeException | LinkageError ignored) {}
            }
        }
        if (!d.mercyLower) {
            // Health refills linearly from 1 hp, finishing in mercySeconds × 20 ticks. For max 20
            // and 10 s: 19 / 200 = 0.095 per tick, full after 200 ticks. The Math.max(1f, …)
            // guards a zero setting, which refills everything in one tick.
            float rate = (max - 1f) / Math.max(1f, CthulhuConfig.mercySeconds * 20f);   // refill from 1 hp over the window
            float h = p.method_6032() + (Float.isFinite(rate) ? rate : 0f);
            if (Float.isFinite(h) && h > 0f) p.method_6033(Math.min(max, h));
            // The 0.01 tolerance lets float rounding still count as full. Setting mercyLower stops
            // both the refill and the lift re-lock.
            if (p.method_6032() >= max - 0.01f) {
                d.mercyLower = true; d.mercyUntil = d.age + 25;   // full: start lowering
                p.method_6092(new class_1293(class_1294.field_5906, 40, 0, true, false, false));
            }
        }
        class_3218 w = p.method_51469();
        if (d.age % 4 == 0) w.method_14199(class_2398.field_11211,
                p.method_23317(), p.method_23323(0.6), p.method_23321(), 2, 0.35, 0.5, 0.35, 0.0);
        if (d.age % 10 == 0) w.method_14199(class_2398.field_11201,
                p.method_23317(), p.method_23323(1.0), p.method_23321(), 1, 0.3, 0.1, 0.3, 0.0);
        if (d.age % 20 == 0) {
            w.method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), class_3417.field_26980,
                    class_3419.field_15248, 0.5f, 0.7f);
            p.method_7344().method_7585(1, 0.6f);   // a little food each second
        }
        if (d.age % 5 == 0) {
            CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, p), CthulhuNet.EYE,
                    CthulhuNet.write(new CthulhuNet.Eye(d.owner, 3, d.ex, d.ey, d.ez,
                            (float) d.evx, (float) d.evy, (float) d.evz, p.method_5628(),
                            Math.max(0, Math.min(100, Math.round(100f * (p.method_6032() - 1f) / Math.max(1f, max - 1f)))))));
        }
    }

    /** The window closes: the owner is released, the cooldown is stamped and the Eye returns
     *  to its wander. */
    static void endMercy(CthulhuDomain d, class_3222 p) {
        // Removal happens before the mercyUntil guard. An owner whose window was already cleared
        // still gets input back.
        MENDING.remove(d.owner);    // release input even if the window already ended
        if (d.mercyUntil <= 0) return;
        d.mercyUntil = 0; d.mercyLower = false;
        d.restUntil = d.age + 30;       // the Eye rests and rejoins its orbit
        d.evx = d.evy = d.evz = 0; d.wspeed = 0;
        if (p != null) {
            MENDING.remove(p.method_5667());
            p.method_5875(false);
            p.method_6016(class_1294.field_5902);
            p.method_18800(0, 0, 0);
            p.field_6037 = true;
            if (p.method_18376() == class_4050.field_18078) p.method_18380(class_4050.field_18076);
        }
        if (p != null && p.method_5682() != null) {
            MinecraftServer srv = p.method_5682();
            CthulhuStore st = CthulhuStore.get(srv);
            CthulhuStore.P rec = st.p(p);
            rec.mercyReady = srv.method_30002().method_8510() + CthulhuConfig.mercyCooldown * 20L;
            st.method_80();
            // The weak recovery: a floor on saturation and food.
            if (p.method_5805()) {
                class_1702 hm = p.method_7344();
                // This is a floor only: values already above 8 and 12 are kept.
                hm.method_7581(Math.max(hm.method_7589(), 8.0f));
                if (hm.method_7586() < 12) hm.method_7580(12);
            }
            CthulhuOrigin.sendState(p);     // pushes the new cooldown to the owner
        }
        send(d, 0, -1);
    }

    /** The Mercy cooldown line. */
    public static String mercyLine(class_3222 p) {
        MinecraftServer srv = p.method_5682();
        long left = CthulhuStore.get(srv).p(p).mercyReady - srv.method_30002().method_8510();
        return left > 0 ? "EYE'S MERCY " + ((left + 19L) / 20L) + "s"
                : "EYE'S MERCY READY";
    }

    // ---- net -------------------------------------------------------------------------

    static void send(CthulhuDomain d, int flag) { send(d, flag, -1, 0); }
    static void send(CthulhuDomain d, int flag, int target) { send(d, flag, target, 0); }
    /** Move updates (flag 0) are throttled to one per 10 ticks; other flags always go out. */
    static void send(CthulhuDomain d, int flag, int target, int meter) {
        // Move updates go out at most once per 10 ticks. Every send resets eyeSent, so a dive also
        // delays the next move update by 10 ticks.
        if (flag == 0 && d.age - d.eyeSent < 10) return;
        d.eyeSent = d.age;
        class_3222 p = d.player;
        CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, p), CthulhuNet.EYE,
                CthulhuNet.write(eye(d, flag, target, meter)));
    }

    static CthulhuNet.Eye eye(CthulhuDomain d, int flag, int target, int meter) {
        return new CthulhuNet.Eye(d.owner, flag, d.ex, d.ey, d.ez, (float) d.evx, (float) d.evy,
                (float) d.evz, target, meter);
    }

    static void catchUp(class_3222 p, CthulhuDomain d) {
        CthulhuNet.send(p, CthulhuNet.EYE, CthulhuNet.write(eye(d, 0, -1, 0)));
    }
}
