/*
 * Gives each chest block entity its own category compound, stored under the key
 * grimwake_chest_category in its NBT. The getter hands out a copy, and the setter stores whatever
 * BlacksmithChestCategories.marker builds, so callers never hold the stored compound itself.
 * Loading and saving both go through these accessors.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithChestCategories;

import net.minecraft.class_2487;
import net.minecraft.class_2595;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds one small marker compound to every chest, saved with the chest's NBT
 * when it is not empty.
 */
@Mixin(class_2595.class)
public abstract class BlacksmithChestCategoryMixin
		implements BlacksmithChestCategories.Carrier {
	@Unique
	private class_2487 grimwake$category = new class_2487();

	@Override
	public class_2487 grimwake$chestCategory() {
		return this.grimwake$category.method_10553();
	}

	@Override
	public void grimwake$chestCategory(class_2487 marker) {
		this.grimwake$category = BlacksmithChestCategories.marker(marker);
	}

	@Inject(method = "readNbt", at = @At("TAIL"))
	private void grimwake$readCategory(class_2487 nbt, CallbackInfo info) {
		// Runs after readNbt finishes and passes marker whatever method_10562 yields for the key,
		// including for chests saved without one.
		this.grimwake$chestCategory(
				nbt.method_10562("grimwake_chest_category")
		);
	}

	@Inject(method = "writeNbt", at = @At("TAIL"))
	private void grimwake$writeCategory(class_2487 nbt, CallbackInfo info) {
		// A copy is written so later changes to the stored marker cannot alter a compound already
		// handed to the save.
		if (!this.grimwake$category.method_33133()) {
			nbt.method_10566("grimwake_chest_category",
					this.grimwake$category.method_10553()
			);
		}
	}
}
