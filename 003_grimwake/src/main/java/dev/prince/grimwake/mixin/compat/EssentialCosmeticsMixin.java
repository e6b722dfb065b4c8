/*
 * Hooks Essential's live cosmetics render state and uses that state's own player to decide whether
 * wearablesManager yields anything at all.
 */
package dev.prince.grimwake.mixin.compat;

import dev.prince.grimwake.client.RaceRenderer;

import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "gg.essential.cosmetics.CosmeticsRenderState$Live", remap = false)
public abstract class EssentialCosmeticsMixin {

    /**
     * Shadowed from the target class, so this is the player the render state belongs to.
     */
    @Shadow @Final
    private class_742 player;

    /**
     * Gives Essential no wearables manager for a non-human player, so none of its
     * cosmetics are drawn on them.
     */
    @Inject(method = "wearablesManager", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void grimwake$hide(CallbackInfoReturnable<Object> cir) {
        // Only non-humans get null. Humans fall through to the original wearablesManager result.
        if (RaceRenderer.nonHuman(player)) cir.setReturnValue(null);
    }
}
