/*
 * Forwards each living entity's damage outcome to LichElements, but only for damage that took
 * effect.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.LichElements;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports every damage that actually landed to LichElements. */
@Mixin(class_1309.class)
public abstract class LichElementMixin {

    @Inject(method = "damage", at = @At("RETURN"))
    private void grimwake$element(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // damage returns false when the hit was ignored or blocked, so LichElements only hears
        // about hits that applied.
        if (cir.getReturnValueZ()) LichElements.landed((class_1309) (Object) this, source);
    }
}
