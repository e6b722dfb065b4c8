/*
 * At each return of class_1826's method_24793, reads the Optional the method is about to return.
 * If a class_1308 is present, it is passed to HunterProgression.markBred, the same marking
 * BredYoungMixin applies to bred young. This runs after the method has built its result and leaves
 * that result untouched.
 */
package dev.prince.grimwake.hunterfix.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A mob made by a spawn egg on a mob is marked like bred young. */
@Mixin(net.minecraft.class_1826.class)
public abstract class SpawnEggBabyMixin {

    /**
     * RETURN injection on a non-static target receives the method's own arguments, which are
     * captured here but not used.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "method_24793(Lnet/minecraft/class_1657;Lnet/minecraft/"
                    + "class_1308;Lnet/minecraft/class_1299;Lnet/minecraft/class_3218;"
                    + "Lnet/minecraft/class_243;Lnet/minecraft/class_1799;"
                    + ")Ljava/util/Optional;",
            at = @At("RETURN"))
    private void grimwake$eggBaby(net.minecraft.class_1657 user,
                                         net.minecraft.class_1308 entity,
                                         net.minecraft.class_1299<? extends net.minecraft.class_1308> type,
                                         net.minecraft.class_3218 world,
                                         net.minecraft.class_243 pos,
                                         net.minecraft.class_1799 stack,
                                         org.spongepowered.asm.mixin.injection.callback
                                                 .CallbackInfoReturnable<java.util.Optional<net.minecraft.class_1308>> cir) {
        try {
            // At a RETURN point, getReturnValue yields the value the method is returning.
            java.util.Optional<net.minecraft.class_1308> made = cir.getReturnValue();
            // A null Optional is guarded here, and an empty Optional makes ifPresent do nothing,
            // so nothing is marked.
            if (made != null) {
                made.ifPresent(dev.prince.grimwake.hunterfix.HunterProgression::markBred);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // marking never blocks a spawn
        }
    }
}
