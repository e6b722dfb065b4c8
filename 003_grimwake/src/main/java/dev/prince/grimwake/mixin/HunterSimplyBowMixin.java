/*
 * Reworks SimplyBowItem's method_7840 and performStoppedUsing when that class is present. At the
 * head, HunterSimplyBowsCompat.begin(user) opens a scope that end() closes at each return of
 * method_7840. If HunterWeaponAmmo.ammo(user, bow) fails method_7960, the shot goes to
 * HunterWeaponAmmo.fireBow and the original body is skipped. Otherwise the original runs with its
 * method_7722 call routed through HunterArchery.pullTicks and its ammo decrement gated by
 * HunterSimplyBowsCompat.decide.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterArchery;
import dev.prince.grimwake.HunterSimplyBowsCompat;
import dev.prince.grimwake.HunterWeaponAmmo;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1753;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.sweenus.simplybows.item.unique.SimplyBowItem", remap = false)
public abstract class HunterSimplyBowMixin {
	@Inject(method = "method_7840", at = @At("HEAD"), cancellable = true, remap = false)
	private void grimwake$begin(
		class_1799 bow,
		class_1937 world,
		class_1309 user,
		int remainingUseTicks,
		CallbackInfo info
	) {
		HunterSimplyBowsCompat.begin(user);
		if (!HunterWeaponAmmo.ammo(user, bow).method_7960()) {
			// Only a class_3222 user fires; for any other user the original body is still
			// cancelled, with no shot.
			if (user instanceof class_3222 player) {
				// used is the number of ticks already held: method_7935 returning 100 with
				// remainingUseTicks 80 gives 20, which pullTicks adjusts before method_7722.
				var used = bow.method_7935() - remainingUseTicks;
				HunterWeaponAmmo.fireBow(player, bow, class_1753.method_7722(HunterArchery.pullTicks(player, used)));
			}
			// end() is called here because cancelling at HEAD returns before the RETURN injection
			// grimwake$end can run.
			HunterSimplyBowsCompat.end();
			info.cancel();
		}
	}

	@Redirect(method = "method_7840", at = @At(value = "INVOKE", target = "Lnet/sweenus/simplybows/item/unique/SimplyBowItem;method_7722(I)F", remap = false), remap = false)
	private float grimwake$draw(int usedTicks, class_1799 bow, class_1937 world, class_1309 user, int remainingUseTicks) {
		return class_1753.method_7722(HunterArchery.pullTicks(user, usedTicks));
	}

	@Redirect(method = "method_7840", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1799;method_7934(I)V", remap = false), remap = false)
	private void grimwake$consume(class_1799 ammo, int amount, class_1799 bow, class_1937 world, class_1309 user, int remainingUseTicks) {
		// The original decrement happens only when decide returns 0; any other result leaves the
		// ammo stack untouched.
		if (HunterSimplyBowsCompat.decide(user, ammo) == 0) ammo.method_7934(amount);
	}

	@Inject(method = "performStoppedUsing", at = @At("HEAD"), remap = false)
	private void grimwake$infinity(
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
		// Only the first ammo entry goes to decide and its result is discarded here; an empty list
		// skips the call.
		if (!ammo.isEmpty()) HunterSimplyBowsCompat.decide(user, ammo.get(0));
	}

	@Inject(method = "method_7840", at = @At("RETURN"), remap = false)
	private void grimwake$end(
		class_1799 bow,
		class_1937 world,
		class_1309 user,
		int remainingUseTicks,
		CallbackInfo info
	) {
		HunterSimplyBowsCompat.end();
	}
}
