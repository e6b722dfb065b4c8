package dev.prince.grimwake.cthulhu.client;

import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.cthulhu.DomainView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Light pools cast by light sources inside a domain: dome eyes and lit
 * creatures. A periodic scan casts a ray down to the floor and, for some
 * sources, sideways to the nearest wall; each hit becomes a pool that is
 * drawn as a glow disc on that surface, following its source.
 */
public final class LightSpill {
    private LightSpill() {}

    /**
     * Pool cap at full quality; lower quality allows 12.
     */
    static final int MAX_POOLS = 24;

    /** One painted surface, stored relative to its source at scan time. */
    private static final class Pool {
        int src;              // entity id, or -1 for an eye pool
        boolean eye;          // pool cast by a dome's eye
        DomainView.D dome;    // the dome of an eye pool
        double ox, oy, oz;    // offset from the source to the hit point
        /**
         * Unit normal of the hit face, used for disc orientation and lift.
         */
        int nx, ny, nz;
        float dist, range;    // hit distance and scan range, for fading
    }

    private static final List<Pool> POOLS = new ArrayList<>();

    public static int found, drawn;
    public static long scans, rays;

    private static final class_2350[] SIDES = {
            class_2350.field_11034, class_2350.field_11039,
            class_2350.field_11035, class_2350.field_11043};

    /**
     * Pools are emptied whenever there is no world, player or dome, both spill kinds are off, or
     * the gate is at 0.
     */
    public static void tick(class_310 c) {
        if (c.field_1687 == null || c.field_1724 == null
                || DomainView.LIST.isEmpty()) {
            if (!POOLS.isEmpty()) POOLS.clear();
            found = 0;
            return;
        }
        boolean cre = CthulhuLight.spillCreatures(), eye = CthulhuLight.spillEye();
        if ((!cre && !eye) || OriginFxGate.level(3) <= 0) {
            if (!POOLS.isEmpty()) POOLS.clear();
            found = 0; return;
        }
        // Every 4th world tick, 5 scans per second at 20 ticks per second; pools persist and
        // follow their sources between scans.
        if (c.field_1687.method_8510() % 4 != 0) return; // 5 Hz scans
        scans++;
        // Rebuilt from scratch each scan; nothing carries over.
        POOLS.clear();
        // One budget shared by eye and creature scans; eyes run first and so take priority.
        int budget = OriginFxGate.level(3) >= 2 ? MAX_POOLS : 12;
        class_2960 dim = c.field_1687.method_27983().method_29177();
        // Eye pools: shown domes in this dimension within 64 blocks.
        if (eye) for (DomainView.D d : DomainView.LIST) {
            if (budget <= 0) break;
            if (d.ending || d.shown < 2f) continue;
            if (!d.dim.equals(dim)) continue;
            // Squared distances: 64 blocks is 4096.
            if (c.field_1724.method_5649(d.ex, d.ey, d.ez) > 64 * 64) continue;
            budget -= scan(c, POOLS, -1, d, new class_243(d.ex, d.ey, d.ez),
                    9.0, budget, true);
        }
        // Creatures scan 4 blocks; only the first six that get this far cast for walls.
        if (cre && !CthulhuLight.litIds().isEmpty()) {
            int n = 0;
            for (int id : CthulhuLight.litIds()) {
                if (budget <= 0) break;
                class_1297 e = c.field_1687.method_8469(id);
                if (e == null || e.method_31481()) continue;
                if (e.method_5858(c.field_1724) > 48 * 48) continue;
                budget -= scan(c, POOLS, id, null,
                        new class_243(e.method_23317(), e.method_23323(0.5),
                                e.method_23321()),
                        4.0, budget, n++ < 6);
            }
        }
        found = POOLS.size();
    }

    /** Casts down for a floor and, when wall is set, sideways for the
     *  nearest wall; returns the number of pools added. */
    private static int scan(class_310 c, List<Pool> out, int src,
                            DomainView.D dome, class_243 at, double range,
                            int budget, boolean wall) {
        int added = 0;
        class_1297 ctx = c.field_1724;
        class_3965 down = cast(c, at, new class_243(0, -1, 0), range, ctx);
        if (down != null && budget > 0) {
            out.add(pool(src, dome, at, down, range)); added++;
        }
        // At most one wall pool: the nearest hit strictly closer than 0.8 of range among the four
        // sides.
        if (wall && budget - added > 0) {
            class_3965 near = null;
            double nd = range * 0.8;
            for (class_2350 s : SIDES) {
                class_3965 h = cast(c, at,
                        new class_243(s.method_10148(), 0, s.method_10165()),
                        range * 0.8, ctx);
                if (h == null) continue;
                double q = h.method_17784().method_1022(at);
                if (q < nd) { nd = q; near = h; }
            }
            if (near != null) {
                out.add(pool(src, dome, at, near, range)); added++;
            }
        }
        return added;
    }

    private static Pool pool(int src, DomainView.D dome, class_243 at,
                             class_3965 h, double range) {
        Pool p = new Pool();
        p.src = src; p.dome = dome; p.eye = dome != null;
        class_243 hp = h.method_17784();
        // Stored as an offset, so the pool moves with its source; draw adds the source's current
        // position back.
        p.ox = hp.field_1352 - at.field_1352; p.oy = hp.field_1351 - at.field_1351;
        p.oz = hp.field_1350 - at.field_1350;
        class_2350 s = h.method_17780();
        p.nx = s.method_10148(); p.ny = s.method_10164(); p.nz = s.method_10165();
        p.dist = (float) hp.method_1022(at); p.range = (float) range;
        return p;
    }

    private static class_3965 cast(class_310 c, class_243 from, class_243 dir,
                                   double range, class_1297 ctx) {
        rays++;
        class_3965 r = c.field_1687.method_17742(new class_3959(from,
                from.method_1019(dir.method_1021(range)),
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, ctx));
        // Only block hits count; misses and other hit types give null.
        return r != null && r.method_17783() == class_239.class_240.field_1332
                ? r : null;
    }

    /** Block hit straight below a point, or null within range. */
    public static class_3965 floorUnder(class_310 c, class_243 at,
                                        double range) {
        return cast(c, at, new class_243(0, -1, 0), range, c.field_1724);
    }

    /** Draws one pool; while a cut is active its radius and strength
     *  follow the own-dome values. */
    public static void drawPool(class_4588 vc, Matrix4f mat, class_243 cam,
                                class_243 centre, int nx, int ny, int nz,
                                float radius, float intensity,
                                float[] col, double t, long seed, int quality) {
        // While a cut is active, intensity is also capped at 0.62.
        if (DomainVisuals.cutActive()) {
            radius *= DomainVisuals.ownRadius();
            intensity = Math.min(0.62f, intensity * DomainVisuals.ownStrength());
        }
        Vector3f u = new Vector3f(), v = new Vector3f();
        CthGlow.basis(nx, ny, nz, u, v);
        CthGlow.disc(vc, mat, centre.field_1352 - cam.field_1352,
                centre.field_1351 - cam.field_1351,
                centre.field_1350 - cam.field_1350, u, v,
                radius, col[0], col[1], col[2], intensity, t, seed, quality);
    }

    static float poolBoost() { return DomainVisuals.ownStrength(); }

    static void draw(class_4588 vc, Matrix4f mat, class_243 cam,
                     class_310 c, float delta, double t, float dark, int quality) {
        drawn = 0;
        if (POOLS.isEmpty() || quality <= 0) return;
        Vector3f u = new Vector3f(), v = new Vector3f();
        int shown = 0, cap = quality >= 2 ? MAX_POOLS : 12;
        for (Pool p : POOLS) {
            if (shown >= cap) break;
            class_243 at;
            if (p.eye) {
                if (p.dome == null || p.dome.ending) continue;
                // Offset is applied to the animated eye position, not the dome's fixed eye point
                // used by the scan.
                at = MoonModel.eyePos(p.dome, c.field_1687.method_8510() + delta);
            } else {
                class_1297 e = c.field_1687.method_8469(p.src);
                if (e == null || e.method_31481()) continue;
                at = e.method_30950(delta).method_1031(0, e.method_17682() * 0.5, 0);
            }
            // Lift the disc slightly off its surface along the normal.
            class_243 centre = new class_243(
                    at.field_1352 + p.ox + p.nx * 0.03,
                    at.field_1351 + p.oy + p.ny * 0.03,
                    at.field_1350 + p.oz + p.nz * 0.03);
            double cd = centre.method_1022(cam);
            if (cd > 48.0) continue;
            // Fade with the hit distance and with distance from the camera.
            float fall = Math.max(0f, 1f - p.dist / p.range);
            // Full strength within 24 blocks of the camera, linear to zero at 48; 36 blocks gives
            // 0.5.
            float camFade = (float) Math.max(0, Math.min(1, (48.0 - cd) / 24.0));
            float radius = p.eye ? 2.6f + 3.0f * fall : 1.1f + 1.3f * fall;
            // Eye pool with fall 0.5, camFade 1 and dark 1: 0.42 * 0.379 is about 0.16.
            float intensity =
                    (p.eye ? 0.42f : 0.30f) * (float) Math.pow(fall, 1.4) * camFade
                    * (0.6f + 0.4f * dark);
            if (intensity <= 0.01f) continue;
            int accent = p.eye ? DomainVisuals.ACCENT[0] : 5232338;
            float[] col = CthGlow.soul(accent, 0.75f);
            drawPool(vc, mat, cam, centre, p.nx, p.ny, p.nz,
                    radius, intensity, col, t,
                    p.src * 131L + p.nx * 7 + p.ny * 13 + p.nz * 17, quality);
            shown++;
        }
        drawn = shown;
    }
}
