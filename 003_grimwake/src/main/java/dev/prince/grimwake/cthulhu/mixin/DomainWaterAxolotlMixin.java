/*
 * Redirects the wet check inside the axolotl method that takes an int, so an axolotl in a domain's
 * virtual water counts as wet. The real check runs first and short-circuits the domain lookup.
 */
package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.CthulhuDomains;

import net.minecraft.class_5762;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Axolotls count as wet inside a domain's virtual water, so they stay hydrated.
 */
@Mixin(class_5762.class)
public abstract class DomainWaterAxolotlMixin {

    @Redirect(method = "method_33230(I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_5762;method_5637()Z"),
            require = 0)
    private boolean grimwake$axolotlHydrated(class_5762 mob) {
        return mob.method_5637() || CthulhuDomains.virtualWater(mob);
    }
}
