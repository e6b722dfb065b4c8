/*
 * Rewrites the incoming damage amount of class_1309's method_5643 before the method body reads it.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HollowHarvestHelmet;
import dev.prince.grimwake.HollowHarvestStillness;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1309.class)
public abstract class HollowHarvestHelmetMixin {
    @ModifyVariable(method = "method_5643(Lnet/minecraft/class_1282;F)Z", at = @At("HEAD"),
            argsOnly = true, ordinal = 0)
    private float hollow$headProtection(float amount, class_1282 source, float original) {
        class_1309 self = (class_1309) (Object) this;
        // Three-way choice: a class_3222 gets HollowHarvestHelmet.damage, any other entity whose
        // world's method_8608 is true keeps the amount, and the rest go through
        // HollowHarvestStillness.ambush; the returned float replaces the first float argument, so
        // the original method processes whatever value comes back, including 0.
        return self instanceof class_3222 player
                ? HollowHarvestHelmet.damage(player, source, amount)
                : self.method_37908().method_8608() ? amount
                : HollowHarvestStillness.ambush(self, source, amount);
    }
}
