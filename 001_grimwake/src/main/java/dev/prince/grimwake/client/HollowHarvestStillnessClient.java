/*
 * Tracks which players are drawn as a pumpkin costume on the client, and draws that costume in
 * their place. A STATE packet carries integer-id/UUID pairs, which are checked and then swapped
 * into PUMPKINS on the client thread. On each client tick the state is compared with the current
 * world, and cached proxies are pruned. renderWorld calls hidden() and then tries renderDummy,
 * which reuses or builds a per-player dummy entity through proxy(). If that fails, it draws only a
 * head. FAILED records players whose dummy failed, so no retry happens until their mapping
 * changes.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestPumpkinSkins;
import dev.prince.grimwake.HollowHarvestStillness;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.slf4j.LoggerFactory;

/** Synchronized-only pumpkin costume state with a client-only fail-open dummy proxy. */
public final class HollowHarvestStillnessClient {
	/**
	 * Maps entity id to the UUID that must also match, so a reused id for a different player is
	 * not hidden.
	 */
	private static final Map<Integer, UUID> PUMPKINS = new HashMap<>();
	private static final class_2960 DUMMY = new class_2960("dummmmmmy", "target_dummy");
	/**
	 * Owner UUID ties a cached body to one player, so a recycled id never reuses another player's
	 * body.
	 */
	private record Proxy(UUID owner, class_1309 body) {}
	private static final Map<Integer, Proxy> PROXIES = new HashMap<>();
	/**
	 * Id-to-owner pairs whose proxy could not be built or drawn; proxy() returns null for them
	 * until prune drops the entry.
	 */
	private static final Map<Integer, UUID> FAILED = new HashMap<>();
	/**
	 * World the current state belongs to; any change of the client's world wipes every map.
	 */
	private static class_638 stateWorld;
	private static boolean initialized;
	private static long draws;
	private static long proxyCreations, dummyDraws, dummyHeadDraws;

	public static void initialize() {
		// Guard so receivers and tick listeners are registered once even if called repeatedly.
		if (initialized) {
			return;
		}
		initialized = true;
		ClientPlayNetworking.registerGlobalReceiver(HollowHarvestStillness.STATE, (client, handler, buffer, sender) -> {
			try {
				int count = buffer.method_10816();
				// Rejects a negative count, more than 128 entries, or an oversized payload before
				// any entries are read.
				if (count < 0 || count > 128 || buffer.readableBytes() > 2688) {
					return;
				}
				Map<Integer, UUID> next = new HashMap<>();
				for (int i = 0; i < count; i++) {
					int id = buffer.method_10816();
					UUID uuid = buffer.method_10790();
					// A negative id or a repeated id discards the whole packet rather than
					// applying part of it.
					if (id < 0 || next.put(id, uuid) != null) {
						return;
					}
				}
				// Trailing bytes also discard the packet, so only an exactly consumed payload is
				// applied.
				if (buffer.isReadable()) {
					return;
				}
				client.execute(() -> {
					// Drops packets that belong to a connection that is no longer the active one.
					if (client.method_1562() != handler) {
						return;
					}
					// Runs before the replace so a world change clears stale proxies first and the
					// new mapping survives.
					checkWorld(client);
					PUMPKINS.clear();
					PUMPKINS.putAll(next);
					prune();
				});
			} catch (RuntimeException ignored) {
			}
		});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			checkWorld(client);
			prune();
		});
	}
	private static void clear() {
		PUMPKINS.clear();
		PROXIES.clear();
		FAILED.clear();
		stateWorld = null;
	}
	private static void checkWorld(class_310 client) {
		if (stateWorld != client.field_1687) {
			clear();
			stateWorld = client.field_1687;
		}
	}
	/**
	 * Drops a proxy when its owner no longer matches the mapping, when its body is in another
	 * world, when there is no state world, or when the entity at that id is no longer a hidden
	 * player.
	 */
	private static void prune() {
		PROXIES.entrySet().removeIf(entry -> {
			Proxy cached = entry.getValue();
			if (!cached.owner().equals(PUMPKINS.get(entry.getKey()))
					|| cached.body().method_37908() != stateWorld || stateWorld == null) {
				return true;
			}
			class_1297 fresh = stateWorld.method_8469(entry.getKey());
			return !(fresh instanceof class_742 remote && hidden(remote));
		});
		// Failure marks last only while the same owner stays mapped, so a fresh assignment gets
		// another attempt.
		FAILED.entrySet().removeIf(entry -> !entry.getValue().equals(PUMPKINS.get(entry.getKey())));
	}
	/**
	 * True only when the player's world is the state world and the client's current world,
	 * method_5805 is true, method_7325 is false, and the UUID matches the mapping for its id.
	 */
	public static boolean hidden(class_742 player) {
		return player != null && stateWorld == player.method_37908()
				&& class_310.method_1551().field_1687 == stateWorld
				&& player.method_5805() && !player.method_7325()
				&& player.method_5667().equals(PUMPKINS.get(player.method_5628()));
	}

	private static class_1309 proxy(class_742 player) {
		int id = player.method_5628();
		UUID owner = player.method_5667();
		Proxy old = PROXIES.get(id);
		// Reuse requires the same owner and the same world; otherwise the stale entry is discarded
		// below.
		if (old != null && old.owner().equals(owner) && old.body().method_37908() == player.method_37908()) {
			return old.body();
		}
		PROXIES.remove(id);
		if (owner.equals(FAILED.get(id))) {
			return null;
		}
		try {
			class_1299<?> type = class_7923.field_41177.method_17966(DUMMY).orElse(null);
			class_1297 candidate = type == null ? null : type.method_5883(player.method_37908());
			// Only a class_1308 instance can be configured and equipped; any other result counts
			// as a failure.
			if (candidate instanceof class_1308 body) {
				body.method_5977(true); body.method_5875(true); body.method_5803(true); body.method_5880(false);
				body.method_18799(class_243.field_1353);
				body.method_5673(class_1304.field_6169, new class_1799(class_1802.field_17519));
				PROXIES.put(id, new Proxy(owner, body));
				proxyCreations++; return body;
			}
			FAILED.put(id, owner);
		} catch (RuntimeException | LinkageError ignored) {
			FAILED.put(id, owner);
		}
		return null;
	}

	/**
	 * Returns false without drawing when no proxy exists or any step fails, leaving renderWorld to
	 * draw the fallback head.
	 */
	private static boolean renderDummy(class_742 player, float facing, float delta, class_4587 matrices,
			class_4597 providers, int light) {
		class_1309 body = proxy(player);
		if (body == null) {
			return false;
		}
		try {
			float yaw = class_3532.method_17821(delta, player.field_6220, player.field_6283);
			body.method_33574(player.method_19538());
			// Current and previous rotation fields all get the same yaw and pitch 0, so the dummy
			// does not turn between frames.
			body.method_36456(yaw); body.field_5982 = yaw; body.method_5847(yaw); body.field_6259 = yaw;
			body.method_5636(yaw); body.field_6220 = yaw; body.method_36457(0.0F); body.field_6004 = 0.0F;
			int skin = HollowHarvestPumpkinSkinsClient.selected(player.method_5628());
			// Skins below 3, or an empty item stack, use the default head stack.
			class_1799 head = skin >= 3
					? HollowHarvestPumpkinSkins.item(skin) : new class_1799(class_1802.field_17519);
			if (head.method_7960()) head = new class_1799(class_1802.field_17519);
			class_1799 existing = body.method_6118(class_1304.field_6169);
			// Equips a copy only when the stack differs, avoiding a new stack every frame.
			if (!class_1799.method_7973(existing, head)) {
				body.method_5673(class_1304.field_6169, head.method_7972());
			}
			// Fresh stack seeded with only the caller's top transform, so pushes inside the
			// renderer cannot unbalance the caller's stack.
			class_4587 local = new class_4587();
			local.method_23760().method_23761().set(matrices.method_23760().method_23761());
			local.method_23760().method_23762().set(matrices.method_23760().method_23762());
			class_897<? super class_1309> entityRenderer =
					class_310.method_1551().method_1561().method_3953(body);
			if (entityRenderer == null) {
				throw new IllegalStateException("Dummy renderer unavailable");
			}
			// The head part of a class_572 model is needed as the item anchor, so any other
			// renderer is treated as unsupported.
			if (!(entityRenderer instanceof class_922<?, ?> livingRenderer) ||
					!(livingRenderer.method_4038() instanceof class_572<?> dummyModel)) {
				throw new IllegalStateException("Dummy head attachment unavailable");
			}
			// Hide the model's own head and hat so only the costume item is drawn there; restored afterwards.
			boolean headVisible = dummyModel.field_3398.field_3665;
			boolean hatVisible = dummyModel.field_3394.field_3665;
			dummyModel.field_3398.field_3665 = false;
			dummyModel.field_3394.field_3665 = false;
			// The finally block restores visibility even if drawing throws, because the model is
			// shared by every dummy.
			try {
				entityRenderer.method_3936(body, yaw, delta, local, providers, light);
			} finally {
				dummyModel.field_3398.field_3665 = headVisible;
				dummyModel.field_3394.field_3665 = hatVisible;
			}
			class_4587 headMatrices = new class_4587();
			headMatrices.method_23760().method_23761().set(matrices.method_23760().method_23761());
			headMatrices.method_23760().method_23762().set(matrices.method_23760().method_23762());
			// Rotates by 180 minus yaw (yaw 90 gives 90 degrees) and flips x and y, then shifts to
			// the model's head pivot before applying the head part's own transform.
			headMatrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - yaw));
			headMatrices.method_22905(-1.0F, -1.0F, 1.0F);
			headMatrices.method_22904(0.0D, -1.501D, 0.0D);
			dummyModel.field_3398.method_22703(headMatrices);
			headMatrices.method_22904(0.0D, -0.3D, 0.0D);
			headMatrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
			headMatrices.method_22905(0.65F, -0.65F, -0.65F);
			class_310.method_1551().method_1480().method_23178(head,
					class_811.field_4315,
					light, class_4608.field_21444, headMatrices, providers,
					player.method_37908(), player.method_5628());
			dummyHeadDraws++; dummyDraws++; return true;
		} catch (RuntimeException | LinkageError unsupported) {
			PROXIES.remove(player.method_5628()); FAILED.put(player.method_5628(), player.method_5667());
			LoggerFactory.getLogger("HollowHarvestStillness")
					.warn("Optional dummy renderer is incompatible; retaining pumpkin disguise", unsupported);
			return false;
		}
	}

	/**
	 * Returns true when a costume was drawn in place of the player; false means the caller draws
	 * the player normally.
	 */
	public static boolean renderWorld(class_742 player, float yaw, float delta, class_4587 matrices,
			class_4597 providers, int light) {
		if (!hidden(player) || player.method_5767()) {
			return false;
		}
		class_310 client = class_310.method_1551();
		if (client.field_1687 != player.method_37908()) {
			return false;
		}
		// Skipped when this player is the camera entity and the perspective check passes.
		if (client.method_1560() == player
				&& client.field_1690.method_31044().method_31034()) {
			return false;
		}
		if (renderDummy(player, yaw, delta, matrices, providers, light)) {
			draws++;
			return true;
		}
		int skin = HollowHarvestPumpkinSkinsClient.selected(player.method_5628());
		matrices.method_22903();
		try {
			matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - yaw));
			// Skins below 3 use the menu head, shifted by -0.5 to centre a unit block; higher
			// skins draw their item 0.5 up.
			if (skin < 3) {
				matrices.method_22904(-0.5, 0.0, -0.5); HollowHarvestNightRenderer.renderMenuHead(skin, matrices, providers, light);
			} else {
				matrices.method_22904(0.0, 0.5, 0.0);
				// Because && binds first, skins 15 to 26 and skin 31 use the fixed light 15728880;
				// skin 27, for example, keeps the supplied light.
				int lightRemains = skin >= 15
							&& skin <= 26
						|| skin == 31 ? 15728880 : light;
				client.method_1480().method_23178(HollowHarvestPumpkinSkins.item(skin),
						class_811.field_4315, lightRemains, class_4608.field_21444, matrices,
						providers, player.method_37908(), player.method_5628());
			}
			draws++; return true;
		} finally {
			// Pops the matrix in every case, including exceptions, so the caller's stack stays
			// balanced.
			matrices.method_22909();
		}
	}
	public static long drawCountForTests() { return draws; }

	public static long dummyDrawCountForTests() { return dummyDraws; }

	public static long dummyHeadDrawCountForTests() { return dummyHeadDraws; }

	public static long proxyCreationCountForTests() { return proxyCreations; }

	public static int proxyCacheSizeForTests() { return PROXIES.size(); }

	/**
	 * Yields null, an empty stack or -1 when there is no proxy or its owner differs from the
	 * player.
	 */
	public static class_2960 proxyTypeForTests(class_742 player) {
		Proxy proxy = player == null ? null : PROXIES.get(player.method_5628());
		return proxy != null && proxy.owner().equals(player.method_5667())
				? class_7923.field_41177.method_10221(proxy.body().method_5864()) : null;
	}

	public static class_1799 proxyHeadForTests(class_742 player) {
		Proxy proxy = player == null ? null : PROXIES.get(player.method_5628());
		return proxy != null && proxy.owner().equals(player.method_5667())
				? proxy.body().method_6118(class_1304.field_6169).method_7972()
				: class_1799.field_8037;
	}

	public static int proxyEntityIdForTests(class_742 player) {
		Proxy proxy = player == null ? null : PROXIES.get(player.method_5628());
		return proxy != null && proxy.owner().equals(player.method_5667()) ? proxy.body().method_5628() : -1;
	}

	/**
	 * Proxy body height, never below 1.0; with no matching proxy the height is 1.0.
	 */
	public static float visualHeight(class_742 player) {
		Proxy proxy = player == null ? null : PROXIES.get(player.method_5628());
		return proxy != null && proxy.owner().equals(player.method_5667())
				? Math.max(1.0F, proxy.body().method_17682()) : 1.0F;
	}

	private HollowHarvestStillnessClient() {}
}
