/*
 * Builds two fixed meshes once, during class initialization, and draws them for two items through
 * the builtin item renderer registry. Every shape ends in quad, which appends a front face and a
 * mirrored back face; line widens a segment into a quad, ring chains lines round a circle, and
 * crescent sweeps quads between two arcs. initialize has to run after the item side reports ready.
 * render then streams the matching array vertex by vertex and updates the static counters the test
 * accessors read.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestTravelSigil;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;

public final class HollowHarvestTravelSigilClient {
    /**
     * Shared by the filled disc and every ring, so each of those layers adds 64 quads, or 512
     * vertices.
     */
    public static final int CIRCLE_SEGMENTS = 64;
    public static final int STAR_STROKES = 5;
    public static final int CRESCENTS = 5;
    public static final int CRESCENT_SEGMENTS = 20;
    /**
     * Enforced by checked at build time; as built, the sigil comes to 3800 vertices and the eye to
     * 56.
     */
    public static final int MAX_VERTICES = 4096;
    public static final int HALO_VERTICES = 1352;
    /**
     * Front-face depths; quad mirrors each to 1 - z for the back face. Each layer has its own
     * depth, so overlapping layers never share a plane.
     */
    public static final float GLASS_Z = 0.535F;
    public static final float RING_Z = 0.520F;
    public static final float STAR_Z = 0.492F;
    public static final float MOON_Z = 0.472F;

    public static final class_2960 WHITE_TEXTURE =
            new class_2960("minecraft", "textures/block/white_concrete.png");
    private static final class_1921 LAYER =
            class_1921.method_23689(WHITE_TEXTURE);

    private record Vertex(float x, float y, float z, int rgb, int alpha, int normal) {}

    /**
     * If checked throws here, the failure surfaces as a class-initialization error the first time
     * the class is used.
     */
    private static final Vertex[] SIGIL = buildSigil();
    private static final Vertex[] EYE = buildEye();
    private static boolean initialized;
    private static volatile long sigilDraws;
    private static volatile long eyeDraws;
    private static volatile int lastVertices;

    private HollowHarvestTravelSigilClient() {
    }

    /**
     * A second call returns at once. The check below makes item registration a precondition. Both
     * items share one render method, which tells them apart by the stack.
     */
    public static void initialize() {
        if (initialized) return;
        if (!HollowHarvestTravelSigil.readyForTests()) {
            throw new IllegalStateException("Register Hollow book sigils before their client renderer");
        }
        BuiltinItemRendererRegistry.INSTANCE.register(
                HollowHarvestTravelSigil.item(),
                HollowHarvestTravelSigilClient::render);
        BuiltinItemRendererRegistry.INSTANCE.register(
                HollowHarvestTravelSigil.eyeItem(),
                HollowHarvestTravelSigilClient::render);
        initialized = true;
    }

    public static boolean readyForTests() {
        return initialized;
    }

    public static long drawCountForTests() {
        return sigilDraws;
    }

    public static long eyeDrawCountForTests() {
        return eyeDraws;
    }

    public static int verticesPerDrawForTests() {
        return SIGIL.length;
    }

    public static int eyeVerticesPerDrawForTests() {
        return EYE.length;
    }

    public static int haloVertexCountForTests() {
        return HALO_VERTICES;
    }

    public static int lastVertexCountForTests() {
        return lastVertices;
    }

    /**
     * The modulo checks hold because both meshes are built only through quad, which appends eight
     * vertices per call.
     */
    public static boolean boundedGeometryForTests() {
        return SIGIL.length <= MAX_VERTICES
                && EYE.length <= MAX_VERTICES
                && SIGIL.length % 4 == 0
                && EYE.length % 4 == 0;
    }

    private static void render(class_1799 stack,
                               class_811 mode,
                               class_4587 matrices,
                               class_4597 consumers,
                               int light,
                               int overlay) {
        // Stacks of neither item return before any buffer is requested, leaving every counter
        // unchanged.
        boolean eye = stack.method_31574(HollowHarvestTravelSigil.eyeItem());
        if (!eye && !stack.method_31574(HollowHarvestTravelSigil.item())) {
            return;
        }
        Vertex[] mesh = eye ? EYE : SIGIL;
        class_4587.class_4665 entry = matrices.method_23760();
        class_4588 out = consumers.getBuffer(eye ? LAYER
                : HollowHarvestSigilGlowLayer.layer());
        for (Vertex point : mesh) {
            // Packed 0xRRGGBB is split into channels; for example, 0xFFAD43 gives 255, 173, 67,
            // and alpha comes from the vertex.
            class_4588 vertex = out.method_22918(
                            entry.method_23761(), point.x, point.y, point.z)
                    .method_1336((point.rgb >> 16) & 0xFF,
                            (point.rgb >> 8) & 0xFF,
                            point.rgb & 0xFF,
                            point.alpha);
            // Only the eye writes these extra elements: a fixed 0.5, 0.5 pair, the overlay, a
            // fixed constant instead of the light argument, and a normal whose one nonzero part is
            // the vertex's face sign.
            if (eye) {
                vertex.method_22913(0.5F, 0.5F)
                        .method_22922(overlay)
                        .method_22916(15728880)
                        .method_23763(entry.method_23762(), 0.0F, 0.0F, point.normal);
            }
            vertex.method_1344();
        }
        lastVertices = mesh.length;
        if (eye) eyeDraws++;
        else sigilDraws++;
    }

    private static Vertex[] buildSigil() {
        ArrayList<Vertex> mesh = new ArrayList<>();
        // Each quad repeats the centre point, so it collapses to a wedge between two rim points
        // 5.625 degrees apart; 64 wedges close the disc.
        for (int i = 0; i < CIRCLE_SEGMENTS; i++) {
            double startAngle = i * 2.0 * Math.PI / CIRCLE_SEGMENTS;
            double endAngle = (i + 1) * 2.0 * Math.PI / CIRCLE_SEGMENTS;
            quad(mesh,
                    0.5F, 0.5F,
                    x(0.465F, endAngle), y(0.465F, endAngle),
                    x(0.465F, startAngle), y(0.465F, startAngle),
                    0.5F, 0.5F, GLASS_Z, 0xFFAD43, 0xCD);
        }
        // Three rims: a wide faint band and a thin opaque line at radius 0.465, then a finer line
        // at 0.435, each at a slightly lower z.
        ring(mesh, 0.465F, 0.027F, 0.524F, 0xFF9D35, 0x2D);
        ring(mesh, 0.465F, 0.008F, RING_Z, 0x17100C, 0xFF);
        ring(mesh, 0.435F, 0.0035F, RING_Z - 0.001F, 0x17100C, 0xF5);
        for (int i = 0; i < STAR_STROKES; i++) {
            // A step of 4 * pi / 5, or 144 degrees, joins every second of five points on the 0.335
            // circle, so five strokes close a pentagram starting at angle pi/2.
            int skip = 4;
            double startAngle = Math.PI / 2.0 + i * skip * Math.PI / STAR_STROKES;
            double endAngle = Math.PI / 2.0 + ((i + 1) * skip * Math.PI / STAR_STROKES);
            // Each stroke is drawn three times, narrowing from a faint wide band to an opaque
            // core.
            line(mesh, x(0.335F, startAngle), y(0.335F, startAngle),
                    x(0.335F, endAngle), y(0.335F, endAngle),
                    0.036F, 0.503F, 0xFFAB40, 0x41);
            line(mesh, x(0.335F, startAngle), y(0.335F, startAngle),
                    x(0.335F, endAngle), y(0.335F, endAngle),
                    0.014F, 0.49800003F, 0x17100C, 0xFF);
            line(mesh, x(0.335F, startAngle), y(0.335F, startAngle),
                    x(0.335F, endAngle), y(0.335F, endAngle),
                    0.007F, STAR_Z, 0x100D0B, 0xFF);
        }
        for (int moon = 0; moon < CRESCENTS; moon++) {
            // The moons sit 72 degrees apart on the 0.403 circle; the rotation is zero for the
            // first moon and turns each later one with its position.
            double angle = Math.PI / 2.0 + moon * 2.0 * Math.PI / CRESCENTS;
            float cx = x(0.403F, angle), cy = y(0.403F, angle);
            double rotation = angle - Math.PI / 2.0;
            // A translucent copy 28% larger, drawn just above MOON_Z, rims the solid moon drawn on
            // the next line.
            crescent(mesh, cx, cy, rotation, 1.28F, MOON_Z + 0.006F, 0xA9D6FF, 0x64);
            crescent(mesh, cx, cy, rotation, 1.00F, MOON_Z, 0xF2F6FF, 0xFF);
        }
        // Four short lines outline a rhombus reaching 0.016 left and right and 0.026 up and down
        // from the centre.
        line(mesh, 0.484F, 0.500F, 0.500F, 0.526F, 0.005F, STAR_Z - 0.023F, 0x100D0B, 0xFF);
        line(mesh, 0.500F, 0.526F, 0.516F, 0.500F, 0.005F, STAR_Z - 0.023F, 0x100D0B, 0xFF);
        line(mesh, 0.516F, 0.500F, 0.500F, 0.474F, 0.005F, STAR_Z - 0.023F, 0x100D0B, 0xFF);
        line(mesh, 0.500F, 0.474F, 0.484F, 0.500F, 0.005F, STAR_Z - 0.023F, 0x100D0B, 0xFF);
        return checked(mesh);
    }

    private static Vertex[] buildEye() {
        ArrayList<Vertex> mesh = new ArrayList<>();
        float[][] corners = {
                {0.075F, 0.500F}, {0.350F, 0.720F}, {0.640F, 0.680F},
                {0.925F, 0.515F}, {0.600F, 0.290F}, {0.340F, 0.340F}
        };
        for (int i = 0; i < corners.length; i++) {
            // The modulo joins the last corner back to the first, closing the six-sided outline.
            float[] start = corners[i], end = corners[(i + 1) % corners.length];
            line(mesh, start[0], start[1], end[0], end[1],
                    0.013F, STAR_Z, 0xC65539, 0xE6);
        }
        quad(mesh, 0.500F, 0.665F, 0.523F, 0.510F, 0.500F, 0.345F, 0.482F,
                0.500F, MOON_Z, 0xE26B42, 0xF5);
        return checked(mesh);
    }

    private static Vertex[] checked(List<Vertex> mesh) {
        if (mesh.size() > MAX_VERTICES) {
            throw new IllegalStateException("Hollow sigil exceeds its fixed vertex budget");
        }
        return mesh.toArray(Vertex[]::new);
    }

    /**
     * Quads span an outer arc of radius 0.06 from 60 to 300 degrees and an inner arc of radius
     * 0.0519615 centred 0.03 along x, from 90 to 270 degrees; both arcs are times scale and the
     * result is rotated about (cx, cy). The tips meet: at t = 0 the outer point is (0.06 cos 60,
     * 0.06 sin 60) = (0.030, 0.05196) and the inner point is (0.030 + 0, 0.05196).
     */
    private static void crescent(List<Vertex> mesh, float cx, float cy, double rotation,
                                 float scale, float z, int color, int alpha) {
        for (int segment = 0; segment < CRESCENT_SEGMENTS; segment++) {
            double t0 = segment / (double) CRESCENT_SEGMENTS;
            double t1 = (segment + 1) / (double) CRESCENT_SEGMENTS;
            double outer0 = Math.PI / 3.0 + t0 * 4.0 * Math.PI / 3.0;
            double outer1 = Math.PI / 3.0 + t1 * 4.0 * Math.PI / 3.0;
            double inner0 = Math.PI / 2.0 + t0 * Math.PI;
            double inner1 = Math.PI / 2.0 + t1 * Math.PI;
            float ox0 = scale * 0.060F * (float) Math.cos(outer0);
            float oy0 = scale * 0.060F * (float) Math.sin(outer0);
            float ox1 = scale * 0.060F * (float) Math.cos(outer1);
            float oy1 = scale * 0.060F * (float) Math.sin(outer1);
            // scale also multiplies the 0.030 offset, so the whole moon grows about its centre.
            float ix0 = scale * (0.030F + 0.0519615F * (float) Math.cos(inner0));
            float iy0 = scale * 0.0519615F * (float) Math.sin(inner0);
            float ix1 = scale * (0.030F + 0.0519615F * (float) Math.cos(inner1));
            float iy1 = scale * 0.0519615F * (float) Math.sin(inner1);
            quad(mesh,
                    rx(cx, ox1, oy1, rotation), ry(cy, ox1, oy1, rotation),
                    rx(cx, ox0, oy0, rotation), ry(cy, ox0, oy0, rotation),
                    rx(cx, ix0, iy0, rotation), ry(cy, ix0, iy0, rotation),
                    rx(cx, ix1, iy1, rotation), ry(cy, ix1, iy1, rotation),
                    z, color, alpha);
        }
    }

    private static float x(float radius, double angle) {
        return 0.5F + radius * (float) Math.cos(angle);
    }

    private static float y(float radius, double angle) {
        return 0.5F + radius * (float) Math.sin(angle);
    }

    /**
     * rx and ry rotate the offset (dx, dy) by angle and add the centre; for example, (0.06, 0) at
     * pi/2 lands at (cx, cy + 0.06).
     */
    private static float rx(float center, float dx, float dy, double angle) {
        return center + dx * (float) Math.cos(angle) - dy * (float) Math.sin(angle);
    }

    private static float ry(float center, float dx, float dy, double angle) {
        return center + dx * (float) Math.sin(angle) + dy * (float) Math.cos(angle);
    }

    private static void ring(List<Vertex> mesh, float radius, float width, float z,
                             int color, int alpha) {
        for (int i = 0; i < CIRCLE_SEGMENTS; i++) {
            double startAngle = i * 2.0 * Math.PI / CIRCLE_SEGMENTS;
            double endAngle = (i + 1) * 2.0 * Math.PI / CIRCLE_SEGMENTS;
            line(mesh, x(radius, startAngle), y(radius, startAngle),
                    x(radius, endAngle), y(radius, endAngle), width, z, color, alpha);
        }
    }

    private static void line(List<Vertex> mesh, float x0, float y0, float x1, float y1,
                             float width, float z, int color, int alpha) {
        // Both ends shift by half the width along the perpendicular (-dy, dx); for example, (0,0)
        // to (1,0) at width 0.02 gives corners at y = 0.01 and y = -0.01.
        float dx = x1 - x0, dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment adds no vertices at all.
        if (length <= 0.0F) return;
        float nx = -dy / length * width / 2.0F;
        float ny = dx / length * width / 2.0F;
        quad(mesh, x0 + nx, y0 + ny, x1 + nx, y1 + ny,
                x1 - nx, y1 - ny, x0 - nx, y0 - ny, z, color, alpha);
    }

    private static void quad(List<Vertex> mesh, float x0, float y0, float x1, float y1,
                             float x2, float y2, float x3, float y3, float z,
                             int color, int alpha) {
        mesh.add(new Vertex(x0, y0, z, color, alpha, -1));
        mesh.add(new Vertex(x1, y1, z, color, alpha, -1));
        mesh.add(new Vertex(x2, y2, z, color, alpha, -1));
        mesh.add(new Vertex(x3, y3, z, color, alpha, -1));
        // The back copy mirrors depth about 0.5, so RING_Z 0.520 becomes 0.480. Its corners are
        // listed in reverse so it winds the other way, with normal sign +1.
        float backZ = 1.0F - z;
        mesh.add(new Vertex(x3, y3, backZ, color, alpha, 1));
        mesh.add(new Vertex(x2, y2, backZ, color, alpha, 1));
        mesh.add(new Vertex(x1, y1, backZ, color, alpha, 1));
        mesh.add(new Vertex(x0, y0, backZ, color, alpha, 1));
    }
}
