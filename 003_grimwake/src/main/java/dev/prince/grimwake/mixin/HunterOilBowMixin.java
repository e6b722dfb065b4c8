/*
 * Brackets the bow's release method with two calls. HunterArrowOils.begin gets the bow stack and
 * user before vanilla code runs, and HunterArrowOils.end runs at each return, so anything
 * HunterArrowOils is asked during the release falls between the two calls. Priority 1200 is above
 * Mixin's default of 1000.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterArrowOils;

import net.minecraft.class_1309;
import net.minecraft.class_1753;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_1753.class, priority = 1200)
public abstract class HunterOilBowMixin {
    @Inject(method = "onStoppedUsing", at = @At("HEAD"))
    private void grimwake$begin(class_1799 bow, class_1937 world, class_1309 user, int remaining, CallbackInfo callback) {
        HunterArrowOils.begin(bow, user);
    }

    @Inject(method = "onStoppedUsing", at = @At("RETURN"))
    private void grimwake$end(class_1799 bow, class_1937 world, class_1309 user, int remaining, CallbackInfo callback) {
        HunterArrowOils.end();
    }
}
