/*
 * Cancels five player packet handlers of class_3244 at their head while HollowHarvestOrigin
 * reports that the connection's player is borrowing. The same condition gates entity interaction,
 * which gets a narrower rule. A target owned by HollowHarvestPumpkinControls or
 * HollowHarvestWorldMenu still goes through; anything else is dropped.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HollowHarvestOrigin;
import dev.prince.grimwake.HollowHarvestPumpkinControls;
import dev.prince.grimwake.HollowHarvestWorldMenu;

import net.minecraft.class_1297;
import net.minecraft.class_2824;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class HollowHarvestBorrowingNetworkMixin {
    @Shadow public class_3222 field_14140;

    @Inject(method = {
            "onPlayerMove",
            "onPlayerInput",
            "onPlayerAction",
            "onPlayerInteractItem",
            "onPlayerInteractBlock"
    }, at = @At("HEAD"), cancellable = true)
    private void hollowHarvest$holdBody(CallbackInfo ci) {
        // The borrowing check runs only once method_18854 holds on the player's method_5682
        // result; otherwise the handler runs normally.
        if (field_14140.method_5682().method_18854()
                && HollowHarvestOrigin.borrowing(field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "onPlayerInteractEntity", at = @At("HEAD"), cancellable = true)
    private void hollowHarvest$ownedMenuOnly(class_2824 packet,
                                             CallbackInfo ci) {
        if (!field_14140.method_5682().method_18854()
                || !HollowHarvestOrigin.borrowing(field_14140)) return;
        // The target is resolved in the player's method_51469 world and passed to both ownership
        // checks as returned. Cancelling requires both checks to refuse it.
        class_1297 target = packet.method_12248(field_14140.method_51469());
        if (!HollowHarvestPumpkinControls.ownsInteraction(field_14140, target)
                && !HollowHarvestWorldMenu.ownsInteraction(field_14140, target)) ci.cancel();
    }
}
