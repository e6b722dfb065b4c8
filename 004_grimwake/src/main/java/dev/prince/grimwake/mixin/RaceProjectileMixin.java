/*
 * Mixin on the living entity class that replaces the damage amount at the start of damage with the
 * value SkeletonProjectileDamage.amount returns for this entity, source and amount.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.SkeletonProjectileDamage;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Projectiles shot by a player deal more damage by the race's projectile bonus. */
@Mixin(class_1309.class)
public abstract class RaceProjectileMixin {
    /**
     * Runs before the method body, so every later use of the amount inside damage sees the changed
     * value.
     */
    @ModifyVariable(method = "damage", at = @At("HEAD"), argsOnly = true)
    private float grimwake$raceProjectile(float amount, class_1282 source, float original) {
        return SkeletonProjectileDamage.amount((class_1309) (Object) this, source, amount);
    }
}
