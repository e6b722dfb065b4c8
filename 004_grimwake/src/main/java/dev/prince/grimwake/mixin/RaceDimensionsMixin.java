/*
 * Overrides the player's size and eye height after vanilla computes them, taking both from
 * RaceForms.dimensions for the current pose; a null result keeps vanilla's value. Both hooks share
 * one guard. It returns early, leaving vanilla's value, when method_37908() or method_5667() is
 * null, or when field_9236 is false and method_5682() is null.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.RaceForms;

import net.minecraft.class_1657;
import net.minecraft.class_4048;
import net.minecraft.class_4050;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the player's hitbox and eye height with the size of the player's race form. See RaceForms.
 */
@Mixin(class_1657.class)
public abstract class RaceDimensionsMixin {
    @Inject(method = "getDimensions", at = @At("RETURN"), cancellable = true)
    private void grimwake$dimensions(class_4050 pose, CallbackInfoReturnable<class_4048> cir) {
        var player = (class_1657) (Object) this;
        // Because && binds tighter than ||, the method_5682() check applies only when field_9236
        // is false.
        if (player.method_37908() == null || player.method_5667() == null || !player.method_37908().field_9236 && player.method_5682() == null) return;

        var form = RaceForms.dimensions(player, pose);
        if (form != null) {
            cir.setReturnValue(form);
        }
    }

    /** The eye sits at 85% of the form's height. */
    @Inject(method = "getActiveEyeHeight", at = @At("RETURN"), cancellable = true)
    private void grimwake$eye(class_4050 pose, class_4048 dimensions, CallbackInfoReturnable<Float> cir) {
        var player = (class_1657) (Object) this;
        if (player.method_37908() == null || player.method_5667() == null || !player.method_37908().field_9236 && player.method_5682() == null) return;

        var form = RaceForms.dimensions(player, pose);
        if (form != null) {
            // Example: if the form's field_18068 is 2.0, the eye height returned is 2.0 × 0.85 =
            // 1.7.
            cir.setReturnValue(form.field_18068 * 0.85f);
        }
    }
}
