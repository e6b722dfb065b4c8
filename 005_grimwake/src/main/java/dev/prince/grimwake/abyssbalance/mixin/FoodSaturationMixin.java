/*
 * Changes eating for players in two steps. A HEAD injection returns the stack unchanged when
 * AbyssEconomy.allowed refuses it. Otherwise the class_1702.method_7579 call inside method_18866
 * is redirected to UndeadFood.eat, which receives the player, the class_1702 instance, the item
 * and the stack.
 */
package dev.prince.grimwake.abyssbalance.mixin;

import dev.prince.grimwake.abyssbalance.AbyssEconomy;
import dev.prince.grimwake.racefood.UndeadFood;

import net.minecraft.class_1657;
import net.minecraft.class_1702;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
public abstract class FoodSaturationMixin {
    @Inject(method = "method_18866", at = @At("HEAD"), cancellable = true, remap = true)
    private void abyssbalance$reject(class_1937 world, class_1799 stack, CallbackInfoReturnable<class_1799> reply) {
        // Cancelling at HEAD returns before the redirected call, so refused food never reaches
        // UndeadFood.eat.
        if ((Object) this instanceof class_3222 player && !AbyssEconomy.allowed(player, stack))
            reply.setReturnValue(stack);
    }

    @Redirect(method = "method_18866", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1702;method_7579(Lnet/minecraft/class_1792;Lnet/minecraft/class_1799;)V"), remap = true)
    private void abyssbalance$eat(class_1702 hunger, class_1792 item, class_1799 stack) {
        // The vanilla method_7579 call no longer runs, so any hunger gain happens only through
        // UndeadFood.eat.
        UndeadFood.eat((class_1657) (Object) this, hunger, item, stack);
    }
}
