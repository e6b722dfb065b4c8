/*
 * Hooks the start of every entity move call. For a class_3222, GlassShulker.lavaEscape may cancel
 * the move outright. For any entity, the movement vector is replaced by the result of
 * GlassShulker.clipMovement.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.GlassShulker;

import net.minecraft.class_1297;
import net.minecraft.class_1313;
import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1297.class)
public abstract class GlassShellMoveMixin {
	@Inject(method = "move", at = @At("HEAD"), cancellable = true)
	private void grimwake$glassLava(class_1313 type, class_243 movement, CallbackInfo ci) {
		if ((Object) this instanceof class_3222 p && GlassShulker.lavaEscape(p, movement)) {
			ci.cancel();
		}
	}

	/**
	 * argsOnly at HEAD rewrites the movement parameter itself, so every later read inside move
	 * sees the clipped vector.
	 */
	@ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
	private class_243 grimwake$glassCollision(class_243 movement) {
		return GlassShulker.clipMovement((class_1297) (Object) this, movement);
	}
}
