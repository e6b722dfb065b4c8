/*
 * Item stacks hand three of their results to GoblinGear. The durability and attribute-modifier
 * getters pass the value the original method computed to GoblinGear and return whatever it gives
 * back. The crafted hook forwards the stack and the crafting player once the original method has
 * finished. No state is kept here.
 */
package dev.prince.grimwake.goblin.mixin;

import com.google.common.collect.Multimap;

import dev.prince.grimwake.goblin.GoblinGear;

import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gear stats: lets {@link GoblinGear} adjust an item stack's durability and attribute modifiers,
 * and tells it when a stack is crafted.
 */
@Mixin(class_1799.class)
public abstract class GoblinGearStackMixin {

	/**
	 * Runs at every return point, so GoblinGear always receives the finished vanilla durability.
	 * Its answer replaces that durability even when nothing changed.
	 */
	@Inject(method = "method_7936()I", at = @At("RETURN"), cancellable = true, remap = false)
	private void grimwake$durability(CallbackInfoReturnable<Integer> cir) {
		// The cast through Object is needed because the mixin class is not a class_1799 at compile
		// time.
		cir.setReturnValue(GoblinGear.durability((class_1799) (Object) this, cir.getReturnValue()));
	}

	@Inject(method = "method_7926(Lnet/minecraft/class_1304;)Lcom/google/common/collect/Multimap;",
			at = @At("RETURN"), cancellable = true, remap = false)
	private void grimwake$itemStats(class_1304 slot,
			CallbackInfoReturnable<Multimap<class_1320, class_1322>> cir) {
		// GoblinGear gets the slot together with the original modifier map, and its result becomes
		// the stack's modifiers for that slot.
		cir.setReturnValue(GoblinGear.attributes((class_1799) (Object) this, slot, cir.getReturnValue()));
	}

	/** Notifies {@link GoblinGear} when the stack has been crafted by a player. */
	@Inject(method = "method_7982(Lnet/minecraft/class_1937;Lnet/minecraft/class_1657;I)V",
			at = @At("TAIL"), remap = false)
	private void grimwake$crafted(class_1937 world, class_1657 player, int resultCount, CallbackInfo ci) {
		// TAIL places this after the original body, so any state that body set on the stack is
		// already visible.
		GoblinGear.crafted((class_1799) (Object) this, player);
	}
}
