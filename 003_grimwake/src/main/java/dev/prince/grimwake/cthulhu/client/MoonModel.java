package dev.prince.grimwake.cthulhu.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.client.Performance;
import dev.prince.grimwake.cthulhu.CthulhuConfig;
import dev.prince.grimwake.cthulhu.CthulhuNet;
import dev.prince.grimwake.cthulhu.DomainView;
import dev.prince.grimwake.cthulhu.EldritchGuard;
import dev.prince.grimwake.geo.client.GwGeoFx;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The Eldritch Moon — an animated eye model floating at the domain's anchor.
 *  It rises, idles or hunts, opens and closes its maw when spirits come near,
 *  pulses, flinches, and collapses when the domain ends. Its gaze follows the
 *  watcher or the nearest target inside. */
public final class MoonModel {

    private MoonModel() {
    }

    public static final class_2960 ID =
            GwGeoFx.id("fx/cthulhu_maw_sigil");
    static final float RISE = 1.4f, OPEN = 0.6f, CLOSE = 1.3f, PULSE = 0.8f, FLINCH = 0.6f;
    static final String FLINCH_CLIP = "flinch";

    private static final class St {
        long idleBase, phaseStart;
        int phase; // 0 dormant, 1 opening, 2 bite held, 3 closing
        long pulseAt = -1000, flinchAt = -1000;
        boolean collapsed;
        boolean faced;
        int target = -1, marks = -1;
        double fx, fy, fz, yaw;
        double lastT = -1;
        float[] axes = new float[9];
        double px, py, pz;
        float scale = 1f;
        long drawnAt = -1;

        long moodStart = -1;  // hunt<->idle transition anchor
        long flopped = -1;    // the flop sound fires once per close
        boolean hunt;    // spikes raised
        boolean oneShot;         // the last thing played was a pulse or flinch, not the loop
        long nextBeat;           // idle heartbeat schedule
        long nextAmbient;        // ambient sound schedule

        boolean gazeWas;         // a gaze was on us last tick (gaze edge → sound)

        // wishes → values, eased over real time so they never jump
        float gyaw, gpitch, sacYaw, sacPitch;
        double nextSac;
        double nextBlink; double blinkT0 = -1; boolean doubleBlink;
        final Random rng;

        St(long seed) { this.rng = new Random(seed); }
    }
    /**
     * Keyed by instance identity, so a new D object gets fresh state even for the same owner.
     */
    private static final Map<DomainView.D, St> STATE = new IdentityHashMap<>();

    // ---- test rig: overrides for inspection. -1 / null = normal. ------------------------
    /** Clip played while testIdle is set; null = idle. */
    public static volatile String testClip;
    /** Pin the maw: open|closed|null. */
    public static volatile String testPose;
    /** Fixed clip t in seconds. */
    public static volatile double testIdle = -1;

    private record Beam(UUID owner, class_243 to, long born) {}
    private static final List<Beam> BEAMS = new ArrayList<>();

    // debug counters and last-frame values
    public static long draws, trails, rings, looks, blinks, saccades, flinches;
    public static volatile String lastAnim = "";
    public static volatile float lastGazeYaw, lastGazePitch, lastLid, lastIrisSpin, lastRoll;
    public static volatile int lastTint;

    /** The base tint from the theme accent alone, without the glow setting. */
    public static int oldTint(int theme) {
        // The theme is clamped to 0..4 here, while draw clamps it to the ACCENT length.
        float[] g = CthGlow.soul(DomainVisuals.ACCENT[Math.max(0, Math.min(4, theme))], 0.85f);
        return 0xff000000 | (Math.round(g[0] * 255) << 16) | (Math.round(g[1] * 255) << 8)
                | Math.round(g[2] * 255);
    }

    public static void init() {
        GwGeoFx.setRange(ID, 160.0);
    }

    public static void clear() { STATE.clear(); BEAMS.clear(); }

    private static St st(DomainView.D d) {
        return STATE.computeIfAbsent(d, k -> {
            // The seed depends only on the owner and birth tick, so rebuilt state replays the same
            // random schedules.
            St s = new St(d.owner.getLeastSignificantBits() ^ (d.born * 31));
            // the idle timeline runs from the domain's birth tick plus the rise
            s.idleBase = d.born + Math.round(RISE * 20);
            return s;
        });
    }

    public static float scale(DomainView.D d) {
        // Worked example: a radius 24 past radius0 gives 1.5 × 1.5 = 2.25. A radius below radius0
        // never shrinks the eye.
        return BASE * (1f + 0.5f * Math.max(0f, d.radius - d.radius0) / 24f);
    }

    /** Base eye scale. */
    public static final float BASE = 1.5f;
    static final float BODY_ALPHA = 0.66f;

    private static final Logger LOG =
            LoggerFactory.getLogger("Grimwake/Cthulhu");
    /** Result and clip time of the last draw. */
    public static volatile boolean lastOk;
    public static volatile double lastTime;
    private static String logged = "";

    /** 2 = full ambient motion (roll, wobble, saccades); 1 = a slower roll only;
     *  0 = none. Zero when menu motion is off, otherwise follows the fx level. */
    static int alive() {
        if (!Performance.menuMotion()) return 0;
        int fx = OriginFxGate.level(3);
        return fx >= 2 ? 2 : fx == 1 ? 1 : 0;
    }

    // ---- packet events → visuals ----

    /** Plays a server event: a pulse on the owner's eye, or a beam to a point. */
    public static void event(class_310 c, CthulhuNet.Event e) {
        if (c.field_1687 == null) return;
        long now = c.field_1687.method_8510();
        if (e.kind() == 1) { // PULSE
            DomainView.D d = null;
            for (DomainView.D x : DomainView.LIST) if (x.owner.equals(e.owner())) { d = x; break; }
            if (d == null) return;
            St s = st(d);
            // A pulse is accepted only while the maw is dormant, the domain is live and at least
            // 16 ticks have passed. The ring is thrown regardless.
            if (s.phase == 0 && now - s.pulseAt >= 16 && !d.ending) {
                s.pulseAt = now;
            }
            ring(c, d, 10, 0.22);
        } else if (e.kind() == 2) { // BEAM
            BEAMS.add(new Beam(e.owner(), new class_243(e.x(), e.y(), e.z()), now));
            while (BEAMS.size() > 6) BEAMS.remove(0);
        }
    }

    // ---- render ----------------------------------------------------------------

    /** Picks the eye's clip, eases its heading and gaze, and draws it. Returns
     *  whether the model was actually drawn. */
    public static boolean draw(DomainView.D d, class_4587 m, class_4597 vcp,
                               class_243 cam, float delta, long now, boolean open, boolean keep) {
        St s = st(d);
        double age = (now - d.born + delta) / 20.0;
        String anim; double t;
        boolean flinching = false;
        if (d.ending) {
            anim = "collapse"; t = Math.max(0, (now - d.foldStart + delta) / 20.0);
        } else if (age < RISE) {
            anim = "rise"; t = age;
            // While rising, the idle clock and the maw are reset every frame, so neither proximity
            // nor scare() can open the maw before the rise ends.
            s.idleBase = d.born + Math.round(RISE * 20); s.phase = 0;
        } else {
            // the maw — open, bite held, close, dormant. Triggered by proximity.
            double since = (now - s.phaseStart + delta) / 20.0;
            // The else-if chain allows at most one phase step per draw. Opening ends after OPEN
            // seconds, holding lasts while keep is true, and closing ends after CLOSE seconds.
            if (s.phase == 0 && open) { s.phase = 1; s.phaseStart = now; since = 0; }
            else if (s.phase == 1 && since >= OPEN) { s.phase = 2; s.phaseStart = now; since = 0; }
            else if (s.phase == 2 && !keep) { s.phase = 3; s.phaseStart = now; since = 0; }
            else if (s.phase == 3 && since >= CLOSE) { s.phase = open ? 1 : 0; s.phaseStart = now; s.idleBase = now; since = 0; s.hunt = false; s.moodStart = -1; }
            if (s.phase == 1) { anim = "feed_open";  t = Math.min(OPEN, since); }
            else if (s.phase == 2) { anim = "feed_hold"; t = since; }
            else if (s.phase == 3) { anim = "feed_close"; t = Math.min(CLOSE, since); }
            else if (!s.hunt && s.moodStart < 0 && now - s.flinchAt < 12) { anim = "flinch"; t = (now - s.flinchAt + delta) / 20.0; flinching = true; s.oneShot = true; }
            else if (!s.hunt && s.moodStart < 0 && now - s.pulseAt < (long) (PULSE * 20)) { anim = "pulse"; t = (now - s.pulseAt + delta) / 20.0; s.oneShot = true; }
            else {
                // Once a pulse or flinch has finished, restart the idle clip from t = 0 and clear
                // the pulse so the event gate reopens.
                if (s.oneShot) { // a one-shot just ended: restart the loop now
                    s.oneShot = false; s.pulseAt = -1000; s.idleBase = now;
                }
                // a gaze or any spirit switches the mood to hunt
                boolean wantHunt = !d.ending && (watchingGaze(d, now)
                        || !GhostLayer.SPIRITS.isEmpty() || !GhostLayer.CALLED.isEmpty());
                // The spike clip plays to its end before hunt flips, and wantHunt is not rechecked
                // meanwhile. Entering hunt plays spikes_out for 0.40 s; leaving plays spikes_in
                // for 0.50 s.
                if (s.moodStart >= 0) {
                    double mood = (now - s.moodStart + delta) / 20.0;
                    double len = s.hunt ? 0.50 : 0.40;
                    if (mood < len) { anim = s.hunt ? "spikes_in" : "spikes_out"; t = mood; }
                    else { s.hunt = !s.hunt; s.moodStart = -1; s.idleBase = now;
                        anim = s.hunt ? "hunt" : "idle"; t = 0; }
                } else if (wantHunt != s.hunt) {
                    s.moodStart = now;
                    anim = s.hunt ? "spikes_in" : "spikes_out"; t = 0;
                } else {
                    anim = s.hunt ? "hunt" : "idle";
                    t = Math.max(0, (now - s.idleBase + delta) / 20.0);
                }
            }
        }
        // test rig overrides; they never touch the state above
        String pose = testPose;
        if (pose != null && !d.ending) {
            if (pose.equals("open")) { anim = "feed_hold"; t = 0.30; }
            else if (pose.equals("closed")) { anim = "feed_close"; t = 0.18; }
        }
        double ti = testIdle;
        if (ti >= 0 && pose == null && !d.ending && age >= RISE) {
            String tc = testClip; anim = tc != null ? tc : "idle"; t = ti;
        }
        lastAnim = anim;

        // theme tint via CthGlow
        float[] gc = CthGlow.soul(DomainVisuals.ACCENT[Math.max(0, Math.min(DomainVisuals.ACCENT.length - 1, d.theme))], 0.85f);
        int tint = 0xff000000 | (Math.round(gc[0] * 255) << 16) | (Math.round(gc[1] * 255) << 8) | Math.round(gc[2] * 255);
        // configured glow multiplier for the eye model
        float mg = (float) Math.max(0.5, Math.min(1.5, CthulhuConfig.eyeModelGlow));
        if (mg != 1f) {
            int tr = Math.min(255, Math.round(((tint >> 16) & 0xFF) * mg));
            int tg = Math.min(255, Math.round(((tint >> 8) & 0xFF) * mg));
            int tb = Math.min(255, Math.round((tint & 0xFF) * mg));
            tint = 0xff000000 | (tr << 16) | (tg << 8) | tb;
        }
        lastTint = tint;
        float sc = scale(d);
        double tNow = now + delta;
        double secs = tNow / 20.0;

        // after a scare the eye fades out over 3 ticks and back in over the next 5
        float fade = 1f;
        if (d.scareAt > 0 && !d.ending) {
            double sa = now - d.scareAt + delta;
            // Worked example: at sa = 1.5 ticks the fade is 0.5, at 5.5 it is 0.5 again, and from
            // 8 onward it is 1. A scareAt of 0 counts as no scare.
            fade = sa < 3.0 ? (float) (1.0 - sa / 3.0) : sa < 8.0 ? (float) ((sa - 3.0) / 5.0) : 1f;
        }
        // A nearly invisible eye returns before any heading state is updated, so lastT keeps its
        // old value and the next dt is held down by the 0.25 s cap.
        if (fade <= 0.02f) return false;
        if (fade < 1f) tint = dim(tint, fade);

        class_243 moon = new class_243(d.ex, d.ey + bob(d, now + delta), d.ez);
        // by default face the camera
        class_243 f = cam.method_1020(moon);
        double fl = f.method_1033();
        // If the camera sits on the eye, fall back to +Z rather than divide by zero.
        class_243 view = fl < 1.0e-3 ? new class_243(0, 0, 1) : f.method_1021(1.0 / fl);
        f = view;
        class_310 c = class_310.method_1551();
        // the gaze target wins; otherwise the chosen look target
        boolean gazing = watchingGaze(d, now);
        int tid = gazing ? d.gazeId : s.target;
        class_243 want = view; // saccades dither around this
        if (tid >= 0 && c.field_1687 != null && !d.ending) {
            class_1297 te = c.field_1687.method_8469(tid);
            if (te != null && te.method_5805()) {
                class_243 to = te.method_30950(delta).method_1031(0, te.method_17682() * 0.5, 0)
                        .method_1020(moon);
                double tl = to.method_1033();
                if (tl > 1e-3) {
                    class_243 tu = to.method_1021(1.0 / tl);
                    // a gaze is a full stare; an idle look only leans toward the target
                    class_243 mix = gazing ? tu : view.method_1019(tu.method_1021(0.55));
                    double ml = mix.method_1033();
                    if (ml > 1e-3) { f = mix.method_1021(1.0 / ml); looks++; }
                    // want stays the raw target direction even on an idle look, so the eye bone
                    // aims fully while the body only leans.
                    want = tu;
                }
            }
        }

        // ease the heading toward where it looks
        double dt = s.lastT < 0 ? 1.0 : Math.max(0, Math.min(0.25, (now + delta - s.lastT) / 20.0));
        s.lastT = now + delta;
        if (!s.faced) { s.fx = f.field_1352; s.fy = f.field_1351; s.fz = f.field_1350; s.faced = true; }
        else {
            double k = 1.0 - Math.exp(-5.0 * dt);
            s.fx += (f.field_1352 - s.fx) * k; s.fy += (f.field_1351 - s.fy) * k; s.fz += (f.field_1350 - s.fz) * k;
            double l = Math.sqrt(s.fx * s.fx + s.fy * s.fy + s.fz * s.fz);
            // Easing each component shortens the vector, so renormalise it. Near-opposite headings
            // can cancel to almost zero, and then the old values are kept.
            if (l > 1e-4) { s.fx /= l; s.fy /= l; s.fz /= l; }
        }
        // yaw only changes when there is a horizontal heading, so looking straight
        // up or down keeps the last yaw instead of flipping
        if (Math.hypot(s.fx, s.fz) > 1e-3)
            s.yaw = Math.toDegrees(Math.atan2(-s.fx, s.fz));
        // Clamp fy, because rounding can push it just past ±1 and asin would return NaN.
        double elev = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, s.fy))));

        // ambient roll and wobble, scaled by the alive level
        int al = alive();
        float roll = 0f, wob = 0f;
        if (al >= 2) {
            // owner.hashCode() & 63 gives each eye a phase offset of 0 to 63 radians.
            roll = (float) (4.6 * Math.sin(secs * 0.57 + (d.owner.hashCode() & 63))
                    + 1.6 * Math.sin(secs * 1.31));
            wob = (float) (2.6 * Math.sin(secs * 0.71 + 1.3));
        } else if (al == 1) roll = (float) (3.0 * Math.sin(secs * 0.57 + (d.owner.hashCode() & 63)));
        Quaternionf q = new Quaternionf(
                class_7833.field_40716.rotationDegrees((float) (180.0 - s.yaw + wob)))
                .mul(class_7833.field_40714.rotationDegrees((float) elev))
                .mul(class_7833.field_40718.rotationDegrees(roll));
        lastRoll = roll;
        // the basis the eye renders with, kept for axes()
        Vector3f ax = q.transform(new Vector3f(1, 0, 0));
        Vector3f ay = q.transform(new Vector3f(0, 1, 0));
        // The model's forward is -Z. axes holds right, up and forward as three consecutive
        // triples.
        Vector3f az = q.transform(new Vector3f(0, 0, -1));
        s.axes[0] = ax.x; s.axes[1] = ax.y; s.axes[2] = ax.z;
        s.axes[3] = ay.x; s.axes[4] = ay.y; s.axes[5] = ay.z;
        s.axes[6] = az.x; s.axes[7] = az.y; s.axes[8] = az.z;
        s.px = d.ex; s.py = d.ey + bob(d, now + delta); s.pz = d.ez; s.scale = sc;
        s.drawnAt = now;

        // The try/finally pops the matrix even if drawing throws, keeping the stack balanced.
        m.method_22903();
        try {
            m.method_22904(d.ex - cam.field_1352, d.ey + bob(d, now + delta) - cam.field_1351, d.ez - cam.field_1350);
            m.method_22907(q);
            m.method_22905(sc, sc, sc);
            if (al >= 1) aliveBones(d, s, q, want, anim, t, age, tNow, secs, dt, al, flinching, ti >= 0);
            else lastLid = 0f;
            // full-bright
            boolean ok = GwGeoFx.draw(
                    ID, anim, t, m, vcp,
                    0xF000F0, class_1799.field_8037,
                    tint, 0.66f * fade, d.owner.hashCode());
            lastOk = ok; lastTime = t;
            // logged tracks the clip even with debug off, so a log line appears once per clip
            // change rather than every frame.
            if (!anim.equals(logged)) {
                logged = anim;
                if (EldritchGuard.debug())
                    LOG.info("Eldritch moon draws {} at t={} scale={} ok={} range={}",
                            anim, String.format(Locale.ROOT, "%.2f", t),
                            String.format(Locale.ROOT, "%.2f", sc), ok,
                            String.format(Locale.ROOT, "%.1f", cam.method_1022(moon)));
            }
            if (ok) draws++;
            return ok;
        } finally {
            m.method_22909();
        }
    }

    /** Poses the eye's bones: the gaze eased toward the wanted direction with
     *  saccades, and the counter-rotating iris rings. */
    static final double KEEP = 7.0;
    static final float GAZE_SIGN = 1f;
    static final float MAX_YAW = 24f, MAX_PITCH = 17f;

    private static void aliveBones(DomainView.D d, St s, Quaternionf q,
            class_243 want, String anim, double t, double age, double tNow, double secs, double dt, int al,
            boolean flinching, boolean frozen) {
        // the wanted direction in the eye's own frame
        Quaternionf inv = new Quaternionf(q).conjugate();
        Vector3f l = inv.transform(new Vector3f(
                (float) want.field_1352, (float) want.field_1351, (float) want.field_1350));
        float theta = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, l.y))));
        // The eye's forward is -Z in its own frame, so a target straight ahead gives phi = 0.
        float phi = (float) Math.toDegrees(Math.atan2(-l.x, -l.z));

        // saccades: a small random offset re-aimed every 16-48 ticks, plus a slight drift
        if (al >= 2 && !d.ending) {
            if (tNow >= s.nextSac) {
                // Saccade offsets fall within ±4.2° yaw and ±3.0° pitch. The next one comes 16 to
                // 48 ticks later.
                s.sacYaw   = (s.rng.nextFloat() - .5f) * 2f * 4.2f;
                s.sacPitch = (s.rng.nextFloat() - .5f) * 2f * 3.0f;
                s.nextSac  = tNow + (16 + s.rng.nextDouble() * 32);
                saccades++;
            }
            phi   += s.sacYaw   + 0.6f * (float) Math.sin(secs * 1.9);
            theta += s.sacPitch + 0.45f * (float) Math.sin(secs * 2.3 + 1);
        }
        // Clamp after the saccade and drift are added, so the total stays within ±24° yaw and ±17°
        // pitch.
        phi   = Math.max(-MAX_YAW,   Math.min(MAX_YAW,   phi));
        theta = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, theta));
        // At 60 fps, k ≈ 0.14 per frame.
        float k = (float) (1 - Math.exp(-9.0 * dt)); // tight tracking
        s.gyaw   += (phi   - s.gyaw)   * k;
        s.gpitch += (theta - s.gpitch) * k;
        // During a collapse the eye bone is left unposed, so the collapse clip keeps its own gaze.
        if (!d.ending && !anim.equals("collapse")) {
            GwGeoFx.bone("eye", -GAZE_SIGN * s.gpitch, -GAZE_SIGN * s.gyaw, 0f);
            lastGazeYaw = s.gyaw; lastGazePitch = s.gpitch;
        }

        // the iris and its ring spin in opposite directions
        float spin = (float) (secs * 7.0 + 5.0 * Math.sin(secs * 0.9));
        float ring = (float) (-secs * 11.0 + 6.0 * Math.sin(secs * 1.3 + 1));
        GwGeoFx.bone("iris", 0f, 0f, spin % 360f);
        GwGeoFx.bone("iris_ring", 0f, 0f, ring % 360f);
        lastIrisSpin = spin % 360f;
        lastLid = 0f;
    }

    /** A gaze was reported within the last 20 ticks. */
    static boolean watchingGaze(DomainView.D d, long now) {
        return d.gazeId >= 0 && now - d.gazeAt <= 20;
    }

    /** What the eye follows: the gaze first, then the chosen target. */
    static int watching(DomainView.D d, long now) {
        return watchingGaze(d, now) ? d.gazeId : st(d).target;
    }

    static double bob(DomainView.D d, double tick) {
        int h = d.owner.hashCode() & 0xff;
        // There are two sines at unrelated rates with a per-owner phase. The offset never exceeds
        // 0.29 blocks.
        return 0.22 * Math.sin(tick * 0.045 + h) + 0.07 * Math.sin(tick * 0.113 + h * 1.7);
    }

    /** A lub-dub heartbeat as a pulse [0..1], 1.2 s per beat. */
    static float heart(DomainView.D d, double tick) {
        // p is the phase within one 1.2 s beat, offset per owner. Lub peaks at p = 0 and again at
        // p = 1 so the wrap stays smooth. Dub follows 0.22 of a beat later, about 0.26 s, and the
        // sum is capped at 1.
        double p = ((tick / 20.0) / 1.2 + (d.owner.hashCode() & 0xff) / 255.0) % 1.0;
        double lub = Math.exp(-Math.pow((p - 0.00) / 0.06, 2)) + Math.exp(-Math.pow((p - 1.00) / 0.06, 2));
        double dub = 0.65 * Math.exp(-Math.pow((p - 0.22) / 0.07, 2));
        return (float) Math.min(1, lub + dub);
    }

    static class_243 eyePos(DomainView.D d, double tick) {
        return new class_243(d.ex, d.ey + bob(d, tick), d.ez);
    }

    /** The eye's latest-frame axes, or null when it was not drawn in the last 2 ticks. */
    static float[] axes(DomainView.D d, long now) {
        St s = STATE.get(d);
        // Returns the live axes array rather than a copy, so the next draw overwrites it in place.
        return s != null && now - s.drawnAt <= 2 ? s.axes : null;
    }

    static int dim(int argb, float f) {
        // Channels truncate toward zero, and alpha is forced opaque.
        int r = (int) (((argb >> 16) & 0xff) * f);
        int g = (int) (((argb >> 8) & 0xff) * f);
        int b = (int) ((argb & 0xff) * f);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /** Forces the maw open and plays the scare sound. */
    public static void scare(class_310 c, DomainView.D d) {
        if (c.field_1687 == null) return;
        St s = st(d);
        // phaseStart lies 3 ticks ahead, so the opening clock reads negative until then. A scare
        // during the rise is undone by draw.
        s.phase = 1; s.phaseStart = c.field_1687.method_8510() + 3;
        play(c, class_3417.field_15203, d.sx, d.sy, d.sz, 0.3f, 0.9f);
    }

    // ---- sound ----------------------------------------------------------------

    private static long snd1 = -1000, snd2 = -1000;
    public static int sounds;

    /** Every sound of the eye goes through this: skipped beyond 40 blocks, at
     *  most one per 30 ticks and two per 100 ticks. */
    static void play(class_310 c, class_3414 ev,
                     double x, double y, double z, float vol, float pitch) {
        if (c.field_1687 == null || c.field_1724 == null) return;
        long now = c.field_1687.method_8510();
        // snd1 is the newest play tick and snd2 the one before it. Both are static and shared by
        // every eye. Throttled sounds are dropped, not queued, so a skipped heartbeat or flop is
        // not retried.
        if (now - snd1 < 30 || now - snd2 < 100) return;
        if (c.field_1724.method_5649(x, y, z) > 1600) return;
        snd2 = snd1; snd1 = now; sounds++;
        c.field_1687.method_8486(x, y, z, ev, class_3419.field_15256, vol, pitch, false);
    }

    /** Nearest spirit, else the nearest living non-player, non-fauna entity within 32 blocks. */
    private static int lookTarget(class_310 c, class_243 moon) {
        // Starting best at 32² keeps both passes within 32 blocks. Any spirit in range wins over
        // other entities.
        double best = 32 * 32;
        int id = -1;
        for (int sid : GhostLayer.SPIRITS) {
            class_1297 e = c.field_1687.method_8469(sid);
            if (e == null) continue;
            double q = e.method_5707(moon);
            if (q < best) { best = q; id = sid; }
        }
        if (id >= 0) return id;
        // The box is a cube of half-size 32; the squared-distance test trims it to a sphere.
        for (class_1309 e : c.field_1687.method_8390(class_1309.class,
                new class_238(moon, moon).method_1014(32), x -> x.method_5805()
                        && !(x instanceof class_1657)
                        && !(x instanceof class_1531)
                        && !GhostLayer.FAUNA.contains(x.method_5628()))) {
            double q = e.method_5707(moon);
            if (q < best) { best = q; id = e.method_5628(); }
        }
        return id;
    }

    public static void render(WorldRenderContext ctx) {
        if (DomainView.LIST.isEmpty()) return;
        class_310 c = class_310.method_1551();
        class_4587 m = ctx.matrixStack();
        class_4597 vcp = ctx.consumers();
        if (c.field_1687 == null || m == null || vcp == null) return;
        class_243 cam = ctx.camera().method_19326();
        long now = c.field_1687.method_8510();
        float delta = ctx.tickDelta();
        class_2960 dim = c.field_1687.method_27983().method_29177();
        for (DomainView.D d : DomainView.LIST) {
            // same dimension, fully shown, within 160 blocks
            if (!d.dim.equals(dim) || d.shown < 2f
                    || new class_243(d.ex, d.ey, d.ez).method_1025(cam) > 160.0 * 160.0) continue;
            // open = a spirit is near; keep = one within KEEP blocks
            boolean live = !d.ending && !GhostLayer.SPIRITS.isEmpty();
            boolean open = live && GhostLayer.spiritNear(c, d);
            boolean keep = live && GhostLayer.spiritNear(c, d, KEEP);
            // count only eyes that were actually drawn
            if (draw(d, m, vcp, cam, delta, now, open, keep))
                GrimProfiler.draws(3, 1);
        }
        if (!BEAMS.isEmpty()) beams(m, vcp, cam, now, delta);
    }

    // ---- tick ---------------------------------------------------------------

    public static void tick(class_310 c) {
        if (DomainView.LIST.isEmpty()) { if (!STATE.isEmpty()) STATE.clear(); return; }
        if (c.field_1687 == null || c.field_1724 == null) return;
        // drop state of domains that are gone
        if (STATE.size() > DomainView.LIST.size())
            STATE.keySet().removeIf(k -> !DomainView.LIST.contains(k));
        int fx = OriginFxGate.level(3);
        // At fx level 0, stop after pruning: no targets, sounds, flinches or particles.
        if (fx <= 0) return;
        long now = c.field_1687.method_8510();
        class_2960 dim = c.field_1687.method_27983().method_29177();
        class_243 cam = c.field_1724.method_19538();
        int marks = GhostLayer.SPIRITS.size() + GhostLayer.CALLED.size() + GhostLayer.ENTRANCED.size();
        for (DomainView.D d : DomainView.LIST) {
            if (!d.dim.equals(dim) || d.shown < 2f) continue;
            // only eyes within 48 blocks
            class_243 moon = new class_243(d.ex, d.ey, d.ez);
            if (moon.method_1025(cam) > 48 * 48) continue;
            St s = st(d);
            // rescan the look target every 10 ticks
            if (now % 10 == 0) s.target = d.ending ? -1 : lookTarget(c, moon);
            if (!d.ending) {
                // heartbeat
                if (s.nextBeat <= 0) s.nextBeat = now + 60 + s.rng.nextInt(60);
                if (now >= s.nextBeat) {
                    play(c, class_3417.field_38068, d.ex, d.ey, d.ez, 0.2f, 0.85f);
                    s.nextBeat = now + 90 + s.rng.nextInt(80);
                }
                // ambient sound on its own slower clock
                if (s.nextAmbient <= 0) s.nextAmbient = now + 300 + s.rng.nextInt(300);
                if (now >= s.nextAmbient) {
                    play(c, class_3417.field_15127, d.ex, d.ey, d.ez, 0.28f, 0.7f + 0.2f * s.rng.nextFloat());
                    s.nextAmbient = now + 500 + s.rng.nextInt(400);
                }
                // a sound when a gaze starts
                boolean g = watchingGaze(d, now);
                if (g && !s.gazeWas) play(c, class_3417.field_14880, d.ex, d.ey, d.ez, 0.22f, 1.1f);
                s.gazeWas = g;
                // the flop sound, once per close
                if (s.phase == 3 && s.flopped != s.phaseStart) {
                    s.flopped = s.phaseStart;
                    play(c, class_3417.field_14584, d.ex, d.ey, d.ez, 0.24f, 0.9f);
                }
            }
            // the mark count went up → flinch, at most once per 24 ticks
            if (s.marks >= 0 && marks > s.marks && s.phase == 0 && !d.ending
                    && now - s.flinchAt >= 24 && alive() >= 1) { s.flinchAt = now; flinches++; }
            s.marks = marks;
            // once per domain, 24 ticks into the fold
            if (d.ending && !s.collapsed && now - d.foldStart >= 24) {
                s.collapsed = true;
                ring(c, d, fx >= 2 ? 32 : 12, 0.4);
            }
            // soul trails spiralling around the spirits, every other tick
            if (!d.ending && !GhostLayer.SPIRITS.isEmpty() && now % 2 == 0 && !Performance.idleSkip(now, 4)) {
                int budget = fx >= 2 ? 6 : 2;
                for (int id : GhostLayer.SPIRITS) {
                    if (budget <= 0) break;
                    class_1297 e = c.field_1687.method_8469(id);
                    if (e == null) continue;
                    double[] sp = GhostLayer.spiral(e, 0);
                    if (sp == null) continue;
                    class_243 p = e.method_30950(0);
                    c.field_1687.method_8406(class_2398.field_23114,
                            p.field_1352 + sp[0], p.field_1351 + e.method_17682() * 0.5 * sp[3], p.field_1350 + sp[2],
                            0, 0.01, 0);
                    budget--;
                    trails++;
                }
            }
        }
    }

    /** A small ring of particles around a point, with one rising mote. */
    private static void ripple(class_310 c, double x, double y, double z) {
        if (c.field_1687 == null || OriginFxGate.level(3) <= 0
                || c.field_1724 == null || c.field_1724.method_5649(x, y, z) > 64 * 64) return;
        int n = OriginFxGate.level(3) >= 2 ? 14 : 7;
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            c.field_1687.method_8406(class_2398.field_22246,
                    x + Math.cos(a) * 0.3, y, z + Math.sin(a) * 0.3, Math.cos(a) * 0.16, 0.02, Math.sin(a) * 0.16);
        }
        c.field_1687.method_8406(class_2398.field_23114, x, y + 0.2, z, 0, 0.06, 0);
        rings++;
    }

    /** A ring of particles thrown out from the eye; skipped beyond 48 blocks. */
    private static void ring(class_310 c, DomainView.D d, int n, double speed) {
        if (c.field_1687 == null || OriginFxGate.level(3) <= 0 || c.field_1724 == null) return;
        double mx = d.ex, my = d.ey, mz = d.ez;
        if (c.field_1724.method_5649(mx, my, mz) > 48 * 48) return;
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            c.field_1687.method_8406(class_2398.field_22246,
                    mx + Math.cos(a) * 0.8, my, mz + Math.sin(a) * 0.8,
                    Math.cos(a) * speed, 0.01, Math.sin(a) * speed);
        }
        rings++;
    }

    // ---- the beam: a ribbon from the eye to where it struck ---------

    /** Draws each beam as a glow ribbon from its owner's eye to the struck point,
     *  thinning and fading over 14 ticks. */
    private static void beams(class_4587 m, class_4597 vcp, class_243 cam, long now, float delta) {
        // Beams expire after 14 ticks. Expiry happens here, so beams are pruned only while
        // something renders.
        BEAMS.removeIf(b -> now - b.born() > 14);
        if (BEAMS.isEmpty()) return;
        class_4588 vc = vcp.getBuffer(CthLayers.GLOW);
        Matrix4f mat = m.method_23760().method_23761();
        for (Beam b : BEAMS) {
            DomainView.D d = null;
            for (DomainView.D x : DomainView.LIST) if (x.owner.equals(b.owner())) { d = x; break; }
            if (d == null) continue;
            class_243 a = new class_243(d.ex - cam.field_1352, d.ey - cam.field_1351, d.ez - cam.field_1350);
            class_243 z = b.to().method_1020(cam);
            float life = 1f - (now - b.born() + delta) / 14f; // 1 at the start, 0 spent
            if (life <= 0) continue;
            // the eye's own theme hue
            int accent = DomainVisuals.ACCENT[Math.max(0, Math.min(DomainVisuals.ACCENT.length - 1, d.theme))];
            float[] col = CthGlow.soul(accent, 0.6f);
            CthGlow.ribbon(vc, mat,
                    a.field_1352, a.field_1351, a.field_1350,
                    z.field_1352, z.field_1351, z.field_1350,
                    0.05f + 0.07f * life, 0.16f + 0.16f * (1f - life),
                    col[0], col[1], col[2], 0.5f * life, 0.22f * life);
        }
        // Flush the glow layer now when the buffer is immediate.
        if (vcp instanceof class_4597.class_4598 immediate) immediate.method_22994(CthLayers.GLOW);
    }
}
