/*
 * Drives a form model's pose from the player that RaceRenderer.owner links to the rendered entity.
 * The setAngles call inside render is wrapped: riding, sneaking, leaning and arm poses are saved,
 * overwritten from the owner, the original setAngles runs, first-person masking may hide parts,
 * and FormMotion.apply adjusts the result. When render returns, the saved values are written back
 * so the shared model is unchanged for the next entity. Entities without an owner pass straight
 * through to the original setAngles.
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

/**
 * Poses a form's model from the player who owns it: riding, sneaking, leaning
 * and arm poses are taken from the player around setAngles, and the model's own
 * values are put back once the render returns.
 */
@Mixin(class_922.class)
public abstract class FormAnimationMixin {
    /**
     * The renderer holds a single saved pose, filled in grimwake$pose and consumed in
     * grimwake$restore. This flag is true only between those two steps, so a restore never writes
     * stale values.
     */
    @Unique
    private boolean grimwake$restorePose;
    @Unique
    private boolean grimwake$oldSneaking;
    @Unique
    private boolean grimwake$oldRiding;
    @Unique
    private float grimwake$oldLeaning;
    @Unique
    private class_572.class_573 grimwake$oldRight;
    @Unique
    private class_572.class_573 grimwake$oldLeft;

    @Inject(method = "render(Lnet/minecraft/entity/LivingEntity;FFLnet/minecraft/client/util/math/MatrixStack;"
            + "Lnet/minecraft/client/render/VertexConsumerProvider;I)V",
            at = @At("RETURN"))
    private void grimwake$restore(class_1309 e, float yaw, float delta, class_4587 matrices,
                                  class_4597 consumers, int light, CallbackInfo ci) {
        if (!grimwake$restorePose) return;
        grimwake$restorePose = false;
        // FormMotion.restore runs before the vanilla fields are put back, undoing whatever
        // FormMotion.apply changed during this render.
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

    @WrapOperation(method = "render(Lnet/minecraft/entity/LivingEntity;FFLnet/minecraft/client/util/math/MatrixStack;"
            + "Lnet/minecraft/client/render/VertexConsumerProvider;I)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/render/entity/model/EntityModel;setAngles(Lnet/minecraft/entity/Entity;FFFFF)V"))
    private void grimwake$pose(class_583 model, class_1297 entity, float limb, float speed,
                               float age, float yaw, float pitch, Operation<Void> original) {
        class_742 owner = RaceRenderer.owner(entity);
        if (owner == null) {
            original.call(model, entity, limb, speed, age, yaw, pitch);
            return;
        }
        // setAngles receives the entity's age plus the partial tick, so subtracting the whole-tick
        // age recovers the partial tick. For example, 120.25 minus 120 gives a delta of 0.25.
        float delta = age - entity.field_6012;
        float attack = FormMotion.prepare(owner, delta);
        grimwake$restorePose = true;
        grimwake$oldRiding = model.field_3449;
        // Riding is set on every model, biped or not, so sitting poses follow the player's vehicle
        // state.
        model.field_3449 = owner.method_5765();
        if (model instanceof class_572<?> biped) {
            grimwake$oldSneaking = biped.field_3400;
            grimwake$oldLeaning = biped.field_3396;
            grimwake$oldRight = biped.field_3395;
            grimwake$oldLeft = biped.field_3399;
            // arm poses follow the player's own model only while an attack is in progress
            class_591<?> playerModel = attack > 0.0f ? FormMotion.playerModelOf(owner) : null;
            biped.field_3395 = playerModel != null
                    ? playerModel.field_3395 : class_572.class_573.field_3409;
            biped.field_3399 = playerModel != null
                    ? playerModel.field_3399 : class_572.class_573.field_3409;
            biped.field_3400 = owner.method_18276();
            biped.field_3396 = owner.method_6024(delta);
        }
        // The original setAngles runs after the overrides so it reads the player's riding,
        // sneaking, lean and arm states.
        original.call(model, entity, limb, speed, age, yaw, pitch);
        // in first person only the arms stay visible
        if (RaceRenderer.maskFirstPerson && model instanceof class_572<?> b) {
            class_630 head = b.field_3398;
            class_630 hat = b.field_3394;
            class_630 body = b.field_3391;
            class_630 rightLeg = b.field_3392;
            // The head, hat, body and both legs are hidden, and for a player model the jacket and
            // both pants layers are hidden too, while the arms and sleeves keep their visibility.
            b.field_3397.field_3665 = false;
            rightLeg.field_3665 = false;
            body.field_3665 = false;
            hat.field_3665 = false;
            head.field_3665 = false;
            if (b instanceof class_591<?> playerModel) {
                class_630 jacket = playerModel.field_3483;
                class_630 rightPants = playerModel.field_3479;
                playerModel.field_3482.field_3665 = false;
                rightPants.field_3665 = false;
                jacket.field_3665 = false;
            }
        }
        // FormMotion.apply runs last, so it works on the angles the original setAngles has just
        // produced.
        FormMotion.apply(owner, entity, model, delta);
    }
}
