package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestConfig;
import dev.prince.grimwake.HollowHarvestPossession;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;

/**
 * Client side of the host glow: the server sends the ids of the glowing hosts,
 * and {@link #shows} tells whether an entity should glow.
 */
public final class HollowHarvestHostGlow {
	/** Warm gold outline colour. */
	public static final int EDGE = 0xE9A545;
	/**
	 * The set is replaced as a whole by an immutable set and never mutated, so readers see either
	 * the old set or the new one.
	 */
	private static volatile Set<Integer> IDS = Set.of();
	private static boolean initialized;

	private HollowHarvestHostGlow() {}

	public static void initialize() {
		if (initialized) return;
		initialized = true;
		ClientPlayNetworking.registerGlobalReceiver(HollowHarvestPossession.GLOW,
				(client, handler, buffer, sender) -> {
					try {
						// At most 64 ids are read, and any further ones in the packet are ignored.
						// A negative count reads none and clears the set.
						int count = Math.min(64, buffer.method_10816());
						Set<Integer> next = new HashSet<>();
						for (int i = 0; i < count; i++) next.add(buffer.method_10816());
						// The set is swapped on the client thread, only after the whole packet has
						// been read.
						client.execute(() -> IDS = Set.copyOf(next));
					} catch (RuntimeException ignored) {
						// A malformed packet keeps the previous set.
					}
				});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> IDS = Set.of());
	}

	/**
	 * Whether the entity is a listed, living host in the current world and the
	 * host glow is enabled.
	 */
	public static boolean shows(class_1297 entity) {
		if (entity == null || IDS.isEmpty() || !IDS.contains(entity.method_5628())) return false;
		class_310 client = class_310.method_1551();
		// Ids are only unique within a world, so an entity from another world that has a listed id
		// does not glow.
		return client.field_1687 != null && entity.method_37908() == client.field_1687
				&& entity instanceof class_1309 living && living.method_5805()
				&& HollowHarvestConfig.get().hostGlow;
	}

	public static int countForTests() { return IDS.size(); }
	public static boolean idForTests(int id) { return IDS.contains(id); }
	public static void setForTests(Set<Integer> ids) { IDS = ids == null ? Set.of() : Set.copyOf(ids); }
}
