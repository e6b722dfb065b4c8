package dev.prince.grimwake.cthulhu.client;

import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.cthulhu.DomainView;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client glow, halo and screen-darkening effects for domains, held in static state.
 */
public final class DomainFx {
    private DomainFx() {}

    public static long sprites;

    /** Glow added at the eye this frame (core + corona). */
    public static volatile float eyeFrontLight;
    /** Glow added behind the eye while the cut is active; 0 otherwise. */
    public static volatile float eyeBackLight;

    /** How many follower halos were drawn; reset by {@link #clear()}. */
    public static long followerHaloDraws;

    /**
     * pulseAt = -1000 is the "no pulse" sentinel checked by tick() and hud(). eyeFrontLight,
     * eyeBackLight and ghostHaloDraws are not reset here.
     */
    public static void clear() { sprites = 0; followerHaloDraws = 0; pulseAt = -1000; }

    // Scare pulse: the tick it starts at and its strength.
    static long pulseAt = -1000;
    static float pulseStrength;
    public static long ghostHaloDraws;

    /** Starts a scare pulse when the player is within 40 blocks of the domain;
     *  the pulse weakens with distance. */
    public static void scare(class_310 c, DomainView.D d) {
        if (c.field_1687 == null || c.field_1724 == null) return;
        double dist = Math.sqrt(c.field_1724.method_5649(d.sx, d.sy, d.sz));
        if (dist > 40) return;
        // The pulse starts three ticks after the current game time. tick() skips negative ages, so
        // nothing moves until then.
        pulseAt = c.field_1687.method_8510() + 3;
        // Strength falls off linearly with distance but never below 0.25. At 10 blocks it is 0.75,
        // and at 35 blocks the 0.125 result is raised to 0.25.
        pulseStrength = (float) Math.max(0.25, 1.0 - dist / 40.0);
    }

    /** During the first six ticks of the pulse the camera nods up and down, when the
     *  effect gate allows it and the game is not paused. */
    public static void tick(class_310 c) {
        if (c.field_1687 == null || c.field_1724 == null || pulseAt <= -1000) return;
        long age = c.field_1687.method_8510() - pulseAt;
        if (age < 0 || age >= 6 || OriginFxGate.level(3) < 2 || c.method_1493()) return;
        float k = 0.55f * pulseStrength;
        // The sign flips every tick, starting with +k at age 0, so a full six-tick run nods three
        // times each way and cancels out. k is 0.55 at full strength and 0.1375 at the 0.25 floor.
        c.field_1724.method_36457(c.field_1724.method_36455() + ((age % 2 == 0) ? k : -k));
    }

    public static void render(WorldRenderContext ctx) {
        if (DomainView.LIST.isEmpty() || DomainVisuals.dark <= 0.02f) {
            // no domain to draw: follower halos are still shown
            outsideFollowers(ctx);
            return;
        }
        // Quality 0 skips all domain drawing, including ghost and follower halos.
        int q = CthGlow.quality();
        if (q <= 0) return;

        class_310 c = class_310.method_1551();
        class_4587 m = ctx.matrixStack();
        class_4597 consumers = ctx.consumers();
        if (c.field_1687 == null || m == null || consumers == null) return;

        class_243 cam = ctx.camera().method_19326();
        class_2960 dim = c.field_1687.method_27983().method_29177();
        org.joml.Vector3f up = new org.joml.Vector3f(ctx.camera().method_19336());
        org.joml.Vector3f left = new org.joml.Vector3f(ctx.camera().method_35689());
        class_4588 vc = consumers.getBuffer(CthLayers.GLOW);
        Matrix4f mat = m.method_23760().method_23761();
        float fogEnd = DomainVisuals.fogEnd();
        float dark = DomainVisuals.dark;
        long now = c.field_1687.method_8510();
        double tick = now + ctx.tickDelta();
        double t = tick / 20.0;
        int al = MoonModel.alive();

        for (DomainView.D d : DomainView.LIST) {
            if (d.ending || !d.dim.equals(dim)) continue;
            if (d.shown < 2f) continue;
            // The theme is clamped into ACCENT, so an out-of-range theme uses the first or last
            // entry.
            int accent = DomainVisuals.ACCENT[Math.max(0, Math.min(DomainVisuals.ACCENT.length - 1, d.theme))];
            float[] col = CthGlow.soul(accent, 0.62f);

            class_243 eye = MoonModel.eyePos(d, tick);
            float sc = MoonModel.scale(d);
            float hb = (al >= 1) ? MoonModel.heart(d, tick) : 0f;
            class_243 rel = eye.method_1020(cam);
            // The owner hash keeps each domain's pattern stable between frames. The +1, +2, +7 and
            // +8 offsets give each layer its own seed.
            long seed = d.owner.hashCode();
            // breathe swings between 0.88 and 1.00.
            float breathe = (float) (0.94 + 0.06 * Math.sin(t * 1.7)); // slow breath

            float ownStrength = DomainVisuals.ownStrength();
            float ownRadius = DomainVisuals.ownRadius();

            // the eye: a bright core and a faint corona around it
            float coreI = 0.3f * dark * (0.9f + 0.2f * hb);
            float skirtI = 0.07f * dark;
            // These fields are overwritten for each domain drawn, so the last domain in LIST sets
            // the final value. volatile makes the latest write visible to other threads.
            eyeFrontLight = coreI + skirtI;
            CthGlow.disc(vc, mat, rel.field_1352, rel.field_1351, rel.field_1350, left, up,
                    1.9f * sc * breathe * (1f + 0.07f * hb),
                    col[0], col[1], col[2], coreI, t, seed, q);
            sprites++;

            // diffuse corona: a huge faint disc around the opening.
            CthGlow.disc(vc, mat, rel.field_1352, rel.field_1351, rel.field_1350, left, up,
                    5.0f * sc * breathe, col[0], col[1], col[2], skirtI, t, seed + 1, q);
            sprites++;

            // Reset for each domain so the value stays 0 unless the cut branch below sets it.
            eyeBackLight = 0f;
            // while the cut is active, a second glow sits just behind the eye
            if (DomainVisuals.cutActive()) {
                // The floor avoids dividing by zero when the eye sits at the camera. away is the
                // unit vector from the camera to the eye, so front lies 0.9 * sc further from the
                // viewer.
                double rl0 = Math.max(0.001, rel.method_1033());
                class_243 away = rel.method_1021(1.0 / rl0);
                double len = 0.9 * sc;
                class_243 front = rel.method_1019(away.method_1021(len));
                float bi = Math.min(0.5f, 0.26f * dark * (0.9f + 0.2f * hb) * ownStrength);
                eyeBackLight = bi;
                CthGlow.disc(vc, mat, front.field_1352, front.field_1351, front.field_1350, left, up,
                        2.8f * sc * breathe * ownRadius, col[0], col[1], col[2], bi, t, seed + 7, q);
                sprites++;
                CthGlow.disc(vc, mat, front.field_1352, front.field_1351, front.field_1350, left, up,
                        6.0f * sc * breathe * ownRadius, col[0], col[1], col[2],
                        Math.min(0.2f, 0.09f * dark * ownStrength), t, seed + 8, q);
                sprites++;
            }
            CthGlow.spokes(vc, mat, rel.field_1352, rel.field_1351, rel.field_1350, left, up, 2.2f * sc,
                    col[0], col[1], col[2], 0.2f * dark, t, seed + 2, 4, q);
            if (DomainVisuals.cutActive()) {
                double rl2 = Math.max(0.001, rel.method_1033());
                // The teeth ring centre is pushed 0.55 * sc beyond the eye along the view ray.
                teethRim(vc, mat, rel.method_1019(rel.method_1021(0.55 * sc / rl2)), left, up,
                        MoonModel.axes(d, now), sc, col, dark, t, seed, q, ownStrength, ownRadius);
            }

            // Axes exist only when alive is at least 1. ax[0..2] and ax[3..5] span the ring plane,
            // and motes also drift along ax[6..8].
            float[] ax = (al >= 1) ? MoonModel.axes(d, now) : null;

            if (ax != null) {
                ringWave(vc, mat, rel, left, up, ax, sc, col, dark, hb, t, seed, q);

                // motes — short-lived small discs drifting out from the eye
                if (al >= 2) motes(vc, mat, rel, left, up, ax, sc, col, dark, t, seed, q);
            }
        }

        // watched beings: a beam from the iris to the target, a halo on it and the meter bar
        for (DomainView.D d : DomainView.LIST) {
            if (d.ending || !d.dim.equals(dim)) continue;
            if (d.shown < 2f) continue;
            int tid = MoonModel.watching(d, now);
            if (tid < 0) continue;
            class_1297 te = c.field_1687.method_8469(tid);
            if (te == null || !te.method_5805()) continue;
            class_243 eye = MoonModel.eyePos(d, tick);
            class_243 tgt = new class_243(te.method_23317(), te.method_23323(0.5), te.method_23321());
            class_243 to = tgt.method_1020(eye);
            double dist = to.method_1033();
            // Targets closer than 1.2 or farther than 48 blocks from the eye get no beam.
            if (dist < 1.2 || dist > 48) continue;
            class_243 dir = to.method_1021(1.0 / dist);
            float sc = MoonModel.scale(d);
            class_243 iris = eye.method_1019(dir.method_1021(0.62 * sc));
            int accent = DomainVisuals.ACCENT[Math.max(0, Math.min(DomainVisuals.ACCENT.length - 1, d.theme))];
            // the marks use the accent colour lerped toward white
            float whiteLerp = 0.22f;
            float[] wc = CthGlow.soul(accent, 0.75f);
            // 22% toward white: a channel at 0.5 becomes 0.61.
            float lr = wc[0] + (1f - wc[0]) * whiteLerp;
            float lg = wc[1] + (1f - wc[1]) * whiteLerp;
            float lb = wc[2] + (1f - wc[2]) * whiteLerp;
            boolean gaze = MoonModel.watchingGaze(d, now);
            // flick stays within 0.72 to 1.0. The masked hash gives each domain a phase offset of
            // 0 to 63 radians.
            float flick = (float) (0.86 + 0.1 * Math.sin(t * 23 + (d.owner.hashCode() & 63))
                    + 0.04 * Math.sin(t * 61));
            // beam width at the target: at least the body's width, growing with distance
            float w1 = (float) Math.max(Math.max(0.5, te.method_17681() * 0.9), Math.min(2.4, 0.35 + 0.12 * dist));
            class_243 a = iris.method_1020(cam);
            class_243 z = tgt.method_1020(cam);
            // a gaze draws a brighter beam
            float core = (gaze ? 0.46f : 0.26f) * flick * dark;
            float haze = (gaze ? 0.16f : 0.08f) * flick * dark;
            CthGlow.ribbon(vc, mat, a.field_1352, a.field_1351, a.field_1350, z.field_1352, z.field_1351, z.field_1350,
                    0.09f * sc, w1 * 0.8f, lr, lg, lb, core, haze);
            sprites++;
            CthGlow.disc(vc, mat, z.field_1352, z.field_1351, z.field_1350, left, up,
                    (float) Math.max(0.9, te.method_17681() * 1.2),
                    lr, lg, lb, (gaze ? 0.34f : 0.18f) * flick * dark, t, te.method_5628(), q);
            sprites++;
            // A negative meter means no bar. The meter runs 0 to 100 and is drawn 0.5 above the
            // head.
            if (gaze && d.meter >= 0) {
                bar(vc, mat, new class_243(te.method_23317(), te.method_23318() + te.method_17682() + 0.5,
                        te.method_23321()).method_1020(cam),
                        left, up, d.meter / 100f, lr, lg, lb, dark);
            }
        }

        // halos on the piranha entities while the cut is active, at most 16
        if (DomainVisuals.cutActive() && !CthulhuLight.piranhaIds().isEmpty()) {
            float[] pc = CthGlow.soul(0x5AF0E0, 0.6f);
            int pb = 16;
            for (int id : CthulhuLight.piranhaIds()) {
                // The budget is spent before the entity lookup, so ids that are missing, removed
                // or beyond 48 blocks still use up one of the 16 slots.
                if (pb-- <= 0) break;
                class_1297 e = c.field_1687.method_8469(id);
                if (e == null || e.method_31481()) continue;
                class_243 mid = new class_243(e.method_23317(), e.method_23323(0.5), e.method_23321());
                if (mid.method_1022(cam) > 48) continue;
                class_243 rel = mid.method_1020(cam);
                ghostHalo(vc, mat, rel.field_1352, rel.field_1351, rel.field_1350, left, up, 0.7f, pc,
                        0.17f * dark, t, id, q);
            }
        }
        // ghost halos for every ghost set, sharing one budget of 32; followers last and nearer
        if (GhostLayer.any()) {
            // A one-element array lets every ghosts() call draw down the same counter. Followers
            // run last, so they only get what the other sets left.
            int[] budget = {32};
            ghosts(c, GhostLayer.SPIRITS, vc, mat, cam, left, up, fogEnd, dark, t, q, budget, 96, false, false);
            ghosts(c, GhostLayer.CALLED, vc, mat, cam, left, up, fogEnd, dark, t, q, budget, 96, false, false);
            ghosts(c, GhostLayer.ENTRANCED, vc, mat, cam, left, up, fogEnd, dark, t, q, budget, 96, false, false);
            ghosts(c, GhostLayer.FAUNA, vc, mat, cam, left, up, fogEnd, dark, t, q, budget, 96, false, false);
            // With followers = true, ids that are also in another set are skipped, so no entity
            // gets two halos.
            ghosts(c, GhostLayer.followerIds(), vc, mat, cam, left, up, fogEnd, dark, t, q, budget, 48, true, false);
        }

        LightSpill.draw(vc, mat, cam, c, ctx.tickDelta(), t, dark, q);

        // The GLOW layer is flushed here only when the provider is a class_4598.
        if (consumers instanceof class_4597.class_4598 im) {
            im.method_22994(CthLayers.GLOW);
        }
    }

    /** Draws the follower halos when no domain is being rendered. */
    private static void outsideFollowers(WorldRenderContext ctx) {
        if (GhostLayer.followerIds().isEmpty()) return;
        int q = CthGlow.quality();
        if (q <= 0) return;
        class_310 c = class_310.method_1551();
        class_4587 m = ctx.matrixStack();
        class_4597 consumers = ctx.consumers();
        if (c.field_1687 == null || m == null || consumers == null) return;
        class_243 cam = ctx.camera().method_19326();
        org.joml.Vector3f up = new org.joml.Vector3f(ctx.camera().method_19336());
        org.joml.Vector3f left = new org.joml.Vector3f(ctx.camera().method_35689());
        class_4588 vc = consumers.getBuffer(CthLayers.GLOW);
        Matrix4f mat = m.method_23760().method_23761();
        double t = (c.field_1687.method_8510() + ctx.tickDelta()) / 20.0;
        // Outside a domain, fogEnd 0 and dark 1 are passed and the alpha is fixed. The budget is
        // 32 at quality 2 or more, otherwise 16.
        ghosts(c, GhostLayer.followerIds(), vc, mat, cam, left, up, 0, 1f, t, q,
                new int[] {q >= 2 ? 32 : 16}, 48, true, true);
        if (consumers instanceof class_4597.class_4598 im)
            im.method_22994(CthLayers.GLOW);
    }

    /** A soul-tinted body halo + a few spokes — shared by the world-side ghost passes. */
    public static void ghostHalo(class_4588 vc, Matrix4f mat, double rx, double ry, double rz,
                                 org.joml.Vector3f left, org.joml.Vector3f up,
                                 float radius, float[] col, float a, double t, long seed, int q) {
        // while the cut is active the halo follows the eye's strength and radius
        if (DomainVisuals.cutActive()) {
            // Scaled only while the cut is active. With ownStrength 2, a becomes 1.7a, capped at
            // 0.6. With ownRadius 2, radius grows by 1.4x. Values below 1 shrink both.
            a = Math.min(0.6f, a * (1f + 0.7f * (DomainVisuals.ownStrength() - 1f)));
            radius *= 1f + 0.4f * (DomainVisuals.ownRadius() - 1f);
        }
        CthGlow.disc(vc, mat, rx, ry, rz, left, up,
                radius, col[0], col[1], col[2], a, t, seed, q);
        sprites++;
        ghostHaloDraws++;
        // only larger bodies get spokes
        if (radius > 1.2f) CthGlow.spokes(vc, mat, rx, ry, rz, left, up, radius * 0.9f, col[0], col[1], col[2],
                a * 0.5f, t, seed, 3, q);
    }

    /** Pass over one ghost set: a soul-tinted halo + spokes at each member's size,
     *  within maxDist and while the shared budget lasts. */
    private static void ghosts(class_310 c, Iterable<Integer> ids,
                               class_4588 vc, Matrix4f mat, class_243 cam,
                               org.joml.Vector3f left, org.joml.Vector3f up,
                               float fogEnd, float dark, double t, int q,
                               int[] budget, double maxDist, boolean followers,
                               boolean outside) {
        for (int id : ids) {
            if (budget[0] <= 0) break;
            // followers that belong to another set are drawn by that set's pass
            if (followers && !outside && (GhostLayer.SPIRITS.contains(id) || GhostLayer.CALLED.contains(id)
                    || GhostLayer.ENTRANCED.contains(id) || GhostLayer.FAUNA.contains(id))) continue;
            class_1297 e = c.field_1687.method_8469(id);
            if (e == null || e.method_31481() || !GhostLayer.active(e)) continue; // despawn-race guard
            class_243 mid = new class_243(e.method_23317(), e.method_23323(0.5), e.method_23321());
            double dist = mid.method_1022(cam);
            if (dist > maxDist) continue;
            // depth-scaled: faint up close, stronger toward the fog
            float k = outside ? 0f : (float) Math.max(0, Math.min(1, (dist - fogEnd * 0.5) / (fogEnd * 0.7 + 1)));
            // outside a domain the halo uses a fixed alpha
            float a = outside ? 0.14f : (0.1f + 0.22f * k) * dark;
            int accent = GhostLayer.tint(e);
            // The mask drops the top byte so only the RGB of the tint reaches soul().
            float[] col = CthGlow.soul(accent & 0xFFFFFF, 0.55f); // the ENTITY's hue, not the team's
            // The larger of width and height sets the radius, with a floor of 0.8.
            float radius = (float) Math.max(0.8, Math.max(e.method_17681(), e.method_17682()) * 1.0);
            class_243 rel = mid.method_1020(cam);
            ghostHalo(vc, mat, rel.field_1352, rel.field_1351, rel.field_1350, left, up, radius, col, a, t, id, q);
            if (followers) followerHaloDraws++;
            // Unlike the piranha pass, budget is spent only when a halo is actually drawn.
            budget[0]--;
        }
    }

    /** Inner teeth: a ring of small discs around the socket, drawn while the cut is
     *  active; quality scales the count. */
    private static void teethRim(class_4588 vc, Matrix4f mat, class_243 rel, org.joml.Vector3f left,
                                 org.joml.Vector3f up, float[] ax, float sc, float[] col, float dark,
                                 double t, long seed, int q, float os, float or) {
        if (ax == null) return;
        float rr = 0.97f * sc;
        int n = (q >= 2) ? 20 : 12;
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            double cs = Math.cos(a) * rr, sn = Math.sin(a) * rr;
            double x = rel.field_1352 + ax[0] * cs + ax[3] * sn;
            double y = rel.field_1351 + ax[1] * cs + ax[4] * sn;
            double z = rel.field_1350 + ax[2] * cs + ax[5] * sn;
            CthGlow.disc(vc, mat, x, y, z, left, up, 0.46f * sc * (1f + (or - 1f) * 0.6f), col[0], col[1],
                    col[2], Math.min(0.3f, 0.15f * dark * os), t, seed + 40 + i, 1);
            sprites++;
        }
    }

    /** Ring wave: a looping crest running around the socket, plus a counter-ripple. */
    private static void ringWave(class_4588 vc, Matrix4f mat, class_243 rel, org.joml.Vector3f left,
                                 org.joml.Vector3f up, float[] ax, float sc, float[] col, float dark,
                                 float hb, double t, long seed, int q) {
        float rr = 0.97f * sc;
        int n = (q >= 2) ? 16 : 10;
        double lap = 2 * Math.PI * t / 5.0; // one lap every 5s
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            // The crest is cos^4, clamped at zero, so it lights about half the ring and laps once
            // every 5 s. The counter-ripple runs the other way at 0.7 speed, with half weight and
            // a sharper cos^6.
            double w1 = Math.pow(Math.max(0, Math.cos(a - lap)), 4); // crest
            double w2 = 0.5 * Math.pow(Math.max(0, Math.cos(a + 0.7 * lap + 1.0)), 6); // counter-ripple
            float w = (float) Math.min(1, w1 + w2);
            // Near-zero points are skipped rather than drawn invisibly.
            if (w < 0.06f) continue;
            double cs = Math.cos(a) * rr, sn = Math.sin(a) * rr;
            double x = rel.field_1352 + ax[0] * cs + ax[3] * sn;
            double y = rel.field_1351 + ax[1] * cs + ax[4] * sn;
            double z = rel.field_1350 + ax[2] * cs + ax[5] * sn;
            CthGlow.disc(vc, mat, x, y, z, left, up, 0.42f * sc * (0.6f + 0.4f * w),
                    col[0], col[1], col[2], 0.24f * w * dark * (0.8f + 0.4f * hb), t, seed + i, q >= 2 ? 1 : 1);
            sprites++;
        }
    }

    /** Departing motes: short-lived small discs born around the eye, drifting out. */
    private static void motes(class_4588 vc, Matrix4f mat, class_243 rel, org.joml.Vector3f left,
                              org.joml.Vector3f up, float[] ax, float sc, float[] col, float dark,
                              double t, long seed, int q) {
        int n = (q >= 2) ? 7 : 4;
        for (int i = 0; i < n; i++) {
            // each mote recycles on its own period; birth site jitters along the socket.
            double cyc = t * 0.21 + i / (double) n + (seed & 15) / 16.0;
            double life = cyc - Math.floor(cyc); // 0..1 over the mote's life
            // which rises by one at each rebirth, so the birth angle and sway change every cycle.
            long which = (long) Math.floor(cyc);
            // Even motes are born near angle 0 and odd ones near pi, jittered by -0.24 to +0.24
            // rad.
            double a = (i % 2 == 0 ? 0 : Math.PI) + ((which * 7 + i * 3) % 5 - 2) * 0.12;
            double cs = Math.cos(a) * 0.8 * 0.97 * sc, sn = Math.sin(a) * 0.8 * 0.97 * sc;
            // At the end of its life a mote is 1.8 * sc out and 1.4 * sc up. The rise is
            // quadratic, so it starts slowly.
            double fwd = life * 1.8 * sc, lift = life * life * 1.4 * sc; // outward + slow rise
            double sway = Math.sin(life * 9 + i * 1.7 + which) * 0.12 * sc;
            double x = rel.field_1352 + ax[0] * cs + ax[3] * (sn + lift) + ax[6] * fwd + ax[0] * sway;
            double y = rel.field_1351 + ax[1] * cs + ax[4] * (sn + lift) + ax[7] * fwd + ax[1] * sway;
            double z = rel.field_1350 + ax[2] * cs + ax[5] * (sn + lift) + ax[8] * fwd + ax[2] * sway;
            // s is 0 at birth and death and 1 at mid-life. Size runs 0.7 to 1.3 times 0.1 * sc,
            // and alpha runs 0 to 0.5.
            float s = (float) Math.sin(Math.PI * life); // fade in, fade out
            CthGlow.disc(vc, mat, x, y, z, left, up, 0.1f * sc * (0.7f + 0.6f * s),
                    col[0], col[1], col[2], 0.5f * s * dark, t, seed * 13 + i + which, 1);
            sprites++;
        }
    }

    /** A tiny world-space quad for the meter bar — drawn faintly above a watched body. */
    private static void bar(class_4588 vc, Matrix4f mat, class_243 at, org.joml.Vector3f left,
                            org.joml.Vector3f up, float frac, float r, float g, float b, float dark) {
        float w = 1.3f, h = 0.10f;
        quad(vc, mat, at, left, up, -w / 2, -h / 2, w / 2, h / 2, 0.8f, 0.9f, 1f, 0.22f * dark);
        // frac is clamped to 0..1. At 0.5 the fill ends at the centre, x1 = 0.
        float x1 = -w / 2 + w * Math.max(0, Math.min(1, frac));
        if (frac > 0.001f) quad(vc, mat, at, left, up, -w / 2, -h / 2, x1, h / 2, r, g, b, 0.6f * dark);
    }

    private static void quad(class_4588 vc, Matrix4f mat, class_243 at, org.joml.Vector3f left,
                             org.joml.Vector3f up, float x0, float y0, float x1, float y1,
                             float r, float g, float b, float a) {
        float[][] c = {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
        for (float[] p : c) {
            // x runs along -left and y along up. Colour is scaled by a with vertex alpha kept at
            // 1, so a acts as brightness.
            float px = (float) at.field_1352 - left.x * p[0] + up.x * p[1];
            float py = (float) at.field_1351 - left.y * p[0] + up.y * p[1];
            float pz = (float) at.field_1350 - left.z * p[0] + up.z * p[1];
            vc.method_22918(mat, px, py, pz).method_22915(Math.min(1, r * a), Math.min(1, g * a),
                    Math.min(1, b * a), 1f).method_1344();
        }
        sprites++;
    }

    // Screen darkening drawn before the HUD: a tint with a shader pack, letterbox
    // bands at the top and bottom, and a stepped fade at both sides.
    public static void preHud(class_332 ctx, float delta) {
        float dark = DomainVisuals.dark;
        if (dark <= 0.03f) return;
        class_310 c = class_310.method_1551();
        if (c.field_1724 == null) return;
        int w = ctx.method_51421(), h = ctx.method_51443();
        float dk = DomainVisuals.darkness();
        // with a shader pack, a flat tint over the whole screen
        if (DomainVisuals.shaderPack()) {
            // At dark 1, darkness 1 and no cut, alpha is 95. The cut adds up to 110, and the total
            // is capped at 170.
            int da = (int) Math.min(170f, Math.min(1f, dark) * 95f * dk + DomainVisuals.overlayCut() * 110f);
            if (da > 0) ctx.method_25294(0, 0, w, h, (da << 24) | 0x03060e);
        }
        int a = (int) (Math.min(1f, dark) * 150f * dk);
        if (a <= 0) return;
        // Bands are at least 24 px, otherwise a fifth of the height, e.g. 216 at 1080.
        int band = Math.max(24, h / 5);
        // letterbox: top band fades from dark to clear, bottom band from clear to dark
        ctx.method_25296(0, 0, w, band, a << 24, 0);
        ctx.method_25296(0, h - band, w, h, 0, a << 24);
        // side vignette: columns whose alpha falls off with the square of the distance inward
        int side = Math.max(24, w / 7);
        final int steps = 10;
        for (int i = 0; i < steps; i++) {
            float k = 1f - i / (float) steps;
            // Alpha falls from 0.8a at the edge to 0.008a at the tenth column.
            int al = (int) (a * 0.8f * k * k);
            if (al <= 0) continue;
            // Integer division lets each column start where the last ended, so the ten columns
            // tile side with no gaps.
            int x0 = side * i / steps, x1 = side * (i + 1) / steps;
            ctx.method_25294(x0, 0, x1, h, al << 24);
            ctx.method_25294(w - x1, 0, w - x0, h, al << 24);
        }
    }

    /**
     * Runs only while dark is above 0.03, so the flash never shows outside the darkening.
     */
    public static void hud(class_332 ctx, float delta) {
        float dark = DomainVisuals.dark;
        if (dark <= 0.03f) return;
        class_310 c = class_310.method_1551();
        if (c.field_1724 == null) return;

        // the scare pulse: a full-screen flash that fades over 12 ticks
        if (c.field_1687 != null && pulseAt > -1000) {
            // Includes the partial tick, so the flash fades smoothly between ticks.
            double pa = c.field_1687.method_8510() - pulseAt + delta;
            if (pa >= 0 && pa < 12) {
                // It lasts twice as long as the six-tick nod. At strength 1, alpha is 150 at the
                // start and 75 at six ticks.
                int fa = (int) (150f * pulseStrength * (1.0 - pa / 12.0));
                if (fa > 0) ctx.method_25294(0, 0, ctx.method_51421(), ctx.method_51443(), (fa << 24) | 0x80614);
            }
        }
    }
}
