package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.CeilingClient;
import dev.prince.grimwake.client.RaceRenderer;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_4587;
import net.minecraft.class_7833;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Rotates the bodies of ceiling-walking players, and of entities rendered for such a player, around their center. */
@Mixin(class_922.class)
public abstract class CeilingRenderMixin
{
	/** Runs after the vanilla body transforms. */
	@Inject(method = "setupTransforms", at = @At("TAIL"))
	private void grimwake$ceilingModel(class_1309 e, class_4587 matrices, float age, float yaw, float delta, CallbackInfo ci)
	{
		// A non-player uses the roll of the player returned by RaceRenderer.owner, so it tilts
		// together with that player.
		class_1657 p = e instanceof class_1657 pl ? pl : RaceRenderer.owner(e);
		float angle = CeilingClient.angle(p);
		if (angle == 0F) return;
		// The shift up, the rotation and the shift back pivot about half of method_17682. For
		// example, 1.8 pivots at 0.9 instead of at the feet.
		double center = e.method_17682() / 2D;
		matrices.method_22904(0D, center, 0D);
		matrices.method_22907(class_7833.field_40718.rotationDegrees(angle));
		matrices.method_22904(0D, -center, 0D);
	}
}
