/*
 * Keeps the client's copy of the book state sent by the server and turns book choices into
 * packets. The STATE receiver parses a length-capped packet on the receiving thread. It drops the
 * packet on a bad count, on leftover bytes or on any runtime exception. A valid packet is stored
 * as a Reading on the client thread, which then closes the book screen or opens or refreshes it.
 * choose and tarot send the stored token back on ACTION and do nothing before a Reading exists,
 * and disconnecting clears it.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestBookNetwork;
import dev.prince.grimwake.HollowHarvestBookPages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_7923;

public final class HollowHarvestBookClient {
	private static boolean initialized;
	private static Reading reading;

	public record Reading(UUID token, int chapter, String message,
			List<HollowHarvestBookPages.Chapter> chapters) {
		public Reading {
			// Copies chapters into an unmodifiable list, so a null list or a null chapter throws.
			chapters = List.copyOf(chapters);
		}
	}

	public static void initialize() {
		if (initialized) return;
		initialized = true;
		HollowHarvestCompanionRenderer.setBookOpener(HollowHarvestBookClient::openFromCompanion);
		ClientPlayNetworking.registerGlobalReceiver(HollowHarvestBookNetwork.STATE, (client, handler, buffer, sender) -> {
			try {
				UUID token = buffer.method_10790();
				int selected = buffer.method_10816();
				boolean closed = buffer.readBoolean();
				String message = buffer.method_10800(240);
				int count = buffer.method_10816();
				// There must be 1 to 6 chapters, and the selected index must name one of them.
				if (count < 1 || count > 6 || selected < 0 || selected >= count) return;
				List<HollowHarvestBookPages.Chapter> chapters = new ArrayList<>();
				for (int i = 0; i < count; ++i) {
					String id = buffer.method_10800(40);
					String name = buffer.method_10800(80);
					String concept = buffer.method_10800(1024);
					int entryCount = buffer.method_10816();
					// Each chapter may hold up to 32 entries; a bad count drops the whole packet.
					if (entryCount < 0 || entryCount > 32) return;
					List<HollowHarvestBookPages.Entry> entries = new ArrayList<>();
					for (int j = 0; j < entryCount; ++j) {
						int action = buffer.method_10816();
						String title = buffer.method_10800(100);
						String description = buffer.method_10800(512);
						// A null registry result falls back to class_1802.field_8077.
						class_1792 icon = class_7923.field_41178.method_10223(buffer.method_10810());
						UUID pet = buffer.readBoolean() ? buffer.method_10790() : null;
						boolean ready = buffer.readBoolean();
						entries.add(new HollowHarvestBookPages.Entry(action, title, description,
							icon == null ? class_1802.field_8077 : icon, pet, ready));
					}
					chapters.add(new HollowHarvestBookPages.Chapter(id, name, concept, entries));
				}
				// Leftover bytes mean the format does not match, so the packet is ignored.
				if (buffer.isReadable()) return;
				Reading next = new Reading(token, selected, message, chapters);
				// Screen changes happen on the client thread, so parsing finishes first and only
				// the result is applied inside execute.
				client.execute(() -> {
					HollowHarvestBookClient.reading = next;
					// A closing packet still replaces the stored Reading, and its message is shown
					// to the player unless it is blank.
					if (closed) {
						if (client.field_1755 instanceof HollowHarvestBookScreen) client.method_1507(null);
						if (client.field_1724 != null && !message.isBlank()) client.field_1724.method_7353(class_2561.method_43470(message), true);
					} else if (client.field_1724 != null && client.field_1724.method_5805()) {
						if (client.field_1755 instanceof HollowHarvestBookScreen open) open.update(next);
						else client.method_1507(new HollowHarvestBookScreen(next));
					}
				});
			} catch (RuntimeException ignored) {
			}
		});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reading = null);
	}

	public static void openFromCompanion() {
		if (ClientPlayNetworking.canSend(HollowHarvestBookNetwork.OPEN)) {
			ClientPlayNetworking.send(HollowHarvestBookNetwork.OPEN, PacketByteBufs.create());
		}
	}

	public static void choose(int chapter, int entry) {
		if (reading == null || !ClientPlayNetworking.canSend(HollowHarvestBookNetwork.ACTION)) return;
		class_2540 buffer = PacketByteBufs.create();
		// The token from the last Reading ties this action to that state.
		buffer.method_10797(reading.token());
		buffer.method_10804(chapter);
		buffer.method_10804(entry);
		ClientPlayNetworking.send(HollowHarvestBookNetwork.ACTION, buffer);
	}

	public static void tarot() {
		// Chapter -1 with entry 0 is the tarot request.
		choose(-1, 0);
	}

	public static Reading reading() {
		return reading;
	}

	private HollowHarvestBookClient() {
	}
}
