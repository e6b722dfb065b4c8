/*
 * Runs every movement vector passed to move through LichAfflictions.movement, and move applies
 * whatever vector that returns.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.LichAfflictions;

import net.minecraft.class_1297;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1297.class)
public abstract class LichVoidMovementMixin {
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private class_243 grimwake$grounded(class_243 movement) {
        return LichAfflictions.movement((class_1297) (Object) this, movement);
    }
}
