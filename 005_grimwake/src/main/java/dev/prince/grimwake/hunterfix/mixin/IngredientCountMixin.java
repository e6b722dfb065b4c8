/*
 * Replaces BlacksmithCraftRules.ingredientCount entirely. A head-time injection hands its level
 * and stackable arguments to HunterCraftMastery.ingredientCount and returns that result, so the
 * original body never runs.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithCraftRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Ingredient counts are answered by HunterCraftMastery. */
@Mixin(value = BlacksmithCraftRules.class, remap = false)
public abstract class IngredientCountMixin {

    @Inject(method = "ingredientCount(IZ)I", at = @At("HEAD"), cancellable = true,
            remap = false)
    private static void grimwake$noviceDouble(int level, boolean stackable,
                                               CallbackInfoReturnable<Integer> cir) {
        // ForgeDoubleCostMixin calls the same HunterCraftMastery method, so both count paths
        // follow one rule.
        cir.setReturnValue(dev.prince.grimwake.hunterfix.HunterCraftMastery.ingredientCount(
                level, stackable));
    }
}
