package dev.prince.grimwake.cthulhu.abilities.mixin;

import dev.prince.grimwake.cthulhu.abilities.CthView;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets an entity that {@link CthView} marks as swimming through air be treated as in water.
 */
@Mixin(class_1297.class)
public abstract class CthEntityMixin {
    /**
     * Reports the entity as touching water while it swims through air.
     */
    @Inject(method = "method_5799()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void cth2$airIsWater(CallbackInfoReturnable<Boolean> cir) {
        // This only ever forces true; otherwise the original result stands.
        if (CthView.air((class_1297) (Object) this)) cir.setReturnValue(true);
    }

    /**
     * Reports the entity as submerged while {@link CthView#airClient} holds.
     */
    @Inject(method = "method_5869()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void cth2$airIsSubmergedClient(CallbackInfoReturnable<Boolean> cir) {
        // This uses airClient rather than air, so it can hold under a different condition than the
        // touching-water hook above.
        if (CthView.airClient((class_1297) (Object) this)) cir.setReturnValue(true);
    }

    /**
     * Swimming state in air: swim while sprinting and not riding, and skip the vanilla update.
     */
    @Inject(method = "method_5790()V", at = @At("HEAD"), cancellable = true, require = 0)
    private void cth2$airSwim(CallbackInfo ci) {
        class_1297 self = (class_1297) (Object) this;
        if (CthView.air(self)) {
            // Sprinting while mounted does not count, so a riding entity stops swimming.
            self.method_5796(self.method_5624() && !self.method_5765());
            // Cancelling keeps the original update from running afterwards and overwriting the
            // flag just set.
            ci.cancel();
        }
    }
}
