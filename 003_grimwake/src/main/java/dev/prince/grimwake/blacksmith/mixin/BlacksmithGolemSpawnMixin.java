package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithIronGuard;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * A golem the carved pumpkin builds during a blacksmith's placement is upgraded before it joins
 * the world.
 */
@Mixin(targets = "net.minecraft.class_2276")
public class BlacksmithGolemSpawnMixin {
	@ModifyArg(method = "method_45455", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/class_1937;method_8649(Lnet/minecraft/class_1297;)Z"))
	private static class_1297 grimwake$upgradePlacement(class_1297 entity) {
		return BlacksmithIronGuard.upgradePlacement(entity);
	}
}
