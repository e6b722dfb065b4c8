/*
 * Gives every class_1308 mob a SummonCompanions.Bond and the Carrier hooks that SummonCompanions
 * drives it through. Each tick ends with SummonCompanions.tick, and target changes can be vetoed.
 * The bond is saved and loaded with the mob's custom NBT under the GrimwakeCompanion key.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.SummonCompanions;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1355;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1308.class)
public abstract class SummonCompanionMixin implements SummonCompanions.Carrier {
	@Shadow
	protected class_1355 field_6201;

	@Unique
	private final SummonCompanions.Bond grimwake$companion = new SummonCompanions.Bond();

	@Override
	public SummonCompanions.Bond grimwake$bond() {
		return this.grimwake$companion;
	}

	@Override
	public void grimwake$install(class_1352 ai) {
		// Hands the goal to the shadowed field_6201 with 0 as its first argument.
		this.field_6201.method_6277(0, ai);
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void grimwake$drive(CallbackInfo ci) {
		SummonCompanions.tick((class_1308) (Object) this);
	}

	@Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
	private void grimwake$safeTarget(class_1309 target, CallbackInfo ci) {
		// Cancelling at HEAD keeps the previous target whenever acceptTarget rejects the new one.
		if (!SummonCompanions.acceptTarget((class_1308) (Object) this, target)) ci.cancel();
	}

	@Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
	private void grimwake$save(class_2487 nbt, CallbackInfo ci) {
		// Bonds without an owner are not written, so a later load finds no key and keeps the fresh
		// Bond.
		if (this.grimwake$companion.owner != null) {
			nbt.method_10566("GrimwakeCompanion", this.grimwake$companion.save());
		}
	}

	@Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
	private void grimwake$read(class_2487 nbt, CallbackInfo ci) {
		if (nbt.method_10545("GrimwakeCompanion")) {
			this.grimwake$companion.read(nbt.method_10562("GrimwakeCompanion"));
		}
	}
}
