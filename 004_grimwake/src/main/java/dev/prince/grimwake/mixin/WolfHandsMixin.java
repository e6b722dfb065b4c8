/*
 * Cancels every first-person item render while WolfForms.active holds for the player, so no held
 * item draws in either hand. For the hand equal to class_1268.field_5808 it first draws paws
 * through RaceFirstPerson.paws, passing along the swing progress.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.WolfForms;
import dev.prince.grimwake.client.RaceFirstPerson;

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

/** First person as the wolf: paws for the main hand, no held items. */
@Mixin(class_759.class)
public abstract class WolfHandsMixin {
    @Inject(method = "renderFirstPersonItem", at = @At("HEAD"), cancellable = true)
    private void grimwake$hideHands(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress, class_1799 item, float equipProgress, class_4587 matrices, class_4597 vertices, int light, CallbackInfo ci) {
        if (WolfForms.active(player)) {
            // Only this one hand value draws paws, so the paws come from a single call rather than
            // one per hand.
            if (hand == class_1268.field_5808) {
                RaceFirstPerson.paws(player, swingProgress, matrices, vertices, light);
            }
            ci.cancel();
        }
    }
}
