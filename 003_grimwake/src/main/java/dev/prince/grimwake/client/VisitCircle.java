package dev.prince.grimwake.client;

import dev.prince.grimwake.VisitLook;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class VisitCircle
{
	private VisitCircle()
	{
	}

	private static final Logger LOG = LoggerFactory.getLogger("Grimwake/Visit");

	/** One texture per footprint. Square, this many pixels on a side. */
	static final int SIZE = 192;

	private static final Map<VisitLook, class_2960> IDS = new EnumMap<>(VisitLook.class);

	/**
	 * Footprints that failed to rasterise, so a bad one does not cost a fresh texture attempt
	 * (and a fresh log line) on every ask. Cleared with the cache.
	 */
	private static final Set<VisitLook> FAILED = new HashSet<>();

	/**
	 * The circle for this footprint, drawing and registering it on the first ask.
	 * Returns {@code null} when the texture could not be made.
	 */
	static class_2960 texture(VisitLook look)
	{
		class_2960 id = IDS.get(look);
		if (id != null)
			return id;
		if (FAILED.contains(look))
			return null;

		try
		{
			class_1011 img = generate(look);
			class_1043 tex = new class_1043(img);
			class_2960 made = new class_2960("grimwake_reborn", "visit/circle_" + look.name().toLowerCase(Locale.ROOT));
			class_310.method_1551().method_1531().method_4616(made, tex);
			tex.method_4527(true, false);
			// Stored only after registration succeeds, so a failure leaves no id behind.
			IDS.put(look, made);
			return made;
		}
		catch (RuntimeException | LinkageError e)
		{
			// Remembered so later asks return null without trying or logging again.
			FAILED.add(look);
			LOG.warn("Visit circle texture for {} could not be made: {}", look, e.toString());
			return null;
		}
	}

	/** Drop the registered textures and forget past failures. */
	static void clear()
	{
		try
		{
			class_1060 tm = class_310.method_1551().method_1531();
			for (class_2960 id : IDS.values())
				tm.method_4615(id);
		}
		catch (RuntimeException ignored)
		{
			// Texture manager unavailable; just forget the ids.
		}
		// Ids and failures are forgotten even if unregistering threw, so the next ask draws the
		// texture again.
		IDS.clear();
		FAILED.clear();
	}

	/** Number of textures currently registered; failures are not counted. */
	static int made()
	{
		return IDS.size();
	}

	// ------------------------------------------------------------------------
	//  Rasterising.
	//
	//  Every pixel is sampled against implicit shapes with a one-pixel anti-aliased edge rather
	//  than drawing primitives into a raster. The whole texture is 36864 samples.
	//
	//  Coordinates are normalised so the chart's edge is 1.0 and everything else is a fraction of
	//  it.
	// ------------------------------------------------------------------------

	/** Build the image. */
	static class_1011 generate(VisitLook look)
	{
		final VisitLook.Sigil g = look.sigil;
		class_1011 img = new class_1011(class_1011.class_1012.field_4997, SIZE, SIZE, false);

		// One pixel is 1/96 of the radius, about 0.0104; the edge width passed on is 1.4 pixels,
		// about 0.0146.
		final double px = 1.0 / (SIZE / 2.0); // one pixel, in chart units

		for (int y = 0; y < SIZE; y++)
		{
			for (int x = 0; x < SIZE; x++)
			{
				// Pixel centres, mapped to [-1, 1] with +x right and +y down (screen space).
				double u = (x + 0.5) * px - 1.0;
				double v = (y + 0.5) * px - 1.0;

				double a = shade(look, g, u, v, px * 1.4);
				// Clamped before scaling, so the alpha byte stays within 0..255.
				int a8 = (int) Math.round(clamp(a) * 255.0);

				// White, with the coverage in the alpha channel.
				img.method_4305(x, y, (a8 << 24) | 0x00FFFFFF);
			}
		}
		return img;
	}

	// The chart's geometry as functions of (u, v). All in chart units, all AA'd by the caller.

	private static double clamp(double v)
	{
		return v < 0.0 ? 0.0 : v > 1.0 ? 1.0 : v;
	}

	private static double sq(double v)
	{
		return v * v;
	}

	/** Coverage of a stroke of half-width {@code hw} whose distance is {@code d}. */
	private static double cover(double d, double hw, double aa)
	{
		// Coverage is 0.5 exactly at the stroke edge (d = hw) and reaches 1 half an aa inside it.
		return clamp((hw - d) / aa + 0.5);
	}

	/** Coverage of the interior of something whose inside-distance is {@code inside} (&ge; 0 is in). */
	private static double fill(double inside, double aa)
	{
		// Coverage is 0.5 on the boundary (inside = 0), so filled shapes blend the same way as
		// strokes.
		return clamp(inside / aa + 0.5);
	}

	/** Distance from (px,py) to the segment a-b. */
	private static double segDist(double px, double py, double ax, double ay, double bx, double by)
	{
		double dx = bx - ax, dy = by - ay;
		double l = dx * dx + dy * dy;
		// A zero-length segment would divide by zero; t 0 then gives the distance to point a.
		double t = l < 1e-12 ? 0 : clamp(((px - ax) * dx + (py - ay) * dy) / l);
		return Math.sqrt(sq(ax + dx * t - px) + sq(ay + dy * t - py));
	}

	/** A fixed pseudo-random 0..1 per (index,salt), so a sigil always draws the same way. */
	private static double hash(int i, int salt)
	{
		double x = Math.sin(i * 127.1 + salt * 311.7) * 43758.5453;
		return x - Math.floor(x);
	}

	/**
	 * Signed distance from (px,py) to the triangle a-b-c: positive inside, negative out. The
	 * edge signs are flipped by the sign of the area, so it works for either winding.
	 */
	private static double triSd(double px, double py, double ax, double ay, double bx, double by, double cx, double cy)
	{
		double area = (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
		double sign = area < 0 ? -1 : 1;
		return Math.min(edge(px, py, ax, ay, bx, by) * sign,
				Math.min(edge(px, py, bx, by, cx, cy) * sign, edge(px, py, cx, cy, ax, ay) * sign));
	}

	/** Signed distance from (px,py) to the line through a-b; the sign tells the side of a->b. */
	private static double edge(double px, double py, double ax, double ay, double bx, double by)
	{
		double dx = bx - ax, dy = by - ay;
		double l = Math.sqrt(dx * dx + dy * dy);
		// A zero-length edge gives 0, which caps triSd at 0 and so a fill of at most 0.5.
		return l < 1e-9 ? 0 : (dx * (py - ay) - dy * (px - ax)) / l;
	}

	/** Stroke coverage of the ring of radius {@code radius}, shaped by the sigil. */
	private static double ring(VisitLook.Sigil g, double u, double v, double r, double ang, double radius, double width, double aa, int k)
	{
		double d;
		switch (g.shape())
		{
			// Ring k wobbles by ±0.016 with 10 + 2k waves, so the rings never line up.
			case 1 -> d = Math.abs(r - (radius + 0.016 * Math.sin(ang * (10 + 2 * k) + k)));
			case 2 ->
			{
				double c = Math.cos(k * Math.PI / 4), s = Math.sin(k * Math.PI / 4);
				double x = u * c - v * s, y = u * s + v * c;
				// A square of half-side 0.68 × radius, turned 45° for each ring index.
				d = Math.abs(Math.max(Math.abs(x), Math.abs(y)) - radius * 0.68);
			}
			default -> d = Math.abs(r - radius);
		}
		return cover(d, width / 2.0, aa);
	}

	/** The whole chart, at one point. Returns 0..1 coverage. */
	private static double shade(VisitLook look, VisitLook.Sigil g, double u, double v, double aa)
	{
		double r = Math.hypot(u, v);
		double ang = Math.atan2(v, u);

		double a = 0.0;

		// Rings. The outer is the frame; the inner ones depend on the sigil.
		a = Math.max(a, ring(g, u, v, r, ang, 0.93, 0.030, aa, 0));          // frame
		a = Math.max(a, ring(g, u, v, r, ang, 0.885, 0.010, aa, 0) * 0.80);  // hairline inside it
		if (g.rings() >= 2) a = Math.max(a, ring(g, u, v, r, ang, 0.60, 0.022, aa, 1));
		if (g.rings() >= 3) a = Math.max(a, ring(g, u, v, r, ang, 0.33, 0.018, aa, 2));

		// The chord star.
		if (g.star() > 0)
		{
			double rs = 0.595;
			double best = 9;
			// The skip is held at 1 or more, so a chord never runs from a point to itself. With n
			// 5 and skip 2, the five chords make a pentagram.
			int n = g.star(), sk = Math.max(1, g.skip());
			for (int i = 0; i < n; i++)
			{
				// Starting at -π/2 puts the first point at the top, since +y is down.
				double a0 = -Math.PI / 2 + Math.PI * 2 * i / n;
				double a1 = -Math.PI / 2 + Math.PI * 2 * ((i + sk) % n) / n;
				best = Math.min(best, segDist(u, v, rs * Math.cos(a0), rs * Math.sin(a0), rs * Math.cos(a1), rs * Math.sin(a1)));
			}
			a = Math.max(a, cover(best, 0.0070, aa));
		}

		// Slot glyphs, on the band between the star and the hairline ring.
		if (g.slots() > 0 && r > 0.62 && r < 0.875)
		{
			double step = Math.PI * 2 / g.slots();
			double idx = Math.rint(ang / step);
			// Rotating by the slot centre puts every slot on the +s axis, so each glyph is drawn
			// once, pointing outward.
			double th = ang - idx * step; // signed angle from the slot centre, |th| <= step/2
			// atan2 gives negative angles, so idx can be negative; floorMod wraps it to
			// 0..slots-1. With 8 slots, ang = -π/2 gives idx -2 and j 6.
			int j = Math.floorMod((int) idx, g.slots());
			a = Math.max(a, glyph(look, g, j, r * Math.cos(th), r * Math.sin(th), aa));
		}

		// The figure in the centre.
		if (r < 0.58)
			a = Math.max(a, centre(g.centre(), u, v, r, ang, aa));

		// A soft halo around the frame.
		double halo = Math.exp(-sq((r - 0.93) / 0.060)) * 0.22;
		// The halo peaks at 0.22 right on the frame radius and fades within about 0.06 either
		// side.
		a = Math.max(a, halo);

		if (r < 0.90)
			a = Math.max(a, 0.07 + 0.06 * (1 - r)); // faint wash over the disc

		// Fade to nothing at the very edge so every shape meets the circle the same way.
		return a * clamp((1 - r) / 0.06);
	}

	/** Coverage of the triangle spanned by (tip, base) on the local frame, half-width at base. */
	private static double tri(double s, double t, double tip, double base, double halfW, double aa)
	{
		// Pointing along s: apex at tip, widening to halfW at base.
		double lo = Math.min(tip, base), hi = Math.max(tip, base);
		// Clamping keeps the width at 0 before the apex and at halfW past the base.
		double f = clamp((s - tip) / (base - tip)); // 0 at apex, 1 at base
		double w = halfW * f;
		return clamp(Math.min(fill(Math.min(s - lo, hi - s), aa), fill(w - Math.abs(t), aa)));
	}

	/** The picture in slot {@code j}, in the local frame where s points out along the slot. */
	private static double glyph(VisitLook look, VisitLook.Sigil g, int j, double s, double t, double aa)
	{
		// Salted by enum position, so reordering the VisitLook constants changes every hashed
		// glyph.
		int salt = look.ordinal(); // varies the hashed glyphs between footprints

		switch (g.glyph())
		{
			case 1 ->  // one dot
				{ return fill(0.030 - Math.hypot(s - 0.75, t), aa); }

			case 2 ->  // an arrow: wedge with a short shaft behind it
			{
				// Apex at s = 0.675, base at 0.79.
				double head = tri(s, t, 0.675, 0.790, 0.055, aa);
				double shaft = Math.min(cover(Math.abs(t), 0.007, aa), fill(Math.min(s - 0.79, 0.86 - s), aa));
				return Math.max(head, shaft);
			}

			case 3 ->  // a wedge whose width follows the slot count
			{
				// The wedge widens as slots get fewer: 8 slots give a half-width of about 0.265.
				double half = Math.PI * 0.75 / g.slots() * 0.9;
				return 0.80 * tri(s, t, 0.660, 0.850, half, aa);
			}

			case 4 ->  // a bar with a cross stroke and a dot
				// Irregular sizes, fixed by slot index and footprint.
			{
				// Three separate salts per footprint, so the three sizes in one slot differ from
				// each other.
				double h1 = hash(j, salt * 3 + 1), h2 = hash(j, salt * 3 + 2), h3 = hash(j, salt * 3 + 3);
				double stroke = Math.min(cover(Math.abs(t), 0.0110, aa),
						fill(Math.min(s - 0.680, 0.680 + 0.14 * (0.5 + h1 * 0.5) - s), aa));
				double cross = cover(segDist(s, t, 0.720 + 0.08 * h2, -0.030 - 0.02 * h3,
						0.720 + 0.08 * h2, 0.030 + 0.02 * h3), 0.0055, aa);
				double dot = fill(0.013 - Math.hypot(s - 0.80, t - (h3 - 0.5) * 0.07), aa);
				return Math.max(stroke, Math.max(cross, dot));
			}

			case 5 ->  // a filled teardrop narrowing toward the rim
				// s in [0.68, 0.84].
			{
				// Maps s 0.68..0.84 onto p 0..1; outside that span there is nothing to draw.
				double p = (s - 0.680) / 0.160;
				if (p < 0 || p > 1)
					return 0;
				// Width falls to 0 at the rim through sqrt(1 - p), and the min() rounds off the
				// inner end: at p 0 the width is 0.0175.
				double w = 0.05 * Math.sqrt(1 - p) * Math.min(1, p * 6 + 0.35);
				return 0.85 * Math.min(fill(w - Math.abs(t), aa), fill(Math.min(s - 0.670, 0.840 - s), aa));
			}

			case 6 ->  // a dot inside a ring
			{
				double d = Math.hypot(s - 0.75, t);
				return Math.max(cover(Math.abs(d - 0.045), 0.0065, aa), fill(0.011 - d, aa));
			}

			case 7 ->  // a small acute chevron
				{ return cover(Math.min(segDist(s, t, 0.68, 0, 0.84, 0.065), segDist(s, t, 0.68, 0, 0.84, -0.065)), 0.0065, aa); }

			case 8 ->  // a hexagon outline
			{
				double qx = Math.abs(t), qy = Math.abs(s - 0.75);
				// 0.866 is cos 30°, giving a hexagon with 0.062 from its centre to each flat side.
				double d = Math.max(qx * 0.866 + qy * 0.5, qy) - 0.062;
				return cover(Math.abs(d), 0.0055, aa);
			}

			case 9 ->  // a line with two cross bars
			{
				double d = Math.min(segDist(s, t, 0.62, 0, 0.86, 0), Math.min(segDist(s, t, 0.70, -0.03, 0.70, 0.03), segDist(s, t, 0.78, -0.02, 0.78, 0.02)));
				return cover(d, 0.0060, aa);
			}

			default ->  // the plain one: a dash
				{ return Math.min(cover(Math.abs(t), 0.0110, aa), fill(Math.min(s - 0.680, 0.82 - s), aa)); }
		}
	}

	/** The figure in the middle of the chart. */
	private static double centre(int kind, double u, double v, double r, double ang, double aa)
	{
		switch (kind)
		{
			case 1 ->  // a ringed dot with a bar on either side
			{
				return Math.max(
						Math.max(cover(Math.abs(r - 0.15), 0.008, aa), fill(0.05 - r, aa)),
						Math.max(cover(segDist(u, v, 0.2, 0, 0.29, 0), 0.007, aa),
								cover(segDist(u, v, -0.2, 0, -0.29, 0), 0.007, aa)));
			}
			case 2 ->  // a cross with a dot at its middle
			{
				return Math.max(
						Math.max(cover(segDist(u, v, -0.22, 0, 0.22, 0), 0.009, aa),
								cover(segDist(u, v, 0, -0.22, 0, 0.22), 0.009, aa)),
						fill(0.04 - r, aa));
			}
			case 3 ->  // a round head over a tapering body, in a ring
			{
				double body = fill(0.07 - Math.hypot(u, v + 0.060), aa);
				double w = 0.03 + 0.040 * clamp((v - 0.00) / 0.200);
				double tip = v > 0 && v < 0.20 ? clamp(Math.min(w - Math.abs(u), Math.min(v, 0.200 - v) * 3) / aa + 0.5) : 0;
				return Math.max(Math.max(body, tip), cover(Math.abs(r - 0.30), 0.0070, aa));
			}
			case 4 ->  // a face: two triangular eyes and a zigzag mouth, in a ring
			{
				double eyeL = fill(triSd(u, v, -0.170, 0.00, -0.050, 0.00, -0.110, -0.100), aa);
				double eyeR = fill(triSd(u, v,  0.050, 0.00,  0.170, 0.00,  0.110, -0.100), aa);
				double mouth = Math.min(
						Math.min(segDist(u, v, -0.170, 0.100, -0.090, 0.170), segDist(u, v, -0.090, 0.170, -0.030, 0.100)),
						Math.min(segDist(u, v, -0.030, 0.100, 0.030, 0.170), segDist(u, v, 0.030, 0.170, 0.090, 0.100)));
				mouth = Math.min(mouth, segDist(u, v, 0.090, 0.100, 0.170, 0.170));
				return Math.max(
						Math.max(eyeL, eyeR),
						Math.max(
								cover(mouth, 0.0080, aa),
								cover(Math.abs(r - 0.270), 0.0070, aa)));
			}
			case 5 ->  // a dot, one line from it, and a ring
			{
				return Math.max(
						Math.max(fill(0.035 - r, aa),
								cover(segDist(u, v, 0, 0, 0, 0.140), 0.0070, aa)),
						cover(Math.abs(r - 0.20), 0.0050, aa));
			}
			case 6 -> {  // eight rays around a disc, in a ring
				// Snaps to the nearest of eight 45° sectors so one ray shape covers all eight.
				double k = Math.rint(ang / (Math.PI / 4));
				double th = ang - k * Math.PI / 4;
				double s = r * Math.cos(th), t = r * Math.sin(th);
				double ray = Math.min(cover(Math.abs(t), 0.0080, aa), fill(Math.min(s - 0.110, 0.200 - s), aa));
				return Math.max(Math.max(fill(0.070 - r, aa), ray), cover(Math.abs(r - 0.270), 0.0050, aa));
			}
			default ->  // a dot in a small ring
				{ return Math.max(fill(0.050 - r, aa), cover(Math.abs(r - 0.120), 0.0060, aa)); }
		}
	}
}
