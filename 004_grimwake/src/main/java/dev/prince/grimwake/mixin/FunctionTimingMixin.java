package dev.prince.grimwake.mixin;

import dev.prince.grimwake.ServerTiming;

import net.minecraft.class_2991;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Times the function manager's tick for ServerTiming. Both injections are
 * optional, so a missing target doesn't stop the server.
 */
@Mixin(class_2991.class)
public abstract class FunctionTimingMixin {

    /**
     * Both hooks use require = 0, so a server still starts when the tick target can't be found.
     */
    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void grimwake$begin(CallbackInfo ci) {
        ServerTiming.functionsBegin();
    }

    /**
     * This is reached only on a normal return; if tick throws, functionsEnd isn't called.
     */
    @Inject(method = "tick", at = @At("RETURN"), require = 0)
    private void grimwake$end(CallbackInfo ci) {
        ServerTiming.functionsEnd();
    }
}
