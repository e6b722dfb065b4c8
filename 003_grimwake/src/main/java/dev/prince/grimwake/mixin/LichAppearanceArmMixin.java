/*
 * Swaps the class_4597 argument of class_1007's renderArm, at its head, for whatever
 * LichAppearanceClient.skinVertices returns for that player, with true passed.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.LichAppearanceClient;

import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1007.class)
public abstract class LichAppearanceArmMixin {
    /**
     * ordinal 0 selects the first class_4597 parameter; the later parameters are captured only to
     * reach player.
     */
    @ModifyVariable(method = "renderArm", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private class_4597 lichAppearance$skin(class_4597 original, class_4587 matrices, class_4597 vertices,
            int light, class_742 player, class_630 arm, class_630 sleeve) {
        return LichAppearanceClient.skinVertices(player, original, true);
    }
}
