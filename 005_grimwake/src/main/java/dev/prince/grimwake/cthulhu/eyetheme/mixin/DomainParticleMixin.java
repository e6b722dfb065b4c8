package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import net.minecraft.class_2394;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Themes the domain particles spawned by MoonModel and FaunaLook.
 */
@Mixin(targets = {"dev/prince/grimwake/cthulhu/client/MoonModel",
                  "dev/prince/grimwake/cthulhu/fauna/client/FaunaLook"},
       remap = false)
public abstract class DomainParticleMixin {

    /**
     * Every domain particle passes through addParticle with its type in
     * argument zero; the type is swapped for the themed one.
     */
    @ModifyArg(method = {"tick", "ripple", "ring"}, remap = false,
               at = @At(value = "INVOKE",
                        target = "Lnet/minecraft/class_638;method_8406"
                               + "(Lnet/minecraft/class_2394;"
                               + "DDDDDD)V",
                        remap = false), index = 0)
    private static class_2394 grimwake$themedParticle(
            final class_2394 particle) {
        // Runs just before addParticle, so the themed type is what gets spawned. The six double
        // arguments pass through unchanged, and the same hook covers tick, ripple and ring in both
        // target classes.
        return dev.prince.grimwake.cthulhu.eyetheme.DomainTheme
                .particle(particle);
    }
}
