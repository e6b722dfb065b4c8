package dev.prince.grimwake.cthulhu.companion;

import java.util.Random;

/**
 * Movement model for the eye.  No game types -- every input and output is a
 * plain number.
 *
 * <p>Behaviour modes, each turned into a goal offset around the owner:
 * <ul>
 *   <li><b>orbit</b>  -- idle: a precessing elliptical orbit with random pauses and
 *       direction flips, shaped by tiredness/sleepiness.</li>
 *   <li><b>walk</b>   -- trails behind the owner with a sideways sway.</li>
 *   <li><b>chase</b>  -- trails closely behind when the owner moves fast.</li>
 *   <li><b>siphon</b> -- sits on the owner's side facing the target.</li>
 *   <li><b>scared</b> -- hides close behind the owner.</li>
 *   <li><b>back</b>   -- sits further behind and above the owner.</li>
 *   <li><b>held</b>   -- carried by the owner's hand (see {@link #hold}).</li>
 * </ul>
 *
 * Also: distraction stations, hurry with hysteresis, lean zones, a first-person
 * view keep-out and simple collision against solid blocks, the owner's body and
 * the camera.
 */
public final class EyeFollow {

    // ---------------- public constants ----------------

    /** Behaviour mode IDs.  HELD is set only via {@link #hold}, never derived
     *  in step()'s priority block. */
    public static final int ORBIT = 0, WALK = 1, CHASE = 2, SIPHON = 3, SCARED = 4, BACK = 5, HELD = 6;
    /** Mode names, indexed by mode ID. */
    public static final String[] MODES = {"orbit", "walk", "chase", "siphon", "scared", "back", "held"};
    /** Distraction-station kind names, indexed by kind ID. */
    public static final String[] KINDS = {"creature", "item", "flower", "ore", "water", "light"};

    // ---------------- public input fields ----------------
    public double ox, oy, oz, ovx, ovy, ovz;   // owner foot pos + velocity
    public double eyeH = 1.62;                 // owner eye height
    public double height = 1.8;                // owner body height
    public double bodyYaw;
    public boolean sprinting, flying, calm = true;
    public double cx, cy, cz, lx, ly, lz = 1;  // camera + unit forward
    public boolean firstPerson, hasCamera;
    public double wTired, wSleepy, wScared, wSiphon;
    public boolean siphon, scared, back, hasTarget;
    public double tx, ty, tz;
    public boolean hasLean;
    public double leanX, leanY, leanZ, leanW;
    public Solid solid;
    public boolean watched;
    public boolean placed;

    // movement state
    public double px, py, pz, vx, vy, vz;
    public int mode = ORBIT;
    public double speed, bank;
    public double wHurry, pauseW;
    public double t;
    public boolean hurry;
    /**
     * -99 means "long ago" for time-since tests.
     */
    public double hurryAt = -99, brakeAt = -99, placedAt = -99;
    public double gx, gy, gz;
    /** Distraction state 0=free 1=to station 2=inspecting 3=noticed, holding before returning */
    public int dState;
    public int dKind;
    public double thX, thY, thZ;
    public double dUntil, inspectEnd;
    /**
     * Negative means not yet scheduled.
     */
    public double nextDistract = -1;
    public double noticedAt = -99, inspectAt = -99;
    public boolean inspectEdge, noticedEdge;
    public long distractions, hurries, teleports, blocked;
    public double maxSpeed;
    final Random rng;
    final double seed;
    // internal steering state
    double svx, svy, svz, theta, omega, psi;
    double dir = 1, nextPause = -1, pauseUntil = -99, nextFlip = -1;
    double hurryDist = 2.2;
    double ga, gr = 1.5;
    double pgx, pgy, pgz, gvx, gvy, gvz; // predicted-goal smoothing
    double lastHeading, stuck;
    double ix, iy, iz;
    boolean goalInit;
    boolean idleMode = true, polarSync = true;
    int lastMode = -1;

    public interface Solid { boolean at(double x, double y, double z); }

    public EyeFollow(long seed) {
        this.rng = new Random(seed);
        // Maps the low 10 bits of the seed onto a phase in [0, 2π]. For example, seed 511 gives
        // about π. The phase desynchronises the sine wobbles and the orbit precession between
        // eyes.
        this.seed = (seed & 1023L) / 1023.0 * Math.PI * 2;
        this.dir = rng.nextBoolean() ? 1 : -1;
        this.psi = this.seed;
    }

    // ---------------- helpers ----------------
    static double wrap(double a) { a %= Math.PI * 2; if (a > Math.PI) a -= Math.PI * 2; if (a < -Math.PI) a += Math.PI * 2; return a; }
    static double clamp(double v, double a, double b) { return v < a ? a : v > b ? b : v; }
    /**
     * Frame-rate independent blend factor. With k = 6.67 and dt = 0.05 it gives 1 - e^-0.333 ≈
     * 0.28 of the remaining gap per step.
     */
    static double ease(double k, double dt) { return 1 - Math.exp(-k * dt); }

    // ---------------- lifecycle ----------------
    /** Puts the eye at rest beside the owner at eye height (or above the owner
     *  if that spot is solid) and resets hurry, distraction and goal state. */
    public void place() {
        double rx = -Math.cos(bodyYaw), rz = -Math.sin(bodyYaw);
        px = ox + rx * 1.3; pz = oz + rz * 1.3; py = oy + eyeH + 0.1;
        vx = 0; vy = 0; vz = 0;
        placed = true; placedAt = t; hurry = false; dState = 0;
        goalInit = false; polarSync = true; stuck = 0;
        // The side spot is solid, so the eye is placed 0.5 above the owner's head.
        if (solid != null && solid.at(px, py, pz)) { px = ox; pz = oz; py = oy + height + 0.5; }
    }

    /** Carried by the owner's hand: snaps position and velocity, mode = HELD,
     *  and clears hurry and distraction. */
    public void hold(double x, double y, double z, double ux, double uy, double uz) {
        px = x; py = y; pz = z; vx = ux; vy = uy; vz = uz;
        // lastMode = HELD makes the next step re-seed the polar goal from this position.
        placed = true; mode = HELD; lastMode = HELD;
        hurry = false; dState = 0;
        polarSync = true; goalInit = false;
    }

    // ---------------- distraction: loose-item station ----------------
    public boolean wantsDistraction() {
        // The first call schedules the first distraction 20–45 s out.
        if (nextDistract < 0) nextDistract = t + 20 + rng.nextDouble() * 25;
        double sp = Math.hypot(svx, svz);
        boolean ok = placed && dState == 0 && calm && t >= nextDistract
                && (mode == ORBIT || (mode == WALK && sp < 2.6))
                && !siphon && !scared && !back && !hurry
                && wTired < 0.3 && wSleepy < 0.3 && wScared < 0.1 && wSiphon < 0.1
                && Math.abs(svy) < 2;
        return ok;
    }
    public void noDistraction(double retry) { nextDistract = t + retry; }

    public void distract(double x, double y, double z, int kind) {
        dState = 1; dKind = kind; thX = x; thY = y; thZ = z;
        distractions++; dUntil = t + 7;
        double hx = px - x, hz = pz - z, l = Math.hypot(hx, hz);
        // The eye is on the station, so +x is picked to avoid dividing by zero.
        if (l < 1e-3) { hx = 1; hz = 0; l = 1; }
        ix = x + hx / l * 0.42; iy = y + 0.38; iz = z + hz / l * 0.42;
        // Lifts the inspect point at most 4 times by 0.4; it may stay solid.
        if (solid != null) for (int i = 0; i < 4 && solid.at(ix, iy, iz); i++) iy += 0.4;
    }
    public boolean distracted() { return dState == 1 || dState == 2; }

    // ---------------- step ----------------
    /** One update.  dt is the elapsed time in seconds, now the current time. */
    public void step(double dt, double now) {
        t = now; inspectEdge = false; noticedEdge = false;
        // t and the edge flags update even on a non-positive dt. Returning here keeps dt out of
        // the divisions below.
        if (dt <= 0) return;
        // smooth the owner's velocity
        double k = ease(6.666666666666667, dt);
        svx += (ovx - svx) * k; svy += (ovy - svy) * k; svz += (ovz - svz) * k;
        double sp = Math.hypot(svx, svz);
        double sp3 = Math.sqrt(sp * sp + svy * svy);

        // anchor = owner head
        double hx = ox, hy = oy + eyeH, hz = oz;

        if (!placed) place();
        double farH = Math.sqrt((px - hx) * (px - hx) + (py - hy) * (py - hy) + (pz - hz) * (pz - hz));
        // A teleport back beside the owner. farH becomes 1.3 to match place()'s offset.
        if (farH > 16) { place(); teleports++; farH = 1.3; }

        // ---- fatigue global shaping ----
        double slow = 1 - 0.45 * wTired - 0.35 * wSleepy;
        // Hysteresis: idle is entered below 0.8 and left only above 1.4.
        idleMode = sp < (idleMode ? 1.4 : 0.8);
        boolean fast = sp3 > 4.9 || (flying && sp3 > 3) || (sprinting && sp > 3.5);

        // ---- mode by priority ----
        int m;
        if (back) m = BACK;
        else if (siphon && hasTarget) m = SIPHON;
        else if (scared) m = SCARED;
        else if (fast) m = CHASE;
        else m = idleMode ? ORBIT : WALK;

        // ---- distraction state machine ----
        if (dState == 1 || dState == 2) {
            double oT = Math.sqrt((hx - thX) * (hx - thX) + (oy + 1 - thY) * (oy + 1 - thY) + (hz - thZ) * (hz - thZ));
            boolean breakNow = !calm || siphon || scared || back || fast || wTired > 0.4;
            // Arrival is checked before the break test, so inspectEdge and noticedEdge can both be
            // set in one step.
            if (dState == 1 && Math.sqrt((px - ix) * (px - ix) + (py - iy) * (py - iy) + (pz - iz) * (pz - iz)) < 0.4) {
                dState = 2; inspectAt = t; inspectEdge = true;
                inspectEnd = t + 2.5 + rng.nextDouble() * 2.0;
            }
            if (breakNow) {
                dState = 0; noticedAt = t; noticedEdge = true; startHurry();
                nextDistract = t + 20 + rng.nextDouble() * 40; polarSync = true;
            } else if (oT > 8.5 || (dState == 1 && t > dUntil) || (dState == 2 && (t > inspectEnd || farH > 5.5))) {
                dState = 3; noticedAt = t; noticedEdge = true;
            }
        } else if (dState == 3) {
            // The eye holds in state 3 for 0.4 s, then hurries back and schedules the next
            // distraction 20–60 s out.
            if (t - noticedAt > 0.4) { dState = 0; startHurry(); nextDistract = t + 20 + rng.nextDouble() * 40; polarSync = true; }
        }

        // entering orbit: continue from the current position and motion
        if (m != lastMode && m == ORBIT) { resyncOrbit(); }
        // re-seed the polar goal after HELD or when a resync was requested
        if (lastMode == HELD || polarSync) {
            // Re-seeds the polar steering from the actual position so non-orbit goals blend from
            // where the eye is.
            ga = Math.atan2(pz - oz, px - ox);
            gr = clamp(Math.hypot(px - ox, pz - oz), 0.7, 2.4);
            polarSync = false;
            if (m == ORBIT) resyncOrbit();
        }
        mode = m; lastMode = m;

        // ---- motion heading / basis ----
        double mvx, mvz;
        // Below 0.3 speed the heading falls back to the body's facing, which is the same vector as
        // fbx/fbz.
        if (sp > 0.3) { mvx = svx / sp; mvz = svz / sp; }
        else { mvx = -Math.sin(bodyYaw); mvz = Math.cos(bodyYaw); }
        double pdx = -mvz, pdz = mvx;
        double fbx = -Math.sin(bodyYaw), fbz = Math.cos(bodyYaw);
        double rbx = -Math.cos(bodyYaw), rbz = -Math.sin(bodyYaw);

        double offx, offz, goy, cap, acc;
        boolean direct = false, pausing = false;

        switch (m) {
        case ORBIT: {
            if (nextPause < 0) { nextPause = t + 5 + rng.nextDouble() * 7; nextFlip = t + 12 + rng.nextDouble() * 12; }
            if (t >= nextPause) { pauseUntil = t + 1.2 + rng.nextDouble() * 1.2; nextPause = pauseUntil + 7 + rng.nextDouble() * 7; }
            if (t >= nextFlip) { dir = -dir; nextFlip = t + 12 + rng.nextDouble() * 14; }
            pausing = t < pauseUntil;
            double wT = dir * 0.82 * (1 + 0.35 * Math.sin(0.37 * t + seed)) * (pausing ? 0 : 1)
                    * (0.3 + 0.7 * slow * slow) * (1 - 0.75 * wSleepy) * (watched ? 0.2 : 1);
            // omega eases toward the target so pauses, flips and the watched slowdown ramp rather
            // than snap.
            omega += (wT - omega) * ease(1.6, dt);
            theta += omega * dt;
            psi += 0.05 * dt; // slow precession
            double r = (1.58 + 0.17 * Math.sin(0.29 * t + seed)) * (1 - 0.2 * wTired - 0.22 * wSleepy);
            // An ellipse of 1.1r by 0.9r rotated by psi. For r = 1.58 it is about 1.74 by 1.42.
            double a = r * 1.1, b = r * 0.9, ca = Math.cos(psi), sa = Math.sin(psi), ct = Math.cos(theta), st = Math.sin(theta);
            offx = ca * a * ct - sa * b * st; offz = sa * a * ct + ca * b * st;
            direct = true;
            goy = oy + eyeH + 0.05 + 0.2 * Math.sin(0.43 * t + seed * 1.3) - 0.30 * wTired - 0.32 * wSleepy;
            cap = 3.2 * slow; acc = 5.5 * (0.5 + 0.5 * slow);
            break;
        }
        case WALK: {
            double sway = 0.80 * Math.sin(0.75 * t + seed) + 0.30 * Math.sin(1.9 * t + seed * 2);
            offx = -mvx * 1.55 + pdx * sway; offz = -mvz * 1.55 + pdz * sway;
            goy = oy + eyeH + 0.20 + 0.15 * Math.sin(1.1 * t + seed) - 0.30 * wTired;
            cap = (0.72 * sp3 + 0.35) * (0.6 + 0.4 * slow); acc = 9 * (0.5 + 0.5 * slow);
            break;
        }
        case CHASE: {
            double sway = 0.45 * Math.sin(0.9 * t + seed);
            offx = -mvx * 1.45 + pdx * sway; offz = -mvz * 1.45 + pdz * sway;
            goy = oy + eyeH + 0.25 + (flying ? 0 : 0);
            cap = sp3 * 1.2 + 3.5; acc = 24;
            break;
        }
        case SIPHON: {
            double a = Math.atan2(tz - oz, tx - ox);
            offx = Math.cos(a) * 1.25; offz = Math.sin(a) * 1.25;
            goy = oy + eyeH + 0.30; cap = 6; acc = 18;
            break;
        }
        case SCARED: {
            offx = -fbx * 0.72 + rbx * 0.22; offz = -fbz * 0.72 + rbz * 0.22;
            goy = oy + eyeH - 0.08; cap = 9; acc = 40;
            break;
        }
        default: { // BACK
            offx = -fbx * 1.9; offz = -fbz * 1.9;
            goy = oy + 2.45; cap = 8; acc = 14;
            break;
        }
        }

        // blend weight of the orbit pause
        pauseW += ((pausing ? 1 : 0) - pauseW) * ease(3.0, dt);

        // ---- convert goal offset to polar steering state ----
        double aD = Math.atan2(offz, offx), rD = Math.hypot(offx, offz);
        // The orbit's theta is already continuous, so its offset is used unsmoothed.
        if (direct) { ga = aD; gr = rD; }
        else {
            double rate = m == SCARED ? 7 : m == CHASE ? 5 : m == SIPHON ? 4.5 : 3.5;
            double da = wrap(aD - ga);
            // The angle turns at most rate·dt per step, for example 0.175 rad at rate 3.5 and dt
            // 0.05. The radius eases separately.
            ga = wrap(ga + clamp(da * ease(4.0, dt), -rate * dt, rate * dt));
            gr += (rD - gr) * ease(3.0, dt);
        }
        double nx = ox + Math.cos(ga) * gr, ny = goy, nz = oz + Math.sin(ga) * gr;

        // ---- lean zones bias the GOAL ----
        if (hasLean && leanW != 0 && dState == 0) {
            double ex = leanX - nx, ey = leanY - ny, ez = leanZ - nz;
            double l = Math.sqrt(ex * ex + ey * ey + ez * ez);
            if (l > 1e-3) {
                double w = leanW * (m == ORBIT ? 2.4 : 1), ll = l;
                nx += ex / ll * w; ny += ey / ll * w * 0.5; nz += ez / ll * w;
            }
        }

        // ---- distraction overrides ----
        if (dState == 1) { nx = ix; ny = iy; nz = iz; cap = 2.4; acc = 6; }
        else if (dState == 2) {
            double a = (t - inspectAt) * 1.2;
            nx = ix + 0.18 * Math.cos(a); ny = iy + 0.06 * Math.sin(a * 1.7); nz = iz + 0.18 * Math.sin(a);
            cap = 1.6; acc = 5;
        } else if (dState == 3) { nx = px; ny = py; nz = pz; cap = 0.6; acc = 14; }

        // ---- hurry flag with hysteresis ----
        double d0 = Math.sqrt((px - nx) * (px - nx) + (py - ny) * (py - ny) + (pz - nz) * (pz - nz));
        if (dState == 0) {
            if (!hurry && ((m == WALK && d0 > hurryDist) || (m == ORBIT && d0 > 3.2) || (m == CHASE && d0 > 2.6) || (m == SCARED && d0 > 2.2)))
                startHurry();
            // Hurry ends within 0.55 of the goal. A new random walk threshold of 1.8–2.7 varies
            // the next trigger.
            if (hurry && d0 < 0.55) { hurry = false; if (speed > 2.5) brakeAt = t; hurryDist = 1.8 + rng.nextDouble() * 0.9; }
            if (hurry) { cap = Math.max(cap, (sp3 + 3.2) * (0.7 + 0.3 * slow)); acc = Math.max(acc, m == CHASE ? 22 : 13); }
        }
        // Catch-up when far from the head. With farH = 10 and sp3 = 2 the cap is min(45, 22) = 22.
        if (farH > 6) { cap = Math.max(cap, Math.min(45, sp3 + 8 + 3 * (farH - 6))); acc = Math.max(acc, 55);
            if (dState == 0 && !hurry) startHurry(); }
        wHurry += ((hurry ? 1 : (m == CHASE ? clamp((speed - 4) / 6, 0, 0.8) : 0)) - wHurry) * ease(hurry ? 8 : 3, dt);

        // ---- first-person keep-out: moves the goal, never the body.
        // Goals ahead of the camera within 2 blocks that sit too close to the
        // look ray are lifted along the "up"-from-ray direction just enough to
        // clear it; the normal accel/cap integration then moves the body. ----
        if (firstPerson && hasCamera && !watched) {
            double ex = nx - cx, ey = ny - cy, ez = nz - cz;
            double al = ex * lx + ey * ly + ez * lz;
            if (al > 0 && al < 2) {
                // For a unit forward vector this is world-up minus its forward component, and its
                // length is √(1 - ly²). The ul > 0.2 test skips the keep-out when |ly| exceeds
                // about 0.98, meaning the view is nearly straight up or down.
                double ux = -ly * lx, uy = 1 - ly * ly, uz = -ly * lz; // (0,1,0) minus its projection onto forward
                double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
                if (ul > 0.2) {
                    ux /= ul; uy /= ul; uz /= ul; // unit "up from ray"
                    // perpendicular vector from the ray to the goal
                    double qx = ex - lx * al, qy = ey - ly * al, qz = ez - lz * al;
                    double qv = qx * ux + qy * uy + qz * uz; // how far up it sits
                    double hx2 = qx - ux * qv, hy2 = qy - uy * qv, hz2 = qz - uz * qv;
                    double qh = Math.sqrt(hx2 * hx2 + hy2 * hy2 + hz2 * hz2); // sideways distance from ray
                    double need = al * 0.36 + 0.3; // comfort radius 0.30 at 0, 1.02 at 2 blocks
                    if (qh < need) {
                        // want is how far along "up" the goal must sit for its distance from the
                        // ray to reach need. At al = 1, need is 0.66; with qh = 0.3, want ≈ 0.59.
                        double want = Math.sqrt(need * need - qh * qh);
                        if (qv < want) {
                            double lift = want - qv;
                            nx += ux * lift; ny += uy * lift; nz += uz * lift;
                        }
                    }
                }
            }
        }

        // geometry rejection of the goal
        if (solid != null && solid.at(nx, ny, nz)) {
            boolean ok = false;
            for (int i = 0; i < 4 && !ok; i++) { ny += 0.5; ok = !solid.at(nx, ny, nz); }
            if (!ok) {
                // All four lifts failed, so ny is 2 above the original goal and by is the original
                // height. The goal is then stepped in quarters toward 0.3 above the head. If every
                // point is solid, the last one is kept.
                double bx = nx, by = ny - 2, bz = nz;
                for (int i = 1; i <= 4 && !ok; i++) { double f = i / 4.0; nx = bx + (hx - bx) * f; ny = by + (hy + 0.3 - by) * f; nz = bz + (hz - bz) * f; ok = !solid.at(nx, ny, nz); }
            }
        }
        gx = nx; gy = ny; gz = nz;

        // goal velocity estimate, smoothed and capped
        if (!goalInit) { pgx = nx; pgy = ny; pgz = nz; gvx = svx; gvy = svy; gvz = svz; goalInit = true; }
        double rgx = (nx - pgx) / dt, rgy = (ny - pgy) / dt, rgz = (nz - pgz) / dt;
        double rl = Math.sqrt(rgx * rgx + rgy * rgy + rgz * rgz), lim = sp3 + 6;
        // Limits the goal's raw speed to sp3 + 6. Without this, jumps from place(), mode switches
        // or geometry rejection would give a huge feed-forward velocity.
        if (rl > lim) { rgx *= lim / rl; rgy *= lim / rl; rgz *= lim / rl; }
        double gk = ease(12.5, dt);
        gvx += (rgx - gvx) * gk; gvy += (rgy - gvy) * gk; gvz += (rgz - gvz) * gk;
        pgx = nx; pgy = ny; pgz = nz;

        // Holding in state 3: the goal is the current position and there is no feed-forward, so
        // the eye brakes in place.
        if (dState == 3) { gvx = 0; gvy = 0; gvz = 0; }

        // ================= fixed-step integration =================
        int n = Math.max(1, (int) Math.ceil(dt * 120));
        double h = dt / n, aB = acc * 1.5;
        for (int i = 0; i < n; i++) {
            double ex = gx - px, ey = gy - py, ez = gz - pz, d = Math.sqrt(ex * ex + ey * ey + ez * ez);
            // Approach speed is the speed that can still stop within d under braking aB = 1.5·acc.
            // Near the goal it is capped at 4.5·d. With acc 6 and d = 1 this gives min(√18, 4.5) ≈
            // 4.24; at d = 0.1 it gives 0.45.
            double appr = d < 1e-6 ? 0 : Math.min(Math.sqrt(2 * aB * d), 4.5 * d);
            double dx = gvx, dy = gvy, dz = gvz;
            if (d > 1e-6) { dx += ex / d * appr; dy += ey / d * appr; dz += ez / d * appr; }
            double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dl > cap) { dx *= cap / dl; dy *= cap / dl; dz *= cap / dl; }
            // This is the acceleration that would reach the desired velocity within one substep,
            // limited to acc. The desired velocity is goal feed-forward plus approach, already
            // capped at cap.
            double ax = (dx - vx) / h, ay = (dy - vy) / h, az = (dz - vz) / h, alen = Math.sqrt(ax * ax + ay * ay + az * az);
            if (alen > acc) { ax *= acc / alen; ay *= acc / alen; az *= acc / alen; }
            vx += ax * h; vy += ay * h; vz += az * h;
            if (solid != null) {
                if (solid.at(px, py, pz)) {
                    // While inside a solid the eye is pushed up at at least 2.5. After 0.75 s
                    // stuck it is dropped above the owner's head with zero velocity.
                    stuck += h; vy = Math.max(vy, 2.5);
                    if (stuck > 0.75) { px = hx; py = oy + height + 0.45; pz = hz; vx = vy = vz = 0; stuck = 0; }
                } else {
                    stuck = 0;
                    boolean hit = false;
                    // Each axis is probed one substep plus 0.2 ahead. A hit reflects that axis at
                    // 15% of its speed.
                    if (Math.abs(vx) > 1e-5 && solid.at(px + vx * h + Math.signum(vx) * 0.2, py, pz)) { vx *= -0.15; hit = true; }
                    if (Math.abs(vy) > 1e-5 && solid.at(px, py + vy * h + Math.signum(vy) * 0.2, pz)) { vy *= -0.15; hit = true; }
                    if (Math.abs(vz) > 1e-5 && solid.at(px, py, pz + vz * h + Math.signum(vz) * 0.2)) { vz *= -0.15; hit = true; }
                    // Catches a diagonal corner that no single-axis probe saw.
                    if (!hit && solid.at(px + vx * h, py + vy * h, pz + vz * h)) { vx *= -0.15; vz *= -0.15; hit = true; }
                    // A small upward push is applied only when the space 0.45 above is open.
                    if (hit) { blocked++; if (!solid.at(px, py + 0.45, pz)) vy += 10 * h; }
                }
            }
            px += vx * h; py += vy * h; pz += vz * h;
            // owner body cylinder (radius 0.72)
            double ax0 = ox + svx * 0.05, az0 = oz + svz * 0.05;
            double bx = px - ax0, bz = pz - az0, br = Math.hypot(bx, bz);
            if (py > oy - 0.3 && py < oy + height + 0.45 && br < 0.72) {
                if (br < 1e-4) { bx = Math.cos(ga); bz = Math.sin(ga); br = 1; }
                px = ax0 + bx / br * 0.72; pz = az0 + bz / br * 0.72;
                // Only the inward radial velocity is removed, so sliding along the body is kept.
                double vin = (vx * bx + vz * bz) / br;
                if (vin < 0) { vx -= vin * bx / br; vz -= vin * bz / br; }
            }
            // camera-eye sphere
            if (hasCamera) {
                double qx = px - cx, qy = py - cy, qz = pz - cz, ql = Math.sqrt(qx * qx + qy * qy + qz * qz);
                if (ql < 0.75) {
                    if (ql < 1e-4) { qx = 0; qy = 1; qz = 0; ql = 1; }
                    px = cx + qx / ql * 0.75; py = cy + qy / ql * 0.75; pz = cz + qz / ql * 0.75;
                    double vin = (vx * qx + vy * qy + vz * qz) / ql;
                    if (vin < 0) { vx -= vin * qx / ql; vy -= vin * qy / ql; vz -= vin * qz / ql; }
                }
            }
        }
        speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (speed > maxSpeed) maxSpeed = speed;

        double hs = Math.hypot(vx, vz), bankT = 0;
        // Below 0.4 horizontal speed the heading is not updated and bank eases back to 0.
        if (hs > 0.4) {
            double hd = Math.toDegrees(Math.atan2(-vx, vz));
            // Turn rate is in deg/s and the bank leans against the turn. For example, 90 deg/s at
            // speed 2 gives -21.6, clamped to ±38.
            double rate = Math.toDegrees(wrap(Math.toRadians(hd - lastHeading))) / dt;
            lastHeading = hd;
            bankT = clamp(-rate * hs * 0.12, -38, 38);
        }
        bank += (bankT - bank) * ease(6.0, dt);
    }

    /**
     * Idempotent, so hurries counts only rising edges.
     */
    void startHurry() { if (hurry) return; hurry = true; hurryAt = t; hurries++; }
    void resyncOrbit() {
        // r is at least 0.5 so tang cannot blow up when the eye is over the owner.
        double dx = px - ox, dz = pz - oz, r = Math.max(0.5, Math.hypot(dx, dz));
        double rr = 1.58 * (1 - 0.2 * wTired - 0.22 * wSleepy);
        double a = rr * 1.1, b = rr * 0.9, ca = Math.cos(psi), sa = Math.sin(psi);
        // Inverts the orbit ellipse formula: rotate the offset by -psi, divide by the axes a and
        // b, and take the angle. This makes the orbit resume at the eye's current bearing.
        theta = Math.atan2((-sa * dx + ca * dz) / b, (ca * dx + sa * dz) / a);
        // Angular velocity around the owner in rad/s. The direction flips only above 0.15 so
        // near-radial motion keeps the old dir. omega is clamped to the 0.82 base orbit rate.
        double tang = (dx * vz - dz * vx) / (r * r);
        if (Math.abs(tang) > 0.15) dir = Math.signum(tang);
        omega = clamp(tang, -0.82, 0.82);
    }
}
