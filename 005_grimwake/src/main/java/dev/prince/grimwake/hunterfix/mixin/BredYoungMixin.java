/*
 * Calls HunterProgression.markBred on the baby argument at the head of class_1429's method_49794,
 * so the mark is applied before any of that method's own code runs.
 */
package dev.prince.grimwake.hunterfix.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A freshly bred baby is marked as bred before it enters the world. */
@Mixin(targets = "net.minecraft.class_1429")
public abstract class BredYoungMixin {
    /**
     * The injection is not cancellable, so it only observes the call and cannot change its
     * outcome.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "method_49794(Lnet/minecraft/class_3218;"
                    + "Lnet/minecraft/class_1429;Lnet/minecraft/class_1296;)V",
            at = @At("HEAD"))
    private void grimwake$bred(net.minecraft.class_3218 world,
                                       net.minecraft.class_1429 other,
                                       net.minecraft.class_1296 baby,
                                       org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        try {
            // A null baby is skipped rather than passed to markBred.
            if (baby != null) {
                dev.prince.grimwake.hunterfix.HunterProgression.markBred(baby);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // marking never blocks breeding
        }
    }
}
