/*
 * Generates setters for the targetPosition and circlingCenter fields of class_1593, so other code
 * can overwrite both positions.
 */
package dev.prince.grimwake.mixin;

import net.minecraft.class_1593;
import net.minecraft.class_2338;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1593.class)
public interface SummonPhantomAccessor {
	@Accessor("targetPosition")
	void grimwake$flightTarget(class_243 position);

	@Accessor("circlingCenter")
	void grimwake$flightAnchor(class_2338 position);
}
