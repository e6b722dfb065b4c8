/*
 * Moves the harvest book between server and client over three channels. OPEN asks the server for
 * the ritual view, STATE pushes a full snapshot with a fresh token, and ACTION replies with that
 * token plus a chapter index and an entry index. Each non-closing STATE send stores a Session
 * holding the token, an expiry and the exact chapters sent, so actions are resolved against what
 * the client was shown. A valid action consumes the session, and a new STATE follows. AFTER holds
 * each player's earliest time for the next request, and both maps are emptied on disconnect and on
 * server stop.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1802;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class HollowHarvestBookNetwork {
	public static final class_2960 OPEN = new class_2960("grimwake_reborn", "hollow_book_open");
	public static final class_2960 ACTION = new class_2960("grimwake_reborn", "hollow_book_action");
	public static final class_2960 STATE = new class_2960("grimwake_reborn", "hollow_book_state");

	private record Session(UUID token, long expires, int chapter, List<HollowHarvestBookPages.Chapter> chapters) {
	}

	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	private static final Map<UUID, Long> AFTER = new HashMap<>();
	private static boolean initialized;

	private HollowHarvestBookNetwork() {
	}

	public static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		// OPEN carries no payload, so any readable byte drops the packet. The remaining work is
		// handed to the server thread, so player state and the static maps are only touched there.
		ServerPlayNetworking.registerGlobalReceiver(OPEN, (server, player, handler, buffer, sender) -> {
			if (buffer.isReadable()) return;
			server.execute(() -> {
				long now = now(player);
				// Enforces a 5-unit cooldown: an open at time 100 blocks further opens until 105.
				// This path hands off to HollowHarvestPumpkinControls.openRituals rather than
				// calling open() here.
				if (now < AFTER.getOrDefault(player.method_5667(), 0L)) return;
				AFTER.put(player.method_5667(), now + 5L);
				if (HollowHarvestOrigin.borrowing(player)) {
					message(player, "Return to your body before reading the harvest book.");
				} else HollowHarvestPumpkinControls.openRituals(player);
			});
		});
		ServerPlayNetworking.registerGlobalReceiver(ACTION, (server, player, handler, buffer, sender) -> {
			try {
				// Parsing runs on the network thread, and a short buffer throws into the catch
				// below. Trailing bytes, a chapter outside -1..2 or an entry outside 0..31 drop
				// the packet before anything is scheduled.
				UUID token = buffer.method_10790();
				int chapter = buffer.method_10816();
				int entry = buffer.method_10816();
				if (buffer.isReadable() || chapter < -1 || chapter >= HollowHarvestBookPages.CHAPTER_COUNT
					|| entry < 0 || entry >= HollowHarvestBookPages.MAX_ENTRIES) return;
				server.execute(() -> activate(player, token, chapter, entry));
			} catch (RuntimeException ignored) {
				// Malformed packets are ignored.
			}
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			SESSIONS.remove(handler.field_14140.method_5667());
			AFTER.remove(handler.field_14140.method_5667());
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			SESSIONS.clear();
			AFTER.clear();
		});
	}

	/**
	 * Sends a player message and stops when the character is not permitted, is borrowing, or has a
	 * client without a STATE receiver. Otherwise it closes the two other menus first, then sends
	 * the chapter clamped to 0..2, so 7 becomes 2 and -3 becomes 0.
	 */
	public static void open(class_3222 player, int chapter) {
		if (!HollowHarvestBookPages.permitted(player)) {
			SESSIONS.remove(player.method_5667());
			message(player, "Resume your living Hollow Harvest character before opening the book.");
			return;
		}
		if (HollowHarvestOrigin.borrowing(player)) {
			message(player, "Return to your body before reading the harvest book.");
			return;
		}
		if (!ServerPlayNetworking.canSend(player, STATE)) {
			message(player, "The harvest book needs the matching Alpha client.");
			return;
		}
		HollowHarvestWorldMenu.close(player.method_5667());
		HollowHarvestPumpkinControls.close(player);
		send(player, Math.max(0, Math.min(2, chapter)), "", false);
	}

	/**
	 * Reads time from the world returned by method_30002, so every player's cooldown and session
	 * expiry use one shared clock.
	 */
	private static long now(class_3222 player) {
		return player.method_5682().method_30002().method_8510();
	}

	private static void activate(class_3222 player, UUID token, int chapter, int entry) {
		long now = now(player);
		if (now < AFTER.getOrDefault(player.method_5667(), 0L)) return;
		// The cooldown advances before the session is checked, so even a stale or mismatched token
		// pushes the next allowed action 4 units out.
		AFTER.put(player.method_5667(), now + 4L);
		Session session = SESSIONS.get(player.method_5667());
		// A session is valid only for the token from the latest send and only until its expiry. An
		// expires value equal to now already counts as expired.
		if (!HollowHarvestBookPages.permitted(player) || session == null
			|| !session.token().equals(token) || session.expires() <= now) {
			message(player, "That reading has expired. Open your harvest book again.");
			return;
		}
		if (HollowHarvestOrigin.borrowing(player)) {
			message(player, "Return to your body before reading the harvest book.");
			return;
		}
		// The session is consumed before the action runs.
		if (chapter == -1) {
			// Chapter -1 means the special action 0 and accepts only entry 0. It reuses the
			// session's chapter and sends with close set, which stores no new session.
			if (entry != 0) return;
			SESSIONS.remove(player.method_5667());
			String result = HollowHarvestBookPages.perform(player, 0, null);
			send(player, session.chapter(), result, true);
			return;
		}
		// Indices are checked against the chapters stored in the session rather than a fresh
		// build, so they match the snapshot the client saw.
		if (chapter >= session.chapters().size()
			|| entry >= session.chapters().get(chapter).entries().size()) return;
		HollowHarvestBookPages.Entry pageEntry = session.chapters().get(chapter).entries().get(entry);
		// Read-only entries (negative action) and unavailable entries return without removing the
		// session, so the client's token stays usable.
		if (pageEntry.action() < 0 || !pageEntry.available()) return;
		SESSIONS.remove(player.method_5667());
		String result = HollowHarvestBookPages.perform(player, pageEntry.action(), pageEntry.target());
		message(player, result);
		send(player, chapter, result, false);
	}

	/**
	 * Rebuilds the chapters and sends nothing unless the list has exactly CHAPTER_COUNT entries.
	 * That includes the empty list returned for a player who is not permitted, and in that case no
	 * session is stored either. Each send makes a new random token, and put replaces any older
	 * session.
	 */
	private static void send(class_3222 player, int chapter, String message, boolean close) {
		List<HollowHarvestBookPages.Chapter> chapters = HollowHarvestBookPages.chapters(player);
		if (chapters.size() != HollowHarvestBookPages.CHAPTER_COUNT) return;
		UUID token = UUID.randomUUID();
		// A closing update leaves no session behind.
		if (!close) {
			SESSIONS.put(player.method_5667(), new Session(
				token, now(player) + 24L * 50L, chapter, chapters));
		}
		// The client must read fields in exactly this order. Every string is first cut by
		// bounded() to the same limit that is passed to the writer.
		class_2540 out = PacketByteBufs.create();
		out.method_10797(token);
		out.method_10804(chapter);
		out.writeBoolean(close);
		out.method_10788(bounded(message, 240), 240);
		out.method_10804(chapters.size());
		for (HollowHarvestBookPages.Chapter page : chapters) {
			out.method_10788(bounded(page.id(), 40), 40);
			out.method_10788(bounded(page.title(), 80), 80);
			out.method_10788(bounded(page.notes(), 1024), 1024);
			// Writes at most MAX_ENTRIES entries per chapter, which matches the entry range that
			// ACTION accepts.
			int count = Math.min(HollowHarvestBookPages.MAX_ENTRIES, page.entries().size());
			out.method_10804(count);
			for (HollowHarvestBookPages.Entry entry : page.entries().subList(0, count)) {
				out.method_10804(entry.action());
				out.method_10788(bounded(entry.title(), 100), 100);
				out.method_10788(bounded(entry.detail(), 512), 512);
				// A null icon falls back to class_1802.field_8077, so an identifier is always
				// written.
				out.method_10812(class_7923.field_41178.method_10221(entry.icon() == null ? class_1802.field_8077 : entry.icon()));
				out.writeBoolean(entry.target() != null);
				if (entry.target() != null) out.method_10797(entry.target());
				out.writeBoolean(entry.available());
			}
		}
		ServerPlayNetworking.send(player, STATE, out);
	}

	/**
	 * Cuts the string to at most limit chars. If the last kept char is a high surrogate it is
	 * dropped as well, so a surrogate pair is never split: with limit 40 and a pair at indexes 39
	 * and 40, the result has 39 chars.
	 */
	private static String bounded(String value, int limit) {
		if (value == null) return "";
		if (value.length() <= limit) return value;
		int end = limit;
		if (Character.isHighSurrogate(value.charAt(end - 1))) end--;
		return value.substring(0, end);
	}

	/**
	 * Blank text sends nothing; any other text is capped at 240 chars first.
	 */
	private static void message(class_3222 player, String value) {
		if (!value.isBlank()) player.method_7353(class_2561.method_43470(bounded(value, 240)), true);
	}
}
