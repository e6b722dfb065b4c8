/*
 * Wraps each call of method_23179 with SinGlint.enter and SinGlint.leave so SinGlint knows which
 * stack is being drawn. Whenever method_29711 or method_23181 builds a vertex consumer,
 * SinGlint.coat is asked first. A non-null result from coat replaces the normal consumer, and null
 * leaves the usual path untouched. Every injection uses require 0, so a target that cannot be
 * found silently drops that hook without failing the mixin.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.client.SinGlint;

import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tracks the item being rendered and lets {@link SinGlint} supply the glint vertex consumer. */
@Mixin(class_918.class)
public abstract class SinGlintItemRendererMixin {

    @Inject(method = "method_23179(Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;IILnet/minecraft/class_1087;)V", at = @At("HEAD"), require = 0)
    private void grimwake$sinGlintEnter(class_1799 stack, class_811 mode, boolean leftHanded, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay, class_1087 model, CallbackInfo ci) {
        // The stack is handed over before any drawing in method_23179, so coat calls made during
        // that render can see it.
        SinGlint.enter(stack);
    }

    @Inject(method = "method_23179(Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;IILnet/minecraft/class_1087;)V", at = @At("RETURN"), require = 0)
    private void grimwake$sinGlintLeave(class_1799 stack, class_811 mode, boolean leftHanded, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay, class_1087 model, CallbackInfo ci) {
        // Runs at each normal return of the same method, pairing with enter so the tracked stack
        // does not leak into later renders.
        SinGlint.leave();
    }

    @Inject(method = "method_29711(Lnet/minecraft/class_4597;Lnet/minecraft/class_1921;ZZ)Lnet/minecraft/class_4588;", at = @At("HEAD"), cancellable = true, require = 0)
    private static void grimwake$sinGlintDirect(class_4597 providers, class_1921 layer, boolean solid, boolean glint, CallbackInfoReturnable<class_4588> cir) {
        // Both static hooks make the same call, so items drawn through either method get the same
        // treatment from SinGlint.
        class_4588 colour = SinGlint.coat(providers, layer, solid, glint);
        if (colour != null) cir.setReturnValue(colour);
    }

    @Inject(method = "method_23181(Lnet/minecraft/class_4597;Lnet/minecraft/class_1921;ZZ)Lnet/minecraft/class_4588;", at = @At("HEAD"), cancellable = true, require = 0)
    private static void grimwake$sinGlintItem(class_4597 providers, class_1921 layer, boolean solid, boolean glint, CallbackInfoReturnable<class_4588> cir) {
        class_4588 colour = SinGlint.coat(providers, layer, solid, glint);
        if (colour != null) cir.setReturnValue(colour);
    }
}
