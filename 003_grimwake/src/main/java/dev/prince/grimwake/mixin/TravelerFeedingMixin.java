/*
 * Hooks the Traveler's Backpack FeedingUpgrade so BackpackFeedingCompat decides which stacks may
 * be eaten and wraps the use-item callback fired while feeding. @Pseudo and remap = false let the
 * mixin name a class outside Minecraft that may be absent. TravelerBackpackMixinPlugin decides
 * whether the mixin is applied at all.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.BackpackFeedingCompat;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tiviacz.travelersbackpack.inventory.upgrades.feeding.FeedingUpgrade", remap = false)
public abstract class TravelerFeedingMixin {
	@Inject(method = "canEat", at = @At("HEAD"), cancellable = true, remap = false)
	private void grimwake$feedingDiet(class_1657 player, class_1799 stack, CallbackInfoReturnable<Boolean> cir) {
		// Forbidden stacks return false before canEat's own checks run. Allowed stacks fall
		// through to the original logic.
		if (BackpackFeedingCompat.forbidden(player, stack)) cir.setReturnValue(false);
	}

	/**
	 * Both redirects hand the call to BackpackFeedingCompat.callback with the original callback
	 * instance. require = 0 lets either one miss without error, and the plugin's postApply warns
	 * when neither landed.
	 */
	@Redirect(
			method = "tryFeedingStack",
			at = @At(
					value = "INVOKE",
					target = "Lnet/fabricmc/fabric/api/event/player/UseItemCallback;interact(Lnet/minecraft/entity/player/PlayerEntity;Lnet/minecraft/world/World;Lnet/minecraft/util/Hand;)Lnet/minecraft/util/TypedActionResult;",
					remap = false
			),
			require = 0,
			remap = false
	)
	private class_1271<class_1799> grimwake$namedCallback(
			UseItemCallback callback, class_1657 player, class_1937 level, class_1268 hand) {
		return BackpackFeedingCompat.callback(callback, player, level, hand);
	}

	// Optional fallback for a callback call whose descriptor uses intermediary names.
	@Redirect(
			method = "tryFeedingStack",
			at = @At(
					value = "INVOKE",
					target = "Lnet/fabricmc/fabric/api/event/player/UseItemCallback;interact(Lnet/minecraft/class_1657;Lnet/minecraft/class_1937;Lnet/minecraft/class_1268;)Lnet/minecraft/class_1271;",
					remap = false
			),
			require = 0,
			remap = false
	)
	private class_1271<class_1799> grimwake$intermediaryCallback(
			UseItemCallback callback, class_1657 player, class_1937 level, class_1268 hand) {
		return BackpackFeedingCompat.callback(callback, player, level, hand);
	}
}
