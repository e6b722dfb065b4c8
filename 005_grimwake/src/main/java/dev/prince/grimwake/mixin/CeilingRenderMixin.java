/*
 * Adjusts how the living-entity renderer draws players involved in ceiling walking, only while
 * RaceRenderer.worldPass is set. Both hooks find the player the same way, using the entity itself
 * or RaceRenderer.owner, and do nothing when that gives null. After the model transform method,
 * CeilingClient.flipBody works on the matrix stack. Around the model's setup call, head yaw and
 * pitch are scaled by CeilingClient.headFactor before the original call runs.
 */
package dev.prince.grimwake.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.prince.grimwake.client.CeilingClient;
import dev.prince.grimwake.client.RaceRenderer;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_4587;
import net.minecraft.class_583;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_922.class)
public abstract class CeilingRenderMixin {

    /**
     * Flips the body of a clinging player, or of a model owned by one, during
     * the world render pass.
     */
    @Inject(method = "method_4058(Lnet/minecraft/class_1309;Lnet/minecraft/class_4587;FFF)V", at = @At("TAIL"))
    private void grimwake$ceilingModel(class_1309 entity, class_4587 matrices,
                                       float animationProgress, float bodyYaw, float tickDelta, CallbackInfo ci) {
        if (!RaceRenderer.worldPass) return;
        class_1657 p = entity instanceof class_1657 player ? player : RaceRenderer.owner(entity);
        if (p == null) return;
        // Running at TAIL means flipBody acts on the matrix stack as the vanilla transform method
        // leaves it.
        CeilingClient.flipBody(p, matrices);
    }

    /**
     * Scales the head yaw and pitch passed to the model by the ceiling head
     * factor during the world render pass.
     */
    @WrapOperation(
            method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_583;method_2819(Lnet/minecraft/class_1297;FFFFF)V"),
            require = 0)
    private void grimwake$ceilingHead(class_583<class_1297> model, class_1297 entity,
                                      float limbSwing, float limbSwingAmount, float animationProgress,
                                      float netHeadYaw, float headPitch, Operation<Void> original) {
        // With require = 0 the wrapper is inactive if the call is not found. Outside the world
        // pass, or without a player, the angles pass through unchanged.
        if (RaceRenderer.worldPass) {
            class_1657 p = entity instanceof class_1657 player ? player : RaceRenderer.owner(entity);
            if (p != null) {
                float f = CeilingClient.headFactor(p);
                // A factor of 1 leaves the angles as they are. A factor of -1 would turn a yaw of
                // 30 and a pitch of 10 into -30 and -10.
                if (f != 1.0f) {
                    netHeadYaw *= f;
                    headPitch *= f;
                }
            }
        }
        // Every path reaches this call, so the model is set up in all cases. Only the two angle
        // arguments may differ from those originally passed.
        original.call(model, entity, limbSwing, limbSwingAmount, animationProgress, netHeadYaw, headPitch);
    }
}
