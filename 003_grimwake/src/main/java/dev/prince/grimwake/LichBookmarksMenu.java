/*
 * Draws the bookmark page as an in-world menu and routes its button clicks to LichBookmarks. open
 * creates one Session per player UUID, up to MAX_SESSIONS, and installs close and click handlers,
 * a static frame, and a page built by draw. Every 20th server tick, each session either redraws
 * (skipped when nothing visible changed) or closes once the owner loses eligibility or the menu
 * shuts. Clicks must pass identity checks and a four-tick throttle, then run bind, recall, or a
 * two-step unbind whose confirm must come within 200 ticks.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.MenuClick;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Server-side in-world menu for the Lich's five bookmark slots.
 */
public final class LichBookmarksMenu {
	public static final int INK = 0xCEB878, CREAM = 0xD5E0CA, MUTED = 0xBDCCA9; public static final int MAX_SESSIONS = 128;
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	private static boolean initialized;
	private LichBookmarksMenu() {}
	/**
	 * pending is the slot awaiting unbind confirmation (-1 for none), valid until tick
	 * pendingUntil. nextClick is the earliest tick at which a click is accepted. lastDrawKey is
	 * the page state that was last drawn.
	 */
	private static final class Session { final class_3222 owner; final WorldMenu menu; int pending = -1, pendingUntil, nextClick; String lastDrawKey; Session(class_3222 owner, WorldMenu menu) { this.owner = owner; this.menu = menu; } }
	/**
	 * The session list is copied first because close removes entries during the loop. Sessions
	 * whose owner belongs to a different server instance are skipped.
	 */
	public static void initialize() { if (initialized) return; initialized = true; WorldMenus.init(); ServerTickEvents.END_SERVER_TICK.register(s -> { if (s.method_3780() % 20 != 0) return; for (Session session : List.copyOf(SESSIONS.values())) { if (session.owner.method_5682() != s) continue; if (LichBookmarks.eligible(session.owner) && session.menu.isOpen()) draw(session); else close(session.owner); } });
		// After a respawn both player objects are passed to close. Removal is by UUID, so the
		// first call drops the session, and its menu is compared against that player's current
		// menu.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> close(handler.field_14140)); ServerPlayerEvents.AFTER_RESPAWN.register((old, respawned, alive) -> { close(old); close(respawned); }); ServerLifecycleEvents.SERVER_STOPPED.register(server -> SESSIONS.clear()); }
	public static boolean open(class_3222 player) {
		if (!LichBookmarks.eligible(player)) { player.method_7353(class_2561.method_43470("Only an active living Lich can open Bookmarks."), false); return false; }
		// The cap refuses only players without a session, so a player who already holds one of the
		// 128 can always reopen, which replaces the old session.
		if (!SESSIONS.containsKey(player.method_5667()) && SESSIONS.size() >= MAX_SESSIONS) { player.method_7353(class_2561.method_43470("Too many bookmark pages are open. Please try again shortly."), false); return false; }
		// legacy(player, false) closes the other menu before this one opens. The new session
		// overwrites any earlier one stored under the same UUID.
		LichBookmarks.legacy(player, false); WorldMenu menu = WorldMenus.open(player); Session session = new Session(player, menu); SESSIONS.put(player.method_5667(), session);
		// The two-argument remove drops the entry only if it still maps to this session, so
		// closing an older menu cannot remove a newer session.
		menu.onClose(() -> SESSIONS.remove(player.method_5667(), session)); menu.onClick(click -> click(session, click)); menu.hoverGrow(1.025F);
		menu.frame(scene -> { label(scene, "bookmarks-heading", "BOOKMARKS", 0, 1.12, 0.22F, INK); label(scene, "bookmarks-help", "Five saved locations. Recall across dimensions.", 0, 0.91, 0.15F, MUTED); label(scene, "bookmarks-cooldown", "Unbind a slot: one real hour before saving its replacement.", 0, -1.035, 0.13F, MUTED); });
		// draw fills the page and stores lastDrawKey before the first flush.
		draw(session); menu.flush(); return true;
	}
	/**
	 * The identity check leaves alone a menu that has since been replaced by another one for the
	 * same player.
	 */
	public static void close(class_3222 player) { Session session = SESSIONS.remove(player.method_5667()); if (session != null && WorldMenus.get(player) == session.menu) session.menu.closeNow(); }
	public static boolean activeForTests(class_3222 player) { Session s = SESSIONS.get(player.method_5667()); return s != null && s.menu.isOpen(); }
	private static void label(WorldMenu scene, String id, String text, double x, double y, float scale, int color) {
		scene.text(id, class_2561.method_43470(text).method_27694(style -> style.method_36139(color)), x, y, 0, scale).background(0).align("center").lineWidth(240).light(15); }
	// A wide button is built from several narrow clickable tiles sharing one label.
	private static void control(WorldMenu scene, String id, String action, String text, double x, double y, float width, int color) {
		label(scene, id + "-label", text, x, y, 0.125F, color);
		// The tile count is the width divided by 0.24, rounded up, and the width is then split
		// evenly. For example, 0.49 gives 3 tiles of about 0.163, centred at offsets -1, 0 and 1
		// tile widths; 0.80 gives 4 tiles of 0.2 at -1.5 to 1.5.
		int tiles = (int)Math.ceil(width / 0.24D); float tileWidth = width / tiles;
		for (int tile = 0; tile < tiles; tile++) scene.button(id + "-" + tile, action, x + (tile - (tiles - 1) / 2.0D) * tileWidth, y, -0.065D, tileWidth, 0.17F).hover(id + "-label");
	}
	public static class_1799 divinationPanel() { class_1799 panel = new class_1799(class_1802.field_8407); panel.method_7948().method_10569("CustomModelData", 150000); return panel; }
	private static String detail(class_3222 player, int slot) {
		// Cooldown minutes round up through the +59999, matching status: 90,000 ms shows 2
		// minutes.
		LichBookmarksStore.Destination destination = LichBookmarks.destination(player, slot); if (destination == null) { long remaining = LichBookmarks.remainingMillis(player, slot); return remaining == 0 ? "No saved location\nBind where you stand" : "Rebind in " + ((remaining + 59999L)/60000L) + " minutes"; }
		// The three vanilla dimension ids get display names; any other id is shown as stored.
		class_2338 where = class_2338.method_49638(destination.position()); String world = switch (destination.dimension()) { case "minecraft:overworld" -> "Overworld"; case "minecraft:the_nether" -> "The Nether"; case "minecraft:the_end" -> "The End"; default -> destination.dimension(); };
		return world + "\nX " + where.method_10263() + "  Y " + where.method_10264() + "  Z " + where.method_10260();
	}
	// Rebuilds the page only when the visible state of any slot has changed.
	private static void draw(Session session) {
		// The key covers each slot's destination, its detail text, and whether a confirmation is
		// still live. The page is therefore rebuilt on the periodic tick when the cooldown minute
		// changes or a pending confirmation expires, even without a click.
		StringBuilder key = new StringBuilder(); int now = session.owner.method_5682().method_3780(); for (int i = 0; i < 5; i++) key.append(LichBookmarks.destination(session.owner, i)).append('|').append(detail(session.owner, i)).append('|').append(session.pending == i && now < session.pendingUntil).append(';'); String current = key.toString(); if (current.equals(session.lastDrawKey)) return; session.lastDrawKey = current;
		// Slots 0–2 form a top row at x -1.38, 0 and 1.38, and slots 3 and 4 form a lower row at
		// -0.69 and 0.69. A bound slot gets RECALL plus UNBIND, which turns into CONFIRM while its
		// window is open. An empty slot gets BIND HERE only once its cooldown is 0, so a slot that
		// is cooling down shows text alone.
		session.menu.page(scene -> { for (int i = 0; i < 5; i++) { double x = i < 3 ? (i - 1) * 1.38D : i == 3 ? -0.69D : 0.69D; double y = i < 3 ? 0.36D : -0.52D; LichBookmarksStore.Destination destination = LichBookmarks.destination(session.owner, i); scene.item("bookmark-panel-" + i, divinationPanel(), x, y, 0.09D, 1.0F).scale(1.25F, 0.76F, 0.02F).itemMode("gui").spin(180).light(15); scene.item("bookmark-icon-" + i, new class_1799(destination == null ? class_1802.field_38747 : class_1802.field_8634), x - 0.43D, y + 0.23D, 0, 0.17F).itemMode("gui").spin(180); label(scene, "bookmark-title-" + i, "BOOKMARK " + (i + 1), x, y + 0.25D, 0.17F, CREAM); label(scene, "bookmark-detail-" + i, detail(session.owner, i), x, y + 0.03D, 0.135F, MUTED); scene.piece("bookmark-detail-" + i).lineWidth(145); if (destination != null) { control(scene, "bookmark-travel-" + i, "travel:" + i, "RECALL", x - 0.29D, y - 0.23D, 0.49F, INK); boolean confirm = session.pending == i && session.owner.method_5682().method_3780() < session.pendingUntil; control(scene, "bookmark-unbind-" + i, (confirm ? "confirm:" : "unbind:") + i, confirm ? "CONFIRM" : "UNBIND", x + 0.29D, y - 0.23D, 0.49F, confirm ? 0xDB806F : MUTED); } else if (LichBookmarks.remainingMillis(session.owner, i) == 0L) control(scene, "bookmark-bind-" + i, "bind:" + i, "BIND HERE", x, y - 0.23D, 0.80F, INK); }
			control(scene, "bookmarks-back", "back", "GRIMOIRE", -0.82D, -1.24D, 0.95F, INK); control(scene, "bookmarks-close", "close", "CLOSE", 0.82D, -1.24D, 0.70F, INK); });
	}
	private static void click(Session session, MenuClick click) {
		// Any mismatch closes the clicker's session instead of acting: another player, a replaced
		// session or menu, a closed menu, or lost eligibility.
		class_3222 player = click.player(); if (player != session.owner || SESSIONS.get(player.method_5667()) != session || WorldMenus.get(player) != session.menu || !session.menu.isOpen() || !LichBookmarks.eligible(player)) { close(player); return; }
		// At most one click is accepted per 4 ticks; a throttled click is dropped without a
		// message.
		int now = player.method_5682().method_3780(); if (now < session.nextClick) return; session.nextClick = now + 4; String action = click.button();
		// back closes this page and then reopens the other menu through legacy.
		if ("close".equals(action)) { close(player); return; } if ("back".equals(action)) { close(player); LichBookmarks.legacy(player, true); return; }
		// Actions take the form name:slot; for example, "travel:2" recalls bookmark 3. Malformed
		// or out-of-range input is ignored without a message.
		String[] parts = action.split(":", 2); if (parts.length != 2) return; int slot; try { slot = Integer.parseInt(parts[1]); } catch (NumberFormatException ignored) { return; } if (slot < 0 || slot >= 5) return; String message; switch (parts[0]) {
			// unbind only arms a 200-tick confirmation, and only for a bound slot. The actual
			// unbind waits for confirm.
			case "bind" -> message = LichBookmarks.bind(player, slot); case "travel" -> message = LichBookmarks.travel(player, slot); case "unbind" -> { if (LichBookmarks.destination(player, slot) == null) return; session.pending = slot; session.pendingUntil = now + 200; message = "Confirm unbinding bookmark " + (slot + 1) + ". This starts its one-hour rebind cooldown."; }
			// confirm must name the armed slot before pendingUntil. pending is cleared after the
			// unbind call, whatever message it returned.
			case "confirm" -> { if (session.pending != slot || now >= session.pendingUntil) return; message = LichBookmarks.unbind(player, slot); session.pending = -1; } default -> { return; } }
		// A successful recall has already closed the menu, so the page is redrawn only if it is
		// still open.
		player.method_7353(class_2561.method_43470(message).method_27694(style -> style.method_36139(CREAM)), false); if (session.menu.isOpen()) draw(session);
	}
}
