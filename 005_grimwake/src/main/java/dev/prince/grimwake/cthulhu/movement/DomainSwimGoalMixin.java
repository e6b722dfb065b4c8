/*
 * Makes the swim goal's method_6264 return true for mobs in virtual domain water.
 */
package dev.prince.grimwake.cthulhu.movement;

import dev.prince.grimwake.cthulhu.CthulhuDomains;

import net.minecraft.class_1308;
import net.minecraft.class_1347;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1347.class)
public abstract class DomainSwimGoalMixin {
    @Shadow
    @Final
    private class_1308 field_6429;

    /**
     * At HEAD, a passing CthulhuDomains.virtualWater check on the goal's mob sets the result to
     * true and skips the original method; otherwise the original logic decides as usual.
     */
    @Inject(method = "method_6264()Z", require = 1, cancellable = true,
            at = @At("HEAD"))
    private void grimwake$virtualSwimmingGoal(CallbackInfoReturnable<Boolean> callback) {
        if (CthulhuDomains.virtualWater(field_6429)) {
            callback.setReturnValue(true);
        }
    }
}
