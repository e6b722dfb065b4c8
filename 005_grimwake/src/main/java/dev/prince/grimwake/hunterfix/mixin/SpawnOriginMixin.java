/*
 * Hooks the start of class_1308's method_5943 so that each call passes the mob and its class_3730
 * reason to HunterProgression.markSpawn before the original body runs.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.hunterfix.HunterProgression;

import net.minecraft.class_1266;
import net.minecraft.class_1308;
import net.minecraft.class_1315;
import net.minecraft.class_2487;
import net.minecraft.class_3730;
import net.minecraft.class_5425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Records the spawn reason of every mob when it is initialized. Failures
 * are swallowed so spawning itself is never affected. */
@Mixin(class_1308.class)
public abstract class SpawnOriginMixin {

    /**
     * Injecting at HEAD records the reason before initialization proceeds; the callback never
     * cancels, so the class_1315 result of method_5943 is left untouched.
     */
    @Inject(method = "method_5943(Lnet/minecraft/class_5425;Lnet/minecraft/class_1266;Lnet/minecraft/class_3730;Lnet/minecraft/class_1315;Lnet/minecraft/class_2487;)Lnet/minecraft/class_1315;", at = @At("HEAD"))
    private void grimwake$spawnOrigin(class_5425 world,
            class_1266 difficulty, class_3730 reason,
            class_1315 data, class_2487 nbt,
            CallbackInfoReturnable<class_1315> cir) {
        try {
            // The cast through Object is needed because the mixin class does not itself extend
            // class_1308, while at runtime this is the mob instance.
            HunterProgression.markSpawn((class_1308) (Object) this, reason);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
