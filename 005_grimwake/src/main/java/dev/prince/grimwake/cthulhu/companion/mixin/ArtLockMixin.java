/*
 * Runs at the head of every CthulhuAbilities.cast call and asks PatronProgress.lock about the
 * player and art id. A null answer lets the cast go on unchanged.
 */
package dev.prince.grimwake.cthulhu.companion.mixin;

import dev.prince.grimwake.cthulhu.abilities.CthulhuAbilities;
import dev.prince.grimwake.cthulhu.companion.PatronProgress;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stops a cast when the patron lock refuses the art; the lock's message becomes the cast result. */
@Mixin(value = CthulhuAbilities.class, remap = false)
public abstract class ArtLockMixin {
    @Inject(method = "cast(Lnet/minecraft/class_3222;Ljava/lang/String;)Ljava/lang/String;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void grimwake$patronLock(class_3222 player, String id, CallbackInfoReturnable<String> cir) {
        // A null player, a null method_5682() result or a null id skips the lock check, so the
        // cast runs as normal.
        if (player == null || player.method_5682() == null || id == null) return;
        String lock = PatronProgress.lock(player, id);
        // Setting the return value on this cancellable callback ends the cast at its head, so none
        // of its body runs.
        if (lock != null) cir.setReturnValue(lock);
    }
}
