package dev.prince.grimwake.cthulhu.charm;

import dev.prince.grimwake.cthulhu.abilities.CthPiranha;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.class_1297;
import net.minecraft.class_3218;

/** Charm pets: any decoy piranha, or one tagged with TAG, is discarded as
 *  soon as it loads, so pets never survive a reload. */
public final class CharmPets {
	private CharmPets() {}

	public static final String TAG = "cth6.charm.pet";

	public static void init() {
		ServerEntityEvents.ENTITY_LOAD.register(CharmPets::onLoad);
	}

	/** Discards decoys and tagged piranhas when they load. */
	private static void onLoad(class_1297 e, class_3218 world) {
		// Pets are discarded whenever a chunk or world loads them, so a pet lasts only while it
		// stays loaded.
		if (e instanceof CthPiranha pet && (pet.isDecoy() || pet.method_5752().contains(TAG))) pet.method_31472();
	}

	/**
	 * Only the decoy flag counts here; a piranha with TAG but no decoy flag is not a pet.
	 */
	public static boolean isPet(Object o) {
		return o instanceof CthPiranha p && p.isDecoy();
	}

	/** No-op hook. */
	public static void killed(CthPiranha e) {
	}

	/** No-op hook. */
	public static void removed(CthPiranha e) {
	}

	/**
	 * Always returns an empty, immutable list.
	 */
	public static List<CthPiranha> of(UUID owner) {
		return List.of();
	}

}
