package dev.prince.grimwake.goblinloot.mixin;

import dev.prince.grimwake.goblinloot.MinecellsLoot;

import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.zestyblaze.lootr.api.blockentity.ILootBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes Lootr treat Minecells chests as refreshing, and records whether the
 * chest being checked is one of them. */
@Mixin(targets = "net.zestyblaze.lootr.config.ConfigManager", remap = false)
public abstract class LootrRefreshMixin {
	@Inject(method = "isRefreshing(Lnet/minecraft/class_3218;Lnet/zestyblaze/lootr/api/blockentity/ILootBlockEntity;)Z",
		at = @At("RETURN"), cancellable = true)
	private static void grimwake$minecellsRefresh(class_3218 world, ILootBlockEntity chest,
			CallbackInfoReturnable<Boolean> cir) {
		class_2960 table = null;
		try {
			// Lootr may throw or lack the method. The table then stays null and counts as not
			// ours.
			table = chest == null ? null : chest.getTable();
		} catch (RuntimeException | LinkageError e) {
			//no table available: Lootr's own answer stands
		}
		boolean ours = MinecellsLoot.minecellsChest(table);
		// Set on every check, so a non-Minecells chest clears a flag left by an earlier one. The
		// value is per thread.
		MinecellsLoot.REFRESHING.set(ours);
		//Minecells chests always refresh
		if (ours && !Boolean.TRUE.equals(cir.getReturnValue())) cir.setReturnValue(true);
	}
}
