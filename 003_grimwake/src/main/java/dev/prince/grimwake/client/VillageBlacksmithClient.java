/*
 * Sets up the client side of the blacksmith features: two helper initializers, renderers for two
 * golem entity types, one procedural item renderer shared by two menu items, and an unbound key
 * whose presses send an empty packet on the summons channel. The item renderer reads three colors
 * and a part name from the stack's NBT and builds every shape from flat colored quads. It does
 * this through rect, polygon, line, outline, ring and gear, all of which end in quad. Each shape
 * is emitted once on a back plane and once on a front plane, and small z offsets stack later
 * layers outward. The static fields are shared by every call: the one-shot setup flag, the key
 * reference and a draw counter read by panelDrawCountForTests.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.blacksmith.BlacksmithSoulSummons;
import dev.prince.grimwake.blacksmith.ForgeGolemEntity;
import dev.prince.grimwake.blacksmith.VillageBlacksmith;
import dev.prince.grimwake.blacksmith.VillageBlacksmithMenu;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5597;
import net.minecraft.class_5601;
import net.minecraft.class_5602;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_5617;
import net.minecraft.class_574;
import net.minecraft.class_630;
import net.minecraft.class_811;
import net.minecraft.class_927;

public final class VillageBlacksmithClient implements ClientModInitializer {
    /**
     * Sprite name looked up in the block atlas and sampled at a single texel, so the vertex color
     * alone decides what each quad looks like.
     */
    private static final class_2960 WHITE = new class_2960("minecraft", "block/white_concrete");
    /**
     * Set on the first onInitializeClient call so that a second call returns before registering
     * anything twice.
     */
    private static boolean initialized;
    /**
     * Counts panel calls that pass the item check, once per call, after both faces are drawn.
     */
    private static long panelDraws;
    public static class_304 soulKey;

    @Override
    public void onInitializeClient() {
        // The guard must come before any registration, because registering a layer, renderer or
        // key binding twice would duplicate it.
        if (initialized) return;
        initialized = true;
        BlacksmithSoulStatusClient.initialize();
        BlacksmithTooltipClient.initialize();
        EntityModelLayerRegistry.registerModelLayer(COPPER_LAYER, CopperModel::data);
        EntityRendererRegistry.register(VillageBlacksmith.COPPER, CopperRenderer::new);
        // The IRON type uses GuardianRenderer with copper set to false, so it gets the 1.7 scale,
        // the 0.9 shadow and an untinted model.
        EntityRendererRegistry.register(VillageBlacksmith.IRON, context -> new GuardianRenderer(context, false));
        // PLATE and NODE share the panel method, and the part name stored in each stack's NBT
        // picks which shape is drawn.
        BuiltinItemRendererRegistry.INSTANCE.register(VillageBlacksmithMenu.PLATE, VillageBlacksmithClient::panel);
        BuiltinItemRendererRegistry.INSTANCE.register(VillageBlacksmithMenu.NODE, VillageBlacksmithClient::panel);
        // Unbound by default (-1); the player assigns a key in the controls menu.
        class_304 key = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.grimwake_reborn.sinbound_cycle", class_3675.class_307.field_1668, -1,
                "category.grimwake_reborn"
        ));
        // Kept in a public static field so other client code can read the binding after setup has
        // run.
        soulKey = key;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Loops until the binding reports no further presses, so several presses queued within
            // one tick each get a chance to send.
            while (key.method_1436()) {
                // A packet goes out only when the player and world fields are set, the screen
                // field is null and the channel is registered with the server; otherwise the press
                // is consumed and nothing is sent.
                if (client.field_1724 != null && client.field_1687 != null && client.field_1755 == null
                        && ClientPlayNetworking.canSend(BlacksmithSoulSummons.CHANNEL)) {
                    ClientPlayNetworking.send(BlacksmithSoulSummons.CHANNEL, PacketByteBufs.create());
                }
            }
        });
    }

    private static void panel(class_1799 stack, class_811 mode, class_4587 matrices,
                              class_4597 providers, int light, int overlay) {
        // Ignores any stack that is neither registered item, since only those two are meant to
        // reach this method.
        if (!stack.method_31574(VillageBlacksmithMenu.PLATE) && !stack.method_31574(VillageBlacksmithMenu.NODE)) return;
        class_2487 nbt = stack.method_7969();
        // The masks keep only the low 24 bits, so any alpha byte stored in the tag is dropped. The
        // built-in defaults apply only when the stack has no tag at all.
        int rim = nbt == null ? 0xE8BB58 : nbt.method_10550("ForgeRim") & 0xFFFFFF;
        int surface = nbt == null ? 0x292326 : nbt.method_10550("ForgeSurface") & 0xFFFFFF;
        int ember = nbt == null ? 0xF87736 : nbt.method_10550("ForgeEmber") & 0xFFFFFF;
        class_1058 s = (class_1058) class_310.method_1551().method_1549(class_1059.field_5275).apply(WHITE);
        class_4588 v = providers.getBuffer(class_1921.method_23580(class_1059.field_5275));
        // A stack without a tag draws as "card". That name matches none of the named branches, so
        // it falls to the final branch: square-cornered panel, alpha 65, with corner studs.
        String part = nbt == null ? "card" : nbt.method_10558("ForgePart");
        // Draw every part on both the back (-1) and front (+1) face of the item.
        for (int d : new int[]{-1, 1}) {
            // The back face sits at 0.499 and the front at 0.501. Offsets written as d times a
            // step push each later layer further out on its own side, so it covers the earlier
            // layers from either view.
            float z = d < 0 ? 0.499f : 0.501f;
        if (part.equals("frame")) {
            float[][] outer = {
                    {0.050f, 0.015f}, {0.950f, 0.015f}, {0.985f, 0.072f}, {0.985f, 0.900f},
                    {0.950f, 0.958f}, {0.050f, 0.958f}, {0.015f, 0.900f}, {0.015f, 0.072f}
            };
            // The wide band uses the surface color darkened to 70 percent, and the thin rim line
            // sits 0.002 further out on top of it.
            outline(v, matrices, s, outer, 0.0180f, z, d, shade(surface, 0.70f), 255, overlay);
            outline(v, matrices, s, outer, 0.0038f, z + d * 0.002f, d, rim, 255, overlay);
            // Places one swirl at each of the four corners of the frame.
            for (float cx : new float[]{0.045f, 0.955f}) for (float cy : new float[]{0.045f, 0.930f}) {
                // The signs sx and sy point the swirl inward. For example, the corner (0.955,
                // 0.930) gets sx = -1 and sy = -1, so its points move left and up.
                float sx = cx < 0.5f ? 1f : -1f, sy = cy < 0.5f ? 1f : -1f;
                float[][] swirl = {
                        {cx, cy}, {cx + sx * 0.026f, cy + sy * 0.003f}, {cx + sx * 0.046f, cy + sy * 0.032f},
                        {cx + sx * 0.083f, cy + sy * 0.025f}, {cx + sx * 0.110f, cy + sy * 0.045f}
                };
                // Connects the five swirl points with four segments; a closed outline would also
                // join the last point back to the first.
                for (int i = 0; i < swirl.length - 1; i++) line(v, matrices, s, swirl[i][0], swirl[i][1],
                        swirl[i + 1][0], swirl[i + 1][1], 0.0019f, z + d * 0.012f, d, 0xDFE6EF, 240, overlay);
            }

            for (float cx : new float[]{0.065f, 0.935f}) {
                for (int row = 0; row < 6; row++) {
                    // Six rows, each 0.110 tall, cover y from 0.180 to 0.840. Row 5, for example,
                    // spans 0.730 to 0.840.
                    float y0 = 0.180f + row * 0.110f, y1 = y0 + 0.110f;
                    // kind cycles 0, 1, 2, 0, 1, 2 down the column, so the three glass colors
                    // repeat twice.
                    int kind = row % 3, glass = kind == 0 ? 0x886293 : kind == 1 ? 0xF29032 : 0xD25E34;
                    float[][] face = {
                            {cx - 0.025f, y0}, {cx + 0.025f, y0 + 0.035f},
                            {cx + 0.025f, y1}, {cx - 0.025f, y1 - 0.025f}
                    };
                    // Drawn at alpha 150, so the fill is partly transparent, with a dark diagonal
                    // and a faint highlight stroke layered above it.
                    polygon(v, matrices, s, face, z, d, glass, 150, overlay);
                    line(v, matrices, s, cx - 0.025f, y0, cx + 0.025f, y1, 0.0030f, z + d * 0.003f, d, 0x241D24, 255, overlay);
                    line(v, matrices, s, cx - 0.019f, y0 + 0.013f, cx + 0.009f, y0 + 0.061f, 0.0014f,
                            z + d * 0.004f, d, 0xFFBB65, 115, overlay);
                }
                // Encloses the whole column, from 0.170 to 0.850, just outside the rows it frames.
                float[][] divider = {
                        {cx - 0.030f, 0.170f}, {cx + 0.030f, 0.170f},
                        {cx + 0.030f, 0.850f}, {cx - 0.030f, 0.850f}
                };
                outline(v, matrices, s, divider, 0.0040f, z + d * 0.006f, d, rim, 255, overlay);
            }

            for (float cx : new float[]{0.060f, 0.940f}) {
                for (float cy : new float[]{0.120f, 0.900f}) {
                    // Four gears, one per corner, drawn 0.009 out so they sit above the frame
                    // band.
                    gear(v, matrices, s, cx, cy, z + d * 0.009f, d, rim, ember, overlay);
                }
            }

            // The ellipse is centered at y 1.040, which is above the 0 to 1 square that every
            // other part stays inside.
            ring(v, matrices, s, 0.500f, 1.040f, 0.057f, 0.095f, z, d, rim, overlay);
            for (int i = 0; i < 16; i++) {
                // Sixteen rays spaced 2π/16 apart. Each runs from just outside the ring (radii
                // 0.062 by 0.104) out to 0.073 by 0.122.
                double angle = Math.PI * 2.0 * i / 16.0;
                float sx = 0.500f + (float) Math.cos(angle) * 0.062f;
                float sy = 1.040f + (float) Math.sin(angle) * 0.104f;
                line(v, matrices, s, sx, sy, 0.500f + (float) Math.cos(angle) * 0.073f,
                        1.040f + (float) Math.sin(angle) * 0.122f, 0.0018f, z, d, ember, 220, overlay);
            }
            // These three rims are drawn 0.010 out, over the ring center.
            rect(v, matrices, s, 0.471f, 1.050f, 0.530f, 1.065f, z + d * 0.010f, d, rim, overlay);
            rect(v, matrices, s, 0.491f, 1.014f, 0.512f, 1.050f, z + d * 0.010f, d, rim, overlay);
            rect(v, matrices, s, 0.478f, 1.008f, 0.524f, 1.020f, z + d * 0.010f, d, rim, overlay);
        } else if (part.equals("line")) {
            // With ForgeLineDown set, the stroke runs from (0,1) to (1,0). Without it, or without
            // a tag, it runs from (0,0) to (1,1).
            if (nbt != null && nbt.method_10577("ForgeLineDown")) line(v, matrices, s, 0, 1, 1, 0, 0.035f, z, d, rim, 255, overlay);
            else line(v, matrices, s, 0, 0, 1, 1, 0.035f, z, d, rim, 255, overlay);
        } else if (part.equals("node")) {
            // Thirty-two points spaced π/16 apart close a full circle of radius 0.46 around the
            // panel's center.
            float[][] ring = new float[32][2];
            for (int i = 0; i < ring.length; i++) {
                double a = Math.PI * i / 16.0;
                ring[i][0] = .5f + (float) Math.cos(a) * .46f;
                ring[i][1] = .5f + (float) Math.sin(a) * .46f;
            }
            polygon(v, matrices, s, ring, z, d, surface, 220, overlay);
            outline(v, matrices, s, ring, .020f, z + d * .003f, d, rim, 255, overlay);
        } else if (part.equals("steward")) {
            // The steward figure uses fixed colors and ignores the rim, surface and ember values
            // from NBT.
            rect(v, matrices, s, .290f, .590f, .710f, .880f, z, d, 0xB26B47, overlay);
            rect(v, matrices, s, .230f, .270f, .770f, .590f, z, d, 0x8E5139, overlay);
            rect(v, matrices, s, .080f, .240f, .230f, .570f, z, d, 0xA46543, overlay);
            rect(v, matrices, s, .770f, .240f, .920f, .570f, z, d, 0xA46543, overlay);
            rect(v, matrices, s, .280f, .030f, .450f, .270f, z, d, 0x9B5C40, overlay);
            rect(v, matrices, s, .550f, .030f, .720f, .270f, z, d, 0x9B5C40, overlay);
            // The last three rects sit 0.010 out, so they draw on top of the larger blocks beneath
            // them.
            rect(v, matrices, s, .400f, .700f, .460f, .760f, z + d * .010f, d, 0x101418, overlay);
            rect(v, matrices, s, .560f, .700f, .620f, .760f, z + d * .010f, d, 0x101418, overlay);
            rect(v, matrices, s, .430f, .390f, .580f, .520f, z + d * .010f, d, 0x568C7F, overlay);
        } else {
            // "button" and "header" get the 12-point rounded outline, a near-opaque fill (205) and
            // a thicker rim. All other names get the 8-point chamfered square, at alpha 65.
            boolean roundedButton = part.equals("button") || part.equals("header");
            float[][] shape = roundedButton ? new float[][]{{.050f,0},{.950f,0},{.966f,.160f},{1,.360f},{1,.640f},{.966f,.840f},{.950f,1},{.050f,1},{.034f,.840f},{0,.640f},{0,.360f},{.034f,.160f}}
                    : new float[][]{{.035f,0},{.965f,0},{1,.035f},{1,.965f},{.965f,1},{.035f,1},{0,.965f},{0,.035f}};
            polygon(v, matrices, s, shape, z, d, surface, roundedButton ? 205 : 65, overlay);
            outline(v, matrices, s, shape, roundedButton ? .0170f : .0070f, z + d * .003f, d, rim, 255, overlay);
            // Each part in this branch except "slot" gets four small ember studs, one near each
            // corner.
            if (!part.equals("slot")) for (float x : new float[]{.038f, .955f}) for (float y : new float[]{.035f, .940f}) {
                rect(v, matrices, s, x, y, x + .008f, y + .010f, z + d * .005f, d, ember, overlay);
            }
        }
        }
        panelDraws++;
    }

    /**
     * Scales each 8-bit channel and truncates the result. For example, 0x292326 at 0.70 gives
     * 41→28, 35→24, 38→26, which is 0x1C181A. Factors above 1 could carry a channel into its
     * neighbor's bits.
     */
    private static int shade(int rgb, float factor) {
        return ((int) (((rgb >> 16) & 255) * factor) << 16)
                | ((int) (((rgb >> 8) & 255) * factor) << 8)
                | (int) ((rgb & 255) * factor);
    }

    private static void rect(class_4588 v, class_4587 matrices, class_1058 s, float x0, float y0, float x1, float y1,
                             float z, int normal, int color, int overlay) {
        // Corners listed from (x0,y1) around to (x0,y0) so that quad's winding rule works the same
        // as for the other shapes.
        float[][] p = {{x0,y1},{x1,y1},{x1,y0},{x0,y0}};
        quad(v, matrices, s, p, z, normal, color, 255, overlay);
    }

    private static void quad(class_4588 v, class_4587 matrices, class_1058 s, float[][] p, float z,
                             int normal, int color, int alpha, int overlay) {
        // Takes the current top matrix entry, so every vertex follows the transform the caller has
        // set up.
        class_4587.class_4665 last = matrices.method_23760();
        // Reverse the winding for the front face so both sides face outward.
        for (int corner = 0; corner < 4; corner++) {
            // The back face (normal < 0) uses the corners in the given order and the front face
            // uses them reversed. This keeps each face wound toward its own side, so each stays
            // visible from its side if back faces are culled.
            float[] point = p[normal < 0 ? corner : 3 - corner];
            // Every vertex samples the same sprite point, at 6.0 on both axes, which keeps the
            // texture uniform so the passed color and alpha set the look. The normal is always
            // straight along z with the sign given.
            v.method_22918(last.method_23761(), point[0], point[1], z)
                    .method_1336((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha)
                    .method_22913(s.method_4580(6.0), s.method_4570(6.0))
                    .method_22922(overlay)
                    .method_22916(15728880)
                    .method_23763(last.method_23762(), 0, 0, normal)
                    .method_1344();
        }
    }

    private static void polygon(class_4588 v, class_4587 matrices, class_1058 s, float[][] p, float z,
                                int normal, int color, int alpha, int overlay) {
        // The center is the average of all vertices. For a square with corners at 0 and 1, that is
        // (0.5, 0.5).
        float cx = 0, cy = 0;
        for (float[] p0 : p) {
            cx += p0[0] / p.length;
            cy += p0[1] / p.length;
        }
        float[] center = {cx, cy};
        for (int i = 0; i < p.length; i++) {
            // Emits one fan slice per edge as a quad whose fourth corner repeats the center, so
            // each slice is really a triangle. This fill is correct for shapes that are
            // star-shaped around their vertex average, such as the convex outlines used here.
            quad(v, matrices, s, new float[][]{center, p[i], p[(i + 1) % p.length], center}, z, normal, color, alpha, overlay);
        }
    }

    private static void line(class_4588 v, class_4587 matrices, class_1058 s, float ax, float ay, float bx, float by,
                             float width, float z, int normal, int color, int alpha, int overlay) {
        float dx = bx - ax, dy = by - ay;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Zero-length segments have no direction to offset along, so they are skipped rather than
        // dividing by zero.
        if (length < 0.00001f) return;
        // Half the width is taken along the perpendicular of the segment. From (0,0) to (1,0) with
        // width 0.02, px = 0 and py = 0.01, giving a band from y -0.01 to y 0.01.
        float px = -dy / length * width / 2f, py = dx / length * width / 2f;
        quad(v, matrices, s, new float[][]{{ax+px, ay+py}, {bx+px, by+py}, {bx-px, by-py}, {ax-px, ay-py}},
                z, normal, color, alpha, overlay);
    }

    private static void outline(class_4588 v, class_4587 matrices, class_1058 s, float[][] p, float width,
                                float z, int normal, int color, int alpha, int overlay) {
        // The modulo joins the last point back to the first, so the outline is always closed.
        for (int i = 0; i < p.length; i++) {
            line(v, matrices, s, p[i][0], p[i][1], p[(i + 1) % p.length][0], p[(i + 1) % p.length][1],
                    width, z, normal, color, alpha, overlay);
        }
    }

    private static void ring(class_4588 v, class_4587 matrices, class_1058 s, float cx, float cy, float rx, float ry,
                             float z, int normal, int color, int overlay) {
        // Forty-eight chords, each π/24 wide, go once around an ellipse with separate x and y
        // radii. The stroke width is fixed at 0.0025.
        for (int i = 0; i < 48; i++) {
            double a = Math.PI * i / 24.0, b = Math.PI * (i + 1) / 24.0;
            line(v, matrices, s, cx + (float) Math.cos(a) * rx, cy + (float) Math.sin(a) * ry,
                    cx + (float) Math.cos(b) * rx, cy + (float) Math.sin(b) * ry,
                    0.0025f, z, normal, color, 255, overlay);
        }
    }

    private static void gear(class_4588 v, class_4587 matrices, class_1058 s, float cx, float cy, float z,
                             int normal, int rim, int ember, int overlay) {
        float[][] teeth = new float[40][2];
        for (int i = 0; i < teeth.length; i++) {
            double a = Math.PI * i / 20.0;
            // Two points at full radius alternate with two at 80 percent. Across 40 points, that
            // gives ten teeth.
            float wave = i % 4 < 2 ? 1f : .80f;
            teeth[i][0] = cx + (float) Math.cos(a) * .032f * wave;
            teeth[i][1] = cy + (float) Math.sin(a) * .052f * wave;
        }
        // The fill, outline, inner ring, spokes and center diamond each step 0.001 further out
        // along the normal, so they draw in that order from back to front.
        polygon(v, matrices, s, teeth, z, normal, 0x382A24, 255, overlay);
        outline(v, matrices, s, teeth, .0020f, z + normal * 0.002f, normal, rim, 255, overlay);
        ring(v, matrices, s, cx, cy, .019f, .031f, z + normal * 0.003f, normal, rim, overlay);
        // Six spokes spaced π/3 apart, running from near the hub out to the inner ring.
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * i / 3.0;
            line(v, matrices, s, cx + (float) Math.cos(a) * .008f, cy + (float) Math.sin(a) * .013f,
                    cx + (float) Math.cos(a) * .018f, cy + (float) Math.sin(a) * .030f,
                    .0035f, z + normal * .004f, normal, rim, 255, overlay);
        }
        polygon(v, matrices, s, new float[][]{{cx-.006f,cy},{cx,cy-.010f},{cx+.006f,cy},{cx,cy+.010f}},
                z + normal * .005f, normal, ember, 255, overlay);
    }

    private static final class GuardianRenderer
            extends class_927<ForgeGolemEntity, class_574<ForgeGolemEntity>> {
        private final boolean copper;

        /**
         * The copper flag picks a shadow radius of 0.25 or 0.9 and is passed to ForgeModel for
         * tinting.
         */
        GuardianRenderer(class_5617.class_5618 context, boolean copper) {
            super(context, new ForgeModel(context.method_32167(class_5602.field_27608), copper),
                    copper ? 0.25F : 0.9F);
            this.copper = copper;
        }

        @Override
        public class_2960 method_3931(ForgeGolemEntity entity) {
            // Both variants use the vanilla iron golem texture.
            return new class_2960("minecraft", "textures/entity/iron_golem/iron_golem.png");
        }

        @Override
        protected void method_4042(ForgeGolemEntity entity, class_4587 matrices, float tickDelta) {
            // Applied as uniform scaling of the pose before the model is drawn.
            float size = copper ? .55F : 1.7F;
            matrices.method_22905(size, size, size);
        }

        @Override
        public void method_4072(ForgeGolemEntity entity, float yaw, float tickDelta, class_4587 matrices,
                                class_4597 providers, int light) {
            super.method_4072(entity, yaw, tickDelta, matrices, providers, light);
        }
    }

    /**
     * Wraps the class_574 model and, when copper is set, scales the color passed in at draw time.
     */
    private static final class ForgeModel extends class_574<ForgeGolemEntity> {
        private final boolean copper;

        ForgeModel(class_630 part, boolean copper) {
            super(part);
            this.copper = copper;
        }

        @Override
        public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay,
                                float red, float green, float blue, float alpha) {
            // The copper variant multiplies red, green and blue by 0.92, 0.58 and 0.34. Alpha is
            // unchanged.
            super.method_2828(matrices, vertices, light, overlay,
                    copper ? red * .92F : red, copper ? green * .58F : green, copper ? blue * .34F : blue, alpha);
        }
    }

    /**
     * Referenced by onInitializeClient and CopperRenderer. As a static field, it is set when the
     * class loads, before either can run.
     */
    private static final class_5601 COPPER_LAYER =
            new class_5601(new class_2960("grimwake_reborn", "copper_steward"), "main");
    private static final class_2960 COPPER_TEXTURE =
            new class_2960("grimwake_reborn", "textures/entity/copper_golem/copper_golem.png");
    private static final class_2960 COPPER_EYES =
            new class_2960("grimwake_reborn", "textures/entity/copper_golem/copper_golem_eyes.png");

    private static final class CopperModel extends class_5597<ForgeGolemEntity> {
        /**
         * Keeps direct part references, looked up once by name, so the per-frame pose code can
         * avoid repeated lookups.
         */
        private final class_630 root, body, head, rightArm, leftArm, rightLeg, leftLeg;

        CopperModel(class_630 root) {
            this.root = root;
            // The head and arms are children of the body, so they follow the body bob; the legs
            // hang from the root and do not.
            body = root.method_32086("body");
            head = body.method_32086("head");
            rightArm = body.method_32086("right_arm");
            leftArm = body.method_32086("left_arm");
            rightLeg = root.method_32086("right_leg");
            leftLeg = root.method_32086("left_leg");
        }

        /**
         * Builds the part tree on a 64 by 64 texture. The body and both legs pivot at y 19; the
         * head and arms pivot 6 units above the body pivot.
         */
        static class_5607 data() {
            class_5609 data = new class_5609();
            class_5610 parts = data.method_32111();
            class_5610 root = parts.method_32117("body", class_5606.method_32108().method_32101(0, 15)
                    .method_32097(-4, -6, -3, 8, 6, 6), class_5603.method_32090(0, 19, 0));
            root.method_32117("head", class_5606.method_32108().method_32101(0, 0)
                    .method_32098(-4, -5, -5, 8, 5, 10, new class_5605(.015f))
                    .method_32101(56, 0).method_32097(-1, -2, -6, 2, 3, 2)
                    .method_32101(37, 8).method_32098(-1, -9, -1, 2, 4, 2, new class_5605(-.015f))
                    .method_32101(37, 0).method_32098(-2, -13, -2, 4, 4, 4, new class_5605(-.015f)),
                    class_5603.method_32090(0, -6, 0));
            root.method_32117("right_arm", class_5606.method_32108().method_32101(36, 16)
                    .method_32097(-3, -1, -2, 3, 10, 4), class_5603.method_32090(-4, -6, 0));
            root.method_32117("left_arm", class_5606.method_32108().method_32101(50, 16)
                    .method_32097(0, -1, -2, 3, 10, 4), class_5603.method_32090(4, -6, 0));
            parts.method_32117("right_leg", class_5606.method_32108().method_32101(0, 27)
                    .method_32097(-4, 0, -2, 4, 5, 4), class_5603.method_32090(0, 19, 0));
            parts.method_32117("left_leg", class_5606.method_32108().method_32101(16, 27)
                    .method_32097(0, 0, -2, 4, 5, 4), class_5603.method_32090(0, 19, 0));
            return class_5607.method_32110(data, 64, 64);
        }

        @Override
        public class_630 method_32008() {
            return root;
        }

        @Override
        public void method_2819(ForgeGolemEntity entity, float position, float speed, float age,
                                float yaw, float pitch) {
            // Every part is reset first because the body line below adds to its current value.
            // Without the reset, that offset would pile up frame after frame.
            root.method_32088().forEach(class_630::method_41923);
            // 0.017453292 is π/180, so the yaw and pitch given in degrees are turned into radians.
            head.field_3675 = yaw * .017453292F;
            head.field_3654 = pitch * .017453292F;
            // The swing follows sin(position × 1.5) and is capped by speed, clamped to 1, times
            // 0.70. At speed 0 every limb stays at its rest angle.
            float sway = class_3532.method_15374(position * 1.5F) * Math.min(speed, 1F) * .70F;
            rightLeg.field_3654 = sway;
            leftLeg.field_3654 = -sway;
            // The arms swing against their same-side legs, at 65 percent of the leg amplitude.
            rightArm.field_3654 = -sway * .65F;
            leftArm.field_3654 = sway * .65F;
            // The absolute value makes the body rise twice per stride cycle, by up to 0.50 units
            // at full speed.
            body.field_3656 += Math.abs(class_3532.method_15374(position * 1.5F)) * Math.min(speed, 1F) * .50F;
            // While method_6501 returns more than zero, both arms are fixed at -1.1 radians,
            // replacing the swing set just above.
            if (entity.method_6501() > 0) {
                rightArm.field_3654 = -1.1F;
                leftArm.field_3654 = -1.1F;
            }
        }
    }

    private static final class CopperRenderer
            extends class_927<ForgeGolemEntity, CopperModel> {
        CopperRenderer(class_5617.class_5618 context) {
            super(context, new CopperModel(context.method_32167(COPPER_LAYER)), .35F);
            // Adds the eyes feature, which draws after the base model.
            method_4046(new CopperEyes(this));
        }

        @Override
        public class_2960 method_3931(ForgeGolemEntity entity) {
            return COPPER_TEXTURE;
        }
    }

    private static final class CopperEyes
            extends class_3887<ForgeGolemEntity, CopperModel> {
        CopperEyes(CopperRenderer renderer) {
            super(renderer);
        }

        @Override
        public void method_4199(class_4587 matrices, class_4597 providers, int light,
                                ForgeGolemEntity entity, float position, float speed, float tickDelta,
                                float age, float yaw, float pitch) {
            // Redraws the already posed model with the eyes texture in a separate render layer, at
            // full white color and without the hurt overlay.
            method_17165().method_2828(matrices,
                    providers.getBuffer(class_1921.method_23578(COPPER_EYES)), light,
                    class_4608.field_21444, 1, 1, 1, 1);
        }
    }

    /**
     * Returns the static counter, which is never reset, so it reflects every counted draw since
     * the class loaded.
     */
    public static long panelDrawCountForTests() {
        return panelDraws;
    }
}
