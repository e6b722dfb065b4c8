package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.CthulhuDomains;

import net.minecraft.class_1422;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Fish swimming and flopping inside a domain's virtual water (see
 * {@link CthulhuDomains#virtualWater}).
 */
@Mixin(class_1422.class)
public abstract class DomainWaterFishMixin {

    /** Travel uses the in-water movement. */
    @Redirect(method = "method_6091(Lnet/minecraft/class_243;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1422;method_5799()Z"),
            require = 0)
    private boolean grimwake$fishTravel(class_1422 guardian) {
        // Real water first. The domain check only turns a dry answer wet, so fish in real water
        // behave as in vanilla.
        return guardian.method_5799() || CthulhuDomains.virtualWater(guardian);
    }

    /** ...and the fish does not flop. */
    @Redirect(method = "method_6007()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1422;method_5799()Z"),
            require = 0)
    private boolean grimwake$fishDoesNotFlop(class_1422 guardian) {
        // Same rule as travel. The two must agree, or a fish would swim in virtual water yet still
        // flop.
        return guardian.method_5799() || CthulhuDomains.virtualWater(guardian);
    }
}
