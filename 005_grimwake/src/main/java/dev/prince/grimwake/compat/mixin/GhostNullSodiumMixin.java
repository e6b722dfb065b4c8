/*
 * Makes GhostLayer$Null a VertexBufferWriter whose push does nothing, so any bulk vertex data
 * pushed to it is dropped.
 */
package dev.prince.grimwake.compat.mixin;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription;

import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "dev.prince.grimwake.cthulhu.client.GhostLayer$Null", remap = false)
public abstract class GhostNullSodiumMixin implements VertexBufferWriter {
    /**
     * Empty body: stack, address, count and format are all ignored.
     */
    @Override
    public void push(
            MemoryStack stack,
            long address,
            int vertexCount,
            VertexFormatDescription description
    ) {
    }
}
