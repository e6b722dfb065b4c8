package dev.prince.grimwake.cthulhu.abilities.mixin;

import dev.prince.grimwake.cthulhu.CthulhuBrine;
import dev.prince.grimwake.cthulhu.CthulhuDomains;
import dev.prince.grimwake.cthulhu.abilities.CthView;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Narrows what the Brine counts as wet for a gliding player.
 */
@Mixin(CthulhuBrine.class)
public abstract class CthBrineMixin {

    /** A gliding player is wet only when really submerged or inside a domain. */
    @Inject(method = "wet(Lnet/minecraft/class_3222;)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private static void cth2$glideIsNotWater(class_3222 player, CallbackInfoReturnable<Boolean> cir) {
        // Only players in the glide set are affected, and the set is read only while anyGlide is
        // true. Everyone else falls through to the original wet check.
        if (CthView.anyGlide && CthView.GLIDE.contains(player.method_5667())) {
            cir.setReturnValue(player.method_5869() || CthulhuDomains.insideAny(player));
        }
    }
}
