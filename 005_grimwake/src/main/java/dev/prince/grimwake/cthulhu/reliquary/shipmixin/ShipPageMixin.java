package dev.prince.grimwake.cthulhu.reliquary.shipmixin;

import dev.prince.grimwake.cthulhu.reliquary.LeviathanShip;
import dev.prince.grimwake.worldmenu.WorldMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Folds the ship into {@code ReliquaryPage}'s {@code build} and {@code card} methods. Each
 * is a first-line delegation to {@link LeviathanShip}, which cancels the original method
 * when the ship has handled the call.
 *
 * <p>The open state is coerced to {@code Object}, so nothing here names the engine's
 * {@code ReliquaryStash.Open} type directly.
 */
@Mixin(targets = "dev/prince/grimwake/cthulhu/reliquary/ReliquaryPage",
        remap = false)
public abstract class ShipPageMixin {

    /**
     * Runs before any of the original build. A true return from LeviathanShip.build skips the
     * whole original body. False lets the original run as if nothing were injected.
     */
    @Inject(method = "build(Ldev/prince/grimwake/cthulhu/reliquary/ReliquaryStash$Open;"
            + "Ldev/prince/grimwake/worldmenu/WorldMenu;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void grimwake$shipBuild(
            @Coerce Object open, WorldMenu menu, CallbackInfo ci) {
        if (LeviathanShip.build(open, menu)) {
            ci.cancel();
        }
    }

    /**
     * This follows the same rule as build: the ship sees every card call first, and only a true
     * return cancels the original.
     */
    @Inject(method = "card(Ldev/prince/grimwake/cthulhu/reliquary/ReliquaryStash$Open;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void grimwake$shipCard(@Coerce Object open, CallbackInfo ci) {
        if (LeviathanShip.card(open)) {
            ci.cancel();
        }
    }
}
