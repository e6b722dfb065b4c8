package dev.prince.grimwake.cthulhu.swimlook.mixin;

import dev.prince.grimwake.cthulhu.client.DomainSwimLook;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@code Entity.method_5799()} report true for the entity {@link DomainSwimLook} is
 * currently rendering, so the swim look is drawn as if that entity were in water.
 *
 * <p>Sets {@code require = 0}: if the injection fails to apply, the mod still loads and only
 * this part of the swim look is lost.
 */
@Mixin(class_1297.class)
public abstract class SwimLookWaterMixin {

    @Inject(method = "method_5799()Z", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void grimwake$swimLook(CallbackInfoReturnable<Boolean> cir) {
        // The null check leaves every entity alone while nothing is being rendered. Otherwise only
        // the exact instance, compared by identity, is forced to true, and all other entities fall
        // through to the original method.
        if (DomainSwimLook.rendering != null && DomainSwimLook.rendering == (Object) this) {
            cir.setReturnValue(true);
        }
    }
}
