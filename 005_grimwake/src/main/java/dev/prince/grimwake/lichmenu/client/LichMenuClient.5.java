package dev.prince.grimwake.lichmenu.client;
import dev.prince.grimwake.lichmenu.LichMenuText;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5743;
import org.joml.Vector3f;

public final class LichMenuClient implements ClientModInitializer {

	static final class_2960 GLOW = tex("glow.png");
	static final class_2960 GLASS_DISC = tex("glass/disc.png");
	static final class_2960 GLASS_DISC_S = tex("glass/disc_s.png");

	static final class_2960[] DK_FALLBACK = new class_2960[3];
	static final class_2960[] DK;

	// Current draw depth.
	private static float z;
	private static float t;
	private static float sec;
	private static int[] pal;
	private static boolean ink;
	static long nodePanelDraws;
	static float[] SPARK_AT;
	private static final Random PR;
	static long motifDraws;
	static int motifLast;
	static long moteCount;

	private static final List<float[]> LABELS;
	private static float LABEL_SPIN;
	private static float LABEL_ALPHA;
	private static L LABEL_L;

	static final class Node {
		float x;
		float y;
		float r;
		float tx;
		float ty;
		float ts;
		float us;
		int k;
		int s;
		int al;
		int pip;
		int h;
		class_1799 i;
		String t;
		String u;
		boolean tick;
		boolean big;
		boolean ho;
	}

	static final class Edge {
		float[] p;
		boolean lit;
		boolean knot;
	}

	// Picks a random particle for the given mote mode.
	private static class_2394 mote(int m) {
		// Thresholds are cumulative; for mode 0, for example, the split is 30%, 25%, 25% and 20%.
		float r = PR.nextFloat();
		class_2394 particle;
		switch (m) {
			case 0:
				particle = r < 0.3F ? class_2398.field_23114
						: r < 0.55F ? class_2398.field_22246
						: r < 0.8F ? dust(0.43F, 0.88F, 0.73F) : class_2398.field_29643;
				break;
			case 1:
				particle = r < 0.35F ? dust(0.47F, 0.94F, 0.27F)
						: r < 0.6F ? class_2398.field_11234
						: r < 0.85F ? class_2398.field_17741 : class_2398.field_11237;
				break;
			case 2:
				particle = r < 0.35F ? class_2398.field_28013
						: r < 0.65F ? class_2398.field_23956
						: r < 0.85F ? dust(0.59F, 0.66F, 0.77F)
						: new class_2388(class_2398.field_11206, class_2246.field_10491.method_9564());
				break;
			case 3:
				particle = r < 0.3F ? class_2398.field_20535
						: r < 0.45F ? class_2398.field_20534
						: r < 0.75F ? dust(0.8F, 0.88F, 0.24F)
						: r < 0.9F ? class_2398.field_11219 : class_2398.field_11246;
				break;
			case 4:
				particle = r < 0.4F ? dust(0.78F, 0.12F, 0.1F)
						: r < 0.55F ? class_2398.field_11239
						: r < 0.8F ? class_2398.field_11240 : class_2398.field_22248;
				break;
			default:
				particle = r < 0.3F ? class_2398.field_11214
						: r < 0.45F ? class_2398.field_23190
						: r < 0.75F
						? new class_5743(new Vector3f(0.59F, 0.31F, 0.92F), new Vector3f(1.0F, 0.48F, 0.66F), 0.9F)
						: class_2398.field_43379;
				break;
		}
		return particle;
	}

	private static class_2390 dust(float r, float g, float b) {
		return new class_2390(new Vector3f(r, g, b), 0.8F);
	}

	public static long[] sinsForTests() {
		// -0.35 rad rounds to -20 degrees and -0.49 rad to -28.
		return new long[] { motifDraws, motifLast, moteCount, Math.round(Math.toDegrees(-0.3499999940395355)),
				Math.round(Math.toDegrees(-0.49000000953674316)), Math.round(Math.toDegrees(LichMenuFigure.deadTilt())),
				LichMenuFigure.headDraws };
	}

	// Rotates a point about the fan centre (640, 424) by the given degrees.
	private static float[] rot(float x, float y, float deg) {
		double r = Math.toRadians(deg);
		float dx = x - 640.0F;
		float dy = y - 424.0F;
		return new float[] { 640.0F + (float) (dx * Math.cos(r) - dy * Math.sin(r)),
				424.0F + (float) (dx * Math.sin(r) + dy * Math.cos(r)) };
	}

	private static void fanContent(class_310 client, L l, class_4587 m, class_4597 vc, int light, int hov, float rot, float a, boolean overlays) {
		// A nearly invisible fan returns before anything is drawn, and LABELS is not refreshed.
		if (a <= 0.01F) return;
		int silk = ink ? 14210770 : pal[6];
		int dim  = ink ? 6973542 : scale(pal[6], 0.5F);
		int gold = pal[0];
		int pale = ink ? 16777215 : pal[0];

		// Each pass uses a larger z than the one before, so reordering passes changes what draws
		// on top.
		z = 0.52F;
		for (Edge e : l.edges) {
			boolean lit = e.lit;
			float w = lit ? 2.6F : 1.7F;
			float af = lit ? 1.0F : 0.62F;
			float gl = lit ? 1.0F : 0.42F;
			float al = af * a;
			float glo = gl * a;
			// This local ink is a colour and shadows the ink flag, so the flag must be read as
			// LichMenuClient.ink inside this loop.
			int ink = lit ? (LichMenuClient.ink ? 16777215 : mix(silk, 16777215, 0.35F)) : (LichMenuClient.ink ? 11052706 : mix(silk, dim, 0.35F));
			// Broken slightly at each end of a segment, and more widely after a knot.
			for (int i = 0; i + 3 < e.p.length; i += 2) {
				float[] a0 = rot(e.p[i], e.p[i + 1], rot);
				float[] b0 = rot(e.p[i + 2], e.p[i + 3], rot);
				float dx = b0[0] - a0[0];
				float dy = b0[1] - a0[1];
				float len = (float) Math.hypot(dx, dy);
				// Segments under one unit are skipped so the dx / len offsets never divide by a
				// near-zero length.
				if (len < 1.0F) continue;
				// When i is 2 the segment starts at the knot point (p[2], p[3]), so the wider 3.5
				// gap leaves room for the 3.2-radius knot circle.
				float o0 = i == 2 && e.knot ? 3.5F : 0.6F;
				chalkSeg(a0[0] + dx / len * o0, a0[1] + dy / len * o0, b0[0] - dx / len * 0.6F, b0[1] - dy / len * 0.6F, w, ink, al, pale, glo);
			}
			// A knot needs at least three points so that p[2], p[3] is an inner vertex.
			if (e.knot && e.p.length >= 6) {
				float[] kn = rot(e.p[2], e.p[3], rot);
				chalkArc(kn[0], kn[1], 3.2F, 0F, 360F, 1.4F, ink, al, pale, glo * 1.2F);
			}
		}
		// Chalk strokes are flushed here, before use() switches layers.
		chalkFlush(vc);
		// The traveling spark along the edge that ends at the bought node.
		if (overlays && l.buyNode >= 0 && l.buyNode < l.nodes.length && l.buyAt > 0L && t - l.buyAt < 34.0F) {
			Node bn = l.nodes[l.buyNode];
			Edge path = null;
			float best = 1e9F;
			for (Edge e : l.edges) if (e.p.length >= 4) {
				// The nearest edge is chosen by its last point, in unrotated coordinates like the
				// node.
				float d = (float) Math.hypot(e.p[e.p.length - 2] - bn.x, e.p[e.p.length - 1] - bn.y);
				if (d < best) { best = d; path = e; }
			}
			// The spark only runs if that endpoint lies within the node radius plus 14.
			if (path != null && best < bn.r + 14F) {
				// The spark travels for 12 time units, the wake fades from 12 to 34, and the
				// arrival ring runs from 12 to 28.
				float sp = clamp((t - l.buyAt) / 12.0F);
				float total = 0.0F;
				// Lengths are summed on unrotated points; rotation keeps lengths, so this matches
				// the rotated len summed into walked below.
				for (int i = 0; i + 3 < path.p.length; i += 2) total += (float) Math.hypot(path.p[i + 2] - path.p[i], path.p[i + 3] - path.p[i + 1]);
				float travel = total * ease(sp);
				float walked = 0.0F;
				use(vc, Layers.add(GLOW));
				z = 0.523F;
				int spark = ink ? 16777215 : mix(gold, 16777215, 0.4F);
				for (int i = 0; i + 3 < path.p.length; i += 2) {
					float[] a0 = rot(path.p[i], path.p[i + 1], rot);
					float[] b0 = rot(path.p[i + 2], path.p[i + 3], rot);
					float len = (float) Math.hypot(b0[0] - a0[0], b0[1] - a0[1]);
					// The lit part is clamped to 0..len, so lit > 0 also implies len > 0 for the
					// divisions below.
					float lit = Math.min(len, Math.max(0.0F, travel - walked));
					if (lit > 0.0F) {
						float fx = a0[0] + (b0[0] - a0[0]) * lit / len;
						float fy = a0[1] + (b0[1] - a0[1]) * lit / len;
						float mx = (a0[0] + fx) / 2.0F;
						float my = (a0[1] + fy) / 2.0F;
						float ang = (float) Math.toDegrees(Math.atan2(fy - a0[1], fx - a0[0]));
						float wake = 1.0F - clamp((t - l.buyAt - 12.0F) / 22.0F);
						float ai = 0.7F * wake * a;
						beam(mx, my, lit + 6.0F, 7.0F, ang, gold, ai);
					}
					if (travel >= walked && travel <= walked + len) {
						float f = (travel - walked) / len;
						float px = a0[0] + (b0[0] - a0[0]) * f;
						float py = a0[1] + (b0[1] - a0[1]) * f;
						if (sp < 1.0F) {
							dot(px, py, 34.0F, 16777215, 0.95F * a);
							dot(px, py, 90.0F, spark, 0.6F * a);
							// The spark position is only written while travelling and is never
							// cleared here.
							SPARK_AT = new float[] { px, py };
						}
					}
					walked += len;
				}
				// On arrival: an expanding ring and a fading bloom at the bought node.
				if (sp >= 1.0F) {
					// For example, at t - buyAt = 20, imp is 0.5 and the ring radius is about r +
					// 4 + 40 * ease(0.5).
					float imp = clamp((t - l.buyAt - 12.0F) / 16.0F);
					float[] c = rot(bn.x, bn.y, rot);
					arc(c[0], c[1], bn.r + 4.0F + 40.0F * ease(imp), 0F, 360F, 2.2F, spark, (1.0F - imp) * a);
					dot(c[0], c[1], bn.r * 8.0F * (0.5F + imp), gold, (1.0F - imp) * 0.8F * a);
				}
			}
		}
		// Soft aura behind each node, stronger by state and on hover.
		use(vc, Layers.add(GLOW));
		z = 0.52599996F;
		for (int i = 0; i < l.nodes.length; i++) {
			Node n = l.nodes[i];
			float[] c = rot(n.x, n.y, rot);
			boolean h0 = hov >= 0 && n.h == hov;
			// State 1 pulses, with the node index as phase so that nodes do not pulse together.
			float aur = n.s == 3 ? 0.60F : n.s == 2 ? 0.42F : n.s == 1 ? 0.34F + 0.12F * (float) Math.sin(sec * 2.4F + i) : n.s == 5 ? 0.20F : 0.08F;
			if (h0) aur += 0.4F;
			// In-panel buy confirmation: a long soft bloom.
			if (l.buyNode == i && l.buyAt > 0L && t - l.buyAt < 28.0F) aur += 0.9F * (1.0F - clamp((t - l.buyAt) / 28.0F));
			// Ink mode cuts the aura to 55%.
			if (aur > 0.0F) dot(c[0], c[1], n.r * 3.6F, gold, aur * a * (!ink ? 1.0F : 0.55F));
		}
		// Rotated centres and radii; a just-bought node pops, a hovered one grows slightly.
		float[] r0 = new float[l.nodes.length];
		float[][] pc = new float[l.nodes.length][];
		for (int i = 0; i < l.nodes.length; i++) {
			Node n = l.nodes[i];
			float[] c = rot(n.x, n.y, rot);
			pc[i] = c;
			boolean h0 = hov >= 0 && n.h == hov;
			// The pop reaches 1.25 at 7 units and is back to 1.0 at 14, then stays at 1.0 until
			// 28.
			float pop = l.buyNode == i && l.buyAt > 0L && t - l.buyAt < 28.0F
					? 1.0F + 0.25F * (float) Math.sin(Math.PI * clamp((t - l.buyAt) / 14.0F)) : 1.0F;
			r0[i] = n.r * (h0 ? 1.08F : 1.0F) * pop;
		}
		int tint = ink ? (0x060606) : mix(0, pal[5], 0.75F);
		int sheen = !ink ? mix(pal[0], 16777215, 0.3F) : mix(pal[1], 16777215, 0.35F);
		use(vc, Layers.soft(GLASS_DISC));
		z = 0.528F;
		for (int i = 0; i < l.nodes.length; i++) {
			Node n = l.nodes[i];
			// Disc diameter for r = 20 is (20 + 5) * 2 = 50.
			float d = (r0[i] + 5.0F) * 2.0F;
			float ah = n.s == 0 || n.s == 4 ? 0.72F : (0.92F);
			sprite(pc[i][0], pc[i][1], d, d, 0F, tint, ah * a);
			nodePanelDraws += 1L;
		}
		use(vc, Layers.add(GLASS_DISC_S));
		z = 0.529F;
		for (int i = 0; i < l.nodes.length; i++) {
			Node n = l.nodes[i];
			float d = (r0[i] + 5.0F) * 2.0F;
			boolean h0 = hov >= 0 && n.h == hov;
			float ah = (n.s == 0 || n.s == 4 ? 0.22F : (0.42F)) + (h0 ? 0.30F : 0F);
			// The sheen turns 16 degrees per second, offset 47 degrees per node.
			sprite(pc[i][0], pc[i][1], d, d, sec * 16.0F + i * 47, sheen, ah * a);
		}
		// State rings around each node.
		use(vc, Layers.tex(GLOW));
		z = 0.530F;
		for (int i = 0; i < l.nodes.length; i++) {
			Node n = l.nodes[i];
			float[] c = pc[i];
			boolean h0 = hov >= 0 && n.h == hov;
			float r = r0[i];
			switch (n.s) {
				case 1: {
					// A soft pulsing outer ring.
					float pulse = 0.55F + 0.35F * (float) Math.sin(sec * 2.4F + i);
					chalkArc(c[0], c[1], r, 0F, 360F, 1.7F, silk, 0.95F * a, pale, 0.6F * a);
					chalkArc(c[0], c[1], r + 5F, 0F, 360F, 1.1F, gold, pulse * a, gold, 0.7F * pulse * a);
					break;
				}
				case 2:
					chalkArc(c[0], c[1], r, 0F, 360F, 1.9F, silk, a, pale, 0.8F * a);
					break;
				case 3:
					chalkArc(c[0], c[1], r, 0F, 360F, 2.4F, gold, a, pale, 0.8F * a);
					chalkArc(c[0], c[1], r + 5F, 0F, 360F, 1.2F, gold, 0.8F * a, gold, 0.6F * a);
					break;
				case 4:
					chalkDashed(c[0], c[1], r, 10, 0.6F, 0F, 1.2F, dim, 0.8F * a, pale, 0.15F * a);
					break;
				case 5:
					chalkArc(c[0], c[1], r, 0F, 360F, 1.5F, silk, 0.8F * a, pale, 0.45F * a);
					break;
				default:
					chalkDashed(c[0], c[1], r, 12, 0.62F, 0F, 1.1F, mix(dim, silk, 0.3F), 0.85F * a, pale, 0.20F * a);
			}
			// Hover ring.
			if (h0) chalkArc(c[0], c[1], r + 3F, 0F, 360F, 1.6F, 16777215, 0.9F * a, 16777215, 0.6F * a);
		}
		chalkFlush(vc);
		// Corner badge at the upper right of each node except kind 3.
		use(vc, Layers.tex(GLOW));
		z = 0.53099996F;
		for (int i = 0; i < l.nodes.length; i++) {
			Node n = l.nodes[i];
			if (n.k == 3) continue;
			float[] c = pc[i];
			float r = r0[i];
			float rd = n.k == 0 ? 4.6F : 3.6F;
			// 0.7071 is cos 45°, which puts the badge on the upper-right diagonal (screen y grows
			// downward).
			float cxx = c[0] + (r + rd + 3.0F) * 0.7071F;
			float cyy = c[1] - (r + rd + 3.0F) * 0.7071F;
			boolean inb = n.s != 0 && n.s != 4;
			disc(cxx, cyy, rd, inb ? silk : (dim), inb ? 0.95F * a : 0.6F * a);
			disc(cxx + rd * 0.45F, cyy - rd * 0.2F, rd * 0.82F, tint, a);
		}
		use(vc, Layers.tex(GLOW));
		for (int i = 0; i < l.nodes.length; i++) {
			Node n = l.nodes[i];
			float[] c = rot(n.x, n.y, rot);
			float r = r0[i];
			// Five pips below the node, filled up to n.pip.
			if (n.pip >= 0) {
				for (int k = 0; k < 5; k++) {
					// Angles run -28 to 28 in 14° steps around the bottom; k = 0 lands on the
					// right, so pips fill right to left.
					float ang = -28 + k * 14;
					float px = c[0] + (r + 7.0F) * (float) Math.sin(Math.toRadians(180 + ang));
					float py = c[1] - (r + 7.0F) * (float) Math.cos(Math.toRadians(180 + ang));
					if (k < n.pip) disc(px, py, 2.1F, gold, a);
					else arc(px, py, 2.1F, 0F, 360F, 0.8F, (dim), a);
				}
			}
			// Check mark badge.
			if (n.tick) {
				float bx = c[0] + r * 0.75F;
				float by = c[1] - r * 0.75F;
				disc(bx, by, 6.0F, 0x0A0A0A, a);
				line(bx - 3.0F, by, bx - 1.0F, by + 2.5F, 1.4F, silk, a);
				line(bx - 1.0F, by + 2.5F, bx + 3.2F, by - 2.5F, 1.4F, silk, a);
			}
		}

		// Without overlays, icons and labels are skipped and LABELS keeps its previous contents.
		if (!overlays) return;
		// Label backings.
		use(vc, Layers.soft(GLOW));
		z = 0.69F;
		// A label is shown when the node is not hover-only, or when it is the hovered one.
		for (Node n : l.nodes) if (!n.ho || hov >= 0 && n.h == hov) {
			float[] c = rot(n.x, n.y, rot);
			// Only the rotation offset is passed, so the label box moves with its node but is not
			// itself rotated.
			labelBox(n, c[0] - n.x, c[1] - n.y, a);
		}
		for (Node n : l.nodes) {
			// Icons are dropped below alpha 0.35.
			if (n.i.method_7960() || a < 0.35F) continue;
			float[] c = rot(n.x, n.y, rot);
			float is = n.r * (n.k == 0 ? 1.62F : 1.55F);
			// -1 means no flat icon; only indices 0..2 select a DK texture.
			int dk = n.i.method_7985() && n.i.method_7969().method_10573("GwDkIcon", 99) ? n.i.method_7969().method_10550("GwDkIcon") : -1;
			if (dk >= 0 && dk < 3) {
				// A flat texture icon, greyed for inactive nodes.
				float z0 = z;
				// A null DK entry falls back to DK_FALLBACK at the same index.
				use(vc, Layers.tex(DK[dk] == null ? DK_FALLBACK[dk] : DK[dk]));
				z = 0.75F;
				boolean off = n.s == 0 || n.s == 4;
				int col = off ? 0x5A5A5A : 0xFFFFFF;
				sprite(c[0], c[1], is * 0.78F, is * 0.78F, 0F, col, a);
				z = z0;
			} else {
				icon(client, n.i, m, vc, c[0], c[1], is, light, n.s == 0 || n.s == 4);
			}
		}

		// Rotation offsets of each node, kept for the later label pass.
		LABELS.clear();
		// One entry per node in l.nodes order, so entry i belongs to node i.
		for (Node n : l.nodes) { float[] c = rot(n.x, n.y, rot); LABELS.add(new float[] { c[0] - n.x, c[1] - n.y }); }
		LABEL_SPIN = rot; LABEL_ALPHA = a; LABEL_L = l;
	}

	private static void labelBox(Node n, float ox, float oy, float a) {
		// Both strings must be non-null; if both are empty, no box is drawn.
		if (n.t.isEmpty() && n.u.isEmpty()) return;
		float tw = LichMenuText.width(n.t, n.ts);
		float uw = n.u.isEmpty() ? 0.0F : LichMenuText.width(n.u, n.us);
		float bw = Math.max(tw, uw) + 6.0F;
		float bh = LichMenuText.height(n.ts) + (n.u.isEmpty() ? 0.0F : 2.0F + LichMenuText.height(n.us)) + 4.0F;
		// al 0 centres the box on tx, al 1 left-aligns it with 3 units of padding, and any other
		// value right-aligns it.
		float tx0 = n.al == 0 ? n.tx - bw / 2.0F : n.al == 1 ? n.tx - 3.0F : n.tx - bw + 3.0F;
		float by = n.ty - 2.0F;
		float ix = tx0 + ox, iy = by + oy;
		// Soft backing plate behind the label; ink mode adds a denser inner one.
		beam(ix + bw / 2.0F, iy + bh / 2.0F, bw + 22.0F, bh + 16.0F, 0F, ink ? 0x050505 : pal[5], (ink ? 0.95F : 0.62F) * a);
		if (ink) beam(ix + bw / 2.0F, iy + bh / 2.0F, bw + 8.0F, bh + 4.0F, 0F, 0x050505, (0.60F) * a);
	}

}
