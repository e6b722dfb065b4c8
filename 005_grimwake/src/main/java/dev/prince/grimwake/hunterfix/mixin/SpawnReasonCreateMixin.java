/*
 * Covers mobs built by class_1299's method_5888, which receives a class_3730 reason but yields its
 * entity only as the return value. The hook reads the created entity from cir and forwards it with
 * the reason to HunterProgression.markSpawn, the same call SpawnOriginMixin makes, so both
 * creation paths feed one record.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.hunterfix.HunterProgression;

import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3730;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Marks the spawn reason of mobs created through the entity type's
 * create call, reading the created entity from the return value. */
@Mixin(class_1299.class)
public abstract class SpawnReasonCreateMixin {

    /**
     * RETURN is used because the entity does not exist yet at HEAD; the remaining parameters only
     * match the target descriptor and are never read.
     */
    @Inject(method =
            "method_5888(Lnet/minecraft/class_3218;Lnet/minecraft/class_2487;"
                    + "Ljava/util/function/Consumer;"
                    + "Lnet/minecraft/class_2338;"
                    + "Lnet/minecraft/class_3730;ZZ)Lnet/minecraft/class_1297;",
            at = @At("RETURN"))
    private void grimwake$createReason(class_3218 world, class_2487 itemNbt,
            Consumer<?> after, class_2338 pos, class_3730 reason,
            boolean align, boolean invertY,
            CallbackInfoReturnable<class_1297> cir) {
        try {
            // The instanceof pattern is false for a null return and for any entity that is not a
            // class_1308, so those are never marked.
            if (cir.getReturnValue() instanceof class_1308 mob) {
                HunterProgression.markSpawn(mob, reason);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
