/*
 * Enlarges entities that HollowHarvestClient.maskedHost reports by scaling the matrix stack at the
 * start of class_922's method_4042.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.HollowHarvestClient;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_583;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_922.class)
public abstract class HollowHarvestHostScaleMixin<T extends class_1309, M extends class_583<T>> {
    @Inject(method = "method_4042(Lnet/minecraft/class_1309;Lnet/minecraft/class_4587;F)V", at = @At("HEAD"))
    private void hollowHarvest$scale(T entity, class_4587 matrices, float amount, CallbackInfo ci) {
        // The factor 1.25 is applied uniformly on all three axes, so a model 2.0 units tall draws
        // 2.5 units tall. Because it runs at HEAD, the scale also covers every later transform
        // method_4042 adds to the same matrices.
        if (HollowHarvestClient.maskedHost(entity)) matrices.method_22905(1.25F, 1.25F, 1.25F);
    }
}
