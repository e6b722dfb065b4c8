/*
 * Attaches a weapon stack and four shot values (charge, power, punch, flame) to every class_1665
 * through HunterWeaponProjectile. The stack sits in the entity's data tracker, where
 * HunterProjectileRenderMixin reads it when drawing; the numbers are plain fields. Each hook tests
 * method_7960 on the stored weapon and acts only when it is false (a marked arrow); otherwise
 * vanilla code runs unchanged. For marked arrows, entity hits, block hits, player pickup and
 * failed validity checks are cancelled or handed to HunterWeaponAmmo, and all five values
 * round-trip through NBT.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterWeaponAmmo;
import dev.prince.grimwake.HunterWeaponProjectile;

import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1665.class)
public abstract class HunterProjectileMixin implements HunterWeaponProjectile {
	/**
	 * Registered in static init; grimwake$track then adds it to each instance with
	 * class_1799.field_8037 as the start value.
	 */
	@Unique private static final class_2940<class_1799> grimwake$FORM = class_2945.method_12791(class_1665.class, class_2943.field_13322);
	/**
	 * Until the five-argument grimwake$weapon runs, charge stays 1.0F and power, punch and flame
	 * stay 0.
	 */
	@Unique private float grimwake$charge = 1.0F;
	@Unique private int grimwake$power;
	@Unique private int grimwake$punch;
	@Unique private int grimwake$flame;

	@Unique private class_1665 grimwake$self() { return (class_1665) (Object) this; }

	@Inject(method = "initDataTracker", at = @At("TAIL"))
	private void grimwake$track(CallbackInfo info) { grimwake$self().method_5841().method_12784(grimwake$FORM, class_1799.field_8037); }

	@Override public class_1799 grimwake$weapon() { return grimwake$self().method_5841().method_12789(grimwake$FORM); }
	@Override public void grimwake$weapon(class_1799 stack, float charge, int power, int punch, int flame) {
		grimwake$self().method_5841().method_12778(grimwake$FORM, stack.method_7972());
		grimwake$charge = charge;
		grimwake$power = power;
		grimwake$punch = punch;
		grimwake$flame = flame;
	}
	@Override public float grimwake$charge() { return grimwake$charge; }
	@Override public int grimwake$power() { return grimwake$power; }
	@Override public int grimwake$punch() { return grimwake$punch; }
	@Override public int grimwake$flame() { return grimwake$flame; }

	@Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
	private void grimwake$save(class_2487 nbt, CallbackInfo info) {
		// Unmarked arrows write no keys, so grimwake$read later finds no GrimwakeWeapon and keeps
		// the defaults.
		if (!grimwake$weapon().method_7960()) {
			nbt.method_10566("GrimwakeWeapon", grimwake$weapon().method_7953(new class_2487()));
			nbt.method_10548("GrimwakeCharge", grimwake$charge);
			nbt.method_10569("GrimwakePower", grimwake$power);
			nbt.method_10569("GrimwakePunch", grimwake$punch);
			nbt.method_10569("GrimwakeFlame", grimwake$flame);
		}
	}

	@Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
	private void grimwake$read(class_2487 nbt, CallbackInfo info) {
		if (nbt.method_10545("GrimwakeWeapon")) {
			// The other four keys are read only because GrimwakeWeapon exists, matching
			// grimwake$save, which writes all five together; field_7572 is then set to
			// class_1666.field_7592 for each restored marked arrow.
			grimwake$weapon(class_1799.method_7915(nbt.method_10562("GrimwakeWeapon")), nbt.method_10583("GrimwakeCharge"), nbt.method_10550("GrimwakePower"), nbt.method_10550("GrimwakePunch"), nbt.method_10550("GrimwakeFlame"));
			grimwake$self().field_7572 = class_1665.class_1666.field_7592;
		}
	}

	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void grimwake$expiry(CallbackInfo info) {
		// Example: a marked arrow whose world has field_9236 false and which
		// HunterWeaponAmmo.valid rejects calls finish and skips the rest of this tick; with
		// field_9236 true the check is skipped.
		if (!grimwake$weapon().method_7960() && !grimwake$self().method_37908().field_9236 && !HunterWeaponAmmo.valid(grimwake$self())) {
			HunterWeaponAmmo.finish(grimwake$self());
			info.cancel();
		}
	}

	@Inject(method = "onEntityHit", at = @At("HEAD"), cancellable = true)
	private void grimwake$hit(class_3966 hit, CallbackInfo info) {
		if (!grimwake$weapon().method_7960()) {
			// The vanilla hit is cancelled for every marked arrow, but HunterWeaponAmmo.hit runs
			// only when field_9236 is false.
			if (!grimwake$self().method_37908().field_9236) HunterWeaponAmmo.hit(grimwake$self(), hit.method_17782());
			info.cancel();
		}
	}

	@Inject(method = "onBlockHit", at = @At("HEAD"), cancellable = true)
	private void grimwake$block(class_3965 hit, CallbackInfo info) {
		if (!grimwake$weapon().method_7960()) {
			// Unlike the tick and hit hooks, finish runs here with no field_9236 check.
			HunterWeaponAmmo.finish(grimwake$self());
			info.cancel();
		}
	}

	@Inject(method = "onPlayerCollision", at = @At("HEAD"), cancellable = true)
	private void grimwake$pickup(class_1657 player, CallbackInfo info) {
		if (!grimwake$weapon().method_7960()) info.cancel();
	}
}
