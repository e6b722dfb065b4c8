package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.CthulhuEye;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When a server player would die and {@link CthulhuEye} grants mercy, this
 * check answers true so the player is kept alive.
 */
@Mixin(class_1309.class)
public abstract class MercyDeathMixin {
    @Inject(method = "method_6095(Lnet/minecraft/class_1282;)Z", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void grimwake$mercy(class_1282 source, CallbackInfoReturnable<Boolean> cir) {
        // Only server players qualify. Answering true at HEAD skips vanilla's own check, while a
        // refusal or any other entity keeps vanilla behaviour.
        if (((Object) this instanceof class_3222 p) && CthulhuEye.mercyTry(p)) cir.setReturnValue(true);
    }
}
