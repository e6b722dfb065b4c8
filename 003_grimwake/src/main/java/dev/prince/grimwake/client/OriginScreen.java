/*
 * Runs a three-step picker (origin, race, bloodline) over the catalog in GrimwakeClient.snapshot,
 * with a quarter-circle wheel of cards, a left info panel, a live preview model and a full-screen
 * profile view. The constructor and updateSnapshot() copy the player's saved or in-progress pick
 * into the fields origin, race, body and baby. rebuild() then recreates every widget from those
 * fields and from step, page and profile. Each render reads the same fields, while clicks, keys
 * and wheel cards change them and call rebuild() again. Picks go to the server only through
 * GrimwakeClient.request, as "select" from confirm() or "close" when the screen closes.
 */
package dev.prince.grimwake.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.prince.grimwake.Capacity;
import dev.prince.grimwake.Catalog;
import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.Grimwake;
import dev.prince.grimwake.OrbRecipes;
import dev.prince.grimwake.OriginScale;
import dev.prince.grimwake.OriginsCompat;
import dev.prince.grimwake.RaceStats;
import dev.prince.grimwake.SummonCompanions;

import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.class_1921;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_4836;
import net.minecraft.class_490;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_5819;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_7919;
import net.minecraft.class_7923;

import org.slf4j.LoggerFactory;

/** Origin, Race, Bloodline wizard with the choice wheel and origin preview model. */
public final class OriginScreen extends class_437 {

	/**
	 * Texture drawn beside the centred credit line at the bottom, scaled from a 224 by 280 source
	 * region down to 16 by 20 pixels.
	 */
	private static final class_2960 PRINCE = new class_2960("grimwake_reborn", "textures/gui/rowan.png");
	/**
	 * Drawn by emblem() at any requested size from one 1254-pixel-square texture region, for
	 * locked cards, the locked hub note and the locked status bar.
	 */
	private static final class_2960 LOCKED_EMBLEM = new class_2960("grimwake_reborn",
			"textures/gui/locked_emblem.png");

	/**
	 * Labels for the three step chips, indexed by the same 0 to 2 value held in step.
	 */
	private static final String[] STEPS = { "ORIGIN", "RACE", "BLOODLINE" };

	/** Origin id the player is picking. */
	private String origin = "";
	/**
	 * Bloodline id from the catalog's bodies. Whenever body() can't find it, the constructor and
	 * updateSnapshot() reset it to "human", together with race and baby, so the race section and
	 * preview always have a body to fall back on.
	 */
	private String body = "human";
	/**
	 * Kept in step with body: choose() and the random action set both together, and step 1 lists
	 * the wheel by race while step 2 lists only bodies of this race.
	 */
	private String race = "human";
	/**
	 * Name of the hovered card plus a state suffix. Render clears it and refills it each frame,
	 * and the tight layout's status bar shows it when no toast is active.
	 */
	private String hover = "";
	/**
	 * Only kept true while the current body reports baby(). choose() clears it on a non-baby body,
	 * and a race pick or a random roll clears it always.
	 */
	private boolean baby;
	private boolean profile; // "View Profile": full origin information view
	/**
	 * Current wizard step, 0 to 2. On secondary layers confirm() never advances it, so those
	 * layers stay on the origin list.
	 */
	private int step;
	/**
	 * Left-panel scroll offset in pixels. drawLeftPanel recomputes maxScroll every frame from the
	 * content height and clamps scroll to it.
	 */
	private int scroll;
	private int maxScroll;
	/**
	 * Zero-based page of twelve cards. rebuild() clamps it into 0 to pageCount - 1 after the
	 * choice list is rebuilt.
	 */
	private int page;
	private int pageCount = 1;
	/**
	 * Layer of the context seen last. When a snapshot arrives with a different layer,
	 * updateSnapshot() restarts the wizard.
	 */
	private String layerKey = "";

	/**
	 * Preview entity cached under previewKey, written as "body:baby". Any code that changes body
	 * or baby clears previewKey so renderModel creates a fresh entity.
	 */
	private class_1297 preview;
	private String previewKey = "";
	/**
	 * Built lazily by drawWerewolfHead on the first werewolf card drawn, then reused for every
	 * frame after.
	 */
	private class_630 werewolfIconHead;
	private static final class_2960 WEREWOLF_ICON_TEXTURE = new class_2960("grimwake_reborn",
			"textures/gui/bewitchment_werewolf_head.png");

	/**
	 * Wheel cards of the current page only. They are also registered as widgets, and rebuild()
	 * clears both before adding new ones.
	 */
	private final List<ArcButton> cells = new ArrayList<>();
	/**
	 * Layout measured by rebuild() and read by render: the left panel rectangle and the wheel's
	 * top-left corner and radius. The wheel's pivot is the square's bottom-left corner (arcX, arcY
	 * + arcSize).
	 */
	private int leftX = 10;
	private int leftY;
	private int leftW;
	private int leftH;
	private int arcX;
	private int arcY;
	private int arcSize;
	/**
	 * Eased colour used by every themed element. shown holds the last frame's value, and -1 means
	 * no frame yet, so the first frame takes the target colour without easing.
	 */
	private int accent = 0xEF6579;
	private int shown = -1;
	/**
	 * Screen creation time. Render turns the time elapsed since then into intro, an eased 0-to-1
	 * value over 280 ms.
	 */
	private long opened = class_156.method_658();
	private long lastFrame;
	/**
	 * Milliseconds since the previous frame, capped at 100 so a stall doesn't make eased values
	 * jump to their targets.
	 */
	private float frameMs = 16f;
	private float intro;
	/**
	 * Cursor offsets fed to the preview model. renderModel eases them toward the real cursor
	 * instead of copying it.
	 */
	private float lookX;
	private float lookY;
	/**
	 * Status-bar message and when it was set. drawStatus shows it for 6500 ms and fades it over
	 * the last 600.
	 */
	private String toast = "";
	private long toastAt;
	/**
	 * Wrapped-line cache keyed by prefix, width and text style. rebuild() clears it, so wrapped
	 * text is recomputed after every layout change.
	 */
	private final Map<String, List<class_5481>> wrapped = new HashMap<>();
	private ArcButton hoverCell;
	/**
	 * Number of choices before paging, shown by the pager card and used by noun() for singular or
	 * plural.
	 */
	private int choiceTotal;
	/**
	 * innerR is the radius inside the innermost row of cards. band is the radial thickness of one
	 * row, set to 19% of arcSize in rebuild().
	 */
	private int innerR;
	private double band;
	private MenuButton confirmButton;
	private MenuButton randomButton;
	/**
	 * Chip positions and widths kept by chips() so drawHeader can draw the current-step underline
	 * and the connectors under the matching chips.
	 */
	private final int[] chipX = new int[3];
	private final int[] chipW = new int[3];
	private boolean chipsShown;
	/**
	 * Pager geometry stored only by the roomy layout. pagerY = -1 tells render there is no page
	 * card to draw.
	 */
	private int pagerX;
	private int pagerY = -1;
	private int pagerW;
	private int pagerH;
	private int pagerPw;
	private String pagerText = "";
	/**
	 * Smallest horizontal scale any text helper drew at during the current frame, reset to 99 at
	 * the start of render. lastTextMin keeps the previous frame's result.
	 */
	private float textMin = 99f;
	private float lastTextMin = 99f;

	/**
	 * Starts from the snapshot when one exists. An in-progress pick in the layer context wins over
	 * the saved origin, and a body id missing from the catalog resets the body to human, adult.
	 */
	public OriginScreen() {
		super(class_2561.method_43470("Origins: Races & Bloodlines"));
		var s = GrimwakeClient.snapshot;
		if (s != null) {
			layerKey = s.context() == null ? "" : s.context().layer();
			origin = s.context() != null && !s.context().selected().isEmpty()
					? s.context().selected()
					: s.character().origin;
			body = s.character().body;
			baby = s.character().baby;
			Catalog.Body b = body();
			if (b != null) race = b.race(); else { body = "human"; race = "human"; baby = false; }
			// An origin id that isn't in the catalog is dropped, so the wheel shows nothing picked
			// instead of an unknown card.
			if (origin().isEmpty()) origin = "";
			// Shows any server message already present when the screen opens as a toast.
			noteMessage();
		}
	}

	/**
	 * Reads the shared field on every call, so a snapshot replaced between frames is picked up
	 * with no copy to refresh.
	 */
	private Grimwake.Snapshot data() {
		return GrimwakeClient.snapshot;
	}

	/**
	 * Catalog entry for the picked id. It is empty when there is no snapshot, when the id is "" or
	 * when the id has left the catalog.
	 */
	private Optional<Catalog.Origin> origin() {
		return originById(origin);
	}

	/**
	 * Linear search over the catalog origins. A matching id yields the first match, anything else
	 * yields empty.
	 */
	private Optional<Catalog.Origin> originById(String id) {
		return data() == null ? Optional.empty()
				: data().catalog().origins().stream().filter(o -> o.id().equals(id)).findFirst();
	}

	/**
	 * Returns null instead of an Optional. Callers test for null before reading race, name or
	 * stats.
	 */
	private Catalog.Body body() {
		return data() == null ? null
				: data().catalog().bodies().stream().filter(b -> b.id().equals(body))
						.findFirst().orElse(null);
	}

	/**
	 * Applies a newly received snapshot. A layer change is handled first because it replaces
	 * origin with the new context's selection, and only then is that origin checked against the
	 * catalog. Example: moving from the primary layer to a secondary one resets step and page to 0
	 * and takes the secondary layer's selected id. rebuild() runs last so the cards pick up the
	 * new caps, locks and occupancy.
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
		// A picked origin that vanished from the new catalog is cleared. The toast is skipped
		// while the selection is locked, because such a player can't pick anyway.
		if (!origin.isEmpty() && origin().isEmpty()) {
			origin = "";
			if (!selectionLocked()) {
				toast = "Your highlighted origin is not in the list right now. "
						+ "Pick again.";
				toastAt = class_156.method_658();
			}
		}
		// Clearing previewKey makes renderModel spawn the human preview instead of keeping the
		// stale entity.
		if (body() == null) {
			body = "human";
			race = "human";
			baby = false;
			previewKey = "";
		}
		noteMessage();
		rebuild();
	}

	/**
	 * Last server message turned into a toast. The same text arriving again in later snapshots is
	 * not flashed a second time.
	 */
	private String lastServerMessage = "";
	private void noteMessage() {
		String m = data() == null ? "" : data().message();
		if (!m.isBlank() && !m.equals(lastServerMessage)) {
			lastServerMessage = m;
			toast = m;
			toastAt = class_156.method_658();
		}
	}

	/** Flash a message on the bottom status bar (used for local messages). */
	private void say(String message) {
		toast = message;
		toastAt = class_156.method_658();
	}

	/**
	 * Any non-empty reason from raceReason counts as off, including the full and unavailable
	 * cases.
	 */
	private boolean raceOff(String race) {
		return !raceReason(race).isEmpty();
	}

	/** Why this race can't be picked, or "" when selectable. Covers both the admin toggle and full capacity. */
	private String raceReason(String race) {
		if (data() == null || race == null) return "";
		if (data().disabledRaces() != null && data().disabledRaces().contains(race)) return "OFF FOR NOW";
		// A race missing from raceCaps, or a null map, counts as -1, meaning uncapped.
		int cap = data().raceCaps() == null ? -1 : data().raceCaps().getOrDefault(race, -1);
		if (cap == 0) return "OFF FOR NOW";
		// werewolf can only be picked when the server sent a werewolf body
		if ("werewolf".equals(race)
				&& data().catalog().bodies().stream().noneMatch(b -> b.race().equals(race)))
			return "UNAVAILABLE";
		// Only a positive cap is counted against. -1 means no limit, and 0 was already handled
		// above.
		if (cap > 0) {
			long taken = raceTaken(race);
			if (!raceOwned(race) && taken >= cap) return "FULL " + taken + "/" + cap;
		}
		return "";
	}

	/** The viewer's own race always stays their own, so they never lock themselves out of it. */
	private boolean raceOwned(String race) {
		return !data().character().origin.isEmpty()
				&& race.equals(Capacity.raceOf(data().character().body));
	}

	/**
	 * Server occupancy plus one when the race is the viewer's own. Example: occupied 2 and owned
	 * gives 3, as used in the "taken" and "full" texts.
	 */
	private long raceTaken(String race) {
		return (data().raceOccupied() == null ? 0
				: data().raceOccupied().getOrDefault(race, 0L))
				+ (raceOwned(race) ? 1 : 0);
	}

	/** Short cap note for the arc: "2/3 taken", or "" when uncapped, off for now, or full. */
	private String raceNote(String race) {
		if (data() == null || data().raceCaps() == null) return "";
		int cap = data().raceCaps().getOrDefault(race, -1);
		return cap > 0 && raceReason(race).isEmpty() ? raceTaken(race) + "/" + cap + " taken" : "";
	}

	/** Race an arc choice belongs to: a race id, or the race of a bloodline body. */
	private String raceOfChoice(String id) {
		if (step == 1) return id;
		for (Catalog.Body b : data().catalog().bodies())
			if (b.id().equals(id)) return b.race();
		return id;
	}

	/**
	 * The FULL branch reads the cap again. It only runs after raceReason found a positive cap, so
	 * raceCaps is non-null there.
	 */
	private String raceMessage(String race) {
		String why = raceReason(race);
		String name = nice(race);
		if (why.startsWith("FULL")) {
			long cap = data().raceCaps().getOrDefault(race, -1).longValue();
			return name + " is full (" + raceTaken(race) + " of " + cap + " players). Pick another.";
		}
		if (why.equals("UNAVAILABLE")) return name + " can't be picked on this server yet (it needs an update).";
		return name + " is turned off for now.";
	}

	/** Retired origins aren't offered on the wheel. */
	private static boolean retired(String id) {
		return OriginsCompat.RETIRED.contains(id);
	}

	/** Whether a race or bloodline choice belongs to a race that can't be picked. */
	private boolean crossed(String id) {
		if (step == 1) return raceOff(id);
		if (step == 2)
			for (Catalog.Body b : data().catalog().bodies())
				if (b.id().equals(id)) return raceOff(b.race());
		return false;
	}

	/** The server is refreshing its origin list. */
	private boolean reloading() {
		return data() != null && data().reloading() && !selectionLocked();
	}

	/**
	 * During a refresh only the final send is held: the last step, or any step on a secondary
	 * layer. NEXT on steps 0 and 1 still advances because it sends nothing.
	 */
	private boolean waitHere() {
		return reloading() && (secondaryLayer() || step >= 2);
	}

	/**
	 * Hidden when the screen sets up and restored when it is removed, so each hide is paired with
	 * one restore.
	 */
	private final MenuHud hud = new MenuHud();
	private int pscroll;
	private int pmax;
	private int profileMouseX;
	private int profileMouseY;
	/**
	 * Vertical room kept under the wheel for the roomy rows (WIDE_H) or the tight rows (TIGHT_H),
	 * plus the bottom tray bar.
	 */
	private static final int WIDE_H = 66;
	private static final int TIGHT_H = 34;
	private static final int BOTTOM_BAR = 27;
	/**
	 * Chosen by rebuild() from the window height and read by the row builders, ornaments and
	 * status bar.
	 */
	private boolean tight;
	/**
	 * Right edge of the model stage and status bar. It equals arcX in the roomy layout and moves
	 * left to the wider nav rows in the tight one.
	 */
	private int stageRight;
	private int numX;

	@Override
	protected void method_25426() {
		hud.hide();
		rebuild();
	}

	@Override
	public void method_25432() {
		hud.restore();
		super.method_25432();
	}

	/**
	 * Passed to every MenuButton as a supplier, so buttons fade with the live intro value instead
	 * of a copy taken at build time.
	 */
	private float fade() {
		return intro;
	}

	private int accent() {
		return accent;
	}

	/** Origin colour: authored accent, else its icon's dominant colour. */
	private int accentOf(Catalog.Origin o) {
		return IconColor.accent(o.accent(), o.icon());
	}

	/** Vertical position of the page number; set by rebuild() only on the tight layout. */
	private int numY = -1;
	/**
	 * Caption strip under the wheel. Only the roomy layout sets capY, and -1 means no caption is
	 * drawn.
	 */
	private int capX;
	private int capY = -1;
	private int capW;
	private int numW;
	/**
	 * Cache key for abilities(), compared by identity: either the details entry or the origin
	 * record itself.
	 */
	private Object abilitySource;

	/**
	 * Registers a themed button and returns it so callers can disable it or add a tooltip. The
	 * accent and fade are passed as method references and read live on each frame.
	 */
	private MenuButton button(int x, int y, int w, int h, String label,
			Runnable action, String tip) {
		return method_37063(new MenuButton(x, y, w, h, label, action,
				this::accent, this::fade, tip));
	}

	private void rebuild() {
		// Every widget and the focus are dropped first, so nothing from the previous layout
		// survives. The card list and wrap cache are cleared too because widths may change.
		method_37067();
		method_25395(null);
		cells.clear();
		wrapped.clear();
		confirmButton = null;
		randomButton = null;
		chipsShown = false;
		pagerY = -1;
		Grimwake.Snapshot d = data();
		// Without a snapshot no widgets exist, and render only draws the waiting message.
		if (d == null) return;

		// Left panel: 22% of the width, between 104 and 180px.
		leftY = 44;
		// Example: a 640-pixel-wide window gives 140 (22%), while a 400-pixel one gives 88, raised
		// to the 104 floor.
		leftW = Math.max(104, Math.min(180, (int) (field_22789 * 0.22)));
		leftH = field_22790 - leftY - 30;
		arcY = 46;
		// The tight layout is used when the roomy rows would leave the wheel under 70 pixels.
		// Example: height 240 leaves 240-46-66-27 = 101, so roomy; height 200 leaves 61, so tight.
		tight = field_22790 - arcY - WIDE_H - BOTTOM_BAR < 70;
		// Example for 640 by 360: min(230, 360-46-66-27 = 221) = 221, so arcX = 640-221-12 = 407
		// and the wheel hugs the right edge with a 12-pixel margin.
		arcSize = Math.max(70, Math.min((int) (field_22789 * 0.36),
				field_22790 - arcY - (tight ? TIGHT_H : WIDE_H) - BOTTOM_BAR));
		arcX = field_22789 - arcSize - 12;
		stageRight = arcX;
		numY = -1;
		capY = -1;
		// The tray is built before the early return below, so the TEXT and THEME switchers also
		// exist in profile mode.
		tray();
		// Operators and the host can edit the orb recipes.
		if (field_22787.field_1724 != null && (field_22787.field_1724.method_5687(2)
				|| field_22787.method_1576() != null
						&& field_22787.method_1576().method_19466(field_22787.field_1724.method_7334())))
			button(field_22789 - 192, field_22790 - 23, 88, 16, "ORB RECIPES",
					() -> {
						// The request carries only the string "open", written with a maximum
						// length of 16.
						class_2540 b = PacketByteBufs.create();
						b.method_10788("open", 16);
						ClientPlayNetworking.send(OrbRecipes.CHANNEL, b);
					}, null).method_47400(class_7919.method_47407(class_2561
							.method_43470("Change the Origin Orb crafting recipes.")));
		// The performance screen gets this screen so it can return here.
		button(field_22789 - 98, field_22790 - 23, 88, 16, "ANTI-LAG",
				() -> field_22787.method_1507(new AntiLagScreen(this)), null)
						.method_47400(class_7919.method_47407(class_2561.method_43470("Performance options, live lag "
								+ "readout and safe recovery (pause, rescue, return).")));
		// A confirmed Hollow Harvest player can start it from here.
		if (data().character().confirmed
				&& "hollow_harvest:hollow_harvest".equals(data().character().origin)
				&& !secondaryLayer())
			button(10, 24, 148, 16, "START HOLLOW HARVEST", () -> {
				// canSend guards the packet, so without a receiver on the server the click does
				// nothing and the screen stays open.
				class_2960 channel = new class_2960("grimwake_reborn", "hollow_harvest_input");
				if (ClientPlayNetworking.canSend(channel)) {
					class_2540 packet = PacketByteBufs.create();
					packet.writeByte(1);
					ClientPlayNetworking.send(channel, packet);
					field_22787.method_1507(null);
				}
			}, "Start your selected Hollow Harvest. Saved activation; existing dread and progress are preserved.");
		// Profile mode gets only CLOSE and maybe COMPANIONS. The return skips chips, cards and nav
		// rows, so cells stays empty while the profile is shown.
		if (profile) {
			// Close always; Companions only on the player's own companion origins.
			int w = profileWidth();
			// Same centring as drawProfile, so CLOSE sits at the panel's top-right corner.
			int x = field_22789 / 2 - w / 2;
			button(x + w - 62, 50, 52, 16, "CLOSE",
					() -> { profile = false; rebuild(); }, null);
			// COMPANIONS appears only when the viewed origin is the saved one and is in this fixed
			// set of ids.
			if (data().character().origin.equals(origin) && Set.of(
					"frankenstein:reanimator", "royal_origins:beelzebub",
					"sculk_lord:sculk_sovereign",
					"sculk_lord:sculk_sovereign_lore_guardian",
					"sculk_lord:sculk_sovereign_lore_feast",
					"sculk_lord:sculk_sovereign_lore_both")
					.contains(origin))
				button(x + 12, 50, 100, 16, "COMPANIONS", () -> {
					ClientPlayNetworking.send(SummonCompanions.CHANNEL,
							PacketByteBufs.create());
					field_22787.method_1507(null);
				}, "Follow, roam, recall, desummon and resummon your owned companions.");
			return;
		}
		// Step chips are only for the primary layer, whose wizard actually walks all three steps.
		if (!secondaryLayer()) chips();

		// Cells for the current step
		List<Choice> choices = new ArrayList<>();
		// Step 0 lists the catalog origins in OriginOrder's order, leaving out the retired ones.
		if (step == 0) {
			List<Catalog.Origin> ordered = new ArrayList<>(d.catalog().origins());
			OriginOrder.order(ordered);
			for (Catalog.Origin o : ordered)
				if (!retired(o.id())) choices.add(new Choice(o.id(), o.name(), o.icon(),
						o.id().equals(origin)));
		} else if (step == 1) {
			// The insertion-ordered set keeps each race once, in first-seen catalog order.
			// Werewolf is appended when no body carries it, so its card always shows and
			// raceReason reports it UNAVAILABLE.
			Set<String> seen = new LinkedHashSet<>();
			for (Catalog.Body b : d.catalog().bodies())
				if (seen.add(b.race()))
					choices.add(new Choice(b.race(), nice(b.race())
							+ (b.race().equals("enderman") ? " (Beta)" : ""), head(b.race()),
							b.race().equals(race)));
			if (seen.add("werewolf"))
				choices.add(new Choice("werewolf", "Werewolf", head("werewolf"),
						race.equals("werewolf")));
		} else {
			// Step 2 lists only bodies of the current race, marking the one matching body as
			// selected.
			for (Catalog.Body b : d.catalog().bodies())
				if (b.race().equals(race))
					choices.add(new Choice(b.id(), b.name(), head(b.id()),
							b.id().equals(body)));
		}
		// With more than one page of origins, Human opens the second page.
		if (step == 0 && choices.size() > 12)
			for (int i = 0; i < choices.size(); i++)
				if ("origins:human".equals(choices.get(i).id)) {
					// remove() shifts later items left before add(12) inserts, so Human lands
					// first on page two. Example: with 20 origins and Human at index 3, it ends at
					// index 12.
					Choice human = choices.remove(i);
					choices.add(12, human);
					break;
				}

		// Twelve choices per page.
		choiceTotal = choices.size();
		// Ceiling division with at least one page. Example: 13 choices give 2 pages, 12 give 1 and
		// 0 give 1.
		pageCount = Math.max(1, (choices.size() + 12 - 1) / 12);
		// Clamps the page in case the list shrank. Example: on page 3 of a list that now has 2
		// pages, page becomes 1.
		page = Math.max(0, Math.min(page, pageCount - 1));
		choices = new ArrayList<>(choices.subList(page * 12,
				Math.min(choices.size(), page * 12 + 12)));

		// Catalog.rowCounts decides how many cards go in each row, from the outer row inward. The
		// loop below takes choices in that order.
		int[] counts = Catalog.rowCounts(choices.size());
		band = arcSize * 0.19;
		int used = 0;
		// Row r spans radii arcSize - r*band - 3 out to arcSize - (r+1)*band + 3, so each card is
		// band - 6 thick. A 0.01-radian gap on each side separates neighbours. Example with
		// arcSize 221 and band about 42: row 0 runs from radius 218 in to 182.
		for (int row = 0; row < counts.length; row++) {
			for (int col = 0; col < counts[row]; col++) {
				Choice c = choices.get(used++);
				// Row r splits the quarter circle into 5 - r equal angles.
				double a0 = -Math.PI / 2 + col * Math.PI / 2 / (5 - row) + 0.01;
				double a1 = -Math.PI / 2 + (col + 1) * Math.PI / 2 / (5 - row) - 0.01;
				ArcButton b = new ArcButton(c, arcSize - row * band - 3,
						arcSize - (row + 1) * band + 3, a0, a1);
				cells.add(b);
				method_37063(b);
			}
		}
		// Radius inside the last row, used by the fan overlays. Example: 2 rows at arcSize 221 and
		// band 42 give 221-84+3 = 140.
		innerR = (int) Math.round(counts.length == 0 ? arcSize
				: arcSize - counts.length * band + 3);
		// Runs only after every card exists, because it gives all cards one shared icon size.
		placeAll();

		int aX = arcX;
		int aW = arcSize;
		int aY = arcY + arcSize;
		String pages = (page + 1) + "/" + pageCount;
		numW = field_22793.method_1727(pages) + 6;
		// The baby toggle is offered only on the bloodline step and only when the current body
		// supports a baby form.
		boolean bodyStep = step == 2 && body() != null && body().baby();
		boolean bodyInPanel = false;
		// The roll uses the client world's random source and draws only from allowed, non-retired
		// origins and from races raceOff accepts. Each body comes from the rolled race, so the
		// pick never lands on a blocked race.
		Runnable randomAction = () -> {
			// Roll an allowed origin, an open race and one of its bodies.
			List<Catalog.Origin> eligible = data().catalog().origins().stream()
					.filter(o -> allowed(o.id()) && !retired(o.id())).toList();
			if (eligible.isEmpty()) return;
			class_5819 rng = field_22787.field_1687.field_9229;
			origin = eligible.get(rng.method_43048(eligible.size())).id();
			List<String> races = data().catalog().bodies().stream()
					.map(Catalog.Body::race).distinct().filter(r -> !raceOff(r)).toList();
			// With no open race left, only the origin changes and the wizard stays on its step.
			if (races.isEmpty()) {
				rebuild();
				return;
			}
			race = races.get(rng.method_43048(races.size()));
			List<Catalog.Body> bodies = data().catalog().bodies().stream()
					.filter(b -> b.race().equals(race)).toList();
			body = bodies.get(rng.method_43048(bodies.size())).id();
			baby = false;
			// Secondary layers stay on the first step; otherwise land on the bloodline step.
			step = secondaryLayer() ? 0 : 2;
			page = 0;
			previewKey = "";
			rebuild();
		};
		// Computed once so the label, the enabled state and the tooltip of the confirm button
		// agree.
		boolean hold = waitHere();
		// A locked player sees NEXT until step 2 and then DONE, which just closes. Unlocked
		// players see NEXT on steps 0 and 1 of the primary layer, and CONFIRM in every other case.
		String label = selectionLocked() ? (step < 2 ? "NEXT  >" : "DONE")
				: step < 2 && !secondaryLayer() ? "NEXT  >" : "CONFIRM  >";
		// A locked selection keeps the button enabled so the player can still page through and
		// close. Otherwise the pick must be non-empty and allowed, and its race open unless on a
		// secondary layer.
		boolean confirm = selectionLocked()
				|| !hold && allowed(origin) && !origin.isEmpty()
						&& (secondaryLayer() || !raceOff(race));
		// The roomy rows sit at 2, 14, 32 and 52 pixels below the wheel. The last one ends at 66,
		// the WIDE_H reserve.
		if (!tight) {
			// Roomy: caption, pager, nav row and random row under the wheel.
			capX = arcX;
			capY = aY + 2;
			capW = arcSize;
			pager(arcX, aY + 14, arcSize, 14);
			navRow(arcX, aY + 32, arcSize, 16, label, confirm, hold);
			randomRow(arcX, aY + 52, arcSize, 14, randomAction, bodyStep);
		} else {
			// Tight: random and pager share a row, nav row below, both wider than the wheel.
			int totalW = aW + 52;
			int navX = aX + aW - totalW;
			stageRight = navX;
			// Arrow width works out to 14. Example: pager() computes (packW - numW - 8)/2 = (28 +
			// numW + 8 - numW - 8)/2 = 14, leaving the number's width in between.
			int packW = 28 + numW + 8;
			int gap = ROW_GAP;
			pager(aX + aW - packW, aY + 2, packW, 15);
			bodyInPanel = bodyStep;
			// The random button fills the row left of the pager, minus a ROW_GAP gap. Its baby
			// toggle moves into the left panel instead.
			randomRow(navX, aY + 2, totalW - packW - gap, 15, randomAction, false);
			navRow(navX, aY + 19, totalW, 15, label, confirm, hold);
		}

		// When the baby toggle moves into the panel, VIEW PROFILE gives up half its width. The
		// toggle takes the other half after a 4-pixel gap.
		int bodyW = bodyInPanel ? (leftW - 24) / 2 - 2 : leftW - 24;
		button(leftX + 12, leftY + leftH - 24, bodyW, 18, "VIEW PROFILE", () -> {
			profile = true;
			pscroll = 0;
			rebuild();
		}, null);
		if (bodyInPanel) bodyButton(leftX + 12 + bodyW + 4, leftY + leftH - 24,
				leftW - 24 - bodyW - 4, 18);
	}

	/** Previous/next page buttons; the roomy layout leaves their middle to the page card. */
	private void pager(int x, int y, int w, int h) {
		if (!tight) {
			int pw = Math.min(26, w / 6);
			pagerX = x;
			pagerY = y;
			pagerW = w;
			pagerH = h;
			pagerPw = pw;
			var prev = button(x, y, pw, h, "\u2039", () -> changePage(-1), "Show the previous page of choices.");
			prev.field_22763 = page > 0;
			prev.method_47400(class_7919.method_47407(class_2561.method_43470("Previous page")));
			var next = button(x + w - pw, y, pw, h, "\u203a", () -> changePage(1), "Show the next page of choices.");
			next.field_22763 = page + 1 < pageCount;
			next.method_47400(class_7919.method_47407(class_2561.method_43470("Next page")));
			return;
		}
		// tight layout: the page number sits between the two arrows
		int pw = (w - numW - 8) / 2;
		var prev = button(x, y, pw, h, "\u2039", () -> changePage(-1),
				"Show the previous page of choices.");
		prev.field_22763 = page > 0;
		var next = button(x + w - pw, y, pw, h, "\u203a", () -> changePage(1),
				"Show the next page of choices.");
		next.field_22763 = page + 1 < pageCount;
		// Centre of the page number drawn by render. numY also marks the tight pager, since it
		// stays -1 in the roomy layout.
		numX = x + w / 2;
		numY = y + (h - 8) / 2;
	}

	/**
	 * Splits the row into two halves with a 4-pixel gap. fit() picks each label's longest variant
	 * that fits.
	 */
	private void navRow(int x, int y, int w, int h, String label, boolean confirm, boolean hold) {
		int half = (w - 4) / 2;
		button(x, y, half, h, fit(half, "< BACK", "BACK", "<"), this::back, null);
		confirmButton = button(x + w - half, y, half,
				h, hold ? fit(half, "WAIT…", "WAIT") : fit(half, label, "NEXT >", "OK"), this::confirm, null);
		// A disabled confirm button still catches left clicks through the click handler override,
		// which explains the block in the status bar.
		confirmButton.field_22763 = confirm;
		if (hold)
			confirmButton.method_47400(class_7919.method_47407(class_2561.method_43470(
					"The server is refreshing its origin list. Your pick waits until that is done.")));
	}

	/**
	 * With the baby toggle the row splits in half. Otherwise the random button takes the whole
	 * width.
	 */
	private void randomRow(int x, int y, int w, int h, Runnable action, boolean bodyStep) {
		int half = bodyStep ? (w - 4) / 2 : w;
		randomButton = button(x, y, half, h, fit(half, "RANDOM ALL", "RANDOM", "RND"), action, null);
		// Locked players can't roll. Their clicks on the disabled button are explained by the
		// click handler.
		randomButton.field_22763 = !selectionLocked();
		if (bodyStep) bodyButton(x + w - half, y, half, h);
	}

	/**
	 * Flips baby and clears previewKey so the preview entity respawns at the new age. The button
	 * is disabled while the selection is locked.
	 */
	private void bodyButton(int x, int y, int w, int h) {
		button(x, y, w, h, fit(w, baby ? "BODY: BABY" : "BODY: ADULT", baby ? "BABY" : "ADULT"), () -> {
			baby = !baby;
			previewKey = "";
			rebuild();
		}, null).field_22763 = !selectionLocked();
	}

	/** Text and theme switchers; their captions drop when they would reach the credit. */
	private void tray() {
		String text = MenuText.name();
		String theme = MenuTheme.name();
		int level = field_22789 / 2
				- field_22793.method_1727("made by Rowan") / 2 - 25;
		boolean names = true;
		int tw = trayWidth(false, text, true), cw = trayWidth(true, theme, true);
		if (10 + tw + cw > level) {
			names = false;
			tw = trayWidth(false, text, false);
			cw = trayWidth(true, theme, false);
		}
		TrayButton t = new TrayButton(10, field_22790 - 23, tw, 16, false, names,
				"TEXT: " + text, () -> { MenuText.cycle(); rebuild(); });
		TrayButton c = new TrayButton(10 + tw, field_22790 - 23, cw, 16, true, names,
				"THEME: " + theme, () -> { MenuTheme.cycle(); rebuild(); });
		// Lets the TEXT button draw one band running under both buttons, out to the THEME button's
		// right edge.
		t.partner = c;
		method_37063(t);
		method_37063(c);
		t.method_47400(class_7919.method_47407(class_2561.method_43470(
				"Menu text: Default, Calm, Cute. Uses your Minecraft resource-pack fonts.")));
		c.method_47400(class_7919.method_47407(class_2561.method_43470(
				"Glass theme. Origin highlights stay unique. Saved on this device.")));
	}

	/**
	 * Mirrors TrayButton's drawing: a 10-pixel start on TEXT (6 on THEME), an optional caption at
	 * 75% plus 4 pixels, a 10-pixel swatch on THEME, the name, then 8 pixels of padding.
	 */
	private int trayWidth(boolean theme, String name, boolean label) {
		int l = (int) Math.ceil(tw(theme ? "THEME" : "TEXT") * 0.75f);
		return (theme ? 6 : 10) + (label ? l + 4 : 0) + (theme ? 10 : 0)
				+ tw(name) + 8;
	}

	/** Step chips centred over the space right of the left panel; picks are named when there's room. */
	private void chips() {
		// room starts as the free width right of the left panel, less each chip's bare width and
		// gap. A third of what is left, capped at 70, is each chip's budget for its pick name.
		int right = field_22789 - (leftX + leftW) - 24;
		int sep = Math.round(tw(" \u00b7 ") * 0.9f);
		int[] naked = new int[3];
		int room = right + 10;
		String[] picks = new String[3];
		for (int i = 0; i < 3; i++) {
			picks[i] = pickName(i);
			naked[i] = tw((i + 1) + " " + STEPS[i]) + 16;
			room -= naked[i] + 10;
		}
		// Either every chip shows its pick or none does.
		int budget = Math.min(70, room / 3 - sep);
		// Under 18 pixels per pick, all chips drop their picks together, so the three chips stay
		// alike.
		boolean names = budget >= 18;
		int total = -10;
		for (int i = 0; i < 3; i++) {
			chipW[i] = naked[i] + (names
					? sep + Math.min(budget, (int) Math.ceil(tw(picks[i]) * 0.9f)) : 0);
			total += chipW[i] + 10;
		}
		// Centres the chips over the space between the left panel and the right edge. total starts
		// at -10 so the trailing gap isn't counted.
		int x = (leftX + leftW + field_22789) / 2 - total / 2;
		for (int i = 0; i < 3; i++) {
			int target = i;
			chipX[i] = x;
			var chip = new ChipButton(x, 24, chipW[i], 15, i, (i + 1) + " "
					+ STEPS[i], names ? picks[i] : "", () -> {
						// Chips only step backward. Later chips are inactive, and clicking the
						// current step's chip does nothing.
						if (target < step) {
							step = target;
							page = 0;
							hover = "";
							rebuild();
						}
					});
			chip.field_22763 = i <= step;
			method_37063(chip);
			x += chipW[i] + 10;
		}
		chipsShown = true;
	}

	/** The pick shown on chip i. */
	private String pickName(int i) {
		// Chip 0 names the origin or says "not picked". Chip 1 gives the race, chip 2 the body
		// name, or "" without a body.
		return i == 0 ? origin().map(Catalog.Origin::name).orElse("not picked")
				: i == 1 ? nice(race) : body() == null ? "" : body().name();
	}

	/** The longest variant that fits the button, floored at the short fallback. */
	private String fit(int w, String... variants) {
		// Each variant needs 10 pixels of padding. Example: on a 40-pixel button where "< BACK" is
		// too wide but "BACK" fits, "BACK" is used. The last variant is returned even when it
		// doesn't fit.
		for (String v : variants)
			if (field_22793.method_1727(v) + 10 <= w) return v;
		return variants[variants.length - 1];
	}

	/** Shrinks to no less than 70%, then trims. */
	private void drawFit(class_332 g, String text, int x, int y, int max, int color) {
		int real = Math.max(1, field_22793.method_27525(MenuText.apply(text)));
		// Shrinks to at most 70%, then trims to the width left in unscaled units. Example: text
		// 200 pixels wide with max 100 gives scale 0.5, raised to 0.7, and the text is trimmed to
		// 142.
		float fit = real > max ? Math.max(0.70f, max / (float) real) : 1f;
		class_4587 m = g.method_51448();
		m.method_22903();
		m.method_46416(x, y, 0);
		m.method_22905(fit, fit, 1f);
		drawText(g, trim(text, (int) (max / fit)), 0, 0, color);
		m.method_22909();
	}

	private void confirm() {
		// The checks run in order: a missing pick toasts first, then steps 0 and 1 of the primary
		// layer just advance. A locked selection closes, a refresh holds, and only then is
		// "select" sent after allowed() and the race are checked again.
		if (origin.isEmpty() && !selectionLocked()) {
			toast = "Pick an origin on the wheel first.";
			toastAt = class_156.method_658();
			return;
		}
		if (step < 2 && !secondaryLayer()) {
			step++;
			page = 0;
			hover = "";
			rebuild();
		} else if (selectionLocked()) {
			method_25419();
		} else if (waitHere()) {
			say("Your pick waits: the origin list is refreshing.");
		} else if (allowed(origin) && (secondaryLayer() || !raceOff(race)))
			GrimwakeClient.request("select", origin, body, baby);
	}

	private void back() {
		// Stepping back from step 0 closes the screen, which also sends the "close" request.
		if (step > 0) {
			step--;
			page = 0;
			hover = "";
			rebuild();
		} else method_25419();
	}

	private void changePage(int direction) {
		// The target is clamped into range, and an unchanged page skips the rebuild.
		int next = Math.max(0, Math.min(pageCount - 1, page + direction));
		if (next == page) return;
		page = next;
		hover = "";
		rebuild();
	}

	private boolean selectionLocked() {
		// Only the primary layer locks. Secondary layers are always editable here, whatever the
		// confirmed flag says.
		return data() != null && data().character().confirmed && !secondaryLayer();
	}

	private boolean secondaryLayer() {
		return data() != null && data().context() != null && !data().context().primary();
	}

	/**
	 * Checks run in order: a non-editable context allows only its own selected id, and a cap of 0
	 * blocks even the player's own origin. Otherwise the own origin (compared by
	 * Capacity.originKey) bypasses lock and fullness. Example: cap 2 with 2 occupied blocks
	 * everyone else.
	 */
	private boolean allowed(String id) {
		if (data() == null) return false;
		if (data().context() != null && !data().context().editable()
				&& !id.equals(data().context().selected())) return false;
		// Origins missing from caps count as -1, meaning uncapped.
		int cap = data().caps().getOrDefault(id, -1);
		if (cap == 0) return false;
		// The player's own origin stays allowed even when locked or full.
		if (Capacity.originKey(id).equals(Capacity.originKey(data().character().origin))) return true;
		return !data().locked().contains(id)
				&& (cap < 0 || data().occupied().getOrDefault(id, 0L) < cap);
	}

	/** Whether a cell gets the locked emblem: off, locked or full. */
	private boolean emblemEligible(String id) {
		// Unlike allowed(), this ignores the context's editable flag. An origin blocked only by a
		// non-editable context gets no emblem and no reason tag.
		if (crossed(id)) return true;
		if (step != 0 || data() == null) return false;
		int cap = data().caps().getOrDefault(id, -1);
		boolean owned = Capacity.originKey(id)
				.equals(Capacity.originKey(data().character().origin));
		return data().locked().contains(id) || cap == 0
				|| cap > 0 && !owned
						&& data().occupied().getOrDefault(id, 0L) >= cap;
	}

	private String reasonTag(String id) {
		// On race and bloodline steps the race's own reason is used, with "OFF FOR NOW" when it
		// gives none.
		if (step > 0) {
			String why = raceReason(raceOfChoice(id));
			return why.isEmpty() ? "OFF FOR NOW" : why;
		}
		// Follows the same order as emblemEligible. An origin with no cap and no lock falls
		// through to "UNAVAILABLE".
		int cap = data().caps().getOrDefault(id, -1);
		if (cap == 0) return "OFF FOR NOW";
		if (data().locked().contains(id)) return "LOCKED";
		if (cap > 0) return "FULL " + data().occupied().getOrDefault(id, 0L) + "/" + cap;
		return "UNAVAILABLE";
	}

	private String blockedMessage(String id, String name) {
		// Checks the context first, then the cap and the lock, in allowed()'s order, so the
		// message matches the reason the pick failed.
		OriginsCompat.Context ctx = data().context();
		if (ctx != null && !ctx.editable() && !id.equals(ctx.selected()))
			return "Use another Origin Orb before changing your origin.";
		int cap = data().caps().getOrDefault(id, -1);
		if (cap == 0) return name + " is turned off for now.";
		if (data().locked().contains(id)) return name + " is locked by the server.";
		if (cap > 0) return name + " is full (" + data().occupied().getOrDefault(id, 0L)
				+ " of " + cap + " players). Pick another.";
		return name + " can't be picked right now.";
	}

	/** Cells the player currently holds get the "yours" mark. */
	private boolean yours(String id) {
		// Compares with the saved character. On step 0 the check uses originKey and never marks
		// anything on a secondary layer. On step 1 it compares the saved body's race, and on step
		// 2 the body id.
		CharacterStore.Character ch = data().character();
		if (ch.origin == null || ch.origin.isEmpty()) return false;
		if (step == 0)
			return !secondaryLayer() && Capacity.originKey(id).equals(Capacity.originKey(ch.origin));
		return step == 1 ? id.equals(Capacity.raceOf(ch.body)) : id.equals(ch.body);
	}

	private void choose(Choice c) {
		// On steps 1 and 2, a werewolf card that is blocked or already selected opens the colour
		// screen. This runs before the lock check, so locked players can still reach it.
		if (werewolfIcon(c.id)) {
			boolean blocked = crossed(c.id);
			if (blocked || c.selected) {
				if (blocked) say(raceMessage(raceOfChoice(c.id)));
				field_22787.method_1507(new WerewolfColorScreen(this, blocked));
				return;
			}
		}
		if (selectionLocked()) {
			say("Locked. Use an Origin Orb to choose again.");
			return;
		}
		// Disabled or full origins remain explorable but unselectable.
		if (step == 0 && !allowed(c.id)) {
			say(blockedMessage(c.id, c.name));
			return;
		}
		// Off or full races explain instead of picking.
		if (crossed(c.id)) {
			say(raceMessage(raceOfChoice(c.id)));
			return;
		}
		if (step == 0)
			origin = c.id;
		else if (step == 1) {
			race = c.id;
			// Picking a race takes its first body.
			body = data().catalog().bodies().stream()
					.filter(b -> b.race().equals(race)).findFirst().orElseThrow().id();
			baby = false;
		} else {
			body = c.id;
			// Switching to a body without a baby form drops the baby flag. A body with one keeps
			// the current flag.
			if (body() != null && !body().baby()) baby = false;
		}
		// The cleared key respawns the preview. hover lasts only until the next render, which
		// recomputes it from the cursor.
		previewKey = "";
		hover = c.name;
		rebuild();
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public void method_25419() {
		// The server is told about the close before the default close runs.
		GrimwakeClient.request("close", "", "", false);
		super.method_25419();
	}

	@Override
	public boolean method_25404(int key, int scan, int modifiers) {
		// 256 = Escape
		if (profile && key == 256) {
			profile = false;
			rebuild();
			return true;
		}
		// Only when nothing but a wheel card has focus.
		if (!profile && (method_25399() == null || method_25399() instanceof ArcButton)) {
			// 259 = Backspace
			if (key == 259) { back(); return true; }
			// 257 = Enter, 335 = keypad Enter
			if ((key == 257 || key == 335)
					&& !(method_25399() instanceof class_4185)) {
				// ArcButton is itself a class_4185, so with a wheel card focused Enter falls
				// through to the default handling and clicks that card instead of confirming.
				confirm();
				return true;
			}
			// 266 = Page Up, 267 = Page Down
			if (key == 266 && page > 0) {
				changePage(-1);
				return true;
			}
			if (key == 267 && page + 1 < pageCount) {
				changePage(1);
				return true;
			}
			// 263 = Left, 262 = Right: move the current pick around the wheel.
			if ((key == 263 || key == 262)
					&& !cells.isEmpty() && !selectionLocked()) {
				// Finds the card marked selected on this page. Without one the arrows only show a
				// hint.
				int at = -1;
				for (int i = 0; i < cells.size(); i++)
					if (cells.get(i).choice.selected) at = i;
				if (at < 0) {
					say("Click a card first. The arrow keys only move a pick you made.");
					return true;
				}
				// floorMod wraps around: Left on the first card picks the last card of this page.
				// It only moves among the current page's cells, stepping over locked ones.
				int next = at;
				// The do-while moves at least once and skips locked cards. Example: with 5 cards
				// and the pick on index 4, Right goes to 0. If every other card is locked the loop
				// returns to the start, and choose() runs on the same card again.
				do next = Math.floorMod(next
						+ (key == 262 ? 1 : -1), cells.size());
				while (cells.get(next).locked && next != at);
				choose(cells.get(next).choice);
				return true;
			}
		}
		return super.method_25404(key, scan, modifiers);
	}

	@Override
	public boolean method_25402(double x, double y, int button) {
		// Disabled buttons take no clicks of their own. These checks explain why a click on a
		// disabled confirm or random button did nothing.
		if (!profile && button == 0) {
			if (inside(confirmButton, x, y) && !confirmButton.field_22763) {
				String why = confirmBlocked();
				if (!why.isEmpty()) say(why);
				return true;
			}
			if (inside(randomButton, x, y) && !randomButton.field_22763) {
				say("Locked. Use an Origin Orb to choose again.");
				return true;
			}
		}
		// Profile clicks go to ProfileLayout first, and reach the default handling only if it
		// declines them.
		if (profile && ProfileLayout.click(this, x, y, button)) return true;
		return super.method_25402(x, y, button);
	}

	private static boolean inside(class_4185 b, double x, double y) {
		// False for a missing or hidden button. The right and bottom edges are exclusive.
		return b != null && b.field_22764 && x >= b.method_46426() && x < b.method_46426() + b.method_25368()
				&& y >= b.method_46427() && y < b.method_46427() + b.method_25364();
	}

	/** Why CONFIRM is disabled, or "" when there's nothing to say. */
	private String confirmBlocked() {
		// Covers the same conditions that disable the confirm button in rebuild(), one message
		// each. It is "" when locked, because a locked player's button stays enabled.
		if (selectionLocked() || data() == null) return "";
		if (origin.isEmpty()) return "Pick an origin on the wheel first.";
		if (waitHere()) return "Your pick waits: the origin list is refreshing.";
		if (!allowed(origin))
			return blockedMessage(origin, origin().map(Catalog.Origin::name).orElse("That origin"));
		if (!secondaryLayer() && raceOff(race))
			return raceMessage(race)
					+ (raceReason(race).startsWith("FULL") ? "" : " Pick another race.");
		return "";
	}

	@Override
	public boolean method_25401(double x, double y, double amount) {
		if (profile) {
			// Profile scroll moves 18 pixels per wheel step, and a positive amount scrolls toward
			// the top. Example: amount 1 from pscroll 40 gives 22.
			pscroll = Math.max(0, Math.min(pmax, pscroll - (int) (amount * 18)));
			return true;
		}
		// The left panel scrolls only while the cursor is over its width. Scrolling elsewhere goes
		// to the default handling.
		if (!profile && x >= leftX && x <= leftX + leftW) {
			scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (amount * 15)));
			return true;
		}
		return super.method_25401(x, y, amount);
	}

	@Override
	public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
		long now = class_156.method_658();
		// The first frame assumes 16 ms. Later frames are capped at 100 ms so easing after a stall
		// stays bounded.
		frameMs = lastFrame == 0 ? 16 : Math.min(100, now - lastFrame);
		lastFrame = now;
		boolean motion = Performance.menuMotion();
		// With motion turned off, everything appears at once with intro fixed at 1.
		intro = motion
				? MenuDraw.ease((now - opened) / 280f)
				: 1f;
		textMin = 99f;
		Grimwake.Snapshot d = data();
		if (d == null) {
			g.method_27534(field_22793, MenuText.apply("Waiting for server..."),
					field_22789 / 2, field_22790 / 2, 0xFFFFFF);
			return;
		}

		// hover and hoverCell come only from this frame's cursor. On step 0 a hovered card
		// replaces the picked origin in the panel and the accent.
		hover = "";
		hoverCell = null;
		Catalog.Origin inspected = origin().orElse(null);
		for (ArcButton b : cells)
			if (b.method_25405(mouseX, mouseY)) {
				hoverCell = b;
				// Suffix priority: sealed reason, crossed, locked, then the race note, otherwise
				// none.
				hover = b.choice.name + (b.sealed ? " (" + b.reason.toLowerCase(Locale.ROOT) + ")"
						: b.crossed ? " (turned off for now)" : b.locked ? " (unavailable)"
								: !b.note.isEmpty() ? " (" + b.note + ")" : "");
				if (step == 0) inspected = originById(b.choice.id).orElse(inspected);
				break;
			}

		// Falls back to a neutral tone when nothing is inspected.
		int target = inspected != null ? accentOf(inspected) : 0xC5B8A0;
		// Each frame moves the fraction 1 - exp(-ms/90) of the way, so the speed doesn't depend on
		// frame rate. Example: a 16 ms frame moves about 16% of the remaining distance.
		accent = shown >= 0 && motion
				? MenuDraw.mix(0xFF000000 | shown, 0xFF000000 | target,
						1 - (float) Math.exp(-frameMs / 90f)) & 0xFFFFFF
				: target;
		shown = accent;

		class_4587 matrices = g.method_51448();
		matrices.method_22903();
		// The whole screen slides up from 8 pixels lower while intro runs from 0 to 1.
		matrices.method_46416(0, (1 - intro) * 8f, 0);
		// Top and bottom glass gradients, which fade with intro.
		g.method_25296(0, 0, field_22789, 46, MenuDraw.fade(MenuTheme.glass(154), intro), 0);
		g.method_25296(0, field_22790 - 54, field_22789, field_22790, 0,
				MenuDraw.fade(MenuTheme.glass(176), intro));
		drawHeader(g);
		if (!profile) {
			drawLeftPanel(g, inspected);
			drawArcBackdrop(g);
			drawOrnaments(g);
			renderModel(g, mouseX, mouseY, inspected);
			// numY is set only in the tight layout, where the page number sits between the arrows.
			// pagerText mirrors it, with the refreshing note added.
			if (numY >= 0) {
				String pages = (page + 1) + "/" + pageCount;
				pagerText = pages + (reloading() ? " (refreshing)" : "");
				drawText(g, pages, numX - field_22793.method_1727(pages) / 2,
						numY, 0xDDDDDD);
			}
			if (pagerY >= 0) drawPagerCard(g, now);
			if (capY >= 0) drawCaption(g);
		} else {
			profileMouseX = mouseX;
			profileMouseY = mouseY - (int) ((1 - intro) * 8f);
			ProfileBadges.begin();
			drawProfile(g);
		}
		// Widgets draw after the panels so buttons sit on top. The wheel overlay draws after the
		// widgets so it covers the cards.
		super.method_25394(g, mouseX, mouseY, delta);
		if (!profile) drawFanState(g, now);

		// An item icon placed at the left end of the ANTI-LAG button.
		g.method_51427(new class_1799(class_1802.field_8255), field_22789 - 95, field_22790 - 23);
		if (!profile) drawStatus(g, now);
		// The credit line uses a separate red, bold style on the name.
		centerText(g, class_2561.method_43470("made by ").method_10852(class_2561.method_43470("Rowan")
				.method_27694(s -> s.method_36139(0xFF3737).method_10978(true))),
				field_22789 / 2, field_22790 - 12, 0xC5BFB9);
		RenderSystem.enableBlend();
		g.method_25293(PRINCE,
				field_22789 / 2 - field_22793.method_1727("made by Rowan") / 2 - 19, field_22790 - 22, 16, 20,
				0.0F, 0.0F, 224, 280, 224, 280);
		RenderSystem.disableBlend();
		// Popped before the profile tooltip so the tooltip isn't shifted by the intro slide.
		matrices.method_22909();
		if (profile) {
			// The animation time is the player's tick count plus the partial tick, or 0 with no
			// player.
			ProfileBadges.tooltip(g, field_22793, mouseX, mouseY,
					field_22789, field_22787.field_1724 == null ? 0
							: field_22787.field_1724.field_6012 + delta);
		}
		// The finished frame's minimum becomes readable as lastTextMin while the next frame
		// measures again.
		lastTextMin = textMin;
	}

	private void drawHeader(class_332 g) {
		class_4587 m = g.method_51448();
		m.method_22903();
		m.method_46416(10, 6, 0);
		m.method_22905(1.5f, 1.5f, 1f);
		String t = "ORIGINS";
		class_5250 title = class_2561.method_43473();
		for (int i = 0; i < t.length(); i++) {
			// Each letter blends from white toward the accent. Example: the last of the seven
			// letters gets 6/6 × 0.85, so 85% accent.
			int ink = MenuDraw.mix(0xFFFFFFFF, 0xFF000000 | accent,
					i / (float) (t.length() - 1) * 0.85f) & 0xFFFFFF;
			title.method_10852(class_2561.method_43470(String.valueOf(t.charAt(i)))
					.method_27694(s -> s.method_36139(ink)));
		}
		class_2561 styledTitle = MenuText.apply(title);
		g.method_27535(field_22793, styledTitle, 0, 0,
				MenuDraw.text(0xFFFFFF, intro));
		m.method_22909();

		// The title was drawn at 1.5×, so its measured width is scaled to place the gem and
		// subtitle after it.
		int end = 10 + Math.round(field_22793.method_27525(styledTitle) * 1.5f) + 7;
		drawTitleGem(g, end + 3, 11.0);
		drawText(g, "RACES & BLOODLINES", end + 11, 8, 0xDDD7D0);
		// secondary layers show their own title
		String warn = secondaryLayer() && data().context() != null
				? data().context().title().toUpperCase(Locale.ROOT)
				: "CHOOSE YOUR ORIGIN";
		drawText(g, warn, 10, 26, readable(accent, 0.55f));
		// The accent rule under the step title grows with intro until it matches the title's
		// width.
		int rule = (int) (field_22793.method_1727(warn) * intro);
		g.method_25294(10, 36, 10 + rule, 37, MenuDraw.fade(0xCC000000 | accent, intro));
		if (chipsShown)
			for (int i = 0; i < 3; i++) {
				int x = chipX[i];
				int w = chipW[i];
				// The current step's chip gets an accent underline. Each connector turns accent
				// once the step to its left is done.
				if (i == step)
					g.method_25294(x + 4, 40, x + w - 4, 42,
							MenuDraw.fade(0xEE000000 | accent, intro));
				if (i < 2) {
					// The connector reaches between the chips.
					int sx = x + w + 1;
					g.method_25294(sx, 31, sx + 8, 32, MenuDraw.fade(i < step
							? 0xDD000000 | accent : MenuTheme.etching(102), intro));
				}
			}
	}

	/** Small diamond beside the title; a crown on top in the gold theme. */
	private void drawTitleGem(class_332 g, double x, double y) {
		// A diamond of half-size 4.2 with a light top-right facet and a dark bottom-left facet. In
		// the gold theme a crown is added at fixed heights near the top of the header.
		boolean gold = "Royal Gold".equals(MenuTheme.name());
		double k = 4.2;
		int metal = metal();
		int jewel = gold ? MenuDraw.mix(0xFF000000 | accent, 0xFF000000 | metal, 0.30f) & 0xFFFFFF
				: MenuDraw.mix(0xFF000000 | accent, 0xFFFFFFFF, 0.10f) & 0xFFFFFF;
		var mesh = OriginPedestalFx.Mesh.begin(g);
		int light = argb(0xFFFFFF, 0.35f * intro);
		int dark = argb(0x000000, 0.30f * intro);
		mesh.poly(new double[][] { { x, y - k }, { x + k, y }, { x, y + k }, { x - k, y } },
				argb(jewel, intro));
		mesh.tri(x, y - k, light, x + k, y, light, x, y, light)
				.tri(x - k, y, dark, x, y + k, dark, x, y, dark);
		int edge = argb(metal, 0.80f * intro);
		mesh.line(x, y - k, x + k, y, 0.6, edge).line(x + k, y, x, y + k, 0.6, edge)
				.line(x, y + k, x - k, y, 0.6, edge).line(x - k, y, x, y - k, 0.6, edge);
		if (gold) {
			int c = argb(metal, 0.95f * intro);
			double cx = x - 3;
			mesh.poly(new double[][] { { cx - 1, 4 }, { cx + 7, 4 }, { cx + 6.5, 6 }, { cx - .5, 6 } }, c)
					.tri(cx - 1, 4, c, cx + 1, 1.5, c, cx + 3, 4, c)
					.tri(cx + 3, 4, c, cx + 5, 1.5, c, cx + 7, 4, c);
		}
		mesh.end();
	}

	private void drawLeftPanel(class_332 g, Catalog.Origin inspected) {
		// Slides in from the left while the screen opens.
		float slide = (1 - intro) * -24f;
		Grimwake.Snapshot d = data();
		class_4587 m = g.method_51448();
		m.method_22903();
		m.method_46416(slide, 0, 0);
		MenuDraw.panel(g, field_22793, leftX, leftY, leftW, leftH, MenuTheme.glass(196), false, intro);
		// Clips the content to the panel inset, leaving the bottom 28 pixels for VIEW PROFILE. y
		// starts above the top by the scroll offset.
		g.method_44379(leftX + 10, leftY + 10, leftX + leftW - 10, leftY + leftH - 28);
		int y = leftY + 12 - scroll;
		int inner = leftW - 26;
		int X = leftX + 13;
		int R = leftX + leftW - 13;
		int name = readable(accent, 0.58f);
		// Stat rows are recorded again each frame, starting from zero.
		statCount = 0;

		// Player head and name.
		if (field_22787.field_1724 != null) {
			g.method_25294(leftX + 12, y - 1, leftX + 30, y + 17,
					MenuDraw.fade(0x88000000 | accent, intro));
			// Draws the skin's face and then its overlay layer from the 64 by 64 skin texture,
			// forming the player's head.
			g.method_25293(field_22787.field_1724.method_3117(),
					leftX + 13, y, 16, 16, 8.0F, 8.0F, 8, 8, 64, 64);
			g.method_25293(field_22787.field_1724.method_3117(),
					leftX + 13, y, 16, 16, 40.0F, 8.0F, 8, 8, 64, 64);
			drawText(g, trim(field_22787.field_1724.method_7334().getName(),
					inner - 22), leftX + 34, y + 4, name);
			y += 24;
		}

		y = section(g, "ORIGINS ONLINE", y, null, 0);
		List<Catalog.Origin> on = new ArrayList<>();
		for (Catalog.Origin o : d.catalog().origins())
			if (d.online().getOrDefault(o.id(), 0) > 0) on.add(o);
		// Origins with at least one player online, sorted by count from highest to lowest.
		on.sort((a, b) -> d.online().getOrDefault(b.id(), 0) - d.online().getOrDefault(a.id(), 0));
		// Two smaller columns when the panel is wide enough.
		int cols = inner >= 100 ? 2 : 1;
		int rowH = cols == 2 ? 10 : 12;
		int cap = cols == 2 ? 5 : 4;
		int rows2 = Math.min(cap, (on.size() + cols - 1) / cols);
		int showN = Math.min(on.size(), rows2 * cols);
		// Column width shares the inner width with a 4-pixel gap between columns.
		int colW = (inner + 2 - (cols - 1) * 4) / cols;
		float ts = cols == 2 ? 0.75f : 1f;
		class_4587 tm = g.method_51448();
		for (int i = 0; i < showN; i++) {
			Catalog.Origin o = on.get(i);
			int n = d.online().getOrDefault(o.id(), 0);
			int c = accentOf(o);
			int cx = leftX + 13 + (i % cols) * (colW + 4);
			int cyy = y + (i / cols) * rowH;
			String num = String.valueOf(n);
			int nw = (int) Math.ceil(field_22793.method_1727(num) * ts);
			g.method_25294(cx, cyy + 1, cx + 2, cyy + (int) (8 * ts) + 1,
					MenuDraw.fade(0xFF000000 | readable(c, 0.5f), intro));
			g.method_25294(cx + colW - nw - 4, cyy - 1, cx + colW,
					cyy + (int) (9 * ts) + 1, MenuDraw.fade(0x55000000 | c, intro));
			tm.method_22903();
			tm.method_46416(cx + 5, cyy + (cols == 2 ? 1 : 0), 0);
			tm.method_22905(ts, ts, 1f);
			drawText(g, trim(o.name(), (int) ((colW - nw - 11) / ts)), 0, 0, 0xDDD8D0);
			tm.method_22909();
			tm.method_22903();
			tm.method_46416(cx + colW - nw - 2, cyy + (cols == 2 ? 1 : 0), 0);
			tm.method_22905(ts, ts, 1f);
			drawText(g, num, 0, 0, 0xFFFFFF);
			tm.method_22909();
		}
		y += rows2 * rowH + (rows2 > 0 ? 2 : 0);
		if (on.size() > showN) {
			drawText(g, "+" + (on.size() - showN) + " more", leftX + 13, y, 0xAAA6A0);
			y += 12;
		}
		if (on.isEmpty()) {
			drawText(g, "No selections yet", leftX + 13, y, 0xAAA6A0);
			y += 12;
		}
		y += 5;

		if (inspected != null) {
			String tag = originTag(inspected);
			y = section(g, "ORIGIN", y, tag, tagColor(tag, name));
			drawIcon(g, inspected.icon(), X + 8, y + 7, 16, false);
			int nx = X + 21;
			drawText(g, trim(inspected.name(), R - nx), nx, y, name);
			int py = y + 10;
			// Five pips. The first impact() of them are filled with the accent, the rest stay
			// faint.
			for (int i = 0; i < 5; i++) // impact pips
				g.method_25294(nx + i * 6, py, nx + i * 6 + 4, py + 4,
						MenuDraw.fade(i < inspected.impact() ? 0xF2000000 | accent
								: 0x33FFFFFF, intro));
			textAt(g, "IMPACT", nx + 32, py - 1, 0.75f, 0x8C867E, true);
			y += 20;
			// Three lines here; VIEW PROFILE shows the full description.
			List<class_5481> lines = wrap("d:" + inspected.id(), inspected.description(), inner);
			for (int i = 0; i < Math.min(3, lines.size()); i++) {
				drawText(g, lines.get(i), X, y, 0xCFC8BD);
				y += 10;
			}
			if (lines.size() > 3) {
				drawText(g, "...", X, y - 3, 0x8C867E);
				y += 6;
			}
			// As many ability names (up to eight) as fit above the race section.
			List<String> abilities = abilities(inspected);
			// room is the height left once the race and layer sections, estimated by raceHeight,
			// are set aside. After a 12-pixel header each ability takes 10. Example: room 62
			// allows 5 rows.
			int room = leftY + leftH - 30 - (y + scroll) - raceHeight(inner) - 4;
			int n = Math.max(0, Math.min(Math.min(8, abilities.size()), (room - 12) / 10));
			if (!abilities.isEmpty()) {
				// With fewer than two rows, a single summary line is shown. The exception is
				// exactly one ability with one row, which lists it.
				if (n < 2 && !(n == 1 && abilities.size() == 1)) {
					textAt(g, abilities.size() + " abilities in View Profile",
							X, y + 2, 0.75f, 0x8C867E, true);
					y += 10;
				} else {
					y += 3;
					textAt(g, "KEY ABILITIES", X, y, 0.75f, 0xB8B2AA, true);
					y += 8;
					for (int i = 0; i < n; i++) {
						// the last row counts the rest when not all fit
						boolean last = i == n - 1 && abilities.size() > n;
						if (last)
							textAt(g, "+" + (abilities.size() - n + 1) + " more in View Profile",
									X + 7, y + 1, 0.75f, 0x8C867E, true);
						else {
							textAt(g, "\u2666", X, y, 0.75f, name, true);
							drawText(g, trim(abilities.get(i), inner - 8), X + 7, y, 0xE4DED6);
						}
						y += 10;
					}
				}
			}
			y += 4;
		} else if (step == 0 && !selectionLocked()) {
			// Nothing picked yet: say so plainly.
			y = section(g, "ORIGIN", y, "NOT PICKED", 0xA8A29A);
			for (var line : wrap("pick", "Point at a card to read about it. "
					+ "Nothing is picked until you click one.", inner)) {
				drawText(g, line, X, y, 0xCFC8BD);
				y += 10;
			}
			y += 6;
		}

		if (body() != null) {
			var b = body();
			var scale = data().raceScale();
			y += 2;
			// YOURS only when a saved origin exists and the shown body is the saved body.
			boolean yours = !data().character().origin.isEmpty()
					&& b.id().equals(data().character().body);
			y = section(g, "RACE", y, yours ? "YOURS" : "PICKED",
					yours ? metal() : name);
			String raceLine = nice(b.race()) + (b.name().equalsIgnoreCase(nice(b.race()))
					? "" : " \u00b7 " + b.name()) + (baby ? " (baby)" : "");
			drawText(g, trim(raceLine, inner), X, y, name);
			y += 13;
			// The bar runs from 0 to 40 HP with its tick at 0.5, which is 20 HP, a normal player.
			// Values within 0.05 of 20 stay white, higher ones take the accent and lower ones turn
			// red.
			double hp = 20 + RaceStats.health(b, baby, scale);
			// A baby gets +0.06. The bar's full scale is 1.3, so the tick at 0.7692308 marks speed
			// 1.0.
			double mph = b.speed() + (baby ? 0.06 : 0);
			y = meter(g, "HP", String.format(Locale.ROOT, "%.1f", hp),
					(float) (hp / 40), 0.5f, hp > 20.05 ? 1 : hp < 19.95 ? -1 : 0, y);
			y = meter(g, "SPEED", Math.round(mph * 100) + "%",
					(float) (mph / 1.3), 0.7692308f, mph > 1.004 ? 1 : mph < 0.996 ? -1 : 0, y);
			// Centre-origin modifiers: negative fills left of the pivot.
			double armor = RaceStats.armor(b, scale);
			// Armor fills half the bar at ±4, melee at ±20% and projectile at ±30%. Larger values
			// are clamped to the end.
			y = centerMeter(g, "ARMOR", signed(armor, ""), armor / 4.0, y);
			double melee = RaceStats.melee(b, baby, scale);
			y = centerMeter(g, "MELEE", signed(melee * 100, "%"), melee / 0.2, y);
			double ranged = RaceStats.projectile(b, scale);
			if (ranged > 0)
				y = centerMeter(g, "PROJECTILE", signed(ranged * 100, "%"),
						ranged / 0.3, y);
			if ("enderman".equals(b.race()))
				y = stat(g, "FISTS", "+" + Math.round(5 * scale), 1.0, y);
			if (b.sunDamage() > 0 || b.sunSlow() > 0)
				y = stat(g, "DAYLIGHT", sunValue(b), -1.0, y);
			// Legend for the white tick drawn on the meters.
			g.method_25294(X, y + 2, X + 1, y + 7, MenuDraw.fade(0xBFFFFFFF, intro));
			textAt(g, "= normal player", X + 4, y + 1, 0.75f, 0x8C867E, true);
			y += 10;
			for (String t : traits(b))
				for (var line : wrap("t:" + t, "\u203a " + t, inner)) {
					drawText(g, line, X, y, 0xDED8D0);
					y += 10;
				}
		}

		// Other origin layers get a line each.
		for (Grimwake.LayerInfo layer : data().layers()) {
			// Layers flagged primary are skipped. Every other layer adds its title and current
			// origin.
			if (layer.primary()) continue;
			y += 4;
			y = section(g, OriginDetails.parse(layer.title()).getString()
					.toUpperCase(Locale.ROOT), y, null, 0);
			drawText(g, trim(OriginDetails.parse(layer.origin()).getString(), inner),
					X, y, 0xDED8D0);
			y += 12;
		}
		// Saves this frame's stat row spans once all rows are drawn, so readers of the last-frame
		// arrays see a complete set.
		System.arraycopy(statBoxes, 0, lastStatBoxes, 0, statCount * 6);
		lastStatCount = statCount;
		// Content bottom in unscrolled coordinates, minus the clip's bottom edge. Example: content
		// ending 50 pixels below the clip gives maxScroll 50.
		maxScroll = Math.max(0, y + scroll - (leftY + leftH - 28));
		scroll = Math.min(scroll, maxScroll);
		g.method_44380();
		if (maxScroll > 0) {
			int track = leftH - 42;
			// The thumb is track² / (track + maxScroll), at least 12 pixels. Example: track 200
			// with maxScroll 100 gives a 133-pixel thumb.
			int thumb = Math.max(12, track * track / (track + maxScroll));
			int ty = leftY + 9 + (track - thumb) * scroll / maxScroll;
			g.method_25294(leftX + leftW - 8, leftY + 9, leftX + leftW - 6,
					leftY + 9 + track, 0x44777777);
			g.method_25294(leftX + leftW - 8, ty, leftX + leftW - 6, ty + thumb,
					0xBB000000 | accent);
		}
		m.method_22909();
	}

	private String originTag(Catalog.Origin o) {
		// The saved origin takes priority: LOCKED or YOURS. Next comes a blocked step-0 origin's
		// reason, then PICKED or PREVIEW.
		String saved = data().character().origin;
		if (!secondaryLayer() && saved != null && !saved.isEmpty()
				&& Capacity.originKey(o.id()).equals(Capacity.originKey(saved)))
			return selectionLocked() ? "LOCKED" : "YOURS";
		if (step == 0 && !allowed(o.id()) && emblemEligible(o.id())) return reasonTag(o.id());
		return o.id().equals(origin) ? "PICKED" : "PREVIEW";
	}

	/** Colour of an origin tag; unknown tags are blocked reasons. */
	private int tagColor(String tag, int picked) {
		// Any tag not listed, such as FULL or OFF FOR NOW, falls to the red default.
		return switch (tag) {
			case "YOURS" -> metal();
			case "PICKED" -> picked;
			case "PREVIEW" -> 0xA8A29A;
			case "LOCKED" -> 0xFF8F99;
			default -> 0xFF7B88;
		};
	}

	private String abilityId = "";
	private List<String> abilityNames = List.of();
	private static final int ROW_GAP = 4;

	/** Ability names: from the origin details first, else from the notes; cached per origin. */
	private List<String> abilities(Catalog.Origin o) {
		// Recomputed only when the source object or the origin id changes. Power names from the
		// details come first, and the notes are used only when those give none.
		OriginDetails.Entry details = OriginDetails.get(o.id());
		Object source = details != null ? details : o;
		if (source == abilitySource && o.id().equals(abilityId))
			return abilityNames;
		var out = new ArrayList<String>();
		if (details != null)
			for (OriginDetails.Power p : details.powers()) {
				String n = p.name().getString().trim();
				if (!n.isEmpty()) out.add(n);
			}
		if (out.isEmpty()) // notes lead with the power, then an em dash
			for (String note : o.notes()) {
				// A note's head is the text before " — ". Heads starting with "+ " or longer than
				// 60 characters are skipped.
				int cut = note.indexOf(" \u2014 ");
				String head = (cut > 0 ? note.substring(0, cut) : note).trim();
				if (!head.isEmpty() && !head.startsWith("+ ") && head.length() <= 60)
					out.add(head);
			}
		abilitySource = source;
		abilityId = o.id();
		// Stored as an unmodifiable copy, since the cached list is handed to every caller.
		abilityNames = List.copyOf(out);
		return abilityNames;
	}

	/** Height the race and layer sections will take; budgets the ability list. */
	private int raceHeight(int inner) {
		int h = 0;
		var b = body();
		if (b != null) {
			var scale = data().raceScale();
			h = 76 // gap, section, race line and four meters
					+ (RaceStats.projectile(b, scale) > 0 ? 12 : 0)
					+ ("enderman".equals(b.race())
							? statFit("FISTS", "+" + Math.round(5 * scale)).height() : 0)
					+ (b.sunDamage() <= 0 && b.sunSlow() <= 0 ? 0
							: statFit("DAYLIGHT", sunValue(b)).height()) + 10;
			for (String t : traits(b))
				h += wrap("t:" + t, "\u203a " + t, inner).size() * 10;
		}
		for (Grimwake.LayerInfo layer : data().layers())
			if (!layer.primary()) h += 29; // gap, section and one line
		return h;
	}

	/** Section title with an optional tag and a rule out to the edge. */
	private int section(class_332 g, String label, int y, String tag, int tagColor) {
		// Returns y + 13. The tag plate is the tag's width at 75% plus 6, right-aligned. The rule
		// is drawn only when the gap between label and tag is positive.
		drawText(g, label, leftX + 13, y, 0xFFFFFF);
		int R = leftX + leftW - 13;
		int tagW = 0;
		if (tag != null) {
			tagW = Math.round(tw(tag) * 0.75f) + 6;
			int tx = R - tagW;
			var mesh = OriginPedestalFx.Mesh.begin(g);
			mesh.plate(tx, y, tagW, 8, argb(tagColor, 0.18f * intro));
			mesh.outline(tx, y, tagW, 8, 0.6, argb(tagColor, 0.70f * intro));
			mesh.end();
			textAt(g, tag, tx + 3, y + 1.5, 0.75f, tagColor, false);
		}
		int x = leftX + 17 + field_22793.method_27525(MenuText.apply(label));
		int x2 = R - tagW - 3;
		if (x < x2) g.method_25294(x, y + 4, x2, y + 5, MenuDraw.fade(0x66000000 | accent, intro));
		return y + 13;
	}

	/** Stat rows recorded per frame. */
	private static final int MAX_ROWS = 16;
	/** Spans of the stat rows drawn this frame. */
	private final float[] statBoxes = new float[MAX_ROWS * 6];
	/** The spans from the last finished frame. */
	private final float[] lastStatBoxes = new float[MAX_ROWS * 6];
	/**
	 * Rows recorded this frame, six floats each in statBoxes. noteRow drops any past MAX_ROWS.
	 */
	private int statCount;
	private int lastStatCount;
	/**
	 * Static, so a broken preview is logged once for the whole session, not once per opened
	 * screen.
	 */
	private static boolean modelWarned;

	/** Record one stat row's span. */
	private void noteRow(float y0, float y1, float labelEnd, float barStart, float barEnd, float valueStart) {
		// Order within a row: top, bottom, label end, bar start, bar end, value start.
		if (statCount >= MAX_ROWS) return;
		int k = statCount++ * 6;
		statBoxes[k] = y0;
		statBoxes[k + 1] = y1;
		statBoxes[k + 2] = labelEnd;
		statBoxes[k + 3] = barStart;
		statBoxes[k + 4] = barEnd;
		statBoxes[k + 5] = valueStart;
	}

	/** Shorter label when the full one doesn't fit the room. */
	private String statLabel(String label, int room) {
		// Only these two labels have short forms. Any other label stays as it is even when too
		// wide.
		if (tw(label) <= room) return label;
		return switch (label) {
			case "PROJECTILE" -> "RANGED";
			case "DAYLIGHT" -> "SUN";
			default -> label;
		};
	}

	/** Stat row: label, value and a one-direction fill with a tick at the normal value. */
	private int meter(class_332 g, String label, String value, float fill,
			float baseline, int tone, int y) {
		int X = leftX + 13;
		int R = leftX + leftW - 13;
		// Labels are shortened when wider than 40 pixels. The bar starts at least 44 pixels from
		// the label column.
		label = statLabel(label, 40);
		int lw = tw(label);
		int vw = tw(value);
		drawText(g, label, X, y, 0xB8B2AA);
		drawText(g, value, R - vw, y, tone > 0 ? readable(accent, 0.62f)
				: tone < 0 ? 0xE07A6A : 0xFFFFFF);
		int x0 = X + Math.max(44, lw + 4);
		int x1 = R - 4 - vw;
		// The bar is skipped when 10 pixels or less remain. Its recorded span then collapses to
		// the value's left edge.
		boolean bar = x1 - x0 > 10;
		if (bar) {
			g.method_25294(x0, y + 3, x1, y + 6, MenuDraw.fade(0x33FFFFFF, intro));
			g.method_25294(x0, y + 3, x0 + Math.round((x1 - x0) * Math.max(0, Math.min(1, fill))),
					y + 6, MenuDraw.fade(0xE6000000 | accent, intro));
			// Tick at the baseline fraction of the bar, marking the normal-player value.
			int bx = x0 + Math.round((x1 - x0) * baseline);
			g.method_25294(bx, y + 1, bx + 1, y + 8, MenuDraw.fade(0xE6FFFFFF, intro));
		}
		noteRow(y, y + 8, X + lw, bar ? x0 : R - vw, bar ? x1 : R - vw, R - vw);
		return y + 12;
	}

	/** Signed stat anchored at 0%: the bar grows right for a bonus, LEFT
	 *  for a penalty. */
	private int centerMeter(class_332 g, String label, String value, double fill, int y) {
		int X = leftX + 13;
		int R = leftX + leftW - 13;
		label = statLabel(label, 40);
		int lw = tw(label);
		int tv = tw(value);
		drawText(g, label, X, y, 0xB8B2AA);
		drawText(g, value, R - tv, y, fill > 0.001 ? readable(accent, 0.62f)
				: fill < -0.001 ? 0xE07A6A : 0xFFFFFF);
		// the bar ends at a reserved width so it doesn't move with the value
		int vw = Math.max(tv, tw("+20%"));
		int x0 = X + Math.max(44, lw + 4);
		int x1 = R - 4 - vw;
		int mid = (x0 + x1) / 2;
		boolean bar = x1 - x0 > 10;
		if (bar) {
			g.method_25294(x0, y + 3, x1, y + 6, MenuDraw.fade(0x33FFFFFF, intro));
			// The fill grows from the midpoint, up to half the bar. Example: fill -0.5 paints a
			// quarter of the bar in red, left of the middle.
			int run = (int) Math.round((x1 - x0) / 2.0 * Math.min(1, Math.abs(fill)));
			if (fill >= 0)
				g.method_25294(mid, y + 3, mid + run, y + 6, MenuDraw.fade(0xE6000000 | accent, intro));
			else
				g.method_25294(mid - run, y + 3, mid, y + 6, MenuDraw.fade(0xE6E07A6A, intro));
			g.method_25294(mid, y + 1, mid + 1, y + 8, MenuDraw.fade(0xE6FFFFFF, intro));
		}
		noteRow(y, y + 8, X + lw, bar ? x0 : R - tv, bar ? x1 : R - tv, R - tv);
		return y + 12;
	}

	/** A stat value's label, scale, lines and height once fitted to the panel. */
	private record StatFit(String label, float scale, List<String> lines, int height) {}

	/**
	 * Tries in order: the full value at 1×, then a shrink as low as 75%, then a split at the space
	 * nearest the middle. A value with no space is set at 75% and trimmed. Example: "-20% dmg -15%
	 * spd" splits at index 8 into "-20% dmg" and "-15% spd".
	 */
	private StatFit statFit(String label, String value) {
		int W = leftW - 26;
		int vw = tw(value);
		// The short label is taken only when label and value together overflow the inner width.
		if (tw(label) + 4 + vw > W) label = statLabel(label, 0);
		int room = Math.max(8, W - tw(label) - 4);
		if (vw <= room) return new StatFit(label, 1f, List.of(value), 11);
		// shrink down to 75% before wrapping
		if (vw * 0.75f <= room)
			return new StatFit(label, room / (float) vw, List.of(value), 11);
		// Two lines, split at the space nearest the middle.
		int mid = value.length() / 2;
		int cut = -1;
		for (int i = 0; i < value.length(); i++)
			if (value.charAt(i) == ' '
					&& (cut < 0 || Math.abs(i - mid) < Math.abs(cut - mid))) cut = i;
		if (cut < 0) // one unbreakable value: 75% and trimmed
			return new StatFit(label, 0.75f,
					List.of(trim(value, (int) (room / 0.75f))), 11);
		String a = value.substring(0, cut);
		String b = value.substring(cut + 1);
		int w = Math.max(tw(a), tw(b));
		float fit = Math.max(0.75f, Math.min(1f, room / (float) w));
		return new StatFit(label, fit,
				List.of(trim(a, (int) (room / fit)), trim(b, (int) (room / fit))), 20);
	}

	private int stat(class_332 g, String label, String value, double tone, int y) {
		// Each value line is right-aligned and lowered by (1 - scale) × 4 so smaller text centres
		// in the 8-pixel row. Lines are 9 pixels apart, and the row height comes from the fit (11
		// or 20).
		int X = leftX + 13;
		int R = leftX + leftW - 13;
		int col = tone > 0 ? readable(accent, 0.62f) : tone < 0 ? 0xE07A6A : 0xFFFFFF;
		var fit = statFit(label, value);
		drawText(g, fit.label(), X, y, 0xB8B2AA);
		{
			float cy = y;
			boolean first = true;
			for (String line : fit.lines()) {
				float lw = tw(line) * fit.scale();
				textAt(g, line, R - lw, cy + (1f - fit.scale()) * 4f, fit.scale(), col, true);
				noteRow(cy, cy + 8f, first ? X + tw(fit.label()) : X,
						R - lw, R - lw, R - lw);
				cy += 9f;
				first = false;
			}
		}
		return y + fit.height();
	}

	/** Daylight penalty as a short value. */
	private static String sunValue(Catalog.Body b) {
		return "-" + b.sunDamage() + "% dmg -" + b.sunSlow() + "% spd";
	}

	private static String signed(double value, String unit) {
		// Rounds before adding the sign. Example: 0.4 gives "0", -0.6 gives "-1", 2.5 gives "+3".
		long rounded = Math.round(value);
		return (rounded > 0 ? "+" : "") + rounded + unit;
	}

	/** Every quirk the race actually carries, in plain player words. */
	private List<String> traits(Catalog.Body b) {
		// Race-specific lines come first, then the shared daylight, baby and mob-movement notes.
		// "Base stats only." appears only when nothing else applied.
		var out = new ArrayList<String>();
		switch (b.race()) {
			case "enderman" -> {
				out.add("Beta: endermen are still being worked on, stuff might change.");
				out.add("No weapons: swords, axes and tools won't hit anything. Your bare hands hit hard (+"
						+ Math.round(5 * data().raceScale()) + " damage). Bows still work.");
				out.add("Blink: double tap W, A, S or D to teleport up to 8 blocks that way. Can't go thru walls.");
			}
			case "zombie" -> out.add("Meat eater: only eats meat. Rotten flesh and raw chicken don't make you sick.");
			case "skeleton" -> out.add(
					"Soul Eater: can't eat food or cake. Killing mobs eats their soul and fills your hunger. Bigger mobs fill more.");
			case "werewolf" -> {
				// The key name is read live from the transformation key binding, so the text
				// follows the player's rebinding.
				String werewolfKey = GrimwakeClient.werewolfTransformation.method_16007().getString();
				out.add("Transform: press " + werewolfKey + " to change. Shift + "
						+ werewolfKey + " switches between Wolf and Werewolf.");
				out.add("Wolf: bite does 8 plus 0.2 per XP level, 30% faster,"
						+ " +6 armor, higher jump and a running leap.");
				out.add("Werewolf: claws do 11 plus 0.25 per XP level, +10"
						+ " armor, 20% faster.");
				out.add("Every night you turn into the werewolf and can't change back till morning.");
				out.add("Only eats meat and fish and gets hungry 20% faster."
						+ " No weapons while transformed.");
			}
			default -> {
			}
		}
		if (b.sunDamage() > 0 || b.sunSlow() > 0)
			out.add("Weak in the sun: in daylight you deal " + b.sunDamage()
					+ "% less damage and move " + b.sunSlow() + "% slower. You don't burn.");
		if (baby) out.add("Baby: 6% faster, 90% health and damage. A bit bigger than a normal baby.");
		if (!b.entity().equals("minecraft:player"))
			out.add("Walks, sneaks, swims and climbs like the mob. Attacks use your normal player moves.");
		if (out.isEmpty()) out.add("Base stats only.");
		return out;
	}

	private List<class_5481> wrap(String prefix, String text, int width) {
		// The key holds the prefix, width and text style but not the text. The prefix must tell
		// texts apart, so a text changed under the same prefix keeps its old lines until rebuild()
		// clears the cache.
		return wrapped.computeIfAbsent(prefix + "@" + width + "@" + MenuText.name(),
				k -> field_22793.method_1728(MenuText.apply(text), width));
	}

	/** Faint tinted quarter disc behind the wheel. */
	private void drawArcBackdrop(class_332 g) {
		// A fan of 18 segments around the wheel's pivot, 6 pixels beyond the outer row.
		int n = 18;
		double[][] v = new double[n + 2][];
		v[0] = new double[] { arcX, arcY + arcSize };
		for (int i = 0; i <= n; i++) {
			double a = -Math.PI / 2 + Math.PI / 2 * i / n;
			v[i + 1] = new double[] { arcX + (arcSize + 6) * Math.cos(a),
					arcY + arcSize + (arcSize + 6) * Math.sin(a) };
		}
		MenuDraw.polygon(g, v, MenuDraw.fade(0x1C000000 | accent, intro));
	}

	private void drawOrnaments(class_332 g) {
		// Brackets mark the corners of both the panel and the wheel. The wheel's bottom-right
		// bracket is left out in the tight layout, where the wider rows sit there.
		int c = MenuDraw.fade(0xB3000000 | metal(), intro);
		// Corner brackets around the left panel and the wheel.
		bracket(g, leftX + 6, leftY - 2, 1, 1, 9, c);
		bracket(g, leftX + leftW + 1, leftY - 2, -1, 1, 9, c);
		bracket(g, leftX - 1, leftY + leftH + 2, 1, -1, 9, c);
		bracket(g, leftX + leftW - 6, leftY + leftH + 2, -1, -1, 9, c);
		bracket(g, arcX - 4, arcY - 4, 1, 1, 12, c);
		bracket(g, arcX + arcSize + 4, arcY - 4, -1, 1, 12, c);
		if (!tight)
			bracket(g, arcX + arcSize + 4, arcY + arcSize + 4, -1, -1, 12, c);
		if ("Royal Gold".equals(MenuTheme.name())) { // small diamonds on the top edges
			var jewel = OriginPedestalFx.Mesh.begin(g);
			int gem = argb(metal(), 0.60f * intro);
			for (double[] p : new double[][] { { leftX + leftW / 2.0, leftY - 2 },
					{ arcX + arcSize / 2.0, arcY - 6 } })
				jewel.poly(new double[][] { { p[0], p[1] - 2.5 }, { p[0] + 2.5, p[1] },
						{ p[0], p[1] + 2.5 }, { p[0] - 2.5, p[1] } }, gem);
			jewel.end();
		}
	}

	/** Sharp-edged L bracket at one panel corner, opening toward (sx, sy). */
	private static void bracket(class_332 g, int x, int y, int sx, int sy,
			int n, int color) {
		// Two arms of length n pointing along sx and sy, plus a 2 by 2 nub on the corner.
		g.method_25294(x, y, x + sx * n, y + sy, color);
		g.method_25294(x, y, x + sx, y + sy * n, color);
		g.method_25294(x - 1, y - 1, x + 1, y + 1, color);
	}

	/** Caption under the wheel: the hovered or picked name, a state chip or the legend. */
	private void drawCaption(class_332 g) {
		// The caption falls back in this order: the hovered card's name, then the picked origin,
		// race or body for the current step.
		String caption = hoverCell != null ? hoverCell.choice.name
				: step == 0 ? origin().map(Catalog.Origin::name).orElse(selectionLocked() ? "" : "Pick an origin")
				: step == 1 ? nice(race) : body() == null ? "" : body().name();
		String chip = null;
		int chipColor = 0;
		// A sealed hovered card shows its reason chip, otherwise REFRESHING or NOT PICKED. With no
		// chip and at least 170 pixels of width, the three-mark legend is laid out from the right
		// edge leftward.
		if (hoverCell != null && hoverCell.sealed) {
			chip = hoverCell.reason;
			chipColor = 0xFF7B88;
		} else if (reloading()) {
			chip = "REFRESHING";
			chipColor = 0x9FD0F5;
		} else if (hoverCell == null && step == 0 && origin.isEmpty() && !selectionLocked()) {
			chip = "NOT PICKED";
			chipColor = 0xA8A29A;
		}
		int used = 0;
		int right = capX + capW;
		if (chip != null) {
			int w = Math.round(tw(chip) * 0.75f) + 8;
			int x = right - w;
			var mesh = OriginPedestalFx.Mesh.begin(g);
			mesh.plate(x, capY, w, 9, argb(chipColor, 0.16f * intro));
			mesh.outline(x, capY, w, 9, 0.6, argb(chipColor, 0.75f * intro));
			mesh.end();
			textAt(g, chip, x + 4, capY + 1.5, 0.75f, chipColor, false);
			used = w + 4;
		} else if (capW >= 170) {
			String[][] parts = { { "\u2714", " picked" }, { "\u2666", " yours" },
					{ "\u274c", " full" } };
			int[] colors = { readable(accent, 0.60f), metal(), 0xFF7B88 };
			float x = right;
			for (int i = parts.length - 1; i >= 0; i--) {
				float w = (tw(parts[i][0]) + tw(parts[i][1])) * 0.75f;
				x -= w;
				textAt(g, parts[i][0], x, capY + 1, 0.75f, colors[i], true);
				textAt(g, parts[i][1], x + tw(parts[i][0]) * 0.75f, capY + 1, 0.75f, 0xA8A29A, true);
				x -= 6;
			}
			used = Math.round(right - x);
		}
		// The caption gets what is left after the chip or legend, but never under 20 pixels.
		drawFit(g, caption, capX, capY, Math.max(20, capW - used - 4), 0xFFFFFF);
	}

	/** Page card between the pager arrows: page number and choice count. */
	private void drawPagerCard(class_332 g, long now) {
		int x = pagerX + pagerPw + 3;
		int w = pagerW - 2 * pagerPw - 6;
		int y = pagerY;
		int h = pagerH;
		// Under 12 pixels between the arrows, the card is skipped.
		if (w < 12) return;
		MenuDraw.polygon(g, new double[][] {
				{ x + 6, y },
				{ x + w, y },
				{ x + w - 6, y + h },
				{ x, y + h } }, MenuDraw.fade(MenuTheme.glass(180), intro));
		boolean refreshing = reloading();
		String txt = "PAGE " + (page + 1) + "/" + pageCount;
		String cnt = refreshing ? "LIST REFRESHING\u2026"
				: choiceTotal + " " + noun();
		int spin = refreshing ? 10 : 0;
		float w1 = tw(txt), w2 = tw(" \u00b7 " + cnt) * 0.75f;
		// Three fallbacks when too narrow: a shorter count, then a shorter page text, then no
		// count at all.
		if (w1 + w2 + spin > w - 10) { cnt = refreshing ? "REFRESHING\u2026" : String.valueOf(choiceTotal); w2 = tw(" \u00b7 " + cnt) * 0.75f; }
		if (w1 + w2 + spin > w - 10) { txt = (page + 1) + "/" + pageCount; w1 = tw(txt); }
		if (w1 + w2 + spin > w - 10) { cnt = ""; w2 = 0f; } // too narrow for the count
		float sx = x + w / 2f - (w1 + w2 + spin) / 2f;
		if (refreshing)
			spinner(g, sx + 3.5, y + h / 2.0, 3.2, 0x9FD0F5, now, intro);
		textAt(g, txt, sx + spin, y + 3, 1f, 0xFFFFFF, true);
		if (!cnt.isEmpty())
			textAt(g, " \u00b7 " + cnt, sx + spin + w1, y + 4, 0.75f, 0xC8C2BA, true);
		pagerText = txt + (cnt.isEmpty() ? "" : " \u00b7 " + cnt);
	}

	private String noun() {
		// Secondary layers say CHOICE(S) on every step, and the primary layer names what the step
		// lists.
		boolean one = choiceTotal == 1;
		return secondaryLayer() ? (one ? "CHOICE" : "CHOICES")
				: step == 0 ? (one ? "ORIGIN" : "ORIGINS")
				: step == 1 ? (one ? "RACE" : "RACES")
						: (one ? "BLOODLINE" : "BLOODLINES");
	}

	/** Faint full ring with a turning arc on top. */
	private void spinner(class_332 g, double cx, double cy, double r,
			int color, long now, float k) {
		// Turns 2.4π radians, or 1.2 turns, per second. It stays still with motion off.
		double a = Performance.menuMotion()
				? (now / 1000.0) * Math.PI * 2.4 : 0;
		var mesh = OriginPedestalFx.Mesh.begin(g);
		mesh.arc(cx, cy, r, r, 1.2, argb(color, 0.25f * k), 16, 0, Math.PI * 2)
				.arc(cx, cy, r, r, 1.2, argb(color, 1f * k), 12, a, a + 4.084070449666731);
		mesh.end();
	}

	/** Wheel overlay: locked note, refresh sweep, or a dashed rim while nothing is picked. */
	private void drawFanState(class_332 g, long now) {
		// Three states, each exclusive: a locked hub note, a refresh sweep, or a dashed rim while
		// nothing is picked on step 0. Hub texts appear only when the inner radius is at least 80.
		final double cx = arcX;
		final double cy = arcY + arcSize;
		boolean motion = Performance.menuMotion();
		if (selectionLocked()) {
			if (innerR >= 80) {
				int ex = arcX + 6; // bottom-left, inside the empty hub
				int ey = arcY + arcSize - 26;
				emblem(g, ex, ey, 9);
				textAt(g, "LOCKED", ex + 12, ey + 1, 1f, 0xFF8F99, true);
				textAt(g, "use an Origin Orb", ex, ey + 12, 0.75f, 0xD8D2CA, true);
			}
			return;
		} else if (reloading()) {
			var mesh = OriginPedestalFx.Mesh.begin(g);
			mesh.sector(cx, cy, arcSize, -Math.PI / 2, 0, MenuDraw.fade(MenuTheme.glass(72), intro), 24);
			// The sweep cycles every 1.6 s, moving its radius from innerR - 12 out to arcSize +
			// 12.
			double phase = motion ? (now % 1600) / 1600.0 : 0.55;
			double r = innerR - 12 + (arcSize - innerR + 24) * phase;
			mesh.band(cx, cy, Math.max(0, r - 16), Math.max(0, Math.min(arcSize, r)),
					Math.min(arcSize, r + 16), -Math.PI / 2, 0, metal(), 0.28f * intro, 24);
			mesh.end();
			if (innerR >= 80) {
				double ex = cx + innerR * 0.38;
				double ey = cy - innerR * 0.50;
				spinner(g, ex, ey, 7.0, 0x9FD0F5, now, intro);
				textCentered(g, "REFRESHING", ex, ey + 11, 0.75f, 0xCFE8FF);
				textCentered(g, "your pick waits", ex, ey + 19, 0.75f, 0xA8B8C8);
			}
			return;
		} else if (step != 0 || !origin.isEmpty())
			return;
		double r = arcSize + 3;
		// Dashes are 3 pixels long every 6 pixels of arc length. Each length is divided by r to
		// get an angle. run shifts them 1 pixel per 120 ms, wrapping at 6.
		double sweep = r * (Math.PI / 2);
		double run = motion ? (now / 120.0) % 6 : 0;
		float alpha = motion ? 0.5f + 0.5f * (float) Math.sin(now / 520.0) : 0.6f;
		int color = argb(0xE8E2DA, (0.25f + 0.35f * alpha) * intro);
		var mesh = OriginPedestalFx.Mesh.begin(g);
		for (double s = run - 6; s < sweep; s += 6) {
			double a0 = Math.max(0, s);
			double a1 = Math.min(sweep, s + 3);
			if (a1 > a0)
				mesh.arc(cx, cy, r, r, 1.0, color, 2,
						-Math.PI / 2 + a0 / r, -Math.PI / 2 + a1 / r);
		}
		mesh.end();
	}

	/** Locked emblem at any size. */
	private void emblem(class_332 g, double x, double y, int size) {
		class_4587 m = g.method_51448();
		m.method_22903();
		// Raised to depth 300 so the emblem draws above cards and item icons. The shader colour
		// carries intro as alpha.
		m.method_22904(x, y, 300); // drawn above the rest
		RenderSystem.enableBlend();
		RenderSystem.setShaderColor(1f, 1f, 1f, intro);
		g.method_25293(LOCKED_EMBLEM,
				0, 0, size, size, 0.0F, 0.0F, 1254, 1254, 1254, 1254);
		RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
		RenderSystem.disableBlend();
		m.method_22909();
	}

	private int profileWidth() {
		return Math.min(400, field_22789 - 40);
	}

	/** "View Profile": all of the information, without the right panel in the way. */
	private void drawProfile(class_332 g) {
		// The panel is at most 400 pixels wide, keeps 20-pixel margins otherwise, and is clipped
		// below its 24-pixel header.
		int w = profileWidth();
		int x = field_22789 / 2 - w / 2;
		int y = 46;
		int h = field_22790 - 46 - 30;
		int inner = w - 34;
		MenuDraw.panel(g, field_22793, x, y, w, h, MenuTheme.glass(235), true, intro);
		g.method_44379(x + 8, y + 24, x + w - 8, y + h - 6);
		int ty = y + 26 - pscroll;

		Catalog.Origin o = origin().orElse(null);
		ProfileLayout.begin(this, intro, field_22790);
		if (o != null) ty = ProfileLayout.originBlock(g, field_22793, x, ty, inner, o.id(), o.name(), o.icon(),
				o.impact(), o.description(), o.notes(), accent, intro, profileMouseX, profileMouseY, field_22790);

		Catalog.Body b = body();
		if (b != null) {
			var s = data().raceScale();
			ty += 6;
			g.method_25294(x + 14, ty, x + w - 14, ty + 1, MenuDraw.fade(0x66000000 | accent, intro));
			ty += 6;
			drawText(g, (nice(b.race()) + " \u00b7 " + b.name()
					+ (baby ? " (baby)" : "")).toUpperCase(Locale.ROOT), x + 16, ty, accent);
			ty += 14;
			// The same formulas as the left panel's meters, written as one wrapped line of text.
			double hp = 20 + RaceStats.health(b, baby, s);
			double mph = b.speed() + (baby ? 0.06 : 0);
			double melee = RaceStats.melee(b, baby, s) * 100;
			String stats = "HP " + String.format(Locale.ROOT, "%.1f", hp)
					+ "   Speed " + Math.round(mph * 100) + "%"
					+ "   Armor " + signed(RaceStats.armor(b, s), "")
					+ "   Melee " + signed(melee, "%")
					+ (RaceStats.projectile(b, s) > 0
							? "   Projectile "
									+ signed(RaceStats.projectile(b, s) * 100, "%") : "")
					+ ("enderman".equals(b.race())
							? "   Fists +" + Math.round(5 * s) : "");
			for (var line : wrap("ps:" + stats, stats, inner)) {
				drawText(g, line, x + 16, ty, 0xFFFFFF);
				ty += 10;
			}
			ty += 4;
			for (String t : traits(b)) {
				for (var line : wrap("pt:" + t, "\u203a " + t, inner)) {
					drawText(g, line, x + 16, ty, 0xDED8D0);
					ty += 10;
				}
				ty += 2;
			}
			List<String> planned = new ArrayList<>();
			// A blank combat note is skipped, and a null benefits list adds nothing.
			if (b.combat() != null && !b.combat().isBlank()) planned.add(b.combat());
			if (b.benefits() != null) planned.addAll(b.benefits());
			if (!planned.isEmpty()) {
				ty += 4;
				drawText(g, "COMING LATER", x + 16, ty, 0x8C867E);
				ty += 12;
				for (String note : planned) {
					for (var line : wrap("pp:" + note, "\u203a " + note, inner)) {
						drawText(g, line, x + 16, ty, 0x8C867E);
						ty += 10;
					}
					ty += 2;
				}
			}
		}

		for (Grimwake.LayerInfo layer : data().layers()) {
			if (layer.primary()) continue;
			ty += 6;
			g.method_25294(x + 14, ty, x + w - 14, ty + 1, MenuDraw.fade(0x66000000 | accent, intro));
			ty += 6;
			drawText(g, OriginDetails.parse(layer.title()).getString()
					.toUpperCase(Locale.ROOT), x + 16, ty, 0xB8B2AA);
			ty += 12;
			// An extra layer whose id isn't in the catalog falls back to a book icon, impact 0, no
			// description and the accent colour.
			Catalog.Origin extension = data().catalog().origins().stream()
					.filter(c -> c.id().equals(layer.id())).findFirst().orElse(null);
			String extensionName = OriginDetails.parse(layer.origin()).getString();
			ty = ProfileLayout.originBlock(g, field_22793, x, ty, inner, layer.id(), extensionName,
					extension == null ? "minecraft:book" : extension.icon(),
					extension == null ? 0 : extension.impact(),
					extension == null ? "" : extension.description(),
					extension == null ? List.of() : extension.notes(),
					extension == null ? accent : accentOf(extension), intro, profileMouseX, profileMouseY, field_22790);
		}
		String notice = OriginsCompat.enabled()
				? "Abilities, keys and progress come from Origins. Grimwake abilities 1.0.68."
				: "Install Origins 1.10.2 to get the Grimwake abilities.";
		ty += 8;
		for (var line : wrap("x", notice, inner)) {
			drawText(g, line, x + 16, ty, 0xD5C0A2);
			ty += 10;
		}
		// Same scroll arithmetic as the left panel, with a 14-pixel minimum thumb.
		pmax = Math.max(0, ty + pscroll - (y + h - 10));
		pscroll = Math.min(pscroll, pmax);
		g.method_44380();
		if (pmax > 0) {
			int track = h - 34;
			int thumb = Math.max(14, track * track / (track + pmax));
			int ty2 = y + 26 + (track - thumb) * pscroll / pmax;
			g.method_25294(x + w - 9, y + 26, x + w - 7, y + 26 + track, 0x44777777);
			g.method_25294(x + w - 9, ty2, x + w - 7, ty2 + thumb, 0xBB000000 | accent);
		}
	}

	private int originBlock(class_332 g, int x, int ty, int inner, String id, String name,
			String icon, int impact, String fallbackDescription, List<String> fallbackNotes, int color) {
		class_2960 iid = class_2960.method_12829(icon);
		class_1792 item = iid == null ? class_1802.field_8529 : class_7923.field_41178.method_10223(iid);
		class_4587 m = g.method_51448();
		m.method_22903();
		m.method_46416(x + 16, ty, 0);
		m.method_22905(1.25f, 1.25f, 1f);
		g.method_51427(new class_1799(item == class_1802.field_8162 ? class_1802.field_8529 : item), 0, 0);
		m.method_22909();
		drawText(g, name, x + 40, ty + 1, color);
		if (impact > 0) {
			int px = x + 40;
			for (int i = 0; i < 5; i++)
				g.method_25294(px + i * 8, ty + 12, px + i * 8 + 6, ty + 18,
						MenuDraw.fade(i < impact ? 0xEE000000 | color : 0x40FFFFFF, intro));
		}
		ty += 26;
		OriginDetails.Entry details = OriginDetails.get(id);
		class_2561 description = details != null ? details.description()
				: class_2561.method_43470(fallbackDescription);
		for (var line : field_22793.method_1728(MenuText.apply(description), inner)) {
			drawText(g, line, x + 16, ty, 0xE4DED6);
			ty += 10;
		}
		ty += 6;
		if (details != null) {
			int ordinal = 0;
			for (OriginDetails.Power power : details.powers()) {
				if (!power.name().getString().isBlank()) {
					class_2561 heading = MenuText.apply(power.name().method_27661()
							.method_27694(s -> s.method_30938(true)));
					drawText(g, heading.method_30937(), x + 16, ty, color);
					ty += ProfileBadges.draw(g, field_22793, id, ordinal,
							x + 20 + field_22793.method_27525(heading), ty, x + inner + 16,
							70, field_22790 - 38, profileMouseX, profileMouseY);
					ty += 11;
				}
				for (var line : field_22793.method_1728(MenuText.apply(power.description()), inner - 6)) {
					drawText(g, line, x + 22, ty, 0xCFC8BD);
					ty += 10;
				}
				ty += 5;
				ordinal++;
			}
		} else {
			drawText(g, "Loading abilities...", x + 16, ty, 0x8C867E);
			ty += 12;
			for (String note : fallbackNotes) {
				for (var line : wrap("n:" + note, "\u203a " + note, inner)) {
					drawText(g, line, x + 16, ty, 0xCFC8BD);
					ty += 10;
				}
				ty += 3;
			}
		}
		return ty;
	}

	/** Bottom status line: a toast, the hovered cell on tight layouts, or the lock/refresh state. */
	private void drawStatus(class_332 g, long now) {
		// Priority: an active toast, then the hovered card on the tight layout, then the locked
		// state, then the refresh state. Nothing is drawn when all are empty.
		String line = "";
		int color = 0xFFFFFF;
		float k = 1;
		int icon = 0; // 1 = locked emblem, 2 = refresh spinner
		if (!toast.isBlank() && now - toastAt < 6500) {
			line = toast;
			// Fades over the toast's last 600 ms. Example: 6200 ms after it was set, k = 300/600 =
			// 0.5.
			k = Math.min(1, (6500 - (now - toastAt)) / 600f);
		} else if (tight && !hover.isBlank())
			line = hover;
		else if (selectionLocked()) {
			line = "LOCKED \u00b7 use an Origin Orb to choose again";
			color = 0xFFC2C8;
			icon = 1;
		} else if (reloading()) {
			line = "Refreshing the origin list \u00b7 your pick waits";
			color = 0xCFE8FF;
			icon = 2;
		}
		if (line.isBlank()) return;
		int cx = (leftX + leftW + stageRight) / 2;
		// Centred on the stage between the panel and stageRight. The width may not pass the stage
		// or run past the nearer screen edge, but is at least 120 where the stage allows.
		int room = Math.min(stageRight - leftX - leftW - 8,
				Math.max(120, 2 * Math.min(cx - 10, field_22789 - 10 - cx)));
		line = trim(line, room - 20 - (icon > 0 ? 12 : 0));
		int w = field_22793.method_27525(MenuText.apply(line)) + 20 + (icon > 0 ? 12 : 0);
		int x = cx - w / 2;
		int y = field_22790 - 42;
		MenuDraw.panel(g, field_22793, x, y, w, 14,
				MenuDraw.fade(MenuTheme.glass(208), k), false, intro);
		if (icon > 0) {
			int rim = argb(icon == 1 ? 0xE03B61 : 0x9FD0F5, 0.60f * k * intro);
			var mesh = OriginPedestalFx.Mesh.begin(g);
			mesh.line(x + 6, y, x + w, y, 0.6, rim).line(x + w, y, x + w - 6, y + 14, 0.6, rim)
					.line(x + w - 6, y + 14, x, y + 14, 0.6, rim).line(x, y + 14, x + 6, y, 0.6, rim);
			mesh.end();
			if (icon == 1)
				emblem(g, x + 8, y + 2.5, 9);
			else
				spinner(g, x + 12, y + 7, 3.2, 0x9FD0F5, now, k * intro);
		}
		noteText(g);
		g.method_27534(field_22793, MenuText.apply(line),
				cx + (icon > 0 ? 6 : 0), y + 3, MenuDraw.text(color, k * intro));
	}

	/** Preview of the picked body on its pedestal, looking toward the cursor. */
	private void renderModel(class_332 g, int mouseX, int mouseY, Catalog.Origin inspected) {
		// Nothing is drawn without a player and a world. Bodies of entity type "minecraft:player"
		// preview the viewer instead of a spawned entity.
		if (field_22787.field_1724 == null || field_22787.field_1687 == null) return;
		class_1309 camera = field_22787.field_1724;
		var b = body();
		String key = body + ":" + baby;
		if (b != null && !b.entity().equals("minecraft:player")) {
			try {
				if (!key.equals(previewKey)) {
					// Created only when the body or baby key changes. Zombie and piglin types get
					// the baby flag, mobs get the flag set below, and any runtime failure drops
					// the preview to the player.
					preview = (class_1297) class_1299.method_5898(b.entity())
							.map(t -> t.method_5883(field_22787.field_1687)).orElse(null);
					previewKey = key;
					if (preview instanceof class_1642 z) z.method_7217(baby);
					if (preview instanceof class_4836 p) p.method_7217(baby);
					if (preview instanceof class_1308 mob) mob.method_5977(true);
				}
				if (preview instanceof class_1309 living) {
					camera = living;
					// The age is copied from the player so the preview's animation matches the
					// player's ticks.
					living.field_6012 = field_22787.field_1724.field_6012;
				}
			} catch (RuntimeException ignored) {
				preview = null;
			}
		}
		int x = (leftX + leftW + stageRight) / 2;
		int y = field_22790 - 62;
		// Base scale is a fifth of the height, kept within 20 to 70, then multiplied by the race's
		// factor and by 1.15 for a baby.
		int scale = Math.max(20, Math.min(70, field_22790 / 5));
		if (b != null) scale = Math.round(scale * OriginScale.raceMultiplier(b.id())
				* (baby ? 1.15f : 1f));
		// Ease toward the cursor instead of snapping to it, independent of frame rate.
		float t = 1 - (float) Math.exp(-frameMs / (Performance.menuMotion() ? 110f : 1f));
		lookX += (x - mouseX - lookX) * t;
		lookY += (y - 50 - mouseY - lookY) * t;
		// Glow and shadow disc under the model, then the pedestal's back pass.
		MenuDraw.glow(g, x, y + 1, scale * 0.9, scale * 0.2, accent, 96);
		MenuDraw.ellipse(g, x, y + 1, scale * 0.5, scale * 0.11,
				MenuDraw.fade(0x70000000, intro));
		String fx = inspected == null ? "" : inspected.id();
		OriginPedestalFx.draw(g, field_22793, x, y, scale, accent, fx, intro, true);
		// The race renderer stays out of the way while the player's own model is drawn here.
		RaceRenderer.suppress = camera == field_22787.field_1724;
		try {
			class_490.method_2486(g, x, y, scale, lookX, lookY, camera);
		} catch (NullPointerException notReady) {
			if (!modelWarned) {
				modelWarned = true;
				LoggerFactory.getLogger("Grimwake").warn(
						"Origin preview skipped a frame: {}", notReady.toString());
			}
		} finally {
			RaceRenderer.suppress = false;
		}
		// The pedestal's front pass goes over the model.
		OriginPedestalFx.draw(g, field_22793, x, y, scale, accent, fx, intro, false);
		String label = b == null ? "" : (b.name() + (baby ? " \u00b7 BABY" : ""))
				.toUpperCase(Locale.ROOT);
		centerText(g, label, x, y + 8, 0xE8E2DA);
	}

	private void drawIcon(class_332 g, String icon, double x, double y, double size,
			boolean dimmed) {
		// A blank or unparsable id, or one that resolves to air, falls back to a default item.
		class_2960 id = class_2960.method_12829(icon);
		class_1792 item = id == null ? class_1802.field_8529 : class_7923.field_41178.method_10223(id);
		drawIcon(g, new class_1799(item == class_1802.field_8162 ? class_1802.field_8529 : item), null, x, y, size, dimmed);
	}

	private void drawIcon(class_332 g, class_1799 icon, String choiceId, double x, double y, double size,
			boolean dimmed) {
		class_4587 m = g.method_51448();
		m.method_22903();
		m.method_22904(x, y, 0);
		float s = (float) (size / 16);
		m.method_22905(s, s, 1f);
		if (dimmed) RenderSystem.setShaderColor(0.55f, 0.55f, 0.55f, 1f);
		try {
			// Werewolf cards draw the wolf head model. One specific item is replaced by the
			// viewer's own skin face, base layer and overlay.
			if (choiceId != null && werewolfIcon(choiceId))
				drawWerewolfHead(g);
			else if (!icon.method_31574(class_1802.field_8575) || field_22787.field_1724 == null) g.method_51427(icon, -8, -8);
			else {
				class_2960 texture = field_22787.field_1724.method_3117();
				g.method_25293(texture, -7, -7, 14, 14, 8.0F, 8.0F, 8, 8, 64, 64);
				RenderSystem.enableBlend();
				g.method_25293(texture, -7, -7, 14, 14, 40.0F, 8.0F, 8, 8, 64, 64);
				RenderSystem.disableBlend();
			}
		} finally {
			// The shader tint is restored in finally, so a failed icon can't leave later drawing
			// dimmed.
			if (dimmed) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
			m.method_22909();
		}
	}

	/** Text helpers all record the smallest scale they drew at. */
	private void drawText(class_332 g, String text, int x, int y, int color) {
		// Every text helper records the pose scale first, then draws through MenuText's style and
		// the intro fade.
		noteText(g);
		g.method_27535(field_22793, MenuText.apply(text), x, y,
				MenuDraw.text(color, intro));
	}

	private void drawText(class_332 g, class_5481 text, int x, int y, int color) {
		noteText(g);
		g.method_35720(field_22793, text, x, y, MenuDraw.text(color, intro));
	}

	private void centerText(class_332 g, String text, int x, int y, int color) {
		noteText(g);
		g.method_27534(field_22793, MenuText.apply(text), x, y,
				MenuDraw.text(color, intro));
	}

	private void centerText(class_332 g, class_2561 text, int x, int y, int color) {
		noteText(g);
		g.method_27534(field_22793, MenuText.apply(text), x, y,
				MenuDraw.text(color, intro));
	}

	private void textAt(class_332 g, String text, double x, double y,
			float scale, int color, boolean shadow) {
		class_4587 m = g.method_51448();
		m.method_22903();
		m.method_22904(x, y, 0);
		m.method_22905(scale, scale, 1f);
		noteText(g);
		g.method_51439(field_22793, MenuText.apply(text), 0, 0,
				MenuDraw.text(color, intro), shadow);
		m.method_22909();
	}

	private void textCentered(class_332 g, String text, double cx, double y,
			float scale, int color) {
		textAt(g, text, cx - tw(text) * scale / 2, y, scale, color, true);
	}

	/** Tracks the smallest text scale drawn this frame. */
	private void noteText(class_332 g) {
		// Reads the pose matrix's m00, the horizontal scale while no rotation is applied.
		float k = g.method_51448().method_23760().method_23761().m00();
		if (k > 0f && k < textMin) textMin = k;
	}

	private int tw(String text) {
		return field_22793.method_27525(MenuText.apply(text));
	}

	private String trim(String text, int w) {
		// Negative widths are treated as 0.
		return field_22793.method_27523(text, Math.max(0, w));
	}

	private static String nice(String id) {
		// Capitalises the first letter and turns underscores into spaces. Example:
		// "wither_skeleton" becomes "Wither skeleton".
		return id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1).replace('_', ' ');
	}

	private static String head(String id) {
		// Ids with no entry show a player head, except ids ending in "_enderman", which share the
		// ender pearl.
		return switch (id) {
			case "skeleton", "stray" -> "minecraft:skeleton_skull";
			case "wither_skeleton" -> "minecraft:wither_skeleton_skull";
			case "zombie", "husk", "drowned" -> "minecraft:zombie_head";
			case "piglin", "piglin_brute", "zombified_piglin" -> "minecraft:piglin_head";
			case "werewolf", "moonbound" -> "minecraft:bone";
			case "enderman" -> "minecraft:ender_pearl";
			case "goblin", "goblin_trader", "vein_goblin_trader" -> "minecraft:emerald";
			default -> id.endsWith("_enderman") ? "minecraft:ender_pearl" : "minecraft:player_head";
		};
	}

	/** Contrast floor: lift dark colours toward white up to a minimum lightness. */
	static int readable(int rgb, float minLuminance) {
		// Lightness is (max + min) / 510. Darker colours mix toward white by (min - l)/(1 - l).
		// Example: 0x202020 has l ≈ 0.125, and a 0.55 floor mixes it about 49% toward white, to
		// roughly 0x8C8C8C.
		int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
		float l = (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b)))
				/ 510f;
		return l >= minLuminance ? rgb & 0xFFFFFF
				: MenuDraw.mix(0xFF000000 | rgb, 0xFFFFFFFF,
						(minLuminance - l) / (1 - l)) & 0xFFFFFF;
	}

	/** Opaque metal tone for the current theme. */
	static int metal() {
		// Fixed tones for the two named themes. Any other theme mixes its etching colour 45%
		// toward white.
		return switch (MenuTheme.name()) {
			case "Jet Black" -> 0xDDE1EA;
			case "Royal Gold" -> 0xFFD27A;
			default -> MenuDraw.mix(MenuTheme.etching(255), 0xFFFFFFFF, 0.45f)
					& 0xFFFFFF;
		};
	}

	private static int argb(int rgb, float k) {
		return OriginPedestalFx.argb(rgb, k);
	}

	/**
	 * A wheel entry. selected marks the card matching the current pick and is fixed when rebuild()
	 * creates it.
	 */
	private record Choice(String id, String name, String icon, boolean selected) {}

	private boolean werewolfIcon(String id) {
		// Applies only on the race and bloodline steps. An origin id that happens to match is
		// never treated as a werewolf card.
		return step > 0 && (id.equals("werewolf") || id.equals("moonbound"));
	}

	/** Werewolf head model: Bewitchment's when installed, else a built-in copy. */
	public static class_630 bewitchmentHead() {
		// Loads the head from the named mod's model class by reflection when that mod is
		// installed. Any reflective or linkage failure falls through to the built-in part tree on
		// a 128 by 64 texture.
		if (Grimwake.installed("bewitchment")) try {
			var provider = Class.forName(
					"moriyashiine.bewitchment.client.model.entity.living.WerewolfEntityModel");
			var data = (class_5607) provider.getMethod("getTexturedModelData").invoke(null);
			return data.method_32109().method_32086("neck");
		} catch (ReflectiveOperationException | LinkageError ignored) {
		}
		var data = new class_5609();
		var root = data.method_32111();
		var neck = wolfPart(root, "neck", 0, 0, false, -3.5f, -1.5f, -1f,
				7f, 5f, 5f, 0f, 0f, 0f, -0.2531f, 0f, 0f);
		var head = wolfPart(neck, "realHead2", 44, 0, false,
				-4f, -3f, -4.4f, 8f, 6f, 7f, 0f, -0.5f, -3.6f, 1.9199f, 0f, 0f);
		var upperLeft = wolfPart(head, "jawUpperLeft", 20, 36, false,
				-1f, -2f, -2f, 2f, 5f, 2f, 1.2f, -5.1f, -1.5f, 0f, 0f, -0.1396f);
		wolfPart(upperLeft, "upperTeethLeft01", 56, 37, false,
				-0.5f, 1f, -1.8f, 1f, 4f, 2f, 0.4f, -2.8f, -1f, 0f, 0f, 0f);
		wolfPart(upperLeft, "upperTeethLeft02", 63, 38, false,
				-2.27f, 1.4f, -1.4f, 3f, 0f, 1f, 0f, -3.2f, -1f, 0f, 0f, 0.1367f);
		var upperRight = wolfPart(head, "jawUpperRight", 20, 36, true,
				-1f, -2f, -2f, 2f, 5f, 2f, -1.2f, -5.1f, -1.5f, 0f, 0f, 0.1396f);
		wolfPart(upperRight, "upperTeethRight", 56, 37, true,
				-0.5f, 1f, -1.8f, 1f, 4f, 2f, -0.4f, -2.8f, -1f, 0f, 0f, 0f);
		var lowerJaw = wolfPart(head, "jawLower", 39, 37, false,
				-2f, -2.9f, -1.5f, 4f, 5f, 1f, 0f, -4.1f, -3f, 0f, 0f, 0f);
		var lowerTeethLeft = wolfPart(lowerJaw, "lowerTeeth01", 63, 41, false,
				-1.6f, 1.3f, -0.6f, 1f, 3f, 1f, 0f, -3.7f, 0.1f, 0f, 0f, 0f);
		wolfPart(lowerTeethLeft, "lowerTeeth02", 63, 41, false,
				0.6f, 1.3f, -0.7f, 1f, 3f, 1f, 0f, 0f, 0f, 0f, 0f, 0f);
		var leftEar = wolfPart(head, "lEar01", 70, 0, true,
				0f, -1f, -1.6f, 1f, 3f, 2f, 2.8f, -0.1f, 2.8f, 0.6981f, 0.1222f, -0.6981f);
		wolfPart(leftEar, "lEar02", 78, 0, true,
				-1.4f, 2f, -1.4f, 1f, 5f, 1f, -0.3f, -3f, -0.5f, 0.2269f, 0f, -0.2618f);
		var rightEar = wolfPart(head, "rEar01", 70, 0, false,
				-1f, -1f, -1.6f, 1f, 3f, 2f, -2.8f, -0.1f, 2.8f, 0.6981f, -0.1222f, 0.6981f);
		wolfPart(rightEar, "rEar02", 78, 0, false,
				0.4f, 2f, -1.4f, 1f, 5f, 1f, 0.3f, -3f, -0.5f, 0.2269f, 0f, 0.2618f);
		wolfPart(head, "lCheekFur", 26, 4, true,
				0f, -0.8f, -3.3f, 0f, 6f, 5f, 3.5f, -0.5f, -0.6f, 0.1222f, -0.0873f, -0.5236f);
		wolfPart(head, "rCheekFur", 26, 4, false,
				0f, -0.8f, -3.3f, 0f, 6f, 5f, -3.5f, -0.5f, -0.6f, 0.1222f, 0.0873f, 0.5236f);
		wolfPart(head, "snout", 29, 35, false,
				-1.5f, -3.2f, -2f, 3f, 5f, 2f, 0f, -4.2f, -0.1f, 0.182f, 0f, 0f);
		neck.method_32117("fur01", class_5606.method_32108().method_32101(90, 0)
				.method_32098(-3.5f, 2f, 0f, 7f, 7f, 2f, new class_5605(0.1f, 0.1f, 0.1f)),
				class_5603.method_32091(0f, 0f, -2.9f, 1.7453f, 0f, 0f));
		return class_5607.method_32110(data, 128, 64).method_32109().method_32086("neck");
	}

	private static class_5610 wolfPart(class_5610 parent, String name, int u, int v, boolean mirrored,
			float x, float y, float z, float width, float height, float depth,
			float pivotX, float pivotY, float pivotZ, float pitch, float yaw, float roll) {
		// One cuboid part under parent, at texture offset (u, v) and optionally mirrored, with its
		// pivot and rotation in radians.
		return parent.method_32117(name, class_5606.method_32108().method_32101(u, v)
				.method_32106(mirrored).method_32097(x, y, z, width, height, depth),
				class_5603.method_32091(pivotX, pivotY, pivotZ, pitch, yaw, roll));
	}

	private void drawWerewolfHead(class_332 g) {
		if (werewolfIconHead == null) werewolfIconHead = bewitchmentHead();
		// With no player the colour is -1, which selects the single untinted texture in
		// drawWolfHead.
		drawWolfHead(g, werewolfIconHead, field_22787.field_1724 == null ? -1
				: WerewolfColorClient.color(field_22787.field_1724.method_5667()),
				22f);
	}

	public static void drawWolfHead(class_332 g, class_630 head, int color, float scale) {
		// Flushes pending drawing first. Then it draws a base pass, and a tinted overlay pass only
		// for a colour of 0 or more, flushing after each so every texture's buffer draws in order.
		g.method_51452();
		class_4587 matrices = g.method_51448();
		matrices.method_22903();
		try {
			matrices.method_46416(0f, 1f, 180f);
			matrices.method_22905(scale, scale, -scale);
			// Flipped on z and tilted 15 degrees so the head faces the viewer. The pose is popped
			// in finally even if rendering fails.
			matrices.method_22907(class_7833.field_40716.rotationDegrees(-15f));
			class_2960 texture = color < 0
					? WEREWOLF_ICON_TEXTURE
					: new class_2960("grimwake_reborn",
							"textures/gui/besmirchment_werewolf_untinted.png");
			head.method_22698(matrices, g.method_51450().getBuffer(
					class_1921.method_23578(texture)),
					15728880, class_4608.field_21444);
			g.method_51452();
			if (color >= 0) {
				head.method_22699(matrices, g.method_51450().getBuffer(
						class_1921.method_23578(new class_2960(
								"grimwake_reborn", "textures/gui/besmirchment_werewolf_tinted.png"))),
						15728880, class_4608.field_21444,
						((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f,
						(color & 255) / 255f, 1f);
				g.method_51452();
			}
		} finally {
			matrices.method_22909();
		}
	}

	/**
	 * One step chip. The text sent to the base button is the label and pick joined, while drawing
	 * splits them so only the pick is trimmed.
	 */
	private final class ChipButton extends class_4185 {

		final int index;
		final String label;
		final String pick;
		private float hov;
		private long last;

		ChipButton(int x, int y, int w, int h, int index, String label,
				String pick, Runnable action) {
			super(x, y, w, h, class_2561.method_43470(pick.isEmpty() ? label
					: label + " \u00b7 " + pick), b -> action.run(), field_40754);
			this.index = index;
			this.label = label;
			this.pick = pick;
		}

		@Override
		public void method_48579(class_332 g, int mx, int my, float delta) {
			long now = class_156.method_658();
			// The first frame assumes 16 ms, and the gap is capped at 100 ms so the hover ease
			// stays smooth.
			float dt = last == 0 ? 16 : Math.min(100, now - last);
			last = now;
			// Inactive chips never show hover, so later steps stay flat.
			boolean over = field_22763 && (method_49606() || method_25370());
			hov = Performance.menuMotion()
					? MenuDraw.approach(hov, over ? 1f : 0f, dt, 60) : over ? 1f : 0f;
			int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
			MenuDraw.panel(g, OriginScreen.this.field_22793, x, y, w, h,
					MenuTheme.glass(field_22763 ? (int) (180 + hov * 58) : 80),
					false, intro);
			if (hov > 0.02f)
				MenuDraw.polygon(g, new double[][] {
						{ x + 5, y + 1 }, { x + 7, y + 1 },
						{ x + 2, y + h - 1 }, { x, y + h - 1 } },
						MenuDraw.fade(((int) (hov * 224)) << 24 | accent, intro));
			int col = field_22763 ? MenuDraw.mix(0xFFDDD8D0,
					0xFF000000 | accent, hov) & 0xFFFFFF : 0x6F6A66;
			int ty = y + (h - 8) / 2;
			if (pick.isEmpty()) {
				textCentered(g, label, x + w / 2.0, ty, 1f, col);
				return;
			}
			float w1 = tw(label), w2 = tw(" \u00b7 ") * 0.9f;
			float maxP = Math.max(0, w - 16 - w1 - w2);
			// the step label stays whole; the pick is trimmed to fit
			String shown = trim(pick, (int) (maxP / 0.9f));
			float pw = tw(shown) * 0.9f;
			float tx = x + w / 2f - (w1 + w2 + pw) / 2f;
			// Picks of steps still ahead are grey. The origin pick uses the picked origin's own
			// colour, and the race and body picks use the screen accent.
			int pc = index > step ? 0x8C867E
					: index == 0 ? (origin.isEmpty() ? 0xA8A29A
							: OriginScreen.readable(
									origin().map(OriginScreen.this::accentOf)
											.orElse(accent), 0.6f))
					: readable(accent, 0.62f);
			textAt(g, label, tx, ty, 1f, col, true);
			textAt(g, " \u00b7 ", tx + w1, ty + 1, 0.9f, 0x8C867E, true);
			textAt(g, shown, tx + w1 + w2, ty + 1, 0.9f, pc, true);
		}
	}

	/** TEXT and THEME share one band, each its own button. */
	private final class TrayButton extends class_4185 {

		final boolean theme;
		final boolean label;
		TrayButton partner;
		private float hov;
		private long last;

		TrayButton(int x, int y, int w, int h, boolean theme, boolean label,
				String message, Runnable action) {
			super(x, y, w, h, class_2561.method_43470(message), b -> action.run(), field_40754);
			this.theme = theme;
			this.label = label;
		}

		@Override
		public void method_48579(class_332 g, int mx, int my, float delta) {
			long now = class_156.method_658();
			float dt = last == 0 ? 16 : Math.min(100, now - last);
			last = now;
			boolean over = field_22763 && (method_49606() || method_25370());
			hov = Performance.menuMotion()
					? MenuDraw.approach(hov, over ? 1f : 0f, dt, 60)
					: over ? 1f : 0f;
			int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
			// Only TEXT has a partner set, so the band is drawn once, before THEME draws over its
			// half.
			if (!theme && partner != null) { // one band under both, a seam between them
				int x1 = partner.method_46426() + partner.method_25368();
				MenuDraw.polygon(g, new double[][] { { x + 6, y }, { x1, y },
						{ x1 - 6, y + h }, { x, y + h } },
						MenuDraw.fade(MenuTheme.glass(192), intro));
				var band = OriginPedestalFx.Mesh.begin(g);
				int brim = OriginScreen.argb(metal(), 0.45f * intro);
				band.line(x + 6, y, x1, y, 0.6, brim).line(x1, y, x1 - 6, y + h, 0.6, brim)
						.line(x1 - 6, y + h, x, y + h, 0.6, brim).line(x, y + h, x + 6, y, 0.6, brim);
				band.rect(x + w, y + 3, x + w + 1, y + h - 3, MenuDraw.fade(MenuTheme.etching(85), intro));
				band.end();
			}
			if (hov > 0.02f)
				g.method_25294(x + (theme ? 1 : 6), y + 1, x + w - (theme ? 6 : 1), y + h - 1,
						MenuDraw.fade(((int) (hov * 38)) << 24 | accent, intro));
			int col = MenuDraw.mix(0xFFDDD8D0, 0xFF000000 | accent, hov) & 0xFFFFFF;
			double cx = x + (theme ? 6 : 10);
			if (label) { // small caption before the value
				String cap = theme ? "THEME" : "TEXT";
				textAt(g, cap, cx, y + 5, 0.75f, 0x8C867E, true);
				cx += Math.ceil(tw(cap) * 0.75f) + 4;
			}
			if (theme) { // the theme's colour swatch before its name
				// A theme whose glass colour is black gets a near-black swatch so it stays
				// visible.
				int tint = MenuTheme.glass(255) & 0xFFFFFF;
				g.method_25294((int) cx, y + 4, (int) cx + 7, y + 11,
						MenuDraw.fade(0xFF000000 | (tint == 0 ? 0x0A0A0A : tint), intro));
				var rim = OriginPedestalFx.Mesh.begin(g);
				rim.outline(cx, y + 4, 7, 7, 0.8, OriginScreen.argb(MenuTheme.etching(255), intro));
				rim.end();
				cx += 10;
			}
			textAt(g, theme ? MenuTheme.name() : MenuText.name(), cx, y + 4, 1f, col, true);
		}
	}

	/**
	 * One wheel card. Its widget bounds cover the whole wheel square, so the polar hit test
	 * decides hover and clicks. Every flag is computed at construction, and a change in caps or
	 * locks shows only after rebuild().
	 */
	private final class ArcButton extends class_4185 {

		final Choice choice;
		final double outer;
		final double inner;
		final double start;
		final double end;
		final double cx;
		final double cy;
		final int ix;
		final int iy;
		final int ownAccent;
		final double[][][] fills;
		final double[][][] borders;
		final class_1799 icon;
		final boolean locked;
		final boolean crossed;
		final boolean warningStyle;
		final boolean sealed;
		final boolean yours;
		final String reason;
		final String note;
		float hoverT;
		float selectT;
		Place place;

		ArcButton(Choice choice, double outer, double inner, double start,
				double end) {
			super(OriginScreen.this.arcX, OriginScreen.this.arcY, OriginScreen.this.arcSize,
					OriginScreen.this.arcSize, class_2561.method_43470(choice.name),
					b -> OriginScreen.this.choose(choice), field_40754);
			this.choice = choice;
			this.outer = outer;
			this.inner = inner;
			this.start = start;
			this.end = end;
			// Centre of the card at its middle angle and middle radius, used for the icon and
			// label placement.
			double mid = (start + end) / 2;
			double r = (outer + inner) / 2;
			cx = arcX + r * Math.cos(mid);
			cy = arcY + arcSize + r * Math.sin(mid);
			ix = (int) cx;
			iy = (int) cy;
			crossed = OriginScreen.this.crossed(choice.id);
			// A card is locked when it's a disallowed origin or a crossed race. It is sealed when
			// locked and also emblem-eligible, so an origin blocked only by a non-editable context
			// is locked but not sealed.
			locked = step == 0 && !allowed(choice.id) || crossed;
			warningStyle = step < 2 && emblemEligible(choice.id);
			sealed = locked && emblemEligible(choice.id);
			reason = sealed ? reasonTag(choice.id) : "";
			yours = OriginScreen.this.yours(choice.id);
			// The race note appears only on the race step and never on a sealed card.
			note = step == 1 && !sealed ? raceNote(choice.id) : "";
			ownAccent = step == 0 ? originById(choice.id)
					.map(OriginScreen.this::accentOf).orElse(accent) : accent;
			class_2960 id = class_2960.method_12829(choice.icon);
			class_1792 item = id == null ? class_1802.field_8529 : class_7923.field_41178.method_10223(id);
			icon = new class_1799(item == class_1802.field_8162 ? class_1802.field_8529 : item);
			selectT = choice.selected ? 1f : 0f;
			// Precompute the card outline once: outer arc forward, inner arc back.
			int segments = 12;
			double[][] verts = new double[(segments + 1) * 2][2];
			for (int i = 0; i <= segments; i++) {
				double a = start + (end - start) * i / segments;
				verts[i] = new double[] { arcX + outer * Math.cos(a),
						arcY + arcSize + outer * Math.sin(a) };
				a = end - (end - start) * i / segments;
				verts[segments + 1 + i] = new double[] { arcX + inner * Math.cos(a),
						arcY + arcSize + inner * Math.sin(a) };
			}
			fills = new double[segments][][];
			for (int i = 0; i < segments; i++)
				fills[i] = new double[][] { verts[i], verts[i + 1],
						verts[2 * segments - i], verts[2 * segments + 1 - i] };
			// A thin quad along each outline edge for the border.
			borders = new double[verts.length][][];
			// Each edge becomes a 1-pixel-wide quad, offset 0.5 pixels along the edge normal on
			// each side. The length is floored so a zero-length edge doesn't divide by zero.
			for (int i = 0; i < verts.length; i++) {
				double[] p = verts[i], q = verts[(i + 1) % verts.length];
				double dx = q[0] - p[0], dy = q[1] - p[1];
				double len = Math.max(0.001, Math.hypot(dx, dy));
				double nx = -dy / len * 0.5, ny = dx / len * 0.5;
				borders[i] = new double[][] { { p[0] + nx, p[1] + ny },
						{ q[0] + nx, q[1] + ny }, { q[0] - nx, q[1] - ny },
						{ p[0] - nx, p[1] - ny } };
			}
		}

		/** Width the picked and yours marks add in front of the name. */
		int marks() {
			// 5 pixels for the picked check and 5 for the yours mark. place() widens the label
			// plate by the same amount.
			return (choice.selected ? 5 : 0) + (yours ? 5 : 0);
		}

		@Override
		public boolean method_25405(double x, double y) {
			// The pivot is the wheel's bottom-left corner, so angles run from -π/2 (straight up)
			// to 0 (right). Radius and angle must both fall in the card's bounds.
			double dx = x - arcX, dy = y - (arcY + arcSize);
			double r = Math.hypot(dx, dy);
			double a = Math.atan2(dy, dx);
			return field_22764 && r >= inner && r <= outer && a >= start && a <= end;
		}

		@Override
		protected boolean method_25361(double x, double y) {
			// Only active cards take clicks, though hover still works on inactive ones.
			return field_22763 && method_25405(x, y);
		}

		@Override
		public void method_48579(class_332 g, int mx, int my, float delta) {
			// Hover comes from the polar test, replacing the base class's rectangle test over the
			// whole square.
			field_22762 = method_25405(mx, my);
			boolean focus = field_22762 || method_25370();
			boolean motion = Performance.menuMotion();
			hoverT = motion ? MenuDraw.approach(hoverT, focus ? 1f : 0f, frameMs, 70)
					: focus ? 1f : 0f;
			float h = hoverT;
			float f = intro;
			boolean sel = choice.selected;
			// Dimmed when locked but not sealed, or when the selection is locked and this isn't
			// the picked card. Sealed cards use their own red style instead.
			boolean dim = !sealed && (locked || selectionLocked() && !sel);
			// the picked card's border pulses slowly
			float pulse = sel && motion ? 0.78f + 0.22f
					* (float) Math.sin(class_156.method_658() / 320.0) : 1f;
			int own = readable(ownAccent, 0.52f);
			var mesh = OriginPedestalFx.Mesh.begin(g);
			mesh.polys(fills, MenuDraw.fade(MenuTheme.glass(!sealed && !dim
					? (int) (184 + h * 48) : 144), f));
			if (warningStyle)
				mesh.polys(fills, MenuDraw.fade(((int) (48 + h * 24)) << 24 | 0xB0233F, f));
			int border = warningStyle ? ((int) (156 + h * 64)) << 24 | 0xD84A62
					: sel ? ((int) (255 * pulse)) << 24 | own
							: h > 0.02f ? ((int) (255 * (0.4f + 0.6f * h))) << 24 | own
									: MenuTheme.etching(90);
			mesh.polys(borders, MenuDraw.fade(border, f));
			Place p = place;
			// A card with no placement draws only its fill and border.
			if (p == null) {
				mesh.end();
				return;
			}
			// the icon lifts slightly on hover
			double iconY = p.top - h * 1.5;
			float halo = sealed ? 0 : (sel ? 0.28f : 0) + h * 0.32f;
			if (halo > 0.01f)
				mesh.halo(cx, iconY + p.sz / 2.0, p.sz * 0.95, own, halo * f, 16);
			if (!p.lines.isEmpty()) {
				double pw = p.lw, ph = p.lh + 3, px = cx - pw / 2, py = p.ly - 1.5;
				mesh.plate(px, py, pw, ph, sealed ? argb(0x3A0A12, 0.92f * f)
						: MenuDraw.fade(MenuTheme.glass(236), f));
				mesh.outline(px, py, pw, ph, 0.6, sealed ? argb(0xE03B61, 0.80f * f)
						: sel ? argb(own, f)
								: h > 0.02f ? argb(own, 0.8f * h * f)
										: argb(MenuTheme.etching(255), 0.35f * f));
			}
			mesh.end();
			drawIcon(g, icon, choice.id, cx, iconY + p.sz / 2.0, p.sz * (1 + 0.06 * h),
					sealed || dim);
			if (!sealed && step == 0 && OriginPedestalFx.tideId(choice.id))
				OriginPedestalFx.tideFish(g, cx, iconY + p.sz / 2.0, p.sz * 0.78,
						f * (dim ? 0.45f : 1f), h);
			if (sealed) {
				int s = Math.max(9, Math.min(14, p.sz / 2));
				emblem(g, cx + p.sz * 0.32 - s / 2.0, p.top + p.sz * 0.70 - s / 2.0, s);
			}
			if (p.lines.isEmpty()) return;
			int col = sealed ? 0xFF8F99 : dim ? 0xA8A29A
					: sel ? 0xFFFFFF : MenuDraw.mix(0xFFD8D2CA, 0xFFFFFFFF, h) & 0xFFFFFF;
			double y = p.ly;
			// Centres the name in the space right of the marks by shifting half their width.
			double dx = marks() / 2.0; // the name shifts right past the marks
			for (String line : p.lines) {
				OriginScreen.this.textCentered(g, line, cx + dx, y, p.sc, col);
				y += 8 * p.sc + 1;
			}
			double gx = cx - p.lw / 2 + 2;
			if (sel) {
				textAt(g, "\u2714", gx, p.ly, 0.75f, own, false);
				gx += 5;
			}
			if (yours)
				textAt(g, "\u2666", gx, p.ly, 0.75f, metal(), false);
			String line = sealed ? reason : note;
			if (!line.isEmpty()) {
				// The second line's scale stays between 0.60 and 0.75, sized to the plate or at
				// least 44 pixels.
				float ls = Math.max(0.60f, Math.min(0.75f, (float) Math.max(p.lw, 44.0)
						/ Math.max(1, tw(line))));
				OriginScreen.this.textCentered(g, line, cx, y + 1, ls,
						sealed ? 0xFF7B88 : 0xA8A29A);
			}
		}
	}

	/** Icon size, position and label layout inside one card. */
	private record Place(int sz, double top, List<String> lines, float sc,
			double ly, double lw, double lh) {}

	/** Gives every card the same icon size: the smallest that fits, or the floor. */
	private void placeAll() {
		// The first pass measures each card's best icon size, and the smallest sets a shared size
		// for all. That size never drops below 24, 20 or 16 pixels depending on the band. Example:
		// bests of 28, 24 and 20 in a tall band give 24 for every card.
		boolean tall = band - 6 >= 50;
		int min = 99;
		for (ArcButton b : cells) min = Math.min(min, place(b, tall, 0).sz);
		int fixed = Math.max(min == 99 ? 0 : min, tall ? 24 : band >= 36 ? 20 : 16);
		for (ArcButton b : cells) b.place = place(b, tall, fixed);
	}

	/** Largest icon and legible scale whose whole stamp fits inside the card. */
	private Place place(ArcButton b, boolean tall, int fixed) {
		// The search tries a 0.875 scale floor first, then the smallest scale. Within each it goes
		// from large icons down, one line before two, large scales first, and vertical shifts of
		// 0, ±3 and ±6. The first layout whose icon box (inset 1.5) and label box (allowed 1.5
		// over) fit the card wins.
		double plate = 8 + b.marks();
		// a second line for the sealed reason or the race note
		double extra = b.sealed || !b.note.isEmpty() ? 8 : 0;
		String name = b.choice.name;
		int[] sizes = fixed > 0 ? new int[] { fixed }
				: tall ? new int[] { 32, 28, 24, 20 } : new int[] { 24, 20, 16 };
		// The two-line form splits the words in half.
		String[] words = name.split(" ");
		List<List<String>> forms = new ArrayList<>();
		forms.add(List.of(name));
		if (words.length > 1) {
			// Splits the words into halves, the first half taking the extra word. Example: three
			// words give two, then one.
			int k = (words.length + 1) / 2;
			forms.add(List.of(
					String.join(" ", Arrays.copyOfRange(words, 0, k)),
					String.join(" ", Arrays.copyOfRange(words, k, words.length))));
		}
		float[] scales = tall ? new float[] { 1f, 0.875f, 0.75f }
				: new float[] { 1f, 0.875f, 0.75f, 0.625f };
		// First pass only tries scales down to 0.875, the second goes to the smallest.
		for (float floor : new float[] { 0.875f, scales[scales.length - 1] })
			for (int sz : sizes)
				for (List<String> lines : forms)
					for (float sc : scales) {
						if (sc < floor) continue;
						double lw = widest(lines) * sc + plate;
						double lh = lines.size() * 8 * sc + (lines.size() - 1);
						double stack = sz + 2 + lh + extra;
						for (int shift : new int[] { 0, -3, 3, -6, 6 }) {
							double top = b.cy - stack / 2 + shift;
							if (!boxIn(b, b.cx - sz / 2.0, top, b.cx + sz / 2.0,
									top + sz, 1.5)) continue;
							if (!boxIn(b, b.cx - lw / 2, top + sz + 1,
									b.cx + lw / 2, top + sz + 2 + lh + extra, -1.5))
								continue;
							return new Place(sz, top, lines, sc, top + sz + 2, lw, lh);
						}
					}
		// When no layout fits, it uses the floor size and the smallest scale with the two-line
		// form. Each line is trimmed to the ring's thickness × 1.05, at least 10 pixels, in
		// unscaled units.
		int sz = fixed > 0 ? fixed : tall ? 20 : 16;
		float sc = scales[scales.length - 1];
		List<String> lines = new ArrayList<>();
		for (String line : forms.get(forms.size() - 1)) {
			String cut = trim(line, (int) (Math.max(10, (b.outer - b.inner) * 1.05) / sc));
			// A line trimmed below four characters, or below its own length if shorter, is
			// dropped.
			if (cut.length() >= Math.min(4, line.length())) lines.add(cut);
		} // lines trimmed below four letters are dropped
		double lh = lines.isEmpty() ? 0 : lines.size() * 8 * sc + (lines.size() - 1);
		double top = b.cy - (sz + 2 + lh) / 2;
		return new Place(sz, top, lines, sc, top + sz + 2,
				lines.isEmpty() ? 0 : widest(lines) * sc + plate, lh);
	}

	private double widest(List<String> lines) {
		int w = 0;
		for (String l : lines) w = Math.max(w, tw(l));
		return w;
	}

	/** Whether the box's corners and edge midpoints lie inside the card, inset by the margin. */
	private boolean boxIn(ArcButton c, double x0, double y0, double x1, double y1,
			double margin) {
		// Checks the four corners and the top and bottom midpoints, which catches a box crossing
		// the curved outer edge between corners.
		return inCard(c, x0, y0, margin) && inCard(c, x1, y0, margin)
				&& inCard(c, x0, y1, margin) && inCard(c, x1, y1, margin)
				&& inCard(c, (x0 + x1) / 2, y0, margin)
				&& inCard(c, (x0 + x1) / 2, y1, margin);
	}

	private boolean inCard(ArcButton c, double px, double py, double m) {
		double dx = px - arcX, dy = py - (arcY + arcSize);
		double r = Math.hypot(dx, dy), a = Math.atan2(dy, dx);
		// The pixel margin m becomes an angle m/r at that radius. Example: m = 1.5 at r = 100
		// trims 0.015 radians from each angular edge.
		return r >= c.inner + m && r <= c.outer - m
				&& a >= c.start + m / r && a <= c.end - m / r;
	}
}
