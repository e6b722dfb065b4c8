/*
 * Hooks the head of the static open method so that, for routed opens, the Reliquary's result
 * replaces the stash's own open logic.
 */
package dev.prince.grimwake.cthulhu.reliquary.mixin;

import dev.prince.grimwake.cthulhu.reliquary.ReliquaryStash;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes a non-preview open(player, false) to the Reliquary when it handles the
 * player; preview opens are left untouched.
 */
@Mixin(targets = "dev/prince/grimwake/cthulhu/CthulhuStash", remap = false)
public abstract class CthulhuStashRouteMixin {

    @Inject(method = "open(Lnet/minecraft/class_3222;Z)Z", at = @At("HEAD"),
            cancellable = true, remap = false)
    private static void grimwake$reliquary(class_3222 player, boolean preview,
            CallbackInfoReturnable<Boolean> cir) {
        // Returning without touching cir lets the original open run unchanged.
        if (preview || !ReliquaryStash.handles(player)) {
            return;
        }
        // Setting a return value cancels the target, so the original body is skipped even when the
        // Reliquary reports false.
        cir.setReturnValue(ReliquaryStash.open(player));
    }
}
