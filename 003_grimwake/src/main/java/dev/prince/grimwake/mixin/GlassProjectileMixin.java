/*
 * Hands each class_1676 instance to GlassShulker.projectile at the head of every tick, before the
 * target's own tick logic runs, so that method can act on the projectile first.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.GlassShulker;

import net.minecraft.class_1676;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1676.class)
public abstract class GlassProjectileMixin {
	@Inject(method = "tick", at = @At("HEAD"))
	private void grimwake$glassTrajectory(CallbackInfo ci) {
		GlassShulker.projectile((class_1676) (Object) this);
	}
}
