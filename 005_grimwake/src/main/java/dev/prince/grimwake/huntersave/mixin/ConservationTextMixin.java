/*
 * Replaces one exact help string in the forge menu's render lambda so the shown odds read 8% and
 * 10%, matching the chance mixin. Nothing changes if the literal differs.
 */
package dev.prince.grimwake.huntersave.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "dev.prince.grimwake.HunterForgeMenu", remap = false)
public abstract class ConservationTextMixin {

    @ModifyConstant(method = "lambda$render$9", remap = false,
            constant = @Constant(stringValue = "Level IV+: 30% chance\n40% with lava within 4 blocks"))
    private static String grimwake$forge(String old) {
        return "Level IV+: 8% chance\n10% with lava within 4 blocks";
    }
}
