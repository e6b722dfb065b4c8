/*
 * Routes crossbow loading and firing through HunterWeaponAmmo and HunterArchery. When
 * HunterWeaponAmmo finds loaded or loadable ammo, use, loadProjectiles and shootAll are taken over
 * entirely. Otherwise normal loading runs, but a server player's single-arrow split becomes a
 * tagged one-item copy when HunterArchery.arrowSaving is positive, leaving the stack's count
 * alone. The per-thread saving value then tags the simulated copies too, and createArrow passes
 * tagged arrows to HunterArchery.savedProjectile.
 */
package dev.prince.grimwake.mixin;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1764.class)
public abstract class HunterCrossbowMixin {
	/**
	 * Holds the latest arrowSaving result within one loadProjectiles call on this thread: 0 means
	 * no saving, any positive value marks copies free, and 2 also marks them reserve. It is reset
	 * at the head of the call and removed at its return.
	 */
	@Unique
	private static final ThreadLocal<Integer> grimwake$saving = ThreadLocal.withInitial(() -> 0);

	@Inject(method = "loadProjectiles", at = @At("HEAD"))
	private static void grimwake$begin(class_1309 user, class_1799 bow, CallbackInfoReturnable<Boolean> ci) {
		grimwake$saving.set(0);
	}

	@Inject(method = "loadProjectiles", at = @At("RETURN"))
	private static void grimwake$end(class_1309 user, class_1799 bow, CallbackInfoReturnable<Boolean> ci) {
		grimwake$saving.remove();
	}

	@Unique
	private static class_1799 grimwake$copy(class_1799 ammo, int saving) {
		class_1799 copy = ammo.method_7972();
		copy.method_7939(1);
		copy.method_7948().method_10556("GrimwakeFreeArrow", true);
		copy.method_7948().method_10556("GrimwakeReserveArrow", saving == 2);
		return copy;
	}

	/**
	 * ordinal = 1 picks the second ItemStack parameter. Only calls with simulated set, after this
	 * thread stored a positive saving, get a tagged copy, so those projectiles carry the same tags
	 * as the first arrow.
	 */
	@ModifyVariable(method = "loadProjectile", ordinal = 1, at = @At("HEAD"), argsOnly = true)
	private static class_1799 grimwake$multishot(class_1799 ammo, class_1309 user, class_1799 bow,
			class_1799 original, boolean simulated, boolean creative) {
		return simulated && grimwake$saving.get() > 0 ? grimwake$copy(ammo, grimwake$saving.get()) : ammo;
	}

	@Redirect(method = "loadProjectile", at = @At(value = "INVOKE", target = "Lnet/minecraft/item/ItemStack;split(I)Lnet/minecraft/item/ItemStack;"))
	private static class_1799 grimwake$reserve(class_1799 ammo, int count, class_1309 user, class_1799 bow,
			class_1799 source, boolean simulated, boolean creative) {
		// Only a server player splitting exactly one item is considered; other users and counts
		// fall through to a normal split.
		if (user instanceof class_3222 p && count == 1) {
			int saving = dev.prince.grimwake.HunterArchery.arrowSaving(p, ammo);
			// Stored even when zero, so later simulated calls in the same load see the current
			// result instead of a stale one.
			grimwake$saving.set(saving);
			if (saving > 0) {
				return grimwake$copy(ammo, saving);
			}
		}
		return ammo.method_7971(count);
	}

	@Inject(method = "createArrow", at = @At("RETURN"))
	private static void grimwake$noPickup(class_1937 world, class_1309 user, class_1799 bow, class_1799 ammo,
			CallbackInfoReturnable<class_1665> ci) {
		// method_7985 is checked before method_7969 is read. Only stacks tagged by grimwake$copy
		// reach savedProjectile, with 2 for reserve arrows and 1 for free ones.
		if (ammo.method_7985() && ammo.method_7969().method_10577("GrimwakeFreeArrow")) {
			dev.prince.grimwake.HunterArchery.savedProjectile(ci.getReturnValue(),
					ammo.method_7969().method_10577("GrimwakeReserveArrow") ? 2 : 1);
		}
	}

	@ModifyArg(method = "shoot", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/World;spawnEntity(Lnet/minecraft/entity/Entity;)Z"), index = 0)
	private static class_1297 grimwake$finalPickup(class_1297 entity) {
		// An arrow carrying the grimwake.hunter_free_shot tag has its field_7572 set to field_7592
		// just before it is spawned.
		if (entity instanceof class_1665 a && a.method_5752().contains("grimwake.hunter_free_shot")) {
			a.field_7572 = class_1665.class_1666.field_7592;
		}
		return entity;
	}

	/**
	 * A crossbow holding HunterWeaponAmmo-loaded contents skips the original use. A server player
	 * fires immediately, and the result follows fireCrossbow's success. Any other user gets
	 * method_29237 when eligible and method_22431 otherwise.
	 */
	@Inject(method = "use", at = @At("HEAD"), cancellable = true)
	private void grimwake$use(class_1937 world, class_1657 user, class_1268 hand,
			CallbackInfoReturnable<class_1271<class_1799>> cir) {
		class_1799 bow = user.method_5998(hand);
		if (dev.prince.grimwake.HunterWeaponAmmo.loaded(bow).method_7960()) {
			return;
		}
		if (user instanceof class_3222 p) {
			cir.setReturnValue(dev.prince.grimwake.HunterWeaponAmmo.fireCrossbow(p, bow)
					? class_1271.method_22428(bow) : class_1271.method_22431(bow));
		} else {
			cir.setReturnValue(dev.prince.grimwake.HunterWeaponAmmo.eligible(user)
					? class_1271.method_29237(bow, true) : class_1271.method_22431(bow));
		}
	}

	@Inject(method = "loadProjectiles", at = @At("HEAD"), cancellable = true)
	private static void grimwake$load(class_1309 user, class_1799 bow, CallbackInfoReturnable<Boolean> cir) {
		// When HunterWeaponAmmo finds ammo for this crossbow, its load result replaces the
		// original loading. An empty result lets the original load run, including the saving hooks
		// above.
		if (!dev.prince.grimwake.HunterWeaponAmmo.ammo(user, bow).method_7960()) {
			cir.setReturnValue(dev.prince.grimwake.HunterWeaponAmmo.load(user, bow));
		}
	}

	@Inject(method = "shootAll", at = @At("HEAD"), cancellable = true)
	private static void grimwake$shoot(class_1937 world, class_1309 user, class_1268 hand, class_1799 bow, float speed,
			float divergence, CallbackInfo ci) {
		// The original shootAll runs only when nothing was loaded through HunterWeaponAmmo.
		// Otherwise it is cancelled for every user, and only server players actually fire.
		if (dev.prince.grimwake.HunterWeaponAmmo.loaded(bow).method_7960()) {
			return;
		}
		if (user instanceof class_3222 p) {
			dev.prince.grimwake.HunterWeaponAmmo.fireCrossbow(p, bow);
		}
		ci.cancel();
	}
}
