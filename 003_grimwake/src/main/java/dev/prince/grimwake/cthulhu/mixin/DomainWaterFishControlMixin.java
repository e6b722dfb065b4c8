/*
 * Targets the fish's inner class by name and redirects the water-tag call in method_6240, so
 * buoyancy also applies inside a domain's virtual water.
 */
package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.CthulhuDomains;

import net.minecraft.class_1422;
import net.minecraft.class_3486;
import net.minecraft.class_3611;
import net.minecraft.class_6862;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Fish buoyancy inside a domain: the water tag check also passes in the
 * domain's virtual water.
 */
@Mixin(targets = "net/minecraft/class_1422$class_1423")
public abstract class DomainWaterFishControlMixin {

    @Redirect(method = "method_6240()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1422;method_5777(Lnet/minecraft/class_6862;)Z"),
            require = 0)
    private boolean grimwake$fishBuoyancy(class_1422 guardian, class_6862<class_3611> fluid) {
        // Virtual water answers only for the water tag, compared with equals. Any other tag keeps
        // the real result, so for example a lava check is never widened.
        return guardian.method_5777(fluid)
                || (fluid.equals(class_3486.field_15517) && CthulhuDomains.virtualWater(guardian));
    }
}
