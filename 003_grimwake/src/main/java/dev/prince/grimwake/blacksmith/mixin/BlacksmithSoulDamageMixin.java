package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BeastBindingRules;
import dev.prince.grimwake.blacksmith.BlacksmithSoulSummons;
import dev.prince.grimwake.blacksmith.VillageBlacksmith;

import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Damage a player deals to their own companions is reduced through
 * {@link BeastBindingRules#ownCompanionDamage(float)} while the player is an active village
 * blacksmith or the target is an active summoned mob. Other damage is untouched.
 *
 * Anti-farm: an active summoned mob drops no loot.
 */
@Mixin(class_1309.class)
public abstract class BlacksmithSoulDamageMixin {

    /**
     * ordinal = 0 binds the first float parameter, the damage amount; the returned value replaces
     * it for the rest of the method.
     */
    @ModifyVariable(method = "damage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float grimwake$own(float amount, class_1282 source, float dealt) {
        // Only damage whose source entity is a player who owns this entity is changed; all other
        // damage passes through as it is.
        if (!(source.method_5529() instanceof class_3222 who)
                || !BlacksmithSoulSummons.own(who, (class_1309) (Object) this)) {
            return amount;
        }
        // Either condition is enough: an active blacksmith reduces damage to every owned
        // companion, otherwise only an active summoned mob is covered.
        boolean mine = VillageBlacksmith.active(who)
                || ((Object) this instanceof class_1308 m && BlacksmithSoulSummons.active(m) != null);
        return mine ? BeastBindingRules.ownCompanionDamage(amount) : amount;
    }

    /**
     * Cancelling at the head skips all loot for an active summoned mob, whatever the damage
     * source.
     */
    @Inject(method = "drop", at = @At("HEAD"), cancellable = true)
    private void grimwake$noFarm(class_1282 source, CallbackInfo ci) {
        if ((Object) this instanceof class_1308 m && BlacksmithSoulSummons.active(m) != null) {
            ci.cancel();
        }
    }
}
