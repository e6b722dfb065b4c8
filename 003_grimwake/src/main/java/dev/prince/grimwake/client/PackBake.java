package dev.prince.grimwake.client;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Textures baked for the shader-pack paths. A shader pack draws the menus through vanilla layers,
 * which can't run the menus' own shaders, so what those shaders do to each pixel (tint, alpha
 * mask) is baked once into a texture of its own. Each method returns the baked texture's id, or
 * null when its source texture is missing or the bake fails; a failed bake is not retried.
 */
public final class PackBake {
    private PackBake() {}

    private static final Logger LOG = LoggerFactory.getLogger("Grimwake PackBake");
    private static final Map<String, class_2960> IDS = new HashMap<>();
    private static final Set<String> FAILED = new HashSet<>();

    /** Chalk glyph {@code glyph}: its shape in white, for the vertex colour to tint. */
    public static class_2960 chalk(int glyph) {
        return bake("chalk_" + glyph, new class_2960("bewitchment", "textures/block/glyph_" + glyph + ".png"),
                pixel -> pixel | 0x00FFFFFF);
    }

    /** The grimoire art in the bee or spider colour of the plain path, at the given alpha. */
    public static class_2960 beelPanel(boolean backdrop, boolean spider, int alpha) {
        int rgb = spider ? (backdrop ? 0xb61a2f : 0xfa405b) : (backdrop ? 0xa78130 : 0xf4c768);
        return bake("beel_panel_" + (backdrop ? "backdrop_" : "") + (spider ? "spider_" : "bee_") + alpha,
                new class_2960("grimwake", "textures/gui/beel_grimoire.png"), pixel -> {
                    // Pixels are ABGR: red in the low byte.
                    int r = (pixel & 0xFF) * (rgb >> 16 & 0xFF) / 255;
                    int g = (pixel >> 8 & 0xFF) * (rgb >> 8 & 0xFF) / 255;
                    int b = (pixel >> 16 & 0xFF) * (rgb & 0xFF) / 255;
                    int a = (pixel >>> 24) * alpha / 255;
                    return a << 24 | b << 16 | g << 8 | r;
                });
    }

    /** A dark-on-light sheet as a white mask: the darker a pixel, the more opaque. */
    public static class_2960 alphaMask(class_2960 texture) {
        return bake("mask_" + texture.method_12836() + "_" + texture.method_12832(), texture,
                pixel -> (pixel >>> 24) * (255 - luminance(pixel)) / 255 << 24 | 0x00FFFFFF);
    }

    /** The sculk reference ring with its dark background keyed out, the brighter the more opaque. */
    public static class_2960 sculkReference() {
        return bake("sculk_reference", new class_2960("grimwake_reborn", "textures/gui/sculk_reference_ring.png"),
                pixel -> (pixel >>> 24) * luminance(pixel) / 255 << 24 | pixel & 0x00FFFFFF);
    }

    private static int luminance(int abgr) {
        return ((abgr & 0xFF) * 299 + (abgr >> 8 & 0xFF) * 587 + (abgr >> 16 & 0xFF) * 114) / 1000;
    }

    /** Reads the source, maps every pixel and registers the result, once per key. */
    private static class_2960 bake(String key, class_2960 source, IntUnaryOperator pixel) {
        class_2960 id = IDS.get(key);
        if (id != null || FAILED.contains(key)) return id;
        try {
            class_310 client = class_310.method_1551();
            Optional<class_3298> resource = client.method_1478().method_14486(source);
            if (resource.isEmpty()) {
                FAILED.add(key);
                return null;
            }
            class_1011 image;
            try (InputStream in = resource.get().method_14482()) {
                image = class_1011.method_4309(in);
            }
            for (int y = 0; y < image.method_4323(); y++)
                for (int x = 0; x < image.method_4307(); x++)
                    image.method_4305(x, y, pixel.applyAsInt(image.method_4315(x, y)));
            class_2960 made = new class_2960("grimwake_reborn", "pack_bake/" + key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"));
            client.method_1531().method_4616(made, new class_1043(image));
            IDS.put(key, made);
            return made;
        } catch (Exception | LinkageError e) {
            FAILED.add(key);
            LOG.warn("Shader-pack texture {} could not be baked from {}: {}", key, source, e.toString());
            return null;
        }
    }
}
