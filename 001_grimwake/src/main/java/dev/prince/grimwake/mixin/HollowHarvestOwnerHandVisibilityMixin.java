/*
 * Cancels class_759's renderFirstPersonItem for players that HollowHarvestStillnessClient.hidden
 * reports, so no first-person item or hand is drawn for them.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.HollowHarvestStillnessClient;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
public abstract class HollowHarvestOwnerHandVisibilityMixin {
    @Inject(method = "renderFirstPersonItem",
            at = @At("HEAD"), cancellable = true)
    private void hollowHarvest$stillPumpkinHands(class_742 player, float delta, float pitch,
            class_1268 hand, float swing, class_1799 stack, float equip, class_4587 matrices,
            class_4597 providers, int light, CallbackInfo ci) {
        // The hand argument is not checked, so both hands are suppressed together. The check
        // repeats on every call, so drawing resumes as soon as hidden returns false.
        if (HollowHarvestStillnessClient.hidden(player)) {
            ci.cancel();
        }
    }
}
