/*
 * At the start of a static helper on the base feature class, reports the rendered entity together
 * with the texture's path to CombatReadout, only while ON is set.
 */
package dev.prince.grimwake.combatfeel.mixin;

import dev.prince.grimwake.combatfeel.client.CombatReadout;

import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks each textured feature-layer render in the readout, with its texture path.
 */
@Mixin(class_3887.class)
public abstract class ReadoutOverlayMixin {

    /**
     * The handler is static and generic to match the static target, whose entity parameter is
     * typed by the model's type variable. The colour floats and matrices are not read.
     */
    @Inject(method = "method_23199(Lnet/minecraft/class_583;Lnet/minecraft/class_2960;"
            + "Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;"
            + "ILnet/minecraft/class_1309;FFF)V", at = @At("HEAD"), require = 0)
    private static <T extends class_1309> void grimwake$cfOverlayReadout(
            class_583<T> model, class_2960 texture, class_4587 matrices,
            class_4597 consumers, int light, T e, float r, float g, float b,
            CallbackInfo ci) {
        // The label string is built only when ON is true, so the readout costs nothing while off.
        if (CombatReadout.ON)
            CombatReadout.feature(e, "outer skin " + texture.method_12832());
    }
}
