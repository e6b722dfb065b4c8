package dev.prince.grimwake.goblin.mixin;

import dev.prince.grimwake.goblin.GoblinStealth;

import net.minecraft.class_1308;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stealth for mobs: hidden entities cannot be set as a target, and {@link GoblinStealth} gets a chance
 * to make the mob forget hidden targets every tick.
 */
@Mixin(class_1308.class)
public abstract class GoblinMobMixin {

	/** Setting a hidden target clears the target and stops navigation instead. */
	@Inject(method = "method_5980(Lnet/minecraft/class_1309;)V", at = @At("HEAD"), cancellable = true, remap = false)
	private void grimwake$hiddenTarget(class_1309 target, CallbackInfo info) {
		if (!GoblinStealth.hidden(target)) return;
		class_1308 mob = (class_1308) (Object) this;
		// This nested call re-enters the handler with a null target, so it returns only if
		// hidden(null) is false.
		mob.method_5980(null);
		mob.method_5942().method_6340();
		// Cancel so the hidden target is never assigned.
		info.cancel();
	}

	/**
	 * HEAD of every tick, before the mob's own tick logic runs.
	 */
	@Inject(method = "method_5773()V", at = @At("HEAD"), remap = false)
	private void grimwake$forgetHidden(CallbackInfo info) {
		GoblinStealth.forget((class_1308) (Object) this);
	}
}
