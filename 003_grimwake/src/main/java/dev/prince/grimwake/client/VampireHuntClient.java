/*
 * Drives the client side of summoned blade hunts: a packet receiver turns messages into per-owner
 * Hunt and Volley records, an end-of-tick handler prunes stale records and spawns mist, spark and
 * sound cues, and an after-entities render pass draws each hunt's four blades with trailing
 * ribbons. Every blade position comes from one function of time, bladeAt, which either circles the
 * owner's hub or follows a five-station Hermite flight toward the volley target, so ticking and
 * rendering agree on where a blade is. HUNTS and VOLLEYS are shared by all three handlers and
 * keyed by owner entity id, and packet-driven changes are deferred through client.execute. Static
 * counters record how drawing went for the test accessors at the end.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.VampireHuntFx;
import dev.prince.grimwake.geo.client.GeoFxClient;
import dev.prince.grimwake.geo.client.GeoKitClient;
import dev.prince.grimwake.geo.client.GwGeoFx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class VampireHuntClient implements ClientModInitializer {
	/**
	 * One summon per owner id: form is the stack drawn as each blade, on is the tick it appeared,
	 * and off is the tick a dismiss arrived, or -1 while the hunt is live.
	 */
	private record Hunt(int owner, class_1799 form, long on, long off) {
	}

	/**
	 * A strike on a target id from tick start; length is split into four equal windows, one per
	 * blade, so with length 32 blade 2 launches at start+16 and flies for 8 ticks.
	 */
	private record Volley(int target, long start, int length) {
	}

	/**
	 * Keyed by owner id, so an owner has at most one hunt and one volley; a volley is kept only
	 * while its owner's hunt exists.
	 */
	private static final Map<Integer, Hunt> HUNTS = new HashMap<>();
	private static final Map<Integer, Volley> VOLLEYS = new HashMap<>();
	/**
	 * Compared squared against squared distances; owners farther than 48 get neither particles nor
	 * rendering.
	 */
	private static final double FX_RANGE = 48.0;
	private static final int BLOOD = 0x3A0006;
	private static final int CRIMSON = 0xE0283C;
	/**
	 * Ticks after launch when a blade reaches its target; sets both the spark tick and the
	 * spline's hit station.
	 */
	private static final int HIT_TICKS = 5;
	/**
	 * Per-tick particle allowance, passed through OriginFxGate.thin and then shared by all hunts.
	 */
	private static final int MAX_PARTICLES = 14;
	/**
	 * Hunts are pruned once more than this many ticks pass after off; tide's trail fade uses the
	 * same 0.6 s written separately, so the two values should change together.
	 */
	private static final int DISMISS_TICKS = 12; // 0.6s settle
	/**
	 * Blade scale seen from outside; the first-person own hunt uses 0.60 instead.
	 */
	private static final float ORBIT_BLADE = 0.77F;
	private static final class_2390 MIST = new class_2390(new Vector3f(0.42F, 0.02F, 0.06F), 0.6F);
	private static final class_2390 SPARK = new class_2390(new Vector3f(0.88F, 0.10F, 0.16F), 0.7F);

	/**
	 * SHEATH is the animated model tried first in blade; CROWN is the splash played at each
	 * impact.
	 */
	static final class_2960 SHEATH = GwGeoFx.id("vampire_blade_sheath");
	static final class_2960 CROWN = GwGeoFx.id("vampire_splash_crown");
	static final boolean TIP_FIRST = true;
	/**
	 * sheathDraws and plainDraws split blade draws by which path succeeded; crowns counts impact
	 * splashes.
	 */
	private static long sheathDraws;
	private static long plainDraws;
	private static long crowns;
	/**
	 * Counts render passes whose matrix stack ended with a different method_22911 result than it
	 * started with.
	 */
	private static long stackLeaks;
	private static String lastAnim = "none";
	/**
	 * Every animation name that reached a successful sheath draw; the sorted set makes toString
	 * list them alphabetically.
	 */
	private static final Set<String> POSES = new ConcurrentSkipListSet<>();

	@Override
	public void onInitializeClient() {
		GeoKitClient.init();
		GeoKitClient.init();
		VampirePanelClient.init();
		ClientPlayNetworking.registerGlobalReceiver(VampireHuntFx.VISUAL, (client, handler, buf, sender) -> {
			int kind = buf.readUnsignedByte();
			int owner = buf.method_10816();
			class_1799 form = buf.method_10819();
			int target = buf.method_10816();
			long start = buf.readLong();
			// Clamped to 8..96 ticks, so a sent 4 becomes 8 and 200 becomes 96.
			int length = Math.min(96, Math.max(8, buf.method_10816()));
			client.execute(() -> {
				// The deferred work needs the tick clock, so with no world the packet is dropped.
				if (client.field_1687 == null) {
					return;
				}
				long now = client.field_1687.method_8510();
				Hunt hunt = HUNTS.get(owner);
				// Only a live hunt gets an off stamp, so a repeated dismiss keeps the first off
				// tick and does not restart the fade; the volley goes at once.
				if (kind == 0) { // dismiss
					VOLLEYS.remove(owner);
					if (hunt != null && hunt.off() < 0) {
						HUNTS.put(owner, new Hunt(owner, hunt.form(), hunt.on(), now));
					}
					return;
				}
				if (kind == 1) { // summon (re-summon clears any dismissal)
					if (form.method_7960()) {
						return;
					}
					// Re-summoning a live hunt swaps the form but keeps on, so the summon
					// animation is not replayed.
					if (hunt != null && hunt.off() < 0) {
						HUNTS.put(owner, new Hunt(owner, form, hunt.on(), -1));
					} else if (HUNTS.size() < 16 || hunt != null) {
						HUNTS.put(owner, new Hunt(owner, form, now, -1));
					}
					return;
				}
				// kind 2: volley
				if (hunt != null && hunt.off() < 0) {
					// Ignored unless the owner's hunt is live; a new volley replaces the previous
					// one.
					VOLLEYS.put(owner, new Volley(target, start, length));
				}
			});
		});
		// Dropping everything on disconnect keeps old-session ids from matching entities after
		// reconnecting.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			HUNTS.clear();
			VOLLEYS.clear();
		});

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// No world: all state is dropped, as on disconnect.
			if (client.field_1687 == null) {
				HUNTS.clear();
				VOLLEYS.clear();
				return;
			}
			long now = client.field_1687.method_8510();
			// Removes hunts whose owner id no longer resolves or whose dismissal is older than
			// DISMISS_TICKS; now < off also drops it if the clock moves backward. With off 100,
			// the hunt survives through tick 112 and goes at 113.
			HUNTS.values().removeIf(h -> client.field_1687.method_8469(h.owner()) == null
					|| (h.off() >= 0 && (now - h.off() > DISMISS_TICKS || now < h.off())));
			// Volleys go with their hunt, or 8 ticks after their length ends: start 100 with
			// length 32 lasts through tick 140.
			VOLLEYS.keySet()
					.removeIf(id -> !HUNTS.containsKey(id) || now - VOLLEYS.get(id).start() > VOLLEYS.get(id).length() + 8);

			// The distance checks below measure against field_1719, so cues stop without it.
			if (client.field_1719 == null) {
				return;
			}
			int budget = OriginFxGate.thin(0, MAX_PARTICLES);
			for (Hunt hunt : HUNTS.values()) {
				class_1297 owner = client.field_1687.method_8469(hunt.owner());
				if (owner == null || !owner.method_5805() || hunt.off() >= 0) { // dismiss rides the renderer
					continue;
				}
				if (owner.method_5858(client.field_1719) > FX_RANGE * FX_RANGE) {
					continue;
				}
				Volley volley = VOLLEYS.get(hunt.owner());
				class_1297 target = volley == null ? null : client.field_1687.method_8469(volley.target());
				class_243 hub = hub(owner, 1.0F);
				// Four blades per hunt, indexed as in the render loop.
				for (int k = 0; k < 4; k++) {
					boolean flying = volley != null && target != null && flightU(volley, k, now) >= 0;
					// A flying blade emits mist on even ticks; an orbiting one only when now % 4
					// equals its index, so an idle hunt gives one puff per tick. Each puff spends
					// one unit of the shared budget.
					if (budget > 0 && (flying ? now % 2 == 0 : now % 4 == k)) { // mist: slow orbit field
						class_243 at = bladeAt(owner, hub, target, volley, k, now, 1.0F, false);
						client.field_1687.method_8406(MIST, at.field_1352, at.field_1351, at.field_1350, 0.0, 0.004, 0.0);
						budget--;
					}
					// True on exactly one tick per blade: launch round(k*length/4) plus HIT_TICKS;
					// with length 32 and k = 3 that is start+24+5.
					if (volley != null && target != null && now - volley.start() == Math.round(k * volley.length() / 4.0) + HIT_TICKS) {
						class_243 c = target.method_5829().method_1005();
						// Up to six sparks, stopping early when the budget runs out; the splash
						// and counter still happen.
						for (int i = 0; i < 6 && budget > 0; i++, budget--) { // spark crown at impact
							client.field_1687.method_8406(SPARK, c.field_1352 + (Math.random() - 0.5) * 0.4,
									c.field_1351 + (Math.random() - 0.5) * 0.5, c.field_1350 + (Math.random() - 0.5) * 0.4,
									(Math.random() - 0.5) * 0.08, 0.03, (Math.random() - 0.5) * 0.08);
						}
						GeoFxClient.playLocal(CROWN, c, (float) (Math.random() * 360.0), 0, 0.9f, "splash", 14);
						crowns++;
					}
					// Launch sound at the blade's position, only for owners within 24 of
					// field_1719.
					if (volley != null && target != null && now - volley.start() == Math.round(k * volley.length() / 4.0)
							&& owner.method_5858(client.field_1719) < 24 * 24) {
						class_243 at = bladeAt(owner, hub, target, volley, k, now, 1.0F, false);
						client.field_1687.method_8486(at.field_1352, at.field_1351, at.field_1350, class_3417.field_15001,
								class_3419.field_15248, 0.22f, 1.7f, false);
					}
				}
			}
		});

		WorldRenderEvents.AFTER_ENTITIES.register(context -> {
			class_310 client = class_310.method_1551();
			if (client.field_1687 == null || context.matrixStack() == null || context.consumers() == null || HUNTS.isEmpty()) {
				return;
			}
			if (OriginFxGate.level(0) == 0) { // OFF: skip all geo rendering, FX included
				return;
			}
			class_4587 stack = context.matrixStack();
			// Saved so the finally block can detect a pass that left the stack different.
			boolean flat = stack.method_22911();
			long pf = GrimProfiler.start();
			try {
				class_243 camera = context.camera().method_19326();
				for (Hunt hunt : HUNTS.values()) {
					class_1297 owner = client.field_1687.method_8469(hunt.owner());
					if (owner == null || !owner.method_5805()
							|| owner.method_30950(context.tickDelta()).method_1025(camera) > FX_RANGE * FX_RANGE) {
						continue;
					}
					// A dismissed hunt ignores its volley, so every blade orbits while fading.
					Volley volley = hunt.off() >= 0 ? null : VOLLEYS.get(hunt.owner());
					class_1297 target = volley == null ? null : client.field_1687.method_8469(volley.target());
					// A target failing method_5805 is dropped, which makes bladeAt fall back to
					// the orbit.
					if (target != null && !target.method_5805()) {
						target = null;
					}
					tide(client, context, owner, target, volley, hunt);
				}
			} finally {
				GrimProfiler.stop(0, pf);
				if (stack.method_22911() != flat) {
					stackLeaks++;
				}
			}
		});
	}

	// ---- cloud ----

	private static class_243 hub(class_1297 owner, float delta) {
		// Orbit centre: the interpolated owner position raised by 0.6 of method_17682.
		return owner.method_30950(delta).method_1031(0, owner.method_17682() * 0.6, 0);
	}

	private static class_243 orbit(class_243 hub, int k, double time, boolean own) {
		// Four slots a quarter turn apart turn at 0.11 rad per tick; the bob is a 0.16 sine plus a
		// fixed 0.10 lift for even slots and drop for odd ones, and the own hunt widens to radius
		// 1.9.
		double angle = k * Math.PI / 2 + time * 0.11;
		double radius = own ? 1.9 : 1.7;
		double bob = 0.16 * Math.sin(time * 0.16 + k * 1.9) + (k % 2 == 0 ? 0.10 : -0.10);
		return hub.method_1031(Math.cos(angle) * radius, bob, Math.sin(angle) * radius);
	}

	/** Where this blade is in its strike, or -1 when orbiting. */
	private static double flightU(Volley v, int k, double time) {
		double w = v.length() / 4.0;
		// Blade k's window starts at start + k*w; with length 32, blade 1 at start+12 gives u =
		// (12 - 8) / 8 = 0.5.
		double u = (time - v.start() - k * w) / w;
		return u >= 0 && u <= 1 ? u : -1;
	}

	/** Strike track: hit, overshoot, loop, glide home. */
	private static class_243 flight(class_243 hub, class_1297 target, Volley v, int k, double u, boolean own, float delta) {
		double w = v.length() / 4.0;
		double t0 = v.start() + k * w;
		// Start and end are orbit positions at the window's edges, so the blade leaves and rejoins
		// its slot without a jump.
		class_243 from = orbit(hub, k, t0, own);
		class_243 home = orbit(hub, k, t0 + w, own); // the slot the blade returns to
		class_243 hit = target.method_30950(delta).method_1031(0, target.method_17682() * 0.5, 0);
		class_243 dir = hit.method_1020(from);
		// A target on the launch point would give a zero direction, so +X stands in.
		if (dir.method_1027() < 1.0E-4) {
			dir = new class_243(1, 0, 0);
		}
		dir = dir.method_1029();
		// far overshoots 1.1 past the hit and 0.15 up; loop is the midpoint of far and home,
		// pushed 1.6 sideways (direction by blade parity) and 0.5 up.
		class_243 far = hit.method_1019(dir.method_1021(1.1)).method_1031(0, 0.15, 0);
		class_243 side = dir.method_1036(new class_243(0, 1, 0));
		side = side.method_1027() < 1.0E-4 ? new class_243(1, 0, 0)
				: side.method_1029().method_1021((k % 2 == 0 ? 1 : -1) * 1.6);
		class_243 loop = far.method_1019(home).method_1021(0.5).method_1019(side).method_1031(0, 0.5, 0);
		// The hit station lands HIT_TICKS into the flight, matching the spark tick; w = 8 would
		// give 0.625, capped to 0.55 so the stations at +0.17 and 0.78 stay ordered.
		double uHit = Math.min(0.55, HIT_TICKS / w);
		return spline(new double[] { 0, uHit, uHit + 0.17, 0.78, 1 }, new class_243[] { from, hit, far, loop, home }, u);
	}

	/** Orbit position, or the flight position during a volley. */
	private static class_243 bladeAt(class_1297 owner, class_243 hub, class_1297 target, Volley volley, int k, double time,
			float delta, boolean own) {
		if (volley != null && target != null) {
			double u = flightU(volley, k, time);
			if (u >= 0) {
				return flight(hub, target, volley, k, u, own, delta);
			}
		}
		return orbit(hub, k, time, own);
	}

	// Hermite through the stations - clamped so the sword settles instead of
	// lassoing around its knots.
	private static class_243 spline(double[] t, class_243[] p, double u) {
		int i = 0;
		// Stops at the last segment, and s is clamped, so u outside the stations holds the end
		// point rather than extrapolating.
		while (i < p.length - 2 && u > t[i + 1]) {
			i++;
		}
		double h = t[i + 1] - t[i];
		double s = Math.max(0, Math.min(1, (u - t[i]) / h));
		double s2 = s * s;
		double s3 = s2 * s;
		// Station slopes are per unit of u; multiplying by h below turns them into per-segment
		// tangents.
		class_243 m0 = slope(t, p, i);
		class_243 m1 = slope(t, p, i + 1);
		return p[i].method_1021(2 * s3 - 3 * s2 + 1).method_1019(m0.method_1021((s3 - 2 * s2 + s) * h))
				.method_1019(p[i + 1].method_1021(-2 * s3 + 3 * s2)).method_1019(m1.method_1021((s3 - s2) * h));
	}

	private static class_243 slope(double[] t, class_243[] p, int i) {
		// Central difference inside, one-sided at the ends: station 0 uses points 0 and 1.
		int a = Math.max(0, i - 1);
		int b = Math.min(p.length - 1, i + 1);
		return p[b].method_1020(p[a]).method_1021(1.0 / (t[b] - t[a]));
	}

	// ---- render ----

	private static void tide(class_310 client, WorldRenderContext context, class_1297 owner, class_1297 target,
			Volley volley, Hunt hunt) {
		class_243 camera = context.camera().method_19326();
		class_4587 matrices = context.matrixStack();
		Matrix4f m = matrices.method_23760().method_23761();
		float delta = context.tickDelta();
		double time = client.field_1687.method_8510() + delta;
		int fx = OriginFxGate.level(0);
		// HIGH samples every trail step, lower levels every other: 17 points or 9.
		int step = fx >= 2 ? 1 : 2;
		// Seconds since summon and dismissal at 20 ticks each; gone stays -1 while the hunt is
		// live.
		double since = Math.max(0, (time - hunt.on()) / 20.0);
		double gone = hunt.off() < 0 ? -1 : Math.max(0, (time - hunt.off()) / 20.0);
		// Trail alpha falls linearly to 0 over 0.6 s, so 0.3 s after off it is 0.5.
		float fade = gone < 0 ? 1 : (float) Math.max(0, 1 - gone / 0.6); // dismiss settle
		// First person: the own hunt sits lower
		boolean own = owner == client.field_1719 && client.field_1690.method_31044().method_31034();
		class_243 hub = hub(owner, delta);
		if (own) {
			hub = hub.method_1031(0, -0.3, 0);
		}

		for (int k = 0; k < 4; k++) {
			double u = volley == null || target == null ? -1 : flightU(volley, k, time);
			boolean flying = u >= 0;
			// Trail: a ribbon through the blade's recent positions, camera-relative.
			List<class_243> trail = new ArrayList<>();
			// Samples reach back 16 * 0.8 = 12.8 ticks, oldest first, ending at the current
			// position.
			for (int j = 16; j >= 0; j -= step) {
				trail.add(bladeAt(owner, hub, target, volley, k, time - j * 0.8, delta, own).method_1020(camera));
			}
			// Drawn only when every sample is farther than 1.3 from the camera, so a blade near
			// the eye loses its whole ribbon.
			if (trail.stream().allMatch(p -> p.method_1027() > 1.3 * 1.3)) {
				if (fx >= 2) { // soft blood bloom, HIGH only
					// Layers: a wide bloom on HIGH only, a narrower blood body, then a thin
					// crimson core; flying blades get wider, more opaque strips.
					strip(context.consumers().getBuffer(class_1921.method_49042()), m, trail,
							flying ? 0.20f : 0.16f, BLOOD, (int) ((flying ? 90 : 55) * fade));
				}
				strip(context.consumers().getBuffer(class_1921.method_49042()), m, trail,
						flying ? 0.10f : 0.07f, BLOOD, (int) ((flying ? 230 : 190) * fade));
				strip(context.consumers().getBuffer(class_1921.method_23593()), m,
						trail, flying ? 0.035f : 0.025f, CRIMSON, (int) ((flying ? 190 : 130) * fade));
			}

			// The sword: central axis along the travel, a ring vector
			// spreading the blade around it.
			class_243 at = bladeAt(owner, hub, target, volley, k, time, delta, own);
			class_243 rel = at.method_1020(camera);
			if (rel.method_1027() < (own ? 1.1 * 1.1 : 0.9 * 0.9)) {
				continue; // too close to the camera; the trail still shows it
			}
			// The heading comes from the position 0.08 ticks ahead, so it follows the same orbit
			// or spline.
			class_243 ahead = bladeAt(owner, hub, target, volley, k, time + 0.08, delta, own);
			class_243 tangent = ahead.method_1020(at);
			if (tangent.method_1027() < 1.0E-8) {
				continue;
			}
			tangent = tangent.method_1029();
			// The ring vector: perpendicular to the travel and to the hub offset.
			class_243 ring = at.method_1020(hub).method_1036(tangent).method_1029();
			// Flight: barrel-roll around the direction of travel.
			class_243 side = ring;
			if (flying) {
				class_243 flat = tangent.method_1036(new class_243(0, 1, 0));
				if (flat.method_1027() < 1.0E-4) {
					flat = new class_243(1, 0, 0);
				}
				flat = flat.method_1029();
				class_243 other = tangent.method_1036(flat);
				// Two full rolls per flight: phi runs 0 to 4π as u runs 0 to 1.
				double phi = u * Math.PI * 4.0;
				side = flat.method_1021(Math.cos(phi)).method_1019(other.method_1021(Math.sin(phi)));
			}
			// A non-finite side skips the blade; a non-finite ring borrows side.
			if (!Double.isFinite(side.field_1352)) {
				continue;
			}
			if (!Double.isFinite(ring.field_1352)) {
				ring = side;
			}
			// Clock-driven animation: launch/fly/return during a volley,
			// otherwise dismiss, summon or idle.
			String anim;
			double animTime;
			float tipFirst = 0; // 0 = forward grip, 1 = flipped
			if (flying) {
				// Launch and return span the first and last tenth of the flight, and return's
				// clock restarts at zero.
				double w = volley.length() / 4.0 / 20.0; // the whole strike, seconds
				if (u < 0.10) {
					anim = "launch";
					animTime = u * w;
				} else if (u > 0.90) {
					anim = "return";
					animTime = (u - 0.90) * w;
				} else {
					anim = "fly";
					animTime = u * w;
				}
				// Eases 0 to 1 over the launch tenth and back over the return tenth: u = 0.05
				// gives smooth(0.5) = 0.5.
				tipFirst = (float) (u < 0.10 ? smooth(u / 0.10) : u > 0.90 ? smooth((1 - u) / 0.10) : 1);
			} else if (gone >= 0) {
				anim = "dismiss";
				animTime = gone;
			} else if (since < 0.5) {
				anim = "summon";
				animTime = since;
			} else {
				anim = "idle";
				animTime = since + k * 0.6;
			}
			// The own hunt renders smaller.
			blade(client, context, hunt.form(), rel, tangent, side, ring, tipFirst, own ? 0.60F : ORBIT_BLADE, anim, animTime);
		}
	}

	private static double smooth(double t) {
		t = Math.max(0, Math.min(1, t));
		// Smoothstep on the clamped input, flat at 0 and 1 and 0.5 at the midpoint.
		return t * t * (3 - 2 * t);
	}

	/** Blade attitude with tip +X: the frame (tip, side). */
	private static Quaternionf frame(class_243 tip, class_243 side) {
		Vector3f x = new Vector3f((float) tip.field_1352, (float) tip.field_1351, (float) tip.field_1350);
		Vector3f y = new Vector3f((float) side.field_1352, (float) side.field_1351, (float) side.field_1350);
		Vector3f z = new Vector3f(x).cross(y).normalize();
		// Rebuilding y from z and x makes the basis orthonormal even when side is not quite
		// perpendicular to tip, which must already be unit length.
		y = new Vector3f(z).cross(x).normalize(); // keep the ring honestly perpendicular
		return new Quaternionf().setFromNormalized(new Matrix3f().setColumn(0, x).setColumn(1, y).setColumn(2, z));
	}

	private static void blade(class_310 client, WorldRenderContext context, class_1799 form, class_243 at, class_243 tip,
			class_243 side, class_243 ring, float tipFirst, float scale, String anim, double animTime) {
		class_4587 matrices = context.matrixStack();
		// Orbit attitude uses the ring frame; during launch and return it slerps, by tipFirst,
		// toward the side frame turned the other way.
		Quaternionf q = frame(tip, ring).mul(class_7833.field_40714.rotationDegrees(90));
		if (tipFirst > 0) {
			q.slerp(frame(tip, side).mul(class_7833.field_40718.rotationDegrees(-90)), tipFirst);
		}

		// The finally pop keeps push and pop paired even if a draw throws.
		matrices.method_22903();
		try {
			matrices.method_22904(at.field_1352, at.field_1351, at.field_1350);
			matrices.method_22907(q);
			matrices.method_22905(scale, scale, scale);
			// The animated sheath model; falls back to the plain item when it can't be drawn.
			if (GwGeoFx.draw(SHEATH, anim, animTime, matrices, context.consumers(), 15728880,
					form, -1, 1.0f, 0x70000000000L | (anim.hashCode() & 0xFFFF))) {
				sheathDraws++;
				lastAnim = anim;
				POSES.add(anim);
			} else {
				// The plain-item fallback gets an extra -45 degree turn the sheath model does not.
				matrices.method_22907(class_7833.field_40718.rotationDegrees(-45));
				plainDraws++;
				client.method_1480().method_23178(form, class_811.field_4319, 15728880,
						class_4608.field_21444, matrices, context.consumers(), client.field_1687, 0);
			}
		} finally {
			matrices.method_22909();
		}
	}

	private static void strip(class_4588 buf, Matrix4f m, List<class_243> pts, float width, int rgb, int alpha) {
		int n = pts.size();
		if (n < 2 || alpha <= 0) {
			return;
		}
		class_243[] sides = new class_243[n];
		for (int i = 0; i < n; i++) {
			// Direction from both neighbours, one-sided at the ends; crossing it with the
			// camera-relative point gives a vector across the view.
			class_243 dir = pts.get(Math.min(n - 1, i + 1)).method_1020(pts.get(Math.max(0, i - 1)));
			class_243 s = dir.method_1036(pts.get(i)).method_1029();
			// Half-width grows from 0 at the oldest point to width at the newest, tapering the
			// tail; non-finite sides become class_243.field_1353.
			sides[i] = Double.isFinite(s.field_1352) ? s.method_1021(width * i / (n - 1f)) : class_243.field_1353;
		}
		for (int i = 1; i < n; i++) {
			// Alpha ramps the same way: with 17 points and alpha 190 the second point gets 11.
			int a0 = (int) (alpha * (i - 1) / (n - 1f));
			int a1 = (int) (alpha * i / (n - 1f));
			class_243 p = pts.get(i - 1);
			class_243 q = pts.get(i);
			// Each segment emits four vertices, out along one edge and back along the other.
			vertex(buf, m, p.method_1020(sides[i - 1]), rgb, a0);
			vertex(buf, m, q.method_1020(sides[i]), rgb, a1);
			vertex(buf, m, q.method_1019(sides[i]), rgb, a1);
			vertex(buf, m, p.method_1019(sides[i - 1]), rgb, a0);
		}
	}

	private static void vertex(class_4588 buf, Matrix4f m, class_243 v, int rgb, int alpha) {
		// Splits 0xRRGGBB into channels; alpha is capped at 255, and strip already returned for
		// alpha <= 0.
		buf.method_22918(m, (float) v.field_1352, (float) v.field_1351, (float) v.field_1350)
				.method_1336((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, Math.min(255, alpha)).method_1344();
	}

	/**
	 * Test probes read counts and counters without exposing the maps.
	 */
	public static int activeForTests() {
		return HUNTS.size();
	}

	public static long sheathDrawsForTests() {
		return sheathDraws;
	}

	public static long plainDrawsForTests() {
		return plainDraws;
	}

	public static long crownsForTests() {
		return crowns;
	}

	public static long stackLeaksForTests() {
		return stackLeaks;
	}

	public static String lastAnimForTests() {
		return lastAnim;
	}

	/**
	 * Poses seen so far, in alphabetical order.
	 */
	public static String posesForTests() {
		return POSES.toString();
	}

	public static void clearPosesForTests() {
		POSES.clear();
	}
}
