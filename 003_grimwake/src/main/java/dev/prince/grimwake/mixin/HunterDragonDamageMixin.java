/*
 * Wraps damage application so HunterDragonArrows can add bonus damage and then see how much the
 * hit actually removed. The HEAD hook records health plus absorption, the incoming amount is
 * replaced by the result of addBonus, and the RETURN hook passes the recorded total to landed,
 * which can compare it with the value after the hit.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterDragonArrows;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Listed on both classes so the hooks also apply to the second class's own applyDamage method.
 */
@Mixin({class_1309.class, class_1657.class})
public abstract class HunterDragonDamageMixin {
    // Per-entity scratch value, overwritten on every applyDamage call and meaningful only between
    // the HEAD and RETURN hooks of that call.
    @Unique private float grimwake$dragonHealthBefore;

    @Inject(method = "applyDamage", at = @At("HEAD"))
    private void grimwake$before(class_1282 source, float amount, CallbackInfo callback) {
        var target = (class_1309) (Object) this;
        grimwake$dragonHealthBefore = target.method_6032() + target.method_6067();
    }

    // argsOnly with ordinal 0 selects the first float parameter, which is the incoming damage
    // amount.
    @ModifyVariable(method = "applyDamage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float grimwake$bonus(float normal, class_1282 source, float original) {
        return HunterDragonArrows.addBonus((class_1309) (Object) this, source, normal);
    }

    @Inject(method = "applyDamage", at = @At("RETURN"))
    private void grimwake$after(class_1282 source, float amount, CallbackInfo callback) {
        HunterDragonArrows.landed((class_1309) (Object) this, source, grimwake$dragonHealthBefore);
    }
}
