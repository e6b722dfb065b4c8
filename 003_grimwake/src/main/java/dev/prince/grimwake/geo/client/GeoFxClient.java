package dev.prince.grimwake.geo.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.client.FxCull;
import dev.prince.grimwake.client.GrimFxBudget;
import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.geo.GeoNet;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_761;
import net.minecraft.class_7833;

/**
 * Client side of {@link GeoNet}'s model effects: keeps the effects the server announces and
 * draws each one until its ticks run out.
 * <p>
 * At most {@link #CAP} effects are live; the oldest is dropped first, and effects following
 * an entity end when that entity is gone.
 */
public final class GeoFxClient {
	/** Hard cap on live effects. At this many, the oldest is dropped. */
	public static final int CAP = 64;
	/** Effects farther than this from the camera are not drawn. */
	public static final double RANGE = 48.0;

	private GeoFxClient() {}

	/** {@code offset} is the effect's position relative to the followed entity; {@code start}
	 *  is the world time the effect began. */
	record Fx(long instance, class_2960 asset, class_243 pos, float yaw, float pitch,
			float scale, String animation, int ticks, int follow, class_243 offset, long start) {}

	private static final List<Fx> ACTIVE = new ArrayList<>();
	/**
	 * Instance ids start at 2^40. The origin gate casts them to int, and (int) (1L << 40) is 0, so
	 * the gate sees 0, 1, 2 and so on.
	 */
	private static long serial = 1L << 40;
	/** Test probes: effects received, frames drawn and a summary of the last effect. */
	private static long received;
	private static long draws;
	private static String last = "none";

	static void init() {
		ClientPlayNetworking.registerGlobalReceiver(GeoNet.MODEL_FX, (client, handler, buf, sender) -> {
			GeoNet.ModelFx f;
			try {
				f = GeoNet.readModelFx(buf);
			} catch (RuntimeException e) {
				return; // Malformed packets are ignored.
			}
			// Parsing stays on the network thread. The add is queued to the client thread and
			// dropped if the connection changed or no world is loaded by then.
			client.execute(() -> { if (client.method_1562() == handler && client.field_1687 != null) add(client, f); });
		});
		ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> clear());
		ClientTickEvents.END_CLIENT_TICK.register(c -> {
			// Without a world the list is emptied, and each effect's animation state is forgotten.
			if (c.field_1687 == null) { if (!ACTIVE.isEmpty()) clear(); return; }
			long now = c.field_1687.method_8510();
			ACTIVE.removeIf(f -> {
				// Done once its ticks have passed, if world time went back, or its followed entity is gone.
				boolean done = now - f.start() > f.ticks() + 1 || now < f.start() - 20
						|| (f.follow() >= 0 && c.field_1687.method_8469(f.follow()) == null);
				// Forget the finished effect's animation state so the cache doesn't grow.
				if (done) GeoDraw.forget(f.asset(), f.instance());
				return done;
			});
		});
		WorldRenderEvents.AFTER_ENTITIES.register(GeoFxClient::render);
	}

	private static void clear() {
		for (Fx f : ACTIVE) GeoDraw.forget(f.asset(), f.instance());
		ACTIVE.clear();
	}

	/** Drops every live effect and resets the last-effect summary. */
	static void rearm() {
		clear();
		last = "none";
	}

	static void add(class_310 c, GeoNet.ModelFx f) {
		received++;
		last = GeoNet.describe(f);
		class_243 pos = new class_243(f.x(), f.y(), f.z());
		// The offset is fixed on arrival, so a following effect keeps its place relative to the
		// entity as the entity moves.
		class_243 offset = class_243.field_1353;
		int follow = f.follow();
		if (follow >= 0) {
			class_1297 e = c.field_1687.method_8469(follow);
			// Followed entity unknown here: play in place instead.
			if (e == null) follow = -1;
			else offset = pos.method_1020(e.method_19538());
		}
		// The list is in arrival order, so index 0 is the oldest. Removal shifts at most CAP - 1
		// entries.
		if (ACTIVE.size() >= CAP) {
			Fx old = ACTIVE.remove(0);
			GeoDraw.forget(old.asset(), old.instance());
		}
		ACTIVE.add(new Fx(serial++, f.asset(), pos, f.yaw(), f.pitch(), f.scale(),
				f.animation(), f.ticks(), follow, offset, c.field_1687.method_8510()));
	}

	/** Plays an effect on this client only, through the same draw path, without a packet. */
	public static void playLocal(class_2960 asset, class_243 pos, float yaw, float pitch, float scale,
			String animation, int ticks) {
		class_310 c = class_310.method_1551();
		if (c.field_1687 == null) return;
		add(c, new GeoNet.ModelFx(asset, pos.field_1352, pos.field_1351, pos.field_1350,
				yaw, pitch, scale, animation, class_3532.method_15340(ticks, 1, 1200), -1, 0));
	}

	private static void render(WorldRenderContext context) {
		if (ACTIVE.isEmpty()) return;
		class_310 c = class_310.method_1551();
		class_4587 m = context.matrixStack();
		class_4597 consumers = context.consumers();
		if (c.field_1687 == null || m == null || consumers == null) return;
		class_243 cam = context.camera().method_19326();
		float delta = context.tickDelta();
		// Age includes the partial tick, so the fades advance between ticks.
		double now = c.field_1687.method_8510() + delta;
		int selfId = c.field_1724 == null ? -1 : c.field_1724.method_5628();
		for (Fx f : ACTIVE) {
			double age = now - f.start();
			// Only draw within the effect's lifetime.
			if (age < 0 || age > f.ticks()) continue;
			class_243 at = f.pos();
			if (f.follow() >= 0) {
				class_1297 e = c.field_1687.method_8469(f.follow());
				if (e == null) continue;
				at = e.method_30950(delta).method_1019(f.offset());
			}
			// Matches RANGE, compared squared (2304), before the costlier gates.
			if (at.method_1025(cam) > 48.0 * 48.0) continue;
			// Short fade in at the start and fade out at the end.
			float alpha = (float) Math.min(1.0, Math.min(age / 2.0, (f.ticks() - age) / 6.0));
			if (alpha <= 0) continue;
			// Per-origin gate: skip effects whose origin is switched off or thinned out.
			int origin = OriginFxGate.indexOfAsset(f.asset());
			if (origin >= 0 && (OriginFxGate.off(origin)
					|| !OriginFxGate.keep(origin, (int) f.instance()))) continue;
			double d2 = at.method_1025(cam);
			// Origin 3 effects, when free, bypass the visibility cull and the draw budget and use
			// the eldritch LOD instead.
			boolean cth = origin == 3 && OriginFxGate.cthFree();
			if (!(cth ? FxCull.always(at.field_1352, at.field_1351, at.field_1350, 3.0f + 2.0f * f.scale())
					: FxCull.visible(at.field_1352, at.field_1351, at.field_1350, 3.0f + 2.0f * f.scale())))
				continue;
			// Budget class depends on whether the effect follows the local player.
			if (!cth && !GrimFxBudget.take(
					GrimFxBudget.cls(f.follow() >= 0 && f.follow() == selfId, d2),
					d2, f.instance(), 8)) continue;
			if (!(cth ? GeoLod.takeEldritch() : GeoLod.take())) continue;
			int light = class_761.method_23794(c.field_1687,
					class_2338.method_49638(at));
			long pf = GrimProfiler.start();
			m.method_22903();
			// The pop and the profiler stop run in finally, so a throwing draw still leaves the
			// matrix stack balanced.
			try {
				m.method_22904(at.field_1352 - cam.field_1352, at.field_1351 - cam.field_1351,
						at.field_1350 - cam.field_1350);
				// Rotate by yaw, then pitch, then scale.
				m.method_22907(class_7833.field_40716.rotationDegrees(180.0f - f.yaw()));
				if (f.pitch() != 0)
					m.method_22907(class_7833.field_40714.rotationDegrees(-f.pitch()));
				if (f.scale() != 1)
					m.method_22905(f.scale(), f.scale(), f.scale());
				if (GeoDraw.draw(f.asset(), f.instance(), m, consumers, light, f.animation(), null,
						alpha, 1.0f)) {
					// Counts only draws that GeoDraw reports as done.
					draws++;
					GrimProfiler.draws(origin, 1);
				}
			} finally {
				m.method_22909();
				GrimProfiler.stop(origin, pf);
			}
		}
	}

	/** Test/QA hook: live effect count, effects received, frames drawn, and a
	 *  one-line summary of the last effect received. */
	public static int activeForTests() { return ACTIVE.size(); }
	public static long receivedForTests() { return received; }
	public static long drawsForTests() { return draws; }
	public static String lastForTests() { return last; }
	/** Animation playing on the newest effect's base controller. */
	public static String playingForTests() {
		if (ACTIVE.isEmpty()) return "none";
		// The last element is the newest effect.
		Fx f = ACTIVE.get(ACTIVE.size() - 1);
		return GeoDraw.playing(f.asset(), f.instance(), "base");
	}
}
