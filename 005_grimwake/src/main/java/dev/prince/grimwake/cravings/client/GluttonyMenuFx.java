package dev.prince.grimwake.cravings.client;

import dev.prince.grimwake.client.Performance;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_8113;

import org.joml.Matrix4f;

/**
 * Rising bubbles drawn over the menu boards.
 *
 * <p>The boards are item display entities near the player, recognised by their
 * custom model data. The bubbles are not attached to them; they are rendered
 * here each frame in world space, in front of each board's face.
 */
public final class GluttonyMenuFx {
    /**
     * Every member is static; render state lives in BOARDS and scanAt, shared by all frames.
     */
    private GluttonyMenuFx() {}

    // The custom model data carried by the boards' items.
    static final int CMD = 155110;
    // Bubbles per board.
    static final int N = 26;
    // Polygon sides around the ring of each bubble.
    static final int SIDES = 10;

    /**
     * Position and yaw are copied at scan time, so a board that moves is drawn at its old spot
     * until the next scan.
     */
    private record Board(class_243 pos, float yaw) {}

    // Re-scanned every 20 ticks rather than every frame, which also picks up
    // boards that load in after the player walks up to them.
    private static final List<Board> BOARDS = new ArrayList<>();
    /**
     * Starts at 0, so the first frame with a world always scans.
     */
    private static long scanAt;

    /**
     * Call once; each call registers another listener on the world-render event.
     */
    static void init() {
        WorldRenderEvents.AFTER_ENTITIES.register(ctx -> {
            try {
                render(ctx);
            } catch (RuntimeException | LinkageError t) {
                BOARDS.clear();
                scanAt = Long.MAX_VALUE;
            }
        });
    }

    private static void scan(class_310 client) {
        BOARDS.clear();
        for (class_8113.class_8122 e : client.field_1687.method_8390(class_8113.class_8122.class,
                client.field_1724.method_5829().method_1014(10.0), x -> true)) {
            // Only boards whose item tag holds CustomModelData equal to CMD are kept; the search
            // box is the player's box grown by 10 blocks.
            class_2487 item = e.method_5647(new class_2487()).method_10562("item");
            if (item.method_10562("tag").method_10550("CustomModelData") == CMD) {
                BOARDS.add(new Board(e.method_19538(), e.method_36454()));
            }
        }
    }

    /**
     * Fractional part in [0, 1), also for negatives: frac(-0.25) = 0.75.
     */
    private static double frac(double v) {
        return v - Math.floor(v);
    }

    /**
     * Deterministic noise in [0, 1): the same (i, k) gives the same value every frame, so each
     * bubble keeps its lane, size and timing.
     */
    private static double rnd(int i, int k) {
        return frac(Math.sin(i * 12.9898 + k * 78.233) * 43758.5453);
    }

    static void render(WorldRenderContext ctx) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null || ctx.matrixStack() == null || ctx.consumers() == null) return;

        long now = client.field_1687.method_8510();
        // The second test rescans when the clock reads earlier than the last scan, so the 20-tick
        // wait cannot stall after time moves backwards.
        if (now - scanAt >= 20 || now < scanAt) {
            scanAt = now;
            scan(client);
        }
        // The scan above still runs while motion is off, so the list is current when it is turned
        // back on.
        if (BOARDS.isEmpty() || !Performance.menuMotion()) return;

        Matrix4f m = ctx.matrixStack().method_23760().method_23761();
        class_243 cam = ctx.camera().method_19326();
        class_4588 vc = ctx.consumers().getBuffer(class_1921.method_49042());
        // Seconds, smoothed between ticks by tickDelta.
        double t = (now + ctx.tickDelta()) / 20.0;

        for (Board b : BOARDS) {
            double yaw = Math.toRadians(b.yaw());
            // Unit vectors along the board's face and out toward the viewer.
            class_243 left = new class_243(-Math.cos(yaw), 0, -Math.sin(yaw));
            // At yaw 0, left is (-1, 0, 0) and toViewer is (0, 0, 1).
            class_243 toViewer = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
            // The face of the board itself, a little in front so nothing z-fights it.
            class_243 centre = b.pos().method_1019(left.method_1021(0.314)).method_1019(toViewer.method_1021(0.03));

            for (int i = 0; i < N; i++) {
                // Each bubble rises once every 7 to 13 seconds, with its phase offset by rnd(i, 2)
                // so they do not move in step.
                double period = 7 + 6 * rnd(i, 1);
                double cyc = frac(t / period + rnd(i, 2));
                // Below the board's foot, up past its top.
                double v = -1.45 + 2.55 * cyc;
                // Sideways spread of ±1.9 around the centre, plus a slow sway of ±0.07.
                double u = (rnd(i, 3) * 2 - 1) * 1.9 + 0.07 * Math.sin(t * 0.8 + i * 1.7);
                // Radius from 0.035 up to about 0.101, growing slightly as the bubble climbs.
                double rad = 0.035 + 0.055 * rnd(i, 4) * (0.7 + 0.5 * cyc);
                // Zero at both ends of the rise and 0.60 at mid-cycle; sin(π·cyc) is never
                // negative for cyc in [0, 1), so pow stays defined.
                float alpha = (float) (Math.pow(Math.sin(Math.PI * cyc), 1.3) * 0.60);
                // Near-invisible bubbles at the start and end of a cycle are skipped rather than
                // drawn.
                if (alpha <= 0.01f) continue;

                class_243 at = centre.method_1019(left.method_1021(u)).method_1031(0, v + 0.15, 0);
                bubble(vc, m, cam, at, left, rad, alpha);
            }
        }
    }

    // One bubble: a green polygon shell, a deeper core inside it, and a
    // small bright glint, all sharing one centre facing the viewer.
    private static void bubble(class_4588 vc, Matrix4f m, class_243 cam, class_243 centre, class_243 left,
                               double r, float a) {
        // One extra slot: index SIDES repeats angle 2π, closing the ring so quad k can always read
        // k + 1.
        class_243[] outer = new class_243[SIDES + 1];
        class_243[] inner = new class_243[SIDES + 1];
        for (int k = 0; k <= SIDES; k++) {
            double ang = k * 2 * Math.PI / SIDES;
            double cx = Math.cos(ang), cy = Math.sin(ang);
            outer[k] = centre.method_1019(left.method_1021(cx * r)).method_1031(0, cy * r, 0);
            // The inner ring sits at 0.74 of the radius; the shell is the band between the rings.
            inner[k] = centre.method_1019(left.method_1021(cx * r * 0.74)).method_1031(0, cy * r * 0.74, 0);
        }
        for (int k = 0; k < SIDES; k++) {
            quad(vc, m, cam, outer[k], outer[k + 1], inner[k + 1], inner[k], 0.62f, 0.86f, 0.30f, a * 0.85f);
            // The core is a triangle sent as a quad with the centre repeated, since quad always
            // emits four vertices.
            quad(vc, m, cam, centre, inner[k], inner[k + 1], centre, 0.40f, 0.64f, 0.17f, a * 0.26f);
        }
        // The glint, toward the top of the ring like a light high on a soap bubble.
        class_243 glint = centre.method_1019(left.method_1021(r * 0.34)).method_1031(0, r * 0.36, 0);
        double h = r * 0.20;
        quad(vc, m, cam,
                glint.method_1019(left.method_1021(-h)).method_1031(0, -h, 0), glint.method_1019(left.method_1021(h)).method_1031(0, -h, 0),
                glint.method_1019(left.method_1021(h)).method_1031(0, h, 0), glint.method_1019(left.method_1021(-h)).method_1031(0, h, 0),
                0.92f, 1.0f, 0.78f, a * 0.80f);
    }

    /**
     * Always emits exactly four vertices, in the order given.
     */
    private static void quad(class_4588 vc, Matrix4f m, class_243 cam,
                             class_243 v0, class_243 v1, class_243 v2, class_243 v3,
                             float red, float green, float blue, float alpha) {
        vtx(vc, m, cam, v0, red, green, blue, alpha);
        vtx(vc, m, cam, v1, red, green, blue, alpha);
        vtx(vc, m, cam, v2, red, green, blue, alpha);
        vtx(vc, m, cam, v3, red, green, blue, alpha);
    }

    private static void vtx(class_4588 vc, Matrix4f m, class_243 cam, class_243 pos,
                            float red, float green, float blue, float alpha) {
        // Subtracting the camera in double before the float cast keeps precision far from the
        // world origin.
        vc.method_22918(m, (float) (pos.field_1352 - cam.field_1352), (float) (pos.field_1351 - cam.field_1351),
                        (float) (pos.field_1350 - cam.field_1350))
                .method_22915(red, green, blue, alpha).method_1344();
    }
}
