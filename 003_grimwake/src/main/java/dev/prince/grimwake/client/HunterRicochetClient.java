/*
 * Draws a gold ricochet trail for arrow chains the server reports, from a start point through up
 * to five hit entities, each with a scheduled hit tick. A packet becomes a Chain stamped with the
 * world time it arrived, kept in a list capped at eight. Each client tick refreshes the hit
 * positions from live entities, spawns sparks once per hit within a shared particle budget, and
 * drops expired chains. Each render pass turns every live chain into a Frame of interpolated
 * positions, draws the flying arrow model, and then draws ribbons and discs in an amber back pass
 * followed by a gold front pass.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.HunterRicochet;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1306;
import net.minecraft.class_1667;
import net.minecraft.class_1921;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4066;
import net.minecraft.class_4588;
import net.minecraft.class_7923;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class HunterRicochetClient {
	/**
	 * One received ricochet. ids, at and pos run in parallel per hit, and flashed records which
	 * hits have already spawned sparks. mine and firstPersonStart are set only by claim.
	 */
	private static final class Chain {
		final int[] ids; final int[] at; final class_243[] pos; final boolean[] flashed;
		final class_243 from; final long start; final class_1667 arrow;
		boolean mine; class_243 firstPersonStart;
		Chain(int[] ids, int[] at, class_243[] pos, class_243 from, long start, class_1667 arrow) {
			this.ids = ids; this.at = at; this.pos = pos; this.flashed = new boolean[ids.length]; this.from = from; this.start = start; this.arrow = arrow;
		}
	}
	/**
	 * Per-render snapshot of a chain. abs holds the start point followed by one point per hit, rel
	 * holds the same points minus the camera position, and now is the age in ticks including
	 * tickDelta.
	 */
	private record Frame(Chain chain, class_243[] abs, class_243[] rel, double now, float fade, boolean own) {}
	private static final List<Chain> CHAINS = new ArrayList<>();
	/**
	 * HOLD is how many ticks after the last hit the trail stays fully visible, and FADE is how
	 * many ticks it then takes to fade out. STEPS is the number of segments per ribbon.
	 */
	private static final int MAX_CHAINS = 8, HOLD = 8, FADE = 16, SPARKS = 12, STEPS = 14;
	private static final int GOLD = 0xFFB838, AMBER = 0x6E4206, CORE = 0xFFF1C2;
	private static final float ARROW_SCALE = 1.5F;
	private static final double FP_FORWARD = 1.5, FP_SIDE = 0.3, FP_DOWN = 0.26;
	/**
	 * NEAR and NEAR_RANGE fade geometry in by distance from the camera: zero at 0.7, full from
	 * 3.0. POINT is the length over which the player's own first leg tapers.
	 */
	private static final double NEAR = 0.7, NEAR_RANGE = 2.3, POINT = 2.5;
	private static class_2394 glint;
	private static boolean started;

	public static void init() {
		// The started guard makes repeated init calls register nothing further.
		if (started) return; started = true;
		ClientPlayNetworking.registerGlobalReceiver(HunterRicochet.VISUAL, (client, handler, buf, sender) -> {
			var from = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
			// Capped at five hits, which matches sparks treating index 4 as the final hit.
			int count = Math.min(5, buf.readUnsignedByte());
			var ids = new int[count]; var pos = new class_243[count]; var at = new int[count];
			for (int i = 0; i < count; i++) { ids[i] = buf.method_10816(); pos[i] = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()); at[i] = buf.readUnsignedByte(); }
			// The whole payload is read before validation, and any non-finite coordinate rejects
			// the chain.
			if (count == 0 || !finite(from)) return; for (var v : pos) if (!finite(v)) return;
			// The arrow entity is only held so arrow() can render it as a model. When more than
			// eight chains exist, the oldest are dropped first.
			client.execute(() -> { if (client.field_1687 == null) return; var chain = new Chain(ids, at, pos, from, client.field_1687.method_8510(), new class_1667(client.field_1687, from.field_1352, from.field_1351, from.field_1350)); claim(client, chain); CHAINS.add(chain); while (CHAINS.size() > MAX_CHAINS) CHAINS.remove(0); });
		});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> CHAINS.clear());
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (client.field_1687 == null) { CHAINS.clear(); return; }
			long time = client.field_1687.method_8510(); int budget = budget(client);
			var it = CHAINS.iterator();
			while (it.hasNext()) {
				var chain = it.next(); long age = time - chain.start;
				// Example: with a last hit at tick 15 the chain is removed once age exceeds
				// 15+8+16+2 = 41, two ticks after frame() starts returning null at age 39.
				if (age > chain.at[chain.at.length - 1] + HOLD + FADE + 2) { it.remove(); continue; }
				for (int i = 0; i < chain.ids.length; i++) {
					var entity = client.field_1687.method_8469(chain.ids[i]);
					// The cached point is refreshed only while the entity is loaded, so a vanished
					// target keeps its last known position.
					if (entity != null) chain.pos[i] = entity.method_19538().method_1031(0, entity.method_17682() * 0.55, 0);
					// The budget is shared across every chain in this tick, so later chains may
					// get fewer sparks or none.
					if (!chain.flashed[i] && age >= chain.at[i]) { chain.flashed[i] = true; budget = sparks(client, chain.pos[i], i, budget); }
				}
			}
		});
		WorldRenderEvents.AFTER_ENTITIES.register(context -> { long profile = GrimProfiler.start(); try { render(context); } finally { GrimProfiler.stop(4, profile); } });
	}

	private static boolean finite(class_243 v) { return Double.isFinite(v.field_1352) && Double.isFinite(v.field_1351) && Double.isFinite(v.field_1350); }
	/**
	 * One value of the particle setting gives no sparks, another gives half the budget, and any
	 * other gives the full budget.
	 */
	private static int budget(class_310 client) { var mode = client.field_1690.method_42475().method_41753(); int sparks = OriginFxGate.thin(4, SPARKS); return mode == class_4066.field_18199 ? 0 : mode == class_4066.field_18198 ? sparks / 2 : sparks; }
	/**
	 * Smoothstep clamped to 0..1, for example 0.5 maps to 0.25 × 2 = 0.5.
	 */
	private static double ramp(double x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }

	// Chains fired by the local player start from their hand so the first-person view lines up
	private static void claim(class_310 client, Chain chain) {
		var me = client.field_1724; if (me == null) return; var look = me.method_5828(1);
		// A chain only counts as the player's own when its start lies close to a point just ahead
		// of and slightly below their eyes.
		if (me.method_33571().method_1019(look.method_1021(0.6)).method_1031(0, -0.2, 0).method_1025(chain.from) > 2.25) return;
		// Looking straight up or down makes the cross product nearly zero, so a fixed axis
		// replaces it.
		var side = look.method_1036(new class_243(0, 1, 0)); side = side.method_1027() < 1.0E-6 ? new class_243(1, 0, 0) : side.method_1029();
		var down = side.method_1036(look).method_1029().method_1021(-1);
		// The arm option flips the sideways offset to the other side.
		double hand = client.field_1690.method_42552().method_41753() == class_1306.field_6182 ? -1 : 1;
		chain.mine = true;
		chain.firstPersonStart = me.method_33571().method_1019(look.method_1021(FP_FORWARD)).method_1019(side.method_1021(FP_SIDE * hand)).method_1019(down.method_1021(FP_DOWN));
	}

	private static class_2394 glint() {
		// The lookup runs once and is then cached. If the namespaced particle is absent or of
		// another type, a built-in particle is used instead.
		if (glint == null) { var id = new class_2960("simplybows", "long_end_rod"); glint = class_7923.field_41180.method_10250(id) && class_7923.field_41180.method_10223(id) instanceof class_2400 particle ? particle : class_2398.field_11207; }
		return glint;
	}

	private static int sparks(class_310 client, class_243 at, int hit, int budget) {
		// Out-of-range or camera-less hits leave the budget unchanged, so later hits can still use
		// it.
		if (budget <= 0 || client.field_1719 == null || client.field_1719.method_5707(at) > 2304) return budget;
		// The fifth hit bursts with 8 particles and the others with 5. For example, a budget of 3
		// spawns 3 and returns 0.
		var random = client.field_1687.method_8409(); int count = Math.min(budget, hit == 4 ? 8 : 5);
		for (int i = 0; i < count; i++) {
			double angle = random.method_43058() * Math.PI * 2, speed = 0.08 + random.method_43058() * 0.1;
			client.field_1687.method_8406(i % 3 == 2 ? glint() : class_2398.field_11205, at.field_1352, at.field_1351, at.field_1350, Math.cos(angle) * speed, 0.05 + random.method_43058() * 0.06, Math.sin(angle) * speed);
		}
		return budget - count;
	}

	/**
	 * Progress of leg i in 0..1. Example: at = [4, 9], i = 1, now = 6.5 gives (6.5-4)/5 = 0.5.
	 * Math.max(1, …) keeps two hits on the same tick from dividing by zero, so that leg simply
	 * jumps to 1.
	 */
	private static double leg(Chain chain, int i, double now) { double t0 = i == 0 ? 0 : chain.at[i - 1], t1 = chain.at[i]; return Math.max(0, Math.min(1, (now - t0) / Math.max(1, t1 - t0))); }

	private static Frame frame(class_310 client, Chain chain, class_243 cam, float delta) {
		int n = chain.ids.length; double now = client.field_1687.method_8510() - chain.start + delta;
		// Example: last hit at 15, now = 31 gives 1-(31-15-8)/16 = 0.5.
		float fade = (float) Math.max(0, Math.min(1, 1 - (now - chain.at[n - 1] - HOLD) / FADE));
		if (fade <= 0 || now < 0) return null;
		// The hand-aligned start is used only when the camera entity is the player and the
		// perspective check passes. Otherwise the trail starts from the reported origin.
		boolean own = chain.mine && chain.firstPersonStart != null && client.field_1719 == client.field_1724 && client.field_1690.method_31044().method_31034();
		var abs = new class_243[n + 1]; var rel = new class_243[n + 1]; abs[0] = own ? chain.firstPersonStart : chain.from;
		// Live entities are interpolated by delta. Missing ones fall back to the position cached
		// by the tick handler.
		for (int i = 0; i < n; i++) { var entity = client.field_1687.method_8469(chain.ids[i]); abs[i + 1] = entity == null ? chain.pos[i] : entity.method_30950(delta).method_1031(0, entity.method_17682() * 0.55, 0); }
		for (int i = 0; i <= n; i++) rel[i] = abs[i].method_1020(cam);
		return new Frame(chain, abs, rel, now, fade, own);
	}

	private static void render(WorldRenderContext context) {
		var client = class_310.method_1551();
		if (client.field_1687 == null || CHAINS.isEmpty() || context.matrixStack() == null || context.consumers() == null || OriginFxGate.off(4)) return;
		var cam = context.camera().method_19326(); var frames = new ArrayList<Frame>();
		for (var chain : CHAINS) { var frame = frame(client, chain, cam, context.tickDelta()); if (frame != null) frames.add(frame); }
		if (frames.isEmpty()) return;
		for (var frame : frames) arrow(client, context, cam, frame);
		var matrix = context.matrixStack().method_23760().method_23761(); var rotation = context.camera().method_23767();
		var right = new Vector3f(1, 0, 0).rotate(rotation); var up = new Vector3f(0, 1, 0).rotate(rotation);
		// Pass 0 lays down the wide amber underlay for every frame before pass 1 adds the gold
		// threads, so the gold always sits on top.
		for (int pass = 0; pass < 2; pass++) { boolean back = pass == 0; var buf = context.consumers().getBuffer(back ? class_1921.method_49042() : class_1921.method_23593()); for (var frame : frames) glow(buf, matrix, right, up, frame, back); }
	}

	private static void arrow(class_310 client, WorldRenderContext context, class_243 cam, Frame frame) {
		// The arrow model disappears once the final hit tick is reached.
		var chain = frame.chain(); int n = chain.ids.length; if (frame.now() >= chain.at[n - 1]) return;
		// Finds the leg in flight: the first hit not yet reached, stopping at the last one.
		int i = 0; while (i < n - 1 && frame.now() >= chain.at[i]) i++;
		var segStart = frame.abs()[i]; var segEnd = frame.abs()[i + 1]; var direction = segEnd.method_1020(segStart);
		if (direction.method_1027() < 1.0E-6) return;
		var pos = segStart.method_35590(segEnd, leg(chain, i, frame.now()));
		float yaw = (float) Math.toDegrees(Math.atan2(direction.field_1352, direction.field_1350));
		float pitch = (float) Math.toDegrees(Math.atan2(direction.field_1351, direction.method_37267()));
		// Both fields of each rotation pair get the same angle, so any blend between them with
		// tickDelta yields that angle.
		var arrow = chain.arrow; arrow.method_36456(yaw); arrow.field_5982 = yaw; arrow.method_36457(pitch); arrow.field_6004 = pitch;
		// The model is placed relative to the camera and scaled by 1.5, and the push is matched by
		// the pop after drawing.
		var stack = context.matrixStack(); stack.method_22903(); stack.method_22904(pos.field_1352 - cam.field_1352, pos.field_1351 - cam.field_1351, pos.field_1350 - cam.field_1350); stack.method_22905(ARROW_SCALE, ARROW_SCALE, ARROW_SCALE);
		client.method_1561().method_3954(arrow, 0, 0, 0, yaw, context.tickDelta(), stack, context.consumers(), 15728880); stack.method_22909();
	}

	private static void glow(class_4588 buf, Matrix4f matrix, Vector3f right, Vector3f up, Frame frame, boolean back) {
		var chain = frame.chain(); int n = chain.ids.length; float fade = frame.fade();
		for (int i = 0; i < n; i++) {
			double progress = leg(chain, i, frame.now()); if (progress <= 0) continue;
			var start = frame.rel()[i]; var end = start.method_1019(frame.rel()[i + 1].method_1020(start).method_1021(progress));
			// The shimmer swings between 0.76 and 1.0, offset per leg. Only the first leg of the
			// player's own chain tapers.
			float shimmer = (float) (0.88 + 0.12 * Math.sin(frame.now() * 1.6 + i * 1.3)); boolean pointed = i == 0 && frame.own();
			if (back) thread(buf, matrix, start, end, 0.050F, AMBER, (int) (150 * fade), pointed);
			else { thread(buf, matrix, start, end, 0.024F, GOLD, (int) (185 * fade * shimmer), pointed); thread(buf, matrix, start, end, 0.009F, CORE, (int) (235 * fade), pointed); }
		}
		// The head disc follows the arrow tip while it flies and shrinks to nothing within 0.7 of
		// the camera.
		if (frame.now() < chain.at[n - 1]) {
			int i = 0; while (i < n - 1 && frame.now() >= chain.at[i]) i++;
			var head = frame.rel()[i].method_1019(frame.rel()[i + 1].method_1020(frame.rel()[i]).method_1021(leg(chain, i, frame.now())));
			float near = (float) ramp((head.method_1033() - NEAR) / NEAR_RANGE);
			if (near > 0) { if (back) disc(buf, matrix, head, right, up, 0, 0.20F * near, AMBER, (int) (150 * fade * near), (int) (150 * fade * near)); else disc(buf, matrix, head, right, up, 0, 0.12F * near, GOLD, (int) (230 * near), 0); }
		}
		for (int i = 0; i < n; i++) {
			// Hits whose tick has not arrived yet get no marker.
			double since = frame.now() - chain.at[i]; if (since < 0) continue; var at = frame.rel()[i + 1];
			if (back) disc(buf, matrix, at, right, up, 0, 0.100F, AMBER, (int) (150 * fade), (int) (150 * fade));
			else disc(buf, matrix, at, right, up, 0, 0.055F, GOLD, (int) (235 * fade), (int) (120 * fade));
			// An expanding ring during HOLD. For example, since = 4 gives t = 0.5, radius 0.5 and
			// alpha 115 × fade.
			if (since < HOLD) { float t = (float) (since / HOLD), r = 0.15F + 0.7F * t; int alpha = (int) (230 * (1 - t) * fade); if (back) disc(buf, matrix, at, right, up, r * 0.88F, r * 1.28F, AMBER, alpha * 2 / 3, alpha * 2 / 3); else disc(buf, matrix, at, right, up, r, r + 0.07F, GOLD, alpha, alpha); }
		}
	}

	private static void thread(class_4588 buf, Matrix4f matrix, class_243 a, class_243 b, float width, int rgb, int alpha, boolean pointed) {
		// Crossing the leg with the camera-to-start vector makes the ribbon's width run sideways
		// to the view. The finite check on side skips degenerate results.
		var dir = b.method_1020(a); double length = dir.method_1033(); var side = dir.method_1036(a).method_1029();
		if (length < 1.0E-4 || !Double.isFinite(side.field_1352) || alpha <= 0) return;
		class_243[] low = new class_243[STEPS + 1], high = new class_243[STEPS + 1]; int[] shade = new int[STEPS + 1];
		for (int i = 0; i <= STEPS; i++) {
			// Cosine spacing packs samples toward both ends: u is 0 at step 0, 0.5 at step 7 and 1
			// at step 14.
			double u = 0.5 - 0.5 * Math.cos(Math.PI * i / STEPS); var point = a.method_1019(dir.method_1021(u));
			double dist = point.method_1033(), near = ramp((dist - NEAR) / NEAR_RANGE), strength = near * (pointed ? ramp(u * length / POINT) : 1);
			// Width grows with distance up to triple at 36 or more, so far trails stay visible.
			var half = side.method_1021(width * (1 + Math.min(2, dist / 18)) * strength); low[i] = point.method_1020(half); high[i] = point.method_1019(half); shade[i] = (int) (alpha * near);
		}
		// Each step emits one quad joining the previous and current low and high edges.
		for (int i = 1; i <= STEPS; i++) { vertex(buf, matrix, low[i - 1], rgb, shade[i - 1]); vertex(buf, matrix, low[i], rgb, shade[i]); vertex(buf, matrix, high[i], rgb, shade[i]); vertex(buf, matrix, high[i - 1], rgb, shade[i - 1]); }
	}
	/**
	 * Alpha is clamped to 0..255 because the callers' products can leave that range.
	 */
	private static void vertex(class_4588 buf, Matrix4f matrix, class_243 v, int rgb, int alpha) { buf.method_22918(matrix, (float) v.field_1352, (float) v.field_1351, (float) v.field_1350).method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.max(0, Math.min(255, alpha))).method_1344(); }
	private static void disc(class_4588 buf, Matrix4f matrix, class_243 center, Vector3f right, Vector3f up, float r0, float r1, int rgb, int alphaInner, int alphaOuter) {
		if (alphaInner <= 0 && alphaOuter <= 0) return; int steps = 24;
		for (int i = 0; i < steps; i++) {
			float a0 = (float) (Math.PI * 2 * i / steps), a1 = (float) (Math.PI * 2 * (i + 1) / steps);
			// With r0 = 0 the inner corners coincide, so the 24 quads form a filled disc.
			// Otherwise they form a ring.
			var ring = new float[][] {{r0, a1, alphaInner}, {r1, a1, alphaOuter}, {r1, a0, alphaOuter}, {r0, a0, alphaInner}};
			for (var p : ring) { float x = (float) Math.cos(p[1]) * p[0], y = (float) Math.sin(p[1]) * p[0]; buf.method_22918(matrix, (float) center.field_1352 + right.x() * x + up.x() * y, (float) center.field_1351 + right.y() * x + up.y() * y, (float) center.field_1350 + right.z() * x + up.z() * y).method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.min(255, (int) p[2])).method_1344(); }
		}
	}
	public static int activeForTests() { return CHAINS.size(); }
}
