/*
 * Tracks class_8538 instances as its two static factories create them, and swaps their render
 * layer on request. Each instance from of is registered with its font id and a false flag, and
 * each from ofIntensity with true. getRenderLayer returns SculkPortalTextLayer.replace's layer
 * when that is non-null, calling used() first, and otherwise keeps vanilla's layer.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.SculkPortalTextLayer;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_8538;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_8538.class)
public abstract class SculkPortalTextLayerMixin {
	@Inject(method = "of", at = @At("RETURN"))
	private static void grimwake$colorFont(class_2960 fontId, CallbackInfoReturnable<class_8538> cir) {
		SculkPortalTextLayer.register(cir.getReturnValue(), fontId, false);
	}

	@Inject(method = "ofIntensity", at = @At("RETURN"))
	private static void grimwake$monoFont(class_2960 fontId, CallbackInfoReturnable<class_8538> cir) {
		SculkPortalTextLayer.register(cir.getReturnValue(), fontId, true);
	}

	@Inject(method = "getRenderLayer", at = @At("RETURN"), cancellable = true)
	private void grimwake$readableLabels(class_327.class_6415 displayMode, CallbackInfoReturnable<class_1921> cir) {
		class_1921 layer = SculkPortalTextLayer.replace(cir.getReturnValue());
		if (layer == null) return;
		SculkPortalTextLayer.used();
		cir.setReturnValue(layer);
	}
}
