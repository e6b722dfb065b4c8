/*
 * Runs a server-side origin in which a player spends dread to plant pumpkin eyes (anchors), bind
 * hostile mobs as masked hosts, raise decoy scarecrows and cast area rites, driven by client
 * packets on INPUT and CONTROL and by the Fabric server tick. Lasting per-player data such as
 * dread, cooldown deadlines, anchors, hosts and effigies lives in HollowHarvestStore souls.
 * Session state such as watched eyes, control input, seeds in flight, pending vine bursts and wisp
 * rescues sits in static maps that the disconnect, death and server-stop handlers clear. Each tick
 * drives host control, seeds, patches and wisps; every 20th tick also ticks hosts, prunes
 * effigies, serves one anchor per player in turn and pushes state packets. World entities are
 * linked to store records by string tags carrying a dash-free owner UUID, and entityLoaded
 * discards or repairs tagged entities whose records are gone.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1321;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1427;
import net.minecraft.class_1496;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1531;
import net.minecraft.class_1550;
import net.minecraft.class_1584;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1656;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1826;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2512;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_7260;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8111;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

/**
 * Entry point whose state is all static, so the maps below are shared by every world of one
 * running server and have to be emptied between server runs, which the SERVER_STOPPED handler
 * does.
 */
public final class HollowHarvestOrigin implements ModInitializer {
    /**
     * Compared against the character's chosen origin in selected(), and looked up in Catalog
     * unless test mode is on.
     */
    public static final String ID = "hollow_harvest:hollow_harvest";
    /**
     * Rite-request channel: a one-byte payload carries codes 0 to 13 and a two-byte payload
     * carries kit codes 300 to 399; anything else is dropped by the receiver.
     */
    public static final class_2960 INPUT = new class_2960("grimwake_reborn", "hollow_harvest_input");
	/**
	 * Status channel whose payload is built field by field in send(); the order of writes there is
	 * the wire format the receiver has to match.
	 */
	public static final class_2960 STATE = new class_2960("grimwake_reborn", "hollow_harvest_state");
    /**
     * Carries the entity ids of bound hosts within 128 blocks of each viewer, rebuilt by
     * broadcastVisuals.
     */
    public static final class_2960 VISUALS = new class_2960("grimwake_reborn", "hollow_harvest_visuals");
    /**
     * Movement channel used while a host is borrowed; payloads must be exactly 18 bytes.
     */
    public static final class_2960 CONTROL = new class_2960("grimwake_reborn", "hollow_harvest_control");
    public static final class_2960 NIGHT_VISUALS = new class_2960("grimwake_reborn", "hollow_night_visuals");
	/**
	 * Distances are in blocks; MASK_COST is a base amount passed through
	 * HollowHarvestCrusade.cost, and that result is what possess deducts.
	 */
	public static final int ANCHOR_RANGE = 24, WATCH_RANGE = 96, REVEAL_RADIUS = 12, LURE_RADIUS = 12, MASK_COST = 20;
	/**
	 * HOST_TAG marks bound mobs, EFFIGY_TAG marks decoys and VISUAL_TAG their block displays;
	 * OWNER_PREFIX is followed by the owner's UUID with dashes removed, written by ownerTag and
	 * read back by parseOwner.
	 */
	private static final String HOST_TAG = "hollow_harvest.host", EFFIGY_TAG = "hollow_harvest.effigy",
			VISUAL_TAG = "hollow_harvest.effigy_visual", OWNER_PREFIX = "hollow_harvest.owner.";
	/**
	 * Fixed modifier ids let attribute() see that a night bonus is already present and let
	 * removeNight() take away exactly these four modifiers and nothing else.
	 */
	private static final UUID NIGHT_HEALTH = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0001");
	private static final UUID NIGHT_ARMOR = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0002");
	private static final UUID NIGHT_SPEED = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0003");
	private static final UUID NIGHT_DAMAGE = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0004");
	/**
	 * Player UUID to the UUID of the eye they are looking through: an anchor marker, a host entity
	 * or a lantern known to HollowHarvestSpells.
	 */
	private static final Map<UUID, UUID> WATCHING = new HashMap<>();
	/**
	 * Players whose borrowed view was closed; tick() drains this set and sends each one a fresh
	 * state packet.
	 */
	private static final Set<UUID> WATCH_CLOSED = new HashSet<>();
	/**
	 * Latest clamped movement input per borrowing player; controlTick ignores an entry older than
	 * five ticks.
	 */
	private static final Map<UUID, Control> CONTROLS = new HashMap<>();
	/**
	 * Earliest server tick at which the next control packet, or the next host attack, is accepted
	 * for that player.
	 */
	private static final Map<UUID, Long> CONTROL_AFTER = new HashMap<>(), ATTACK_AFTER = new HashMap<>();

	/**
	 * The tick stamp lets controlTick treat input as stale once more than five ticks have passed
	 * without a new packet.
	 */
	private record Control(float forward, float sideways, float yaw, float pitch, boolean jump, boolean attack, long tick) { }

	/**
	 * One entry in the eye menu; anchors use the shorter constructors, which leave health and
	 * maxHealth at -1 and host false.
	 */
	public record EyeTarget(UUID id, String name, boolean host, boolean available, class_2338 pos, String dimension, boolean watching, int carving, float health, float maxHealth) {
		/**
		 * Carving is folded into 0 to 2 even for negative input, so -1 becomes 2 and 4 becomes 1;
		 * a null position stays null.
		 */
		public EyeTarget { pos = pos == null ? null : pos.method_10062(); carving = Math.floorMod(carving, 3); }
		public EyeTarget(UUID id, String name, boolean host, boolean available, class_2338 pos, String dimension, boolean watching, int carving) {
			this(id, name, host, available, pos, dimension, watching, carving, -1F, -1F);
		}
		public EyeTarget(UUID id, String name, boolean host, boolean available, class_2338 pos, String dimension, boolean watching) {
			this(id, name, host, available, pos, dimension, watching, 0, -1F, -1F);
		}
	}

	/**
	 * Tick before which further INPUT actions from that player are ignored; each accepted action
	 * moves it three ticks ahead.
	 */
	private static final Map<UUID, Long> INPUT_AFTER = new HashMap<>();
    /**
     * Owners whose anchors were already torn down during the current inactive stretch; removed
     * again when the owner is active, so the teardown runs once per stretch instead of every
     * second.
     */
    private static final Set<UUID> CLEANED = new HashSet<>();
	/**
	 * HOLD_RITE and MASK_TOSS are two-byte action codes; KIT_FIRST to KIT_LAST is the band the
	 * receiver accepts for two-byte payloads.
	 */
	public static final int HOLD_RITE = 300, MASK_TOSS = 301, KIT_FIRST = 300, KIT_LAST = 399;
	/**
	 * A thrown seed plants SEED_FLIGHT + SEED_GROW = 28 ticks after the throw; both values also go
	 * into the effect payload.
	 */
	public static final int SEED_FLIGHT = 20, SEED_GROW = 8;
	/**
	 * One pending seed per player; cost is kept so plantTick or dropPlanting can refund exactly
	 * what was paid.
	 */
	private record Planting(String dimension, class_2338 pos, int cost, long due) { }
	private static final Map<UUID, Planting> PLANTING = new HashMap<>();
	/**
	 * A delayed Gallows Root burst holding the live entity references captured at cast time.
	 */
	private record Patch(UUID owner, class_3218 world, class_243 center,
		List<class_1309> targets, long due) { }
	private static final List<Patch> PATCHES = new ArrayList<>();
	/**
	 * PATCH_TICKS is both the burst delay and the length of the effect the burst applies;
	 * PATCH_CAP bounds pending patches across all players, and a cast over the cap still roots but
	 * schedules no burst.
	 */
	private static final int PATCH_TICKS = 40, PATCH_CAP = 64, PIN = 6;

	/**
	 * Fires each due patch once, removing it first so a dropped patch never fires later; damage
	 * goes only to targets that are still valid enemies.
	 */
	private static void patchTick(MinecraftServer server) {
		if (PATCHES.isEmpty()) return;
		long now = server.method_30002().method_8510();
		// Iterates a copy because due patches are removed from the live list inside the loop.
		for (Patch pa : List.copyOf(PATCHES)) {
			if (pa.due() > now) continue;
			PATCHES.remove(pa);
			class_3222 owner = server.method_3760().method_14602(pa.owner());
			// An owner who is offline, inactive or in another world loses the burst; the patch is
			// already removed, so nothing retries.
			if (owner == null || !active(owner) || owner.method_51469() != pa.world()) continue;
			var world = pa.world();
			for (var target : pa.targets()) {
				// Skips targets that were removed, died, changed world or drifted more than 24
				// blocks from the cast center (squared compare against 576).
				if (target.method_31481() || !target.method_5805() || target.method_37908() != world
					|| target.method_5707(pa.center()) > 24D * 24D) continue;
				if (!HollowHarvestKit.enemy(owner, target)) continue;
				// The follow-up effect is applied only when the damage call reports success.
				if (target.method_5643(HollowHarvestKit.hurt(owner), 3F))
					target.method_37222(new class_1293(class_1294.field_5909, PATCH_TICKS, 1, false, true), owner);
				world.method_14199(new class_2388(class_2398.field_11217, class_2246.field_10261.method_9564()),
					target.method_23317(), target.method_23318() + 0.3D, target.method_23321(), 9, 0.25D, 0.2D, 0.25D, 0.05D);
				HollowHarvestKit.play(world, target.method_19538(), "simplyswords:object_impact_thud",
					class_3417.field_15215, 0.6F, 0.8F);
			}
		}
	}

	/**
	 * Number of hits with an attacking entity that bursts a scarecrow whatever health it has left.
	 */
	public static final int DECOY_HITS = 5;

	/**
	 * allowFlying and flying are the player's ability flags from before the rescue, put back by
	 * endWisp.
	 */
	private record Wisp(class_3218 world, class_243 center, long until,
		boolean allowFlying, boolean flying) { }
	private static final Map<UUID, Wisp> WISPS = new HashMap<>();
	/**
	 * At the 20 ticks per second used by the cooldown helpers, 60 ticks matches the "three
	 * seconds" in the rescue message; WISP_RANGE is the leash radius around the rescue point.
	 */
	private static final int WISP_TICKS = 60;
	private static final double WISP_RANGE = 12D;
	/**
	 * Lets selected() pass without a Catalog entry; reset when the server stops.
	 */
	private static boolean testEnabled;

    /**
     * In send(), entityId holds a kind rather than an entity id: 0 for an anchor and 1 for an
     * effigy.
     */
    public record AnchorView(int entityId, double x, double y, double z) { }

	/**
	 * Helper modules initialize first, then the channel receivers and the tick, damage, attack,
	 * use, load, connection and lifecycle handlers are registered.
	 */
	@Override public void onInitialize() {
		HollowHarvestSpells.initialize();
		HollowHarvestRavens.initialize();
		HollowHarvestKit.initializeHeadEvents();
		HollowHarvestGhostFx.initialize();
		HollowHarvestLook.initialize();
		HollowHarvestBookNetwork.initialize();
		HollowHarvestWorldMenu.initialize();
		// Payload width is checked on the network thread; the action itself runs on the server
		// thread through server.execute.
		ServerPlayNetworking.registerGlobalReceiver(INPUT, (server, player, handler, buffer, response) -> {
			int size = buffer.readableBytes();
			if (size != 1 && size != 2) return;
			int action = size == 1 ? buffer.readUnsignedByte() : buffer.readUnsignedShort();
			// The ternary binds looser than ||, so one-byte codes must be at most 13 and two-byte
			// codes must lie in 300 to 399; a one-byte 14 or two-byte 299 is dropped, a two-byte
			// 301 becomes MASK_TOSS.
			if (size == 1 ? action > 13 : action < HOLD_RITE || action > KIT_LAST) return;
			server.execute(() -> {
				long tick = server.method_30002().method_8510();
				// Per-player throttle: an action at tick 100 blocks further actions until tick
				// 103.
				if (tick < INPUT_AFTER.getOrDefault(player.method_5667(), 0L)) return;
				INPUT_AFTER.put(player.method_5667(), tick + 3L);
				var message = action(player, action);
				// A blank result shows nothing in the action bar, but a state packet is still
				// sent, with the open flag set only for action 0.
				if (!message.isBlank()) player.method_7353(class_2561.method_43470(message).method_27694(s -> s.method_36139(0xF59B42)), true);
				send(player, action == 0, message);
			});
		});
		ServerPlayNetworking.registerGlobalReceiver(CONTROL, (server, player, handler, buffer, response) -> {
			// Four 4-byte floats plus two 1-byte booleans make 18 bytes; any other length is
			// ignored.
			if (buffer.readableBytes() != 18) return;
			float forward = buffer.readFloat(), sideways = buffer.readFloat(), yaw = buffer.readFloat(), pitch = buffer.readFloat();
			boolean jump = buffer.readBoolean(), attack = buffer.readBoolean();
			// Non-finite values are dropped before touching the server thread; acceptControl
			// repeats the check for direct callers.
			if (!Float.isFinite(forward) || !Float.isFinite(sideways) || !Float.isFinite(yaw) || !Float.isFinite(pitch)) return;
			server.execute(() -> acceptControl(player, forward, sideways, yaw, pitch, jump, attack));
		});
		ServerTickEvents.END_SERVER_TICK.register(HollowHarvestOrigin::tick);
		// Cancels damage to a bound host when protectedTarget says its attacker is guarded for the
		// host's owner, for example the owner striking their own host; other damage proceeds.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
			if (entity instanceof class_1308 host && hostOwner(host) != null
					&& protectedTarget(hostOwner(host), entity.method_5682(), source.method_5529())) return false;
			return true;
		});
		ServerLivingEntityEvents.AFTER_DEATH.register(HollowHarvestOrigin::death);
		// On the server side, a player borrowing an eye, in wisp form, or hitting their own host
		// gets class_1269.field_5814; every other case, including the client side, gets
		// field_5811.
		AttackEntityCallback.EVENT.register((player, world, hand, target, hit) ->
			world.method_8608() ? class_1269.field_5811 : player instanceof class_3222 owner
				? borrowing(owner) || wisp(owner) ? class_1269.field_5814
				: ownedHost(owner, target) ? class_1269.field_5814 : class_1269.field_5811 : class_1269.field_5811);
		// Only a server-side player in wisp form gets method_22431 for item use; all other uses
		// pass through method_22430.
		UseItemCallback.EVENT.register((player, world, hand) -> world.method_8608() ? class_1271.method_22430(player.method_5998(hand))
			: player instanceof class_3222 owner && wisp(owner) ? class_1271.method_22431(player.method_5998(hand))
			: class_1271.method_22430(player.method_5998(hand)));
		// The world menu sees each loaded entity before entityLoaded, which may discard orphaned
		// effigy parts, markers or hosts.
		ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
			HollowHarvestWorldMenu.loaded(entity);
			entityLoaded(entity, world);
		});
		// On join the body flags and helmet are restored, night attributes reconciled, the
		// player's state sent, and visuals rebroadcast to everyone.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			recover(handler.field_14140);
			reconcileForm(handler.field_14140);
			send(handler.field_14140, false, "");
			broadcastVisuals(server);
		});
		// Ends the wisp first so flight flags are restored, refunds any seed, drops pending
		// patches, removes every effigy record through pruneEffigies, then clears the watch, body
		// flags and night modifiers.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			endWisp(handler.field_14140, false);
			dropPlanting(server, handler.field_14140.method_5667());
			PATCHES.removeIf(p -> p.owner().equals(handler.field_14140.method_5667()));
			retireEffigies(server, handler.field_14140.method_5667());
			HollowHarvestWorldMenu.disconnect(handler.field_14140.method_5667());
			stopWatching(handler.field_14140);
			restoreBody(handler.field_14140);
			removeNight(handler.field_14140);
			INPUT_AFTER.remove(handler.field_14140.method_5667());
		});
		// Wisps are ended while their players are still reachable so their saved ability flags go
		// back before shutdown.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			for (UUID id : List.copyOf(WISPS.keySet())) {
				class_3222 player = server.method_3760().method_14602(id);
				if (player != null) endWisp(player, false);
			}
			WISPS.clear();
		});
		// Every static map is emptied because its entries refer to worlds and entities of the
		// server that just stopped.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			HollowHarvestWorldMenu.stop();
			WATCHING.clear();
			WATCH_CLOSED.clear();
			CONTROLS.clear();
			CONTROL_AFTER.clear();
			ATTACK_AFTER.clear();
			INPUT_AFTER.clear();
			CLEANED.clear();
			PLANTING.clear();
			PATCHES.clear();
			WISPS.clear();
			testEnabled = false;
		});
	}

	public static void enableForTests(boolean enabled) { testEnabled = enabled; }

	/**
	 * True when the character chose this origin and confirmed it, the origin is available (in
	 * Catalog or test mode), and Capacity does not disable it; awakening and pause state are not
	 * considered here.
	 */
	public static boolean selected(class_3222 player) {
		var c = CharacterStore.get(player.method_5682()).player(player.method_5667());
		return (testEnabled || Catalog.origin(ID) != null) && ID.equals(c.origin) && c.confirmed
			&& !Capacity.originDisabled(player);
	}
	/**
	 * Adds to selected() that the character is not paused, the soul has been awakened, and the
	 * player passes the method_5805 and method_7325 checks; most rites and ticks require this.
	 */
	public static boolean active(class_3222 player) {
		return selected(player) && !CharacterStore.get(player.method_5682()).player(player.method_5667()).paused
			&& HollowHarvestStore.get(player.method_5682()).player(player.method_5667()).awakened
			&& player.method_5805() && !player.method_7325();
	}
	public static boolean banished(class_3222 player) {
		return false;
	}
	/**
	 * Also requires the world's method_8597 to report comp_642 with an empty comp_641; floorMod
	 * keeps the day phase in 0..23999, so a time of 37000 gives 13000 (night) and 47000 gives
	 * 23000 (day).
	 */
	public static boolean nightTime(class_3218 world) {
		// Night form holds from tick 13000 up to 23000 of the overworld day.
		long time = Math.floorMod(world.method_8503().method_30002().method_8532(), 24000L);
		return world.method_8597().comp_642() && world.method_8597().comp_641().isEmpty()
			&& time >= 13000L && time < 23000L;
	}
	public static boolean nightForm(class_3222 player) { return active(player) && nightTime(player.method_51469()); }

	/**
	 * Checks run in a fixed order: origin chosen, body alive, start request, inactive menu, pause,
	 * then code 13, then the active and wisp gates before dispatch.
	 */
	public static String action(class_3222 player, int action) {
		if (!selected(player)) return "The Hollow Harvest is not your chosen origin.";
		if (!player.method_5805() || player.method_7325()) return "Return to your living body before using Hollow Harvest.";
		if (action == 1) return start(player);
		// While not yet active, action 0 opens the pumpkin controls screen instead of the world
		// menu.
		if (action == 0 && !active(player)) {
			HollowHarvestPumpkinControls.open(player);
			return "Click START HOLLOW HARVEST to activate your origin.";
		}
		if (CharacterStore.get(player.method_5682()).player(player.method_5667()).paused)
			return "Hollow Harvest is deliberately paused. Click START HOLLOW HARVEST to activate it.";
		// Any action that gets past the pause check resets the stillness tracking.
		HollowHarvestStillness.reset(player);
		var store = HollowHarvestStore.get(player.method_5682()); store.player(player.method_5667());
		if (action == 0) {
			stopWatching(player);
			HollowHarvestWorldMenu.openOrNext(player);
			return "";
		}
		// Trades are served before the active check, so an unawakened but selected player can
		// still use them.
		if (action == 13) return HollowHarvestWorldMenu.offerTrade(player);
		if (!active(player)) return "Click START HOLLOW HARVEST before invoking a rite.";
		// A wisp may only close a borrowed eye (code 10).
		if (wisp(player) && action != 10)
			return "A wisp cannot work rites. You reform in a moment.";
		// Codes that reach here without a case, such as 307 or 399, yield an empty message.
		return switch (action) {
			case 2 -> placeAnchor(player, false);
			case 3 -> watchNext(player);
			case 4 -> moonStep(player);
			case 5 -> root(player);
			case 6 -> fear(player);
			case 7 -> toggleLure(player);
			case 8 -> releaseOldest(player);
			case 9 -> placeAnchor(player, true);
			case 10 -> { stopWatching(player); yield "The borrowed eye closes."; }
			case 11 -> effigy(player, false);
			case 12 -> effigy(player, true);
			case HOLD_RITE -> HollowHarvestSpells.castChosen(player);
			case MASK_TOSS -> HollowHarvestSpells.chooseMask(player);
			case 302 -> HollowHarvestRavens.call(player);
			case 303 -> HollowHarvestRavens.sit(player);
			case 304 -> HollowHarvestRavens.perch(player);
			case 305 -> HollowHarvestRavens.hopOff(player);
			case 306 -> HollowHarvestRavens.perchToggle(player);
			case 310 -> HollowHarvestLook.toggleBody(player);
			case 311 -> HollowHarvestLook.toggleHead(player);
			default -> "";
		};
	}

	/**
	 * Awakens the soul on first use and clears a pause, then reapplies character effects and night
	 * form and sends both status packets.
	 */
	public static String start(class_3222 player) {
		if (!selected(player)) return "Select Hollow Harvest as your origin first.";
		if (!player.method_5805() || player.method_7325()) return "Return to your living body before starting Hollow Harvest.";
		var characters = CharacterStore.get(player.method_5682()); var c = characters.player(player.method_5667());
		// The combat check applies only when resuming from a pause.
		if (c.paused && Grimwake.inCombat(player))
			return "Wait until you are out of combat before starting Hollow Harvest.";
		var store = HollowHarvestStore.get(player.method_5682());
		var soul = store.player(player.method_5667());
		// The first awakening also raises dread to at least 45: 10 becomes 45, while 60 stays 60.
		boolean started = !soul.awakened;
		if (started) {
			soul.awakened = true;
			soul.dread = Math.max(45, soul.dread);
			store.method_80();
		}
		if (c.paused) {
			c.paused = false;
			characters.method_80();
			Grimwake.apply(player);
		}
		// Runs reconcileForm so night attributes apply at once rather than on the next tick.
		formTransitionForTests(player);
		Grimwake.send(player, false, "");
		send(player, false, "");
		return started ? "Hollow Harvest started. Your pumpkin form wakes each night." : "Hollow Harvest is active.";
	}

	/**
	 * Rounds remaining ticks up to whole seconds with a floor of one: 41 ticks gives (41 + 19) /
	 * 20 = 3 s, 1 tick gives 1 s.
	 */
	private static String cooldown(long until, long now) { return "Recovering for " + Math.max(1L, (until - now + 19L) / 20L) + "s."; }

    /**
     * Lantern Sentries (temporary false) are thrown as seeds and planted later by plantTick; False
     * Faces (temporary true) are planted at once and later spent by trap.
     */
    private static String placeAnchor(class_3222 player, boolean temporary) {
        var store = HollowHarvestStore.get(player.method_5682());
        var soul = store.player(player.method_5667());
        long now = player.method_5682().method_30002().method_8510();
        if (soul.anchorAfter > now) return cooldown(soul.anchorAfter, now);
        int cost = HollowHarvestCrusade.cost(player, temporary ? 8 : 12);
        if (soul.dread < cost) return (temporary ? "False Face" : "Lantern Sentry") + " needs " + cost + " dread.";
		// A seed in flight counts toward the cap, so four anchors plus one seed already refuse a
		// new eye.
		if (soul.anchors.size() + (PLANTING.containsKey(player.method_5667()) ? 1 : 0) >= 5)
			return "Only five pumpkin eyes may be awake at once.";
        // Raycasts up to ANCHOR_RANGE blocks and accepts only a result whose type is
        // class_239.class_240.field_1332.
        class_239 raw = player.method_5745(ANCHOR_RANGE, 1F, false);
        if (!(raw instanceof class_3965 hit) || raw.method_17783() != class_239.class_240.field_1332)
            return "Aim at a loaded solid surface within 24 blocks.";
		// The eye goes into the block next to the struck face, for example the block above when
		// the top face is hit.
		class_2338 pos = hit.method_17777().method_10093(hit.method_17780());
		var world = player.method_51469();
		// Checked now and again when the seed lands, since the spot can change during the 28-tick
		// flight.
		String soil = HollowHarvestOrigin.soil(player, world, pos);
		if (soil != null) return soil;
        if (!temporary) {
			if (PLANTING.containsKey(player.method_5667()))
				return "A seed is already in flight.";
			// Dread is taken at the throw with a 160-tick cooldown; if the seed never plants,
			// plantTick or dropPlanting refunds the stored cost.
			soul.dread -= cost; soul.anchorAfter = now + 160L; store.method_80();
			long due = now + SEED_FLIGHT + SEED_GROW;
			PLANTING.put(player.method_5667(),
				new Planting(dimension(world), pos.method_10062(), cost, due));
			// The seed starts slightly ahead of and below the eye position; the effect payload
			// carries both endpoints and the two durations.
			var from = player.method_33571().method_1019(player.method_5828(1F).method_1021(.45D)).method_1031(0D, -.32D, 0D);
			var land = class_243.method_24955(pos);
			HollowHarvestKit.fx(world, from, land, 1, d -> {
				HollowHarvestKit.vec(d, from); HollowHarvestKit.vec(d, land);
				d.method_10804(SEED_FLIGHT); d.method_10804(SEED_GROW);
			});
			HollowHarvestKit.play(world, player.method_19538(), "simplyswords:throw_mjolnir_short", class_3417.field_14873, .8F, .9F);
			return "A pumpkin seed arcs out; your Lantern Sentry takes root in a moment.";
		}
		// A False Face is charged only after plant succeeds, with a 240-tick cooldown; plant gives
		// it a 600-tick lifetime, the thirty seconds named in the message.
		String planted = plant(player, world, pos, true, now);
		if (planted != null) return planted;
		soul.dread -= cost; soul.anchorAfter = now + 240L; store.method_80();
		world.method_8396(null, pos, class_3417.field_28604, class_3419.field_15248, .9F, .65F);
		world.method_14199(class_2398.field_22248, pos.method_10263() + .5D, pos.method_10264() + .3D, pos.method_10260() + .5D,
			6, .35D, .1D, .35D, 0D);
        return "A false face waits for thirty seconds; the first enemy to approach snaps its jaw.";
    }

	/**
	 * Returns null when the block can take an eye, otherwise the message to show; used both when
	 * aiming and when a seed lands or a host's death drops a False Face.
	 */
	private static String soil(class_3222 player, class_3218 world, class_2338 pos) {
		// The spot must be loaded, pass method_24794, lie inside the world border, be allowed by
		// method_8505 for this player, pass the player's method_7294, hold a block passing
		// method_45474, and have an empty fluid state.
		if (!world.method_22340(pos) || !world.method_24794(pos) || !world.method_8621().method_11952(pos)
			|| !world.method_8505(player, pos) || !player.method_7294() || !world.method_8320(pos).method_45474()
			|| !world.method_8316(pos).method_15769())
			return "That place cannot hold a pumpkin eye.";
		class_2338 below = pos.method_10074();
		if (!world.method_22340(below) || !world.method_8320(below).method_26212(world, below))
			return "A pumpkin eye needs solid ground.";
		// Planting is refused when the game rule class_1928.field_19388 is off.
		if (!world.method_8450().method_8355(class_1928.field_19388)) return "This world's mobGriefing rule forbids conjured anchors.";
		String realm = dimension(world);
		// An anchor of any player at the same dimension and position blocks the spot, so two
		// records never share one block.
		for (var other : HollowHarvestStore.get(player.method_5682()).players.values())
			for (var anchor : other.anchors)
				if (anchor.dimension.equals(realm) && anchor.pos.equals(pos))
					return "Another owned pumpkin eye already watches there.";
		// Only other players' seeds are checked; the player's own seed is excluded because
		// placeAnchor refuses a second seed anyway and plantTick removes the seed before calling
		// here.
		for (var entry : PLANTING.entrySet())
			if (!entry.getKey().equals(player.method_5667()) && entry.getValue().dimension().equals(realm)
				&& entry.getValue().pos().equals(pos))
				return "Another seed is already falling there.";
		return null;
	}

	/**
	 * Places the anchor block, records the anchor and spawns its marker; on marker failure the
	 * record is dropped and the old block put back. Returns null on success.
	 */
	private static String plant(class_3222 player, class_3218 world,
		class_2338 pos, boolean temporary, long now) {
		var store = HollowHarvestStore.get(player.method_5682());
		var soul = store.player(player.method_5667());
		// Kept so a failed marker can roll the block back to exactly what was there.
		class_2680 replaced = world.method_8320(pos);
		if (!world.method_8652(pos, class_2246.field_10009.method_9564(), 3))
			return "The pumpkin eye could not take root.";
		var anchor = new HollowHarvestStore.Anchor();
		anchor.dimension = dimension(world); anchor.pos = pos.method_10062();
		anchor.temporary = temporary; anchor.lure = !temporary;
		anchor.expires = temporary ? now + 600L : 0L;
		// Carving comes from the count before adding, so the third anchor (size 2) gets carving 2
		// and the fourth gets 0.
		anchor.carving = soul.anchors.size() % 3; soul.anchors.add(anchor);
		if (!spawnMarker(world, anchor)) {
			soul.anchors.remove(anchor);
			if (world.method_8320(pos).method_27852(class_2246.field_10009)) world.method_8652(pos, replaced, 3);
			store.method_80();
			return "The pumpkin eye could not awaken; no dread was spent.";
		}
		// A newly planted anchor becomes the selected one for Moon Step, lure toggling and rite
		// centers.
		soul.selected = soul.anchors.size() - 1; store.method_80();
		return null;
	}

	/**
	 * Plants each due seed; a failure refunds the stored cost, capped at 100, and success
	 * announces the sentry.
	 */
	private static void plantTick(MinecraftServer server) {
		if (PLANTING.isEmpty()) return;
		long now = server.method_30002().method_8510();
		for (var entry : List.copyOf(PLANTING.entrySet())) {
			var seed = entry.getValue();
			if (seed.due() > now) continue;
			PLANTING.remove(entry.getKey());
			var player = server.method_3760().method_14602(entry.getKey());
			var store = HollowHarvestStore.get(server); var soul = store.player(entry.getKey());
			var world = world(server, seed.dimension());
			// An offline or inactive owner gives "" (silent refund); a missing or different world
			// gives the out-of-reach text; five anchors give the cap text; otherwise soil decides,
			// null meaning the spot is usable.
			String failure = player != null && active(player)
				? world != null && player.method_51469() == world
				? soul.anchors.size() >= 5 ? "Five eyes are already awake. Your dread was returned."
				: soil(player, world, seed.pos())
				: "The seed fell out of reach. Your dread was returned."
				: "";
			// Only a null result tries to plant, and plant itself returns null on success, so
			// failure stays null only when the sentry exists.
			if (failure == null) failure = plant(player, world, seed.pos(), false, now);
			if (failure != null) {
				// The refund is capped: dread 95 with a 12-dread seed ends at 100, not 107.
				soul.dread = Math.min(100, soul.dread + seed.cost()); store.method_80();
				if (player != null && !failure.isBlank()) {
					// Messages already mentioning dread are not given the refund note a second
					// time.
					var message = failure.contains("dread") ? failure : failure + " Your dread was returned.";
					player.method_7353(class_2561.method_43470(message).method_27694(s -> s.method_36139(0xF59B42)), true);
					send(player, false, "");
				}
				continue;
			}
			// Reached only on success, which needs a non-null active owner, so player is set here.
			var at = class_243.method_24953(seed.pos());
			HollowHarvestKit.play(world, at, "simplyswords:elemental_sword_earth_attack_02",
				class_3417.field_28604, .9F, .9F);
			world.method_8396(null, seed.pos(), class_3417.field_14619, class_3419.field_15248, .7F, .8F);
			world.method_14199(class_2398.field_17741, at.field_1352, at.field_1351 - .2D, at.field_1350, 8, .35D, .25D, .35D, 0D);
			player.method_7353(class_2561.method_43470("Lantern Sentry planted. Its lure is awake.")
				.method_27694(s -> s.method_36139(0xF59B42)), true);
			send(player, false, "");
		}
	}

	/**
	 * Refunds a pending seed's cost, capped at 100, when its owner disconnects or dies, so no
	 * dread is lost to an unplanted seed.
	 */
	private static void dropPlanting(MinecraftServer server, UUID owner) {
		var seed = PLANTING.remove(owner);
		if (seed == null) return;
		var store = HollowHarvestStore.get(server);
		var soul = store.player(owner);
		soul.dread = Math.min(100, soul.dread + seed.cost());
		store.method_80();
	}

    /**
     * Reuses an entity already carrying the anchor's marker UUID only if it still has the anchor
     * tag and is not removed; otherwise spawns a fresh marker bearing that UUID just above the
     * block center.
     */
    private static boolean spawnMarker(class_3218 world, HollowHarvestStore.Anchor anchor) {
        var existing = world.method_14190(anchor.marker);
        if (existing != null) return !existing.method_31481() && existing.method_5752().contains("hollow_harvest.anchor");
        var marker = new class_8113.class_8122(class_1299.field_42456, world);
        marker.method_5826(anchor.marker);
        marker.method_33574(class_243.method_24953(anchor.pos).method_1031(0D, .15D, 0D));
        marker.method_5875(true); marker.method_5684(true);
        marker.method_5780("hollow_harvest.anchor");
        // A spawn that fails or leaves the marker removed is discarded, and false tells plant or
        // death to roll back the anchor.
        boolean spawned = world.method_8649(marker);
        if (spawned && !marker.method_31481()) return true;
        marker.method_31472();
        return false;
    }

    /**
     * Cycles to the next available eye: the player's valid anchors and hosts, then lantern eyes
     * from HollowHarvestSpells.
     */
    private static String watchNext(class_3222 player) {
		ArrayList<UUID> targets = new ArrayList<>();
		for (var eye : eyeTargets(player)) {
			if (eye.available()) targets.add(eye.id());
		}
		targets.addAll(HollowHarvestSpells.lanternEyes(player));
		if (targets.isEmpty()) {
			stopWatching(player);
			return "Plant a pumpkin or land a Lantern Stake before borrowing an eye.";
		}
		// Starts just after the current eye: with [A, B, C] and B watched, attempts go C, A, then
		// B.
		int start = 0; UUID old = WATCHING.get(player.method_5667());
		for (int i = 0; i < targets.size(); ++i)
			if (targets.get(i).equals(old)) { start = (i + 1) % targets.size(); break; }
		for (int offset = 0; offset < targets.size(); ++offset) {
			UUID next = targets.get((start + offset) % targets.size());
			String result = watchTarget(player, next);
			// watchTarget may fail without throwing, so success is detected by WATCHING now
			// holding that id, and that attempt's message is returned.
			if (next.equals(WATCHING.get(player.method_5667()))) return result;
		}
		stopWatching(player);
		return "No owned eye is loaded in this dimension within 96 blocks.";
	}

	/**
	 * Builds the menu list: anchors as "Pumpkin n" first, then hosts, after pruning dead anchors
	 * and assigning missing carvings.
	 */
	public static List<EyeTarget> eyeTargets(class_3222 player) {
		var store = HollowHarvestStore.get(player.method_5682());
		var soul = store.player(player.method_5667());
		pruneAnchors(player, soul);
		if (HollowHarvestStore.assignEyeCarvings(soul)) store.method_80();
		ArrayList<EyeTarget> result = new ArrayList<>();
		UUID watch = WATCHING.get(player.method_5667());
		for (int i = 0; i < soul.anchors.size(); ++i) {
			var anchor = soul.anchors.get(i);
			result.add(new EyeTarget(anchor.marker, "Pumpkin " + (i + 1), false,
				active(player) && validEye(player, anchor), anchor.pos, anchor.dimension,
				anchor.marker.equals(watch), anchor.carving));
		}
		for (int i = 0; i < soul.hosts.size(); ++i) {
			var host = soul.hosts.get(i);
			class_1308 mob = findHost(player.method_5682(), host.entity);
			// A host counts as observed only when loaded, alive and still owned; its snapshot is
			// then refreshed and saved if it changed, while unobserved hosts show the last
			// snapshot under a numbered name.
			boolean observed = mob != null && !mob.method_31481() && mob.method_5805() && ownedHost(player, mob)
				&& mob.method_37908().method_22340(mob.method_24515());
			if (observed && observeHost(host, mob)) store.method_80();
			String name = observed ? mob.method_5477().getString() : "Masked Host " + (i + 1);
			result.add(new EyeTarget(host.entity, name, true,
				active(player) && validHost(player, host) != null, host.lastPos, host.dimension,
				host.entity.equals(watch), host.carving, host.lastHealth, host.maxHealth));
		}
		return List.copyOf(result);
	}

	/** Copies the mob's position, type, realm and health into the record; true when any changed. */
	private static boolean observeHost(HollowHarvestStore.Host record, class_1308 mob) {
		class_2338 pos = mob.method_24515().method_10062();
		String type = class_7923.field_41177.method_10221(mob.method_5864()).toString();
		String realm = dimension(mob.method_37908());
		float health = mob.method_6032(), max = mob.method_6063();
		boolean changed = !pos.equals(record.lastPos) || !type.equals(record.entityType)
			|| !realm.equals(record.dimension) || health != record.lastHealth || max != record.maxHealth;
		record.lastPos = pos; record.entityType = type; record.dimension = realm;
		record.lastHealth = health; record.maxHealth = max;
		return changed;
	}

	/**
	 * Picks a menu icon: the carved head stack for an anchor, a type-based item for a host, and
	 * the class_1802.field_8407 item for anything unresolved.
	 */
	public static class_1799 eyeIcon(class_3222 player, EyeTarget target) {
		if (player == null || player.method_5682() == null || target == null || target.id() == null)
			return new class_1799(class_1802.field_8407);
		var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
		for (var anchor : soul.anchors)
			if (anchor.marker.equals(target.id())) return HollowHarvestPumpkinControls.headStack(anchor.carving);
		for (var host : soul.hosts) {
			if (!host.entity.equals(target.id())) continue;
			class_1308 live = findHost(player.method_5682(), host.entity);
			// The type comes from the live owned entity, or else from the saved registry id; an
			// unparseable or unregistered id leaves it null and falls through to the default.
			class_1299<?> type = null;
			if (live != null && ownedHost(player, live)) type = live.method_5864();
			else {
				class_2960 saved = class_2960.method_12829(host.entityType);
				if (saved != null && class_7923.field_41177.method_10250(saved))
					type = class_7923.field_41177.method_10223(saved);
			}
			if (type == class_1299.field_6051) return new class_1799(class_1802.field_8470);
			if (type == class_1299.field_6137) return new class_1799(class_1802.field_8398);
			if (type == class_1299.field_6076) return new class_1799(class_1802.field_8791);
			if (type == class_1299.field_6046) return new class_1799(class_1802.field_8681);
			if (type == class_1299.field_6116) return new class_1799(class_1802.field_8712);
			// For class_1299.field_6097 hosts, the SkullOwner tag is filled from the online player
			// whose UUID equals the host entity id; with no such player a plain item is returned.
			if (type == class_1299.field_6097) {
				var available = new class_1799(class_1802.field_8575);
				var profile = player.method_5682().method_3760().method_14602(host.entity);
				if (profile != null) available.method_7948().method_10566("SkullOwner",
					class_2512.method_10684(new class_2487(), profile.method_7334()));
				return available;
			}
			// Other types use class_1826.method_8019, falling back to the default item when it
			// gives null.
			var egg = type == null ? null : class_1826.method_8019(type);
			return new class_1799(egg == null ? class_1802.field_8407 : egg);
		}
		return new class_1799(class_1802.field_8407);
	}

	public static String cycleEyeCarving(class_3222 player, UUID eye) {
		// Rejects a player reference that is no longer the instance held by the server's player
		// list, as well as inactive players.
		if (player == null || player.method_5682() == null || player.method_31481()
			|| player.method_5682().method_3760().method_14602(player.method_5667()) != player || !active(player))
			return "Resume your living Hollow Harvest before carving an eye.";
		if (eye == null) return "Choose an owned eye to carve.";
		var store = HollowHarvestStore.get(player.method_5682());
		var soul = store.player(player.method_5667());
		pruneAnchors(player, soul);
		if (HollowHarvestStore.assignEyeCarvings(soul)) store.method_80();
		for (var anchor : soul.anchors) {
			if (eye.equals(anchor.marker)) {
				if (!validEye(player, anchor)) return "That owned pumpkin eye must be loaded in this realm within 96 blocks.";
				// Carving cycles 0, 1, 2, 0 and is shown one-based, so carving 2 becomes 0 and
				// reads "1 / 3".
				anchor.carving = (anchor.carving + 1) % 3;
				store.method_80(); return "Pumpkin eye carving: " + (anchor.carving + 1) + " / 3.";
			}
		}
		for (var host : soul.hosts) {
			if (eye.equals(host.entity)) {
				if (validHost(player, host) == null)
					return "That owned masked host must be loaded in this realm within 96 blocks.";
				host.carving = (host.carving + 1) % 3;
				store.method_80(); return "Host eye carving: " + (host.carving + 1) + " / 3.";
			}
		}
		return "That eye is not yours.";
	}

	/** The watched eye's carving first, then the selected pumpkin's, then the soul's pumpkin style. */
	public static int selectedEyeCarving(class_3222 player) {
		var store = HollowHarvestStore.get(player.method_5682());
		var soul = store.player(player.method_5667());
		if (HollowHarvestStore.assignEyeCarvings(soul)) store.method_80();
		UUID watching = watchingTarget(player);
		if (watching != null) {
			for (var anchor : soul.anchors) if (watching.equals(anchor.marker)) return anchor.carving;
			for (var host : soul.hosts) if (watching.equals(host.entity)) return host.carving;
		}
		// floorMod keeps a stale selection in range: selected 7 with three anchors reads index 1;
		// a pumpkinStyle of -1 reads as 2.
		if (!soul.anchors.isEmpty())
			return soul.anchors.get(Math.floorMod(soul.selected, soul.anchors.size())).carving;
		return Math.floorMod(soul.pumpkinStyle, 3);
	}

	/**
	 * Uses the given eye's own carving when it belongs to the player, otherwise falls back to the
	 * watched, selected or style carving.
	 */
	public static int selectedEyeCarving(class_3222 player, UUID eye) {
		var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
		if (HollowHarvestStore.assignEyeCarvings(soul)) HollowHarvestStore.get(player.method_5682()).method_80();
		if (eye != null) {
			for (var anchor : soul.anchors) if (eye.equals(anchor.marker)) return anchor.carving;
			for (var host : soul.hosts) if (eye.equals(host.entity)) return host.carving;
		}
		return selectedEyeCarving(player);
	}

	/**
	 * Matches anchors first, then hosts, then lanterns; the first record with that id decides the
	 * result even when it fails validation.
	 */
	public static String watchTarget(class_3222 player, UUID id) {
		if (!active(player)) return "Resume the Hollow Harvest before borrowing an eye.";
		// A null id gets the mount-or-bed message as well, since both checks share one branch.
		if (id == null || player.method_5765() || player.method_6113()) return "Leave your mount or bed before borrowing an eye.";
		var store = HollowHarvestStore.get(player.method_5682());
		var soul = store.player(player.method_5667());
		pruneAnchors(player, soul);
		for (int i = 0; i < soul.anchors.size(); ++i) {
			var anchor = soul.anchors.get(i);
			if (!anchor.marker.equals(id)) continue;
			if (!validEye(player, anchor)) return "That pumpkin is not loaded in this dimension within 96 blocks.";
			// Watching an anchor also makes it the selected anchor used by Moon Step, lure
			// toggling and rite centers.
			soul.selected = i; store.method_80(); beginWatching(player, id);
			return "Borrowed Pumpkin " + (i + 1) + ". Shift + primary cycles; open the menu to return.";
		}
		for (var host : soul.hosts) {
			if (!host.entity.equals(id)) continue;
			class_1308 target = validHost(player, host);
			if (target == null) return "That owned masked host is not available within 96 blocks.";
			// Clearing the host's target and stopping its navigation hands it over to
			// controlTick's input.
			beginWatching(player, id); target.method_5980(null);
			target.method_5942().method_6340();
			return "Borrowed " + target.method_5477().getString()
				+ ". Move, look, jump and attack through its mask; open the menu to return.";
		}
		if (HollowHarvestSpells.validLantern(player, id)) {
			beginWatching(player, id);
			return "Borrowed a Lantern Stake. It burns out ten seconds after landing.";
		}
		return "That eye is no longer yours.";
	}

	/**
	 * Releases any previous host through clearWatching before recording the new id, then zeroes
	 * the player's velocity and sends state.
	 */
	private static void beginWatching(class_3222 player, UUID id) {
		clearWatching(player);
		WATCHING.put(player.method_5667(), id);
		player.method_18799(class_243.field_1353);
		send(player, false, "");
	}

	/**
	 * Leaves the previous host with zero movement, no jump and stopped navigation, queues a state
	 * resend when a watch really ended, and drops buffered input and attack cooldown.
	 */
	private static void clearWatching(class_3222 player) {
		UUID id = player.method_5667(), old = WATCHING.remove(id);
		class_1308 host = old == null ? null : findHost(player.method_5682(), old);
		if (host != null) {
			host.method_5930(0F); host.method_5938(0F); host.method_6100(false);
			host.method_5942().method_6340();
		}
		if (old != null) WATCH_CLOSED.add(id);
		CONTROLS.remove(id);
		CONTROL_AFTER.remove(id);
		ATTACK_AFTER.remove(id);
	}

	/**
	 * Sends state immediately; clearWatching alone defers the resend to the next tick through
	 * WATCH_CLOSED.
	 */
	public static void stopWatching(class_3222 player) { clearWatching(player); send(player, false, ""); }
	/**
	 * Every read validates first, so asking for the target can end a watch that is no longer
	 * valid.
	 */
	public static UUID watchingTarget(class_3222 player) { validateWatching(player); return WATCHING.get(player.method_5667()); }
	public static boolean borrowing(class_3222 player) { return watchingTarget(player) != null; }

	/**
	 * An unknown dimension gives a null world, which fails the first comparison before any
	 * dereference; ranges are squared, 96 blocks being 9216.
	 */
	private static boolean validEye(class_3222 player, HollowHarvestStore.Anchor anchor) {
		var world = world(player.method_5682(), anchor.dimension);
		if (world != player.method_51469() || !world.method_22340(anchor.pos)
			|| player.method_5707(class_243.method_24953(anchor.pos)) > 96D * 96D
			|| !world.method_8320(anchor.pos).method_27852(class_2246.field_10009)
			|| anchor.temporary && anchor.expires <= player.method_5682().method_30002().method_8510()) return false;
		var marker = world.method_14190(anchor.marker);
		// The marker must also be loaded, within 96 blocks of the player and within 2 blocks of
		// the anchor center (squared distance under 4).
		return marker != null && !marker.method_31481() && marker.method_5752().contains("hollow_harvest.anchor")
			&& world.method_22340(marker.method_24515()) && marker.method_5858(player) <= 96D * 96D
			&& marker.method_5707(class_243.method_24953(anchor.pos)) < 4D;
	}

	/**
	 * Returns the live host only when it is in the player's dimension, alive, loaded, within 96
	 * blocks, owned, passes the method_5765 and method_5782 checks, and its mask slot holds one of
	 * the two accepted items; otherwise null.
	 */
	private static class_1308 validHost(class_3222 player, HollowHarvestStore.Host record) {
		if (!record.dimension.equals(dimension(player.method_51469()))) return null;
		var entity = player.method_51469().method_14190(record.entity);
		if (!(entity instanceof class_1308 host) || !host.method_5805() || host.method_31481()
			|| !player.method_51469().method_22340(host.method_24515())
			|| host.method_5858(player) > 96D * 96D || !ownedHost(player, host)
			|| host.method_5765() || host.method_5782()) return null;
		var mask = host.method_6118(class_1304.field_6169);
		return mask.method_31574(class_1802.field_17519) || mask.method_31574(class_1802.field_8693) ? host : null;
	}

	private static class_1308 watchedHost(class_3222 player) {
		UUID id = WATCHING.get(player.method_5667());
		if (id == null) return null;
		for (var host : HollowHarvestStore.get(player.method_5682()).player(player.method_5667()).hosts)
			if (id.equals(host.entity)) return validHost(player, host);
		return null;
	}

	/**
	 * True only when the host is the owner's current watch target and the validated host is this
	 * very instance.
	 */
	public static boolean controlledHost(class_1308 host) {
		UUID owner = hostOwner(host);
		if (owner == null || host.method_5682() == null) return false;
		class_3222 player = host.method_5682().method_3760().method_14602(owner);
		return player != null && host.method_5667().equals(watchingTarget(player)) && watchedHost(player) == host;
	}

	/**
	 * Keeps a watch only while the player is active, passes the mount and bed checks, and the
	 * target is still a valid anchor, host or lantern.
	 */
	private static void validateWatching(class_3222 player) {
		UUID id = WATCHING.get(player.method_5667());
		if (id == null) return;
		var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
		boolean ok = active(player) && !player.method_5765() && !player.method_6113()
			&& (soul.anchors.stream().anyMatch(a -> a.marker.equals(id) && validEye(player, a))
				|| watchedHost(player) != null || HollowHarvestSpells.validLantern(player, id));
		if (!ok) clearWatching(player);
	}

	/**
	 * Stores clamped input for controlTick, at most one packet per server tick per player; calls
	 * arriving while not borrowing are ignored.
	 */
	public static void acceptControl(class_3222 player, float forward, float sideways,
		float yaw, float pitch, boolean jump, boolean attack) {
		if (!Float.isFinite(forward) || !Float.isFinite(sideways) || !Float.isFinite(yaw)
			|| !Float.isFinite(pitch) || !borrowing(player)) return;
		long tick = player.method_5682().method_3780();
		if (tick < CONTROL_AFTER.getOrDefault(player.method_5667(), 0L)) return;
		CONTROL_AFTER.put(player.method_5667(), tick + 1L);
		// Forward and sideways are clamped to -1..1 and pitch to -90..90, so forward 3 becomes 1
		// and pitch -120 becomes -90; yaw goes through class_3532.method_15393.
		CONTROLS.put(player.method_5667(), new Control(class_3532.method_15363(forward, -1F, 1F),
			class_3532.method_15363(sideways, -1F, 1F), class_3532.method_15393(yaw),
			class_3532.method_15363(pitch, -90F, 90F), jump, attack, tick));
	}

	/**
	 * Runs every tick while borrowing a host: clears its own targeting and movement, then applies
	 * fresh input and possibly one attack.
	 */
	private static void controlTick(class_3222 player) {
		if (!borrowing(player)) return;
		class_1308 host = watchedHost(player);
		if (host == null) return;
		host.method_5980(null);
		host.method_5942().method_6340();
		host.method_5930(0F);
		host.method_5938(0F);
		long tick = player.method_5682().method_3780();
		Control input = CONTROLS.get(player.method_5667());
		// Input stamped at tick 100 is used through tick 105; after that the host stands still
		// with jump released until a new packet arrives.
		if (input == null || tick - input.tick() > 5L) {
			host.method_6100(false);
			return;
		}
		host.method_36456(input.yaw());
		host.method_36457(input.pitch());
		host.method_5847(input.yaw());
		host.method_5636(input.yaw());
		// Host speed is taken from its own class_5134.field_23719 attribute value.
		host.method_6125((float) host.method_26825(class_5134.field_23719));
		host.method_5930(input.forward());
		host.method_5938(input.sideways());
		host.method_6100(input.jump());
		// Attacks are limited to one every 10 ticks per player.
		if (!input.attack() || tick < ATTACK_AFTER.getOrDefault(player.method_5667(), 0L)) return;
		ATTACK_AFTER.put(player.method_5667(), tick + 10L);
		var from = host.method_33571();
		var to = from.method_1019(host.method_5828(1F).method_1021(3D));
		// The block ray caps reach: the squared distance to its hit location is the limit, so an
		// entity behind a wall is farther and never chosen.
		var block = host.method_37908().method_17742(new class_3959(from, to,
			class_3959.class_3960.field_17558,
			class_3959.class_242.field_1348, host));
		double limit = from.method_1025(block.method_17784());
		class_1309 victim = null; double nearest = limit;
		// Candidates lie in the host's box stretched along the 3-block ray and grown by 1,
		// excluding the host, protected targets and those CombatArts rejects.
		for (class_1309 target : host.method_37908().method_8390(class_1309.class,
			host.method_5829().method_18804(to.method_1020(from)).method_1014(1D),
			e -> e != host && e.method_5805() && !e.method_7325()
				&& !protectedTarget(player.method_5667(), player.method_5682(), e)
				&& CombatArts.eligibleVictim(player, e, false))) {
			// Each candidate's box, grown by 0.1, is intersected with the ray; the closest
			// intersection wins.
			var hit = target.method_5829().method_1014(.1D).method_992(from, to);
			if (hit.isPresent()) {
				double distance = from.method_1025(hit.get());
				if (distance < nearest) { nearest = distance; victim = target; }
			}
		}
		// The host swings even when nothing was hit.
		host.method_6104(class_1268.field_5808);
		if (victim != null) host.method_6121(victim);
	}

	public static UUID watchingForTests(class_3222 player) { return WATCHING.get(player.method_5667()); }

	/**
	 * Normalizes the stored selection in place so later reads of soul.selected match the returned
	 * anchor.
	 */
	private static HollowHarvestStore.Anchor selectedAnchor(class_3222 player) {
		var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
		pruneAnchors(player, soul);
		if (soul.anchors.isEmpty()) return null;
		soul.selected = Math.floorMod(soul.selected, soul.anchors.size());
		return soul.anchors.get(soul.selected);
    }

    private static String moonStep(class_3222 player) {
		var anchor = selectedAnchor(player);
		if (anchor == null) return "Plant a pumpkin eye before Moon Step.";
		return teleportEye(player, anchor.marker);
	}

	/**
	 * Moves the player next to an owned anchor or host for 20 base dread and a 400-tick cooldown.
	 */
	public static String teleportEye(class_3222 player, UUID eye) {
		if (player == null || player.method_5682() == null || player.method_31481()
			|| player.method_5682().method_3760().method_14602(player.method_5667()) != player
			|| !active(player)) return "Resume your living Hollow Harvest before manifesting.";
		if (eye == null) return "Select an owned pumpkin or masked host first.";
		if (player.method_5765() || player.method_6113()) return "Leave your mount or bed before manifesting.";
		var store = HollowHarvestStore.get(player.method_5682()); var soul = store.player(player.method_5667());
		pruneAnchors(player, soul);
		class_2338 target = null;
		for (var anchor : soul.anchors) {
			if (!eye.equals(anchor.marker)) continue;
			if (!validEye(player, anchor)) return "That owned pumpkin must be loaded in this realm within 96 blocks.";
			target = anchor.pos; break;
		}
		// Skipped once an anchor matched, so an id is never resolved as both.
		for (var host : soul.hosts) {
			if (target != null || !eye.equals(host.entity)) continue;
			class_1308 entity = validHost(player, host);
			if (entity == null) return "That owned masked host must be loaded in this realm within 96 blocks.";
			target = entity.method_24515().method_10062(); break;
		}
		if (target == null) return "That eye is not yours.";
		long now = player.method_5682().method_30002().method_8510();
		// Cooldown and cost are checked only after the eye resolves, so an invalid eye reports
		// that before any cooldown text.
		if (soul.manifestAfter > now) return cooldown(soul.manifestAfter, now);
		int cost = HollowHarvestCrusade.cost(player, 20);
		if (soul.dread < cost) return "Moon Step needs " + cost + " dread.";
		var world = player.method_51469();
		// With no safe landing nothing changes: no dread is spent and the borrowed view stays.
		class_243 safe = safeNear(world, player, target);
		if (safe == null) return "The selected eye has no safe clear landing nearby. Your view stays unchanged.";
		// Clear any borrowed view before moving.
		class_243 from = player.method_19538();
		stopWatching(player); restoreBody(player);
		player.method_14251(world, safe.field_1352, safe.field_1351, safe.field_1350, player.method_36454(), player.method_36455());
		// Velocity and fall distance are zeroed after the move so the arrival does not carry
		// momentum or fall damage.
		player.method_18799(class_243.field_1353); player.field_6037 = true; player.field_6017 = 0F;
		soul.dread -= cost; soul.manifestAfter = now + 400L; store.method_80();
		HollowHarvestKit.fx(world, from, safe, 2, payload -> {
			HollowHarvestKit.vec(payload, from); HollowHarvestKit.vec(payload, safe); payload.method_10804(player.method_5628());
		});
		HollowHarvestKit.play(world, from, "simplyswords:distortion_arc_02", class_3417.field_14879, .7F, .8F);
		HollowHarvestKit.play(world, safe, "simplyswords:distortion_arc_02", class_3417.field_14879, .8F, 1.05F);
		return "Moon Step: a storm of seeds carries you to the eye.";
	}

	/** Finds clear, loaded footing near the target; null when there is none. */
	public static class_243 safeNear(class_3218 world, class_3222 player, class_2338 target) {
		// Searches rings of radius 0, 1 and 2, and within each ring three heights, so all nearby
		// columns at one level are tried before the next ring.
		for (int radius = 0; radius <= 2; ++radius)
			for (int yOffset = 0; yOffset <= 2; ++yOffset)
				for (int x = -radius; x <= radius; ++x) for (int z = -radius; z <= radius; ++z) {
					// Only the ring's edge is tested: radius 1 gives 8 cells, radius 2 gives 16.
					if (radius > 0 && Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
					// The first candidate has the player's feet directly on top of the target
					// block.
					class_2338 feet = target.method_10069(x, yOffset + 1, z);
					if (!world.method_22340(feet) || !world.method_22340(feet.method_10084())
						|| !world.method_24794(feet) || !world.method_24794(feet.method_10084())
						|| !world.method_8621().method_11952(feet)
						|| !world.method_8316(feet).method_15769()
						|| !world.method_8316(feet.method_10084()).method_15769()) continue;
					class_2338 floor = feet.method_10074();
					if (!world.method_22340(floor) || !world.method_8320(floor).method_26212(world, floor)) continue;
					class_243 destination = class_243.method_24955(feet);
					// The player's box is moved to the candidate and shrunk by 0.001, then must be
					// inside the world border and the world's height limits.
					class_238 box = player.method_5829().method_997(destination.method_1020(player.method_19538())).method_1011(1.0E-3D);
					if (!world.method_8621().method_11966(box) || box.field_1322 < world.method_31607()
						|| box.field_1325 > world.method_31600()) continue;
					boolean loaded = true;
					// All four corner columns must be loaded at both the bottom and top of the
					// box.
					for (double x2 : new double[] { box.field_1323, box.field_1320 }) for (double z2 : new double[] { box.field_1321, box.field_1324 }) {
						if (!world.method_22340(class_2338.method_49637(x2, box.field_1322, z2))
							|| !world.method_22340(class_2338.method_49637(x2, box.field_1325, z2)))
							loaded = false;
					}
					// Accepts the first spot with no block collision and no entities inside the
					// box.
					if (loaded && !world.method_20812(null, box).iterator().hasNext()
						&& world.method_20743(player, box).isEmpty()) return destination;
				}
		return null;
	}

	/**
	 * Rites center on the selected anchor when it is in this dimension, loaded and within 96
	 * blocks; otherwise on the player.
	 */
	private static class_243 eyeCenter(class_3222 player) {
		var anchor = selectedAnchor(player);
		return anchor != null && anchor.dimension.equals(dimension(player.method_51469()))
			&& player.method_51469().method_22340(anchor.pos)
			&& player.method_5707(class_243.method_24953(anchor.pos)) <= 96D * 96D
			? class_243.method_24953(anchor.pos) : player.method_19538();
	}

	/**
	 * Gallows Root: up to 6 enemies within 8 blocks of the eye center get two effects now and a
	 * delayed burst; 280-tick cooldown.
	 */
	private static String root(class_3222 player) {
		var store = HollowHarvestStore.get(player.method_5682()); var soul = store.player(player.method_5667());
		long now = player.method_5682().method_30002().method_8510();
		if (soul.rootAfter > now) return cooldown(soul.rootAfter, now);
		if (soul.dread < HollowHarvestCrusade.cost(player, 22))
			return "Gallows Root needs " + HollowHarvestCrusade.cost(player, 22) + " dread.";
		class_243 center = eyeCenter(player);
		var targets = targets(player, center, 8D, 6);
		if (targets.isEmpty()) return "No unprotected prey is close enough to the selected eye.";
		for (var target : targets) {
			target.method_37222(new class_1293(class_1294.field_5909, 40, 3, false, true), player);
			target.method_37222(new class_1293(class_1294.field_5911, 80, 0, false, true), player);
		}
		var world = player.method_51469();
		// Queues the burst for patchTick to fire PATCH_TICKS later, unless PATCH_CAP patches are
		// already pending.
		if (PATCHES.size() < PATCH_CAP) PATCHES.add(new Patch(player.method_5667(), world, center,
			List.copyOf(targets), now + PATCH_TICKS));
		soul.dread -= HollowHarvestCrusade.cost(player, 22); soul.rootAfter = now + 280L; store.method_80();
		HollowHarvestKit.fx(world, center, 3, payload -> {
			HollowHarvestKit.vec(payload, center); payload.method_10804(targets.size());
			for (var target : targets) payload.method_10804(target.method_5628());
			payload.method_10804(PATCH_TICKS);
		});
		world.method_8396(null, class_2338.method_49638(center), class_3417.field_28601, class_3419.field_15248, 1F, .55F);
		return "Pumpkin vines seize " + targets.size() + " creature" + (targets.size() == 1 ? "" : "s") + "; the patch bursts in two seconds.";
	}

	/**
	 * All-Faces Scream: up to 10 enemies within 10 blocks get three effects and an 80-tick fear
	 * aimed from 0.75 above the center; 360-tick cooldown.
	 */
	private static String fear(class_3222 player) {
		var store = HollowHarvestStore.get(player.method_5682()); var soul = store.player(player.method_5667());
		long now = player.method_5682().method_30002().method_8510();
		if (soul.fearAfter > now) return cooldown(soul.fearAfter, now);
		if (soul.dread < HollowHarvestCrusade.cost(player, 25))
			return "All-Faces Scream needs " + HollowHarvestCrusade.cost(player, 25) + " dread.";
		class_243 center = eyeCenter(player);
		var targets = targets(player, center, 10D, 10);
		if (targets.isEmpty()) return "No unprotected mind is close enough to hear the selected eye.";
		var world = player.method_51469();
		for (var target : targets) {
			target.method_37222(new class_1293(class_1294.field_38092, 60, 0, false, true), player);
			target.method_37222(new class_1293(class_1294.field_5911, 120, 1, false, true), player);
			target.method_37222(new class_1293(class_1294.field_5912, 120, 0, false, false), player);
			HollowHarvestFear.applyFrom(player, target, 80, 0, center.method_1031(0D, .75D, 0D));
		}
		soul.dread -= HollowHarvestCrusade.cost(player, 25); soul.fearAfter = now + 360L; store.method_80();
		var mouth = center.method_1031(0D, .3D, 0D);
		HollowHarvestKit.fx(world, mouth, 4, payload -> {
			HollowHarvestKit.vec(payload, mouth); payload.method_10804(targets.size());
			for (var target : targets) payload.method_10804(target.method_5628());
		});
		HollowHarvestKit.play(world, center, "simplyswords:devourer_mass_bellow_variation_01",
			class_3417.field_14958, 1F, .55F);
		return "A hundred faces scream at " + targets.size() + " hostile mind" + (targets.size() == 1 ? "" : "s") + ".";
	}

	/**
	 * Enemy selection is delegated to HollowHarvestKit.enemies in the owner's current world.
	 */
	private static List<class_1309> targets(class_3222 owner,
		class_243 center, double radius, int limit) {
		return HollowHarvestKit.enemies(owner, owner.method_51469(), center, radius, limit);
	}

    /**
     * Only permanent anchors have a lure; the reported eye number is the selection after
     * selectedAnchor normalized it.
     */
    private static String toggleLure(class_3222 player) {
        var store = HollowHarvestStore.get(player.method_5682());
		var anchor = selectedAnchor(player);
		if (anchor == null) return "No pumpkin eye is selected.";
		if (anchor.temporary) return "A false face is a trap, not a host lure.";
		anchor.lure = !anchor.lure;
		store.method_80();
		return "Eye " + (store.player(player.method_5667()).selected + 1) + " lure: "
			+ (anchor.lure ? "awake" : "sleeping") + ".";
    }

    /**
     * possess appends hosts, so index 0 is the earliest bound host still recorded.
     */
    private static String releaseOldest(class_3222 player) {
        var store = HollowHarvestStore.get(player.method_5682());
        var soul = store.player(player.method_5667());
        if (soul.hosts.isEmpty()) return "No Masked Host is bound.";
		var host = soul.hosts.remove(0);
		releaseHost(player.method_5682(), host.entity);
		store.method_80();
		return "The oldest mask cracks; its host is free.";
    }

	private static String effigy(class_3222 player, boolean forceAnother) {
		return effigyAction(player, forceAnother, null);
	}

	/**
	 * A null record means the summon failed; the message is shown to the player either way.
	 */
	private record EffigySummon(String message, HollowHarvestStore.Effigy record) {
		boolean succeeded() { return record != null; }
	}

	/**
	 * Prunes first so expired effigies are gone; when one exists and another is not forced, the
	 * call swaps with the first one instead of summoning.
	 */
	private static String effigyAction(class_3222 player, boolean forceAnother, class_243 forced) {
		var store = HollowHarvestStore.get(player.method_5682());
		var soul = store.player(player.method_5667());
		pruneEffigies(player.method_5682(), soul, true);
		if (!forceAnother && !soul.effigies.isEmpty())
			return swapEffigy(player, soul, soul.effigies.get(0));
		return summonEffigy(player, soul, false, forced).message();
	}

	/**
	 * Rescue summons skip cooldown and cost and replace the oldest effigy when two already stand;
	 * a forced point skips the raycast and site check.
	 */
	private static EffigySummon summonEffigy(class_3222 player, HollowHarvestStore.Soul soul,
		boolean rescue, class_243 forced) {
			long now = player.method_5682().method_30002().method_8510();
			if (!rescue && soul.effigyAfter > now) return new EffigySummon(cooldown(soul.effigyAfter, now), null);
			if (!rescue && soul.dread < HollowHarvestCrusade.cost(player, 18))
				return new EffigySummon("Decoy Scarecrow needs " + HollowHarvestCrusade.cost(player, 18) + " dread.", null);
			HollowHarvestStore.Effigy replaced = null;
			if (soul.effigies.size() >= 2) {
				if (!rescue) return new EffigySummon("Two Decoy Scarecrows already stand for you.", null);
				replaced = soul.effigies.get(0);
			}
			class_243 point = forced;
			if (point == null) {
				class_239 raw = player.method_5745(16D, 1F, false);
				if (!(raw instanceof class_3965 hit) || raw.method_17783() != class_239.class_240.field_1332)
					return new EffigySummon("Aim at supported loaded ground within 16 blocks.", null);
				class_2338 feet = hit.method_17777().method_10093(hit.method_17780());
				point = class_243.method_24955(feet);
				if (!validEffigySite(player.method_51469(), feet))
					return new EffigySummon("The scarecrow needs two clear blocks above solid ground.", null);
			}
			// The loaded and world-border checks apply to both aimed and forced points.
			var world = player.method_51469(); class_2338 feet = class_2338.method_49638(point);
			if (!world.method_22340(feet) || !world.method_8621().method_11952(feet))
				return new EffigySummon("The scarecrow cannot stand outside the loaded world.", null);
			var stand = createEffigy(world, point);
			stand.method_5780(EFFIGY_TAG); stand.method_5780(ownerTag(player.method_5667()));
			configureEffigy(stand, 40F);
			stand.method_36456(player.method_36454()); stand.method_5847(player.method_36454()); stand.method_5636(player.method_36454());
			stand.method_5665(class_2561.method_43470("Decoy Scarecrow").method_27694(s -> s.method_36139(0xD46A1F)));
			stand.method_5880(true);
			// The record is added before spawning so ownership checks find it, and removed again
			// if the spawn fails.
			var record = new HollowHarvestStore.Effigy();
			record.entity = stand.method_5667(); record.dimension = dimension(world);
			record.pos = feet.method_10062(); record.expires = now + 500L; soul.effigies.add(record);
			if (!world.method_8649(stand)) {
				soul.effigies.remove(record); stand.method_31472();
				return new EffigySummon("The scarecrow could not take shape.", null);
			}
			// An armor stand gets block displays for its scarecrow silhouette.
			if (stand instanceof class_1531) {
				// Any display that fails tears down the whole effigy, including displays already
				// spawned, through removeEffigy.
				for (String block : new String[] { "minecraft:carved_pumpkin", "minecraft:brown_wool", "minecraft:hay_block", "minecraft:dark_oak_planks" }) {
					var visual = display(world, point, block, record.entity);
					if (visual == null) { removeEffigy(player.method_5682(), soul, record, false); return new EffigySummon("The scarecrow could not take shape.", null); }
					record.visuals.add(visual.method_5667());
				}
			}
			// The replaced effigy is removed only after the new one exists, so a failed rescue
			// keeps the old one.
			if (replaced != null) removeEffigy(player.method_5682(), soul, replaced, false);
			// Lifetime is 500 ticks (the 25 seconds in the message); a normal summon costs dread
			// and sets a 400-tick cooldown.
			if (!rescue) { soul.dread -= HollowHarvestCrusade.cost(player, 18); soul.effigyAfter = now + 400L; }
			HollowHarvestStore.get(player.method_5682()).method_80();
			world.method_14199(class_2398.field_28802, point.field_1352, point.field_1351 + 1D, point.field_1350, 8, .5D, .4D, .5D, 0D);
			world.method_8396(null, feet, class_3417.field_14718, class_3419.field_15248, 1F, .65F);
			return new EffigySummon(rescue ? "The fatal blow finds straw."
				: "A Decoy Scarecrow stands for 25 seconds. Five hits and it bursts into grave stakes. Invoke it again to swap.", record);
	}

	/**
	 * Feet and head blocks must pass method_26215, the feet block must hold no fluid, and the
	 * block below must be solid.
	 */
	private static boolean validEffigySite(class_3218 world, class_2338 feet) {
		return world.method_22340(feet) && world.method_8621().method_11952(feet)
			&& world.method_8320(feet).method_26215() && world.method_8320(feet.method_10084()).method_26215()
			&& world.method_8316(feet).method_15769()
			&& world.method_8320(feet.method_10074()).method_26212(world, feet.method_10074());
	}

	/** Uses the target dummy when that mod provides one, otherwise an armor stand. */
	static class_1309 createEffigy(class_3218 world, class_243 point) {
		class_1299<?> type = class_7923.field_41177.method_17966(new class_2960("dummmmmmy", "target_dummy")).orElse(null);
		var entity = type == null ? null : type.method_5883(world);
		class_1309 result;
		// The created entity must be both class_1309 and HollowHarvestEffigyAccess; any other
		// instance is discarded and an armor stand made instead.
		if (entity instanceof class_1309 living && entity instanceof HollowHarvestEffigyAccess) {
			result = living;
		} else {
			if (entity != null) entity.method_31472();
			result = new class_1531(world, point.field_1352, point.field_1351, point.field_1350);
		}
		result.method_33574(point);
		return result;
	}

	/**
	 * Health is clamped to 0..40, so 55 becomes 40 and -3 becomes 0; mobs are given zero drop
	 * chance in every slot.
	 */
	static void configureEffigy(class_1309 entity, float health) {
		var maximum = entity.method_5996(class_5134.field_23716);
		if (maximum != null) maximum.method_6192(40D);
		entity.method_5684(false); entity.method_5875(true);
		entity.method_6033(Math.max(0F, Math.min(40F, health)));
		entity.method_5673(class_1304.field_6169, new class_1799(class_1802.field_17519));
		if (entity instanceof class_1308 mob) {
			mob.method_5977(true); mob.method_5971(); mob.method_5952(false);
			for (var slot : class_1304.values()) mob.method_5946(slot, 0F);
		}
		if (entity instanceof class_1531 stand) {
			stand.method_6907(false); stand.method_6913(true);
		}
	}

	/**
	 * Spawns a block display from NBT and tags it with its parent effigy's dash-free UUID so
	 * entityLoaded can tell orphans; returns null when the spot is unloaded, outside the border,
	 * or the spawn fails.
	 */
	private static class_1297 display(class_3218 world, class_243 base, String block, UUID effigy) {
		var n = new class_2487(); var state = new class_2487();
		n.method_10582("id", "minecraft:block_display"); state.method_10582("Name", block); n.method_10566("block_state", state);
		var e = class_1299.method_17842(n, world, v -> {
			v.method_5780(VISUAL_TAG); v.method_5780(EFFIGY_TAG + "_parent." + effigy.toString().replace("-", ""));
			return v;
		});
		if (e == null) return null;
		// Keywords are tested in order, so "minecraft:carved_pumpkin" takes the pumpkin offset and
		// the planks fall through to the last one.
		class_243 offset = block.contains("pumpkin") ? new class_243(-.5D, 1.65D, -.5D)
			: block.contains("wool") ? new class_243(-.42D, .75D, -.28D)
			: block.contains("hay") ? new class_243(-.95D, 1.05D, -.18D)
			: new class_243(-.36D, 0D, -.25D);
		e.method_33574(base.method_1019(offset));
		if (!world.method_22340(e.method_24515()) || !world.method_8621().method_11952(e.method_24515())) {
			e.method_31472(); return null;
		}
		e.method_5875(true); e.method_5684(true);
		return world.method_8649(e) ? e : null;
	}

	/**
	 * Swaps the player with the effigy for 10 base dread and a 160-tick cooldown, after both
	 * footholds are checked.
	 */
	private static String swapEffigy(class_3222 player, HollowHarvestStore.Soul soul, HollowHarvestStore.Effigy effigy) {
		long now = player.method_5682().method_30002().method_8510();
		if (soul.effigyAfter > now) return cooldown(soul.effigyAfter, now);
		if (soul.dread < HollowHarvestCrusade.cost(player, 10))
			return "Scarecrow Swap needs " + HollowHarvestCrusade.cost(player, 10) + " dread.";
		var world = world(player.method_5682(), effigy.dimension);
		// An unknown dimension gives a null world, which fails the comparison before loaded is
		// checked.
		if (world != player.method_51469() || !world.method_22340(effigy.pos))
			return "Your Decoy Scarecrow must be loaded in this dimension.";
		var base = world.method_14190(effigy.entity);
		if (!(base instanceof class_1309 stand) || !player.method_5667().equals(effigyOwner(base)))
			return "Your Decoy Scarecrow has fallen.";
		var destination = safePlayerPoint(world, player, stand.method_19538());
		// Both footholds are checked before either side moves.
		class_2338 oldFeet = player.method_24515();
		// The player's current feet must also be a valid scarecrow site, because the scarecrow
		// lands there.
		if (destination == null || !validEffigySite(world, oldFeet)) return "Both sides of the exchange need safe loaded footing.";
		var old = player.method_19538();
		// Player at x 10 and stand at x 14 give delta x -4; every display then shifts by -4 so the
		// silhouette keeps its layout.
		var delta = old.method_1020(stand.method_19538());
		player.method_14251(world, destination.field_1352, destination.field_1351, destination.field_1350, player.method_36454(), player.method_36455());
		player.method_18799(class_243.field_1353);
		player.field_6037 = true;
		player.field_6017 = 0F;
		moveEffigy(world, effigy, old, delta);
		effigy.pos = oldFeet.method_10062();
		soul.dread -= HollowHarvestCrusade.cost(player, 10); soul.effigyAfter = now + 160L; HollowHarvestStore.get(player.method_5682()).method_80();
		ring(world, old.method_1031(0D, 1D, 0D), class_2398.field_22246, 18, 1D);
		return "You trade places with your Decoy Scarecrow.";
	}

	/**
	 * Tries the stand's own block, then a full 3×3 at the same height (center rechecked),
	 * accepting the first spot with solid ground, no fluid and a passing method_8587 for the moved
	 * box.
	 */
	private static class_243 safePlayerPoint(class_3218 world, class_3222 player, class_243 point) {
		for (int radius = 0; radius <= 1; ++radius)
			for (int x = -radius; x <= radius; ++x) for (int z = -radius; z <= radius; ++z) {
				class_2338 feet = class_2338.method_49638(point).method_10069(x, 0, z);
				if (!world.method_22340(feet) || !world.method_8320(feet.method_10074()).method_26212(world, feet.method_10074())
					|| !world.method_8316(feet).method_15769()) continue;
				class_243 destination = class_243.method_24955(feet);
				if (world.method_8587(player, player.method_5829().method_997(destination.method_1020(player.method_19538())).method_1011(1.0E-3D)))
					return destination;
			}
		return null;
	}

	/**
	 * Places the base on target and shifts each display by delta; parts not found in the world are
	 * skipped.
	 */
	private static void moveEffigy(class_3218 world, HollowHarvestStore.Effigy record, class_243 target, class_243 delta) {
		var base = world.method_14190(record.entity);
		if (base != null) base.method_33574(target);
		for (UUID id : record.visuals) {
			var visual = world.method_14190(id);
			if (visual != null) visual.method_33574(visual.method_19538().method_1019(delta));
		}
	}

	/**
	 * Dashes are stripped when writing; parseOwner puts them back.
	 */
	private static String ownerTag(UUID owner) { return OWNER_PREFIX + owner.toString().replace("-", ""); }
	/**
	 * Needs EFFIGY_TAG plus an owner tag; the first parseable owner tag wins, so a host tag alone
	 * is not enough.
	 */
	public static UUID effigyOwner(class_1297 entity) {
		if (entity == null || !entity.method_5752().contains(EFFIGY_TAG)) return null;
		for (String tag : entity.method_5752())
			if (tag.startsWith(OWNER_PREFIX)) try { return parseOwner(tag.substring(OWNER_PREFIX.length())); }
				catch (IllegalArgumentException ignored) { /* A corrupt tag yields no owner. */ }
		return null;
	}

	/**
	 * Reinserts dashes in 8-4-4-4-12 groups: "0123456789abcdef0123456789abcdef" becomes
	 * "01234567-89ab-cdef-0123-456789abcdef"; a malformed value makes UUID.fromString throw
	 * IllegalArgumentException, which callers catch.
	 */
	private static UUID parseOwner(String raw) {
		return UUID.fromString(raw.replaceFirst("([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{12})", "$1-$2-$3-$4-$5"));
	}

	/**
	 * Returns the recorded health of the matching effigy, or 40 when no record is found.
	 */
	public static float effigyHealthLimit(class_1297 entity) {
		var server = entity.method_5682(); UUID owner = effigyOwner(entity);
		var soul = server == null || owner == null ? null
			: HollowHarvestStore.get(server).players.get(owner);
		if (soul != null)
			for (var record : soul.effigies)
				if (record.entity.equals(entity.method_5667())) return record.health;
		return 40F;
	}

	/**
	 * Removes the matching record and its parts; an entity with no record is simply discarded.
	 */
	public static void retireEffigy(class_1309 entity) {
		var server = entity.method_5682(); UUID owner = effigyOwner(entity);
		var soul = server == null || owner == null ? null
			: HollowHarvestStore.get(server).players.get(owner);
		if (soul != null)
			for (var record : List.copyOf(soul.effigies))
				if (record.entity.equals(entity.method_5667())) {
					removeEffigy(server, soul, record, false); HollowHarvestStore.get(server).method_80(); return;
				}
		entity.method_31472();
	}

	/**
	 * pruneEffigies with active false removes every effigy record the owner has.
	 */
	private static void retireEffigies(MinecraftServer server, UUID owner) {
		var soul = HollowHarvestStore.get(server).players.get(owner);
		if (soul != null) pruneEffigies(server, soul, false);
	}

	public static boolean damageEffigy(class_1531 stand, class_1282 source, float amount) {
		return damageEffigy((class_1309) stand, source, amount);
	}

	/**
	 * Returns false only for entities without an effigy owner; every other case reports the damage
	 * as handled, discarding the entity when its soul or record is missing.
	 */
	public static boolean damageEffigy(class_1309 stand, class_1282 source, float amount) {
		UUID ownerUuid = effigyOwner(stand); if (ownerUuid == null) return false;
		var server = stand.method_5682(); if (server == null) return true;
		var store = HollowHarvestStore.get(server); var soul = store.players.get(ownerUuid);
		if (soul == null) { stand.method_31472(); return true; }
		var record = soul.effigies.stream().filter(e -> e.entity.equals(stand.method_5667())).findFirst().orElse(null);
		if (record == null) { stand.method_31472(); return true; }
		// Non-finite or non-positive damage changes nothing.
		if (!Float.isFinite(amount) || amount <= 0F) return true;
		// Health uses the lower of record and entity: record 40, entity 38 and 5 damage leave 33.
		record.health = Math.max(0F, Math.min(record.health, stand.method_6032()) - amount);
		// Only hits with an attacking entity count toward DECOY_HITS: five 2-damage hits leave 30
		// health but burst it anyway.
		if (source.method_5529() != null) record.hits = Math.min(DECOY_HITS, record.hits + 1);
		stand.method_6033(record.health); store.method_80();
		if (record.health > 0F && record.hits < DECOY_HITS) {
			stand.method_37908().method_8396(null, stand.method_24515(), class_3417.field_14897,
				class_3419.field_15251, .8F, .7F);
			return true;
		}
		class_1297 attacker = source.method_5529();
		burstEffigy(server, ownerUuid, soul, record, attacker);
		return true;
	}

	/**
	 * When the effigy's spot is loaded, enemies within 5 blocks (up to 10) take 5 damage if the
	 * owner is active, and hosts within 12 blocks turn on an unprotected living attacker; the
	 * record is removed in every case.
	 */
	private static void burstEffigy(MinecraftServer server, UUID ownerUuid,
		HollowHarvestStore.Soul soul, HollowHarvestStore.Effigy record, class_1297 attacker) {
		var world = world(server, record.dimension);
		var owner = server.method_3760().method_14602(ownerUuid);
		if (world != null && world.method_22340(record.pos)) {
			class_243 center = class_243.method_24955(record.pos).method_1031(0D, 1D, 0D);
			if (owner != null && active(owner))
				for (var target : HollowHarvestKit.enemies(owner, world, center, 5D, 10))
					target.method_5643(HollowHarvestKit.stake(owner), 5F);
			HollowHarvestKit.fx(world, center, 6, p -> HollowHarvestKit.vec(p, center));
			HollowHarvestKit.play(world, center, "simplyswords:object_impact_thud_repeat", class_3417.field_15104, 1F, .8F);
			world.method_8396(null, record.pos, class_3417.field_15215, class_3419.field_15251, .8F, .6F);
			if (attacker instanceof class_1309 enemy)
				for (var host : soul.hosts) {
					var mob = findHost(server, host.entity);
					if (mob != null && mob.method_5707(center) <= 12D * 12D && !protectedTarget(ownerUuid, server, enemy))
						mob.method_5980(enemy);
				}
		}
		removeEffigy(server, soul, record, false);
		HollowHarvestStore.get(server).method_80();
	}

	/**
	 * In a loaded spot, present parts are discarded only if tags prove they belong to this effigy,
	 * and missing ones are queued in retiredEffigyParts; in an unloaded spot every part is queued
	 * for entityLoaded to discard later.
	 */
	private static void removeEffigy(MinecraftServer server, HollowHarvestStore.Soul soul,
	HollowHarvestStore.Effigy record, boolean burst) {
		var world = world(server, record.dimension);
		boolean loaded = world != null && world.method_22340(record.pos);
		if (loaded) {
			var base = world.method_14190(record.entity);
			if (base == null) soul.retiredEffigyParts.add(record.entity);
			else if (Objects.equals(ownerFromSoul(server, soul), effigyOwner(base))) base.method_31472();
			for (UUID id : record.visuals) {
				var visual = world.method_14190(id);
				if (visual == null) soul.retiredEffigyParts.add(id);
				else if (visual.method_5752().contains(VISUAL_TAG)
					&& visual.method_5752().contains(EFFIGY_TAG + "_parent." + record.entity.toString().replace("-", "")))
					visual.method_31472();
			}
		} else {
			soul.retiredEffigyParts.add(record.entity);
			soul.retiredEffigyParts.addAll(record.visuals);
		}
		soul.effigies.remove(record);
	}

	/**
	 * Removes effigies when the owner is inactive, they expired, or the online owner is in another
	 * dimension; for loaded survivors it syncs health, bursts empty ones and pulls nearby hostiles
	 * onto them, returning how many mobs were retargeted.
	 */
	private static int pruneEffigies(MinecraftServer server, HollowHarvestStore.Soul soul, boolean active) {
		int focused = 0; long now = server.method_30002().method_8510();
		UUID owner = ownerFromSoul(server, soul);
		class_3222 ownerPlayer = owner == null ? null : server.method_3760().method_14602(owner);
		for (var e : List.copyOf(soul.effigies)) {
			var world = world(server, e.dimension);
			if (!active || e.expires <= now || (ownerPlayer != null && !e.dimension.equals(dimension(ownerPlayer.method_51469())))) {
				removeEffigy(server, soul, e, false);
				HollowHarvestStore.get(server).method_80();
				continue;
			}
			// Unloaded effigies are left untouched until they expire or load.
			if (world == null || !world.method_22340(e.pos)) continue;
			var base = world.method_14190(e.entity);
			if (!(base instanceof class_1309 stand) || !Objects.equals(owner, effigyOwner(base))) {
				removeEffigy(server, soul, e, false); HollowHarvestStore.get(server).method_80(); continue;
			}
			// Health only moves down: record 30 and entity 35 set the entity to 30; record 30 and
			// entity 20 lower the record to 20.
			float repaired = Math.min(e.health, stand.method_6032());
			if (stand.method_6032() != repaired) stand.method_6033(repaired);
			if (repaired != e.health) { e.health = repaired; HollowHarvestStore.get(server).method_80(); }
			if (repaired <= 0F) {
				burstEffigy(server, owner, soul, e, null);
				continue;
			}
			List<class_1308> mobs = new ArrayList<>();
			// Up to 8 eligible mobs within 12 blocks of the base are considered; other effigies
			// are excluded by the effigyOwner check.
			world.method_47575(class_5575.method_31795(class_1308.class),
				base.method_5829().method_1014(12D), m -> effigyOwner(m) == null && eligibleAggressor(m, owner),
				mobs, 8);
			for (class_1308 mob : mobs) {
				class_1309 current = mob.method_5968();
				// && binds tighter than ||: a mob with no target or a player target is always
				// pulled, and one on another of this owner's effigies only when this one is
				// closer.
				if (current == null || current instanceof class_3222
					|| owner != null && owner.equals(effigyOwner(current))
					&& mob.method_5858(base) < mob.method_5858(current)) {
					mob.method_5980((class_1309) base);
					++focused;
				}
			}
		}
		return focused;
	}

	/**
	 * Reverse lookup by identity over all souls; null when the soul is not in the store.
	 */
	private static UUID ownerFromSoul(MinecraftServer server, HollowHarvestStore.Soul soul) {
		for (var entry : HollowHarvestStore.get(server).players.entrySet()) if (entry.getValue() == soul) return entry.getKey();
		return null;
	}

	/**
	 * Taunt candidates: class_1588 mobs that are not hosts, not of three excluded types, not
	 * tagged grimwake_protected, with a null method_5781, and not protected for the owner.
	 */
	private static boolean eligibleAggressor(class_1308 mob, UUID owner) {
		return mob instanceof class_1588 && hostOwner(mob) == null
			&& !(mob instanceof class_7260)
			&& !(mob instanceof class_1528)
			&& !(mob instanceof class_1510)
			&& !mob.method_5752().contains("grimwake_protected") && mob.method_5781() == null
			&& (owner == null || !protectedTarget(owner, mob.method_5682(), mob));
	}

	/**
	 * Bindable mobs: alive class_1588 instances outside nine excluded types, with a null
	 * method_5781, no protection tag, no owner, and an empty class_1304.field_6169 slot.
	 */
	public static boolean eligibleHost(class_1308 mob) {
		return mob instanceof class_1588
			&& mob.method_5805()
			&& !(mob instanceof class_7260)
			&& !(mob instanceof class_1528)
			&& !(mob instanceof class_1510)
			&& !(mob instanceof class_1550)
			&& !(mob instanceof class_1584)
			&& !(mob instanceof class_1321)
			&& !(mob instanceof class_1646)
			&& !(mob instanceof class_1427)
			&& mob.method_5781() == null
			&& !mob.method_5752().contains("grimwake_protected")
			&& hostOwner(mob) == null
			&& mob.method_6118(class_1304.field_6169).method_7960();
    }

    /**
     * Serves one permanent anchor: the nearest eligible mob within 2.6 blocks is bound at once;
     * otherwise mobs are tried nearest first, each with a 35% chance to be steered toward the
     * anchor, and the first success ends the call.
     */
    private static void lure(class_3222 owner, HollowHarvestStore.Soul soul, HollowHarvestStore.Anchor anchor) {
		if (!anchor.lure || anchor.temporary || soul.hosts.size() >= 3
			|| soul.dread < HollowHarvestCrusade.cost(owner, MASK_COST)) return;
        var world = world(owner.method_5682(), anchor.dimension);
		if (world == null || !world.method_22340(anchor.pos)
			|| !world.method_8320(anchor.pos).method_27852(class_2246.field_10009)) return;
        class_243 center = class_243.method_24953(anchor.pos);
        List<class_1308> nearby = new ArrayList<>();
        world.method_47575(class_5575.method_31795(class_1308.class),
            new class_238(center, center).method_1014(LURE_RADIUS), HollowHarvestOrigin::eligibleHost,
            nearby, 8);
        // Sorting by distance makes the first mob in the list the one bound when several stand
        // within 2.6 blocks.
        nearby.sort(Comparator.comparingDouble(e -> e.method_5707(center)));
        for (class_1308 mob : nearby) {
			// Compared squared, 2.6 blocks being 6.76; binding consumes the anchor through
			// possess.
			if (mob.method_5707(center) <= 2.6D * 2.6D) { possess(owner, soul, anchor, mob); return; }
            if (world.field_9229.method_43057() < .35F) {
                mob.method_5942().method_6337(center.field_1352, center.field_1351, center.field_1350, 1.12D);
                mob.method_5988().method_20248(center.field_1352, center.field_1351, center.field_1350);
                return;
            }
        }
    }

	/**
	 * Rechecks eligibility, the three-host cap and cost, then equips the mask, tags the mob,
	 * records it and deducts dread; a non-null anchor is consumed with its block.
	 */
	public static boolean possess(class_3222 owner, HollowHarvestStore.Soul soul,
        HollowHarvestStore.Anchor anchor, class_1308 mob) {
		if (!eligibleHost(mob) || soul.hosts.size() >= 3
			|| soul.dread < HollowHarvestCrusade.cost(owner, MASK_COST)) return false;
		var store = HollowHarvestStore.get(owner.method_5682());
        mob.method_5673(class_1304.field_6169, new class_1799(class_1802.field_17519));
        mob.method_5946(class_1304.field_6169, 0F);
        mob.method_5971();
        mob.method_5780(HOST_TAG);
        mob.method_5780(ownerTag(owner.method_5667()));
        mob.method_5980(null);
        var host = new HollowHarvestStore.Host();
        host.entity = mob.method_5667(); host.dimension = dimension(owner.method_51469());
        host.possessedAt = owner.method_5682().method_30002().method_8510();
		// Carving comes from the host count before adding, like anchors: the second host gets 1.
		host.carving = soul.hosts.size() % 3;
		observeHost(host, mob);
        soul.hosts.add(host); soul.dread -= HollowHarvestCrusade.cost(owner, MASK_COST);
		if (anchor != null) removeAnchor(owner.method_5682(), soul, anchor, true);
		store.method_80();
		if (anchor == null) {
			HollowHarvestKit.play((class_3218) mob.method_37908(), mob.method_19538(),
				"simplyswords:dark_sword_attack_with_blood_01", class_3417.field_14619, 1F, .6F);
			if (mob.method_37908() instanceof class_3218 w)
				w.method_14199(class_2398.field_22246, mob.method_23317(), mob.method_23318() + mob.method_17682() * .8D, mob.method_23321(), 8, .25D, .15D, .25D, .01D);
			return true;
		}
		mob.method_37908().method_8396(null, mob.method_24515(), class_3417.field_14619, class_3419.field_15251, 1F, .45F);
		if (mob.method_37908() instanceof class_3218 w)
			ring(w, mob.method_19538().method_1031(0D, mob.method_17682() * .7D, 0D), class_2398.field_22246, 24, 1.2D);
		return true;
    }

	/**
	 * The mask path needs the mob in the owner's world and at most 40% health: with 20 max health
	 * it must be at 8 or below.
	 */
	public static String possessByMask(class_3222 owner, class_1308 mob) {
		if (owner == null || !active(owner) || mob == null || mob.method_37908() != owner.method_37908()) return "";
		HollowHarvestStore store = HollowHarvestStore.get(owner.method_5682());
		HollowHarvestStore.Soul soul = store.player(owner.method_5667());
		if (!eligibleHost(mob)) return "The mask finds no hold on that creature.";
		if (mob.method_6032() > mob.method_6063() * .4F)
			return "The mask slips off: wear it down below 40% health first.";
		if (soul.hosts.size() >= 3) return "Three masks are already worn.";
		int cost = HollowHarvestCrusade.cost(owner, MASK_COST);
		if (soul.dread < cost) return "The mask needs " + cost + " dread to bind.";
		return possess(owner, soul, null, mob)
				? "The mask latches on. " + mob.method_5477().getString() + " is your host now."
				: "The mask finds no hold on that creature.";
	}

    /**
     * Needs HOST_TAG plus a parseable owner tag; an effigy tag alone is not enough.
     */
    public static UUID hostOwner(class_1297 entity) {
        if (entity == null || !entity.method_5752().contains(HOST_TAG)) return null;
        for (String tag : entity.method_5752())
            if (tag.startsWith(OWNER_PREFIX)) try { return parseOwner(tag.substring(OWNER_PREFIX.length())); }
                catch (IllegalArgumentException ignored) { /* A corrupt tag yields no owner. */ }
        return null;
    }

    public static boolean ownedHost(class_3222 owner, class_1297 entity) {
        return owner.method_5667().equals(hostOwner(entity));
    }

    /**
     * Guards the owner, targets of owner.method_5722, the owner's own hosts, class_1321 pets
     * passing method_6181 whose owner is this player or an online player passing
     * owner.method_5722, and class_1496 owned by this player; an offline owner keeps only the
     * UUID-based checks.
     */
    public static boolean protectedTarget(UUID ownerUuid, MinecraftServer server, class_1297 target) {
        if (ownerUuid == null || target == null) return false;
		class_3222 owner = server.method_3760().method_14602(ownerUuid);
        if (target.method_5667().equals(ownerUuid)) return true;
        if (owner != null && owner.method_5722(target)) return true;
        if (ownerUuid.equals(hostOwner(target))) return true;
		if (target instanceof class_1321 pet && pet.method_6181()) {
			UUID petOwner = pet.method_6139();
			return ownerUuid.equals(petOwner) || owner != null && petOwner != null
				&& server.method_3760().method_14602(petOwner) != null && owner.method_5722(server.method_3760().method_14602(petOwner));
		}
		return target instanceof class_1496 horse && ownerUuid.equals(horse.method_6139());
    }

    /**
     * Only bound hosts are limited; other mobs return false.
     */
    public static boolean shouldBlockTarget(class_1308 mob, class_1309 target) {
        UUID owner = hostOwner(mob);
        return owner != null && protectedTarget(owner, mob.method_5682(), target);
    }

    /**
     * Runs every 20 ticks per soul: refreshes snapshots, releases all hosts of an inactive owner,
     * and keeps active hosts buffed and healing.
     */
    private static void hostTick(MinecraftServer server, UUID ownerUuid,
        HollowHarvestStore.Soul soul, boolean ownerActive) {
        for (var record : List.copyOf(soul.hosts)) {
			class_1308 host = findHost(server, record.entity);
			if (host == null) continue;
			if (ownerUuid.equals(hostOwner(host)) && observeHost(record, host))
				HollowHarvestStore.get(server).method_80();
			// An inactive owner loses each loaded host for good: tags and mask are stripped and
			// the record removed.
			if (!ownerActive) {
				releaseHost(server, host); soul.hosts.remove(record);
				HollowHarvestStore.get(server).method_80(); continue;
			}
			var target = host.method_5968();
			if (target != null && protectedTarget(ownerUuid, server, target)) host.method_5980(null);
			// 60-tick effects refreshed every 20 ticks keep them from lapsing while the owner
			// stays active.
			host.method_6092(new class_1293(class_1294.field_5910, 60, 1, true, false));
			host.method_6092(new class_1293(class_1294.field_5907, 60, 1, true, false));
			host.method_6092(new class_1293(class_1294.field_5924, 60, 1, true, false));
			// Heals 1 point per pass, so 20 points per minute while below max.
			if (host.method_6032() < host.method_6063()) host.method_6025(1F);
			class_3222 owner = server.method_3760().method_14602(ownerUuid);
			// Near any of the owner's anchors (12 blocks), the host gains another effect and its
			// living target gets one too.
			if (owner != null && nearAnchor(owner, host.method_19538(), dimension(host.method_37908()), REVEAL_RADIUS)) {
				host.method_6092(new class_1293(class_1294.field_5904, 40, 0, true, false));
				if (target != null && target.method_5805())
					target.method_6092(new class_1293(class_1294.field_5912, 40, 0, true, false));
			}
        }
    }

    /**
     * Compares squared distances, so radius 12 accepts anything within 144.
     */
    private static boolean nearAnchor(class_3222 owner, class_243 pos, String dimension, double radius) {
        for (var anchor : HollowHarvestStore.get(owner.method_5682()).player(owner.method_5667()).anchors)
            if (anchor.dimension.equals(dimension) && anchor.pos.method_19770(pos) <= radius * radius) return true;
        return false;
    }

    /**
     * Scans every world, so a host is found even after changing dimension.
     */
    private static class_1308 findHost(MinecraftServer server, UUID id) {
        for (var world : server.method_3738()) {
            var entity = world.method_14190(id);
			if (entity instanceof class_1308 mob) return mob;
        }
        return null;
    }

	private static void releaseHost(MinecraftServer server, UUID id) {
        class_1308 mob = findHost(server, id);
		if (mob != null) releaseHost(server, mob);
    }

	private static void releaseHost(MinecraftServer server, class_1308 mob) {
		// Tags are copied before removal to avoid changing the set being iterated.
		for (String tag : new HashSet<>(mob.method_5752()))
			if (tag.equals(HOST_TAG) || tag.startsWith(OWNER_PREFIX)) mob.method_5738(tag);
		// The head item is cleared only when it is one of the two mask items, so other headgear
		// stays.
		if (mob.method_6118(class_1304.field_6169).method_31574(class_1802.field_17519)
			|| mob.method_6118(class_1304.field_6169).method_31574(class_1802.field_8693))
			mob.method_5673(class_1304.field_6169, class_1799.field_8037);
		mob.method_6016(class_1294.field_5910);
		mob.method_6016(class_1294.field_5907);
		mob.method_6016(class_1294.field_5924);
		mob.method_6016(class_1294.field_5904);
		mob.method_5980(null);
		mob.method_5942().method_6340();
    }

	/**
	 * Reconciles each loaded entity with store records in order: queued retired parts, orphan
	 * displays, effigies, anchor markers, then hosts.
	 */
	private static void entityLoaded(class_1297 entity, class_3218 world) {
        var store = HollowHarvestStore.get(world.method_8503());

		// A queued part is discarded unless some effigy still claims its UUID.
		for (var soul : store.players.values())
			if (soul.retiredEffigyParts.remove(entity.method_5667())) {
				store.method_80();
				boolean stillClaimed = store.players.values().stream().flatMap(s -> s.effigies.stream())
					.anyMatch(e -> e.entity.equals(entity.method_5667()) || e.visuals.contains(entity.method_5667()));
				if (!stillClaimed) { entity.method_31472(); return; }
			}

        if (entity.method_5752().contains(VISUAL_TAG)) {
            UUID parent = null;
            for (String tag : entity.method_5752()) if (tag.startsWith(EFFIGY_TAG + "_parent."))
                try { parent = parseOwner(tag.substring((EFFIGY_TAG + "_parent.").length())); }
                catch (IllegalArgumentException ignored) { /* An invalid tag names no parent. */ }
            UUID parentId = parent;
            if (parentId == null || store.players.values().stream().flatMap(s -> s.effigies.stream())
                .noneMatch(e -> e.entity.equals(parentId))) { entity.method_31472(); return; }
        }

		// A known effigy is reconfigured with its recorded health; an unknown one is discarded.
		if (entity instanceof class_1309 living && effigyOwner(entity) != null) {
			UUID owner = effigyOwner(entity); var soul = store.players.get(owner);
			var record = soul == null ? null : soul.effigies.stream()
				.filter(e -> e.entity.equals(entity.method_5667())).findFirst().orElse(null);
			if (record == null) { entity.method_31472(); return; }
			configureEffigy(living, record.health);
		}

        // Markers that no anchor of any player references are discarded.
        if (entity.method_5752().contains("hollow_harvest.anchor")) {
            boolean known = store.players.values().stream().flatMap(s -> s.anchors.stream())
                .anyMatch(a -> a.marker.equals(entity.method_5667()));
            if (!known) { entity.method_31472(); return; }
        }

		// A host is released when its record is gone or its owner is offline or inactive.
		if (entity instanceof class_1308 mob && hostOwner(mob) != null) {
			UUID owner = hostOwner(mob); var soul = store.players.get(owner);
			boolean known = soul != null && soul.hosts.stream().anyMatch(h -> h.entity.equals(mob.method_5667()));
			class_3222 player = world.method_8503().method_3760().method_14602(owner);
			if (!known || player == null || !active(player)) {
				releaseHost(world.method_8503(), mob);
				if (soul != null && soul.hosts.removeIf(h -> h.entity.equals(mob.method_5667()))) store.method_80();
			}
		}
	}

    /**
     * Cleans up after a dead player, handles a dead host, and credits dread to the killer or the
     * killer host's owner.
     */
    private static void death(class_1309 victim, class_1282 source) {
        MinecraftServer server = victim.method_5682();
        if (server == null) return;
		if (victim instanceof class_3222 player) {
			endWisp(player, false);
			dropPlanting(server, player.method_5667());
			PATCHES.removeIf(p -> p.owner().equals(player.method_5667()));
			retireEffigies(server, player.method_5667());
			restoreBody(player); removeNight(player);
		}
        UUID mobOwner = hostOwner(victim);
        if (mobOwner != null) {
            var store = HollowHarvestStore.get(server); var soul = store.players.get(mobOwner);
            if (soul != null) {
                soul.hosts.removeIf(h -> h.entity.equals(victim.method_5667()));
                class_3222 owner = server.method_3760().method_14602(mobOwner);
                // A dead host may leave a False Face lasting 1200 ticks at its death spot: 35%
                // chance, owner active with under five anchors, and the spot passing both local
                // checks and soil.
                if (owner != null && active(owner) && soul.anchors.size() < 5
                    && victim.method_37908() instanceof class_3218 world
                    && world.field_9229.method_43057() < .35F && world.method_22340(victim.method_24515())
                    && world.method_8320(victim.method_24515()).method_45474()
                    && world.method_8320(victim.method_24515().method_10074()).method_26212(world, victim.method_24515().method_10074())
                    && soil(owner, world, victim.method_24515()) == null) {
                    var anchor = new HollowHarvestStore.Anchor();
                    anchor.dimension = dimension(world); anchor.pos = victim.method_24515().method_10062();
                    anchor.temporary = true; anchor.lure = false;
                    anchor.expires = server.method_30002().method_8510() + 1200L;
                    var replaced = world.method_8320(anchor.pos);
                    if (world.method_8652(anchor.pos, class_2246.field_10009.method_9564(), 3)) {
                        soul.anchors.add(anchor);
                        if (!spawnMarker(world, anchor)) {
                            soul.anchors.remove(anchor);
                            if (world.method_8320(anchor.pos).method_27852(class_2246.field_10009))
                                world.method_8652(anchor.pos, replaced, 3);
                        }
                    }
                }
                store.method_80();
            }
        }
        // Kill credit goes to a player killer, or to the online owner of a host that killed.
        class_3222 owner = source.method_5529() instanceof class_3222 player ? player : null;
        if (owner == null && source.method_5529() instanceof class_1308 mob) {
            UUID id = hostOwner(mob); owner = id == null ? null : server.method_3760().method_14602(id);
        }
		if (owner != null && active(owner)
			&& CombatArts.eligibleVictim(owner, victim, true)) {
            var store = HollowHarvestStore.get(server); var soul = store.player(owner.method_5667());
			// Gain comes from HollowHarvestCrusade.killGain with a base of 12, capped at 100.
			soul.dread = Math.min(100,
				soul.dread + HollowHarvestCrusade.killGain(owner, victim, 12));
            store.method_80();
        }
    }

	/**
	 * Every tick runs menu, helmet, form and control work per player plus seeds, patches and
	 * wisps; every 20th tick also runs the per-soul work and broadcasts visuals.
	 */
	private static void tick(MinecraftServer server) {
		HollowHarvestWorldMenu.tick(server);
		for (var carried : server.method_3760().method_14571()) {
			HollowHarvestHelmet.restoreLegacy(carried);
			HollowHarvestHelmet.moods(carried);
			reconcileForm(carried);
			controlTick(carried);
			if (WATCH_CLOSED.remove(carried.method_5667())) send(carried, false, "");
		}
		plantTick(server);
		patchTick(server);
		wispTick(server);
        // The code below runs once every 20 server ticks.
        if (server.method_3780() % 20 != 0) return;
        var store = HollowHarvestStore.get(server); boolean changed = false;
        for (var entry : new ArrayList<>(store.players.entrySet())) {
            UUID owner = entry.getKey(); var soul = entry.getValue();
            class_3222 player = server.method_3760().method_14602(owner);
            boolean active = player != null && active(player);
            hostTick(server, owner, soul, active);
			pruneEffigies(server, soul, active);
            if (!active) {
				if (player != null) { restoreBody(player); stopWatching(player); removeNight(player); }
                // CLEANED.add returns true only once per inactive stretch, so anchors are torn
                // down once rather than every second.
                if (CLEANED.add(owner)) {
                    for (var anchor : List.copyOf(soul.anchors))
                        removeAnchor(server, soul, anchor, false);
                    changed = true;
                }
                continue;
            }
			CLEANED.remove(owner);
			pruneAnchors(player, soul);
			reconcileForm(player);
			boolean night = nightForm(player);
			validateWatching(player);
            if (!soul.anchors.isEmpty()) {
                // One anchor per second in turn: with three anchors each is served every third
                // pass, traps and lures alike.
                soul.scanCursor = Math.floorMod(soul.scanCursor, soul.anchors.size());
                var anchor = soul.anchors.get(soul.scanCursor);
                soul.scanCursor = (soul.scanCursor + 1) % soul.anchors.size();
                if (anchor.temporary) trap(player, soul, anchor); else lure(player, soul, anchor);
            }
            // Inside the 20-tick gate this adds 1 dread every 80 ticks at night, up to 100.
            if (night && server.method_3780() % 80 == 0 && soul.dread < 100) { ++soul.dread; changed = true; }
			send(player, false, "");
		}
		if (changed) store.method_80();
		broadcastVisuals(server);
	}

	/** Hook for integration tests; runtime uses the server tick event. */
	public static void tickForTests(MinecraftServer server) { tick(server); }
	public static void dayTransitionForTests(class_3222 player) { reconcileForm(player); }
	public static void formTransitionForTests(class_3222 player) { reconcileForm(player); }
	public static void recoverForTests(class_3222 player) { recover(player); reconcileForm(player); }
	public static void hostTickForTests(MinecraftServer server, UUID owner,
		HollowHarvestStore.Soul soul, boolean active) { hostTick(server, owner, soul, active); }
	public static String summonEffigyForTests(class_3222 player, class_243 point, boolean rescue) {
		return summonEffigy(player, HollowHarvestStore.get(player.method_5682()).player(player.method_5667()),
			rescue, point).message();
	}
	public static String effigyActionForTests(class_3222 player, boolean forceAnother, class_243 forced) {
		return effigyAction(player, forceAnother, forced);
	}
	public static int effigyTickForTests(MinecraftServer server, HollowHarvestStore.Soul soul, boolean active) {
		return pruneEffigies(server, soul, active);
	}
	public static boolean eligibleAggressorForTests(class_1308 mob, UUID owner) {
		return eligibleAggressor(mob, owner);
	}

    /**
     * Spends a False Face: removes it when expired or its block is gone; otherwise the nearest
     * enemy within 3 blocks takes 6 damage, gets an effect if the hit landed, and the face is
     * consumed.
     */
    private static void trap(class_3222 owner, HollowHarvestStore.Soul soul,
        HollowHarvestStore.Anchor anchor) {
        var world = world(owner.method_5682(), anchor.dimension);
		if (world == null || !world.method_22340(anchor.pos)) return;
		long now = owner.method_5682().method_30002().method_8510();
		if (anchor.expires <= now || !world.method_8320(anchor.pos).method_27852(class_2246.field_10009)) {
			removeAnchor(owner.method_5682(), soul, anchor, true);
			HollowHarvestStore.get(owner.method_5682()).method_80();
			return;
		}
		class_243 center = class_243.method_24953(anchor.pos);
		List<class_1309> found = HollowHarvestKit.enemies(owner, world, center, 3D, 1);
		if (found.isEmpty()) return;
		class_1309 target = found.get(0);
        if (target.method_5643(HollowHarvestKit.hurt(owner), 6F))
			target.method_37222(new class_1293(class_1294.field_5909, 40, 6, false, true), owner);
		HollowHarvestKit.fx(world, center, 5, p -> { HollowHarvestKit.vec(p, center); p.method_10804(target.method_5628()); });
		HollowHarvestKit.play(world, target.method_19538(), "simplyswords:soulstalker_leap_attack_land", class_3417.field_14692, .9F, .9F);
		world.method_14199(new class_2388(class_2398.field_11217, class_2246.field_10147.method_9564()),
			target.method_23317(), target.method_23323(.5D), target.method_23321(), 5, .2D, .2D, .2D, .05D);
		removeAnchor(owner.method_5682(), soul, anchor, true);
		HollowHarvestStore.get(owner.method_5682()).method_80();
    }

	/**
	 * Drops anchors in unknown dimensions, removes loaded anchors whose block is gone or whose
	 * time is up, respawns missing markers, and trims loaded extras beyond five.
	 */
	private static void pruneAnchors(class_3222 owner, HollowHarvestStore.Soul soul) {
		boolean dirty = false;
		long now = owner.method_5682().method_30002().method_8510();
		for (var a : List.copyOf(soul.anchors)) {
			var world = world(owner.method_5682(), a.dimension);
			if (world == null) {
				soul.anchors.remove(a); dirty = true; continue;
			}
            if (!world.method_22340(a.pos)) continue;
            if (!world.method_8320(a.pos).method_27852(class_2246.field_10009)
				|| (a.temporary && a.expires <= now)) {
                removeAnchor(owner.method_5682(), soul, a, true); dirty = true;
            } else if (world.method_14190(a.marker) == null) spawnMarker(world, a);
        }
		// Walking down from the end keeps the oldest five; an unloaded extra stays until it loads.
		for (int i = soul.anchors.size() - 1; i >= 5; --i) {
			// Loaded anchors beyond the five-eye limit are removed.
			var overflow = soul.anchors.get(i); var world = world(owner.method_5682(), overflow.dimension);
			if (world != null && world.method_22340(overflow.pos)) {
				removeAnchor(owner.method_5682(), soul, overflow, true); dirty = true;
			}
		}
		// A selection past the end resets to the first anchor.
		if (soul.selected >= soul.anchors.size()) soul.selected = 0;
		if (dirty) HollowHarvestStore.get(owner.method_5682()).method_80();
		validateWatching(owner);
    }

    /**
     * Touches the world only when the spot is loaded; the marker and block stay if another record
     * of any player still uses them, and the record is removed in every case.
     */
    private static void removeAnchor(MinecraftServer server, HollowHarvestStore.Soul soul,
        HollowHarvestStore.Anchor anchor, boolean removeBlock) {
        var world = world(server, anchor.dimension);
		if (world != null && world.method_22340(anchor.pos)) {
            var remaining = HollowHarvestStore.get(server).players.values().stream()
                .flatMap(s -> s.anchors.stream()).filter(a -> a != anchor).toList();
            var marker = world.method_14190(anchor.marker);
			if (marker != null && marker.method_5752().contains("hollow_harvest.anchor")
				&& remaining.stream().noneMatch(a -> a.marker.equals(anchor.marker)))
                marker.method_31472();
            if (removeBlock && world.method_8320(anchor.pos).method_27852(class_2246.field_10009)
                && remaining.stream().noneMatch(a -> a.dimension.equals(anchor.dimension)
                    && a.pos.equals(anchor.pos)))
                world.method_22352(anchor.pos, false);
        }
		soul.anchors.remove(anchor);
	}

    /** Applies the night form attributes while nightForm holds and removes them otherwise. */
	private static void reconcileForm(class_3222 player) {
		restoreBody(player);
		if (nightForm(player)) applyNight(player); else removeNight(player);
	}

    /**
     * Runs only after a banished state was recorded, putting back the flags the player had before
     * it.
     */
    private static void restoreBody(class_3222 player) {
		var store = HollowHarvestStore.get(player.method_5682());
        var soul = store.player(player.method_5667());
        if (!soul.wasBanished) return;
		if (!soul.beforeInvisible && !player.method_6059(class_1294.field_5905))
			player.method_5648(false);
		if (!soul.beforeSilent) player.method_5803(false);
        soul.wasBanished = false;
        store.method_80();
    }

    private static void recover(class_3222 player) {
        restoreBody(player);
		HollowHarvestHelmet.restoreLegacy(player);
    }

    /**
     * The sound plays only when the health modifier is missing, so it marks the first application.
     */
    private static void applyNight(class_3222 p) {
		var maxHealth = p.method_5996(class_5134.field_23716);
		if (maxHealth != null && maxHealth.method_6199(NIGHT_HEALTH) == null)
			HollowHarvestKit.play(p.method_51469(), p.method_19538(), "simplyswords:dark_activation_distorted",
				class_3417.field_23116, .7F, .8F);
        attribute(p, class_5134.field_23716, NIGHT_HEALTH, 8D, class_1322.class_1323.field_6328);
        attribute(p, class_5134.field_23724, NIGHT_ARMOR, 4D, class_1322.class_1323.field_6328);
        attribute(p, class_5134.field_23719, NIGHT_SPEED, .15D, class_1322.class_1323.field_6331);
        attribute(p, class_5134.field_23721, NIGHT_DAMAGE, 3D, class_1322.class_1323.field_6328);
    }

    /**
     * Removing the health bonus can leave health above max, so it is clamped: 28 health with max
     * dropping to 20 becomes 20.
     */
    private static void removeNight(class_3222 p) {
        for (Map.Entry<class_1320, UUID> pair : List.of(Map.entry(class_5134.field_23716, NIGHT_HEALTH),
            Map.entry(class_5134.field_23724, NIGHT_ARMOR), Map.entry(class_5134.field_23719, NIGHT_SPEED),
            Map.entry(class_5134.field_23721, NIGHT_DAMAGE))) {
            class_1324 instance = p.method_5996(pair.getKey());
            if (instance != null) instance.method_6200(pair.getValue());
        }
		if (p.method_6032() > p.method_6063()) p.method_6033(p.method_6063());
	}

	/**
	 * Skips when the modifier id is already present, so repeated calls add it once.
	 */
	private static void attribute(class_3222 p, class_1320 attribute, UUID id,
        double value, class_1322.class_1323 operation) {
        var instance = p.method_5996(attribute);
        if (instance == null || instance.method_6199(id) != null) return;
		instance.method_26835(new class_1322(id, "Hollow Harvest night form", value, operation));
    }

	/**
	 * Field order: open, selected, awakened, banished, dread, counts, selection, six cooldowns in
	 * seconds, message of up to 240 chars, camera entity id, then visible anchors and effigies.
	 */
	public static void send(class_3222 player, boolean open, String message) {
		validateWatching(player);
		if (!ServerPlayNetworking.canSend(player, STATE)) return;
		var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
		long now = player.method_5682().method_30002().method_8510();
		class_2540 out = PacketByteBufs.create();
		out.writeBoolean(open); out.writeBoolean(selected(player)); out.writeBoolean(soul.awakened);
		out.writeBoolean(banished(player)); out.method_10804(soul.dread);
        out.method_10804(soul.anchors.size()); out.method_10804(soul.hosts.size());
		out.method_10804(soul.effigies.size());
		out.method_10804(soul.anchors.isEmpty() ? 0 : soul.selected + 1);
		out.method_10804(seconds(soul.anchorAfter, now));
		out.method_10804(seconds(soul.manifestAfter, now)); out.method_10804(seconds(soul.rootAfter, now));
		out.method_10804(seconds(soul.fearAfter, now)); out.method_10804(seconds(soul.effigyAfter, now));
		out.method_10804(seconds(soul.rescueAfter, now));
		out.method_10788(message, 240);
		UUID watching = WATCHING.get(player.method_5667());
		// Camera stays -1 when nothing is watched or the watched entity is not in the player's
		// current world.
		int camera = -1;
		if (watching != null) {
			var e = player.method_51469().method_14190(watching);
			if (e != null) camera = e.method_5628();
		}
		out.method_10804(camera);
		List<AnchorView> visible = new ArrayList<>();
		for (var a : soul.anchors)
			if (a.dimension.equals(dimension(player.method_51469())) && player.method_51469().method_22340(a.pos)
				&& player.method_5707(class_243.method_24953(a.pos)) <= 96D * 96D)
				visible.add(new AnchorView(0, a.pos.method_10263(), a.pos.method_10264(), a.pos.method_10260()));
		for (var e : soul.effigies)
			if (e.dimension.equals(dimension(player.method_51469())) && player.method_51469().method_22340(e.pos)
				&& player.method_5707(class_243.method_24953(e.pos)) <= 96D * 96D)
				visible.add(new AnchorView(1, e.pos.method_10263(), e.pos.method_10264(), e.pos.method_10260()));
        out.method_10804(visible.size());
		// Each entry writes a position and two flags: true/false for anchors, false/true for
		// effigies.
		for (var a : visible) { out.method_10807(class_2338.method_49637(a.x, a.y, a.z)); out.writeBoolean(a.entityId == 0); out.writeBoolean(a.entityId == 1); }
		ServerPlayNetworking.send(player, STATE, out);
	}

	/**
	 * Rounds up with a floor of zero: 1 tick left shows 1, none shows 0.
	 */
	private static int seconds(long until, long now) { return (int) Math.max(0L, (until - now + 19L) / 20L); }

	public record NightView(int entityId, UUID uuid, int style) { }

	/**
	 * Lists up to 128 players in night form in the viewer's world; style packs pumpkin style,
	 * ghost preset and look bits, so 2 + 3×1 + 18×1 = 23.
	 */
	public static List<NightView> nightVisuals(class_3222 viewer) {
		return viewer.method_5682().method_3760().method_14571().stream()
				.filter(p -> p.method_51469() == viewer.method_51469())
			.filter(HollowHarvestOrigin::nightForm)
				.limit(128L)
				.map(p -> new NightView(p.method_5628(), p.method_5667(),
					Math.floorMod(HollowHarvestStore.get(p.method_5682()).player(p.method_5667()).pumpkinStyle, 3)
						+ 3 * HollowHarvestGhostFx.preset(p)
						+ 18 * HollowHarvestLook.bits(p)))
				.toList();
	}

	public static List<Integer> nightVisualIds(class_3222 viewer) {
		return nightVisuals(viewer).stream().map(NightView::entityId).toList();
	}

	/**
	 * Writes the world id first, then each view's entity id, UUID and one style byte.
	 */
	public static class_2540 nightVisualPacket(class_3222 viewer) {
		class_2540 out = PacketByteBufs.create();
		out.method_10812(viewer.method_51469().method_27983().method_29177());
		List<NightView> views = nightVisuals(viewer);
		out.method_10804(views.size());
		for (var view : views) {
				out.method_10804(view.entityId()); out.method_10797(view.uuid()); out.writeByte(view.style());
		}
		return out;
	}

	/**
	 * Sends each capable viewer the ids of all hosts within 128 blocks in its world, then its
	 * night-visual packet.
	 */
	private static void broadcastVisuals(MinecraftServer server) {
		for (class_3222 viewer : server.method_3760().method_14571()) {
			if (ServerPlayNetworking.canSend(viewer, VISUALS)) {
				var ids = new ArrayList<Integer>();
				for (var soul : HollowHarvestStore.get(server).players.values())
					for (var host : soul.hosts) {
						var e = viewer.method_51469().method_14190(host.entity);
						if (e != null && e.method_5858(viewer) <= 128D * 128D) ids.add(e.method_5628());
					}
				class_2540 out = PacketByteBufs.create(); out.method_10804(ids.size());
				for (int id : ids) out.method_10804(id);
				ServerPlayNetworking.send(viewer, VISUALS, out);
			}
			if (ServerPlayNetworking.canSend(viewer, NIGHT_VISUALS))
				ServerPlayNetworking.send(viewer, NIGHT_VISUALS, nightVisualPacket(viewer));
		}
	}

	/**
	 * Spaces particles evenly around a circle: count 4 puts them at 0, 90, 180 and 270 degrees.
	 */
	private static void ring(class_3218 world, class_243 center,
		class_2394 particle, int count, double radius) {
		for (int i = 0; i < count; ++i) {
			double angle = Math.PI * 2D * i / count;
			world.method_14199(particle, center.field_1352 + Math.cos(angle) * radius, center.field_1351 + .15D,
				center.field_1350 + Math.sin(angle) * radius, 1, 0D, 0.05D, 0D, 0D);
		}
	}

	private static String dimension(class_1937 world) { return world.method_27983().method_29177().toString(); }
	/**
	 * Returns null for an unparseable id or a world the server does not have.
	 */
	private static class_3218 world(MinecraftServer server, String id) {
		class_2960 parsed = class_2960.method_12829(id);
		return parsed == null ? null
			: server.method_3847(class_5321.method_29179(class_7924.field_41223, parsed));
	}

	/**
	 * Turns a lethal hit into a three-second wisp: refused by the listed damage types, during
	 * cooldown or while already a wisp; otherwise sets health to at most 4, applies effects,
	 * grants flight and clears nearby pursuers.
	 */
	public static boolean tryLethalRescue(class_3222 player, class_1282 source) {
		if (!rescueEligible(player) || player.method_7337() || source.method_48789(class_8103.field_42242)
			|| source.method_49708(class_8111.field_42347)
			|| source.method_49708(class_8111.field_44869)) return false;
		var store = HollowHarvestStore.get(player.method_5682()); var soul = store.player(player.method_5667());
		long now = player.method_5682().method_30002().method_8510();
		if (soul.rescueAfter > now || WISPS.containsKey(player.method_5667())) return false;
		var world = player.method_51469(); var center = player.method_19538();
		stopWatching(player); player.method_6033(Math.min(4F, player.method_6063()));
		player.method_18799(class_243.field_1353); player.field_6037 = true; player.field_6017 = 0F;
		player.method_5646(); player.method_6092(new class_1293(class_1294.field_5907, 60, 4, false, false));
		player.method_6092(new class_1293(class_1294.field_5905, 60, 0, false, false));
		player.method_6092(new class_1293(class_1294.field_5906, 80, 0, false, false));
		class_1656 abilities = player.method_31549();
		// The prior flight flags are saved before they are overwritten, so endWisp can restore
		// them.
		WISPS.put(player.method_5667(), new Wisp(world, center, now + WISP_TICKS, abilities.field_7478,
			abilities.field_7479));
		if (!player.method_7325()) {
			abilities.field_7478 = true;
			abilities.field_7479 = true;
			player.method_7355();
		}
		// 3600-tick cooldown, three minutes at 20 ticks per second.
		soul.rescueAfter = now + 3600L; store.method_80();
		// Up to 16 mobs within 16 blocks currently targeting the player lose target and path.
		List<class_1308> hunters = new ArrayList<>();
		world.method_47575(class_5575.method_31795(class_1308.class),
			player.method_5829().method_1014(16D), m -> m.method_5968() == player, hunters, 16);
		for (class_1308 mob : hunters) { mob.method_5980(null); mob.method_5942().method_6340(); }
		HollowHarvestKit.fx(world, center, 7, payload -> {
			payload.method_10804(player.method_5628()); payload.method_10804(WISP_TICKS); HollowHarvestKit.vec(payload, center);
		});
		world.method_8396(null, player.method_24515(), class_3417.field_23060,
			class_3419.field_15248, 1F, .8F);
		world.method_8396(null, player.method_24515(), class_3417.field_21949,
			class_3419.field_15248, .8F, .6F);
		player.method_7353(class_2561.method_43470("Last Harvest: you slip out as a wisp. Drift clear; you reform in three seconds.")
			.method_27694(s -> s.method_36139(0xF59B42)), true);
		return true;
	}

	public static boolean wisp(class_3222 player) {
		return player != null && WISPS.containsKey(player.method_5667());
	}

	/**
	 * Ends wisps whose players died or changed world, drops offline ones, pulls drifters back to
	 * 11.75 blocks from the rescue point, and reforms those whose time is up.
	 */
	private static void wispTick(MinecraftServer server) {
		if (WISPS.isEmpty()) return;
		long now = server.method_30002().method_8510();
		for (UUID id : List.copyOf(WISPS.keySet())) {
			Wisp wisp = WISPS.get(id);
			class_3222 player = server.method_3760().method_14602(id);
			if (player == null) { WISPS.remove(id); continue; }
			if (!player.method_5805() || player.method_51469() != wisp.world()) { endWisp(player, false); continue; }
			var offset = player.method_19538().method_1020(wisp.center());
			if (offset.method_1027() > WISP_RANGE * WISP_RANGE) {
				var back = wisp.center().method_1019(offset.method_1029().method_1021(WISP_RANGE - .25D));
				player.method_5859(back.field_1352, back.field_1351, back.field_1350);
				player.method_18799(class_243.field_1353); player.field_6037 = true;
			}
			if (now >= wisp.until()) endWisp(player, true);
		}
	}

	/**
	 * Restores flight flags, removes invisibility with 60 ticks or less left, and on reform moves
	 * the player to safe footing if not standing clear within two blocks of solid ground.
	 */
	private static void endWisp(class_3222 player, boolean reform) {
		Wisp wisp = WISPS.remove(player.method_5667());
		if (wisp == null) return;
		if (!player.method_7337() && !player.method_7325()) {
			var abilities = player.method_31549();
			abilities.field_7478 = wisp.allowFlying(); abilities.field_7479 = wisp.allowFlying() && wisp.flying();
			player.method_7355();
		}
		var invisible = player.method_6112(class_1294.field_5905);
		// A longer invisibility came from elsewhere and is kept.
		if (invisible != null && invisible.method_5584() <= 60) player.method_6016(class_1294.field_5905);
		player.field_6017 = 0F;
		if (!reform || !player.method_5805()) return;
		var world = player.method_51469();
		boolean grounded = false;
		for (int depth = 1; depth <= 2 && !grounded; ++depth) {
			class_2338 below = player.method_24515().method_10087(depth);
			grounded = world.method_22340(below) && world.method_8320(below).method_26212(world, below);
		}
		// With no safe spot found, the player gets a 100-tick effect instead of being moved.
		if (!world.method_17892(player) || !grounded) {
			class_243 safe = safeNear(world, player, player.method_24515().method_10087(2));
			if (safe != null) { player.method_5859(safe.field_1352, safe.field_1351, safe.field_1350);
				player.method_18799(class_243.field_1353); player.field_6037 = true; }
			else player.method_6092(new class_1293(class_1294.field_5906, 100, 0, false, true));
		}
		world.method_8396(null, player.method_24515(), class_3417.field_21949,
			class_3419.field_15248, .8F, .9F);
		world.method_14199(class_2398.field_23114, player.method_23317(), player.method_23323(.5D), player.method_23321(),
			6, .3D, .4D, .3D, .01D);
	}

	/**
	 * Like active() but without the method_5805 check, since it is asked while the player is
	 * taking the fatal hit.
	 */
	private static boolean rescueEligible(class_3222 player) {
		var c = CharacterStore.get(player.method_5682()).player(player.method_5667());
		var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
		return selected(player) && !c.paused && soul.awakened && !player.method_7325() && !player.method_31481();
	}

}
