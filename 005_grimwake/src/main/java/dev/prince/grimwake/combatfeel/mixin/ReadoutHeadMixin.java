/*
 * Reports the entity to CombatReadout under the label "head item" at the start of the targeted
 * layer method, only while the readout flag is on.
 */
package dev.prince.grimwake.combatfeel.mixin;

import dev.prince.grimwake.combatfeel.client.CombatReadout;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_976;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the head-item layer in the readout.
 */
@Mixin(class_976.class)
public abstract class ReadoutHeadMixin {

    /**
     * Only the entity is read. Matrices, buffers, light and the animation floats pass through
     * untouched.
     */
    @Inject(method = "method_17159(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;"
            + "ILnet/minecraft/class_1309;FFFFFF)V", at = @At("HEAD"), require = 0)
    private void grimwake$cfHeadReadout(class_4587 matrices, class_4597 consumers,
            int light, class_1309 e, float limb, float speed, float delta, float age,
            float yaw, float pitch, CallbackInfo ci) {
        if (CombatReadout.ON) CombatReadout.feature(e, "head item");
    }
}
