package dev.prince.grimwake.gluttonysign.client;

import dev.prince.grimwake.gluttonysign.GluttonySign;
import dev.prince.grimwake.gluttonysign.GluttonySignStyle;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;

/**
 * The client half of the Gluttony sign: draws the page item from the panel that
 * {@link GluttonySign.Sign#build()} packs under {@link GluttonySign#NBT}, with the G1 sprite sheet
 * and the theme's palette of {@link GluttonySignStyle}, and the table's bust and plates through
 * {@link GluttonyTableGeo}, or plain ones while its models are not baked.
 */
public final class GluttonySignClient implements ClientModInitializer {
    private static final int FULL = 15_728_880;
    private static long draws;
    /** The pen of the current draw: its buffer, pose and overlay. */
    private static class_4588 buf;
    private static class_4587 pose;
    private static int overlay;
    private static float z;

    @Override
    public void onInitializeClient() {
        BuiltinItemRendererRegistry.INSTANCE.register(GluttonySign.item(), GluttonySignClient::render);
    }

    private static void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 providers, int light, int overlay) {
        class_2487 n = stack.method_7941(GluttonySign.NBT);
        class_310 client = class_310.method_1551();
        if (n == null || client.field_1687 == null) return;
        GluttonySignStyle.Palette th = GluttonySignStyle.palette(n.method_10550("theme"));
        // Ticks with the partial tick; countdowns and the table's acts are measured from it.
        float now = client.field_1687.method_8510() + client.method_1488();
        buf = providers.getBuffer(class_1921.method_23580(GluttonySignStyle.LOOK.art()));
        pose = matrices;
        GluttonySignClient.overlay = overlay;
        matrices.method_22903();
        // Page units: 480 wide, 292 tall, y pointing down, across the item's block.
        matrices.method_46416(0, 1, 0);
        matrices.method_22905(1 / GluttonySign.W, -1 / GluttonySign.H, 1);

        // Each layer sits a little nearer than the one before, in the order build() ships them.
        z = 0.5F;
        if (n.method_10550("shape") == GluttonySign.SHAPE_ARCH) {
            // The start page's arch: the upper half of its circle, in 24 slices.
            for (int i = 0; i < 24; i++) {
                double a = Math.PI * (1 + i / 24.0), b = Math.PI * (1 + (i + 1) / 24.0);
                float cx = GluttonySign.ARCH_CX, cy = GluttonySign.ARCH_CY, r = GluttonySign.ARCH_R;
                quad(new float[] { cx, cy, cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r,
                        cx + (float) Math.cos(b) * r, cy + (float) Math.sin(b) * r, cx, cy }, GluttonySignStyle.SOLID, th.slate());
            }
        } else {
            sprite(GluttonySign.W / 2, GluttonySign.DECK_H / 2, GluttonySign.W, GluttonySign.DECK_H, GluttonySignStyle.SOLID, th.slate());
        }
        float split = n.method_10583("split");
        if (split > 0) polyline(GluttonySign.seam(split), false, 2, th.slate2());
        z = 0.51F;
        for (class_2487 c : list(n, "cards")) {
            int f = c.method_10550("f");
            sprite(c.method_10583("x"), c.method_10583("y"), c.method_10583("w"), c.method_10583("h"), GluttonySignStyle.SOLID,
                    (f & GluttonySign.DIM) != 0 ? th.cardDim() : (f & GluttonySign.BACK) != 0 ? th.cardBack() : th.cardGlass());
        }
        for (class_2487 c : list(n, "chips")) {
            int f = c.method_10550("f"), code = color(c.method_10550("c"), th);
            float[] p = GluttonySign.chip(c.method_10583("x0"), c.method_10583("y0"), c.method_10583("x1"), c.method_10583("y1"));
            quad(p, GluttonySignStyle.SOLID, (f & GluttonySign.LIT) != 0 ? code : th.chipBg());
            polyline(p, true, 1, (f & GluttonySign.DIM) != 0 ? th.grey() : code);
        }
        for (class_2487 c : list(n, "bars")) {
            float x = c.method_10583("x"), y = c.method_10583("y"), w = c.method_10583("w"), h = c.method_10583("h");
            float v = c.method_10583("v");
            int d = c.method_10550("d");
            // A bar with a duration runs down to its end tick.
            if (d > 0) v = Math.max(0, Math.min(1, (c.method_10537("e") - now) / d));
            sprite(x + w / 2, y, w, h, GluttonySignStyle.SOLID, th.track());
            sprite(x + w * v / 2, y, w * v, h, GluttonySignStyle.SLAB, color(c.method_10550("c"), th));
            int notches = c.method_10550("n");
            for (int i = 1; i < notches; i++) sprite(x + w * i / notches, y, 0.6F, h, GluttonySignStyle.SOLID, th.charcoal());
        }
        z = 0.52F;
        for (class_2487 c : list(n, "tubes")) {
            // Points come in quarter pixels.
            int[] q = c.method_10561("p");
            float[] p = new float[q.length];
            for (int i = 0; i < q.length; i++) p[i] = q[i] / 4F;
            polyline(p, (c.method_10550("f") & GluttonySign.CLOSED) != 0, 1.5F, color(c.method_10550("c"), th));
        }
        List<class_2487> beams = list(n, "beams");
        for (int i = 0; i < beams.size(); i++) {
            class_2487 c = beams.get(i);
            // The beam runs under its header's text line.
            float x0 = c.method_10583("x0"), x1 = c.method_10583("x1"), y = c.method_10583("y") + 9.5F;
            sprite((x0 + x1) / 2, y, x1 - x0, 2, GluttonySignStyle.STROKE[i % GluttonySignStyle.STROKE.length], color(c.method_10550("c"), th));
        }
        for (class_2487 c : list(n, "rings")) {
            // A countdown: the arc left of its duration, gone once it ends.
            float left = (c.method_10537("e") - now) / c.method_10550("d");
            if (left > 0) arc(c.method_10583("x"), c.method_10583("y"), c.method_10583("r"), Math.min(1, left), 2, color(c.method_10550("c"), th));
        }
        for (class_2487 c : list(n, "dots")) {
            float r = c.method_10583("r");
            if (c.method_10577("l")) sprite(c.method_10583("x"), c.method_10583("y"), r * 2.3F, r * 2.3F, GluttonySignStyle.DOT, color(c.method_10550("c"), th));
            else arc(c.method_10583("x"), c.method_10583("y"), r * 0.8F, 1, 0.7F, th.grey2());
        }
        for (class_2487 c : list(n, "icons")) {
            // A main icon's ring keeps clear of the texts and card rims around it.
            float s = c.method_10583("s"), r = Math.min(s * 0.66F, c.method_10583("r") - 1.5F);
            if (c.method_10577("m") && r >= s * 0.48F)
                sprite(c.method_10583("x"), c.method_10583("y"), r * 2 / GluttonySignStyle.RING_RADIUS, r * 2 / GluttonySignStyle.RING_RADIUS,
                        GluttonySignStyle.RING[0], c.method_10577("d") ? th.grey() : th.chalk());
        }
        table(client, n, th, now, providers, light);
        for (class_2487 c : list(n, "icons"))
            icon(client, class_1799.method_7915(c.method_10562("i")), c.method_10583("x"), c.method_10583("y"), c.method_10583("s"), providers, c.method_10577("d"));

        matrices.method_22909();
        draws++;
    }

    /** The table: its plates, with what lies on each, and the owner's bust at the head of it. */
    private static void table(class_310 client, class_2487 n, GluttonySignStyle.Palette th, float now, class_4597 providers, int light) {
        class_2487 t = n.method_10562("table");
        if (!t.method_10577("on")) return;
        List<class_2487> plates = list(n, "plates"), items = list(t, "items");
        float sec = now / 20;
        for (int k = 0; k < plates.size(); k++) {
            class_2487 c = plates.get(k);
            float x = c.method_10583("x"), y = c.method_10583("y"), r = c.method_10583("r");
            boolean hot = k < items.size() && items.get(k).method_10577("h");
            pose.method_22903();
            pose.method_46416(x, y, 0.6F);
            pose.method_22905(r * 2, -r * 2, r * 2);
            boolean drawn = GluttonyTableGeo.plate(pose, providers, k, "laid", (now - t.method_10537("laid")) / 20, hot, sec, 1, light);
            pose.method_22909();
            if (!drawn) {
                buf = providers.getBuffer(class_1921.method_23580(GluttonySignStyle.LOOK.art()));
                z = 0.53F;
                sprite(x, y, r * 2, r * 2, GluttonySignStyle.DOT, th.plate());
                arc(x, y, r, 1, 1.2F, color(c.method_10550("c"), th));
            }
            if (k < items.size())
                icon(client, class_1799.method_7915(items.get(k).method_10562("i")), x, y - GluttonyTableGeo.plateY, r * 1.2F, providers, false);
        }
        class_2487 body = n.method_10562("body");
        if (!body.method_25928("u")) return;
        // The bust acts on the latest of the table's reach and chew.
        long reach = t.method_10537("reach"), chew = t.method_10537("chew");
        String act = reach == 0 && chew == 0 ? null : chew > reach ? "chew" : "reach";
        float x = body.method_10583("x"), y = body.method_10583("y"), h = body.method_10583("h");
        pose.method_22903();
        pose.method_46416(x, y, 0.6F);
        pose.method_22905(h, -h, h);
        boolean drawn = GluttonyTableGeo.bust(pose, providers, body.method_25926("u"), sec, act, (now - Math.max(reach, chew)) / 20, 0, 0, 0, light);
        pose.method_22909();
        if (!drawn) icon(client, class_1799.method_7915(body.method_10562("i")), x, y - h / 2, h / 2, providers, false);
    }

    private static void icon(class_310 client, class_1799 stack, float x, float y, float size, class_4597 providers, boolean dim) {
        if (stack.method_7960()) return;
        pose.method_22903();
        pose.method_46416(x, y, 0.6F);
        // The negative y scale undoes the page's downward y, so items stand upright.
        pose.method_22905(size, -size, 0.06F);
        client.method_1480().method_23178(stack, class_811.field_4317, dim ? FULL / 3 : FULL, overlay, pose, providers, client.field_1687, 0);
        pose.method_22909();
    }

    /** Codes below LITERAL are palette slots, in the order GluttonySign numbers them. */
    private static int color(int code, GluttonySignStyle.Palette th) {
        if ((code & GluttonySign.LITERAL) != 0) return code & 0xFFFFFF;
        return code >= 0 && code < th.neon().length ? th.neon()[code] : switch (code) {
            case GluttonySign.ACCENT -> th.accent();
            case GluttonySign.RED -> th.close();
            case GluttonySign.INK -> th.ink();
            default -> th.grey();
        };
    }

    private static List<class_2487> list(class_2487 n, String key) {
        class_2499 l = n.method_10554(key, 10);
        return java.util.stream.IntStream.range(0, l.size()).mapToObj(l::method_10602).toList();
    }

    /** A sprite of the sheet centred on (x, y). */
    private static void sprite(float x, float y, float w, float h, GluttonySignStyle.Sprite s, int color) {
        float[] p = { x - w / 2, y - h / 2, x + w / 2, y - h / 2, x + w / 2, y + h / 2, x - w / 2, y + h / 2 };
        quad(p, s, color);
    }

    /** Corners top-left, top-right, bottom-right, bottom-left, in page units. */
    private static void quad(float[] p, GluttonySignStyle.Sprite s, int color) {
        float[] u = { s.u0(), s.u1(), s.u1(), s.u0() }, v = { s.v0(), s.v0(), s.v1(), s.v1() };
        class_4587.class_4665 last = pose.method_23760();
        for (int i = 0; i < 4; i++) {
            buf.method_22918(last.method_23761(), p[i * 2], p[i * 2 + 1], z)
                    .method_1336(color >> 16 & 255, color >> 8 & 255, color & 255, 255)
                    .method_22913(u[i], v[i])
                    .method_22922(overlay)
                    .method_22916(FULL)
                    .method_23763(last.method_23762(), 0, 0, 1)
                    .method_1344();
        }
    }

    private static void line(float ax, float ay, float bx, float by, float width, int color) {
        float dx = bx - ax, dy = by - ay, length = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment has no direction.
        if (length < 0.0001F) return;
        float px = -dy / length * width / 2, py = dx / length * width / 2;
        quad(new float[] { ax + px, ay + py, bx + px, by + py, bx - px, by - py, ax - px, ay - py }, GluttonySignStyle.SOLID, color);
    }

    private static void polyline(float[] p, boolean closed, float width, int color) {
        int points = p.length / 2;
        for (int i = 0; i < (closed ? points : points - 1); i++) {
            int j = (i + 1) % points;
            line(p[i * 2], p[i * 2 + 1], p[j * 2], p[j * 2 + 1], width, color);
        }
    }

    /** The part of a circle from the top, clockwise, in 48 steps to the full turn. */
    private static void arc(float x, float y, float r, float part, float width, int color) {
        int steps = Math.round(48 * part);
        for (int i = 0; i < steps; i++) {
            double a = Math.PI * 2 * i / 48 - Math.PI / 2, b = Math.PI * 2 * (i + 1) / 48 - Math.PI / 2;
            line(x + (float) Math.cos(a) * r, y + (float) Math.sin(a) * r, x + (float) Math.cos(b) * r, y + (float) Math.sin(b) * r, width, color);
        }
    }

    public static long drawsForTests() {
        return draws;
    }
}
