/*
 * Replaces the 8.0F float constant inside class_1685's method_7454 with the value
 * Tidebound.throwDamage returns for this entity.
 */
package dev.prince.grimwake.cthulhu.charm.mixin;

import dev.prince.grimwake.cthulhu.charm.Tidebound;

import net.minecraft.class_1685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(class_1685.class)
public abstract class TridentDamageMixin {
    /**
     * Each matching 8.0F literal in that method is redirected here. throwDamage receives 8.0F as
     * vanilla, and whatever it returns is used in its place.
     */
    @ModifyConstant(method = "method_7454(Lnet/minecraft/class_3966;)V", constant = @Constant(floatValue = 8.0F), require = 0)
    private float cth6$damage(float vanilla) {
        return Tidebound.throwDamage((class_1685) (Object) this, vanilla);
    }
}
