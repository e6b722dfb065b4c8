/*
 * Brackets two SimplyBowItem methods, method_7840 and performStoppedUsing, with
 * HunterArrowOils.begin(bow, user) at their head and HunterArrowOils.end() at their return, so
 * HunterArrowOils is open for the whole call. @Pseudo lets the mixin load even when that class is
 * absent, and remap = false keeps the target names exactly as written. HunterOilSpawnMixin reports
 * spawns to HunterArrowOils, including spawns made between begin and end.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterArrowOils;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.sweenus.simplybows.item.unique.SimplyBowItem", remap = false, priority = 1200)
public abstract class HunterOilSimplyBowMixin {
	@Inject(method = "method_7840", at = @At("HEAD"), remap = false)
	private void grimwake$begin(
		class_1799 bow,
		class_1937 world,
		class_1309 user,
		int remainingUseTicks,
		CallbackInfo info
	) {
		HunterArrowOils.begin(bow, user);
	}

	@Inject(method = "method_7840", at = @At("RETURN"), remap = false)
	private void grimwake$end(
		class_1799 bow,
		class_1937 world,
		class_1309 user,
		int remainingUseTicks,
		CallbackInfo info
	) {
		HunterArrowOils.end();
	}

	@Inject(method = "performStoppedUsing", at = @At("HEAD"), remap = false)
	private void grimwake$direct(
		class_1799 bow,
		class_1937 world,
		class_1309 user,
		int chargedTicks,
		float chargePercent,
		class_1268 hand,
		class_3218 serverWorld,
		List<class_1799> ammo,
		class_1309 target,
		CallbackInfo info
	) {
		// begin also runs here, so a call to performStoppedUsing gets its own begin/end pair
		// whether or not method_7840 is already running.
		HunterArrowOils.begin(bow, user);
	}

	@Inject(method = "performStoppedUsing", at = @At("RETURN"), remap = false)
	private void grimwake$directEnd(
		class_1799 bow,
		class_1937 world,
		class_1309 user,
		int chargedTicks,
		float chargePercent,
		class_1268 hand,
		class_3218 serverWorld,
		List<class_1799> ammo,
		class_1309 target,
		CallbackInfo info
	) {
		HunterArrowOils.end();
	}
}
