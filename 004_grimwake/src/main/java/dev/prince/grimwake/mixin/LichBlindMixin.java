package dev.prince.grimwake.mixin;

import dev.prince.grimwake.LichElements;

import net.minecraft.class_1308;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A mob that LichElements reports as lost can't take a new target; clearing
 *  the target is still allowed. */
@Mixin(class_1308.class)
public abstract class LichBlindMixin {

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void grimwake$blind(class_1309 target, CallbackInfo ci) {
        // A null target always passes, so a lost mob can drop its current target but can't pick up
        // a new one.
        if (target != null && LichElements.lost((class_1308) (Object) this)) ci.cancel();
    }
}
