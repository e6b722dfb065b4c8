/*
 * Lets a player's form drive the pose of the model used to render an entity. Around the model's
 * setAngles call, it saves the model's riding, sneaking, leaning and arm-pose fields and
 * overwrites them from the owning player. It then runs the original pose, optionally hides all but
 * the arms, and hands off to FormMotion.apply. At the return of render, the saved values are
 * written back so the shared model is unchanged for the next entity drawn with it.
 */
package dev.prince.grimwake.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.prince.grimwake.client.FormMotion;
import dev.prince.grimwake.client.RaceRenderer;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_922.class)
public abstract class FormAnimationMixin {
	/**
	 * Set only when the pose hook changed the model; the restore hook checks and clears it, so
	 * entities without an owner are never touched.
	 */
	@Unique
	private boolean grimwake$restorePose;
	@Unique
	private boolean grimwake$oldSneaking;
	@Unique
	private boolean grimwake$oldRiding;
	@Unique
	private float grimwake$oldLeaning;
	/**
	 * Saved arm poses are only written when the model is a class_572, and they are restored under
	 * the same check.
	 */
	@Unique
	private class_572.class_573 grimwake$oldRight;
	@Unique
	private class_572.class_573 grimwake$oldLeft;

	@WrapOperation(method = "render(Lnet/minecraft/entity/LivingEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/entity/model/EntityModel;setAngles(Lnet/minecraft/entity/Entity;FFFFF)V"))
	private void grimwake$pose(class_583 model, class_1297 entity, float limb, float speed, float age, float yaw,
			float pitch, Operation<Void> original) {
		// A null owner means no form applies, so the original setAngles runs unmodified and
		// nothing is saved.
		class_742 player = RaceRenderer.owner(entity);
		if (player == null) {
			original.call(model, entity, limb, speed, age, yaw, pitch);
			return;
		}
		// The age argument carries the partial tick on top of field_6012, so the difference is the
		// tick delta: age 120.25 with field_6012 at 120 gives 0.25.
		float tickDelta = age - entity.field_6012;
		float attack = FormMotion.prepare(player, tickDelta);
		// The flag is raised before any model field changes, so the restore hook writes back every
		// value saved below.
		grimwake$restorePose = true;
		grimwake$oldRiding = model.field_3449;
		model.field_3449 = player.method_5765();
		if (model instanceof class_572<?> biped) {
			grimwake$oldSneaking = biped.field_3400;
			grimwake$oldLeaning = biped.field_3396;
			grimwake$oldRight = biped.field_3395;
			grimwake$oldLeft = biped.field_3399;
			// A positive attack value from FormMotion.prepare copies both arm poses from the
			// player's own model; with no attack or no model, both arms fall back to field_3409.
			class_591<?> source = attack > 0.0F ? FormMotion.playerModelOf(player) : null;
			biped.field_3395 = source != null ? source.field_3395 : class_572.class_573.field_3409;
			biped.field_3399 = source != null ? source.field_3399 : class_572.class_573.field_3409;
			biped.field_3400 = player.method_18276();
			biped.field_3396 = player.method_6024(tickDelta);
		}
		original.call(model, entity, limb, speed, age, yaw, pitch);
		// Visibility is cleared after the original setAngles and before FormMotion.apply, for any
		// class_572 model while maskFirstPerson is set.
		if (RaceRenderer.maskFirstPerson && model instanceof class_572<?> b) {
			// Only the arms and sleeves stay visible
			class_630 head = b.field_3398, hat = b.field_3394, body = b.field_3391, rightLeg = b.field_3392;
			b.field_3397.field_3665 = false;
			rightLeg.field_3665 = false;
			body.field_3665 = false;
			hat.field_3665 = false;
			head.field_3665 = false;
			if (b instanceof class_591<?> s) {
				class_630 jacket = s.field_3483, rightPants = s.field_3479;
				s.field_3482.field_3665 = false;
				rightPants.field_3665 = false;
				jacket.field_3665 = false;
			}
		}
		// Runs last so its adjustments sit on top of the pose produced by the original setAngles.
		FormMotion.apply(player, entity, model, tickDelta);
	}

	@Inject(method = "render(Lnet/minecraft/entity/LivingEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V", at = @At("RETURN"))
	private void grimwake$restore(class_1309 e, float yaw, float delta, class_4587 matrices,
			class_4597 consumers, int light, CallbackInfo ci) {
		// Returns early when no pose was saved during this render, so values saved for an earlier
		// entity are never written onto this one.
		if (!grimwake$restorePose) {
			return;
		}
		grimwake$restorePose = false;
		// The model is fetched from the renderer through method_4038, and FormMotion.restore runs
		// on it before the saved fields are put back.
		class_583<? extends class_1309> model = ((class_922<?, ?>) (Object) this).method_4038();
		FormMotion.restore(model);
		model.field_3449 = grimwake$oldRiding;
		if (model instanceof class_572<?> biped) {
			biped.field_3400 = grimwake$oldSneaking;
			biped.field_3396 = grimwake$oldLeaning;
			biped.field_3395 = grimwake$oldRight;
			biped.field_3399 = grimwake$oldLeft;
		}
	}
}
