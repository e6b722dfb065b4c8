/*
 * Overrides the fog range after the target's applyFog has run, but only when the camera entity
 * exists, EldritchClient reports it as active, and the fog type is field_20946. In phase mode or
 * in the field_25179 dimension, fog runs from 6 to at most 44. Otherwise, when the entity is
 * submerged in the field_15517 fluid tag, fog starts at zero and ends at most 80.
 */
package dev.prince.grimwake.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.prince.grimwake.client.EldritchClient;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_3486;
import net.minecraft.class_4184;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_758.class)
public abstract class EldritchVisionMixin {
	/**
	 * Injecting at TAIL lets these values replace whatever range the original method set. Math.min
	 * keeps fog inside the view distance: a viewDistance of 32 gives an end of 32, not 44.
	 */
	@Inject(method = "applyFog", at = @At("TAIL"))
	private static void grimwake$abyssSight(class_4184 camera, class_758.class_4596 fogType, float viewDistance,
			boolean thickFog, float tickDelta, CallbackInfo callback) {
		class_1297 entity = camera.method_19331();
		if (entity == null || !EldritchClient.active(entity) || fogType != class_758.class_4596.field_20946) {
			return;
		}
		boolean near = EldritchClient.phase(entity)
				|| entity.method_37908().method_27983() == class_1937.field_25179;
		if (near) {
			RenderSystem.setShaderFogStart(6.0F);
			RenderSystem.setShaderFogEnd(Math.min(viewDistance, 44.0F));
		} else if (entity.method_5777(class_3486.field_15517)) {
			RenderSystem.setShaderFogStart(0.0F);
			RenderSystem.setShaderFogEnd(Math.min(viewDistance, 80.0F));
		}
	}
}
