package dev.prince.grimwake.cthulhu.reliquary.mixin;

import dev.prince.grimwake.cthulhu.reliquary.ReliquaryStash;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Opens the Reliquary instead of the Universal Stash when it handles the player.
 * If the Reliquary cannot open, the base open runs normally, so a routed player
 * is never stranded.
 */
@Mixin(targets = "dev/prince/grimwake/storage/UniversalStashMenu", remap = false)
public abstract class UniversalStashRouteMixin {

    @Inject(method = "open(Lnet/minecraft/class_3222;)Z", at = @At("HEAD"),
            cancellable = true, remap = false)
    private static void grimwake$reliquary(class_3222 player, CallbackInfoReturnable<Boolean> cir) {
        // A player is only routed if both calls succeed. When open fails, cir is left alone and
        // the Universal Stash opens as usual.
        if (ReliquaryStash.handles(player) && ReliquaryStash.open(player)) {
            cir.setReturnValue(true);
        }
    }
}
