package dev.prince.grimwake.mixin;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Entities tagged "fr.pet" don't send the damage update, so they show no hurt
 *  flash. */
@Mixin(class_3218.class)
public abstract class PetHurtFlashMixin {

    @Inject(method = "sendEntityDamage", at = @At("HEAD"), cancellable = true)
    private void grimwake$noPetFlash(class_1297 entity, class_1282 source, CallbackInfo ci) {
        // This checks command tags on every damage update. Only the update is dropped; the damage
        // itself isn't touched here.
        if (entity.method_5752().contains("fr.pet")) ci.cancel();
    }
}
