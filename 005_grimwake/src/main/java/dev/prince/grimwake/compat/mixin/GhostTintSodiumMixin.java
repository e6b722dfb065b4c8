/*
 * Gives three Tint classes a VertexBufferWriter push that delegates to SodiumTint.push, passing
 * each instance's wrapped consumer and its r, g, b and a components. The shadowed fields must
 * exist under these names and types in all three targets for the mixin to apply.
 */
package dev.prince.grimwake.compat.mixin;

import dev.prince.grimwake.compat.SodiumTint;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription;
import net.minecraft.class_4588;

import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = {
        "dev.prince.grimwake.cthulhu.client.GhostLayer$Tint",
        "dev.prince.grimwake.cthulhu.bestiary.client.CreatureRender$Tint",
        "dev.prince.grimwake.cthulhu.fauna.client.FaunaLook$Tint"
}, remap = false)
public abstract class GhostTintSodiumMixin implements VertexBufferWriter {
    @Shadow(remap = false)
    @Final
    class_4588 out;

    @Shadow(remap = false)
    @Final
    int r;

    @Shadow(remap = false)
    @Final
    int g;

    @Shadow(remap = false)
    @Final
    int b;

    @Shadow(remap = false)
    @Final
    int a;

    // out is the consumer that receives the tinted copy; the data at address is not modified.
    @Override
    public void push(
            MemoryStack stack,
            long address,
            int vertexCount,
            VertexFormatDescription description
    ) {
        SodiumTint.push(out, r, g, b, a, stack, address, vertexCount, description);
    }
}
