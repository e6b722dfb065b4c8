/*
 * Draws flat, glowing menu art for one item from values stored in each stack's tag, and sets up a
 * tinted particle on the client. Client start initialises four layer helpers, registers the
 * particle factory and binds render to the item; render reads the "part" string and dispatches to
 * one drawing routine per part. Those routines share a few primitives (line, ring, disk, bloom,
 * quad) that mostly write double-sided quads into the glow layer, recolouring through themed.
 * Static state holds the body and rim tints for the part being drawn, plus draw counters read
 * through the ForTests accessors. On shader packs, backing fills take an opaque single-sided path,
 * after which the glow consumer is fetched again.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.SculkRitualMenus;

import java.util.Arrays;
import java.util.function.Function;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_675;
import net.minecraft.class_703;
import net.minecraft.class_811;

import org.joml.Quaternionf;

public final class SculkRitualMenuClient implements ClientModInitializer {
	/**
	 * Texture handed to PackSafe.opaqueFill for every pack fill; the fill vertices always sample
	 * its centre (u = v = 0.5).
	 */
	private static final class_2960 PACK_FILL_TEXTURE = new class_2960("minecraft", "textures/misc/white.png");
	/**
	 * Set once client initialisation has finished all registrations; read only by validForTests.
	 */
	private static boolean initialized;
	/**
	 * Counts render calls that got through the whole part switch; the counters below count
	 * particular parts or fallback paths and are only read by the test accessors.
	 */
	private static long draws;
	private static long fallbacks;
	private static long shardDraws;
	private static long panelDraws;
	private static long sigilDraws;
	private static long sideDraws;
	/**
	 * One counter per seal kind, indexed by the kind after it is clamped to 0..2.
	 */
	private static final long[] sealDraws = new long[3];
	private static long waterDraws;
	private static long ringDraws;
	private static long fillDraws;
	/**
	 * Records whether the last water draw found both water sprites and the still sprite's name was
	 * not "missingno".
	 */
	private static boolean waterSpriteOk;

	// Body tint for the part currently being drawn (-1 = none).
	private static int activeBody = -1;
	// Rim theme tint for the part currently being drawn (-1 = none).
	private static int activeRim = -1;
	@Override
	public void onInitializeClient() {
		// Every layer helper is initialised before the item renderer is registered below, so
		// render never runs before them.
		SculkPortalFillLayer.initialize();
		SculkRitualGlowLayer.initialize();
		SculkPortalAtmosphere.initialize();
		SculkPortalTextLayer.initialize();
		// Wraps a factory built from the sprite set: each particle it creates gets three fixed
		// settings before it is returned, and a null result from the inner factory is passed back
		// unchanged.
		ParticleFactoryRegistry.getInstance().register(SculkRitualMenus.WISP, sprites -> {
			class_675.class_676 factory = new class_675.class_676(sprites);
			return (type, world, x, y, z, vx, vy, vz) -> {
				class_703 particle = factory.method_3024(type, world, x, y, z, vx, vy, vz);
				if (particle != null) {
					particle.method_3084(0.28f, 0.7f, 1.0f);
					particle.method_3087(0.45f);
					particle.method_3077(25);
				}
				return particle;
			};
		});
		// Every stack of the ART item is drawn by render, with all look and behaviour driven by
		// the stack's tag.
		BuiltinItemRendererRegistry.INSTANCE.register(SculkRitualMenus.ART, SculkRitualMenuClient::render);
		// Set last, so validForTests only reports true when every registration above finished
		// without throwing.
		initialized = true;
	}

	/**
	 * Draws one part in the item's 0..1 square with depths near 0.5. A stack without a tag draws
	 * nothing; an unmatched part string hits the empty default and still counts in draws.
	 */
	private static void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 providers, int light, int overlay) {
		class_2487 tag = stack.method_7969();
		if (tag == null) return;
		String part = tag.method_10558("part");
		// Kind is clamped so it can index sealDraws: a stored 7 reads as 2, a stored -1 as 0.
		int kind = Math.max(0, Math.min(2, tag.method_10550("seal")));
		class_310 client = class_310.method_1551();
		// World time at which the panel began opening; 0 disables the animation and leaves grow at
		// 1, as does having no world.
		long opened = tag.method_10537("opened");
		// Raw progress over a 16-tick opening, clamped to 0..1; 8 ticks after opening gives 0.5.
		float grow = opened == 0 || client.field_1687 == null ? 1f : Math.max(0f, Math.min(1f,
				(client.field_1687.method_8510() - opened + client.method_1488()) / 16f));
		// Cubic ease-out: 0.5 becomes 1 - 0.5³ = 0.875, so the panel grows quickly and then
		// settles; 0 and 1 are unchanged.
		grow = 1f - (1f - grow) * (1f - grow) * (1f - grow);
		// Without a world, tick falls back to 0, so timed effects still have a value to draw with.
		long tick = client.field_1687 == null ? 0L : client.field_1687.method_8510();
		float delta = client.method_1488();
		// Animation seconds, wrapping every 24000 ticks (1200 s); tick 24010 with delta 0 gives
		// 0.5 s. Without the modulo, large tick counts would lose fractional precision in float.
		float sec = ((tick % 24000L + delta) / 20f);
		// Heartbeat intensity 0..1, used for the gate's glow alpha and the selected node's flash.
		float hb = beat(tick, delta);
		// Previous tints are saved so finally can restore them, keeping this stack's tints from
		// leaking into later draws even if drawing throws.
		int prevBody = activeBody;
		int prevRim = activeRim;
		int fullLight = 0xF000F0;
		// Each tint is an optional int tag; an absent key gives -1, which turns that tint off.
		activeBody = tag.method_10545("cthBody") ? tag.method_10550("cthBody") : -1;
		activeRim = tag.method_10545("cthRim") ? tag.method_10550("cthRim") : -1;
		// When PackSafe reports a shader pack, backing fills switch to the opaque single-sided
		// packFill path.
		boolean pack = PackSafe.shaderPack();
		// The matrix state saved here is restored in finally, so the panel scaling below never
		// reaches the caller.
		matrices.method_22903();
		try {
			// Only seal, radar and gate grow: at grow 0 they sit at 15% scale about (0.5, 0.5),
			// reaching full size at grow 1.
			if (part.equals("seal") || part.equals("radar") || part.equals("gate")) {
				// Panels scale up about their own centre as they open.
				matrices.method_22904(0.5, 0.5, 0);
				matrices.method_22905(0.15f + 0.85f * grow, 0.15f + 0.85f * grow, 1);
				matrices.method_22904(-0.5, -0.5, 0);
			}
			if (part.equals("gate")) {
				// Portal fill: violet while locked, else the body tint or white.
				int coreRgb = tag.method_10537("lockUntil") - tick > delta ? themed(0xA894BC)
						: activeBody >= 0 ? activeBody : 0xFFFFFF;
				// A lock counts while lockUntil - tick is still above the partial tick; themed
				// then shifts the violet toward the rim tint if one is set.
				SculkPortalFillLayer.draw(matrices, providers, coreRgb);
			}
			// Glow consumer for most drawing below; any branch that requests another layer's
			// buffer fetches this one again before drawing more glow.
			class_4588 consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
			switch (part) {
				case "close-sigil" -> {
					boolean hover = tag.method_10577("hover");
					// Soft halo, crisp rim and an inner ring; brighter while hovered.
					ring(consumer, matrices, 0.5f, 0.5f, 0.36f, 0.045f, 0x9383E4, hover ? 120 : 45);
					ring(consumer, matrices, 0.5f, 0.5f, 0.36f, 0.009f, hover ? 0xF1EDFF : 0xD5CCF7, 245);
					ring(consumer, matrices, 0.5f, 0.5f, 0.24f, 0.005f, 0xBEB2EF, 180);
					// An upward arrow.
					line(consumer, matrices, 0.5f, 0.49f, 0.5f, 0.83f, 0.016f, 0xE1D8FF, 255);
					line(consumer, matrices, 0.37f, 0.4f, 0.5f, 0.31f, 0.008f, 0xE1D8FF, 240);
					line(consumer, matrices, 0.5f, 0.31f, 0.63f, 0.4f, 0.008f, 0xE1D8FF, 240);
					// Three small sigils around the rim.
					for (int i = 0; i < 3; i++) {
						// Three sigils 120° apart, starting 0.30 rad from the +x axis at radius
						// 0.43, just outside the 0.36 rim ring; all use glassSigil kind 2.
						double angle = i * Math.PI * 2 / 3 + 0.30;
						float px = 0.5f + (float) Math.cos(angle) * 0.43f;
						float py = 0.5f + (float) Math.sin(angle) * 0.43f;
						glassSigil(consumer, matrices, px, py, 2, 0.034f, 0f);
					}
				}
				case "radar" -> {
					// Radar: a dark field, hex grid rings, six axes and the
					// filled value hexagon.
					if (pack) {
						// On packs the dark field is an opaque disk, so the glow consumer is
						// fetched again afterwards; otherwise it is a translucent glow disk,
						// stronger (alpha 190 against 70) when a rim theme is set.
						packDisk(providers, matrices, 0.5f, 0.5f, 0.43f, 0.502f, 0x041322);
						consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
					} else {
						disk(consumer, matrices, 0.5f, 0.5f, 0.43f, 0.502f, 0x041322, activeRim >= 0 ? 190 : 70);
					}
					// Axis values come from the "radar" list, each clamped to 0..1; positions past
					// the list's end read as 0, so a short or empty list draws a partial or
					// collapsed hexagon.
					class_2499 list = tag.method_10554("radar", 5);
					float[] value = new float[6];
					for (int i = 0; i < 6; i++)
						value[i] = i < list.size() ? Math.max(0f, Math.min(1f, list.method_10604(i))) : 0f;
					// Four concentric hexagons at 25%, 50%, 75% and 100% of the 0.42 radius.
					for (int ring = 1; ring <= 4; ring++)
						hex(consumer, matrices, 0.42f * ring / 4f, 0.002f, 0x83B2D6, 75);
					for (int axis = 0; axis < 6; axis++) {
						// Axis 0 points at angle π/2 and each next axis is π/3 less, the same
						// corners hex() uses, so every axis meets a grid corner.
						double angle = Math.PI / 2 - axis * Math.PI / 3;
						line(consumer, matrices, 0.5f, 0.5f, 0.5f + (float) Math.cos(angle) * 0.42f,
								0.5f + (float) Math.sin(angle) * 0.42f, 0.002f, 0xC7E9FF, 120);
					}
					// Previous values ("ghost") as a dashed outline behind the fill.
					class_2499 previous = tag.method_10554("ghost", 5);
					// The ghost outline needs exactly six previous values; any other count skips
					// it.
					if (previous.size() == 6) for (int axis = 0; axis < 6; axis++) {
						int next = (axis + 1) % 6;
						double a = Math.PI / 2 - axis * Math.PI / 3;
						double b = Math.PI / 2 - next * Math.PI / 3;
						float ra = 0.42f * Math.max(0f, Math.min(1f, previous.method_10604(axis)));
						float rb = 0.42f * Math.max(0f, Math.min(1f, previous.method_10604(next)));
						float x1 = 0.5f + (float) Math.cos(a) * ra;
						float y1 = 0.5f + (float) Math.sin(a) * ra;
						float x2 = 0.5f + (float) Math.cos(b) * rb;
						float y2 = 0.5f + (float) Math.sin(b) * rb;
						// Each side is split into seven dashes, each covering 0.55 of its seventh;
						// dash 0 spans t 0 to about 0.079.
						for (int s = 0; s < 7; s++) {
							float t0 = s / 7f, t1 = (s + 0.55f) / 7f;
							lineZ(consumer, matrices, x1 + (x2 - x1) * t0, y1 + (y2 - y1) * t0,
									x1 + (x2 - x1) * t1, y1 + (y2 - y1) * t1, 0.003f, 0.4985f, 0x83D8FF, 150);
						}
					}
					// The value hexagon is six triangles from the centre to adjacent value points,
					// plus an outline edge and a dot at each point; a value of 1 puts its point on
					// the outer ring at radius 0.42.
					for (int axis = 0; axis < 6; axis++) {
						int next = (axis + 1) % 6;
						double a = Math.PI / 2 - axis * Math.PI / 3;
						double b = Math.PI / 2 - next * Math.PI / 3;
						float x1 = 0.5f + (float) Math.cos(a) * 0.42f * value[axis];
						float y1 = 0.5f + (float) Math.sin(a) * 0.42f * value[axis];
						float x2 = 0.5f + (float) Math.cos(b) * 0.42f * value[next];
						float y2 = 0.5f + (float) Math.sin(b) * 0.42f * value[next];
						triangle(consumer, matrices, 0.5f, 0.5f, x1, y1, x2, y2, 0.498f, 0x408EE9, 130);
						line(consumer, matrices, x1, y1, x2, y2, 0.008f, 0xDFEEFF, 255);
						disk(consumer, matrices, x1, y1, 0.012f, 0.497f, 0xEEF9FF, 255);
					}
					// hi picks one axis to emphasise; a missing key or a value outside 0..5 draws
					// no highlight.
					int highlight = tag.method_10545("hi") ? tag.method_10550("hi") : -1;
					if (highlight >= 0 && highlight < 6) {
						double a = Math.PI / 2 - highlight * Math.PI / 3;
						float ex = 0.5f + (float) Math.cos(a) * 0.42f;
						float ey = 0.5f + (float) Math.sin(a) * 0.42f;
						// pulse swings between 0.85 and 1.15 at 6 rad/s and scales only the
						// highlighted point's dot; the glow and core lines run the whole axis
						// length whatever the value.
						float pulse = 1f + 0.15f * (float) Math.sin(sec * 6f);
						float px = 0.5f + (float) Math.cos(a) * 0.42f * value[highlight];
						float py = 0.5f + (float) Math.sin(a) * 0.42f * value[highlight];
						lineZ(consumer, matrices, 0.5f, 0.5f, ex, ey, 0.014f, 0.4968f, 0x7FE6FF, 70);
						lineZ(consumer, matrices, 0.5f, 0.5f, ex, ey, 0.0045f, 0.4968f, 0xC8F4FF, 255);
						bloom(consumer, matrices, px, py, 0.045f, 0.4967f, 0x7FE6FF, 150);
						disk(consumer, matrices, px, py, 0.022f * pulse, 0.4965f, 0xF2FDFF, 255);
					}
				}
				case "gate" -> {
					// Tinted backing fill when a rim theme is active.
					if (activeRim >= 0) {
						if (pack) {
							// Four points with the last corner repeated, so the single quad covers
							// the gate triangle with apex (0.5, 1) and base corners (0, 0) and (1,
							// 0).
							packFill(providers, matrices, new float[][]{{0.5f, 1f}, {0, 0}, {1, 0}, {1, 0}}, 0.5045f, 0x021A2A);
							consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
						} else {
							triangle(consumer, matrices, 0.5f, 1f, 0, 0, 1, 0, 0.5045f, 0x021A2A, 150);
						}
						fillDraws++;
					}
					// Fallback fill while the portal fill layer isn't ready.
					if (!SculkPortalFillLayer.readyForTests())
						triangle(consumer, matrices, 0.5f, 1f, 0, 0, 1, 0, 0.503f, 0x154C69, 110);
					// Ticks left until readyAt and lockUntil, including the partial tick; a
					// positive value means still pending.
					float ready = tag.method_10537("readyAt") - tick - delta;
					float lock = tag.method_10537("lockUntil") - tick - delta;
					float wave = 0.5f + 0.5f * (float) Math.sin(sec * 5.5f);
					// Charge progress over a 1200-tick window: ready 600 gives 0.5, ready 1200 or
					// more gives 0, and any ready at or below 0 gives 1.
					float pct = Math.max(0f, Math.min(1f, 1f - ready / 1200f));
					boolean locked = lock > 0;
					boolean charging = ready > 0;
					// A locked gate swaps the cyan palette for pink and violet and drives its
					// alphas from wave.
					int line = locked ? 0xB05BD6 : 0x3EADDF;
					int fill = locked ? 0xE07AAE : 0x83D8FF;
					int core = locked ? 0xFFE0EC : 0xF1FCFF;
					// Locked, the glow alpha swings 56 to 112 with wave. Unlocked, it is 35 raised
					// up to 91 by the heartbeat, plus a flash after readiness that fades over 20
					// ticks: ready 0 adds 128, ready -5 adds 96, ready -20 adds none; capped at
					// 255.
					int lineA = locked ? (int) (56 + 56 * wave) : (int) Math.min(255, 35 * (1 + 1.6f * hb)
							+ (ready > 0 ? 0 : (ready <= 0 && ready > -20 ? 128 * (1 + ready / 20f) : 0)));
					int fillA = locked ? (int) (140 + 64 * wave) : 120;
					// The core dims while the gate is still charging.
					int progressA = charging ? 56 : 255;
					// Corners run apex, bottom-left, bottom-right; edge e goes from corner e to
					// corner e+1, so edge 1 is the base and edges 0 and 2 are the sides.
					float[][] edges = {{0.5f, 1}, {0, 0}, {1, 0}};
					for (int e = 0; e < 3; e++) {
						float[] a = edges[e];
						float[] b = edges[(e + 1) % 3];
						if (e != 1 && charging) {
							// While charging, both side edges light up from the
							// base toward the apex.
							float[] low = e == 0 ? b : a;
							float mx = low[0] + (0.5f - low[0]) * pct;
							// The lit part, from the base to the progress point, has a full core;
							// the rest, up to the apex, uses the dimmed progressA. A bloom and a
							// dot mark the progress point.
							edge(consumer, matrices, low[0], low[1], mx, pct, line, lineA, fill, fillA, core, 255, 0.0035f);
							edge(consumer, matrices, mx, pct, 0.5f, 1f, line, lineA, fill, fillA, core, progressA, 0.0025f);
							bloom(consumer, matrices, mx, pct, 0.016f, 0.4985f, 0x9FE7FF, 120);
							disk(consumer, matrices, mx, pct, 0.0045f, 0.498f, 0xE8FBFF, 255);
						} else {
							edge(consumer, matrices, a[0], a[1], b[0], b[1], line, lineA, fill, fillA, core, progressA, 0.0025f);
						}
					}
					if (tag.method_10545("energy")) {
						// energyMax is clamped to 1..1024, default 400; minor ticks fall every
						// limit/20 and major ones every limit/4, both at least 1. For 400: a tick
						// at every 20 up to 380, longer at 100, 200 and 300.
						int limit = tag.method_10545("energyMax") ? Math.max(1, Math.min(1024, tag.method_10550("energyMax"))) : 400;
						int minor = Math.max(1, limit / 20), major = Math.max(1, limit / 4);
						// charge is energy over limit clamped to 0..1, and position maps it onto
						// the bar from x 0.03 to 0.97.
						float charge = Math.max(0f, Math.min(1f, (float) tag.method_10550("energy") / limit));
						float y = 0.022f, left = 0.03f, right = 0.97f;
						float position = left + (right - left) * charge;
						int chargeRgb = locked ? 0xF0A6C8 : 0x7FE0FF;
						// The dark track is drawn only for the uncharged rest, and glow and core
						// only when some charge exists, so each piece is drawn only when it has
						// length.
						if (charge < 1f)
							line(consumer, matrices, position, y, right, y, 0.005f, 0x14303F, 200);
						if (charge > 0f) {
							line(consumer, matrices, left, y, position, y, 0.013f, chargeRgb, 60);
							line(consumer, matrices, left, y, position, y, 0.0045f, chargeRgb, 240);
						}
						// Ticks at or below the charged amount draw brighter (alpha 210 against
						// 100).
						for (int scale = minor; scale < limit; scale += minor) {
							float x = left + (right - left) * scale / limit;
							line(consumer, matrices, x, y + 0.007f, x, y + (scale % major == 0 ? 0.024f : 0.016f),
									0.0018f, 0xE1F5FF, scale <= charge * limit ? 210 : 100);
						}
					}
				}
				case "floating-shard" -> {
					float turn = tag.method_10583("turn");
					shard(consumer, matrices, 0.5f, 0.5f, 0.33f, 0.43f, turn, 0x62C8F2, 185);
					// A narrower second shard turned a quarter about the vertical axis.
					matrices.method_22903();
					matrices.method_22904(0.5, 0.5, 0.5);
					matrices.method_22907(new Quaternionf().rotationY(1.5707963f));
					matrices.method_22904(-0.5, -0.5, -0.5);
					shard(consumer, matrices, 0.5f, 0.5f, 0.22f, 0.43f, turn, 0xB9E9FF, 140);
					matrices.method_22909();
					shardDraws++;
				}
				case "floating-sigil" -> {
					// Hover halo, drawn first so the sigil sits on it.
					if (tag.method_10577("hover")) {
						ring(consumer, matrices, 0.5f, 0.5f, 0.42f, 0.03f, 0x7FE6FF, 55);
						ring(consumer, matrices, 0.5f, 0.5f, 0.42f, 0.006f, 0xC4F5FF, 225);
					}
					// glyphKind picks the segment set: 0 to 3 have their own shapes, any other
					// value gets a single slash, and 4 also gets a ring.
					glassSigil(consumer, matrices, 0.5f, 0.5f, tag.method_10550("glyphKind"), 0.38f, 0f);
					sigilDraws++;
				}
				case "reference-ring" -> {
					// Each corner holds position then texture u, v; the rotation below changes
					// only the position, so the texture turns with the quad.
					float[][] points = {{0f, 1f, 0f, 0f}, {1f, 1f, 1f, 0f}, {1f, 0f, 1f, 1f}, {0f, 0f, 0f, 1f}};
					double c = Math.cos(SculkRitualMenus.REFERENCE_TURN);
					double s = Math.sin(SculkRitualMenus.REFERENCE_TURN);
					// Rotate the corners in a 1.5 x 2.25 aspect space.
					for (float[] q : points) {
						// Corners are scaled into the aspect space, rotated by REFERENCE_TURN and
						// scaled back, so the quad turns as on a 1.5 by 2.25 surface instead of
						// shearing; corner (1, 1) becomes (0.75, 1.125) before rotating.
						double x = (q[0] - 0.5) * 1.5;
						double y = (q[1] - 0.5) * 2.25;
						q[0] = 0.5f + (float) ((x * c - y * s) / 1.5);
						q[1] = 0.5f + (float) ((x * s + y * c) / 2.25);
					}
					// Drawn on the reference layer, so the glow consumer is fetched again
					// afterwards.
					textured(providers.getBuffer(SculkRitualGlowLayer.reference()), matrices, points, 0.499f, 0xFFFFFF, 174);
					consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
					sideDraws++;
				}
				case "side-guide" -> {
					// A guide line across the side ring, set slightly inward,
					// with a dashed companion line beside it.
					float nx2 = (float) SculkRitualMenus.SIDE_NX, ny2 = (float) SculkRitualMenus.SIDE_NY;
					// The centre is pulled 0.02 against the side normal; (tx2, ty2) is the normal
					// turned a quarter, so the guide runs along the tangent from -0.68 to +0.68.
					float cx2 = 0.5f - 0.02f * nx2, cy2 = 0.5f - 0.02f * ny2;
					float tx2 = -ny2, ty2 = nx2;
					line(consumer, matrices, cx2 - tx2 * 0.68f, cy2 - ty2 * 0.68f, cx2 + tx2 * 0.68f, cy2 + ty2 * 0.68f, 0.008f, 0x8ACFEE, 24);
					line(consumer, matrices, cx2 - tx2 * 0.68f, cy2 - ty2 * 0.68f, cx2 + tx2 * 0.68f, cy2 + ty2 * 0.68f, 0.0012f, 0xCAD6DE, 170);
					// 26 dashes of length 0.024, one every 0.05 along the tangent from -0.65 to
					// 0.624, offset 0.027 along the normal from the guide's centre.
					for (int j = 0; j < 26; j++) {
						float along = -0.65f + j * 0.05f;
						float px = cx2 + nx2 * 0.027f;
						float py = cy2 + ny2 * 0.027f;
						line(consumer, matrices, px + tx2 * along, py + ty2 * along,
								px + tx2 * (along + 0.024f), py + ty2 * (along + 0.024f), 0.0008f, 0xCAD6DE, 120);
					}
					// Three small rings along the guide.
					for (int j = -1; j <= 1; j++) {
						// Rings sit at -0.28, 0 and +0.28 along the tangent through the guide's
						// centre.
						float px = cx2 + tx2 * j * 0.28f;
						float py = cy2 + ty2 * j * 0.28f;
						ring(consumer, matrices, px, py, 0.018f, 0.0015f, 0xCAD6DE, 185);
					}
				}
				case "side-ring" -> {
					// Half ring in the side-normal frame (from +90° to -90°):
					// tinted band, two glowing edges, diamond ticks and one
					// spoke per choice.
					double start = 1.02, span = 2.45;
					float nx2 = (float) SculkRitualMenus.SIDE_NX, ny2 = (float) SculkRitualMenus.SIDE_NY;
					// 72 steps of π/72 from π/2 down to -π/2; oa and ob lie on the outer edge at
					// radius 0.5, ia and ib on the inner edge at 0.456.
					for (int j = 0; j < 72; j++) {
						double a0 = Math.PI / 2 - j * Math.PI / 72;
						double a1 = a0 - Math.PI / 72;
						float[] oa = sideVertex(a0, 0.5f, nx2, ny2), ob = sideVertex(a1, 0.5f, nx2, ny2);
						float[] ia = sideVertex(a0, 0.456f, nx2, ny2), ib = sideVertex(a1, 0.456f, nx2, ny2);
						// Tinted band between the edges when a rim theme is active.
						if (activeRim >= 0) {
							float[][] co = {{oa[0], oa[1]}, {ob[0], ob[1]}, {ib[0], ib[1]}, {ia[0], ia[1]}};
							// On packs each of the 72 band segments switches to the opaque layer
							// and back, fetching the glow consumer again each time.
							if (pack) {
								packFill(providers, matrices, co, 0.5035f, 0x021018);
								consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
							} else {
								quad(consumer, matrices, co, 0.5035f, 0x021018, 205, false);
							}
						}
						// Every segment maps the same small texture window (u 0.4..0.6, v
						// 0.47..0.53), so one strip repeats around the arc.
						if (SculkRitualGlowLayer.panelReadyForTests()) {
							float[][] corners = {
									{oa[0], oa[1], 0.4f, 0.47f}, {ob[0], ob[1], 0.6f, 0.47f},
									{ib[0], ib[1], 0.6f, 0.53f}, {ia[0], ia[1], 0.4f, 0.53f}
							};
							textured(providers.getBuffer(SculkRitualGlowLayer.panel()), matrices, corners, 0.502f, 0xFFFFFF, 105);
							consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
						}
						line(consumer, matrices, oa[0], oa[1], ob[0], ob[1], 0.019f, 0xB9D8E9, 40);
						line(consumer, matrices, oa[0], oa[1], ob[0], ob[1], 0.0045f, 0xE2E9ED, 240);
						line(consumer, matrices, ia[0], ia[1], ib[0], ib[1], 0.014f, 0xA8CCE0, 25);
						line(consumer, matrices, ia[0], ia[1], ib[0], ib[1], 0.003f, 0xDCE7EE, 210);
					}
					// Ten diamond ticks between the edges.
					for (int j = 0; j < 10; j++) {
						// Diamond j sits in the middle of the j-th tenth of the half circle; its
						// side corners are at radius 0.478, ±0.014 rad from the middle, the outer
						// tip at 0.494 and the inner tip at 0.462.
						double mid = Math.PI / 2 - (j + 0.5) * Math.PI / 10;
						float base = 0.478f, tip = 0.494f, half = 0.014f;
						float[] a0 = sideVertex(mid - half, base, nx2, ny2), a1 = sideVertex(mid + half, base, nx2, ny2);
						float[] a2 = sideVertex(mid, tip, nx2, ny2), a3 = sideVertex(mid, 0.462f, nx2, ny2);
						line(consumer, matrices, a0[0], a0[1], a2[0], a2[1], 0.0018f, 0xDCE7EE, 185);
						line(consumer, matrices, a2[0], a2[1], a1[0], a1[1], 0.0018f, 0xDCE7EE, 185);
						line(consumer, matrices, a1[0], a1[1], a3[0], a3[1], 0.0018f, 0xDCE7EE, 185);
						line(consumer, matrices, a3[0], a3[1], a0[0], a0[1], 0.0018f, 0xDCE7EE, 185);
					}
					// count is clamped to 4..6 spokes spread evenly over the span, so 4 spokes
					// land at 1.02, about 0.203, -0.613 and -1.43 rad; nodes - 1 is never 0.
					int nodes = Math.max(4, Math.min(6, tag.method_10550("count")));
					for (int j = 0; j < nodes; j++) {
						double a = start - span * j / (nodes - 1);
						// Each spoke runs from radius 0.400 to 0.515, crossing both edges of the
						// band.
						float[] o = sideVertex(a, 0.400f, nx2, ny2), i = sideVertex(a, 0.515f, nx2, ny2);
						line(consumer, matrices, o[0], o[1], i[0], i[1], 0.008f, 0x348BBB, 85);
						line(consumer, matrices, o[0], o[1], i[0], i[1], 0.0015f, 0xD7E7EF, 160);
					}
					sideDraws++;
				}
				case "ring" -> {
					if (pack) {
						// On packs the backing disc is drawn opaque here, and passing pack as
						// artReady makes ringPart skip its own translucent disc.
						packDisk(providers, matrices, 0.5f, 0.5f, 0.445f, 0.5046f, 0x020C18);
						consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
					}
					ringPart(consumer, matrices, sec, pack);
					ringDraws++;
				}
				// One translucent dark triangle with the same corners as the node's outline.
				case "shade" -> triangle(consumer, matrices, 0.02f, 0.94f, 0.98f, 0.94f, 0.5f, 0.04f, 0.5f, 0x04101D, 60);
				case "water" -> {
					// Animated water surface clipped to the stored polygon.
					waterPart(providers, matrices, tag, sec, fullLight);
					// waterPart requests other layers' buffers, so the glow consumer is fetched
					// again before the counter.
					consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
					waterDraws++;
				}
				case "seal" -> {
					// Tinted backing disc when a rim theme is active.
					if (activeRim >= 0) {
						if (pack) {
							packDisk(providers, matrices, 0.5f, 0.5f, 0.46f, 0.5036f, 0x021018);
							consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
						} else {
							disk(consumer, matrices, 0.5f, 0.5f, 0.46f, 0.5036f, 0x021018, 150);
						}
					}
					// Outer halo, rim and inner ring.
					ring(consumer, matrices, 0.5f, 0.5f, 0.465f, 0.018f, 0x48A7E2, 55);
					ring(consumer, matrices, 0.5f, 0.5f, 0.465f, 0.006f, 0xE5F3FF, 245);
					ring(consumer, matrices, 0.5f, 0.5f, 0.345f, 0.0035f, 0xA3C9E7, 195);
					// Marks sit at 30°, 150° and 270° on radius 0.40, between the outer rim and
					// the 0.345 ring; their shape follows the clamped kind.
					for (int j = 0; j < 3; j++) {
						double a = Math.PI / 6 + j * Math.PI * 2 / 3;
						float px = 0.5f + (float) Math.cos(a) * 0.40f;
						float py = 0.5f + (float) Math.sin(a) * 0.40f;
						if (kind == 0) {
							// Kind 0: a small caret.
							line(consumer, matrices, px - 0.015f, py - 0.018f, px, py + 0.018f, 0.004f, 0xA9DCFF, 235);
							line(consumer, matrices, px, py + 0.018f, px + 0.015f, py - 0.018f, 0.004f, 0xA9DCFF, 235);
						} else if (kind == 1) {
							// Kind 1: a small outward spiral.
							for (int seg = 0; seg < 14; seg++) {
								// 14 segments, each turning 0.5 rad (7 rad in all), while the
								// radius grows 0.0012 per step from 0.003 to 0.0198.
								double t0 = seg * 0.5, t1 = (seg + 1) * 0.5;
								float r0 = 0.003f + seg * 0.0012f, r1 = 0.003f + (seg + 1) * 0.0012f;
								line(consumer, matrices, px + (float) Math.cos(t0) * r0, py + (float) Math.sin(t0) * r0,
										px + (float) Math.cos(t1) * r1, py + (float) Math.sin(t1) * r1, 0.0035f, 0xA9DCFF, 235);
							}
						} else {
							// Kind 2: a flat chevron.
							line(consumer, matrices, px - 0.022f, py + 0.010f, px, py - 0.010f, 0.004f, 0xA9DCFF, 235);
							line(consumer, matrices, px, py - 0.010f, px + 0.022f, py + 0.010f, 0.004f, 0xA9DCFF, 235);
						}
					}
					// kind was clamped to 0..2 above, so this index stays inside sealDraws.
					sealDraws[kind]++;
				}
				case "spear" -> {
					boolean selected = tag.method_10577("selected");
					boolean master = false;
					// Rotate the star about the centre.
					float angle = tag.method_10583("turn"), c = (float) Math.cos(angle), s = (float) Math.sin(angle);
					// Eight star points: two long tips beyond the square at x 1.15 and -0.15, two
					// short tips at y 0.95 and 0.05, and four inner corners between them, all
					// rotated about (0.5, 0.5) by turn below.
					float[][] star = {{1.15f, 0.5f}, {0.64f, 0.6f}, {0.5f, 0.95f}, {0.36f, 0.6f}, {-0.15f, 0.5f},
							{0.36f, 0.4f}, {0.5f, 0.05f}, {0.64f, 0.4f}};
					for (float[] point : star) {
						float dx = point[0] - 0.5f, dy = point[1] - 0.5f;
						point[0] = 0.5f + dx * c - dy * s;
						point[1] = 0.5f + dx * s + dy * c;
					}
					// Each outline edge p to q, together with the centre, forms one wedge of the
					// star.
					for (int i = 0; i < 8; i++) {
						float[] p = star[i], q = star[(i + 1) % 8];
						// Tinted wedge when a rim theme is active.
						if (activeRim >= 0) {
							if (pack) {
								// Pack triangle: the centre is repeated as the fourth corner.
								packFill(providers, matrices, new float[][]{{p[0], p[1]}, {q[0], q[1]}, {0.5f, 0.5f}, {0.5f, 0.5f}}, 0.5035f, 0x021018);
								consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
							} else {
								triangle(consumer, matrices, p[0], p[1], q[0], q[1], 0.5f, 0.5f, 0.5035f,
										0x021018, selected ? 220 : 196);
							}
						}
						// Glass panel texture over each wedge.
						if (SculkRitualGlowLayer.panelReadyForTests()) {
							// The centre is doubled so the textured quad is a triangle; the wedge
							// maps onto a small window of the panel texture.
							float[][] corners = {
									{p[0], p[1], 0.44f, 0.48f}, {q[0], q[1], 0.56f, 0.48f},
									{0.5f, 0.5f, 0.5f, 0.52f}, {0.5f, 0.5f, 0.5f, 0.52f}
							};
							textured(providers.getBuffer(SculkRitualGlowLayer.panel()), matrices, corners, 0.502f, 0xFFFFFF, selected ? 165 : 110);
							consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
						}
						// Glow and core along the outline.
						line(consumer, matrices, p[0], p[1], q[0], q[1], 0.044f, selected ? 0xC4F5FF : 0xBCDDEE, selected ? 95 : 35);
						line(consumer, matrices, p[0], p[1], q[0], q[1], 0.012f, selected ? 0xF6FDFF : 0xE2E9ED, 250);
						// Inner outline at 57% scale.
						line(consumer, matrices, 0.5f + (p[0] - 0.5f) * 0.57f, 0.5f + (p[1] - 0.5f) * 0.57f,
								0.5f + (q[0] - 0.5f) * 0.57f, 0.5f + (q[1] - 0.5f) * 0.57f, 0.006f,
								master ? 0xDCD4FF : 0xF0F5F7, 230);
					}
					// Axis through the two long points.
					line(consumer, matrices, star[0][0], star[0][1], star[4][0], star[4][1], 0.004f, 0xD0EAF6, 160);
					if (master) {
						line(consumer, matrices, 0.43f, 0.43f, 0.57f, 0.57f, 0.011f, 0xF1EFFF, 255);
						line(consumer, matrices, 0.43f, 0.57f, 0.57f, 0.43f, 0.011f, 0xF1EFFF, 255);
					}
				}
				case "crystal-glint" -> {
					// b swings 0.6 to 1.0 at 5 rad/s and scales every alpha in the glint.
					float b = 0.8f + 0.2f * (float) Math.sin(sec * 5f);
					// Pulsing glint: bloom, four fading spikes, a ring and a bright core.
					bloom(consumer, matrices, 0.5f, 0.5f, 0.27f, 0.5f, 0x8FE4FF, (int) (150 * b));
					// Horizontal spikes reach 0.41 from the centre and vertical ones 0.29, each
					// tapering from width 0.035 to a point.
					for (float[] d : new float[][]{{0.41f, 0}, {-0.41f, 0}, {0, 0.29f}, {0, -0.29f}})
						spike(consumer, matrices, 0.5f, 0.5f, 0.5f + d[0], 0.5f + d[1], 0.035f, 0.499f, 0xE1F8FF, (int) (230 * b));
					ring(consumer, matrices, 0.5f, 0.5f, 0.17f, 0.004f, 0xA0E6FF, (int) (165 * b));
					disk(consumer, matrices, 0.5f, 0.5f, 0.020f, 0.4985f, 0xF4FDFF, (int) (235 * b));
				}
				case "thread" -> {
					float x0 = tag.method_10583("x0"), y0 = tag.method_10583("y0");
					float x1 = tag.method_10583("x1"), y1 = tag.method_10583("y1");
					// The control point sits off the chord's midpoint by 0.22 of the chord turned
					// a quarter: endpoints (0, 0) and (1, 0) give control (0.5, 0.22).
					float cx = (x0 + x1) / 2 - (y1 - y0) * 0.22f, cy = (y0 + y1) / 2 + (x1 - x0) * 0.22f;
					float px = x0, py = y0;
					// Quadratic Bézier drawn as 24 straight segments, each from the previous
					// sample to the next.
					for (int s = 1; s <= 24; s++) {
						float t = s / 24f;
						float qx = (1 - t) * (1 - t) * x0 + 2 * (1 - t) * t * cx + t * t * x1;
						float qy = (1 - t) * (1 - t) * y0 + 2 * (1 - t) * t * cy + t * t * y1;
						line(consumer, matrices, px, py, qx, qy, 0.0016f, 0x7FE6FF, 128);
						px = qx;
						py = qy;
					}
					// A highlight travelling along the curve.
					float t = (sec * 0.9f) % 1f;
					float hx = (1 - t) * (1 - t) * x0 + 2 * (1 - t) * t * cx + t * t * x1;
					float hy = (1 - t) * (1 - t) * y0 + 2 * (1 - t) * t * cy + t * t * y1;
					bloom(consumer, matrices, hx, hy, 0.006f, 0.4975f, 0x7FE6FF, 140);
					disk(consumer, matrices, hx, hy, 0.0024f, 0.497f, 0xD6F9FF, 242);
				}
				case "sigils" -> {
					// Five sigils along the left and right edges at varied heights.
					float time = 0f;
					for (int i = 0; i < 5; i++) {
						// Rows come from i % 3 at base heights 0.24, 0.46 and 0.68; even i sit
						// left of centre, odd i right, and drift (1 - height)/2 pushes lower
						// sigils farther out, so i 0 at height 0.24 lands near x 0.045.
						float height = 0.24f + (i % 3) * 0.22f + 0.02f * (float) Math.sin(time * 0.65 + i);
						float drift = (1f - height) * 0.5f;
						float px = 0.5f + (i % 2 == 0 ? -1 : 1) * (drift + 0.075f) + 0.009f * (float) Math.sin(time * 0.43 + i);
						float py = height;
						float twist = 0.09f * (float) Math.sin(time * 0.3 + i);
						glassSigil(consumer, matrices, px, py, i, 0.027f, twist);
					}
					sigilDraws++;
				}
				case "shards" -> {
					// Six shards along the left and right edges at varied heights.
					float time = 0f;
					for (int i = 0; i < 6; i++) {
						// Shards 0 to 2 go left and 3 to 5 right, in rows from i % 3 at base
						// heights 0.22, 0.45 and 0.68; each is drawn twice, a larger faint one
						// (alpha 28) under a smaller bright one, turned i × 1.31 rad.
						float height = 0.22f + (i % 3) * 0.23f + 0.022f * (float) Math.sin(time * 0.7 + i);
						float drift = (1f - height) * 0.5f;
						float px = 0.5f + (i < 3 ? -1 : 1)
								* (drift + 0.055f + 0.012f * (float) Math.cos(time * 0.5 + i));
						shard(consumer, matrices, px, height, 0.013f, 0.030f, i * 1.31f, 0xA9DFFF, 28);
						shard(consumer, matrices, px, height, 0.008f, 0.021f, i * 1.31f,
								i % 2 == 0 ? 0xBEEBFF : 0x4AB5E5, 215);
					}
					shardDraws++;
				}
				case "glyph" -> {
					String glyph = tag.method_10558("glyph");
					// Outer ring shared by every glyph.
					ring(consumer, matrices, 0.5f, 0.5f, 0.41f, 0.006f, 0xB9E4FF, 215);
					// Several glyph names share one shape, and any name not listed draws the X in
					// default.
					switch (glyph) {
						case "follow", "companions" -> {
							ring(consumer, matrices, 0.38f, 0.5f, 0.14f, 0.014f, 0xEEFAFF, 240);
							ring(consumer, matrices, 0.62f, 0.5f, 0.14f, 0.014f, 0x83CEFF, 240);
						}
						case "roam" -> {
							line(consumer, matrices, 0.50f, 0.77f, 0.30f, 0.30f, 0.016f, 0xEDF9FF, 240);
							line(consumer, matrices, 0.30f, 0.30f, 0.67f, 0.42f, 0.016f, 0xEDF9FF, 240);
							line(consumer, matrices, 0.67f, 0.42f, 0.50f, 0.77f, 0.016f, 0xEDF9FF, 240);
						}
						case "store", "inventory" -> {
							rect(consumer, matrices, 0.30f, 0.33f, 0.40f, 0.30f, 0.498f, 0x83CEFF, 80, false);
							line(consumer, matrices, 0.30f, 0.33f, 0.70f, 0.33f, 0.015f, 0xEDF9FF, 255);
							line(consumer, matrices, 0.30f, 0.63f, 0.70f, 0.63f, 0.015f, 0xEDF9FF, 255);
							line(consumer, matrices, 0.30f, 0.33f, 0.30f, 0.63f, 0.015f, 0xEDF9FF, 255);
							line(consumer, matrices, 0.70f, 0.33f, 0.70f, 0.63f, 0.015f, 0xEDF9FF, 255);
						}
						case "recall", "restore", "summon" -> {
							ring(consumer, matrices, 0.5f, 0.5f, 0.2f, 0.008f, 0x83CEFF, 245);
							line(consumer, matrices, 0.50f, 0.30f, 0.50f, 0.75f, 0.018f, 0xEFFAFF, 255);
							line(consumer, matrices, 0.50f, 0.75f, 0.37f, 0.60f, 0.018f, 0xEFFAFF, 255);
							line(consumer, matrices, 0.50f, 0.75f, 0.63f, 0.60f, 0.018f, 0xEFFAFF, 255);
						}
						case "upgrades" -> {
							// Two stacked chevrons.
							for (int tier = 0; tier < 2; tier++) {
								float low = 0.40f + tier * 0.17f;
								line(consumer, matrices, 0.28f, low, 0.50f, low + 0.16f, 0.020f, 0xE2F5FF, 255);
								line(consumer, matrices, 0.50f, low + 0.16f, 0.72f, low, 0.020f, 0xE2F5FF, 255);
							}
						}
						case "sanctuary", "bind", "travel", "overworld" -> {
							line(consumer, matrices, 0.50f, 0.74f, 0.50f, 0.30f, 0.016f, 0xF2FBFF, 255);
							line(consumer, matrices, 0.30f, 0.50f, 0.70f, 0.50f, 0.016f, 0xF2FBFF, 255);
							ring(consumer, matrices, 0.50f, 0.74f, 0.075f, 0.012f, 0x83CEFF, 255);
							line(consumer, matrices, 0.30f, 0.34f, 0.50f, 0.24f, 0.016f, 0xF2FBFF, 255);
							line(consumer, matrices, 0.50f, 0.24f, 0.70f, 0.34f, 0.016f, 0xF2FBFF, 255);
						}
						case "bookmark" -> {
							line(consumer, matrices, 0.35f, 0.75f, 0.65f, 0.75f, 0.014f, 0xF2FBFF, 255);
							line(consumer, matrices, 0.35f, 0.75f, 0.35f, 0.25f, 0.014f, 0xF2FBFF, 255);
							line(consumer, matrices, 0.65f, 0.75f, 0.65f, 0.25f, 0.014f, 0xF2FBFF, 255);
							line(consumer, matrices, 0.35f, 0.25f, 0.50f, 0.40f, 0.014f, 0x83CEFF, 255);
							line(consumer, matrices, 0.65f, 0.25f, 0.50f, 0.40f, 0.014f, 0x83CEFF, 255);
						}
						case "access" -> {
							ring(consumer, matrices, 0.5f, 0.59f, 0.14f, 0.014f, 0xEDF9FF, 255);
							line(consumer, matrices, 0.29f, 0.44f, 0.71f, 0.44f, 0.014f, 0xEDF9FF, 255);
							line(consumer, matrices, 0.29f, 0.44f, 0.29f, 0.26f, 0.014f, 0xEDF9FF, 255);
							line(consumer, matrices, 0.71f, 0.44f, 0.71f, 0.26f, 0.014f, 0xEDF9FF, 255);
							line(consumer, matrices, 0.29f, 0.26f, 0.71f, 0.26f, 0.014f, 0xEDF9FF, 255);
						}
						default -> {
							line(consumer, matrices, 0.32f, 0.32f, 0.68f, 0.68f, 0.013f, 0xEDF9FF, 240);
							line(consumer, matrices, 0.32f, 0.68f, 0.68f, 0.32f, 0.013f, 0xEDF9FF, 240);
						}
					}
					// Three small shards around the rim.
					float sparkleTime = 0f;
					for (int i = 0; i < 3; i++) {
						// Three shards 120° apart at radius 0.48, just outside the 0.41 ring,
						// turned by their index in radians.
						double ang = i * Math.PI * 2 / 3 + sparkleTime * 0.2;
						float sx = 0.5f + (float) Math.cos(ang) * 0.48f;
						float sy = 0.5f + (float) Math.sin(ang) * 0.48f;
						shard(consumer, matrices, sx, sy, 0.020f, 0.046f, sparkleTime * 0.25f + i,
								0xA9DCFF, 190);
					}
					shardDraws++;
				}
				case "plate", "card" -> {
					// aspect is at least 1, and the bevel shrinks with it: aspect 2 gives about
					// 0.226. The card is a slanted parallelogram: top edge from x bevel to 1 at y
					// 1, bottom edge from 0 to 1 - bevel at y 0.
					float aspect = Math.max(1f, tag.method_10583("aspect"));
					float bevel = 0.4513889f / aspect;
					float[][] card = {{bevel, 1f}, {1f, 1f}, {1f - bevel, 0f}, {0f, 0f}};
					// Backing fill: opaque on shader packs; otherwise tinted when a
					// rim theme is active, then the glass panel or a flat fallback.
					if (pack) {
						// Pack fills are always opaque, so only the low 24 bits of "fill" (default
						// 0xEB021018) are used; without a rim theme a fixed dark colour fills the
						// card.
						int cardFill = activeRim >= 0
								? ((tag.method_10545("fill") ? tag.method_10550("fill") : 0xEB021018) & 0xFFFFFF)
								: 0x071420;
						packFill(providers, matrices, card, 0.5035f, cardFill);
						consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
						fillDraws++;
						fallbacks++;
					} else {
						if (activeRim >= 0) {
							// Off packs, the top byte of "fill" becomes the alpha (default 0xEB =
							// 235) and the low 24 bits the colour.
							int cardFill = tag.method_10545("fill") ? tag.method_10550("fill") : 0xEB021018;
							quad(consumer, matrices, card, 0.5035f, cardFill & 0xFFFFFF, cardFill >>> 24, false);
							fillDraws++;
						}
						// The panel texture spans the full 0..1 UV square across the card; when
						// the panel isn't ready, a flat dark quad is drawn and counted in
						// fallbacks.
						if (SculkRitualGlowLayer.panelReadyForTests()) {
							float[][] corners = {
									{bevel, 1f, 0, 0}, {1f, 1f, 1, 0}, {1f - bevel, 0f, 1, 1}, {0f, 0f, 0, 1}
							};
							textured(providers.getBuffer(SculkRitualGlowLayer.panel()), matrices, corners, 0.502f, 0xFFFFFF, 174);
							consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
						} else {
							quad(consumer, matrices, card, 0.502f, 0x071420, 164, false);
							fallbacks++;
						}
					}
					boolean hover = tag.method_10577("hover");
					// cd is the ticks left until readyAt; pct is cooldown progress 1 - cd/span
					// with span floored at 1, or -1 when no cooldown runs. Span 100 with cd 25
					// gives 0.75.
					float cd = tag.method_10537("readyAt") - tick - delta;
					float pct = cd > 0 ? Math.max(0f, Math.min(1f,
							1f - cd / Math.max(1, tag.method_10550("span")))) : -1f;
					// Edges run top, right slant, bottom, left slant; only edge 0, the top,
					// carries the progress.
					for (int i = 0; i < 4; i++) {
						float[] a = card[i], b = card[(i + 1) % 4];
						if (i == 0 && pct >= 0) {
							// Cooldown progress along the first edge.
							float x = a[0] + (b[0] - a[0]) * pct;
							panelLine(consumer, matrices, a[0], a[1], x, a[1], aspect, 0.040f, 0x7FE6FF, 70);
							panelLine(consumer, matrices, a[0], a[1], x, a[1], aspect, 0.012f,
									0xBFF2FF, 255);
							a = new float[]{x, a[1]};
						}
						// Frame glow and edge, brighter while hovered.
						panelLine(consumer, matrices, a[0], a[1], b[0], b[1], aspect, 0.050f,
								0x9FDFFF, hover ? 90 : 24);
						panelLine(consumer, matrices, a[0], a[1], b[0], b[1], aspect, hover ? 0.010f : 0.008f,
								hover ? 0xCFF6FF : 0xF4FCFF, hover ? 255 : 170);
					}
					panelDraws++;
				}
				case "node" -> {
					boolean picked = tag.method_10577("selected");
					boolean hover = tag.method_10577("hover");
					int edge = 0xF4FCFF;
					// Only a selected node flashes: (70 + 90·hb)/255, about 0.27 at rest up to
					// about 0.63 at the beat's peak.
					float flash = picked ? (70f + 90f * hb) / 255f : 0f;
					if (pack) {
						// On packs a single opaque triangle with the node's outline corners is
						// drawn under the faces.
						packFill(providers, matrices, new float[][]{{0.02f, 0.94f}, {0.98f, 0.94f}, {0.5f, 0.04f}, {0.5f, 0.04f}}, 0.5035f, picked ? 0x0B2432 : 0x071520);
						consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
					}
					// Three faces meeting at an inner point; selection brightens
					// them toward that point.
					shaded(consumer, matrices, 0.02f, 0.94f, 0.98f, 0.94f, 0.5f, 0.73f, 0.502f, picked ? 0x173A51 : 0x0B1723, picked ? 125 : 148, flash);
					shaded(consumer, matrices, 0.02f, 0.94f, 0.5f, 0.04f, 0.5f, 0.73f, 0.502f, picked ? 0x0D263A : 0x07121E, picked ? 145 : 170, flash);
					shaded(consumer, matrices, 0.98f, 0.94f, 0.5f, 0.04f, 0.5f, 0.73f, 0.502f, picked ? 0x17364B : 0x0D1D2C, picked ? 130 : 154, flash);
					// Glass panel texture over the body.
					if (SculkRitualGlowLayer.panelReadyForTests()) {
						float[][] body = {{0.02f, 0.94f, 0.08f, 0.30f}, {0.98f, 0.94f, 0.92f, 0.30f},
								{0.5f, 0.04f, 0.5f, 0.78f}, {0.5f, 0.04f, 0.5f, 0.78f}};
						textured(providers.getBuffer(SculkRitualGlowLayer.panel()), matrices, body, 0.501f, 0xFFFFFF, picked ? 130 : 110);
						consumer = providers.getBuffer(SculkRitualGlowLayer.layer());
					}
					// The three outer edges follow; the three thin lines after the loop join each
					// corner to the inner point (0.5, 0.73).
					float[][] vertices = {{0.02f, 0.94f}, {0.98f, 0.94f}, {0.5f, 0.04f}};
					for (int i = 0; i < 3; i++) {
						float[] a = vertices[i], b = vertices[(i + 1) % 3];
						// Outline: wide glow on hover, a pulsing glow when
						// selected, then the core line.
						if (hover) line(consumer, matrices, a[0], a[1], b[0], b[1], 0.075f, 0xC4F5FF, 32);
						// Glow alpha is 110 on hover; when selected only, it pulses 45 to 115 with
						// the beat; otherwise it is 10. Hover wins over selection.
						line(consumer, matrices, a[0], a[1], b[0], b[1], 0.038f, hover ? 0x9FE4FF : 0x77CEFF,
								hover ? 110 : picked ? (int) (45 + 70f * hb) : 10);
						line(consumer, matrices, a[0], a[1], b[0], b[1], hover ? 0.012f : 0.009f,
								hover ? 0xC4F5FF : edge, hover ? 255 : picked ? 255 : 165);
					}
					line(consumer, matrices, 0.02f, 0.94f, 0.5f, 0.73f, 0.004f, edge, 100);
					line(consumer, matrices, 0.98f, 0.94f, 0.5f, 0.73f, 0.004f, edge, 100);
					line(consumer, matrices, 0.5f, 0.73f, 0.5f, 0.04f, 0.004f, edge, 100);
				}
				default -> {
				}
			}
			// Reached only when the part switch completes, so a throwing part is not counted.
			draws++;
		} finally {
			// Restores the matrix state and both tints whether or not drawing threw.
			matrices.method_22909();
			activeBody = prevBody;
			activeRim = prevRim;
		}
	}

	/** Recolours toward the active rim tint, keeping brightness; greys stay grey. */
	private static int themed(int rgb) {
		if (activeRim < 0) return rgb;
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		// strength is the brightest channel and minimum the dimmest; their ratio decides how grey
		// the input stays.
		int strength = Math.max(r, Math.max(g, b));
		int minimum = Math.min(r, Math.min(g, b));
		// Black stays black, which also keeps the division by strength below away from zero.
		if (strength == 0) return 0;
		int tr = activeRim >> 16 & 0xFF, tg = activeRim >> 8 & 0xFF, tb = activeRim & 0xFF;
		// peak is floored at 1 so a black rim tint cannot cause division by zero.
		int peak = Math.max(1, Math.max(tr, Math.max(tg, tb)));
		// The rim hue is scaled so its brightest channel equals strength: rim 0xFF0000 with input
		// (131, 178, 214) gives (214, 0, 0).
		int themedRgb = tr * strength / peak << 16 | tg * strength / peak << 8 | tb * strength / peak;
		// desat equals minimum/strength; the example gives 131/214 ≈ 0.61, so mixing toward grey
		// (214, 214, 214) yields about (214, 131, 131). A pure grey gives desat 1 and comes back
		// unchanged.
		float desat = 1f - (float) (strength - minimum) / strength;
		return mix(themedRgb, strength << 16 | strength << 8 | strength, desat);
	}

	/**
	 * Writes one vertex with position and colour only, through the current matrix, after
	 * recolouring with themed.
	 */
	private static void vertex(class_4588 buffer, class_4587 matrices, float x, float y, float depth, int rgb, int alpha, float u, float v, int normalZ) {
		rgb = themed(rgb);
		class_4587.class_4665 entry = matrices.method_23760();
		buffer.method_22918(entry.method_23761(), x, y, depth).method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha).method_1344();
	}

	/** Writes a double-sided textured quad; white is tinted toward the rim theme. */
	private static void textured(class_4588 buffer, class_4587 matrices, float[][] points, float depth, int rgb, int alpha) {
		// themed would return plain white unchanged, so white is instead mixed 70% toward the rim
		// tint.
		if (activeRim >= 0 && rgb == 0xFFFFFF) rgb = mix(0xFFFFFF, activeRim, 0.7f);
		else rgb = themed(rgb);
		// The front pass writes points 0 to 3 and the back pass 3 to 0; each point must hold x, y,
		// u and v.
		for (int v = 0; v < 2; v++) for (int index = 0; index < 4; index++) {
			float[] p = points[v == 0 ? index : 3 - index];
			buffer.method_22918(matrices.method_23760().method_23761(), p[0], p[1], depth)
					.method_22913(p[2], p[3]).method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha).method_1344();
		}
	}

	/** Point at the given angle and radius, rotated into the side-normal frame. */
	private static float[] sideVertex(double angle, float radius, float nx, float ny) {
		// Rotates the direction by the normal as a complex product, so angle 0 points along (nx,
		// ny): normal (0, 1) with angle 0 gives (0.5, 0.5 + radius).
		float dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
		return new float[]{0.5f + radius * (nx * dx - ny * dy), 0.5f + radius * (ny * dx + nx * dy)};
	}

	/**
	 * Draws a faint backing triangle and a set of segments given in -1..1 units, scaled by scale
	 * and rotated by turn about (cx, cy); each segment gets a soft glow line under a thin core.
	 */
	private static void glassSigil(class_4588 consumer, class_4587 matrices, float cx, float cy, int kind, float scale, float turn) {
		triangle(consumer, matrices, cx, cy + scale, cx - scale, cy - scale, cx + scale, cy - scale, 0.502f, 0xA9DFF5, 30);
		float[][] segments = switch (kind) {
			case 0 -> new float[][]{{-1, 0, 0, .55f}, {0, .55f, 1, 0}, {1, 0, 0, -.55f}, {0, -.55f, -1, 0}, {0, -.55f, 0, .55f}, {-.4f, -.9f, .4f, .9f}};
			case 1 -> new float[][]{{0, 1, .59f, -.81f}, {.59f, -.81f, -.95f, .31f}, {-.95f, .31f, .95f, .31f}, {.95f, .31f, -.59f, -.81f}, {-.59f, -.81f, 0, 1}};
			case 2 -> new float[][]{{-.7f, -.8f, -.7f, .8f}, {-.7f, .8f, .65f, 0}, {.65f, 0, -.7f, -.8f}, {-.9f, -.5f, .8f, .7f}};
			case 3 -> new float[][]{{-.3f, .9f, -.65f, .1f}, {-.65f, .1f, .45f, .2f}, {.45f, .2f, -.15f, -.85f}, {-.5f, -.55f, .75f, -.25f}};
			default -> new float[][]{{-.45f, -.9f, .45f, .9f}};
		};
		// Kind 4 draws the default slash plus a ring at 72% of scale.
		if (kind == 4) {
			ring(consumer, matrices, cx, cy, scale * 0.72f, 0.004f, 0x90D5F5, 35);
			ring(consumer, matrices, cx, cy, scale * 0.72f, 0.0011f, 0xDBE6EC, 220);
		}
		float c = (float) Math.cos(turn), s = (float) Math.sin(turn);
		for (float[] segment : segments) {
			float ax = cx + scale * (segment[0] * c - segment[1] * s), ay = cy + scale * (segment[0] * s + segment[1] * c);
			float bx = cx + scale * (segment[2] * c - segment[3] * s), by = cy + scale * (segment[2] * s + segment[3] * c);
			line(consumer, matrices, ax, ay, bx, by, 0.004f, 0x90D5F5, 40);
			line(consumer, matrices, ax, ay, bx, by, 0.0011f, 0xDBE6EC, 225);
		}
	}

	/**
	 * Each corner needs x and y; with textured set it must also carry two more entries.
	 */
	private static void quad(class_4588 buffer, class_4587 matrices, float[][] p, float z, int rgb, int a, boolean textured) {
		// Front face plus a reversed back face so the quad shows from both sides.
		for (int f = 0; f < 2; f++) for (int i = 0; i < 4; i++) {
			int j = f == 0 ? i : 3 - i;
			vertex(buffer, matrices, p[j][0], p[j][1], z, rgb, a, textured ? p[j][2] : 0.5f, textured ? p[j][3] : 0.5f, f == 0 ? -1 : 1);
		}
	}

	// Opaque fill used on shader packs: one quad, single-sided, full alpha.
	private static void packFill(class_4597 providers, class_4587 matrices, float[][] p, float z, int rgb) {
		// The opaque layer is requested on every call, so callers fetch the glow consumer again
		// afterwards.
		class_4588 out = providers.getBuffer(PackSafe.opaqueFill(PACK_FILL_TEXTURE));
		class_4587.class_4665 e = matrices.method_23760();
		// Exactly four points are read, with no back face; a triangle is passed with one corner
		// repeated.
		for (int i = 0; i < 4; i++) PackSafe.vertex(out, e, p[i][0], p[i][1], z, rgb, 255, 0.5f, 0.5f);
	}

	private static void packDisk(class_4597 providers, class_4587 matrices, float cx, float cy, float r, float z, int rgb) {
		// 64 wedges of π/32, each a separate packFill with its rim point repeated as the fourth
		// corner.
		for (int i = 0; i < 64; i++) {
			double a0 = Math.PI * i / 32, a1 = Math.PI * (i + 1) / 32;
			packFill(providers, matrices, new float[][]{
				{cx, cy}, {cx + (float) Math.cos(a0) * r, cy + (float) Math.sin(a0) * r},
				{cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r},
				{cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r}}, z, rgb);
		}
	}

	private static void rect(class_4588 buffer, class_4587 matrices, float x, float y, float w, float h, float z, int rgb, int a, boolean textured) {
		// (x, y) is the lowest-x, lowest-y corner; UVs run 0..1 with v 0 at the high-y edge.
		quad(buffer, matrices, new float[][]{{x, y + h, 0, 0}, {x + w, y + h, 1, 0}, {x + w, y, 1, 1}, {x, y, 0, 1}}, z, rgb, a, textured);
	}

	private static void triangle(class_4588 buffer, class_4587 matrices, float ax, float ay, float bx, float by, float cx, float cy, float z, int rgb, int a) {
		// A triangle is a quad whose third corner is repeated.
		quad(buffer, matrices, new float[][]{{ax, ay, 0, 0}, {bx, by, 0, 0}, {cx, cy, 0, 0}, {cx, cy, 0, 0}}, z, rgb, a, false);
	}

	private static void shard(class_4588 buffer, class_4587 matrices, float x, float y, float half, float height, float angle, int rgb, int alpha) {
		// A diamond centred at (x, y): tips height away along the turned vertical, side corners
		// half away across it. Angle 0 gives tips (x, y ± height) and sides (x ± half, y).
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		float x1 = x - s * height, y1 = y + c * height;
		float x2 = x + s * height, y2 = y - c * height;
		float x3 = x - c * half, y3 = y - s * half;
		float x4 = x + c * half, y4 = y + s * half;
		triangle(buffer, matrices, x1, y1, x3, y3, x2, y2, 0.496f, rgb, alpha);
		// The second facet is drawn in a fixed light colour.
		triangle(buffer, matrices, x1, y1, x2, y2, x4, y4, 0.496f, 0xECFAFF, alpha);
	}

	private static void line(class_4588 buffer, class_4587 matrices, float ax, float ay, float bx, float by, float width, int rgb, int alpha) {
		// A line on the glow layer at the default depth of 0.499.
		lineZ(buffer, matrices, ax, ay, bx, by, width, 0.499f, rgb, alpha);
	}

	private static void lineZ(class_4588 buffer, class_4587 matrices, float ax, float ay, float bx, float by, float width, float z, int rgb, int alpha) {
		// Near-zero lengths are skipped to avoid dividing by zero; (nx, ny) is the unit normal
		// times half the width, so a horizontal segment of width 0.01 gets offsets (0, ±0.005).
		float length = (float) Math.hypot(bx - ax, by - ay);
		if (length < 0.00001f) return;
		float nx = -(by - ay) / length * width / 2, ny = (bx - ax) / length * width / 2;
		quad(buffer, matrices, new float[][]{{ax + nx, ay + ny, 0, 0}, {bx + nx, by + ny, 0, 0}, {bx - nx, by - ny, 0, 0}, {ax - nx, ay - ny, 0, 0}}, z, rgb, alpha, false);
	}

	private static void edge(class_4588 buffer, class_4587 matrices, float ax, float ay, float bx, float by, int glow, int glowAlpha, int mid, int midAlpha, int core, int coreAlpha, float coreWidth) {
		// Three passes: wide glow, mid band, then the core.
		line(buffer, matrices, ax, ay, bx, by, 0.025f, glow, glowAlpha);
		line(buffer, matrices, ax, ay, bx, by, 0.009f, mid, midAlpha);
		line(buffer, matrices, ax, ay, bx, by, coreWidth, core, coreAlpha);
	}

	private static void shaded(class_4588 buffer, class_4587 matrices, float ax, float ay, float bx, float by, float cx, float cy, float z, int rgb, int a, float flash) {
		// With flash 0.5 and a 148, top becomes round(148 + 107 × 0.25) = 175, and lit is halfway
		// to the bright cyan.
		int lit = mix(rgb, 0x8FEAFF, flash);
		int top = Math.round(a + (255 - a) * flash * 0.5f);
		// The third point (doubled) takes the lit colour and raised alpha, so
		// the face grades toward it.
		float[][] v = {{ax, ay}, {bx, by}, {cx, cy}, {cx, cy}};
		for (int f = 0; f < 2; f++) for (int i = 0; i < 4; i++) {
			int k = f == 0 ? i : 3 - i;
			boolean outer = k >= 2;
			vertex(buffer, matrices, v[k][0], v[k][1], z, outer ? lit : rgb, outer ? top : a, 0.5f, 0.5f, 0);
		}
	}

	private static int mix(int from, int to, float amount) {
		// Per-channel linear blend of 24-bit colours, rounded: amount 0 gives from and 1 gives to,
		// and any top byte is dropped. mix(0x000000, 0xFFFFFF, 0.5) gives 128 in each channel.
		int r = Math.round((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * amount);
		int g = Math.round((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * amount);
		int b = Math.round((from & 255) + ((to & 255) - (from & 255)) * amount);
		return r << 16 | g << 8 | b;
	}

	// Fan of triangles fading from full alpha at the centre to zero at the rim.
	private static void bloom(class_4588 buffer, class_4587 matrices, float cx, float cy, float radius, float z, int rgb, int alpha) {
		int segments = 24;
		for (int s = 0; s < segments; s++) {
			// 24 wedges of 15°; the centre is written twice so each wedge is a quad, and alpha is
			// read from the third entry.
			double a0 = Math.PI * s / (segments / 2.0), a1 = Math.PI * (s + 1) / (segments / 2.0);
			float[][] v = {
				{cx, cy, alpha},
				{cx + (float) Math.cos(a0) * radius, cy + (float) Math.sin(a0) * radius, 0},
				{cx + (float) Math.cos(a1) * radius, cy + (float) Math.sin(a1) * radius, 0},
				{cx, cy, alpha},
			};
			for (int f = 0; f < 2; f++) for (int i = 0; i < 4; i++) {
				float[] q = v[f == 0 ? i : 3 - i];
				vertex(buffer, matrices, q[0], q[1], z, rgb, (int) q[2], 0.5f, 0.5f, 0);
			}
		}
	}

	private static void spike(class_4588 buffer, class_4587 matrices, float ax, float ay, float bx, float by, float width, float z, int rgb, int alpha) {
		// Tapered quad: full alpha at the base, zero at the tip.
		float length = (float) Math.hypot(bx - ax, by - ay);
		if (length < 0.00001f) return;
		float nx = -(by - ay) / length * width / 2, ny = (bx - ax) / length * width / 2;
		// The tip is a single point written twice, so the quad tapers to a triangle.
		float[][] v = {{ax + nx, ay + ny, alpha}, {bx, by, 0}, {bx, by, 0}, {ax - nx, ay - ny, alpha}};
		for (int f = 0; f < 2; f++) for (int i = 0; i < 4; i++) {
			float[] q = v[f == 0 ? i : 3 - i];
			vertex(buffer, matrices, q[0], q[1], z, rgb, (int) q[2], 0.5f, 0.5f, 0);
		}
	}

	private static float beat(long tick, float delta) {
		// Phase within a 48-tick cycle: tick 3 gives 0.0625, the first pulse about 0.99 and the
		// second about 0; tick 10 gives 0.208, the first about 0 and the second about 0.61; the
		// sum is capped at 1.
		float phase = ((tick % 48L + delta) / 48f);
		// Two Gaussian pulses per 48-tick cycle, like a heartbeat.
		float first = (phase - 0.06f) / 0.03f;
		float second = (phase - 0.20f) / 0.035f;
		return Math.min(1f, (float) (Math.exp(-first * first) + 0.65 * Math.exp(-second * second)));
	}

	private static void panelLine(class_4588 buffer, class_4587 matrices, float ax, float ay, float bx, float by, float aspect, float width, int rgb, int alpha) {
		// Length is measured with x stretched by aspect: a horizontal edge gets only a y offset of
		// width/2, and a vertical edge an x offset of width/(2·aspect).
		float length = (float) Math.hypot((bx - ax) * aspect, by - ay);
		if (length < 0.00001f) return;
		// Offsets are computed in aspect-corrected space so slanted edges keep an even width.
		float nx = -(by - ay) / length * width / (2 * aspect), ny = (bx - ax) * aspect / length * width / 2;
		quad(buffer, matrices, new float[][]{{ax + nx, ay + ny}, {bx + nx, by + ny}, {bx - nx, by - ny}, {ax - nx, ay - ny}}, 0.499f, rgb, alpha, false);
	}

	private static void ring(class_4588 buffer, class_4587 matrices, float cx, float cy, float radius, float width, int rgb, int alpha) {
		// 96 straight segments of 3.75° each, each its own line quad.
		for (int i = 0; i < 96; i++) {
			double a = Math.PI * i / 48, b = Math.PI * (i + 1) / 48;
			line(buffer, matrices, cx + (float) Math.cos(a) * radius, cy + (float) Math.sin(a) * radius, cx + (float) Math.cos(b) * radius, cy + (float) Math.sin(b) * radius, width, rgb, alpha);
		}
	}

	private static void disk(class_4588 buffer, class_4587 matrices, float cx, float cy, float radius, float z, int rgb, int alpha) {
		// 64 triangles from the centre, 5.625° each.
		for (int i = 0; i < 64; i++) {
			double a = Math.PI * i / 32, b = Math.PI * (i + 1) / 32;
			triangle(buffer, matrices, cx, cy, cx + (float) Math.cos(a) * radius, cy + (float) Math.sin(a) * radius, cx + (float) Math.cos(b) * radius, cy + (float) Math.sin(b) * radius, z, rgb, alpha);
		}
	}

	private static void hex(class_4588 buffer, class_4587 matrices, float radius, float width, int rgb, int alpha) {
		// Centred on (0.5, 0.5), with corners at π/2 - iπ/3, the same angles as the radar axes.
		for (int i = 0; i < 6; i++) {
			double a = Math.PI / 2 - i * Math.PI / 3, b = a - Math.PI / 3;
			line(buffer, matrices, 0.5f + (float) Math.cos(a) * radius, 0.5f + (float) Math.sin(a) * radius, 0.5f + (float) Math.cos(b) * radius, 0.5f + (float) Math.sin(b) * radius, width, rgb, alpha);
		}
	}

	// ---------------- water renderer ----------------

	/** Position and colour vertex with clamped alpha. */
	private static void rawVertex(class_4588 out, class_4587.class_4665 e, float x, float y, float z, int rgb, int alpha) {
		// Unlike vertex, the colour here is not passed through themed.
		out.method_22918(e.method_23761(), x, y, z).method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.max(0, Math.min(255, alpha))).method_1344();
	}

	private static void texVertex(class_4588 out, class_4587.class_4665 e, float x, float y, float z, int r, int g, int b, int alpha, float u, float v, int light) {
		// Writes position, colour with clamped alpha, texture, a fixed overlay, the given light
		// and a normal of (0, 0, 1); the colour is not themed.
		out.method_22918(e.method_23761(), x, y, z).method_1336(r, g, b, Math.max(0, Math.min(255, alpha))).method_22913(u, v).method_22922(class_4608.field_21444).method_22916(light).method_23763(e.method_23762(), 0f, 0f, 1f).method_1344();
	}

	private static float[][] clipHalf(float[][] poly, float ax, float ay, float bx, float by) {
		// One Sutherland–Hodgman pass keeps the part of the polygon on the side where the cross
		// product with a to b is at least 0, adding an intersection where an edge crosses. Output
		// has at most twice the input points, and an empty polygon stays empty.
		if (poly.length == 0) return poly;
		float[][] out = new float[poly.length * 2][];
		int count = 0;
		for (int i = 0; i < poly.length; i++) {
			float[] a = poly[i];
			float[] b = poly[(i + 1) % poly.length];
			float da = (bx - ax) * (a[1] - ay) - (by - ay) * (a[0] - ax);
			float db = (bx - ax) * (b[1] - ay) - (by - ay) * (b[0] - ax);
			boolean ina = da >= 0, inb = db >= 0;
			if (ina) out[count++] = a;
			if (ina != inb) {
				// A crossing means one of da and db is negative and the other is not, so da - db
				// is never zero.
				float t = da / (da - db);
				out[count++] = new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
			}
		}
		return Arrays.copyOf(out, count);
	}

	/** Clips a convex polygon against an axis-aligned rectangle (one tile cell). */
	private static float[][] clipRect(float[][] plate, float x0, float y0, float x1, float y1) {
		// Edges run up the right side, left along the top, down the left and right along the
		// bottom, so each keeps the inside when x0 < x1 and y0 < y1.
		plate = clipHalf(plate, x1, y0, x1, y1);
		plate = clipHalf(plate, x1, y1, x0, y1);
		plate = clipHalf(plate, x0, y1, x0, y0);
		plate = clipHalf(plate, x0, y0, x1, y0);
		return plate;
	}

	private static float[][] clipTri(float[][] plate, float[][] tri) {
		// Keeps the inside of tri only when its corners run with positive orientation, which the
		// fan triangles built in waterPart have.
		plate = clipHalf(plate, tri[0][0], tri[0][1], tri[1][0], tri[1][1]);
		plate = clipHalf(plate, tri[1][0], tri[1][1], tri[2][0], tri[2][1]);
		plate = clipHalf(plate, tri[2][0], tri[2][1], tri[0][0], tri[0][1]);
		return plate;
	}

	private static boolean inside(float[][] poly, float x, float y) {
		// Even-odd test: toggles for each edge that a ray toward +x crosses; the division runs
		// only for edges whose ends differ in y, so the denominator is never zero.
		boolean side = false;
		for (int i = 0, j = poly.length - 1; i < poly.length; j = i++)
			if (poly[i][1] > y != poly[j][1] > y
					&& x < (poly[j][0] - poly[i][0]) * (y - poly[i][1]) / (poly[j][1] - poly[i][1]) + poly[i][0])
				side = !side;
		return side;
	}

	/** Tiles a sprite across the triangles, one grid cell at a time. */
	private static void tile(class_4588 out, class_4587 matrices, float[][][] triangles, class_1058 sprite,
			float uSize, float vSize, float uOff, float vOff, int tint, int alpha, float z, int light) {
		// Bounding box of all triangles, used to choose the range of grid cells.
		float minX = 1, maxX = 0, minY = 1, maxY = 0;
		for (float[][] t : triangles) for (float[] v : t) {
			minX = Math.min(minX, v[0]); maxX = Math.max(maxX, v[0]);
			minY = Math.min(minY, v[1]); maxY = Math.max(maxY, v[1]);
		}
		// Cell index range: offset 0, size 0.5 and a box of 0..1 give cells 0 to 2, the last
		// touched only at its edge.
		int i0 = (int) Math.floor((minX - uOff) / uSize), i1 = (int) Math.floor((maxX - uOff) / uSize);
		int j0 = (int) Math.floor((minY - vOff) / vSize), j1 = (int) Math.floor((maxY - vOff) / vSize);
		class_4587.class_4665 e = matrices.method_23760();
		float spanU = sprite.method_4577() - sprite.method_4594(), spanV = sprite.method_4575() - sprite.method_4593();
		int tr = tint >> 16 & 255, tg = tint >> 8 & 255, tb = tint & 255;
		for (int j = j0; j <= j1; j++) for (int i = i0; i <= i1; i++) {
			float cx0 = uOff + i * uSize, cy0 = vOff + j * vSize;
			for (float[][] t : triangles) {
				// Skips a triangle whose bounds miss the cell before clipping it.
				if (Math.max(t[0][0], Math.max(t[1][0], t[2][0])) < cx0 || Math.min(t[0][0], Math.min(t[1][0], t[2][0])) > cx0 + uSize
						|| Math.max(t[0][1], Math.max(t[1][1], t[2][1])) < cy0 || Math.min(t[0][1], Math.min(t[1][1], t[2][1])) > cy0 + vSize) continue;
				float[][] poly = clipRect(t, cx0, cy0, cx0 + uSize, cy0 + vSize);
				if (poly.length < 3) continue;
				// The clipped polygon is fanned from its first point, each triangle written as
				// four vertices with the last repeated.
				for (int k = 1; k + 1 < poly.length; k++) {
					float[][] tri = {poly[0], poly[k], poly[k + 1], poly[k + 1]};
					for (float[] v : tri) {
						// Shade grows with height, from 0.55 at y 0 to 1 at y 1.
						float shade = 0.55f + 0.45f * Math.max(0f, Math.min(1f, v[1]));
						texVertex(out, e, v[0], v[1], z,
								Math.round(tr * shade), Math.round(tg * shade), Math.round(tb * shade), alpha,
								sprite.method_4594() + ((v[0] - cx0) / uSize) * spanU,
								sprite.method_4593() + (1f - (v[1] - cy0) / vSize) * spanV,
								light);
					}
				}
			}
		}
	}

	/** Vertical alpha grade over the textured body, interpolated by height. */
	private static void gradeFill(class_4588 out, class_4587 matrices, float[][][] triangles, float z, int rgb, int topAlpha, int bottomAlpha) {
		class_4587.class_4665 e = matrices.method_23760();
		for (float[][] t : triangles) {
			float[][] tri = {t[0], t[1], t[2], t[2]};
			for (float[] v : tri) {
				float depth = Math.max(0f, Math.min(1f, v[1]));
				// Alpha runs from bottomAlpha at y 0 to topAlpha at y 1, with y clamped to 0..1.
				rawVertex(out, e, v[0], v[1], z, rgb, Math.round(bottomAlpha + (topAlpha - bottomAlpha) * depth));
			}
		}
	}

	/**
	 * Fills the polygon in "poly" (flat x, y pairs) with an animated water surface built in seven
	 * layers, each at a slightly smaller depth than the one before. w and h, floored at 0.2,
	 * divide tile sizes and radii, so larger values make the features smaller.
	 */
	private static void waterPart(class_4597 providers, class_4587 matrices, class_2487 tag, float sec, int light) {
		class_2499 points = tag.method_10554("poly", 5);
		int n = points.size() / 2;
		// Fewer than three points draws nothing; an odd trailing value is ignored.
		if (n < 3) return;
		float tw = Math.max(0.2f, tag.method_10583("w")), th = Math.max(0.2f, tag.method_10583("h"));
		// rim defaults to a cyan when no rim theme is set; grade comes from the tag or a dark
		// default.
		int rim = activeRim >= 0 ? activeRim : 0x5CE8F5, grade = tag.method_10545("grade") ? tag.method_10550("grade") : 0x0B2A44;
		int lit = mix(rim, 0xFFFFFF, 0.6f);
		float[][] poly = new float[n][2];
		// The centre is the average of the vertices, and every fan triangle starts from it.
		float cx = 0, cy = 0;
		for (int i = 0; i < n; i++) { poly[i][0] = points.method_10604(i * 2); poly[i][1] = points.method_10604(i * 2 + 1); cx += poly[i][0]; cy += poly[i][1]; }
		cx /= n; cy /= n;
		float[][][] tris = new float[n][][];
		for (int i = 0; i < n; i++) {
			float[] a = poly[i], b = poly[(i + 1) % n];
			// sign orders each fan triangle with positive orientation, so clipTri keeps the inside
			// of every triangle.
			float sign = (a[0] - cx) * (b[1] - cy) - (a[1] - cy) * (b[0] - cx);
			tris[i] = sign >= 0 ? new float[][]{{cx, cy}, a, b} : new float[][]{{cx, cy}, b, a};
		}
		Function<class_2960, class_1058> atlas =
				class_310.method_1551().method_1549(class_1059.field_5275);
		class_1058 still = atlas.apply(new class_2960("minecraft", "block/water_still"));
		class_1058 flow = atlas.apply(new class_2960("minecraft", "block/water_flow"));
		// Recorded before the null check, so the test flag also reflects a failed lookup.
		waterSpriteOk = still != null && flow != null && !"missingno".equals(still.method_45851().method_45816().method_12832());
		// A missing sprite stops the water before any layer is drawn.
		if (still == null || flow == null) return;
		class_1921 tex = class_1921.method_23580(class_1059.field_5275);
		// 1. Base water texture across the polygon.
		tile(providers.getBuffer(tex), matrices, tris, still, 0.5f / tw, 0.5f / th, 0, 0,
				mix(0xFFFFFF, activeBody >= 0 ? activeBody : 0x3FCBF5, 0.62f), 0xEC, 0.515f, light);
		class_4588 glow = providers.getBuffer(SculkRitualGlowLayer.layer());
		gradeFill(glow, matrices, tris, 0.513f, grade, 0xBE, 0xDE);
		// 2. Flowing texture layer, scrolling slowly.
		float f = 0.9f / tw, g = 0.9f / th, u = sec * 0.016f / tw % f, v = sec * 0.010f / th % g;
		tile(providers.getBuffer(tex), matrices, tris, flow, 0.9f / tw, 0.9f / th, u, v, lit, 0x34, 0.511f, light);
		// 3. Finer still-water layer scrolling the other way.
		float shoalU = 0.34f / tw, shoalV = 0.34f / th;
		// The negative u offset scrolls this layer the other way along u.
		float uu = -sec * 0.012f / tw % shoalU, vv = sec * 0.026f / th % shoalV;
		tile(providers.getBuffer(tex), matrices, tris, still, shoalU, shoalV, uu, vv, mix(rim, 0xFFFFFF, 0.35f), 0x22, 0.509f, light);
		// 4. Three drifting light shafts, fading toward the bottom.
		class_4588 layer = providers.getBuffer(SculkRitualGlowLayer.layer());
		class_4587.class_4665 e = matrices.method_23760();
		for (int s = 0; s < 3; s++) {
			// Shaft s is centred near 0.20, 0.50 and 0.80, wandering ±0.05; its trapezoid is 0.09
			// wide at y 1 and 0.23 wide at y 0.1, with the lower end shifted by dx.
			float cxw = 0.20f + 0.30f * s + 0.05f * (float) Math.sin(sec * 0.18f + s * 2.1f);
			float dx = 0.07f * (float) Math.sin(sec * 0.11f + s);
			float wt = 0.045f, wb = 0.115f;
			float[][] band = {{cxw - wt, 1f}, {cxw - wb + dx, 0.1f}, {cxw + wb + dx, 0.1f}, {cxw + wt, 1f}};
			for (float[][] t : tris) {
				// The band is clipped by each fan triangle, so shafts stay inside the polygon.
				float[][] poly2 = clipTri(band, t);
				if (poly2.length < 3) continue;
				for (int k = 1; k + 1 < poly2.length; k++) {
					float[][] fan = {poly2[0], poly2[k], poly2[k + 1], poly2[k + 1]};
					for (float[] vert : fan) {
						float depth = Math.max(0f, (vert[1] - 0.1f) / 0.9f);
						// Alpha is 54·depth², with depth 0 at y 0.1 and 1 at y 1; y 0.55 gives
						// depth 0.5 and alpha 14.
						rawVertex(layer, e, vert[0], vert[1], 0.507f, lit, Math.round(54f * depth * depth));
					}
				}
			}
		}
		// 5. Ripple rings around the centre; only segments inside the polygon.
		for (float rad : new float[]{0.55f, 0.95f, 1.4f})
			for (int s = 0; s < 64; s++) {
				double a0 = Math.PI * s / 32, a1 = Math.PI * (s + 1) / 32;
				double am = (a0 + a1) / 2;
				// Radii are divided by tw and th; a segment is drawn only if its midpoint lies
				// inside the polygon.
				float mx = cx + (float) Math.cos(am) * rad / tw, my = cy + (float) Math.sin(am) * rad / th;
				if (!inside(poly, mx, my)) continue;
				lineZ(layer, matrices,
						cx + (float) Math.cos(a0) * rad / tw, cy + (float) Math.sin(a0) * rad / th,
						cx + (float) Math.cos(a1) * rad / tw, cy + (float) Math.sin(a1) * rad / th,
						0.0045f, 0.505f, lit, 38);
			}
		// 6. Rising bubbles: small rings with a highlight, fading in and out.
		for (int i = 0; i < 12; i++) {
			// Speed is 0.016 to 0.037 by i % 4, and the start phase is i·0.618 mod 1; i 1 has
			// speed 0.023 and sits near x 0.537 plus its wobble.
			float speed = 0.016f + 0.007f * (i % 4);
			float t = (sec * speed + (i * 0.618f % 1f)) % 1f;
			float fx = 0.14f + 0.72f * ((i * 0.381f + 0.17f) % 1f) + 0.018f * (float) Math.sin(sec * 0.5f + i);
			float fy = 0.06f + 0.88f * t, size = 0.026f + 0.022f * ((i * 0.7f) % 1f);
			// A bubble whose centre lies outside the polygon is skipped whole for this frame.
			if (!inside(poly, fx, fy)) continue;
			// fy climbs from 0.06 to 0.94 as t goes 0 to 1, and alpha 150·sin(πt) is 0 at both
			// ends and 150 halfway.
			int fa = Math.round(150f * (float) Math.sin(Math.PI * t));
			for (int s = 0; s < 10; s++) {
				double a0 = Math.PI * s / 5, a1 = Math.PI * (s + 1) / 5;
				lineZ(layer, matrices, fx + (float) Math.cos(a0) * size / tw, fy + (float) Math.sin(a0) * size / th,
						fx + (float) Math.cos(a1) * size / tw, fy + (float) Math.sin(a1) * size / th, 0.0035f, 0.503f, 0xE8FAFF, fa);
			}
			// small highlight
			lineZ(layer, matrices, fx - size * 0.45f / tw, fy + size * 0.35f / th, fx - size * 0.2f / tw, fy + size * 0.62f / th, 0.0028f, 0.503f, 0xFFFFFF, fa);
		}
		// 7. Moon: dark disc, a lit part set by the phase, and an outline.
		float mu = tag.method_10583("moonU"), mv = tag.method_10583("moonV"), phase = Math.max(0.05f, Math.min(1f, tag.method_10583("moon")));
		// The moon phase is floored at 0.05; terminator is 1 for phase 1, 0 for phase 0.5 and -0.9
		// for phase 0.05.
		float step = 0.075f, terminator = 2 * phase - 1; // 1 = full, 0.5 = half lit
		// Dark disc of 24 wedges, each written in both windings.
		for (int s = 0; s < 24; s++) {
			double a0 = Math.PI * s / 12, a1 = Math.PI * (s + 1) / 12;
			for (int half = 0; half < 2; half++) {
				float[][] ring = {{mu, mv, 0}, {mu + (float) Math.cos(a0) * step / tw, mv + (float) Math.sin(a0) * step / th, 0},
						{mu + (float) Math.cos(a1) * step / tw, mv + (float) Math.sin(a1) * step / th, 0}, {mu, mv, 0}};
				for (int i = 0; i < 4; i++) { int k = half == 0 ? i : 3 - i; rawVertex(layer, e, ring[k][0], ring[k][1], 0.5012f, 0x06142A, 150); }
			}
		}
		for (int s = 0; s < 16; s++) {
			// The lit region lies between the left limb at mu - sin(t)·step and the terminator
			// curve at mu + terminator·sin(t)·step for t 0..π; phase 1 fills the disc, and phase
			// 0.05 leaves a thin crescent.
			double t0 = Math.PI * s / 16, t1 = Math.PI * (s + 1) / 16;
			float[][] sliver = {{mu - (float) Math.sin(t0) * step / tw, mv + (float) Math.cos(t0) * step / th},
					{mu - (float) Math.sin(t1) * step / tw, mv + (float) Math.cos(t1) * step / th},
					{mu + terminator * (float) Math.sin(t1) * step / tw, mv + (float) Math.cos(t1) * step / th},
					{mu + terminator * (float) Math.sin(t0) * step / tw, mv + (float) Math.cos(t0) * step / th}};
			for (int half = 0; half < 2; half++)
				for (int i = 0; i < 4; i++) { float[] vv2 = sliver[half == 0 ? i : 3 - i]; rawVertex(layer, e, vv2[0], vv2[1], 0.5008f, mix(rim, 0xFFFFFF, 0.8f), 0xE1); }
		}
		// Outline of 32 segments at the moon's radius.
		for (int s = 0; s < 32; s++) {
			double a0 = Math.PI * s / 16, a1 = Math.PI * (s + 1) / 16;
			lineZ(layer, matrices, mu + (float) Math.cos(a0) * step / tw, mv + (float) Math.sin(a0) * step / th,
					mu + (float) Math.cos(a1) * step / tw, mv + (float) Math.sin(a1) * step / th, 0.004f, 0.5006f, lit, 150);
		}
	}

	private static void ringPart(class_4588 consumer, class_4587 matrices, float sec, boolean artReady) {
		// The whole ring turns at 0.09 rad per second of sec; the inner features use multiples of
		// this spin.
		float spin = sec * 0.09f;
		// Backing disc (drawn separately on shader packs), then the rings.
		if (!artReady) disk(consumer, matrices, 0.5f, 0.5f, 0.445f, 0.5046f, 0x020C18, 125);
		ring(consumer, matrices, 0.5f, 0.5f, 0.455f, 0.034f, 0x9FDFFF, 46);
		ring(consumer, matrices, 0.5f, 0.5f, 0.455f, 0.012f, 0xE8FAFF, 235);
		ring(consumer, matrices, 0.5f, 0.5f, 0.385f, 0.004f, 0xBFE6F5, 150);
		// 60 ticks 6° apart just outside the 0.455 ring; every fifth is longer and brighter,
		// giving 12 major ticks.
		for (int i = 0; i < 60; i++) {
			double a = Math.PI * i / 30 + spin;
			float length = i % 5 == 0 ? 0.052f : 0.030f;
			float cx2 = (float) Math.cos(a), cy2 = (float) Math.sin(a);
			line(consumer, matrices, 0.5f + cx2 * 0.476f, 0.5f + cy2 * 0.476f,
					0.5f + cx2 * (0.476f + length), 0.5f + cy2 * (0.476f + length),
					i % 5 == 0 ? 0.007f : 0.004f, 0xDDF2FF, i % 5 == 0 ? 230 : 150);
		}
		// Four arcs 90° apart at radius 0.320, each 14 steps of 0.045 rad (0.63 rad), turning the
		// other way at 1.7 times the spin.
		for (int branch = 0; branch < 4; branch++) {
			for (int s = 0; s < 14; s++) {
				double a = Math.PI * branch / 2 - spin * 1.7 + s * 0.045;
				double b = a + 0.045;
				line(consumer, matrices, 0.5f + (float) Math.cos(a) * 0.320f, 0.5f + (float) Math.sin(a) * 0.320f,
						0.5f + (float) Math.cos(b) * 0.320f, 0.5f + (float) Math.sin(b) * 0.320f, 0.006f, 0xBFE6F5, 175);
			}
		}
		// Six diamonds 60° apart at radius 0.26, turning at 0.8 times the spin.
		for (int i = 0; i < 6; i++) {
			double a = Math.PI * i / 3 + spin * 0.8;
			float px = 0.5f + (float) Math.cos(a) * 0.26f, py = 0.5f + (float) Math.sin(a) * 0.26f;
			float size = 0.022f;
			line(consumer, matrices, px - size, py, px, py + size, 0.004f, 0xE8FAFF, 200);
			line(consumer, matrices, px, py + size, px + size, py, 0.004f, 0xE8FAFF, 200);
			line(consumer, matrices, px + size, py, px, py - size, 0.004f, 0xE8FAFF, 200);
			line(consumer, matrices, px, py - size, px - size, py, 0.004f, 0xE8FAFF, 200);
		}
	}

	public static boolean validForTests() { return initialized; }
	public static long drawCountForTests() { return draws; }
	/**
	 * kind must be 0, 1 or 2, or the array index throws.
	 */
	public static long sealDrawCountForTests(int kind) { return sealDraws[kind]; }
	public static long fallbackDrawCountForTests() { return fallbacks; }
	public static long shardDrawCountForTests() { return shardDraws; }
	public static long panelDrawCountForTests() { return panelDraws; }
	public static long sigilDrawCountForTests() { return sigilDraws; }
	public static long sideDrawCountForTests() { return sideDraws; }
	public static long waterDrawCountForTests() { return waterDraws; }
	public static long ringDrawCountForTests() { return ringDraws; }
	public static long fillDrawCountForTests() { return fillDraws; }
	public static boolean waterSpriteOkForTests() { return waterSpriteOk; }
}
