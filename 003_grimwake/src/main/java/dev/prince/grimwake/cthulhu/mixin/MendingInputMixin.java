package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.DomainView;
import dev.prince.grimwake.cthulhu.EldritchGuard;

import net.minecraft.class_310;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Motion lock for a mending cast: after vanilla computes the input, the
 * movement values are zeroed and every key flag is cleared.  The cheap
 * {@link DomainView#mendingId} check comes first.
 */
@Mixin(class_743.class)
public abstract class MendingInputMixin {
    /**
     * At TAIL vanilla has already filled the fields from the keys, so the zeroing below overrides
     * this tick's input.
     */
    @Inject(method = "method_3129(ZF)V", at = @At("TAIL"), require = 0)
    private void grimwake$mendingLock(boolean slowDown, float slowDownFactor, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // A negative mendingId ends the check before the client or world is touched.
        if (DomainView.mendingId < 0 || mc == null || mc.field_1687 == null
                || !DomainView.mendingLocal(mc.field_1687.method_8510()) || EldritchGuard.off("mending-input")) return;
        // If an assignment throws, the ones before it stay cleared and the rest keep vanilla's
        // values.
        try {
            class_744 in = (class_744) (Object) this;
            in.field_3905 = 0f;
            in.field_3907 = 0f;
            in.field_3904 = false;
            in.field_3903 = false;
            in.field_3910 = false;
            in.field_3909 = false;
            in.field_3908 = false;
            in.field_3906 = false;
        } catch (Throwable t) {
            EldritchGuard.fail("mending-input", t, 1);
        }
    }
}
