/*
 * Makes BowUser.hasInfiniteAmmo return true whenever HunterSimplyBowsCompat.free(user) holds,
 * after the original result has been computed; otherwise the original result stands. It can turn
 * false into true but never the reverse.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterSimplyBowsCompat;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.sweenus.simplybows.util.BowUser", remap = false)
public abstract class HunterSimplyBowUserMixin {
	@Inject(method = "hasInfiniteAmmo", at = @At("RETURN"), cancellable = true, remap = false)
	private static void grimwake$fan(class_1309 user, class_1799 bow, class_1799 ammo, CallbackInfoReturnable<Boolean> info) {
		if (HunterSimplyBowsCompat.free(user)) info.setReturnValue(true);
	}
}
