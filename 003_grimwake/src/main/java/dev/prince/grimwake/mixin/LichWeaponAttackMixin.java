/*
 * After attack on a class_1657 completes, reports the swing to LichWeaponJealousy.swing when the
 * attacker is a class_3222.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.LichWeaponJealousy;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1657.class)
public abstract class LichWeaponAttackMixin {
    /**
     * TAIL targets the final return only, so early returns from attack report nothing.
     */
    @Inject(method = "attack", at = @At("TAIL"))
    private void grimwake$jealousy(class_1297 target, CallbackInfo ci) {
        if ((Object) this instanceof class_3222 player) LichWeaponJealousy.swing(player);
    }
}
