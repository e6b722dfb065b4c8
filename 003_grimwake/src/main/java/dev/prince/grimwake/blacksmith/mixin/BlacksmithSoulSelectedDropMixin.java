/*
 * Stops a server player from dropping the stack returned by method_6047 when
 * BlacksmithSoulSummons.locked reports it as locked, and returns false instead. The all flag is
 * not checked, so single items and whole stacks are refused alike.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithSoulSummons;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Dropping the selected item, single or whole stack, must respect the lock. */
@Mixin(class_3222.class)
public abstract class BlacksmithSoulSelectedDropMixin {
    @Inject(method = "dropSelectedItem", at = @At("HEAD"), cancellable = true)
    private void grimwake$selected(boolean all, CallbackInfoReturnable<Boolean> cir) {
        class_3222 p = (class_3222) (Object) this;
        if (BlacksmithSoulSummons.locked(p, p.method_6047())) cir.setReturnValue(false);
    }
}
