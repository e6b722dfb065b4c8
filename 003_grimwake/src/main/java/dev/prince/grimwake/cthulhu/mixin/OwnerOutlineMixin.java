/*
 * Hooks the entity outline check on class_310 at its head: for an entity OwnerGlow wants
 * highlighted, the check answers true at once and vanilla's own test is skipped. Otherwise vanilla
 * decides.
 */
package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.EldritchGuard;
import dev.prince.grimwake.cthulhu.client.OwnerGlow;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces an outline on every entity {@link OwnerGlow} wants highlighted.
 */
@Mixin(class_310.class)
public abstract class OwnerOutlineMixin {
    @Inject(method = "method_27022(Lnet/minecraft/class_1297;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$outline(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        if (EldritchGuard.off("glow")) return;
        try {
            if (OwnerGlow.wants(entity)) cir.setReturnValue(true);
        } catch (Throwable t) {
            // A throw leaves the return value unset, so vanilla's own outline test still runs for
            // that entity.
            EldritchGuard.fail("glow", t, 1);
        }
    }
}
