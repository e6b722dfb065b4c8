/*
 * Builds a floating menu out of display and interaction entities spawned in front of a player,
 * then runs it: a tarot page for choosing and reshuffling earned powers, ability and borrowed-eye
 * pages, and a trade variant where another player offers three cards. show and offerTrade create a
 * Menu, work out its frame, and spawn every part through spawn, which tags the part and records
 * it; each interaction entity's action id goes into the menu's buttons map. The UseEntityCallback
 * registered in initialize sends clicks on tagged entities to click, which runs clickNow inside
 * keeping so that a redraw reuses the remembered Home; clickNow then dispatches on the action id.
 * tick, called with the server, closes menus whose owner left, moved off or timed out, refreshes
 * eye cards and tarot labels, and ends the dealing animation. Menus, homes, appearance rolls, deal
 * timers and placements sit in static UUID-keyed maps that stop clears, while theme choices
 * persist through the Themes saved state.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1675;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3966;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.server.MinecraftServer;

public final class HollowHarvestWorldMenu {
	/**
	 * The name holds a title line and an optional detail line, split on the first newline by
	 * abilityCard and priced; action is the id clickNow dispatches on.
	 */
	private record Button(int action, class_1792 item, String name) {
	}

	/**
	 * Mutable state of one open menu for one owner; every spawned entity and every clickable
	 * hitbox of the menu is tracked here so close and refreshEyes can remove them together.
	 */
	private static final class Menu {
		/**
		 * sponsor stays null for a player's own menus; offerTrade sets it, which switches
		 * validMenu and clickNow to the trade rules.
		 */
		UUID owner, sponsor;
		class_3218 world;
		/**
		 * origin is the centre of the menu plane; point places x along right, y straight up and
		 * depth along forward, so negative depth sits nearer the viewer.
		 */
		class_243 origin, forward, right;
		float yaw;
		int page;
		/**
		 * expires is the time at which tick closes the menu; after is the earliest time clickNow
		 * accepts another click, pushed 4 past each accepted one.
		 */
		long expires, after;
		List<HollowHarvestTarot.Offer> tradeCards = List.of();
		List<HollowHarvestOrigin.EyeTarget> eyes = List.of();
		/**
		 * Next time tick compares the shown eye targets with fresh ones on the eyes page.
		 */
		long eyeRefresh;
		/**
		 * The tarot caches start at -1, and tarotStatus at an empty string that no real status
		 * equals, so the first refreshTarotPresentation writes every label.
		 */
		int tarotBackCount = -1;
		int tarotCost = -1;
		int tarotCooldown = -1;
		int tarotOfferCount;
		long tarotRefresh;
		String tarotStatus = "";
		HollowHarvestTarotLayout.Theme theme = HollowHarvestTarotLayout.Theme.JADE;
		int tarotPumpkins = -1;
		int tarotHosts = -1;
		int counterMascot;
		/**
		 * stacked picks the stacked hand over the row layout; dealing is true only in row layout
		 * while the time is before dealUntil, and it hides card faces and hitboxes.
		 */
		boolean stacked = true, dealing;
		long dealUntil;
		/**
		 * Receives the decorative fourth card back that cards spawns in stacked layout.
		 */
		final List<class_1297> tarotBacks = new ArrayList<>();
		/**
		 * Text displays created once by tarotPage and then rewritten in place by updateTarotLabel
		 * rather than respawned.
		 */
		class_8113.class_8123 tarotCostLabel, tarotCooldownLabel, tarotStatusLabel, tarotPumpkinLabel, tarotHostLabel;
		/**
		 * Maps an interaction entity's UUID to the eye target it selects; clickNow checks this
		 * before the action ranges.
		 */
		final Map<UUID, UUID> eyeButtons = new HashMap<>();
		/**
		 * Every entity spawned for this menu, in spawn order; close and refreshEyes remove them
		 * and loaded treats tagged entities missing from every list as leftovers.
		 */
		final List<class_1297> parts = new ArrayList<>();
		/**
		 * Maps an interaction entity's UUID to its action id; only entities in this map count as
		 * clickable.
		 */
		final Map<UUID, Integer> buttons = new HashMap<>();
	}

	/**
	 * Added to every spawned part; the use callback and loaded recognise menu entities by it.
	 */
	public static final String TAG = "hollow_harvest.world_menu";
	public static final int COUNTER_MASCOT_COUNT = 5;
	/**
	 * Action id of the two badge hitboxes on the tarot page; clickNow advances the mascot and
	 * redraws.
	 */
	public static final int COUNTER_MASCOT_ACTION = 648;
	public static final String COUNTER_MASCOT_NBT = "hh_counter_mascot";
	/**
	 * At most one menu per player: show and offerTrade close any existing menu before registering
	 * a new one.
	 */
	private static final Map<UUID, Menu> MENUS = new HashMap<>();

	public record Home(class_3218 world, class_243 feet, float yaw) {
	}

	/**
	 * Anchor position and facing last used for each player, reused by home while the same player
	 * is in a keeping scope.
	 */
	private static final Map<UUID, Home> HOMES = new HashMap<>();
	/**
	 * UUID of the player whose click or delayed redraw is running; null outside any keeping call.
	 */
	private static UUID keeping;

	/**
	 * Sets keeping for the duration of task and restores the previous value in finally, so nested
	 * calls and exceptions leave the outer value intact.
	 */
	public static void keeping(UUID owner, Runnable task) {
		UUID before = keeping;
		keeping = owner;
		try {
			task.run();
		} finally {
			keeping = before;
		}
	}

	// While re-rendering for the same nearby player, the previous anchor (and facing, on the same page) is kept.
	public static Home home(class_3222 player, boolean samePage) {
		// The old anchor is reused only inside that player's own keeping scope, in the same world,
		// and while the distance check against 144 passes.
		Home old = HOMES.get(player.method_5667());
		boolean keep = player.method_5667().equals(keeping) && old != null && old.world() == player.method_51469()
				&& old.feet().method_1025(player.method_19538()) < 144;
		// Three outcomes: reuse the old Home unchanged on the same page; take the current world
		// and feet with the old yaw on another page; otherwise snapshot world, feet and yaw
		// afresh. The result is stored either way.
		Home home = !keep ? new Home(player.method_51469(), player.method_19538(), player.method_36454())
				: samePage ? old : new Home(player.method_51469(), player.method_19538(), old.yaw());
		HOMES.put(player.method_5667(), home);
		return home;
	}

	/**
	 * stacked is the layout flag; colorsRoll and layoutRoll are world times stamped by changeTheme
	 * and cycleLayout and returned by diceRoll.
	 */
	private record Appearance(boolean stacked, long colorsRoll, long layoutRoll) {
	}

	/**
	 * Upper bound on APPEARANCE entries before remember evicts the oldest.
	 */
	private static final int THEME_PREFERENCE_CAP = 4096;
	/**
	 * Insertion-ordered so remember can drop the first-added player once the cap is passed;
	 * re-putting an existing key keeps its old position. Held in memory only and cleared by stop.
	 */
	private static final LinkedHashMap<UUID, Appearance> APPEARANCE = new LinkedHashMap<>();
	/**
	 * Time until which a row-layout menu plays the dealing animation; set after a reshuffle that
	 * spent dread or a free reroll, removed when tick ends the deal, by cycleLayout and by
	 * disconnect.
	 */
	private static final Map<UUID, Long> DEAL_UNTIL = new HashMap<>();
	private record Placement(int action, class_3218 world, long expires) {
	}
	/**
	 * Pending placement actions consumed once by takePlacement; show, disconnect and tick's
	 * stale-entry sweep remove them.
	 */
	private static final Map<UUID, Placement> PLACEMENT = new HashMap<>();
	/**
	 * Page numbers 4 to 6 are drawn by their own methods in abilityPage, while pages 1 to 3 use
	 * PAGES.
	 */
	private static final int EYES_PAGE = 4;
	private static final int RITUALS_PAGE = 5;
	private static final int CHALK_PAGE = 6;
	private static final int PAGE_COUNT = CHALK_PAGE + 1;
	/**
	 * Rows are ability pages 1 to 3, indexed page - 1 by abilityPage; a row of three buttons is
	 * laid out in the left column only.
	 */
	private static final Button[][] PAGES = {{
			new Button(1, class_1802.field_8884, "Awaken\nLight your soul"),
			new Button(2, class_1802.field_8693, "Lantern Sentry\n12 dread · 8s"),
			new Button(3, class_1802.field_8449, "Borrowed Eye\nChoose pumpkin / host"),
			new Button(4, class_1802.field_8634, "Moon Step\n20 dread · 20s"),
			new Button(5, class_1802.field_17518, "Pumpkin Patch\n22 dread · 14s"),
			new Button(6, class_1802.field_8070, "Hundred Faces\n25 dread · 18s")
	}, {
			new Button(7, class_1802.field_8184, "Toggle Lure\nSelected pumpkin eye"),
			new Button(8, class_1802.field_8719, "Release Host\nOldest owned host"),
			new Button(9, class_1802.field_17518, "Snapping Jaw\n8 dread · 12s"),
			new Button(10, class_1802.field_27070, "Close Borrowed Eye\nReturn to your body"),
			new Button(11, class_1802.field_8694, "Decoy Scarecrow\nRaise / swap"),
			new Button(12, class_1802.field_8288, "Second Decoy\nOwned limit: 2")
	}, {
			new Button(20, class_1802.field_17519, "Carved Pumpkin\nWear the carved face"),
			new Button(21, class_1802.field_8693, "Jack o' Lantern\nWear the burning face"),
			new Button(22, class_1802.field_17518, "Whole Pumpkin\nWear the harvest face")
	}};

	/**
	 * Initialises the subsystems this menu calls into, then registers the entity-use callback that
	 * forwards clicks on menu parts.
	 */
	public static void initialize() {
		HollowHarvestTarotArtwork.initialize();
		HollowHarvestDice.initialize();
		HollowHarvestBookNetwork.initialize();
		HollowHarvestPumpkinControls.initialize();
		HollowHarvestChalk.initialize();
		HollowHarvestRitualScarecrows.initialize();
		HollowHarvestTarot.initialize();
		HollowHarvestTrade.initialize();
		UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
			// Untagged entities get one result and are left alone; any tagged part gets the other
			// result even when the world, player or hand check stops the click from reaching
			// click.
			if (!entity.method_5752().contains(TAG))
				return class_1269.field_5811;
			if (!world.method_8608() && player instanceof class_3222 owner && hand == class_1268.field_5808)
				click(owner, entity);
			return class_1269.field_5812;
		});
	}

	/**
	 * Toggles in a cycle: open pumpkin controls give way to the tarot page, an open menu gives way
	 * to pumpkin controls, and with neither open the tarot page is shown. A player failing
	 * permitted has all menu state cleared instead.
	 */
	public static void openOrNext(class_3222 owner) {
		if (!permitted(owner)) {
			HollowHarvestWorldMenu.disconnect(owner.method_5667());
			return;
		}
		if (HollowHarvestPumpkinControls.isOpen(owner)) {
			HollowHarvestPumpkinControls.close(owner);
			show(owner, 0);
		} else if (MENUS.containsKey(owner.method_5667())) {
			close(owner.method_5667());
			HollowHarvestPumpkinControls.open(owner);
		} else
			show(owner, 0);
	}

	/**
	 * Only page 0, the tarot page, is built here; any other page closes the menu and opens the
	 * pumpkin controls instead.
	 */
	private static void show(class_3222 owner, int page) {
		if (page != 0) {
			close(owner.method_5667());
			HollowHarvestPumpkinControls.open(owner);
			return;
		}
		// Read before close removes the entry: true when a menu was already open, which lets home
		// keep the previous anchor and facing during a redraw.
		boolean samePage = MENUS.containsKey(owner.method_5667());
		close(owner.method_5667());
		PLACEMENT.remove(owner.method_5667());
		Menu menu = new Menu();
		menu.owner = owner.method_5667();
		menu.world = owner.method_51469();
		menu.page = page;
		// The menu lives 1200 time units from now before tick closes it.
		menu.expires = owner.method_5682().method_30002().method_8510() + 1200;
		menu.theme = theme(owner);
		menu.stacked = stacked(owner);
		menu.dealUntil = DEAL_UNTIL.getOrDefault(menu.owner, 0L);
		// Dealing only applies in row layout and only while the stored deal time is still ahead;
		// stacked menus never deal.
		menu.dealing = !menu.stacked && menu.dealUntil > owner.method_5682().method_30002().method_8510();
		menu.counterMascot = counterMascot(owner);
		Home home = home(owner, samePage);
		// forward is the horizontal look direction from yaw, e.g. yaw 0 gives (0, 0, 1) and yaw 90
		// gives about (-1, 0, 0) in constructor order; right is a level axis built from forward's
		// components.
		class_243 forward = new class_243(-Math.sin(Math.toRadians(home.yaw())), 0, Math.cos(Math.toRadians(home.yaw())));
		class_243 right = new class_243(-forward.field_1350, 0, forward.field_1352);
		menu.forward = forward;
		menu.right = right;
		menu.yaw = home.yaw();
		// The menu centre sits 4 forward-lengths from the anchored feet and 2.8 up.
		menu.origin = home.feet().method_1019(forward.method_1021(4.0)).method_1031(0, 2.8, 0);
		MENUS.put(menu.owner, menu);
		tarotPage(menu, owner);
	}
	/**
	 * Spawns the tarot page. The status, cost, cooldown and counter labels start empty, and the
	 * final refreshTarotPresentation call fills them because their caches still hold sentinels.
	 */
	private static void tarotPage(Menu menu, class_3222 owner) {
		// Regions 0, 1 and 2 are the backdrop, the pumpkin and the counter badge; 3 to 5 are the
		// bottom button plates.
		tarotDecoration(menu, 0, 0.0, 2.05, 1.63, 1.0601626016260162);
		HollowHarvestTarotLayout.HandPose pumpkin = HollowHarvestTarotLayout.pumpkinPose(menu.stacked);
		tarotDecoration(menu, 1, pumpkin.x(), pumpkin.y(), 0.51, 0.9516666666666667, pumpkin.angle(), pumpkin.depth());
		// The counter badge shifts from x 1.52 to 2.82 in row layout, and its labels and hitboxes
		// follow badgeX.
		double badgeX = menu.stacked ? 1.52 : 2.82;
		tarotDecoration(menu, 2, badgeX, 0.0, 0.55, 1.5743494423791824);
		// Two hitboxes 0.23 wide sit side by side, centred at badgeX - 0.0184 minus and plus
		// 0.115, together covering about 0.46 at height 0.42, just in front of the plane.
		for (int part = 0; part < 2; part++)
			hitbox(menu, COUNTER_MASCOT_ACTION,
					point(menu, badgeX - 0.0184 + (part - 0.5) * 0.23, 0.42, -0.13), 0.23F, 0.36F);
		pageText(menu, 0, 1.42, 0, "Choose one earned power · bound until death", 0.17F, false, menu.theme.ink);
		// At most three offers are shown; tarotOfferCount feeds the cooldown label's no-hand
		// message.
		List<HollowHarvestTarot.Offer> offers = HollowHarvestTarot.offers(owner);
		menu.tarotOfferCount = Math.min(3, offers.size());
		cards(menu, offers);
		// With no offers, the crusade status, wrapped at 39 columns, plus a line chosen by the
		// remaining count replaces the cards.
		if (offers.isEmpty())
			pageText(menu, 0, 0.10, 0,
					wrapped(HollowHarvestCrusade.status(owner), 39)
							+ (HollowHarvestCrusade.remaining(owner) == 0
							? "\nSix cards bind this life. Death begins a new harvest."
							: "\nDefeat 10 hostile creatures to earn 3 choices."),
					0.21F, false, menu.theme.ink);
		menu.tarotStatusLabel = tarotLabel(menu, 0, -1.55, "");
		menu.tarotCostLabel = tarotLabel(menu, 0, -1.79, "");
		menu.tarotCooldownLabel = tarotLabel(menu, 0, -2.07, "");
		menu.tarotPumpkinLabel = tarotLabel(menu, badgeX - 0.011, 0.084, "", 0.36F);
		menu.tarotHostLabel = tarotLabel(menu, badgeX - 0.011, -0.215, "", 0.36F);
		tarotDecoration(menu, 3, -1.50, -1.83, 0.38, 0.2880645161290322);
		tarotDecoration(menu, 4, 0.0, -1.82, 1.46, 0.3951155115511551);
		tarotDecoration(menu, 5, 1.50, -1.83, 0.38, 0.30205128205128207);
		// Action 32 reshuffles; its hitbox spans the 1.46-wide centre plate of region 4.
		hitbox(menu, 32, point(menu, 0, -1.91, -0.09), 1.46F, 0.28F);
		int theme = menu.theme.ordinal();
		pageText(menu, -1.50, -2.10, 0, "SURVEILLANCE", 0.15F, false, HollowHarvestSignStyle.tarotButton(theme));
		// Action 33 closes the menu and opens the pumpkin controls; action 30 below goes through
		// openOrNext.
		hitbox(menu, 33, point(menu, -1.50, -1.94, -0.09), 1.10F, 0.28F);
		pageText(menu, 1.50, -2.10, 0, "ABILITY MENU", 0.15F, false, HollowHarvestSignStyle.tarotButton(theme));
		hitbox(menu, 30, point(menu, 1.50, -1.94, -0.09), 1.10F, 0.28F);
		pumpkinAppearanceControls(menu, owner);
		pageText(menu, 0, -2.43, 0, "FORTUNE WHEEL", 0.17F, false, HollowHarvestSignStyle.tarotStrong(theme));
		// Action 651 opens the fortune wheel and action 31 closes the menu.
		hitbox(menu, 651, point(menu, 0, -2.54, -0.09), 1.30F, 0.25F);
		pageText(menu, 0, -2.80, 0, "CLOSE", 0.17F, false, HollowHarvestSignStyle.tarotClose(theme));
		hitbox(menu, 31, point(menu, 0, -2.91, -0.09), 0.64F, 0.25F);
		// Must run after the labels exist because it rewrites their text in place.
		refreshTarotPresentation(menu, owner);
	}
	/**
	 * Adds the three pumpkin hitboxes, mapped to 645 next colour, 646 layout toggle and 647
	 * previous colour as clickNow expects, plus two dice and a caption.
	 */
	private static void pumpkinAppearanceControls(Menu menu, class_3222 owner) {
		HollowHarvestTarotLayout.HandPose pumpkin = HollowHarvestTarotLayout.pumpkinPose(menu.stacked);
		int[] actions = {645, 646, 647};
		for (int i = 0; i < 3; i++) {
			HollowHarvestTarotLayout.HitPose hit = HollowHarvestTarotLayout.pumpkinHit(menu.stacked, i);
			hitbox(menu, actions[i], point(menu, hit.x(), hit.y(), -0.13), (float) hit.width(), (float) hit.height());
			// The colour die sits left of the next-colour head and the layout die left of the middle
			// head, so each shows the roll its control stamps.
			if (i < 2)
				pageItem(menu, HollowHarvestDice.stack(owner, i == 1), hit.x() - HollowHarvestTarotLayout.PUMPKIN_WIDTH / 2 - 0.15,
						hit.y() + hit.height() / 2, pumpkin.angle(), 0.2F);
		}
		// The caption sits below the pumpkin: its centre y minus half the 0.9516666666666667
		// height used for decoration region 1, minus another 0.17.
		pageText(menu, pumpkin.x(), pumpkin.y() - 0.9516666666666667 / 2.0 - 0.17, 0,
				"↑ Next color · Middle: " + (menu.stacked ? "Stacked" : "Row") + " · ↓ Previous color",
				0.12F, false, menu.theme.ink);
	}

	/**
	 * Shorthand for a tarot label at the usual 0.17 scale.
	 */
	private static class_8113.class_8123 tarotLabel(Menu menu, double x, double y, String label) {
		return tarotLabel(menu, x, y, label, 0.17F);
	}

	/**
	 * Spawns a text display in the theme's ink with a transform that centres the text on the
	 * anchor; the returned display is kept so later updates can rewrite it.
	 */
	private static class_8113.class_8123 tarotLabel(Menu menu, double x, double y, String label, float scale) {
		class_8113.class_8123 display = new class_8113.class_8123(class_1299.field_42457, menu.world);
		class_2487 tag = new class_2487();
		tag.method_10582("text", class_2561.class_2562.method_10867(class_2561.method_43470(label)
				.method_27694(style -> style.method_36139(menu.theme.ink))));
		tag.method_10582("billboard", "fixed");
		tag.method_10582("alignment", "center");
		// A line width of 1000 keeps the display from wrapping text on its own; text is wrapped in
		// code with wrapped where needed.
		tag.method_10569("line_width", 1000);
		tag.method_10569("background", 0);
		tag.method_10556("shadow", true);
		tag.method_10566("brightness", brightness());
		tag.method_10566("transformation", centeredTextTransform(scale, -1, label));
		display.method_5651(tag);
		// Turned half a turn from the owner's facing so the fixed text faces back toward them.
		display.method_36456(menu.yaw + 180.0F);
		spawn(menu, display, point(menu, x, y, -0.055));
		return display;
	}

	private static void updateTarotLabel(Menu menu, class_8113.class_8123 display, String label) {
		updateTarotLabel(menu, display, label, 0.17F);
	}

	/**
	 * Reads the display's current NBT, replaces text and transformation, and writes it back, so
	 * the other keys stay as spawned and the centring offset follows the new line count. The cost
	 * label uses the theme's button colour; every other label uses the ink.
	 */
	private static void updateTarotLabel(Menu menu, class_8113.class_8123 display, String label, float scale) {
		int color = display == menu.tarotCostLabel
				? HollowHarvestSignStyle.tarotButton(menu.theme.ordinal()) : menu.theme.ink;
		class_2487 tag = display.method_5647(new class_2487());
		tag.method_10582("text", class_2561.class_2562.method_10867(class_2561.method_43470(label)
				.method_27694(style -> style.method_36139(color))));
		tag.method_10566("transformation", centeredTextTransform(scale, -1, label));
		display.method_5651(tag);
	}

	/**
	 * Recomputes the reshuffle cost, free rerolls, affordable count, cooldown and the pumpkin and
	 * host counts, then rewrites each label only when its cached value changed. It schedules the
	 * next run 20 later, which tick honours on page 0.
	 */
	private static void refreshTarotPresentation(Menu menu, class_3222 owner) {
		HollowHarvestStore.Soul soul = HollowHarvestStore.get(owner.method_5682()).player(owner.method_5667());
		int free = HollowHarvestCrusade.freeRerolls(owner);
		int cost = HollowHarvestCrusade.cost(owner, 12);
		// Affordable count is the free rerolls plus what the current dread buys at the current
		// cost.
		int count = free + HollowHarvestTarotLayout.affordableRerolls(soul.dread, cost);
		int cooldown = HollowHarvestCrusade.rerollSeconds(owner);
		if (count != menu.tarotBackCount) {
			menu.tarotBackCount = count;
		}
		// Cost and free count are packed together so a change in either refreshes the label.
		if ((cost * 1000 + free) != menu.tarotCost) {
			// Example: cost 12 with 2 free packs to 12002 and reads RESHUFFLE · 2 free, then 12
			// Dread; at 0 free it packs to 12000 and reads 12 Dread per hand.
			updateTarotLabel(menu, menu.tarotCostLabel, free > 0
					? "RESHUFFLE · " + free + " free, then " + cost + " Dread"
					: "RESHUFFLE · " + cost + " Dread per hand");
			menu.tarotCost = cost * 1000 + free;
		}
		// Example: remaining 4 and count 3 gives 2 / 6 bound · 3 affordable reshuffles.
		String status = (6 - HollowHarvestCrusade.remaining(owner)) + " / 6 bound · " + count
				+ " affordable reshuffles";
		if (!status.equals(menu.tarotStatus)) {
			updateTarotLabel(menu, menu.tarotStatusLabel, status);
			menu.tarotStatus = status;
		}
		// A positive cooldown wins, then the no-offers message, then a layout-specific hint; since
		// this runs only when the cooldown changes, offer count and layout are read only at those
		// moments.
		if (cooldown != menu.tarotCooldown) {
			updateTarotLabel(menu, menu.tarotCooldownLabel, cooldown > 0 ? "Cooldown · " + cooldown + "s"
					: menu.tarotOfferCount == 0 ? "No earned hand to reshuffle"
					: menu.stacked ? "Choose I, II or III · fourth card is decoration" : "Choose I, II or III");
			menu.tarotCooldown = cooldown;
		}
		// Counts are shown against 5 pumpkins and 3 hosts at the larger 0.36 scale.
		if (menu.tarotPumpkins != soul.anchors.size()) {
			updateTarotLabel(menu, menu.tarotPumpkinLabel, soul.anchors.size() + " / 5", 0.36F);
			menu.tarotPumpkins = soul.anchors.size();
		}
		if (menu.tarotHosts != soul.hosts.size()) {
			updateTarotLabel(menu, menu.tarotHostLabel, soul.hosts.size() + " / 3", 0.36F);
			menu.tarotHosts = soul.hosts.size();
		}
		menu.tarotRefresh = owner.method_5682().method_30002().method_8510() + 20;
	}
	/**
	 * Draws an ability-style page from menu.page: a title and a header with the soul's counts, the
	 * two-page grimoire backdrop, the page body, then Previous, Next and Close controls.
	 */
	private static void abilityPage(Menu menu, class_3222 owner) {
		HollowHarvestStore.Soul soul = HollowHarvestStore.get(owner.method_5682()).player(owner.method_5667());
		String title = switch (menu.page) {
			case 1 -> "RITES";
			case 2 -> "HOSTS & EFFIGIES";
			case 3 -> "CHOOSE YOUR HEAD";
			case RITUALS_PAGE -> "SCARECROW RITUALS";
			case CHALK_PAGE -> "CHALK & SCARECROWS";
			default -> "BORROWED EYES";
		};
		pageText(menu, 0, 1.11, 0, title, 0.42F, true, 0xfff0ce);
		pageText(menu, 0, 0.87, 0, "HOLLOW HARVEST  ·  " + soul.anchors.size() + " / 5 pumpkins  ·  " + soul.hosts.size() + " / 3 hosts", 0.18F, false, 0xdccbaf);
		grimoire(menu);
		if (menu.page == EYES_PAGE)
			eyesPage(menu, owner);
		else if (menu.page == RITUALS_PAGE)
			ritualsPage(menu, owner);
		else if (menu.page == CHALK_PAGE)
			chalkPage(menu);
		else {
			// Pages 1 to 3 read PAGES[page - 1].
			Button[] choices = PAGES[menu.page - 1];
			for (int i = 0; i < choices.length; i++) {
				// With six buttons, indexes 0 to 2 go in the left column at x -0.88 and 3 to 5 in
				// the right at 0.88; y is 0.50, 0.00, -0.50 for i % 3 = 0, 1, 2, and left cards
				// tilt 1.5 while right cards tilt -1.5.
				double x = choices.length == 3 ? -0.88 : i < 3 ? -0.88 : 0.88;
				double y = 0.50 - (i % 3) * 0.50;
				double angle = x < 0 ? 1.5 : -1.5;
				abilityCard(menu, priced(choices[i], owner), x, y, 1.54, 0.44, angle);
			}
			// A three-button page fills the empty right page with a pumpkin item and a two-line
			// caption.
			if (choices.length == 3) {
				pageCardItem(menu, class_1802.field_17519, 0.88, 0.13, 0.12, -1.5, 0.46F);
				pageCardText(menu, 0.88, 0.13, -0.25, -1.5, "A borrowed face,\na hollow soul.", 0.24F, true, 0xdbba86);
			}
		}
		// Actions 33, 30 and 31 are handled in clickNow: pumpkin controls, openOrNext and close.
		pageControl(menu, 33, class_1802.field_8107, "Previous", -1.08, -1.03);
		pageControl(menu, 30, class_1802.field_8107, "Next", 1.08, -1.03);
		pageControl(menu, 31, class_1802.field_8077, "Close", 0, -1.03);
	}

	/**
	 * Replaces the detail line with a price computed at render time by HollowHarvestCrusade.cost;
	 * actions not listed keep their static label and the same Button is returned.
	 */
	private static Button priced(Button button, class_3222 owner) {
		String cost = switch (button.action) {
			case 2 -> HollowHarvestCrusade.cost(owner, 12) + " dread · 8s";
			case 4 -> HollowHarvestCrusade.cost(owner, 20) + " dread · 20s";
			case 5 -> HollowHarvestCrusade.cost(owner, 22) + " dread · 14s";
			case 6 -> HollowHarvestCrusade.cost(owner, 25) + " dread · 18s";
			case 9 -> HollowHarvestCrusade.cost(owner, 8) + " dread · 12s";
			case 11 -> "Raise " + HollowHarvestCrusade.cost(owner, 18) + " · swap " + HollowHarvestCrusade.cost(owner, 10) + " dread";
			case 12 -> HollowHarvestCrusade.cost(owner, 18) + " dread · owned limit: 2";
			default -> null;
		};
		// Example: action 4 becomes its title, a newline, then cost(owner, 20) followed by dread ·
		// 20s.
		return cost == null ? button : new Button(button.action, button.item, button.name.split("\n", 2)[0] + "\n" + cost);
	}

	/**
	 * Lays out one tilted card: a rule beneath it, an icon on the left, a title and optional
	 * detail to its right, and click strips slightly inside the card bounds.
	 */
	private static void abilityCard(Menu menu, Button button, double x, double y, double width, double height,
			double angle) {
		String[] lines = button.name.split("\n", 2);
		leafRule(menu, x, y - height / 2, width, angle);
		// Anchors are taken along the tilted card and then projected back to plane coordinates, x
		// by the dot product with right and y as the height above origin, because pageItem and
		// pageCardText take plane coordinates.
		class_243 icon = pagePoint(menu, x, y, -0.56, 0, 0, angle);
		class_243 caption = pagePoint(menu, x, y, 0.19, 0, 0, angle);
		double iconX = icon.method_1020(menu.origin).method_1026(menu.right);
		double textX = caption.method_1020(menu.origin).method_1026(menu.right);
		pageItem(menu, button.item, iconX, icon.field_1351 - menu.origin.field_1351, angle, 0.25F);
		// The title sits 0.095 above and the detail 0.095 below along the card's tilt; since
		// wrapped splits on all whitespace, newlines inside the detail are re-flowed to 29
		// columns.
		pageCardText(menu, textX, caption.field_1351 - menu.origin.field_1351, 0.095, angle,
				wrapped(lines[0], 20), 0.26F, true, 0xfff0ce);
		if (lines.length > 1)
			pageCardText(menu, textX, caption.field_1351 - menu.origin.field_1351, -0.095, angle,
					wrapped(lines[1], 29), 0.16F, false, 0xdccbaf);
		// Hit area shrinks 0.08 in width and 0.06 in height, e.g. 1.54 by 0.44 becomes 1.46 by
		// 0.38.
		pageHitboxes(menu, button.action, x, y, width - 0.08, height - 0.06, angle, null);
	}
	/**
	 * Spawns the backdrop behind ability pages: two tilted pages, each with layered plates, edge
	 * strips, corner brackets and a top item, and an untilted spine between them.
	 */
	private static void grimoire(Menu menu) {
		for (int side : new int[]{-1, 1}) {
			double x = side * 0.88;
			double angle = side * -1.5;
			// Three plates at depths 0.14, 0.095 and 0.075, each slightly smaller, so the larger
			// ones sit farther back and show as borders around the page.
			pagePlate(menu, class_2246.field_10272, x, 0.12, 0.14, 1.75, 1.82, 0.075, angle);
			pagePlate(menu, class_2246.field_10399, x, 0.12, 0.095, 1.67, 1.74, 0.025, angle);
			pagePlate(menu, class_2246.field_9997, x, 0.12, 0.075, 1.61, 1.68, 0.016, angle);
			// Three thin strips below the page, each 0.015 lower and 0.022 deeper than the last.
			for (int edge = 0; edge < 3; edge++) {
				double y = -0.73 - edge * 0.015;
				pagePlate(menu, class_2246.field_9996, x, y, 0.08 + edge * 0.022, 1.61, 0.011, 0.012, angle);
			}
			// Corner brackets at about plus or minus 0.79 across and 0.84 up, rotated with the
			// page; each is two crossing bars.
			for (int vertical : new int[]{-1, 1}) {
				class_243 corner = pagePoint(menu, x, 0.12, side * 0.79, vertical * 0.84, 0, angle);
				double cx = corner.method_1020(menu.origin).method_1026(menu.right);
				double cy = corner.field_1351 - menu.origin.field_1351;
				pagePlate(menu, class_2246.field_10227, cx, cy, 0.035, 0.11, 0.028, 0.025, angle);
				pagePlate(menu, class_2246.field_10227, cx, cy, 0.035, 0.028, 0.11, 0.025, angle);
			}
			pageItem(menu, class_1802.field_27026, side * 1.64, 1.01, side * -3, 0.13F);
		}
		// The spine and the three stitches are centred at x 0 with no tilt.
		pagePlate(menu, class_2246.field_10075, 0, 0.12, 0.15, 0.075, 1.90, 0.10, 0);
		pagePlate(menu, class_2246.field_10227, 0, 0.12, 0.045, 0.018, 1.84, 0.020, 0);
		for (double y : new double[]{0.68, 0.12, -0.44})
			pagePlate(menu, class_2246.field_10049, 0, y, 0.015, 0.065, 0.012, 0.018, 0);
		pageText(menu, 0, -0.77, 0, "✦", 0.25F, false, 0xc59a57);
	}

	/**
	 * Thin plate under a card, used as its bottom edge.
	 */
	private static void leafRule(Menu menu, double x, double y, double width, double angle) {
		pagePlate(menu, class_2246.field_10555, x, y, 0.018, width, 0.010, 0.010, angle);
	}

	/**
	 * Left column cards carry actions 220 to 222, which clickNow sends to
	 * HollowHarvestRituals.perform with action - 220; the right page is fixed text plus the ritual
	 * status.
	 */
	private static void ritualsPage(Menu menu, class_3222 owner) {
		Button[] rituals = {
				new Button(220, class_1802.field_17518, "Harvest Renewal\nPumpkin + bone meal + dust"),
				new Button(221, class_1802.field_8620, "Guardian Root\nIron + bone + dust"),
				new Button(222, class_1802.field_8070, "Soul Lantern\nGlowstone + ghast tear + dust")
		};
		for (int i = 0; i < rituals.length; i++)
			abilityCard(menu, rituals[i], -0.88, 0.50 - i * 0.50, 1.54, 0.44, 1.5);
		pageText(menu, 0.88, 0.61, -1.5, "THE HARVEST CIRCLE", 0.23F, true, 0xffe1ad);
		pageText(menu, 0.88, 0.37, -1.5, "Eight dust points or one chalk kind.\nRadius 2 · glyphs face the scarecrow.",
				0.16F, false, 0xdccbaf);
		// A five-row text diagram of the circle drawn with dots.
		pageText(menu, 0.88, 0.02, -1.5, "● · ● · ●\n· · · · ·\n● · S · ●\n· · · · ·\n● · ● · ●",
				0.20F, false, 0xdaa56c);
		pageText(menu, 0.88, -0.36, -1.5, "Nearby pumpkins, mature vines\nand lit candles feed the circle.\nOne of each offering · 90s rest",
				0.15F, false, 0xdccbaf);
		pageText(menu, 0.88, -0.61, -1.5,
				wrapped(HollowHarvestRituals.status(owner), 32), 0.14F, false, 0xffc976);
	}

	/**
	 * Lists each chalk kind with its item, name and use, then the attune and dismantle cards. uses
	 * is read in parallel with Kind.values(), so it needs an entry for every kind in declaration
	 * order.
	 */
	private static void chalkPage(Menu menu) {
		HollowHarvestChalk.Kind[] kinds = HollowHarvestChalk.Kind.values();
		String[] uses = {"Any ritual · +1 power", "Renewal · +4 power", "Guardian · +4 power", "Soul Lantern · +4 power"};
		for (int i = 0; i < kinds.length; i++) {
			// Rows start at 0.57 and step down 0.28 per kind.
			double y = 0.57 - i * 0.28;
			pageItem(menu, HollowHarvestChalk.item(kinds[i]), -1.43, y, 1.5, 0.18F);
			// The name is the kind's id with its first character upper-cased, followed by Chalk.
			pageText(menu, -0.68, y + 0.055, 1.5, kinds[i].id.substring(0, 1).toUpperCase()
					+ kinds[i].id.substring(1) + " Chalk", 0.22F, true, kinds[i].color);
			pageText(menu, -0.68, y - 0.065, 1.5, uses[i] + " · " + kinds[i].charges + " marks",
					0.14F, false, 0xdccbaf);
		}
		pageText(menu, -0.88, -0.60, 1.5, "No mixed chalk or dust/glyph circles.\nSneak-use your mark to erase it.",
				0.14F, false, 0xdccbaf);
		// Actions 223 and 224 map in clickNow to attune and dismantle.
		abilityCard(menu, new Button(223, class_1802.field_8694,
				"Attune Scarecrow\nStand + hay + carved pumpkin\nIron + redstone"), 0.88, 0.45, 1.54, 0.44, -1.5);
		abilityCard(menu, new Button(224, class_1802.field_8868,
				"Dismantle Binding\nRelease your ritual scarecrow\nNo item refunds"), 0.88, -0.06, 1.54, 0.44, -1.5);
		pageText(menu, 0.88, -0.48, -1.5,
				"Prepare the circle first. Raise your\nDecoy Scarecrow, then attune.\nOne permanent, damageable binding.\nCraft chalks in your crafting table.",
				0.15F, false, 0xdccbaf);
	}

	/**
	 * Spawns a scaled block display rotated about the plane's normal by angle degrees.
	 * left_rotation is the quaternion (0, 0, sin θ/2, cos θ/2), and the translation rotates
	 * (-width/2, -height/2) by θ so the block, which extends from its corner, is centred on the
	 * anchor; thickness is centred on depth. Example θ 0, 1.75 by 1.82 by 0.075 gives (-0.875,
	 * -0.91, -0.0375).
	 */
	private static void pagePlate(Menu menu, class_2248 block, double x, double y, double depth, double width,
			double height, double thickness, double angle) {
		class_8113.class_8115 display = new class_8113.class_8115(class_1299.field_42460, menu.world);
		class_2487 tag = new class_2487();
		tag.method_10566("block_state", class_2512.method_10686(block.method_9564()));
		tag.method_10566("brightness", brightness());
		class_2487 pose = transform(1);
		double radians = Math.toRadians(angle);
		pose.method_10566("scale", floats((float) width, (float) height, (float) thickness));
		pose.method_10566("left_rotation", floats(0, 0, (float) Math.sin(radians / 2), (float) Math.cos(radians / 2)));
		pose.method_10566("translation", floats(
				(float) (-width / 2 * Math.cos(radians) + height / 2 * Math.sin(radians)),
				(float) (-width / 2 * Math.sin(radians) - height / 2 * Math.cos(radians)),
				-(float) thickness / 2));
		tag.method_10566("transformation", pose);
		display.method_5651(tag);
		display.method_36456(menu.yaw + 180.0F);
		spawn(menu, display, point(menu, x, y, depth));
	}

	/**
	 * Rotates the offset (dx, dy) by angle and adds it to (x, y) before mapping to the world.
	 * Example: angle 90, dx 1, dy 0 gives about (x, y + 1).
	 */
	private static class_243 pagePoint(Menu menu, double x, double y, double dx, double dy, double depth,
			double angle) {
		double radians = Math.toRadians(angle);
		return point(menu, x + dx * Math.cos(radians) - dy * Math.sin(radians),
				y + dx * Math.sin(radians) + dy * Math.cos(radians), depth);
	}

	/**
	 * Rotation by angle plus, for text, an offset that centres the text block. Example: scale 0.2
	 * with two lines gives dy -0.05 and dx -0.005 before rotation; items pass a null label and get
	 * no translation.
	 */
	private static class_2487 pagePose(float scale, double angle, String label) {
		class_2487 pose = transform(scale);
		double radians = Math.toRadians(angle);
		pose.method_10566("left_rotation", floats(0, 0, (float) Math.sin(radians / 2), (float) Math.cos(radians / 2)));
		if (label != null) {
			float dy = -0.125F * scale * label.split("\n", -1).length;
			float dx = -0.025F * scale;
			pose.method_10566("translation", floats((float) (dx * Math.cos(radians) - dy * Math.sin(radians)),
					(float) (dx * Math.sin(radians) + dy * Math.cos(radians)), 0));
		}
		return pose;
	}

	/**
	 * Moves the anchor dy along the card's rotated up axis, that is by (-dy sin θ, dy cos θ), then
	 * draws the text with the card's tilt.
	 */
	private static void pageCardText(Menu menu, double x, double y, double dy, double angle, String label,
			float scale, boolean title, int color) {
		double radians = Math.toRadians(angle);
		pageText(menu, x - dy * Math.sin(radians), y + dy * Math.cos(radians), angle, label, scale, title, color);
	}

	/**
	 * Same rotated-up offset as pageCardText, applied to an item.
	 */
	private static void pageCardItem(Menu menu, class_1792 item, double x, double y, double dy, double angle, float scale) {
		double radians = Math.toRadians(angle);
		pageItem(menu, item, x - dy * Math.sin(radians), y + dy * Math.cos(radians), angle, scale);
	}

	/**
	 * Spawns fixed page text; titles use the grimwake_reborn hollow_harvest font, other text uses
	 * the default style in the given colour.
	 */
	private static void pageText(Menu menu, double x, double y, double angle, String label, float scale,
			boolean title, int color) {
		class_8113.class_8123 display = new class_8113.class_8123(class_1299.field_42457, menu.world);
		class_2487 tag = new class_2487();
		tag.method_10582("text", class_2561.class_2562.method_10867(class_2561.method_43470(label)
				.method_27694(style -> title ? style.method_36139(color)
						.method_27704(new class_2960("grimwake_reborn", "hollow_harvest")) : style.method_36139(color))));
		tag.method_10582("billboard", "fixed");
		tag.method_10569("line_width", 1000);
		tag.method_10582("alignment", "center");
		tag.method_10569("background", 0);
		tag.method_10567("text_opacity", (byte) 0xf0);
		tag.method_10556("shadow", true);
		tag.method_10566("brightness", brightness());
		class_2487 pose = pagePose(scale, angle, label);
		// Titles are lifted a further 0.26 × scale along the rotated up axis on top of the
		// centring offset, read back from the pose as a float list (NBT type 5).
		if (title) {
			class_2499 translation = pose.method_10554("translation", 5);
			double radians = Math.toRadians(angle);
			double lift = 0.26 * scale;
			pose.method_10566("translation", floats(
					translation.method_10604(0) - (float) (lift * Math.sin(radians)),
					translation.method_10604(1) + (float) (lift * Math.cos(radians)), 0));
		}
		tag.method_10566("transformation", pose);
		display.method_5651(tag);
		display.method_36456(menu.yaw + 180.0F);
		// Depth -0.045 puts text in front of the plates and behind hitboxes at -0.065, so clicks
		// land on the interaction entities.
		spawn(menu, display, point(menu, x, y, -0.045));
	}

	private static void pageItem(Menu menu, class_1792 item, double x, double y, double angle, float scale) {
		pageItem(menu, new class_1799(item), x, y, angle, scale);
	}

	/**
	 * Spawns a flat item display in gui mode with the page tilt; the button_icon tag is added for
	 * every page item, decorative ones included.
	 */
	private static void pageItem(Menu menu, class_1799 stack, double x, double y, double angle, float scale) {
		class_8113.class_8122 display = new class_8113.class_8122(class_1299.field_42456, menu.world);
		class_2487 tag = new class_2487();
		tag.method_10566("item", stack.method_7953(new class_2487()));
		tag.method_10582("item_display", "gui");
		tag.method_10582("billboard", "fixed");
		tag.method_10566("brightness", brightness());
		tag.method_10566("transformation", pagePose(scale, angle, null));
		display.method_5651(tag);
		display.method_36456(menu.yaw + 180.0F);
		display.method_5780("hollow_harvest.world_menu.button_icon");
		spawn(menu, display, point(menu, x, y, -0.04));
	}

	/**
	 * Icon 0.27 left of the label, then a hit row 0.79 by 0.22, which pageHitboxes splits into 4
	 * columns of 0.1975.
	 */
	private static void pageControl(Menu menu, int action, class_1792 icon, String label, double x, double y) {
		pageItem(menu, icon, x - 0.27, y, 0, 0.16F);
		pageText(menu, x + 0.02, y, 0, label, 0.22F, false, 0xffe1ad);
		pageHitboxes(menu, action, x, y, 0.79, 0.22, 0, null);
	}
	/**
	 * Covers a tilted rectangle with interaction entities at most 0.24 wide, spaced evenly across
	 * it; each sits at the bottom edge because the box rises from its position. Example width 1.46
	 * gives 7 columns of about 0.2086. With a target, each entity also registers in eyeButtons.
	 */
	private static void pageHitboxes(Menu menu, int action, double x, double y, double width, double height,
			double angle, UUID target) {
		int columns = (int) Math.ceil(width / 0.24);
		double step = width / columns;
		for (int i = 0; i < columns; i++) {
			class_243 p = pagePoint(menu, x, y, (i + 0.5) * step - width / 2, -height / 2, -0.065, angle);
			class_8150 interaction = new class_8150(class_1299.field_42623, menu.world);
			class_2487 tag = new class_2487();
			tag.method_10548("width", (float) Math.min(0.24, step));
			tag.method_10548("height", (float) height);
			tag.method_10556("response", true);
			interaction.method_5651(tag);
			spawn(menu, interaction, p);
			menu.buttons.put(interaction.method_5667(), action);
			if (target != null)
				menu.eyeButtons.put(interaction.method_5667(), target);
		}
	}

	/**
	 * Takes a snapshot of the eye targets that tick compares against, then fills five pumpkin
	 * slots, actions 200 to 204, and three host slots, actions 205 to 207; the limits match the
	 * slot counts so extras are not shown.
	 */
	private static void eyesPage(Menu menu, class_3222 owner) {
		menu.eyes = List.copyOf(HollowHarvestOrigin.eyeTargets(owner));
		menu.eyeRefresh = owner.method_5682().method_30002().method_8510() + 10;
		List<HollowHarvestOrigin.EyeTarget> pumpkins = menu.eyes.stream().filter(eye -> !eye.host()).limit(5).toList();
		List<HollowHarvestOrigin.EyeTarget> hosts = menu.eyes.stream().filter(HollowHarvestOrigin.EyeTarget::host).limit(3).toList();
		pageText(menu, -0.88, 0.73, 1.5, "PLACED PUMPKINS", 0.24F, true, 0xffc976);
		pageText(menu, 0.88, 0.73, -1.5, "POSSESSED HOSTS", 0.24F, true, 0xc8aef4);
		// Pumpkin cards step down 0.25 from 0.47; slots past the list get an empty card with no
		// hitbox.
		for (int i = 0; i < 5; i++)
			eyeCard(menu, i < pumpkins.size() ? pumpkins.get(i) : null, 200 + i, -0.88,
					0.47 - i * 0.25, 1.54, 0.22, 1.5, "Pumpkin " + (i + 1), false);
		// Host cards are taller and step down 0.43 from 0.41.
		for (int i = 0; i < 3; i++)
			eyeCard(menu, i < hosts.size() ? hosts.get(i) : null, 205 + i, 0.88,
					0.41 - i * 0.43, 1.54, 0.36, -1.5, "Host " + (i + 1), true);
	}

	/**
	 * Draws one eye slot: the title, an icon and status text chosen by whether the slot is empty,
	 * watching or available, and hitboxes only when an eye exists.
	 */
	private static void eyeCard(Menu menu, HollowHarvestOrigin.EyeTarget eye, int action, double x, double y,
			double width, double height, double angle, String fallback, boolean host) {
		leafRule(menu, x, y - height / 2, width, angle);
		String title = eye == null ? fallback : host ? fallback + " · " + eye.name() : eye.name();
		// Titles over 38 characters keep 35 and gain an ellipsis, e.g. 40 characters become 38.
		if (title.length() > 38)
			title = title.substring(0, 35) + "...";
		class_243 icon = pagePoint(menu, x, y, -0.57, 0, 0, angle);
		class_243 caption = pagePoint(menu, x, y, 0.18, 0, 0, angle);
		double iconX = icon.method_1020(menu.origin).method_1026(menu.right);
		double textX = caption.method_1020(menu.origin).method_1026(menu.right);
		double textY = caption.field_1351 - menu.origin.field_1351;
		pageItem(menu, eye == null ? class_1802.field_8141 : host ? class_1802.field_17519 : class_1802.field_8693,
				iconX, icon.field_1351 - menu.origin.field_1351, angle, host ? 0.22F : 0.17F);
		pageCardText(menu, textX, textY, host ? 0.095 : 0.048, angle, wrapped(title, host ? 20 : 22), host ? 0.24F : 0.20F,
				true, eye == null ? 0x8d827f : 0xfff0ce);
		String detail = eye == null ? "Empty" : eye.watching() ? "Watching"
				: eye.available() ? "Click to watch" : "Unavailable";
		// Available pumpkins replace the detail with their block coordinates followed by Watch.
		if (eye != null && !host && eye.available())
			detail = eye.pos().method_10263() + ", " + eye.pos().method_10264() + ", "
					+ eye.pos().method_10260() + " · Watch";
		pageCardText(menu, textX, textY, host ? -0.09 : -0.06, angle, detail, 0.14F, false, eye != null && eye.watching() ? 0xa8dfac : eye != null && eye.available() ? 0xffe1ad : 0xa395a0);
		// Clicks are resolved by the target id in eyeButtons, not by the action number.
		if (eye != null)
			pageHitboxes(menu, action, x, y, width - 0.05, height - 0.04, angle, eye.id());
	}

	/**
	 * Back pane at depth 0.10 with four 0.024-thick bars in front; top and bottom bars are offset
	 * half the height along the rotated up axis, side bars half the width along the rotated right
	 * axis.
	 */
	private static void glassFrame(Menu menu, double x, double y, double width, double height, double angle) {
		tiltedBlock(menu, class_2246.field_10248, x, y, 0.10, width, height, 0.025, angle);
		double theta = Math.toRadians(angle);
		double cosine = Math.cos(theta), sine = Math.sin(theta);
		for (int side : new int[]{-1, 1}) {
			double dy = side * height / 2;
			tiltedBlock(menu, class_2246.field_10049, x - sine * dy, y + cosine * dy, 0.045, width, 0.024, 0.025, angle);
			double dx = side * width / 2;
			tiltedBlock(menu, class_2246.field_10049, x + cosine * dx, y + sine * dx, 0.045, 0.024, height, 0.025, angle);
		}
	}

	/**
	 * Centre billboard with no yaw set, so it turns toward each viewer.
	 */
	private static void rune(Menu menu, double x, double y, String value) {
		class_8113.class_8123 display = new class_8113.class_8123(class_1299.field_42457, menu.world);
		class_2487 tag = new class_2487();
		tag.method_10582("text", class_2561.class_2562.method_10867(class_2561.method_43470(value)
				.method_27694(style -> style.method_27704(new class_2960("minecraft", "alt")).method_36139(0xaf624b))));
		tag.method_10582("alignment", "center");
		tag.method_10582("billboard", "center");
		tag.method_10569("background", 0);
		tag.method_10567("text_opacity", (byte) -76);
		tag.method_10566("brightness", brightness());
		tag.method_10566("transformation", transform(0.13F));
		display.method_5651(tag);
		spawn(menu, display, point(menu, x, y, 0));
	}

	/**
	 * Maps plane coordinates to a world position: origin, plus x along right, plus y straight up,
	 * plus depth along forward.
	 */
	private static class_243 point(Menu menu, double x, double y, double depth) {
		return menu.origin.method_1019(menu.right.method_1021(x)).method_1031(0, y, 0)
				.method_1019(menu.forward.method_1021(depth));
	}

	/**
	 * Rotates (x, y) by the card's angle, adds the card's position, and adds depth to the card's
	 * own depth.
	 */
	private static class_243 cardPoint(Menu menu, int index, double x, double y, double depth) {
		HollowHarvestTarotLayout.HandPose pose = cardPose(menu, index);
		double radians = Math.toRadians(pose.angle());
		return point(menu, pose.x() + x * Math.cos(radians) - y * Math.sin(radians),
				pose.y() + x * Math.sin(radians) + y * Math.cos(radians), pose.depth() + depth);
	}

	/**
	 * Stacked uses the layout pose; dealing piles every card at x 0, y 0.10 with depths 0, 0.04,
	 * 0.08; the row places indexes 0, 1, 2 at x -1.4, 0, 1.4 with tilts 6, 0, -6.
	 */
	private static HollowHarvestTarotLayout.HandPose cardPose(Menu menu, int index) {
		if (menu.stacked)
			return HollowHarvestTarotLayout.pose(index);
		if (menu.dealing)
			return new HollowHarvestTarotLayout.HandPose(0, 0.10, 0, index * 0.04);
		return new HollowHarvestTarotLayout.HandPose((index - 1) * 1.4, 0.10, (index - 1) * -6, 0);
	}

	/**
	 * Rotates by the card angle and centres the label. A numeral matching I{1,3} gets a
	 * single-line offset of -0.1625 × scale by -0.0125 × scale; an empty label gets none, which
	 * cardItem relies on before it replaces the translation.
	 */
	private static class_2487 cardCaptionTransform(Menu menu, float scale, int index, String label) {
		class_2487 pose = transform(scale);
		double radians = Math.toRadians(cardPose(menu, index).angle());
		pose.method_10566("left_rotation", floats(0, 0, (float) Math.sin(radians / 2), (float) Math.cos(radians / 2)));
		boolean numeral = label.matches("I{1,3}");
		float dy = label.isEmpty() ? 0 : numeral ? -0.1625F * scale : -0.125F * scale * label.split("\\n", -1).length;
		float dx = label.isEmpty() ? 0 : numeral ? -0.0125F * scale : -0.025F * scale;
		pose.method_10566("translation", floats((float) (dx * Math.cos(radians) - dy * Math.sin(radians)),
				(float) (dx * Math.sin(radians) + dy * Math.cos(radians)), 0));
		return pose;
	}

	/**
	 * Scale plus rotation by the layout angle for index, without a translation.
	 */
	private static class_2487 cardTransform(float scale, int index) {
		class_2487 tag = transform(scale);
		double radians = Math.toRadians(HollowHarvestTarotLayout.angle(index));
		tag.method_10566("left_rotation", floats(0, 0, (float) Math.sin(radians / 2), (float) Math.cos(radians / 2)));
		return tag;
	}

	/**
	 * Index below zero means unrotated; otherwise the card transform's angle applies. Example:
	 * scale 0.17 with one line gives dy -0.02125 and dx -0.00425.
	 */
	private static class_2487 centeredTextTransform(float scale, int index, String label) {
		class_2487 tag = index < 0 ? transform(scale) : cardTransform(scale, index);
		double angle = index < 0 ? 0 : Math.toRadians(HollowHarvestTarotLayout.angle(index));
		float dy = -0.125F * scale * label.split("\n", -1).length;
		float dx = -0.025F * scale;
		tag.method_10566("translation", floats((float) (dx * Math.cos(angle) - dy * Math.sin(angle)),
				(float) (dx * Math.sin(angle) + dy * Math.cos(angle)), 0));
		return tag;
	}

	private static class_2487 generalTextTransform(float scale, String label) {
		return centeredTextTransform(scale, -1, label);
	}

	/**
	 * Greedy word wrap: words are joined with spaces until the next would push the line past
	 * limit. Example: Choose one earned power at 10 gives Choose one, earned, power on three
	 * lines. A word longer than limit stays whole on its own line, and any run of whitespace,
	 * newlines included, collapses to one break or space.
	 */
	private static String wrapped(String label, int limit) {
		StringBuilder result = new StringBuilder();
		int length = 0;
		for (String word : label.split("\\s+")) {
			if (length > 0)
				if (length + 1 + word.length() > limit) {
					result.append('\n');
					length = 0;
				} else {
					result.append(' ');
					length++;
				}
			result.append(word);
			length += word.length();
		}
		return result.toString();
	}

	private static void cardText(Menu menu, int index, double y, String label, float scale, int width) {
		cardText(menu, index, 0, y, label, scale, width);
	}

	private static void cardText(Menu menu, int index, double x, double y, String label, float scale, int width) {
		cardText(menu, index, x, y, label, scale, width, menu.theme.ink);
	}

	/**
	 * Text on a tarot card, positioned through cardPoint so it tilts and moves with the card.
	 */
	private static void cardText(Menu menu, int index, double x, double y, String label, float scale, int width,
			int color) {
		class_8113.class_8123 display = new class_8113.class_8123(class_1299.field_42457, menu.world);
		class_2487 tag = new class_2487();
		// Numerals are bold in the default font, captions below the card centre (y under 0) use
		// the default font, and other text uses the hollow_harvest font.
		boolean numeral = label.matches("I{1,3}");
		boolean caption = y < 0;
		tag.method_10582("text", class_2561.class_2562.method_10867(class_2561.method_43470(label)
				.method_27694(style -> style.method_36139(color)
						.method_27704(new class_2960(numeral || caption ? "minecraft" : "grimwake_reborn",
								numeral || caption ? "default" : "hollow_harvest"))
						.method_10982(numeral))));
		tag.method_10582("billboard", "fixed");
		tag.method_10582("alignment", "center");
		tag.method_10569("line_width", 1000);
		tag.method_10569("background", 0);
		tag.method_10567("text_opacity", (byte) -1);
		tag.method_10556("shadow", true);
		tag.method_10556("see_through", false);
		tag.method_10566("brightness", brightness());
		tag.method_10566("transformation", cardCaptionTransform(menu, scale, index, label));
		display.method_5651(tag);
		display.method_36456(menu.yaw + 180.0F);
		display.method_5780("hollow_harvest.world_menu.tarot_caption");
		// Numerals also get a tag carrying their card index.
		if (numeral)
			display.method_5780("hollow_harvest.world_menu.tarot_numeral_" + index);
		// Numerals sit at -0.012, in front of the card face, while other text sits at -0.055.
		spawn(menu, display, cardPoint(menu, index, x, y, numeral ? -0.012 : -0.055));
	}

	/**
	 * Icon on a tarot card, flattened to 0.035 of its scale in depth so it lies on the card like a
	 * print.
	 */
	private static void cardItem(Menu menu, int index, double y, class_1792 item, float scale, boolean button) {
		class_8113.class_8122 display = new class_8113.class_8122(class_1299.field_42456, menu.world);
		class_2487 tag = new class_2487();
		tag.method_10566("item", new class_1799(item).method_7953(new class_2487()));
		class_2487 pose = cardCaptionTransform(menu, scale, index, "");
		pose.method_10566("scale", floats(scale, scale, scale * 0.035F));
		boolean skull = item == class_1802.field_8398;
		boolean shield = item == class_1802.field_8255;
		// Skulls and shields get the quaternion (0, 1, 0, 0), a half turn about the vertical axis,
		// and are nudged along the card's rotated axes; a shield at scale 0.42 moves 0.21 along
		// each.
		if (skull || shield)
			pose.method_10566("right_rotation", floats(0, 1, 0, 0));
		double radians = Math.toRadians(cardPose(menu, index).angle());
		double dx = shield ? 0.5 * scale : 0;
		double dy = shield ? 0.5 * scale : skull ? 0.25 * scale : 0;
		pose.method_10566("translation", floats((float) (dx * Math.cos(radians) - dy * Math.sin(radians)),
				(float) (dx * Math.sin(radians) + dy * Math.cos(radians)), 0));
		tag.method_10582("item_display", "none");
		tag.method_10582("billboard", "fixed");
		tag.method_10566("brightness", brightness());
		tag.method_10566("transformation", pose);
		display.method_5651(tag);
		display.method_36456(menu.yaw + 180.0F);
		display.method_5780("hollow_harvest.world_menu" + (button ? ".button_icon" : ".accent"));
		display.method_5780("hollow_harvest.world_menu.tarot_attached_icon");
		spawn(menu, display, cardPoint(menu, index, 0, y, -0.060));
	}

	/**
	 * Spawns one card face as a thin 1.2 by 1.8 item display. The item carries the card index,
	 * palette and a rear flag as custom data, and the flag is set only for front artwork where
	 * lighterCard says so.
	 */
	private static class_8113.class_8122 tarotPlane(Menu menu, int index, class_1792 artwork, double dx,
			double dy, double depth, double angle) {
		class_8113.class_8122 display = new class_8113.class_8122(class_1299.field_42456, menu.world);
		class_2487 tag = new class_2487();
		class_1799 stack = new class_1799(artwork);
		stack.method_7948().method_10569("hh_tarot_region", index);
		stack.method_7948().method_10569("hh_tarot_palette", menu.theme.ordinal());
		stack.method_7948().method_10556("hh_tarot_rear",
				artwork == HollowHarvestTarotArtwork.frontItem()
						&& HollowHarvestTarotLayout.lighterCard(menu.stacked, menu.theme, index));
		tag.method_10566("item", stack.method_7953(new class_2487()));
		tag.method_10582("item_display", "gui");
		tag.method_10582("billboard", "fixed");
		tag.method_10566("brightness", brightness());
		class_2487 pose = transform(1);
		double size = artwork == HollowHarvestTarotArtwork.backItem() ? 1.0 : 1.0;
		double radians = Math.toRadians(angle);
		pose.method_10566("scale", floats((float) (1.2 * size), (float) (1.8 * size), 0.008F));
		pose.method_10566("left_rotation", floats(0, 0, (float) Math.sin(radians / 2), (float) Math.cos(radians / 2)));
		tag.method_10566("transformation", pose);
		display.method_5651(tag);
		display.method_36456(menu.yaw + 180.0F);
		spawn(menu, display, cardPoint(menu, index, dx, dy, depth));
		return display;
	}

	private static void tarotDecoration(Menu menu, int region, double x, double y, double width, double height) {
		tarotDecoration(menu, region, x, y, width, height, 0, 0.025);
	}

	/**
	 * Spawns one backdrop region as a thin item display carrying the region and palette as custom
	 * data; region 2 also carries the counter mascot index.
	 */
	private static void tarotDecoration(Menu menu, int region, double x, double y, double width, double height,
			double angle, double depth) {
		class_8113.class_8122 display = new class_8113.class_8122(class_1299.field_42456, menu.world);
		class_2487 tag = new class_2487();
		class_1799 stack = new class_1799(HollowHarvestTarotArtwork.decorationItem());
		stack.method_7948().method_10569("hh_tarot_decoration", region);
		stack.method_7948().method_10569("hh_tarot_palette", menu.theme.ordinal());
		if (region == 2)
			stack.method_7948().method_10569(COUNTER_MASCOT_NBT, menu.counterMascot);
		tag.method_10566("item", stack.method_7953(new class_2487()));
		tag.method_10582("item_display", "gui");
		tag.method_10582("billboard", "fixed");
		tag.method_10566("brightness", brightness());
		class_2487 pose = transform(1);
		pose.method_10566("scale", floats((float) width, (float) height, 0.008F));
		double radians = Math.toRadians(angle);
		pose.method_10566("left_rotation", floats(0, 0, (float) Math.sin(radians / 2), (float) Math.cos(radians / 2)));
		tag.method_10566("transformation", pose);
		display.method_5651(tag);
		display.method_36456(menu.yaw + 180.0F);
		display.method_5780("hollow_harvest.world_menu.tarot_decoration");
		display.method_5780("hollow_harvest.world_menu.tarot_decoration_" + region);
		spawn(menu, display, point(menu, x, y, depth));
	}

	/**
	 * Spawns up to three offer cards. During dealing only card 0 shows text and icons, and no card
	 * gets a hitbox, which matches clickNow refusing 100 to 102 while dealing.
	 */
	private static void cards(Menu menu, List<HollowHarvestTarot.Offer> offers) {
		for (int i = 0; i < Math.min(3, offers.size()); i++) {
			// The front plane is spawned for every card, so dealt cards still show their backs in
			// the pile.
			class_8113.class_8122 front = tarotPlane(menu, i, HollowHarvestTarotArtwork.frontItem(), 0, 0, 0,
					cardPose(menu, i).angle());
			front.method_5780("hollow_harvest.world_menu.tarot_front");
			// While dealing, only the top card shows its face.
			if (menu.dealing && i > 0)
				continue;
			HollowHarvestTarot.Offer card = offers.get(i);
			String caption = wrapped(card.description(), 26);
			// Captions longer than three lines shrink in proportion, e.g. five lines give 0.23 ×
			// 3/5 = 0.138.
			float captionScale = 0.23F * Math.min(1, 3F / caption.split("\n", -1).length);
			cardText(menu, i, 0, 0.639, new String[]{"I", "II", "III"}[i], 0.66F, 35);
			// Cards marked unlucky draw their title and caption in red instead of the theme ink.
			int ink = HollowHarvestCrusade.unlucky(card.id()) ? 0xff5a4a : menu.theme.ink;
			cardText(menu, i, 0, 0.35, wrapped(card.title(), 19), 0.36F, 95, ink);
			cardItem(menu, i, -0.08, card.icon(), 0.42F, true);
			cardText(menu, i, 0, -0.55, caption, captionScale, 115, ink);
			cardItem(menu, i, -0.75, class_1802.field_8398, 0.24F, false);
			HollowHarvestTarotLayout.HitPose hit = HollowHarvestTarotLayout.hitPose(i);
			if (!menu.dealing)
				if (menu.stacked)
					hitbox(menu, 100 + i, cardPoint(menu, i, hit.x(), hit.y(), -0.09), (float) hit.width(),
							(float) hit.height());
				else
					for (int strip = 0; strip < 5; strip++) {
						// Row cards get five strips 0.22 wide, centred at pose x + -0.44, -0.22,
						// 0, 0.22, 0.44 and starting 0.85 below the pose, covering 1.1 by 1.7
						// without the card's tilt.
						double x = cardPose(menu, i).x() + (strip - 2) * 0.22;
						hitbox(menu, 100 + i, point(menu, x, cardPose(menu, i).y() - 0.85, -0.09), 0.22F, 1.7F);
					}
		}
		// The fourth back is placed relative to card 0's pose, since tarotPlane goes through
		// cardPoint for index 0.
		if (menu.stacked && !offers.isEmpty()) {
			HollowHarvestTarotLayout.HandPose pose = HollowHarvestTarotLayout.fourthPose();
			class_8113.class_8122 back = tarotPlane(menu, 0, HollowHarvestTarotArtwork.backItem(),
					pose.x(), pose.y() - HollowHarvestTarotLayout.pose(0).y(), pose.depth(), pose.angle());
			back.method_5780("hollow_harvest.world_menu.tarot_back");
			back.method_5780("hollow_harvest.world_menu.tarot_fourth");
			menu.tarotBacks.add(back);
		}
	}

	/**
	 * Single interaction entity at point whose action is registered in buttons.
	 */
	private static void hitbox(Menu menu, int action, class_243 point, float width, float height) {
		class_8150 interaction = new class_8150(class_1299.field_42623, menu.world);
		class_2487 tag = new class_2487();
		tag.method_10548("width", width);
		tag.method_10548("height", height);
		tag.method_10556("response", true);
		interaction.method_5651(tag);
		spawn(menu, interaction, point);
		menu.buttons.put(interaction.method_5667(), action);
	}

	/**
	 * Offers three trade cards to the player the sponsor is looking at and returns a message for
	 * the sponsor. The recipient's menu is built from their own current position and facing, not a
	 * stored Home.
	 */
	public static String offerTrade(class_3222 sponsor) {
		if (!HollowHarvestOrigin.active(sponsor))
			return "Awaken and resume the Hollow Harvest before offering a card.";
		class_243 from = sponsor.method_33571();
		class_243 delta = sponsor.method_5828(1).method_1021(8.0);
		class_3966 hit = class_1675.method_18075(sponsor, from, from.method_1019(delta),
				sponsor.method_5829().method_18804(delta).method_1014(1), entity
						-> entity instanceof class_3222 && entity != sponsor && entity.method_5805(), 64.0);
		// The ray result must be a player the sponsor can also see directly.
		if (hit == null || !(hit.method_17782() instanceof class_3222 recipient) || !sponsor.method_6057(recipient))
			return "Look at a nearby player within eight blocks to offer tarot.";
		// Only offers the recipient can take are kept, and at least three must remain.
		List<HollowHarvestTarot.Offer> pool = new ArrayList<>(HollowHarvestTarot.offersForTrade());
		pool.removeIf(offer -> !HollowHarvestTarot.tradeSupported(recipient, offer.id()));
		if (pool.size() < 3)
			return "This player has too few compatible passive powers available.";
		// Shuffled with a generator seeded from the sponsor's random source, then the first three
		// are kept.
		Collections.shuffle(pool, new Random(sponsor.method_6051().method_43055()));
		// Only the recipient's menu is closed here; their home, deal and placement state stay in
		// place.
		close(recipient.method_5667());
		Menu menu = new Menu();
		menu.owner = recipient.method_5667();
		menu.sponsor = sponsor.method_5667();
		menu.world = recipient.method_51469();
		// Page -1 keeps tick from refreshing tarot labels or eye cards for this menu.
		menu.page = -1;
		// Trade menus last 600, half the normal time.
		menu.expires = sponsor.method_5682().method_30002().method_8510() + 600;
		menu.tradeCards = List.copyOf(pool.subList(0, 3));
		menu.yaw = recipient.method_36454();
		menu.forward = new class_243(-Math.sin(Math.toRadians(menu.yaw)), 0, Math.cos(Math.toRadians(menu.yaw)));
		menu.right = new class_243(-menu.forward.field_1350, 0, menu.forward.field_1352);
		menu.origin = recipient.method_19538().method_1019(menu.forward.method_1021(4.0)).method_1031(0, 2.8, 0);
		MENUS.put(menu.owner, menu);
		text(menu, point(menu, 0, 1.4, 0), sponsor.method_5477().getString() + " · TAROT OFFER", 0.22F);
		text(menu, point(menu, 0, 1.08, 0),
				"Choose one: pay " + 20 + "% of current health\nReplaces your previous tarot power · lost on your death",
				0.15F, 250);
		// Columns sit at x -1.22, 0, 1.22 with frames tilted 4, 0, -4 degrees; card buttons use
		// actions 100 to 102.
		for (int i = 0; i < 3; i++) {
			HollowHarvestTarot.Offer card = menu.tradeCards.get(i);
			double x = (i - 1) * 1.22;
			glassFrame(menu, x, -0.25, 1.08, 2.02, (i - 1) * -4);
			text(menu, point(menu, x, 0.54, 0), card.title(), 0.17F, 105);
			button(menu, new Button(100 + i, card.icon(), ""), point(menu, x, 0.05, 0));
			text(menu, point(menu, x, -0.53, 0), card.description(), 0.135F, 130);
			rune(menu, x, -0.85, "harvest");
			decoration(menu, class_1802.field_8398, x, -1.17, 0.22F);
		}
		// Decline uses action 31, which clickNow handles before the trade branch.
		button(menu, new Button(31, class_1802.field_8077, "Decline"), point(menu, 0, -1.72, 0));
		recipient.method_7353(class_2561.method_43470(sponsor.method_5477().getString()
				+ " offers a tarot power. Right-click a card to accept its 20% health cost, or Decline. Nothing is paid until you accept."), false);
		return "Tarot offered to " + recipient.method_5477().getString() + ". They must choose and consent.";
	}

	/**
	 * Own menus need only permitted. Trade menus need the recipient to pass the two player checks,
	 * and the sponsor to be online, active, in the same world and within the 64 distance limit.
	 */
	private static boolean validMenu(class_3222 player, Menu menu) {
		if (menu.sponsor == null)
			return permitted(player);
		class_3222 sponsor = player.method_5682().method_3760().method_14602(menu.sponsor);
		return player.method_5805() && !player.method_7325() && sponsor != null && HollowHarvestOrigin.active(sponsor)
				&& sponsor.method_37908() == player.method_37908() && sponsor.method_5858(player) <= 64.0;
	}

	/**
	 * Builds a scarecrow figure from block displays, a straw frame, item accents and a sigil text.
	 */
	private static void scarecrow(Menu menu) {
		strawFrame(menu);
		block(menu, class_2246.field_10075, 0, -0.26, 0.19, 0.075, 2.8, 0.065);
		block(menu, class_2246.field_10075, 0, 0.45, 0.19, 1.1, 0.075, 0.065);
		block(menu, class_2246.field_9997, 0, 1.55, 0.11, 0.52, 0.42, 0.17);
		block(menu, class_2246.field_9997, 0, 1.55, 0.11, 0.42, 0.55, 0.17);
		for (int side : new int[]{-1, 1})
			block(menu, class_2246.field_10049, side * 0.115, 1.6, 0.01, 0.11, 0.055, 0.025);
		block(menu, class_2246.field_10049, 0, 1.46, 0.01, 0.24, 0.04, 0.025);
		block(menu, class_2246.field_10049, 0.025, 1.9, 0.1, 0.055, 0.17, 0.035);
		block(menu, class_2246.field_10049, -0.045, 1.97, 0.1, 0.045, 0.1, 0.035);
		block(menu, class_2246.field_10359, 0, 0.59, 0.18, 0.37, 0.55, 0.075);
		block(menu, class_2246.field_10359, 0, -0.24, 0.18, 0.27, 0.73, 0.075);
		block(menu, class_2246.field_10184, 0, 0.2, 0.14, 0.42, 0.065, 0.07);
		for (int side : new int[]{-1, 1}) {
			block(menu, class_2246.field_10075, side * 0.26, -1.11, 0.19, 0.055, 0.63, 0.065);
			decoration(menu, class_1802.field_27026, side * 1.91, 1.49, 0.22F);
		}
		decoration(menu, class_1802.field_8791, 0, -1.49, 0.22F);
		class_8113.class_8123 sigil = new class_8113.class_8123(class_1299.field_42457, menu.world);
		class_2487 tag = new class_2487();
		tag.method_10582("text", class_2561.class_2562.method_10867(class_2561.method_43470("hollow\nharvest")
				.method_27694(style -> style.method_27704(new class_2960("minecraft", "alt")).method_36139(0x8fb57c))));
		tag.method_10582("billboard", "center");
		tag.method_10569("background", 0);
		tag.method_10569("line_width", 90);
		tag.method_10567("text_opacity", (byte) -121);
		tag.method_10566("brightness", brightness());
		tag.method_10566("transformation", transform(0.12F));
		sigil.method_5651(tag);
		spawn(menu, sigil, point(menu, 0, -0.55, -0.03));
	}

	/**
	 * Three parallel straws for each side of a rectangular frame, plus crossed ties at the four
	 * corners.
	 */
	private static void strawFrame(Menu menu) {
		for (int fiber = -1; fiber <= 1; fiber++) {
			block(menu, class_2246.field_10359, 0, 1.23 + fiber * 0.04, 0.16, 4.12, 0.035, 0.06);
			block(menu, class_2246.field_10359, 0, -1.67 + fiber * 0.04, 0.16, 4.12, 0.035, 0.06);
			for (int side : new int[]{-1, 1})
				block(menu, class_2246.field_10359, side * (2.04 + fiber * 0.04), -0.22, 0.16, 0.035, 2.94, 0.06);
		}
		for (int side : new int[]{-1, 1})
			for (double y : new double[]{1.23, -1.67}) {
				block(menu, class_2246.field_10075, side * 2.04, y, 0.11, 0.2, 0.025, 0.065);
				block(menu, class_2246.field_10075, side * 2.04, y, 0.11, 0.025, 0.2, 0.065);
			}
	}

	/**
	 * Item accent with centre billboard, so it turns toward each viewer.
	 */
	private static void decoration(Menu menu, class_1792 item, double x, double y, float scale) {
		class_8113.class_8122 display = new class_8113.class_8122(class_1299.field_42456, menu.world);
		class_2487 tag = new class_2487();
		tag.method_10566("item", new class_1799(item).method_7953(new class_2487()));
		tag.method_10582("item_display", "gui");
		tag.method_10582("billboard", "center");
		tag.method_10566("brightness", brightness());
		tag.method_10566("transformation", transform(scale));
		display.method_5651(tag);
		display.method_5780("hollow_harvest.world_menu.accent");
		spawn(menu, display, point(menu, x, y, 0));
	}

	/**
	 * Builds an NBT list of float tags, the format used here for vectors, scales and quaternions.
	 */
	private static class_2499 floats(float... values) {
		class_2499 list = new class_2499();
		for (float value : values)
			list.add(class_2494.method_23244(value));
		return list;
	}

	private static void block(Menu menu, class_2248 block, double x, double y, double depth, double width,
			double height, double thickness) {
		tiltedBlock(menu, block, x, y, depth, width, height, thickness, 0);
	}

	private static void tiltedBlock(Menu menu, class_2248 block, double x, double y, double depth, double width,
			double height, double thickness, double angle) {
		class_8113.class_8115 display = new class_8113.class_8115(class_1299.field_42460, menu.world);
		class_2487 tag = new class_2487();
		tag.method_10566("block_state", class_2512.method_10686(block.method_9564()));
		tag.method_10566("brightness", brightness());
		class_2487 transform = transform(1);
		double theta = Math.toRadians(angle);
		transform.method_10566("scale", floats((float) width, (float) height, (float) thickness));
		transform.method_10566("left_rotation", floats(0, 0, (float) Math.sin(theta / 2), (float) Math.cos(theta / 2)));
		transform.method_10566("translation", floats(
				(float) (-width / 2 * Math.cos(theta) + height / 2 * Math.sin(theta)),
				(float) (-width / 2 * Math.sin(theta) - height / 2 * Math.cos(theta)),
				-(float) thickness / 2));
		tag.method_10566("transformation", transform);
		display.method_5651(tag);
		display.method_36456(menu.yaw + 180.0F);
		spawn(menu, display, point(menu, x, y, depth));
	}

	/**
	 * Trade-menu button: an icon item, an optional label 0.35 below, and a single 1 by 0.9
	 * interaction box 0.48 below the point, registered under the button's action.
	 */
	private static void button(Menu menu, Button button, class_243 point) {
		class_8113.class_8122 display = new class_8113.class_8122(class_1299.field_42456, menu.world);
		class_2487 tag = new class_2487();
		tag.method_10566("item", new class_1799(button.item).method_7953(new class_2487()));
		tag.method_10582("item_display", "gui");
		tag.method_10582("billboard", "center");
		tag.method_10566("brightness", brightness());
		tag.method_10566("transformation", transform(0.42F));
		display.method_5651(tag);
		display.method_5780("hollow_harvest.world_menu.button_icon");
		spawn(menu, display, point);
		if (!button.name.isBlank())
			text(menu, point.method_1031(0, -0.35, 0), button.name, 0.31F, 115);
		class_8150 interaction = new class_8150(class_1299.field_42623, menu.world);
		tag = new class_2487();
		tag.method_10548("width", 1);
		tag.method_10548("height", 0.90F);
		tag.method_10556("response", true);
		interaction.method_5651(tag);
		spawn(menu, interaction, point.method_1031(0, -0.48, 0));
		menu.buttons.put(interaction.method_5667(), button.action);
	}

	/**
	 * Identity transform: zero translation, identity quaternions (0, 0, 0, 1), uniform scale.
	 */
	private static class_2487 transform(float scale) {
		class_2487 tag = new class_2487();
		tag.method_10566("translation", floats(0, 0, 0));
		tag.method_10566("left_rotation", floats(0, 0, 0, 1));
		tag.method_10566("right_rotation", floats(0, 0, 0, 1));
		tag.method_10566("scale", floats(scale, scale, scale));
		return tag;
	}

	/**
	 * Fixed light level 15 for block and sky light, so parts look the same regardless of
	 * surroundings.
	 */
	private static class_2487 brightness() {
		class_2487 tag = new class_2487();
		tag.method_10569("block", 15);
		tag.method_10569("sky", 15);
		return tag;
	}

	private static void text(Menu menu, class_243 point, String label, float scale) {
		text(menu, point, label, scale, 280);
	}

	/**
	 * Centre-billboard text in the default font; it is bold only when the label is exactly HOLLOW
	 * HARVEST.
	 */
	private static void text(Menu menu, class_243 point, String label, float scale, int width) {
		class_8113.class_8123 display = new class_8113.class_8123(class_1299.field_42457, menu.world);
		class_2487 tag = new class_2487();
		tag.method_10582("text", class_2561.class_2562.method_10867(class_2561.method_43470(label)
				.method_27694(style -> style.method_36139(0xffddad)
						.method_27704(new class_2960("minecraft", "default")).method_10982(label.equals("HOLLOW HARVEST")))));
		tag.method_10582("billboard", "center");
		tag.method_10569("line_width", 1000);
		tag.method_10582("alignment", "center");
		tag.method_10569("background", 0);
		tag.method_10567("text_opacity", (byte) -1);
		tag.method_10556("shadow", true);
		tag.method_10566("brightness", brightness());
		tag.method_10566("transformation", generalTextTransform(scale, label));
		display.method_5651(tag);
		spawn(menu, display, point);
	}

	/**
	 * Places the entity, sets two flags, tags it and records it in parts before adding it to the
	 * world; close, loaded and the use callback all depend on the tag and the parts list.
	 */
	private static void spawn(Menu menu, class_1297 entity, class_243 point) {
		entity.method_33574(point);
		entity.method_5684(true);
		entity.method_5875(true);
		entity.method_5780(TAG);
		menu.parts.add(entity);
		menu.world.method_8649(entity);
	}

	/**
	 * The one-element array carries clickNow's result out of the lambda run under keeping.
	 */
	public static boolean click(class_3222 player, class_1297 entity) {
		boolean[] done = {false};
		keeping(player.method_5667(), () -> done[0] = clickNow(player, entity));
		return done[0];
	}

	/**
	 * Validates the click, throttles it, then dispatches on the action id; returns false when
	 * nothing was done.
	 */
	private static boolean clickNow(class_3222 player, class_1297 entity) {
		Menu menu = MENUS.get(player.method_5667());
		// Rejects clicks with no menu, from another world, on a menu failing validMenu, or when
		// the entity is past the 36 distance limit.
		if (menu == null || menu.world != player.method_37908() || !validMenu(player, menu)
				|| player.method_5858(entity) > 36.0)
			return false;
		Integer action = menu.buttons.get(entity.method_5667());
		if (action == null)
			return false;
		long now = player.method_5682().method_30002().method_8510();
		// Clicks before after are dropped; an accepted one blocks the next 4 time units.
		if (now < menu.after)
			return false;
		menu.after = now + 4;
		// Close is checked before the trade branch, so Decline works for trade menus too.
		if (action == 31) {
			close(player.method_5667());
			return true;
		}
		if (menu.sponsor != null) {
			// Accepting a trade card completes the trade with the sponsor, who may be offline;
			// then only the recipient gets the result.
			if (action >= 100 && action < 100 + menu.tradeCards.size()) {
				class_3222 sponsor = player.method_5682().method_3760().method_14602(menu.sponsor);
				String result = HollowHarvestTrade.complete(sponsor, player, menu.tradeCards.get(action - 100).id());
				player.method_7353(class_2561.method_43470(result), false);
				if (sponsor != null)
					sponsor.method_7353(class_2561.method_43470(result), false);
				close(player.method_5667());
				return true;
			}
			// Any other action on a trade menu is ignored.
			return false;
		}
		// The appearance controls change stored state and redraw page 0; since the menu is still
		// registered, show reuses the old anchor.
		if (action == 645) {
			cycleTheme(player);
			show(player, 0);
			return true;
		}
		if (action == 646) {
			cycleLayout(player);
			show(player, 0);
			return true;
		}
		if (action == 647) {
			previousTheme(player);
			show(player, 0);
			return true;
		}
		if (action == COUNTER_MASCOT_ACTION) {
			cycleCounterMascot(player);
			show(player, 0);
			return true;
		}
		// Actions 640 to 644 select theme ids 0 to 4 directly.
		if (action >= 640 && action <= 644) {
			chooseTheme(player, HollowHarvestTarotLayout.Theme.fromId(action - 640));
			show(player, 0);
			return true;
		}
		// An open menu makes openOrNext close it and open the pumpkin controls.
		if (action == 30) {
			openOrNext(player);
			return true;
		}
		if (action == 651) {
			close(player.method_5667());
			HollowHarvestPumpkinControls.openFortune(player);
			return true;
		}
		if (action == 33) {
			close(player.method_5667());
			HollowHarvestPumpkinControls.open(player);
			return true;
		}
		if (action == 3) {
			close(player.method_5667());
			HollowHarvestPumpkinControls.open(player);
			return true;
		}
		// Dread and free rerolls are read before and after the reroll, because a drop in either is
		// the only sign here that a reshuffle happened.
		if (action == 32) {
			int before = HollowHarvestStore.get(player.method_5682()).player(player.method_5667()).dread;
			int freeBefore = HollowHarvestCrusade.freeRerolls(player);
			String message = HollowHarvestTarot.reroll(player);
			// A paid or free reshuffle in row layout plays the dealing animation.
			if (!stacked(player)
					&& (HollowHarvestStore.get(player.method_5682()).player(player.method_5667()).dread < before
					|| HollowHarvestCrusade.freeRerolls(player) < freeBefore))
				DEAL_UNTIL.put(player.method_5667(), now + 24);
			show(player, 0);
			player.method_7353(class_2561.method_43470(message), true);
			return true;
		}
		// Card picks are refused while dealing; otherwise the choice is made and page 0 is
		// redrawn.
		if (action >= 100 && action <= 102) {
			if (menu.dealing)
				return false;
			String message = HollowHarvestTarot.choose(player, action - 100);
			show(player, 0);
			player.method_7353(class_2561.method_43470(message), true);
			return true;
		}
		// Eye buttons are looked up before the action ranges, so eye card actions 200 to 207 are
		// handled here.
		UUID eye = menu.eyeButtons.get(entity.method_5667());
		String message;
		if (eye != null) {
			message = HollowHarvestOrigin.watchTarget(player, eye);
			// Once the selected target is being watched the menu closes; otherwise the page is
			// rebuilt to show new statuses.
			if (eye.equals(HollowHarvestOrigin.watchingTarget(player)))
				close(player.method_5667());
			else
				refreshEyes(menu, player);
		} else if (action >= 220 && action <= 222) {
			message = HollowHarvestRituals.perform(player, action - 220);
			refreshEyes(menu, player);
		} else if (action == 223 || action == 224) {
			message = action == 223 ? HollowHarvestRitualScarecrows.attune(player)
					: HollowHarvestRitualScarecrows.dismantle(player);
			refreshEyes(menu, player);
		} else if (action >= 20 && action <= 22)
			message = HollowHarvestHelmet.select(player, action - 20);
		else {
			// Remaining actions, such as the rite buttons, go to HollowHarvestOrigin.action and
			// close the menu.
			if (action == 2 || action == 9) {
				message = HollowHarvestOrigin.action(player, action);
				close(player.method_5667());
			} else {
				message = HollowHarvestOrigin.action(player, action);
				close(player.method_5667());
			}
		}
		// Only a non-blank message is shown to the player, in orange, while send below runs in
		// every case.
		if (!message.isBlank())
			player.method_7353(class_2561.method_43470(message)
					.method_27694(style -> style.method_36139(0xf59b42)), true);
		HollowHarvestOrigin.send(player, false, message);
		return true;
	}

	/**
	 * Removes the pending entry whatever the outcome; returns its action only if the player is
	 * permitted, in the same world and before expiry, otherwise null.
	 */
	public static Integer takePlacement(class_3222 player) {
		Placement pending = PLACEMENT.remove(player.method_5667());
		return permitted(player) && pending != null && pending.world == player.method_37908()
				&& pending.expires > player.method_5682().method_30002().method_8510() ? pending.action : null;
	}

	public static boolean isOpen(class_3222 player) {
		return MENUS.containsKey(player.method_5667());
	}

	/**
	 * True only for an interaction entity in the player's world that is a live button of a valid,
	 * unexpired menu.
	 */
	public static boolean ownsInteraction(class_3222 player, class_1297 target) {
		Menu menu = MENUS.get(player.method_5667());
		return target instanceof class_8150 && target.method_37908() == player.method_37908() && menu != null
				&& validMenu(player, menu) && player.method_5682().method_30002().method_8510() < menu.expires
				&& menu.buttons.containsKey(target.method_5667());
	}

	/**
	 * Returns a copy so callers cannot alter the menu's part list.
	 */
	public static List<class_1297> partsForTests(class_3222 player) {
		Menu menu = MENUS.get(player.method_5667());
		return menu == null ? List.of() : List.copyOf(menu.parts);
	}

	/**
	 * Saved theme id for the player, or the sign style default when none is stored.
	 */
	public static HollowHarvestTarotLayout.Theme theme(class_3222 player) {
		Integer saved = Themes.get(player.method_5682()).chosen.get(player.method_5667());
		return saved == null ? HollowHarvestSignStyle.DEFAULT_THEME
				: HollowHarvestTarotLayout.Theme.fromId(saved);
	}

	private static void chooseTheme(class_3222 player, HollowHarvestTarotLayout.Theme theme) {
		Themes store = Themes.get(player.method_5682());
		store.chosen.put(player.method_5667(), theme.ordinal());
		store.method_80();
	}

	/**
	 * Persistent per-player theme ids, stored under grimwake_hollow_themes on the server.
	 */
	public static final class Themes extends class_18 {
		final Map<UUID, Integer> chosen = new HashMap<>();

		public static Themes get(MinecraftServer server) {
			return server.method_30002().method_17983().method_17924(Themes::read, Themes::new, "grimwake_hollow_themes");
		}

		public static Themes read(class_2487 tag) {
			Themes state = new Themes();
			class_2487 entries = tag.method_10562("chosen");
			for (String id : entries.method_10541())
				try {
					// Stored values are reduced with floorMod into 0 to 9, and keys that are not
					// valid UUIDs are skipped.
					state.chosen.put(UUID.fromString(id), Math.floorMod(entries.method_10550(id), 10));
				} catch (IllegalArgumentException ignored) {
				}
			return state;
		}

		@Override
		public class_2487 method_75(class_2487 tag) {
			class_2487 entries = new class_2487();
			chosen.forEach((id, value) -> entries.method_10569(id.toString(), value));
			tag.method_10566("chosen", entries);
			return tag;
		}
	}

	/**
	 * Stored mascot index, with out-of-range values read as 0.
	 */
	public static int counterMascot(class_3222 player) {
		int value = HollowHarvestStore.get(player.method_5682()).player(player.method_5667()).counterMascot;
		return value >= 0 && value < COUNTER_MASCOT_COUNT ? value : 0;
	}

	public static void cycleCounterMascot(class_3222 player) {
		HollowHarvestStore store = HollowHarvestStore.get(player.method_5682());
		// Wraps around, e.g. index 4 becomes 0.
		store.player(player.method_5667()).counterMascot = (counterMascot(player) + 1) % COUNTER_MASCOT_COUNT;
		store.method_80();
	}

	public static void cycleTheme(class_3222 player) {
		changeTheme(player, 1);
	}

	public static void previousTheme(class_3222 player) {
		changeTheme(player, -1);
	}

	/**
	 * Steps the theme with wraparound, e.g. the first theme stepped back becomes the last, and
	 * stamps a new colour roll with the current world time while keeping layout and layout roll.
	 */
	private static void changeTheme(class_3222 player, int direction) {
		HollowHarvestTarotLayout.Theme next = HollowHarvestTarotLayout.Theme.fromId(
				Math.floorMod(theme(player).ordinal() + direction, HollowHarvestTarotLayout.Theme.values().length));
		chooseTheme(player, next);
		Appearance current = appearance(player);
		remember(player, new Appearance(current.stacked, player.method_51469().method_8510(), current.layoutRoll));
	}

	/**
	 * Missing players get a stacked appearance with zero rolls, which is not stored.
	 */
	private static Appearance appearance(class_3222 player) {
		return APPEARANCE.getOrDefault(player.method_5667(), new Appearance(true, 0, 0));
	}

	/**
	 * Past the cap, the first key in insertion order is removed.
	 */
	private static void remember(class_3222 player, Appearance appearance) {
		APPEARANCE.put(player.method_5667(), appearance);
		if (APPEARANCE.size() > THEME_PREFERENCE_CAP)
			APPEARANCE.remove(APPEARANCE.keySet().iterator().next());
	}

	public static boolean stacked(class_3222 player) {
		return appearance(player).stacked;
	}

	/**
	 * Returns the layout roll when layout is true, otherwise the colour roll.
	 */
	public static long diceRoll(class_3222 player, boolean layout) {
		Appearance current = appearance(player);
		return layout ? current.layoutRoll : current.colorsRoll;
	}

	/**
	 * Flips the layout, stamps a new layout roll, and drops any pending deal so the next draw does
	 * not animate.
	 */
	public static void cycleLayout(class_3222 player) {
		Appearance current = appearance(player);
		remember(player, new Appearance(!current.stacked, current.colorsRoll, player.method_51469().method_8510()));
		DEAL_UNTIL.remove(player.method_5667());
	}

	public static int tarotThemeForTests(class_3222 player) {
		return theme(player).ordinal();
	}

	/**
	 * First part whose registered action equals action; Objects.equals handles parts with no
	 * button entry.
	 */
	public static class_1297 buttonForTests(class_3222 player, int action) {
		Menu menu = MENUS.get(player.method_5667());
		if (menu == null)
			return null;
		return menu.parts.stream()
				.filter(entity -> Objects.equals(menu.buttons.get(entity.method_5667()), action))
				.findFirst().orElse(null);
	}

	/**
	 * Removes the menu entry first, then every part it spawned; does nothing when none is open.
	 */
	public static void close(UUID owner) {
		Menu menu = MENUS.remove(owner);
		if (menu != null)
			menu.parts.forEach(class_1297::method_31472);
	}

	/**
	 * Closes the menu and clears the player's placement, deal and home entries; appearance and
	 * themes are kept.
	 */
	public static void disconnect(UUID owner) {
		close(owner);
		PLACEMENT.remove(owner);
		DEAL_UNTIL.remove(owner);
		HOMES.remove(owner);
	}

	/**
	 * Removes any tagged entity that no live menu lists as a part.
	 */
	public static void loaded(class_1297 entity) {
		if (entity.method_5752().contains(TAG)
				&& MENUS.values().stream().noneMatch(menu -> menu.parts.contains(entity)))
			entity.method_31472();
	}

	/**
	 * Requires the selected origin, a character that is not paused, and two player state checks.
	 */
	private static boolean permitted(class_3222 player) {
		return HollowHarvestOrigin.selected(player)
				&& !CharacterStore.get(player.method_5682()).player(player.method_5667()).paused && player.method_5805()
				&& !player.method_7325();
	}

	/**
	 * Rebuilds the current page in place: removes all parts and clears both button maps before
	 * abilityPage respawns everything.
	 */
	private static void refreshEyes(Menu menu, class_3222 player) {
		menu.parts.forEach(class_1297::method_31472);
		menu.parts.clear();
		menu.buttons.clear();
		menu.eyeButtons.clear();
		abilityPage(menu, player);
	}

	/**
	 * Same length, order, ids, names, host flags, availability and watching state; positions are
	 * not compared.
	 */
	private static boolean sameEyes(List<HollowHarvestOrigin.EyeTarget> before, List<HollowHarvestOrigin.EyeTarget> after) {
		if (before.size() != after.size())
			return false;
		for (int i = 0; i < before.size(); i++) {
			HollowHarvestOrigin.EyeTarget a = before.get(i);
			HollowHarvestOrigin.EyeTarget b = after.get(i);
			if (!a.id().equals(b.id()) || !a.name().equals(b.name()) || a.host() != b.host()
					|| a.available() != b.available() || a.watching() != b.watching())
				return false;
		}
		return true;
	}

	/**
	 * Iterates over a copy because disconnect and show change MENUS during the loop.
	 */
	public static void tick(MinecraftServer server) {
		for (Menu menu : List.copyOf(MENUS.values())) {
			class_3222 player = server.method_3760().method_14602(menu.owner);
			long now = server.method_30002().method_8510();
			// A menu closes with full disconnect when the owner is offline, fails validMenu,
			// changed world, is past the 144 distance limit from origin, or the menu expired.
			if (player == null || !validMenu(player, menu) || player.method_37908() != menu.world
					|| player.method_5707(menu.origin) > 144 || now >= menu.expires) {
				disconnect(menu.owner);
				continue;
			}
			// On the eyes page the targets are compared every 10 and the page is rebuilt only on a
			// change.
			if (menu.page == EYES_PAGE && now >= menu.eyeRefresh) {
				menu.eyeRefresh = now + 10;
				if (!sameEyes(menu.eyes, HollowHarvestOrigin.eyeTargets(player)))
					refreshEyes(menu, player);
			}
			// When the deal ends, page 0 is redrawn inside keeping so the anchor stays put;
			// continue skips the old, now replaced menu.
			if (menu.dealing && now >= menu.dealUntil) {
				DEAL_UNTIL.remove(menu.owner);
				keeping(menu.owner, () -> show(player, 0));
				continue;
			}
			// Tarot labels refresh only on the player's own page-0 menu.
			if (menu.page == 0 && menu.sponsor == null && now >= menu.tarotRefresh)
				refreshTarotPresentation(menu, player);
		}
		// Drops placements whose owner is offline, not permitted, in another world or past expiry.
		PLACEMENT.entrySet().removeIf(entry -> {
			class_3222 online = server.method_3760().method_14602(entry.getKey());
			return online == null || !permitted(online) || online.method_37908() != entry.getValue().world
					|| server.method_30002().method_8510() >= entry.getValue().expires;
		});
	}

	/**
	 * Tears down every menu and clears all in-memory maps; Themes is saved state and is not
	 * touched.
	 */
	public static void stop() {
		for (UUID id : List.copyOf(MENUS.keySet()))
			disconnect(id);
		PLACEMENT.clear();
		APPEARANCE.clear();
		DEAL_UNTIL.clear();
		HOMES.clear();
	}

	private HollowHarvestWorldMenu() {
	}
}
