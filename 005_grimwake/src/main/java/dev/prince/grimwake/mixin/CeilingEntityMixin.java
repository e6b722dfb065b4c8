package dev.prince.grimwake.mixin;

import dev.prince.grimwake.CeilingWalking;

import net.minecraft.class_1297;
import net.minecraft.class_1313;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_4050;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entity-level behaviour of ceiling walking: no gravity, eye height, box
 * placement, levelled movement and the supporting block.
 */
@Mixin(class_1297.class)
public abstract class CeilingEntityMixin {

    @Shadow @Final private static class_2940<Boolean> field_5995;
    @Shadow private float field_18066;

    /**
     * Set at HEAD of method_18382 and read at TAIL of the same call. They mean nothing outside
     * that pair.
     */
    @Unique private double grimwake$topBefore;
    @Unique private float grimwake$heightBefore;

    @Inject(method = "method_5740()Z", at = @At("RETURN"), cancellable = true)
    private void grimwake$ceilingGravity(CallbackInfoReturnable<Boolean> cir) {
        // Runs at RETURN, so true replaces whatever the original computed, for as long as the
        // entity is clinging.
        if (CeilingWalking.active((class_1297) (Object) this)) cir.setReturnValue(true);
    }

    /** Saves the real no-gravity flag instead of the one forced while clinging. */
    @Inject(method = "method_5647(Lnet/minecraft/class_2487;)Lnet/minecraft/class_2487;", at = @At("RETURN"))
    private void grimwake$doNotSaveCeilingGravity(class_2487 nbt, CallbackInfoReturnable<class_2487> cir) {
        class_1297 e = (class_1297) (Object) this;
        if (CeilingWalking.active(e)) {
            // Runs at RETURN, so this write comes after anything the original stored under
            // NoGravity. The value comes from the tracked data under field_5995.
            cir.getReturnValue().method_10556("NoGravity", e.method_5841().method_12789(field_5995));
        }
    }

    /** Remember the top of the box and the height before the dimensions refresh. */
    @Inject(method = "method_18382()V", at = @At("HEAD"))
    private void grimwake$ceilingTopBefore(CallbackInfo ci) {
        class_1297 e = (class_1297) (Object) this;
        this.grimwake$topBefore = e.method_5829().field_1325;
        this.grimwake$heightBefore = e.method_17682();
    }

    /** While clinging, adjust the eye height, and when the height changed under
     *  a roof, move the box so its top stays where it was. */
    @Inject(method = "method_18382()V", at = @At("TAIL"))
    private void grimwake$ceilingEyes(CallbackInfo ci) {
        class_1297 e = (class_1297) (Object) this;
        if (!CeilingWalking.active(e)) return;

        // eyeHeight gets the freshly computed value and the new height. This runs on every refresh
        // while clinging.
        this.field_18066 = CeilingWalking.eyeHeight(this.field_18066, e.method_17682());
        // The 1e-5 tolerance ignores float noise, so an unchanged height never moves the box.
        // Example: top at 65.0 and a new height of 0.6 puts y at 64.4, and the top stays at 65.0.
        if (Math.abs(e.method_17682() - this.grimwake$heightBefore) > 1.0e-5f
                && CeilingWalking.roofAbove(e, this.grimwake$topBefore)) {
            e.method_5814(e.method_23317(), this.grimwake$topBefore - e.method_17682(), e.method_23321());
        }
    }

    /** A clinging player uses the hanging box for every pose. */
    @Inject(method = "method_20343(Lnet/minecraft/class_4050;)Lnet/minecraft/class_238;", at = @At("RETURN"), cancellable = true)
    private void grimwake$ceilingPoseBox(class_4050 pose, CallbackInfoReturnable<class_238> cir) {
        // Only players get the hanging box. Other entities keep the original result.
        if (!((Object) this instanceof class_1657 p)) return;
        if (CeilingWalking.active(p)) cir.setReturnValue(CeilingWalking.hangingBox(p, pose));
    }

    /** On the server, a change of sneaking updates a clinging player's pose. */
    @Inject(method = "method_5660(Z)V", at = @At("TAIL"))
    private void grimwake$ceilingSneak(boolean sneaking, CallbackInfo ci) {
        if (!((Object) this instanceof class_1657 p)) return;
        if (!p.method_37908().field_9236 && CeilingWalking.active(p)) CeilingWalking.updatePose(p);
    }

    /**
     * On the client, a clinging entity's movement has its vertical part
     * removed.
     */
    @ModifyVariable(method = "method_5784(Lnet/minecraft/class_1313;Lnet/minecraft/class_243;)V", at = @At("HEAD"), argsOnly = true)
    private class_243 grimwake$ceilingLevel(class_243 movement) {
        class_1297 e = (class_1297) (Object) this;
        // Only the client-side call is levelled; the server keeps the y part. A vector already at
        // zero y is returned as is, with no new allocation.
        if (e.method_37908().field_9236 && movement.field_1351 != 0.0
                && CeilingWalking.active(e)) {
            return new class_243(movement.field_1352, 0.0, movement.field_1350);
        }
        return movement;
    }

    /**
     * After moving, a clinging entity counts as on the ground and has no fall
     * distance.
     */
    @Inject(method = "method_5784(Lnet/minecraft/class_1313;Lnet/minecraft/class_243;)V", at = @At("RETURN"))
    private void grimwake$ceilingGround(class_1313 type, class_243 velocity, CallbackInfo ci) {
        class_1297 e = (class_1297) (Object) this;
        if (CeilingWalking.active(e)) {
            // Runs at RETURN, so these values win over anything set during the move itself.
            e.method_24830(true);
            e.field_6017 = 0.0f;
            // On the client the vertical velocity is cleared as well.
            if (e.method_37908().field_9236 && e.method_18798().field_1351 != 0.0) {
                e.method_18800(e.method_18798().field_1352, 0.0, e.method_18798().field_1350);
            }
        }
    }

    /**
     * While clinging, the supporting block is the one just above the top of
     * the box.
     */
    // require = 0: skip quietly when the target is missing.
    @Inject(method = "method_43258(F)Lnet/minecraft/class_2338;", at = @At("RETURN"), cancellable = true, require = 0)
    private void grimwake$ceilingBlock(float offset, CallbackInfoReturnable<class_2338> cir) {
        class_1297 e = (class_1297) (Object) this;
        if (CeilingWalking.active(e)) {
            // The offset is floored at 0.05, so the probe lies above the box top even for a zero
            // or negative offset. Example: top at 65.0 with offset 0 probes y = 65.05.
            cir.setReturnValue(class_2338.method_49637(e.method_23317(),
                    e.method_5829().field_1325 + Math.max(offset, 0.05f), e.method_23321()));
        }
    }

    /**
     * Compared by identity with CeilingWalking.CLING. When that value changes on a player,
     * method_18382 reruns so the eye height and box follow the new state.
     */
    @Inject(method = "method_5674(Lnet/minecraft/class_2940;)V", at = @At("TAIL"))
    private void grimwake$ceilingEyeUpdate(class_2940<?> data, CallbackInfo ci) {
        if (data == CeilingWalking.CLING && (Object) this instanceof class_1657 p) p.method_18382();
    }
}
