/*
 * Adds extra transforms to the pose matrix at the end of the living-entity renderer's setup
 * method, but only for entities that RaceRenderer.owner maps to a player's form. Exactly one of
 * three branches applies, chosen by the form's state: a spin, a gradual tilt with a roll, or a
 * swim tilt and sneak squash. Because the hook runs at TAIL, every rotation stacks on the
 * transforms the renderer has already applied.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.FormCombatAnimation;
import dev.prince.grimwake.client.FormMotion;
import dev.prince.grimwake.client.FormRig;
import dev.prince.grimwake.client.RaceRenderer;
import dev.prince.grimwake.cthulhu.client.DomainSwimLook;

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
 * Spin, elytra, swim and sneak orientation for entities rendered as a player's form.
 */
@Mixin(class_922.class)
public abstract class FormPoseMixin {

	/**
	 * method_4058(entity, matrix, age, yaw, tickDelta).
	 */
	@Inject(method = "method_4058(Lnet/minecraft/class_1309;Lnet/minecraft/class_4587;FFF)V",
			at = @At("TAIL"))
	private void grimwake$pose(class_1309 seat, class_4587 m, float age, float yaw, float tickDelta, CallbackInfo call) {
		class_742 form = RaceRenderer.owner(seat);
		// Leaves the pose untouched when the seat has no owning form, its field_6213 is positive,
		// or method_6113 holds.
		if (form == null || seat.field_6213 > 0 || seat.method_6113()) return;
		class_583<? extends class_1309> own = ((class_922) (Object) this).method_4038();
		// only humanoid rigs get the swim tilt and the body animation
		boolean packed = FormRig.of(own) != null;
		// Spin only when the form has this state and the seat does not, so the seat's own handling
		// is not applied twice.
		if (form.method_6123() && !seat.method_6123()) {
			m.method_22907(class_7833.field_40714.rotationDegrees(-90.0f - form.method_36455()));
			m.method_22907(class_7833.field_40716.rotationDegrees(age * -75.0f));
		} else if (form.method_6128()) {
			float pull = form.method_6003() + tickDelta;
			// The tilt ramps in with the square of pull: a pull of 5 gives 25/100 = 0.25 of the
			// full tilt, and from 10 on it stays full.
			float charge = class_3532.method_15363(pull * pull / 100.0f, 0.0f, 1.0f);
			m.method_22907(class_7833.field_40714.rotationDegrees(charge * (-90.0f - form.method_36455())));
			// roll into the travel heading
			class_243 view = form.method_5828(tickDelta);
			class_243 move = form.method_49339(tickDelta);
			double ms = move.method_37268();
			double vs = view.method_37268();
			// A zero-length vector would make the division below undefined, so the roll is
			// skipped.
			if (ms > 0.0 && vs > 0.0) {
				double vd = move.field_1352 * view.field_1352 + move.field_1350 * view.field_1350;
				double vx = move.field_1352 * view.field_1350 - move.field_1350 * view.field_1352;
				float sgn = (float) Math.signum(vx);
				// vd is the dot product of the x/z parts and vx their cross product, giving the
				// angle and its side; the clamp keeps rounding from pushing acos out of range. For
				// example, move (1,0) and view (0,1) give vd 0 and vx 1, so the roll is +π/2.
				float ang = (float) Math.acos(class_3532.method_15350(vd / Math.sqrt(ms * vs), -1.0, 1.0));
				m.method_22907(class_7833.field_40716.rotation(sgn * ang));
			}
		} else {
			float sw = form.method_6024(tickDelta);
			if (sw > 0.0f && packed) {
				// outside water (and outside the domain swim look) the tilt stays flat at -90
				float dest = (form.method_5799() || DomainSwimLook.rendering == seat) ? -90.0f - form.method_36455() : -90.0f;
				// Blends from 0 toward dest by sw, so sw 0.5 with dest -90 gives -45 degrees.
				m.method_22907(class_7833.field_40714.rotationDegrees(class_3532.method_16439(sw, 0.0f, dest)));
				if (form.method_20232())
					m.method_22904(0.0, -1.0, 0.3);
			} else if (!packed && form.method_18276()) {
				// non-humanoid forms squash while sneaking
				m.method_22905(1.0f, 0.85f, 1.0f);
			}
			// The body animation runs only in this branch, never during the spin or the
			// tilt-and-roll branch.
			if (packed) FormCombatAnimation.body(form, m, tickDelta, FormMotion.weight(form));
		}
	}
}
