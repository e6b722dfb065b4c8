package dev.prince.grimwake.cthulhu.charm.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.cthulhu.charm.CharmArmor;
import dev.prince.grimwake.cthulhu.charm.CharmConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;

/**
 * Poissons compagnons des porteurs du charme — simulation + rendu CÔTÉ CLIENT.
 *
 * Au repos, chaque poisson orbite autour du porteur ; en mouvement, il se
 * place en queue (derrière / sur le côté) selon la direction du porteur.
 *
 * ── API utilisée aux hook points ──
 *   CharmPetsClient.render(ctx)   CharmPetsClient.reset()
 */
public final class CharmPetsClient {

    private CharmPetsClient() {}

    // ════════════════════════════════════════════════════════════════════════
    //  PARAMÈTRES
    // ════════════════════════════════════════════════════════════════════════
    private static final double RANGE = 48.0; // distance de rendu max des essaims

    /** Un poisson : son état physique, sa seed fixe, ses offsets. */
    private static final class Fish {
        final long seed;
        final int index;
        // Position / vitesse en 3D.
        double x, y, z, vx, vy, vz;
        // ── HEADING ──
        // Direction de nage LISSÉE : c'est elle (et pas la vélocité instantanée)
        // qui oriente le sprite.
        double hx, hy, hz = 1;
        /** Angle polaire de l'orbite autour du porteur. */
        double angle;
        /** Vitesse angulaire signée (rad/s). */
        final double omega;
        /** Rayon orbital propre. */
        final double radius;
        /** Hauteur d'orbite (blocs au-dessus des pieds). */
        final double height;
        /** Fréquence de dérive verticale. */
        final double bob;
        /** Distance derrière le porteur en queue (blocs). */
        final double back;
        /** Décalage latéral en queue (blocs, signé). */
        final double side;
        /** Altitude relative de repos en queue. */
        final double high;
        /** Phases individuelles (sinusoïdes). */
        final double ph1, ph2, ph3;

        Fish(long seed, int index) {
            this.seed = seed;
            this.index = index;
            double r1 = CharmFishFx.h(seed + 1), r2 = CharmFishFx.h(seed + 2);
            double r3 = CharmFishFx.h(seed + 3), r4 = CharmFishFx.h(seed + 4);
            double r5 = CharmFishFx.h(seed + 5);
            this.omega = (r1 < 0.5 ? -1 : 1) * (0.30 + 0.30 * r2);
            // Stepping by 0.381966 per index spreads radii across 1.8 + 2.2 × fraction. Index 0
            // gives 1.8 plus jitter, and index 1 gives about 2.64 plus jitter.
            this.radius = 1.8 + 2.2 * ((index * 0.381966 + r3 * 0.45) % 1.0);
            this.height = 0.5 + 1.8 * r4;
            this.bob = 0.7 + 0.6 * r5;
            this.back = 1.6 + 2.0 * ((index * 0.618034 + r2 * 0.3) % 1.0);
            // Even indices sit on one side and odd ones on the other, so the tail splits left and
            // right.
            this.side = (index % 2 == 0 ? 1 : -1) * (0.6 + 1.2 * r3);
            this.high = 0.6 + 1.6 * r5;
            this.ph1 = r1 * Math.PI * 2;
            this.ph2 = r2 * Math.PI * 2;
            this.ph3 = r3 * Math.PI * 2;
            this.angle = r4 * Math.PI * 2;
            // The swim phase starts at ph3 so fish of one school do not undulate in step.
            this.swim = this.ph3;
        }

        /** Secondes écoulées depuis le placement. */
        double age;
        /** Vitesse au diagnostic précédent. */
        double prevSpeed = -1;
        /** Phase de nage du dernier rendu (contrôle de recul). */
        double clock;
        /** Cap lissé du diagnostic précédent (turn). */
        double prevHx, prevHy, prevHz;
        boolean placed;
        /** Temps de nage cumulé : phase du sinus (corps ondulant). */
        double swim;
    }

    /** Un essaim = un porteur. */
    private static final class School {
        final UUID id;
        final List<Fish> fish = new ArrayList<>();
        /** Position d'ancrage (arrêt du porteur). */
        double ax, ay, az;
        /** Depuis quand le porteur est immobile. */
        double still;
        double speedNow;
        double lastX, lastY, lastZ;
        double lastNow = -1;
        /** Vélocité lissée (blocs/s) du porteur. */
        double velX, velY, velZ;
        /** Direction courante lissée (cap cible 3D, normalisée). */
        double dirX, dirY, dirZ = 1;
        boolean idle = true;
        /** 1 = orbite autour du porteur (repos), 0 = en queue (mouvement). */
        double blend = 1.0;
        double seen;
        boolean init;

        School(UUID id) {
            this.id = id;
        }
    }

    private static final Map<UUID, School> SCHOOLS = new HashMap<>();
    private static double lastFrameNow = -1;

    public static void reset() {
        SCHOOLS.clear();
        lastFrameNow = -1;
        resetStats();
    }

    // ── diagnostic : accumulateurs de min/max, lus par la télémétrie ──
    public static int lastSchools, lastFish;                         // vus ce frame

    /**
     * Minimum accumulators start at 99 so the first sample always replaces them.
     */
    public static double minAboveFeet = 99, maxAccel, maxTurnDeg, maxSpeed = 0, minSpeed = 99;
    public static double maxFromWearer, minFromWearer = 99;
    public static double maxBlendRate;                               // |dblend/dt| max
    /** Distance max au porteur parmi les poissons du JOUEUR LOCAL (dernier frame). */
    public static double curFarthest;
    /** Retours en arrière de la phase de nage — doit rester à zéro. */
    public static long clockBreaks, framesDrawn;

    public static void resetStats() {
        minAboveFeet = 99; maxAccel = 0; maxTurnDeg = 0; maxSpeed = 0; minSpeed = 99;
        maxFromWearer = 0; minFromWearer = 99;
        maxBlendRate = 0; clockBreaks = 0;
    }

    /** Combien de compagnons ce joueur veut selon l'armure portée. */
    public static int wanted(class_1657 p) {
        CharmArmor.Worn w = CharmArmor.worn(p);
        // The result is the smallest of petsPerWearer (floored at 0), 5 and fishFor. With
        // petsPerWearer = 3 and fishFor = 4 it is 3, and with no armor worn it is 0.
        return w.any() ? Math.min(Math.max(0, CharmConfig.petsPerWearer),
                Math.min(5, CharmArmor.fishFor(w.pieces()))) : 0;
    }

    /** Hermite. */
    private static double smooth(double x) {
        x = class_3532.method_15350(x, 0, 1);
        // Smoothstep on x clamped to [0, 1]: 0.5 gives 0.5, and 0.25 gives 0.15625.
        return x * x * (3 - 2 * x);
    }

    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    public static void render(WorldRenderContext ctx) {
        long pf = GrimProfiler.start();
        // stop is in finally, so the timing is recorded even if rendering throws.
        try { render0(ctx); } finally { GrimProfiler.stop(3, pf); }
    }

    private static void render0(WorldRenderContext ctx) {
        class_4587 m = ctx.matrixStack();
        class_4597 vcp = ctx.consumers();
        class_310 c = class_310.method_1551();
        class_638 world = c.field_1687;
        // Counters are zeroed before the early returns, so telemetry never shows the previous
        // frame's counts.
        lastSchools = 0; lastFish = 0;
        if (m == null || vcp == null || world == null || c.field_1724 == null) return;
        int level = OriginFxGate.level(3);
        if (level <= 0) return;
        // frustum du frame, utilisé par RenderSafe.inView.
        RenderSafe.frustum = ctx.frustum();

        class_243 cam = ctx.camera().method_19326();
        float delta = ctx.tickDelta();
        // World ticks are converted to seconds at 20 ticks per second. tickDelta adds the partial
        // tick, so time is smooth between ticks.
        double now = (world.method_8510() + delta) / 20.0;
        // dt is capped at 0.1 s, so a stall or pause advances the simulation by at most 0.1 s. The
        // first frame after reset gives 0.
        double dt = lastFrameNow < 0 ? 0 : class_3532.method_15350(now - lastFrameNow, 0, 0.1);
        lastFrameNow = now;
        CharmConfig.load();

        // Porteurs à portée, PROCHES D'ABORD (ils prennent les quotas).
        List<class_1657> ws = new ArrayList<>();
        for (class_1657 p : world.method_18456()) {
            if (p.method_31481() || p.method_7325()) continue;
            if (wanted(p) <= 0) continue;
            if (p.method_30950(delta).method_1025(cam) > RANGE * RANGE) continue;
            ws.add(p);
        }
        // Prune runs even with nobody in range, so stale schools still expire.
        if (ws.isEmpty()) { prune(now); return; }
        // Nearest first, so when maxSchools or ceiling run out, the closest wearers are the ones
        // drawn.
        ws.sort((a, b) -> Double.compare(a.method_30950(delta).method_1025(cam),
                b.method_30950(delta).method_1025(cam)));

        int maxSchools = level >= 2 ? 8 : 4, perSchool = level >= 2 ? 5 : 3,
            ceiling = level >= 2 ? 30 : 12, fishDrawn = 0, schools = 0;
        int variant = CharmCrown.myVariant;
        for (class_1657 p : ws) {
            if (schools >= maxSchools || fishDrawn >= ceiling) break;
            // The school is updated before the view test, so off-screen wearers keep simulating
            // and keep their seen time fresh. Skipping update here would let prune drop them after
            // 3 s.
            School s = SCHOOLS.computeIfAbsent(p.method_5667(), School::new);
            s.seen = now;
            class_243 at = p.method_30950(delta);
            update(s, p, at, now, dt, Math.min(perSchool, wanted(p)));
            if (!RenderSafe.inView(at.field_1352, at.field_1351 + 1, at.field_1350, 6.5)) continue;
            double dist = Math.sqrt(at.method_1025(cam));
            // Fully opaque up to 38 blocks, fading to zero at 48. At 43 blocks smooth(0.5) gives
            // 0.5.
            float distFade = (float) smooth((RANGE - dist) / 10.0);
            int drawn = 0;
            for (var f : s.fish) {
                if (fishDrawn >= ceiling) break;
                // Peak alpha is 0xA8 / 255 ≈ 0.66. A fish fades in over its first 0.8 s of age.
                float alpha = 0xA8 / 255f * distFade * (float) smooth(f.age / 0.8);
                // Compte les reculs de la phase de nage depuis le dernier dessin.
                double clock = f.swim;
                if (f.clock > clock + 1e-9) clockBreaks++;
                f.clock = clock;
                boolean drew = CharmFishFx.fish(m, vcp, cam, f.x, f.y, f.z,
                    f.hx, f.hy, f.hz,
                    0.34f, alpha, "swim", clock, f.seed, -1, variant,
                    false, true);
                if (drew) { drawn++; fishDrawn++; }
            }
            if (drawn > 0) {
                // A school counts toward maxSchools and offers a light only if at least one of its
                // fish was actually drawn.
                schools++;
                FishLight.offer(s.id.getLeastSignificantBits(), at.field_1352, at.field_1351, at.field_1350);
            }
        }
        FishLight.draw(vcp, m, cam, now);
        lastSchools = schools; lastFish = fishDrawn;
        if (fishDrawn > 0) framesDrawn++;
        prune(now);
    }

    private static void prune(double now) {
        Iterator<School> it = SCHOOLS.values().iterator();
        // A school unseen for more than 3 s is dropped along with its fish state.
        while (it.hasNext()) { if (now - it.next().seen > 3.0) it.remove(); }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  SIMULATION + ancrage orbital
    // ════════════════════════════════════════════════════════════════════════
    private static void update(School s, class_1657 p, class_243 at, double now, double dt, int want) {
        if (!s.init) {
            s.init = true; s.lastX = at.field_1352; s.lastY = at.field_1351; s.lastZ = at.field_1350;
            s.ax = at.field_1352; s.ay = at.field_1351; s.az = at.field_1350; s.still = now; s.lastNow = now;
            // direction initiale : le regard du porteur.
            double yr = Math.toRadians(p.method_36454());
            // Yaw 0 gives dir (0, 0, 1), and yaw 90 gives dir (-1, 0, 0).
            s.dirX = -Math.sin(yr); s.dirZ = Math.cos(yr);
        }
        // un saut de plus de 24 blocs est traité comme une téléportation.
        double jump = Math.sqrt((at.field_1352 - s.lastX) * (at.field_1352 - s.lastX)
            + (at.field_1351 - s.lastY) * (at.field_1351 - s.lastY)
            + (at.field_1350 - s.lastZ) * (at.field_1350 - s.lastZ));
        // A jump of more than 24 blocks zeroes the smoothed velocity instead of feeding it a huge
        // spike. It also forces every fish back onto the orbit below.
        boolean teleported = jump > 24;
        if (dt > 0 && !teleported) {
            // vélocité du porteur lissée (k = 14/s).
            double k = Math.min(1, dt * 14);
            s.velX += ((at.field_1352 - s.lastX) / dt - s.velX) * k;
            s.velY += ((at.field_1351 - s.lastY) / dt - s.velY) * k;
            s.velZ += ((at.field_1350 - s.lastZ) / dt - s.velZ) * k;
        } else if (teleported) { s.velX = 0; s.velY = 0; s.velZ = 0; }
        s.lastX = at.field_1352; s.lastY = at.field_1351; s.lastZ = at.field_1350;
        double hv = Math.hypot(s.velX, s.velZ);
        double wSpeed = Math.sqrt(s.velX * s.velX + s.velY * s.velY + s.velZ * s.velZ);
        // Déplacement 3D (vol, nage, chute rapide) : la direction garde sa composante verticale.
        boolean glide = p.method_6128() || p.method_5681()
                || (p.method_5799() && wSpeed > 0.6) || wSpeed > 9;
        // Direction cible = direction du mouvement (conservée au repos).
        if (wSpeed > 0.4) {
            if (glide) { s.dirX = s.velX / wSpeed; s.dirY = s.velY / wSpeed; s.dirZ = s.velZ / wSpeed; }
            else if (hv > 0.4) { s.dirX = s.velX / hv; s.dirZ = s.velZ / hv; s.dirY = 0; }
        } else s.dirY *= 0.9; // au repos : le tangage retombe à plat

        // Ancrage : le porteur repart au-delà de 0.25 bloc, redevient immobile
        // après 0.75 s à moins de 0.1 bloc de l'ancre.
        double d = Math.sqrt((at.field_1352 - s.ax) * (at.field_1352 - s.ax)
            + (at.field_1351 - s.ay) * (at.field_1351 - s.ay) + (at.field_1350 - s.az) * (at.field_1350 - s.az));
        // Hysteresis: the wearer leaves idle past 0.25 blocks. Idle returns only after 0.75 s
        // within 0.1 blocks of the anchor. While moving, the anchor follows the wearer whenever it
        // drifts beyond 0.1 blocks.
        if (s.idle) { if (d > 0.25) { s.idle = false; s.ax = at.field_1352; s.ay = at.field_1351; s.az = at.field_1350; s.still = now; } }
        else if (d < 0.10) { if (now - s.still >= 0.75) s.idle = true; }
        else { s.ax = at.field_1352; s.ay = at.field_1351; s.az = at.field_1350; s.still = now; }

        double target = s.idle ? 1 : 0;
        double blendBefore = s.blend;
        // Blend changes by at most dt / 0.9 per frame, so a full switch between tail and orbit
        // takes 0.9 s.
        s.blend += class_3532.method_15350(target - s.blend, -dt / 0.9, dt / 0.9);
        if (dt > 0) maxBlendRate = Math.max(maxBlendRate, Math.abs(s.blend - blendBefore) / dt);

        // Réconciliation du nombre de poissons avec le quota.
        while (s.fish.size() > want) s.fish.remove(s.fish.size() - 1);

        // Seeds depend only on the wearer UUID and the fish index (base + index * 7919). A fish
        // removed and re-added at the same index therefore gets the same seed and offsets.
        long base = s.id.getLeastSignificantBits() ^ (s.id.getMostSignificantBits() * 31);
        while (s.fish.size() < want) s.fish.add(new Fish(base + s.fish.size() * 7919L, s.fish.size()));
        int n = s.fish.size();
        double t = now;
        // At rest vmax is 1.6. At 5 blocks/s it is 1.35 * 5 + 1 = 7.75.
        double vmax = Math.max(1.6, 1.35 * wSpeed + 1.0);
        double bl = smooth(s.blend);
        // fastK is 0 at 3.5 blocks/s or less and 1 at 9.5 or more.
        double fastK = smooth((wSpeed - 3.5) / 6.0);
        double wPlane = glide ? 1 : 0;
        double wearerFarthest = 0;
        for (int i = 0; i < n; i++) {
            Fish f = s.fish.get(i);
            f.age += dt;

            // ── ORBITE ── autour du porteur.
            f.angle += f.omega * dt;
            double r = f.radius * (1.0 + 0.07 * Math.sin(t * 0.6 + f.ph1));
            double ox = at.field_1352 + Math.cos(f.angle) * r;
            // The 0.92 factor makes the orbit slightly elliptical.
            double oz = at.field_1350 + Math.sin(f.angle) * r * 0.92;
            // bornes 0.4‥2.6 au-dessus des pieds.
            double oy = at.field_1351 + class_3532.method_15350(f.height + 0.16 * Math.sin(t * f.bob + f.ph2), 0.4, 2.6);

            // ── QUEUE ── derrière et sur le côté du porteur, resserrée à grande vitesse / en vol.
            double back = lerp(f.back, 1.6 + 0.5 * ((f.index * 0.618034) % 1.0), Math.max(fastK, wPlane * 0.8));
            double side = f.side * lerp(1.0, 0.6, fastK);
            double high = lerp(f.high, 0.9 + 0.5 * ((f.index * 0.381966) % 1.0), Math.max(fastK, wPlane * 0.8));
            // (-dirZ, dirX) is the horizontal perpendicular to the direction, so side shifts the
            // fish sideways relative to travel.
            double fx = at.field_1352 - s.dirX * back - s.dirZ * side + 0.18 * Math.sin(t * 0.8 + f.ph1);
            double fz = at.field_1350 - s.dirZ * back + s.dirX * side + 0.18 * Math.cos(t * 0.7 + f.ph2);
            double fy = at.field_1351 - s.dirY * back + class_3532.method_15350(high + 0.12 * Math.sin(t * f.bob + f.ph2), 0.4, 2.6);

            // Cible : mélange queue ↔ orbite selon le blend.
            double tx = lerp(fx, ox, bl);
            double ty = lerp(fy, oy, bl);
            double tz = lerp(fz, oz, bl);

            // ── PLACEMENT ── sur l'orbite au premier passage, après téléportation
            // ou si le poisson est à plus de 24 blocs du porteur.
            if (!f.placed || teleported || Math.sqrt((f.x - at.field_1352) * (f.x - at.field_1352)
                    + (f.y - at.field_1351) * (f.y - at.field_1351) + (f.z - at.field_1350) * (f.z - at.field_1350)) > 24) {
                f.x = ox; f.y = oy; f.z = oz; f.placed = true;
                // vitesse initiale tangente à l'orbite.
                double ta = f.angle + Math.signum(f.omega) * Math.PI / 2.0;
                f.vx = -Math.sin(ta) * 0.8; f.vz = Math.cos(ta) * 0.8; f.vy = 0;
                f.hx = f.vx; f.hy = 0; f.hz = f.vz;
                // The heading is normalised in the horizontal plane because the initial velocity
                // has no vertical part.
                double hl = Math.hypot(f.hx, f.hz); if (hl > 1e-6) { f.hx /= hl; f.hz /= hl; }
                // Only a teleport restarts the fade. A fish recalled from more than 24 blocks away
                // stays visible.
                if (teleported) f.age = 0; // réapparition en fondu
            }

            // On the first frame dt is 0. Placement still happens, but motion and diagnostics are
            // skipped, and the per-second rates below would divide by zero.
            if (dt <= 0) continue;
            double ovx = f.vx, ovy = f.vy, ovz = f.vz;

            // ── MOUVEMENT ── ressort amorti vers la cible, en sous-pas de 30 ms max.
            double ex = tx - f.x, ey = ty - f.y, ez = tz - f.z;
            double lag = Math.sqrt(ex * ex + ey * ey + ez * ez);
            double w = 5.0 + 4.0 * smooth((lag - 1.5) / 3.0); // raideur 5‥9 selon le retard
            // Sub-steps of at most 30 ms keep the spring stable at low frame rates. With dt = 0.1
            // this gives sub = 4 and h = 0.025. dt is positive here, so sub is at least 1.
            int sub = (int) Math.ceil(dt / 0.030);
            double h = dt / sub;
            for (int q = 0; q < sub; q++) {
                ex = tx - f.x; ey = ty - f.y; ez = tz - f.z;
                // vitesse du porteur en anticipation, réduite au repos.
                double wk = 1.0 - 0.5 * bl;
                double wvx = s.velX * wk, wvy = s.velY * wk, wvz = s.velZ * wk;
                // The damping term 2w makes the spring critically damped toward the target while
                // matching the wearer's velocity, so it does not overshoot.
                f.vx += (w * w * ex + 2 * w * (wvx - f.vx)) * h;
                f.vy += (w * w * ey + 2 * w * (wvy - f.vy)) * h;
                f.vz += (w * w * ez + 2 * w * (wvz - f.vz)) * h;
                double sp0 = Math.sqrt(f.vx * f.vx + f.vy * f.vy + f.vz * f.vz);
                // The cap grows by 1.5 blocks/s per block of lag beyond 3, so a fish left far
                // behind can catch up.
                double cap = vmax + 1.5 * Math.max(0, lag - 3.0); // plafond élargi quand le retard est grand
                if (sp0 > cap) { double c = cap / sp0; f.vx *= c; f.vy *= c; f.vz *= c; }
                f.x += f.vx * h; f.y += f.vy * h; f.z += f.vz * h;
            }

            // ── SÉPARATION ── entre poissons du même essaim (3D).
            for (int j = 0; j < n; j++) {
                if (j == i) continue;
                Fish o = s.fish.get(j);
                ex = f.x - o.x; ey = f.y - o.y; ez = f.z - o.z;
                double el = Math.sqrt(ex * ex + ey * ey + ez * ez);
                // The lower bound avoids dividing by a near-zero distance when two fish coincide.
                // Fish after i see already-moved positions of earlier ones.
                if (el < 1.1 && el > 1e-4) {
                    double q = (1.1 - el) / 1.1 * 3.0 * dt / el;
                    f.vx += ex * q; f.vy += ey * q; f.vz += ez * q;
                }
            }
            // ── REPOUSSOIR DE CORPS ── horizontal, écarte les poissons du porteur.
            ex = f.x - at.field_1352; ez = f.z - at.field_1350;
            double bd = Math.hypot(ex, ez);
            // The body push applies only below head height plus 0.4, so fish above the wearer are
            // not pushed out.
            if (bd < 1.0 && f.y < at.field_1351 + p.method_17682() + 0.4 && bd > 1e-4) {
                double q = (1.0 - bd) * 4.0 * dt / bd;
                f.vx += ex * q; f.vz += ez * q;
            }
            // ── LAISSE ── attraction au-delà de 5.5 blocs, recadrage dur au-delà de 5.9.
            double dx = at.field_1352 - f.x, dy = at.field_1351 + 0.9 - f.y, dz = at.field_1350 - f.z;
            double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The upper bound of 24 leaves distant fish to the placement step on the next frame
            // instead of dragging them.
            if (dl > 5.5 && dl < 24.0) {
                double pull = (dl - 5.5) * 10.0 * dt / dl;
                f.vx += dx * pull; f.vy += dy * pull; f.vz += dz * pull;
            }
            // Hard clamp: the fish is moved to exactly 5.9 blocks from a point 0.9 above the
            // wearer's feet.
            if (dl > 5.9 && dl < 24.0) { double q = (dl - 5.9) / dl; f.x += dx * q; f.y += dy * q; f.z += dz * q; }

            // Vitesse PLANCHER : un poisson ne s'arrête jamais.
            double sp = Math.sqrt(f.vx * f.vx + f.vy * f.vy + f.vz * f.vz);
            if (sp < 0.45) {
                if (sp > 1e-5) { double q = 0.45 / sp; f.vx *= q; f.vy *= q; f.vz *= q; }
                else { f.vx = f.hx * 0.45; f.vy = f.hy * 0.45; f.vz = f.hz * 0.45; }
            }
            // Jamais sous 0.3 bloc au-dessus des pieds.
            if (f.y < at.field_1351 + 0.3) { f.y = at.field_1351 + 0.3; if (f.vy < 0) f.vy = 0; }

            // ── HEADING ── suit la vélocité, tangage borné.
            sp = Math.sqrt(f.vx * f.vx + f.vy * f.vy + f.vz * f.vz);
            if (sp > 1e-4) {
                double q = Math.min(1, dt * 6);
                double nx = f.hx + (f.vx / sp - f.hx) * q;
                double ny = f.hy + (f.vy / sp - f.hy) * q;
                double nz = f.hz + (f.vz / sp - f.hz) * q;
                ny = class_3532.method_15350(ny, -0.42, 0.42);
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (nl > 1e-6) { f.hx = nx / nl; f.hy = ny / nl; f.hz = nz / nl; }
            }
            // The undulation rate goes from 1× at rest to 1.8× at 8 blocks/s or more. It only
            // increases, which is why clockBreaks should stay zero.
            f.swim += dt * (1.0 + 0.8 * smooth(sp / 8.0)); // ondulation plus rapide avec la vitesse
            {
                double dw = Math.sqrt((f.x - at.field_1352) * (f.x - at.field_1352) + (f.y - at.field_1351) * (f.y - at.field_1351)
                    + (f.z - at.field_1350) * (f.z - at.field_1350));
                wearerFarthest = Math.max(wearerFarthest, dw);
            }

            // Diagnostic, après le fondu d'apparition.
            if (f.age > 0.6) {
                double acc = Math.sqrt((f.vx - ovx) * (f.vx - ovx) + (f.vy - ovy) * (f.vy - ovy)
                    + (f.vz - ovz) * (f.vz - ovz)) / dt;
                maxAccel = Math.max(maxAccel, acc);
                double dot = class_3532.method_15350(f.hx * f.prevHx + f.hy * f.prevHy + f.hz * f.prevHz, -1, 1);
                // prevSpeed starts at -1, so the first sampled frame has no previous heading and
                // no turn is recorded.
                if (f.prevSpeed >= 0) maxTurnDeg = Math.max(maxTurnDeg, Math.toDegrees(Math.acos(dot)));
                f.prevHx = f.hx; f.prevHy = f.hy; f.prevHz = f.hz;
                f.prevSpeed = sp;
                maxSpeed = Math.max(maxSpeed, sp);
                minSpeed = Math.min(minSpeed, sp);
                minAboveFeet = Math.min(minAboveFeet, f.y - at.field_1351);
                double wd = Math.sqrt((f.x - at.field_1352) * (f.x - at.field_1352) + (f.y - at.field_1351) * (f.y - at.field_1351) + (f.z - at.field_1350) * (f.z - at.field_1350));
                maxFromWearer = Math.max(maxFromWearer, wd);
                minFromWearer = Math.min(minFromWearer, wd);
            }
        }
        // Only the local player's school feeds curFarthest.
        if (s.id.equals(class_310.method_1551().field_1724 == null
                ? null : class_310.method_1551().field_1724.method_5667())) {
            curFarthest = wearerFarthest;
        }
        s.speedNow = wSpeed;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  SONDES (diagnostic)
    // ════════════════════════════════════════════════════════════════════════

    public static int fishCountOf(UUID id) { School s = SCHOOLS.get(id); return s == null ? 0 : s.fish.size(); }
    public static boolean idleOf(UUID id) { School s = SCHOOLS.get(id); return s != null && s.idle; }
    public static double blendOf(UUID id) { School s = SCHOOLS.get(id); return s == null ? -1 : s.blend; }
    public static int schoolsKnown() { return SCHOOLS.size(); }

    /** Distances poisson→pivot [rmin,rmax,hmin,hmax] d'un porteur. */
    public static double[] spreadOf(UUID id, double wx, double wy, double wz) {
        School s = SCHOOLS.get(id);
        // Zeros when the wearer is unknown or has no fish.
        if (s == null || s.fish.isEmpty()) return new double[]{0, 0, 0, 0};
        double rmin = 99, rmax = 0, hmin = 99, hmax = -99;
        for (var f : s.fish) {
            double rr = Math.hypot(f.x - wx, f.z - wz), hh = f.y - wy;
            rmin = Math.min(rmin, rr); rmax = Math.max(rmax, rr);
            hmin = Math.min(hmin, hh); hmax = Math.max(hmax, hh);
        }
        return new double[]{rmin, rmax, hmin, hmax};
    }
}
