/*
 * Before the vanilla method that draws a player arm and its sleeve, passes both parts and the
 * current matrix stack to CombatReadout, but only while its ON flag is set.
 */
package dev.prince.grimwake.combatfeel.mixin;

import dev.prince.grimwake.combatfeel.client.CombatReadout;

import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Readout of the vanilla player arm and sleeve as they are drawn.
 */
@Mixin(class_1007.class)
public abstract class ReadoutArmMixin {

    /**
     * HEAD placement means the stack is read before the method does any drawing. require = 0 keeps
     * loading if this descriptor is not found.
     */
    @Inject(method = "method_23205(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;"
            + "ILnet/minecraft/class_742;Lnet/minecraft/class_630;Lnet/minecraft/class_630;)V",
            at = @At("HEAD"), require = 0)
    private void grimwake$cfArmReadout(class_4587 matrices,
            class_4597 consumers, int light, class_742 player,
            class_630 arm, class_630 sleeve, CallbackInfo ci) {
        // With ON false, nothing else is done.
        if (CombatReadout.ON)
            CombatReadout.vanillaHumanArm(arm, sleeve, matrices);
    }
}
