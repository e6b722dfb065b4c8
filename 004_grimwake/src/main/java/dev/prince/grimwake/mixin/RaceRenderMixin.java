package dev.prince.grimwake.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.prince.grimwake.WolfForms;
import dev.prince.grimwake.client.Performance;
import dev.prince.grimwake.client.RaceRenderer;

import net.minecraft.class_1002;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_922;
import net.minecraft.class_980;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Renders a player's race form: draws the form body after the entity, hides the player's own skin while a form is
 * active, and filters or scales the feature layers to match the form.
 */
@Mixin(class_922.class)
public abstract class RaceRenderMixin {
    /**
     * Runs at TAIL for every living entity; only players reach RaceRenderer, which decides whether
     * anything is drawn.
     */
    @Inject(method = "render(Lnet/minecraft/entity/LivingEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V", at = @At("TAIL"))
    private void grimwake$body(class_1309 entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertices, int light, CallbackInfo ci) {
        if (entity instanceof class_742 player) {
            RaceRenderer.render(player, yaw, tickDelta, matrices, vertices, light);
        }
    }

    /** Hides the player's own skin under an active form; a null layer skips the base model. */
    @Inject(method = "getRenderLayer", at = @At("RETURN"), cancellable = true)
    private void grimwake$hideSkin(class_1309 entity, boolean showBody, boolean translucent, boolean showOutline, CallbackInfoReturnable<class_1921> cir) {
        // The check runs after vanilla picks its layer and overrides it only for active forms.
        if (RaceRenderer.active(entity)) {
            cir.setReturnValue(null);
        }
    }

    /** Filters feature layers for race forms and scales the remaining ones with the form's body. */
    @WrapOperation(method = "render(Lnet/minecraft/entity/LivingEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/entity/feature/FeatureRenderer;render(Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;ILnet/minecraft/entity/Entity;FFFFFF)V"))
    private void grimwake$features(class_3887 feature, class_4587 matrices, class_4597 vertices, int light, class_1297 entity, float limbSwing, float limbSwingAmount, float tickDelta, float animationProgress, float headYaw, float headPitch, Operation<Void> original) {
        // A null owner means the race filters below do not apply.
        var owner = RaceRenderer.owner(entity);
        if (owner != null) {
            // This check comes before the distance check, so in first person even nearby layers
            // other than class_989 are dropped.
            if (RaceRenderer.firstPerson(owner) && !(feature instanceof class_989)) {
                return; // In first person only the held item layer draws.
            }
            if (feature instanceof class_1002 || feature instanceof class_980) {
                // Only class_1002 and class_980 layers are limited by distance; other layers draw
                // at any range.
                if (!Performance.nearby(owner)) {
                    return; // Skipped unless the owner is near the local player.
                }
            }
        }

        // A player in wolf form draws no feature layers.
        if (entity instanceof class_1657 player && WolfForms.active(player)) {
            return;
        }

        if (entity instanceof class_742 player && RaceRenderer.active(player)) {
            // The match is by class-name prefix, so a mod class under a net.minecraft. package
            // would also be skipped.
            if (feature.getClass().getName().startsWith("net.minecraft.")) {
                return; // Vanilla features are skipped on a form; features from other mods still draw.
            }
            float scale = RaceRenderer.featureScale(player);
            // Scales within 0.01 of 1, such as 0.995, draw unscaled without touching the matrix
            // stack.
            if (Math.abs(scale - 1.0f) > 0.01f) {
                // The push is paired with the pop in finally, so the stack stays balanced even if
                // the feature throws.
                matrices.method_22903();
                try {
                    // Scaling happens about y = 1.501, not the origin: y' = (y − 1.501)·s + 1.501.
                    // At s = 0.5, y = 0 maps to 0.7505.
                    matrices.method_46416(0.0f, 1.501f, 0.0f);
                    matrices.method_22905(scale, scale, scale);
                    matrices.method_46416(0.0f, -1.501f, 0.0f);
                    original.call(feature, matrices, vertices, light, entity, limbSwing, limbSwingAmount, tickDelta, animationProgress, headYaw, headPitch);
                } finally {
                    matrices.method_22909();
                }
                // Return so the unscaled call below does not draw the feature a second time.
                return;
            }
        }
        original.call(feature, matrices, vertices, light, entity, limbSwing, limbSwingAmount, tickDelta, animationProgress, headYaw, headPitch);
    }
}
