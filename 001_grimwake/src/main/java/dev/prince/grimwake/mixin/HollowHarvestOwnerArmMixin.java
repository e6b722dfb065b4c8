/*
 * Swaps the vertex provider passed to class_1007's method_23205, the method that takes the arm and
 * sleeve parts, so those parts are drawn through the same skin wrappers used for the full body.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.HollowHarvestHumanAppearance;
import dev.prince.grimwake.client.HollowHarvestNightRenderer;

import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1007.class)
public abstract class HollowHarvestOwnerArmMixin {
    @ModifyVariable(method = "method_23205(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_742;Lnet/minecraft/class_630;Lnet/minecraft/class_630;)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private class_4597 hollowHarvest$skinVertices(class_4597 original, class_4587 matrices,
            class_4597 vertices, int light, class_742 player, class_630 arm, class_630 sleeve) {
        // The two wrappers nest. HollowHarvestHumanAppearance.skinVertices is applied first with
        // the flag true, and HollowHarvestNightRenderer.skinned wraps its result. The returned
        // provider replaces the first class_4597 argument before the method body runs.
        return HollowHarvestNightRenderer.skinned(player,
                HollowHarvestHumanAppearance.skinVertices(player, original, true));
    }
}
