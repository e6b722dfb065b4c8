/*
 * Loads an image resource as a texture with its own mipmap chain. method_4625 reads the source
 * image, records its size, allocates the texture with a computed level count, uploads level 0,
 * then uploads each smaller level made by downscaling the one before.
 */
package dev.prince.grimwake.startpages.client;

import com.mojang.blaze3d.platform.TextureUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

final class MipTexture extends class_1044 {
    private final class_2960 id;
    int width, height;

    MipTexture(class_2960 key, class_2960 source) {
        this.id = source;
    }

    @Override
    public void method_4625(class_3300 manager) throws IOException {
        // A missing resource becomes a FileNotFoundException naming the id.
        class_3298 res = manager.method_14486(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
        try (InputStream in = res.method_14482(); class_1011 img = class_1011.method_4309(in)) {
            width = img.method_4307();
            height = img.method_4323();
            // Generate at most 4 mip levels, none smaller than 8px.
            int levels = 0;
            while (levels < 4 && (width >> (levels + 1)) >= 8 && (height >> (levels + 1)) >= 8) levels++;
            // For example, 100x40: level 1 is 50x20, level 2 is 25x10, level 3 would be 12x5,
            // under 8, so levels is 2.
            TextureUtil.prepareImage(method_4624(), levels, width, height);
            img.method_22619(0, 0, 0, 0, 0, width, height, true, true, levels > 0, false);
            class_1011 prev = img;
            for (int l = 1; l <= levels; l++) {
                // Each level is scaled from the previous level rather than from img; Math.max
                // keeps both sides at least 1.
                int lw = Math.max(1, width >> l), lh = Math.max(1, height >> l);
                class_1011 next = new class_1011(lw, lh, false);
                prev.method_4300(0, 0, prev.method_4307(), prev.method_4323(), next);
                next.method_22619(l, 0, 0, 0, 0, lw, lh, true, true, true, false);
                // Intermediate images are closed once used; img itself is closed by the
                // try-with-resources block.
                if (prev != img) prev.close();
                prev = next;
            }
            // Closes the last generated level; when levels is 0, prev is still img and is left to
            // the try block.
            if (prev != img) prev.close();
        }
    }
}
