/*
 * Draws animated particle effects around an origin pedestal, choosing one effect family per origin
 * id by substring tests. Callers run draw() twice, once with back set for the layer behind the
 * pedestal and once for the layer in front. Orbiting particles are split between the passes by
 * near(), and drifting ones by alternating visit index. Flat shapes go into the single shared Mesh
 * batch between Mesh.begin and end; rune text and feather items are drawn after the flush. fish()
 * keeps its frame in static fields read by fX, fY and fBend, so each fish is fully emitted before
 * the next one starts.
 */
package dev.prince.grimwake.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

/**
 * Per-origin particle effects around the pedestal, keyed by origin-id
 * content. Flat shapes are batched into a single
 * {@link class_286#method_43433} draw per layer; rune glyphs and feather
 * items are drawn on top of that batch.
 */
final class OriginPedestalFx {
	/**
	 * Static-only helper, never instantiated.
	 */
	private OriginPedestalFx() {}

	/** Particle family chosen by origin id. */
	enum Family { PLAIN, BLOOD, RUNES, LEAVES, SONIC, COINS, EMBERS, FEATHERS,
		BEES, BILE, GLINTS, SPARKS, SOULS, TIDE }

	/** Family by origin-id content. */
	static Family family(String id) {
		// Null or empty ids return PLAIN without touching the memo.
		if (id == null || id.isEmpty()) return Family.PLAIN;
		// Single-slot memo of the last lookup.
		if (id.equals(lastId)) return lastFamily;
		// Locale.ROOT keeps the lowercase matching independent of the default locale; the memo
		// above still compares the original-case id.
		String s = id.toLowerCase(Locale.ROOT);
		Family family;
		// The first matching test wins, so order matters: "hex_vampire" is BLOOD, not RUNES. Some
		// tests are anchored, so "giant:" must be a prefix and ":hunter" a suffix; "x:hunter_cave"
		// falls through to PLAIN.
		if (s.contains("vampire")) family = Family.BLOOD;
		else if (s.contains("hex_") || s.contains("witch")) family = Family.RUNES;
		else if (s.contains("sculk")) family = Family.SONIC;
		else if (s.contains("goblin")) family = Family.COINS;
		else if (s.contains("candle")) family = Family.EMBERS;
		else if (s.contains("skyborn") || s.contains("icarus")) family = Family.FEATHERS;
		else if (s.contains("beelzebub")) family = Family.BEES;
		else if (s.startsWith("giant:") || s.contains("glutton")) family = Family.BILE;
		else if (s.contains("hoarder")) family = Family.GLINTS;
		else if (s.contains("reanimator") || s.startsWith("frankenstein:")) family = Family.SPARKS;
		else if (s.startsWith("lich:") || s.contains("sinner")) family = Family.SOULS;
		else if (s.startsWith("hunter:") || s.endsWith(":hunter")) family = Family.LEAVES;
		else if (s.contains("cthulhu")) family = Family.TIDE;
		else family = Family.PLAIN;
		// The memo is updated only here, after a family has been chosen.
		lastId = id;
		lastFamily = family;
		return family;
	}

	private static String lastId;
	/**
	 * Never returned from the memo on its own, because lastId starts null and id.equals(null) is
	 * false.
	 */
	private static Family lastFamily = Family.PLAIN;

	// ── internals ──

	/** Current fish frame (set by {@link #fish} for fX/fY/fBend). */
	private static double fcs, fsn, fsg, flen, fx0, fy0, fsw;

	private static final double TAU = Math.PI * 2.0;

	/**
	 * 128 fixed values, read only through h(), which wraps any index into range.
	 */
	private static final double[] HASH = new double[128];

	static {
		for (int i = 0; i < HASH.length; i++) {
			// Takes the fractional part of a scaled sine, so each entry lies in [0,1) and is the
			// same on every run; particle offsets therefore stay stable from frame to frame.
			double x = Math.sin(i * 127.1 + 311.7) * 43758.5453;
			HASH[i] = x - Math.floor(x);
		}
	}

	/**
	 * 16 letters, but the runes() loop only reaches indices 0 to 11, so only the first 12 appear.
	 */
	private static final String RUNE_WORD = "HEXWITCHGRIMOIRE";
	private static final class_2561[] RUNE_GLYPHS = new class_2561[RUNE_WORD.length()];
	static {
		// Each glyph component is built once here, so runes() only looks them up per frame.
		for (int i = 0; i < RUNE_GLYPHS.length; i++)
			RUNE_GLYPHS[i] = class_2561.method_43470(String.valueOf(RUNE_WORD.charAt(i)))
				.method_27694(s -> s.method_27704(MenuDraw.RUNES));
	}

	/**
	 * Created lazily on the first feathers() call.
	 */
	private static class_1799 feather;

	/** Fish body outline (local units, nose at +x) and per-vertex alpha weights. */
	private static final float[][] FB = { {0.50f,0.00f},{0.35f,0.10f},{0.14f,0.17f},{-0.08f,0.16f},{-0.26f,0.09f},{-0.38f,0.035f},{-0.38f,-0.035f},{-0.26f,-0.08f},{-0.06f,-0.13f},{0.15f,-0.12f},{0.35f,-0.08f} };

	/**
	 * One weight per FB vertex, matched by index; fish() multiplies its alpha by these, so both
	 * arrays must keep the same length. FTW and FDW pair with FT and FD the same way.
	 */
	private static final float[] FBW = { .80f,.55f,.45f,.45f,.40f,.35f,.35f,.30f,.30f,.35f,.50f };

	/** Tail fin outline and weights. */
	private static final float[][] FT = { {-0.37f,0.03f},{-0.60f,0.21f},{-0.50f,0f},{-0.60f,-0.21f},{-0.37f,-0.03f} };

	private static final float[] FTW = { .45f,.10f,.25f,.10f,.45f };

	/** Dorsal fin outline and weights. */
	private static final float[][] FD = { {0.14f,0.16f},{-0.04f,0.32f},{-0.20f,0.12f} };

	private static final float[] FDW = { .40f,.08f,.35f };

	/**
	 * fade scales every alpha. The mesh is flushed before runes and feathers are drawn, so text
	 * and items land on top of the flat shapes.
	 */
	static void draw(class_332 d, class_327 text, double x, double y, double sc, int accent, String originId,
			float fade, boolean back) {
		Family fam = family(originId);
		// Effects level 0, or menu motion off, disables every animated family; the back pass still
		// draws the static shadow ring.
		int effects = Performance.menuMotion() ? Performance.effects() : 0;
		boolean live = effects > 0 && fam != Family.PLAIN;
		// At level 1, step 2 visits only even indices, roughly halving each family's particle
		// count.
		int step = effects >= 2 ? 1 : 2;
		// Milliseconds are wrapped to one hour and converted to seconds in [0, 3600), which keeps
		// the trig arguments small; the animation restarts from zero at each wrap.
		double tt = class_156.method_658() % 3600000L / 1000.0;
		Mesh mesh = Mesh.begin(d);
		// Shadow ring under the pedestal: 0.8sc by 0.18sc, 0.7 wide, with alpha 0.55 times fade.
		if (back)
			mesh.arc(x, y + 1.0, sc * 0.8, sc * 0.18, 0.7, argb(OriginScreen.readable(accent, 0.5F), 0.55F * fade), 40, 0.0, TAU);
		if (live) shapes(mesh, fam, x, y, sc, accent, tt, step, fade, back);
		mesh.end();
		// Runes are drawn in both passes, feathers only in the front pass.
		if (live && fam == Family.RUNES) runes(d, text, x, y, sc, accent, tt, step, fade, back);
		if (live && fam == Family.FEATHERS && !back) feathers(d, x, y, sc, tt, step, fade);
	}

	/**
	 * Stays in [0,1) for negative input too, because of floor: -0.25 gives 0.75.
	 */
	private static double frac(double v) {
		return v - Math.floor(v);
	}

	private static double h(int i) {
		// The mask wraps any int, negatives included, into 0..127: h(131) reads HASH[3] and h(-1)
		// reads HASH[127].
		return HASH[i & 0x7f];
	}

	/** Whether an orbit angle lies on the front half of the ring. */
	private static boolean near(double angle) {
		// sin > 0 places the orbit point at a larger y than the center. Callers skip when near(a)
		// == back, so far points go to the back pass and near points to the front.
		return Math.sin(angle) > 0.0;
	}

	private static void shapes(Mesh m, Family fam, double x, double y, double sc, int accent, double tt, int step,
			float f, boolean back) {
		// Ellipse radii shared by the orbiting families.
		double rx = sc * 0.62;
		double ry = sc * 0.14;
		switch (fam) {
			case BLOOD:
				if (back) {
					for (int i = 0; i < 12; i += step) {
						// k advances 0.3 per second, offset per particle by h(i). Each glow rises
						// 1.1sc while its radius grows and its alpha falls; at k = 0.5 the radius
						// is 12 and the alpha 0.25f.
						double k = frac(tt * 0.3 + h(i));
						m.halo(x + (h(i + 31) - 0.5) * sc * 1.3, y - k * sc * 1.1, 7.0 + k * 10.0, 10489886,
							(float) ((1.0 - k) * 0.5) * f, 10);
					}
					m.arc(x, y + 1.0, sc * 0.66, sc * 0.15, 1.2, argb(12589100, 0.8F * f), 40, 0.0, TAU);
					break;
				}
				// Drops fall from 1.7sc above y down to y as k goes from 0 to 1.
				for (int i = 0; i < 12; i += step) {
					double k = frac(tt * 0.7 + h(i));
					double px = x + (h(i + 31) - 0.5) * sc * 1.3;
					double py = y - sc * 1.7 + k * sc * 1.7;
					// Alpha holds at 0.95 until k = 0.9, then ramps as (1-k)*9.5, which is also
					// 0.95 at 0.9, so there is no jump.
					float al = (float) (k < 0.9 ? 0.95 : (1.0 - k) * 9.5) * f;
					m.rect(px, py, px + 1.6, py + 3.2, argb(13637680, al));
					m.rect(px, py, px + 0.8, py + 1.0, argb(16744592, al * 0.8F));
				}
				break;
			case EMBERS:
				if (back) {
					// Two static glows behind the embers.
					m.halo(x, y - 4.0, sc * 0.6, 16747056, 0.28F * f, 16);
					m.halo(x, y, sc * 0.35, 16760928, 0.25F * f, 16);
				}
				for (int i = 0; i < 26; i += step) {
					// Even visits go to the back pass and odd ones to the front.
					if (back != ((i / step) % 2 == 0)) continue;
					double k = frac(tt * 0.5 + h(i));
					double px = x + (h(i + 31) - 0.5) * sc * 1.3 + Math.sin(tt * 3.0 + i) * 2.5;
					double py = y - k * sc * 1.6;
					// Embers are 2 units while young (k < 0.3), then 1.4.
					double s = k < 0.3 ? 2.0 : 1.4;
					// mix() blends by k; its alpha byte is masked off because argb supplies the
					// alpha (1-k)*f.
					m.rect(px, py, px + s, py + s,
						argb(MenuDraw.mix(-12160, -49136, (float) k) & 0xffffff, (float) (1.0 - k) * f));
				}
				break;
			case RUNES:
				// Glyphs themselves are drawn by runes(); the back layer adds soft glows behind them.
				if (back) {
					for (int i = 0; i < 12; i += step) {
						// Same 12 angles as runes(), but only far angles get a glow, centered on
						// the glyph and 3 units below the glyph's y.
						double a = i / 12.0 * TAU + tt * 0.6;
						if (near(a)) continue;
						m.halo(x + Math.cos(a) * rx * 1.1,
							y - sc * 0.55 + Math.sin(a * 2.0 + tt) * 3.0 + Math.sin(a) * ry * 1.4 + 3.0, 6.0,
							accent, 0.25F * f, 10);
					}
				}
				break;
			case SONIC:
				if (back) {
					// Three rings spaced a third of a cycle apart, each widening from 0.3sc to
					// 1.1sc as it fades; this loop ignores step.
					for (int i = 0; i < 3; i++) {
						double k = frac(tt * 0.7 + i / 3.0);
						m.arc(x, y + 1.0, sc * (0.3 + 0.8 * k), sc * (0.07 + 0.18 * k), 1.2,
							argb(6543579, (float) (1.0 - k) * 0.8F * f), 40, 0.0, TAU);
					}
					break;
				}
				for (int i = 0; i < 10; i += step) {
					// Negative sine is clamped to zero, so each dot is dark for half of its cycle.
					double tw = Math.max(0.0, Math.sin(tt * 3.0 + i * 2));
					double px = x + (h(i) - 0.5) * sc * 1.3;
					double py = y - h(i + 31) * sc * 1.4;
					m.rect(px, py, px + 1.0, py + 1.0, argb(10483191, (float) tw * 0.9F * f));
				}
				break;
			case COINS:
				// 12 coins orbit at 0.9 rad/s, and near(a) == back sends each to one pass.
				for (int i = 0; i < 12; i += step) {
					double a = i / 12.0 * TAU + tt * 0.9;
					if (near(a) == back) continue;
					double px = x + Math.cos(a) * rx;
					// abs(sin) gives a bounce of up to 6 units upward and never below the ring.
					double py = y + 1.0 + Math.sin(a) * ry - Math.abs(Math.sin(tt * 3.0 + i)) * 6.0;
					m.rect(px - 1.2, py - 1.2, px + 1.2, py + 1.2, argb(16106818, f));
					// Top-left corner highlight on each coin.
					m.rect(px - 1.2, py - 1.2, px - 0.2, py - 0.2, argb(16774064, f));
				}
				break;
			case LEAVES:
				for (int i = 0; i < 8; i += step) {
					// Same index alternation as EMBERS.
					if (back != ((i / step) % 2 == 0)) continue;
					double k = frac(tt * 0.25 + h(i));
					double px = x + (h(i + 31) - 0.5) * sc * 1.5 + Math.sin(tt * 2.0 + i) * 5.0;
					double py = y - sc * 1.5 + k * sc * 1.5;
					// Each leaf spins at 2 rad/s; every third index (i % 3 == 0) takes the second
					// color. The alpha ramp after k = 0.9 is continuous, as with the blood drops.
					m.rotRect(px, py, 3.0, 1.6, tt * 2.0 + i,
						argb(i % 3 != 0 ? 8368202 : 12047753, (float) (k < 0.9 ? 0.9 : (1.0 - k) * 9.0) * f));
				}
				break;
			case BEES:
				for (int i = 0; i < 6; i += step) {
					// Even bees circle one way and odd bees the other, at 2.4 rad/s.
					double a = i / 6.0 * TAU + tt * 2.4 * (i % 2 != 0 ? 1 : -1);
					if (near(a) == back) continue;
					// Fast, small sideways jitter (20 rad/s, 0.8 units) on top of the orbit.
					double px = x + Math.cos(a) * rx * 1.1 + Math.sin(tt * 20.0 + i) * 0.8;
					double py = y - sc * (0.4 + 0.4 * h(i)) + Math.sin(a) * ry;
					m.rect(px - 1.0, py - 0.8, px + 1.0, py + 0.8, argb(15909424, f));
					m.rect(px, py - 0.8, px + 0.6, py + 0.8, argb(2234896, f));
					// Wing strip above the body at 0.6 alpha.
					m.rect(px - 0.5, py - 1.8, px + 0.9, py - 1.0, argb(16777215, 0.6F * f));
				}
				break;
			case BILE:
				// Bubbles rise 1.1sc and grow from radius 0.8 to 2.4, drawn as 8-segment rings 0.6
				// wide.
				for (int i = 0; i < 12; i += step) {
					if (back != ((i / step) % 2 == 0)) continue;
					double k = frac(tt * 0.4 + h(i));
					double px = x + (h(i + 31) - 0.5) * sc * 1.1;
					double py = y - k * sc * 1.1;
					double r = 0.8 + k * 1.6;
					m.arc(px, py, r, r, 0.6, argb(i % 3 != 0 ? 10208573 : 15118007, (float) (1.0 - k) * 0.9F * f),
						8, 0.0, TAU);
				}
				break;
			case GLINTS:
				// Glints are drawn in the front pass only.
				if (!back) {
					for (int i = 0; i < 9; i += step) {
						double k = Math.max(0.0, Math.sin(tt * 2.2 + i * 1.7));
						// Skips glints whose size factor is almost zero.
						if (k < 0.02) continue;
						double px = x + (h(i) - 0.5) * sc * 1.3;
						double py = y - h(i + 31) * sc * 1.5;
						int c = argb(16773312, (float) k * f);
						// Two crossing bars, each 2k long on either side of the center.
						m.rect(px - 0.4, py - 2.0 * k, px + 0.4, py + 2.0 * k, c);
						m.rect(px - 2.0 * k, py - 0.4, px + 2.0 * k, py + 0.4, c);
					}
				}
				break;
			case SPARKS: {
				if (back) {
					m.halo(x, y - sc * 0.6, sc * 0.6, 10144693, 0.12F * f, 16);
					break;
				}
				// Up to two jagged bolts, re-rolled six times a second.
				int seed = (int) Math.floor(tt * 6.0);
				// Bolt j appears only when h(seed + 13j) >= 0.45. Six segments of 0.22sc each run
				// from 1.5sc above y to 0.18sc above y, each wandering up to 4 units sideways.
				for (int j = 0; j < 2; j++) {
					if (h(seed + j * 13) < 0.45) continue;
					double px = x + (h(seed + j) - 0.5) * sc * 1.1;
					double py = y - sc * 1.5;
					for (int s = 0; s < 6; s++) {
						double nx = px + (h(seed + s + j * 7) - 0.5) * 8.0;
						double ny = py + sc * 0.22;
						m.line(px, py, nx, ny, 0.8, argb(12124120, 0.85F * f));
						px = nx;
						py = ny;
					}
				}
				break;
			}
			case TIDE:
				// Tide fish handle their own pass split through near().
				tide(m, x, y, sc, accent, tt, step, f, back);
				break;
			case SOULS:
				// Souls drift upward 1.6sc, swaying 4 units; each has a glow and a bright core,
				// with the same index alternation as EMBERS.
				for (int i = 0; i < 8; i += step) {
					if (back != ((i / step) % 2 == 0)) continue;
					double k = frac(tt * 0.3 + h(i));
					double px = x + (h(i + 31) - 0.5) * sc * 1.2 + Math.sin(tt * 2.0 + i * 2) * 4.0;
					double py = y - k * sc * 1.6;
					m.halo(px, py, 3.0 + k * 2.0, 8378088, (float) (1.0 - k) * 0.7F * f, 8);
					m.rect(px - 0.5, py - 0.5, px + 0.5, py + 0.5, argb(14220287, (float) (1.0 - k) * f));
				}
				break;
			default:
				break;
		}
	}

	/** Fish-local point to screen x. */
	private static double fX(double lx, double ly) {
		// Rotates the local point by the heading, scales it by flen, then mirrors x by fsg. With
		// heading 0 and len 10, the nose (0.5, 0) maps to x0+5 facing right and x0-5 facing left.
		return fx0 + fsg * flen * (lx * fcs + ly * fsn);
	}

	/** Fish-local point to screen y. */
	private static double fY(double lx, double ly) {
		// Local +y goes to a smaller screen y: at heading 0, (0, 0.16) with len 10 lands 1.6 above
		// fy0.
		return fy0 + flen * (lx * fsn - ly * fcs);
	}

	/** Bends the rear of the body sideways by the current swish. */
	private static double fBend(double lx, double ly) {
		// Only points behind lx = -0.05 move, and the offset grows toward the tail: at lx = -0.38
		// with swish 0.5 it is about 0.074.
		return ly + fsw * 0.45 * Math.max(0.0, -lx - 0.05);
	}

	private static double smooth(double v) {
		// Clamps to [0,1], then applies 3v² - 2v³: 0 maps to 0, 0.5 to 0.5 and 1 to 1.
		v = Math.max(0.0, Math.min(1.0, v));
		return v * v * (3.0 - 2.0 * v);
	}

	/**
	 * Per-channel linear blend between two fixed colors, truncated to int; k = 0 gives the first
	 * and k = 1 the second.
	 */
	private static int fishRgb(double k) {
		int a = 6090976;
		int b = 10849279;
		int r = (int) ((a >> 16 & 0xff) * (1.0 - k) + (b >> 16 & 0xff) * k);
		int g = (int) ((a >> 8 & 0xff) * (1.0 - k) + (b >> 8 & 0xff) * k);
		int bl = (int) ((a & 0xff) * (1.0 - k) + (b & 0xff) * k);
		return r << 16 | g << 8 | bl;
	}

	static boolean tideId(String id) {
		// Same substring test as the TIDE branch of family(), without the memo or the earlier
		// branches, so an id holding both "vampire" and "cthulhu" is BLOOD in family() but true
		// here.
		return id != null && id.toLowerCase(Locale.ROOT).contains("cthulhu");
	}

	/** Draws one fish at (x, y) heading along (hx, hy). */
	static void fish(Mesh m, double x, double y, double len, double hx, double hy, int rgb, float a, double swish) {
		// Returns before writing the shared frame fields when the fish would be nearly invisible
		// or shorter than one unit.
		if (a <= 0.01F || len < 1.0) return;
		// For a left heading, the angle comes from the mirrored vector, so th stays within [-π/2,
		// π/2] and fsg flips x. The fish is mirrored rather than turned upside down, which keeps
		// the dorsal fin on top.
		boolean left = hx < 0.0;
		double th = Math.atan2(hy, left ? -hx : hx);
		// These fields feed fX, fY and fBend and must be set before any triangle below; the next
		// fish call overwrites them.
		fcs = Math.cos(th);
		fsn = Math.sin(th);
		fsg = left ? -1.0 : 1.0;
		flen = len;
		fx0 = x;
		fy0 = y;
		fsw = swish;
		m.halo(x, y, len * 0.62, rgb, a * 0.3F, 10);
		int n = FB.length;
		// Fans from a point near the center to each outline edge; j wraps the last vertex back to
		// the first to close the body. The center alpha is 0.95a and the rim alphas come from FBW.
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			m.tri(fX(0.02, 0.0), fY(0.02, 0.0), argb(rgb, a * 0.95F),
				fX(FB[i][0], fBend(FB[i][0], FB[i][1])), fY(FB[i][0], fBend(FB[i][0], FB[i][1])), argb(rgb, a * FBW[i]),
				fX(FB[j][0], fBend(FB[j][0], FB[j][1])), fY(FB[j][0], fBend(FB[j][0], FB[j][1])), argb(rgb, a * FBW[j]));
		}
		// Tail rotates around its root by the swish angle.
		double cs = Math.cos(swish);
		double sn = Math.sin(swish);
		double[] tx = new double[FT.length];
		double[] ty = new double[FT.length];
		// Shifts each tail vertex so the root at -0.37 is the origin, rotates it by swish, shifts
		// it back, and then bends it like the body so the tail stays joined.
		for (int i = 0; i < FT.length; i++) {
			double dx = FT[i][0] + 0.37;
			double dy = FT[i][1];
			tx[i] = -0.37 + dx * cs - dy * sn;
			ty[i] = fBend(FT[i][0], dx * sn + dy * cs);
		}
		// Four triangles fan from a root point at -0.36 across consecutive tail vertices.
		for (int i = 0; i < FT.length - 1; i++) {
			m.tri(fX(-0.36, fBend(-0.36, 0.0)), fY(-0.36, fBend(-0.36, 0.0)), argb(rgb, a * 0.55F),
				fX(tx[i], ty[i]), fY(tx[i], ty[i]), argb(rgb, a * FTW[i]),
				fX(tx[i + 1], ty[i + 1]), fY(tx[i + 1], ty[i + 1]), argb(rgb, a * FTW[i + 1]));
		}
		// Fin points are passed without fBend, so the fin does not follow the body bend.
		m.tri(fX(FD[0][0], FD[0][1]), fY(FD[0][0], FD[0][1]), argb(rgb, a * FDW[0]),
			fX(FD[1][0], FD[1][1]), fY(FD[1][0], FD[1][1]), argb(rgb, a * FDW[1]),
			fX(FD[2][0], FD[2][1]), fY(FD[2][0], FD[2][1]), argb(rgb, a * FDW[2]));
		// Eye.
		m.halo(fX(0.33, 0.04), fY(0.33, 0.04), Math.max(1.2, len * 0.1), 15269887, a * 0.9F, 6);
	}

	/**
	 * Up to 8 fish orbit a slightly larger ellipse than shapes() uses; each fades in and out over
	 * its own lifetime.
	 */
	private static void tide(Mesh m, double x, double y, double sc, int accent, double tt, int step, float f,
			boolean back) {
		double rx = sc * 0.66;
		double ry = sc * 0.16;
		for (int i = 0; i < 8; i += step) {
			// Lifetime is 5 to 7.5 s. The h(i+9) offset staggers spawns, cyc counts completed
			// lifetimes and ph is the phase within the current one.
			double life = 5.0 + 2.5 * h(i);
			double k = (tt + h(i + 9) * life) / life;
			double cyc = Math.floor(k);
			double ph = k - cyc;
			// Fades in over the first 20% of a life and out over the last 20%: at ph = 0.1 the
			// value is 0.5 times 1, which is 0.5.
			double fade = smooth(ph / 0.2) * smooth((1.0 - ph) / 0.2);
			if (fade < 0.02) continue;
			// 0.5 to 0.75 rad/s, with the direction alternating by index parity.
			double om = (0.5 + 0.25 * h(i + 3)) * (i % 2 == 0 ? 1 : -1);
			// cyc*1.7 moves the start angle on each new life; the jump falls where the fade is
			// near zero.
			double a = i / 8.0 * TAU + tt * om + cyc * 1.7;
			if (near(a) == back) continue;
			double lift = sc * (0.22 + 0.95 * h(i + 31)) + Math.sin(tt * 0.8 + i) * sc * 0.05;
			double px = x + Math.cos(a) * rx;
			double py = y - lift + Math.sin(a) * ry;
			// The heading is the orbit tangent scaled by om, so each fish faces its direction of
			// travel and a negative om turns it around.
			double dx = -Math.sin(a) * rx * om;
			double dy = Math.cos(a) * ry * om;
			fish(m, px, py, sc * (0.2 + 0.07 * h(i + 5)), dx, dy, fishRgb(h(i + 11)),
				(float) (fade * (0.55 + 0.3 * h(i + 13))) * f, 0.5 * Math.sin(tt * 7.0 + i));
		}
	}

	/** Fish circling a point, in their own batched draw. */
	static void tideFish(class_332 d, double cx, double cy, double r, float fade, float hover) {
		// Exits before Mesh.begin, so hidden fish start no batch.
		if (fade <= 0.01F || !Performance.menuMotion()) return;
		int effects = Performance.effects();
		if (effects <= 0) return;
		double tt = class_156.method_658() % 3600000L / 1000.0;
		// 4 fish at level 2 or more when hover is above 0.2, 3 otherwise at that level, and 2 at
		// level 1.
		int count = effects >= 2 ? hover > 0.2F ? 4 : 3 : 2;
		Mesh m = Mesh.begin(d);
		for (int i = 0; i < count; i++) {
			// Same lifecycle as tide(), but with hash offsets from 40 so these fish do not move in
			// step with the pedestal fish.
			double life = 4.5 + 2.0 * h(i + 40);
			double k = (tt + h(i + 49) * life) / life;
			double cyc = Math.floor(k);
			double ph = k - cyc;
			double fd = smooth(ph / 0.2) * smooth((1.0 - ph) / 0.2);
			if (fd < 0.02) continue;
			double om = (0.8 + 0.4 * h(i + 43)) * (i % 2 == 0 ? 1 : -1);
			double a = i * TAU / count + tt * om + cyc * 1.3;
			double rr = r * (0.9 + 0.2 * Math.sin(tt * 0.9 + i * 2));
			double px = cx + Math.cos(a) * rr;
			// y is squashed by 0.72 for a tilted circle, and the heading uses the same factor so
			// the fish still face along the path.
			double py = cy + Math.sin(a) * rr * 0.72;
			double dx = -Math.sin(a) * om;
			double dy = Math.cos(a) * 0.72 * om;
			// Fish are never shorter than 7 units.
			fish(m, px, py, Math.max(7.0, r * 0.62), dx, dy, fishRgb(h(i + 51)),
				(float) (fd * (0.6 + 0.25 * h(i + 53))) * fade, 0.5 * Math.sin(tt * 8.0 + i));
		}
		m.end();
	}

	private static void runes(class_332 d, class_327 text, double x, double y, double sc, int accent, double tt,
			int step, float f, boolean back) {
		double rx = sc * 0.62;
		double ry = sc * 0.14;
		// One color for every glyph in both passes.
		int color = OriginScreen.readable(accent, 0.6F);
		class_4587 m = d.method_51448();
		// Far glyphs go in the back pass at z 0 with alpha 0.55, near glyphs in the front pass at
		// z 200 with alpha 0.95.
		for (int i = 0; i < 12; i += step) {
			double a = i / 12.0 * TAU + tt * 0.6;
			if (near(a) == back) continue;
			class_2561 glyph = RUNE_GLYPHS[i % RUNE_GLYPHS.length];
			// The glyph width centers each glyph on its orbit point; dividing by 2.0 keeps
			// half-units for odd widths.
			int w = text.method_27525(glyph);
			m.method_22903();
			m.method_22904(x + Math.cos(a) * rx * 1.1 - w / 2.0,
				y - sc * 0.55 + Math.sin(a * 2.0 + tt) * 3.0 + Math.sin(a) * ry * 1.4, back ? 0.0 : 200.0);
			d.method_51439(text, glyph, 0, 0, MenuDraw.text(color, (back ? 0.55F : 0.95F) * f), true);
			m.method_22909();
		}
	}

	private static void feathers(class_332 d, double x, double y, double sc, double tt, int step, float f) {
		// The item is created once and reused.
		if (feather == null) feather = new class_1799(class_1802.field_8153);
		class_4587 m = d.method_51448();
		// Up to 5 feathers; y grows from 1.7sc above the pedestal to y as k runs 0 to 1, cycling
		// about every 5.6 s.
		for (int i = 0; i < 5; i += step) {
			double k = frac(tt * 0.18 + h(i));
			// Alpha 0.9 until k = 0.85, then (1-k)*6, which is also 0.9 at 0.85.
			float al = (float) (k < 0.85 ? 0.9 : (1.0 - k) * 6.0) * f;
			// Skips feathers that are almost fully faded.
			if (al < 0.03F) continue;
			m.method_22903();
			m.method_22904(x + (h(i + 31) - 0.5) * sc * 1.4 + Math.sin(tt * 1.5 + i) * 6.0,
				y - sc * 1.7 + k * sc * 1.7, 200.0);
			// Sways up to 0.6 rad either way.
			m.method_22907(class_7833.field_40718.rotation((float) (Math.sin(tt * 2.0 + i) * 0.6)));
			m.method_22905(0.5F, 0.5F, 0.5F);
			RenderSystem.enableBlend();
			// The item fades through the shader color; the finally block restores full color and
			// the transform even if drawing throws, so later draws are not tinted.
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, al);
			try {
				d.method_51427(feather, -8, -8);
			} finally {
				RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
				m.method_22909();
			}
		}
	}

	static int argb(int rgb, float a) {
		// Clamps alpha to [0,1] and scales it into the top byte; any alpha bits in rgb are
		// discarded. With a = 0.5, 127.5 rounds to 128.
		return Math.round(Math.max(0.0F, Math.min(1.0F, a)) * 255.0F) << 24 | rgb & 0xffffff;
	}

	/** Shared position-color triangle batch; one begin/end per draw. */
	static final class Mesh {
		/**
		 * One shared instance: begin always returns M, so a second begin before end replaces the
		 * open buffer.
		 */
		private static final Mesh M = new Mesh();
		/**
		 * Non-null only between begin and end.
		 */
		private class_287 buf;
		private Matrix4f mat;

		private Mesh() {}

		static Mesh begin(class_332 d) {
			d.method_51452();
			// With culling off, mirrored fish, whose winding is reversed, still show, and depth
			// testing does not hide overlapping layers.
			RenderSystem.disableDepthTest();
			RenderSystem.disableCull();
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.setShader(class_757::method_34540);
			M.buf = class_289.method_1348().method_1349();
			M.buf.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
			// The matrix is captured once at begin; transform changes made later do not affect
			// this batch.
			M.mat = d.method_51448().method_23760().method_23761();
			return M;
		}

		void end() {
			// Submits the whole batch in one draw and leaves blend disabled afterwards, whatever
			// it was before begin.
			class_286.method_43433(buf.method_1326());
			buf = null;
			RenderSystem.disableBlend();
			RenderSystem.enableCull();
			RenderSystem.enableDepthTest();
		}

		/**
		 * Unpacks ARGB bytes; the unsigned shift keeps high alpha values from turning negative.
		 */
		private void v(double x, double y, int c) {
			buf.method_22918(mat, (float) x, (float) y, 0.0F)
				.method_1336(c >> 16 & 0xff, c >> 8 & 0xff, c & 0xff, c >>> 24).method_1344();
		}

		Mesh tri(double x1, double y1, int c1, double x2, double y2, int c2, double x3, double y3, int c3) {
			v(x1, y1, c1);
			v(x2, y2, c2);
			v(x3, y3, c3);
			return this;
		}

		Mesh quad(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, int c) {
			// Fully transparent quads add no vertices. tri() itself makes no such check.
			if (c >>> 24 == 0) return this;
			tri(x1, y1, c, x2, y2, c, x3, y3, c);
			return tri(x1, y1, c, x3, y3, c, x4, y4, c);
		}

		/**
		 * Corners in order (x0,y0), (x1,y0), (x1,y1), (x0,y1).
		 */
		Mesh rect(double x0, double y0, double x1, double y1, int c) {
			return quad(x0, y0, x1, y0, x1, y1, x0, y1, c);
		}

		/** Rectangle with the four corner pixels cut. */
		Mesh plate(double x, double y, double w, double h, int c) {
			// A full-height middle column and two 1-wide side strips one unit shorter at each end,
			// leaving the four corner pixels empty.
			rect(x + 1.0, y, x + w - 1.0, y + h, c);
			rect(x, y + 1.0, x + 1.0, y + h - 1.0, c);
			return rect(x + w - 1.0, y + 1.0, x + w, y + h - 1.0, c);
		}

		Mesh outline(double x, double y, double w, double h, double lw, int c) {
			// Each edge stops one unit short of the corners, so the corner pixels stay open.
			rect(x + 1.0, y, x + w - 1.0, y + lw, c);
			rect(x + 1.0, y + h - lw, x + w - 1.0, y + h, c);
			rect(x, y + 1.0, x + lw, y + h - 1.0, c);
			return rect(x + w - lw, y + 1.0, x + w, y + h - 1.0, c);
		}

		Mesh line(double x1, double y1, double x2, double y2, double w, int c) {
			double dx = x2 - x1;
			double dy = y2 - y1;
			// The length floor avoids division by zero for a zero-length line. The normal is half
			// the width: a horizontal line of width 0.8 offsets by (0, 0.4).
			double l = Math.max(0.0001, Math.hypot(dx, dy));
			double nx = -dy / l * w / 2.0;
			double ny = dx / l * w / 2.0;
			return quad(x1 + nx, y1 + ny, x2 + nx, y2 + ny, x2 - nx, y2 - ny, x1 - nx, y1 - ny, c);
		}

		Mesh rotRect(double cx, double cy, double w, double h, double angle, int c) {
			// a is the half-width along the angle and b the half-height across it.
			double cs = Math.cos(angle);
			double sn = Math.sin(angle);
			double ax = w / 2.0 * cs;
			double ay = w / 2.0 * sn;
			double bx = -h / 2.0 * sn;
			double by = h / 2.0 * cs;
			return quad(cx - ax - bx, cy - ay - by, cx + ax - bx, cy + ay - by, cx + ax + bx, cy + ay + by,
				cx - ax + bx, cy - ay + by, c);
		}

		/** Convex polygon as a triangle fan. */
		Mesh poly(double[][] p, int c) {
			// Fans from p[0], so it is correct only for convex input; fewer than 3 points draws
			// nothing.
			if (c >>> 24 == 0) return this;
			for (int i = 1; i < p.length - 1; i++)
				tri(p[0][0], p[0][1], c, p[i][0], p[i][1], c, p[i + 1][0], p[i + 1][1], c);
			return this;
		}

		Mesh polys(double[][][] ps, int c) {
			// Transparent color skips the whole set.
			if (c >>> 24 == 0) return this;
			for (double[][] p : ps) poly(p, c);
			return this;
		}

		/** Elliptical ring segment from a0 to a1, line width w. */
		Mesh arc(double cx, double cy, double rx, double ry, double w, int c, int seg, double a0, double a1) {
			// The inner radii are clamped at 0 so a thick ring on a small radius does not invert:
			// BILE's r = 0.8 with w = 0.6 gives inner 0.5 and outer 1.1.
			if (c >>> 24 == 0 || seg < 1) return this;
			double hw = w / 2.0;
			double ix = Math.max(0.0, rx - hw);
			double iy = Math.max(0.0, ry - hw);
			double ox = rx + hw;
			double oy = ry + hw;
			double pc = Math.cos(a0);
			double ps = Math.sin(a0);
			for (int i = 1; i <= seg; i++) {
				double a = a0 + (a1 - a0) * i / seg;
				double cs = Math.cos(a);
				double sn = Math.sin(a);
				quad(cx + pc * ix, cy + ps * iy, cx + pc * ox, cy + ps * oy, cx + cs * ox, cy + sn * oy,
					cx + cs * ix, cy + sn * iy, c);
				pc = cs;
				ps = sn;
			}
			return this;
		}

		/** Radial glow fading from alpha a at the center to zero at radius r. */
		Mesh halo(double cx, double cy, double r, int rgb, float a, int seg) {
			// The rim color has a zero alpha byte, so alpha falls from a at the center to nothing
			// at r; glows that are too faint or too small are skipped.
			if (a <= 0.004F || r <= 0.1) return this;
			int c0 = OriginPedestalFx.argb(rgb, a);
			int c1 = rgb & 0xffffff;
			double pc = 1.0;
			double ps = 0.0;
			for (int i = 1; i <= seg; i++) {
				double ang = TAU * i / seg;
				double cs = Math.cos(ang);
				double sn = Math.sin(ang);
				tri(cx, cy, c0, cx + pc * r, cy + ps * r, c1, cx + cs * r, cy + sn * r, c1);
				pc = cs;
				ps = sn;
			}
			return this;
		}

		Mesh sector(double cx, double cy, double r, double a0, double a1, int c, int seg) {
			// Solid pie slice from a0 to a1 in seg steps.
			if (c >>> 24 == 0) return this;
			double pc = Math.cos(a0);
			double ps = Math.sin(a0);
			for (int i = 1; i <= seg; i++) {
				double a = a0 + (a1 - a0) * i / seg;
				double cs = Math.cos(a);
				double sn = Math.sin(a);
				tri(cx, cy, c, cx + pc * r, cy + ps * r, c, cx + cs * r, cy + sn * r, c);
				pc = cs;
				ps = sn;
			}
			return this;
		}

		/** Ring band from r0 to r2, opaque at r1 and fading to zero at both edges. */
		Mesh band(double cx, double cy, double r0, double r1, double r2, double a0, double a1, int rgb, float a,
				int seg) {
			// Four triangles per step: two from r0 up to r1 and two from r1 out to r2, with alpha
			// interpolated to a peak at r1.
			if (a <= 0.004F) return this;
			int cm = OriginPedestalFx.argb(rgb, a);
			int ce = rgb & 0xffffff;
			double pc = Math.cos(a0);
			double ps = Math.sin(a0);
			for (int i = 1; i <= seg; i++) {
				double ang = a0 + (a1 - a0) * i / seg;
				double cs = Math.cos(ang);
				double sn = Math.sin(ang);
				tri(cx + pc * r0, cy + ps * r0, ce, cx + pc * r1, cy + ps * r1, cm, cx + cs * r1, cy + sn * r1, cm);
				tri(cx + pc * r0, cy + ps * r0, ce, cx + cs * r1, cy + sn * r1, cm, cx + cs * r0, cy + sn * r0, ce);
				tri(cx + pc * r1, cy + ps * r1, cm, cx + pc * r2, cy + ps * r2, ce, cx + cs * r2, cy + sn * r2, ce);
				tri(cx + pc * r1, cy + ps * r1, cm, cx + cs * r2, cy + sn * r2, ce, cx + cs * r1, cy + sn * r1, cm);
				pc = cs;
				ps = sn;
			}
			return this;
		}
	}
}
