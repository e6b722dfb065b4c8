/*
 * Switches off the glint for item stacks whose NBT has the boolean HerDarkness or SinnerShell set;
 * all other stacks keep the vanilla hasGlint result.
 */
package dev.prince.grimwake.mixin;

import net.minecraft.class_1799;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1799.class)
public abstract class LichGearGlintMixin {
    @Inject(method = "hasGlint", at = @At("RETURN"), cancellable = true)
    private void grimwake$quietLichGear(CallbackInfoReturnable<Boolean> cir) {
        class_2487 nbt = ((class_1799) (Object) this).method_7969();
        // Stacks with no tag compound skip both checks.
        if (nbt != null && (nbt.method_10577("HerDarkness") || nbt.method_10577("SinnerShell"))) cir.setReturnValue(false);
    }
}
