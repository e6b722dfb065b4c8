/*
 * Mixin on class_1531 that hands hits on an effigy (an instance for which
 * HollowHarvestOrigin.effigyOwner is non-null) to HollowHarvestOrigin.damageEffigy, and cuts its
 * interactAt short; instances with no owner keep vanilla damage and interaction.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HollowHarvestOrigin;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1531.class)
public abstract class HollowHarvestEffigyMixin {
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void hollowHarvest$damage(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // The owner lookup runs on every damage call, and a null result leaves the vanilla damage
        // path untouched.
        if (HollowHarvestOrigin.effigyOwner((class_1531) (Object) this) == null) {
            return;
        }
        HollowHarvestOrigin.damageEffigy((class_1531) (Object) this, source, amount);
        // Setting true cancels the rest of damage, so vanilla damage logic never runs for an
        // effigy and damageEffigy alone decides the outcome.
        cir.setReturnValue(true);
    }
    @Inject(method = "interactAt",
            at = @At("HEAD"), cancellable = true)
    private void hollowHarvest$equipment(class_1657 player, class_243 hit, class_1268 hand,
            CallbackInfoReturnable<class_1269> cir) {
        if (HollowHarvestOrigin.effigyOwner((class_1531) (Object) this) != null) {
            // Setting field_5812 at HEAD cancels the rest of interactAt for owned effigies, so the
            // click never reaches the vanilla interaction code.
            cir.setReturnValue(class_1269.field_5812);
        }
    }
}
