package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.Button;
import dev.prince.grimwake.worldmenu.MenuClick;
import dev.prince.grimwake.worldmenu.Piece;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The Eldritch ability menu: a ring of teeth floating in front of the
 * player in world space, with the abilities laid out on a grid inside it.
 * Hovering a slot shows its name and cost in a tag beside the row, and a
 * click casts it. The theme slot cycles the menu's colour.
 */
public final class EldritchMenu {

	private EldritchMenu() {
	}

	static final double JAW = 2.1; // arc radius in world units
	static final double CY = 0.2; // ring centre height above the eye
	/**
	 * Scale from the menu's interface pixel grid to world units: 100 px is about 0.193 world
	 * units.
	 */
	static final double PX = 0.0019337016574585636; // interface px -> world units

	static final int[] THEMES = { 0x8A6BFF, 0x2FD9C4, 0xFF3BA8 };
	static final String[] THEME_NAMES = { "Midnight abyss", "Deep sea", "Hot pink" };

	// Tooth offsets {x, y} in jaw radii; the first nine form the upper row
	// (positive y), the rest the lower row.
	static final double[][] TEETH = {
			{ -0.39917, 0.19890 }, { -0.30018, 0.29696 }, { -0.21225, 0.43969 },
			{ -0.11556, 0.45304 }, { 0.06031, 0.46639 }, { 0.19107, 0.48112 },
			{ 0.19383, 0.39227 }, { 0.29742, 0.30341 }, { 0.39088, 0.21271 },
			{ -0.37845, -0.08379 }, { -0.34991, -0.22238 }, { -0.27394, -0.27072 },
			{ -0.19245, -0.38996 }, { -0.09622, -0.44659 }, { 0.03959, -0.46685 },
			{ 0.14503, -0.40608 }, { 0.25138, -0.32090 }, { 0.31906, -0.20580 },
			{ 0.37017, -0.06814 }
	};

	record Slot(String id, int action, int col, int row, ItemConvertor icon) {
	}

	interface ItemConvertor {
		class_1792 item(class_3222 player, int theme);
	}

	// Ability slots on a 5x5 grid; col/row index COL_PX/ROW_PX. Negative
	// actions are menu controls (theme, close, info) rather than abilities.
	static final Slot[] SLOTS = {
			new Slot("blossom", 5, 2, 0, (p, t) -> class_1802.field_28652),
			new Slot("lash", 3, 1, 1, (p, t) -> class_1802.field_23070),
			new Slot("choir", 4, 2, 1, (p, t) -> class_1802.field_8864),
			new Slot("veil", 1, 3, 1, (p, t) -> class_1802.field_8614),
			new Slot("info", -3, 0, 2, (p, t) -> class_1802.field_8361),
			new Slot("glide", 6, 1, 2, (p, t) -> class_1802.field_8846),
			new Slot("eye", 7, 2, 2, (p, t) -> class_1802.field_8449),
			new Slot("pulse", 8, 3, 2, (p, t) -> class_1802.field_8662),
			new Slot("beam", 9, 4, 2, (p, t) -> class_1802.field_27063),
			new Slot("gaze", 10, 1, 3, (p, t) -> EldritchCreature.usingNulljaw() ? class_1802.field_28101 : class_1802.field_27070),
			new Slot("flash", 11, 2, 3, (p, t) -> EldritchCreature.usingNulljaw() ? class_1802.field_8634 : class_1802.field_8601),
			new Slot("theme", -1, 3, 3, (p, t) -> t == 0 ? class_1802.field_8296 : t == 1 ? class_1802.field_8632 : class_1802.field_8330),
			new Slot("close", -2, 2, 4, (p, t) -> class_1802.field_8077)
	};

	// grid column/row -> interface px coordinates
	static final int[] COL_PX = { 257, 401, 543, 685, 828 };
	static final int[] ROW_PX = { 413, 543, 675, 807, 940 };

	private static final class Open {
		final WorldMenu menu;
		final long born;
		boolean icons;
		boolean shown;
		String hover = "";
		int shownTheme = -1;

		Open(WorldMenu menu, long born) {
			this.menu = menu;
			this.born = born;
		}
	}

	/**
	 * One open menu per player, keyed by UUID. The tick walks a copy because it removes entries
	 * while iterating.
	 */
	private static final Map<UUID, Open> OPEN = new HashMap<>();

	public static void init() {
		WorldMenus.init();
		ServerTickEvents.END_SERVER_TICK.register(EldritchMenu::tick);
	}

	/** True while the player has the menu open. */
	public static boolean isOpen(class_3222 player) {
		Open o = OPEN.get(player.method_5667());
		return o != null && o.menu.isOpen();
	}

	/** Forgets all open menus. */
	public static void reset() {
		OPEN.clear();
	}

	/**
	 * Interface x 543 (the middle column) maps to world x 0. For example, column 0 at 257 px lands
	 * at about -0.553.
	 */
	static double mx(double px) {
		return (px - 543.0) * EldritchMenu.PX;
	}

	/**
	 * Interface y grows downward, so it is inverted around 724 px, which sits at CY. For example,
	 * row 0 at 413 px lands at about 0.2 + 0.601 = 0.801.
	 */
	static double my(double py) {
		return EldritchMenu.CY + (724.0 - py) * EldritchMenu.PX;
	}

	public static void toggle(class_3222 player) {
		if (isOpen(player)) {
			close(player);
		} else {
			open(player);
		}
	}

	public static void close(class_3222 player) {
		// Does nothing when no menu is recorded, so a second close is harmless.
		Open open = OPEN.get(player.method_5667());
		if (open == null) {
			return;
		}
		if (open.menu.isOpen()) {
			// Teeth retreat further out (0.8) than their opening offset (0.55) while the menu
			// closes.
			for (int i = 0; i < TEETH.length; i++) {
				Piece piece = open.menu.piece("tooth" + i);
				if (piece != null) {
					piece
							.shift(0F, TEETH[i][1] > 0 ? 0.8F : -0.8F, 0.4F)
							.smooth(6);
				}
			}
			open.menu.close();
		}
		// The onClose hook may already have removed this entry; removing again is a no-op.
		OPEN.remove(player.method_5667());
	}

	public static void open(class_3222 player) {
		long now = player.method_5682().method_30002().method_8510();
		WorldMenu menu = WorldMenus.open(player);
		Open open = new Open(menu, now);
		OPEN.put(player.method_5667(), open);
		// The two-argument remove drops the entry only if it is still this Open, so a menu opened
		// later for the same player is kept.
		menu.onClose(() -> OPEN.remove(player.method_5667(), open));
		menu.onClick(click -> onClick(player, open, click));

		int theme = theme(player);
		int rgb = THEMES[theme];

		// The ring of teeth, each pushed out along y; the tick slides them
		// into place once the menu has aged.
		menu.frame(m -> {
			for (int i = 0; i < TEETH.length; i++) {
				// Upper-row teeth get models 100 to 108 and lower-row teeth 110 to 119; 109 is
				// skipped.
				int cmd = i < 9 ? 100 + i : 101 + i;
				m
						.item("tooth" + i)
						.glass(cmd, rgb)
						.at(TEETH[i][0] * JAW, CY + TEETH[i][1] * JAW, 0.0)
						.scale((float) JAW)
						.shift(0F, TEETH[i][1] > 0 ? 0.55F : -0.55F, 0.3F);
			}
		});

		buildPage(player, open);
	}

	// The saved theme index, wrapped into range.
	static int theme(class_3222 player) {
		int saved = EldritchStore.get(player.method_5682()).player(player.method_5667()).theme;
		// A negative or too-large saved value still gives a valid index, e.g. -1 becomes 2.
		return Math.floorMod(saved, THEMES.length);
	}

	private static void onClick(class_3222 player, Open open, MenuClick click) {
		// Clicks are ignored until the tick sets shown at age 14.
		if (!open.shown) {
			return;
		}
		String id = click.button();
		if (id.equals("close")) {
			close(player);
			return;
		}
		if (id.equals("info")) {
			EldritchOrigin.sendKeyMap(player);
			return;
		}
		if (id.equals("theme")) {
			EldritchStore store = EldritchStore.get(player.method_5682());
			EldritchStore.State state = store.player(player.method_5667());
			// Advances from the wrapped index, so it cycles 0, 1, 2, 0 even if the stored value
			// was out of range.
			state.theme = (theme(player) + 1) % THEMES.length;
			store.method_80();
			EldritchCreature.setTheme(player, THEMES[state.theme]);
			restyle(player, open);
			return;
		}
		for (Slot slot : SLOTS) {
			if (slot.id.equals(id)) {
				String message = EldritchOrigin.action(player, slot.action);
				if (!message.isEmpty()) {
					player.method_7353(class_2561.method_43470(message)
							.method_27694(s -> s.method_36139(0x8DE4DF)), true);
				}
				// Sent even when the message is empty.
				EldritchOrigin.send(player, player, false, message);
				// Rebuilt so toggle titles such as the veil and glide ones reflect the new state.
				buildPage(player, open);
				return;
			}
		}
	}

	// Re-tint every piece in the new theme colour, then rebuild the page.
	private static void restyle(class_3222 player, Open open) {
		int rgb = THEMES[theme(player)];
		for (Piece piece : open.menu.pieces()) {
			piece.tint(rgb);
		}
		buildPage(player, open);
	}

	// Cost and remaining cooldown shown under a hovered ability.
	private static String cooldownText(class_3222 player, Slot slot, long now) {
		EldritchStore.State state = EldritchStore.get(player.method_5682()).player(player.method_5667());
		// Only abilities 5, 4 and 3 keep a stored ready-after tick; every other action reads as
		// ready unless it is a creature move.
		long after = switch (slot.action) {
			case 5 -> state.bloomAfter;
			case 4 -> state.choirAfter;
			case 3 -> state.lashAfter;
			default -> 0;
		};
		int base = switch (slot.action) {
			case 5 -> 28;
			case 4 -> 18;
			case 3 -> 12;
			default -> EldritchCreature.cost(slot.action);
		};
		// creature moves (8..11) keep their own cooldowns
		int left = slot.action >= 8 && slot.action <= 11 ? EldritchCreature.remaining(player, slot.action)
				: (int) Math.max(0, after - now);
		String price = base > 0 ? base + " ichor" : "free";
		// Ticks are rounded up to whole seconds: 21 ticks shows 2s, 20 shows 1s.
		return left > 0 ? price + "  -  " + ((left + 19) / 20) + "s" : price;
	}

	// The name shown for a hovered slot; toggles name what a click will do.
	static String title(class_3222 player, Slot slot) {
		EldritchStore.State state = EldritchStore.get(player.method_5682()).player(player.method_5667());
		return switch (slot.id) {
			case "blossom" -> "Hemovorous Blossom";
			case "lash" -> "Lure-Lash";
			case "choir" -> "Siren's Choir";
			case "veil" -> EldritchOrigin.phase(player) ? "Close the Veil" : "Open the Veil";
			case "info" -> "How to play Eldritch";
			case "glide" -> state.airSwim ? "Settle to Ground" : "Abyssal Glide";
			case "eye" -> EldritchCreature.usingNulljaw()
					? (EldritchCreature.summoned(player) ? "Dismiss the Null Jaw" : "Call the Null Jaw")
					: (EldritchCreature.summoned(player) ? "Dismiss the Eye" : "Call the Eye");
			case "pulse" -> EldritchCreature.usingNulljaw() ? "Void Pull" : "Lure Pulse";
			case "beam" -> EldritchCreature.usingNulljaw() ? "Null Bite" : "Eye Beam";
			case "gaze" -> "Abyss Gaze";
			case "flash" -> EldritchCreature.usingNulljaw() ? "Void Blink" : "Lure Flash";
			case "theme" -> THEME_NAMES[theme(player)];
			default -> "Close";
		};
	}

	static void buildPage(class_3222 player, Open open) {
		int theme = theme(player);
		int rgb = THEMES[theme];
		long now = player.method_5682().method_30002().method_8510();
		EldritchStore.State state = EldritchStore.get(player.method_5682()).player(player.method_5667());
		// Everything but the teeth stays hidden until the tick sets icons at age 12.
		boolean hidden = !open.icons;

		open.menu.page(m -> {
			for (Slot slot : SLOTS) {
				double x = mx(COL_PX[slot.col]);
				double y = my(ROW_PX[slot.row]);
				boolean hot = slot.id.equals(open.hover);

				// The hovered plate uses a different model and moves nearer the player (z -0.08
				// instead of -0.02).
				m.item("plate_" + slot.id).glass(hot ? 121 : 120, rgb)
						.at(x, y, hot ? -0.08 : -0.02).scale(0.252F).smooth(3).hidden(hidden);
				m.item("icon_" + slot.id, new class_1799(slot.icon.item(player, theme)), x, y, hot ? -0.105 : -0.045, hot ? 0.2F : 0.165F)
						.glow(hot ? rgb : -1).smooth(3).hidden(hidden);
				m.button("btn_" + slot.id, slot.id, x, y, -0.09, 0.26F, 0.26F).hover("plate_" + slot.id);
			}

			// Blood meter; one segment per 20 blood, rounded.
			m.item("meter").glass(123, rgb).at(0, my(1046), -0.02).scale(0.37F).hidden(hidden);
			// Rounds to the nearest segment: 29 blood gives 1, 30 gives 2. Clamped to 0 to 5.
			int fill = Math.max(0, Math.min(5, (state.blood + 10) / 20));
			for (int i = 1; i <= 5; i++) {
				m.item("fill" + i).glass(123 + i, rgb).at(0, my(1046), -0.03).scale(0.37F).hidden(hidden || i > fill);
			}

			// Theme pips, the current one highlighted.
			for (int i = 0; i < THEMES.length; i++) {
				// Pips sit at (i-1)*41 px, so the three themes land at -41, 0 and +41 px around
				// the centre.
				m.item("pip" + i).glass(i == theme ? 129 : 130, rgb)
						.at((i - 1) * 41 * EldritchMenu.PX, my(1097), -0.02).scale(0.052F).hidden(hidden);
			}

			// Hover tag: placed outside the hovered row, with a rule line
			// running back to the hovered slot.
			Slot hovered = null;
			for (Slot slot : SLOTS) {
				if (slot.id.equals(open.hover)) {
					hovered = slot;
				}
			}
			class_2561 tip = class_2561.method_43473();
			double tx = 0, ty = 0, lx = 0, len = 0.1;
			String tagAlign = "left";
			if (hovered != null) {
				String cost = hovered.action > 0 ? cooldownText(player, hovered, now)
						: hovered.id.equals("theme") ? "click to change"
								: hovered.id.equals("info")
										? "2xJump glide - Sprint swims\nLash marks, Choir/Blossom/Jaw punish\n3 payoffs = Feeding Frenzy"
										: "click to close";
				String name = title(player, hovered);
				tip = class_2561.method_43470(name).method_27694(s -> s.method_10982(true).method_36139(rgb))
						.method_10852(class_2561.method_43470("\n" + cost).method_27694(s -> s.method_10982(false).method_36139(0xFFFFFF)));

				// The outermost column of the hovered row on the tag's side.
				boolean left = hovered.col < 2;
				int edge = hovered.col;
				// Uses the outermost occupied column of the row so the tag clears every plate. For
				// example, hovering glide (column 1, row 2) uses column 0.
				for (Slot other : SLOTS) {
					if (other.row == hovered.row) {
						edge = left ? Math.min(edge, other.col) : Math.max(edge, other.col);
					}
				}
				double dir = left ? -1 : 1;
				// 0.226 is TAG_PLATE_HALF plus TAG_GAP: half a plate plus the gap past the edge
				// plate's centre.
				double near = mx(COL_PX[edge]) + dir * 0.226;

				ty = my(ROW_PX[hovered.row]);
				// tx is the tag's centre, half its estimated width further out.
				tx = near + dir * tagWidth(name, cost) / 2;

				// The rule line runs from just outside the hovered plate to 0.06 into the gap. It
				// is centred between those ends and never shorter than 0.02.
				double from = mx(COL_PX[hovered.col]) + dir * 0.106;
				double end = near + dir * 0.06;
				lx = (from + end) / 2;
				len = Math.max(0.02, Math.abs(end - from));
				// Text is aligned toward the slot side, so a left-hand tag is right-aligned.
				tagAlign = left ? "right" : "left";
			}
			// A line width of 260 matches the wrap clamp in tagWidth.
			m.text("tip", tip, tx, ty, -0.16, 0.2F).hidden(hidden || hovered == null).lineWidth(26 * 10)
					.background(0xD00B0614).align(tagAlign);
			// rule line from the slot to the tag
			m.item("tipline").glass(131, rgb).at(lx, ty, -0.012)
					.scale((float) len, 0.26F, 1.0F).hidden(hidden || hovered == null);
		});
	}

	// Tag layout: the text display's scale, the rule line's height, and the
	// spacing between a row's outer plate and its tag.
	static final float TAG_SCALE = 0.2F;
	static final float TAG_RULE = 0.26F;

	static final double TAG_PLATE_HALF = 0.126;
	static final double TAG_GAP = 0.1;

	// Estimated tag width in world units: per-character advance for the
	// title and body lines, clamped to the wrap width, plus padding, then
	// scaled by the text display.
	static double tagWidth(String name, String cost) {
		// Title characters advance 6.6 px and body characters 5.4 px. For example, "Eye Beam" with
		// "free" gives max(52.8, 21.6) + 6 = 58.8 px, times 0.2 * 0.025 = 0.294 world units.
		double px = name.length() * 6.6;
		for (String line : cost.split("\n")) {
			px = Math.max(px, line.length() * 5.4);
		}
		px = Math.min(26 * 10.0, px) + 2 * 3;
		return px * TAG_SCALE * 0.025;
	}

	// --- live behaviour ------------------------------------------------------

	private static void tick(MinecraftServer server) {
		if (OPEN.isEmpty()) {
			return;
		}
		long now = server.method_30002().method_8510();

		for (Map.Entry<UUID, Open> entry : new ArrayList<>(OPEN.entrySet())) {
			class_3222 player = server.method_3760().method_14602(entry.getKey());
			Open open = entry.getValue();
			// A menu is dropped when its player is offline, it was closed elsewhere, or the origin
			// is no longer active.
			if (player == null || !open.menu.isOpen() || !EldritchOrigin.active(player)) {
				// Never leave a menu showing for a player who left or lost the origin.
				if (open.menu.isOpen()) {
					// With the player offline, the menu's recorded owner is closed instead.
					WorldMenus.closeNow(player != null ? player : open.menu.owner());
				}
				OPEN.remove(entry.getKey());
				continue;
			}

			// born and now both come from the same world clock, so age counts ticks since open.
			// The checks for exact ages fire once each.
			long age = now - open.born;

			// The teeth slide into place.
			if (age == 2) {
				for (int i = 0; i < TEETH.length; i++) {
					Piece t = open.menu.piece("tooth" + i);
					if (t != null) {
						t.shift(0F, 0F, 0F).smooth(10);
					}
				}
			}

			// The icons appear once the teeth have settled.
			if (age == 12) {
				open.icons = true;
				buildPage(player, open);
			}
			// Clicks are accepted two ticks after the icons appear.
			if (age == 14) {
				open.shown = true;
			}

			// Hover: the nearest button box hit by a 6-block look ray.
			if (age >= 14) {
				String hover = "";
				double best = Double.MAX_VALUE;
				class_243 start = player.method_33571();
				// look is the end point 6 blocks along the view direction, not a direction.
				class_243 look = start.method_1019(player.method_5828(1.0F).method_1021(6.0));
				for (Slot slot : SLOTS) {
					Button button = open.menu.findButton("btn_" + slot.id);
					if (button == null) {
						continue;
					}
					for (class_238 box : button.bounds()) {
						Optional<class_243> hit = box.method_992(start, look);
						if (hit.isPresent()) {
							// The nearest hit along the ray wins when button boxes overlap.
							double d = hit.get().method_1025(start);
							if (d < best) {
								best = d;
								hover = slot.id;
							}
						}
					}
				}
				// rebuild on a hover change, and every 10 ticks to refresh cooldowns
				if (!hover.equals(open.hover) || now % 10 == 0) {
					open.hover = hover;
					buildPage(player, open);
				}
			}
		}
	}
}
