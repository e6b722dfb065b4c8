/*
 * When LichMenuClient.crossPose is set, overwrites the angles that class_591's method_17087 has
 * just computed with a fixed pose; otherwise it leaves them as computed.
 */
package dev.prince.grimwake.lichmenu.mixin;

import dev.prince.grimwake.lichmenu.client.LichMenuClient;

import net.minecraft.class_1309;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses the model with its arms spread into a cross while the lich menu asks
 * for it; the outer layer parts copy the poses of the parts beneath them.
 */
@Mixin(class_591.class)
public abstract class LichCrossPoseMixin {

    /**
     * TAIL runs this after the original body, so while the flag holds these assignments replace
     * its values on every call.
     */
    @Inject(method = "method_17087(Lnet/minecraft/class_1309;FFFFF)V", at = @At("TAIL"))
    private void grimwake$lichCross(class_1309 entity, float limbAngle, float limbDistance,
                                    float age, float headYaw, float headPitch, CallbackInfo ci) {
        if (!LichMenuClient.crossPose) {
            return;
        }
        // Casting through Object lets the mixin class, which is unrelated to class_591 at compile
        // time, reach the target's fields.
        class_591<?> m = (class_591<?>) (Object) this;
        m.field_3401.field_3654 = 0.0F;
        m.field_3401.field_3675 = 0.0F;
        m.field_3401.field_3674 = 1.5F;
        m.field_27433.field_3654 = 0.0F;
        m.field_27433.field_3675 = 0.0F;
        // Each pair mirrors the other: 1.5 and -1.5 here, and 0.03 and -0.03 for the next two
        // parts.
        m.field_27433.field_3674 = -1.5F;
        m.field_3392.field_3654 = 0.0F;
        m.field_3392.field_3675 = 0.0F;
        m.field_3392.field_3674 = 0.03F;
        m.field_3397.field_3654 = 0.0F;
        m.field_3397.field_3675 = 0.0F;
        m.field_3397.field_3674 = -0.03F;
        m.field_3398.field_3654 = -0.35F;
        m.field_3398.field_3675 = 0.0F;
        m.field_3398.field_3674 = -0.49F;
        m.field_3394.method_17138(m.field_3398);
        // Only two angles are set here, so the third keeps the value the original method gave it,
        // and field_3483 copies that mix.
        m.field_3391.field_3654 = 0.0F;
        m.field_3391.field_3675 = 0.0F;
        m.field_3486.method_17138(m.field_3401);
        m.field_3484.method_17138(m.field_27433);
        m.field_3479.method_17138(m.field_3392);
        m.field_3482.method_17138(m.field_3397);
        m.field_3483.method_17138(m.field_3391);
    }
}
