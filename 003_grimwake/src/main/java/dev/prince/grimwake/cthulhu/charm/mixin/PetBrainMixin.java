/*
 * Cancels class_4095's method_24535 for two memory types when the value being stored refers to a
 * CharmPets pet.
 */
package dev.prince.grimwake.cthulhu.charm.mixin;

import dev.prince.grimwake.cthulhu.charm.CharmPets;

import java.util.Optional;

import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_4831;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4095.class)
public abstract class PetBrainMixin {
    @Inject(method = "method_24535(Lnet/minecraft/class_4140;Ljava/util/Optional;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void cth6$noPet(class_4140<?> type, Optional<? extends class_4831<?>> memory, CallbackInfo ci) {
        // Only class_4140.field_22355 and field_30243 are filtered. Every other memory type goes
        // through to the original method.
        if (type != class_4140.field_22355 && type != class_4140.field_30243) {
            return;
        }
        // A null or empty Optional passes through. Only a present value whose method_24637 is a
        // pet cancels the call.
        if (memory != null && memory.isPresent() && CharmPets.isPet(memory.get().method_24637())) {
            ci.cancel();
        }
    }
}
