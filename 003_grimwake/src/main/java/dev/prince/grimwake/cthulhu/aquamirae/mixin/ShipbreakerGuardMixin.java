package dev.prince.grimwake.cthulhu.aquamirae.mixin;

import dev.prince.grimwake.cthulhu.aquamirae.ShipbreakerGuard;

import net.minecraft.class_243;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ship Breaker start veto: when the guard blocks the position, the trigger is
 * cancelled and an inert event returned instead. Soft-dep: without Aquamirae
 * the target is missing and the Mixin never applies.
 */
@Pseudo
@Mixin(targets = "dev/obscuria/aquamirae/server/event/ShipbreakerEvent", remap = false)
public abstract class ShipbreakerGuardMixin {

    /**
     * remap = false because the target is a mod class with its own names. require = 0 lets a
     * renamed or missing trigger skip this hook instead of failing the load.
     */
    @Inject(method = "trigger", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void grimwake$cthulhuDome(class_3218 world, class_243 pos,
                                             CallbackInfoReturnable<Object> cir) {
        // blocks() answers false on its own failure, so an error here lets the event start. A null
        // from inert() becomes the trigger's return value.
        if (ShipbreakerGuard.blocks(world, pos)) {
            cir.setReturnValue(ShipbreakerGuard.inert());
        }
    }
}
