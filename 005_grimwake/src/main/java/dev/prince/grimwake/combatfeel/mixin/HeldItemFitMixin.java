package dev.prince.grimwake.combatfeel.mixin;

import dev.prince.grimwake.client.FormRig;
import dev.prince.grimwake.client.RaceRenderer;
import dev.prince.grimwake.combatfeel.client.CombatReadout;
import dev.prince.grimwake.combatfeel.client.FirstPersonFit;

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scales the held item to the hand it is drawn in. For an entity with a race owner whose
 * model has a {@link FormRig}, the item basis is divided by the fit of that arm just
 * before vanilla draws the item, so the item is undone by the same amount its hand was
 * fitted by.
 */
@Mixin(class_989.class)
public abstract class HeldItemFitMixin {

    /**
     * Injects right before the class_759.method_3233 call that draws the item. The scale therefore
     * lands on the stack after vanilla's arm positioning and affects the item drawn by that call.
     */
    @Inject(method = "method_4192(Lnet/minecraft/class_1309;"
            + "Lnet/minecraft/class_1799;Lnet/minecraft/class_811;"
            + "Lnet/minecraft/class_1306;Lnet/minecraft/class_4587;"
            + "Lnet/minecraft/class_4597;I)V",
            at = @At(value = "INVOKE",
                target = "Lnet/minecraft/class_759;method_3233(Lnet/minecraft/class_1309;"
                    + "Lnet/minecraft/class_1799;Lnet/minecraft/class_811;Z"
                    + "Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V"),
            require = 0)
    private void grimwake$cfItemSize(class_1309 e, class_1799 stack, class_811 mode,
            class_1306 arm, class_4587 matrices, class_4597 consumers, int light,
            CallbackInfo ci) {
        // Entities without a race owner keep the vanilla item size.
        if (RaceRenderer.owner(e) == null) return;
        // The rig comes from this layer's context model. Models without a FormRig are left
        // unscaled.
        FormRig rig = FormRig.of(((class_3887<?, ?>) (Object) this).method_17165());
        if (rig == null) return;
        // field_6183 selects the right arm; any other arm value uses the left.
        float[] fit = FirstPersonFit.fitted(arm == class_1306.field_6183
            ? rig.rightArm() : rig.leftArm());
        // A zero fit would divide by zero and a negative one would mirror the item, so both are
        // skipped. Example: fit {2.0, 0.5} scales the item by 0.5 on x and y and by 2.0 on z.
        if (fit == null || fit[0] <= 0.0f || fit[1] <= 0.0f) return;
        // undo the hand's fit on the item: width on x/y, length on z
        matrices.method_22905(1.0f / fit[0], 1.0f / fit[0], 1.0f / fit[1]);
    }

    /** Readout of the item layer's model. */
    @Inject(method = "method_17162(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;"
            + "ILnet/minecraft/class_1309;FFFFFF)V", at = @At("HEAD"), require = 0)
    private void grimwake$cfReadout(class_4587 matrices, class_4597 consumers, int light,
            class_1309 e, float limb, float speed, float delta, float age, float yaw,
            float pitch, CallbackInfo ci) {
        // The readout runs only while CombatReadout.ON is set, at HEAD, before the layer draws
        // anything.
        if (CombatReadout.ON)
            CombatReadout.held(e, ((class_3887<?, ?>) (Object) this).method_17165(), matrices);
    }
}
