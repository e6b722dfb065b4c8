package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.CthulhuDomains;

import net.minecraft.class_1642;
import net.minecraft.class_3486;
import net.minecraft.class_3611;
import net.minecraft.class_6862;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * During the zombie's tick, a zombie standing in a domain's virtual water
 * also counts as submerged in water, on top of the real fluid check.
 */
@Mixin(class_1642.class)
public abstract class DomainWaterZombieMixin {
    @Redirect(method = "method_5773()V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1642;method_5777(Lnet/minecraft/class_6862;)Z"), require = 0)
    private boolean grimwake$zombieConversion(class_1642 mob, class_6862<class_3611> fluid) {
        // The real check runs first and short-circuits. Virtual water is consulted only for the
        // field_15517 tag, so every other fluid tag keeps vanilla's answer.
        return mob.method_5777(fluid)
                || (fluid.equals(class_3486.field_15517) && CthulhuDomains.virtualWater(mob));
    }
}
