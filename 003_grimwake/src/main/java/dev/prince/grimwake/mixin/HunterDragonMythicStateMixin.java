/*
 * Refuses to switch a locked mount of an optional mount class into flying. The setter is cancelled
 * only for true, so clearing the flag still works. @Pseudo and remap = false let the mixin apply
 * to that class by its own names, or be skipped when the class is absent.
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
@Mixin(targets = "com.yahoo.chirpycricket.mythicmounts.entity.MountEntity", remap = false)
public abstract class HunterDragonMythicStateMixin {
    @Inject(method = "setIsFlying", at = @At("HEAD"), cancellable = true, remap = false)
    private void grimwake$state(boolean enabled, CallbackInfo callback) {
        if (enabled && HunterDragonArrows.locked((class_1297) (Object) this)) callback.cancel();
    }
}
