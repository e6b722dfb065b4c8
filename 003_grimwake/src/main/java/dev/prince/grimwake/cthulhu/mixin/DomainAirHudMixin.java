package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.DomainView;

import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Raises {@code DomainView.hudBubbles} only while the status bars draw, so the
 * bubble spoof in {@link DomainSubmergedClientMixin} applies to the air gauge
 * and nothing else.
 */
@Mixin(class_329.class)
public abstract class DomainAirHudMixin {

    @Inject(method = "method_1760(Lnet/minecraft/class_332;)V", at = @At("HEAD"), require = 0)
    private void grimwake$bubblesOn(class_332 context, CallbackInfo ci) {
        // Copies insideLocal rather than setting true, so outside a domain the bubble spoof stays
        // off even while the bars draw.
        DomainView.hudBubbles = DomainView.insideLocal;
    }

    @Inject(method = "method_1760(Lnet/minecraft/class_332;)V", at = @At("RETURN"), require = 0)
    private void grimwake$bubblesOff(class_332 context, CallbackInfo ci) {
        // Cleared at RETURN so water-tag checks outside the status bars see real water again.
        DomainView.hudBubbles = false;
    }
}
