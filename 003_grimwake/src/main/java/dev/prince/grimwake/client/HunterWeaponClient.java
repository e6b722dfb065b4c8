/*
 * Installs the client-side ammo eligibility check: only the local player qualifies, and only when
 * the latest snapshot holds a confirmed, unpaused character whose origin is hunter:hunter.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HunterWeaponAmmo;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_310;

public final class HunterWeaponClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		HunterWeaponAmmo.clientEligible = entity -> {
			var client = class_310.method_1551();
			var snapshot = GrimwakeClient.snapshot;
			return entity == client.field_1724 && snapshot != null && snapshot.character().confirmed && !snapshot.character().paused && snapshot.character().origin.equals("hunter:hunter");
		};
	}
}
