/*
 * After every damage call on a living entity, passes the target, source, amount and boxed result
 * to HunterArrowOils.landed, so it sees failed hits as well as successful ones.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterArrowOils;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class HunterOilDamageMixin {
    @Inject(method = "damage", at = @At("RETURN"))
    private void grimwake$oil(class_1282 source, float amount, CallbackInfoReturnable<Boolean> callback) {
        HunterArrowOils.landed((class_1309) (Object) this, source, amount, callback.getReturnValue());
    }
}
