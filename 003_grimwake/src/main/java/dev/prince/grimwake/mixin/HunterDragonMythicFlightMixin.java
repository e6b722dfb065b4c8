/*
 * Keeps a locked mount of an optional flying-mount class on the ground. Take-off initiation is
 * cancelled outright, and the flying-parameters setter is cancelled only when asked to enable, so
 * turning flight off still goes through. @Pseudo lets the mixin load when that class is absent,
 * and remap = false keeps the target's own method names.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterDragonArrows;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.yahoo.chirpycricket.mythicmounts.entity.FlyingMountEntity", remap = false)
public abstract class HunterDragonMythicFlightMixin {
    @Inject(method = "initTakeOff", at = @At("HEAD"), cancellable = true, remap = false)
    private void grimwake$launch(CallbackInfo callback) {
        if (HunterDragonArrows.locked((class_1297) (Object) this)) callback.cancel();
    }

    @Inject(method = "setFlyingParams", at = @At("HEAD"), cancellable = true, remap = false)
    private void grimwake$state(boolean enabled, CallbackInfo callback) {
        if (enabled && HunterDragonArrows.locked((class_1297) (Object) this)) callback.cancel();
    }
}
