/*
 * Attaches a smith UUID, a guard rank and a last-hurt age to each class_1439 entity through
 * BlacksmithIronGuard.Carrier. Each movement tick calls BlacksmithIronGuard.tick, and an attack is
 * refused when allowedAttack rejects a living target. The smith and rank are kept in the entity's
 * custom NBT, while the last-hurt age goes back to -1 on every load.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithIronGuard;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1439.class)
public abstract class BlacksmithIronGuardMixin implements BlacksmithIronGuard.Carrier {
	@Unique
	private UUID grimwake$smith;
	@Unique
	private int grimwake$rank;
	/**
	 * -1 marks that no hurt has been recorded; the age is never saved.
	 */
	@Unique
	private int grimwake$lastHurt = -1;

	@Override
	public UUID grimwake$smith() { return this.grimwake$smith; }

	@Override
	public void grimwake$smith(UUID smith) { this.grimwake$smith = smith; }

	@Override
	public int grimwake$rank() { return this.grimwake$rank; }

	@Override
	public void grimwake$rank(int rank) { this.grimwake$rank = rank; }

	@Override
	public int grimwake$lastHurt() { return this.grimwake$lastHurt; }

	@Override
	public void grimwake$lastHurt(int age) { this.grimwake$lastHurt = age; }

	@Inject(method = "tickMovement", at = @At("HEAD"))
	private void grimwake$defendNearby(CallbackInfo info) {
		BlacksmithIronGuard.tick((class_1439) (Object) this);
	}

	@Inject(method = "tryAttack", at = @At("HEAD"), cancellable = true)
	private void grimwake$neverHitSmith(
			class_1297 entity,
			CallbackInfoReturnable<Boolean> info
	) {
		// Only living targets are checked; the false return ends tryAttack before its body runs.
		if (entity instanceof class_1309 target
				&& !BlacksmithIronGuard.allowedAttack(
						(class_1439) (Object) this,
						target
		)) {
			info.setReturnValue(false);
		}
	}

	@Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
	private void grimwake$saveSmith(class_2487 nbt, CallbackInfo info) {
		// Rank is written only together with a smith, so an unlinked guard stores neither key.
		if (this.grimwake$smith != null) {
			nbt.method_25927("GrimwakeSmith", this.grimwake$smith);
			nbt.method_10569("GrimwakeGuardRank", this.grimwake$rank);
		}
	}

	@Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
	private void grimwake$readSmith(class_2487 nbt, CallbackInfo info) {
		this.grimwake$smith = nbt.method_25928("GrimwakeSmith")
				? nbt.method_25926("GrimwakeSmith")
				: null;
		// Clamped to 0..2, so a stored 5 loads as 2 and a stored -1 loads as 0.
		this.grimwake$rank = Math.max(
				0,
				Math.min(2, nbt.method_10550("GrimwakeGuardRank"))
		);
		this.grimwake$lastHurt = -1;
	}
}
