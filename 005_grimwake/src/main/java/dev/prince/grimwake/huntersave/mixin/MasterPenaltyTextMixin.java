/*
 * Swaps the exact master-tier line inside the blacksmith menu's penalty method, so the stated
 * chance to save materials reads 8%, or 10% beside lava, instead of 30%.
 */
package dev.prince.grimwake.huntersave.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "dev.prince.grimwake.blacksmith.VillageBlacksmithMenu", remap = false)
public abstract class MasterPenaltyTextMixin {

    @ModifyConstant(method = "penalty(I)Ljava/lang/String;", remap = false,
            constant = @Constant(stringValue = "Master: 30% chance to save materials on eligible work."))
    private static String grimwake$master(String old) {
        return "Master: 8% chance to save materials on eligible work (10% beside lava).";
    }
}
