/*
 * Serves as the draw and click bodies for a sign-drawn stash page, plus a ten-tick server loop
 * that keeps that page alive. On the first draw, a Session is created for the open menu state.
 * Each draw runs refresh, which reads the player's bank rows from server data, filters and sorts
 * them and cuts out one 9-card page. It then runs paint, which composes the whole sign from that
 * Model. Clicks change the Session or the per-player sort and then redraw, or return false so the
 * hook's own handler acts. A static broken flag is set when the hooks are missing or a linkage
 * failure occurs; it makes draw and click return false, so the old book page is used.
 */
package dev.prince.grimwake.hollowstash;

import dev.prince.grimwake.HollowHarvestAbilityBookFrame;
import dev.prince.grimwake.HollowHarvestPumpkinControls;
import dev.prince.grimwake.HollowHarvestSign;
import dev.prince.grimwake.HollowHarvestSignStyle;
import dev.prince.grimwake.HollowHarvestSlots;
import dev.prince.grimwake.HollowHarvestWorldMenu;
import dev.prince.grimwake.OriginAbilityStorage;
import dev.prince.grimwake.hollowstash.mixin.HollowStashOpenAccess;
import dev.prince.grimwake.worldmenu.MenuClick;
import dev.prince.grimwake.worldmenu.WorldMenu;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HollowStash implements ModInitializer {
	public static final Logger LOG = LoggerFactory.getLogger("grimwake/hollowstash");

	/**
	 * Indexes into SORTS match the ORDER..KIND constants; sort(p) wraps any stored value by
	 * SORTS.length, so every lookup stays in range.
	 */
	static final String[] SORTS = {"STASH ORDER", "NAME A-Z", "NAME Z-A", "MOST", "KIND"};
	static final int ORDER = 0;
	static final int NAME = 1;
	static final int NAME_DESC = 2;
	static final int MOST = 3;
	static final int KIND = 4;
	/**
	 * Letter index range: 0 is ALL, 1 to 26 are A to Z, and 27 is "#", which keeps names not
	 * starting with a letter. Stepping uses floorMod 28, so stepping back from 0 lands on 27.
	 */
	static final int LETTERS = 28;

	/**
	 * row holds the absolute bank index plus a copy of the row tag, name is the shown name or
	 * UNKNOWN ITEM, and id is the registry id string used by the item find.
	 */
	record Entry(OriginAbilityStorage.Row row, class_1799 stack, String name, String id, int category) {}

	/**
	 * shown holds at most 9 entries. matched counts rows surviving every filter, while total
	 * counts rows in the chosen category before the letter and find filters.
	 */
	record Model(List<Entry> shown, int used, int capacity, int page, int pages, int matched, int total) {}

	/** Per-open state for one stash page, keyed by the open menu state itself. */
	static final class Session {
		/**
		 * Letter filter index, 0 to 27, as read by matches and letter.
		 */
		int letter;
		/**
		 * Kept lower-case so matches can compare it with lower-cased names.
		 */
		String findText = "";
		String findItem = "";
		String findLabel = "";
		String message = "";
		/**
		 * Eye position at the last paint; tick repaints only after it moves.
		 */
		class_243 eyeAt;
		Model model;
		int draws;
		/**
		 * Snapshot of the held stack taken on a "deposit" click. refresh compares against it and
		 * then clears it.
		 */
		class_1799 stored;
		int storedCount;
		/**
		 * Bank index of the card to light after a deposit, or -1 for none.
		 */
		int highlight = -1;
		String exportLabel = "EXPORT";

		boolean finding() {
			return !findText.isEmpty() || !findItem.isEmpty();
		}
	}

	/**
	 * Sessions are keyed weakly by the menu state, so an entry disappears once that state is
	 * collected even if tick never prunes it.
	 */
	private static final Map<Object, Session> SESSIONS = new WeakHashMap<>();
	/**
	 * Each player's latest opened state, read by current() and the test accessors.
	 */
	private static final Map<UUID, WeakReference<Object>> CURRENT = new HashMap<>();
	/**
	 * The sort choice survives closing the menu and is not cleared when the server stops.
	 */
	private static final Map<UUID, Integer> SORT = new HashMap<>();
	/**
	 * Once set, it is never reset, so the sign page stays off until restart.
	 */
	private static boolean broken;
	/**
	 * Counts warn calls; only the first 20 are logged.
	 */
	private static int warnings;

	@Override
	public void onInitialize() {
		ServerTickEvents.END_SERVER_TICK.register(HollowStash::tick);
		// Sessions and open-state references must not outlive the server they were made on.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			SESSIONS.clear();
			CURRENT.clear();
		});
		// The hooks are checked up front, so a failed mixin falls back cleanly instead of failing
		// on the first draw.
		String missing = hooksMissing();
		if (missing.isEmpty()) {
			LOG.info("[hollowstash] THE HARVEST STASH is drawn on Hollow's sign");
		} else {
			broken = true;
			LOG.error("[hollowstash] " + missing + "; THE HARVEST STASH keeps the old book page");
		}
	}

	/**
	 * Verify both mixin hooks were applied to HollowHarvestStorageMenu; returns
	 * an empty string when they were, otherwise what is missing.
	 */
	private static String hooksMissing() {
		// Passing false loads the class without running its static initialisers.
		try {
			Class<?> menu = Class.forName("dev.prince.grimwake.HollowHarvestStorageMenu", false,
					HollowStash.class.getClassLoader());
			boolean page = false;
			boolean click = false;
			for (Method m : menu.getDeclaredMethods()) {
				String n = m.getName();
				// The names are matched by substring, because applied mixin methods may carry
				// extra prefixes around the marker.
				page |= n.contains("hollowstash$page");
				click |= n.contains("hollowstash$click");
			}
			// Worded as the hook that failed: if only the page hook is present, the click hook is
			// missing; if only the click hook is present, the draw hook is; if neither, both are.
			return page && click ? ""
					: "the " + (page ? "click" : click ? "draw" : "draw and click")
					+ " hook did not apply to HollowHarvestStorageMenu";
		} catch (ClassNotFoundException | LinkageError e) {
			return "HollowHarvestStorageMenu cannot be loaded (" + e + ")";
		}
	}

	/**
	 * Hook body run when the stash page is drawn. Returns {@code false} to
	 * fall back to the old book page.
	 */
	public static boolean draw(Object state, String message) {
		if (broken) return false;
		try {
			// A missing sign item is treated as permanent: fail sets broken, and every later draw
			// falls back.
			if (HollowHarvestSign.item() == null) {
				fail("the Hollow sign item is not registered", null, true);
				return false;
			}
			HollowStashOpenAccess st = (HollowStashOpenAccess) state;
			WorldMenu menu = st.getHsMenu();
			class_3222 p = menu.owner();
			Session s = SESSIONS.get(state);
			// Only the first draw of a state registers it, records it as the player's current
			// state and sets the hover growth.
			if (s == null) {
				s = new Session();
				SESSIONS.put(state, s);
				CURRENT.put(p.method_5667(), new WeakReference<>(state));
				menu.hoverGrow(1.05f);
			}
			s.message = message == null ? "" : message.trim();
			// refresh may close the menu and return false; draw still reports true, because the
			// stash page handled it.
			if (refresh(state, s)) paint(state, s);
			return true;
		} catch (LinkageError e) {
			fail("draw", e, true);
			return false;
		} catch (RuntimeException e) {
			fail("draw", e, false);
			return false;
		}
	}

	/**
	 * Hook body for a click on THE HARVEST STASH. Returns {@code true} when the
	 * click was handled here.
	 */
	public static boolean click(class_3222 p, Object state, WorldMenu menu, MenuClick click) {
		try {
			HollowStashOpenAccess st = (HollowStashOpenAccess) state;
			// Every click extends the menu's lifetime, even one that is later passed to the
			// original handler.
			keepOpen(st, p.method_5682());
			Session s = SESSIONS.get(state);
			if (s == null || broken) return false;
			String id = click.button();
			boolean sneak = click.sneaking();
			String message = "";
			// The highlight lasts only until the next click, unless a fresh deposit sets it again
			// in refresh.
			s.highlight = -1;
			// A deposit is left to the hook's own handler by returning false. The snapshot lets
			// the next refresh find where the stored stack landed.
			if ("deposit".equals(id)) {
				class_1799 held = p.method_6047();
				s.stored = held.method_7960() ? null : held.method_7972();
				s.storedCount = held.method_7947();
				return false;
			}
			int tab = tab(id);
			if (tab >= 0) {
				menu.closeNow();
				HollowHarvestPumpkinControls.openPage(p, tab);
				return true;
			} else switch (id) {
				case "theme-prev" -> HollowHarvestWorldMenu.previousTheme(p);
				case "hs-sort" -> {
					// Sneaking steps backwards, and floorMod wraps: from STASH ORDER (0), a sneak
					// click gives KIND (4).
					int n = Math.floorMod(sort(p) + (sneak ? -1 : 1), SORTS.length);
					SORT.put(p.method_5667(), n);
					st.setHsPage(0);
					message = "Sorted: " + SORTS[n] + ".";
				}
				case "hs-letter-next", "hs-letter-prev" -> {
					// Sneaking on either arrow resets the letter to ALL instead of stepping.
					s.letter = sneak ? 0 : Math.floorMod(s.letter + (id.endsWith("next") ? 1 : -1), LETTERS);
					st.setHsPage(0);
				}
				case "hs-letter" -> {
					s.letter = 0;
					st.setHsPage(0);
				}
				case "hs-find" -> {
					message = find(p, s, st.getHsCategory());
					st.setHsPage(0);
				}
				// Row, page, category and export clicks are all unhandled here, so the original
				// handler processes them.
				default -> {
					return false;
				}
			}
			// An empty message makes paint show the context hint instead.
			draw(state, message);
			return true;
		} catch (LinkageError e) {
			fail("click", e, true);
			return false;
		} catch (RuntimeException e) {
			fail("click", e, false);
			return false;
		}
	}

	/**
	 * Recompute the shown page: filter, sort, place a fresh deposit, and
	 * publish the visible rows to the hook's view for click mapping. Returns
	 * {@code false} when there is no view or the bank is not the player's, and
	 * the menu closed instead.
	 */
	private static boolean refresh(Object state, Session s) {
		HollowStashOpenAccess st = (HollowStashOpenAccess) state;
		WorldMenu menu = st.getHsMenu();
		class_3222 p = menu.owner();
		int category = st.getHsCategory();
		// A null view closes the menu instead of drawing an empty page.
		OriginAbilityStorage.View view = OriginAbilityStorage.view(p, category, 0);
		if (view == null) {
			menu.closeNow();
			return false;
		}
		// The bank comes from server-level saved data, not from the player. It is shown only when
		// its stored owner equals this player's UUID.
		class_2487 bank = p.method_5682().method_22827().method_22546(OriginAbilityStorage.WORK).method_10562("bank");
		if (!bank.method_25928("owner") || !p.method_5667().equals(bank.method_25926("owner"))) {
			menu.closeNow();
			return false;
		}
		// 10 is the compound tag type
		class_2499 items = bank.method_10554("items", 10);
		ArrayList<Entry> rows = new ArrayList<>();
		int total = 0;
		for (int i = 0; i < items.size(); i++) {
			class_2487 row = items.method_10602(i);
			int cat = row.method_10550("category");
			// Category 0 means every category.
			if (category != 0 && cat != category) continue;
			total++;
			class_1799 stack;
			// An unreadable item tag becomes an empty stack shown as UNKNOWN ITEM, so one bad row
			// does not break the page.
			try {
				stack = class_1799.method_7915(row.method_10562("item"));
			} catch (RuntimeException bad) {
				stack = class_1799.field_8037;
			}
			String name = stack.method_7960() ? "UNKNOWN ITEM" : stack.method_7964().getString();
			// Row keeps the absolute list position i, which the hook's click mapping uses even
			// after sorting reorders the rows.
			Entry e = new Entry(new OriginAbilityStorage.Row(i, row.method_10553()), stack, name,
					class_7923.field_41178.method_10221(stack.method_7909()).toString(), cat);
			if (matches(e, s)) rows.add(e);
		}
		rows.sort(order(sort(p)));
		int want = st.getHsPage();
		// The deposit counts as done when the hand is now empty, holds a different stack, or holds
		// fewer items than the snapshot. The page then jumps to the first sorted row that
		// method_31577 pairs with the snapshot; for example, a match at row 13 gives page 13/9 =
		// 1.
		if (s.stored != null) {
			class_1799 now = p.method_6047();
			boolean moved = now.method_7960() || !class_1799.method_31577(now, s.stored)
					|| now.method_7947() < s.storedCount;
			if (moved) {
				for (int i = 0; i < rows.size(); i++) {
					if (class_1799.method_31577(rows.get(i).stack, s.stored)) {
						want = i / 9;
						s.highlight = rows.get(i).row.index();
						break;
					}
				}
			}
			// The snapshot is cleared even when nothing moved, so a later redraw does not jump
			// pages.
			s.stored = null;
			s.storedCount = 0;
		}
		// This is a ceiling division with at least one page: 0 rows give 1 page, and 19 rows give
		// 3.
		int pages = Math.max(1, (rows.size() + 9 - 1) / 9);
		// The requested page is clamped, so for example page 5 with 3 pages becomes page 2.
		int page = Math.max(0, Math.min(want, pages - 1));
		List<Entry> shown = List.copyOf(rows.subList(page * 9, Math.min(rows.size(), page * 9 + 9)));
		st.setHsPage(page);
		// Only the visible rows are published, so the hook maps a "row:i" click to the i-th card
		// on this page.
		st.setHsView(new OriginAbilityStorage.View(shown.stream().map(Entry::row).toList(), view.used(),
				view.capacity(), page, pages));
		s.model = new Model(shown, view.used(), view.capacity(), page, pages, rows.size(), total);
		return true;
	}

	/**
	 * All active filters must pass. The letter filter compares the upper-cased first character,
	 * and an empty name counts as a space. The find item is an exact id match. The find text is a
	 * substring of the lower-cased name or of the id with spaces as underscores, so "gold nugget"
	 * also matches an id containing "gold_nugget".
	 */
	static boolean matches(Entry e, Session s) {
		if (s.letter > 0) {
			char c = e.name.isEmpty() ? ' ' : Character.toUpperCase(e.name.charAt(0));
			boolean letter = c >= 'A' && c <= 'Z';
			// Letters 1 to 26 demand that exact first letter, while 27 ("#") rejects any name
			// starting with A to Z.
			if (s.letter <= 26 ? c != 'A' + s.letter - 1 : letter) return false;
		}
		if (!s.findItem.isEmpty() && !s.findItem.equals(e.id)) return false;
		return s.findText.isEmpty() || e.name.toLowerCase(Locale.ROOT).contains(s.findText)
				|| e.id.contains(s.findText.replace(' ', '_'));
	}

	/**
	 * Every order ends on the bank index, so ties always come out in stash order.
	 */
	static Comparator<Entry> order(int sort) {
		Comparator<Entry> index = Comparator.comparingInt(e -> e.row.index());
		Comparator<Entry> name = Comparator.<Entry, String>comparing(e -> e.name.toLowerCase(Locale.ROOT))
				.thenComparing(index);
		return switch (sort) {
			case NAME -> name;
			// Only the name part is reversed; equal names still run by ascending bank index.
			case NAME_DESC -> Comparator.<Entry, String>comparing(e -> e.name.toLowerCase(Locale.ROOT))
					.reversed().thenComparing(index);
			// Negating the count puts the largest stacks first, and ties fall back to name order.
			case MOST -> Comparator.<Entry>comparingInt(e -> -e.stack.method_7947()).thenComparing(name);
			// Category 0 is ranked as 99, so uncategorised rows sort after the numbered ones.
			case KIND -> Comparator.<Entry>comparingInt(e -> e.category == 0 ? 99 : e.category)
					.thenComparing(name);
			default -> index;
		};
	}

	private static int sort(class_3222 p) {
		return Math.floorMod(SORT.getOrDefault(p.method_5667(), ORDER), SORTS.length);
	}

	/** First tap arms the find from a Book and Quill's first page or the held item; the next tap clears. */
	static String find(class_3222 p, Session s, int category) {
		if (s.finding()) {
			s.findText = "";
			s.findItem = "";
			s.findLabel = "";
			return "Find cleared: every stack shows again.";
		}
		class_1799 held = p.method_6047();
		if (held.method_7960()) return "Hold an item to find it, or a Book and Quill with a word on its first page.";
		// The message notes that the export ignores the find and still moves the whole category.
		String all = " EXPORT ALL still moves every " + what(category) + " stack.";
		if (held.method_31574(class_1802.field_8674)) {
			String w = firstPage(held);
			if (!w.isEmpty()) {
				s.findText = w.toLowerCase(Locale.ROOT);
				s.findLabel = upper(w);
				return "Finding \"" + w + "\" in stack names." + all;
			}
		}
		String name = held.method_7909().method_7848().getString();
		s.findItem = class_7923.field_41178.method_10221(held.method_7909()).toString();
		s.findLabel = upper(name);
		return "Finding " + name + "." + all;
	}

	/**
	 * Only categories 2 and 7 have names of their own; every other category reads as "stored".
	 */
	private static String what(int category) {
		return category == 2 ? "WEAPONS" : category == 7 ? "ARMOR" : "stored";
	}

	/**
	 * Fit a card name into {@code room} on at most two lines: the sign's own
	 * layout at 0.28 when it keeps every word, otherwise a cut at 0.26 with an
	 * ellipsis. Returns the text and its size.
	 */
	static Object[] cardName(String s, float room) {
		// layout returns {text, size}. Its result is kept only when the size did not drop below
		// 0.26 and its lines rejoin to the whitespace-normalised input, meaning no word was cut.
		// The 0.2599 allows for float rounding of 0.26.
		Object[] f = HollowHarvestSign.layout(s, room, 0.28f, 2);
		String words = String.join(" ", s.strip().split("\\s+"));
		if ((float) f[1] >= 0.2599f && ((String) f[0]).replace('\n', ' ').equals(words)) {
			return f;
		}
		return new Object[]{cutLines(words, room, 0.26f, 2), 0.26f};
	}

	/** Greedy word wrap into at most {@code lines} lines at size {@code k}; overlong words and the overflow end in an ellipsis. */
	static String cutLines(String s, float room, float k, int lines) {
		ArrayList<String> out = new ArrayList<>();
		String line = "";
		for (String word : s.strip().split("\\s+")) {
			String next = line.isEmpty() ? word : line + " " + word;
			if (HollowHarvestSign.width(next, k) <= room) {
				line = next;
				continue;
			}
			if (!line.isEmpty()) out.add(line);
			if (HollowHarvestSign.width(word, k) > room) {
				String w = word;
				while (w.length() > 1 && HollowHarvestSign.width(w + "...", k) > room) w = w.substring(0, w.length() - 1);
				out.add(w + "...");
				line = "";
			} else {
				line = word;
			}
		}
		if (!line.isEmpty()) out.add(line);
		if (out.size() <= lines) return String.join("\n", out);
		String rest = String.join(" ", out.subList(lines - 1, out.size()));
		while (rest.length() > 1 && HollowHarvestSign.width(rest + "...", k) > room) rest = rest.substring(0, rest.length() - 1);
		rest = rest.strip();
		// "Nugget." cut to "Nugget..." would read "Nugget....".
		while (rest.endsWith(".")) rest = rest.substring(0, rest.length() - 1);
		ArrayList<String> keep = new ArrayList<>(out.subList(0, lines - 1));
		keep.add(rest.strip() + "...");
		return String.join("\n", keep);
	}

	/** The first line of the book's first page, at most 32 characters. */
	private static String firstPage(class_1799 book) {
		// Gives an empty string when there is no tag or no pages; find then falls back to an item
		// find.
		class_2487 tag = book.method_7969();
		if (tag == null) return "";
		// 8 is the string tag type
		class_2499 pages = tag.method_10554("pages", 8);
		if (pages.isEmpty()) return "";
		String w = pages.method_10608(0).strip();
		int nl = w.indexOf('\n');
		if (nl >= 0) w = w.substring(0, nl).strip();
		// Long first lines are cut to 32 characters and re-stripped, so no trailing space is left.
		return w.length() > 32 ? w.substring(0, 32).strip() : w;
	}

	/** Compose the full sign for the current model onto the opened page. */
	private static void paint(Object state, Session s) {
		HollowStashOpenAccess st = (HollowStashOpenAccess) state;
		WorldMenu menu = st.getHsMenu();
		class_3222 p = menu.owner();
		Model m = s.model;
		// Nothing is painted until refresh has built a model.
		if (m == null) return;
		int category = st.getHsCategory();
		menu.page(w -> {
			HollowHarvestSign.Sign sign = new HollowHarvestSign.Sign(w);
			sign.split(332);
			sign.header("hs-title", "THE HARVEST STASH", 104, 17, 0.42f, sign.word(6), 18, 190, 6);
			// Any find, letter or category other than ALL switches the header from the bank's
			// stack count to the match count.
			boolean filtered = s.finding() || s.letter > 0 || category != 0;
			String count = filtered ? m.matched() + " FOUND"
					: m.used() + (m.used() == 1 ? " STACK" : " STACKS");
			sign.textD("hs-count", count, 258, 17, HollowHarvestSign.fit(count, 76, 0.28f), sign.word(5));
			// Nine slots form a 3x3 grid, with column i%3 and row i/3. Unfilled slots get a blank
			// EMPTY card with no hit area.
			for (int i = 0; i < 9; i++) {
				float x = HollowStashLayout.CARD_X[i % 3];
				float y = HollowStashLayout.CARD_Y[i / 3];
				float lx = sign.lean(x, y);
				if (i >= m.shown().size()) {
					sign.card(lx, y, 82, 40, 14);
					sign.text("stash-empty-" + i, "EMPTY", lx, y, 0.24f, sign.faint());
				} else {
					card(sign, i, m.shown().get(i), lx, y, m.shown().get(i).row.index() == s.highlight);
				}
			}
			float my = 196;
			boolean back = m.page() > 0;
			boolean more = m.page() + 1 < m.pages();
			// The previous and next chips are always drawn, with flag 2 when there is nowhere to
			// go. Only the enabled ones get a hit area.
			int prev = sign.chip("label-previous", "◀", 22, 186, 50, 206, 4, back ? 0 : 2, 0.3f);
			if (back) sign.hitChip("button-previous", "previous", prev, "label-previous");
			String pl = "PAGE " + (m.page() + 1) + " / " + m.pages();
			sign.textD("hs-page", pl, 95, my, HollowHarvestSign.fit(pl, 72, 0.26f), sign.soft());
			int next = sign.chip("label-next", "▶", 140, 186, 168, 206, 4, more ? 0 : 2, 0.3f);
			if (more) sign.hitChip("button-next", "next", next, "label-next");
			int[] dw = dots(m.page(), m.pages());
			for (int d = 0; d < dw[1]; d++) {
				sign.dot(sign.lean(186 + 12f * d, my), my, 3.2f, 5, dw[0] + d == m.page());
			}
			sign.header("hs-search", "SEARCH & SORT", 402, 17, 0.36f, sign.word(5), 344, 460, 5);
			// The order 0, 2, 7 must match the CAT_ID, CAT_LABEL and CAT_X arrays in
			// HollowStashLayout.
			int[] cats = {0, 2, 7};
			for (int j = 0; j < cats.length; j++) {
				boolean on = category == cats[j];
				int c = sign.chip("label-" + HollowStashLayout.CAT_ID[j], HollowStashLayout.CAT_LABEL[j],
						HollowStashLayout.CAT_X[j][0], 32, HollowStashLayout.CAT_X[j][1],
						50, on ? 3 : 4, on ? 16 : 0, 0.24f);
				sign.hitChip("button-" + HollowStashLayout.CAT_ID[j], HollowStashLayout.CAT_ID[j], c,
						"label-" + HollowStashLayout.CAT_ID[j]);
			}
			// An active find shows its label, cut to fit 118 units.
			String find = s.finding() ? cut("FIND: " + s.findLabel, 118) : "FIND HELD ITEM";
			chip(sign, "hs-find", find, 340, 56, 464, 76, s.finding() ? 3 : 4,
					s.finding() ? 16 : 0, 0.26f);
			chip(sign, "hs-letter-prev", "◀", 340, 82, 362, 102, 4, 0, 0.3f);
			chip(sign, "hs-letter", "LETTER: " + letter(s.letter), 366, 82, 438, 102, s.letter > 0 ? 3 : 4,
					s.letter > 0 ? 16 : 0, 0.25f);
			chip(sign, "hs-letter-next", "▶", 442, 82, 464, 102, 4, 0, 0.3f);
			chip(sign, "hs-sort", "SORT: " + SORTS[sort(p)], 340, 108, 464, 128, 5, 0, 0.26f);
			chip(sign, "deposit", "STORE HELD", 340, 136, 408, 160, 3,
					p.method_6047().method_7960() ? 18 : 16, 0.26f);
			// Only the find or letter filter switches the label to EXPORT ALL; a category choice
			// alone does not.
			s.exportLabel = !s.finding() && s.letter <= 0 ? "EXPORT" : "EXPORT ALL";
			chip(sign, "export", s.exportLabel, 412, 136, 464, 160, 4, 0, 0.26f);
			// The fill is clamped to 1 and is 0 when no capacity is known, which avoids dividing
			// by zero.
			float fill = m.capacity() > 0 ? Math.min(1f, (float) m.used() / m.capacity()) : 0f;
			sign.bar(sign.lean(344, 180), 180, 116, 8, fill, 5, 12, 0);
			String stacks = m.capacity() > 0 ? "STACKS " + m.used() + " / " + m.capacity()
					: "STACKS " + m.used();
			sign.textD("hs-stacks", stacks, 402, 194, HollowHarvestSign.fit(stacks, 116, 0.24f), sign.soft());
			sign.tab(-1);
			// An explicit message from the last click replaces the hint.
			bar(sign, s.message.isEmpty() ? hint(m, filtered, s.finding() || s.letter > 0, category) : s.message);
			w.item("sign", sign.build(), 0, -0.3, 0.12, 1f)
					.itemMode("gui").spin(180).scale(4.4f, 2.6766667f, 0.02f)
					.light(15);
		});
		menu.flush();
		// The eye position and draw count are recorded; tick uses the first and drawnForTests the
		// second.
		s.eyeAt = p.method_33571();
		s.draws++;
	}

	/** One 82x40 stash card: icon, fitted name, count line and its click target. */
	private static void card(HollowHarvestSign.Sign sign, int i, Entry e, float lx, float y, boolean lit) {
		String key = "stash-row-" + i;
		// The low bit of the card flags marks the highlighted card.
		int card = sign.card(lx, y, 82, 40, 8 | (lit ? 1 : 0));
		float ix = lx - 26.24f;
		// An icon failure is only warned about, so the card's text and hit area are still drawn.
		try {
			sign.mainIcon(display(e.stack), ix, y, 24, false);
		} catch (RuntimeException bad) {
			warn("icon " + e.id, bad);
		}
		// As used below, t[0] is the text x and t[1] the width available beside the icon.
		float[] t = HollowHarvestSign.beside(lx, 82, 40, ix + 12);
		Object[] f = cardName(upper(e.name), t[1]);
		String name = (String) f[0];
		float k = (float) f[1];
		int n = 1;
		// Counts the fitted name's lines for the centring below.
		for (int c = 0; c < name.length(); c++) if (name.charAt(c) == '\n') n++;
		// The title block starts below the card's rim, centred on its line count.
		sign.text(key + "-title", name, t[0],
				y - 20 + HollowHarvestSign.rimInset(82, 40)
						+ n * HollowHarvestSign.lineHeight(k) / 2f, k, sign.ink());
		// The count line adds ✦ when method_7942 reports true for the stack.
		String detail = "×" + e.stack.method_7947() + (e.stack.method_7942() ? " · ✦" : "");
		sign.textFit(key + "-detail", detail, t[0], y + 10, t[1], 0.24f, 1, sign.word(5));
		// The "row:i" target indexes the rows that refresh published for this page.
		sign.hitCard(key, "row:" + i, card, key + "-title");
	}

	/** A chip with its hit area, both keyed by the button id. */
	private static void chip(HollowHarvestSign.Sign sign, String id, String label,
			float x0, float y0, float x1, float y1, int code, int flags, float scale) {
		int c = sign.chip("label-" + id, label, x0, y0, x1, y1, code, flags, scale);
		sign.hitChip("button-" + id, id, c, "label-" + id);
	}

	/** The shared tab row and bottom nav row, with the message in the first nav slot. */
	static void bar(HollowHarvestSign.Sign sign, String message) {
		float[] tabs = HollowHarvestSlots.TAB_ROW;
		float[] nav = HollowHarvestSlots.NAV_ROW;
		float tabY = (tabs[0] + tabs[1]) / 2;
		float navY = (nav[0] + nav[1]) / 2;
		HollowHarvestSignStyle.Palette pal = sign.palette;
		// Each tab label is fitted to its tab's width minus 20.
		for (int g = 0; g < HollowHarvestSign.TABS.length; g++) {
			float x0 = HollowHarvestSign.tabX0(g);
			float x1 = HollowHarvestSign.tabX1(g);
			String id = HollowHarvestSign.TAB_IDS[g];
			String label = "label-" + id;
			// fit each tab label into its own tab
			float scale = HollowHarvestSign.fit(HollowHarvestSign.TABS[g], x1 - x0 - 20, 0.27f);
			sign.text(label, HollowHarvestSign.TABS[g], HollowHarvestSign.lean((x0 + x1) / 2 + 3 + 7, tabY), tabY,
					scale, pal.tab());
			hitChip(sign, "button-" + id, id, x0, tabs[0], x1, tabs[1], label, 4, g);
		}
		for (int i = 0; i < HollowHarvestSign.NAV.length; i++) {
			float[] x = HollowHarvestSign.NAV[i];
			String id = HollowHarvestSign.NAV_IDS[i];
			float cx = HollowHarvestSign.lean((x[0] + x[1]) / 2 + 3, navY);
			float room = x[1] - x[0] - 8;
			if (i == 0) {
				String m = message == null ? "" : message.trim();
				Object[] f = HollowHarvestSign.layout(m, room, 0.24f, 2);
				// If the two-line layout at 0.24 had to cut the message, it is laid out again at
				// 0.23 over three lines.
				if (((String) f[0]).endsWith("...")) f = HollowHarvestSign.layout(m, room, 0.23f, 3);
				sign.text("bar-message", m.isEmpty() ? " " : (String) f[0], cx, navY, (float) f[1], pal.soft());
			} else {
				// An empty id is the theme name keycap.
				if (id.equals("stash")) id = "back";
				String label = id.isEmpty()
						? HollowHarvestSign.upper(HollowHarvestAbilityBookFrame.presentationTheme(sign.menu).label)
						: id.equals("theme-prev") ? "◀" : id.equals("theme-next") ? "▶" : HollowHarvestSign.upper(id);
				String key = id.isEmpty() ? "label-theme" : "label-" + id;
				// Slot 4 is fitted to its room, and the other slots use a fixed 0.3. Slot 1 takes
				// the close colour and slot 4 the theme-name colour.
				sign.text(key, label, cx, navY,
						i == 4 ? HollowHarvestSign.fit(label, room + 4, 0.24f) : 0.3f,
						i == 1 ? pal.close() : i == 4 ? pal.themeName() : pal.chip());
				if (!id.isEmpty()) hitChip(sign, "button-" + id, id, x[0], nav[0], x[1], nav[1], key, 5, i);
			}
		}
	}

	/** A hit area over a tab or nav keycap, leaned like the sign. */
	private static void hitChip(HollowHarvestSign.Sign sign, String key, String id,
			float x0, float y0, float x1, float y1, String hover, int kind, int index) {
		// Both ends are leaned at the row's middle height, with the same +3 shift as the labels,
		// so the hit box sits under its text.
		float mid = (y0 + y1) / 2;
		sign.hit(key, id, HollowHarvestSign.lean(x0 + 3, mid), y0, HollowHarvestSign.lean(x1 + 3, mid), y1, hover,
				kind, index);
	}

	/**
	 * The hints are checked in order: an empty stash (only when nothing filters), then no matches,
	 * then a note when the find or letter narrows the list.
	 */
	private static String hint(Model m, boolean filtered, boolean narrowed, int category) {
		if (m.total() == 0 && !filtered) {
			return "Your stash is empty. Hold an item and click STORE HELD to put it away.";
		}
		if (m.matched() == 0) {
			return "Nothing here matches. Click FIND again, step the letter back to ALL, or pick ALL.";
		}
		if (narrowed) {
			return "Click a card to take that stack back. EXPORT ALL moves every "
					+ what(category) + " stack, not just these.";
		}
		return "Click a card to take that exact stack back. FIND uses your held item or a Book and Quill.";
	}

	/** The bounded page-dot window: at most 8 dots following the page. */
	static int[] dots(int page, int pages) {
		int n = Math.min(pages, 8);
		return new int[]{Math.max(0, Math.min(page - 4, pages - 8)), n};
	}

	/**
	 * An icon-only copy of the stack: the item plus only the tags that change
	 * its look (enchantments, model data, potion, skull, trim, dye colour).
	 */
	static class_1799 display(class_1799 stack) {
		class_1799 out = new class_1799(stack.method_7909());
		class_2487 tag = stack.method_7969();
		if (tag == null) return out;
		class_2487 keep = new class_2487();
		for (String k : new String[]{"Enchantments", "CustomModelData", "Potion",
				"CustomPotionColor", "SkullOwner", "Trim"}) {
			if (tag.method_10545(k)) keep.method_10566(k, tag.method_10580(k).method_10707());
		}
		class_2487 disp = tag.method_10562("display");
		if (disp.method_10545("color")) {
			class_2487 d = new class_2487();
			d.method_10566("color", disp.method_10580("color").method_10707());
			keep.method_10566("display", d);
		}
		// An empty set of kept tags is not attached, so a plain item stays without a tag.
		if (!keep.method_33133()) out.method_7980(keep);
		return out;
	}

	private static String letter(int l) {
		// 0 reads ALL, 1 to 26 read A to Z, and anything above reads "#".
		return l <= 0 ? "ALL" : l <= 26 ? String.valueOf((char) ('A' + l - 1)) : "#";
	}

	static String upper(String s) {
		return s == null ? "" : s.toUpperCase(Locale.ROOT);
	}

	private static String cut(String s, float room) {
		// Text that already fits at size 0.23 is returned unchanged, without an ellipsis.
		if (HollowHarvestSign.width(s, 0.23f) <= room) return s;
		while (s.length() > 1 && HollowHarvestSign.width(s + "...", 0.23f) > room) {
			s = s.substring(0, s.length() - 1);
		}
		return s.strip() + "...";
	}

	private static int tab(String id) {
		// Returns the tab's position in TAB_IDS, or -1 for a null or non-tab id.
		if (id == null) return -1;
		for (int i = 0; i < HollowHarvestSign.TAB_IDS.length; i++) {
			if (HollowHarvestSign.TAB_IDS[i].equals(id)) return i;
		}
		return -1;
	}

	/** Every ten ticks: keep a looked-at menu open, repaint once the eye moves, and drop closed sessions. */
	private static void tick(MinecraftServer server) {
		// The loop works on a copied entry list, so sessions can be removed while it runs.
		if (server.method_3780() % 10 != 0 || SESSIONS.isEmpty()) return;
		for (var e : new ArrayList<>(SESSIONS.entrySet())) {
			Object state = e.getKey();
			Session s = e.getValue();
			try {
				HollowStashOpenAccess st = (HollowStashOpenAccess) state;
				WorldMenu menu = st.getHsMenu();
				// Sessions whose menu is gone or closed are dropped here.
				if (menu == null || !menu.isOpen()) {
					SESSIONS.remove(state);
					continue;
				}
				class_3222 p = menu.owner();
				// Sessions of a removed player are skipped but kept.
				if (p == null || p.method_31481()) continue;
				if (lookingAt(p, menu)) keepOpen(st, server);
				// The sign is repainted only when the eye has moved past the 0.04 threshold of
				// method_1025 since the last paint, or has never been recorded.
				if (s.model != null && (s.eyeAt == null || p.method_33571().method_1025(s.eyeAt) > 0.04)) {
					paint(state, s);
				}
			} catch (LinkageError bad) {
				// A linkage failure marks the page broken and abandons the rest of this pass.
				fail("tick", bad, true);
				return;
			} catch (RuntimeException bad) {
				warn("tick", bad);
			}
		}
	}

	private static void keepOpen(HollowStashOpenAccess st, MinecraftServer server) {
		// Expiry is pushed to 1200 ticks from now and is only ever extended, never shortened.
		long until = server.method_3780() + 1200L;
		if (st.getHsExpires() < until) st.setHsExpires(until);
	}

	private static boolean lookingAt(class_3222 p, WorldMenu menu) {
		class_243 to = menu.anchor().method_1020(p.method_33571());
		double d = to.method_1033();
		// The anchor must be farther than 0.01 and nearer than 8. The dot product of
		// method_5828(1) with the unit direction to the anchor must exceed 0.64.
		return d > 0.01 && d < 8 && p.method_5828(1).method_1026(to.method_1021(1 / d)) > 0.64;
	}

	private static void fail(String where, Throwable e, boolean permanent) {
		if (permanent) {
			// Only the first permanent failure is logged, because broken silences the ones after
			// it.
			if (!broken) LOG.error("[hollowstash] " + where + " failed; THE HARVEST STASH falls back to the book page", e);
			broken = true;
		} else warn(where, e);
	}

	private static void warn(String where, Throwable e) {
		if (warnings++ < 20) LOG.warn("[hollowstash] " + where + ": " + e, e);
	}

	/**
	 * Returns a session only while the player's latest state is still live, still has a session
	 * and its menu is open.
	 */
	private static Session current(class_3222 p) {
		WeakReference<Object> ref = CURRENT.get(p.method_5667());
		Object state = ref == null ? null : ref.get();
		if (state == null) return null;
		Session s = SESSIONS.get(state);
		if (s == null) return null;
		WorldMenu menu = ((HollowStashOpenAccess) state).getHsMenu();
		return menu != null && menu.isOpen() ? s : null;
	}

	public static boolean drawnForTests(class_3222 p) {
		Session s = current(p);
		return s != null && s.draws > 0;
	}

	public static String sortForTests(class_3222 p) {
		return SORTS[sort(p)];
	}

	public static String letterForTests(class_3222 p) {
		Session s = current(p);
		return s == null ? null : letter(s.letter);
	}

	public static String findForTests(class_3222 p) {
		Session s = current(p);
		return s == null ? null : s.findLabel;
	}

	/** id|NAME|count|bankIndex, in shown order. */
	public static List<String> shownForTests(class_3222 p) {
		Session s = current(p);
		return s == null || s.model == null ? List.of() : s.model.shown().stream()
				.map(e -> e.id + "|" + upper(e.name) + "|" + e.stack.method_7947() + "|" + e.row.index()).toList();
	}

	public static String highlightForTests(class_3222 p) {
		Session s = current(p);
		if (s == null || s.model == null) return "";
		for (Entry e : s.model.shown()) {
			if (e.row.index() == s.highlight) return e.id;
		}
		return "";
	}

	/** page, pages, matched, total, used, capacity. */
	public static int[] pagesForTests(class_3222 p) {
		Session s = current(p);
		if (s == null || s.model == null) return null;
		Model m = s.model;
		return new int[]{m.page(), m.pages(), m.matched(), m.total(), m.used(), m.capacity()};
	}

	public static long expiresForTests(class_3222 p) {
		WeakReference<Object> ref = CURRENT.get(p.method_5667());
		Object state = ref == null ? null : ref.get();
		// Returns the ticks left before expiry, or -1 when no state is recorded. It does not
		// require the menu to be open.
		return state == null ? -1 : ((HollowStashOpenAccess) state).getHsExpires() - p.method_5682().method_3780();
	}

	public static boolean brokenForTests() {
		return broken;
	}

	public static String messageForTests(class_3222 p) {
		Session s = current(p);
		return s == null ? null : s.message;
	}

	public static String exportLabelForTests(class_3222 p) {
		Session s = current(p);
		return s == null ? null : s.exportLabel;
	}

	/** Dot window start, dot count, and the lit index inside the window (-1 when off it). */
	public static int[] dotsForTests(class_3222 p) {
		Session s = current(p);
		if (s == null || s.model == null) return null;
		int[] d = dots(s.model.page(), s.model.pages());
		// lit is the current page's position inside the dot window.
		int lit = s.model.page() - d[0];
		return new int[]{d[0], d[1], lit >= 0 && lit < d[1] ? lit : -1};
	}

	/** Each shown name exactly as cardName fitted it, "ONE / TWO" joined, with its size. */
	public static List<String> cardNamesForTests(class_3222 p) {
		Session s = current(p);
		if (s == null || s.model == null) return List.of();
		// card() places text beside an icon at lx - 26.24 + 12; for lx = 0 that is -14.24, so this
		// reproduces the room a card name gets.
		float room = HollowHarvestSign.beside(0, 82, 40, -14.24f)[1];
		return s.model.shown().stream().map(e -> {
			Object[] f = cardName(upper(e.name), room);
			return ((String) f[0]).replace("\n", " / ") + " @" + f[1];
		}).toList();
	}
}
