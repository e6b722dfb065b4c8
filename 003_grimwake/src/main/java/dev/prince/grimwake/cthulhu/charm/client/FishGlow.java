package dev.prince.grimwake.cthulhu.charm.client;

import dev.prince.grimwake.cthulhu.charm.CharmConfig;
import dev.prince.grimwake.cthulhu.client.DomainFx;

/** Shared glow for the charm fish: a core halo plus a softer outer halo, drawn through the
 *  glow layer. */
public final class FishGlow {
    private FishGlow() {}

    /** Shared teal glow colour. */
    public static final float[] TEAL = {0.4F, 0.8F, 0.95F};

    /** Neon version of an ARGB colour; alpha is kept. */
    public static int neonInt(int argb) {
        // Unpacks each channel to 0..1. For example, 0xFF336699 gives 0.2, 0.4 and 0.6.
        float[] raw = {(argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f};
        float[] neon = TropicalFishFx.neonOf(raw, new float[3]);
        // Adding 0.5 before the cast rounds to the nearest step.
        int r = (int) (neon[0] * 255f + 0.5f), g = (int) (neon[1] * 255f + 0.5f), b = (int) (neon[2] * 255f + 0.5f);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Neon version of an RGB colour, in a new array. */
    public static float[] neon(float[] c) {
        return TropicalFishFx.neonOf(c, new float[3]);
    }

    /** Census counters: halos drawn and the largest core alpha. */
    public static long halos;
    public static float maxHaloAlpha;

    /** Draws the two camera-facing halos around the pose origin, pulsing with the clock. */
    public static void halo(net.minecraft.class_4587 poses, net.minecraft.class_4597 consumers,
            float bodyRadius, float[] scratch, float alpha, double clockTicks, long seed) {
        if (!RenderSafe.customGlow()) {
            return;
        }
        int budget = dev.prince.grimwake.cthulhu.client.CthGlow.quality();
        // A null consumer source, a quality budget of zero or a near-invisible alpha draws nothing
        // and leaves the counters unchanged.
        if (budget <= 0 || alpha <= 0.01f || consumers == null) {
            return;
        }
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        net.minecraft.class_4184 camera = client.field_1773.method_19418();
        // The pulse is ±12% (0.88 to 1.12), with a period of about 33.3 ticks. The low 16 bits of
        // the seed shift its phase across one full turn, so separate fish do not pulse in step.
        float pulse = (float) (1.0 + 0.12 * Math.sin(clockTicks * 0.18849555921538758 + (seed & 0xFFFF) * 0.00009587379924285257));
        net.minecraft.class_4588 glow = consumers.getBuffer(CharmLayers.GLOW);
        org.joml.Vector3f out = camera.method_19335();
        org.joml.Vector3f up = camera.method_19336();
        net.minecraft.class_4587.class_4665 cell = poses.method_23760();
        org.joml.Matrix4f matrix = cell.method_23761();
        // fishGlow is clamped to 0.5..1.6. For example, alpha 0.2 at fishGlow 1 gives 0.28. The
        // 0.45 cap applies before the pulse, so the core peaks near 0.50.
        float intensity = Math.min(0.45F, alpha * 1.4F * (float) Math.min(1.6, Math.max(0.5, CharmConfig.fishGlow))) * pulse; // fishGlow knob
        float outer = Math.min(0.2F, alpha * 0.5F * (float) Math.min(1.6, Math.max(0.5, CharmConfig.fishGlow))) * pulse;
        // Records the pulsed core alpha, not the outer one.
        maxHaloAlpha = Math.max(maxHaloAlpha, intensity);
        DomainFx.ghostHalo(glow, matrix, 0, 0, 0, out, up,
                bodyRadius * 0.6F, scratch, intensity, clockTicks / 20.0, seed + 1, budget);
        DomainFx.ghostHalo(glow, matrix, 0, 0, 0, out, up,
                bodyRadius * 1.25F, scratch, outer, clockTicks / 20.0, seed + 5, budget);
        halos++;
    }
}
