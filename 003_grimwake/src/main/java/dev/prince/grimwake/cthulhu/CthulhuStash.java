/*
 * Opens a book-shaped world menu for players whose Cthulhu origin is active, listing the stacks
 * held by OriginAbilityStorage as cards that can be withdrawn, plus buttons to store the held item
 * and to export. The "eldritch" and "cthulhu" commands call open, which checks eligibility, places
 * the menu in front of the player, stores an Open record under the player's UUID in OPEN and draws
 * it. Each click goes through click, which changes category or page or calls the storage, then
 * redraws. A tick handler closes stale menus, and the menu's close callback removes its record.
 * The geometry helpers put every piece onto a leaf that dips toward the centre fold, so depth,
 * tilt and height depend on distance from x = 0.
 */
package dev.prince.grimwake.cthulhu;

import dev.prince.grimwake.OriginAbilityStorage;
import dev.prince.grimwake.SculkRitualMenus;
import dev.prince.grimwake.worldmenu.MenuClick;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Eldritch-Origin-only interface over the item-preserving ability bank. */
public final class CthulhuStash {
	private CthulhuStash() {}

	public static final net.minecraft.class_2960 FRAME_ID = new net.minecraft.class_2960(
			"grimwake_reborn", "hollow_harvest_ability_book_frame");
	public static final net.minecraft.class_2960 CARD_ID = new net.minecraft.class_2960(
			"grimwake_reborn", "hollow_harvest_ability_card");
	/**
	 * FOLD_SLOPE equals FOLD_DEPTH / (WIDTH / 2), which is .055 / 2.18, so the tilt from leafTiltY
	 * matches the depth change from leafDepth across each half.
	 */
	public static final float WIDTH = 4.36f, HEIGHT = 2.94f, FOLD_DEPTH = .055f, FOLD_SLOPE = .025229357f;
	public static final float SLOT_WIDTH = 1.68f, SLOT_HEIGHT = .63f, MAX_HIT_WIDTH = .24f;
	public static final double CENTER_Y = .14, BEHIND_CARDS_Z = .18, TABS_Y = -1.045,
			NAVIGATION_Y = -1.205;
	public static final String PIECE_KEY = "hollow-ability-book-frame", THEME_NBT = "hh_tarot_palette",
			INSET_TAG = "HollowHarvestPageSide", PAGE_X = "HollowHarvestPageX", PAGE_Y = "HollowHarvestPageY",
			PAGE_WIDTH = "HollowHarvestPageWidth",
			PAGE_HEIGHT = "HollowHarvestPageHeight";
	public static final int INK = 0x0002101A, PLATE = 0xEB02101A;
	public static final float HEAD = .26f, TITLE = .22f, SMALL = .16f,
			NAV = .16f, EMPTY = .18f;

	/** Frame model variant used for each theme index. */
	private static final int[] FRAME = {6, 4, 6, 7, 4, 1, 6, 2, 5, 3};

	/** Colours for one theme; word and muted are raised until they contrast enough with the plate. */
	public record Palette(int theme, String name, int accent, int word, int muted, int plate, int frame) {}

	/** Builds the palette from the theme colours of the Cthulhu menu. */
	public static Palette eldritchPalette(int theme) {
		// Out-of-range themes are clamped into 0..NUM_THEMES-1, so a negative theme uses theme 0
		// rather than failing on an array index.
		int t = Math.max(0, Math.min(CthulhuMenu.NUM_THEMES - 1, theme));
		int accent = CthulhuMenu.RIM[t];
		return new Palette(t, CthulhuMenu.THEME_NAMES[t], accent,
				readable(CthulhuMenu.mix(accent, 0xFFFFFF, .60f), .60f, accent),
				readable(CthulhuMenu.mix(accent, 0xFFFFFF, .45f), .45f, accent), PLATE, FRAME[t]);
	}

	/** The plate blended over white, the hardest background for light text. */
	public static int worstPlate() {
		// With INK's channels 0, 16 and 26 at alpha .92 over 255, the result rounds to 20, 35 and
		// 44, which gives 0x14232C.
		return blend(INK, .92, 0xFFFFFF);
	}

	/**
	 * Mixes each 8-bit channel as alpha * plate + (1 - alpha) * back and rounds it. Any alpha byte
	 * in either input is dropped, so the result is always plain 0xRRGGBB.
	 */
	public static int blend(int plate, double alpha, int back) {
		int r = (int) Math.round(alpha * (plate >> 16 & 255) + (1 - alpha) * (back >> 16 & 255));
		int g = (int) Math.round(alpha * (plate >> 8 & 255) + (1 - alpha) * (back >> 8 & 255));
		int b = (int) Math.round(alpha * (plate & 255) + (1 - alpha) * (back & 255));
		return r << 16 | g << 8 | b;
	}

	public static double contrast(int first, int second) {
		double la = CthulhuMenu.luminance(first), lb = CthulhuMenu.luminance(second);
		// This is the relative-luminance contrast ratio, from 1 for equal colours up to 21 for
		// black on white. Adding .05 to both sides keeps the divisor above zero.
		return (Math.max(la, lb) + .05) / (Math.min(la, lb) + .05);
	}

	private static int readable(int rgb, float white, int accent) {
		int c = rgb, plate = worstPlate();
		// If rgb already reaches 7.2 against the worst plate it is returned unchanged. Otherwise
		// the white share rises by .05 per step, starting from the given share, until the ratio
		// passes 7.2 or the share reaches 1. From .60 that is at most about eight steps. The last
		// colour tried is returned even if it is still below 7.2.
		for (float t = white; contrast(c, plate) < 7.2 && t < 1; t += .05f, c = CthulhuMenu.mix(accent, 0xFFFFFF,
				Math.min(1, t))) {}
		return c;
	}

	/** Distance from the fold as a fraction of half the page width, capped at 1. */
	private static double unitX(double x) {
		// Half the width is 2.18, so x = 1.09 gives .5, and any |x| of 2.18 or more gives 1.
		return Math.min(1, Math.abs(x) / (WIDTH / 2));
	}

	public static double leafDepth(double x) {
		// The leaf sits at .125 on the fold and reaches BEHIND_CARDS_Z (.18) at the outer edge. At
		// the slot columns (x = ±.98) it is about .150.
		return BEHIND_CARDS_Z - FOLD_DEPTH * (1 - unitX(x));
	}

	public static float leafTiltY(double x) {
		// The angle is about 1.45 degrees, negative on the right half and positive on the left. At
		// x = 0 signum gives zero tilt.
		return (float) (-Math.signum(x) * Math.toDegrees(Math.atan(FOLD_SLOPE)));
	}

	/**
	 * The top edge is lowest at the fold (about 1.478) and highest at the outer edge (1.61). The
	 * bottom edge rises from -1.33 to about -1.271, so the leaf is taller toward its sides.
	 */
	public static double leafTopY(double x) { return CENTER_Y + HEIGHT * (.455 + .045 * unitX(x)); }
	public static double leafBottomY(double x) { return CENTER_Y + HEIGHT * (-.5 + .02 * unitX(x)); }

	/** Moves a y given at centerX to the same relative height of the leaf at cornerX. */
	public static double alignedY(double centerX, double cornerX, double cornerY) {
		// unit is the fraction of the leaf height at centerX: 0 on the bottom edge and 1 on the
		// top. It is then applied to the leaf height at cornerX. Positions outside the edges give
		// fractions below 0 or above 1 and stay outside.
		double unit = (cornerY - leafBottomY(centerX)) / (leafTopY(centerX) - leafBottomY(centerX));
		return leafBottomY(cornerX) + unit * (leafTopY(cornerX) - leafBottomY(cornerX));
	}

	/** Heights are given relative to the slot columns and follow the leaf's edges elsewhere. */
	public static double inscriptionY(double x, double y) {
		// Any x other than 0 treats y as measured at the slot column on the same side (±.98). So
		// at x = ±.98 the value comes back unchanged, and elsewhere it shifts with the edges.
		return x == 0 ? y : alignedY(Math.copySign(.98, x), x, y);
	}

	/**
	 * Even indices go in the left column and odd ones in the right. Each pair of indices is one
	 * row down, so indices 0 to 5 fill rows at y = .66, 0 and -.66.
	 */
	public static double slotX(int index) { return index % 2 == 0 ? -.98 : .98; }
	public static double slotY(int index) { return .66 - (index / 2) * .66; }

	/**
	 * Per-player menu state. realm and expires are what valid checks, category and page choose the
	 * view, and nextClick limits how fast clicks are handled.
	 */
	private static final class Open {
		final WorldMenu menu;
		final net.minecraft.class_5321<net.minecraft.class_1937> realm;
		final boolean preview;
		long expires;
		int category, page, nextClick;
		OriginAbilityStorage.View view;
		Palette pal = eldritchPalette(1);

		Open(WorldMenu menu, boolean preview) {
			this.menu = menu;
			this.realm = menu.owner().method_51469().method_27983();
			this.preview = preview;
			// Expiry starts 1200 counts past the server's current value, the same span click
			// restores on every handled click.
			this.expires = menu.owner().method_5682().method_3780() + 1200L;
		}
	}

	/**
	 * Keyed by player UUID with at most one record each. open refuses new entries once 128 are
	 * stored, but a player who already has an entry can reopen.
	 */
	private static final Map<UUID, Open> OPEN = new HashMap<>();
	private static boolean initialized, registered;
	private static java.lang.reflect.Method attachMethod;
	private static boolean attachTried;

	private static int score(net.minecraft.class_3222 player, String key) {
		var objective = player.method_7327().method_1165(key);
		// A missing objective counts as 0, so eligible treats players without hr.job or hr.craft
		// scores as having zero.
		return objective == null ? 0 : player.method_7327().method_1180(player.method_5820(), objective).method_1126();
	}

	private static int command(net.minecraft.class_3222 player, String cmd) {
		// Runs cmd from the player's own command source, with 4 passed into that source, and
		// returns the count the dispatch call gives.
		return player.method_5682().method_3734().method_44252(
				player.method_5671().method_9206(4).method_9217(), cmd);
	}

	public static boolean eligible(net.minecraft.class_3222 player) {
		return CthulhuOrigin.active(player) && score(player, "hr.job") < 9 && score(player, "hr.craft") == 0;
	}

	private static boolean valid(Open state) {
		var player = state.menu.owner();
		// The menu stays valid only while it is open, the player is still eligible, is in the
		// dimension where it opened, and the server's counter is before expires.
		return state.menu.isOpen() && eligible(player) && player.method_51469().method_27983() == state.realm
				&& player.method_5682().method_3780() < state.expires;
	}

	private static net.minecraft.class_1792 frame() {
		var item = (net.minecraft.class_1792) net.minecraft.class_7923.field_41178.method_10223(FRAME_ID);
		// The lookup returns class_1802.field_8162 for unknown ids. That value is mapped to null
		// so available can tell that the item is not registered.
		return item == net.minecraft.class_1802.field_8162 ? null : item;
	}

	private static net.minecraft.class_1792 card() {
		var item = (net.minecraft.class_1792) net.minecraft.class_7923.field_41178.method_10223(CARD_ID);
		return item == net.minecraft.class_1802.field_8162 ? null : item;
	}

	public static boolean available() { return frame() != null && card() != null; }

	private static void init() {
		// Flag set before registering so a second call adds no duplicate tick or shutdown
		// handlers.
		if (initialized) return;
		initialized = true;
		WorldMenus.init();
		net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(server -> {
			// The check runs only on every tenth counter value. It iterates over a copy because
			// closeNow fires the onClose callback, which removes entries from OPEN during the
			// loop.
			if (server.method_3780() % 10 != 0) return;
			for (Open state : List.copyOf(OPEN.values()))
				if (state.menu.owner().method_5682() == server && !valid(state)) state.menu.closeNow();
		});
		// Clears records on shutdown so no menu state outlives its server.
		net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED.register(server -> OPEN.clear());
	}

	public static void register() {
		if (registered) return;
		registered = true;
		net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			// Both roots get the same "stash" subcommand and the same requirement.
			for (String root : new String[]{"eldritch", "cthulhu"})
				dispatcher.register(net.minecraft.class_2170.method_9247(root).requires(CthulhuStash::mine)
						.then(net.minecraft.class_2170.method_9247("stash").executes(ctx -> {
							var source = ctx.getSource();
							var entity = source.method_9228();
							// A source that passes mine only through permission level 2 still
							// needs to be a player with the origin active here. Any other source
							// gets the refusal message and result 0.
							if (entity instanceof net.minecraft.class_3222 player && CthulhuOrigin.active(player)) {
								if (open(player)) return 1;
								player.method_7353(net.minecraft.class_2561.method_43470(
										"The Eldritch stash is unavailable or busy. Nothing was moved."), false);
								return 0;
							}
							source.method_9213(net.minecraft.class_2561.method_43470(
									"Only a Child of Cthulhu has the Eldritch stash."));
							return 0;
						})));
		});
	}

	private static boolean mine(net.minecraft.class_2168 source) {
		// Permission level 2 or an origin-active player both satisfy the requirement.
		return source.method_9259(2) || source.method_9228() instanceof net.minecraft.class_3222 player
				&& CthulhuOrigin.active(player);
	}

	public static boolean open(net.minecraft.class_3222 player) { return open(player, false); }
	/** Preview entry for tests. It moves no items and is not reachable by a player command. */
	public static boolean openPreviewForTests(net.minecraft.class_3222 player) { return open(player, true); }

	private static boolean open(net.minecraft.class_3222 player, boolean preview) {
		// Preview skips the storage availability check because it never touches storage.
		// Eligibility and the two registered items are needed either way.
		if (!eligible(player) || !available() || !preview && !OriginAbilityStorage.available(player))
			return false;
		if (!OPEN.containsKey(player.method_5667()) && OPEN.size() >= 128) return false;
		init();
		// Runs an outside close function before the stash opens, except in preview.
		if (!preview) command(player, "function hoarder:ui/close");
		// Horizontal unit vector for the player's yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1,
		// 0, 0). The menu is placed 2.47 along it and 2.2 above the player's position.
		var forward = new net.minecraft.class_243(-Math.sin(Math.toRadians(player.method_36454())), 0,
				Math.cos(Math.toRadians(player.method_36454())));
		var menu = WorldMenus.openAt(player, player.method_19538().method_1019(forward.method_1021(2.47))
				.method_1031(0, 2.2, 0), player.method_36454(), 5);
		var state = new Open(menu, preview);
		// Stored before the callbacks are set. The two-argument remove then drops only this
		// record, never a newer one stored for the same UUID.
		OPEN.put(player.method_5667(), state);
		menu.onClose(() -> OPEN.remove(player.method_5667(), state)).onClick(click -> click(state, click));
		draw(state, "");
		// draw may call closeNow when storage returns no view, so the result reports whether the
		// menu survived its first draw.
		return menu.isOpen();
	}

	public static void close(net.minecraft.class_3222 player) {
		var state = OPEN.remove(player.method_5667());
		// Only the menu this record owns is closed, so a different world menu the player has open
		// is left alone.
		if (state != null && WorldMenus.get(player) == state.menu) state.menu.closeNow();
	}

	public static void refresh(net.minecraft.class_3222 player) {
		var state = OPEN.get(player.method_5667());
		if (state != null && WorldMenus.get(player) == state.menu && valid(state)) draw(state, "");
	}

	private static void click(Open state, MenuClick click) {
		var player = click.player();
		// A click from another player, a replaced record, a menu that is no longer current, or a
		// failed valid check closes the menu instead of acting.
		if (player != state.menu.owner() || OPEN.get(player.method_5667()) != state
				|| WorldMenus.get(player) != state.menu || !valid(state)) {
			close(state.menu.owner());
			return;
		}
		int now = player.method_5682().method_3780();
		// Clicks within 4 counts of the last handled one are dropped without a redraw.
		if (now < state.nextClick) return;
		state.nextClick = now + 4;
		state.expires = now + 1200L; // stays open for a minute after the last click
		String id = click.button();
		String message = "";
		switch (id) {
			case "close" -> { close(player); return; }
			case "back" -> { close(player); SculkRitualMenus.open(player); return; }
			case "theme" -> message = CthulhuMenu.cycleTheme(player);
			// Category ids 0, 2 and 7 match the tabs and captions in draw. Each change resets to
			// the first page.
			case "all" -> { state.category = 0; state.page = 0; }
			case "weapons" -> { state.category = 2; state.page = 0; }
			case "armor" -> { state.category = 7; state.page = 0; }
			// No bounds check here: draw adopts the page the returned view reports.
			case "previous" -> state.page--;
			case "next" -> state.page++;
			case "deposit" -> message = state.preview ? "Preview: nothing moves."
					: OriginAbilityStorage.depositHand(player);
			case "export" -> message = state.preview ? "Preview: nothing moves."
					: OriginAbilityStorage.export(player, state.category) == 1
							? "Exported to the real chest. Overflow remains stored." : "Export refused. Your bank items remain stored.";
			default -> {
				// Unknown ids, malformed numbers and indices outside the rows on display all
				// return early with no redraw. nextClick and expires have already been updated.
				if (!id.startsWith("row:")) return;
				try {
					int i = Integer.parseInt(id.substring(4));
					if (state.view == null || i < 0 || i >= state.view.rows().size()) return;
					message = state.preview ? "Preview: nothing moves."
							: OriginAbilityStorage.withdraw(player, state.view.rows().get(i));
				} catch (NumberFormatException ignored) { return; }
			}
		}
		draw(state, message);
	}

	private static OriginAbilityStorage.View previewView(Open state) {
		var all = new ArrayList<OriginAbilityStorage.Row>();
		var sample = new net.minecraft.class_1792[]{net.minecraft.class_1802.field_22022, net.minecraft.class_1802.field_8547,
				net.minecraft.class_1802.field_8058, net.minecraft.class_1802.field_8743,
				net.minecraft.class_1802.field_8102, net.minecraft.class_1802.field_8833,
				net.minecraft.class_1802.field_8399, net.minecraft.class_1802.field_8255};
		for (int i = 0; i < sample.length; i++) {
			var data = new net.minecraft.class_2487();
			data.method_10566("item", new net.minecraft.class_1799(sample[i]).method_7953(new net.minecraft.class_2487()));
			// Sample rows alternate between category 2 and 7. All eight are listed whatever the
			// current category is.
			data.method_10569("category", i % 2 == 0 ? 2 : 7);
			all.add(new OriginAbilityStorage.Row(i, data));
		}
		// Six per page: eight rows give (8 + 5) / 6 = 2 pages, and page 1 starts at row 6 and
		// shows rows 6 and 7. 432 is reported as the capacity.
		int per = 6, pages = Math.max(1, (all.size() + per - 1) / per);
		int page = Math.max(0, Math.min(state.page, pages - 1)), start = page * per;
		return new OriginAbilityStorage.View(List.copyOf(all.subList(start, Math.min(start + per, all.size()))),
				all.size(), 432, page, pages);
	}

	private static void draw(Open state, String message) {
		var player = state.menu.owner();
		// The palette is rebuilt on every draw so a theme cycled from the menu shows straight
		// away.
		state.pal = eldritchPalette(CthulhuMenu.theme(player));
		state.view = state.preview ? previewView(state) : OriginAbilityStorage.view(player, state.category, state.page);
		if (state.view == null) { state.menu.closeNow(); return; }
		// Adopting the view's page keeps the previous and next buttons consistent with what the
		// view returned.
		state.page = state.view.page();
		state.menu.page(menu -> {
			var frame = new net.minecraft.class_1799(frame());
			frame.method_7948().method_10569(CthulhuStash.THEME_NBT, state.pal.frame());
			menu.item(PIECE_KEY, frame, 0, CENTER_Y, BEHIND_CARDS_Z, 1)
					.itemMode("fixed").spin(180).scale(WIDTH, HEIGHT, 1).light(15);
			String category = state.category == 2 ? "WEAPONS" : state.category == 7 ? "ARMOR" : "ALL ITEMS";
			word(state, menu, "stash-heading", "THE ELDRITCH STASH", -.98, 1.18, .26f, state.pal.word, 400, true);
			word(state, menu, "stash-instruction", message.isBlank()
					? category + " / " + state.view.used() + " of " + state.view.capacity()
							+ " stacks / page " + (state.page + 1) + " of " + state.view.pages()
					: message, -.98, 1.035, .16f, state.pal.muted, 250, false);
			menu.item("stash-page-eye", new net.minecraft.class_1799(net.minecraft.class_1802.field_8449),
					.98, inscriptionY(.98, 1.12), leafDepth(.98) - .02, .20f).itemMode("fixed")
					.spin(180 + leafTiltY(.98)).light(15);
			for (int i = 0; i < state.view.rows().size(); i++) {
				var stack = net.minecraft.class_1799.method_7915(state.view.rows().get(i).data().method_10562("item"));
				// i % 3 * 2 + i / 3 maps rows 0, 1, 2 to slots 0, 2, 4 and rows 3, 4, 5 to slots
				// 1, 3, 5. The left column fills top to bottom before the right one.
				slot(state, menu, "stash-row-" + i, "row:" + i, slotX(i % 3 * 2 + i / 3),
						slotY(i % 3 * 2 + i / 3), caption(stack), "Withdraw this exact original stack.", stack);
			}
			if (state.view.rows().isEmpty())
				word(state, menu, "stash-empty", "No stored stacks in this category.", -.98, .25, EMPTY,
						state.pal.muted, 205, false);
			nav(state, menu, "all", "ALL", -1.50, TABS_Y, .42f, state.category == 0);
			nav(state, menu, "weapons", "WEAPONS", -.98, TABS_Y, .60f, state.category == 2);
			nav(state, menu, "armor", "ARMOR", -.46, TABS_Y, .46f, state.category == 7);
			nav(state, menu, "deposit", "STORE HELD", .56, TABS_Y, .80f, false);
			nav(state, menu, "export", "EXPORT", 1.40, TABS_Y, .68f, false);
			if (state.page > 0) nav(state, menu, "previous", "< PREVIOUS", -.98, NAVIGATION_Y, .75f, false);
			if (state.page + 1 < state.view.pages())
				nav(state, menu, "next", "NEXT >", .98, NAVIGATION_Y, .45f, false);
			nav(state, menu, "back", "ELDRITCH MENU", 0, NAVIGATION_Y, .90f, false);
			nav(state, menu, "theme", "THEME", 1.62, NAVIGATION_Y, .50f, false);
			nav(state, menu, "close", "CLOSE", 0, -2.08, .64f, false);
		});
		// flush is called after page has set up the layout, once per draw.
		state.menu.flush();
	}

	private static String caption(net.minecraft.class_1799 stack) {
		String value = stack.method_7964().getString();
		// Names longer than 45 characters are cut to 42 plus "...", so they stay at 45 before the
		// count: a 50-character name with 3 items becomes 42 characters, "..." and " x3".
		return (value.length() > 45 ? value.substring(0, 42) + "..." : value) + " x" + stack.method_7947();
	}

	/** Draws wrapped text laid onto the page leaf at x. */
	private static void word(Open state, WorldMenu menu, String key, String value, double x, double y,
			float scale, int color, int wrap, boolean bold) {
		// The wrap value is passed to wrapped as pixels and to lineWidth. The text sits .016 in
		// front of the leaf at x.
		y = inscriptionY(x, y); value = wrapped(value, wrap);
		menu.text(key, net.minecraft.class_2561.method_43470(value).method_27694(style -> style
				.method_36139(color).method_10982(bold)), x, y, leafDepth(x) - .016, scale)
				.background(PLATE).lineWidth(wrap).align("center").spin(leafTiltY(x)).light(15);
		attach(menu, key, x, y, scale, value);
	}

	private static void nav(Open state, WorldMenu menu, String id, String title, double x, double y,
			float width, boolean lit) {
		y = inscriptionY(x, y); String label = "label-" + id;
		menu.text(label, net.minecraft.class_2561.method_43470(title).method_27694(style -> style
				.method_36139(state.pal.word).method_10982(true).method_30938(lit)), x, y,
				leafDepth(x) - .016, NAV).background(PLATE).lineWidth(240).align("center")
				.spin(leafTiltY(x)).light(15);
			attach(menu, label, x, y, NAV, title);
		// The hit area is split into equal pieces no wider than MAX_HIT_WIDTH, centred on x. A
		// width of .60 gives 3 pieces of .20 at x - .2, x and x + .2. All pieces send the same id,
		// and only the first is keyed "button-" + id.
		int count = (int) Math.ceil(width / MAX_HIT_WIDTH); float child = width / count;
		for (int i = 0; i < count; i++)
			menu.button(i == 0 ? "button-" + id : "button-" + id + "-hit-" + i, id,
							x + (i - (count - 1) / 2.0) * child, y, leafDepth(x) - .06, child, .14f).hover(label);
	}

	private static void slot(Open state, WorldMenu menu, String key, String clickId, double x, double y,
			String title, String detail, net.minecraft.class_1799 icon) {
		float width = SLOT_WIDTH, height = SLOT_HEIGHT;
		var panel = new net.minecraft.class_1799(card());
		var n = panel.method_7948();
		// Records which half the card is on and its page position and size in its tag, along with
		// the theme frame.
		n.method_10569(INSET_TAG, x < 0 ? -1 : 1);
		n.method_10548(PAGE_X, (float)x);
		n.method_10548(PAGE_Y, (float)y);
		n.method_10548(PAGE_WIDTH, width);
		n.method_10548(PAGE_HEIGHT, height);
		n.method_10569(THEME_NBT, state.pal.frame());
		menu.item(key + "-panel", panel, x, y, leafDepth(x) - .0015, 1).itemMode("gui")
				.spin(180).scale(width, height, 1).light(15);
		// The icon sits .363 of the card width (about .61) left of the card centre. An empty stack
		// gets no icon.
		if (!icon.method_7960()) menu.item(key + "-icon", icon.method_7972(), x - width * .363, inscriptionY(x, y),
				leafDepth(x) - .02, .25f).itemMode("gui").spin(180 + leafTiltY(x)).light(15);
		word(state, menu, key + "-title", title, x, y + .18, TITLE, state.pal.word, 185, false);
		String value = wrapped(detail, 205);
		int lines = value.split("\\n", -1).length;
		word(state, menu, key + "-detail", value, x, y - .055,
				Math.min(SMALL, .92f / Math.max(1, lines)), state.pal.muted, 205, false);
		float available = width - .18f;
		// The clickable width leaves .18 of margin: 1.50 / .24 = 6.25, rounded up to 7 pieces
		// about .214 wide, each .55 tall because height is capped there.
		int count = (int)Math.ceil(available / MAX_HIT_WIDTH);
		float child = available / count;
		for (int i = 0; i < count; i++)
			menu.button(i == 0 ? key : key + "-hit-" + i, clickId, x + (i - (count - 1) / 2.0) * child, y,
				leafDepth(x) - .06, child, Math.min(.55f, height))
				.hover(key + "-title").hoverLift(key + "-icon", .008);
	}

	private static String wrapped(String value, int pixels) {
		// The limit in characters is pixels / 7 with a floor of 12: 205 gives 29, 185 gives 26,
		// 250 gives 35 and 400 gives 57. Existing line breaks are kept, and runs of spaces
		// collapse.
		int limit = Math.max(12, pixels / 7); var result = new StringBuilder();
		for (String paragraph : value.split("\\n", -1)) {
			if (result.length() > 0) result.append('\n');
			int length = 0;
			for (String word : paragraph.split(" +")) {
				if (word.isEmpty()) continue;
				if (length > 0) {
					// A word that would push the line past the limit starts a new line. Otherwise
					// one space joins it.
					if (length + 1 + word.length() > limit) { result.append('\n'); length = 0; }
					else { result.append(' '); length++; }
				}
				for (int start = 0; start < word.length();) {
					// A word longer than the space left on the line is split into chunks at the
					// limit, so no line ever exceeds it.
					int end = Math.min(word.length(), start + limit - length);
					result.append(word, start, end); length += end - start; start = end;
					if (start < word.length()) { result.append('\n'); length = 0; }
				}
			}
		}
		return result.toString();
	}

	/** Hands the text to HollowHarvestPageText when that class is on the classpath; otherwise does nothing. */
		private static void attach(WorldMenu menu, String key, double x, double y, float scale, String value) {
		if (!attachTried) {
			// Set before the lookup so a missing class is searched for only once. Later calls skip
			// straight to the cached result.
			attachTried = true;
			try { attachMethod = Class.forName("dev.prince.grimwake.HollowHarvestPageText").getMethod(
						"attach", WorldMenu.class, String.class, double.class, double.class, float.class, String.class); }
			catch (ReflectiveOperationException | LinkageError ignored) { attachMethod = null; }
		}
		if (attachMethod != null) {
			// Any failure inside the invoked method is ignored, so the text is still shown without
			// the attached extra.
			try { attachMethod.invoke(null, menu, key, x, y, scale, value); }
			catch (ReflectiveOperationException | RuntimeException ignored) {}
		}
	}

	public static boolean openForTests(net.minecraft.class_3222 player) {
		var state = OPEN.get(player.method_5667());
		// True only when this class holds a record, that record's menu is the player's current
		// world menu, and it is still open.
		return state != null && WorldMenus.get(player) == state.menu && state.menu.isOpen();
	}

	public static Palette paletteForTests(net.minecraft.class_3222 player) {
		var state = OPEN.get(player.method_5667());
		return state == null ? null : state.pal;
	}

	public static net.minecraft.class_1297 buttonForTests(net.minecraft.class_3222 player, String key) {
		var state = OPEN.get(player.method_5667());
		if (state == null) return null;
		var b = state.menu.findButton(key);
		if (b == null) return null;
		var entities = b.entities();
		// Returns the first of the button's entities for which method_5805 is true, or null.
		return entities.stream().filter(entity -> entity.method_5805()).findFirst().orElse(null);
	}

	public static List<net.minecraft.class_1297> partsForTests(net.minecraft.class_3222 player) {
		var state = OPEN.get(player.method_5667());
		return state == null ? List.of() : state.menu.entities();
	}

	public static int categoryForTests(net.minecraft.class_3222 player) {
		var state = OPEN.get(player.method_5667());
		// -1 means no record is held for the player.
		return state == null ? -1 : state.category;
	}

	public static int pageForTests(net.minecraft.class_3222 player) {
		var state = OPEN.get(player.method_5667());
		return state == null ? -1 : state.page;
	}

	public static int frameForTheme(int theme) {
		// Clamps the theme into FRAME's ten indices: -3 gives FRAME[0] (6) and 15 gives FRAME[9]
		// (3).
		return FRAME[Math.max(0, Math.min(FRAME.length - 1, theme))];
	}
}
