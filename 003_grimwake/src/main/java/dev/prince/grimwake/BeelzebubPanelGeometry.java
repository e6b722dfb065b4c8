/*
 * Builds and cuts panel shapes in unit-square coordinates, with each point carrying texture u and
 * v. outline gives either a plain square or a bat-wing polygon. clip keeps the part on one side of
 * a sloped line and interpolates u and v at the cut. triangles splits a polygon into triangles.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BeelzebubPanelGeometry {
    public record Point(float x, float y, float u, float v) {
    }

    public static final float SLOPE = -0.46f;

    /**
     * Maps p into a width-by-height box centred on (cx, cy) and returns y minus SLOPE times x,
     * which is zero on the line y = -0.46x. For example, centre (0, 0), size 1 and p (1, 0.5) give
     * 0 + 0.46 * 0.5 = 0.23.
     */
    public static float side(Point p, float cx, float cy, float width, float height) {
        return (cy + (p.y() - 0.5f) * height) - SLOPE * (cx + (p.x() - 0.5f) * width);
    }

    /**
     * bee keeps points whose side is 0 or more; otherwise points at 0 or less are kept. Starting
     * prev at the last point handles the closing edge, and empty input gives an empty list.
     */
    public static List<Point> clip(List<Point> input, float cx, float cy, float width, float height, boolean bee) {
        ArrayList<Point> output = new ArrayList<>();
        if (input.isEmpty()) return output;
        Point prev = input.get(input.size() - 1);
        float prevSide = side(prev, cx, cy, width, height) * (bee ? 1 : -1f);
        for (Point curr : input) {
            float currSide = side(curr, cx, cy, width, height) * (bee ? 1 : -1f);
            boolean prevInside = prevSide >= 0;
            boolean currInside = currSide >= 0;
            if (prevInside != currInside) {
                // One side is negative and the other is not, so the denominator is never zero and
                // t stays between 0 and 1.
                float t = prevSide / (prevSide - currSide);
                output.add(new Point(
                        prev.x() + (curr.x() - prev.x()) * t,
                        prev.y() + (curr.y() - prev.y()) * t,
                        prev.u() + (curr.u() - prev.u()) * t,
                        prev.v() + (curr.v() - prev.v()) * t));
            }
            if (currInside) output.add(curr);
            prev = curr;
            prevSide = currSide;
        }
        return output;
    }

    /**
     * In both shapes v is 1 - y, so the texture's v runs opposite to y.
     */
    public static List<Point> outline(boolean bat) {
        if (!bat) return List.of(new Point(0, 0, 0, 1), new Point(1, 0, 1, 1),
                new Point(1, 1, 1, 0), new Point(0, 1, 0, 0));
        float[][] coords = {{0.03f, 0.500f}, {0.04f, 0.280f}, {0.075f, 0.040f},
                {0.10f, 0.160f}, {0.26f, 0.160f}, {0.28f, 0.040f},
                {0.30f, 0.160f}, {0.465f, 0.160f}, {0.50f, 0.035f},
                {0.535f, 0.160f}, {0.70f, 0.160f}, {0.72f, 0.040f},
                {0.74f, 0.160f}, {0.90f, 0.160f}, {0.925f, 0.040f},
                {0.96f, 0.280f}, {0.97f, 0.500f}, {0.96f, 0.720f},
                {0.925f, 0.980f}, {0.90f, 0.860f}, {0.74f, 0.860f},
                {0.72f, 0.980f}, {0.70f, 0.860f}, {0.555f, 0.860f},
                {0.535f, 0.995f}, {0.51f, 0.885f}, {0.49f, 0.885f},
                {0.465f, 0.995f}, {0.445f, 0.860f}, {0.30f, 0.860f},
                {0.28f, 0.980f}, {0.26f, 0.860f}, {0.10f, 0.860f},
                {0.075f, 0.980f}, {0.04f, 0.720f}};
        ArrayList<Point> result = new ArrayList<>();
        for (float[] c : coords) result.add(new Point(c[0], c[1], c[0], 1 - c[1]));
        return result;
    }

    private static float cross(Point a, Point b, Point c) {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    // Ear-clipping triangulation of a simple polygon.
    public static List<List<Point>> triangles(List<Point> input) {
        ArrayList<Point> points = new ArrayList<>(input);
        ArrayList<List<Point>> result = new ArrayList<>();
        if (points.size() < 3) return result;
        // Twice the signed area by the shoelace sum; a clockwise polygon is reversed so that
        // convex corners have a positive turn.
        float area = 0;
        for (int i = 0; i < points.size(); i++) {
            Point a = points.get(i), b = points.get((i + 1) % points.size());
            area += a.x * b.y - b.x * a.y;
        }
        if (area < 0) Collections.reverse(points);
        int budget = points.size() * points.size();
        while (points.size() > 3 && budget-- > 0) {
            boolean cut = false;
            for (int i = 0; i < points.size(); i++) {
                Point a = points.get((i + points.size() - 1) % points.size());
                Point b = points.get(i), c = points.get((i + 1) % points.size());
                float turn = cross(a, b, c);
                // A collinear vertex is dropped without a triangle, which still shrinks the
                // polygon.
                if (Math.abs(turn) < 1e-7f) {
                    points.remove(i);
                    cut = true;
                    break;
                }
                if (turn < 0) continue;
                boolean inside = false;
                for (Point q : points) {
                    if (q == a || q == b || q == c) continue;
                    // Any other vertex inside or on the candidate triangle, within a small
                    // tolerance, disqualifies it.
                    if (cross(a, b, q) >= -1e-7f && cross(b, c, q) >= -1e-7f && cross(c, a, q) >= -1e-7f) {
                        inside = true;
                        break;
                    }
                }
                if (inside) continue;
                result.add(List.of(a, b, c));
                points.remove(i);
                cut = true;
                break;
            }
            if (!cut) throw new IllegalArgumentException("Non-simple Beelzebub outline");
        }
        if (points.size() == 3) result.add(List.copyOf(points));
        return result;
    }
}
