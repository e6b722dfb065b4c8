/*
 * Cancels the underwater overlay before it draws when the camera entity is the local player and
 * EldritchClient reports that player as active. Any other camera entity keeps the normal overlay.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.EldritchClient;

import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4603.class)
public abstract class EldritchWaterOverlayMixin {
	@Inject(method = "renderUnderwaterOverlay", at = @At("HEAD"), cancellable = true)
	private static void grimwake$clearWater(class_310 client, class_4587 matrices, CallbackInfo callback) {
		// The null check comes first so that active is only ever asked about a non-null player,
		// and only when that player is also the camera entity.
		if (client.field_1724 != null && client.method_1560() == client.field_1724
				&& EldritchClient.active(client.field_1724)) {
			callback.cancel();
		}
	}
}
