/*
 * Protects ritual scarecrows, the class_1531 instances that HollowHarvestRitualScarecrows.owner
 * maps to an owner. kill is redirected to killed. damage is handed to
 * HollowHarvestRitualScarecrows.damage on one side of method_8608 and swallowed on the other.
 * interactAt is cut short.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HollowHarvestRitualScarecrows;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1531.class)
public abstract class HollowHarvestRitualScarecrowMixin {
    @Inject(method = "kill", at = @At("HEAD"), cancellable = true)
    private void ritualKilled(CallbackInfo ci) {
        class_1531 stand = (class_1531) (Object) this;
        // Unowned stands keep vanilla kill. Owned ones go to killed and the vanilla kill is
        // cancelled, so killed alone decides what happens to the entity.
        if (HollowHarvestRitualScarecrows.owner(stand) == null) return;
        HollowHarvestRitualScarecrows.killed(stand);
        ci.cancel();
    }

    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void ritualDamage(class_1282 source, float amount,
            CallbackInfoReturnable<Boolean> ci) {
        class_1531 stand = (class_1531) (Object) this;
        // When method_8608 is true, owned stands report the hit as handled without any state
        // change, and unowned ones fall through to vanilla. HollowHarvestRitualScarecrows.damage
        // is reached only on the other branch.
        if (stand.method_37908().method_8608()) {
            if (HollowHarvestRitualScarecrows.owner(stand) != null) ci.setReturnValue(true);
            return;
        }
        // The helper's result decides the outcome: true cancels vanilla with a true result, while
        // false lets the vanilla damage body run.
        if (HollowHarvestRitualScarecrows.damage(stand, source, amount)) {
            ci.setReturnValue(true);
        }
    }

    @Inject(method = "interactAt",
            at = @At("HEAD"), cancellable = true)
    private void ritualEquipment(class_1657 player, class_243 hit, class_1268 hand,
            CallbackInfoReturnable<class_1269> ci) {
        if (HollowHarvestRitualScarecrows.owner((class_1531) (Object) this) != null) {
            // field_5812 at HEAD ends interactAt early for owned stands, so player clicks never
            // reach the vanilla interaction code.
            ci.setReturnValue(class_1269.field_5812);
        }
    }
}
