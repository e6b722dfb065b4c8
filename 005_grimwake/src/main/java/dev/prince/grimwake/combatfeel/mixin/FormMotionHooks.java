package dev.prince.grimwake.combatfeel.mixin;

import dev.prince.grimwake.client.FormMotion;
import dev.prince.grimwake.combatfeel.client.AttackWatch;
import dev.prince.grimwake.combatfeel.client.FormFollow;

import net.minecraft.class_1297;
import net.minecraft.class_583;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Three lightweight hooks on {@link FormMotion}.
 *
 * <p>update HEAD runs the attack watch. update RETURN hands the update's result to
 * {@link FormFollow}. apply RETURN lets {@link FormFollow} adjust the model after
 * FormMotion has written its pose. Any failure is reported to {@link FormFollow#fail}.
 */
@Mixin(value = FormMotion.class, remap = false)
public abstract class FormMotionHooks {

    /**
     * HEAD runs before update's own body, so AttackWatch sees the player before this frame's
     * update has changed anything.
     */
    @Inject(method = "update", at = @At("HEAD"), remap = false, require = 0)
    private static void grimwake$cfSwingClock(
            class_742 player, float partialTick, CallbackInfoReturnable<Object> cir) {
        // Every hook catches and reports its own errors, so a failure here never aborts
        // FormMotion's update or apply.
        try {
            AttackWatch.beforeUpdate(player);
        } catch (RuntimeException | LinkageError e) { FormFollow.fail(e); }
    }

    /**
     * At RETURN, cir.getReturnValue() holds the value update is returning. That is the result
     * FormFollow needs, and it isn't set at HEAD.
     */
    @Inject(method = "update", at = @At("RETURN"), remap = false, require = 0)
    private static void grimwake$cfFastIn(
            class_742 player, float partialTick, CallbackInfoReturnable<Object> cir) {
        try {
            FormFollow.afterUpdate(player, partialTick, cir.getReturnValue());
        } catch (RuntimeException | LinkageError e) { FormFollow.fail(e); }
    }

    /**
     * At RETURN of apply, FormMotion has already written its pose, so FormFollow's changes land
     * last and aren't overwritten by it.
     */
    @Inject(method = "apply", at = @At("RETURN"), remap = false, require = 0)
    private static void grimwake$cfFollow(class_742 player, class_1297 viewer,
            class_583<?> model, float partialTick, CallbackInfo ci) {
        try {
            FormFollow.afterApply(player, viewer, model, partialTick);
        } catch (RuntimeException | LinkageError e) { FormFollow.fail(e); }
    }
}
