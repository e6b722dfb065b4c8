/*
 * Scales the exhaustion argument before addExhaustion uses it, multiplying by 1.2 when
 * WolfForms.carnivore holds for the player. For example, 0.1 becomes 0.12, while other players
 * pass through unchanged.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.WolfForms;

import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Carnivores take 20% more exhaustion. */
@Mixin(class_1657.class)
public abstract class WolfHungerMixin {
    @ModifyVariable(method = "addExhaustion", at = @At("HEAD"), argsOnly = true)
    private float grimwake$wolfAppetite(float exhaustion) {
        return WolfForms.carnivore((class_1657) (Object) this) ? exhaustion * 1.2f : exhaustion;
    }
}
