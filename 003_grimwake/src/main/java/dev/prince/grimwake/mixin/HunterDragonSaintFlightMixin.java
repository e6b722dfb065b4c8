/*
 * Grounds a locked dragon of an optional rideable flying class by blocking three separate routes
 * into flight. The state setters are cancelled only when enabling. The can-start checks are forced
 * to false after they compute their result, and the start-sequence methods are cancelled before
 * they run.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterDragonArrows;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.leon.saintsdragons.server.entity.base.RideableFlyingDragon", remap = false)
public abstract class HunterDragonSaintFlightMixin {
    @Inject(method = {"setFlying", "setTakeoff", "setHovering"},
        at = @At("HEAD"), cancellable = true, remap = false)
    private void grimwake$state(boolean enabled, CallbackInfo callback) {
        if (enabled && HunterDragonArrows.locked((class_1297) (Object) this)) callback.cancel();
    }

    /**
     * Runs at RETURN so the original check still executes and only its answer is overridden while
     * locked; unlocked dragons keep the computed value.
     */
    @Inject(method = {"canStartTakeoffSequence", "canStartAiWaterBreachTakeoffSequence",
        "canStartRiderWaterBreachTakeoffSequence"}, at = @At("RETURN"), cancellable = true, remap = false)
    private void grimwake$launch(CallbackInfoReturnable<Boolean> callback) {
        if (HunterDragonArrows.locked((class_1297) (Object) this)) callback.setReturnValue(false);
    }

    @Inject(method = {"startTakeoffSequence", "startAiWaterBreachTakeoffSequence",
        "startRiderWaterBreachTakeoffSequence", "startRiderFallRecoveryTakeoffSequence"},
        at = @At("HEAD"), cancellable = true, remap = false)
    private void grimwake$takeoff(double velocity, int duration, CallbackInfo callback) {
        if (HunterDragonArrows.locked((class_1297) (Object) this)) callback.cancel();
    }
}
