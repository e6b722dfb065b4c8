/*
 * Negates both cursor deltas passed into method_5872 before that method runs. This happens only
 * when this entity is the client's field_1724 and CeilingClient reports that the controls are
 * inverted.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.CeilingClient;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Negates the local player's look deltas while the ceiling controls are
 * inverted.
 */
@Mixin(class_1297.class)
public abstract class CeilingLookMixin {

    /**
     * ordinal = 0 selects the first double argument and ordinal = 1 the second, so each handler
     * rewrites exactly one delta.
     */
    @ModifyVariable(method = "method_5872(DD)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private double grimwake$ceilingYaw(double cursorDx) {
        // The identity check keeps every other entity's deltas unchanged. For the local entity
        // with inverted controls, a dx of 5.0 becomes -5.0.
        return (Object) this == class_310.method_1551().field_1724 && CeilingClient.controlsInverted()
                ? -cursorDx : cursorDx;
    }

    @ModifyVariable(method = "method_5872(DD)V", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private double grimwake$ceilingPitch(double cursorDy) {
        return (Object) this == class_310.method_1551().field_1724 && CeilingClient.controlsInverted()
                ? -cursorDy : cursorDy;
    }
}
