/*
 * Hooks the start of the first-person arm render for each arm and hands it to RaceFirstPerson.arm
 * with that arm's value. A true result cancels the vanilla arm, and a false one lets vanilla draw
 * it as usual.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.RaceFirstPerson;

import net.minecraft.class_1007;
import net.minecraft.class_1306;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets RaceFirstPerson draw the first-person arm; when it does, the vanilla arm is skipped. */
@Mixin(class_1007.class)
public abstract class RaceArmsMixin {
    @Inject(method = "renderRightArm", at = @At("HEAD"), cancellable = true)
    private void grimwake$right(class_4587 matrices, class_4597 vcp, int light, class_742 player, CallbackInfo ci) {
        // This runs at HEAD, so the custom arm draws before vanilla would. The boolean decides
        // whether vanilla also draws.
        if (RaceFirstPerson.arm(player, class_1306.field_6183, matrices, vcp, light)) {
            ci.cancel();
        }
    }

    @Inject(method = "renderLeftArm", at = @At("HEAD"), cancellable = true)
    private void grimwake$left(class_4587 matrices, class_4597 vcp, int light, class_742 player, CallbackInfo ci) {
        // Works the same as the right arm, but passes the other arm value.
        if (RaceFirstPerson.arm(player, class_1306.field_6182, matrices, vcp, light)) {
            ci.cancel();
        }
    }
}
