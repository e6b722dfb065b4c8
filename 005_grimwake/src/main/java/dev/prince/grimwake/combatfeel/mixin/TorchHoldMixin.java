/*
 * Two injections around class_918.method_23177 set TorchHold's holder to the entity on entry and
 * set it to null on return. A WrapOperation around the method_23075 call inside method_23179 first
 * offers TorchHold the item transform. When it returns false or throws, the original call runs
 * with the same arguments. On either path the readout then samples the pose.
 */
package dev.prince.grimwake.combatfeel.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.prince.grimwake.combatfeel.client.CombatReadout;
import dev.prince.grimwake.combatfeel.client.TorchHold;

import net.minecraft.class_1087;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_804;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remembers the holding entity for the duration of class_918.method_23177 and lets
 * {@link TorchHold} replace the item transform applied inside method_23179; when it does
 * not, the vanilla transform runs.
 */
@Mixin(class_918.class)
public abstract class TorchHoldMixin {

    /**
     * Only the entity is used. It stays recorded until the RETURN hook below clears it.
     */
    @Inject(method = "method_23177(Lnet/minecraft/class_1309;Lnet/minecraft/"
            + "class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;"
            + "Lnet/minecraft/class_4597;Lnet/minecraft/class_1937;III)V",
            at = @At("HEAD"), require = 0)
    private void grimwake$torchHolder(class_1309 entity, class_1799 stack,
            class_811 mode, boolean left, class_4587 matrices, class_4597 consumers,
            class_1937 world, int light, int overlay, int seed, CallbackInfo ci) {
        TorchHold.holder(entity);
    }

    @Inject(method = "method_23177(Lnet/minecraft/class_1309;Lnet/minecraft/"
            + "class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;"
            + "Lnet/minecraft/class_4597;Lnet/minecraft/class_1937;III)V",
            at = @At("RETURN"), require = 0)
    private void grimwake$torchHolderDone(class_1309 entity, class_1799 stack,
            class_811 mode, boolean left, class_4587 matrices, class_4597 consumers,
            class_1937 world, int light, int overlay, int seed, CallbackInfo ci) {
        // Clearing at each return point keeps later renders outside method_23177 from seeing this
        // entity. A throw from the method skips this.
        TorchHold.holder(null);
    }

    /**
     * The handler takes the wrapped call's own arguments first (transformation, leftHanded,
     * matrices), then the Operation, then method_23179's parameters. Its stack m and the light and
     * overlay values are not read here.
     */
    @WrapOperation(method = "method_23179(Lnet/minecraft/class_1799;"
            + "Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;"
            + "Lnet/minecraft/class_4597;IILnet/minecraft/class_1087;)V",
            at = @At(value = "INVOKE",
                target = "Lnet/minecraft/class_804;method_23075(ZLnet/minecraft/"
                    + "class_4587;)V"),
            require = 0)
    private void grimwake$torchHold(class_804 transformation, boolean leftHanded,
            class_4587 matrices, Operation<Void> original, class_1799 stack,
            class_811 mode, boolean left, class_4587 m, class_4597 consumers,
            int light, int overlay, class_1087 model) {
        // Any exception counts as not handled, so the vanilla transform still runs.
        boolean done = false;
        try {
            done = TorchHold.apply(stack, mode, leftHanded, model, matrices,
                transformation);
        } catch (RuntimeException | LinkageError e) {
            done = false;
        }
        // original.call is given the unchanged transformation, flag and stack, so vanilla
        // behaviour is reproduced exactly. It is skipped only when TorchHold reported applying its
        // own transform.
        if (!done) original.call(transformation, leftHanded, matrices);
        // sampled after the transform so the readout sees the final pose
        if (CombatReadout.ON)
            CombatReadout.item(
                TorchHold.holder(), mode, leftHanded, matrices);
    }
}
