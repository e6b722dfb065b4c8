package dev.prince.grimwake.cthulhu.reliquary.shipmixin;

import dev.prince.grimwake.cthulhu.reliquary.LeviathanShip;
import dev.prince.grimwake.worldmenu.MenuClick;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Folds the ship into {@code ReliquaryStash}'s dispatch. Three injections:
 *
 * <ul>
 *   <li>{@code load} — when the ship returns a result, it replaces the original return value.</li>
 *   <li>{@code act} — the click action channel; cancelled when the ship handled the id.</li>
 *   <li>{@code click} — records whether the click was made sneaking, for the following
 *       {@code act}.</li>
 * </ul>
 *
 * <p>Every injection delegates on the first line.
 */
@Mixin(targets = "dev/prince/grimwake/cthulhu/reliquary/ReliquaryStash",
        remap = false)
public abstract class ShipStashMixin {

    /**
     * A null from LeviathanShip.load means the ship passes, and the original load runs. Any
     * non-null value, false included, becomes load's result, and the original body is skipped.
     */
    @Inject(method = "load(Ldev/prince/grimwake/cthulhu/reliquary/ReliquaryStash$Open;)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void grimwake$shipLoad(
            @Coerce Object open, CallbackInfoReturnable<Boolean> cir) {
        Boolean merged = LeviathanShip.load(open);
        if (merged != null) {
            cir.setReturnValue(merged);
        }
    }

    /**
     * Only a true return cancels. Ids the ship does not take still reach the original act.
     */
    @Inject(method = "act(Ldev/prince/grimwake/cthulhu/reliquary/ReliquaryStash$Open;"
            + "Ljava/lang/String;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void grimwake$shipAct(
            @Coerce Object open, String id, CallbackInfo ci) {
        if (LeviathanShip.act(open, id)) {
            ci.cancel();
        }
    }

    /**
     * This injection is not cancellable, so the original click always runs. It only stores the
     * sneak flag for the following act, and a null click counts as not sneaking.
     */
    @Inject(method = "click(Ldev/prince/grimwake/cthulhu/reliquary/ReliquaryStash$Open;"
            + "Ldev/prince/grimwake/worldmenu/MenuClick;)V",
            at = @At("HEAD"), remap = false)
    private static void grimwake$shipSneak(
            @Coerce Object open, MenuClick click, CallbackInfo ci) {
        LeviathanShip.sneakNext(click != null && click.sneaking());
    }
}
