// Stand-in for building and running the mod here: a plain replacement of Sodium, not its code.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription;
import net.minecraft.class_4588;

import org.lwjgl.system.MemoryStack;

/** A vertex consumer that takes packed vertices in bulk. */
public interface VertexBufferWriter {
    /** Takes vertexCount packed vertices at address, laid out as the description says. */
    void push(MemoryStack stack, long address, int vertexCount, VertexFormatDescription format);

    /** The consumer as a bulk writer, or null when it is not one. */
    static VertexBufferWriter tryOf(class_4588 consumer) {
        return consumer instanceof VertexBufferWriter writer ? writer : null;
    }
}
