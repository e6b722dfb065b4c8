/*
 * Keeps each player's saved teleport bookmarks as server-wide saved data: every player UUID maps
 * to a Soul of five Slots, and each Slot holds an optional Destination plus a millisecond time
 * before which it cannot be filled. get fetches the store from the overworld's state manager,
 * using read when saved data exists and the constructor otherwise. method_75 writes the player map
 * as a compound tag, and read rebuilds it, dropping bad entries rather than failing.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

public final class LichBookmarksStore extends class_18 {
	public static final int SLOTS = 5;

	public record Destination(String dimension, class_243 position, float yaw, float pitch) {
		class_2487 nbt() {
			class_2487 tag = new class_2487();
			tag.method_10582("dimension", dimension);
			tag.method_10549("x", position.field_1352);
			tag.method_10549("y", position.field_1351);
			tag.method_10549("z", position.field_1350);
			tag.method_10548("yaw", yaw);
			tag.method_10548("pitch", pitch);
			return tag;
		}

		/**
		 * Returns null instead of a Destination when the dimension id does not parse, a coordinate
		 * is not finite or lies beyond 30,000,000 either way, or an angle is not finite; pitch is
		 * clamped, so a saved 120 loads as 90.
		 */
		static Destination read(class_2487 tag) {
			String dim = tag.method_10558("dimension");
			double x = tag.method_10574("x");
			double y = tag.method_10574("y");
			double z = tag.method_10574("z");
			float yaw = tag.method_10583("yaw");
			float pitch = tag.method_10583("pitch");
			if (class_2960.method_12829(dim) == null || !Double.isFinite(x) || !Double.isFinite(y)
					|| !Double.isFinite(z) || Math.abs(x) > 30_000_000 || Math.abs(y) > 30_000_000
					|| Math.abs(z) > 30_000_000 || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
				return null;
			}
			return new Destination(dim, new class_243(x, y, z), yaw, Math.max(-90.0F, Math.min(90.0F, pitch)));
		}
	}

	public static final class Slot {
		public Destination destination;
		public long readyAtMillis;

		/**
		 * A slot counts as ready only while it is empty and its cooldown time has passed.
		 */
		public boolean ready(long now) {
			return destination == null && now >= readyAtMillis;
		}

		class_2487 nbt() {
			class_2487 tag = new class_2487();
			tag.method_10544("readyAtMillis", Math.max(0L, readyAtMillis));
			if (destination != null) tag.method_10566("destination", destination.nbt());
			return tag;
		}
	}

	public static final class Soul {
		/**
		 * Holds five slots to match SLOTS; Soul.read indexes this array up to SLOTS.
		 */
		public final Slot[] slots = {new Slot(), new Slot(), new Slot(), new Slot(), new Slot()};

		class_2487 nbt() {
			class_2487 tag = new class_2487();
			class_2499 list = new class_2499();
			for (Slot slot : slots) list.add(slot.nbt());
			tag.method_10566("slots", list);
			return tag;
		}

		static Soul read(class_2487 tag) {
			Soul soul = new Soul();
			class_2499 list = tag.method_10554("slots", 10);
			// Only the first SLOTS saved entries are read; extra entries are ignored, and missing
			// ones leave a default slot that is empty with time 0.
			for (int i = 0; i < Math.min(SLOTS, list.size()); i++) {
				class_2487 saved = list.method_10602(i);
				soul.slots[i].readyAtMillis = Math.max(0L, saved.method_10537("readyAtMillis"));
				if (saved.method_10573("destination", 10)) {
					// A destination that fails validation loads as null, so that slot comes back
					// empty but keeps its cooldown.
					soul.slots[i].destination = Destination.read(saved.method_10562("destination"));
				}
			}
			return soul;
		}
	}

	public final Map<UUID, Soul> players = new HashMap<>();

	public Soul player(UUID uuid) {
		// Creates and stores an empty Soul the first time a player is looked up.
		return players.computeIfAbsent(uuid, id -> new Soul());
	}

	public static LichBookmarksStore get(MinecraftServer server) {
		return server.method_30002().method_17983()
				.method_17924(LichBookmarksStore::read, LichBookmarksStore::new, "grimwake_lich_bookmarks");
	}

	public static LichBookmarksStore read(class_2487 root) {
		LichBookmarksStore store = new LichBookmarksStore();
		class_2487 users = root.method_10562("players");
		for (String id : users.method_10541()) {
			try {
				// Keys that are not valid UUIDs make UUID.fromString throw and are skipped.
				store.players.put(UUID.fromString(id), Soul.read(users.method_10562(id)));
			} catch (IllegalArgumentException ignored) {
			}
		}
		return store;
	}

	@Override
	public class_2487 method_75(class_2487 root) {
		class_2487 users = new class_2487();
		players.forEach((id, soul) -> users.method_10566(id.toString(), soul.nbt()));
		root.method_10566("players", users);
		root.method_10569("version", 1);
		return root;
	}
}
