/*
 * Builds a full-screen picker that takes the player through origin, race and bloodline (body)
 * steps, reading everything from the snapshot held by GrimwakeClient. rebuild() throws away and
 * recreates every widget, including one ArcButton per visible choice laid out as ring segments on
 * a quarter circle. It must run after any change to step, page, selection, screen size or
 * snapshot, because each cell fixes its locked, crossed and selected flags when it is built. Each
 * frame recomputes hover and the easing accent, then draws the header and either the scrollable
 * left panel, arc backdrop and model preview, or the profile overlay. Picks stay local until
 * confirm() sends a select request, and closing the screen sends a close request.
 */
package dev.prince.grimwake.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.prince.grimwake.Capacity;
import dev.prince.grimwake.Catalog;
import dev.prince.grimwake.Grimwake;
import dev.prince.grimwake.OrbRecipes;
import dev.prince.grimwake.OriginScale;
import dev.prince.grimwake.OriginsCompat;
import dev.prince.grimwake.RaceStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_156;
import net.minecraft.class_1642;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4836;
import net.minecraft.class_490;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_5819;
import net.minecraft.class_7919;
import net.minecraft.class_7923;

/** Origin, race and bloodline picker: choices on a right-side arc, details on the left. */
public final class OriginScreen extends class_437 {
	/**
	 * Texture drawn beside the footer credit line.
	 */
	private static final class_2960 PRINCE = new class_2960("grimwake_reborn", "textures/gui/wrenfold.png");
	/**
	 * Labels for the step chips; the index matches the value of step.
	 */
	private static final String[] STEPS = {"ORIGIN", "RACE", "BLOODLINE"};

	/**
	 * Selected origin id; it stays empty only when the catalog has no origins.
	 */
	private String origin = "";
	/**
	 * Selected body id; race always holds this body's race, and unknown bodies fall back to the
	 * human pair.
	 */
	private String body = "human";
	private String race = "human";
	/**
	 * Caption text for the arc; render clears it each frame and refills it from the cell under the
	 * cursor.
	 */
	private String hover = "";
	/**
	 * Baby form flag; it is reset to false whenever the chosen body has no baby form.
	 */
	private boolean baby;
	/**
	 * When true, the profile overlay replaces the panel and arc, and rebuild only creates the
	 * footer and a CLOSE button.
	 */
	private boolean profile;
	/**
	 * Wizard step: 0 origin, 1 race, 2 bloodline; secondary layers never leave step 0.
	 */
	private int step;
	/**
	 * Left panel scroll offset in pixels, kept between 0 and maxScroll, which drawLeftPanel
	 * recomputes every frame.
	 */
	private int scroll;
	private int maxScroll;
	/**
	 * Zero-based arc page; rebuild clamps it into range whenever the choice list shrinks.
	 */
	private int page;
	private int pageCount = 1;
	/**
	 * Layer id from the last snapshot; updateSnapshot resets the wizard when it changes.
	 */
	private String layerKey = "";
	/**
	 * Cached preview entity, rebuilt only when the "body:baby" key differs from previewKey, so
	 * clearing previewKey forces a fresh entity.
	 */
	private class_1297 preview;
	private String previewKey = "";
	/**
	 * Arc cells of the current page in row order, used by the arrow keys to step through choices.
	 */
	private final List<ArcButton> cells = new ArrayList<>();
	/**
	 * Layout metrics recomputed in rebuild from the screen size.
	 */
	private int leftX = 10, leftY, leftW, leftH, arcX, arcY, arcSize;
	/**
	 * Current screen accent as 0xRRGGBB with no alpha; buttons read it through a supplier, so it
	 * can change without a rebuild.
	 */
	private int accent = 0xef6579;
	/**
	 * Accent from the previous frame; -1 makes the first frame snap straight to the target colour.
	 */
	private int shown = -1;
	/**
	 * Time the screen was created in milliseconds, the origin of the intro animation.
	 */
	private long opened = class_156.method_658();
	private long lastFrame;
	/**
	 * Duration of the last frame in ms, used for frame-rate independent easing.
	 */
	private float frameMs = 16f;
	/**
	 * Intro progress from 0 to 1, used as a fade and slide factor across the screen.
	 */
	private float intro;
	/**
	 * Eased cursor offsets passed to the model preview so the entity turns toward the mouse.
	 */
	private float lookX;
	private float lookY;
	/**
	 * Transient notice text and the time it was set; drawStatus shows it for 6.5 seconds.
	 */
	private String toast = "";
	private long toastAt;
	/**
	 * Wrapped-text cache keyed by "key@width@font"; rebuild clears it.
	 */
	private final Map<String, List<class_5481>> wrapped = new HashMap<>();

	/**
	 * Seeds the local selection from the snapshot; with no snapshot the defaults stay and render
	 * shows a waiting message.
	 */
	public OriginScreen() {
		super(class_2561.method_43470("Origins: Races & Bloodlines"));
		Grimwake.Snapshot s = GrimwakeClient.snapshot;
		if (s != null) {
			layerKey = s.context() == null ? "" : s.context().layer();
			// A non-empty selection from the layer context wins over the character's stored
			// origin.
			origin = s.context() != null && !s.context().selected().isEmpty()
					? s.context().selected() : s.character().origin;
			body = s.character().body;
			baby = s.character().baby;
			// A body id missing from the catalog resets body, race and baby to the human defaults.
			Catalog.Body b = body();
			if (b != null) race = b.race();
			else {
				body = "human";
				race = "human";
				baby = false;
			}
			// Falls back to the first catalog origin when the stored id is unknown.
			if (origin().isEmpty() && !s.catalog().origins().isEmpty())
				origin = s.catalog().origins().get(0).id();
			// Turns any pending server message into a toast on open.
			noteMessage();
		}
	}

	/**
	 * Every accessor reads through this, so a replaced snapshot takes effect on the next call.
	 */
	private Grimwake.Snapshot data() { return GrimwakeClient.snapshot; }

	private Optional<Catalog.Origin> origin() { return originById(origin); }

	/**
	 * Linear search of the catalog; empty when there is no snapshot or the id is unknown.
	 */
	private Optional<Catalog.Origin> originById(String id) {
		return data() == null ? Optional.empty()
				: data().catalog().origins().stream().filter(o -> o.id().equals(id)).findFirst();
	}

	/**
	 * Looks up the current body id; null when there is no snapshot or the id is not in the
	 * catalog.
	 */
	private Catalog.Body body() {
		return data() == null ? null : data().catalog().bodies().stream()
				.filter(b -> b.id().equals(body)).findFirst().orElse(null);
	}

	/**
	 * Brings local state in line with a fresh snapshot: a new layer restarts at step 0 with that
	 * layer's selection, and ids that vanished from the catalog fall back to defaults.
	 */
	public void updateSnapshot() {
		if (data() == null) return;
		String nextLayer = data().context() == null ? "" : data().context().layer();
		if (!nextLayer.equals(layerKey)) {
			layerKey = nextLayer;
			step = 0;
			page = 0;
			origin = data().context() == null ? "" : data().context().selected();
			hover = "";
		}
		// Covers both an empty context selection and an origin removed from the catalog.
		if (origin().isEmpty())
			origin = data().catalog().origins().isEmpty() ? "" : data().catalog().origins().get(0).id();
		if (body() == null) {
			body = "human";
			race = "human";
			baby = false;
			// Clearing previewKey makes renderModel recreate the preview entity for the reset
			// body.
			previewKey = "";
		}
		noteMessage();
		// Cells cache allowed and turned-off flags from the old snapshot, so the widgets are
		// rebuilt.
		rebuild();
	}

	private String lastServerMessage = "";

	/**
	 * Only a non-blank message that differs from the last one becomes a toast, so the same message
	 * is not shown again on every snapshot.
	 */
	private void noteMessage() {
		String m = data() == null ? "" : data().message();
		if (!m.isBlank() && !m.equals(lastServerMessage)) {
			lastServerMessage = m;
			toast = m;
			toastAt = class_156.method_658();
		}
	}

	/**
	 * A race is off when it is listed as disabled, or its cap is 0, or it is full; a missing cap
	 * reads as -1 and means unlimited.
	 */
	private boolean raceOff(String race) {
		if (data() == null) return false;
		if (data().disabledRaces() != null && data().disabledRaces().contains(race)) return true;
		int cap = data().raceCaps() == null ? -1 : data().raceCaps().getOrDefault(race, -1);
		if (cap == 0) return true;
		if (cap < 0) return false;
		// The player's own race never counts against its cap: with cap 3 and 3 occupied, a player
		// who already has an origin and a body of that race still gets false.
		boolean owned = !data().character().origin.isEmpty()
				&& race.equals(Capacity.raceOf(data().character().body));
		return !owned && data().raceOccupied() != null
				&& data().raceOccupied().getOrDefault(race, 0L) >= cap;
	}

	/** Whether a race (step 1) or a body's race (step 2) is turned off. */
	private boolean crossed(String id) {
		if (step == 1) return raceOff(id);
		// In step 2 the id is a body id, so its race is checked; an unknown body gives false.
		if (step == 2) {
			for (Catalog.Body b : data().catalog().bodies())
				if (b.id().equals(id)) return raceOff(b.race());
		}
		return false;
	}

	private final MenuHud hud = new MenuHud();
	private int pscroll;
	private int pmax;

	/**
	 * Runs on open and on every resize, so the HUD is hidden and the layout recomputed each time.
	 */
	@Override
	protected void method_25426() {
		hud.hide();
		rebuild();
	}

	/**
	 * Restores the HUD hidden in init when the screen is removed.
	 */
	@Override
	public void method_25432() {
		hud.restore();
		super.method_25432();
	}

	/**
	 * Supplied to every MenuButton so buttons fade in with the intro.
	 */
	private float fade() { return intro; }

	private int accent() { return accent; }

	/**
	 * Accent for one origin, combined by IconColor from the origin's accent and icon.
	 */
	private int accentOf(Catalog.Origin o) { return IconColor.accent(o.accent(), o.icon()); }

	/**
	 * Registers a MenuButton as a child widget; it reads this::accent and this::fade on each draw,
	 * so it follows the eased colour.
	 */
	private MenuButton button(int x, int y, int w, int h, String label, Runnable action, String description) {
		return method_37063(new MenuButton(x, y, w, h, label, action, this::accent, this::fade, description));
	}

	private void rebuild() {
		// Drops all child widgets and focus before adding new ones, so repeated rebuilds never
		// stack duplicate buttons.
		method_37067();
		method_25395(null);
		cells.clear(); wrapped.clear();
		// Without a snapshot no widgets exist, and render only shows the waiting text.
		if (data() == null) return;
		leftY = 44;
		// Left panel width is 22% of the screen, clamped to 104..180; a 600-wide screen gives 132.
		leftW = Math.max(104, Math.min(180, (int) (field_22789 * 0.22)));
		leftH = field_22790 - leftY - 30;
		arcY = 46;
		// Arc square side is 36% of the width, limited by the height left under it and at least
		// 70; 600x400 gives min(216, 254) = 216 and arcX = 372.
		arcSize = Math.max(70, Math.min((int) (field_22789 * 0.36), field_22790 - arcY - 100));
		arcX = field_22789 - arcSize - 12;
		int buttonY = field_22790 - 23;
		// Shorten the footer labels when they would reach the credit line.
		String themeText = "THEME: " + MenuTheme.name();
		String fontText = "TEXT: " + MenuText.name();
		int footerCenter = field_22789 / 2;
		int creditW = field_22793.method_1727("made by Wrenfold");
		// Left edge of the credit line, with 21 px kept for the texture drawn before it.
		int creditLeft = footerCenter - creditW / 2 - 21;
		// Adds up the left margin, both button widths with their 14 px padding and the 4 px gap;
		// if that passes the credit line, the "TEXT:" and "THEME:" prefixes are dropped.
		if (10 + field_22793.method_1727(fontText) + 14 + 4 + field_22793.method_1727(themeText) + 14 > creditLeft) {
			fontText = MenuText.name();
			themeText = MenuTheme.name();
		}
		int fontW = field_22793.method_1727(fontText) + 14;
		int w = field_22793.method_1727(themeText) + 14;
		button(10, buttonY, fontW, 16, fontText, () -> {
			MenuText.cycle();
			rebuild();
		}, null).method_47400(class_7919.method_47407(class_2561.method_43470(
				"Menu text: Default, Calm, Cute. Uses your Minecraft resource-pack fonts.")));
		button(14 + fontW, buttonY, w, 16, themeText, () -> {
			MenuTheme.cycle();
			rebuild();
		}, null).method_47400(class_7919.method_47407(class_2561.method_43470(
				"Glass theme. Origin highlights stay unique. Saved on this device.")));
		// ORB RECIPES sits left of ANTI-LAG; only shown to operators or the host.
		if (field_22787.field_1724 != null
				&& (field_22787.field_1724.method_5687(2)
				|| field_22787.method_1576() != null
					&& field_22787.method_1576().method_19466(field_22787.field_1724.method_7334())))
			button(field_22789 - 192, buttonY, 88, 16, "ORB RECIPES", () -> {
				// Asks the server to open the recipe editor by sending the string "open", limited
				// to 16 characters, on the OrbRecipes channel.
				class_2540 buf = PacketByteBufs.create();
				buf.method_10788("open", 16);
				ClientPlayNetworking.send(OrbRecipes.CHANNEL, buf);
			}, null).method_47400(class_7919.method_47407(
					class_2561.method_43470("Change the Origin Orb crafting recipes.")));
		button(field_22789 - 98, buttonY, 88, 16, "ANTI-LAG",
				() -> field_22787.method_1507(new AntiLagScreen(this)), null)
				.method_47400(class_7919.method_47407(class_2561.method_43470(
						"Performance options, live lag readout and safe recovery (pause, rescue, return).")));
		// Profile mode keeps only the footer and CLOSE; no chips or cells exist, so arrow keys do
		// nothing there.
		if (profile) {
			int pw = profileWidth();
			int rightX = field_22789 / 2 - pw / 2;
			button(rightX + pw - 62, 50, 52, 16, "CLOSE", () -> {
				profile = false;
				rebuild();
			}, null);
			return;
		}
		if (!secondaryLayer()) {
			// Chips are centred between the left panel's right edge and the screen edge; total
			// starts at -10 to cancel the gap after the last chip, so widths 50, 44 and 70 give
			// 184.
			int cx = (leftX + leftW + field_22789) / 2;
			int total = -10;
			for (int i = 0; i < 3; i++) total += chipWidth(i) + 10;
			int x = cx - total / 2;
			for (int i = 0; i < 3; i++) {
				int target = i;
				int chipWidth = chipWidth(i);
				MenuButton chip = button(x, 24, chipWidth, 15,
						(i + 1) + " " + STEPS[i], () -> {
					// Chips only jump back; clicking the current or a later step does nothing.
					if (target < step) {
						step = target;
						page = 0;
						hover = "";
						rebuild();
					}
				}, null);
				// Chips for later steps are drawn inactive.
				chip.field_22763 = i <= step;
				x += chipWidth + 10;
			}
		}
		// Step 0 lists origins, step 1 one entry per distinct race in catalog order (the
		// LinkedHashSet drops repeats), and step 2 the bodies of the current race.
		List<Choice> choices = new ArrayList<>();
		if (step == 0) for (Catalog.Origin o : data().catalog().origins())
			choices.add(new Choice(o.id(), o.name(), o.icon(), o.id().equals(origin)));
		else if (step == 1) {
			Set<String> seen = new LinkedHashSet<>();
			for (Catalog.Body b : data().catalog().bodies())
				if (seen.add(b.race())) choices.add(new Choice(b.race(),
						nice(b.race()) + (b.race().equals("enderman") ? " (Beta)" : ""),
						head(b.race()), b.race().equals(race)));
		} else for (Catalog.Body b : data().catalog().bodies())
			if (b.race().equals(race)) choices.add(new Choice(b.id(), b.name(), head(b.id()),
					b.id().equals(body)));
		// Twelve cells per arc page; longer lists are browsed with the page buttons.
		int perPage = 12;
		// Ceiling division that never goes below one page: 25 choices give 3 pages, and 0 choices
		// give 1.
		pageCount = Math.max(1, (choices.size() + perPage - 1) / perPage);
		// Clamps page after the list shrank, for example after a race change left fewer bodies.
		page = Math.max(0, Math.min(page, pageCount - 1));
		choices = new ArrayList<>(choices.subList(page * perPage,
				Math.min(choices.size(), page * perPage + perPage)));
		// Catalog.rowCounts splits the page into rows; offset walks the page list in row order, so
		// cells fill outer rows before inner ones.
		int[] counts = Catalog.rowCounts(choices.size());
		// Each ring row is 19% of arcSize thick; the 3 px trimmed from both edges leaves a 6 px
		// gap between rings, so with arcSize 200 row 0 spans radii 165 to 197.
		double band = arcSize * 0.19;
		int offset = 0;
		for (int row = 0; row < counts.length; row++)
			for (int col = 0; col < counts[row]; col++) {
				Choice choice = choices.get(offset++);
				// Row r splits the quarter circle into 5 - r slices.
				double start = -Math.PI / 2 + col * (Math.PI / 2) / (5 - row) + 0.01;
				// Angles run from -PI/2 (straight up) to 0 (right); row 0 in five slices gives its
				// first cell -1.5608 to -1.2666 rad, with 0.01 rad trimmed from each side as a
				// gap.
				double end = -Math.PI / 2 + (col + 1) * (Math.PI / 2) / (5 - row) - 0.01;
				ArcButton arc = new ArcButton(choice, arcSize - row * band - 3,
						arcSize - (row + 1) * band + 3, start, end);
				cells.add(arc);
				method_37063(arc);
			}
		// Action buttons sit under the arc in two half-width columns with a 6 px gap.
		int actionY = arcY + arcSize + 18;
		int actionW = (arcSize - 6) / 2;
		button(arcX, actionY, actionW, 18, "< BACK", this::back, null);
		String randomLabel = field_22793.method_1727("RANDOM ALL") + 12 <= actionW ? "RANDOM ALL" : "RANDOM";
		// Picks a random allowed origin, then a random race that is not turned off, then a random
		// body of that race, using the client world's random source.
		MenuButton randomButton = button(arcX, actionY + 22, actionW, 15, randomLabel, () -> {
			List<Catalog.Origin> eligible = data().catalog().origins().stream()
					.filter(o -> allowed(o.id())).toList();
			// With no allowed origin nothing changes.
			if (eligible.isEmpty()) return;
			class_5819 random = field_22787.field_1687.field_9229;
			origin = eligible.get(random.method_43048(eligible.size())).id();
			List<String> races = data().catalog().bodies().stream().map(Catalog.Body::race)
					.distinct().filter(r -> !raceOff(r)).toList();
			// When every race is turned off, only the origin changes.
			if (races.isEmpty()) {
				rebuild();
				return;
			}
			race = races.get(random.method_43048(races.size()));
			List<Catalog.Body> bodies = data().catalog().bodies().stream()
					.filter(b -> b.race().equals(race)).toList();
			// The bodies list cannot be empty, because the race was taken from the bodies list.
			body = bodies.get(random.method_43048(bodies.size())).id();
			baby = false;
			// Primary layers land on the bloodline step; secondary layers only have the origin step.
			step = secondaryLayer() ? 0 : 2;
			page = 0;
			previewKey = "";
			rebuild();
		}, null);
		// Random is disabled once the selection is locked.
		randomButton.field_22763 = !selectionLocked();
		// A locked primary layer shows NEXT through the steps and DONE at the end, which only
		// closes; an unlocked primary shows NEXT until step 2 and then CONFIRM; a secondary layer
		// goes straight to CONFIRM.
		String confirmLabel = selectionLocked() ? (step < 2 ? "NEXT  >" : "DONE")
				: step < 2 && !secondaryLayer() ? "NEXT  >" : "CONFIRM  >";
		MenuButton ok = button(arcX + actionW + 6, actionY, actionW, 18, confirmLabel,
				this::confirm, null);
		// Always enabled while locked so the player can browse and leave; otherwise it needs an
		// allowed, non-empty origin and, on a primary layer, a race that is not turned off.
		ok.field_22763 = selectionLocked()
				|| allowed(origin) && !origin.isEmpty() && (secondaryLayer() || !raceOff(race));
		if (pageCount > 1) {
			// Page arrows sit at the arc's lower-right corner, with the page counter drawn between
			// them.
			button(arcX + arcSize - 52, arcY + arcSize + 2, 15, 12, "<", () -> {
				page--;
				hover = "";
				rebuild();
			}, null).field_22763 = page > 0;
			button(arcX + arcSize - 15, arcY + arcSize + 2, 15, 12, ">", () -> {
				page++;
				hover = "";
				rebuild();
			}, null).field_22763 = page + 1 < pageCount;
		}
		// Profile button at the bottom of the left panel.
		button(leftX + 12, leftY + leftH - 24, leftW - 24, 18, "VIEW PROFILE", () -> {
			// Opening the profile resets its scroll and rebuilds into the reduced profile layout.
			profile = true;
			pscroll = 0;
			rebuild();
		}, null);
		// The baby toggle exists only on the bloodline step and only for bodies that have a baby
		// form.
		if (step == 2 && body() != null && body().baby()) {
			// Drop the "BODY:" prefix when the half-width button is too narrow.
			String compact = baby ? "BABY" : "ADULT";
			String full = "BODY: " + (baby ? "BABY" : "ADULT");
			button(arcX + actionW + 6, actionY + 22, actionW, 15,
					field_22793.method_1727("BODY: ADULT") + 12 <= actionW ? full : compact, () -> {
				baby = !baby;
				previewKey = "";
				rebuild();
			}, null).field_22763 = !selectionLocked();
		}
	}

	/**
	 * Label width plus 16 px padding; rebuild and drawHeader both use it, so the chip underlines
	 * and connectors line up with the chip buttons.
	 */
	private int chipWidth(int i) {
		return field_22793.method_1727((i + 1) + " " + STEPS[i]) + 16;
	}

	private void confirm() {
		// On a primary layer, steps 0 and 1 always advance, even while locked, so the choices can
		// still be viewed.
		if (step < 2 && !secondaryLayer()) {
			step++;
			page = 0;
			hover = "";
			rebuild();
		} else if (selectionLocked()) method_25419();
		else if (allowed(origin) && (secondaryLayer() || !raceOff(race)))
			GrimwakeClient.request("select", origin, body, baby);
	}

	private void back() {
		// At step 0 Back closes the screen, which also sends the close request.
		if (step > 0) {
			step--;
			page = 0;
			hover = "";
			rebuild();
		} else method_25419();
	}

	private boolean selectionLocked() {
		// Only a confirmed character on a primary layer is locked; secondary layers stay editable.
		return data() != null && data().character().confirmed && !secondaryLayer();
	}

	private boolean secondaryLayer() {
		// No context counts as a primary layer.
		return data() != null && data().context() != null && !data().context().primary();
	}

	/**
	 * Order matters: a non-editable context rejects every id except its selection, and cap 0
	 * rejects even the player's current origin.
	 */
	private boolean allowed(String id) {
		if (data() == null) return false;
		if (data().context() != null && !data().context().editable()
				&& !id.equals(data().context().selected())) return false;
		int cap = data().caps().getOrDefault(id, -1);
		if (cap == 0) return false;
		// The player's own origin, compared by Capacity.originKey, passes even when it is locked
		// or full.
		if (Capacity.originKey(id).equals(Capacity.originKey(data().character().origin))) return true;
		// Otherwise the id must not be locked and must be under its cap: with cap 2 and 2 occupied
		// this is false, and a missing cap (-1) is unlimited.
		return !data().locked().contains(id) && (cap < 0 || data().occupied().getOrDefault(id, 0L) < cap);
	}

	private void choose(Choice c) {
		// Locked selections ignore clicks, and disallowed origins are ignored without a message.
		if (selectionLocked()) return;
		if (step == 0 && !allowed(c.id)) return;
		if (crossed(c.id)) {
			toast = c.name + " is turned off for now.";
			toastAt = class_156.method_658();
			return;
		}
		// The press handler of every ArcButton ends here, as do the arrow keys.
		if (step == 0) origin = c.id;
		else if (step == 1) {
			race = c.id;
			// A race change selects that race's first body in catalog order; orElseThrow cannot
			// fail because races come from the bodies list.
			body = data().catalog().bodies().stream().filter(b -> b.race().equals(race))
					.findFirst().orElseThrow().id();
			baby = false;
		} else {
			body = c.id;
			// Bodies without a baby form drop the baby toggle.
			if (body() != null && !body().baby()) baby = false;
		}
		// Clearing previewKey forces a new model preview for the new pick.
		previewKey = "";
		hover = c.name;
		rebuild();
	}

	/**
	 * Returning false keeps the game running behind the screen.
	 */
	@Override
	public boolean method_25421() {
		return false;
	}

	/**
	 * Tells the server the menu closed before the screen is removed.
	 */
	@Override
	public void method_25419() {
		GrimwakeClient.request("close", "", "", false);
		super.method_25419();
	}

	/**
	 * Escape (256) in profile mode closes only the profile; GLFW codes 259 Backspace, 257/335
	 * Enter and 263/262 Left/Right drive the wizard only when nothing or an arc cell has focus.
	 */
	@Override
	public boolean method_25404(int key, int scan, int mods) {
		if (profile && key == 256) {
			profile = false;
			rebuild();
			return true;
		}
		if ((!profile && method_25399() == null || !profile && method_25399() instanceof ArcButton)) {
			if (key == 259) {
				back();
				return true;
			}
			// ArcButton is itself a button, so Enter on a focused cell falls through to the cell's
			// own press instead of confirm.
			if ((key == 257 || key == 335) && !(method_25399() instanceof class_4185)) {
				confirm();
				return true;
			}
			if ((key == 263 || key == 262) && !cells.isEmpty() && !selectionLocked()) {
				// The start is the selected cell, or index 0 when none on this page is selected.
				int at = 0;
				for (int i = 0; i < cells.size(); i++) if (cells.get(i).choice.selected) at = i;
				// Locked or turned-off cells are stepped over.
				int next = at;
				// floorMod wraps both ways: with 5 cells and cell 4 selected, Right gives 0; the
				// loop stops back at the start when every other cell is locked.
				do next = Math.floorMod(next + (key == 262 ? 1 : -1), cells.size());
				while (cells.get(next).locked && next != at);
				choose(cells.get(next).choice);
				return true;
			}
		}
		return super.method_25404(key, scan, mods);
	}

	/**
	 * The profile scrolls 18 px per wheel step anywhere; the left panel scrolls 15 px per step
	 * only while the cursor is over its columns, and wheel-up (positive amount) moves the content
	 * down.
	 */
	@Override
	public boolean method_25401(double x, double y, double amount) {
		if (profile) {
			pscroll = Math.max(0, Math.min(pmax, pscroll - (int) (amount * 18)));
			return true;
		}
		if (!profile && x >= leftX && x <= leftX + leftW) {
			scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (amount * 15)));
			return true;
		}
		return super.method_25401(x, y, amount);
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		long now = class_156.method_658();
		// The first frame assumes 16 ms, and gaps are capped at 100 ms so a stall does not make
		// animations jump.
		frameMs = lastFrame == 0 ? 16 : Math.min(100, now - lastFrame);
		lastFrame = now;
		// Intro transitions follow the menu-motion setting.
		boolean motion = Performance.menuMotion();
		// The intro eases over 280 ms, or is complete at once when menu motion is off.
		intro = motion ? MenuDraw.ease((now - opened) / 280f) : 1f;
		if (data() == null) {
			graphics.method_27534(field_22793, MenuText.apply("Waiting for server..."), field_22789 / 2, field_22790 / 2, 0xffffff);
			return;
		}
		// The first cell under the cursor sets the caption; on step 0 hovering also previews that
		// origin in the left panel and accent.
		hover = "";
		Catalog.Origin inspected = origin().orElse(null);
		for (ArcButton cell : cells)
			if (cell.method_25405(mouseX, mouseY)) {
				hover = cell.choice.name + (cell.crossed ? " (turned off for now)"
						: cell.locked ? " (locked or full)" : "");
				if (step == 0) inspected = originById(cell.choice.id).orElse(inspected);
				break;
			}
		// Screen accent eases toward the inspected origin's color.
		int target = inspected != null ? accentOf(inspected) : 0xc5b8a0;
		// Moves a fraction 1 - exp(-frameMs/90) of the way to the target each frame, about 16% at
		// 16 ms, so the speed does not depend on frame rate; 0xc5b8a0 is used when no origin is
		// inspected.
		accent = (shown < 0 || !motion) ? target : MenuDraw.mix(0xff000000 | shown, 0xff000000 | target,
				1f - (float) Math.exp(-frameMs / 90f)) & 0xffffff;
		shown = accent;

		class_4587 matrices = graphics.method_51448();
		matrices.method_22903();
		// The whole screen slides up into place by 8 px during the intro.
		matrices.method_46416(0, (1f - intro) * 8, 0);
		// Glass gradients darken the header band and the footer band.
		graphics.method_25296(0, 0, field_22789, 46, MenuDraw.fade(MenuTheme.glass(154), intro), 0);
		graphics.method_25296(0, field_22790 - 54, field_22789, field_22790, 0, MenuDraw.fade(MenuTheme.glass(176), intro));
		drawHeader(graphics);
		if (!profile) {
			drawLeftPanel(graphics, inspected);
			drawArcBackdrop(graphics);
			renderModel(graphics, mouseX, mouseY);
			if (pageCount > 1) {
				String pageText = (page + 1) + "/" + pageCount;
				drawText(graphics, pageText, arcX + arcSize - 26 - field_22793.method_1727(pageText) / 2,
						arcY + arcSize + 4, 0xdddddd);
			}
			// Without a hover, the caption names the current pick for the step; 60 px are kept
			// free for the page counter when there are several pages.
			String caption = hover.isBlank() ? (step == 0 ? origin().map(Catalog.Origin::name).orElse("")
					: step == 1 ? nice(race) : body() == null ? "" : body().name()) : hover;
			drawText(graphics, trim(caption, arcSize - (pageCount > 1 ? 60 : 4)), arcX + 4, arcY + arcSize + 4, 0xffffff);
		} else
			drawProfile(graphics);
		// Widgets draw after the panels so buttons and cells sit on top of them.
		super.method_25394(graphics, mouseX, mouseY, delta);
		// Icon on the Anti-Lag button.
		graphics.method_51427(new class_1799(class_1802.field_8255), field_22789 - 95, field_22790 - 23);
		if (!profile) drawStatus(graphics, now);
		centerText(graphics, class_2561.method_43470("made by ").method_10852(class_2561.method_43470("Wrenfold")
				.method_27694(s -> s.method_36139(0xff3737).method_10978(true))),
				field_22789 / 2, field_22790 - 12, 0xc5bfb9);
		// Blending lets the credit texture's transparent pixels show through.
		RenderSystem.enableBlend();
		graphics.method_25293(PRINCE, field_22789 / 2 - field_22793.method_1727("made by Wrenfold") / 2 - 15,
				field_22790 - 22, 12, 20, 0, 0, 224, 280, 224, 280);
		RenderSystem.disableBlend();
		// Pops the intro slide pushed at the start of the frame.
		matrices.method_22909();
	}

	private void drawHeader(class_332 graphics) {
		// The title is scaled 1.5x; each letter mixes from white toward the accent, from 0% for
		// the first letter to 85% for the last.
		class_4587 matrices = graphics.method_51448();
		matrices.method_22903();
		matrices.method_46416(10, 6, 0);
		matrices.method_22905(1.5f, 1.5f, 1f);
		String word = "ORIGINS";
		class_5250 title = class_2561.method_43473();
		for (int i = 0; i < word.length(); i++) {
			int color = MenuDraw.mix(0xffffffff, 0xff000000 | accent, (float) i / (word.length() - 1) * 0.85f) & 0xffffff;
			title.method_10852(class_2561.method_43470(String.valueOf(word.charAt(i)))
					.method_27694(s -> s.method_36139(color)));
		}
		class_2561 styled = MenuText.apply(title);
		graphics.method_27535(field_22793, styled, 0, 0, MenuDraw.text(0xffffff, intro));
		matrices.method_22909();

		// Places the diamond and subtitle after the scaled title width plus 7 px.
		int tx = 10 + Math.round(field_22793.method_27525(styled) * 1.5f) + 7;
		MenuDraw.polygon(graphics, new double[][]{{tx, 11}, {tx + 3, 8}, {tx + 6, 11}, {tx + 3, 14}},
				MenuDraw.fade(0xee000000 | accent, intro));
		drawText(graphics, "RACES & BLOODLINES", tx + 11, 8, 0xddd7d0);
		// Secondary layers show their own title in place of the fixed subtitle.
		String sub = secondaryLayer() && data().context() != null
				? data().context().title().toUpperCase(Locale.ROOT) : "CHOOSE YOUR ORIGIN";
		drawText(graphics, sub, 10, 26, accent);
		// Accent underline that grows with the intro animation.
		int underline = (int) (field_22793.method_1727(sub) * intro);
		// The underline grows with intro from zero to the subtitle's full width.
		graphics.method_25294(10, 36, 10 + underline, 37, MenuDraw.fade(0xcc000000 | accent, intro));
		if (!secondaryLayer()) {
			// Repeats the chip geometry from rebuild: an underline under the active chip, and a
			// connector after each of the first two chips that turns accent-coloured once that
			// step is passed.
			int cx = (leftX + leftW + field_22789) / 2;
			int total = -10;
			for (int i = 0; i < 3; i++) total += chipWidth(i) + 10;
			int x = cx - total / 2;
			for (int i = 0; i < 3; i++) {
				int chipWidth = chipWidth(i);
				if (i == step)
					graphics.method_25294(x + 4, 40, x + chipWidth - 4, 42, MenuDraw.fade(0xee000000 | accent, intro));
				x += chipWidth;
				if (i < 2) {
					graphics.method_25294(x + 1, 31, x + 9, 32, MenuDraw.fade(i < step ? 0xdd000000 | accent
							: MenuTheme.etching(102), intro));
				}
				x += 10;
			}
		}
	}

	private void drawLeftPanel(class_332 graphics, Catalog.Origin inspected) {
		// The panel slides in from 24 px left; content is clipped and shifted up by scroll, and
		// the final y sets maxScroll.
		float slide = (1f - intro) * -24f;
		class_4587 matrices = graphics.method_51448();
		matrices.method_22903();
		matrices.method_46416(slide, 0, 0);
		MenuDraw.panel(graphics, field_22793, leftX, leftY, leftW, leftH, MenuTheme.glass(191),
				true, intro);
		graphics.method_44379(leftX + 10, leftY + 10, leftX + leftW - 10, leftY + leftH - 28);
		int y = leftY + 12 - scroll;
		int inner = leftW - 26;
		if (field_22787.field_1724 != null) {
			// Player head and name in the accent color.
			graphics.method_25294(leftX + 12, y - 1, leftX + 30, y + 17, MenuDraw.fade(0x88000000 | accent, intro));
			// Draws the face and then the hat layer from the player's 64x64 skin texture.
			graphics.method_25293(field_22787.field_1724.method_3117(), leftX + 13, y, 16, 16, 8, 8, 8, 8, 64, 64);
			graphics.method_25293(field_22787.field_1724.method_3117(), leftX + 13, y, 16, 16, 40, 8, 8, 8, 64, 64);
			drawText(graphics, trim(field_22787.field_1724.method_7334().getName(), inner - 22), leftX + 34, y + 4, accent);
			y += 26;
		}
		y = section(graphics, "ORIGINS ONLINE", y);
		// Online origins are sorted by player count, highest first; List.sort is stable, so ties
		// keep catalog order.
		List<Catalog.Origin> on = new ArrayList<>();
		for (Catalog.Origin o : data().catalog().origins())
			if (data().online().getOrDefault(o.id(), 0) > 0) on.add(o);
		on.sort((a, b) -> Integer.compare(data().online().getOrDefault(b.id(), 0),
				data().online().getOrDefault(a.id(), 0)));
		// Two smaller columns when the inner width allows; with inner 132 and 13 origins, 5 rows
		// show 10 and "+3 more" follows.
		int cols = inner >= 100 ? 2 : 1;
		int rowH = cols == 2 ? 10 : 12;
		int rows = Math.min(cols == 2 ? 5 : 4,
				(on.size() + cols - 1) / cols);
		int shown = Math.min(on.size(), rows * cols);
		// Column width after a 4 px gutter; inner 132 gives (132 + 2 - 4) / 2 = 65.
		int cellW = (inner + 2 - (cols - 1) * 4) / cols;
		float ts = cols == 2 ? 0.75f : 1f;
		class_4587 mat = graphics.method_51448();
		for (int i = 0; i < shown; i++) {
			Catalog.Origin o = on.get(i);
			int n = data().online().getOrDefault(o.id(), 0);
			int ac = accentOf(o);
			int cx = leftX + 13 + (i % cols) * (cellW + 4);
			int cy = y + (i / cols) * rowH;
			// Accent bar, scaled name and right-aligned count per online origin.
			String count = String.valueOf(n);
			// The count width is measured at the text scale so the name can be trimmed to the room
			// left beside it.
			int cw = (int) Math.ceil(field_22793.method_1727(count) * ts);
			graphics.method_25294(cx, cy + 1, cx + 2, cy + (int) (8 * ts) + 1, MenuDraw.fade(0xff000000 | ac, intro));
			graphics.method_25294(cx + cellW - cw - 4, cy - 1, cx + cellW, cy + (int) (9 * ts) + 1, MenuDraw.fade(0x55000000 | ac, intro));
			mat.method_22903();
			mat.method_46416(cx + 5, cy + (cols == 2 ? 1 : 0), 0);
			mat.method_22905(ts, ts, 1f);
			drawText(graphics, trim(o.name(), (int) ((cellW - cw - 11) / ts)), 0, 0, 0xddd8d0);
			mat.method_22909();
			mat.method_22903();
			mat.method_46416(cx + cellW - cw - 2, cy + (cols == 2 ? 1 : 0), 0);
			mat.method_22905(ts, ts, 1f);
			drawText(graphics, count, 0, 0, 0xffffff);
			mat.method_22909();
		}
		// Advances past the rows actually used, plus 2 px when any were drawn.
		y += rows * rowH + (rows > 0 ? 2 : 0);
		if (on.size() > shown) {
			drawText(graphics, "+" + (on.size() - shown) + " more", leftX + 13, y, 0xaaa6a0);
			y += 12;
		}
		if (on.isEmpty()) {
			drawText(graphics, "No selections yet", leftX + 13, y, 0xaaa6a0);
			y += 12;
		}
		y += 6;
		if (inspected != null) {
			// The heading reads "ORIGIN" while step 0 previews an origin other than the player's
			// own.
			y = section(graphics, step == 0 && !inspected.id().equals(data().character().origin)
					? "ORIGIN" : "YOUR ORIGIN", y);
			drawText(graphics, trim(inspected.name(), inner), leftX + 13, y, accent);
			y += 13;
			drawText(graphics, "Impact", leftX + 13, y, 0xb8b2aa);
			int px = leftX + 13 + field_22793.method_1727("Impact") + 6;
			for (int i = 0; i < 5; i++) {
				int x = px + i * 8;
				graphics.method_25294(x, y + 1, x + 6, y + 7, MenuDraw.fade(
						i < inspected.impact() ? 0xee000000 | accent : 0x40ffffff, intro));
			}
			y += 13;
			// Show at most three lines of the description.
			List<class_5481> lines = wrap("d:" + inspected.id(), inspected.description(), inner);
			// Wrapped lines are cached per origin id and width; at most three are drawn, with
			// "..." when more exist.
			for (int i = 0; i < Math.min(3, lines.size()); i++) {
				drawText(graphics, lines.get(i), leftX + 13, y, 0xcfc8bd);
				y += 10;
			}
			if (lines.size() > 3) {
				drawText(graphics, "...", leftX + 13, y - 3, 0x8c867e);
				y += 6;
			}
			OriginDetails.Entry details = OriginDetails.get(inspected.id());
			// Counts loaded OriginDetails powers, or the catalog notes while details are missing.
			int count = details == null ? inspected.notes().size() : details.powers().size();
			String abilities = count + " abilities in View Profile";
			// Splits the hint over two lines when it is wider than the panel.
			if (field_22793.method_27525(MenuText.apply(abilities)) > inner) {
				drawText(graphics, count + " abilities", leftX + 13, y + 2, 0x8c867e);
				y += 10;
				drawText(graphics, "in View Profile", leftX + 13, y + 2, 0x8c867e);
			} else
				drawText(graphics, abilities, leftX + 13, y + 2, 0x8c867e);
			y += 14;
		}
		if (body() != null) {
			Catalog.Body b = body();
			double scale = data().raceScale();
			y += 2;
			y = section(graphics, "RACE", y);
			String raceLine = nice(b.race()) + (b.name().equalsIgnoreCase(nice(b.race()))
					? "" : " \u00b7 " + b.name()) + (baby ? " (baby)" : "");
			drawText(graphics, trim(raceLine, inner), leftX + 13, y, accent);
			y += 13;
			// Base 20 HP plus the race bonus; the bar is full at 40 HP.
			double hp = 20 + RaceStats.health(b, baby, scale);
			// Babies get +0.06 speed; a speed of 1.0 reads "100%" and fills about 77% of a bar
			// that is full at 1.3.
			double speed = b.speed() + (baby ? 0.06 : 0);
			y = meter(graphics, "HP", String.format(Locale.ROOT, "%.1f", hp),
					(float) Math.min(1, hp / 40), y);
			y = meter(graphics, "SPEED", Math.round(speed * 100) + "%", (float) Math.min(1, speed / 1.3), y);
			y = stat(graphics, "ARMOR", signed(RaceStats.armor(b, scale), ""), RaceStats.armor(b, scale), y);
			double melee = RaceStats.melee(b, baby, scale) * 100;
			y = stat(graphics, "MELEE", signed(melee, "%"), melee, y);
			double projectile = RaceStats.projectile(b, scale) * 100;
			if (projectile > 0) y = stat(graphics, "PROJECTILE", signed(projectile, "%"), projectile, y);
			if ("enderman".equals(b.race()))
				y = stat(graphics, "FISTS", "+" + Math.round(5 * data().raceScale()), 1, y);
			if (b.sunDamage() > 0 || b.sunSlow() > 0)
				y = stat(graphics, "DAYLIGHT", "-" + b.sunDamage() + "% dmg -" + b.sunSlow() + "% spd", -1, y);
			y += 3;
			for (String trait : traits(b))
				for (class_5481 line : wrap("t:" + trait, "\u203a " + trait, inner)) {
					drawText(graphics, line, leftX + 13, y, 0xded8d0);
					y += 10;
				}
		}
		// Non-primary layers list their chosen origin.
		for (Grimwake.LayerInfo layer : data().layers()) {
			// Only non-primary layers are listed here.
			if (layer.primary()) continue;
			y += 4;
			y = section(graphics, OriginDetails.parse(layer.title()).getString().toUpperCase(Locale.ROOT), y);
			drawText(graphics, trim(OriginDetails.parse(layer.origin()).getString(), inner),
					leftX + 13, y, 0xded8d0);
			y += 12;
		}
		// y already had scroll subtracted, so adding it back gives the content bottom; content
		// ending at 500 against a clip bottom at 350 gives maxScroll 150.
		maxScroll = Math.max(0, y + scroll - (leftY + leftH - 28));
		// Clamps scroll when the content got shorter, such as after picking a body with fewer
		// traits.
		scroll = Math.min(scroll, maxScroll);
		graphics.method_44380();
		// Slim accent scroller for the clipped panel.
		if (maxScroll > 0) {
			int track = leftH - 42;
			// The thumb is proportional to the visible share with a 12 px minimum: track 300 and
			// maxScroll 150 give 300*300/450 = 200.
			int thumb = Math.max(12, track * track / (track + maxScroll));
			int sy = leftY + 9 + (track - thumb) * scroll / maxScroll;
			graphics.method_25294(leftX + leftW - 8, leftY + 9, leftX + leftW - 6, leftY + 9 + track, 0x44777777);
			graphics.method_25294(leftX + leftW - 8, sy, leftX + leftW - 6, sy + thumb, 0xbb000000 | accent);
		}
		matrices.method_22909();
	}

	/**
	 * Draws a heading with a rule to its right when there is room, and returns the y for the first
	 * content line.
	 */
	private int section(class_332 graphics, String title, int y) {
		drawText(graphics, title, leftX + 13, y, 0xffffff);
		int x = leftX + 17 + field_22793.method_1727(title);
		if (x < leftX + leftW - 14)
			graphics.method_25294(x, y + 4, leftX + leftW - 14, y + 5, MenuDraw.fade(0x66000000 | accent, intro));
		return y + 13;
	}

	/**
	 * The bar runs from a 44 px label column to just left of the value, is skipped when narrower
	 * than 10 px, and is filled by amount clamped to 0..1.
	 */
	private int meter(class_332 graphics, String label, String value, float amount, int y) {
		drawText(graphics, label, leftX + 13, y, 0xb8b2aa);
		int vw = field_22793.method_1727(value);
		drawText(graphics, value, leftX + leftW - 13 - vw, y, 0xffffff);
		int x0 = leftX + 13 + 44;
		int x1 = leftX + leftW - 17 - vw;
		if (x1 - x0 > 10) {
			graphics.method_25294(x0, y + 3, x1, y + 6, MenuDraw.fade(0x40ffffff, intro));
			graphics.method_25294(x0, y + 3, x0 + Math.round((x1 - x0) * Math.max(0, Math.min(1, amount))), y + 6,
					MenuDraw.fade(0xdd000000 | accent, intro));
		}
		return y + 12;
	}

	/**
	 * Value colour follows the sign of modifier: accent for a bonus, red for a penalty, white for
	 * zero.
	 */
	private int stat(class_332 graphics, String label, String value, double modifier, int y) {
		drawText(graphics, label, leftX + 13, y, 0xb8b2aa);
		int vw = field_22793.method_1727(value);
		drawText(graphics, value, leftX + leftW - 13 - vw, y,
				modifier > 0 ? accent : modifier < 0 ? 0xe07a6a : 0xffffff);
		return y + 11;
	}

	private static String signed(double value, String unit) {
		// Rounded with Math.round: 12.4 gives "+12%", -2.5 gives "-2", and zero carries no sign.
		long rounded = Math.round(value);
		return (rounded > 0 ? "+" : "") + rounded + unit;
	}

	private List<String> traits(Catalog.Body b) {
		// Race lines come first, then sun, baby and mob-movement notes; the list is never empty.
		List<String> out = new ArrayList<>();
		switch (b.race()) {
			case "enderman" -> {
				out.add("Beta: endermen are still being worked on, stuff might change.");
				out.add("No weapons: swords, axes and tools won't hit anything. Your bare hands hit hard (+"
						+ Math.round(5 * data().raceScale()) + " damage). Bows still work.");
				out.add("Blink: double tap W, A, S or D to teleport up to 8 blocks that way. Can't go thru walls.");
			}
			case "zombie" -> out.add("Meat eater: only eats meat. Rotten flesh and raw chicken don't make you sick.");
			case "skeleton" -> out.add("Soul Eater: can't eat food or cake. Killing mobs eats their soul and fills your hunger. Bigger mobs fill more.");
			case "werewolf" -> {
				// Uses the display text of the bound transformation key, so the line follows
				// rebinding.
				String key = GrimwakeClient.werewolfTransformation.method_16007().getString();
				out.add("Transform: press " + key + " to change. Shift + " + key
						+ " switches between Wolf and Werewolf.");
				out.add("Wolf: bite does 8 plus 0.2 per XP level, 30% faster, +6 armor, higher jump and a running leap.");
				out.add("Werewolf: claws do 11 plus 0.25 per XP level, +10 armor, 20% faster.");
				out.add("Every night you turn into the werewolf and can't change back till morning.");
				out.add("Only eats meat and fish and gets hungry 20% faster. No weapons while transformed.");
			}
			default -> { }
		}
		if (b.sunDamage() > 0 || b.sunSlow() > 0)
			out.add("Weak in the sun: in daylight you deal " + b.sunDamage() + "% less damage and move "
					+ b.sunSlow() + "% slower. You don't burn.");
		if (baby) out.add("Baby: 6% faster, 90% health and damage. A bit bigger than a normal baby.");
		if (!b.entity().equals("minecraft:player"))
			out.add("Walks, sneaks, swims and climbs like the mob. Attacks use your normal player moves.");
		if (out.isEmpty()) out.add("Base stats only.");
		return out;
	}

	/**
	 * Width and font name are part of the key, so a resize or font switch wraps again; rebuild
	 * clears the cache.
	 */
	private List<class_5481> wrap(String key, String text, int width) {
		return wrapped.computeIfAbsent(key + "@" + width + "@" + MenuText.name(),
				k -> field_22793.method_1728(MenuText.apply(text), width));
	}

	private void drawArcBackdrop(class_332 graphics) {
		// Closed quarter-disc behind the arc so cells read as one continuous choice.
		int segments = 18;
		// Fan polygon: the arc centre followed by 19 points on radius arcSize + 6 from straight up
		// to the right.
		double[][] points = new double[segments + 2][];
		points[0] = new double[]{arcX, arcY + arcSize};
		for (int i = 0; i <= segments; i++) {
			double a = -Math.PI / 2 + (Math.PI / 2) * i / segments;
			points[i + 1] = new double[]{arcX + (arcSize + 6) * Math.cos(a), arcY + arcSize + (arcSize + 6) * Math.sin(a)};
		}
		MenuDraw.polygon(graphics, points, MenuDraw.fade(0x14000000 | accent, intro));
	}

	/**
	 * At most 400 px wide, with at least 20 px of margin on each side.
	 */
	private int profileWidth() { return Math.min(400, field_22789 - 40); }

	private void drawProfile(class_332 graphics) {
		// The centred overlay lists the origin block, the race block, planned notes, each
		// secondary layer and a notice in one clipped column scrolled by pscroll.
		int pw = profileWidth();
		int rightX = field_22789 / 2 - pw / 2;
		int py = 46;
		int ph = field_22790 - 46 - 30;
		int inner = pw - 34;
		MenuDraw.panel(graphics, field_22793, rightX, py, pw, ph, MenuTheme.glass(235),
				true, intro);
		graphics.method_44379(rightX + 8, py + 24, rightX + pw - 8, py + ph - 6);
		int ty = py + 26 - pscroll;
		Catalog.Origin o = origin().orElse(null);
		if (o != null) ty = originBlock(graphics, rightX, ty, inner, o.id(), o.name(), o.icon(), o.impact(),
				o.description(), o.notes(), accent);
		Catalog.Body b = body();
		if (b != null) {
			double scale = data().raceScale();
			// Divider, then the race block.
			ty += 6;
			// Divider between the origin and race blocks.
			graphics.method_25294(rightX + 14, ty, rightX + pw - 14, ty + 1, MenuDraw.fade(0x66000000 | accent, intro));
			ty += 6;
			drawText(graphics, (nice(b.race()) + " \u00b7 " + b.name() + (baby ? " (baby)" : "")).toUpperCase(Locale.ROOT),
					rightX + 16, ty, accent);
			ty += 14;
			double hp = 20 + RaceStats.health(b, baby, scale);
			double speed = b.speed() + (baby ? 0.06 : 0);
			double melee = RaceStats.melee(b, baby, scale) * 100;
			// All race stats are joined into one string and wrapped, so narrow panels fold them
			// over several lines.
			String stats = "HP " + String.format(Locale.ROOT, "%.1f", hp)
					+ "   Speed " + Math.round(speed * 100) + "%"
					+ "   Armor " + signed(RaceStats.armor(b, scale), "")
					+ "   Melee " + signed(melee, "%")
					+ (RaceStats.projectile(b, scale) > 0 ? "   Projectile "
						+ signed(RaceStats.projectile(b, scale) * 100, "%") : "")
					+ ("enderman".equals(b.race()) ? "   Fists +" + Math.round(5 * scale) : "");
			for (class_5481 line : wrap("ps:" + stats, stats, inner)) {
				drawText(graphics, line, rightX + 16, ty, 0xffffff);
				ty += 10;
			}
			ty += 4;
			for (String trait : traits(b)) {
				for (class_5481 line : wrap("pt:" + trait, "\u203a " + trait, inner)) {
					drawText(graphics, line, rightX + 16, ty, 0xded8d0);
					ty += 10;
				}
				ty += 2;
			}
			// The body's combat text and benefits are listed under a dimmed COMING LATER heading.
			List<String> planned = new ArrayList<>();
			if (b.combat() != null && !b.combat().isBlank()) planned.add(b.combat());
			if (b.benefits() != null) planned.addAll(b.benefits());
			if (!planned.isEmpty()) {
				ty += 4;
				drawText(graphics, "COMING LATER", rightX + 16, ty, 0x8c867e);
				ty += 12;
				for (String note : planned) {
					for (class_5481 line : wrap("pp:" + note, "\u203a " + note, inner)) {
						drawText(graphics, line, rightX + 16, ty, 0x8c867e);
						ty += 10;
					}
					ty += 2;
				}
			}
		}
		for (Grimwake.LayerInfo layer : data().layers()) {
			if (layer.primary()) continue;
			ty += 6;
			graphics.method_25294(rightX + 14, ty, rightX + pw - 14, ty + 1, MenuDraw.fade(0x66000000 | accent, intro));
			ty += 6;
			drawText(graphics, OriginDetails.parse(layer.title()).getString().toUpperCase(Locale.ROOT),
					rightX + 16, ty, 0xb8b2aa);
			ty += 12;
			// A layer whose id is not in the catalog falls back to a book icon, no impact dots,
			// empty text and the screen accent.
			Catalog.Origin other = data().catalog().origins().stream().filter(c -> c.id().equals(layer.id()))
					.findFirst().orElse(null);
			String name = OriginDetails.parse(layer.origin()).getString();
			ty = originBlock(graphics, rightX, ty, inner, layer.id(), name,
					other == null ? "minecraft:book" : other.icon(), other == null ? 0 : other.impact(),
					other == null ? "" : other.description(), other == null ? List.of() : other.notes(),
					other == null ? accent : accentOf(other));
		}
		// The notice text depends on whether OriginsCompat reports itself enabled.
		String notice = OriginsCompat.enabled()
				? "Abilities, keys and progress come from Origins. Grimwake abilities 1.0.68."
				: "Install Origins 1.10.2 to get the Grimwake abilities.";
		ty += 8;
		for (class_5481 line : wrap("x", notice, inner)) {
			drawText(graphics, line, rightX + 16, ty, 0xd5c0a2);
			ty += 10;
		}
		// Same scroll-limit rule as the left panel, measured against 10 px above the panel bottom.
		pmax = Math.max(0, ty + pscroll - (py + ph - 10));
		pscroll = Math.min(pscroll, pmax);
		graphics.method_44380();
		if (pmax > 0) {
			int track = ph - 34;
			int thumb = Math.max(14, track * track / (track + pmax));
			int sy = py + 26 + (track - thumb) * pscroll / pmax;
			graphics.method_25294(rightX + pw - 9, py + 26, rightX + pw - 7, py + 26 + track, 0x44777777);
			graphics.method_25294(rightX + pw - 9, sy, rightX + pw - 7, sy + thumb, 0xbb000000 | accent);
		}
	}

	// Icon, accented title, impact dots and abilities for one origin or layer.
	private int originBlock(class_332 graphics, int rightX, int ty, int inner, String id, String name,
			String icon, int impact, String fallbackDescription, List<String> fallbackNotes, int color) {
		// A malformed icon id and the registry's default item for unknown ids both fall back to
		// field_8529.
		class_2960 iid = class_2960.method_12829(icon);
		class_1792 item = iid == null ? class_1802.field_8529 : class_7923.field_41178.method_10223(iid);
		class_4587 matrices = graphics.method_51448();
		matrices.method_22903();
		matrices.method_46416(rightX + 16, ty, 0);
		matrices.method_22905(1.25f, 1.25f, 1f);
		graphics.method_51427(new class_1799(item == class_1802.field_8162 ? class_1802.field_8529 : item), 0, 0);
		matrices.method_22909();
		drawText(graphics, name, rightX + 40, ty + 1, color);
		// Impact dots are skipped when impact is 0, as for layers missing from the catalog.
		if (impact > 0) {
			int px = rightX + 40;
			for (int i = 0; i < 5; i++)
				graphics.method_25294(px + i * 8, ty + 12, px + i * 8 + 6, ty + 18,
						MenuDraw.fade(i < impact ? 0xee000000 | color : 0x40ffffff, intro));
		}
		ty += 26;
		// Loaded details give the description and the powers; until they exist, the catalog
		// description and notes are shown after a "Loading abilities..." line.
		OriginDetails.Entry details = OriginDetails.get(id);
		class_2561 description = details != null ? details.description() : class_2561.method_43470(fallbackDescription);
		for (class_5481 line : field_22793.method_1728(MenuText.apply(description), inner)) {
			drawText(graphics, line, rightX + 16, ty, 0xe4ded6);
			ty += 10;
		}
		ty += 6;
		if (details != null) {
			for (OriginDetails.Power power : details.powers()) {
				// Powers with a blank name still show their description, indented 6 px.
				if (!power.name().getString().isBlank()) {
					drawText(graphics, MenuText.apply(power.name().method_27661().method_27694(s -> s.method_30938(true)))
							.method_30937(), rightX + 16, ty, color);
					ty += 11;
				}
				for (class_5481 line : field_22793.method_1728(MenuText.apply(power.description()), inner - 6)) {
					drawText(graphics, line, rightX + 22, ty, 0xcfc8bd);
					ty += 10;
				}
				ty += 5;
			}
		} else {
			drawText(graphics, "Loading abilities...", rightX + 16, ty, 0x8c867e);
			ty += 12;
			for (String note : fallbackNotes) {
				for (class_5481 line : wrap("n:" + note, "\u203a " + note, inner)) {
					drawText(graphics, line, rightX + 16, ty, 0xcfc8bd);
					ty += 10;
				}
				ty += 3;
			}
		}
		return ty;
	}

	// Centered action notice and permanent lock reminder while the menu remains usable.
	private void drawStatus(class_332 graphics, long now) {
		// A toast shows for 6.5 s and fades over its last 600 ms: at 6200 ms alpha is 0.5; after
		// that, a confirmed primary layer shows the lock reminder.
		String line = "";
		int color = 0xffffff;
		float alpha = 1;
		if (!toast.isBlank() && now - toastAt < 6500) {
			line = toast;
			alpha = Math.min(1, (6500 - (now - toastAt)) / 600f);
		} else if (data().character().confirmed && !secondaryLayer()) {
			line = "LOCKED - Use an Origin Orb to choose again";
			color = 0xddd7d0;
		}
		if (line.isBlank()) return;
		// Centred between the left panel and the arc, the room is twice the distance to the nearer
		// screen edge, at least 120 px.
		int cx = (leftX + leftW + arcX) / 2;
		int room = Math.max(120, 2 * Math.min(cx - 10, field_22789 - 10 - cx));
		line = trim(line, room - 20);
		int w = field_22793.method_27525(MenuText.apply(line)) + 20;
		int x = cx - w / 2;
		int y = field_22790 - 42;
		MenuDraw.panel(graphics, field_22793, x, y, w, 14, MenuDraw.fade(MenuTheme.glass(208), alpha),
				false, intro);
		graphics.method_27534(field_22793, MenuText.apply(line), cx, y + 3,
				MenuDraw.text(color, alpha * intro));
	}

	// Mob preview for non-player bodies, recreated when the body or baby flag changes.
	private void renderModel(class_332 graphics, int mouseX, int mouseY) {
		// Draws the local player by default; a non-player body swaps in a cached entity of the
		// body's entity type created in the client world.
		if (field_22787.field_1724 == null || field_22787.field_1687 == null) return;
		class_1309 player = field_22787.field_1724;
		Catalog.Body b = body();
		String key = body + ":" + baby;
		if (b != null && !b.entity().equals("minecraft:player")) {
			try {
				// Only a new body or baby flag builds a new entity; zombie and piglin types get
				// the baby flag.
				if (!key.equals(previewKey)) {
					preview = class_1299.method_5898(b.entity()).map(type -> type.method_5883(field_22787.field_1687)).orElse(null);
					previewKey = key;
					if (preview instanceof class_1642 zombie) zombie.method_7217(baby);
					if (preview instanceof class_4836 piglin) piglin.method_7217(baby);
					if (preview instanceof class_1308 mob) mob.method_5977(true);
				}
				if (preview instanceof class_1309 living) {
					player = living;
					living.field_6012 = field_22787.field_1724.field_6012; // keeps animation time in step with the player
				}
			} catch (RuntimeException ignored) {
				// Any runtime failure drops the preview, and the player model is drawn in its
				// place.
				preview = null;
			}
		}
		int x = (leftX + leftW + arcX) / 2;
		int y = field_22790 - 62;
		// Base size is height/5 clamped to 20..70; a 300 px screen gives 60, and a baby body with
		// race multiplier 1 is then drawn at 69.
		int scale = Math.max(20, Math.min(70, field_22790 / 5));
		// Scale the preview by the race's size multiplier; babies are drawn slightly larger.
		if (b != null) scale = Math.round(scale * OriginScale.raceMultiplier(b.id())
				* (baby ? 1.15f : 1f));
		// Eased cursor tracking; snaps almost instantly when menu motion is off.
		float t = 1f - (float) Math.exp(-frameMs / (Performance.menuMotion() ? 110f : 1f));
		// With motion on each frame covers 1 - exp(-16/110), about 14% of the distance; with it
		// off the factor is almost 1.
		lookX += (x - mouseX - lookX) * t;
		lookY += (y - 50 - mouseY - lookY) * t;
		MenuDraw.glow(graphics, x, y + 1, scale * 0.9, scale * 0.2, accent, 112);
		MenuDraw.ellipse(graphics, x, y + 1, scale * 0.5, scale * 0.11, MenuDraw.fade(0x70000000, intro));
		// Suppress the race renderer while the player's own model is drawn.
		RaceRenderer.suppress = player == field_22787.field_1724;
		// The suppress flag is set only while the player's own model is drawn, and finally always
		// clears it even if drawing throws.
		try {
			class_490.method_2486(graphics, x, y, scale, lookX, lookY, player);
		} finally {
			RaceRenderer.suppress = false;
		}
		// Caption under the model, such as "ZOMBIE · BABY"; empty when no body is known.
		String label = b == null ? "" : (b.name() + (baby ? " \u00b7 BABY" : "")).toUpperCase(Locale.ROOT);
		centerText(graphics, label, x, y + 8, 0xcfc8bd);
	}

	private void drawText(class_332 graphics, String text, int x, int y, int color) {
		// All screen text passes through MenuText.apply and fades with intro.
		graphics.method_27535(field_22793, MenuText.apply(text), x, y, MenuDraw.text(color, intro));
	}

	private void drawText(class_332 graphics, class_5481 text, int x, int y, int color) {
		graphics.method_35720(field_22793, text, x, y, MenuDraw.text(color, intro));
	}

	private void centerText(class_332 graphics, String text, int x, int y, int color) {
		graphics.method_27534(field_22793, MenuText.apply(text), x, y, MenuDraw.text(color, intro));
	}

	private void centerText(class_332 graphics, class_2561 text, int x, int y, int color) {
		graphics.method_27534(field_22793, MenuText.apply(text), x, y, MenuDraw.text(color, intro));
	}

	private String trim(String text, int width) {
		// Negative widths are clamped to 0 before trimming.
		return field_22793.method_27523(text, Math.max(0, width));
	}

	private static String nice(String id) {
		// Capitalises the first letter and turns underscores into spaces, so "goblin_trader"
		// becomes "Goblin trader"; the id must be non-empty.
		return id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1).replace('_', ' ');
	}

	private static String head(String id) {
		// Variants share their base race's head item.
		String s = switch (id) {
			// Any other id ending in "_enderman" also gets the ender pearl; unmatched ids fall
			// back to the player head.
			case "werewolf", "moonbound" -> "minecraft:bone";
			case "enderman" -> "minecraft:ender_pearl";
			case "goblin", "goblin_trader", "vein_goblin_trader" -> "minecraft:emerald";
			case "zombie", "husk", "drowned" -> "minecraft:zombie_head";
			case "skeleton", "stray" -> "minecraft:skeleton_skull";
			case "wither_skeleton" -> "minecraft:wither_skeleton_skull";
			case "piglin", "piglin_brute", "zombified_piglin" -> "minecraft:piglin_head";
			default -> id.endsWith("_enderman") ? "minecraft:ender_pearl" : "minecraft:player_head";
		};
		return s;
	}

	/**
	 * id is an origin, race or body id depending on the step that built it; selected starts the
	 * cell fully highlighted.
	 */
	private record Choice(String id, String name, String icon, boolean selected) {}

	/** One ring-segment cell of the arc (angles in radians, 0=right, PI/2=down). */
	private final class ArcButton extends class_4185 {
		/**
		 * Hover and click tests use polar coordinates around the arc centre, since the widget
		 * bounds cover the whole arc square.
		 */
		final Choice choice;
		final double outer;
		final double inner;
		final double start;
		final double end;
		final int ix;
		final int iy;
		final int ownAccent;
		final double[][][] fills;
		final double[][][] borders;
		final class_1799 icon;
		final boolean locked;
		final boolean crossed;
		float hoverT;
		float selectT;

		ArcButton(Choice c, double out, double in, double a, double b) {
			// Each cell spans the full arc square as its bounds; pressing it calls choose with
			// this cell's choice.
			super(arcX, arcY, arcSize, arcSize, class_2561.method_43470(c.name),
					button -> OriginScreen.this.choose(c), field_40754);
			choice = c;
			outer = out;
			inner = in;
			start = a;
			end = b;
			// The icon sits at the middle angle and middle radius of the segment.
			double mid = (a + b) / 2;
			double r = (out + in) / 2;
			ix = (int) (arcX + r * Math.cos(mid));
			iy = (int) (arcY + arcSize + r * Math.sin(mid));
			crossed = OriginScreen.this.crossed(c.id);
			// Disallowed origins on step 0 and turned-off races or bodies are locked, and arrow
			// keys skip them.
			locked = step == 0 && !allowed(c.id) || crossed;
			// Each origin cell wears its own origin's accent.
			ownAccent = step == 0 ? originById(c.id).map(OriginScreen.this::accentOf).orElse(OriginScreen.this.accent)
					: OriginScreen.this.accent;
			class_2960 id = class_2960.method_12829(c.icon);
			class_1792 item = id == null ? class_1802.field_8529 : class_7923.field_41178.method_10223(id);
			icon = new class_1799(item == class_1802.field_8162 ? class_1802.field_8529 : item);
			selectT = c.selected ? 1f : 0f;
			int segments = 12;
			// Outer edge points run start to end, then inner edge points run end back to start,
			// making one closed outline of 26 points.
			double[][] verts = new double[(segments + 1) * 2][2];
			for (int i = 0; i <= segments; i++) {
				double angle = start + (end - start) * i / segments;
				verts[i] = new double[]{arcX + outer * Math.cos(angle), arcY + arcSize + outer * Math.sin(angle)};
				angle = end - (end - start) * i / segments;
				verts[segments + 1 + i] = new double[]{arcX + inner * Math.cos(angle), arcY + arcSize + inner * Math.sin(angle)};
			}
			// Each quad pairs two neighbouring outer points with the inner points at the same
			// angles; the indices mirror because the inner half runs backwards.
			fills = new double[segments][][];
			for (int i = 0; i < segments; i++)
				fills[i] = new double[][]{verts[i], verts[i + 1], verts[2 * segments - i], verts[2 * segments + 1 - i]};
			// Every outline edge, including the one closing the loop, becomes a quad 1 px wide,
			// offset 0.5 px each way along its normal; the 0.001 floor avoids dividing by zero for
			// repeated points.
			borders = new double[verts.length][][];
			for (int i = 0; i < verts.length; i++) {
				double[] p = verts[i];
				double[] q = verts[(i + 1) % verts.length];
				double dx = q[0] - p[0];
				double dy = q[1] - p[1];
				double len = Math.max(0.001, Math.hypot(dx, dy));
				double nx = -dy / len * 0.5;
				double ny = dx / len * 0.5;
				borders[i] = new double[][]{{p[0] + nx, p[1] + ny}, {q[0] + nx, q[1] + ny},
						{q[0] - nx, q[1] - ny}, {p[0] - nx, p[1] - ny}};
			}
		}

		/**
		 * atan2 returns -PI..PI, so only the upper-right quarter matches any cell; hidden cells
		 * never match.
		 */
		@Override
		public boolean method_25405(double x, double y) {
			double dx = x - arcX;
			double dy = y - (arcY + arcSize);
			double r = Math.hypot(dx, dy);
			double a = Math.atan2(dy, dx);
			return field_22764 && r >= inner && r <= outer && a >= start && a <= end;
		}

		/**
		 * Inactive cells cannot be clicked even when the cursor is over them.
		 */
		@Override
		protected boolean method_25361(double mouseX, double mouseY) {
			// Clicks follow the drawn ring segment instead of the full rectangle.
			return field_22763 && method_25405(mouseX, mouseY);
		}

		@Override
		public void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
			field_22762 = method_25405(mouseX, mouseY);
			boolean over = field_22762 || method_25370();
			boolean motion = Performance.menuMotion();
			hoverT = motion ? MenuDraw.approach(hoverT, over ? 1f : 0f, frameMs, 70f) : (over ? 1f : 0f);
			// Selected cells pulse their border alpha between 50% and 100%.
			float pulse = choice.selected && motion
					? 0.75f + 0.25f * (float) Math.sin(class_156.method_658() / 320.0) : 1f;
			// Locked cells get a faint fill (alpha 112); others brighten from 184 to 232 as hover
			// rises.
			MenuDraw.mesh(graphics, fills, MenuDraw.fade(MenuTheme.glass(locked ? 112 : (int) (184 + 48 * hoverT)), intro));
			// Selected keeps its full selection outline; a hovered cell borrows the same outline at 87%.
			int border = choice.selected ? ((int) (255 * pulse) << 24) | ownAccent
					: hoverT > 0.02f ? ((int) (221 * hoverT) << 24) | ownAccent
						: MenuTheme.etching(68);
			// The border colour uses the cell's own accent for selected and hovered cells, and the
			// theme etching colour otherwise.
			MenuDraw.mesh(graphics, borders, MenuDraw.fade(border, intro));
			if (hoverT > 0.02f || choice.selected) {
				MenuDraw.glow(graphics, ix, iy, 13 + hoverT * 2, 13 + hoverT * 2, ownAccent,
						(int) (80 * Math.max(hoverT, choice.selected ? 0.8f : 0f)));
			}
			// The icon grows up to 22% on hover.
			float s = 1f + 0.22f * hoverT;
			class_4587 matrices = graphics.method_51448();
			matrices.method_22903();
			matrices.method_46416(ix, iy, 0);
			matrices.method_22905(s, s, 1f);
			if (icon.method_31574(class_1802.field_8575) && OriginScreen.this.field_22787.field_1724 != null) {
				// Player-head cells show the local player's face.
				class_2960 skin = OriginScreen.this.field_22787.field_1724.method_3117();
				graphics.method_25293(skin, -7, -7, 14, 14, 8, 8, 8, 8, 64, 64);
				RenderSystem.enableBlend();
				graphics.method_25293(skin, -7, -7, 14, 14, 40, 8, 8, 8, 64, 64);
				RenderSystem.disableBlend();
			}
			else
				graphics.method_51427(icon, -8, -8);
			matrices.method_22909();
			// Locked cells darken a 16 px square over the icon.
			if (locked) graphics.method_25294(ix - 8, iy - 8, ix + 8, iy + 8, 0x88000000);
			if (crossed) {
				// Red cross over turned-off races, drawn above the icon.
				matrices.method_22903();
				// Raised to z 300 so the cross covers the rendered item.
				matrices.method_46416(0, 0, 300);
				// Fifteen 2x2 squares on each diagonal, from -7 to +7, form the cross.
				for (int i = -7; i <= 7; i++) {
					graphics.method_25294(ix + i - 1, iy + i - 1, ix + i + 1, iy + i + 1, 0xffe0443c);
					graphics.method_25294(ix + i - 1, iy - i - 1, ix + i + 1, iy - i + 1, 0xffe0443c);
				}
				matrices.method_22909();
			}
			graphics.method_27534(OriginScreen.this.field_22793, class_2561.method_43470("gw")
					.method_27694(st -> st.method_27704(MenuDraw.RUNES)), ix, iy + 11, MenuDraw.fade(MenuTheme.etching(68), intro));
		}
	}
}
