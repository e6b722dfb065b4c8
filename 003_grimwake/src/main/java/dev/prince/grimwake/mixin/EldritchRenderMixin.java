package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.EldritchClient;

import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_583;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Renders active Eldritch entities translucent, with the body model drawn at
 * 30% of its alpha.
 */
@Mixin(class_922.class)
public abstract class EldritchRenderMixin<T extends class_1309>
{
	/**
	 * This carries state from getRenderLayer to the later render call. It is held per renderer, so
	 * it reflects the last entity whose layer was chosen.
	 */
	private boolean grimwake$abyssBody;

	/** Chooses a translucent render layer and remembers whether the rendered entity is active. */
	@Inject(method = "getRenderLayer", at = @At("HEAD"), cancellable = true)
	private void grimwake$translucent(T entity, boolean showBody, boolean translucent, boolean glowing, CallbackInfoReturnable<class_1921> cir)
	{
		grimwake$abyssBody = EldritchClient.active(entity);
		// An invisible active entity that is not drawn translucent falls through to vanilla's
		// layer choice.
		if (grimwake$abyssBody && (showBody || translucent))
		{
			@SuppressWarnings("unchecked")
			class_922<T, class_583<T>> renderer = (class_922<T, class_583<T>>) (Object) this;
			// The layer must blend for the scaled body alpha to show. For example, an alpha of 1.0
			// reaches the model as 0.3.
			cir.setReturnValue(class_1921.method_23580(renderer.method_3931(entity)));
		}
	}

	/** Scales the alpha passed to the body model's render call. */
	@ModifyArg(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/entity/model/EntityModel;render(Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumer;IIFFFF)V"), index = 7)
	private float grimwake$bodyAlpha(float alpha) { return grimwake$abyssBody ? alpha * 0.3F : alpha; }

}
