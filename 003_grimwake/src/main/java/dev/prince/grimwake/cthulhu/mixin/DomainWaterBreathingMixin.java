/*
 * Redirects the in-water call inside the water creature's air method that takes an int, so the air
 * logic also sees virtual water. The real check runs first, and CthulhuDomains.virtualWater is
 * asked only when it fails.
 */
package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.CthulhuDomains;

import net.minecraft.class_1480;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Water creatures keep their air inside a domain's virtual water.
 */
@Mixin(class_1480.class)
public abstract class DomainWaterBreathingMixin {

    @Redirect(method = "method_6673(I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1480;method_5816()Z"),
            require = 0)
    private boolean grimwake$waterBreathing(class_1480 mob) {
        return mob.method_5816() || CthulhuDomains.virtualWater(mob);
    }
}
