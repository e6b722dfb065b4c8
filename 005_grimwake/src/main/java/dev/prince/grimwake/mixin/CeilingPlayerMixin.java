/*
 * Hooks the player's tracker setup, pose, ledge, movement and fall-damage methods so that
 * CeilingWalking takes over while a player clings. A byte tracked-data key is registered once when
 * the class loads, and each player's tracker starts it at 0. CeilingWalking.active gates the pose,
 * ledge and movement overrides, while fallGrace alone decides whether fall damage is skipped.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.CeilingWalking;

import net.minecraft.class_1282;
import net.minecraft.class_1313;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2940;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
public abstract class CeilingPlayerMixin {

    /**
     * The key is registered in the static initializer, so it exists before any player's tracker is
     * built in method_5693.
     */
    @Unique private static final class_2940<Byte> GRIMWAKE$CLING = CeilingWalking.registerCling();

    /**
     * At the end of the tracker setup, after the vanilla entries, the key is added with a starting
     * value of 0.
     */
    @Inject(method = "method_5693()V", at = @At("TAIL"))
    private void grimwake$ceilingTracker(CallbackInfo ci) {
        ((class_1657) (Object) this).method_5841().method_12784(GRIMWAKE$CLING, (byte) 0);
    }

    /**
     * While clinging, the pose comes from {@link CeilingWalking} instead of the
     * vanilla update.
     */
    @Inject(method = "method_7318()V", at = @At("HEAD"), cancellable = true)
    private void grimwake$ceilingPose(CallbackInfo ci) {
        class_1657 p = (class_1657) (Object) this;
        // While the player clings, updatePose runs and the vanilla pose update is cancelled, so
        // the two never both set the pose in one call.
        if (CeilingWalking.active(p)) {
            CeilingWalking.updatePose(p);
            ci.cancel();
        }
    }

    @Inject(method = "method_21825()Z", at = @At("HEAD"), cancellable = true)
    private void grimwake$ceilingLedge(CallbackInfoReturnable<Boolean> cir) {
        // Because this runs at HEAD, forcing false while clinging skips the vanilla check
        // entirely.
        if (CeilingWalking.active((class_1657) (Object) this)) cir.setReturnValue(false);
    }

    /** Self and player movement of a clinging player goes through the ceiling ledge check. */
    @Inject(method = "method_18796(Lnet/minecraft/class_243;Lnet/minecraft/class_1313;)Lnet/minecraft/class_243;",
            at = @At("HEAD"), cancellable = true)
    private void grimwake$ceilingEdgeStop(class_243 movement, class_1313 type, CallbackInfoReturnable<class_243> cir) {
        class_1657 p = (class_1657) (Object) this;
        // Players who are not clinging fall through to vanilla. For clinging players, setting the
        // return value at HEAD cancels the vanilla adjustment, and the two listed movement types
        // go through CeilingWalking.ledge.
        if (!CeilingWalking.active(p)) return;

        // Other movement types pass unchanged.
        cir.setReturnValue(type == class_1313.field_6308 || type == class_1313.field_6305
                ? CeilingWalking.ledge(p, movement) : movement);
    }

    /**
     * No fall damage while the ceiling fall grace lasts.
     */
    @Inject(method = "method_5747(FFLnet/minecraft/class_1282;)Z", at = @At("HEAD"), cancellable = true)
    private void grimwake$ceilingFallGrace(float distance, float multiplier, class_1282 source,
                                           CallbackInfoReturnable<Boolean> cir) {
        // fallGrace is checked whether or not the player is clinging. When it is true, the method
        // returns false before any damage logic runs.
        if (CeilingWalking.fallGrace((class_1657) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
