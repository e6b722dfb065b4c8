package dev.prince.grimwake.cthulhu.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.prince.grimwake.cthulhu.CthulhuConfig;
import dev.prince.grimwake.cthulhu.CthulhuNet;
import dev.prince.grimwake.cthulhu.DomainView;

import java.lang.reflect.Method;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_758;

import org.joml.Matrix4f;

/**
 * Client-side domain visuals: the translucent membrane sphere, the fog change and the
 * lightmap shading applied while the camera is inside a domain.
 */
public final class DomainVisuals {
    private DomainVisuals() {}

    /** Smoothed 0..1 "inside someone's domain" intensity (drives fog and shading). */
    public static float dark = 0f;
    /** 0 outside, else the shown radius of the domain the camera is in. */
    public static volatile float insideRadius = 0f;

    /** none | lightmap | overlay (shader pack) — how/if the domain cut is being applied. */
    public static volatile String cutMode = "none";
    /** World distance past the membrane at the camera (+ = inside/under the shell). */
    public static volatile float edgeDepth = 0f;
    /** Effective cut 0..1, scaled by dark. */
    public static volatile float cutFactor = 0f;

    /** Half-thickness (blocks) of the membrane zone where the domain cut ramps in. */
    public static final float EDGE_BLEND = 6f;

    /** Lightmap corner pixel before and after shading. */
    public static volatile int cornerSeen;
    public static volatile int cornerAfter;

    /** 0 = outside everything, 1 = in an ally's domain, 2 = the local caster's own. */
    public static int role = 0;

    /** Latitude/longitude segments of the dome tessellation. */
    static final int LAT = 28, LON = 56;
    /** precomputed unit-sphere tables */
    private static final float[] SLAT = new float[LAT + 1], CLAT = new float[LAT + 1];
    private static final float[] SLON = new float[LON + 1], CLON = new float[LON + 1];
    /** reusable vertex scratch (single-threaded render) */
    private static final float[] PX = new float[(LAT + 1) * (LON + 1)];
    private static final float[] PY = new float[PX.length], PZ = new float[PX.length];
    private static final float[] COLOR = new float[PX.length * 4];

    static {
        for (int i = 0; i <= LAT; i++) {
            // i = 0 is the bottom pole (−π/2) and i = LAT is the top pole, which is why ny = SLAT
            // gives "0 bottom .. 1 top" in sphere().
            double a = Math.PI * (-0.5 + i / (double) LAT);
            SLAT[i] = (float) Math.sin(a); CLAT[i] = (float) Math.cos(a);
        }
        for (int j = 0; j <= LON; j++) {
            double a = 2 * Math.PI * j / (double) LON;
            SLON[j] = (float) Math.sin(a); CLON[j] = (float) Math.cos(a);
        }
    }

    /** theme accents, indexed by the domain's theme */
    public static final int[] ACCENT = {0x58ED91, 0x5CE8F5, 0xB3F2DB, 0x7A96FF,
            0xEAF6FF, 0xBC7AFF, 0x94F54E, 0xFF6B81, 0xFF80EA, 0xFFB35C};

    /** number of domain spheres drawn */
    public static long frames = 0;

    /** Average luminance of the lightmap's x < 8 columns after shading; -1 when not shading. */
    public static volatile float lightAverage = -1f;
    /** Average luminance of the lightmap's x >= 8 columns after shading; -1 when not shading. */
    public static volatile float litAverage = -1f;
    /** Blue÷red ratio of those x >= 8 columns after shading; -1 when not shading. */
    public static volatile float litBlueOverRed = -1f;
    /** Whether the lightmap tint is currently active, and why it was skipped if not. */
    public static volatile String tintMode = "none";
    public static long shades = 0;

    /** Cached Iris shader-pack check, refreshed at most every 2 seconds. */
    private static long irisAt;
    private static boolean irisOn;
    private static boolean irisTried;
    private static Method irisApi;
    private static Method irisInUse;

    public static void packet(class_310 mc, CthulhuNet.Domain d) {
        // Ghost state is cleared on an end packet even when there is no world, unlike everything
        // below.
        if (d.op() == 1) GhostLayer.clearDomain(d.owner());
        if (mc.field_1687 == null) return;
        long now = mc.field_1687.method_8510();
        DomainView.D existing = null;
        // There is at most one entry per owner, and incoming packets update it in place.
        for (DomainView.D x : DomainView.LIST) if (x.owner.equals(d.owner())) { existing = x; break; }
        if (d.op() == 1) {                                  // cast ended
            if (existing != null && !existing.ending) { existing.ending = true; existing.foldStart = now; }
            return;
        }
        // A cast that restarts while its old entry is still folding gets a new entry with born =
        // now, so it inflates from 15% again.
        if (existing == null || existing.ending) {          // fresh open (or reopen during a fold)
            if (existing != null) DomainView.LIST.remove(existing);
            existing = new DomainView.D(d.owner(), d.dim(), d.x(), d.y(), d.z(),
                    d.moonY(), d.radius(), now);
            DomainView.LIST.add(existing);
        }
        existing.radius = d.radius();
        existing.moonY = d.moonY();
        existing.endsAt = now + d.remaining();
        existing.theme = d.theme();
    }

    public static void eyePacket(class_310 mc, CthulhuNet.Eye eye) {
        if (mc.field_1687 == null) return;
        long now = mc.field_1687.method_8510();
        for (DomainView.D d : DomainView.LIST) {
            if (!d.owner.equals(eye.owner())) continue;
            d.sx = eye.x(); d.sy = eye.y(); d.sz = eye.z();
            d.vx = eye.vx(); d.vy = eye.vy(); d.vz = eye.vz();
            d.sAt = now;
            // Flags 2 and 3 both set a gaze target, flag 3 also marks mending, and flag 0 clears
            // both.
            if (eye.flag() == 2 || eye.flag() == 3) {
                d.gazeId = eye.target();
                d.meter = eye.meter();
                d.gazeAt = now;
            } else if (eye.flag() == 0) {
                d.gazeId = -1;
            }
            if (eye.flag() == 3) { DomainView.mendingId = eye.target(); DomainView.mendingAt = now; }
            else if (eye.flag() == 0) { DomainView.mendingId = -1; }
            if (eye.flag() == 1) {                       // scare
                d.scareAt = now;
                MoonModel.scare(mc, d);
                DomainFx.scare(mc, d);
            }
            // Only the first entry matching the owner is updated.
            return;
        }
    }

    public static void clear() {
        DomainView.LIST.clear();
        DomainView.any = false;
        DomainView.insideLocal = false;
        DomainView.hudBubbles = false;
        DomainView.localId = -1;
        DomainView.mendingId = -1;
        dark = 0f;
        role = 0;
    }

    public static void tick(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) {
            // Leaving a world drops all domain state so nothing is carried into the next world.
            if (!DomainView.LIST.isEmpty() || dark > 0f) clear();
            GhostLayer.pruneDomains(null);
            return;
        }
        long now = mc.field_1687.method_8510();
        DomainView.localId = mc.field_1724.method_5628();
        class_2960 dim = mc.field_1687.method_27983().method_29177();
        DomainView.D inIt = null;
        class_243 cam = mc.field_1773.method_19418().method_19326();

        for (DomainView.D d : DomainView.LIST) {
            // animation target: folding fully flat on cast end (~1.5s), inflating on open
            float target = d.ending
                    ? Math.max(0f, d.radius * (1f - (now - d.foldStart) / 30f))
                    : d.radius * Math.min(1f, 0.15f + 0.85f * Math.max(0f, (now - d.born) / 24f));
            // Each tick closes 30% of the gap to the target, so a full open or fold settles in
            // about a dozen ticks; the snap below stops it from creeping forever.
            d.shown += (target - d.shown) * 0.3f;
            if (Math.abs(target - d.shown) < 0.02f) d.shown = target;
            if (d.gazeId >= 0 && now - d.gazeAt > 20) d.gazeId = -1;
            if (DomainView.mendingId >= 0 && now - DomainView.mendingAt > 20) DomainView.mendingId = -1;
            // After a scare the eye holds still for 3 ticks, then reopens snapped to its target.
            long since = now - d.scareAt;
            // While the scare is fresh (since is 0, 1 or 2) the eye position is left untouched. At
            // since == 3 it jumps to the last reported point, and after that it follows the
            // extrapolation again.
            if (d.scareAt <= 0 || since >= 3) {
                if (d.scareAt > 0 && since < 4) {
                    d.ex = d.sx; d.ey = d.sy; d.ez = d.sz; // reopen already aimed, no lerp
                } else {
                    // Extrapolation is capped at 20 ticks so a stale eye packet cannot fling the
                    // eye far along its last velocity.
                    double dt = Math.min(20, now - d.sAt);
                    double px = d.sx + d.vx * dt, py = d.sy + d.vy * dt, pz = d.sz + d.vz * dt;
                    d.ex += (px - d.ex) * 0.3; d.ey += (py - d.ey) * 0.3; d.ez += (pz - d.ez) * 0.3;
                }
            }
            // The fold reaches zero 30 ticks after foldStart, and the extra 4 ticks let the 0.3
            // lerp finish shrinking before removal. A domain that never got an end packet is
            // dropped 200 ticks (10 s) after endsAt.
            if ((d.ending && now - d.foldStart > 34) || (now > d.endsAt + 200 && !d.ending)) {
                DomainView.LIST.remove(d);
                continue;
            }
            // Only live domains in the camera's dimension count. If several contain the camera,
            // the last one in the list wins.
            if (!d.ending && d.dim.equals(dim) && d.contains(cam.field_1352, cam.field_1351, cam.field_1350)) inIt = d;
        }
        GhostLayer.pruneDomains(dim);
        DomainView.any = !DomainView.LIST.isEmpty();
        // This repeats the timeout outside the loop so it still expires when the list is empty.
        if (DomainView.mendingId >= 0 && now - DomainView.mendingAt > 20) DomainView.mendingId = -1;
        DomainView.D localIn = DomainView.insideClient(mc.field_1724);
        DomainView.insideLocal = localIn != null;
        role = inIt == null ? 0 : inIt.owner.equals(mc.field_1724.method_5667()) ? 2
                : DomainView.ally(inIt, mc.field_1724) ? 1 : 0;
        DomainView.casterLocal = role == 2; // the camera is in the local player's own domain
        insideRadius = inIt == null ? 0f : inIt.shown;

        float want = inIt != null ? 1f : 0f;
        // Moves dark by at most 0.06 per tick, so going from 0 to 1 takes about 17 ticks.
        dark += Math.max(-0.06f, Math.min(0.06f, want - dark));
        if (dark < 0.002f && want == 0f) dark = 0f;

        // signed distance past the membrane at the camera (+ inside)
        float depth = 0f;
        if (inIt != null) {
            double ddx = cam.field_1352 - inIt.x, ddy = cam.field_1351 - inIt.y, ddz = cam.field_1350 - inIt.z;
            // Positive inside the shown shell and negative outside it. For example, shown 20 with
            // the camera 17 blocks from the centre gives depth 3.
            depth = (float) (inIt.shown - Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz));
        }
        edgeDepth = depth;
        cutFactor = cutAt(depth, CthulhuConfig.domeLightCut) * dark;
    }

    /** The wall's cut at a given signed depth (+ = inside the membrane): zero outside,
     *  ramping in over EDGE_BLEND, full deeper inside, scaled by the clamped knob. */
    public static float cutAt(float depth, double knob) {
        // With EDGE_BLEND 6, depth 3 gives smooth(0.5) = 0.5, so a knob of 0.8 yields 0.4. Any
        // depth <= 0 gives 0, and depth >= 6 gives the full knob.
        return (float) Math.max(0, Math.min(1, knob)) * smooth(depth / EDGE_BLEND);
    }

    /** Own-domain brightness boost from CthulhuConfig.domeOwnLightBoost (0.5..2.0), clamped. */
    static float ownBoost() {
        return (float) Math.max(0.5, Math.min(2.0, CthulhuConfig.domeOwnLightBoost));
    }

    /** [0,1]: how far the current cut is toward the configured full cut. */
    static float ownBlend() {
        // The 0.05 floor keeps the division finite when the configured cut is 0. With the cut at
        // 0.8 and cutFactor 0.4, the blend is 0.5.
        return cutFactor <= 0.01f ? 0f
                : Math.min(1f, cutFactor / Math.max(0.05f, (float) Math.max(0, Math.min(1, CthulhuConfig.domeLightCut))));
    }

    /** Strength multiplier for the player's own light under the cut; 1 when no cut applies. */
    public static float ownStrength() {
        float b = ownBlend();
        if (b <= 0f) return 1f;
        // With boost 1, no shader pack and b = 1, this gives 1.25 × 1.15 = 1.4375. Smaller b moves
        // it linearly back toward 1.
        return 1f + (1.25f * (1f + 0.15f * ownBoost()) * packComp() - 1f) * b;
    }

    /** Radius multiplier for the player's own light under the cut. */
    public static float ownRadius() {
        return 1f + 0.4f * ownBoost() * ownBlend();
    }

    static float packComp() {
        if (!shaderPack()) return 1f;
        // compensate for the darkening the shader-pack overlay adds
        float da = Math.min(170f, Math.min(1f, dark) * 95f * darkness() + overlayCut() * 110f) / 255f;
        return Math.min(2.2f, 1f / (1f - Math.min(0.7f, da)));
    }

    public static boolean cutActive() { return cutFactor > 0.05f; }

    static float overlayCut() {
        return shaderPack() ? cutFactor : 0f;
    }

    /** Whether an Iris shader pack is in use, looked up reflectively. */
    static boolean shaderPack() {
        long now = System.currentTimeMillis();
        // The result is cached for 2000 ms, so the reflective call runs at most once every two
        // seconds.
        if (now - irisAt < 2000L) return irisOn;
        irisAt = now;
        try {
            // The class and method lookup happens only once. If anything throws, irisApi is nulled
            // and irisTried stays true, so every later check returns false without retrying.
            if (!irisTried) {
                irisTried = true;
                if (FabricLoader.getInstance().isModLoaded("iris")) {
                    Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    irisApi = api.getMethod("getInstance");
                    irisInUse = api.getMethod("isShaderPackInUse");
                }
            }
            irisOn = irisApi != null && Boolean.TRUE.equals(irisInUse.invoke(irisApi.invoke(null)));
        } catch (Throwable t) {
            irisOn = false;
            irisApi = null;
        }
        return irisOn;
    }

    private static float smooth(float x) {
        x = x < 0f ? 0f : x > 1f ? 1f : x;
        return x * x * (3f - 2f * x);
    }

    /** Darkens (and without a shader pack, tints blue) the lightmap while inside a domain,
     *  recording the result for diagnostics. */
    public static void shade(class_1011 image) {
        if (dark <= 0.001f) {
            lightAverage = -1f;
            litAverage = -1f;
            litBlueOverRed = -1f;
            tintMode = "none";
            cutMode = "none";
            return;
        }
        float k = dark;
        boolean blue = !shaderPack();
        tintMode = blue ? "blue" : "skipped: shader pack";
        shades++;
        float dk = darkness();
        float cut = Math.max(0f, Math.min(1f, cutFactor));
        cutMode = cut <= 0.001f ? "none" : blue ? "lightmap" : "overlay (shader pack)";
        cornerSeen = image.method_4315(15, 15);
        double sumA = 0, sumL = 0, sumBlue = 0, sumRed = 0;
        int nA = 0, nL = 0;
        for (int x = 0; x < 16; x++) {
            int ground = image.method_4315(x, 0);
            // lit is 0 for x <= 6 and 1 for x >= 12, so keepLvl runs from 0.08 on the dark columns
            // up to 0.70.
            float lit = smooth((x - 6.5f) / 5.5f);
            float keepLvl = 0.08f + 0.62f * lit;
            // With k = 1, dk = 1 and no cut, keep equals keepLvl. A full cut makes keep 0, leaving
            // only the small blue-leaning floor added below.
            float keep = (1f - k * (1f - keepLvl) * dk) * (1f - cut);
            // The tint grows across the columns, reaching full k at x = 8 and beyond.
            float tintAmt = blue ? k * Math.min(1f, x / 8f) : 0f;
            for (int y = 0; y < 16; y++) {
                if (x == 15 && y == 15) continue; // corner pixel left untouched
                int c = image.method_4315(x, y);
                // Red is read from the low byte and blue from bits 16–23. The write below keeps
                // every bit above 0xffffff unchanged.
                float r = c & 0xff, g = c >> 8 & 0xff, b = c >> 16 & 0xff;
                float gr = ground & 0xff, gg = ground >> 8 & 0xff, gb = ground >> 16 & 0xff;
                // pull every row toward the y = 0 row
                r += (gr - r) * k; g += (gg - g) * k; b += (gb - b) * k;
                if (tintAmt > 0f) {
                    float l = (r * 0.3f + g * 0.59f + b * 0.11f) / 255f;
                    // 0.3×0.45 + 0.59×0.78 + 0.11×1.0 = 0.705, so dividing by 0.705 gives a blue
                    // target with the same weighted luminance as the pixel.
                    float s = l / 0.705f;
                    r += (Math.min(255f, 0.45f * s * 255f) - r) * tintAmt;
                    g += (Math.min(255f, 0.78f * s * 255f) - g) * tintAmt;
                    b += (Math.min(255f, 1.0f * s * 255f) - b) * tintAmt;
                }
                int ri = (int) Math.min(255f, r * keep + 4f * k);
                int gi = (int) Math.min(255f, g * keep + 7f * k);
                int bi = (int) Math.min(255f, b * keep + 15f * k);
                image.method_4305(x, y, c & ~0xffffff | bi << 16 | gi << 8 | ri);
                double lum = (ri + gi + bi) / 765.0;
                if (x < 8) {
                    sumA += lum; nA++;
                } else {
                    sumL += lum; nL++;
                    sumBlue += bi; sumRed += ri;
                }
            }
        }
        // The x < 8 group averages 128 pixels, and the x >= 8 group averages 127 because the
        // corner is skipped.
        lightAverage = nA == 0 ? -1f : (float) (sumA / nA);
        litAverage = nL == 0 ? -1f : (float) (sumL / nL);
        litBlueOverRed = sumRed <= 0 ? -1f : (float) (sumBlue / sumRed);
        cornerAfter = image.method_4315(15, 15);
    }

    static float darkness() {
        return (float) Math.max(0.2, Math.min(1.0, CthulhuConfig.domeDarkness));
    }

    static float fogEndFull() {
        // The 3-block floor keeps the fog end from collapsing to zero or going negative on a bad
        // config value.
        return (float) Math.max(3.0, role == 2 ? CthulhuConfig.fogCaster
                : role == 1 ? CthulhuConfig.fogAlly : CthulhuConfig.fogOther);
    }

    /** The role's fog range, pulled in by darkness(). */
    public static float fogEnd() {
        return fogEndFull() / darkness();
    }

    static float fogStart(float end) {
        float full = fogEndFull();
        // The start is at most half the end. For example, fogCaster 10 with darkness 0.5 gives end
        // 20 and start min(10, 1.5 / 0.5) = 3.
        return Math.min(end * 0.5f, Math.min(1.5f, full * 0.15f) / darkness());
    }

    public static void fog(class_4184 cam, class_758.class_4596 type, float viewDistance) {
        if (dark <= 0.001f || type != class_758.class_4596.field_20946) return;
        // Never push the end past the one vanilla already set, and blend by `dark` so the
        // transition eases in/out.
        float end = fogEnd();
        float start = fogStart(end);
        float s0 = RenderSystem.getShaderFogStart();
        float e0 = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(s0 + (start - s0) * dark);
        // Min(e0, end) means the domain fog only ever pulls the end closer. When dark is 1, the
        // domain values replace the existing ones completely.
        RenderSystem.setShaderFogEnd(e0 + (Math.min(e0, end) - e0) * dark);
    }

    public static void fogColor(class_4184 cam) {
        if (dark <= 0.02f) return;
        // Near-black; inside a domain, a faint wash of its accent that grows as the camera
        // nears the domain's eye.
        float r = 2f / 255f, g = 4f / 255f, b = 10f / 255f;
        class_243 c = cam.method_19326();
        for (DomainView.D d : DomainView.LIST) {
            if (d.ending || d.shown < 2f || !d.contains(c.field_1352, c.field_1351, c.field_1350)) continue;
            double dx = c.field_1352 - d.ex, dy = c.field_1351 - d.ey, dz = c.field_1350 - d.ez;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Proximity falls to 0 at 18 blocks and is squared, so at 9 blocks from the eye it is
            // 0.25.
            float prox = (float) Math.max(0, 1 - dist / 18.0);
            prox *= prox;
            float[] a = CthGlow.soul(
                    ACCENT[Math.max(0, Math.min(ACCENT.length - 1, d.theme))], 0.6f);
            r += a[0] * 0.15f * prox; g += a[1] * 0.15f * prox; b += a[2] * 0.15f * prox;
            // Only the first qualifying domain contributes its accent.
            break;
        }
        // The clear colour is set to match so the sky background blends with the fog.
        RenderSystem.clearColor(r, g, b, 0f);
        RenderSystem.setShaderFogColor(r, g, b);
    }

    public static void render(WorldRenderContext ctx) {
        if (DomainView.LIST.isEmpty()) return;
        class_310 mc = class_310.method_1551();
        class_4587 matrices = ctx.matrixStack();
        class_4597 consumers = ctx.consumers();
        if (mc.field_1687 == null || matrices == null || consumers == null) return;
        class_243 cam = ctx.camera().method_19326();
        class_2960 dim = mc.field_1687.method_27983().method_29177();
        // Time in seconds (20 ticks each), including the partial tick so the shimmer moves
        // smoothly between ticks.
        double t = (mc.field_1687.method_8510() + ctx.tickDelta()) / 20.0;
        for (DomainView.D d : DomainView.LIST) {
            if (!d.dim.equals(dim) || d.shown < 1f) continue;
            class_243 rel = new class_243(d.x - cam.field_1352, d.y - cam.field_1351, d.z - cam.field_1350);
            double dist = rel.method_1033();
            // Measured from the surface, so a large domain is still drawn while its centre is far
            // away.
            if (dist - d.shown > 300) continue; // surface more than 300 blocks away
            boolean inside = dist < d.shown;    // camera within the sphere
            sphere(matrices, consumers, rel, d.shown, inside, t, d.theme);
            frames++;
        }
    }

    /** Membrane sphere in camera space: a dark body with a theme-tinted rim from outside,
     *  a brighter top and a slow moving caustic shimmer. */
    private static void sphere(class_4587 matrices, class_4597 consumers,
                               class_243 rel, double r, boolean inside, double t, int theme) {
        int accent = ACCENT[Math.max(0, Math.min(ACCENT.length - 1, theme))];
        float[] ac = CthGlow.soul(accent, 0.5f);
        float baseR = inside ? 4f / 255f : 6f / 255f;
        float baseG = inside ? 11f / 255f : 15f / 255f;
        float baseB = inside ? 19f / 255f : 27f / 255f;
        float baseA = inside ? 0.96f : 0.93f;
        int n = 0;
        double ox = rel.field_1352, oy = rel.field_1351, oz = rel.field_1350;
        // This makes a 29 × 57 = 1653-vertex grid. Column LON repeats the 2π seam so quads never
        // need to wrap indices.
        for (int i = 0; i <= LAT; i++) {
            for (int j = 0; j <= LON; j++) {
                float nx = CLAT[i] * CLON[j], ny = SLAT[i], nz = CLAT[i] * SLON[j];
                double px = ox + nx * r, py = oy + ny * r, pz = oz + nz * r; // camera-space vertex
                PX[n] = (float) px; PY[n] = (float) py; PZ[n] = (float) pz;
                // rim light only from outside
                double pLen = Math.max(1e-6, Math.sqrt(px * px + py * py + pz * pz));
                // The absolute value makes front and back faces both read as facing the camera.
                double cosV = Math.abs((nx * px + ny * py + nz * pz) / pLen);          // 1 facing the camera, 0 at the rim
                float rim = inside ? 0f : (float) Math.pow(1.0 - cosV, 2.6);
                float h = (ny + 1f) * 0.5f; // 0 bottom .. 1 top
                float canopy = h * h * h;  // broad sky-side weight
                float caus = (float) (Math.sin(i * 0.62 + t * 0.8) * Math.sin(j * 0.41 - t * 0.6 + i * 0.22));
                float c2 = (float) (Math.sin(j * 0.57 + t * 0.5 - i * 0.3) * Math.sin(i * 0.35 + t * 0.7));
                float caust = (float) Math.pow(Math.max(0f, 0.5f * (caus + c2)), 2.6) * 0.055f;
                float red = baseR + (inside ? 0.012f : 0.020f) * canopy + ac[0] * rim * 0.5f + caust * 0.3f;
                float grn = baseG + (inside ? 0.070f : 0.100f) * canopy + ac[1] * rim * 0.5f + caust * 0.78f;
                float blu = baseB + (inside ? 0.100f : 0.140f) * canopy + ac[2] * rim * 0.5f + caust * 1.00f;
                COLOR[n * 4] = Math.min(1f, red);
                COLOR[n * 4 + 1] = Math.min(1f, grn);
                COLOR[n * 4 + 2] = Math.min(1f, blu);
                COLOR[n * 4 + 3] = Math.max(0.55f, baseA - 0.14f * rim); // rim slightly more transparent
                n++;
            }
        }
        class_1921 layer = CthLayers.DOME;
        class_4588 vc = consumers.getBuffer(layer);
        Matrix4f mat = matrices.method_23760().method_23761();
        int w = LON + 1;
        // 28 × 56 = 1568 quads, each taking corners a, b, c, d from rows i and i + 1.
        for (int i = 0; i < LAT; i++) {
            for (int j = 0; j < LON; j++) {
                int a = i * w + j, b = a + 1, c = a + w + 1, d = a + w;
                vert(vc, mat, a);
                vert(vc, mat, b);
                vert(vc, mat, c);
                vert(vc, mat, d);
            }
        }
        if (consumers instanceof class_4597.class_4598 im) {
            im.method_22994(layer);
        }
    }

    private static void vert(class_4588 vc, Matrix4f mat, int k) {
        vc.method_22918(mat, PX[k], PY[k], PZ[k]).method_22915(COLOR[k * 4], COLOR[k * 4 + 1],
                COLOR[k * 4 + 2], COLOR[k * 4 + 3]).method_1344();
    }

}
