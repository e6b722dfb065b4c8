/*
 * Runs at the head of spawnEntity on class_3218, so HunterArrowOils.spawned sees each entity
 * before the spawn proceeds; it fires for every spawn, not only inside a begin/end pair.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterArrowOils;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3218.class)
public abstract class HunterOilSpawnMixin {
	@Inject(method = "spawnEntity", at = @At("HEAD"))
	private void grimwake$oil(class_1297 entity, CallbackInfoReturnable<Boolean> info) {
		HunterArrowOils.spawned(entity);
	}
}
