package dev.prince.grimwake.reanimgear.mixin;

import net.minecraft.class_1856;
import net.minecraft.class_8060;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The base and addition ingredients of a smithing-transform recipe. */
@Mixin(class_8060.class)
public interface SmithingTransformAccessor {
	/**
	 * The string must match the target field's name in the running game, or the accessor fails to
	 * apply.
	 */
	@Accessor("field_42031")
	class_1856 grimwake$base();

	@Accessor("field_42032")
	class_1856 grimwake$addition();
}
