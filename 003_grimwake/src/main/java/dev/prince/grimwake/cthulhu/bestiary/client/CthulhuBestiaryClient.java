package dev.prince.grimwake.cthulhu.bestiary.client;

import dev.prince.grimwake.cthulhu.bestiary.BestiaryNet;
import dev.prince.grimwake.cthulhu.bestiary.CthulhuBestiary;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_2960;

/** Client-side plumbing for the Bestiary: which creatures are enabled (as the
 *  server sent them) and what to send when the player flips a card.
 *  Every accessor is a cheap field read or a canSend check. */
public final class CthulhuBestiaryClient {
	/**
	 * Static holder only; never instantiated.
	 */
	private CthulhuBestiaryClient() {}

	private static boolean ready;

	private static volatile List<class_2960> on = List.of();
	private static volatile int cap = 6;
	private static volatile int lastReason = -1;
	private static long packets; // packets applied (test/debug)

	public static void init() {
		// init runs once, so a second call cannot register the receiver or the item renderer a
		// second time.
		if (ready) return;
		ready = true;

		// Custom item renderer for the creature item.
		CreatureRender.init();
		if (CthulhuBestiary.CREATURE != null) {
			BuiltinItemRendererRegistry.INSTANCE.register(CthulhuBestiary.CREATURE, CreatureRender::render);
		}

		ClientPlayNetworking.registerGlobalReceiver(BestiaryNet.SET,
				(client, handler, buf, sender) -> {
					// Parse on the network thread and drop malformed packets;
					// apply the state on the client thread.
					BestiaryNet.State s;
					try { s = BestiaryNet.readState(buf); }
					catch (RuntimeException e) { return; }
					// The state fields are written only here, on the client thread. They are
					// volatile so reads from other threads see the latest packet.
					client.execute(() -> {
						if (client.method_1562() != handler) return; // packet from an older connection
						packets++;
						// Copied into an unmodifiable list, so enabled() never hands out the
						// packet's own list.
						on = List.copyOf(s.on());
						cap = s.cap();
						lastReason = s.reason();
					});
				});
		// After a disconnect, enabled() is empty and lastReason() is -1 until the next server's
		// first state packet.
		ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
			on = List.of();
			lastReason = -1;
		});
	}

	/** Ask the server to set a creature's state. A true return means the
	 *  request was sent, not that it will be granted. False if the
	 *  connection can't carry it at all. */
	public static boolean request(class_2960 species, int want) {
		// canSend is false when the server has not registered the TOGGLE channel. Nothing is sent
		// then.
		if (!ClientPlayNetworking.canSend(BestiaryNet.TOGGLE)) return false;
		ClientPlayNetworking.send(BestiaryNet.TOGGLE,
				BestiaryNet.write(new BestiaryNet.Toggle(species, want)));
		return true;
	}

	public static List<class_2960> enabled() { return on; }

	public static int cap() { return cap; }

	/** -1 until the server reports one; otherwise the reason code from the
	 *  last state packet. */
	public static int lastReason() { return lastReason; }

	/** Packets applied so far. */
	public static long packetsForTests() { return packets; }
}
