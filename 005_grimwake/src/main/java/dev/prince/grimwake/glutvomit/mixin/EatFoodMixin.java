/*
 * Injects at the start of method_18866 on class_1657, so MealMemory.ate receives the player and
 * the stack before that method runs.
 */
package dev.prince.grimwake.glutvomit.mixin;

import dev.prince.grimwake.glutvomit.MealMemory;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Remembers each food item a server player eats. */
@Mixin(class_1657.class)
public abstract class EatFoodMixin {

    @Inject(method = "method_18866(Lnet/minecraft/class_1937;Lnet/minecraft/class_1799;)Lnet/minecraft/class_1799;",
            at = @At("HEAD"))
    private void grimwake$rememberMeal(class_1937 world, class_1799 stack,
                                       CallbackInfoReturnable<class_1799> cir) {
        // Returns when world.field_9236 is true or the instance is not a class_3222; the pattern
        // binding also gives the typed player used below.
        if (world.field_9236 || !((Object) this instanceof class_3222 player)) return;
        // A RuntimeException from MealMemory is swallowed so the injected method still runs as
        // normal.
        try { MealMemory.ate(player, stack); } catch (RuntimeException ignored) {}
    }
}
