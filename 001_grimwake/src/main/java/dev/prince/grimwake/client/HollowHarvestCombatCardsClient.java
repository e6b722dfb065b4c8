/*
 * Receives combat effect packets, keeps them as timed entries in a shared list of at most 64, and
 * draws each one every frame after entities according to its kind. The network receiver validates
 * the packet and queues the entry through client.execute, stamped with the local world time. tick
 * drops expired entries and spawns a limited number of particles for two kinds. render also draws
 * lanterns and a wisp around every entity whose mask from HollowHarvestTarotRelicsClient has the
 * matching bit set. initialize must run once before any of this happens; the drawing helpers
 * (strip, glow, item, vertex) share camera-relative coordinates and the current matrix stack.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestCombatCards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class HollowHarvestCombatCardsClient {
	private HollowHarvestCombatCardsClient() {}
	/**
	 * One queued effect. kind picks the drawing method in render, start is the world tick the
	 * entry was queued at, duration is in ticks and source is an entity id; ids and points are
	 * parallel arrays the receiver always allocates at the same length, from 1 to 8.
	 */
	private record Fx(int kind, long start, int duration, int source, int[] ids, class_243[] points) {}
	/**
	 * Shared by the receiver (through client.execute), tick and render. It is cleared on
	 * disconnect and whenever no world is loaded.
	 */
	private static final List<Fx> FX = new ArrayList<>();
	private static final class_1799 LANTERN = new class_1799(class_1802.field_8693);
	private static final class_1799 SEED = new class_1799(class_1802.field_8706);
	private static final class_1799 CANDLE = new class_1799(class_1802.field_27026);
	private static final class_1799 CROW = new class_1799(class_1802.field_8153);
	/**
	 * Stays null until the first stakes call resolves it from the item registry, with a fallback
	 * item if the id is absent.
	 */
	private static class_1799 stake;
	private static final int INK = 0x0C0A10, DUSK = 0x8A6BFF, SOUL = 0x6FE6FF, SOUL_DARK = 0x0B2A33, SEED_TRAIL = 0xF2D27A;
	private static final int EMBER = 0x3A1404, FLAME = 0xFF8A2E;
	private static final int ROOT = 0x3B2A1A, ROOT_LIGHT = 0x8A6A3A, ROT = 0x4E5A1E, ROT_DARK = 0x2A2410;
	private static final int ECHO = 0xE8F6FF, ECHO_DARK = 0x1A2430;
	/**
	 * Always compared against squared distances, so the checks use FX_RANGE * FX_RANGE.
	 */
	private static final double FX_RANGE = 48;
	/**
	 * Makes a second initialize call a no-op, so receivers and listeners are registered only once.
	 */
	private static boolean initialized;

	static void initialize() {
		if (initialized) return;
		initialized = true;
		// Packet layout, read in order: kind byte, duration, source, entry count byte, then per
		// entry an id and three doubles for x, y and z.
		ClientPlayNetworking.registerGlobalReceiver(HollowHarvestCombatCards.FX, (client, handler, buf, sender) -> {
			int kind = buf.readUnsignedByte();
			// Clamped to 1..400 ticks. The lower bound keeps render's division by duration away
			// from zero.
			int duration = Math.max(1, Math.min(400, buf.method_10816()));
			int source = buf.method_10816();
			// At most 8 entries are read, whatever count the packet claims.
			int n = Math.min(8, buf.readUnsignedByte());
			int[] ids = new int[n]; class_243[] points = new class_243[n];
			for (int i = 0; i < n; i++) {
				ids[i] = buf.method_10816();
				double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
				// A single non-finite coordinate discards the whole packet, not just that entry.
				if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
				points[i] = new class_243(x, y, z);
			}
			// tick and render read points()[0] without a check, so an entry with no points is
			// never queued.
			if (n == 0) return;
			// start comes from the client's world time when the task runs, so render's progress t
			// is measured in local ticks.
			client.execute(() -> { if (client.field_1687 != null) add(new Fx(kind, client.field_1687.method_8510(), duration, source, ids, points)); });
		});
		// Entries from one connection must not survive into the next world.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> FX.clear());
		ClientTickEvents.END_CLIENT_TICK.register(HollowHarvestCombatCardsClient::tick);
		WorldRenderEvents.AFTER_ENTITIES.register(HollowHarvestCombatCardsClient::render);
	}

	private static void add(Fx fx) {
		// A new flock from the same source extends the running one instead of stacking
		if (fx.kind() == 8) {
			for (int i = 0; i < FX.size(); i++) {
				Fx old = FX.get(i);
				if (old.kind() == fx.kind() && old.source() == fx.source()) {
					// The merged entry keeps the old start and its ids and points, and stretches
					// its duration to the later of its own end and the newcomer's end, capped at
					// 600 ticks. For example, old
					// start 100 and a new one at 350 lasting 400 gives 650, which is capped to
					// 600, so the flock ends at tick 700.
					FX.set(i, new Fx(old.kind(), old.start(), (int) Math.min(600, Math.max(old.duration(), fx.start() + fx.duration() - old.start())), old.source(), old.ids(), old.points()));
					return;
				}
			}
		}
		// Once more than 64 entries are queued, the oldest are dropped first.
		FX.add(fx); while (FX.size() > 64) FX.remove(0);
	}

	// Mask bits start at id 33
	private static boolean bit(int mask, int id) { return (mask & 1 << (id - 33)) != 0; }

	/**
	 * Runs each client tick. It expires entries, then spawns ambient particles for kinds 5 and 6
	 * within a per-tick budget.
	 */
	private static void tick(class_310 client) {
		if (client.field_1687 == null) { FX.clear(); return; }
		long now = client.field_1687.method_8510();
		// Entries live two ticks past their end. With start 100 and duration 40, removal happens
		// at tick 143, when 143 - 100 = 43 > 42.
		FX.removeIf(f -> now - f.start() > f.duration() + 2);
		// An effects level of 0 turns particles off entirely. Expiry above still runs at that
		// level.
		int level = Performance.effects(); if (level == 0 || client.field_1719 == null) return;
		// Level 2 allows 6 particles per tick, any other nonzero level allows 3. The budget is
		// shared by all entries, so older entries earlier in the list take it first.
		int budget = level == 2 ? 6 : 3, spawned = 0; class_243 camera = client.field_1719.method_19538();
		for (Fx f : FX) {
			if (spawned >= budget) break;
			// Only the first point is range-tested against the camera.
			class_243 p = f.points()[0]; if (p.method_1025(camera) > FX_RANGE * FX_RANGE) continue;
			// Adding start offsets the phase, so entries started on different ticks emit on
			// different ticks. For kind 5 with start 100, now = 104 gives 204 % 6 == 0 and a
			// particle spawns.
			if (f.kind() == 5 && (now + f.start()) % 6 == 0) {
				client.field_1687.method_8406(class_2398.field_27783, p.field_1352, p.field_1351 + 0.4, p.field_1350, 0, 0.01, 0); spawned++;
			} else if (f.kind() == 6 && (now + f.start()) % 8 == 0) {
				// The angle advances 1.7 radians per tick, and the radius sweeps from 0.4 toward
				// 1.6 as now * 0.37 wraps through [0, 1).
				double a = (now * 1.7 + f.start()) % (Math.PI * 2), r = 0.4 + 1.2 * ((now * 0.37) % 1.0);
				client.field_1687.method_8406(class_2398.field_11234, p.field_1352 + Math.cos(a) * r, p.field_1351 + 0.1, p.field_1350 + Math.sin(a) * r, 0, 0.02, 0); spawned++;
			}
		}
	}

	/**
	 * Drawn after entities, with positions made relative to the camera. Persistent mask visuals
	 * are drawn first, then each queued effect by kind.
	 */
	private static void render(WorldRenderContext context) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null || context.matrixStack() == null || context.consumers() == null) return;
		int level = Performance.effects(); class_243 camera = context.camera().method_19326();
		float delta = context.tickDelta(); double time = client.field_1687.method_8510() + delta;
		for (Map.Entry<Integer, Integer> e : HollowHarvestTarotRelicsClient.masks().entrySet()) {
			// Bits 38 and 45 map to mask bits 5 and 12 through bit(). An owner with neither bit is
			// skipped before its entity lookup.
			int m = e.getValue(); boolean lanterns = bit(m, 38), wisp = bit(m, 45); if (!lanterns && !wisp) continue;
			class_1297 owner = client.field_1687.method_8469(e.getKey());
			if (owner == null || !owner.method_5805() || owner.method_30950(delta).method_1025(camera) > FX_RANGE * FX_RANGE) continue;
			if (lanterns) lanterns(client, context, owner, time, delta, level);
			// For the camera entity, the wisp is skipped whenever the options check returns true.
			// Other entities always get it.
			if (wisp && (owner != client.field_1719 || !client.field_1690.method_31044().method_31034())) wisp(context, owner, time, delta, level);
		}
		for (Fx fx : FX) {
			// Progress from 0 to 1. For example, start 100, duration 40 and time 120.5 give t =
			// 0.5125. Entries outside [0, 1] draw nothing, though tick may still hold them for two
			// more ticks.
			double t = (time - fx.start()) / fx.duration();
			if (t < 0 || t > 1 || fx.points()[0].method_1025(camera) > FX_RANGE * FX_RANGE) continue;
			switch (fx.kind()) {
				case 0 -> seeds(client, context, fx, t, level);
				case 1 -> roots(context, fx, t);
				case 2 -> arc(context, fx, t, time);
				case 3 -> stakes(client, context, fx, t, delta);
				case 4 -> bolt(client, context, fx, t, time, delta);
				case 5 -> flame(client, context, fx, t, time, level);
				case 6 -> rot(context, fx, t);
				case 7 -> echo(client, context, fx, t, delta, level);
				case 8 -> flock(client, context, fx, time, delta, level);
				case 9 -> peck(client, context, fx, t, delta);
				default -> {}
			}
		}
	}

	private static void lanterns(class_310 client, WorldRenderContext context, class_1297 owner, double time, float delta, int level) {
		// lerp is the gap between the interpolated position and the current position. Adding it
		// moves lantern positions, computed from the current position, to where the owner is drawn
		// this frame.
		class_243 camera = context.camera().method_19326(), lerp = owner.method_30950(delta).method_1020(owner.method_19538());
		class_4587 stack = context.matrixStack();
		for (int k = 0; k < 3; k++) {
			class_243 rel = HollowHarvestCombatCards.lantern(owner, k, time).method_1019(lerp).method_1020(camera);
			// A lantern closer than 0.8 blocks to the camera is skipped.
			if (rel.method_1027() < 0.8 * 0.8) continue;
			if (level > 0) {
				List<class_243> trail = new ArrayList<>();
				// Nine samples, oldest first and 0.9 ticks apart, so the tapered strip is widest
				// at the lantern itself.
				for (int j = 8; j >= 0; j--) trail.add(HollowHarvestCombatCards.lantern(owner, k, time - j * 0.9).method_1019(lerp).method_1020(camera));
				// 1.44 is 1.2 squared. The trail is only drawn when every sample is more than 1.2
				// blocks from the camera.
				if (trail.stream().allMatch(p -> p.method_1027() > 1.44)) {
					Matrix4f m = stack.method_23760().method_23761();
					strip(context.consumers().getBuffer(class_1921.method_49042()), m, trail, 0.06f, EMBER, 120, true);
					strip(context.consumers().getBuffer(class_1921.method_23593()), m, trail, 0.025f, FLAME, 140, true);
				}
			}
			// Each lantern bobs by up to 0.06 blocks, with a phase offset of 2.1 radians per index
			// so the three lanterns do not move in step.
			stack.method_22903(); stack.method_22904(rel.field_1352, rel.field_1351 + 0.06 * Math.sin(time * 0.2 + k * 2.1), rel.field_1350);
			stack.method_22907(class_7833.field_40716.rotationDegrees((float) (-time * 6 + k * 120)));
			stack.method_22905(0.45f, 0.45f, 0.45f);
			client.method_1480().method_23178(LANTERN, class_811.field_4319, 0xF000F0, class_4608.field_21444, stack, context.consumers(), client.field_1687, k);
			stack.method_22909();
		}
	}

	/**
	 * The point beside an entity where wisps and bolts start. It is 0.55 blocks out along the
	 * negative cosine and sine of the yaw, at 95% of the height plus 0.15, with a slow bob of
	 * 0.07. Living entities use an interpolated yaw; other entities use their own per-frame yaw.
	 */
	static class_243 shoulder(class_1297 owner, double time, float delta) {
		float yaw = owner instanceof class_1309 living ? class_3532.method_17821(delta, living.field_6220, living.field_6283) : owner.method_5705(delta);
		double r = Math.toRadians(yaw);
		return owner.method_30950(delta).method_1031(-Math.cos(r) * 0.55, owner.method_17682() * 0.95 + 0.15 + 0.07 * Math.sin(time * 0.15), -Math.sin(r) * 0.55);
	}

	private static void wisp(WorldRenderContext context, class_1297 owner, double time, float delta, int level) {
		class_243 camera = context.camera().method_19326();
		// Nothing is drawn when the wisp is within 0.6 blocks (0.36 squared) of the camera.
		class_243 at = shoulder(owner, time, delta).method_1020(camera); if (at.method_1027() < 0.36) return;
		Matrix4f m = context.matrixStack().method_23760().method_23761();
		// The pulse scales the glow size between 0.8 and 1.0.
		float pulse = (float) (0.9 + 0.1 * Math.sin(time * 0.4));
		if (level > 0) {
			glow(context.consumers().getBuffer(class_1921.method_49042()), m, context, at, 0.2f * pulse, SOUL_DARK, 110);
			List<class_243> tail = new ArrayList<>();
			// Seven shoulder samples, 1.5 ticks apart, each sinking 0.02 blocks further per step
			// back, so the tail trails downward behind the wisp.
			for (int j = 6; j >= 0; j--) tail.add(shoulder(owner, time - j * 1.5, delta).method_1031(0, -0.02 * j, 0).method_1020(camera));
			if (tail.stream().allMatch(p -> p.method_1027() > 0.36))
				strip(context.consumers().getBuffer(class_1921.method_23593()), m, tail, 0.05f, SOUL, 120, true);
		}
		class_4588 buf = context.consumers().getBuffer(class_1921.method_23593());
		glow(buf, m, context, at, 0.22f * pulse, SOUL, 90);
		glow(buf, m, context, at, 0.10f * pulse, 0xEFFFFF, 230);
	}

	/**
	 * Draws one seed flying from the first point to each other point. Its position is a straight
	 * interpolation by t.
	 */
	private static void seeds(class_310 client, WorldRenderContext context, Fx fx, double t, int level) {
		class_243 camera = context.camera().method_19326(), from = fx.points()[0];
		for (int i = 1; i < fx.points().length; i++) {
			class_243 end = fx.points()[i];
			class_243 head = from.method_35590(end, t), rel = head.method_1020(camera);
			if (level > 0) {
				List<class_243> trail = new ArrayList<>();
				// Six samples, 0.06 of progress apart and clamped at the start point. Early on,
				// the trail collapses onto the start.
				for (int j = 5; j >= 0; j--) trail.add(from.method_35590(end, Math.max(0, t - j * 0.06)).method_1020(camera));
				if (trail.stream().allMatch(p -> p.method_1027() > 0.8 * 0.8))
					strip(context.consumers().getBuffer(class_1921.method_49042()),
							context.matrixStack().method_23760().method_23761(), trail, 0.035f, SEED_TRAIL, 150, true);
			}
			class_243 dir = end.method_1020(from);
			if (rel.method_1027() < 0.36 || dir.method_1027() < 1.0E-4) continue;
			dir = dir.method_1029();
			// The side vector is horizontal and perpendicular to the flight direction, giving item
			// a roll reference.
			item(client, context, SEED, rel, dir, new class_243(-dir.field_1350, 0, dir.field_1352).method_1029(), 0.35f, i);
		}
	}

	/**
	 * Draws spikes rising out of the ground at every point. The first point gets a wider, taller
	 * ring.
	 */
	private static void roots(WorldRenderContext context, Fx fx, double t) {
		class_243 camera = context.camera().method_19326(); Matrix4f m = context.matrixStack().method_23760().method_23761();
		// Height envelope: it rises over the first 30%, holds at 1, then falls over the last 30%.
		// Both t = 0.15 and t = 0.85 give 0.5.
		double h = t < 0.3 ? t / 0.3 : t > 0.7 ? (1 - t) / 0.3 : 1; if (h <= 0) return;
		for (int i = 0; i < fx.points().length; i++) {
			// Point 0 gets 6 spikes on a ring of radius 1.1 with heights scaled by 1.3. Every
			// other point gets 3 spikes on a ring of radius 0.45. The angle offset i * 1.3
			// staggers the rings.
			class_243 base = fx.points()[i]; int spikes = i == 0 ? 6 : 3; double ring = i == 0 ? 1.1 : 0.45;
			for (int k = 0; k < spikes; k++) {
				double a = k * Math.PI * 2 / spikes + i * 1.3;
				class_243 foot = base.method_1031(Math.cos(a) * ring, 0, Math.sin(a) * ring), out = new class_243(Math.cos(a), 0, Math.sin(a));
				List<class_243> pts = new ArrayList<>();
				// Samples run from the tip (s = 1) down to the foot (s = 0), so the taper is
				// widest at the foot. The tip leans 0.25 blocks back toward the center.
				for (int j = 4; j >= 0; j--) { double s = j / 4.0; pts.add(foot.method_1019(out.method_1021(-0.25 * s * s)).method_1031(0, h * (i == 0 ? 1.3 : 1) * s, 0).method_1020(camera)); }
				if (pts.stream().allMatch(p -> p.method_1027() > 0.25)) {
					strip(context.consumers().getBuffer(class_1921.method_49042()), m, pts, 0.11f, ROOT, 230, true);
					strip(context.consumers().getBuffer(class_1921.method_49042()), m, pts, 0.04f, ROOT_LIGHT, 200, true);
				}
			}
		}
	}

	/**
	 * Draws a jagged two-layer beam through consecutive points. It fades linearly from full alpha
	 * to zero.
	 */
	private static void arc(WorldRenderContext context, Fx fx, double t, double time) {
		class_243 camera = context.camera().method_19326(); Matrix4f m = context.matrixStack().method_23760().method_23761();
		int alpha = (int) (255 * (1 - t)); if (alpha <= 0) return;
		// The seed combines start with the whole tick of time, so the jitter stays fixed within a
		// tick and changes from one tick to the next.
		Random jitter = new Random(fx.start() * 31 + (long) time);
		for (int i = 1; i < fx.points().length; i++) {
			class_243 a = fx.points()[i - 1], b = fx.points()[i];
			List<class_243> pts = new ArrayList<>();
			for (int j = 0; j <= 6; j++) {
				class_243 p = a.method_35590(b, j / 6.0);
				// The endpoints stay exact; interior samples are jittered by up to 0.25 on each
				// axis.
				if (j > 0 && j < 6) p = p.method_1031((jitter.nextDouble() - .5) * 0.5, (jitter.nextDouble() - .5) * 0.5, (jitter.nextDouble() - .5) * 0.5);
				pts.add(p.method_1020(camera));
			}
			// A segment is skipped when any of its points lies within 0.5 blocks of the camera.
			if (pts.stream().anyMatch(p -> p.method_1027() < 0.25)) continue;
			strip(context.consumers().getBuffer(class_1921.method_49042()), m, pts, 0.12f, SOUL_DARK, alpha * 3 / 4, false);
			strip(context.consumers().getBuffer(class_1921.method_23593()), m, pts, 0.05f, SOUL, alpha, false);
		}
	}

	private static void stakes(class_310 client, WorldRenderContext context, Fx fx, double t, float delta) {
		if (stake == null) stake = class_7923.field_41178.method_17966(new class_2960("grimwake_reborn", "grave_stake")).map(class_1799::new).orElseGet(() -> new class_1799(class_1802.field_28042));
		// Drop height over each target. It eases from 6 blocks to 0, and t = 0.5 gives 6 * 0.75 =
		// 4.5.
		class_243 camera = context.camera().method_19326(); double fall = 6 * (1 - t * t);
		for (int i = 0; i < fx.points().length; i++) {
			class_1297 e = client.field_1687.method_8469(fx.ids()[i]);
			// A stake follows its entity when that entity is loaded: 0.2 above its height.
			// Otherwise it falls on the sent point plus 1.8.
			class_243 top = e != null ? e.method_30950(delta).method_1031(0, e.method_17682() + 0.2, 0) : fx.points()[i].method_1031(0, 1.8, 0);
			class_243 rel = top.method_1031(0, fall, 0).method_1020(camera);
			if (rel.method_1027() < 0.8 * 0.8) continue;
			item(client, context, stake, rel, new class_243(0, -1, 0), new class_243(1, 0, 0), 1.1f, i);
		}
	}

	/**
	 * A beam from the source's shoulder to the first target's chest. Nothing is drawn without the
	 * source entity.
	 */
	private static void bolt(class_310 client, WorldRenderContext context, Fx fx, double t, double time, float delta) {
		class_1297 owner = client.field_1687.method_8469(fx.source()); if (owner == null) return;
		class_243 camera = context.camera().method_19326(); Matrix4f m = context.matrixStack().method_23760().method_23761();
		class_243 from = shoulder(owner, time, delta), to = chest(client, fx.ids()[0], fx.points()[0], delta);
		List<class_243> pts = new ArrayList<>();
		// The head reaches the target at t of about 0.714, and the tail lags by 0.48 of progress.
		// At t = 0.5 the samples span 0.22 to 0.7.
		for (int j = 6; j >= 0; j--) pts.add(from.method_35590(to, Math.max(0, Math.min(1, t * 1.4 - j * 0.08))).method_1020(camera));
		if (pts.stream().anyMatch(p -> p.method_1027() < 0.25)) return;
		strip(context.consumers().getBuffer(class_1921.method_49042()), m, pts, 0.10f, SOUL_DARK, 160, true);
		strip(context.consumers().getBuffer(class_1921.method_23593()), m, pts, 0.05f, SOUL, 230, true);
	}

	private static void flame(class_310 client, WorldRenderContext context, Fx fx, double t, double time, int level) {
		class_243 camera = context.camera().method_19326(), at = fx.points()[0], rel = at.method_1020(camera);
		if (rel.method_1027() < 0.25) return;
		// Full strength until the last quarter, then a linear fade to zero at t = 1.
		float fade = (float) Math.min(1, (1 - t) / 0.25);
		class_4587 stack = context.matrixStack();
		stack.method_22903(); stack.method_22904(rel.field_1352, rel.field_1351 + 0.12, rel.field_1350);
		// The candle is turned about one axis by the camera's yaw, so it keeps facing the viewer
		// horizontally.
		stack.method_22907(class_7833.field_40716.rotationDegrees(180 - context.camera().method_19330()));
		stack.method_22905(0.5f, 0.5f, 0.5f);
		client.method_1480().method_23178(CANDLE, class_811.field_4319, 0xF000F0, class_4608.field_21444, stack, context.consumers(), client.field_1687, 0);
		stack.method_22909();
		if (level == 0) return;
		float flicker = (float) (0.8 + 0.2 * Math.sin(time * 0.9 + at.field_1352 * 3));
		glow(context.consumers().getBuffer(class_1921.method_23593()), context.matrixStack().method_23760().method_23761(), context, rel.method_1031(0, 0.42, 0), 0.14f * flicker, FLAME, (int) (220 * fade));
	}

	/**
	 * Draws a ground disc 0.03 above the point with a dark center and a lighter, ragged rim.
	 */
	private static void rot(WorldRenderContext context, Fx fx, double t) {
		class_243 camera = context.camera().method_19326(), c = fx.points()[0].method_1031(0, 0.03, 0).method_1020(camera);
		// The disc grows to full radius over the first 8% and fades over the last 25%.
		float grow = (float) Math.min(1, t / 0.08), fade = (float) Math.min(1, (1 - t) / 0.25);
		Matrix4f m = context.matrixStack().method_23760().method_23761(); class_4588 buf = context.consumers().getBuffer(class_1921.method_49042());
		double radius = 2.0 * grow; int steps = 16;
		for (int i = 0; i < steps; i++) {
			double a0 = Math.PI * 2 * i / steps, a1 = Math.PI * 2 * (i + 1) / steps;
			// Rim radius wobbles between 85% and 100% per step, so the edge looks uneven.
			double r0 = radius * (0.85 + 0.15 * Math.sin(i * 2.7)), r1 = radius * (0.85 + 0.15 * Math.sin((i + 1) * 2.7));
			class_243 p0 = c.method_1031(Math.cos(a0) * r0, 0, Math.sin(a0) * r0), p1 = c.method_1031(Math.cos(a1) * r1, 0, Math.sin(a1) * r1);
			// The center vertex is repeated to close each quad, so every wedge is a triangle from
			// the center to two rim points.
			vertex(buf, m, c, ROT_DARK, (int) (150 * fade)); vertex(buf, m, p0, ROT, (int) (60 * fade)); vertex(buf, m, p1, ROT, (int) (60 * fade)); vertex(buf, m, c, ROT_DARK, (int) (150 * fade));
		}
	}

	/**
	 * Two mirrored arcs in the camera's plane, crossing at the target's chest.
	 */
	private static void echo(class_310 client, WorldRenderContext context, Fx fx, double t, float delta, int level) {
		class_243 camera = context.camera().method_19326(); Matrix4f m = context.matrixStack().method_23760().method_23761();
		class_243 c = chest(client, fx.ids()[0], fx.points()[0], delta); int alpha = (int) (230 * (1 - t)); if (alpha <= 0) return;
		Vector3f r = new Vector3f(context.camera().method_35689());
		Vector3f u = new Vector3f(context.camera().method_19336());
		class_243 right = new class_243(r.x(), r.y(), r.z()), up = new class_243(u.x(), u.y(), u.z());
		// Reach opens the arcs fully by t of about 0.455.
		double reach = Math.min(1, t * 2.2);
		for (int s = 0; s < 2; s++) {
			double sign = s == 0 ? 1 : -1; List<class_243> pts = new ArrayList<>();
			// k runs from -1 to -1 + 2 * reach. At full reach the two lines form an X 1.4 blocks
			// wide, each bowed up by 0.18 at its middle. At reach 0.5, only the half up to k = 0
			// is drawn.
			for (int j = 0; j <= 8; j++) { double k = -1 + 2 * reach * j / 8.0; pts.add(c.method_1019(right.method_1021(k * 0.7)).method_1019(up.method_1021(-k * 0.7 * sign + 0.18 * (1 - k * k))).method_1020(camera)); }
			if (pts.stream().anyMatch(p -> p.method_1027() < 0.25)) continue;
			if (level > 0) strip(context.consumers().getBuffer(class_1921.method_49042()), m, pts, 0.10f, ECHO_DARK, alpha / 2, true);
			strip(context.consumers().getBuffer(class_1921.method_23593()), m, pts, 0.05f, ECHO, alpha, true);
		}
	}

	/**
	 * Crow k of five circles its center. They are spaced 72 degrees apart, with a wavering angle,
	 * a radius of 1.3 plus or minus 0.25, and a vertical bob of 0.2.
	 */
	private static class_243 crowAt(class_243 center, int k, double time) {
		double a = time * 0.12 + k * Math.PI * 2 / 5 + 0.3 * Math.sin(time * 0.05 + k), rr = 1.3 + 0.25 * Math.sin(time * 0.07 + k);
		return center.method_1031(Math.cos(a) * rr, 0.2 * Math.sin(time * 0.11 + k * 1.7), Math.sin(a) * rr);
	}

	/**
	 * Unlike other kinds, the fade is driven by age and remaining ticks rather than t. Kind 8
	 * entries can be stretched by add.
	 */
	private static void flock(class_310 client, WorldRenderContext context, Fx fx, double time, float delta, int level) {
		class_1297 owner = client.field_1687.method_8469(fx.source()); if (owner == null) return;
		class_243 camera = context.camera().method_19326(); Matrix4f m = context.matrixStack().method_23760().method_23761();
		double age = time - fx.start(), left = fx.start() + fx.duration() - time;
		// The flock fades in over 10 ticks and out over the last 20. With 15 ticks left, fade is
		// 0.75.
		float fade = (float) Math.max(0, Math.min(1, Math.min(age / 10, left / 20))); if (fade <= 0) return;
		class_243 center = owner.method_30950(delta).method_1031(0, owner.method_17682() + 0.75, 0);
		// Three crows are drawn at effects level 0, five otherwise.
		for (int k = 0; k < (level == 0 ? 3 : 5); k++) {
			class_243 head = crowAt(center, k, time), rel = head.method_1020(camera); if (rel.method_1027() < 0.7 * 0.7) continue;
			if (level > 0) {
				List<class_243> trail = new ArrayList<>();
				for (int j = 7; j >= 0; j--) trail.add(crowAt(center, k, time - j * 1.2).method_1020(camera));
				if (trail.stream().allMatch(p -> p.method_1027() > 0.7 * 0.7)) {
					strip(context.consumers().getBuffer(class_1921.method_49042()), m, trail, 0.13f, INK, (int) (210 * fade), true);
					strip(context.consumers().getBuffer(class_1921.method_23593()), m, trail, 0.03f, DUSK, (int) (110 * fade), true);
				}
			}
			// Each crow faces the spot it will reach half a tick later.
			class_243 dir = crowAt(center, k, time + 0.5).method_1020(head);
			if (dir.method_1027() < 1.0E-5) continue;
			dir = dir.method_1029();
			item(client, context, CROW, rel, dir, new class_243(-dir.field_1350, 0, dir.field_1352).method_1029(), 0.6f, k);
		}
	}

	private static void peck(class_310 client, WorldRenderContext context, Fx fx, double t, float delta) {
		class_1297 owner = client.field_1687.method_8469(fx.source()); if (owner == null) return;
		class_243 camera = context.camera().method_19326(); Matrix4f m = context.matrixStack().method_23760().method_23761();
		class_243 base = owner.method_30950(delta), head = base.method_1031(0, owner.method_17682() * 0.9, 0);
		// The crow is chosen by start modulo 5, and its orbit position is frozen at start time.
		class_243 start = crowAt(base.method_1031(0, owner.method_17682() + 0.75, 0), (int) Math.floorMod(fx.start(), 5L), fx.start());
		// sin(pi * t) flies the crow out and back: it reaches the head at t = 0.5 and returns to
		// the start at t = 1.
		class_243 at = start.method_35590(head, Math.sin(Math.PI * t)), rel = at.method_1020(camera);
		List<class_243> trail = new ArrayList<>();
		for (int j = 5; j >= 0; j--) trail.add(start.method_35590(head, Math.sin(Math.PI * Math.max(0, t - j * 0.05))).method_1020(camera));
		if (trail.stream().allMatch(p -> p.method_1027() > 0.36))
			strip(context.consumers().getBuffer(class_1921.method_49042()), m, trail, 0.12f, INK, 200, true);
		class_243 dir = head.method_1020(start);
		if (rel.method_1027() < 0.36 || dir.method_1027() < 1.0E-5) return;
		// The facing flips after the halfway mark, so the crow faces the way it is moving on the
		// return.
		dir = dir.method_1029(); if (t > 0.5) dir = dir.method_1021(-1);
		item(client, context, CROW, rel, dir, new class_243(-dir.field_1350, 0, dir.field_1352).method_1029(), 0.6f, 1);
	}

	/**
	 * Returns 60% up the entity's height, or fallback when the id is negative or the entity is not
	 * loaded.
	 */
	private static class_243 chest(class_310 client, int id, class_243 fallback, float delta) {
		class_1297 e = id < 0 ? null : client.field_1687.method_8469(id);
		return e == null ? fallback : e.method_30950(delta).method_1031(0, e.method_17682() * 0.6, 0);
	}

	/**
	 * Renders an item at a camera-relative spot with its local x along tip. tip must be unit
	 * length, because the basis built from it is passed to setFromNormalized.
	 */
	private static void item(class_310 client, WorldRenderContext context, class_1799 stack, class_243 at, class_243 tip, class_243 side, float scale, int seed) {
		Vector3f x = new Vector3f((float) tip.field_1352, (float) tip.field_1351, (float) tip.field_1350);
		Vector3f y = new Vector3f((float) side.field_1352, (float) side.field_1351, (float) side.field_1350);
		// z = tip × side and y = z × tip complete a right-handed orthonormal basis. side only
		// needs to be non-parallel to tip.
		Vector3f z = new Vector3f(x).cross(y);
		// When tip is parallel to side there is no basis, so the item is skipped.
		if (z.lengthSquared() < 1.0E-6) return;
		z.normalize(); y = new Vector3f(z).cross(x).normalize();
		Quaternionf q = new Quaternionf().setFromNormalized(new Matrix3f().setColumn(0, x).setColumn(1, y).setColumn(2, z));
		class_4587 matrices = context.matrixStack();
		matrices.method_22903(); matrices.method_22904(at.field_1352, at.field_1351, at.field_1350); matrices.method_22907(q);
		// Fixed turns that apply the same extra rotation to every rendered item.
		matrices.method_22907(class_7833.field_40714.rotationDegrees(90)); matrices.method_22907(class_7833.field_40718.rotationDegrees(-45));
		matrices.method_22905(scale, scale, scale);
		client.method_1480().method_23178(stack, class_811.field_4319, 0xF000F0, class_4608.field_21444, matrices, context.consumers(), client.field_1687, seed);
		matrices.method_22909();
	}

	/**
	 * A soft disc in the camera plane, opaque at the center and fading to zero at the rim. It is
	 * made of 10 wedges.
	 */
	private static void glow(class_4588 buf, Matrix4f m, WorldRenderContext context, class_243 at, float size, int rgb, int alpha) {
		Vector3f r = new Vector3f(context.camera().method_35689());
		Vector3f u = new Vector3f(context.camera().method_19336());
		class_243 prev = null; int steps = 10;
		for (int i = 0; i <= steps; i++) {
			double a = Math.PI * 2 * i / steps, cx = Math.cos(a) * size, cy = Math.sin(a) * size;
			class_243 edge = at.method_1031(r.x() * cx + u.x() * cy, r.y() * cx + u.y() * cy, r.z() * cx + u.z() * cy);
			if (prev != null) {
				// Every wedge is emitted in both windings, so it shows from either side whatever
				// the culling.
				vertex(buf, m, at, rgb, alpha); vertex(buf, m, prev, rgb, 0); vertex(buf, m, edge, rgb, 0); vertex(buf, m, at, rgb, alpha);
				vertex(buf, m, at, rgb, alpha); vertex(buf, m, edge, rgb, 0); vertex(buf, m, prev, rgb, 0); vertex(buf, m, at, rgb, alpha);
			}
			prev = edge;
		}
	}

	// Camera-facing ribbon through the points; with taper, width and alpha grow toward the last point
	private static void strip(class_4588 buf, Matrix4f m, List<class_243> pts, float width, int rgb, int alpha, boolean taper) {
		// A ribbon needs at least two points. Zero alpha draws nothing.
		int n = pts.size(); if (n < 2 || alpha <= 0) return;
		class_243[] sides = new class_243[n];
		for (int i = 0; i < n; i++) {
			// The direction is a central difference; the two ends use a one-sided difference.
			class_243 dir = pts.get(Math.min(n - 1, i + 1)).method_1020(pts.get(Math.max(0, i - 1)));
			// Points are camera-relative, so crossing the direction with the point's own position
			// gives a side vector perpendicular to the view. This is why the ribbon faces the
			// camera.
			class_243 s = dir.method_1036(pts.get(i)).method_1029();
			float w = taper ? width * i / (n - 1f) : width;
			// A non-finite side, for example from normalizing a zero vector, gives that point zero
			// width instead of NaN vertices.
			sides[i] = Double.isFinite(s.field_1352) ? s.method_1021(w) : class_243.field_1353;
		}
		for (int i = 1; i < n; i++) {
			// With taper, alpha ramps by index. For n = 5 and alpha 200, the segments run 0→50,
			// 50→100, 100→150 and 150→200.
			int a0 = taper ? (int) (alpha * (i - 1) / (n - 1f)) : alpha;
			int a1 = taper ? (int) (alpha * i / (n - 1f)) : alpha;
			class_243 p = pts.get(i - 1), q = pts.get(i);
			vertex(buf, m, p.method_1020(sides[i - 1]), rgb, a0); vertex(buf, m, q.method_1020(sides[i]), rgb, a1);
			vertex(buf, m, q.method_1019(sides[i]), rgb, a1); vertex(buf, m, p.method_1019(sides[i - 1]), rgb, a0);
		}
	}

	private static void vertex(class_4588 buf, Matrix4f m, class_243 v, int rgb, int alpha) {
		// Each channel is unpacked from 0xRRGGBB, and alpha is clamped to 0..255 so the products
		// computed by callers can never wrap.
		buf.method_22918(m, (float) v.field_1352, (float) v.field_1351, (float) v.field_1350).method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.max(0, Math.min(255, alpha)))
				.method_1344();
	}
	/**
	 * Reports how many effects are queued, without exposing the list.
	 */
	public static int effectsForTests() { return FX.size(); }
}
