/*
 * Adds two cancellable HEAD injections on item stacks that block starting to use a stack and
 * finishing its use for server players whom AbyssEconomy.allowed refuses. The first returns a
 * class_1271.method_22431 result and the second returns the stack itself, so neither the vanilla
 * use nor the consumption runs. Players that aren't class_3222 are never checked.
 */
package dev.prince.grimwake.abyssbalance.mixin;

import dev.prince.grimwake.abyssbalance.AbyssEconomy;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1799.class)
public abstract class CarnivoreMixin {
    @Inject(method = "method_7913", at = @At("HEAD"), cancellable = true, remap = true)
    private void abyssbalance$use(class_1937 world, class_1657 player, class_1268 hand, CallbackInfoReturnable<class_1271<class_1799>> reply) {
        // Only server players are tested, so the client side keeps its normal behaviour.
        if (player instanceof class_3222 real && !AbyssEconomy.allowed(real, (class_1799) (Object) this))
            reply.setReturnValue(class_1271.method_22431((class_1799) (Object) this));
    }

    @Inject(method = "method_7910", at = @At("HEAD"), cancellable = true, remap = true)
    private void abyssbalance$finish(class_1937 world, class_1309 entity, CallbackInfoReturnable<class_1799> reply) {
        // Returning this stack as the result means nothing is used up or replaced.
        if (entity instanceof class_3222 player && !AbyssEconomy.allowed(player, (class_1799) (Object) this))
            reply.setReturnValue((class_1799) (Object) this);
    }
}
