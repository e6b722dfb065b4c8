package dev.prince.grimwake.mixin;

import dev.prince.grimwake.CeilingWalking;

import java.util.Set;

import net.minecraft.class_2709;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Detaches a player from the ceiling before any server-side teleport. */
@Mixin(class_3222.class)
public abstract class CeilingServerPlayerMixin
{
	/** Releases the ceiling attachment without a jump. */
	private void grimwake$externalTeleport() { CeilingWalking.detach((class_3222) (Object) this, false); }

	/** Covers the requested teleport paths. */
	@Inject(method = {"requestTeleport(DDD)V", "requestTeleportAndDismount(DDD)V", "requestTeleportOffset(DDD)V"}, at = @At("HEAD"))
	private void grimwake$requestedTeleport(double x, double y, double z, CallbackInfo ci) { grimwake$externalTeleport(); }

	/** Covers teleports with relative position flags. */
	@Inject(method = "teleport(Lnet/minecraft/server/world/ServerWorld;DDDLjava/util/Set;FF)Z", at = @At("HEAD"))
	private void grimwake$flaggedTeleport(class_3218 world, double x, double y, double z, Set<class_2709> flags, float yaw, float pitch, CallbackInfoReturnable<Boolean> cir) { grimwake$externalTeleport(); }

	/** Covers teleports into a given world. */
	@Inject(method = "teleport(Lnet/minecraft/server/world/ServerWorld;DDDFF)V", at = @At("HEAD"))
	private void grimwake$worldTeleport(class_3218 world, double x, double y, double z, float yaw, float pitch, CallbackInfo ci) { grimwake$externalTeleport(); }

}
