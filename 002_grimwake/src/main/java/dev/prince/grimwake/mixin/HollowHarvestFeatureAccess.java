package dev.prince.grimwake.mixin;

import java.util.List;

import net.minecraft.class_3887;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Open access to the living renderer's feature layers. */
@Mixin(class_922.class)
public interface HollowHarvestFeatureAccess {

	/**
	 * Accessors return the field itself, so changes to this list change the renderer's layers.
	 */
	@Accessor("field_4738")
	List<class_3887<?, ?>> hollowHarvest$features();
}
