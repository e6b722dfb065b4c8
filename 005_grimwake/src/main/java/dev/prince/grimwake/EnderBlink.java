package dev.prince.grimwake;

/**
 * Enderman-race short-range teleport, requested by a client packet. The
 * direction is one of four relative to the player's facing; the server picks
 * the farthest free spot with a clear line of sight.
 */
public final class EnderBlink {
	public static final net.minecraft.class_2960 BLINK = new net.minecraft.class_2960("grimwake_reborn", "blink");
	public static final double RANGE = 8.0;
	public static final int COOLDOWN = 24;

	/**
	 * This holds the server tick at which each player may blink again. An absent entry reads as 0,
	 * meaning ready. The entry is removed on disconnect, so reconnecting clears the cooldown.
	 */
	private static final java.util.Map<java.util.UUID, Integer> READY = new java.util.HashMap<>();

	public static void init() {
		net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
				.registerGlobalReceiver(BLINK, (server, p, handler, buf, sender) -> {
					try {
						// The value read is 0..255, and anything above 3 is dropped. A short or
						// failed read throws, and the catch below swallows it.
						int dir = buf.readUnsignedByte();
						if (dir > 3) return; // only four directions
						// The blink itself runs on the server thread, not the network thread.
						server.execute(() -> Grimwake.safely("blink", () -> blink(p, dir)));
					} catch (RuntimeException ignored) {
					}
				});
		net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.DISCONNECT
				.register((handler, server) -> READY.remove(handler.field_14140.method_5667()));
	}

	public static boolean blink(net.minecraft.class_3222 p, int dir) {
		if (!RaceCombat.enderman(p) || !p.method_5805() || p.method_7325() || p.method_5765()) {
			return false;
		}
		if (p.method_6113()) return false; // not while sleeping
		int now = p.method_5682().method_3780();
		if (now < READY.getOrDefault(p.method_5667(), 0)) return false;
		// One of four directions relative to the player's facing.
		float yaw = p.method_36454() + new float[]{0f, -90f, 180f, 90f}[dir];
		// The degrees are converted to radians. Y stays 0, so the step is always horizontal.
		net.minecraft.class_243 facing = new net.minecraft.class_243(
				-net.minecraft.class_3532.method_15374(yaw * 0.017453292F), 0,
				net.minecraft.class_3532.method_15362(yaw * 0.017453292F));
		net.minecraft.class_243 from = p.method_19538();
		net.minecraft.class_243 target = null;
		net.minecraft.class_3218 world = p.method_51469();
		// Try the farthest distance first, stepping back by half a block.
		for (double d = dev.prince.grimwake.racebalance.RaceTraits.blinkRange(p); d >= 1.5 && target == null; d -= 0.5) {
			// A level spot is preferred, and up is tried before down at each height step.
			for (double dy : new double[]{0, 1, -1, 2, -2}) {
				net.minecraft.class_243 spot = from.method_1019(facing.method_1021(d)).method_1031(0, dy, 0);
				// The player's box is moved by the same offset as the candidate spot before it is
				// tested.
				if (!world.method_8621().method_35317(spot.field_1352, spot.field_1350)
						|| !world.method_22340(net.minecraft.class_2338.method_49638(spot))
						|| !world.method_8587(p, p.method_5829().method_997(spot.method_1020(from)))) {
					continue;
				}
				// Require a clear line from chest height to the destination.
				net.minecraft.class_243 chest = from.method_1031(0, p.method_17682() * 0.6, 0);
				net.minecraft.class_243 there = spot.method_1031(0, p.method_17682() * 0.6, 0);
				if (world.method_17742(new net.minecraft.class_3959(chest, there,
						net.minecraft.class_3959.class_3960.field_17558,
						net.minecraft.class_3959.class_242.field_1348, p))
						.method_17783() == net.minecraft.class_239.class_240.field_1333) {
					target = spot;
					// This break ends the height loop, and target != null then ends the distance
					// loop.
					break;
				}
			}
		}
		if (target == null) return false; // no free spot: no sound, no cooldown
		// The cooldown starts only on success, counted in server ticks from now.
		READY.put(p.method_5667(), now + dev.prince.grimwake.racebalance.RaceTraits.blinkCooldown(p));
		world.method_14199(net.minecraft.class_2398.field_11214, from.field_1352, from.field_1351 + p.method_17682() / 2.0F,
				from.field_1350, 24, 0.3, p.method_17682() / 3.0F, 0.3, 0.4);
		world.method_43128(null, from.field_1352, from.field_1351, from.field_1350,
				net.minecraft.class_3417.field_14879, net.minecraft.class_3419.field_15248, 0.8F, 1.0F);
		p.method_5859(target.field_1352, target.field_1351, target.field_1350);
		p.method_38785();
		p.method_7322(0.3F);
		world.method_14199(net.minecraft.class_2398.field_11214, target.field_1352, target.field_1351 + p.method_17682() / 2.0F,
				target.field_1350, 24, 0.3, p.method_17682() / 3.0F, 0.3, 0.4);
		world.method_43128(null, target.field_1352, target.field_1351, target.field_1350,
				net.minecraft.class_3417.field_14879, net.minecraft.class_3419.field_15248, 0.8F, 1.1F);
		return true;
	}

	/** Clears the player's blink cooldown. */
	public static void resetCooldown(java.util.UUID id) {
		READY.remove(id);
	}
}
