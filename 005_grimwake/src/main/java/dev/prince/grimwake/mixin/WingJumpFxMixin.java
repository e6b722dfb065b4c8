package dev.prince.grimwake.mixin;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2394;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Changes the effects of WingJump.flap: a different flap sound, and no particles.
 */
@Mixin(targets = "dev/prince/grimwake/wingjump/WingJump")
public abstract class WingJumpFxMixin {

	/** Plays the flap with a bee sound instead of the original one. */
	@Redirect(method = "flap",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/class_1937;method_43128(Lnet/minecraft/class_1657;DDDLnet/minecraft/class_3414;Lnet/minecraft/class_3419;FF)V",
					remap = false))
	private static void grimwake$beeBuzz(
			class_1937 world, class_1657 player, double x, double y, double z,
			class_3414 sound, class_3419 category, float volume, float pitch) {
		// Only the sound argument is replaced. The position, category, volume and pitch chosen by
		// flap pass through unchanged.
		world.method_43128(player, x, y, z, class_3417.field_20605, category, volume, pitch);
	}

	/** Spawns none of the particles at the player's feet. */
	@Redirect(method = "flap",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/class_3218;method_14199(Lnet/minecraft/class_2394;DDDIDDDD)I",
					remap = false))
	private static int grimwake$removeFootPuffs(class_3218 world, class_2394 particle,
			double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
		// method_14199 is never called here. Returning 0 reports to flap that no particles were
		// spawned.
		return 0;
	}
}
