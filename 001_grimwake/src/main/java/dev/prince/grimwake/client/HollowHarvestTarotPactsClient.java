/*
 * Binds a key, V by default, that is checked at the end of each client tick and, when pressed,
 * asks the server to toggle a phase by sending an empty packet on PHASE_TOGGLE. requestPhase can
 * also be called directly, and it reports whether it sent anything.
 */
package dev.prince.grimwake.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class HollowHarvestTarotPactsClient {
	public static final class_2960 PHASE_TOGGLE =
		new class_2960("grimwake_reborn", "hollow_tarot_phase_toggle");
	private static class_304 phaseKey;
	private static boolean initialized;
	private static long requests;

	private HollowHarvestTarotPactsClient() {}

	public static void initialize() {
		if (initialized) return; initialized = true;
		phaseKey = KeyBindingHelper.registerKeyBinding(new class_304("key.grimwake.hollow_phase",
			class_3675.class_307.field_1668, GLFW.GLFW_KEY_V, "category.grimwake_reborn"));
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Draining every queued press means several presses within one tick send only a single
			// request.
			boolean pressed = false; while (phaseKey.method_1436()) pressed = true;
			if (pressed) requestPhase();
		});
	}

	public static boolean requestPhase() {
		class_310 client = class_310.method_1551();
		// Returns false without sending if either client field is null, the player check fails,
		// the other client field is set, borrowing() is true, or the channel cannot be sent on;
		// requests counts only packets that were actually sent.
		if (client.field_1724 == null || client.field_1687 == null || !client.field_1724.method_5805()
				|| client.field_1755 != null || HollowHarvestClient.borrowing()
				|| !ClientPlayNetworking.canSend(PHASE_TOGGLE)) return false;
		ClientPlayNetworking.send(PHASE_TOGGLE, PacketByteBufs.empty()); requests++; return true;
	}

	public static class_304 phaseKeyForTests() { return phaseKey; }
	public static long requestCountForTests() { return requests; }
}
