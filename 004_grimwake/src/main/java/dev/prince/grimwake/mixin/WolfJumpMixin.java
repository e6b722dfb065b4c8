package dev.prince.grimwake.mixin;

import dev.prince.grimwake.WolfForms;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The wolf jumps higher and leaps forward from a sprint. */
@Mixin(class_1309.class)
public abstract class WolfJumpMixin {
    @Inject(method = "getJumpVelocity", at = @At("RETURN"), cancellable = true)
    private void grimwake$wolfJump(CallbackInfoReturnable<Float> cir) {
        if ((Object) this instanceof class_1657 player && WolfForms.active(player)) {
            // This scales whatever vanilla returned, so 0.42 becomes 0.525.
            cir.setReturnValue(cir.getReturnValue() * 1.25f);
        }
    }

    /** A sprinting jump on the ground, not riding, adds a forward push along the facing direction; the resulting
     *  horizontal speed is capped at 1.1. */
    @Inject(method = "jump", at = @At("TAIL"))
    private void grimwake$runningLeap(CallbackInfo ci) {
        // The push only applies when sprinting, on the ground and not riding; any other jump is
        // left as vanilla set it.
        if ((Object) this instanceof class_1657 player && WolfForms.active(player)
                && player.method_5624() && player.method_24828() && !player.method_5765()) {
            // At yaw 0 the push adds +0.45 to z; at yaw 90 it adds −0.45 to x.
            double yaw = Math.toRadians(player.method_36454());
            class_243 v = player.method_18798();
            double x = v.field_1352 - Math.sin(yaw) * 0.45;
            double z = v.field_1350 + Math.cos(yaw) * 0.45;
            double speed = Math.hypot(x, z);
            // Capping rescales x and z together, so direction is kept. At speed 1.5 both are
            // multiplied by about 0.733.
            if (speed > 1.1) {
                x *= 1.1 / speed;
                z *= 1.1 / speed;
            }
            // Vertical velocity is kept from the jump.
            player.method_18800(x, v.field_1351, z);
        }
    }
}
