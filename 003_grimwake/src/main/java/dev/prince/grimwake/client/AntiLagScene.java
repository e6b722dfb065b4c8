package dev.prince.grimwake.client;

import java.util.Arrays;

import net.minecraft.class_156;
import net.minecraft.class_332;

/** The menu's anti-lag preview: a night scene with eight figures at increasing distances from the player, reacting to the current performance settings. All shapes live in one 116x73 space mapped to the box, and icons go through the same transform. */
final class AntiLagScene {

	// The scene's own space: everything below is authored in these pixels.
	static final int W = 116;
	static final int H = 73;

	private AntiLagScene() {}

	private static final int[] CAST_D = {7, 12, 19, 26, 34, 47, 63, 88};
	private static final String[] CAST_KEY = {"vampire","hex","lich","eldritch","hunter","hollow","goblin","candle"};
	private static final float[] LAT = {-0.55f, 0.62f, -0.15f, 0.35f, -0.80f, 0.10f, 0.75f, -0.40f};
	/**
	 * Indexed by cast slot, so they must stay the same length as CAST_D, CAST_KEY and LAT.
	 */
	private static final int[] CAST_RGB = new int[8], CAST_DARK = new int[8], CAST_MID = new int[8];
	private static final int[] SPARK_COUNT = {8, 26, 70};
	private static final int[] BLADES = {1, 3, 6};
	/**
	 * SPARKS must be at least the largest SPARK_COUNT entry, or the spark loop reads past the
	 * arrays.
	 */
	private static final int SPARKS = 70, STARS = 20;
	// Sparks and the stars are fixed random so the cast looks the same every visit.
	private static final int[] SP_FIG = new int[SPARKS];
	private static final float[] SP_DX = new float[SPARKS], SP_PH = new float[SPARKS];
	private static final int[] STAR_X = new int[STARS], STAR_Y = new int[STARS];
	private static final boolean[] STAR_LIGHT = new boolean[STARS];
	private static final int[] CAST_IDX = new int[8]; // cast slot -> ORIGINS index, for the icon pass

	// Head icons queued by fig() and drawn after the mesh, in screen coordinates.
	private static final double[] ICON_X = new double[8], ICON_Y = new double[8];
	private static final boolean[] ICON_ON = new boolean[8];

	// Frame state, set by draw() and read by every primitive.
	private static double sk, sox, soy;
	private static float sfade;

	static {
		for (int i = 0; i < CAST_KEY.length; i++) for (int k = 0; k < Performance.ORIGINS.size(); k++) {
			Performance.OriginInfo o = Performance.ORIGINS.get(k);
			// A key missing from ORIGINS leaves that slot's colors at 0 (black) and its icon index
			// at 0.
			if (o.key().equals(CAST_KEY[i])) { CAST_RGB[i] = o.color(); CAST_DARK[i] = shade(o.color(), -0.35); CAST_MID[i] = shade(o.color(), -0.15); CAST_IDX[i] = k; }
		}
		long seed = 11;
		for (int i = 0; i < SPARKS; i++) {
			// Only modulo 6, so sparks rise only from cast slots 0 to 5, the figures at 47 blocks
			// or nearer.
			seed = next(seed); SP_FIG[i] = (int)((seed >>> 8) % 6);
			seed = next(seed); SP_DX[i] = (float)((seed >>> 8) % 1000) / 1000f - 0.5f;
			seed = next(seed); SP_PH[i] = (float)((seed >>> 8) % 1000) / 1000f;
		}
		seed = 7;
		for (int i = 0; i < STARS; i++) { seed = next(seed); STAR_X[i] = (int)((seed >>> 8) % W);
			// H * 0.32 is about 23.4, so stars stay above the horizon row at 29.
			seed = next(seed); STAR_Y[i] = (int)((seed >>> 8) % (H * 0.32));
			seed = next(seed); STAR_LIGHT[i] = ((seed >>> 8) & 1) == 0; }
	}
	/**
	 * Linear congruential step; masking off the sign bit keeps every state non-negative, and each
	 * use drops the weak low 8 bits with >>> 8.
	 */
	private static long next(long s) { return (s * 6364136223846793005L + 1442695040888963407L) & 0x7fffffffffffffffL; }
	/**
	 * A negative k blends toward black and a positive k toward white; for example k = -0.35 turns
	 * a channel of 200 into 130.
	 */
	private static int shade(int rgb, double k) {
		int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
		double f = k < 0 ? 0 : 255, a = Math.abs(k);
		r = (int) Math.round(r + (f - r) * a);
		g = (int) Math.round(g + (f - g) * a);
		b = (int) Math.round(b + (f - b) * a);
		return (r << 16) | (g << 8) | b;
	}

	private static void rect(OriginPedestalFx.Mesh m, double x0, double y0, double x1, double y1, int rgb, float a) {
		m.rect(sox + x0 * sk, soy + y0 * sk, sox + x1 * sk, soy + y1 * sk, OriginPedestalFx.argb(rgb, a * sfade));
	}

	private static void grad(OriginPedestalFx.Mesh m, double y0, double y1, int top, int bottom) {
		double ax = sox, bx = sox + W * sk, ay = soy + y0 * sk, by = soy + y1 * sk;
		int c0 = OriginPedestalFx.argb(top, sfade), c1 = OriginPedestalFx.argb(bottom, sfade);
		m.tri(ax, ay, c0, bx, ay, c0, bx, by, c1).tri(ax, ay, c0, bx, by, c1, ax, by, c1);
	}

	/** The scale that fits the scene into a w x h box. */
	static double scale(double w, double h) { return Math.min(w / W, h / H); }

	static void draw(class_332 d, double x, double y, double w, double h, float fade) {
		// The scene is centred in the box, with any spare width or height split evenly on both
		// sides.
		sk = scale(w, h); sox = x + (w - W * sk) / 2; soy = y + (h - H * sk) / 2; sfade = fade;
		boolean on = Performance.enabled, light = Performance.lighter(), motion = Performance.menuMotion();
		// Wrapping the clock hourly keeps t small; with motion off t is fixed at 3.3 so the still
		// frame never changes.
		double t = motion ? (class_156.method_658() % 3_600_000L) / 1000.0 : 3.3;
		// fig() only ever sets flags, so they must be cleared each frame.
		Arrays.fill(ICON_ON, false);
		OriginPedestalFx.Mesh m = OriginPedestalFx.Mesh.begin(d);

		// Sky, moon, stars, the tree line along the horizon.
		int hor = (int) Math.round(H * 0.4);
		grad(m, 0, hor, 0x1a1830, 0x4a3a58);
		grad(m, hor, H, 0x2a3a30, 0x141c18);
		rect(m, W - 24, 6, W - 19, 11, 0xe8e2c8, 1);
		rect(m, W - 23, 7, W - 21, 9, 0xbfb894, 1);
		for (int i = 0; i < STARS; i++) rect(m, STAR_X[i], STAR_Y[i], STAR_X[i] + 1, STAR_Y[i] + 1, STAR_LIGHT[i] ? 0x8d86b4 : 0x6a6490, 1);
		for (int sx = 0; sx < W; sx += 7) {
			int hh = 3 + (sx * 37) % 5;
			rect(m, sx, hor - hh, sx + 5, hor, 0x10161a, 1);
			rect(m, sx + 2, hor - hh - 2, sx + 3, hor - hh, 0x10161a, 1);
		}
		// The player's spot at the bottom centre, with the range rings around it.
		double px = W / 2.0, py = H - 6.0;
		int range = on ? (light ? Math.min(Performance.range, 16) : Performance.range) : 48;
		ring(m, px, py, range, on ? 0x7fd6a4 : 0xb0aaa2, on ? 0.85f : 0.5f, true);
		ring(m, px, py, 48, 0xe0605a, 0.35f, false); // fixed 48-block reference ring
		// The eight casters, far first so the near ones paint over theirs.
		for (int i = CAST_D.length - 1; i >= 0; i--) {
			// Depth is the square root of distance over 100. At 7 blocks z is about 0.265, so fy
			// is about 57.8 and fh is 15; at 88 blocks fh is 9.
			double z = Math.sqrt(CAST_D[i] / 100.0), fy = py - z * (H * 0.58) + 2, fx = px + LAT[i] * (W * 0.42) * (1 - z * 0.55);
			int fh = (int) Math.round(13 * (1 - z * 0.62)) + 4;
			fig(m, i, fx, fy, fh, on, light, t);
		}
		// Blades orbiting the nearest figure (the vampire); their count follows its effect level.
		int vl = Performance.originEffects("vampire");
		{
			double z = Math.sqrt(CAST_D[0] / 100.0), fy = py - z * (H * 0.58) + 2, fx = px + LAT[0] * (W * 0.42) * (1 - z * 0.55);
			int fh = (int) Math.round(13 * (1 - z * 0.62)) + 4;
			// vl indexes BLADES, so the effect level must be 0 to 2.
			for (int i = 0; i < BLADES[vl]; i++) {
				double a = t * 1.6 + (double) i / BLADES[vl] * 6.283;
				double bx = fx + Math.cos(a) * (fh * 0.7), by = fy - fh * 0.55 + Math.sin(a) * (fh * 0.22);
				rect(m, Math.round(bx), Math.round(by) - 1, Math.round(bx) + 2, Math.round(by) + 2, 0xff6a78, 1);
				rect(m, Math.round(bx), Math.round(by) - 1, Math.round(bx) + 1, Math.round(by), 0xffd0d6, 1);
			}
		}
		// Sparks rising from the figures, capped by the global and the per-origin effect levels.
		int cnt = SPARK_COUNT[Performance.effects()];
		for (int i = 0; i < cnt; i++) {
			int f = SP_FIG[i], lv = Performance.originEffects(CAST_KEY[f]);
			// The global level sets cnt, and each origin's own level then drops its sparks past
			// that level's count.
			if (i >= SPARK_COUNT[lv]) continue;
			double z = Math.sqrt(CAST_D[f] / 100.0), fy = py - z * (H * 0.58) + 2, fx = px + LAT[f] * (W * 0.42) * (1 - z * 0.55);
			int fh = (int) Math.round(13 * (1 - z * 0.62)) + 4;
			// The phase cycles 0..1 every two seconds; alpha 1 - ph fades each spark as it rises.
			double ph = (t * 0.5 + SP_PH[i]) % 1.0, ax = fx + SP_DX[i] * fh * 1.4, ay = fy - fh * 0.3 - ph * fh * 1.1;
			rect(m, Math.round(ax), Math.round(ay), Math.round(ax) + 1, Math.round(ay) + 1, CAST_RGB[f], (float) (1 - ph));
		}
		// A small panel in the top-left corner, bobbing while motion is on.
		{
			double bob = motion && (!on || !light) ? Math.sin(t * 2.2) * 2 : 0;
			rect(m, 6, 10 + bob, 28, 26 + bob, 0x0c0e12, 0.85f);
			rect(m, 8, 12 + bob, 26, 14 + bob, motion ? 0x7fd6a4 : 0x8e959d, 1);
			rect(m, 8, 17 + bob, 20, 18 + bob, 0xc8cdd2, 1);
			rect(m, 8, 20 + bob, 23, 21 + bob, 0xc8cdd2, 1);
		}
		// Dark strip along the bottom edge.
		rect(m, 0, H - 11, W, H, 0x000000, 0.55f);
		// The mesh is ended before the icon pass so the icons draw on top of it.
		m.end();

		for (int i = 0; i < CAST_D.length; i++) if (ICON_ON[i])
			AntiLagIcons.draw(d, AntiLagIcons.origin(CAST_IDX[i]), ICON_X[i], ICON_Y[i], 8 * sk, false);
	}

	/** A range ring: the upper half of an ellipse around the player, clipped to the scene width, optionally dashed. */
	private static void ring(OriginPedestalFx.Mesh m, double px, double py, int blocks, int rgb, float a, boolean dashed) {
		// Uses the same square-root depth as the figures, so a ring of N blocks passes just above
		// the figures at N blocks, which sit 2 units lower; rx widens it into a flat ellipse.
		double ry = Math.sqrt(blocks / 100.0) * (H * 0.58), rx = ry * 1.9;
		int seg = 44;
		double prevX = 0, prevY = 0;
		for (int i = 0; i <= seg; i++) {
			// Angles run from pi to 2pi, where sine is negative, so only the half above the player
			// is drawn.
			double ang = Math.PI + Math.PI * i / seg;
			double ex = px + Math.cos(ang) * rx, ey = py + Math.sin(ang) * ry;
			// Dashing skips every third segment, and a segment with either end outside 0..W is
			// dropped rather than cut.
			if (i > 0 && !(dashed && (i % 3 == 0)) && ex >= 0 && ex <= W && prevX >= 0 && prevX <= W)
				m.line(sox + prevX * sk, soy + prevY * sk, sox + ex * sk, soy + ey * sk, Math.max(0.6, sk * 0.7), OriginPedestalFx.argb(rgb, a * sfade));
			prevX = ex; prevY = ey;
		}
	}

	/** One caster figure: a soft foot shadow, the little block person in its origin's colors, and a queued head icon for the detailed near ones. */
	private static void fig(OriginPedestalFx.Mesh m, int i, double x, double y, int h, boolean on, boolean light, double t) {
		int rgb = CAST_RGB[i];
		boolean near = CAST_D[i] <= 48;
		boolean shown = (!on || Performance.otherForms) && Performance.originForms(CAST_KEY[i]);
		if (!near) { // beyond 48 blocks: a faint mark, no person
			rect(m, Math.round(x - 1), Math.round(y - h * 0.8), Math.round(x + 1), Math.round(y), 0x2b3138, 0.5f);
			return;
		}
		// With the mode off, 999 puts every near figure in range.
		int range = on ? (light ? Math.min(Performance.range, 16) : Performance.range) : 999;
		boolean det = !on || (Performance.everyonePoses && !light && CAST_D[i] <= range);
		// Limb sway needs a detailed figure within 24 blocks.
		boolean anim = (!on || (Performance.mobAnimations && !light)) && CAST_D[i] <= 24 && det;
		double sw = anim ? Math.sin(t * 5 + i) * 1.2 : 0;
		int bw = Math.max(3, (int) Math.round(h * 0.38));
		long hx = Math.round(x - bw / 2.0), by = Math.round(y - h);
		rect(m, Math.round(x - bw * 0.7), Math.round(y - 1), Math.round(x - bw * 0.7) + Math.round(bw * 1.4), Math.round(y + 1), 0x000000, 0.35f);
		if (!shown) { // origin forms hidden: a plain generic figure
			rect(m, hx, Math.round(y - h * 0.45), hx + bw, Math.round(y), 0x334455, 1);
			rect(m, hx, Math.round(y - h * 0.8), hx + bw, Math.round(y - h * 0.8) + Math.round(h * 0.38), 0x2f9aa6, 1);
			rect(m, hx, by, hx + bw, by + Math.round(h * 0.22), 0xc58c5d, 1);
			rect(m, hx, by, hx + bw, by + 2, 0x2a1c10, 1);
			return;
		}
		float al = det ? 1f : 0.8f;
		rect(m, hx, Math.round(y - h * 0.5), hx + bw, Math.round(y), rgb, al); // torso
		rect(m, hx, Math.round(y - h * 0.82 + sw * 0.3), hx + bw, Math.round(y - h * 0.82 + sw * 0.3) + Math.round(h * 0.4), CAST_DARK[i], 1); // hood
		rect(m, hx - 1, by, hx + bw + 1, by + Math.round(h * 0.24), rgb, 1); // head
		rect(m, hx + 1, by + Math.round(h * 0.09), hx + 2, by + Math.round(h * 0.09) + 1, 0x101418, 1);
		rect(m, hx + bw - 2, by + Math.round(h * 0.09), hx + bw - 1, by + Math.round(h * 0.09) + 1, 0x101418, 1);
		if (det) { // the arms, swaying more when poses are on for everyone
			double aw = Math.sin(t * 3 + i) * (Performance.everyonePoses ? 1.6 : 0.3);
			rect(m, hx - 2, Math.round(y - h * 0.78 + aw), hx, Math.round(y - h * 0.78 + aw) + Math.round(h * 0.3), CAST_MID[i], 1);
			rect(m, hx + bw, Math.round(y - h * 0.78 - aw), hx + bw + 2, Math.round(y - h * 0.78 - aw) + Math.round(h * 0.3), CAST_MID[i], 1);
			if (h > 9) { // queue this one's head icon for the icon pass (screen coordinates)
				// Stored in screen coordinates because the icon pass runs after the mesh, outside
				// this transform.
				ICON_ON[i] = true; ICON_X[i] = sox + (Math.round(x - 4) + 4) * sk; ICON_Y[i] = soy + (by - 9 + Math.round(sw) + 4) * sk;
			}
		}
	}
}
