package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.RaceRenderer;

import net.minecraft.class_1297;
import net.minecraft.class_4836;
import net.minecraft.class_4837;
import net.minecraft.class_5419;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Piglin-model forms take their pose from the player, so a piglin that is
 * rendered for a player always reports one fixed activity instead of its AI's.
 */
@Mixin({class_4836.class, class_5419.class})
public abstract class FormPiglinActivityMixin {

    // Both targets share this check. Only entities that RaceRenderer gives an owner are
    // overridden; any other piglin keeps the activity its own code returns.
    @Inject(method = "getActivity", at = @At("HEAD"), cancellable = true)
    private void grimwake$playerDriven(CallbackInfoReturnable<class_4837> cir) {
        if (RaceRenderer.owner((class_1297) (Object) this) != null) {
            // Every player-owned piglin gets this same value, whatever the player is doing.
            cir.setReturnValue(class_4837.field_22386);
        }
    }
}
