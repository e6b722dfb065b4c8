/*
 * Hooks the shared drop computation at its return and passes the finished drop list, together with
 * the chest block entity taken from the loot context, to BlacksmithChestCategories.retainDrop.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithChestCategories;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_2246;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_4970;
import net.minecraft.class_8567;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands the drops of a broken chest or trapped chest to the category code so
 * its marker can be kept.
 */
@Mixin(class_4970.class)
public abstract class BlacksmithChestDropMixin {
	@Inject(method = "getDroppedStacks", at = @At("RETURN"))
	private void grimwake$retainCategory(
			class_2680 state,
			class_8567.class_8568 context,
			CallbackInfoReturnable<List<class_1799>> info
	) {
		// Only the two chest blocks go on; every other block's drops return untouched, and the
		// list handed on is the one about to be returned.
		if (!state.method_27852(class_2246.field_10034) && !state.method_27852(class_2246.field_10380)) return;
		class_2586 entity = context.method_51876(class_181.field_1228);
		// The loot context may hold no block entity, or one of another type, and either case
		// leaves the drops as they are.
		if (!(entity instanceof class_2595 chest)) return;

		BlacksmithChestCategories.retainDrop(
				chest,
				info.getReturnValue()
		);
	}
}
