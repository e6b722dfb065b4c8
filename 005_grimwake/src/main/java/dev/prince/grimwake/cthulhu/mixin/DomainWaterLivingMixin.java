/*
 * Lets entities treat a Cthulhu domain as water inside method_6091, method_6007 and method_5670. A
 * HEAD hook hands each method_6091 call to DomainMovement first. Redirected or wrapped water
 * checks then OR the vanilla answer with a domain test. Two tests are used: DomainMovement.water
 * for any entity, and CthulhuDomains.virtualWater, reached through domainWater, for class_1308
 * instances only.
 */
package dev.prince.grimwake.cthulhu.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.prince.grimwake.cthulhu.CthulhuDomains;
import dev.prince.grimwake.cthulhu.DomainMovement;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3486;
import net.minecraft.class_3611;
import net.minecraft.class_6862;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class DomainWaterLivingMixin {
    /**
     * A true inWater is kept; a false one becomes true only for a class_1308 whose virtualWater
     * check passes, so other entity types gain nothing here.
     */
    private static boolean domainWater(class_1309 entity, boolean inWater) {
        return inWater || entity instanceof class_1308 mob && CthulhuDomains.virtualWater(mob);
    }

    /**
     * Runs DomainMovement.travel at the start of every method_6091 call without cancelling, so the
     * original body still runs afterwards with the same movement vector.
     */
    @Inject(method = "method_6091(Lnet/minecraft/class_243;)V", at = @At("HEAD"), require = 1)
    private void grimwake$physicalDomain(class_243 movement, CallbackInfo info) {
        DomainMovement.travel((class_1309) (Object) this);
    }

    /**
     * The original method_5799 call still runs first, and DomainMovement.water is asked only when
     * it returns false, so real water behaves as before.
     */
    @Redirect(method = "method_6091(Lnet/minecraft/class_243;)V", require = 1,
              at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1309;method_5799()Z"))
    private boolean grimwake$waterTravel(class_1309 entity) {
        return entity.method_5799() || DomainMovement.water(entity);
    }

    @Redirect(method = "method_6007()V", require = 1,
              at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1309;method_5799()Z"))
    private boolean grimwake$jumpWater(class_1309 entity) {
        return entity.method_5799() || DomainMovement.water(entity);
    }

    /**
     * Only the water tag is lifted, and only to at least 1.0: in a domain a depth of 0.2 becomes
     * 1.0 and 1.4 stays 1.4, while other fluid tags return the original value.
     */
    @Redirect(method = "method_6007()V", require = 1,
              at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1309;method_5861(Lnet/minecraft/class_6862;)D"))
    private double grimwake$jumpDepth(class_1309 entity, class_6862<class_3611> fluid) {
        double depth = entity.method_5861(fluid);
        return fluid == class_3486.field_15517 && DomainMovement.water(entity) ? Math.max(depth, 1.0) : depth;
    }

    /**
     * With require = 0, loading goes on if the call is not found; these last two hooks use the
     * mob-only domainWater test rather than DomainMovement.water.
     */
    @ModifyExpressionValue(method = "method_5670()V", require = 0,
                           at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1309;method_5637()Z"))
    private boolean grimwake$waterExtinguish(boolean inWater) {
        return domainWater((class_1309) (Object) this, inWater);
    }

    @Redirect(method = "method_6007()V", require = 0,
              at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1309;method_5637()Z"))
    private boolean grimwake$waterWeakness(class_1309 entity) {
        return domainWater(entity, entity.method_5637());
    }
}
