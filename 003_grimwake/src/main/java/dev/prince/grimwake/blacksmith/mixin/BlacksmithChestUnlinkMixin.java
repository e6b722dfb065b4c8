/*
 * Clears the stored category for a position once a chest or trapped chest there is replaced by
 * another block. It calls BlacksmithChestCategories.forgetDestroyed after the onStateReplaced body
 * has run.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithChestCategories;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forgets a chest's category once its block state is replaced by a different
 * block.
 */
@Mixin(class_2281.class)
public abstract class BlacksmithChestUnlinkMixin {
	@Inject(method = "onStateReplaced", at = @At("TAIL"))
	private void grimwake$forgetDestroyed(
			class_2680 previous,
			class_1937 world,
			class_2338 pos,
			class_2680 next,
			boolean moved,
			CallbackInfo info
	) {
		// Comparing with next's block keeps the category when only a property of the same chest
		// block changes.
		if ((previous.method_27852(class_2246.field_10034)
				|| previous.method_27852(class_2246.field_10380))
				&& !previous.method_27852(next.method_26204())) {
			BlacksmithChestCategories.forgetDestroyed(world, pos);
		}
	}
}
