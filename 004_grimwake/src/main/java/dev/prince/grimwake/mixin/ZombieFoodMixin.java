/*
 * Cancels applyFoodEffects before it runs when the eater is a player, RaceDiet.meatEater holds for
 * them, and WolfForms.meat accepts the stack. Because require = 0, loading does not fail if the
 * injection finds no target.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.RaceDiet;
import dev.prince.grimwake.WolfForms;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Meat eaten by a player of a meat-eating race skips the food's effects.
 */
@Mixin(class_1309.class)
public abstract class ZombieFoodMixin {
    @Inject(method = "applyFoodEffects", at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$zombieStomach(class_1799 stack, class_1937 world, class_1309 target, CallbackInfo ci) {
        // All three checks must hold. A non-player entity or a stack that is not meat keeps the
        // normal food effects.
        if ((Object) this instanceof class_1657 player
                && RaceDiet.meatEater(player)
                && WolfForms.meat(stack)) {
            ci.cancel();
        }
    }
}
