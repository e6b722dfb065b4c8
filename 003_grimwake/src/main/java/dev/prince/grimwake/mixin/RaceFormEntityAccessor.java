/*
 * Generates setters that write class_1297's vehicle and touchingWater fields directly.
 */
package dev.prince.grimwake.mixin;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1297.class)
public interface RaceFormEntityAccessor {
    @Accessor("vehicle")
    void grimwake$setRenderVehicle(class_1297 vehicle);

    @Accessor("touchingWater")
    void grimwake$setRenderTouchingWater(boolean touchingWater);
}
