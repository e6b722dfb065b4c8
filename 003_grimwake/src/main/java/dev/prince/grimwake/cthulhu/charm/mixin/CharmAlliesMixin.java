/*
 * Injected at the head of the static isAlly method of CthulhuAllies, which is named by its path
 * string. It returns true early for any entity that CharmTide.isFollowerOf reports as following
 * the given owner. Because require = 0, a missing isAlly method does not stop loading.
 */
package dev.prince.grimwake.cthulhu.charm.mixin;

import dev.prince.grimwake.cthulhu.charm.CharmTide;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Counts the owner's followers as allies. Pseudo-mixin, so the target class
 * does not have to be present.
 */
@Pseudo
@Mixin(targets = "dev/prince/grimwake/cthulhu/CthulhuAllies", remap = false)
public abstract class CharmAlliesMixin {
    /**
     * Runs at HEAD, so a follower skips the original isAlly body. For other entities the callback
     * is left untouched and the original logic decides.
     */
    @Inject(method = "isAlly", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void grimwake$follower(class_3222 owner, class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        if (CharmTide.isFollowerOf(owner, entity)) {
            cir.setReturnValue(true);
        }
    }
}
