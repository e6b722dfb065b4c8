/*
 * Adds two guards to class_1308. Its method_5980 is cancelled before it runs when the new target
 * is a CharmPets pet or CharmTide.refuses rejects it for this mob. Its method_5688 returns
 * class_1269.field_5811 at once when the mob itself is a pet, so the original interaction code
 * never runs for pets.
 */
package dev.prince.grimwake.cthulhu.charm.mixin;

import dev.prince.grimwake.cthulhu.charm.CharmPets;
import dev.prince.grimwake.cthulhu.charm.CharmTide;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1308.class)
public abstract class CharmFollowTargetMixin {
    @Inject(method = "method_5980(Lnet/minecraft/class_1309;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void cth6$follow(class_1309 target, CallbackInfo ci) {
        // A null argument goes straight to the original method, so neither check is ever asked
        // about null.
        if (target == null) {
            return;
        }
        // isPet is tested first, so refuses is only consulted for targets that are not pets.
        if (CharmPets.isPet(target) || CharmTide.refuses((class_1308) (Object) this, target)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_5688(Lnet/minecraft/class_1657;Lnet/minecraft/class_1268;)Lnet/minecraft/class_1269;", at = @At("HEAD"), cancellable = true, require = 0)
    private void cth6$noPetInteraction(class_1657 player, class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        if (CharmPets.isPet((class_1308) (Object) this)) {
            cir.setReturnValue(class_1269.field_5811);
        }
    }
}
