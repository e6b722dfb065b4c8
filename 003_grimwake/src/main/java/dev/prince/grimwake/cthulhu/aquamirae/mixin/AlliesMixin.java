package dev.prince.grimwake.cthulhu.aquamirae.mixin;

import dev.prince.grimwake.cthulhu.aquamirae.CorneliaAlly;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cornelia reads as an ally of her Eldritch owner: one injection at the head
 * of CthulhuAllies.isAlly answers true when CorneliaAlly says so, and
 * otherwise lets the original check run. require = 0: without CthulhuAllies
 * the hook quietly never applies.
 */
@Pseudo
@Mixin(targets = "dev/prince/grimwake/cthulhu/CthulhuAllies", remap = false)
public abstract class AlliesMixin {

    /**
     * Only a true answer is forced. When CorneliaAlly says no, the original isAlly runs unchanged,
     * so this hook can add allies but never remove one.
     */
    @Inject(method = "isAlly", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void grimwake$cornelia(class_3222 owner, class_1297 e, CallbackInfoReturnable<Boolean> cir) {
        if (CorneliaAlly.isAllyOf(owner, e)) {
            cir.setReturnValue(true);
        }
    }
}
