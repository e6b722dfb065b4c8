/*
 * Hooks Apoli's CooldownPower so that each read of its cooldownDuration field inside the five
 * listed methods returns BetaTester.apoliCooldown(this, original) instead of the field's value.
 * Because of @Pseudo and require = 0, the game still loads when the target class or field is
 * absent.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.prince.grimwake.betatester.BetaTester;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Every read of the cooldown duration in these methods goes through the tester's scaling.
 */
@Pseudo
@Mixin(targets = "io/github/apace100/apoli/power/CooldownPower", remap = false)
public abstract class ApoliCooldownMixin {

    @ModifyExpressionValue(method = {
            "canUse", "getProgress", "getRemainingTicks", "setCooldown", "shouldRender"
    }, at = @At(value = "FIELD", target = "Lio/github/apace100/apoli/power/CooldownPower;cooldownDuration:I", remap = false), remap = false, require = 0)
    private int grimwake$betaCooldown(int original) {
        // The power instance is passed along with the raw duration, and the returned number is
        // what the target method sees in place of the field.
        return BetaTester.apoliCooldown(this, original);
    }
}
