/*
 * Sends visual-effect packets to clients on the one FX channel: each packet starts with a kind
 * byte, and a caller-supplied consumer then writes the body for that kind. fx broadcasts to
 * players near one or two points who can receive the channel, and fxTo sends to a single player.
 * head and armory build the HEAD and ARMORY bodies. initializeHeadEvents hooks attack, death,
 * disconnect and server-tick events, which share the LAST_SWING and MENU_SENT maps. The rest are
 * lookup helpers with fallbacks, enemy filtering and damage-source builders used by the kit's
 * other classes.
 */
package dev.prince.grimwake;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Server side of the Pumpkin Head kit effects: builds fx packets for nearby players, sends head and
 * menu events, and offers small lookup, targeting and damage helpers.
 */
public final class HollowHarvestKit {
	// ---- fx packet kinds and event ids ----

	public static final class_2960 FX = new class_2960("grimwake_reborn", "hollow_kit_fx");
	/**
	 * Kind bytes, always written as the first byte of an FX packet; the HEAD_* and ARMORY_* values
	 * below are event bytes written later inside HEAD and ARMORY bodies.
	 */
	public static final int SEED_TOSS = 1;
	public static final int SEED_STORM = 2;
	public static final int PATCH = 3;
	public static final int FACES = 4;
	public static final int JAW = 5;
	public static final int STAKE_BURST = 6;
	public static final int WISP = 7;
	public static final int MOTES = 8;
	public static final int HEAD = 9;
	public static final int HEAD_ATTACK = 0;
	public static final int HEAD_KILL = 3;
	public static final int HEAD_ABILITY = 4;
	public static final int HEAD_MENU_OPEN = 1;
	public static final int HEAD_MENU_CLOSED = 2;
	public static final int ARMORY = 10;
	public static final int ARMORY_SUMMON = 0;
	public static final int ARMORY_ART = 1;
	public static final int ARMORY_LINK = 2;
	public static final int ARMORY_FINISH = 3;
	/**
	 * Compared against squared distances, so the effective limit is 48 * 48 = 2304.
	 */
	public static final double FX_RANGE = 48.0;
	public static final int MAX_IDS = 10;

	/**
	 * The HEAD body is the player's entity id, then the event byte, then a target varint for
	 * attack and kill only. The target is shifted up by one, with anything below -1 clamped first,
	 * so "no target" (-1) is sent as 0 and target 17 as 18.
	 */
	public static void head(class_3222 p, int event, int target) {
		fx(p.method_51469(), p.method_19538(), HEAD, b -> {
			b.method_10804(p.method_5628());
			b.writeByte(event);
			if (event == HEAD_ATTACK || event == HEAD_KILL) {
				b.method_10804(Math.max(-1, target) + 1);
			}
		});
	}

	/**
	 * The body is the owner's UUID followed by three single bytes; writeByte keeps only the low 8
	 * bits of each int.
	 */
	public static void armory(class_3222 owner, int weapon, int event, int step) {
		fx(owner.method_51469(), owner.method_19538(), ARMORY, b -> {
			b.method_10797(owner.method_5667());
			b.writeByte(weapon);
			b.writeByte(event);
			b.writeByte(step);
		});
	}

	/**
	 * LAST_SWING holds the overworld time of each player's last attack event, and MENU_SENT holds
	 * the last menu anchor sent to each player; the disconnect hook clears both.
	 */
	private static final java.util.Map<java.util.UUID, Long> LAST_SWING = new java.util.HashMap<>();
	private static final java.util.Map<java.util.UUID, class_243> MENU_SENT = new java.util.HashMap<>();
	private static boolean headEvents;

	private HollowHarvestKit() {
	}

	/** Tells each player where their open menu is anchored, and when it closes. */
	private static void menus(net.minecraft.server.MinecraftServer server) {
		// Anchor priority: an open world menu supplies its own anchor. Otherwise, if the other two
		// menus are open, the earlier anchor is kept, so the menu stays put as the player turns.
		// Failing that, a point 4 blocks ahead of the eyes along the look direction is used.
		for (class_3222 p : server.method_3760().method_14571()) {
			class_243 was = MENU_SENT.get(p.method_5667());
			class_243 anchor = null;
			if (HollowHarvestOrigin.active(p)) {
				dev.prince.grimwake.worldmenu.WorldMenu menu = dev.prince.grimwake.worldmenu.WorldMenus.get(p);
				if (menu != null && menu.isOpen()) {
					anchor = menu.anchor();
				} else if (HollowHarvestWorldMenu.isOpen(p) || HollowHarvestPumpkinControls.isOpen(p)) {
					anchor = was != null ? was : p.method_33571().method_1019(p.method_5828(1F).method_1021(4D));
				}
			}
			// With no anchor, a close event goes out once: only if an anchor was sent before, and
			// the entry is removed so later ticks stay silent.
			if (anchor == null) {
				if (was != null) {
					MENU_SENT.remove(p.method_5667());
					fxTo(p, HEAD, b -> { b.method_10804(p.method_5628()); b.writeByte(HEAD_MENU_CLOSED); });
				}
				continue;
			}
			// resend only when the anchor has moved (squared distance > 0.25)
			if (was == null || was.method_1025(anchor) > 0.25D) {
				// This copy is effectively final, so the lambda can capture it.
				class_243 at = anchor;
				MENU_SENT.put(p.method_5667(), at);
				fxTo(p, HEAD, b -> { b.method_10804(p.method_5628()); b.writeByte(HEAD_MENU_OPEN); vec(b, at); });
			}
		}
	}

	public static void initializeHeadEvents() {
		// The flag makes repeated calls a no-op, so each handler is registered only once.
		if (headEvents) return;
		headEvents = true;
		net.fabricmc.fabric.api.event.player.AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
			if (!world.method_8608() && player instanceof class_3222 p && HollowHarvestOrigin.active(p)) {
				// Overworld time gives every dimension the same clock. The now < last case accepts
				// time going backwards; otherwise a player would get no events until the clock
				// caught up. For example, with last = 100, an attack at 104 is dropped and one at
				// 105 is sent.
				long now = p.method_5682().method_30002().method_8510();
				Long last = LAST_SWING.get(p.method_5667());
				// at most one attack head event per player every 5 ticks
				if (last == null || now - last >= 5L || now < last) {
					// The map is emptied wholesale once it passes 512 entries, which bounds its
					// size; the only cost is that a player may get one extra event.
					if (LAST_SWING.size() > 512) {
						LAST_SWING.clear();
					}
					LAST_SWING.put(p.method_5667(), now);
					head(p, HEAD_ATTACK, entity.method_5628());
				}
			}
			// Returns the pass result so the attack goes on normally; this hook only observes.
			return net.minecraft.class_1269.field_5811;
		});
		net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			class_1297 attacker = source.method_5529();
			// A kill event needs an active player as the attacker, a victim other than that
			// player, and both in the same world.
			if (attacker instanceof class_3222 p && p != entity && HollowHarvestOrigin.active(p) && p.method_51469() == entity.method_37908()) {
				head(p, HEAD_KILL, entity.method_5628());
			}
		});
		net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			LAST_SWING.remove(handler.field_14140.method_5667());
			MENU_SENT.remove(handler.field_14140.method_5667());
		});
		net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Menu anchors are checked every 5th server tick, not every tick.
			if (server.method_3780() % 5 == 0) {
				menus(server);
			}
		});
	}

	// ---- shared helpers ----

	/** A sound by id with a safe fallback (never throws on an unknown id). */
	public static net.minecraft.class_3414 sound(String id, net.minecraft.class_3414 fallback) {
		// An id that fails to parse (null key) and an id missing from the registry both yield the
		// fallback.
		class_2960 key = class_2960.method_12829(id);
		return key == null ? fallback : net.minecraft.class_7923.field_41172.method_17966(key).orElse(fallback);
	}

	public static void play(class_3218 world, class_243 at, String id, net.minecraft.class_3414 fallback, float volume, float pitch) {
		if (world != null && at != null) {
			// Passing a null player to the world sound call plays it to everyone nearby; the call
			// is skipped when the world or position is null.
			world.method_43128(null, at.field_1352, at.field_1351, at.field_1350, sound(id, fallback), net.minecraft.class_3419.field_15248, volume, pitch);
		}
	}

	public static net.minecraft.class_1291 effect(String id, net.minecraft.class_1291 fallback) {
		class_2960 key = class_2960.method_12829(id);
		return key == null ? fallback : net.minecraft.class_7923.field_41174.method_17966(key).orElse(fallback);
	}

	/**
	 * An enemy must be a living hostile mob, not a player, alive and not removed, not owned by any
	 * host, effigy or ritual scarecrow, and must also pass the armory's check for this owner.
	 */
	public static boolean enemy(class_3222 owner, class_1297 entity) {
		return owner != null && entity instanceof class_1309 living
				&& entity instanceof net.minecraft.class_1569
				&& !(entity instanceof class_1657)
				&& living.method_5805() && !living.method_31481()
				&& HollowHarvestOrigin.hostOwner(entity) == null
				&& HollowHarvestOrigin.effigyOwner(entity) == null
				&& HollowHarvestRitualScarecrows.owner(entity) == null
				&& HollowHarvestArmory.eligibleEnemy(owner, living, false);

	}

	public static java.util.List<class_1309> enemies(class_3222 owner, class_3218 world, class_243 center, double radius, int limit) {
		java.util.ArrayList<class_1309> found = new java.util.ArrayList<>();
		if (owner == null || world == null || owner.method_51469() != world) {
			return found;
		}
		// The box query covers a cube around center and the predicate trims it to a sphere.
		// Collection stops at max(limit * 2, limit) matches, so with limit 3 at most 6 candidates
		// are gathered before sorting.
		world.method_47575(net.minecraft.class_5575.method_31795(class_1309.class), new net.minecraft.class_238(center, center).method_1014(radius),
				entity -> entity.method_5707(center) <= radius * radius && enemy(owner, entity), found, Math.max(limit * 2, limit));
		// Sorted nearest first, so truncating to limit keeps the closest of the candidates that
		// were collected.
		found.sort(java.util.Comparator.comparingDouble(entity -> entity.method_5707(center)));
		// The sublist is copied into a new list, so the result does not depend on found.
		return found.size() > limit ? new java.util.ArrayList<>(found.subList(0, limit)) : found;
	}

	public static net.minecraft.class_1282 hurt(class_3222 owner) {
		// Builds a damage source of this type with no direct entity and the owner as the attacker;
		// stake does the same with a different damage type key.
		return owner.method_48923().method_48797(net.minecraft.class_8111.field_42329, null, owner);
	}

	public static net.minecraft.class_1282 stake(class_3222 owner) {
		return owner.method_48923().method_48797(net.minecraft.class_8111.field_42328, null, owner);
	}

	/**
	 * Writes 24 bytes in x, y, z order; the client must read them in that order.
	 */
	public static void vec(net.minecraft.class_2540 b, class_243 v) {
		b.writeDouble(v.field_1352);
		b.writeDouble(v.field_1351);
		b.writeDouble(v.field_1350);
	}

	public static void fx(class_3218 world, class_243 at, int kind, java.util.function.Consumer<net.minecraft.class_2540> body) {
		fx(world, at, at, kind, body);
	}

	/**
	 * A player receives the packet if within FX_RANGE of either point. When there are no viewers,
	 * the method returns before building any buffer.
	 */
	public static void fx(class_3218 world, class_243 at, class_243 other, int kind, java.util.function.Consumer<net.minecraft.class_2540> body) {
		if (world == null || at == null || other == null) {
			return;
		}
		List<class_3222> viewers = world.method_18766(player -> (player.method_5707(at) <= FX_RANGE * FX_RANGE
				|| player.method_5707(other) <= FX_RANGE * FX_RANGE)
				&& ServerPlayNetworking.canSend(player, FX));
		if (viewers.isEmpty()) return;
		var b = PacketByteBufs.create();
		b.writeByte(kind);
		body.accept(b);
		// The buffer is built once, and each viewer is sent a separate copy rather than sharing
		// one buffer.
		for (class_3222 p : viewers) ServerPlayNetworking.send(p, FX, PacketByteBufs.copy(b));
	}

	/** Sends one fx packet to a single viewer. */
	public static void fxTo(class_3222 viewer, int kind, java.util.function.Consumer<net.minecraft.class_2540> body) {
		if (viewer == null || !ServerPlayNetworking.canSend(viewer, FX)) return;
		var b = PacketByteBufs.create();
		b.writeByte(kind);
		body.accept(b);
		// The buffer is sent directly, with no copy, because it has only one recipient.
		ServerPlayNetworking.send(viewer, FX, b);
	}
}
