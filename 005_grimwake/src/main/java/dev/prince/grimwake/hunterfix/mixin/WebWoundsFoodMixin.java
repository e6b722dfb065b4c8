/*
 * Hooks class_1657's method_7317 at HEAD and forces it to return false while
 * HunterWebWounds.blocked reports the player; in every other case the original check decides.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.hunterfix.HunterWebWounds;

import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Denies food-based healing to a player while Webbed Wounds blocks
 * healing. */
@Mixin(class_1657.class)
public abstract class WebWoundsFoodMixin {

    @Inject(method = "method_7317()Z", at = @At("HEAD"), cancellable = true)
    private void grimwake$woundsNoFoodHeal(
            CallbackInfoReturnable<Boolean> cir) {
        // Only the blocked case is overridden, so this hook can take healing away but never grant
        // it.
        if (HunterWebWounds.blocked((class_1657) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
