/*
 * After the humanoid model finishes its pose setup, hands the limb arguments, the flag field_3400
 * and five model parts to CeilingClient.notePose. It does so only while RaceRenderer.worldPass is
 * set, and only when the entity is a player or has a player owner according to RaceRenderer.owner.
 * Poses set up outside the world pass are ignored.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.CeilingClient;
import dev.prince.grimwake.client.RaceRenderer;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes the finished humanoid pose to {@link CeilingClient} during the world
 * render pass.
 */
@Mixin(class_572.class)
public abstract class CeilingLimbMixin {

    @Shadow public boolean field_3400;
    @Shadow @Final public class_630 field_3398;
    @Shadow @Final public class_630 field_3401;
    @Shadow @Final public class_630 field_27433;
    @Shadow @Final public class_630 field_3392;
    @Shadow @Final public class_630 field_3397;

    @Inject(method = "method_17087(Lnet/minecraft/class_1309;FFFFF)V", at = @At("TAIL"), require = 0)
    private void grimwake$ceilingPose(class_1309 entity, float limbSwing, float limbSwingAmount,
                                      float ageInTicks, float headYaw, float headPitch, CallbackInfo ci) {
        if (!RaceRenderer.worldPass) return;
        // A non-player model resolves to its owning player, and a null owner skips the note.
        class_1657 p = entity instanceof class_1657 player ? player : RaceRenderer.owner(entity);
        if (p == null) return;
        // limbSwing, ageInTicks and headPitch pass through, but headYaw is not forwarded. The
        // parts are the model's own part objects, read at TAIL, so notePose sees them as the model
        // left them.
        CeilingClient.notePose(p, limbSwing, limbSwingAmount, ageInTicks, headPitch, this.field_3400,
                this.field_3398, this.field_3401, this.field_27433, this.field_3392, this.field_3397);
    }
}
