/*
 * Results are cached per icon id in a static map. accent fills the map lazily and clear empties
 * it; GrimwakeClient calls clear on disconnect, so colours are worked out again for the next
 * server.
 */
package dev.prince.grimwake.client;

import java.awt.Color;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_7923;

/**
 * Accent colour for an origin. An explicit colour from the server wins;
 * otherwise the dominant saturated hue of the icon's texture is used, clamped
 * to a bright, moderately saturated tone. When no usable colour is found the
 * neutral fallback is returned.
 */
public final class IconColor {
    /**
     * A server colour equal to this, ignoring case, counts as absent and sends the lookup to the
     * icon path; its value matches FALLBACK.
     */
    public static final String NO_COLOR = "#B9B8A6";

    private static final Map<String, Integer> CACHE = new HashMap<>();

    public static int accent(String sourceColor, String iconId) {
        if (sourceColor != null && !sourceColor.equalsIgnoreCase(NO_COLOR)) {
            try {
                // substring(1) skips the leading character, so "#FF8800" gives 0xFF8800; text that
                // does not parse falls through to the icon path.
                return Integer.parseInt(sourceColor.substring(1), 16);
            } catch (RuntimeException ignored) {
            }
        }
        // A null icon id is cached under "". FALLBACK results are cached too, so a failed icon is
        // not tried again until clear.
        return CACHE.computeIfAbsent(iconId == null ? "" : iconId, IconColor::compute);
    }

    public static void clear() { CACHE.clear(); }

    private static int compute(String iconId) {
        try {
            class_2960 id = class_2960.method_12829(iconId);
            // A null id and a registry result equal to class_1802.field_8162 take the same path
            // and return FALLBACK.
            class_1792 item = id == null ? class_1802.field_8162 : class_7923.field_41178.method_10223(id);
            if (item == class_1802.field_8162) return FALLBACK;
            class_310 client = class_310.method_1551();
            class_2960 sprite = client.method_1480().method_4012().method_3304(item)
                    .method_4711().method_45851().method_45816();
            Optional<class_3298> texture = client.method_1478().method_14486(
                    new class_2960(sprite.method_12836(), "textures/" + sprite.method_12832() + ".png"));
            if (texture.isEmpty()) return FALLBACK;
            try (InputStream stream = texture.get().method_14482(); class_1011 image = class_1011.method_4309(stream)) {
                // Hue is split into 24 bands of 15 degrees. score sums pixel weights per band, and
                // sr, sg and sb sum weighted channel values.
                float[] score = new float[24];
                float[] sr = new float[24];
                float[] sg = new float[24];
                float[] sb = new float[24];
                float[] hsb = new float[3];
                for (int y = 0; y < image.method_4307(); y++) {
                    for (int x = 0; x < Math.min(image.method_4323(), image.method_4307()); x++) {
                        int abgr = image.method_4315(y, x);
                        // Pixels with alpha below 128 are skipped; red sits in the low byte and
                        // blue in the third.
                        if (abgr >>> 24 < 128) continue;
                        int r = abgr & 0xff;
                        int g = (abgr >> 8) & 0xff;
                        int b = (abgr >> 16) & 0xff;
                        Color.RGBtoHSB(r, g, b, hsb);
                        float weight = hsb[1] * hsb[2]; // saturated, non-dark pixels only
                        // Weight is saturation times brightness, e.g. 0.2 × 0.3 = 0.06 is below
                        // 0.08 and skipped.
                        if (weight < 0.08f) continue;
                        // A hue of 0.5 lands in band 12; the min keeps a hue of exactly 1.0 in
                        // band 23.
                        int band = Math.min(23, (int) (hsb[0] * 24f));
                        score[band] += weight;
                        sr[band] += r * weight;
                        sg[band] += g * weight;
                        sb[band] += b * weight;
                    }
                }
                int best = 0;
                for (int i = 1; i < 24; i++) if (score[i] > score[best]) best = i;
                if (score[best] <= 0f) return FALLBACK;
                // The top band's weighted mean colour has its saturation clamped to 0.45–0.85 and
                // its brightness raised to at least 0.8. The mask then strips alpha.
                Color.RGBtoHSB((int) (sr[best] / score[best]), (int) (sg[best] / score[best]),
                        (int) (sb[best] / score[best]), hsb);
                return java.awt.Color.HSBtoRGB(hsb[0], Math.max(0.45f, Math.min(0.85f, hsb[1])),
                        Math.max(0.8f, hsb[2])) & 0xffffff;
            }
        } catch (Exception ignored) {
            return FALLBACK;
        }
    }

    private static final int FALLBACK = 0xB9B8A6;
}
