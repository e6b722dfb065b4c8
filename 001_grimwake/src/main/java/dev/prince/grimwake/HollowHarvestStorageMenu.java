/*
 * Shows an in-world stash menu in front of a player who passes allowed and routes its button
 * clicks to OriginAbilityStorage. open places the menu and records an Open entry holding the
 * expiry, dimension, category, page and the last fetched view. page redraws from a fresh view
 * after each action. A tick handler every 10 ticks closes any menu that fails valid, and the close
 * callback removes the entry.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.Button;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_266;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

public final class HollowHarvestStorageMenu {
	private static final Map<UUID, Open> OPEN = new HashMap<>();
	private static boolean initialized;

	/**
	 * The view kept here is what row clicks index into, so it must match what is drawn.
	 */
	private static final class Open {
		final WorldMenu menu;
		final long expires;
		final class_5321<class_1937> realm;
		int category;
		int page;
		OriginAbilityStorage.View view;

		Open(WorldMenu menu, long expires) {
			this.menu = menu;
			this.expires = expires;
			// The dimension at open time; valid closes the menu once the owner is in another one.
			realm = menu.owner().method_51469().method_27983();
		}
	}

	/**
	 * A missing objective counts as 0.
	 */
	private static int score(class_3222 p, String key) {
		class_266 o = p.method_7327().method_1165(key);
		return o == null ? 0 : p.method_7327().method_1180(p.method_5820(), o).method_1126();
	}

	/**
	 * The player must be the exact instance the player list returns for its UUID, alive and not
	 * excluded by the method_7325 check, with a confirmed, unpaused hollow_harvest character whose
	 * origin is neither disabled nor borrowed, and with an hr.job score below 9 and an hr.craft
	 * score of 0.
	 */
	private static boolean allowed(class_3222 p) {
		if (p == null || p.method_5682() == null
				|| p.method_5682().method_3760().method_14602(p.method_5667()) != p
				|| p.method_31481() || !p.method_5805() || p.method_7325()) return false;
		CharacterStore.Character c = CharacterStore.get(p.method_5682()).player(p.method_5667());
		return c.confirmed && !c.paused && "hollow_harvest:hollow_harvest".equals(c.origin)
				&& !Capacity.originDisabled(p) && !HollowHarvestOrigin.borrowing(p)
				&& score(p, "hr.job") < 9 && score(p, "hr.craft") == 0;
	}

	private static boolean valid(Open state) {
		class_3222 p = state.menu.owner();
		return state.menu.isOpen() && p.method_5682().method_3780() < state.expires
				&& p.method_51469().method_27983() == state.realm && allowed(p);
	}

	private static void initialize() {
		if (initialized) return;
		initialized = true;
		WorldMenus.init();
		ServerTickEvents.END_SERVER_TICK.register(s -> {
			if (s.method_3780() % 10 != 0) return;
			// Iterates a copy because closeNow triggers onClose, which removes from OPEN.
			for (Open state : java.util.List.copyOf(OPEN.values()))
				if (!valid(state)) state.menu.closeNow();
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> OPEN.clear());
	}

	public static boolean open(class_3222 p) {
		if (!allowed(p) || !OriginAbilityStorage.available(p)
				|| HollowHarvestAbilityBookFrame.frameItem() == null) return false;
		// Handlers are registered lazily on the first successful open.
		initialize();
		HollowHarvestWorldMenu.close(p.method_5667());
		HollowHarvestPumpkinControls.close(p);
		// Forward from yaw on the horizontal plane: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0,
		// 0); the menu sits 2.47 blocks that way and 2.2 up.
		class_243 forward = new class_243(-Math.sin(Math.toRadians(p.method_36454())), 0.0,
				Math.cos(Math.toRadians(p.method_36454())));
		WorldMenu menu = WorldMenus.openAt(p, p.method_19538().method_1019(forward.method_1021(2.47))
						.method_1031(0.0, 2.2, 0.0), p.method_36454(), 5.0);
		// Expires 1200 ticks after opening, one minute at 20 ticks per second.
		Open state = new Open(menu, p.method_5682().method_3780() + 1200L);
		OPEN.put(p.method_5667(), state);
		// Two-argument remove, so an older menu closing cannot evict a newer state for the same
		// player.
		menu.onClose(() -> OPEN.remove(p.method_5667(), state));
		menu.onClick(click -> {
			// A click from a replaced or no-longer-valid menu closes it without acting.
			if (OPEN.get(p.method_5667()) != state || !valid(state)) {
				menu.closeNow();
				return;
			}
			String key = click.button();
			String message = "";
			switch (key) {
				case "close" -> {menu.closeNow(); return;}
				case "back" -> {menu.closeNow(); HollowHarvestPumpkinControls.open(p); return;}
				// Category codes 0, 2 and 7 are passed straight to OriginAbilityStorage, and
				// switching category restarts at the first page.
				case "all" -> {state.category = 0; state.page = 0;}
				case "weapons" -> {state.category = 2; state.page = 0;}
				case "armor" -> {state.category = 7; state.page = 0;}
				case "theme-next" -> HollowHarvestWorldMenu.cycleTheme(p);
				case "layout-next" -> HollowHarvestWorldMenu.cycleLayout(p);
				// No bounds here; page adopts whatever page the returned view reports.
				case "previous" -> state.page--;
				case "next" -> state.page++;
				case "deposit" -> message = OriginAbilityStorage.depositHand(p);
				case "export" -> message = OriginAbilityStorage.export(p, state.category) == 1
						? "Exported to the real chest. Overflow remains stored."
						: "Export refused. Your bank items remain stored.";
				default -> {
					// Unknown keys and non-numeric rows return without a redraw; "row:3" selects
					// slot 3 of the current view if it exists.
					if (!key.startsWith("row:")) return;
					try {
						int slot = Integer.parseInt(key.substring(4));
						if (state.view != null && slot >= 0 && slot < state.view.rows().size())
							message = OriginAbilityStorage.withdraw(p, state.view.rows().get(slot));
					} catch (NumberFormatException ignored) {return;}
				}
			}
			page(state, message);
		});
		page(state, "");
		return menu.isOpen();
	}

	private static void page(Open state, String message) {
		class_3222 p = state.menu.owner();
		state.view = OriginAbilityStorage.view(p, state.category, state.page);
		// A null view closes the menu instead of drawing.
		if (state.view == null) {
			state.menu.closeNow();
			return;
		}
		state.page = state.view.page();
		state.menu.page(menu -> {
			HollowHarvestAbilityBookFrame.render(menu);
			// A blank message shows the status line, for example "ALL ITEMS / 5 of 27 stacks /
			// page 1 of 2".
			String category = state.category == 2 ? "WEAPONS"
					: state.category == 7 ? "ARMOR" : "ALL ITEMS";
			HollowHarvestAbilityBookFrame.pageHeader(menu, "stash", "THE HARVEST STASH",
					message.isBlank() ? category + " / " + state.view.used() + " of "
							+ state.view.capacity() + " stacks / page " + (state.page + 1)
							+ " of " + state.view.pages() : message);
			for (int i = 0; i < state.view.rows().size(); i++) {
				OriginAbilityStorage.Row row = state.view.rows().get(i);
				class_1799 stack = class_1799.method_7915(row.data().method_10562("item"));
				// Slot position i % 3 * 2 + i / 3 maps rows 0 to 5 onto positions 0, 2, 4, 1, 3,
				// 5.
				HollowHarvestAbilityBookFrame.abilitySlot(menu, "stash-row-" + i, "row:" + i,
						i % 3 * 2 + i / 3, stack.method_7964().getString() + " x" + stack.method_7947(),
						"Withdraw this exact original stack.", stack);
			}
			if (state.view.rows().isEmpty())
				HollowHarvestAbilityBookFrame.attachedText(menu, "stash-empty",
						"No stored stacks in this category.", -0.98, 0.25, 0.18f,
						0xdccbaf, 205);
			HollowHarvestAbilityBookFrame.navigation(menu, "all", "ALL", -1.50, -1.045, 0.42f, 0.12f, 0.12f, 0xf9cc6e);
			HollowHarvestAbilityBookFrame.navigation(menu, "weapons", "WEAPONS", -0.98, -1.045, 0.60f, 0.12f, 0.12f, 0xf9cc6e);
			HollowHarvestAbilityBookFrame.navigation(menu, "armor", "ARMOR", -0.46, -1.045, 0.46f, 0.12f, 0.12f, 0xf9cc6e);
			HollowHarvestAbilityBookFrame.navigation(menu, "deposit", "STORE HELD", 0.56, -1.045, 0.80f, 0.12f, 0.12f, 0xf9cc6e);
			HollowHarvestAbilityBookFrame.navigation(menu, "export", "EXPORT", 1.40, -1.045, 0.68f, 0.12f, 0.12f, 0xf9cc6e);
			// Previous appears only past the first page and next only while later pages exist.
			if (state.page > 0) HollowHarvestAbilityBookFrame.navigation(menu, "previous", "< PREVIOUS", -0.98, -1.205, 0.75f, 0.12f, 0.12f, 0xf9cc6e);
			if (state.page + 1 < state.view.pages())
				HollowHarvestAbilityBookFrame.navigation(menu, "next", "NEXT >", 0.98, -1.205, 0.45f, 0.12f, 0.12f, 0xf9cc6e);
			HollowHarvestAbilityBookFrame.navigation(menu, "back", "SURVEILLANCE", 0.0, -1.205, 0.90f, 0.12f, 0.12f, 0xf9cc6e);
			HollowHarvestAbilityBookFrame.navigation(menu, "close", "CLOSE", 0.0, -2.08, 0.64f, 0.12f, 0.12f, 0xf9cc6e);
		});
		// Flushed after every redraw, including the initial one in open.
		state.menu.flush();
	}

	public static class_1297 buttonForTests(class_3222 p, String key) {
		Open state = OPEN.get(p.method_5667());
		if (state == null) return null;
		Button button = state.menu.findButton(key);
		// Returns the first still-alive entity of the button, or null if the menu or button is
		// missing.
		return button == null ? null : button.entities().stream()
				.filter(class_1297::method_5805).findFirst().orElse(null);
	}

	public static java.util.List<class_1297> partsForTests(class_3222 p) {
		Open state = OPEN.get(p.method_5667());
		return state == null ? java.util.List.of() : state.menu.entities();
	}
	public static int categoryForTests(class_3222 p) {
		Open state = OPEN.get(p.method_5667());
		return state == null ? -1 : state.category;
	}
	public static int pageForTests(class_3222 p) {
		Open state = OPEN.get(p.method_5667());
		return state == null ? -1 : state.page;
	}

	private HollowHarvestStorageMenu() {}
}
