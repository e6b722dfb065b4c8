/*
 * Keeps a short-lived set of entity ids that the client should outline, filled from radar packets
 * naming a dimension and up to 12 ids. The network receiver parses the ids, then hands the state
 * swap to the client thread through execute. A tick handler counts the set down and drops it when
 * the world changes. Disconnecting also clears it. outlined is the per-entity query, and it only
 * returns true while all of that state still lines up.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HunterBestiaryJournal;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_638;

public final class HunterJournalRadarClient implements ClientModInitializer {
	private static Set<Integer> targets = Set.of();
	private static class_638 world;
	private static int remaining;
	@Override public void onInitializeClient() {
		ClientPlayNetworking.registerGlobalReceiver(HunterBestiaryJournal.RADAR, (client, handler, buf, sender) -> {
			// A count outside 0..12 drops the packet before any id is read, so the loop never
			// reads more than 12 varints.
			var dimension = buf.method_10810(); int count = buf.method_10816(); if (count < 0 || count > 12) return;
			var ids = new HashSet<Integer>(); for (int i = 0; i < count; i++) ids.add(buf.method_10816());
			// Outlines only apply while the client is still in the dimension the packet was sent for
			client.execute(() -> { if (client.field_1687 == null || !client.field_1687.method_27983().method_29177().equals(dimension)) clear(); else { world = client.field_1687; targets = Set.copyOf(ids); remaining = 10; } });
		});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
		// The post-decrement gives ten visible ticks: remaining goes 10→9 on the first tick and
		// 1→0 on the tenth, and the eleventh tick sees 0 and clears. A world change clears at once
		// without counting down.
		ClientTickEvents.END_CLIENT_TICK.register(client -> { if (client.field_1687 != world || remaining-- <= 0) clear(); });
	}
	private static void clear() { targets = Set.of(); world = null; remaining = 0; }
	public static boolean outlined(class_1297 entity) { return world != null && entity.method_37908() == world && class_310.method_1551().field_1687 == world && remaining > 0 && targets.contains(entity.method_5628()); }
	public static int countForTests() { return targets.size(); }
}
