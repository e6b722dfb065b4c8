/*
 * Intercepts CthulhuEye.cast at its head. When CthulhuDomains.of finds no domain for the player,
 * the cast is cancelled and EyeCompanionServer.gaze supplies the result instead. Inside a domain
 * the original cast runs.
 */
package dev.prince.grimwake.cthulhu.companion.mixin;

import dev.prince.grimwake.cthulhu.CthulhuDomains;
import dev.prince.grimwake.cthulhu.CthulhuEye;
import dev.prince.grimwake.cthulhu.companion.EyeCompanionServer;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CthulhuEye.class, remap = false)
public abstract class GazeOutsideMixin {
    @Inject(method = "cast(Lnet/minecraft/class_3222;)Ljava/lang/String;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void grimwake$gazeOutside(class_3222 player, CallbackInfoReturnable<String> cir) {
        // A null player or a null method_5682() result leaves the original cast untouched.
        if (player == null || player.method_5682() == null) return;
        if (CthulhuDomains.of(player) != null) return;
        // Cancels the original cast, so its body never runs while the player is outside a domain.
        cir.setReturnValue(EyeCompanionServer.gaze(player));
    }
}
