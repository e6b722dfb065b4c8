/*
 * Lets HunterArchery adjust incoming damage and then learn whether it landed. At the head of
 * damage, the amount is replaced by the result of reserveDamage. At return, landed receives the
 * target, the source and the primitive boolean that damage returned.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterArchery;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class HunterHitMixin {
    @ModifyVariable(method = "damage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float grimwake$reserveDamage(float amount, class_1282 source, float original) {
        return HunterArchery.reserveDamage(source, amount);
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void grimwake$mark(class_1282 source, float amount, CallbackInfoReturnable<Boolean> callback) {
        HunterArchery.landed((class_1309) (Object) this, source, callback.getReturnValueZ());
    }
}
