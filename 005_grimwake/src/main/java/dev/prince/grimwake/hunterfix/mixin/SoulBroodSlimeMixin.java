/*
 * Hooks class_1621 at three points for SoulBrood. method_5650 is bracketed: beforeRemove runs at
 * its head and afterRemove at its return, both given the same slime, so SoulBrood can act on
 * either side of that body. method_5694 is cancelled when the slime has a SoulBrood entry and its
 * method_5968 result is not the given player.
 */
package dev.prince.grimwake.hunterfix.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A brood slime only touches its current target. */
@Mixin(net.minecraft.class_1621.class)
public abstract class SoulBroodSlimeMixin {

    // Removal is bracketed so SoulBrood can handle the pieces a split makes.
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "method_5650(Lnet/minecraft/class_1297$class_5529;)V",
            at = @At("HEAD"))
    private void grimwake$broodSplitStart(net.minecraft.class_1297.class_5529 reason,
                                           org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Runs whatever the removal reason is; the reason argument is not passed on to SoulBrood.
        dev.prince.grimwake.hunterfix.SoulBrood.beforeRemove((net.minecraft.class_1621) (Object) this);
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "method_5650(Lnet/minecraft/class_1297$class_5529;)V",
            at = @At("RETURN"))
    private void grimwake$broodSplitEnd(net.minecraft.class_1297.class_5529 reason,
                                         org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Reached only on a normal return, and it pairs with beforeRemove for the same slime.
        dev.prince.grimwake.hunterfix.SoulBrood.afterRemove((net.minecraft.class_1621) (Object) this);
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "method_5694(Lnet/minecraft/class_1657;)V",
            at = @At("HEAD"), cancellable = true)
    private void grimwake$broodTouch(net.minecraft.class_1657 player,
                                      org.spongepowered.asm.mixin.injection.callback
                                              .CallbackInfo ci) {
        net.minecraft.class_1621 self = (net.minecraft.class_1621) (Object) this;
        // Both conditions must hold to cancel. Slimes without a SoulBrood entry, and brood slimes
        // whose method_5968 is this very player, behave normally. The player comparison is by
        // reference.
        if (dev.prince.grimwake.hunterfix.SoulBrood.of(self) != null
                && self.method_5968() != player) {
            ci.cancel();
        }
    }
}
