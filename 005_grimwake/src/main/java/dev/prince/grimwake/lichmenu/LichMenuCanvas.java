package dev.prince.grimwake.lichmenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;

/** The menu's scene graph: nodes, track edges, text slots, chips and hit
 *  areas in canvas pixels, with label placement, written out as NBT by
 *  write(). */
public final class LichMenuCanvas
{
	/** Clear ring in canvas px around every node. */
	public static final float CLEAR = 4f;
	/** Minimum title size. */
	public static final float MIN_TITLE = 1f;

	/** Hit area. k: 0 = disc(a,b = centre, c = radius); 1 = aligned
	 *  rect(a,b,c,d); 2 = card (a,b = centre, c,d = extents, rot, z = draw
	 *  depth). sigil -1 by default; enabled false marks it as off. */
	public static final class Hit
	{
		public String id;
		public int k;
		public float a, b, c, d, rot, z;
		public int sigil = -1;
		public boolean enabled = true;
	}

	/** A menu node. Title and sub are kept separately; tx/ty/ts/us/align
	 *  hold the label placement's results. */
	public static final class Node
	{
		public String id;
		public String title = "", sub = "";
		public float x, y, r;
		public int kind, state;
		public int pip = -1, hit = -1;
		public class_1799 icon = class_1799.field_8037;
		public boolean tick, big, hoverOnly;
		public float tx, ty, ts, us;
		public int align;
		public int ring;
		public float deg;
		String action;
	}

	public final List<Node> nodes = new ArrayList<>();
	public final List<Hit> hits = new ArrayList<>();
	private final class_2499 edges = new class_2499(), texts = new class_2499();
	private final class_2499 chips = new class_2499(), extra = new class_2499();
	final List<float[]> busy = new ArrayList<>();
	public final List<float[]> wordBoxes = new ArrayList<>();
	public final List<String> warnings = new ArrayList<>();

	/** Register a static obstacle for label placement. */
	public void block(float x0, float y0, float x1, float y1)
	{
		busy.add(new float[]{ x0, y0, x1, y1 });
	}

	public int hitCircle(String id, float x, float y, float r)
	{
		Hit h = new Hit();
		h.id = id;
		h.k = 0;
		h.a = x;
		h.b = y;
		h.c = r;
		hits.add(h);
		// Hit indices are list positions stored in nodes ("h") and chips. Hits are only ever
		// appended, so the indices stay valid.
		return hits.size() - 1;
	}

	public int hitRect(String id, float x0, float y0, float x1, float y1)
	{
		Hit h = new Hit();
		h.id = id;
		h.k = 1;
		h.a = x0;
		h.b = y0;
		h.c = x1;
		h.d = y1;
		hits.add(h);
		return hits.size() - 1;
	}

	/** Card hit: centre, extents, rotation, draw depth. */
	public int hitCard(String id, float cx, float cy, float w, float h,
		float rot, float z)
	{
		Hit hit = new Hit();
		hit.id = id;
		hit.k = 2;
		hit.a = cx;
		hit.b = cy;
		hit.c = w;
		hit.d = h;
		hit.rot = rot;
		hit.z = z;
		hits.add(hit);
		return hits.size() - 1;
	}

	/** Node on ring/deg; sized and styled by kind, and given a hit disc
	 *  when it has an action. */
	public Node node(String id, int ring, float deg, int kind, int state,
		class_1799 icon, String title, String sub, String action)
	{
		// ring must be a valid RING index. at() passes 1 just to satisfy this.
		float rad = LichMenuLayout.RING[ring];
		Node n = new Node();
		n.id = id;
		n.x = LichMenuLayout.nodeX(rad, deg);
		n.y = LichMenuLayout.nodeY(rad, deg);
		n.kind = kind;
		n.state = state;
		n.icon = icon == null ? class_1799.field_8037 : icon;
		n.title = title == null ? "" : title;
		n.sub = sub == null ? "" : sub;
		n.action = action;
		n.ring = ring;
		n.deg = deg;
		// Disc radius by kind: 25, 18 or 13, and 10 for any other kind.
		n.r = switch (kind)
		{
			case 0 -> 25f;
			case 1 -> 18f;
			case 2 -> 13f;
			default -> 10f;
		};
		n.ts = switch (kind)
		{
			case 0 -> 1.95f;
			case 1 -> 1.45f;
			default -> 1.12f;
		};
		n.us = 1.08f;
		nodes.add(n);
		if (action != null)
			n.hit = hitCircle("n:" + id, n.x, n.y, n.r + CLEAR);
		return n;
	}

	/** Node at an absolute spot, off the rings (ring -1). */
	public Node at(String id, float x, float y, int kind, int state,
		class_1799 icon, String title, String sub, String action)
	{
		// The action is passed as null so node() adds no hit at the ring position. The hit is
		// added below at the real spot instead.
		Node n = node(id, 1, 0f, kind, state, icon, title, sub, null);
		n.x = x;
		n.y = y;
		n.action = action;
		// Ring -1 keeps the node out of autoBranches, which only wires rings 1-4.
		n.ring = -1;
		if (action != null)
			n.hit = hitCircle("n:" + id, x, y, n.r + CLEAR);
		return n;
	}

	/** One track segment, stored as quarter-pixel int points. knot is
	 *  false for a radial line from the centre ring (no parent) and true
	 *  when the segment comes from a parent node. */
	public void branch(Node parent, Node child, int ring, float deg,
		int parentRing, float parentDeg, boolean lit)
	{
		ArrayList<float[]> pts = new ArrayList<>();
		if (parent == null)
		{
			// Radial line from the centre ring to the child.
			pts.add(new float[]{ LichMenuLayout.nodeX(LichMenuLayout.RING[0] + 4, deg),
				LichMenuLayout.nodeY(LichMenuLayout.RING[0] + 4, deg) });
			// Stops child.r + 6 short of the child's ring so the line ends before the node disc.
			pts.add(new float[]{ LichMenuLayout.nodeX(LichMenuLayout.RING[ring] - child.r - 6, deg),
				LichMenuLayout.nodeY(LichMenuLayout.RING[ring] - child.r - 6, deg) });
		}
		else
		{
			// Out from the parent to the mid ring, along it to our degree,
			// then out to the child.
			float r0 = LichMenuLayout.RING[parentRing] + parent.r + 6;
			float r1 = LichMenuLayout.RING[ring] - child.r - 6;
			float mid = (LichMenuLayout.RING[parentRing] + LichMenuLayout.RING[ring]) / 2f;
			pts.add(new float[]{ LichMenuLayout.nodeX(r0, parentDeg),
				LichMenuLayout.nodeY(r0, parentDeg) });
			pts.add(new float[]{ LichMenuLayout.nodeX(mid, parentDeg),
				LichMenuLayout.nodeY(mid, parentDeg) });
			// One arc point per 4 degrees, with at least one. A 30-degree turn gives 7 points, and
			// the last lands exactly on deg.
			int steps = Math.max(1, (int)(Math.abs(deg - parentDeg) / 4f));
			for (int i = 1; i <= steps; i++)
			{
				float dg = parentDeg + (deg - parentDeg) * i / steps;
				pts.add(new float[]{ LichMenuLayout.nodeX(mid, dg),
					LichMenuLayout.nodeY(mid, dg) });
			}
			pts.add(new float[]{ LichMenuLayout.nodeX(r1, deg),
				LichMenuLayout.nodeY(r1, deg) });
		}
		int[] coords = new int[pts.size() * 2];
		for (int i = 0; i < pts.size(); i++)
		{
			// Quarter pixels: 100.3 becomes round(401.2) = 401.
			coords[i * 2] = Math.round(pts.get(i)[0] * 4f);
			coords[i * 2 + 1] = Math.round(pts.get(i)[1] * 4f);
		}
		class_2487 seg = new class_2487();
		seg.method_10566("p", new class_2495(coords));
		seg.method_10569("s", lit ? 1 : 0);
		seg.method_10556("knot", parent != null);
		edges.add(seg);
	}

	/** Wire every node on rings 1-4 to the nearest-degree node on the
	 *  closest inner ring that has any; ring 1 nodes get a radial line. */
	public void autoBranches()
	{
		for (Node n : nodes)
		{
			if (n.ring < 1 || n.ring > 4) continue;
			if (n.ring == 1)
			{
				branch(null, n, n.ring, n.deg, 0, 0f, owned(n));
				continue;
			}
			Node p = null;
			// Walks inward to the first ring that has any node. Within that ring, the smallest
			// degree gap wins, and ties keep the earlier node.
			for (int r = n.ring - 1; r >= 1 && p == null; r--)
			{
				float best = 999f;
				for (Node m : nodes)
				{
					if (m.ring != r) continue;
					float d = Math.abs(m.deg - n.deg);
					if (d < best)
					{
						best = d;
						p = m;
					}
				}
			}
			// No inner node: radial line from the centre ring.
			if (p == null)
			{
				branch(null, n, n.ring, n.deg, 0, 0f, owned(n));
				continue;
			}
			// The track is lit only when both ends are owned.
			branch(p, n, n.ring, n.deg, p.ring, p.deg, owned(n) && owned(p));
		}
	}

	// States 2, 3 and 5 count as owned.
	static boolean owned(Node n)
	{
		return n.state == 2
			|| n.state == 3
			|| n.state == 5;
	}

	/** Record a text slot. a: 0 centre, 1 left-at-x, 2 right-at-x. */
	public void text(String t, float x, float y, float scale, int role,
		int align, boolean backing)
	{
		// Null or empty text records nothing, not even a word box.
		if (t == null || t.isEmpty()) return;
		class_2487 s = new class_2487();
		s.method_10582("t", t);
		s.method_10548("x", x);
		s.method_10548("y", y);
		s.method_10548("s", scale);
		s.method_10569("c", role);
		s.method_10569("a", align);
		s.method_10556("bk", backing);
		texts.add(s);
		float w = LichMenuText.width(t, scale), h = LichMenuText.height(scale);
		// Here y is the text's vertical centre, unlike label ty, which is the top. For example, w
		// 40 at x 100 with align 0 spans 80 to 120.
		float x0 = align == 0 ? x - w / 2f : align == 1 ? x : x - w;
		wordBoxes.add(new float[]{ x0, y - h / 2f, x0 + w, y + h / 2f });
	}

	/** Record a chip and block its area. Returns its hit index, or -1 when
	 *  id is null (no hit area). */
	public int chip(String id, String label, float x0, float y0, float x1,
		float y1, int state, float scale)
	{
		// The hit area is added first so its index can be stored in the chip.
		int h = id == null ? -1 : hitRect(id, x0, y0, x1, y1);
		class_2487 s = new class_2487();
		s.method_10548("x0", x0);
		s.method_10548("y0", y0);
		s.method_10548("x1", x1);
		s.method_10548("y1", y1);
		// The label is cut to 8 px less than the chip width.
		s.method_10582("t", LichMenuText.cut(label, x1 - x0 - 8f, scale));
		s.method_10569("s", state);
		s.method_10569("h", h);
		s.method_10548("k", scale);
		chips.add(s);
		// Chips and block() must come before placeLabels, or labels may overlap them.
		block(x0, y0, x1, y1);
		return h;
	}

	/** Add a custom compound to the "extra" list. */
	public void extra(class_2487 seg)
	{
		extra.add(seg);
	}

	// ── label placement: bubble slots -> title-only slots -> hover tab ──

	/** Place every node's title+sub: try narrowing widths over the bubble
	 *  slots, then title-only slots, then a hover-only tab. Nodes and
	 *  placed labels are recorded in `busy` so labels don't overlap. */
	public void placeLabels()
	{
		for (Node n : nodes)
		{
			// Every node is blocked up front, so no label lands on a node that is placed later.
			busy.add(new float[]{ n.x - n.r - CLEAR, n.y - n.r - CLEAR,
				n.x + n.r + CLEAR, n.y + n.r + CLEAR });
		}

		// Big nodes first, then by kind.
		ArrayList<Node> order = new ArrayList<>(nodes);
		// Big nodes first, then lower kind. The sort is stable, so equal nodes keep list order.
		order.sort((a, b) -> {
			if (a.big != b.big) return Boolean.compare(b.big, a.big); // big first
			return Integer.compare(a.kind, b.kind);
		});
		for (Node n : order)
		{
			// A node with no text keeps the label fields set by node().
			if (n.title.isEmpty() && n.sub.isEmpty()) continue;
			float[] rooms = { 230f, 160f, 120f, 90f };
			boolean braced = false;
			float ts = n.ts;
			// Narrowing widths × bubble slots; first collision-free slot wins.
			for (float room : rooms)
			{
				// Sub scale is clamped between 0.9 and 0.8 × ts. Kind 0: min(1.08, 1.56) = 1.08.
				// Kind 2: 0.896, raised to 0.9.
				float us = Math.max(0.9f, Math.min(n.us, ts * 0.8f));
				String ct = LichMenuText.cut(n.title, room, ts);
				String cu = LichMenuText.cut(n.sub, room, us);
				float tw = LichMenuText.width(ct, ts);
				float uw = cu.isEmpty() ? 0f : LichMenuText.width(cu, us);
				float w = Math.max(tw, uw);
				// Title height, plus a 2 px gap and the sub height when there is a sub.
				float h = LichMenuText.height(ts)
					+ (cu.isEmpty() ? 0f : 2f + LichMenuText.height(us));
				// Below, shifted outward, beside-below, above, then sides.
				boolean left = n.x < 636f;
				// Nodes left of x 636 shift their labels leftward, others rightward.
				float out = left ? -1f : 1f;
				float[][] slots = new float[][]{
					{ n.x - w / 2f, n.y + n.r + CLEAR + 2f },
					{ n.x - w / 2f + out * w * 0.30f, n.y + n.r + CLEAR + 2f },
					{ n.x - w / 2f + out * w * 0.48f, n.y + n.r + CLEAR + 2f },
					{ left ? n.x - n.r - CLEAR - w : n.x + n.r + CLEAR,
						n.y + n.r * 0.866f + CLEAR + 1f },
					{ n.x - w / 2f, n.y - n.r - CLEAR - 2f - h },
					left ? new float[]{ n.x - n.r - CLEAR - 2f - w, n.y - h / 2f }
						: new float[]{ n.x + n.r + CLEAR + 2f, n.y - h / 2f },
					left ? new float[]{ n.x + n.r + CLEAR + 2f, n.y - h / 2f }
						: new float[]{ n.x - n.r - CLEAR - 2f - w, n.y - h / 2f },
				};
				for (int si = 0; si < slots.length; si++)
				{
					float[] s = slots[si];
					if (fits(s[0], s[1], s[0] + w, s[1] + h))
					{
						commit(n, ct, cu, ts, us, s[0], s[1], w, h, tw, uw, si);
						braced = true;
						break;
					}
				}
				// Wider rooms are tried first, and the first room with a free slot wins.
				if (braced) break;
			}
			if (!braced)
			{
				// Title only, over fewer slots.
				float[] titleRooms = { 160f, 110f, 80f };
				for (float room : titleRooms)
				{
					String ct = LichMenuText.cut(n.title, room, ts);
					float w = LichMenuText.width(ct, ts);
					float h = LichMenuText.height(ts);
					boolean left = n.x < 636f;
					float[][] slots = new float[][]{
						{ n.x - w / 2f, n.y + n.r + CLEAR + 2f },
						{ n.x - w / 2f, n.y - n.r - CLEAR - 2f - h },
						left ? new float[]{ n.x - n.r - CLEAR - 2f - w, n.y - h / 2f }
							: new float[]{ n.x + n.r + CLEAR + 2f, n.y - h / 2f },
						left ? new float[]{ n.x + n.r + CLEAR + 2f, n.y - h / 2f }
							: new float[]{ n.x - n.r - CLEAR - 2f - w, n.y - h / 2f },
					};
					// These indices run 0-3, so commit always centres them. tx is still the box's
					// middle.
					for (int si = 0; si < slots.length && !braced; si++)
					{
						float[] s = slots[si];
						if (fits(s[0], s[1], s[0] + w, s[1] + h))
						{
							commit(n, ct, "", ts, 0.9f, s[0], s[1], w, h, w, 0, si);
							braced = true;
						}
					}
					if (braced) break;
				}
			}
			if (!braced)
			{
				// Hover-only tab below the node, title only.
				String ct = LichMenuText.cut(n.title, 110f, ts);
				LichMenuText.width(ct, ts);
				LichMenuText.height(ts);
				// The tab has no fits check and adds no busy box, so it may overlap other labels.
				n.hoverOnly = true;
				n.title = ct;
				n.sub = "";
				n.ts = ts;
				n.us = 0.9f;
				n.align = 0;
				n.tx = n.x;
				n.ty = n.y + n.r + CLEAR + 2f;
			}
		}

	}

	/** Whether a box lies inside the canvas margins and clear of `busy`. */
	private boolean fits(float x0, float y0, float x1, float y1)
	{
		// Boxes must lie within x 8 to 1272 and y 6 to 714.
		if (x0 < 8 || y0 < 6 || x1 > 1272f
			|| y1 > 714f) return false;
		for (float[] b : busy)
			if (x0 < b[2] && x1 > b[0] && y0 < b[3] && y1 > b[1]) return false;
		return true;
	}

	/** Commit a label slot: node answers, busy box and word boxes. */
	private void commit(Node n, String ct, String cu, float ts, float us,
		float x0, float y0, float w, float h, float tw, float uw, int slot)
	{
		n.title = ct;
		n.sub = cu;
		n.ts = ts;
		n.us = us;
		// Slots 0-4 are centred. A side box ending at or left of the node is right-aligned so its
		// text sits against the node, otherwise it is left-aligned.
		n.align = slot < 5 ? 0 : x0 + w <= n.x ? 2 : 1;
		n.tx = n.align == 0 ? x0 + w / 2f : n.align == 1 ? x0 : x0 + w;
		n.ty = y0;
		// Only busy boxes carry the CLEAR margin, so labels stay at least 4 px apart.
		busy.add(new float[]{ x0 - CLEAR, y0 - CLEAR,
			x0 + w + CLEAR, y0 + h + CLEAR });
		float tx0 = n.align == 0 ? n.tx - tw / 2f : n.align == 1 ? n.tx : n.tx - tw;
		wordBoxes.add(new float[]{ tx0, y0, tx0 + tw, y0 + LichMenuText.height(ts) });
		if (!cu.isEmpty())
		{
			float ux0 = n.align == 0 ? n.tx - uw / 2f : n.align == 1 ? n.tx : n.tx - uw;
			// The sub starts 2 px below the title, matching the height used when the slot was
			// sized.
			float uy = y0 + LichMenuText.height(ts) + 2f;
			wordBoxes.add(new float[]{ ux0, uy, ux0 + uw, uy + LichMenuText.height(us) });
		}
	}

	public void write(class_2487 out)
	{
		class_2499 ns = new class_2499();
		for (Node n : nodes)
		{
			class_2487 s = new class_2487();
			s.method_10548("x", n.x);
			s.method_10548("y", n.y);
			s.method_10548("r", n.r);
			s.method_10569("k", n.kind);
			s.method_10569("s", n.state);
			// Icon saved as a single-count stack.
			s.method_10566("i", (n.icon.method_7960() ? class_1799.field_8037 : n.icon.method_46651(1))
				.method_7953(new class_2487()));
			s.method_10582("t", n.title);
			s.method_10582("u", n.sub);
			s.method_10548("tx", n.tx);
			s.method_10548("ty", n.ty);
			s.method_10548("ts", n.ts);
			s.method_10548("us", n.us);
			s.method_10569("al", n.align);
			s.method_10569("pip", n.pip);
			// Index into the "hits" list written below, or -1 for none. hits is written in list
			// order so these indices hold.
			s.method_10569("h", n.hit);
			s.method_10556("tick", n.tick);
			s.method_10556("big", n.big);
			s.method_10556("ho", n.hoverOnly);
			ns.add(s);
		}
		out.method_10566("nodes", ns);
		out.method_10566("edges", edges);
		out.method_10566("texts", texts);
		out.method_10566("chips", chips);
		out.method_10566("extra", extra);
		class_2499 hs = new class_2499();
		for (Hit h : hits)
		{
			class_2487 s = new class_2487();
			s.method_10582("id", h.id);
			s.method_10569("k", h.k);
			s.method_10548("a", h.a);
			s.method_10548("b", h.b);
			s.method_10548("c", h.c);
			s.method_10548("d", h.d);
			s.method_10548("rot", h.rot);
			s.method_10569("sg", h.sigil);
			s.method_10556("on", h.enabled);
			hs.add(s);
		}
		out.method_10566("hits", hs);
	}
}
