/*
 * Passes the float argument of every class_1309.method_6033 call through AbyssEconomy.splitHealth
 * first, which returns the value unchanged for entities that aren't server players.
 */
package dev.prince.grimwake.abyssbalance.mixin;

import dev.prince.grimwake.abyssbalance.AbyssEconomy;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1309.class)
public abstract class HealingSplitMixin {
    @ModifyVariable(method = "method_6033(F)V", at = @At("HEAD"), argsOnly = true, remap = true)
    private float abyssbalance$split(float amount) {
        return AbyssEconomy.splitHealth(this, amount);
    }
}
