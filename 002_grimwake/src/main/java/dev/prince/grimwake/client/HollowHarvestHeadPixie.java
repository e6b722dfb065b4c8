package dev.prince.grimwake.client;

import dev.prince.grimwake.GrimProfiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the small fairy light of each submitted head, with its wings, dust
 * trail and sparks, into one glow batch after the entities are rendered.
 */
public final class HollowHarvestHeadPixie {
	// White-hot core, warm amber halo, pale wings, gold sparks.
	static final int CORE = 0xFFF4DC; // near-white warm cream core
	static final int HALO = 0xFFB84A; // warm amber halo
	static final int WING = 0xDDEEFF; // pale wings
	static final int DUST = 0xFFD27A; // warm gold sparks
	// Per-frame pixie cap, spark pool size and draw range.
	static final int MAX_PIXIES = 12;
	static final int MAX_SPARKS = 64;
	static final double RANGE = 48.0;

	private HollowHarvestHeadPixie() {}

	private record Spark(int owner, double x, double y, double z, double vx, double vy,
			double vz, double born, double life, float size, boolean cross) {}

	private static final List<Spark> SPARKS = new ArrayList<>();

	/** State of one head's pixie captured for this frame. */
	private static final class Sub {
		int owner, detail, state, rgb;
		double x, y, z, hx, hy, hz;
		float alpha, flash, wing;
		boolean giggling, inside, spirit;
		double speed;
		final double[] tx = new double[5], ty = new double[5], tz = new double[5];
		int tn;
	}

	private static final List<Sub> SUBS = new ArrayList<>();
	private static final Map<Integer, double[]> LAST = new HashMap<>();
	private static boolean initialized;
	private static long draws;
	private static long sparkDraws;
	private static int frameDrawn;
	private static int lastFrame;
	// Core alpha range since the last reset and the latest halo/core sizes, read by tests.
	private static double minCore = 1.0, maxCore = 0.0, lastHalo, lastCoreSize;

	public static void init() {
		if (initialized) return;
		initialized = true;
		WorldRenderEvents.START.register(context -> {
			lastFrame = frameDrawn;
			frameDrawn = 0;
			SUBS.clear(); // heads submit again every frame
		});
		WorldRenderEvents.AFTER_ENTITIES.register(context -> {
			long pf = GrimProfiler.start();
			try { render(context); }
			finally { GrimProfiler.stop(5, pf); }
		});
		ClientPlayConnectionEvents.DISCONNECT.register(
				(handler, client) -> clear());
	}

	public static void clear() {
		SPARKS.clear();
		SUBS.clear();
		LAST.clear();
	}

	/** Queues one head's pixie for this frame's render. */
	static void submit(int owner, HollowHarvestHeadFace.Rig r, float alpha, int detail) {
		// Submissions past 24 in a frame are dropped. Render draws at most MAX_PIXIES of those in
		// range, so the extra slots cover heads culled by distance.
		if (SUBS.size() >= 24) return;
		Sub s = new Sub();
		s.owner = owner;
		s.detail = detail;
		s.state = r.state;
		s.alpha = alpha;
		s.flash = (float) r.flash;
		s.wing = (float) r.wing;
		s.giggling = r.giggling;
		double[] w = new double[3];
		HollowHarvestHeadFace.world(r, r.pos[0], r.pos[1], r.pos[2], w);
		s.x = w[0]; s.y = w[1]; s.z = w[2];
		s.speed = Math.sqrt(r.vel[0] * r.vel[0] + r.vel[1] * r.vel[1] + r.vel[2] * r.vel[2]);
		s.hx = r.ox; s.hy = r.oy; s.hz = r.oz;
		s.inside = r.pos[2] < 0.26999999999999996;
		s.rgb = r.stanceRgb;
		s.spirit = r.shellMode == 1;
		// Dust trail from the rig's world-space trail nodes, only at full detail
		// and when the pixie is actually moving.
		if (detail >= 2 && s.speed > 0.25)
			for (int i = 1; i < r.trailN && s.tn < 5; i++) {
				HollowHarvestHeadFace.world(r, r.trail[i][0], r.trail[i][1], r.trail[i][2], w);
				s.tx[s.tn] = w[0]; s.ty[s.tn] = w[1]; s.tz[s.tn] = w[2]; s.tn++;
			}
		SUBS.add(s);
		// LAST keeps each owner's latest position until clear(). Entries are never removed per
		// owner.
		LAST.put(owner, new double[] { s.x, s.y, s.z });
	}

	/** Spawns n sparks at a point; the pool is capped at MAX_SPARKS. */
	static void burst(int owner, double x, double y, double z, int n, double speed, Random rnd, double now) {
		for (int i = 0; i < n; i++) {
			// Elevation b spans -0.3π to 0.7π, so most sparks head upward. Above π/2 the cosine
			// turns negative and the horizontal direction flips.
			double a = rnd.nextDouble() * Math.PI * 2, b = (rnd.nextDouble() - 0.3) * Math.PI;
			// Each spark gets 25% to 80% of the given speed.
			double sp = (0.25 + rnd.nextDouble() * 0.55) * speed;
			SPARKS.add(new Spark(owner, x, y, z,
					Math.cos(a) * Math.cos(b) * sp, Math.sin(b) * sp + 0.1, Math.sin(a) * Math.cos(b) * sp,
					now, 0.5 + rnd.nextDouble() * 0.5, (float) (0.012 + rnd.nextDouble() * 0.016),
					rnd.nextDouble() < 0.35));
			// Drop the oldest sparks past the cap.
			while (SPARKS.size() > MAX_SPARKS) SPARKS.remove(0);
		}
	}

	private static void render(WorldRenderContext context) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null || context.matrixStack() == null || context.consumers() == null) {
			// Nothing can be drawn this frame; drop its submissions.
			SUBS.clear();
			return;
		}
		if (SUBS.isEmpty() && SPARKS.isEmpty()) return;
		HollowHarvestHeadFace.ensureTextures();
		class_243 cam = context.camera().method_19326();
		// Camera-facing billboards.
		Quaternionf rot = context.camera().method_23767();
		Vector3f right = new Vector3f(1f, 0f, 0f).rotate(rot);
		Vector3f up = new Vector3f(0f, 1f, 0f).rotate(rot);
		// Game time in seconds: ticks plus the partial tick, over 20. For example, 1200 ticks with
		// delta 0.5 gives 60.025 s.
		double now = (client.field_1687.method_8510() + context.tickDelta()) / 20.0;
		class_4588 buf = context.consumers().getBuffer(class_1921.method_23026(HollowHarvestHeadFace.GLOW));
		Matrix4f m = context.matrixStack().method_23760().method_23761();
		// 15/16 = 0.9375.
		final double ms = 15f / 16f; // authored pixel size → world units, fixed scale

		// ---- the fairies ----
		for (Sub s : SUBS) {
			// At most twelve pixies per frame.
			if (frameDrawn >= MAX_PIXIES) break;
			double dx = s.x - cam.field_1352, dy = s.y - cam.field_1351, dz = s.z - cam.field_1350;
			if (dx * dx + dy * dy + dz * dz > RANGE * RANGE) continue; // out of range
			// A dist2 under 0.09 means the pixie is within 0.3 blocks.
			double dist2 = dx * dx + dy * dy + dz * dz;
			if (dist2 < 0.09) continue; // too close to the camera
			// Only pixies that are actually drawn count against the cap. Out-of-range and
			// too-close ones do not.
			frameDrawn++;
			draws++;
			double flick = 0.88 + 0.10 * Math.sin(now * 13 + s.owner); // soft flicker
			double vis = s.state == 5 ? 0.62 : 1.0; // state 5 dims the glow
			double gig = s.giggling ? 1.25 : 1.0;   // the giggle reads as brightness
			double fl = (1.0 + s.flash * 0.9);      // flash brightens the halo
			double al = s.alpha;
			class_243 at = new class_243(dx, dy, dz);
			// Distance boost: 1x at 8 blocks rising to 1.8x at 35 so distant pixies
			// stay visible; the halo takes all of it, the core part of it.
			double boost = 1 + 0.80 * class_3532.method_15350((Math.sqrt(dist2) - 8.0) / 27.0, 0, 1);
			// ---- halo over the white-hot core ----
			double halo = 0.105 * ms * gig * fl * boost;
			// The core takes 60% of the boost. At 35 blocks the halo gets 1.8x and the core 1.48x;
			// at 21.5 blocks they get 1.4x and 1.24x.
			double core = 0.055 * ms * gig * (1 + (boost - 1) * 0.6);
			if (s.detail <= 0) halo *= 0.8; // low detail: smaller halo
			// Spirit shell inside the glass: a wider warm glow behind the halo.
			if (s.spirit && s.detail >= 1 && s.inside)
				billboard(buf, m, at, right, up, 0.140 * ms * (1 + (boost - 1) * 0.5), HALO, 0.27 * flick * vis * al);
			billboard(buf, m, at, right, up, halo, HALO, (0.40 * flick + 0.25 * s.flash) * vis * al);
			lastHalo = halo;
			double coreAlpha = 0.68 * flick * vis * al;
			billboard(buf, m, at, right, up, core, CORE, coreAlpha);
			lastCoreSize = core;
			minCore = Math.min(minCore, coreAlpha); maxCore = Math.max(maxCore, coreAlpha);
			// White center spark.
			if (s.detail >= 1)
				billboard(buf, m, at, right, up, 0.0225 * ms, 0xFFFFFF, 0.8 * vis * al);
			if (s.detail < 2) continue;
			// ---- wings: four lobes, a large and a small one per side ----
			// They open and close with the wing phase.
			double fa = Math.sin(s.wing) * 0.5 + 0.5;
			for (int i = 0; i < 4; i++) {
				int side = i < 2 ? -1 : 1;
				boolean front = (i % 2 == 0);
				// Front lobes swing from 0.55 to 1.05 rad off up, and back lobes from 1.9 to 1.6
				// rad. The side sign mirrors them left and right.
				double ang = side * (front ? 0.55 + fa * 0.5 : 1.9 - fa * 0.3);
				double len = (front ? 0.20 : 0.12) * ms * 0.5;
				double wid = len * 0.56 * 0.5;
				wing(buf, m, at, right, up, ang, len, wid, WING, (0.23 + 0.17 * fa) * vis * al);
			}
			// ---- flakes of dust: the motion trail's world nodes, fading ----
			for (int i = 0; i < s.tn; i++) {
				class_243 tp = new class_243(s.tx[i] - cam.field_1352, s.ty[i] - cam.field_1351, s.tz[i] - cam.field_1350);
				if (tp.method_1027() < 0.09) continue;
				billboard(buf, m, tp, right, up, 0.0225 * ms * (1 - i * 0.15), DUST, 0.34 * (1 - i / 5.0) * vis * al);
			}
		}

		// ---- sparks: capped pool, detail-aware ----
		SPARKS.removeIf(s -> now - s.born > s.life || now < s.born - 1.0);
		int n = 0;
		for (Spark s : SPARKS) {
			n++;
			// Sparks born up to a second ahead are held at age 0.
			double age = Math.max(0, now - s.born);
			double k = age / s.life;
			// drag, then settle under gravity
			double x = s.x + s.vx * age * (1 - 0.40 * age) - cam.field_1352;
			double y = s.y + s.vy * age - 0.125 * age * age - cam.field_1351;
			double z = s.z + s.vz * age * (1 - 0.40 * age) - cam.field_1350;
			double d2 = x * x + y * y + z * z;
			if (d2 > RANGE * RANGE || d2 < 0.09) continue;
			int lvl = OriginFxGate.level(5);
			// n counts every pooled spark, culled ones included, so level 1 keeps the even
			// positions of the pool.
			if (lvl <= 0 || (lvl == 1 && (n & 1) == 1)) continue; // lower detail: fewer or no sparks
			// A linear fade over life times a twinkle between 0.1 and 1.0, scaled by 0.67. Alpha
			// therefore never exceeds 0.67.
			double a = (1 - k) * (0.55 + 0.45 * Math.sin(age * 40 + n)) * 0.67;
			if (a <= 0.01) continue;
			class_243 at = new class_243(x, y, z);
			int rgb = (n % 3 == 0) ? CORE : DUST;
			billboard(buf, m, at, right, up, s.size * 1.6 * ms * (1 - 0.4 * k), rgb, a);
			sparkDraws++;
			// Cross sparks get a four-point star at full detail.
			if (s.cross && lvl >= 2) {
				wing(buf, m, at, right, up, 0.0, s.size * 3.5 * ms, s.size * 0.55 * ms, CORE, a * 0.8);
				wing(buf, m, at, right, up, Math.PI / 2, s.size * 3.5 * ms, s.size * 0.55 * ms, CORE, a * 0.8);
			}
		}
		// Submissions are used once. START clears them again before the next frame.
		SUBS.clear();
	}

	/** A wing lobe at the given angle in the billboard plane. */
	private static void wing(class_4588 c, Matrix4f m, class_243 at, Vector3f right, Vector3f up, double angle, double length, double width, int rgb, double level) {
		// Angle 0 points the lobe along up, and positive angles lean it toward right. The across
		// vector stays perpendicular to it in the billboard plane.
		float s = (float) Math.sin(angle), co = (float) Math.cos(angle);
		Vector3f along = new Vector3f(right).mul(s * (float) length).add(new Vector3f(up).mul(co * (float) length));
		Vector3f across = new Vector3f(right).mul(co * (float) width).sub(new Vector3f(up).mul(s * (float) width));
		// The quad centre sits 1.15 lengths out, so the lobe spans 0.15 to 2.15 lengths from the
		// pixie and leaves the core uncovered.
		quad(c, m, at.method_1031(along.x() * 1.15, along.y() * 1.15, along.z() * 1.15), along, across, rgb, level);
	}

	private static void billboard(class_4588 c, Matrix4f m, class_243 at, Vector3f right, Vector3f up, double half, int rgb, double level) {
		quad(c, m, at, new Vector3f(right).mul((float) half), new Vector3f(up).mul((float) half), rgb, level);
	}

	// Double-sided, so the card shows from either face.
	private static void quad(class_4588 c, Matrix4f m, class_243 at, Vector3f a, Vector3f b, int rgb, double level) {
		// Near-invisible cards are skipped, and a level above 1 is clamped.
		if (level <= 0.004) return;
		double l = Math.min(1.0, level);
		// Level scales the colour channels while alpha stays at 255, so fading darkens the card.
		int r = (int) (((rgb >> 16) & 255) * l), g = (int) (((rgb >> 8) & 255) * l), bl = (int) ((rgb & 255) * l);
		float[][] k = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
		for (int side = 0; side < 2; side++)
			for (int i = 0; i < 4; i++) {
				// The second pass reverses the vertex order, giving the back face the opposite
				// winding.
				float[] p = k[side == 0 ? i : 3 - i];
				// Full-bright packed light 0xF000F0 makes the glow ignore world lighting.
				c.method_22918(m, (float) (at.field_1352 + a.x() * p[0] + b.x() * p[1]), (float) (at.field_1351 + a.y() * p[0] + b.y() * p[1]), (float) (at.field_1350 + a.z() * p[0] + b.z() * p[1]))
						.method_1336(r, g, bl, 255).method_22913(p[0] < 0 ? 0f : 1f, p[1] < 0 ? 1f : 0f).method_22922(class_4608.field_21444)
						.method_22916(0xF000F0).method_22914(0f, 1f, 0f).method_1344();
			}
	}

	public static long drawsForTests() { return draws; }
	public static long sparkDrawsForTests() { return sparkDraws; }
	public static int sparkCountForTests() { return SPARKS.size(); }
	public static int frameForTests() { return lastFrame; }
	/**
	 * Returns a copy so callers cannot change the stored position.
	 */
	public static double[] lastForTests(int owner) { double[] p = LAST.get(owner); return p == null ? null : p.clone(); }

	/** Min/max core alpha since the last reset and the latest halo/core billboard size. */
	public static double[] lookForTests() { return new double[] { minCore, maxCore, lastHalo, lastCoreSize }; }
	public static void resetLookForTests() { minCore = 1.0; maxCore = 0.0; }
}
