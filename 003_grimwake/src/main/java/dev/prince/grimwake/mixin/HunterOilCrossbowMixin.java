/*
 * Brackets the crossbow's static shootAll method with two calls. HunterArrowOils.begin gets the
 * crossbow stack and user before any projectile is fired, and HunterArrowOils.end runs at each
 * return. The handlers must be static because the target method is static. Priority 1200 is above
 * Mixin's default of 1000.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterArrowOils;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_1764.class, priority = 1200)
public abstract class HunterOilCrossbowMixin {
    @Inject(method = "shootAll", at = @At("HEAD"))
    private static void grimwake$begin(
        class_1937 world,
        class_1309 user,
        class_1268 hand,
        class_1799 bow,
        float speed,
        float divergence,
        CallbackInfo callback
    ) {
        HunterArrowOils.begin(bow, user);
    }

    @Inject(method = "shootAll", at = @At("RETURN"))
    private static void grimwake$end(
        class_1937 world,
        class_1309 user,
        class_1268 hand,
        class_1799 bow,
        float speed,
        float divergence,
        CallbackInfo callback
    ) {
        HunterArrowOils.end();
    }
}
