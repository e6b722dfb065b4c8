/*
 * Lays out the reliquary's ship-styled page on a WorldMenu. build places the frame item, fifteen
 * port slots from the stash's current rows, category and page controls, action chips and the
 * foresail card, each as keyed sprites, text and hit buttons. Positions are written in sprite
 * pixels and turned into world units by mx and my, with depth taken from the Z_ constants. Keys
 * stay the same between builds, so a rebuild overwrites elements in place, and elements that a new
 * state leaves out are removed by key. controls and pairs describe button rectangles and
 * overlapping element pairs as plain strings in the same sprite pixels.
 */
package dev.prince.grimwake.cthulhu.reliquary;

import dev.prince.grimwake.OriginAbilityStorage;
import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.worldmenu.Button;
import dev.prince.grimwake.worldmenu.WorldMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Leviathan page of the reliquary: a galleon whose fifteen gunports hold the
 * stored stacks. Every button keeps the id ReliquaryPage gives it, so this page
 * only changes how the stash is presented.
 */
final class LeviathanPage {
	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private LeviathanPage () {}

	/**
	 * World units per sprite pixel: a 100 px span becomes 0.336 world units.
	 */
	static final double K = 0.00336;
	/** Sprite (OX, OY) maps to world (0, -LIFT). */
	static final double OX = 628, OY = 368;
	/**
	 * Lowers every converted point by this many world units, which puts the origin pixel at world
	 * y -0.16.
	 */
	static final double LIFT = 0.16;
	/**
	 * Depth planes from the frame (0.205) down to text (0.166); boxes treats a positive VISUAL_Z
	 * minus the eye depth as the plane lying ahead, so the lower layers sit nearer the eye and are
	 * drawn over the higher ones.
	 */
	static final double Z_FRAME = 0.205, Z_ART = 0.19, Z_RING = 0.186, Z_ITEM = 0.172,
			Z_STAR = 0.169, Z_TEXT = 0.166;

	/** Depth of the plane the page's sprites are drawn on. */
	static final double VISUAL_Z = Z_ART;
	/** Farthest distance a hit box may sit from the eye before it is pulled closer. */
	static final double HIT_REACH = 1.9;
	/** Depth of hit boxes that need no pulling. */
	static final double HIT_Z = 0.12;
	/** Widest single hit slab. */
	static final float MAX_HIT = 0.12F;
	static final double FOOT = 648.0;

	/**
	 * Converts a sprite x to world across; px 728 gives (728 - 628) * 0.00336 = 0.336.
	 */
	static double mx (double px) {
		return (px - OX) * K;
	}

	/**
	 * Sprite y grows downward while world y grows upward, hence OY - py; py 368 gives -0.16 and py
	 * 268 gives 0.336 - 0.16 = 0.176.
	 */
	static double my (double py) {
		return (OY - py) * K - LIFT;
	}

	/* The broadside, in sprite space: five ports across and three down. */
	static final double[] COLS = {358, 448, 538, 628, 718};
	/**
	 * Row centres of the three port rows; port i uses COLS[i % 5] and ROWS[i / 5].
	 */
	static final double[] ROWS = {276, 368, 460};
	/**
	 * Port radius in sprite px: ring hit boxes reach PR + 1 from the centre and the name strip
	 * starts PR + 5 below it.
	 */
	static final double PR = 30.0;

	/**
	 * Frame key; pairs names the same key when it lists card text drawn over the tablet.
	 */
	static final String K_FRAME = "rq-tablet";

	/**
	 * Packed colour ints for text and backgrounds, passed straight to the text style or
	 * background.
	 */
	static final int GOLD = 14267226;
	static final int GOLD_LIGHT = 15060114;
	static final int AQUA = 5636095;
	static final int ENCH = 11053224;
	static final int PURPLE = 12487935;
	static final int CORAL = 16743008;
	static final int ON_LIT = 266778;
	static final int WHITE = 15792895;
	static final int INK_BG = -670756841;

	/**
	 * Turns text size k into a menu scale; k = 4 gives 0.00336 * 4 / 2 / 0.025 = 0.2688.
	 */
	static float scale (double k) { return (float)(K * k / 2.0 / 0.025); }

	/**
	 * Text width in sprite px at size k, half the measured advance per unit of k, so size 2 equals
	 * the advance itself.
	 */
	static double width (String s, double k) {
		return ReliquaryPage.advance(s) * k / 2.0;
	}

	/** A viewer-facing word. align 0 = left edge at xPx, 1 = centred on xPx, 2 = right edge at xPx. */
	static void word (WorldMenu m, String key, net.minecraft.class_2561 text, String plain, double xPx,
			double topPx, double k, int align, int bg) {
		// The text is placed centre-aligned, so the centre is worked out from the alignment; align
		// 0 at xPx 364 with a 100 px word gives a centre at 414.
		double w = width(plain, k);
		double cx = align == 0 ? xPx + w / 2 : align == 2 ? xPx - w / 2 : xPx;
		// Moves the top edge down by 5k to reach the vertical centre of one line.
		m.text(key, text, mx(cx), my(topPx + 10 * k / 2), Z_TEXT, scale(k))
				.background(bg).lineWidth(4000).align("center").spin(0).light(15);
	}

	static void word (WorldMenu m, String key, String s, double xPx, double topPx, double k, int rgb, int align) {
		// Colours a plain string with rgb and draws it with no background (0).
		word(m, key, net.minecraft.class_2561.method_43470(s)
				.method_27694(st -> st.method_36139(rgb)), s, xPx, topPx, k, align, 0);
	}

	/** Trims s to fit maxPx, ending it with "..." when anything was cut. */
	static String cut (String s, double maxPx, double k) {
		// Text that already fits comes back unchanged, with no ellipsis.
		if (width(s, k) <= maxPx) {
			return s;
		}
		// Drops one character at a time, then any trailing spaces, until the text plus "..." fits.
		// It stops at one character, so a very narrow maxPx can still give an overlong result.
		while (s.length() > 1 && width(s + "...", k) > maxPx) {
			s = s.substring(0, s.length() - 1).stripTrailing();
		}
		return s + "...";
	}

	/** Breaks s at words into at most {@code lines} lines; the last carries "..." if s outruns them. */
	static List<String> wrap (String s, double maxPx, double k, int lines) {
		// Fills lines greedily, word by word. A word that does not fit closes the current line and
		// starts the next one, and a single word wider than maxPx still gets a line of its own,
		// cut at the end.
		java.util.ArrayList<String> out = new java.util.ArrayList<>();
		String line = "";
		// Blank or empty input splits to one empty word that adds nothing, so the result is an
		// empty list.
		for (String w : s.strip().split("\\s+")) {
			String next = line.isEmpty() ? w : line + " " + w;
			if (width(next, k) <= maxPx) {
				line = next;
				continue;
			}
			if (!line.isEmpty()) {
				out.add(line);
			}
			line = w;
			// Once `lines` lines are closed, the loop stops with the word that overflowed held in
			// line; any later words are dropped.
			if (out.size() == lines) {
				break;
			}
		}
		if (out.size() < lines && !line.isEmpty()) {
			out.add(line);
		} else if (!line.isEmpty() && out.size() == lines) {
			String last = out.get(lines - 1);
			out.set(lines - 1, cut(last + " " + line + " ...", maxPx, k));
		}
		// A second pass trims any line that is still too wide, such as a single long word.
		for (int i = 0; i < out.size(); i++) {
			out.set(i, cut(out.get(i), maxPx, k));
		}
		return out;
	}

	/**
	 * The page's sprites are ship items told apart by CustomModelData; the tint is masked to its
	 * low 24 bits.
	 */
	static class_1799 art (int cmd, int rgb) {
		class_1799 stack = new class_1799(LeviathanShip.item());
		class_2487 n = stack.method_7948();
		n.method_10569("CustomModelData", cmd);
		n.method_10569("rgb", rgb & 0xFFFFFF);
		return stack;
	}

	/** A sprite at sprite-space centre (cxPx, cyPx), in its own pixel size. */
	static void picture (WorldMenu m, String key, int cmd, int rgb, double cxPx, double cyPx, double z) {
		// Sizes the sprite in world units as its pixel size times K, so it matches sprite-space
		// placement; cmd must index LeviathanArt.SIZE.
		float[] size = LeviathanArt.SIZE[cmd];
		m.item(key, art(cmd, rgb), mx(cxPx), my(cyPx), z, 1)
				.itemMode("gui").scale((float)(size[0] * K), (float)(size[1] * K), 0.02F).light(15);
	}

	/** Eye position relative to the anchor, in the page's frame (across / up / depth). */
	static double[] eye (WorldMenu menu) {
		// Works from the offset between the owner's eye and the menu anchor.
		class_243 d = menu.owner().method_33571().method_1020(menu.anchor());
		class_243 r = menu.right();
		// Projects onto the page frame: across is the horizontal dot product with right, up is the
		// raw y, and depth is the cross term. With right = (1, 0, 0), across is d.x and depth is
		// -d.z.
		return new double[] {d.field_1352 * r.field_1352 + d.field_1350 * r.field_1350, d.field_1351,
				d.field_1352 * r.field_1350 - d.field_1350 * r.field_1352};
	}

	/** Splits a sprite-px rect into hit slabs no wider than MAX_HIT. When the page
	 *  plane lies farther ahead than HIT_REACH, each slab is pulled toward the eye
	 *  along its own ray so it stays within reach. */
	static void boxes (WorldMenu m, String key, String id, double x0Px, double y0Px, double x1Px,
			double y1Px, String hoverPiece, class_1799 hoverStack) {
		double left = mx(x0Px), right = mx(x1Px), top = my(y0Px), bottom = my(y1Px);
		float width = (float)(right - left), height = (float)(top - bottom);
		// The small epsilon stops an exact multiple from adding a slab through float error. A 62
		// px port box is 0.20832 wide, giving ceil(1.736) = 2 slabs of 0.10416.
		int count = Math.max(1, (int)Math.ceil(width / MAX_HIT - 0.0001));
		float chunk = width / count;
		double[] e = eye(m);
		double ahead = VISUAL_Z - e[2];
		// k is the fraction of the eye-to-plane distance that a slab keeps. A plane 3.8 ahead
		// gives k = 0.5, and a plane 0.3 or less ahead keeps k = 1.
		double k = ahead > 0.3 ? Math.min(1.0, HIT_REACH / ahead) : 1.0;
		for (int part = 0; part < count; part++) {
			double cx = left + chunk * (part + 0.5);
			double cy = (top + bottom) / 2;
			// Every slab shares id, so any of them fires the same action; only the first uses the
			// bare key. A pulled slab sits at fraction k along the ray from the eye to its centre,
			// and its size is scaled by k so it covers the same view. An unpulled slab sits at
			// HIT_Z.
			Button b = m.button(part == 0 ? key : key + "-hit-" + part, id,
					e[0] + (cx - e[0]) * k, e[1] + (cy - e[1]) * k, k < 1.0 ? e[2] + ahead * k : HIT_Z,
					(float)(chunk * k), (float)(height * k));
			// Hover art is attached only when both the piece key and the stack are given, so
			// callers pass null for no hover.
			if (hoverPiece != null && hoverStack != null) {
				b.hoverItem(hoverPiece, hoverStack);
			}
		}
	}

	/* The theme, clamped to the themes this menu knows. */
	static int theme (ReliquaryStash.Open s) {
		// A theme of -1 becomes 0, and one past the end becomes NUM_THEMES - 1, so the RIM, SOFT
		// and THEME_NAMES lookups stay in range.
		return Math.max(0, Math.min(CthulhuMenu.NUM_THEMES - 1, s.theme));
	}

	/** Rewords the shared reliquary messages in the ship's terms. */
	static String shown (String msg) {
		// A null message becomes "" so callers can test isBlank without a null check.
		if (msg == null) {
			return "";
		}
		// Plain substring replacements, applied in order to any message that contains them.
		return msg.replace(" SUNK INTO THE RELIQUARY", " TAKEN ABOARD")
				.replace(" STACKS SUNK FROM YOUR BAG", " STACKS TAKEN ABOARD FROM YOUR BAG")
				.replace("EVERY NICHE IS FULL", "EVERY GUNPORT IS FULL")
				.replace("THE TIDE CARRIES YOUR BAG IN...", "THE TIDE CARRIES YOUR BAG ABOARD...");
	}

	/** The tablet frame item; its nbt carries the theme, rim colour and the ship's animation state. */
	static class_1799 frame (ReliquaryStash.Open s, LeviathanShip.Extra x, int t, int rim) {
		class_1799 st = new class_1799(LeviathanShip.item());
		class_2487 n = st.method_7948();
		n.method_10556("lv", true);
		n.method_10569("th", t);
		n.method_10569("rgb", rim & 0xFFFFFF);
		n.method_10544("id", x.id);
		n.method_10544("op", x.openAt);
		n.method_10544("pg", x.pageAt);
		// With no landed stack (landed below 0), the store time is written as -1 instead of
		// storeAt.
		n.method_10544("st", x.landed >= 0 ? x.storeAt : -1L);
		n.method_10569("sp", x.landed);
		n.method_10544("sl", x.slamAt);
		n.method_10569("lp", x.slamPort);
		return st;
	}

	static void build (ReliquaryStash.Open s, WorldMenu m, LeviathanShip.Extra x) {
		int t = theme(s);
		int rim = CthulhuMenu.RIM[t], soft = CthulhuMenu.SOFT[t];
		// Secondary text colour: soft mixed with a fixed colour, used for dimmed labels and dead
		// arrows.
		int muted = CthulhuMenu.mix(soft, 0x28323C, 0.45F);
		long now = LeviathanShip.now(s);

		// The frame is centred on the origin column, and my(368) puts it at world y -0.16.
		m.item(K_FRAME, frame(s, x, t, rim), 0, my(368), Z_FRAME, 1).itemMode("fixed").light(15);

		String cargo = "CARGO " + s.used + " / " + s.capacity;
		word(m, "lv-cargo", cargo, 364, 204, 4, GOLD, 0);
		int free = Math.max(0, s.capacity - s.used);
		// The free count follows the cargo label after a 14 px gap, and a negative free count
		// shows as 0.
		word(m, "lv-free", free + " FREE", 364 + width(cargo, 4) + 14, 206, 3, soft, 0);

		// Picks 0 to 24 notches: 10 of 40 used gives round(0.25 * 24) = 6, used above capacity
		// clamps to 24, and zero capacity gives 0.
		int notches = s.capacity <= 0 ? 0 : (int)Math.round(Math.min(1, s.used / (double)s.capacity) * 24);
		if (s.used > 0 && notches == 0) {
			notches = 1; // some is never read as none
		}
		// One of 25 gauge sprites, from 31 to 55, chosen by the notch count.
		picture(m, "lv-gauge", 31 + notches, rim, 572.8, 229, Z_ART);

		boolean finding = x.finding();
		// Port 7, for example, sits at COLS[2] = 538 and ROWS[1] = 368. Ports at or beyond the row
		// count stay empty rings.
		for (int i = 0; i < 15; i++) {
			double cx = COLS[i % 5], cy = ROWS[i / 5];
			boolean filled = i < s.rows.size();
			/* A port lights while a find is active, or briefly after a stack lands in it. */
			boolean lit = filled && (finding || i == x.landed && now < x.landedUntil);
			// Every port gets a ring, whether or not it holds a stack.
			picture(m, "lv-ring-" + i, lit ? 27 : 26, rim, cx, cy, Z_RING);
			if (!filled) {
				continue;
			}
			OriginAbilityStorage.Row row = s.rows.get(i);
			class_1799 stack = ReliquaryPage.stackOf(row);
			int n = ReliquaryPage.countOf(row, stack);
			class_1799 icon = stack.method_7972();
			// An empty stack is replaced by a placeholder item so the port still shows an icon.
			if (icon.method_7960()) {
				icon = new class_1799(class_1802.field_8077);
			}
			// The icon copy is set to one, and the real count is drawn separately as lv-count.
			icon.method_7939(1);
			m.item("lv-icon-" + i, icon, mx(cx), my(cy - 1.0), Z_ITEM, 0.10752F)
					.itemMode("gui").spin(180).light(15);
			// The count appears only above one, right-aligned near the ring's lower right on the
			// INK_BG background.
			if (n > 1) {
				word(m, "lv-count-" + i, net.minecraft.class_2561.method_43470(Integer.toString(n))
						.method_27694(st -> st.method_36139(0xFFFFFF)), Integer.toString(n),
						cx + PR - 3, cy + PR - 3 - 14, 4, 2, INK_BG);
			}
			// A gw_keep flag in the row data adds a star near the port's upper left.
			if (row.data().method_10577("gw_keep")) {
				m.item("lv-star-" + i, new class_1799(class_1802.field_8137),
						mx(cx - PR + 9), my(cy - PR + 9), Z_STAR, 0.03696F)
						.itemMode("gui").spin(180).light(15);
			}
			picture(m, "lv-strip-" + i, lit ? 30 : 29, rim, cx, cy + PR + 5 + 7.75, Z_ART);
			String nm = stack.method_7960() ? "Unknown" : stack.method_7964().getString();
			// Names are cut to 78 px at size 3 to fit the strip under the port.
			String shownName = cut(nm, 78, 3);
			word(m, "lv-name-" + i, net.minecraft.class_2561.method_43470(shownName)
					.method_27694(st -> st.method_36139(nameColor(stack)).method_10978(stack.method_7938())),
					shownName, cx, cy + PR + 5 + 2.5, 3, 1, 0);
			// The hit area reaches PR + 1 around the centre; hovering shows the lit ring art on
			// the ring's key.
			boxes(m, "lv-row-" + i, "row:" + i, cx - PR - 1, cy - PR - 1, cx + PR + 1,
					cy + PR + 1, "lv-ring-" + i, art(27, rim));
		}

		card(s, m, x);

		String[][] cats = {{"cat:all", "ALL"}, {"cat:weapons", "WEAPONS"}, {"cat:armor", "ARMOR"}};
		int[] catIds = {0, 2, 7}; // category ids for ALL / WEAPONS / ARMOR
		for (int c = 0; c < 3; c++) {
			boolean active = s.category == catIds[c];
			double y = 250 + 34 * c;
			// The active category chip gets no hover sprite and is labelled in ON_LIT.
			chip(m, cats[c][0], cats[c][1], active ? 19 : 17, active ? null : 18, 172, y, 148, 28,
					active ? ON_LIT : soft, rim, 4);
		}

		// prev is live past the first page, and next while another page follows.
		arrow(m, "prev", 172, 357, s.page > 0, true, rim, soft, muted);
		arrow(m, "next", 290, 357, s.page + 1 < s.pages, false, rim, soft, muted);
		String pg = ReliquaryPage.num(s.page + 1, s.pages) + " OF " + ReliquaryPage.num(s.pages, s.pages);
		word(m, "lv-page", pg, 246, 364, 4, soft, 1);
		word(m, "lv-gundeck", "GUNDECK", 246, 392, 3, muted, 1);

		/* Up to eight page lanterns, windowed around the current page: the current
		   page, pages holding matching cargo, and the rest each get their own
		   sprite; the current one has no button. */
		int win0 = s.pages > 8 ? Math.max(0, Math.min(s.page - 3, s.pages - 8)) : 0;
		// Runs before s.filtered is read for the lantern states below.
		LeviathanShip.narrowed(s, x);
		// Rounds up to whole decks of 15, so 31 matching stacks give 3.
		int cargoDecks = (s.filtered + 15 - 1) / 15;
		// The window shows at most eight pages. With 20 pages, page 10 gives win0 = min(7, 12) =
		// 7, so pages 7 to 14 show; page 1 gives 0, and page 19 gives 12.
		for (int j = 0; j < Math.min(8, s.pages); j++) {
			int k = win0 + j;
			// Lanterns form a 4-by-2 grid at x offsets -54, -18, 18 and 54 around 246, on rows 424
			// and 462.
			double lx = 246 + (j % 4 - 1.5) * 36, ly = 424 + (j / 4) * 38;
			boolean cur = k == s.page;
			boolean full = k < cargoDecks;
			picture(m, "lv-lantern-" + j, cur ? 58 : full ? 57 : 56, rim, lx, ly, Z_ART);
			if (cur) {
				continue;
			}
			boxes(m, "lv-btn-pearl-" + j, "pearl:" + k, lx - 11, ly - 15, lx + 11, ly + 15,
					"lv-lantern-" + j, art(59, rim));
		}

		/* STORE HELD lights while a freshly stored stack is still landing. */
		boolean stored = x.landed >= 0 && now < x.landedUntil;
		// Sprite 3 while the landing lasts, sprite 1 otherwise.
		int held = stored ? 3 : 1;
		picture(m, "lv-chip-store-held", held, rim, 946, 273, Z_ART);
		word(m, "lv-label-store-held", "STORE HELD", 946, 273 - 13, 4, WHITE, 1);
		word(m, "lv-sub-store-held", "TAKE THE HELD STACK ABOARD", 946, 273 + 4, 3,
				CthulhuMenu.mix(WHITE, muted, 0.35F), 1);
		boxes(m, "lv-btn-store-held", "store-held", 784, 257, 1108, 289, "lv-chip-store-held",
				art(2, rim));

		chip(m, "store-bag", "STORE BAG", 4, 5, 776, 298, 166, 28, soft, rim, 4);
		// During a find, the label shows the find text, cut to 142 px at size 3.
		String findLabel = finding ? cut("FIND: " + x.findLabel, 142, 3) : "FIND HELD";
		chip(m, "find", findLabel, finding ? 6 : 4, 5, 950, 298, 166, 28,
				finding ? ON_LIT : soft, rim, finding ? 3 : 4);

		/* The letter strip: previous arrow, current letter, next arrow. */
		picture(m, "lv-chip-letter-prev", 10, rim, 791, 346, Z_ART);
		// The label top sits 5.25 px above the centre, which is 7k/4 for k = 3, the same centring
		// chip uses.
		word(m, "lv-label-letter-prev", "◀", 791, 346 - 5.25, 3, soft, 1);
		boxes(m, "lv-btn-letter-prev", "letter-prev", 780, 335, 802, 357,
				"lv-chip-letter-prev", art(11, rim));
		// A letter of 0 means no letter is chosen.
		boolean lettered = x.letter != 0;
		picture(m, "lv-chip-letter", lettered ? 9 : 7, rim, 864, 346, Z_ART);
		word(m, "lv-label-letter", "LETTER: " + LeviathanShip.letterName(x.letter), 864, 346 - 5.25, 3,
				lettered ? ON_LIT : soft, 1);
		// The hover sprite is given only while no letter is chosen.
		boxes(m, "lv-btn-letter", "letter", 816, 335, 912, 357, "lv-chip-letter",
				lettered ? null : art(8, rim));
		picture(m, "lv-chip-letter-next", 10, rim, 937, 346, Z_ART);
		word(m, "lv-label-letter-next", "▶", 937, 346 - 5.25, 3, soft, 1);
		boxes(m, "lv-btn-letter-next", "letter-next", 926, 335, 948, 357,
				"lv-chip-letter-next", art(11, rim));

		// The label shows the sort name indexed by the owner's current sort.
		chip(m, "sort", cut("SORT: " + LeviathanShip.SORTS[LeviathanShip.sort(s.menu.owner())], 142, 3), 4, 5,
				958, 332, 166, 28, soft, rim, 3);

		/* Export ignores an active find or letter; the band says so and grows taller. */
		boolean ignored = finding || lettered;
		if (ignored) {
			picture(m, "lv-chip-export", 14, rim, 941, 386, Z_ART);
			word(m, "lv-label-export", "EXPORT ALL", 941, 371, 4, soft, 1);
			word(m, "lv-sub-export", "FIND / LETTER IGNORED", 941, 388, 3.5, muted, 1);
			boxes(m, "lv-btn-export", "export", 784, 369, 1098, 403,
					"lv-chip-export", art(16, rim));
		} else {
			// Category ids 2 and 7 are the WEAPONS and ARMOR ids used by the category chips.
			String lab = s.category == 2 ? "EXPORT: WEAPONS ONLY"
					: s.category == 7 ? "EXPORT: ARMOR ONLY" : "EXPORT: ALL CARGO";
			// The label is drawn at size 4 when it fits 306 px, otherwise at size 3.
			chip(m, "export", lab, 13, 15, 776, 366, 330, 28, soft, rim, width(lab, 4) <= 306 ? 4 : 3);
			// Clears the subline left by an earlier build in which find or letter was active.
			m.remove("lv-sub-export");
		}

		// The LAST block moves 10 px lower to clear the taller export band.
		double ly = ignored ? 414 : 404;
		word(m, "lv-last-head", "LAST", 778, ly, 3, rim, 0);
		String msg = shown(s.message);
		if (msg.isBlank()) {
			msg = "LOOK AT A GUNPORT TO READ IT HERE";
		}
		// Two lines are allowed, each 300 px minus the "LAST " heading and a 4 px gap.
		java.util.List<String> lines = wrap(msg,
				300 - width("LAST ", 3) - 4, 3, 2);
		for (int i = 0; i < 2; i++) {
			String key = "lv-last-" + i;
			if (i < lines.size()) {
				// A real message is drawn in soft, and the placeholder in muted.
				word(m, key, lines.get(i), 778 + width("LAST ", 3) + 4, ly + i * 14, 3,
						s.message != null && !s.message.isBlank() ? soft : muted, 0);
			} else {
				m.remove(key); // clear a line left over from a longer message
			}
		}

		chip(m, "close", "CLOSE", 20, 21, 236, 648, 100, 28, CORAL, rim, 4);
		chip(m, "menu", "ELDRITCH MENU", 22, 23, 342, 648, 190, 28, soft, rim, 4);
		picture(m, "lv-chip-theme-l", 10, rim, 553, 662, Z_ART);
		picture(m, "lv-chip-theme", 24, rim, 686, 662, Z_ART);
		picture(m, "lv-chip-theme-r", 10, rim, 823, 662, Z_ART);
		word(m, "lv-label-theme-l", "◀", 553, 662 - 5.25, 3, soft, 1);
		word(m, "lv-label-theme-r", "▶", 823, 662 - 5.25, 3, soft, 1);
		String tn = "THEME  " + CthulhuMenu.THEME_NAMES[t].toUpperCase(Locale.ROOT);
		// Size 4 when the theme label fits 204 px, otherwise size 3.
		double tk = width(tn, 4) <= 204 ? 4 : 3;
		// Raises the top by 7tk/4 to centre one line; tk = 4 gives 7 px.
		word(m, "lv-label-theme", tn, 686, 662 - 7 * tk / 4, tk, soft, 1);
		boxes(m, "lv-btn-theme", "theme", 542, 651, 834, 673, "lv-chip-theme", art(25, rim));
	}

	/** Rarity colour; enchanted common items read aqua. */
	static int nameColor (class_1799 stack) {
		// Takes the rarity's formatting; WHITE is the fallback when that formatting has no colour
		// value.
		class_124 rarity = stack.method_7932().field_8908;
		return stack.method_7942() && rarity == class_124.field_1068 ? AQUA
				: rarity.method_532() == null ? WHITE : rarity.method_532();
	}

	/** A pad sprite, its centred label and its hit box, inset from the pad's edges. */
	static void chip (WorldMenu m, String id, String label, int normal, Integer hover,
			double x, double y, double w, double h, int color, int rim, double k) {
		// Sprite, label and button share the id, and their keys are lv-chip-, lv-label- and
		// lv-btn- plus id.
		String key = "lv-chip-" + id;
		picture(m, key, normal, rim, x + w / 2, y + h / 2, Z_ART);
		word(m, "lv-label-" + id, label, x + w / 2, y + h / 2 - 7 * k / 4, k, color, 1);
		// The hit box is inset 6 px across and 3 px down. A 148-by-28 chip at (172, 250) gets a
		// box from 178 to 314 and from 253 to 275.
		boxes(m, "lv-btn-" + id, id, x + 6, y + 3, x + w - 6, y + h - 3, key,
				hover == null ? null : art(hover, rim));
	}

	/** A paging arrow; live/dead picks the sprite and label colour, and only a live arrow has a hover sprite. */
	static void arrow (WorldMenu m, String id, double x, double y, boolean live, boolean left, int rim,
			int soft, int muted) {
		// A 30-by-28 pad with its sprite centred at (x + 15, y + 14) and a 22-by-22 hit box from
		// (x + 4, y + 3).
		String key = "lv-chip-" + id;
		picture(m, key, live ? 10 : 12, rim, x + 15, y + 14, Z_ART);
		word(m, "lv-label-" + id, left ? "◀" : "▶", x + 15, y + 14 - 5.25, 3,
				live ? soft : muted, 1);
		boxes(m, "lv-btn-" + id, id, x + 4, y + 3, x + 26, y + 25, key,
				live ? art(11, rim) : null);
	}

	/* Every key the card may place; those not placed in a frame are removed. */
	static final String[] CARD_KEYS = {"lv-card-icon", "lv-card-star", "lv-card-name", "lv-card-l2",
			"lv-card-l3", "lv-card-tag0", "lv-card-tag1", "lv-card-tag2", "lv-card-e0", "lv-card-e1", "lv-card-keep",
			"lv-card-click", "lv-card-sub", "lv-card-hint0", "lv-card-hint1", "lv-card-hint2"};

	/** The foresail card: details of the hovered stack, or a hint when none is hovered. */
	static void card (ReliquaryStash.Open s, WorldMenu m, LeviathanShip.Extra x) {
		// Reads the theme colours the same way build does, so the card matches the rest of the
		// page.
		int t = theme(s);
		int rim = CthulhuMenu.RIM[t], soft = CthulhuMenu.SOFT[t];
		int muted = CthulhuMenu.mix(soft, 0x28323C, 0.45F);
		/* Keys placed by this call; the rest of CARD_KEYS are removed at the end. */
		HashSet<String> used = new HashSet<>();

		word(m, "lv-card-head", "THE FORESAIL", 748, 31, 3, CthulhuMenu.mix(soft, muted, 0.4F), 0);
		// A hover index outside the current rows falls through to the hint branch.
		if (s.hover >= 0 && s.hover < s.rows.size()) {
			OriginAbilityStorage.Row row = s.rows.get(s.hover);
			class_1799 stack = ReliquaryPage.stackOf(row);
			int n = ReliquaryPage.countOf(row, stack);
			boolean keep = row.data().method_10577("gw_keep");

			class_1799 icon = stack.method_7972();
			icon.method_7939(1);
			m.item("lv-card-icon", icon.method_7960() ? new class_1799(class_1802.field_8077) : icon,
					mx(776), my(75), Z_ITEM, 0.12768F).itemMode("gui").spin(180).light(15)
					.hidden(false);
			used.add("lv-card-icon");
			if (keep) {
				m.item("lv-card-star", new class_1799(class_1802.field_8137),
						mx(757), my(56), Z_STAR, 0.04368F)
						.itemMode("gui").spin(180).light(15).hidden(false);
				used.add("lv-card-star");
			}

			// The text column runs from x 816 to 1122, giving 306 px.
			double tx = 816, maxw = 1122 - tx;
			String name = stack.method_7964().getString();
			String shownName = cut(name, maxw, 5);
			int nc = nameColor(stack);
			word(m, "lv-card-name", net.minecraft.class_2561.method_43470(shownName)
					.method_27694(st -> st.method_36139(nc).method_10978(stack.method_7938())),
					shownName, tx, 45, 5, 0, 0);
			used.add("lv-card-name");

			/* The item's base name, upper-cased when it is translated, and the count. */
			String base = stack.method_7909().method_7864(stack).getString();
			boolean known = !base.equals(stack.method_7909().method_7876());
			word(m, "lv-card-l2", cut((known ? base.toUpperCase(Locale.ROOT) : base) + "  ×" + n,
					maxw, 3), tx, 70, 3, soft, 0);
			used.add("lv-card-l2");

			double y = 84;
			// For a damageable item, remaining uses are max minus damage: 250 max and 40 damage
			// read "DURABILITY 210 / 250". Other items show their stack limit.
			if (stack.method_7963()) {
				word(m, "lv-card-l3", cut("DURABILITY " + (stack.method_7936() - stack.method_7919()) + " / " + stack.method_7936(),
						maxw, 3), tx, y, 3, muted, 0);
				used.add("lv-card-l3");
				y += 14;
			} else {
				word(m, "lv-card-l3", cut("STACKS TO " + stack.method_7914(), maxw, 3), tx, y, 3, muted, 0);
				used.add("lv-card-l3");
				y += 14;
			}

			Map<class_1887, Integer> enchants = class_1890.method_8222(stack);
			// Up to three tags, matching the keys lv-card-tag0 to lv-card-tag2.
			var tags = new ArrayList<Object[]>();
			if (stack.method_7938()) tags.add(new Object[] {"RENAMED", muted});
			if (!enchants.isEmpty()) tags.add(new Object[] {"ENCHANTED", PURPLE});
			if (keep) tags.add(new Object[] {"KEPT", GOLD});
			double x0 = tx;
			for (int i = 0; i < tags.size(); i++) {
				String tg = (String)tags.get(i)[0];
				word(m, "lv-card-tag" + i, tg, x0, y, 3, (Integer)tags.get(i)[1], 0);
				used.add("lv-card-tag" + i);
				// Each tag starts after the previous one's width plus a 12 px gap.
				x0 += width(tg, 3) + 12;
			}
			if (!tags.isEmpty()) {
				y += 14;
			}
			// The enchantment block starts no higher than y 111.
			y = Math.max(y, 111);
			if (!enchants.isEmpty()) {
				var ench = new java.util.ArrayList<Object[]>();
				for (var en : enchants.entrySet()) {
					// A flag from the enchantment colours its name CORAL instead of ENCH.
					ench.add(new Object[] {en.getKey().method_8179(en.getValue()).getString(),
							en.getKey().method_8195() ? CORAL : ENCH});
				}
				/* Enchantments are wrapped on whole names into lines of at most 374px;
				   two lines are shown, the second ending in "..." if more follow. */
				var lines = new java.util.ArrayList<List<Object[]>>();
				var cur = new java.util.ArrayList<Object[]>();
				String plain = "";
				for (Object[] en : ench) {
					String piece = (String)en[0];
					String next = plain.isEmpty() ? piece : plain + " / " + piece;
					// A line breaks only when it already holds a name, so an over-wide single name
					// still lands on a line of its own.
					if (width(next, 3) > 374 && !cur.isEmpty()) {
						lines.add(cur);
						cur = new java.util.ArrayList<>();
						plain = piece;
					} else {
						plain = next;
					}
					cur.add(en);
				}
				if (!cur.isEmpty()) {
					lines.add(cur);
				}
				for (int l = 0; l < Math.min(2, lines.size()); l++) {
					net.minecraft.class_5250 tx2 = net.minecraft.class_2561.method_43473();
					String pl = "";
					var list = lines.get(l);
					// Only the second line shows "...", and only when a third line exists.
					boolean more = l == 1 && lines.size() > 2;
					for (int i = 0; i < list.size(); i++) {
						String piece = (i == 0 ? "" : " / ") + list.get(i)[0];
						int col = (Integer)list.get(i)[1];
						// Drops any name that would leave no room for " ..." within 374 px.
						if (more && width(pl + piece + " ...", 3) > 374) {
							break;
						}
						tx2.method_10852(net.minecraft.class_2561.method_43470(piece)
								.method_27694(st -> st.method_36139(col)));
						pl += piece;
					}
					if (more) {
						tx2.method_10852(net.minecraft.class_2561.method_43470(" ...")
								.method_27694(st -> st.method_36139(ENCH)));
						pl += " ...";
					}
					// The styled pieces are drawn together, and pl gives their plain text for
					// width.
					word(m, "lv-card-e" + l, tx2, pl, 748, y, 3, 0, 0);
					used.add("lv-card-e" + l);
					y += 13;
				}
				y += 3;
			}

			if (keep) {
				word(m, "lv-card-keep", "KEEP STAR ON: FAMILIARS LEAVE THIS STACK", 748, y, 3,
						GOLD, 0);
				used.add("lv-card-keep");
				y += 15;
			}

			String click = "CLICK TO WITHDRAW THIS STACK";
			// Size 4 when the click line fits 374 px, otherwise size 3.
			double kk = width(click, 4) <= 374 ? 4 : 3;
			word(m, "lv-card-click", click, 748, y + 2, kk, rim, 0);
			used.add("lv-card-click");
			// Steps down by half the line height plus 6: 22 px at size 4.
			y += 8 * kk / 2 + 6;
			word(m, "lv-card-sub", "nothing about it changes: name, enchants, wear",
					748, y, 3, muted, 0);
			used.add("lv-card-sub");
		} else {
			boolean empty = s.rows.isEmpty();
			m.item("lv-card-icon", new class_1799(class_1802.field_8449), mx(776), my(75), Z_ITEM,
					0.11424F).itemMode("gui").spin(180).light(15).hidden(false);
			used.add("lv-card-icon");
			// A bag transfer in progress takes priority over the empty and browsing hints.
			String hint = s.busy ? "THE TIDE IS STILL CARRYING YOUR BAG ABOARD"
					: empty ? "AN EMPTY GUNDECK: STORE HELD OR STORE BAG TAKES YOUR CARGO ABOARD"
							: "LOOK AT A GUNPORT TO READ ITS STACK HERE";
			// The hint wraps to at most three lines of 306 px at size 4, 17 px apart.
			java.util.List<String> lines = wrap(hint, 306, 4, 3);
			for (int i = 0; i < lines.size(); i++) {
				word(m, "lv-card-hint" + i, lines.get(i), 816, 50 + i * 17, 4, soft, 0);
				used.add("lv-card-hint" + i);
			}
			word(m, "lv-card-sub", empty ? "names, enchants and wear are kept exactly"
					: "click a gunport to raise its stack into your bag", 748, 118, 3, muted, 0);
			used.add("lv-card-sub");
		}
		// Removes every card key this call did not place, so parts from an earlier hover, such as
		// a star or extra tags, do not linger.
		for (String k : CARD_KEYS) {
			if (!used.contains(k)) m.remove(k);
		}
	}

	/** Button rects in sprite px, as "key|id|x0|y0|x1|y1". */
	static List<String> controls (ReliquaryStash.Open s) {
		java.util.ArrayList<String> out = new java.util.ArrayList<>();
		// Lists at most 15 ports, each as a rect PR + 5 around its centre: port 0 covers 323 to
		// 393 and 241 to 311.
		for (int i = 0; i < s.rows.size() && i < 15; i++) {
			out.add(String.format(Locale.ROOT, "lv-row-%d|row:%d|%.1f|%.1f|%.1f|%.1f", i, i,
					COLS[i % 5] - PR - 5, ROWS[i / 5] - PR - 5, COLS[i % 5] + PR + 5, ROWS[i / 5] + PR + 5));
		}
		add(out, "lv-btn-cat:all", "cat:all", 172, 250, 320, 278);
		add(out, "lv-btn-cat:weapons", "cat:weapons", 172, 284, 320, 312);
		add(out, "lv-btn-cat:armor", "cat:armor", 172, 318, 320, 346);
		add(out, "lv-btn-prev", "prev", 172, 357, 202, 385);
		add(out, "lv-btn-next", "next", 290, 357, 320, 385);
		// Uses the same window formula as build, so the lantern keys and ids match.
		int win0 = s.pages > 8 ? Math.max(0, Math.min(s.page - 3, s.pages - 8)) : 0;
		for (int j = 0; j < Math.min(8, s.pages); j++) {
			int k = win0 + j;
			if (k != s.page) {
				double lx = 246 + (j % 4 - 1.5) * 36, ly = 424 + (j / 4) * 38;
				add(out, "lv-btn-pearl-" + j, "pearl:" + k, lx - 11, ly - 15, lx + 11, ly + 15);
			}
		}
		add(out, "lv-btn-store-held", "store-held", 776, 254, 1116, 292);
		add(out, "lv-btn-store-bag", "store-bag", 776, 298, 942, 326);
		add(out, "lv-btn-find", "find", 950, 298, 1116, 326);
		add(out, "lv-btn-letter-prev", "letter-prev", 776, 332, 806, 360);
		add(out, "lv-btn-letter", "letter", 810, 332, 918, 360);
		add(out, "lv-btn-letter-next", "letter-next", 922, 332, 952, 360);
		add(out, "lv-btn-sort", "sort", 958, 332, 1124, 360);
		/* The export band is taller while a find or letter is active. */
		boolean tall = m(s).finding() || m(s).letter != 0;
		add(out, "lv-btn-export", "export", 776, 366, 1106, tall ? 406 : 394);
		add(out, "lv-btn-close", "close", 236, 648, 336, 676);
		add(out, "lv-btn-menu", "menu", 342, 648, 532, 676);
		add(out, "lv-btn-theme", "theme", 538, 648, 838, 676);
		return out;
	}

	/**
	 * Fetches the ship's extra state for this stash.
	 */
	private static LeviathanShip.Extra m (ReliquaryStash.Open s) { return LeviathanShip.ex(s); }

	private static void add (List<String> out, String key, String id, double x0, double y0, double x1,
			double y1) {
		// Locale.ROOT keeps the decimal point as "." whatever the default locale is.
		out.add(String.format(Locale.ROOT, "%s|%s|%.1f|%.1f|%.1f|%.1f", key, id, x0, y0, x1, y1));
	}

	/** Element pairs (first drawn over second) with the rect they share, as "first|second|x0|y0|x1|y1". */
	static List<String> pairs (ReliquaryStash.Open s) {
		var out = new java.util.ArrayList<String>();
		add(out, "lv-label-cat:all", "lv-chip-cat:all", 172, 250, 320, 278);
		add(out, "lv-label-cat:weapons", "lv-chip-cat:weapons", 172, 284, 320, 312);
		add(out, "lv-label-cat:armor", "lv-chip-cat:armor", 172, 318, 320, 346);
		add(out, "lv-label-prev", "lv-chip-prev", 172, 357, 202, 385);
		add(out, "lv-label-next", "lv-chip-next", 290, 357, 320, 385);
		add(out, "lv-label-store-held", "lv-chip-store-held", 776, 254, 1116, 292);
		add(out, "lv-sub-store-held", "lv-chip-store-held", 776, 254, 1116, 292);
		add(out, "lv-label-store-bag", "lv-chip-store-bag", 776, 298, 942, 326);
		add(out, "lv-label-find", "lv-chip-find", 950, 298, 1116, 326);
		add(out, "lv-label-letter-prev", "lv-chip-letter-prev", 776, 332, 806, 360);
		add(out, "lv-label-letter", "lv-chip-letter", 810, 332, 918, 360);
		add(out, "lv-label-letter-next", "lv-chip-letter-next", 922, 332, 952, 360);
		add(out, "lv-label-sort", "lv-chip-sort", 958, 332, 1124, 360);
		boolean tall = m(s).finding() || m(s).letter != 0;
		add(out, "lv-label-export", "lv-chip-export", 776, 366, 1106, tall ? 406 : 394);
		// The subline is listed only in the tall state, the only state in which build places it.
		if (tall) {
			add(out, "lv-sub-export", "lv-chip-export", 776, 366, 1106, 406);
		}
		add(out, "lv-label-close", "lv-chip-close", 236, 648, 336, 676);
		add(out, "lv-label-menu", "lv-chip-menu", 342, 648, 532, 676);
		add(out, "lv-label-theme", "lv-chip-theme", 572, 648, 800, 676);
		// For each filled port, the name is paired with its strip, and the count and icon with the
		// ring.
		for (int i = 0; i < s.rows.size() && i < 15; i++) {
			double cx = COLS[i % 5], cy = ROWS[i / 5];
			add(out, "lv-name-" + i, "lv-strip-" + i, cx - PR - 12, cy + PR + 5, cx + PR + 12, cy + PR + 5 + 15.5);
			add(out, "lv-count-" + i, "lv-ring-" + i, cx - PR - 8, cy - PR - 8, cx + PR + 8, cy + PR + 8);
			add(out, "lv-icon-" + i, "lv-ring-" + i, cx - PR - 8, cy - PR - 8, cx + PR + 8, cy + PR + 8);
		}
		// Card and deck texts are paired with the tablet frame over the areas they occupy.
		add(out, "lv-card-head", "rq-tablet", 736, 26, 1132, 198);
		add(out, "lv-card-name", "rq-tablet", 736, 26, 1132, 198);
		add(out, "lv-card-click", "rq-tablet", 736, 26, 1132, 198);
		add(out, "lv-card-sub", "rq-tablet", 736, 26, 1132, 198);
		add(out, "lv-page", "rq-tablet", 160, 238, 332, 492);
		add(out, "lv-gundeck", "rq-tablet", 160, 238, 332, 492);
		return out;
	}
}
