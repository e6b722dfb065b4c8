/*
 * Wraps class_2170's method_9241 for a player in OriginCommands.treeStart and treeEnd, marking the
 * span of that call.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.OriginCommands;

import net.minecraft.class_2170;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2170.class)
public abstract class OriginCommandTreeMixin {
    /**
     * require = 0 lets loading continue if the target is absent; neither hook then applies.
     */
    @Inject(method = "method_9241(Lnet/minecraft/class_3222;)V", at = @At("HEAD"), require = 0)
    private void grimwake$listStart(class_3222 player, CallbackInfo ci) { OriginCommands.treeStart(); }

    /**
     * If the method throws, RETURN is not reached and treeEnd does not run.
     */
    @Inject(method = "method_9241(Lnet/minecraft/class_3222;)V", at = @At("RETURN"), require = 0)
    private void grimwake$listEnd(class_3222 player, CallbackInfo ci) { OriginCommands.treeEnd(); }
}
