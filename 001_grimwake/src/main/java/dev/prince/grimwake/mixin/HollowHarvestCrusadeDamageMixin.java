/*
 * Wraps damage on class_1309 so that two handlers see each hit's value of method_6032 from before
 * and after. The HEAD hook captures the value on the entity itself. The RETURN hook then passes
 * it, the source, the amount and the method's result to HollowHarvestCrusade and then
 * HollowHarvestArmory. Calls made where the world's method_8608 is true are ignored.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HollowHarvestArmory;
import dev.prince.grimwake.HollowHarvestCrusade;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class HollowHarvestCrusadeDamageMixin {
    /**
     * Holds the value captured at the start of the current damage call on this entity.
     */
    @Unique private float hollowHarvest$beforeHit;

    @Inject(method = "damage", at = @At("HEAD"))
    private void hollowHarvest$rememberHit(class_1282 source, float amount,
                                           CallbackInfoReturnable<Boolean> cir) {
        hollowHarvest$beforeHit = ((class_1309) (Object) this).method_6032();
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void hollowHarvest$earnedHit(class_1282 source, float amount,
                                         CallbackInfoReturnable<Boolean> cir) {
        class_1309 victim = (class_1309) (Object) this;
        if (!victim.method_37908().method_8608()) {
            HollowHarvestCrusade.afterHit(victim, source, amount, cir.getReturnValue(),
                    hollowHarvest$beforeHit);
            // afterDamage takes the captured value before the result and the amount, an order that
            // differs from afterHit's.
            HollowHarvestArmory.afterDamage(victim, source, hollowHarvest$beforeHit,
                    cir.getReturnValue(), amount);
        }
    }
}
