package dev.prince.grimwake.combatfeel.client;

import dev.prince.grimwake.WolfForms;
import dev.prince.grimwake.client.FormRig;
import dev.prince.grimwake.client.RaceRenderer;
import dev.prince.grimwake.combatfeel.CombatFeel;

import java.util.Locale;

import net.minecraft.class_1007;
import net.minecraft.class_1087;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5603;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_922;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Puts the torch in the player's hand in plain first person: the arm is walked
 * the way the first-person hand is, the fist is located on the arm's own part,
 * and the item is turned and anchored at its grip there.
 */
public final class TorchHand {
	// on by default
	public static volatile boolean enabled = true;

	// lift applied before the swing, mirrored in x for the left hand
	static final float LIFT_X = -0.02F;
	static final float LIFT_Y = 0.12F;
	static final float LIFT_Z = 0.0F;

	// Where the stick should point and which way its face should look, for the
	// right hand; the left hand mirrors x.
	static final Vector3f UP = new Vector3f(-0.22F, 1.00F, -0.30F);
	static final Vector3f FACE = new Vector3f(0.30F, 0.00F, 1.00F);

	record Fist(float px, float py, float pz, // pivot in model pixels
			float pitch, float yaw, float roll, // the part's rotation
			float sx, float sy, float sz, // part scale
			float cx, float cy, float cz, // box centre, about the pivot
			String what) {
		/** Where the fist is, as a render-pose operation (model pixels, so /16). */
		void rotate(class_4587 p) {
			p.method_46416(px / 16F, py / 16F, pz / 16F);
			// The rotation is skipped at zero. rotationZYX applies roll, then yaw, then pitch, as
			// Z·Y·X.
			if (pitch != 0 || yaw != 0 || roll != 0)
				p.method_22907(new Quaternionf().rotationZYX(roll, yaw, pitch));
		}

		/** The fist's middle about the pivot, scaled by the part's scale. */
		Vector3f center() {
			return new Vector3f(cx * sx, cy * sy, cz * sz);
		}
	}

	/** @return true if the torch was put in the hand. */
	public static boolean draw(class_759 self, class_742 player,
			class_1268 hand, float swing, class_1799 stack,
			float equip, class_4587 poseStack, class_4597 buffers, int light) {
		if (!enabled || player == null || !CombatFeel.torch(stack)) return false;
		// a busy hand is left to the default draw
		if (player.method_31550() || player.method_6123()
				|| (player.method_6115() && player.method_6058() == hand && player.method_6014() > 0))
			return false;
		// not ours in a wolf form
		try {
			// If the form check fails, the default draw is kept.
			if (WolfForms.active(player)) return false;
		} catch (RuntimeException | LinkageError ignored) {
			return false;
		}

		var mc = class_310.method_1551();
		var skin = mc.method_1561().method_3953(player);
		// Any renderer that is not a player renderer keeps the default draw.
		if (!(skin instanceof class_1007 playerRenderer)) return false;

		class_1087 model = mc.method_1480().method_4019(stack, player.method_37908(), player, player.method_5628());
		var align = TorchHold.alignOrNull(model);
		// no grip known for this model: leave the default draw in place
		if (align == null) return false;

		// whose hand
		class_1306 arm = hand == class_1268.field_5808
				? player.method_6068() : player.method_6068().method_5928();
		boolean rightArm = arm == class_1306.field_6183;
		// s mirrors every x offset and every rotation sign for the left hand.
		float s = rightArm ? 1F : -1F;
		boolean visible = !player.method_5767();

		// The pop is in the finally, so every return and every exception leaves the stack
		// balanced.
		poseStack.method_22903();
		try {
			// 1. Walk the arm: lift, then the swing.
			chain(poseStack, s, equip, swing);

			// 2. A race arm: move from the player arm's joint to the race arm's.
			var raceArm = raceFist(player, rightArm);
			if (raceArm != null) {
				var pivot = rightArm ? playerRenderer.method_4038().field_3401 : playerRenderer.method_4038().field_27433;
				class_5603 joint = pivot.method_41921();
				// After fist.rotate adds raceArm.px and pz back, the net shift is (joint x, 2,
				// joint z)/16. The race fist therefore sits at the player arm's x and z joint.
				poseStack.method_46416((joint.field_27702 - raceArm.px) / 16F,
						(2 - raceArm.py) / 16F, (joint.field_27704 - raceArm.pz) / 16F);
			}

			// 3. Draw the arm, only if the player is visible.
			if (visible) {
				if (rightArm)
					playerRenderer.method_4220(poseStack, buffers, light, player);
				else
					playerRenderer.method_4221(poseStack, buffers, light, player);
			} else armless++;

			// 4. Turn the item so its stick points along UP and its face along FACE.
			var fist = raceArm != null ? raceArm : fist(player, playerRenderer, rightArm, visible && RaceRenderer.model(player) == null);

			// the rest pose (no equip, no swing) the turn is solved against
			var behind = new class_4587();
			// The turn is solved at equip 0 and swing 0, so it stays fixed while the swing and
			// equip move the whole chain.
			chain(behind, s, 0, 0);
			fist.rotate(behind);
			var turn = holdTurn(new Matrix3f(behind.method_23760().method_23761()), align, s);

			// 5. Into the fist, to its middle, then turned and anchored at the grip.
			fist.rotate(poseStack);
			var halfway = fist.center().div(16F);
			poseStack.method_46416(halfway.x, halfway.y, halfway.z);
			// This must run before the turn is applied, because readout applies turn and scale
			// itself.
			if (CombatReadout.ON) readout(rightArm, poseStack, align, turn, visible, fist);
			poseStack.method_22907(turn);
			float scale = align.scale();
			poseStack.method_22905(scale, scale, scale);
			// With the item draw's -0.5 centring (as readout models it), grip point (gripX, gripY,
			// 0.5) lands on the origin, which is the fist's middle.
			poseStack.method_46416(0.5F - align.gripX(), 0.5F - align.gripY(), 0F);
			// This passes the left-hand flag.
			self.method_3233(player, stack, class_811.field_4315,
					!rightArm, poseStack, buffers, light);
			draws++;
			return true;
		} finally {
			poseStack.method_22909();
		}
	}

	/** Walks the item to the player's hand: lift, then swing. One definition of "which pose". */
	static void chain(class_4587 p, float s, float equip, float swing) {
		// The lift goes first, so it is in camera space, untouched by the swing rotations.
		p.method_46416(s * LIFT_X, LIFT_Y, LIFT_Z);
		// swing offsets, then the arm's turn into place
		float f = class_3532.method_15355(swing);
		float swingX = -0.3F * class_3532.method_15374(f * (float) Math.PI);
		float swingY = 0.4F * class_3532.method_15374(f * ((float) Math.PI * 2F));
		float swingZ = -0.4F * class_3532.method_15374(swing * (float) Math.PI);
		// At swing 0 all swing terms are 0, giving (0.64·s, -0.6 - 0.6·equip, -0.72). A full equip
		// lowers the hand by 0.6 more.
		p.method_46416(s * (swingX + 0.64000005F), swingY - 0.6F + equip * -0.6F, swingZ - 0.71999997F);
		p.method_22907(class_7833.field_40716.rotationDegrees(s * 45F));
		float f1 = class_3532.method_15374(swing * swing * (float) Math.PI);
		float f2 = class_3532.method_15374(f * (float) Math.PI);
		p.method_22907(class_7833.field_40716.rotationDegrees(s * f2 * 70F));
		p.method_22907(class_7833.field_40718.rotationDegrees(s * f1 * -20F));
		p.method_46416(s * -1F, 3.6F, 3.5F);
		p.method_22907(class_7833.field_40718.rotationDegrees(s * 120F));
		p.method_22907(class_7833.field_40714.rotationDegrees(200F));
		p.method_22907(class_7833.field_40716.rotationDegrees(s * -135F));
		p.method_46416(s * 5.6F, 0F, 0F);
	}

	/**
	 * The hold of a non-standard player model, from ITS OWN arm. The shape is
	 * asked, not recognised per race.
	 */
	static Fist raceFist(class_742 player, boolean rightArm) {
		try {
			class_1309 raceModel = RaceRenderer.model(player);
			if (raceModel == null
					|| !(class_310.method_1551().method_1561().method_3953(raceModel) instanceof class_922<?, ?> animal)) return null;
			FormRig rig = FormRig.of(animal.method_4038());
			class_630 arm = rig == null ? null : (rightArm ? rig.rightArm() : rig.leftArm());
			float[] bounds = arm == null ? null : FirstPersonFit.bounds(arm);
			// A missing renderer, rig, arm or box gives null, and the player's own fist is used.
			if (bounds == null) return null;
			class_5603 p = arm.method_41921();
			// queried from the part itself, not copied from its transform
			float[] q = FirstPersonFit.factors(arm);
			float sx = arm.field_37938 * q[0], sy = arm.field_37939 * q[1], sz = arm.field_37940 * q[0];
			// two pixels below the box top, in the part's vertical factor
			float keyY = bounds[4] - 2F / Math.max(0.2F, q[1]);
			return new Fist(p.field_27702, p.field_27703, p.field_27704, 0F, 0F, 0F, sx, sy, sz,
					(bounds[0] + bounds[3]) / 2F, keyY, (bounds[2] + bounds[5]) / 2F,
					"race arm");
		} catch (RuntimeException | LinkageError e) {
			FormFollow.fail(e);
			return null;
		}
	}

	/** The player's own arm: its live pose when drawn, its default pose otherwise. */
	static Fist fist(class_742 player, class_1007 playerRenderer, boolean rightArm, boolean drawn) {
		var arm = rightArm ? playerRenderer.method_4038().field_3401 : playerRenderer.method_4038().field_27433;
		class_5603 p = arm.method_41921();
		var bounds = FirstPersonFit.bounds(arm);
		// without a part box the middle falls back to a fixed point on the arm
		float cx = bounds == null ? (rightArm ? -1 : 1) : (bounds[0] + bounds[3]) / 2F;
		float cy = bounds == null ? 8F : bounds[4] - 2F;
		float cz = bounds == null ? 0F : (bounds[2] + bounds[5]) / 2F;
		// Undrawn arms use no pitch or yaw, only a ±0.1 rad roll.
		float pitch = drawn ? arm.field_3654 : 0F;
		float yaw = drawn ? arm.field_3675 : 0F;
		float roll = drawn ? arm.field_3674 : (rightArm ? 0.1F : -0.1F);
		return new Fist(drawn ? arm.field_3657 : p.field_27702, drawn ? arm.field_3656 : p.field_27703,
				drawn ? arm.field_3655 : p.field_27704, pitch, yaw, roll, 1F, 1F, 1F, cx, cy, cz, "player arm");
	}

	// hands drawn without an arm because the player was invisible
	static volatile long armless;

	// The rotation that takes the item's stick axis onto UP and its face normal
	// onto FACE (made perpendicular to UP), both seen from the fist's rest pose.
	// The rest pose's uniform scale is divided out first so only its turn is undone.
	static Quaternionf holdTurn(Matrix3f rest, TorchHold.Align a, float side) {
		// Only the rest pose's turn is undone: a uniform scale k gives det = k³, so dividing by
		// cbrt(det) leaves a pure rotation. A near-zero determinant skips the division.
		Matrix3f r = new Matrix3f(rest);
		float det = r.determinant();
		if (Math.abs(det) > 1e-9F)
			r.scale(1F / (float) Math.cbrt(det));
		// Once the scale is gone the matrix is orthonormal, so its transpose is its inverse. UP
		// and FACE are taken back into the fist's frame with it.
		Matrix3f inv = new Matrix3f(r).transpose();
		Vector3f d = inv.transform(new Vector3f(UP.x * side, UP.y, UP.z)).normalize();
		Vector3f n = inv.transform(new Vector3f(FACE.x * side, FACE.y, FACE.z));
		// This removes FACE's share along the stick so the face normal is perpendicular to it. It
		// must happen before the cross product, or the frame is not orthonormal.
		n.sub(new Vector3f(d).mul(n.dot(d))).normalize();
		Vector3f b = new Vector3f(n).cross(d);
		// The stick lies in the item's xy plane, and the item's face is +z.
		Vector3f e1 = new Vector3f(a.axisX(), a.axisY(), 0F).normalize();
		Vector3f e3 = new Vector3f(0F, 0F, 1F);
		Vector3f e2 = new Vector3f(e3).cross(e1);
		// Both frames are right-handed (d × b = n and e1 × e2 = e3). to · fromᵀ sends e1 to d, e2
		// to b and e3 to n.
		Matrix3f to = new Matrix3f(d, b, n);
		Matrix3f from = new Matrix3f(e1, e2, e3);
		return new Matrix3f(to).mul(from.transpose()).getNormalizedRotation(new Quaternionf());
	}

	// [time, visible, fist x,y, grip x,y, flame x,y, lower end x,y, grip off fist px, length on screen, flame above fist]
	static final double[][] LAST = new double[2][];
	static final String[] WHAT = new String[2]; // what the fist was this hold

	/** What each hand actually showed on screen: fist, grip, flame and lower end. */
	private static void readout(boolean right, class_4587 poseStack, TorchHold.Align a, Quaternionf turn, boolean arm, Fist f) {
		try {
			var heldPose = new Matrix4f(poseStack.method_23760().method_23761());
			var item = new Matrix4f(heldPose).rotate(turn).scale(a.scale())
				.translate(0.5F - a.gripX(), 0.5F - a.gripY(), 0F)
				.translate(-0.5F, -0.5F, -0.5F);
			var fist = heldPose.transformPosition(new Vector3f());
			var g = item.transformPosition(new Vector3f(a.gripX(), a.gripY(), 0.5F));
			// the flame end and the lower end, along the stick axis from the grip
			float top = a.length() - a.up(), low = a.up();
			var tip = item.transformPosition(new Vector3f(a.gripX() + top * a.axisX(),
				a.gripY() + top * a.axisY(), 0.5F));
			var bot = item.transformPosition(new Vector3f(a.gripX() - low * a.axisX(),
				a.gripY() - low * a.axisY(), 0.5F));
			float[] fs = CombatReadout.screen(new Vector4f(fist, 1F));
			float[] gs = CombatReadout.screen(new Vector4f(g, 1F));
			float[] ts = CombatReadout.screen(new Vector4f(tip, 1F));
			float[] bs = CombatReadout.screen(new Vector4f(bot, 1F));
			double shaft = Math.hypot(ts[0] - bs[0], ts[1] - bs[1]);
			// Index 0 is the right hand and 1 is the left. The entries hold screen coordinates
			// from CombatReadout.
			LAST[right ? 0 : 1] = new double[] {
				System.nanoTime(), arm ? 1 : 0,
				fs[0], fs[1], gs[0], gs[1], ts[0], ts[1], bs[0], bs[1],
				g.distance(fist) * 16F, shaft, ts[1] > fs[1] ? 1 : 0 };
			WHAT[right ? 0 : 1] = f.what();
		} catch (RuntimeException | LinkageError e) {
			FormFollow.fail(e);
		}
	}

	/** The last readout of one hand as numbers, or null if none was drawn. */
	public static float[] last(String which) {
		// Any name but "left" reads the right hand.
		double[] v = LAST["left".equals(which) ? 1 : 0];
		if (v == null) return null;
		// The order is age in ms, visible, grip offset in px, screen length, flame-above flag,
		// flame x and y, then fist x and y.
		return new float[] { (float) ((System.nanoTime() - (long) v[0]) / 1e6), (float) v[1],
			(float) v[10], (float) v[11], (float) v[12],
			(float) v[6], (float) v[7], (float) v[2], (float) v[3] };
	}

	/** The last readout of one hand, as text. */
	public static String lastText(String which) {
		int i = "left".equals(which) ? 1 : 0;
		double[] v = LAST[i];
		if (v == null) return "no first-person torch hand drawn (" + which + ")";
		return String.format(Locale.ROOT,
				"%s hand, %.0f ms ago: %s, fist (%+.3f %+.3f), grip (%+.3f %+.3f) %.3f px off the fist's middle, flame (%+.3f %+.3f), lower end (%+.3f %+.3f), %.3f long on screen, flame above the fist %s",
				which, (System.nanoTime() - (long) v[0]) / 1e6,
				v[1] > 0 ? (WHAT[i] + " drawn") : "no arm (invisible)",
				v[2], v[3], v[4], v[5], v[10], v[6], v[7], v[8], v[9], v[11], v[12] > 0);
	}

	public static void clear() { LAST[0] = null; LAST[1] = null; }

	static volatile long draws;

}
