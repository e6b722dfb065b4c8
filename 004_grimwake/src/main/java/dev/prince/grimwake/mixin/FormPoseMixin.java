/*
 * Adds owner-driven body transforms after the vanilla setupTransforms for entities that
 * RaceRenderer maps to a player. A riptide spin and fall-flying each take over and return early.
 * Otherwise the player's swim lean tilts humanoid forms, while non-humanoid forms are squashed
 * while sneaking. Only humanoid forms, judged by FormRig.of, get FormCombatAnimation.body, and it
 * is skipped during a spin or flight.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.FormCombatAnimation;
import dev.prince.grimwake.client.FormMotion;
import dev.prince.grimwake.client.FormRig;
import dev.prince.grimwake.client.RaceRenderer;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_583;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives a form's body transform the owning player's spin, flight and lean
 * postures. Humanoid forms also get the combat body animation; the others only
 * squash a little while sneaking.
 */
@Mixin(class_922.class)
public abstract class FormPoseMixin {

    @Inject(method = "setupTransforms", at = @At("TAIL"))
    private void grimwake$pose(class_1309 e, class_4587 m, float age, float yaw, float delta, CallbackInfo ci) {
        class_742 p = RaceRenderer.owner(e);
        // Dying or sleeping forms keep the vanilla transforms unchanged.
        if (p == null || e.field_6213 > 0 || e.method_6113()) return;
        class_583<? extends class_1309> model = ((class_922<?, ?>) (Object) this).method_4038();
        boolean humanoid = FormRig.of(model) != null;
        if (p.method_6123() && !e.method_6123()) {
            m.method_22907(class_7833.field_40714.rotationDegrees(-90.0F - p.method_36455()));
            // The spin angle grows by 75 degrees per tick of age, so one full turn takes 360/75 =
            // 4.8 ticks.
            m.method_22907(class_7833.field_40716.rotationDegrees(age * -75.0F));
            return;
        }
        if (p.method_6128()) {
            float ticks = p.method_6003() + delta;
            // The tilt eases in with the square of flight time. At 5 ticks the amount is 25/100 =
            // 0.25, and from 10 ticks on it is clamped at 1.
            float amount = class_3532.method_15363(ticks * ticks / 100.0F, 0.0F, 1.0F);
            m.method_22907(class_7833.field_40714.rotationDegrees(amount * (-90.0F - p.method_36455())));
            class_243 look = p.method_5828(delta);
            class_243 velocity = p.method_49339(delta);
            double v = velocity.method_37268();
            double l = look.method_37268();
            if (v > 0.0 && l > 0.0) {
                // Only the horizontal x and z parts are used. The dot product is normalised by
                // both lengths, and the sign of the cross product picks the roll direction.
                double dot = (velocity.field_1352 * look.field_1352 + velocity.field_1350 * look.field_1350) / Math.sqrt(v * l);
                double cross = velocity.field_1352 * look.field_1350 - velocity.field_1350 * look.field_1352;
                // Rounding can push the dot product slightly past plus or minus 1, where acos
                // would give NaN, so it is clamped first.
                m.method_22907(class_7833.field_40716.rotation((float) (Math.signum(cross) * Math.acos(class_3532.method_15350(dot, -1.0, 1.0)))));
            }
            return;
        }
        float lean = p.method_6024(delta);
        if (lean > 0.0F && humanoid) {
            float target = p.method_5799() ? -90.0F - p.method_36455() : -90.0F;
            // For example, in water at pitch 30 the target is -120 degrees, so a lean of 0.5 tilts
            // the body by -60 degrees.
            m.method_22907(class_7833.field_40714.rotationDegrees(class_3532.method_16439(lean, 0.0F, target)));
            if (p.method_20232()) m.method_22904(0.0, -1.0, 0.3);
        } else if (!humanoid && p.method_18276()) {
            m.method_22905(1.0F, 0.85F, 1.0F);
        }
        if (humanoid) FormCombatAnimation.body(p, m, delta, FormMotion.weight(p));
    }
}
