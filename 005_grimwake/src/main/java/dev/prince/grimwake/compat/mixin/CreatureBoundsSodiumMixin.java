/*
 * Gives CreatureRender$Bounds a VertexBufferWriter push that forwards only vertex positions. For
 * each vertex, the three floats at the POSITION offset are passed to method_22912 on the same
 * object. Color, texture and every other element in the buffer are ignored, and a format without
 * POSITION forwards nothing.
 */
package dev.prince.grimwake.compat.mixin;

import net.caffeinemc.mods.sodium.api.vertex.attributes.CommonVertexAttribute;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription;
import net.minecraft.class_4588;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "dev.prince.grimwake.cthulhu.bestiary.client.CreatureRender$Bounds", remap = false)
public abstract class CreatureBoundsSodiumMixin implements VertexBufferWriter {
    @Override
    public void push(
            MemoryStack stack,
            long address,
            int vertexCount,
            VertexFormatDescription description
    ) {
        if (!description.containsElement(CommonVertexAttribute.POSITION)) {
            return;
        }

        int position = description.getElementOffset(CommonVertexAttribute.POSITION);

        for (int vertex = 0; vertex < vertexCount; vertex++) {
            // vertexAddress already includes the position offset, so the three floats sit at +0,
            // +4 and +8 from it.
            long vertexAddress = address + (long) vertex * description.stride() + position;

            ((class_4588) (Object) this).method_22912(
                    MemoryUtil.memGetFloat(vertexAddress),
                    MemoryUtil.memGetFloat(vertexAddress + 4),
                    MemoryUtil.memGetFloat(vertexAddress + 8)
            );
        }
    }
}
