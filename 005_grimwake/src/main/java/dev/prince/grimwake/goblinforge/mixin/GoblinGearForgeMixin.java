/*
 * Hooks GoblinGear's static methods to hand goblin-forge work to GoblinForge: lore runs after
 * prepare finishes, and crafting and full-set updates run before their bodies. GoblinGear's own
 * attribute computation is skipped outright, and the full-set method's 8.0 constant becomes 7.0.
 */
package dev.prince.grimwake.goblinforge.mixin;

import com.google.common.collect.Multimap;

import dev.prince.grimwake.goblinforge.GoblinForge;

import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.prince.grimwake.goblin.GoblinGear", remap = false)
public abstract class GoblinGearForgeMixin {
	@Inject(method = "attributes", at = @At("HEAD"), cancellable = true)
	private static void grimwake$forgeAttributes(class_1799 stack, class_1304 slot,
			Multimap<class_1320, class_1322> base,
			CallbackInfoReturnable<Multimap<class_1320, class_1322>> cir) {
		// Cancels at the head, so GoblinGear's own attribute changes never run and the incoming
		// base map is returned unchanged.
		cir.setReturnValue(base);
	}

	@Inject(method = "prepare", at = @At("RETURN"))
	private static void grimwake$forgeLore(class_1799 stack, CallbackInfo ci) {
		GoblinForge.afterPrepare(stack);
	}

	@Inject(method = "crafted", at = @At("HEAD"))
	private static void grimwake$forgeCrafted(class_1799 stack, class_1657 player, CallbackInfo ci) {
		GoblinForge.beforeCrafted(stack, player);
	}

	@Inject(method = "updateFullSet", at = @At("HEAD"))
	private static void grimwake$alloySetValue(class_3222 p, boolean goblin, CallbackInfo ci) {
		GoblinForge.beforeFullSet(p);
	}

	/**
	 * With no ordinal given, every 8.0 double literal in updateFullSet reads as 7.0.
	 */
	@ModifyConstant(method = "updateFullSet",
		constant = @Constant(doubleValue = 8.0))
	private static double grimwake$alloySet(double original) {
		return 7.0;
	}
}
