package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.CthulhuEye;

import net.minecraft.class_1282;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Last check before a server player's death is handled: if
 * {@link CthulhuEye} grants mercy, the death handling is cancelled.
 */
@Mixin(class_3222.class)
public abstract class MercyPlayerDeathMixin {
    @Inject(method = "method_6078(Lnet/minecraft/class_1282;)V", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void grimwake$mercyLast(class_1282 source, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole death handling. mercyTry is asked again here, once
        // for each check a death reaches.
        if (CthulhuEye.mercyTry((class_3222) (Object) this)) ci.cancel();
    }
}
