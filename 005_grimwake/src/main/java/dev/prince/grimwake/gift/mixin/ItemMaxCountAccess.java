/*
 * Declares a Mixin accessor on class_1792 that writes its field_8013; @Mutable lets the setter
 * assign the field even though it is final.
 */
package dev.prince.grimwake.gift.mixin;

import net.minecraft.class_1792;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1792.class)
public interface ItemMaxCountAccess {
	@Accessor("field_8013")
	@Mutable
	void grimwake$setMaxCount(int maxCount);
}
