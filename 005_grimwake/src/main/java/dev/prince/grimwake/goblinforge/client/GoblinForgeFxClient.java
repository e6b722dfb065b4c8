/*
 * Client side of the goblin forge strike effect. A network receiver hands each effect packet to
 * the client thread, which appends it to a bounded list. An end-of-tick handler expires entries by
 * world time, and a world-render hook draws each live entry through GwGeoFx with fades at both
 * ends. Every removal also tells GwGeoFx to forget that entry's key, and the trailing accessors
 * expose this state to tests.
 */
package dev.prince.grimwake.goblinforge.client;

import dev.prince.grimwake.geo.client.GwGeoFx;
import dev.prince.grimwake.goblinforge.GoblinForge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;

public final class GoblinForgeFxClient implements ClientModInitializer {
	public static final class_2960 MODEL = new class_2960("grimwake_reborn", "fx/goblin_forge_strike");

	/**
	 * One queued effect: key identifies its GwGeoFx state, start is the world time when it arrived
	 * and ticks is its lifetime.
	 */
	record Fx(long key, class_243 pos, float yaw, float pitch, float scale, String anim, int ticks, long start) {}
	/**
	 * Touched only from the client thread: packets reach it through client.execute, and the tick
	 * and render callbacks run there.
	 */
	static final List<Fx> ACTIVE = new ArrayList<>();
	static final int CAP = 8;
	static long serial = 1L << 44;
	static long received;
	static long drawn;
	static String last = "none";

	@Override
	public void onInitializeClient() {
		ClientPlayNetworking.registerGlobalReceiver(GoblinForge.FX_PACKET, (client, handler, buf, sender) -> {
			double x = buf.readDouble();
			double y = buf.readDouble();
			double z = buf.readDouble();
			float yaw = buf.readFloat();
			float pitch = buf.readFloat();
			float scale = buf.readFloat();
			String anim = buf.method_10800(32);
			int ticks = buf.method_10816();
			client.execute(() -> {
				// Drops the effect if the world is gone or the connection has changed since the
				// packet arrived.
				if (client.field_1687 == null || client.method_1562() != handler) return;
				// At the cap of 8, the oldest entry is dropped first.
				if (ACTIVE.size() >= CAP) {
					Fx old = ACTIVE.remove(0);
					GwGeoFx.forget(MODEL, old.key());
				}
				// Scale is clamped to 0.05–4 and lifetime to 1–200 ticks, so a packet with ticks 0
				// lives for 1 tick.
				ACTIVE.add(new Fx(serial++, new class_243(x, y, z), yaw, pitch,
					Math.max(0.05f, Math.min(4.0f, scale)), anim,
					Math.max(1, Math.min(200, ticks)), client.field_1687.method_8510()));
				received++;
				last = String.format(Locale.ROOT,
					"%s at %.2f %.2f %.2f yaw %.0f", anim, x, y, z, yaw);
			});
		});
		ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> clear());
		ClientTickEvents.END_CLIENT_TICK.register(c -> {
			if (ACTIVE.isEmpty()) return;
			if (c.field_1687 == null) {
				clear();
				return;
			}
			long now = c.field_1687.method_8510();
			ACTIVE.removeIf(f -> {
				// Expires an entry once more than ticks+1 have passed (ticks 40, start 100: gone
				// at 142), or when world time falls more than 20 ticks behind its start.
				boolean done = now - f.start() > f.ticks() + 1 || now < f.start() - 20L;
				if (done) GwGeoFx.forget(MODEL, f.key());
				return done;
			});
		});
		WorldRenderEvents.AFTER_ENTITIES.register(GoblinForgeFxClient::render);
	}

	static void clear() {
		for (Fx f : ACTIVE) GwGeoFx.forget(MODEL, f.key());
		ACTIVE.clear();
	}

	static void render(WorldRenderContext ctx) {
		if (ACTIVE.isEmpty()) return;
		class_310 c = class_310.method_1551();
		class_4587 m = ctx.matrixStack();
		class_4597 v = ctx.consumers();
		if (c.field_1687 == null || m == null || v == null) return;
		class_243 cam = ctx.camera().method_19326();
		double now = c.field_1687.method_8510() + ctx.tickDelta();
		for (Fx f : ACTIVE) {
			double age = now - f.start();
			if (age < 0 || age > f.ticks()) continue;
			// Fades in over about 1.5 ticks and out over the last 5: with ticks 40, age 0 gives
			// 0.05 and age 38 gives 0.4.
			float alpha = (float) Math.min(1.0, Math.min(age / 1.5 + 0.05, (f.ticks() - age) / 5.0));
			if (alpha <= 0.0f) continue;
			m.method_22903();
			// The finally pop keeps the matrix stack balanced if drawing throws.
			try {
				// Positions are camera-relative; the model then turns by 180 minus yaw, by minus
				// pitch when that is nonzero, and scales evenly.
				m.method_22904(f.pos().field_1352 - cam.field_1352, f.pos().field_1351 - cam.field_1351,
					f.pos().field_1350 - cam.field_1350);
				m.method_22907(class_7833.field_40716.rotationDegrees(180.0f - f.yaw()));
				if (f.pitch() != 0.0f) m.method_22907(class_7833.field_40714.rotationDegrees(-f.pitch()));
				m.method_22905(f.scale(), f.scale(), f.scale());
				// Animation time is age in seconds at 20 ticks each; drawn counts only the draws
				// that GwGeoFx reports as done.
				if (GwGeoFx.draw(MODEL, f.anim(), age / 20.0, m, v,
					15728880, class_1799.field_8037,
					-1, alpha, f.key())) drawn++;
			} finally {
				m.method_22909();
			}
		}
	}

	public static long receivedForTests() { return received; }
	public static long drawnForTests() { return drawn; }
	public static String lastForTests() { return last; }
	/**
	 * Age in ticks of the newest effect, or -1 when there is none or no world.
	 */
	public static double ageForTests() {
		class_310 c = class_310.method_1551();
		if (ACTIVE.isEmpty() || c.field_1687 == null) return -1.0;
		return c.field_1687.method_8510() - ACTIVE.get(ACTIVE.size() - 1).start();
	}
	public static int activeForTests() { return ACTIVE.size(); }
}
