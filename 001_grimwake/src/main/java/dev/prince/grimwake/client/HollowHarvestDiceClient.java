package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestDice;
import dev.prince.grimwake.HollowHarvestSignStyle;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws the colour and layout dice: a cube in the stack's tarot palette that tumbles for a second
 * after its roll tick ({@code hh_dice_roll}) and settles with the rolled face up.
 */
public final class HollowHarvestDiceClient {
    private static final class_2960 WHITE = new class_2960("minecraft", "textures/block/white_concrete.png");
    /** Ticks a roll tumbles before it settles. */
    private static final float TUMBLE = 20f;
    /** Pip positions per face value, in face units (-1..1). */
    private static final float[][][] PIPS = {
            {{0, 0}},
            {{-.5f, -.5f}, {.5f, .5f}},
            {{-.5f, -.5f}, {0, 0}, {.5f, .5f}},
            {{-.5f, -.5f}, {.5f, -.5f}, {-.5f, .5f}, {.5f, .5f}},
            {{-.5f, -.5f}, {.5f, -.5f}, {0, 0}, {-.5f, .5f}, {.5f, .5f}},
            {{-.5f, -.6f}, {.5f, -.6f}, {-.5f, 0}, {.5f, 0}, {-.5f, .6f}, {.5f, .6f}}};
    private static boolean initialized;

    private HollowHarvestDiceClient() {}

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        BuiltinItemRendererRegistry.INSTANCE.register(HollowHarvestDice.colors(), HollowHarvestDiceClient::render);
        BuiltinItemRendererRegistry.INSTANCE.register(HollowHarvestDice.layout(), HollowHarvestDiceClient::render);
    }

    /** The face shown once a roll settles, 1..6, taken from the roll tick. */
    static int rolled(long roll) {
        return (int) Math.floorMod(roll, 6L) + 1;
    }

    /** The tumble angle in degrees: it eases from two turns to 0 over TUMBLE ticks after the roll. */
    static float tumble(long roll, float now) {
        float left = 1 - Math.max(0, Math.min(1, (now - roll) / TUMBLE));
        return 720f * left * left;
    }

    private static void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 providers,
                               int light, int overlay) {
        class_310 client = class_310.method_1551();
        class_2487 tag = stack.method_7969();
        if (tag == null || client.field_1687 == null) return;
        long roll = tag.method_10537("hh_dice_roll");
        HollowHarvestSignStyle.Palette palette = HollowHarvestSignStyle.palette(tag.method_10550("hh_tarot_palette"));
        boolean layout = stack.method_31574(HollowHarvestDice.layout());
        int body = layout ? palette.card() : palette.chalk(), pip = layout ? palette.chalk() : palette.charcoal();
        float angle = (float) Math.toRadians(tumble(roll, client.field_1687.method_8510() + client.method_1488()));
        matrices.method_22903();
        matrices.method_46416(0.5f, 0.5f, 0.5f);
        matrices.method_22907(new Quaternionf().rotationXYZ(angle, angle * 0.7f, 0));
        matrices.method_22905(0.3f, 0.3f, 0.3f);
        Matrix4f m = matrices.method_23760().method_23761();
        Matrix3f n = matrices.method_23760().method_23762();
        class_4588 out = providers.getBuffer(class_1921.method_23572(WHITE));
        // Opposite faces add to 7; the rolled face points up (+y).
        int top = rolled(roll);
        int low = Math.min(top, 7 - top);
        int[] faces = {top, 7 - top, low % 3 + 1, 6 - low % 3, (low + 1) % 3 + 1, 6 - (low + 1) % 3};
        for (int f = 0; f < 6; f++) {
            quad(out, m, n, f, 0, 0, 1f, 1f, body, light, overlay);
            // Pips sit just above the face so they draw over it.
            for (float[] p : PIPS[faces[f] - 1]) quad(out, m, n, f, p[0], p[1], 0.16f, 1.01f, pip, light, overlay);
        }
        matrices.method_22909();
    }

    /** Corner (u, v) of face f at distance d from the centre: +y, -y, +z, -z, +x, -x. */
    private static float[] at(int f, float u, float v, float d) {
        return switch (f) {
            case 0 -> new float[]{u, d, v};
            case 1 -> new float[]{u, -d, -v};
            case 2 -> new float[]{-u, v, d};
            case 3 -> new float[]{u, v, -d};
            case 4 -> new float[]{d, v, u};
            default -> new float[]{-d, v, -u};
        };
    }

    private static void quad(class_4588 out, Matrix4f m, Matrix3f n, int f, float cu, float cv, float half, float d,
                             int rgb, int light, int overlay) {
        float[] normal = at(f, 0, 0, 1);
        float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (float[] c : corners) {
            float[] p = at(f, cu + c[0] * half, cv + c[1] * half, d);
            out.method_22918(m, p[0], p[1], p[2]).method_1336(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 255)
                    .method_22913((c[0] + 1) / 2, (c[1] + 1) / 2).method_22922(overlay).method_22916(light)
                    .method_23763(n, normal[0], normal[1], normal[2]).method_1344();
        }
    }
}
