/*
 * Changes anvil output handling for server players whose village blacksmith is active. In
 * updateResult, the enchantment level cap is passed through BlacksmithCraftRules.enchantLimit. In
 * onTakeOutput, the HEAD hook copies slot 1 and decides whether materials are saved. The two
 * redirects then skip the slot-1 write and the decrement calls during that same call. The TAIL
 * hook reports the saving, awards progress and clears both fields, so nothing carries over to the
 * next take.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithCraftProgress;
import dev.prince.grimwake.blacksmith.BlacksmithCraftRules;
import dev.prince.grimwake.blacksmith.BlacksmithCrafting;
import dev.prince.grimwake.blacksmith.VillageBlacksmith;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1706;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_3222;
import net.minecraft.class_3914;
import net.minecraft.class_3917;
import net.minecraft.class_4861;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1706.class)
public abstract class BlacksmithAnvilMixin extends class_4861 {
	protected BlacksmithAnvilMixin(
			class_3917<?> type,
			int syncId,
			class_1661 inventory,
			class_3914 context
	) {
		super(type, syncId, inventory, context);
	}

	/**
	 * Set at the head of onTakeOutput and read by both redirects in the same call. It is true only
	 * for a server player whose slot-1 copy is not method_7960 and for whom saveMaterials returns
	 * true.
	 */
	@Unique
	private boolean grimwake$free;
	/**
	 * Copied before onTakeOutput changes slot 1, so the TAIL hook can still tell whether a
	 * material was present; it is reset to field_8037 after each take.
	 */
	@Unique
	private class_1799 grimwake$material = class_1799.field_8037;

	@Redirect(method = "updateResult", at = @At(value = "INVOKE", target = "Lnet/minecraft/enchantment/Enchantment;getMaxLevel()I"))
	private int grimwake$smithEnchantmentLimit(class_1887 enchantment) {
		// Only a server player with an active blacksmith gets the adjusted cap; any other handler
		// owner sees exactly what getMaxLevel returned.
		int configured = enchantment.method_8183();
		return this.field_22482 instanceof class_3222 serverPlayer
				&& VillageBlacksmith.active(serverPlayer)
				? BlacksmithCraftRules.enchantLimit(configured)
				: configured;
	}

	@Inject(method = "onTakeOutput", at = @At("HEAD"))
	private void grimwake$quote(class_1657 player, class_1799 output, CallbackInfo ci) {
		this.grimwake$material = this.field_22480.method_5438(1).method_7972();
		this.grimwake$free = player instanceof class_3222 serverPlayer
				&& !this.grimwake$material.method_7960()
				&& BlacksmithCrafting.saveMaterials(serverPlayer);
	}

	@Redirect(
			method = "onTakeOutput",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/inventory/Inventory;setStack(ILnet/minecraft/item/ItemStack;)V")
	)
	private void grimwake$saveMaterial(class_1263 inventory, int slot, class_1799 stack) {
		// Only the write to slot 1 of field_22480 is dropped while free is set; every other
		// setStack in onTakeOutput goes through as called.
		if (!this.grimwake$free || inventory != this.field_22480 || slot != 1) {
			inventory.method_5447(slot, stack);
		}
	}

	@Redirect(
			method = "onTakeOutput",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/item/ItemStack;decrement(I)V")
	)
	private void grimwake$skipMaterial(class_1799 stack, int count) {
		// While free is set, every decrement call inside onTakeOutput is skipped, not only one
		// aimed at the material.
		if (!this.grimwake$free) {
			stack.method_7934(count);
		}
	}

	@Inject(method = "onTakeOutput", at = @At("TAIL"))
	private void grimwake$paidWork(class_1657 player, class_1799 output, CallbackInfo ci) {
		if (player instanceof class_3222 serverPlayer) {
			if (this.grimwake$free) {
				BlacksmithCrafting.conserved(serverPlayer);
			}
			// Progress is only awarded when slot 1 held a material at the head of the call; the
			// key is built from the output item's registry id.
			if (!this.grimwake$material.method_7960()) {
				BlacksmithCraftProgress.award(
						serverPlayer,
						output,
						"anvil:" + class_7923.field_41178.method_10221(output.method_7909()),
						5
				);
			}
		}
		// Reset whatever the player type, so a later take cannot see a stale flag or material.
		this.grimwake$free = false;
		this.grimwake$material = class_1799.field_8037;
	}
}
