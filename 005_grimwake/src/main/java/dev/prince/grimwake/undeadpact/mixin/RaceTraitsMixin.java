/*
 * Both hooks run when RaceTraits returns and pass its computed value through SunNerf, so the sun
 * adjustment is applied on top of the base result rather than replacing how it is computed; if
 * SunNerf throws, the base value stands.
 */
package dev.prince.grimwake.undeadpact.mixin;

import dev.prince.grimwake.undeadpact.SunNerf;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets SunNerf adjust the values returned by RaceTraits' `cycleSpeed` and `cycleAttack`.
 */
@Mixin(targets = "dev/prince/grimwake/racebalance/RaceTraits", remap = false)
public abstract class RaceTraitsMixin {

    /**
     * cancellable = true is required for setReturnValue to replace the result at RETURN.
     */
    @Inject(method = "cycleSpeed(Lnet/minecraft/class_3222;)D",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void grimwake$sunSpeed(class_3222 p, CallbackInfoReturnable<Double> cir) {
        try {
            // getReturnValueD reads the primitive double without unboxing.
            double old = cir.getReturnValueD();
            double v = SunNerf.speed(p, old);
            if (v != old) cir.setReturnValue(v);
        } catch (RuntimeException ignored) {
            // Keep the original speed on failure.
        }
    }

    /**
     * Mirrors the speed hook for the attack value.
     */
    @Inject(method = "cycleAttack(Lnet/minecraft/class_3222;)D",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void grimwake$sunAttack(class_3222 p, CallbackInfoReturnable<Double> cir) {
        try {
            double old = cir.getReturnValueD();
            double v = SunNerf.attack(p, old);
            if (v != old) cir.setReturnValue(v);
        } catch (RuntimeException ignored) {
            // Keep the original attack on failure.
        }
    }
}
