package dev.prince.grimwake.cthulhu.eyetheme;

import dev.prince.grimwake.cthulhu.DomainView;
import dev.prince.grimwake.cthulhu.client.CthGlow;
import dev.prince.grimwake.cthulhu.client.DomainVisuals;

import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.joml.Vector3f;

/**
 * The domain's colours under an eye theme: a domain carries its owner's theme (an index of
 * {@link EyeThemes#KEYS}), and the dome, its fog, light texture, overlays, rays, particles and
 * soul colour are moved from the stock soul tint onto that theme's colour. The stock theme,
 * {@link EyeThemes#DEFAULT}, is drawn as it is.
 */
public final class DomainTheme {

    private DomainTheme() {}

    /** Recolours applied, by kind: 0 fog, 1 dome, 2 light texture, 3 overlay, 4 particle, 5 soul. */
    public static final long[] hits = new long[6];
    /** The theme of the last light-texture recolour, or -1. */
    public static volatile int lastTheme = -1;
    /** While set, {@link #soul} answers with the theme's own tint. */
    private static boolean soulHeld;

    /** The theme of the live domain the camera is inside, or -1. */
    public static int atCamera() {
        class_310 mc = class_310.method_1551();
        if (!DomainView.any || mc == null || mc.field_1773 == null || mc.field_1773.method_19418() == null) return -1;
        class_243 c = mc.field_1773.method_19418().method_19326();
        if (c == null) return -1;
        for (DomainView.D d : DomainView.LIST) {
            // The same domains DomainVisuals.fogColor washes with its accent.
            if (!d.ending && d.shown >= 2f && d.contains(c.field_1352, c.field_1351, c.field_1350)) return d.theme;
        }
        return -1;
    }

    /** A theme that is recoloured: a valid theme other than the stock one. */
    public static boolean themed(int theme) {
        return theme >= 0 && theme < EyeThemes.KEYS.length && theme != EyeThemes.DEFAULT;
    }

    /**
     * Moves an RGB colour (0..1, in place) onto the theme's rim hue. With keepValue the colour keeps
     * its brightness (its largest channel); otherwise it takes the rim's own.
     */
    public static void map(int theme, float[] rgb, boolean keepValue) {
        int rim = EyeThemes.RIM[EyeThemes.clamp(theme)];
        float r = ((rim >> 16) & 0xFF) / 255f, g = ((rim >> 8) & 0xFF) / 255f, b = (rim & 0xFF) / 255f;
        float top = Math.max(r, Math.max(g, b));
        float v = keepValue ? Math.max(rgb[0], Math.max(rgb[1], rgb[2])) : top;
        float k = top > 0f ? v / top : 0f;
        rgb[0] = Math.min(1f, r * k);
        rgb[1] = Math.min(1f, g * k);
        rgb[2] = Math.min(1f, b * k);
    }

    /** {@link #map} on an ARGB colour; alpha is kept. */
    public static int mapArgb(int theme, int argb) {
        float[] c = {((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f};
        map(theme, c, true);
        return (argb & 0xFF000000) | (Math.round(c[0] * 255f) << 16) | (Math.round(c[1] * 255f) << 8)
                | Math.round(c[2] * 255f);
    }

    /** The fog colour moved onto the theme, by as much as the dome darkens the view. */
    public static float[] fog(int theme, float r, float g, float b, float dark) {
        float[] c = {r, g, b};
        map(theme, c, true);
        float k = Math.max(0f, Math.min(1f, dark));
        hits[0]++;
        return new float[] {r + (c[0] - r) * k, g + (c[1] - g) * k, b + (c[2] - b) * k};
    }

    /**
     * Recolours the sphere's vertex colours (RGBA per vertex, in place) onto the theme. The shading
     * from inside or outside and the boundary fade are already in the colours and are kept.
     */
    public static void dome(int theme, float[] colour, boolean inside, double boundary) {
        float[] c = new float[3];
        for (int i = 0; i + 3 < colour.length; i += 4) {
            c[0] = colour[i]; c[1] = colour[i + 1]; c[2] = colour[i + 2];
            map(theme, c, true);
            colour[i] = c[0]; colour[i + 1] = c[1]; colour[i + 2] = c[2];
        }
        hits[1]++;
    }

    public static void holdSoul(boolean hold) {
        soulHeld = hold;
    }

    /**
     * While held, the soul colour of a themed accent: the accent blended by k toward the theme's
     * tint instead of the shared one. The accent names its theme (DomainVisuals.ACCENT is indexed
     * like EyeThemes.RIM). Null leaves CthGlow.soul as it is.
     */
    public static float[] soul(int accent, float k) {
        if (!soulHeld) return null;
        int theme = -1;
        for (int i = 0; i < EyeThemes.RIM.length; i++) if (EyeThemes.RIM[i] == (accent & 0xFFFFFF)) theme = i;
        if (!themed(theme)) return null;
        float[] tint = {CthGlow.SR, CthGlow.SG, CthGlow.SB};
        map(theme, tint, true);
        float r = ((accent >> 16) & 0xFF) / 255f, g = ((accent >> 8) & 0xFF) / 255f, b = (accent & 0xFF) / 255f;
        hits[5]++;
        return new float[] {r + (tint[0] - r) * k, g + (tint[1] - g) * k, b + (tint[2] - b) * k};
    }

    /** Soul particles inside a themed domain become dust of the theme's rim colour. */
    public static class_2394 particle(class_2394 particle) {
        int theme = atCamera();
        if (!themed(theme) || (particle != class_2398.field_22246 && particle != class_2398.field_23114)) return particle;
        int rim = EyeThemes.RIM[theme];
        hits[4]++;
        return new class_2390(new Vector3f(((rim >> 16) & 0xFF) / 255f, ((rim >> 8) & 0xFF) / 255f,
                (rim & 0xFF) / 255f), 1.0f);
    }

    /** The terrain fog colour inside a themed domain, or null to leave the fog as set. */
    public static float[] terrainFog() {
        int theme = atCamera();
        if (!themed(theme) || DomainVisuals.dark <= 0.02f) return null;
        // The near-black DomainVisuals.fogColor starts from.
        return fog(theme, 2f / 255f, 4f / 255f, 10f / 255f, DomainVisuals.dark);
    }
}
