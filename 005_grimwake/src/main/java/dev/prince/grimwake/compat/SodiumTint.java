/*
 * Tints a block of raw vertex data and forwards it to a consumer. push copies the caller's
 * vertices into MemoryStack memory, rescales each packed color by r, g, b and a, and overwrites
 * light and overlay. It then hands the copy to the consumer's VertexBufferWriter; without one,
 * scalar feeds the copy through class_4588 methods one vertex at a time.
 */
package dev.prince.grimwake.compat;

import net.caffeinemc.mods.sodium.api.vertex.attributes.CommonVertexAttribute;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription;
import net.minecraft.class_4588;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class SodiumTint {
    public static void push(
            class_4588 consumer,
            int r,
            int g,
            int b,
            int a,
            MemoryStack stack,
            long address,
            int vertexCount,
            VertexFormatDescription description
    ) {
        // Zero or negative counts return before any allocation, so nothing reaches the consumer.
        if (vertexCount <= 0) {
            return;
        }

        // multiplyExact throws ArithmeticException instead of letting a huge count wrap into a
        // small or negative allocation size.
        int byteCount = Math.multiplyExact(vertexCount, description.stride());
        // The copy is allocated in the caller's MemoryStack with 4-byte alignment and is reclaimed
        // when that stack frame pops; editing the copy leaves the data at address untouched.
        long buffer = stack.nmalloc(4, byteCount);
        MemoryUtil.memCopy(address, buffer, byteCount);

        // Each offset is -1 when the format lacks that attribute, and the matching write below is
        // skipped.
        int colorOffset = offset(description, CommonVertexAttribute.COLOR);
        int lightOffset = offset(description, CommonVertexAttribute.LIGHT);
        int overlayOffset = offset(description, CommonVertexAttribute.OVERLAY);

        for (int vertex = 0; vertex < vertexCount; vertex++) {
            long vertexAddress = buffer + (long) vertex * description.stride();

            if (colorOffset >= 0) {
                // Each byte of the packed color is scaled by its component over 255, from the low
                // byte with r up to the high byte with a; for example, a low byte of 200 with r =
                // 128 becomes 200 * 128 / 255 = 100, and a component of 255 leaves its byte
                // unchanged.
                int color = MemoryUtil.memGetInt(vertexAddress + colorOffset);

                MemoryUtil.memPutInt(
                        vertexAddress + colorOffset,
                        (color & 255) * r / 255 |
                                ((color >>> 8) & 255) * g / 255 << 8 |
                                ((color >>> 16) & 255) * b / 255 << 16 |
                                ((color >>> 24) & 255) * a / 255 << 24
                );
            }

            // Full-bright light
            if (lightOffset >= 0) {
                MemoryUtil.memPutInt(vertexAddress + lightOffset, 15728880);
            }

            // Default (no tint) overlay
            if (overlayOffset >= 0) {
                MemoryUtil.memPutInt(vertexAddress + overlayOffset, 655360);
            }
        }

        // When tryOf gives no writer, the tinted copy goes through scalar instead of a bulk push.
        VertexBufferWriter writer = VertexBufferWriter.tryOf(consumer);

        if (writer != null) {
            writer.push(stack, buffer, vertexCount, description);
        } else {
            scalar(consumer, buffer, vertexCount, description);
        }
    }

    private static int offset(VertexFormatDescription description, CommonVertexAttribute attribute) {
        return description.containsElement(attribute) ? description.getElementOffset(attribute) : -1;
    }

    /**
     * Replays vertexCount vertices from address through the consumer, reading each attribute
     * present at its offset; absent ones are skipped, but method_1344 is still called once per
     * vertex.
     */
    private static void scalar(
            class_4588 consumer,
            long address,
            int vertexCount,
            VertexFormatDescription description
    ) {
        int position = offset(description, CommonVertexAttribute.POSITION);
        int color = offset(description, CommonVertexAttribute.COLOR);
        int texture = offset(description, CommonVertexAttribute.TEXTURE);
        int overlay = offset(description, CommonVertexAttribute.OVERLAY);
        int light = offset(description, CommonVertexAttribute.LIGHT);
        int normal = offset(description, CommonVertexAttribute.NORMAL);

        for (int vertex = 0; vertex < vertexCount; vertex++) {
            long vertexAddress = address + (long) vertex * description.stride();

            if (position >= 0) {
                consumer.method_22912(
                        MemoryUtil.memGetFloat(vertexAddress + position),
                        MemoryUtil.memGetFloat(vertexAddress + position + 4),
                        MemoryUtil.memGetFloat(vertexAddress + position + 8)
                );
            }

            if (color >= 0) {
                int packed = MemoryUtil.memGetInt(vertexAddress + color);

                consumer.method_1336(
                        packed & 255,
                        (packed >>> 8) & 255,
                        (packed >>> 16) & 255,
                        (packed >>> 24) & 255
                );
            }

            if (texture >= 0) {
                consumer.method_22913(
                        MemoryUtil.memGetFloat(vertexAddress + texture),
                        MemoryUtil.memGetFloat(vertexAddress + texture + 4)
                );
            }

            if (overlay >= 0) {
                int packed = MemoryUtil.memGetInt(vertexAddress + overlay);

                // Overlay here, and light below, are split into their low and high 16-bit halves.
                consumer.method_22917(packed & 65535, packed >>> 16);
            }

            if (light >= 0) {
                int packed = MemoryUtil.memGetInt(vertexAddress + light);

                consumer.method_22921(packed & 65535, packed >>> 16);
            }

            if (normal >= 0) {
                // Normals are three signed bytes divided by 127, so 127 maps to 1.0 and -127 to
                // -1.0.
                consumer.method_22914(
                        MemoryUtil.memGetByte(vertexAddress + normal) / 127f,
                        MemoryUtil.memGetByte(vertexAddress + normal + 1) / 127f,
                        MemoryUtil.memGetByte(vertexAddress + normal + 2) / 127f
                );
            }

            consumer.method_1344();
        }
    }
}
