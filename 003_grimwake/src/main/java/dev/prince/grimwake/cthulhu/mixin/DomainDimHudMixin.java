package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.EldritchGuard;
import dev.prince.grimwake.cthulhu.client.DomainFx;

import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Dims the world under the overlay by painting at the head of the HUD render,
 * before any HUD element is drawn.
 */
@Mixin(class_329.class)
public abstract class DomainDimHudMixin {

    /**
     * At HEAD, so the dim lies under every HUD element drawn after it. The call goes through
     * EldritchGuard under the hud-dim key.
     */
    @Inject(method = "method_1753(Lnet/minecraft/class_332;F)V", at = @At("HEAD"), require = 0)
    private void grimwake$dimBeforeHud(class_332 context, float tickDelta, CallbackInfo ci) {
        EldritchGuard.guard("hud-dim", () -> DomainFx.preHud(context, tickDelta));
    }
}
