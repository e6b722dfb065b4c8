package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.CthulhuDomains;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Water travel, extinguishing and water weakness for living entities: each
 * also counts a domain's virtual water (see {@link CthulhuDomains#virtualWater}).
 */
@Mixin(net.minecraft.class_1309.class)
public abstract class DomainWaterLivingMixin {

    /** Effective water: the real answer, or a mob inside a domain's virtual water. */
    private static boolean domainWater(net.minecraft.class_1309 entity, boolean realWater) {
        // Only mobs get virtual water. Living entities that are not mobs, players among them, keep
        // the real answer.
        return realWater || (entity instanceof net.minecraft.class_1308 mob
                && CthulhuDomains.virtualWater(mob));
    }

    /** In-water movement. */
    @Redirect(method = "method_6091(Lnet/minecraft/class_243;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1309;method_5799()Z"),
            require = 0)
    private boolean grimwake$waterTravel(net.minecraft.class_1309 entity) {
        // Real in-water result first, so the domain check runs only when vanilla reports dry.
        return domainWater(entity, entity.method_5799());
    }

    /** The wet check in the base tick, so mobs in virtual water are extinguished. */
    @com.llamalad7.mixinextras.injector.ModifyExpressionValue(method = "method_5670()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1309;method_5637()Z"),
            require = 0)
    private boolean grimwake$waterExtinguish(boolean wet) {
        // ModifyExpressionValue keeps the original call in place, so other injectors on it still
        // apply. It gets no entity argument, so the mob test reads this.
        return wet || ((Object) this instanceof net.minecraft.class_1308 mob && CthulhuDomains.virtualWater(mob));
    }

    /** The wet check in the movement tick, used for water weakness. */
    @Redirect(method = "method_6007()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1309;method_5637()Z"),
            require = 0)
    private boolean grimwake$waterWeakness(net.minecraft.class_1309 entity) {
        // Goes through domainWater, so the weakness check follows the same rule as travel: real
        // wetness first, then a mob in virtual water.
        return domainWater(entity, entity.method_5637());
    }
}
