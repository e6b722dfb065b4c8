package dev.prince.grimwake.cthulhu.charm.client;

/** Faint light pools on the floor under the charm fish: anchors are offered each frame, the
 *  floor under them is raycast every fourth tick, and the pools are drawn through the glow
 *  layer, fading with distance to the floor and to the camera. */
public final class FishLight {
    private FishLight() {}

    /** At most this many anchors per floor pass. */
    private static final int MAX = 6;
    // Anchors offered since the last floor pass, keyed per fish.
    private static final java.util.Map<Long, double[]> NOW = new java.util.LinkedHashMap<>();

    private static final class Floor {
        double dist;
        int nx, ny, nz;
        boolean ok;
    }

    private static final java.util.Map<Long, Floor> FLOORS = new java.util.HashMap<>();

    /** Pools drawn this frame / the previous frame. */
    public static int drawn;
    public static int lastDrawn;
    public static long rays; // floor raycasts made

    public static void offer(long fishKey, double x, double y, double z) {
        // Once six anchors are held, every later offer is dropped, even one for a held key. That
        // fish keeps its first position until NOW clears.
        if (NOW.size() < MAX) {
            NOW.put(fishKey, new double[] { x, y, z });
        }
    }

    /** Once per client tick: every fourth tick drops floors of anchors no longer offered and
     *  raycasts the floor under each offered one. */
    public static void tick(net.minecraft.class_310 client) {
        // With no world, no player or the effect level off, anchors and floors are dropped at
        // once.
        if (client.field_1687 == null || client.field_1724 == null
                || dev.prince.grimwake.client.OriginFxGate.level(3) <= 0) {
            NOW.clear();
            FLOORS.clear();
            return;
        }
        if (client.field_1687.method_8510() % 4 != 0) {
            return;
        }
        // After this, FLOORS keys are a subset of NOW, so FLOORS never holds more than MAX
        // entries.
        FLOORS.keySet().removeIf(k -> !NOW.containsKey(k));
        for (java.util.Map.Entry<Long, double[]> e : NOW.entrySet()) {
            double[] p = e.getValue();
            Floor floor = FLOORS.computeIfAbsent(e.getKey(), k -> new Floor());
            // The ray starts one block above the anchor and reaches 6 blocks.
            net.minecraft.class_3965 hit = dev.prince.grimwake.cthulhu.client.LightSpill.floorUnder(
                    client, new net.minecraft.class_243(p[0], p[1] + 1.0, p[2]), 6.0);
            rays++;
            if (hit == null) {
                floor.ok = false;
                continue;
            }
            floor.ok = true;
            // Distance is measured from that raised start, so an anchor resting on the floor gives
            // about 1.
            floor.dist = hit.method_17784().method_1022(new net.minecraft.class_243(p[0], p[1] + 1.0, p[2]));
            floor.nx = hit.method_17780().method_10148();
            floor.ny = hit.method_17780().method_10164();
            floor.nz = hit.method_17780().method_10165();
        }
        NOW.clear();
    }

    public static void draw(net.minecraft.class_4597 consumers, net.minecraft.class_4587 poses,
            net.minecraft.class_243 cam, double t) {
        // lastDrawn keeps the previous frame's count before drawn restarts.
        lastDrawn = drawn;
        drawn = 0;
        int quality = RenderSafe.customGlow() ? dev.prince.grimwake.cthulhu.client.CthGlow.quality() : 0;
        int level = dev.prince.grimwake.client.OriginFxGate.level(3);
        if (quality <= 0 || level <= 0 || NOW.isEmpty()) {
            return;
        }
        net.minecraft.class_4588 layer = consumers.getBuffer(CharmLayers.GLOW);
        org.joml.Matrix4f matrix = poses.method_23760().method_23761();
        int budget = level >= 2 ? MAX : 3; // fewer pools on the lowest effect level
        float[] halo = dev.prince.grimwake.cthulhu.client.CthGlow.soul(0x4FD6D2, 0.75F);
        for (java.util.Map.Entry<Long, double[]> e : NOW.entrySet()) {
            // Skipped anchors do not use up the budget. Only drawn pools count.
            if (drawn >= budget) {
                break;
            }
            // An anchor offered after the last pass has no floor yet and waits for the next pass.
            Floor f = FLOORS.get(e.getKey());
            if (f == null || !f.ok) {
                continue;
            }
            double[] p = e.getValue();
            double camD = Math.sqrt((p[0] - cam.field_1352) * (p[0] - cam.field_1352)
                    + (p[1] - cam.field_1351) * (p[1] - cam.field_1351)
                    + (p[2] - cam.field_1350) * (p[2] - cam.field_1350));
            if (camD > 48.0) {
                continue; // the camera fade is zero from 48 on
            }
            // For example, a floor 3 away gives 0.5, and 6 or more gives 0.
            float coneFade = Math.max(0f, 1f - (float) f.dist / 6.0f);
            // For example, 36 blocks gives 0.5.
            float camFade = (float) net.minecraft.class_3532.method_15350((48.0 - camD) / 24.0, 0.0, 1.0); // fades out between 24 and 48 blocks from the camera
            // For example, coneFade 0.5, camFade 0.5 and fishGlow 1 give 0.22 × 0.435 × 0.5 ≈
            // 0.048.
            float alpha = 0.22f * (float) Math.pow(coneFade, 1.2) * camFade * (float) Math.min(1.6, Math.max(0.5, dev.prince.grimwake.cthulhu.charm.CharmConfig.fishGlow)); // scaled by the fishGlow knob
            if (alpha <= 0.01f) {
                continue;
            }
            // Only the normal's y moves the contact, lifting it 0.03 off an upward face. nx and nz
            // do not shift it.
            net.minecraft.class_243 contact = new net.minecraft.class_243(
                    p[0] + 0.0, p[1] + 1.0 - f.dist + f.ny * 0.03, p[2]);
            // Ranges from 1.5 on a floor 6 away to 2.3 at distance 0. Variant 0 scales this to
            // 1.05..1.61.
            float pool = 1.5f + 0.8f * coneFade; // wider the nearer the floor
            // Variant 0 draws a smaller pool.
            float variantScale = dev.prince.grimwake.cthulhu.charm.client.CharmCrown.myVariant == 0
                    ? 0.7f : 1f;
            dev.prince.grimwake.cthulhu.client.LightSpill.drawPool(layer, matrix, cam, contact,
                    f.nx, f.ny, f.nz, pool * variantScale, alpha, halo, t, e.getKey(), quality);
            drawn++;
        }
    }

    /** Clears all anchors, floors and counters. */
    public static void reset() {
        NOW.clear();
        FLOORS.clear();
        drawn = 0;
        lastDrawn = 0;
    }
}
