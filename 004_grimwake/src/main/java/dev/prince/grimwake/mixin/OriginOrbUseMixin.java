/*
 * Hooks Origins' Orb of Origin item so that, after the use call returns,
 * OriginOrb.afterProviderUse receives the server-side player and the stack from the result, but
 * only when the use was accepted.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.OriginOrb;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** After an accepted Orb of Origin use on the server, OriginOrb gets the player
 *  and the resulting stack. */
@Pseudo
@Mixin(targets = "io.github.apace100.origins.content.OrbOfOriginItem")
public abstract class OriginOrbUseMixin {

    /**
     * Both the mapped and intermediary method names are listed with remapping off, so the hook
     * matches either naming. With require set to 1, the mixin fails to apply if neither name is
     * found.
     */
    @Inject(method = {"use", "method_7836"}, at = @At("RETURN"), remap = false, require = 1)
    private void grimwake$reset(class_1937 world, class_1657 user, class_1268 hand,
                                CallbackInfoReturnable<class_1271<class_1799>> ci) {
        // The ServerPlayerEntity check restricts this to the server, and isAccepted filters out
        // passing and failing use results.
        if (user instanceof class_3222 p && ci.getReturnValue().method_5467().method_23665()) {
            OriginOrb.afterProviderUse(p, ci.getReturnValue().method_5466());
        }
    }
}
