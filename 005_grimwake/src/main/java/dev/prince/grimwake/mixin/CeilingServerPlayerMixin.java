/*
 * Detaches a server player from the ceiling at the start of each of five teleport-style methods.
 * Three coordinate-only variants, one variant taking a relative-flag set and one variant taking a
 * destination world all call a shared helper. The helper calls CeilingWalking.detach with both
 * flags false and the reason "teleport". Running at HEAD makes the detach happen before the
 * position changes.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.CeilingWalking;

import java.util.Set;

import net.minecraft.class_2709;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3222.class)
public abstract class CeilingServerPlayerMixin {

    /**
     * Any teleport detaches the player from the ceiling.
     */
    private void grimwake$externalTeleport() {
        // All teleport hooks funnel through this helper, so the detach arguments live in one
        // place.
        CeilingWalking.detach((class_3222) (Object) this, false, false, "teleport");
    }

    /**
     * One handler targets all three methods that share the (DDD)V signature.
     */
    @Inject(method = {"method_5859(DDD)V", "method_33567(DDD)V", "method_45166(DDD)V"},
            at = @At("HEAD"))
    private void grimwake$requestedTeleport(double x, double y, double z, CallbackInfo ci) {
        grimwake$externalTeleport();
    }

    /**
     * This variant returns a boolean, but the detach runs before it regardless of whether the
     * teleport then succeeds.
     */
    @Inject(method = "method_48105(Lnet/minecraft/class_3218;DDDLjava/util/Set;FF)Z",
            at = @At("HEAD"))
    private void grimwake$flaggedTeleport(class_3218 level, double destX, double destY, double destZ,
                                          Set<class_2709> relativeSet, float yaw, float pitch,
                                          CallbackInfoReturnable<Boolean> cir) {
        grimwake$externalTeleport();
    }

    /**
     * This variant takes a destination world, and the detach happens before the player is moved to
     * it.
     */
    @Inject(method = "method_14251(Lnet/minecraft/class_3218;DDDFF)V",
            at = @At("HEAD"))
    private void grimwake$worldTeleport(class_3218 destination, double x, double y, double z,
                                        float yaw, float pitch, CallbackInfo ci) {
        grimwake$externalTeleport();
    }
}
