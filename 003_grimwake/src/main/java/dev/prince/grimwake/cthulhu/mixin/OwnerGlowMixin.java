package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.EldritchGuard;
import dev.prince.grimwake.cthulhu.client.OwnerGlow;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For entities {@link OwnerGlow} wants highlighted, the glow colour is
 * replaced by the one {@link OwnerGlow} picks; everything else falls through
 * to vanilla.
 */
@Mixin(class_1297.class)
public abstract class OwnerGlowMixin {
    @Inject(method = "method_22861()I", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void grimwake$glowColour(CallbackInfoReturnable<Integer> cir) {
        // Checked outside the try, so a switched-off hook makes no OwnerGlow call.
        if (EldritchGuard.off("glow-colour")) return;
        try {
            class_1297 self = (class_1297) (Object) this;
            // colour is computed only for wanted entities. If either call throws, vanilla's colour
            // is returned.
            if (OwnerGlow.wants(self)) {
                cir.setReturnValue(OwnerGlow.colour(self));
            }
        } catch (Throwable t) {
            EldritchGuard.fail("glow-colour", t, 1);
        }
    }
}
