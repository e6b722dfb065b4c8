/*
 * Changes what taking a crafting result costs a server player with an active blacksmith. At the
 * head of onTakeItem, the smith, the matching crafting recipe and its output are cached. At the
 * getRemainingStacks call, the take can end early when saveMaterials succeeds. Otherwise
 * remainders are multiplied, and each removeStack takes ingredientCount items instead of the
 * requested amount. The award helper grants progress and clears the cache, whether it is reached
 * from the early exit or from the TAIL hook.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithCraftProgress;
import dev.prince.grimwake.blacksmith.BlacksmithCraftRules;
import dev.prince.grimwake.blacksmith.BlacksmithCrafting;
import dev.prince.grimwake.blacksmith.VillageBlacksmith;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1734;
import net.minecraft.class_1799;
import net.minecraft.class_1860;
import net.minecraft.class_1863;
import net.minecraft.class_1937;
import net.minecraft.class_2371;
import net.minecraft.class_3222;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_8566;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1734.class)
public abstract class BlacksmithCraftingResultMixin {
	@Shadow @Final private class_8566 field_7870;

	/**
	 * Non-null only between the head hook and award. A null value makes every other hook here fall
	 * back to the unchanged call.
	 */
	@Unique
	private class_3222 grimwake$smith;
	@Unique
	private class_3955 grimwake$recipe;
	/**
	 * Computed from field_7870 while the grid is still full, so the credited output does not
	 * depend on what removal leaves behind.
	 */
	@Unique
	private class_1799 grimwake$credit = class_1799.field_8037;

	@Inject(method = "onTakeItem", at = @At("HEAD"))
	private void grimwake$begin(
			class_1657 player,
			class_1799 first,
			CallbackInfo info
	) {
		this.grimwake$smith = player instanceof class_3222 serverPlayer
				&& VillageBlacksmith.active(serverPlayer)
				? serverPlayer
				: null;
		this.grimwake$recipe = null;
		this.grimwake$credit = class_1799.field_8037;
		if (this.grimwake$smith == null) return;

		// Looked up against the grid before anything is removed. If nothing matches, recipe stays
		// null and award grants nothing, though the consumption changes below still apply.
		this.grimwake$recipe = player.method_37908().method_8433()
				.method_8132(
						class_3956.field_17545,
						this.field_7870,
						player.method_37908()
				).orElse(null);
		if (this.grimwake$recipe != null) {
			this.grimwake$credit = this.grimwake$recipe.method_8116(this.field_7870, player.method_37908().method_30349());
		}
	}

	@Inject(
			method = "onTakeItem",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/recipe/RecipeManager;getRemainingStacks(Lnet/minecraft/recipe/RecipeType;Lnet/minecraft/inventory/Inventory;Lnet/minecraft/world/World;)Lnet/minecraft/util/collection/DefaultedList;"
			),
			cancellable = true
	)
	private void grimwake$preserve(
			class_1657 player,
			class_1799 first,
			CallbackInfo info
	) {
		// When saveMaterials is true, the take ends here after conserved and award. The remainder
		// redirect and the removeStack redirect are then never reached for this take.
		if (this.grimwake$smith != null
				&& BlacksmithCrafting.saveMaterials(this.grimwake$smith)) {
			BlacksmithCrafting.conserved(this.grimwake$smith);
			this.grimwake$award();
			info.cancel();
		}
	}

	@Redirect(
			method = "onTakeItem",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/recipe/RecipeManager;getRemainingStacks(Lnet/minecraft/recipe/RecipeType;Lnet/minecraft/inventory/Inventory;Lnet/minecraft/world/World;)Lnet/minecraft/util/collection/DefaultedList;"
			)
	)
	private <C extends class_1263, T extends class_1860<C>> class_2371<class_1799>
	grimwake$paidContainers(
			class_1863 recipes,
			class_3956<T> type,
			C grid,
			class_1937 world
	) {
		class_2371<class_1799> original = recipes.method_8128(
				type,
				grid,
				world
		);
		// A missing smith or a set field_7477 flag both return the remainders as they came.
		if (this.grimwake$smith == null
				|| this.grimwake$smith.method_31549().field_7477) {
			return original;
		}

		class_2371<class_1799> result = class_2371.method_10213(
				original.size(),
				class_1799.field_8037
		);
		// Example: a remainder of count 1 in a slot where ingredientCount returns 2 becomes 2.
		// Empty remainders, and remainders of empty slots, are copied unchanged.
		for (int i = 0; i < original.size(); i++) {
			class_1799 remainder = original.get(i).method_7972();
			// Remainder i is paired with grid slot i of field_7870, and that slot is read while it
			// still holds its ingredient.
			class_1799 ingredient = this.field_7870.method_5438(i);
			if (!remainder.method_7960() && !ingredient.method_7960()) {
				remainder.method_7939(remainder.method_7947()
						* BlacksmithCraftRules.ingredientCount(
						BlacksmithCrafting.level(this.grimwake$smith),
						ingredient.method_7946()
				));
			}
			result.set(i, remainder);
		}
		return result;
	}

	@Redirect(
			method = "onTakeItem",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/inventory/RecipeInputInventory;removeStack(II)Lnet/minecraft/item/ItemStack;"
			)
	)
	private class_1799 grimwake$noviceConsume(
			class_8566 input,
			int slot,
			int amount
	) {
		class_1799 ingredient = input.method_5438(slot);
		// The requested amount is replaced by ingredientCount, computed from the smith's level and
		// whether the slot's stack is stackable. The stack is read before removal so the check
		// sees its current item.
		int consumed = this.grimwake$smith != null
				&& !this.grimwake$smith.method_31549().field_7477
				? BlacksmithCraftRules.ingredientCount(
				BlacksmithCrafting.level(this.grimwake$smith),
				ingredient.method_7946()
		)
				: amount;
		return input.method_5434(slot, consumed);
	}

	@Inject(method = "onTakeItem", at = @At("TAIL"))
	private void grimwake$finish(
			class_1657 player,
			class_1799 stack,
			CallbackInfo info
	) {
		// Reached only when the take was not cancelled at getRemainingStacks, so award runs once
		// per take on either path.
		this.grimwake$award();
	}

	@Unique
	private void grimwake$award() {
		// Clearing the cache below means a repeated call in the same take grants nothing more.
		if (this.grimwake$smith != null
				&& this.grimwake$recipe != null) {
			BlacksmithCraftProgress.award(
					this.grimwake$smith,
					this.grimwake$credit,
					"craft:" + this.grimwake$recipe.method_8114(),
					20
			);
		}
		this.grimwake$smith = null;
		this.grimwake$recipe = null;
		this.grimwake$credit = class_1799.field_8037;
	}
}
