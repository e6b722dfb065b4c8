/*
 * Hands each entity passed to spawnEntity on class_3218 to HunterSimplyBowsCompat.spawned at HEAD,
 * before the spawn runs; it fires for every spawn, whether or not a begin/end scope is open.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterSimplyBowsCompat;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3218.class)
public abstract class HunterSimplySpawnMixin {
	@Inject(method = "spawnEntity", at = @At("HEAD"))
	private void grimwake$arrow(class_1297 entity, CallbackInfoReturnable<Boolean> info) {
		HunterSimplyBowsCompat.spawned(entity);
	}
}
