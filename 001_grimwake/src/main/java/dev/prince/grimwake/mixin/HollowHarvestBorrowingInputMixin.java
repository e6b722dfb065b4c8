/*
 * After each tick of class_743, and only while HollowHarvestClient reports borrowing, zeroes two
 * float fields and clears six boolean fields inherited from class_744.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.HollowHarvestClient;

import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_743.class)
public abstract class HollowHarvestBorrowingInputMixin extends class_744 {
    @Inject(method = "tick", at = @At("TAIL"))
    private void hollowHarvest$holdBody(boolean slowDown, float slowDownFactor, CallbackInfo ci) {
        // Injecting at TAIL means these writes replace whatever the tick just computed.
        if (HollowHarvestClient.borrowing()) {
            this.field_3907 = this.field_3905 = 0.0F;
            this.field_3903 = this.field_3904 = this.field_3906 = false;
            this.field_3908 = this.field_3909 = this.field_3910 = false;
        }
    }
}
