/*
 * Runs the server side of the Hollow Harvest origin as a Fabric mod entry point: onInitialize
 * wires network receivers and the tick, damage, death, attack, item-use, entity-load, join,
 * disconnect and shutdown hooks to the static methods below. Client commands arrive on INPUT, pass
 * a per-player rate limit, and flow through action() and rite() into abilities that spend dread
 * from the per-player soul in HollowHarvestStore. That store holds planted pumpkin eyes (anchors
 * with marker entities), masked hosts and decoy scarecrows, and is saved through method_80 after
 * each change. Short-lived state lives in static maps keyed by player UUID (borrowed eyes, control
 * input, seeds in flight, pending Moon Steps, vine patches, wisps), and disconnect, death and
 * server shutdown clear it. The rites queue delayed effects and tick() resolves them; once every
 * 20 server ticks tick() also runs host, effigy and anchor upkeep for every stored soul and pushes
 * state and visual packets to clients.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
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
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_6025;
import net.minecraft.class_7260;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8111;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

/**
 * Every field is static, so one set of maps serves every world on the server. The maps live until
 * SERVER_STOPPED clears them, and each per-player entry is keyed by the player's UUID.
 */
public final class HollowHarvestOrigin implements ModInitializer {
    /**
     * Origin id compared against the character's chosen origin in selected(), and looked up in
     * Catalog to decide whether the origin exists at all outside tests.
     */
    public static final String ID = "hollow_harvest:hollow_harvest";
    /**
     * Client-to-server command channel: the payload is exactly one byte (menu commands 0 to 13) or
     * one unsigned short (kit commands 300 to 399); the receiver drops any other length or range.
     */
    public static final class_2960 INPUT = new class_2960("grimwake_reborn", "hollow_harvest_input");
    /**
     * Server-to-client status channel written only by send(); its field order must match the
     * client reader exactly.
     */
    public static final class_2960 STATE = new class_2960("grimwake_reborn", "hollow_harvest_state");
    public static final class_2960 VISUALS = new class_2960("grimwake_reborn", "hollow_harvest_visuals");
    /**
     * Client-to-server movement channel for a borrowed host: four floats followed by two booleans,
     * 18 bytes in all.
     */
    public static final class_2960 CONTROL = new class_2960("grimwake_reborn", "hollow_harvest_control");
    public static final class_2960 NIGHT_VISUALS = new class_2960("grimwake_reborn", "hollow_night_visuals");
    /**
     * Ray length in blocks for aiming a Lantern Sentry or False Face in placeAnchor.
     */
    public static final int ANCHOR_RANGE = 24;
    /**
     * Borrowing, carving, Moon Step and the state packet's anchor list all compare squared
     * distances against WATCH_RANGE * WATCH_RANGE (9216), so an eye 97 blocks away is out of
     * reach.
     */
    public static final int WATCH_RANGE = 96;
    public static final int REVEAL_RADIUS = 12;
    /**
     * Radius around any of the owner's anchors inside which hostTick gives a host its extra lure
     * effect.
     */
    public static final int LURE_RADIUS = 12;
    /**
     * Base dread price of binding a host; the real price goes through HollowHarvestCrusade.cost
     * before each check and charge.
     */
    public static final int MASK_COST = 20;

    /**
     * Marks a mob as a masked host; hostOwner only reads an owner tag when this tag is present
     * too.
     */
    private static final String HOST_TAG = "hollow_harvest.host";
    /**
     * Marks a summoned scarecrow; effigyOwner ignores owner tags on entities without it.
     */
    private static final String EFFIGY_TAG = "hollow_harvest.effigy";
    /**
     * Marks the block-display parts of a scarecrow so removeEffigy and entityLoaded only discard
     * parts they created.
     */
    private static final String VISUAL_TAG = "hollow_harvest.effigy_visual";
    /**
     * Followed by the owner's UUID with dashes removed (32 hex digits); parseOwner restores the
     * dashes when reading it back.
     */
    private static final String OWNER_PREFIX = "hollow_harvest.owner.";
    /**
     * Fixed modifier ids let applyNight detect that the night form is already on, and let
     * removeNight remove exactly these modifiers and no others.
     */
    private static final UUID NIGHT_HEALTH = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0001");
    private static final UUID NIGHT_ARMOR = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0002");
    private static final UUID NIGHT_SPEED = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0003");
    private static final UUID NIGHT_DAMAGE = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0004");
    /**
     * Player UUID to the id of the eye being borrowed: an anchor's marker UUID, a host entity UUID
     * or a lantern id from HollowHarvestSpells.
     */
    private static final Map<UUID, UUID> WATCHING = new HashMap<>();
    /**
     * Players whose borrowed eye was just closed; tick() sends each one a single state packet and
     * then removes the entry.
     */
    private static final Set<UUID> WATCH_CLOSED = new HashSet<>();
    /**
     * Latest clamped movement input per borrowing player; controlTick reads it and ignores it once
     * it is more than 8 ticks old.
     */
    private static final Map<UUID, Control> CONTROLS = new HashMap<>();
    /**
     * Packed rate-limit word per player: the server tick shifted left by three bits, with the
     * count of control packets accepted during that tick in the low three bits.
     */
    private static final Map<UUID, Long> CONTROL_AFTER = new HashMap<>();
    private static final Map<UUID, Long> ATTACK_AFTER = new HashMap<>();
    /**
     * tick is the server tick on which the input arrived, used by controlTick to tell fresh input
     * from stale input.
     */
    private record Control(float forward, float sideways, float yaw, float pitch,
                           boolean jump, boolean attack, long tick) {}

    /** A live selectable eye. Unavailable entries are shown rather than silently filtered. */
    public record EyeTarget(UUID id, String name, boolean host, boolean available,
                            class_2338 pos, String dimension, boolean watching, int carving,
                            float health, float maxHealth) {
        /**
         * Normalises on every construction: the position is replaced with pos.method_10062() when
         * present, and the carving is folded into 0..2 with floorMod, so -1 becomes 2 and 4
         * becomes 1.
         */
        public EyeTarget {
            pos = pos == null ? null : pos.method_10062();
            carving = Math.floorMod(carving, 3);
        }
        /**
         * Pumpkin entries use this form, and -1 for both health values tells readers that no
         * health is known.
         */
        public EyeTarget(UUID id, String name, boolean host, boolean available, class_2338 pos,
                         String dimension, boolean watching, int carving) {
            this(id, name, host, available, pos, dimension, watching, carving, -1f, -1f);
        }
        public EyeTarget(UUID id, String name, boolean host, boolean available, class_2338 pos,
                         String dimension, boolean watching) {
            this(id, name, host, available, pos, dimension, watching, 0);
        }
    }
    /**
     * Next game time at which each player's INPUT packets are accepted again; each accepted packet
     * pushes it 3 ticks ahead.
     */
    private static final Map<UUID, Long> INPUT_AFTER = new HashMap<>();
    /**
     * Players whose anchors were already torn down while inactive, so the once-per-second sweep in
     * tick() does it only once per inactive spell; an entry is removed as soon as the player is
     * active again.
     */
    private static final Set<UUID> CLEANED = new HashSet<>();

    /**
     * Two-byte commands: 300 casts the chosen spell and 301 picks a mask; rite() routes both to
     * HollowHarvestSpells.
     */
    public static final int HOLD_RITE = 300; public static final int MASK_TOSS = 301;
    /**
     * Inclusive range of two-byte commands the INPUT receiver lets through to action().
     */
    public static final int KIT_FIRST = 300; public static final int KIT_LAST = 399;
    /**
     * Commands 320 to 327 are hops to the eligible anchor with index 0 to 7; STEP_DELAY is the
     * number of ticks between paying for a Moon Step and landing.
     */
    public static final int HOP_FIRST = 320; public static final int STEP_DELAY = 8;
    /** Ticks a thrown seed spends in flight. */
    public static final int SEED_FLIGHT = 20;
    /** Ticks the landed seed takes to root. */
    public static final int SEED_GROW = 8;
    /**
     * cost is what plantTick or dropPlanting refunds if the seed never roots; due is the game time
     * at which plantTick resolves the seed.
     */
    private record Planting(String dimension, class_2338 pos, int cost, long due) {}
    /**
     * Keyed by the player, so each player has at most one seed in flight, and placeAnchor refuses
     * a second throw while one exists.
     */
    private static final Map<UUID, Planting> PLANTING = new HashMap<>();
    /**
     * targets is a snapshot taken when the root is cast; patchTick revalidates each one before
     * bursting.
     */
    private record Patch(UUID owner, class_3218 world, class_243 center,
                         List<class_1309> targets, long due) {}
    private static final List<Patch> PATCHES = new ArrayList<>();
    /**
     * Delay in ticks between Gallows Root and its burst, matching the two seconds the rite's
     * message promises.
     */
    private static final int PATCH_TICKS = 40;
    /**
     * When 64 patches are pending, a new root still applies its effects but queues no burst.
     */
    private static final int PATCH_CAP = 64;
    /**
     * Highest number of creatures a single Gallows Root seizes.
     */
    private static final int PIN = 6;
    /**
     * Hits from an attacking entity that burst a scarecrow even if it still has health left.
     */
    public static final int DECOY_HITS = 5;

    /**
     * allowFlying and flying hold the player's flight flags from before the rescue so endWisp can
     * put them back.
     */
    private record Wisp(class_3218 world, class_243 center, long until,
                        boolean allowFlying, boolean flying) {}
    private static final Map<UUID, Wisp> WISPS = new HashMap<>();
    /**
     * A wisp lasts 60 ticks and is held within 12 blocks of the spot where the rescue fired.
     */
    private static final int WISP_TICKS = 60;
    private static final double WISP_RANGE = 12;
    /** Lets tests select the origin without a catalog entry. */
    private static boolean testEnabled;
    /**
     * entityId is used as a kind flag here: send() writes 0 for a pumpkin eye and 1 for a
     * scarecrow.
     */
    public record AnchorView(int entityId, double x, double y, double z) {}

    @Override
    public void onInitialize() {
        // The companion modules register their own hooks first; everything below only adds
        // handlers and keeps no return values.
        HollowHarvestSpells.initialize();
        HollowHarvestRavens.initialize();
        HollowHarvestKit.initializeHeadEvents();
        HollowHarvestGhostFx.initialize();
        HollowHarvestLook.initialize();
        HollowHarvestBookNetwork.initialize();
        HollowHarvestWorldMenu.initialize();
        // Size and range are checked on the network thread. Example: the two bytes 0x01 0x2C read
        // as the unsigned short 300, which passes as HOLD_RITE, while a single byte of 14 is
        // dropped.
        ServerPlayNetworking.registerGlobalReceiver(INPUT, (server, player, handler, buffer, sender) -> {
            int bytes = buffer.readableBytes();
            if (bytes != 1 && bytes != 2) return;
            int command = bytes == 1 ? buffer.readUnsignedByte() : buffer.readUnsignedShort();
            if (bytes == 1 ? command > 13 : (command < HOLD_RITE || command > KIT_LAST)) return;
            // The rest runs on the server thread, because it reads and writes the shared static
            // maps and the world.
            server.execute(() -> {
                long now = server.method_30002().method_8510();
                // Rate limit on game time: after a packet is accepted at time t, later packets are
                // silently dropped until t + 3.
                if (now < INPUT_AFTER.getOrDefault(player.method_5667(), 0L)) return;
                INPUT_AFTER.put(player.method_5667(), now + 3);
                String result = action(player, command);
                // Blank results, such as the menu opening, send no chat text but still refresh the
                // client state below.
                if (!result.isBlank()) player.method_7353(class_2561.method_43470(result).method_27694(style -> style.method_36139(0xF59B42)), true);
                // Only command 0 asks the client to open its screen; every other command just
                // refreshes the state.
                send(player, command == 0, result);
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(CONTROL, (server, player, handler, buffer, sender) -> {
            // Anything other than exactly four floats and two booleans is ignored without reading.
            if (buffer.readableBytes() != Float.BYTES * 4 + 2) return;
            float forward = buffer.readFloat(), sideways = buffer.readFloat(),
                yaw = buffer.readFloat(), pitch = buffer.readFloat();
            boolean jump = buffer.readBoolean(), attack = buffer.readBoolean();
            // NaN or infinite values would survive the clamping in acceptControl, so they are
            // refused before scheduling; acceptControl checks again because it is public.
            if (!Float.isFinite(forward) || !Float.isFinite(sideways) || !Float.isFinite(yaw)
                || !Float.isFinite(pitch)) return;
            server.execute(() -> acceptControl(player, forward, sideways, yaw, pitch, jump, attack));
        });

        ServerTickEvents.END_SERVER_TICK.register(HollowHarvestOrigin::tick);
        // A hosted mob refuses damage whose attacking entity protectedTarget counts as protected
        // for its owner, so the owner, the owner's allies and the owner's other hosts cannot hurt
        // it.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
            !(entity instanceof class_1308 host
                && hostOwner(host) != null
                && protectedTarget(hostOwner(host), entity.method_5682(), source.method_5529())));
        ServerLivingEntityEvents.AFTER_DEATH.register(HollowHarvestOrigin::death);
        // Only server-side player attacks are considered; borrowing an eye, being a wisp and
        // striking one's own masked host all return the same result, and every other attack
        // returns the other one.
        AttackEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
            if (world.method_8608() || !(player instanceof class_3222 owner))
                return class_1269.field_5811;
            if (borrowing(owner) || wisp(owner)) return class_1269.field_5814;
            return ownedHost(owner, target) ? class_1269.field_5814 : class_1269.field_5811;
        });
        // While the player is a wisp, item use returns a different result from normal use; off the
        // server or outside the wisp state the held stack goes back with the usual result.
        UseItemCallback.EVENT.register((player, world, hand) -> !world.method_8608()
            && player instanceof class_3222 owner && wisp(owner)
            ? class_1271.method_22431(player.method_5998(hand))
            : class_1271.method_22430(player.method_5998(hand)));
        // The world menu sees every loaded entity before entityLoaded, which may discard stray
        // scarecrows, parts, markers or hosts.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            HollowHarvestWorldMenu.loaded(entity);
            entityLoaded(entity, world);
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // On join the body and legacy helmet are restored, the night form is reapplied or
            // removed, and a closed state packet is sent before every player gets fresh visuals.
            recover(handler.field_14140); reconcileForm(handler.field_14140); send(handler.field_14140, false, "");
            broadcastVisuals(server);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // A pending Moon Step is cancelled and its dread refunded in full; unlike the seed
            // refund, this addition is not capped at 100.
            Step step = STEPPING.remove(handler.field_14140.method_5667());
            if (step != null) {
                HollowHarvestStore.get(server).player(handler.field_14140.method_5667()).dread += step.cost();
                HollowHarvestStore.get(server).method_80();
            }
            // The teardown after the step refund ends any wisp without reforming, refunds an
            // in-flight seed, drops the player's vine patches, removes their scarecrows and
            // releases a borrowed host before the per-player maps are cleared.
            endWisp(handler.field_14140, false);
            dropPlanting(server, handler.field_14140.method_5667());
            PATCHES.removeIf(p -> p.owner().equals(handler.field_14140.method_5667()));
            retireEffigies(server, handler.field_14140.method_5667());
            HollowHarvestWorldMenu.disconnect(handler.field_14140.method_5667());
            stopWatching(handler.field_14140); restoreBody(handler.field_14140); removeNight(handler.field_14140);
            INPUT_AFTER.remove(handler.field_14140.method_5667()); HollowHarvestPossession.forgetPlayer(handler.field_14140.method_5667());
        });
        // Wisps of online players are ended before shutdown so their original flight flags are
        // written back; offline entries are simply cleared.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (UUID id : List.copyOf(WISPS.keySet())) {
                class_3222 player = server.method_3760().method_14602(id);
                if (player != null) endWisp(player, false);
            }
            WISPS.clear(); });
        // Clears every static map and the test flag, so a later server started in the same JVM
        // begins with no stale players or queued effects.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            HollowHarvestWorldMenu.stop();
            WATCHING.clear(); STEPPING.clear(); WATCH_CLOSED.clear(); CONTROLS.clear(); CONTROL_AFTER.clear();
            ATTACK_AFTER.clear();
            INPUT_AFTER.clear(); CLEANED.clear(); PLANTING.clear();
            PATCHES.clear(); WISPS.clear(); HollowHarvestPossession.clearAll(); testEnabled = false; });
    }

    public static void enableForTests(boolean enabled) { testEnabled = enabled; }

    /** Tests-only: plants at once, skipping the seed flight but not the placement rules. */
    public static String plantForTests(class_3222 player, class_2338 pos) {
        class_3218 world = player.method_51469();
        String soil = soil(player, world, pos);
        if (soil != null) return soil;
        String planted = plant(player, world, pos, false, player.method_5682().method_30002().method_8510());
        return planted == null ? "planted" : planted;
    }

    /**
     * True only when the origin is available (catalog entry or test flag), is the character's
     * confirmed choice, and Capacity has not disabled origins for this player.
     */
    public static boolean selected(class_3222 player) {
        CharacterStore.Character character = CharacterStore.get(player.method_5682())
            .player(player.method_5667());
        return (testEnabled || Catalog.origin(ID) != null) && ID.equals(character.origin)
            && character.confirmed && !Capacity.originDisabled(player);
    }

    /**
     * Adds the runtime gates on top of selected(): the character is not paused, the soul has been
     * awakened by start(), and two player-state checks pass — the same two that action() and
     * start() refuse with the "living body" message.
     */
    public static boolean active(class_3222 player) {
        return selected(player)
            && !CharacterStore.get(player.method_5682()).player(player.method_5667()).paused
            && HollowHarvestStore.get(player.method_5682()).player(player.method_5667()).awakened
            && player.method_5805() && !player.method_7325();
    }

    /**
     * Always false, so the banished flag in the state packet is always false.
     */
    public static boolean banished(class_3222 player) { return false; }

    public static boolean nightTime(class_3218 world) {
        // Time of day is read from the server's method_30002 world, not from the given world, and
        // folded into one 24000-tick day; for example 37500 becomes 13500, which is night.
        long time = Math.floorMod(world.method_8503().method_30002().method_8532(), 24000L);
        // The given world only supplies its dimension-type checks; the night window is 13000
        // inclusive to 23000 exclusive.
        return world.method_8597().comp_642() && world.method_8597().comp_641().isEmpty()
            && time >= 13_000L && time < 23_000L;
    }

    public static boolean nightForm(class_3222 player) {
        return active(player) && nightTime(player.method_51469());
    }

    /**
     * Dispatches a client command after these checks, in order: origin selected, body usable,
     * start (1) before the pause check so it can unpause, menu (0) while inactive, pause, then the
     * per-rite gates.
     */
    public static String action(class_3222 player, int option) {
        if (!selected(player)) return "The Hollow Harvest is not your chosen origin.";
        if (!player.method_5805() || player.method_7325())
            return "Return to your living body before using Hollow Harvest.";
        if (option == 1) return start(player);
        // Option 0 on an inactive origin opens the start controls instead of the world menu.
        if (option == 0 && !active(player)) {
            HollowHarvestPumpkinControls.open(player);
            return "Click START HOLLOW HARVEST to activate your origin.";
        }
        if (CharacterStore.get(player.method_5682()).player(player.method_5667()).paused)
            return "Hollow Harvest is deliberately paused. Click START HOLLOW HARVEST to activate it.";
        // Any command other than start, and the menu while inactive, resets the stillness tracker
        // before the store is read.
        HollowHarvestStillness.reset(player);
        var store = HollowHarvestStore.get(player.method_5682());
        var soul = store.player(player.method_5667());
        // Option 0 on an active origin ends any borrowed eye before opening or cycling the world
        // menu.
        if (option == 0) { stopWatching(player); HollowHarvestWorldMenu.openOrNext(player); return ""; }
        if (option == 13) return HollowHarvestWorldMenu.offerTrade(player);
        if (!active(player)) return "Click START HOLLOW HARVEST before invoking a rite.";
        // A wisp may only use option 10, which closes a borrowed eye.
        if (wisp(player) && option != 10) return "A wisp cannot work rites. You reform in a moment.";
        // Hop commands bypass rite() and its dread comparison; for example 323 becomes hop index
        // 3.
        if (option >= HOP_FIRST && option < HOP_FIRST + 8) return hop(player, option - HOP_FIRST);
        // Dread is sampled before the rite and compared after, so any rite that spent dread
        // triggers the kit's head effect once.
        int dreadBefore = soul.dread;
        String result = rite(player, option);
        if (store.player(player.method_5667()).dread < dreadBefore)
            HollowHarvestKit.head(player, 4, -1);
        return result;
    }

    /**
     * Unknown commands yield an empty string, which action() returns unchanged; the receiver then
     * sends only a state refresh.
     */
    private static String rite(class_3222 player, int option) {
        return switch (option) {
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
            case 312 -> HollowHarvestLook.cycleMood(player);
            case 313 -> HollowHarvestLook.cycleHover(player);
            default -> "";
        };
    }

    /**
     * Starts or resumes the origin: a first start awakens the soul and lifts dread to at least 45,
     * and resuming from pause is refused during combat.
     */
    public static String start(class_3222 player) {
        if (!selected(player)) return "Select Hollow Harvest as your origin first.";
        if (!player.method_5805() || player.method_7325())
            return "Return to your living body before starting Hollow Harvest.";
        var characters = CharacterStore.get(player.method_5682()); var character = characters.player(player.method_5667());
        if (character.paused && Grimwake.inCombat(player))
            return "Wait until you are out of combat before starting Hollow Harvest.";
        var store = HollowHarvestStore.get(player.method_5682()); var soul = store.player(player.method_5667());
        // Example: a fresh soul with 10 dread starts at 45, and one with 60 keeps 60; later starts
        // never touch dread.
        boolean fresh = !soul.awakened; if (fresh) { soul.awakened = true; soul.dread = Math.max(45, soul.dread); store.method_80(); }
        if (character.paused) { character.paused = false; characters.method_80(); Grimwake.apply(player); }
        // After the state change the night form is reconciled and both the general and the Hollow
        // Harvest state packets go out, so the client sees the new flags at once.
        formTransitionForTests(player); Grimwake.send(player, false, ""); send(player, false, "");
        return fresh ? "Hollow Harvest started. Your pumpkin form wakes each night." : "Hollow Harvest is active.";
    }

    /**
     * Rounds the remaining ticks up to whole seconds with a floor of 1: 21 ticks give (21 + 19) /
     * 20 = 2 s, and a single tick gives 1 s.
     */
    private static String cooldown(long due, long now) {
        return "Recovering for " + Math.max(1, (due - now + 19) / 20) + "s.";
    }

    /**
     * trap false is the Lantern Sentry (base cost 12, paid now, rooted later by a seed) and trap
     * true is the False Face (base cost 8, planted at once as a temporary eye).
     */
    private static String placeAnchor(class_3222 player, boolean trap) {
        var store = HollowHarvestStore.get(player.method_5682()); var soul = store.player(player.method_5667());
        long now = player.method_5682().method_30002().method_8510();
        if (soul.anchorAfter > now) return cooldown(soul.anchorAfter, now);
        int cost = HollowHarvestCrusade.cost(player, trap ? 8 : 12);
        if (soul.dread < cost) return (trap ? "False Face" : "Lantern Sentry") + " needs " + cost + " dread.";
        // A seed in flight counts toward the five-eye cap; four anchors plus one seed already
        // refuse a new eye.
        if (soul.anchors.size() + (PLANTING.containsKey(player.method_5667()) ? 1 : 0) >= 5)
            return "Only five pumpkin eyes may be awake at once.";
        // Only a block hit within ANCHOR_RANGE passes; a miss or an entity hit gets the aiming
        // message.
        class_239 raw = player.method_5745(ANCHOR_RANGE, 1f, false);
        if (!(raw instanceof class_3965 hit) || raw.method_17783() != class_239.class_240.field_1332)
            return "Aim at a loaded solid surface within " + ANCHOR_RANGE + " blocks.";
        class_3218 world = player.method_51469();
        // The target spot comes from HollowHarvestPossession.pumpkinSpot, so soil() and plant()
        // judge that spot rather than the struck block.
        class_2338 pos = HollowHarvestPossession.pumpkinSpot(world, hit);
        String soil = soil(player, world, pos); if (soil != null) return soil;
        if (!trap) {
            // The Lantern Sentry is paid up front and roots only when its seed lands.
            if (PLANTING.containsKey(player.method_5667()))
                return "A seed is already in flight.";
            // Charged before the seed lands; plantTick or dropPlanting hands the cost back if the
            // seed never roots.
            soul.dread -= cost;
            // The sentry's cooldown is 160 ticks, against 240 for a False Face.
            soul.anchorAfter = now + 160;
            store.method_80();
            // Due after SEED_FLIGHT + SEED_GROW = 28 ticks; the stored position goes through
            // method_10062 so later equality checks compare the value held here.
            PLANTING.put(player.method_5667(), new Planting(
                dimension(world), pos.method_10062(), cost, now + SEED_FLIGHT + SEED_GROW));
            // The effect's start point is offset from the player and its end point comes from the
            // target block. Both vectors and the two durations are written into effect 1, so the
            // client animation and plantTick share the same 20 and 8 tick timing.
            class_243 hand = player.method_33571().method_1019(player.method_5828(1.0F).method_1021(0.45))
                .method_1031(0, -0.32, 0), land = class_243.method_24955(pos);
            HollowHarvestKit.fx(world, hand, land, 1, buffer -> { HollowHarvestKit.vec(buffer, hand);
                HollowHarvestKit.vec(buffer, land); buffer.method_10804(SEED_FLIGHT); buffer.method_10804(SEED_GROW); });
            HollowHarvestKit.play(world, player.method_19538(), "simplyswords:throw_mjolnir_short",
                class_3417.field_14873, 0.8f, 0.9f);
            return "A pumpkin seed arcs out; your Lantern Sentry takes root in a moment.";
        }
        // The False Face is planted at once; on any refusal plant() has already undone its
        // changes, so nothing is charged.
        String planted = plant(player, world, pos, true, now);
        if (planted != null) return planted;
        // Cost is spent only after a block and marker have both become real.
        soul.dread -= cost;
        soul.anchorAfter = now + 240;
        store.method_80();
        world.method_8396(null, pos, class_3417.field_28604, class_3419.field_15248, 0.9f, 0.65f);
        world.method_14199(class_2398.field_22248, pos.method_10263() + 0.5, pos.method_10264() + 0.3,
            pos.method_10260() + 0.5, 6, 0.35, 0.1, 0.35, 0);
        return "A false face waits for thirty seconds; the first enemy to approach snaps its jaw.";
    }

    /**
     * Returns null when a pumpkin eye may go at pos and a refusal message otherwise: the spot must
     * pass the world, border, permission and replaceability checks, hold no fluid, and have solid
     * support below.
     */
    private static String soil(class_3222 player, class_3218 world, class_2338 pos) {
        if (!world.method_22340(pos) || !world.method_24794(pos) || !world.method_8621().method_11952(pos) ||
            !world.method_8505(player, pos) || !player.method_7294() ||
            !HollowHarvestPossession.replaceableSpot(world, pos) ||
            !world.method_8316(pos).method_15769())
            return "That place cannot hold a pumpkin eye.";
        class_2338 below = pos.method_10074();
        if (!world.method_22340(below) || !world.method_8320(below).method_26212(world, below))
            return "A pumpkin eye needs solid ground.";
        // The world's mobGriefing game rule must be on for any conjured eye.
        if (!world.method_8450().method_8355(class_1928.field_19388))
            return "This world's mobGriefing rule forbids conjured anchors.";
        String dimension = dimension(world);
        // No two anchors of any player may share a dimension and position.
        for (var candidate : HollowHarvestStore.get(player.method_5682()).players.values())
            for (var existing : candidate.anchors)
                if (existing.dimension.equals(dimension) && existing.pos.equals(pos))
                    return "Another owned pumpkin eye already watches there.";
        // Other players' seeds reserve their landing spot; the player's own seed is skipped
        // because plantTick runs soil() on that very seed's spot.
        for (var existing : PLANTING.entrySet())
            if (!existing.getKey().equals(player.method_5667())
                && existing.getValue().dimension().equals(dimension)
                && existing.getValue().pos().equals(pos))
                return "Another seed is already falling there.";
        return null;
    }

    /**
     * Places the eye block, records an anchor and spawns its marker; returns null on success or a
     * message after undoing every change. It never touches dread, so each caller charges or
     * refunds.
     */
    private static String plant(class_3222 player, class_3218 world, class_2338 pos,
                                boolean temporary, long now) {
        var store = HollowHarvestStore.get(player.method_5682()); var soul = store.player(player.method_5667());
        String refused = HollowHarvestPossession.clearPlant(player, world, pos); if (refused != null) return refused;
        // The replaced block state is kept so a failed marker spawn can put the original block
        // back.
        class_2680 replaced = world.method_8320(pos); if (!world.method_8652(pos, class_2246.field_10009.method_9564(), 3)) return "The pumpkin eye could not take root.";
        var anchor = new HollowHarvestStore.Anchor(); anchor.dimension = dimension(world); anchor.pos = pos.method_10062();
        // Temporary eyes (False Faces) expire 600 ticks after planting and never lure; permanent
        // eyes lure from the start.
        anchor.temporary = temporary; anchor.lure = !temporary; anchor.expires = temporary ? now + 600 : 0;
        // Carving cycles with the anchor count: with two anchors already, the new one gets carving
        // 2. The anchor is added before spawnMarker, because entityLoaded discards any
        // anchor-tagged marker that no record names.
        anchor.carving = soul.anchors.size() % 3; soul.anchors.add(anchor);
        if (!spawnMarker(world, anchor)) {
            soul.anchors.remove(anchor);
            // The old block is restored only if the eye block is still there, so a block changed
            // in the meantime is left alone.
            if (world.method_8320(pos).method_27852(class_2246.field_10009)) world.method_8652(pos, replaced, 3);
            store.method_80(); return "The pumpkin eye could not awaken; no dread was spent.";
        }
        // The newest anchor becomes the selected one.
        soul.selected = soul.anchors.size() - 1; store.method_80(); return null;
    }

    /** Finishes each seed's arcing flight with the same planting rules used by conjuration. */
    private static void plantTick(net.minecraft.server.MinecraftServer server) {
        // Entries are removed before they are handled, so a seed resolves once even when the owner
        // is offline.
        if (PLANTING.isEmpty()) return;
        long now = server.method_30002().method_8510();
        for (var entry : List.copyOf(PLANTING.entrySet())) {
            Planting seed = entry.getValue();
            if (seed.due() > now) continue;
            PLANTING.remove(entry.getKey());
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            var store = HollowHarvestStore.get(server); var soul = store.player(entry.getKey());
            class_3218 world = world(server, seed.dimension());
            // An absent or inactive owner gets the dread back silently.
            String failure = player == null || !active(player)
                ? ""
                : world == null || player.method_51469() != world
                    ? "The seed fell out of reach. Your dread was returned."
                    : soul.anchors.size() >= 5 ? "Five eyes are already awake. Your dread was returned."
                        : soil(player, world, seed.pos());
            // A null failure means planting may proceed; plant() itself can still refuse and
            // return a message.
            if (failure == null) failure = plant(player, world, seed.pos(), false, now);
            if (failure != null) {
                // Refunds are capped at 100 dread, so a 12-dread seed returned to a soul at 95
                // leaves it at 100.
                soul.dread = Math.min(100, soul.dread + seed.cost());
                store.method_80();
                if (player != null && !failure.isBlank()) {
                    // Messages that already mention dread are shown unchanged; others get the
                    // refund note added.
                    player.method_7353(class_2561.method_43470(failure.contains("dread") ? failure
                        : failure + " Your dread was returned.")
                        .method_27694(style -> style.method_36139(0xF59B42)), true);
                    send(player, false, "");
                }
                continue;
            }
            // Only reached when planting succeeded, which needs a non-null online player, so the
            // player calls below cannot see null.
            class_243 at = class_243.method_24953(seed.pos());
            HollowHarvestKit.play(world, at, "simplyswords:elemental_sword_earth_attack_02",
                class_3417.field_28604, 0.9f, 0.9f);
            world.method_8396(null, seed.pos(), class_3417.field_14619, class_3419.field_15248, 0.7f, 0.8f);
            world.method_14199(class_2398.field_17741, at.field_1352, at.field_1351 - 0.2, at.field_1350, 8, 0.35, 0.25, 0.35, 0);
            player.method_7353(class_2561.method_43470("Lantern Sentry planted. Its lure is awake.")
                .method_27694(style -> style.method_36139(0xF59B42)), true);
            send(player, false, "");
        }
    }

    /**
     * Cancels a player's seed and returns its cost, capped at 100 dread; called on disconnect and
     * on the player's death.
     */
    private static void dropPlanting(net.minecraft.server.MinecraftServer server, UUID owner) {
        Planting seed = PLANTING.remove(owner); if (seed == null) return;
        var store = HollowHarvestStore.get(server); var soul = store.player(owner);
        soul.dread = Math.min(100, soul.dread + seed.cost());
        store.method_80();
    }

    /**
     * Gives the anchor a tagged marker entity carrying the anchor's UUID. An entity already using
     * that UUID counts only if it is still present and tagged, and no second marker is spawned
     * beside it.
     */
    private static boolean spawnMarker(class_3218 world, HollowHarvestStore.Anchor anchor) {
        var existing = world.method_14190(anchor.marker);
        if (existing != null) return !existing.method_31481()
            && existing.method_5752().contains("hollow_harvest.anchor");
        var marker = new class_8113.class_8122(class_1299.field_42456, world);
        // The marker takes the anchor's UUID so it can be found again later.
        marker.method_5826(anchor.marker);
        // The marker sits 0.15 above the centre of the eye block; validEye later requires it to
        // stay within 2 blocks of that centre.
        marker.method_33574(class_243.method_24953(anchor.pos).method_1031(0, 0.15, 0));
        marker.method_5875(true); marker.method_5684(true); marker.method_5780("hollow_harvest.anchor");
        boolean spawned = world.method_8649(marker);
        // A marker that failed to spawn, or was removed during spawning, is discarded and reported
        // as a failure.
        if (spawned && !marker.method_31481()) return true;
        marker.method_31472(); return false;
    }

    /**
     * Cycles to the next borrowable eye after the current one: available pumpkins and hosts first,
     * then lantern eyes.
     */
    private static String watchNext(class_3222 player) {
        ArrayList<UUID> choices = new ArrayList<>();
        for (EyeTarget verified : eyeTargets(player)) if (verified.available()) choices.add(verified.id());
        choices.addAll(HollowHarvestSpells.lanternEyes(player));
        if (choices.isEmpty()) { stopWatching(player);
            return "Plant a pumpkin or land a Lantern Stake before borrowing an eye."; }
        int start = 0; UUID old = WATCHING.get(player.method_5667());
        // Example: with choices [A, B, C] while watching B, the search starts at C, then wraps to
        // A and finally B.
        for (int i = 0; i < choices.size(); i++) if (choices.get(i).equals(old)) { start = (i + 1) % choices.size(); break; }
        for (int i = 0; i < choices.size(); i++) {
            UUID next = choices.get((start + i) % choices.size());
            // watchTarget can refuse, so success is judged by whether WATCHING now names the tried
            // eye, not by the message.
            String result = watchTarget(player, next); if (next.equals(WATCHING.get(player.method_5667()))) return result;
        }
        stopWatching(player);
        return "No owned eye is loaded in this dimension within " + WATCH_RANGE + " blocks.";
    }

    /** Lists every owned pumpkin and host, marking which can be borrowed now. */
    public static List<EyeTarget> eyeTargets(class_3222 player) {
        var store = HollowHarvestStore.get(player.method_5682()); var soul = store.player(player.method_5667());
        pruneAnchors(player, soul);
        if (HollowHarvestStore.assignEyeCarvings(soul)) store.method_80();
        var entries = new ArrayList<EyeTarget>();
        UUID watching = WATCHING.get(player.method_5667());
        for (int i = 0; i < soul.anchors.size(); i++) { var anchor = soul.anchors.get(i);
            entries.add(new EyeTarget(anchor.marker, "Pumpkin " + (i + 1), false,
                active(player) && validEye(player, anchor), anchor.pos, anchor.dimension,
                anchor.marker.equals(watching), anchor.carving)); }
        for (int i = 0; i < soul.hosts.size(); i++) { var hostRecord = soul.hosts.get(i);
            var host = findHost(player.method_5682(), hostRecord.entity);
            // A host counts as loaded only when it is present, alive, still owned and standing in
            // a loaded position; otherwise its cached position and health are shown.
            boolean loaded = host != null && !host.method_31481() && host.method_5805() && ownedHost(player, host)
                && host.method_37908().method_22340(host.method_24515());
            // Only a loaded host refreshes the cached values, and the store is saved only when one
            // of them changed.
            if (loaded && observeHost(hostRecord, host)) store.method_80();
            String name = loaded ? host.method_5477().getString() : "Masked Host " + (i + 1);
            entries.add(new EyeTarget(hostRecord.entity, name, true,
                active(player) && validHost(player, hostRecord) != null,
                hostRecord.lastPos, hostRecord.dimension, hostRecord.entity.equals(watching),
                hostRecord.carving, hostRecord.lastHealth, hostRecord.maxHealth)); }
        // Returned as an immutable copy, so callers cannot change the list.
        return List.copyOf(entries);
    }

    /** Caches the host's last seen position, type, realm and health; true if any of them changed. */
    private static boolean observeHost(HollowHarvestStore.Host record, class_1308 host) {
        class_2338 pos = host.method_24515().method_10062();
        String type = class_7923.field_41177.method_10221(host.method_5864()).toString(),
            realm = dimension(host.method_37908());
        float health = host.method_6032(), max = host.method_6063();
        // Floats are compared exactly, so any health change at all marks the record changed and
        // triggers a save.
        boolean changed = !pos.equals(record.lastPos) || !type.equals(record.entityType)
            || !realm.equals(record.dimension) || health != record.lastHealth
            || max != record.maxHealth;
        record.lastPos = pos; record.entityType = type; record.dimension = realm;
        record.lastHealth = health; record.maxHealth = max;
        return changed;
    }

    /** Menu icon for an eye: its carved head, the host's head or spawn egg, or a fallback item. */
    public static class_1799 eyeIcon(class_3222 player, EyeTarget target) {
        if (player == null || player.method_5682() == null || target == null
                || target.id() == null)
            return new class_1799(class_1802.field_8407);
        var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        // A pumpkin eye shows the carved head for its carving.
        for (var anchor : soul.anchors)
            if (anchor.marker.equals(target.id()))
                return HollowHarvestPumpkinControls.headStack(anchor.carving);
        for (var record : soul.hosts) {
            if (!record.entity.equals(target.id())) continue;
            class_1299<?> icon = null;
            var live = findHost(player.method_5682(), record.entity);
            // A live host is trusted only while still owned; otherwise the entity type saved by
            // observeHost is looked up in the registry, and an unknown id leaves no type.
            if (live != null && ownedHost(player, live)) icon = live.method_5864();
            else {
                class_2960 saved = class_2960.method_12829(record.entityType);
                if (saved != null && class_7923.field_41177.method_10250(saved))
                    icon = class_7923.field_41177.method_10223(saved);
            }
            // A few host types map to dedicated items; a player-typed host gets a head stamped
            // with the online player's profile under SkullOwner, and any other type uses its spawn
            // egg or the fallback item.
            if (icon == class_1299.field_6051) return new class_1799(class_1802.field_8470);
            if (icon == class_1299.field_6137) return new class_1799(class_1802.field_8398);
            if (icon == class_1299.field_6076) return new class_1799(class_1802.field_8791);
            if (icon == class_1299.field_6046) return new class_1799(class_1802.field_8681);
            if (icon == class_1299.field_6116) return new class_1799(class_1802.field_8712);
            if (icon == class_1299.field_6097) {
                class_1799 head = new class_1799(class_1802.field_8575);
                class_3222 skin = player.method_5682().method_3760().method_14602(record.entity);
                if (skin != null) head.method_7948().method_10566("SkullOwner",
                    class_2512.method_10684(new class_2487(), skin.method_7334()));
                return head;
            }
            class_1826 spawnEgg = icon == null ? null : class_1826.method_8019(icon);
            return new class_1799(spawnEgg == null ? class_1802.field_8407 : spawnEgg);
        }
        return new class_1799(class_1802.field_8407);
    }

    /** Only presentation changes; using an eye still follows the normal watch predicate. */
    public static String cycleEyeCarving(class_3222 player, UUID id) {
        if (player == null || player.method_5682() == null || player.method_31481()
            || player.method_5682().method_3760().method_14602(player.method_5667()) != player
            || !active(player))
            return "Resume your living Hollow Harvest before carving an eye.";
        if (id == null) return "Choose an owned eye to carve.";
        var store = HollowHarvestStore.get(player.method_5682());
        var soul = store.player(player.method_5667());
        pruneAnchors(player, soul);
        if (HollowHarvestStore.assignEyeCarvings(soul)) store.method_80();
        for (var anchor : soul.anchors) {
            if (!id.equals(anchor.marker)) continue;
            if (!validEye(player, anchor))
                return "That owned pumpkin eye must be loaded in this realm within "
                    + WATCH_RANGE + " blocks.";
            // Carvings cycle 0, 1, 2, 0 and are shown one-based, so carving 2 becomes 0 and reads
            // "1 / 3".
            anchor.carving = (anchor.carving + 1) % 3;
            store.method_80();
            return "Pumpkin eye carving: " + (anchor.carving + 1) + " / 3.";
        }
        for (var hostRecord : soul.hosts) {
            if (!id.equals(hostRecord.entity)) continue;
            if (validHost(player, hostRecord) == null)
                return "That owned masked host must be loaded in this realm within "
                    + WATCH_RANGE + " blocks.";
            hostRecord.carving = (hostRecord.carving + 1) % 3;
            store.method_80();
            return "Host eye carving: " + (hostRecord.carving + 1) + " / 3.";
        }
        return "That eye is not yours.";
    }

    /** Carving of the watched eye, else of the selected pumpkin, else the default style. */
    public static int selectedEyeCarving(class_3222 player) {
        var store = HollowHarvestStore.get(player.method_5682());
        var soul = store.player(player.method_5667());
        if (HollowHarvestStore.assignEyeCarvings(soul)) store.method_80();
        // watchingTarget revalidates first, so an eye that has just gone invalid falls through to
        // the selection.
        UUID watched = watchingTarget(player);
        if (watched != null) {
            for (var anchor : soul.anchors)
                if (watched.equals(anchor.marker)) return anchor.carving;
            for (var host : soul.hosts)
                if (watched.equals(host.entity)) return host.carving;
        }
        if (!soul.anchors.isEmpty())
            return soul.anchors.get(Math.floorMod(soul.selected,
                soul.anchors.size())).carving;
        return Math.floorMod(soul.pumpkinStyle, 3);
    }

    /** Carving of the given eye, falling back to the current selection. */
    public static int selectedEyeCarving(class_3222 player, UUID selected) {
        var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        if (HollowHarvestStore.assignEyeCarvings(soul))
            HollowHarvestStore.get(player.method_5682()).method_80();
        if (selected != null) {
            for (var anchor : soul.anchors) if (selected.equals(anchor.marker)) return anchor.carving;
            for (var host : soul.hosts) if (selected.equals(host.entity)) return host.carving;
        }
        return selectedEyeCarving(player);
    }

    /** Borrows the given owned pumpkin, host or lantern eye. */
    public static String watchTarget(class_3222 player, UUID id) {
        if (!active(player)) return "Resume the Hollow Harvest before borrowing an eye.";
        if (id == null || player.method_5765() || player.method_6113())
            return "Leave your mount or bed before borrowing an eye.";
        var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        pruneAnchors(player, soul);
        for (int i = 0; i < soul.anchors.size(); i++) {
            var anchor = soul.anchors.get(i); if (!anchor.marker.equals(id)) continue;
            if (!validEye(player, anchor)) return "That pumpkin is not loaded in this dimension within " + WATCH_RANGE + " blocks.";
            soul.selected = i; HollowHarvestStore.get(player.method_5682()).method_80();
            beginWatching(player, id);
            return "Borrowed Pumpkin " + (i + 1) + ". Shift + primary cycles; open the menu to return.";
        }
        for (var hostRecord : soul.hosts) {
            if (!hostRecord.entity.equals(id)) continue;
            class_1308 host = validHost(player, hostRecord);
            if (host == null) return "That owned masked host is not available within " + WATCH_RANGE + " blocks.";
            // The host's current target is cleared with the same call hostTick uses to drop a
            // protected target, and the host's navigation is called too, so the host waits for the
            // player's input.
            beginWatching(player, id); host.method_5980(null); host.method_5942().method_6340();
            return "Borrowed " + host.method_5477().getString() + ". Move, look, jump and attack through its mask; open the menu to return." + HollowHarvestPossession.typeHint(host);
        }
        if (HollowHarvestSpells.validLantern(player, id)) {
            beginWatching(player, id);
            return "Borrowed a Lantern Stake. It burns out ten seconds after landing.";
        }
        return "That eye is no longer yours.";
    }

    /**
     * The previous eye is closed first, so a host borrowed before is released before the new id is
     * stored.
     */
    private static void beginWatching(class_3222 player, UUID id) {
        clearWatching(player);
        WATCHING.put(player.method_5667(), id);
        player.method_18799(class_243.field_1353);
        send(player, false, "");
    }

    /**
     * Closes a watch without sending. A borrowed host that is present is released and its movement
     * inputs zeroed, while one that cannot be found is only forgotten by the possession module.
     */
    private static void clearWatching(class_3222 player) {
        UUID owner = player.method_5667();
        UUID old = WATCHING.remove(owner);
        class_1308 host = old == null ? null : findHost(player.method_5682(), old);
        if (host != null) { HollowHarvestPossession.release(host); host.method_5930(0); host.method_5938(0);
            host.method_6100(false); host.method_5942().method_6340(); }
        else if (old != null) HollowHarvestPossession.forget(old);
        // Marks the player so tick() sends one state packet; stopWatching sends at once as well.
        if (old != null) WATCH_CLOSED.add(owner);
        CONTROLS.remove(owner); CONTROL_AFTER.remove(owner); ATTACK_AFTER.remove(owner);
    }

    public static void stopWatching(class_3222 player) {
        clearWatching(player);
        send(player, false, "");
    }

    /**
     * Every read revalidates, so callers never see an eye that has become invalid since the last
     * tick.
     */
    public static UUID watchingTarget(class_3222 player) {
        validateWatching(player);
        return WATCHING.get(player.method_5667());
    }

    public static boolean borrowing(class_3222 player) { return watchingTarget(player) != null; }

    /**
     * A pumpkin is borrowable only when it is in the player's current world, loaded, within 96
     * blocks, still the eye block and not an expired trap.
     */
    private static boolean validEye(class_3222 player, HollowHarvestStore.Anchor anchor) {
        class_3218 world = world(player.method_5682(), anchor.dimension);
        if (world != player.method_51469() || !world.method_22340(anchor.pos)
            || player.method_5707(class_243.method_24953(anchor.pos)) > WATCH_RANGE * WATCH_RANGE
            || !world.method_8320(anchor.pos).method_27852(class_2246.field_10009)
            || (anchor.temporary && anchor.expires <= player.method_5682().method_30002().method_8510()))
            return false;
        class_1297 marker = world.method_14190(anchor.marker);
        // The marker must also exist, carry the anchor tag, stand loaded and in range, and lie
        // within 2 blocks of the block centre (squared distance below 4).
        return marker != null && !marker.method_31481()
            && marker.method_5752().contains("hollow_harvest.anchor")
            && world.method_22340(marker.method_24515())
            && marker.method_5858(player) <= WATCH_RANGE * WATCH_RANGE
            && marker.method_5707(class_243.method_24953(anchor.pos)) < 4;
    }

    /**
     * Returns the live host only when the stored dimension matches, the entity is a living owned
     * mob in the player's world, is loaded and within 96 blocks, and fails two further
     * entity-state checks.
     */
    private static class_1308 validHost(class_3222 player, HollowHarvestStore.Host record) {
        if (!record.dimension.equals(dimension(player.method_51469()))) return null;
        class_1297 entity = player.method_51469().method_14190(record.entity);
        if (!(entity instanceof class_1308 host) || !host.method_5805() || host.method_31481()
            || !player.method_51469().method_22340(host.method_24515())
            || host.method_5858(player) > WATCH_RANGE * WATCH_RANGE
            || !ownedHost(player, host) || host.method_5765() || host.method_5782()) return null;
        // A host only counts while it still wears its pumpkin mask.
        class_1799 head = host.method_6118(class_1304.field_6169);
        // Either of two head items counts as the mask; a host whose mask was taken off can no
        // longer be borrowed.
        return head.method_31574(class_1802.field_17519) || head.method_31574(class_1802.field_8693) ? host : null;
    }

    /** The owned host the player is currently borrowing, if it is still valid. */
    private static class_1308 watchedHost(class_3222 player) {
        UUID watching = WATCHING.get(player.method_5667());
        if (watching == null) return null;
        for (var record : HollowHarvestStore.get(player.method_5682()).player(player.method_5667()).hosts)
            if (watching.equals(record.entity)) return validHost(player, record);
        return null;
    }

    /** Only a currently borrowed owned mask may substitute client movement input. */
    public static boolean controlledHost(class_1308 host) {
        UUID owner = hostOwner(host);
        if (owner == null || host.method_5682() == null) return false;
        class_3222 player = host.method_5682().method_3760().method_14602(owner);
        return player != null && host.method_5667().equals(watchingTarget(player))
            && watchedHost(player) == host;
    }

    /** Live validity wins over every menu/client assumption. */
    private static void validateWatching(class_3222 player) {
        UUID id = WATCHING.get(player.method_5667());
        if (id == null) return;
        var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        if (!active(player) || player.method_5765() || player.method_6113()
            || (soul.anchors.stream().noneMatch(anchor -> anchor.marker.equals(id)
                && validEye(player, anchor)) && watchedHost(player) == null
                && !HollowHarvestSpells.validLantern(player, id)))
            clearWatching(player);
    }

    /** Stores the latest clamped input for the borrowed host, at most four packets per tick. */
    public static void acceptControl(class_3222 player, float forward, float sideways,
                                     float yaw, float pitch, boolean jump, boolean attack) {
        if (!Float.isFinite(forward) || !Float.isFinite(sideways) || !Float.isFinite(yaw)
            || !Float.isFinite(pitch) || !borrowing(player)) return;
        long now = player.method_5682().method_3780();
        long previous = CONTROL_AFTER.getOrDefault(player.method_5667(), 0L);
        // Example: at tick 1000 the first packet stores 8001 (1000 << 3 | 1) and the fourth stores
        // 8004; a fifth is dropped. At tick 1001 the high bits no longer match, so counting
        // restarts at 1.
        long used = (previous >> 3) == now ? (previous & 7) + 1 : 1;
        if (used > 4) return;
        CONTROL_AFTER.put(player.method_5667(), now << 3 | used);
        // Movement axes are clamped to -1..1 and pitch to -90..90, and yaw is normalised by
        // method_15393 before storage.
        CONTROLS.put(player.method_5667(), new Control(class_3532.method_15363(forward, -1.0F, 1.0F),
            class_3532.method_15363(sideways, -1.0F, 1.0F), class_3532.method_15393(yaw),
            class_3532.method_15363(pitch, -90.0F, 90.0F), jump, attack, now));
    }

    /**
     * Runs each tick for each player; without fresh input the host is held in place rather than
     * left to its own AI.
     */
    private static void controlTick(class_3222 player) {
        if (!borrowing(player)) return;
        class_1308 host = watchedHost(player);
        if (host == null) return;
        long now = player.method_5682().method_3780();
        Control input = CONTROLS.get(player.method_5667());
        // Input older than 8 ticks counts as stale, so a host stops moving shortly after the
        // client stops sending.
        if (input == null || now - input.tick() > 8) {
            HollowHarvestPossession.hold(host);
            return;
        }
        HollowHarvestPossession.drive(player, host, input.forward, input.sideways,
            input.yaw, input.pitch, input.jump, input.attack, now);
    }

    /** Tests-only: the raw watched id, without revalidation. */
    public static UUID watchingForTests(class_3222 player) {
        return WATCHING.get(player.method_5667());
    }

    /**
     * Normalises the selection into range with floorMod and writes it back to the soul without
     * saving; returns null when no anchor is left after pruning.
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

    /** Schedules a Moon Step to an owned eye; the player lands after a short delay. */
    public static String teleportEye(class_3222 player, UUID id) {
        if (player == null || player.method_5682() == null || player.method_31481()
            || player.method_5682().method_3760().method_14602(player.method_5667()) != player
            || !active(player)) return "Resume your living Hollow Harvest before manifesting.";
        if (id == null) return "Select an owned pumpkin or masked host first.";
        if (player.method_5765() || player.method_6113())
            return "Leave your mount or bed before manifesting.";
        var store = HollowHarvestStore.get(player.method_5682());
        var soul = store.player(player.method_5667());
        pruneAnchors(player, soul);
        class_2338 destination = null;
        for (var anchor : soul.anchors) {
            if (!id.equals(anchor.marker)) continue;
            if (!validEye(player, anchor))
                return "That owned pumpkin must be loaded in this realm within "
                    + WATCH_RANGE + " blocks.";
            destination = anchor.pos; break;
        }
        // Pumpkins take priority; hosts are searched only when no anchor matched the id.
        if (destination == null) for (var host : soul.hosts) {
            if (!id.equals(host.entity)) continue;
            class_1308 live = validHost(player, host);
            if (live == null) return "That owned masked host must be loaded in this realm within "
                + WATCH_RANGE + " blocks.";
            destination = live.method_24515().method_10062(); break;
        }
        if (destination == null) return "That eye is not yours.";
        long now = player.method_5682().method_30002().method_8510();
        if (soul.manifestAfter > now) return cooldown(soul.manifestAfter, now);
        int cost = HollowHarvestCrusade.cost(player, 20);
        if (soul.dread < cost) return "Moon Step needs " + cost + " dread.";
        class_3218 world = player.method_51469();
        // The landing is checked now as well as at landing time, so an eye with no room costs
        // nothing.
        class_243 safe = safeNear(world, player, destination);
        if (safe == null) return "The selected eye has no safe clear landing nearby. Your view stays unchanged.";
        // Only one pending step per player; the check comes after the landing search, so a second
        // request gets this message rather than a cooldown.
        if (STEPPING.containsKey(player.method_5667())) return "You are already stepping.";
        class_243 from = player.method_19538(); soul.dread -= cost; soul.manifestAfter = now + 400;
        // The step remembers the world key and the eye id rather than the position, so stepTick
        // can recheck the eye when the step falls due.
        store.method_80(); STEPPING.put(player.method_5667(), new Step(world.method_27983(), id, safe, cost, now + STEP_DELAY));
        // Effect 2 carries both endpoints, the player's entity id and the flag 0; hop() sends the
        // same effect with flag 1.
        HollowHarvestKit.fx(world, from, safe, 2, buffer -> { HollowHarvestKit.vec(buffer, from);
            HollowHarvestKit.vec(buffer, safe); buffer.method_10804(player.method_5628()); buffer.writeByte(0); });
        HollowHarvestKit.play(world, from, "simplyswords:distortion_arc_02",
            class_3417.field_14879, 0.7f, 0.8f);
        return "Moon Step: a storm of seeds carries you to the eye.";
    }

    /**
     * cost is kept so a failed landing can refund exactly what was charged.
     */
    private record Step(class_5321<class_1937> world, UUID eye, class_243 target, int cost, long due) {}
    private static final Map<UUID, Step> STEPPING = new HashMap<>();
    /**
     * Counts successful hops, for tests only.
     */
    private static long hops;

    public static boolean steppingForTests(class_3222 player) {
        return STEPPING.containsKey(player.method_5667());
    }

    /**
     * Resolves due Moon Steps. Each entry is removed first, and an offline player's entry is
     * simply dropped, because the disconnect handler has already refunded it.
     */
    private static void stepTick(net.minecraft.server.MinecraftServer server) {
        if (STEPPING.isEmpty()) return;
        long now = server.method_30002().method_8510();
        for (var entry : new ArrayList<>(STEPPING.entrySet())) {
            var step = entry.getValue();
            if (now < step.due()) continue;
            STEPPING.remove(entry.getKey());
            var player = server.method_3760().method_14602(entry.getKey());
            if (player == null) continue;
            var store = HollowHarvestStore.get(server);
            var soul = store.player(player.method_5667());
            var world = player.method_51469();
            class_243 target = null;
            // The step fails unless the player is still active, present, unmounted, out of bed and
            // in the world where it was cast, and the eye still validates with a safe landing.
            if (active(player) && !player.method_31481() && !player.method_5765()
                && !player.method_6113() && world.method_27983() == step.world()) {
                class_2338 destination = null;
                for (var anchor : soul.anchors)
                    if (step.eye().equals(anchor.marker) && validEye(player, anchor)) { destination = anchor.pos; break; }
                if (destination == null) for (var host : soul.hosts)
                    if (step.eye().equals(host.entity)) { class_1308 live = validHost(player, host);
                        // The break follows the first host record with a matching id, whether or
                        // not that host still validates.
                        if (live != null) destination = live.method_24515().method_10062(); break; }
                if (destination != null) target = safeNear(world, player, destination);
            }
            if (target == null) {
                // Failure refunds the cost without the 100 cap and clears the cooldown, so the
                // player can try again at once.
                soul.dread += step.cost(); soul.manifestAfter = now; store.method_80();
                player.method_7353(class_2561.method_43470("The Moon Step faltered; your dread was returned.")
                    .method_27694(style -> style.method_36139(0xF59B42)), true);
                send(player, false, ""); continue;
            }
            // The watch closes before the teleport; the player keeps their own rotation, and
            // motion and fall state are cleared on arrival.
            stopWatching(player); restoreBody(player);
            player.method_14251(world, target.field_1352, target.field_1351, target.field_1350, player.method_36454(), player.method_36455());
            player.method_18799(class_243.field_1353); player.field_6037 = true; player.field_6017 = 0;
            HollowHarvestKit.play(world, target, "simplyswords:distortion_arc_02",
                class_3417.field_14879, 0.8f, 1.05f);
        }
    }

    /**
     * Hops from the borrowed pumpkin to the eligible anchor with the given index. Eligible anchors
     * are those in the player's dimension, loaded and within range, counted in list order
     * including the current one.
     */
    private static String hop(class_3222 player, int index) {
        UUID from = WATCHING.get(player.method_5667());
        if (from == null) return "Borrow a pumpkin eye before hopping.";
        var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        pruneAnchors(player, soul); var world = player.method_51469();
        HollowHarvestStore.Anchor old = null, target = null; int seen = 0, targetIndex = 0;
        for (int i = 0; i < soul.anchors.size(); i++) {
            var anchor = soul.anchors.get(i); if (anchor.marker.equals(from)) old = anchor;
            if (!(anchor.dimension.equals(dimension(world)) && world.method_22340(anchor.pos) &&
                player.method_5707(class_243.method_24953(anchor.pos)) <= WATCH_RANGE * WATCH_RANGE)) continue;
            // Example: anchors [A in another dimension, B, C] with index 1 pick C, because B is
            // eligible index 0.
            if (seen++ == index) { target = anchor; targetIndex = i; }
        }
        // The current eye must be a pumpkin, and hopping onto the same pumpkin is refused.
        if (old == null) return "Hop from a pumpkin eye."; if (target == null || target == old)
            return "That lantern has gone out.";
        String result = watchTarget(player, target.marker);
        // watchTarget may refuse; its message is returned as is and no effects play.
        if (!target.marker.equals(WATCHING.get(player.method_5667()))) return result;
        class_243 departure = class_243.method_24953(old.pos).method_1031(0, 0.15, 0);
        class_243 arrival = class_243.method_24953(target.pos).method_1031(0, 0.15, 0);
        hops++;
        HollowHarvestKit.fx(world, departure, arrival, 2, buffer -> { HollowHarvestKit.vec(buffer, departure);
            HollowHarvestKit.vec(buffer, arrival); buffer.method_10804(player.method_5628()); buffer.writeByte(1); });
        HollowHarvestKit.play(world, arrival, "simplyswords:distortion_arc_01",
            class_3417.field_15238, 0.5f, 1.3f);
        return "Hopped to Pumpkin " + (targetIndex + 1) + ".";
    }

    /** Tests-only: number of hops performed. */
    public static long hopCountForTests() { return hops; }

    /**
     * Finds a safe standing point near a block. Rings of radius 0, 1 and 2 are tried in turn, with
     * feet one to three blocks above the block inside each ring, giving 1 + 8 + 16 = 25 columns
     * and 75 candidates in all.
     */
    public static class_243 safeNear(class_3218 world, class_3222 player, class_2338 anchor) {
        for (int radius = 0; radius <= 2; radius++) for (int y = 0; y <= 2; y++)
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
                // Only the ring's edge is visited for radius > 0, so inner columns already tried
                // at a smaller radius are not checked again.
                if (radius > 0 && Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                class_2338 feet = anchor.method_10069(x, y + 1, z);
                if (!world.method_22340(feet) || !world.method_22340(feet.method_10084()) ||
                    !world.method_24794(feet) || !world.method_24794(feet.method_10084()) ||
                    !world.method_8621().method_11952(feet) ||
                    !world.method_8316(feet).method_15769() || !world.method_8316(feet.method_10084()).method_15769()) continue;
                class_2338 floor = feet.method_10074();
                if (!world.method_22340(floor) || !world.method_8320(floor).method_26212(world, floor)) continue;
                class_243 candidate = class_243.method_24955(feet);
                // The player's box is moved to the candidate and shrunk by 0.001 so that touching
                // a neighbouring block does not count as a collision.
                class_238 boxPosition = player.method_5829().method_997(candidate.method_1020(player.method_19538())).method_1011(0.001);
                // The eye sits on supported ground, while the collision box occupies the
                // column immediately above it.
                if (!world.method_8621().method_11966(boxPosition)
                    || boxPosition.field_1322 < world.method_31607() || boxPosition.field_1325 > world.method_31600()) continue;
                boolean loaded = true;
                // All four bottom and top corners of the box must lie in loaded positions before
                // the collision queries run.
                for (double boxX : new double[] { boxPosition.field_1323, boxPosition.field_1320 })
                    for (double boxZ : new double[] { boxPosition.field_1321, boxPosition.field_1324 })
                        if (!world.method_22340(class_2338.method_49637(boxX, boxPosition.field_1322, boxZ))
                            || !world.method_22340(class_2338.method_49637(boxX, boxPosition.field_1325, boxZ)))
                            loaded = false;
                // The spot is rejected if the box hits any block shape or any other entity.
                if (!loaded || world.method_20812(null, boxPosition).iterator().hasNext()
                    || !world.method_20743(player, boxPosition).isEmpty()) continue;
                return candidate;
            }
        return null;
    }

    /**
     * Centre for Root and Fear: the selected pumpkin when it is in the player's dimension, loaded
     * and within range, else the player's own position.
     */
    private static class_243 eyeCenter(class_3222 player) {
        HollowHarvestStore.Anchor anchor = selectedAnchor(player);
        if (anchor == null || !anchor.dimension.equals(dimension(player.method_51469()))
            || !player.method_51469().method_22340(anchor.pos)
            || player.method_5707(class_243.method_24953(anchor.pos)) > WATCH_RANGE * WATCH_RANGE)
            return player.method_19538();
        return class_243.method_24953(anchor.pos);
    }

    /**
     * Gallows Root: seizes up to PIN prey within 8 blocks of the eye centre, charges dread, and
     * queues a burst PATCH_TICKS later.
     */
    private static String root(class_3222 player) {
        var store = HollowHarvestStore.get(player.method_5682()); var soul = store.player(player.method_5667());
        long now = player.method_5682().method_30002().method_8510();
        if (soul.rootAfter > now) return cooldown(soul.rootAfter, now);
        // The scaled cost is computed here and again when charging, so both uses go through the
        // same HollowHarvestCrusade.cost call.
        if (soul.dread < HollowHarvestCrusade.cost(player, 22)) return "Gallows Root needs " + HollowHarvestCrusade.cost(player, 22) + " dread.";
        class_243 center = eyeCenter(player); var found = targets(player, center, 8, PIN);
        if (found.isEmpty()) return "No unprotected prey is close enough to the selected eye.";
        for (var target : found) {
            // Both effects are applied with the player as their source, the first for 40 ticks at
            // amplifier 3 and the second for 80 ticks.
            target.method_37222(new class_1293(class_1294.field_5909, 40, 3, false, true), player);
            target.method_37222(new class_1293(class_1294.field_5911, 80, 0, false, true), player);
        }
        class_3218 world = player.method_51469();
        // The patch stores an immutable copy of the targets; past the cap the root still lands but
        // never bursts.
        if (PATCHES.size() < PATCH_CAP)
            PATCHES.add(new Patch(player.method_5667(), world, center, List.copyOf(found), now + PATCH_TICKS));
        soul.dread -= HollowHarvestCrusade.cost(player, 22); soul.rootAfter = now + 280; store.method_80();
        // Effect 3 carries the centre, the target count, each target's entity id and the delay, so
        // the client can show the seize and the burst together.
        HollowHarvestKit.fx(world, center, 3, buffer -> { HollowHarvestKit.vec(buffer, center);
            buffer.method_10804(found.size()); for (var target : found) buffer.method_10804(target.method_5628());
            buffer.method_10804(PATCH_TICKS); });
        world.method_8396(null, class_2338.method_49638(center), class_3417.field_28601, class_3419.field_15248, 1, 0.55f);
        return "Pumpkin vines seize " + found.size() + " creature" + (found.size() == 1 ? "" : "s") + "; the patch bursts in two seconds.";
    }

    /** Bursts each vine patch once due, hitting targets that are still valid enemies nearby. */
    private static void patchTick(net.minecraft.server.MinecraftServer server) {
        if (PATCHES.isEmpty()) return;
        long now = server.method_30002().method_8510();
        for (Patch patch : List.copyOf(PATCHES)) {
            if (patch.due() > now) continue; PATCHES.remove(patch);
            var player = server.method_3760().method_14602(patch.owner());
            if (player == null || !active(player) || player.method_51469() != patch.world()) continue;
            var world = patch.world();
            for (var target : patch.targets()) {
                // Each snapshot target is rechecked: present, alive, in the same world, within 24
                // blocks of the centre (squared 576) and still an enemy of the owner.
                if (target.method_31481() || !target.method_5805() || target.method_37908() != world
                    || target.method_5707(patch.center()) > 24 * 24
                    || !HollowHarvestKit.enemy(player, target)) continue;
                // 3 damage, and the follow-up effect is applied only if the damage went through;
                // particles and sound play either way.
                if (target.method_5643(HollowHarvestKit.hurt(player), 3.0F))
                    target.method_37222(new class_1293(class_1294.field_5909, 40, 1, false, true), player);
                world.method_14199(new class_2388(class_2398.field_11217, class_2246.field_10261
                    .method_9564()), target.method_23317(), target.method_23318() + 0.3, target.method_23321(), 9, 0.25, 0.2, 0.25, 0.05);
                HollowHarvestKit.play(world, target.method_19538(), "simplyswords:object_impact_thud",
                    class_3417.field_15215, 0.6f, 0.8f);
            }
        }
    }

    /**
     * All-Faces Scream: up to 10 targets within 10 blocks of the eye centre receive three effects
     * and a fear pushing away from a point 0.75 above the centre, for base cost 25 and a 360-tick
     * cooldown.
     */
    private static String fear(class_3222 player) {
        var store = HollowHarvestStore.get(player.method_5682()); var soul = store.player(player.method_5667());
        long now = player.method_5682().method_30002().method_8510();
        if (soul.fearAfter > now) return cooldown(soul.fearAfter, now);
        if (soul.dread < HollowHarvestCrusade.cost(player, 25)) return "All-Faces Scream needs " + HollowHarvestCrusade.cost(player, 25) + " dread.";
        class_243 center = eyeCenter(player); var found = targets(player, center, 10, 10);
        if (found.isEmpty()) return "No unprotected mind is close enough to hear the selected eye.";
        class_3218 world = player.method_51469();
        for (var target : found) {
            target.method_37222(new class_1293(class_1294.field_38092, 60, 0, false, true), player);
            target.method_37222(new class_1293(class_1294.field_5911, 120, 1, false, true), player);
            target.method_37222(new class_1293(class_1294.field_5912, 120, 0, false, false), player);
            HollowHarvestFear.applyFrom(player, target, 80, 0, center.method_1031(0, 0.75, 0));
        }
        soul.dread -= HollowHarvestCrusade.cost(player, 25); soul.fearAfter = now + 360; store.method_80();
        class_243 mouth = center.method_1031(0, 0.3, 0);
        HollowHarvestKit.fx(world, mouth, 4, buffer -> { HollowHarvestKit.vec(buffer, mouth);
            buffer.method_10804(found.size()); for (var target : found) buffer.method_10804(target.method_5628()); });
        HollowHarvestKit.play(world, center, "simplyswords:devourer_mass_bellow_variation_01",
            class_3417.field_14958, 1, 0.55f);
        return "A hundred faces scream at " + found.size() + " hostile mind" + (found.size() == 1 ? "" : "s") + ".";
    }

    /**
     * Always searches the player's current world, even when the centre is a pumpkin's position.
     */
    private static List<class_1309> targets(class_3222 player, class_243 center, double range, int max) {
        return HollowHarvestKit.enemies(player, player.method_51469(), center, range, max);
    }

    /**
     * Flips whether the selected permanent pumpkin lures hosts; temporary traps are refused.
     */
    private static String toggleLure(class_3222 player) {
        var store = HollowHarvestStore.get(player.method_5682()); var anchor = selectedAnchor(player);
        if (anchor == null) return "No pumpkin eye is selected."; if (anchor.temporary) return "A false face is a trap, not a host lure.";
        anchor.lure = !anchor.lure; store.method_80(); return "Eye " + (store.player(player.method_5667()).selected + 1) + " lure: " + (anchor.lure ? "awake" : "sleeping") + ".";
    }

    /**
     * Hosts are appended in possess(), so index 0 is the oldest binding.
     */
    private static String releaseOldest(class_3222 player) {
        var store = HollowHarvestStore.get(player.method_5682()); var soul = store.player(player.method_5667());
        if (soul.hosts.isEmpty()) return "No Masked Host is bound.";
        var removed = soul.hosts.remove(0); releaseHost(player.method_5682(), removed.entity); store.method_80();
        return "The oldest mask cracks; its host is free.";
    }

    /**
     * Option 11 swaps with an existing scarecrow or summons one when none exists; option 12 always
     * tries to summon.
     */
    private static String effigy(class_3222 player, boolean swap) {
        return effigyAction(player, swap, null);
    }

    private record EffigySummon(String message, HollowHarvestStore.Effigy record) {
        boolean succeeded() { return record != null; }
    }

    /**
     * Pruning runs first with the owner treated as active, so expired or missing scarecrows do not
     * block a summon or become swap targets.
     */
    private static String effigyAction(class_3222 player, boolean swap, class_243 forcedSite) {
        var store = HollowHarvestStore.get(player.method_5682());
        var soul = store.player(player.method_5667());
        pruneEffigies(player.method_5682(), soul, true);
        if (!swap && !soul.effigies.isEmpty()) return swapEffigy(player, soul, soul.effigies.get(0));
        return summonEffigy(player, soul, false, forcedSite).message();
    }

    /**
     * rescue skips the cooldown, the cost and the two-scarecrow refusal; with two standing, the
     * oldest is replaced once the new one is up.
     */
    private static EffigySummon summonEffigy(class_3222 player, HollowHarvestStore.Soul soul,
            boolean rescue, class_243 forcedSite) {
        long now = player.method_5682().method_30002().method_8510();
        if (!rescue && soul.effigyAfter > now)
            return new EffigySummon(cooldown(soul.effigyAfter, now), null);
        if (!rescue && soul.dread < HollowHarvestCrusade.cost(player, 18))
            return new EffigySummon("Decoy Scarecrow needs "
                + HollowHarvestCrusade.cost(player, 18) + " dread.", null);
        HollowHarvestStore.Effigy replaced = null;
        if (soul.effigies.size() >= 2) {
            if (!rescue) return new EffigySummon("Two Decoy Scarecrows already stand for you.", null);
            replaced = soul.effigies.get(0);
        }
        class_243 site = forcedSite;
        if (site == null) {
            class_239 hit = player.method_5745(16, 1, false);
            if (!(hit instanceof class_3965 block) || hit.method_17783() != class_239.class_240.field_1332)
                return new EffigySummon("Aim at supported loaded ground within 16 blocks.", null);
            // Aimed summons use the position derived from the struck block and hit side, and must
            // pass validEffigySite; a forced site skips that check but not the loaded and border
            // check below.
            class_2338 support = block.method_17777().method_10093(block.method_17780());
            site = class_243.method_24955(support);
            if (!validEffigySite(player.method_51469(), support))
                return new EffigySummon("The scarecrow needs two clear blocks above solid ground.", null);
        }
        class_3218 world = player.method_51469();
        class_2338 feetPos = class_2338.method_49638(site);
        if (!world.method_22340(feetPos) || !world.method_8621().method_11952(feetPos))
            return new EffigySummon("The scarecrow cannot stand outside the loaded world.", null);
        class_1309 effigy = createEffigy(world, site);
        effigy.method_5780(EFFIGY_TAG);
        effigy.method_5780(ownerTag(player.method_5667()));
        // Spawned at the full 40 health; later loads use the health stored in the record.
        configureEffigy(effigy, 40.0F);
        effigy.method_36456(player.method_36454()); effigy.method_5847(player.method_36454()); effigy.method_5636(player.method_36454());
        effigy.method_5665(class_2561.method_43470("Decoy Scarecrow")
            .method_27694(style -> style.method_36139(0xD46A1F)));
        effigy.method_5880(true);
        var record = new HollowHarvestStore.Effigy();
        record.entity = effigy.method_5667(); record.dimension = dimension(world);
        // The scarecrow lasts 500 ticks (25 seconds, as the message says).
        record.pos = feetPos.method_10062(); record.expires = now + 500;
        // The record is added before spawning, because entityLoaded discards any owner-tagged
        // scarecrow with no record, and spawning fires that load hook.
        soul.effigies.add(record);
        if (!world.method_8649(effigy)) {
            soul.effigies.remove(record); effigy.method_31472();
            return new EffigySummon("The scarecrow could not take shape.", null);
        }
        // An armor stand gets block displays for its pumpkin head, body, hay arms and post.
        if (effigy instanceof class_1531)
            for (String block : new String[] { "minecraft:carved_pumpkin", "minecraft:brown_wool",
                    "minecraft:hay_block", "minecraft:dark_oak_planks" }) {
                class_1297 part = display(world, site, block, record.entity);
                // If any part fails, the whole scarecrow and its parts made so far are removed
                // through removeEffigy.
                if (part == null) {
                    removeEffigy(player.method_5682(), soul, record, false);
                    return new EffigySummon("The scarecrow could not take shape.", null);
                }
                record.visuals.add(part.method_5667());
            }
        // The replaced scarecrow is removed only after the new one fully exists, so a failed
        // rescue leaves the old one standing.
        if (replaced != null) removeEffigy(player.method_5682(), soul, replaced, false);
        if (!rescue) { soul.dread -= HollowHarvestCrusade.cost(player, 18);
            soul.effigyAfter = now + 400; }
        HollowHarvestStore.get(player.method_5682()).method_80();
        world.method_14199(class_2398.field_28802, site.field_1352, site.field_1351 + 1, site.field_1350, 8, 0.5, 0.4, 0.5, 0);
        world.method_8396(null, feetPos, class_3417.field_14718, class_3419.field_15248, 1, 0.65f);
        return new EffigySummon(rescue ? "The fatal blow finds straw."
            : "A Decoy Scarecrow stands for 25 seconds. Five hits and it bursts into grave stakes. Invoke it again to swap.",
            record);
    }

    /**
     * Requires a loaded position inside the border, two clear blocks stacked on a solid floor, and
     * no fluid at the feet.
     */
    private static boolean validEffigySite(class_3218 world, class_2338 pos) {
        return world.method_22340(pos) && world.method_8621().method_11952(pos)
            && world.method_8320(pos).method_26215()
            && world.method_8320(pos.method_10084()).method_26215()
            && world.method_8316(pos).method_15769()
            && world.method_8320(pos.method_10074()).method_26212(world, pos.method_10074());
    }

    /**
     * The registry entry is used only when it makes a living entity that implements
     * HollowHarvestEffigyAccess; otherwise that entity is discarded and a class_1531 is made at
     * the site.
     */
    static class_1309 createEffigy(class_3218 world, class_243 site) {
        // Uses the Target Dummy mod's dummy when it supports effigy access, else an armor stand.
        class_1299<?> type = class_7923.field_41177.method_17966(
            new class_2960("dummmmmmy", "target_dummy")).orElse(null);
        class_1297 entity = type == null ? null : type.method_5883(world);
        class_1309 result;
        if (entity instanceof class_1309 living && entity instanceof HollowHarvestEffigyAccess) {
            result = living;
        } else {
            if (entity != null) entity.method_31472();
            result = new class_1531(world, site.field_1352, site.field_1351, site.field_1350);
        }
        result.method_33574(site);
        return result;
    }

    /**
     * Sets a base of 40 max health, clamps current health to 0..40, puts the mask on the head, and
     * for mobs sets every equipment slot's value to 0. Runs both on summon and on each later load.
     */
    static void configureEffigy(class_1309 effigy, float healthLimit) {
        class_1324 maxHealth = effigy.method_5996(class_5134.field_23716);
        if (maxHealth != null) maxHealth.method_6192(40.0);
        effigy.method_5684(false); effigy.method_5875(true);
        effigy.method_6033(Math.max(0.0F, Math.min(40.0F, healthLimit)));
        effigy.method_5673(class_1304.field_6169, new class_1799(class_1802.field_17519));
        if (effigy instanceof class_1308 mob) {
            mob.method_5977(true); mob.method_5971(); mob.method_5952(false);
            for (class_1304 slot : class_1304.values())
                mob.method_5946(slot, 0);
        }
        if (effigy instanceof class_1531 stand) {
            stand.method_6907(false); stand.method_6913(true);
        }
    }

    /**
     * Spawns one block-display part from NBT, tagged as a visual with its parent's dashless UUID,
     * placed at an offset chosen from the block id.
     */
    private static class_1297 display(class_3218 world, class_243 base, String blockId, UUID effigyId) {
        class_2487 data = new class_2487();
        data.method_10582("id", "minecraft:block_display");
        class_2487 state = new class_2487(); state.method_10582("Name", blockId);
        data.method_10566("block_state", state);
        class_1297 display = class_1299.method_17842(data, world, entity -> {
            entity.method_5780(VISUAL_TAG);
            entity.method_5780("hollow_harvest.effigy_parent." + effigyId.toString().replace("-", ""));
            return entity;
        });
        if (display == null) return null;
        // Parts are classified by substring: pumpkin, wool, hay, and anything else as the post.
        // Example: with base (10, 64, 10), the pumpkin head lands at (9.5, 65.65, 9.5).
        int part = blockId.contains("pumpkin") ? 0 : blockId.contains("wool") ? 1
            : blockId.contains("hay") ? 2 : 3;
        class_243 offset = switch (part) {
            case 0 -> new class_243(-0.5, 1.65, -0.5);
            case 1 -> new class_243(-0.42, 0.75, -0.28);
            case 2 -> new class_243(-0.95, 1.05, -0.18);
            default -> new class_243(-0.36, 0.0, -0.25);
        };
        display.method_33574(base.method_1019(offset));
        // A part outside loaded space or the border is discarded and reported as null, which makes
        // summonEffigy abandon the scarecrow.
        if (!world.method_22340(display.method_24515()) || !world.method_8621().method_11952(display.method_24515())) {
            display.method_31472(); return null;
        }
        display.method_5875(true); display.method_5684(true);
        return world.method_8649(display) ? display : null;
    }

    /** Swaps the player with their scarecrow, moving its display parts along. */
    private static String swapEffigy(class_3222 player, HollowHarvestStore.Soul soul,
            HollowHarvestStore.Effigy record) {
        // Scarecrow Swap shares the effigyAfter cooldown with summoning, costs base 10, and resets
        // the cooldown to 160 ticks.
        long now = player.method_5682().method_30002().method_8510();
        if (soul.effigyAfter > now) return cooldown(soul.effigyAfter, now);
        if (soul.dread < HollowHarvestCrusade.cost(player, 10))
            return "Scarecrow Swap needs " + HollowHarvestCrusade.cost(player, 10) + " dread.";
        class_3218 world = world(player.method_5682(), record.dimension);
        if (world != player.method_51469() || !world.method_22340(record.pos))
            return "Your Decoy Scarecrow must be loaded in this dimension.";
        class_1297 base = world.method_14190(record.entity);
        if (!(base instanceof class_1309 effigy) || !player.method_5667().equals(effigyOwner(base)))
            return "Your Decoy Scarecrow has fallen.";
        // The player lands on a safe point near the scarecrow, and their own current spot must be
        // a valid scarecrow site, since the scarecrow moves there.
        class_243 where = safePlayerPoint(world, player, effigy.method_19538());
        class_2338 oldFeet = player.method_24515();
        if (where == null || !validEffigySite(world, oldFeet))
            return "Both sides of the exchange need safe loaded footing.";
        // delta is the player's old position minus the scarecrow's, applied to each part so they
        // keep their offsets. Example: scarecrow at (0, 64, 0) and player at (5, 64, 0) give delta
        // (5, 0, 0).
        class_243 old = player.method_19538(), delta = old.method_1020(effigy.method_19538());
        player.method_14251(world, where.field_1352, where.field_1351, where.field_1350, player.method_36454(), player.method_36455());
        player.method_18799(class_243.field_1353); player.field_6037 = true; player.field_6017 = 0;
        moveEffigy(world, record, old, delta); record.pos = oldFeet.method_10062();
        soul.dread -= HollowHarvestCrusade.cost(player, 10); soul.effigyAfter = now + 160;
        HollowHarvestStore.get(player.method_5682()).method_80();
        ring(world, old.method_1031(0, 1, 0), class_2398.field_22246, 18, 1);
        return "You trade places with your Decoy Scarecrow.";
    }

    /**
     * Looks at the raw point's column and then all nine columns at the same height, the centre
     * being tried twice. A column needs solid floor, no fluid, and room for the player's box
     * shrunk by 0.001.
     */
    private static class_243 safePlayerPoint(class_3218 world, class_3222 player, class_243 raw) {
        for (int radius = 0; radius <= 1; radius++) for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++) {
                class_2338 feet = class_2338.method_49638(raw).method_10069(x, 0, z);
                if (!world.method_22340(feet) || !world.method_8320(feet.method_10074()).method_26212(world, feet.method_10074())
                    || !world.method_8316(feet).method_15769()) continue;
                class_243 point = class_243.method_24955(feet); class_238 at = player.method_5829()
                    .method_997(point.method_1020(player.method_19538())).method_1011(0.001);
                if (world.method_8587(player, at)) return point;
            }
        return null;
    }

    private static void moveEffigy(class_3218 world, HollowHarvestStore.Effigy record,
                                   class_243 target, class_243 delta) {
        // Parts that are not found in this world are left where they are; only the base goes to
        // the target and the parts move by delta.
        class_1297 base = world.method_14190(record.entity); if (base != null) base.method_33574(target);
        for (UUID visual : record.visuals) {
            class_1297 part = world.method_14190(visual);
            if (part != null) part.method_33574(part.method_19538().method_1019(delta));
        }
    }

    /**
     * Example: 78210f7a-386d-4cba-9562-7af594fe0001 becomes
     * hollow_harvest.owner.78210f7a386d4cba95627af594fe0001.
     */
    private static String ownerTag(UUID owner) { return OWNER_PREFIX + owner.toString().replace("-", ""); }

    /**
     * The first owner tag that parses wins; malformed tags are skipped rather than rejecting the
     * entity.
     */
    public static UUID effigyOwner(class_1297 entity) {
        if (entity == null || !entity.method_5752().contains(EFFIGY_TAG)) return null;
        for (String tag : entity.method_5752()) {
            if (!tag.startsWith(OWNER_PREFIX)) continue;
            try { return parseOwner(tag.substring(OWNER_PREFIX.length())); }
            catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    /**
     * Reinserts dashes in 8-4-4-4-12 groups; a string that is not 32 hex digits is passed on
     * unchanged, and UUID.fromString then either accepts it or throws IllegalArgumentException,
     * which callers catch.
     */
    private static UUID parseOwner(String raw) {
        return UUID.fromString(raw.replaceFirst("([0-9a-fA-F]{8})([0-9a-fA-F]{4})"
            + "([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{12})", "$1-$2-$3-$4-$5"));
    }

    /**
     * Returns the health recorded for this scarecrow, or 40 when no record of its owner names it.
     */
    public static float effigyHealthLimit(class_1297 entity) {
        MinecraftServer server = entity.method_5682(); UUID owner = effigyOwner(entity);
        var soul = server == null || owner == null ? null
            : HollowHarvestStore.get(server).players.get(owner);
        if (soul != null) for (var record : soul.effigies)
            if (record.entity.equals(entity.method_5667())) return record.health;
        return 40.0F;
    }

    /** Removes a scarecrow together with its record, or discards it if no record claims it. */
    public static void retireEffigy(class_1309 effigy) {
        MinecraftServer server = effigy.method_5682(); UUID owner = effigyOwner(effigy);
        var soul = server == null || owner == null ? null
            : HollowHarvestStore.get(server).players.get(owner);
        if (soul != null) for (var record : List.copyOf(soul.effigies))
            if (record.entity.equals(effigy.method_5667())) {
                removeEffigy(server, soul, record, false);
                HollowHarvestStore.get(server).method_80();
                return;
            }
        // Reached only when no record claims the entity, so it is discarded without touching any
        // soul.
        effigy.method_31472();
    }

    /** Removes every scarecrow the owner has standing. */
    private static void retireEffigies(net.minecraft.server.MinecraftServer server, UUID owner) {
        var soul = HollowHarvestStore.get(server).players.get(owner);
        // ownerActive false makes pruneEffigies remove every record the soul has.
        if (soul != null) pruneEffigies(server, soul, false);
    }

    public static boolean damageEffigy(class_1531 stand, class_1282 source, float amount) {
        return damageEffigy((class_1309) stand, source, amount);
    }

    /**
     * Returns false only for an entity without an owner tag; every other path returns true, even
     * when nothing is applied.
     */
    public static boolean damageEffigy(class_1309 effigy, class_1282 source, float amount) {
        UUID owner = effigyOwner(effigy);
        if (owner == null) return false;
        MinecraftServer server = effigy.method_5682(); if (server == null) return true;
        var store = HollowHarvestStore.get(server); var soul = store.players.get(owner);
        if (soul == null) { effigy.method_31472(); return true; }
        HollowHarvestStore.Effigy record = soul.effigies.stream()
            .filter(candidate -> candidate.entity.equals(effigy.method_5667())).findFirst().orElse(null);
        if (record == null) { effigy.method_31472(); return true; }
        // Non-finite or non-positive amounts change nothing.
        if (!Float.isFinite(amount) || amount <= 0) return true;
        // Health drops from the lower of the record and the live value, floored at 0. Example: 40
        // recorded, 40 live and 6 damage give 34.
        record.health = Math.max(0, Math.min(record.health, effigy.method_6032()) - amount);
        // Only damage with an attacking entity counts as a hit, so five such hits burst the
        // scarecrow however much health is left.
        if (source.method_5529() != null) record.hits = Math.min(DECOY_HITS, record.hits + 1);
        effigy.method_6033(record.health); store.method_80();
        if (record.health <= 0 || record.hits >= DECOY_HITS) {
            class_1297 attacker = source.method_5529();
            burstEffigy(server, owner, soul, record, attacker);
            return true;
        }
        effigy.method_37908().method_8396(null, effigy.method_24515(), class_3417.field_14897, class_3419.field_15251, 0.8f, 0.7f);
        return true;
    }

    /**
     * Bursts a scarecrow: if its spot is loaded, enemies within 5 blocks take stake damage while
     * the owner is active, and nearby hosts turn on a living attacker. The record is removed in
     * every case.
     */
    private static void burstEffigy(net.minecraft.server.MinecraftServer server, UUID owner,
                                    HollowHarvestStore.Soul soul,
                                    HollowHarvestStore.Effigy record, class_1297 attacker) {
        class_3218 world = world(server, record.dimension);
        var player = server.method_3760().method_14602(owner);
        if (world != null && world.method_22340(record.pos)) {
            class_243 center = class_243.method_24955(record.pos).method_1031(0, 1, 0);
            if (player != null && active(player))
                for (var hit : HollowHarvestKit.enemies(player, world, center, 5, 10))
                    hit.method_5643(HollowHarvestKit.stake(player), 5);
            HollowHarvestKit.fx(world, center, 6, buffer -> HollowHarvestKit.vec(buffer, center));
            HollowHarvestKit.play(world, center, "simplyswords:object_impact_thud_repeat",
                class_3417.field_15104, 1, 0.8f);
            world.method_8396(null, record.pos, class_3417.field_15215, class_3419.field_15251, 0.8f, 0.6f);
            if (attacker instanceof class_1309 living)
                for (var hostRecord : soul.hosts) {
                    class_1308 host = findHost(server, hostRecord.entity);
                    // Hosts within 12 blocks (squared 144) of the burst target the attacker unless
                    // it is protected for the owner.
                    if (host != null && host.method_5707(center) <= 144
                        && !protectedTarget(owner, server, living))
                        host.method_5980(living);
                }
        }
        removeEffigy(server, soul, record, false); HollowHarvestStore.get(server).method_80();
    }

    /**
     * Deletes a scarecrow record. Loaded pieces are discarded only when their tags prove
     * ownership, and any piece that cannot be found now is remembered in retiredEffigyParts for
     * entityLoaded.
     */
    private static void removeEffigy(net.minecraft.server.MinecraftServer server,
                                     HollowHarvestStore.Soul soul,
                                     HollowHarvestStore.Effigy record, boolean burst) {
        class_3218 world = world(server, record.dimension);
        boolean loaded = world != null && world.method_22340(record.pos);
        // Parts that are not loaded now are remembered and discarded when they next load.
        if (loaded) {
            class_1297 base = world.method_14190(record.entity);
            if (base == null) soul.retiredEffigyParts.add(record.entity);
            else if (Objects.equals(ownerFromSoul(server, soul), effigyOwner(base))) {
                base.method_31472();
            }
            for (UUID visualId : record.visuals) {
                class_1297 visual = world.method_14190(visualId);
                if (visual == null) { soul.retiredEffigyParts.add(visualId); continue; }
                if (visual.method_5752().contains(VISUAL_TAG)
                    && visual.method_5752().contains("hollow_harvest.effigy_parent."
                        + record.entity.toString().replace("-", "")))
                    visual.method_31472();
            }
        } else {
            soul.retiredEffigyParts.add(record.entity);
            soul.retiredEffigyParts.addAll(record.visuals);
        }
        soul.effigies.remove(record);
    }

    /**
     * Per-tick upkeep for one soul's scarecrows; returns how many mobs were turned onto them.
     */
    private static int pruneEffigies(net.minecraft.server.MinecraftServer server,
                                     HollowHarvestStore.Soul soul, boolean ownerActive) {
        int focusedMobs = 0;
        long now = server.method_30002().method_8510(); UUID owner = ownerFromSoul(server, soul);
        class_3222 ownerPlayer = owner == null ? null
            : server.method_3760().method_14602(owner);
        for (var record : List.copyOf(soul.effigies)) {
            class_3218 world = world(server, record.dimension);
            // Records are removed when the owner is inactive, the time is up, or the online owner
            // has left the scarecrow's dimension.
            if (!ownerActive || record.expires <= now || (ownerPlayer != null
                && !record.dimension.equals(dimension(ownerPlayer.method_51469())))) {
                removeEffigy(server, soul, record, false);
                HollowHarvestStore.get(server).method_80(); continue;
            }
            // Unloaded scarecrows are skipped and kept until they load or expire.
            if (world == null || !world.method_22340(record.pos)) continue;
            class_1297 entity = world.method_14190(record.entity);
            if (!(entity instanceof class_1309 effigy) || !Objects.equals(owner, effigyOwner(entity))) {
                removeEffigy(server, soul, record, false); HollowHarvestStore.get(server).method_80(); continue;
            }
            // The lower of the recorded and live health wins on both sides, so healing never
            // restores a scarecrow; at 0 it bursts with no attacker.
            float inscribed = Math.min(record.health, effigy.method_6032());
            if (effigy.method_6032() != inscribed) effigy.method_6033(inscribed);
            if (inscribed != record.health) { record.health = inscribed; HollowHarvestStore.get(server).method_80(); }
            if (inscribed <= 0) { burstEffigy(server, owner, soul, record, null); continue; }
            // Draw nearby hostiles onto the scarecrow.
            List<class_1308> nearby = new ArrayList<>();
            // At most 8 mobs within 12 blocks of the scarecrow's box that are not scarecrows
            // themselves and pass eligibleAggressor.
            world.method_47575(class_5575.method_31795(class_1308.class), entity.method_5829().method_1014(12.0),
                mob -> effigyOwner(mob) == null && eligibleAggressor(mob, owner), nearby, 8);
            for (class_1308 mob : nearby) {
                class_1309 currentTarget = mob.method_5968();
                // A mob is redirected when it has no target, targets a player, or targets another
                // of the owner's scarecrows that is farther away. Example: 9 (squared) to this
                // scarecrow against 25 to the current one means it switches.
                if (currentTarget != null && !(currentTarget instanceof class_3222)
                    && (owner == null || !owner.equals(effigyOwner(currentTarget))
                        || mob.method_5858(entity) >= mob.method_5858(currentTarget)))
                    continue;
                mob.method_5980(effigy); focusedMobs++;
            }
        }
        return focusedMobs;
    }

    /**
     * Finds the owner by scanning every soul for this exact object, so the cost grows with the
     * number of stored players.
     */
    private static UUID ownerFromSoul(net.minecraft.server.MinecraftServer server,
                                      HollowHarvestStore.Soul soul) {
        for (var entry : HollowHarvestStore.get(server).players.entrySet())
            if (entry.getValue() == soul) return entry.getKey();
        return null;
    }

    /**
     * Only class_1588 mobs without a host tag, outside the three excluded classes, without the
     * protection tag or a method_5781 value, and not protected for the owner.
     */
    private static boolean eligibleAggressor(class_1308 mob, UUID owner) {
        return mob instanceof class_1588 && hostOwner(mob) == null && !(mob instanceof class_7260)
            && !(mob instanceof class_1528) && !(mob instanceof class_1510)
            && !mob.method_5752().contains("grimwake_protected") && mob.method_5781() == null
            && (owner == null || !protectedTarget(owner, mob.method_5682(), mob));
    }

    /** Whether a mob may be masked as a host. */
    public static boolean eligibleHost(class_1308 host) {
        if (host == null || !host.method_5805() || host.method_5781() != null
                || host.method_5752().contains("grimwake_protected")
                || hostOwner(host) != null) return false;
        if (host instanceof class_6025 tameable
                && tameable.method_6139() != null) return false;
        if (HollowHarvestPossession.listedHost(host))
            return !(host instanceof class_1321)
                && HollowHarvestPossession.headFree(host);
        // Unlisted mobs must be class_1588 and outside every excluded class, with a free head.
        return host instanceof class_1588 && !(host instanceof class_7260) && !(host instanceof class_1528)
            && !(host instanceof class_1510) && !(host instanceof class_1550)
            && !(host instanceof class_1584)
            && !(host instanceof class_1321)
            && !(host instanceof class_1646)
            && !(host instanceof class_1427)
            && HollowHarvestPossession.headFree(host);
    }

    private static void lure(class_3222 player, HollowHarvestStore.Soul soul,
                             HollowHarvestStore.Anchor anchor) {
        HollowHarvestPossession.lure(player, soul, anchor);
    }

    /**
     * The default possession always needs enough dread.
     */
    public static boolean possess(class_3222 player, HollowHarvestStore.Soul soul,
                                  HollowHarvestStore.Anchor anchor, class_1308 host) {
        return possess(player, soul, anchor, host, false);
    }
    /** Possession through a planted pumpkin; allowed without enough dread when configured. */
    public static boolean possessLenient(class_3222 player,
                                         HollowHarvestStore.Soul soul,
                                         HollowHarvestStore.Anchor anchor,
                                         class_1308 host) {
        return possess(player, soul, anchor, host,
            HollowHarvestConfig.get().placedPumpkinFreeMask);
    }

    /**
     * Binds a host and returns whether it did. At most three hosts are allowed; free skips only
     * the dread check, and the charge still floors at 0 (a free bind with 5 dread and cost 20
     * leaves 0).
     */
    private static boolean possess(class_3222 player, HollowHarvestStore.Soul soul,
                                   HollowHarvestStore.Anchor anchor, class_1308 host, boolean free) {
        int dreadCost = HollowHarvestCrusade.cost(player, MASK_COST);
        if (!eligibleHost(host) || soul.hosts.size() >= 3
                || (!free && soul.dread < dreadCost)) return false;
        var store = HollowHarvestStore.get(player.method_5682());
        // The host is dressed and masked, tagged with HOST_TAG and the owner tag, and cleared of
        // its target before the record is written.
        HollowHarvestPossession.dress(host);
        host.method_5673(class_1304.field_6169, new class_1799(class_1802.field_17519));
        host.method_5946(class_1304.field_6169, 0);
        host.method_5971();
        host.method_5780(HOST_TAG);
        host.method_5780(ownerTag(player.method_5667()));
        host.method_5980(null);
        HollowHarvestStore.Host record = new HollowHarvestStore.Host();
        record.entity = host.method_5667();
        record.dimension = dimension(player.method_51469());
        record.possessedAt = player.method_5682().method_30002().method_8510();
        // Carving cycles with the host count, as for anchors; observeHost fills the cached
        // position, type and health straight away.
        record.carving = soul.hosts.size() % 3;
        observeHost(record, host);
        soul.hosts.add(record);
        soul.dread = Math.max(0, soul.dread - dreadCost);
        // A bind through a pumpkin consumes that pumpkin, block included.
        if (anchor != null) removeAnchor(player.method_5682(), soul, anchor, true);
        store.method_80();
        if (anchor == null) {
            HollowHarvestKit.play((class_3218) host.method_37908(), host.method_19538(),
                "simplyswords:dark_sword_attack_with_blood_01",
                class_3417.field_14619, 1f, 0.6f);
            if (host.method_37908() instanceof class_3218 world)
                world.method_14199(class_2398.field_22246, host.method_23317(),
                    host.method_23318() + host.method_17682() * 0.8D, host.method_23321(), 8,
                    0.25D, 0.15D, 0.25D, 0.01D);
            return true;
        }
        host.method_37908().method_8396(null, host.method_24515(), class_3417.field_14619,
            class_3419.field_15251, 1f, 0.45f);
        if (host.method_37908() instanceof class_3218 world)
            ring(world, host.method_19538().method_1031(0, host.method_17682() * 0.7, 0), class_2398.field_22246, 24, 1.2);
        return true;
    }

    /** Binds a mob with a thrown mask once it is below 40% health and dread allows. */
    public static String possessByMask(class_3222 player, class_1308 host) {
        if (player == null || !active(player) || host == null
                || host.method_37908() != player.method_37908()) return "";
        var store = HollowHarvestStore.get(player.method_5682());
        var soul = store.player(player.method_5667());
        if (!eligibleHost(host)) return "The mask finds no hold on that creature.";
        // Example: max health 20 allows binding at 8 and refuses at 8.5.
        if (host.method_6032() > host.method_6063() * 0.4f)
            return "The mask slips off: wear it down below 40% health first.";
        if (soul.hosts.size() >= 3) return "Three masks are already worn.";
        int cost = HollowHarvestCrusade.cost(player, MASK_COST);
        if (soul.dread < cost)
            return "The mask needs " + cost + " dread to bind.";
        return possess(player, soul, null, host)
            ? "The mask latches on. " + host.method_5477().getString() + " is your host now."
            : "The mask finds no hold on that creature.";
    }

    /**
     * Like effigyOwner but requiring HOST_TAG; malformed owner tags are skipped.
     */
    public static UUID hostOwner(class_1297 entity) {
        if (entity == null || !entity.method_5752().contains(HOST_TAG)) return null;
        for (String tag : entity.method_5752()) {
            if (!tag.startsWith(OWNER_PREFIX)) continue;
            try { return parseOwner(tag.substring(OWNER_PREFIX.length())); }
            catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    public static boolean ownedHost(class_3222 player, class_1297 entity) {
        return player.method_5667().equals(hostOwner(entity));
    }

    /**
     * Protected means the owner, anything the online owner's method_5722 accepts, the owner's own
     * hosts, tamed class_1321 whose owner is this owner or an online player the owner accepts, and
     * class_1496 owned by this owner.
     */
    public static boolean protectedTarget(UUID owner, MinecraftServer server, class_1297 target) {
        if (owner == null || target == null) return false;
        // The owner may be offline; checks that need the player object are then skipped, but the
        // UUID checks still apply.
        class_3222 player = server.method_3760().method_14602(owner);
        if (target.method_5667().equals(owner)) return true;
        if (player != null && player.method_5722(target)) return true;
        if (owner.equals(hostOwner(target))) return true;
        if (target instanceof class_1321 tameable && tameable.method_6181()) {
            UUID trusted = tameable.method_6139();
            return owner.equals(trusted) || (player != null && trusted != null
                && server.method_3760().method_14602(trusted) != null
                && player.method_5722(server.method_3760().method_14602(trusted)));
        }
        return target instanceof class_1496 horse
            && owner.equals(horse.method_6139());
    }

    public static boolean shouldBlockTarget(class_1308 host, class_1309 target) {
        UUID owner = hostOwner(host);
        return owner != null && protectedTarget(owner, host.method_5682(), target);
    }

    /**
     * Runs once per second per soul. Unloaded hosts are skipped, an inactive owner frees every
     * loaded host, and an active owner's hosts drop protected targets, keep three 60-tick effects
     * refreshed and heal 1 point.
     */
    private static void hostTick(net.minecraft.server.MinecraftServer server, UUID ownerId,
                                 HollowHarvestStore.Soul soul, boolean ownerActive) {
        if (HollowHarvestPossession.pruneMissing(server, soul)) HollowHarvestStore.get(server).method_80();
        for (var record : List.copyOf(soul.hosts)) {
            class_1308 host = findHost(server, record.entity);
            if (host == null) continue;
            // Cached values are refreshed only while the live entity still carries this owner's
            // tag.
            if (ownerId.equals(hostOwner(host)) && observeHost(record, host))
                HollowHarvestStore.get(server).method_80();
            if (!ownerActive) { releaseHost(server, host); soul.hosts.remove(record);
                HollowHarvestStore.get(server).method_80(); continue; }
            class_1309 target = host.method_5968();
            if (target != null && protectedTarget(ownerId, server, target)) host.method_5980(null);
            host.method_6092(new class_1293(class_1294.field_5910, 60, 1, true, false));
            host.method_6092(new class_1293(class_1294.field_5907, 60, 1, true, false));
            host.method_6092(new class_1293(class_1294.field_5924, 60, 1, true, false));
            if (host.method_6032() < host.method_6063()) host.method_6025(1);
            class_3222 player = server.method_3760().method_14602(ownerId);
            // Near any of the owner's anchors in the host's dimension, temporary or not, the host
            // gains a further effect and its living target gets one too.
            if (player != null && nearAnchor(player, host.method_19538(), dimension(host.method_37908()), LURE_RADIUS)) {
                host.method_6092(new class_1293(class_1294.field_5904, 40, 0, true, false));
                if (target != null && target.method_5805())
                    target.method_6092(new class_1293(
                        class_1294.field_5912, 40, 0, true, false));
            }
        }
    }

    private static boolean nearAnchor(class_3222 player, class_243 pos, String dimension, double range) {
        for (var anchor : HollowHarvestStore.get(player.method_5682()).player(player.method_5667()).anchors)
            if (anchor.dimension.equals(dimension) && anchor.pos.method_19770(pos) <= range * range)
                return true;
        return false;
    }

    /**
     * Searches every world and returns the first mob-typed entity with the id, so a host is found
     * whichever world it is in.
     */
    private static class_1308 findHost(net.minecraft.server.MinecraftServer server, UUID id) {
        for (class_3218 world : server.method_3738()) {
            class_1297 entity = world.method_14190(id);
            if (entity instanceof class_1308 host) return host;
        }
        return null;
    }

    private static void releaseHost(net.minecraft.server.MinecraftServer server, UUID id) {
        class_1308 host = findHost(server, id);
        if (host != null) releaseHost(server, host);
    }

    /**
     * Strips the host state: tags from a copy of the tag set (removing while iterating the live
     * set would fail), the mask only when it is one of the two mask items, the four effects and
     * the target.
     */
    private static void releaseHost(net.minecraft.server.MinecraftServer server, class_1308 host) {
        HollowHarvestPossession.release(host);
        for (String tag : new HashSet<>(host.method_5752()))
            if (tag.equals(HOST_TAG) || tag.startsWith(OWNER_PREFIX)) host.method_5738(tag);
        class_1799 head = host.method_6118(class_1304.field_6169);
        if (head.method_31574(class_1802.field_17519) || head.method_31574(class_1802.field_8693))
            host.method_5673(class_1304.field_6169, class_1799.field_8037);
        host.method_6016(class_1294.field_5910); host.method_6016(class_1294.field_5907);
        host.method_6016(class_1294.field_5924); host.method_6016(class_1294.field_5904);
        host.method_5980(null); host.method_5942().method_6340();
    }

    /**
     * Runs for every loaded entity and discards Hollow Harvest leftovers: remembered retired
     * parts, orphan display parts, unrecorded scarecrows, unknown markers, and hosts whose owner
     * is gone or inactive.
     */
    private static void entityLoaded(class_1297 entity, class_3218 world) {
        var store = HollowHarvestStore.get(world.method_8503());
        // A retired id is discarded unless some record still claims it as a base or part; the
        // method returns after discarding.
        for (var soul : store.players.values()) if (soul.retiredEffigyParts.remove(entity.method_5667())) {
            store.method_80();
            boolean stillClaimed = store.players.values().stream()
                .flatMap(candidate -> candidate.effigies.stream()).anyMatch(record -> record.entity.equals(entity.method_5667())
                    || record.visuals.contains(entity.method_5667()));
            if (!stillClaimed) { entity.method_31472(); return; }
        }
        // A display part survives only if its parent tag parses and names the base of some
        // scarecrow record.
        if (entity.method_5752().contains(VISUAL_TAG)) {
            UUID parent = null;
            for (String tag : entity.method_5752())
                if (tag.startsWith("hollow_harvest.effigy_parent."))
                    try { parent = parseOwner(tag.substring("hollow_harvest.effigy_parent.".length())); }
                    catch (IllegalArgumentException ignored) {}
            UUID parentId = parent;
            if (parentId == null || store.players.values().stream()
                    .flatMap(candidate -> candidate.effigies.stream())
                    .noneMatch(record -> record.entity.equals(parentId))) {
                entity.method_31472();
                return;
            }
        }
        // Known scarecrows are reconfigured with their recorded health every time they load.
        if (entity instanceof class_1309 living && effigyOwner(entity) != null) {
            UUID owner = effigyOwner(entity); var soul = store.players.get(owner);
            var record = soul == null ? null : soul.effigies.stream()
                .filter(candidate -> candidate.entity.equals(entity.method_5667()))
                .findFirst().orElse(null);
            if (record == null) { entity.method_31472(); return; }
            // Reapply the effigy settings and its recorded health on every load.
            configureEffigy(living, record.health);
        }
        // A marker survives only while some soul's anchor names its UUID.
        if (entity.method_5752().contains("hollow_harvest.anchor")) {
            boolean known = store.players.values().stream()
                .flatMap(soul -> soul.anchors.stream())
                .anyMatch(anchor -> anchor.marker.equals(entity.method_5667()));
            if (!known) { entity.method_31472(); return; }
        }
        if (entity instanceof class_1308 host && hostOwner(host) != null) {
            UUID owner = hostOwner(host); var soul = store.players.get(owner);
            boolean known = soul != null && soul.hosts.stream()
                .anyMatch(record -> record.entity.equals(host.method_5667()));
            var player = world.method_8503().method_3760().method_14602(owner);
            // Releasing unknown hosts, or hosts of absent or inactive owners, keeps tags from
            // outliving their binding.
            if (!known || player == null || !active(player)) {
                releaseHost(world.method_8503(), host);
                if (soul != null && soul.hosts.removeIf(record -> record.entity.equals(host.method_5667())))
                    store.method_80();
            }
        }
    }

    /**
     * Death cleanup for a player, refill of the host owner's eyes, and a dread reward for the
     * killer.
     */
    private static void death(class_1309 victim, class_1282 source) {
        MinecraftServer server = victim.method_5682(); if (server == null) return;
        if (victim instanceof class_3222 player) { endWisp(player, false);
            dropPlanting(server, player.method_5667());
            PATCHES.removeIf(patch -> patch.owner().equals(player.method_5667()));
            retireEffigies(server, player.method_5667());
            restoreBody(player); removeNight(player); }
        UUID hostOwner = hostOwner(victim);
        if (hostOwner != null) {
            HollowHarvestStore store = HollowHarvestStore.get(server);
            HollowHarvestStore.Soul soul = store.players.get(hostOwner);
            if (soul != null) {
                soul.hosts.removeIf(record -> record.entity.equals(victim.method_5667()));
                class_3222 owner = server.method_3760().method_14602(hostOwner);
                // A fallen host sometimes leaves a short-lived false face where it died.
                if (owner != null && active(owner) && soul.anchors.size() < 5
                    && victim.method_37908() instanceof class_3218 world && world.field_9229.method_43057() < 0.35f
                    && world.method_22340(victim.method_24515()) && world.method_8320(victim.method_24515()).method_45474()
                    && world.method_8320(victim.method_24515().method_10074()).method_26212(world, victim.method_24515().method_10074())
                    && soil(owner, world, victim.method_24515()) == null) {
                    HollowHarvestStore.Anchor anchor = new HollowHarvestStore.Anchor(); anchor.dimension = dimension(world);
                    anchor.pos = victim.method_24515().method_10062(); anchor.temporary = true; anchor.lure = false; anchor.expires = server.method_30002().method_8510() + 1200;
                    class_2680 old = world.method_8320(anchor.pos);
                    if (world.method_8652(anchor.pos, class_2246.field_10009.method_9564(), 3)) {
                        // The anchor is added before its marker spawns, so entityLoaded sees a
                        // known marker; a failed marker rolls back the record and the block.
                        soul.anchors.add(anchor);
                        if (!spawnMarker(world, anchor)) {
                            soul.anchors.remove(anchor);
                            if (world.method_8320(anchor.pos).method_27852(class_2246.field_10009))
                                world.method_8652(anchor.pos, old, 3);
                        }
                    }
                }
                store.method_80();
            }
        }
        // Credit goes to a killing player, or to the online owner of a killing host.
        class_3222 owner = source.method_5529() instanceof class_3222 player ? player
            : source.method_5529() instanceof class_1308 host && hostOwner(host) != null
            ? server.method_3760().method_14602(hostOwner(host)) : null;
        if (owner == null || !active(owner) || !CombatArts.eligibleVictim(owner, victim, true)) return;
        HollowHarvestStore store = HollowHarvestStore.get(server); HollowHarvestStore.Soul soul = store.player(owner.method_5667());
        // The kill gain from HollowHarvestCrusade is capped at 100 dread.
        soul.dread = Math.min(100, soul.dread + HollowHarvestCrusade.killGain(owner, victim, 12));
        store.method_80();
    }

    /**
     * Every tick: menu upkeep, helmet and form upkeep and host control per player, then the four
     * queues. Every 20th server tick: per-soul upkeep and packets.
     */
    private static void tick(net.minecraft.server.MinecraftServer server) {
        HollowHarvestWorldMenu.tick(server);
        for (class_3222 player : server.method_3760().method_14571()) {
            HollowHarvestHelmet.restoreLegacy(player);
            HollowHarvestHelmet.moods(player);
            reconcileForm(player);
            controlTick(player);
            // Tell the client once that a borrowed eye was closed.
            if (WATCH_CLOSED.remove(player.method_5667())) send(player, false, "");
        }
        plantTick(server);
        patchTick(server);
        wispTick(server);
        stepTick(server);
        if (server.method_3780() % 20 != 0) return;
        var store = HollowHarvestStore.get(server); boolean dirty = false;
        for (var entry : new ArrayList<>(store.players.entrySet())) {
            UUID id = entry.getKey(); var soul = entry.getValue();
            class_3222 player = server.method_3760().method_14602(id);
            // Inactive means offline or not active(). Hosts and scarecrows are pruned for both
            // states, and hostTick and pruneEffigies free them when inactive.
            boolean active = player != null && active(player); hostTick(server, id, soul, active);
            pruneEffigies(server, soul, active);
            if (!active) { if (player != null) { restoreBody(player); stopWatching(player); removeNight(player); }
                // CLEANED makes the anchor teardown happen once per inactive spell instead of
                // every second.
                if (CLEANED.add(id)) { for (var anchor : List.copyOf(soul.anchors)) removeAnchor(server, soul, anchor, false); dirty = true; }
                continue;
            }
            CLEANED.remove(id); pruneAnchors(player, soul); reconcileForm(player);
            boolean night = nightForm(player); validateWatching(player);
            for (var anchor : List.copyOf(soul.anchors)) {
                // trap() and lure() can remove anchors, so the loop walks a copy and skips any
                // anchor already gone.
                if (!soul.anchors.contains(anchor)) continue;
                if (anchor.temporary) trap(player, soul, anchor); else lure(player, soul, anchor);
            }
            if (night && HollowHarvestPossession.nightDread(player, soul)) dirty = true;
            send(player, false, "");
        }
        if (dirty) store.method_80();
        broadcastVisuals(server); HollowHarvestPossession.broadcastGlow(server);
    }

    public static void tickForTests(net.minecraft.server.MinecraftServer server) { tick(server); }
    public static void dayTransitionForTests(class_3222 player) { reconcileForm(player); }
    public static void formTransitionForTests(class_3222 player) { reconcileForm(player); }
    public static void recoverForTests(class_3222 player) { recover(player); reconcileForm(player); }
    public static void hostTickForTests(net.minecraft.server.MinecraftServer server,
                                        UUID owner, HollowHarvestStore.Soul soul, boolean active) {
        hostTick(server, owner, soul, active);
    }
    public static String summonEffigyForTests(class_3222 player, class_243 raw, boolean rescue) {
        return summonEffigy(player, HollowHarvestStore.get(player.method_5682()).player(player.method_5667()),
            rescue, raw).message();
    }
    public static String effigyActionForTests(class_3222 player, boolean swap, class_243 raw) {
        return effigyAction(player, swap, raw);
    }
    public static int effigyTickForTests(net.minecraft.server.MinecraftServer server,
                                         HollowHarvestStore.Soul soul, boolean active) {
        return pruneEffigies(server, soul, active);
    }
    public static boolean eligibleAggressorForTests(class_1308 mob, UUID owner) {
        return eligibleAggressor(mob, owner);
    }

    /**
     * A False Face: an expired or broken one is removed; otherwise it bites the first enemy within
     * 3 blocks for 6 damage, plus a 40-tick amplifier-6 effect if the damage lands, and is then
     * used up.
     */
    private static void trap(class_3222 player, HollowHarvestStore.Soul soul,
                             HollowHarvestStore.Anchor anchor) {
        class_3218 world = world(player.method_5682(), anchor.dimension); if (world == null || !world.method_22340(anchor.pos)) return;
        long now = player.method_5682().method_30002().method_8510();
        if (anchor.expires <= now || !world.method_8320(anchor.pos).method_27852(class_2246.field_10009)) {
            removeAnchor(player.method_5682(), soul, anchor, true); HollowHarvestStore.get(player.method_5682()).method_80(); return;
        }
        class_243 center = class_243.method_24953(anchor.pos);
        var found = HollowHarvestKit.enemies(player, world, center, 3, 1);
        if (found.isEmpty()) return;
        class_1309 target = found.get(0);
        if (target.method_5643(HollowHarvestKit.hurt(player), 6)) target.method_37222(new class_1293(class_1294.field_5909, 40, 6, false, true), player);
        HollowHarvestKit.fx(world, center, 5, buffer -> { HollowHarvestKit.vec(buffer, center);
            buffer.method_10804(target.method_5628()); });
        HollowHarvestKit.play(world, target.method_19538(), "simplyswords:soulstalker_leap_attack_land",
            class_3417.field_14692, 0.9f, 0.9f);
        world.method_14199(new class_2388(
            class_2398.field_11217, class_2246.field_10147.method_9564()),
            target.method_23317(), target.method_23323(0.5), target.method_23321(), 5, 0.2, 0.2, 0.2, 0.05);
        removeAnchor(player.method_5682(), soul, anchor, true); HollowHarvestStore.get(player.method_5682()).method_80();
    }

    /**
     * Tidies the soul's anchors. Unknown worlds drop the record, unloaded anchors are left alone,
     * and broken or expired ones are removed with their block; a loaded anchor whose marker is
     * missing gets a new one.
     */
    private static void pruneAnchors(class_3222 player, HollowHarvestStore.Soul soul) {
        boolean dirty = false; long now = player.method_5682().method_30002().method_8510();
        for (var anchor : List.copyOf(soul.anchors)) {
            class_3218 world = world(player.method_5682(), anchor.dimension);
            if (world == null) { soul.anchors.remove(anchor); dirty = true; continue; }
            if (!world.method_22340(anchor.pos)) continue;
            if (!world.method_8320(anchor.pos).method_27852(class_2246.field_10009) || (anchor.temporary && anchor.expires <= now)) {
                removeAnchor(player.method_5682(), soul, anchor, true); dirty = true; continue;
            }
            if (world.method_14190(anchor.marker) == null) spawnMarker(world, anchor);
        }
        // Enforce the five-eye cap on loaded anchors.
        for (int i = soul.anchors.size() - 1; i >= 5; i--) {
            var excess = soul.anchors.get(i); var world = world(player.method_5682(), excess.dimension);
            if (world != null && world.method_22340(excess.pos)) {
                removeAnchor(player.method_5682(), soul, excess, true); dirty = true;
            }
        }
        // A stale selection falls back to the first anchor; the watch is revalidated last since
        // anchors may have gone.
        if (soul.selected >= soul.anchors.size()) soul.selected = 0;
        if (dirty) HollowHarvestStore.get(player.method_5682()).method_80();
        validateWatching(player);
    }

    /**
     * Deletes an anchor record; marker and block are touched only in a loaded world. Otherwise
     * they stay, and entityLoaded later discards the orphan marker.
     */
    private static void removeAnchor(net.minecraft.server.MinecraftServer server,
                                     HollowHarvestStore.Soul soul, HollowHarvestStore.Anchor anchor,
                                     boolean block) {
        class_3218 world = world(server, anchor.dimension);
        if (world != null && world.method_22340(anchor.pos)) {
            // Several records may name the same marker or coordinate. Keep the marker and the
            // block while any other record still references them.
            List<HollowHarvestStore.Anchor> stillReferenced = HollowHarvestStore.get(server)
                .players.values().stream().flatMap(candidate -> candidate.anchors.stream())
                .filter(candidate -> candidate != anchor).toList();
            class_1297 marker = world.method_14190(anchor.marker);
            if (marker != null && marker.method_5752().contains("hollow_harvest.anchor")
                && stillReferenced.stream().noneMatch(record -> record.marker.equals(anchor.marker)))
                marker.method_31472();
            // block false keeps the block, as for sweeps made while the owner is inactive.
            if (block && world.method_8320(anchor.pos).method_27852(class_2246.field_10009)
                && stillReferenced.stream().noneMatch(record -> record.dimension.equals(anchor.dimension)
                    && record.pos.equals(anchor.pos)))
                world.method_22352(anchor.pos, false);
        }
        soul.anchors.remove(anchor);
    }

    // Restores the body, then applies or removes the night form.
    private static void reconcileForm(class_3222 player) {
        restoreBody(player);
        if (nightForm(player)) applyNight(player); else removeNight(player);
    }

    /**
     * Acts only when the soul's wasBanished flag is set; each flag is reset unless the soul
     * recorded it as on beforehand or, for one of them, an effect is active.
     */
    private static void restoreBody(class_3222 player) {
        var store = HollowHarvestStore.get(player.method_5682()); var soul = store.player(player.method_5667());
        if (!soul.wasBanished) return;
        if (!soul.beforeInvisible && !player.method_6059(class_1294.field_5905)) player.method_5648(false);
        if (!soul.beforeSilent) player.method_5803(false);
        soul.wasBanished = false; store.method_80();
    }

    private static void recover(class_3222 player) {
        restoreBody(player); HollowHarvestHelmet.restoreLegacy(player);
    }

    /**
     * Night form modifiers: +8 to method_5996's first attribute, +4, +3 and a 0.15 speed modifier
     * with a different operation. Each is added only if absent, so repeated calls stack nothing.
     */
    private static void applyNight(class_3222 player) {
        // The activation cue plays only when the night modifiers are first added.
        class_1324 maxHealth = player.method_5996(class_5134.field_23716);
        // Checked before any modifier is added, so the cue plays once per night rather than every
        // reconcile.
        boolean firstNight = maxHealth != null && maxHealth.method_6199(NIGHT_HEALTH) == null;
        if (firstNight) HollowHarvestKit.play(player.method_51469(), player.method_19538(),
            "simplyswords:dark_activation_distorted", class_3417.field_23116, 0.7f, 0.8f);
        attribute(player, class_5134.field_23716, NIGHT_HEALTH, 8, class_1322.class_1323.field_6328);
        attribute(player, class_5134.field_23724, NIGHT_ARMOR, 4, class_1322.class_1323.field_6328);
        attribute(player, class_5134.field_23719, NIGHT_SPEED, 0.15,
            class_1322.class_1323.field_6331);
        attribute(player, class_5134.field_23721, NIGHT_DAMAGE,
            3, class_1322.class_1323.field_6328);
    }

    private static void removeNight(class_3222 player) {
        for (Map.Entry<class_1320, UUID> pair : List.of(
                Map.entry(class_5134.field_23716, NIGHT_HEALTH),
                Map.entry(class_5134.field_23724, NIGHT_ARMOR),
                Map.entry(class_5134.field_23719, NIGHT_SPEED),
                Map.entry(class_5134.field_23721, NIGHT_DAMAGE))) {
            class_1324 attribute = player.method_5996(pair.getKey());
            if (attribute != null) attribute.method_6200(pair.getValue());
        }
        // Health is clamped to the lowered maximum. Example: 28 of 28 with the +8 removed becomes
        // 20.
        if (player.method_6032() > player.method_6063()) player.method_6033(player.method_6063());
    }

    private static void attribute(class_3222 player, class_1320 type,
                                  UUID id, double amount, class_1322.class_1323 operation) {
        class_1324 instance = player.method_5996(type);
        if (instance != null && instance.method_6199(id) == null)
            instance.method_26835(new class_1322(id, "Hollow Harvest night form", amount, operation));
    }

    /**
     * Revalidates the watch and then writes, in order, three booleans, the banished flag, counts,
     * the 1-based selection, six cooldown seconds, a message of up to 240 characters, the camera
     * entity id, and the nearby anchor and scarecrow list.
     */
    public static void send(class_3222 player, boolean open, String message) {
        validateWatching(player);
        if (!ServerPlayNetworking.canSend(player, STATE)) return;
        var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        long now = player.method_5682().method_30002().method_8510();
        class_2540 out = PacketByteBufs.create();
        out.writeBoolean(open); out.writeBoolean(selected(player)); out.writeBoolean(soul.awakened);
        out.writeBoolean(banished(player)); out.method_10804(soul.dread); out.method_10804(soul.anchors.size());
        out.method_10804(soul.hosts.size()); out.method_10804(soul.effigies.size());
        out.method_10804(soul.anchors.isEmpty() ? 0 : soul.selected + 1);
        out.method_10804(seconds(soul.anchorAfter, now)); out.method_10804(seconds(soul.manifestAfter, now));
        out.method_10804(seconds(soul.rootAfter, now)); out.method_10804(seconds(soul.fearAfter, now));
        out.method_10804(seconds(soul.effigyAfter, now)); out.method_10804(seconds(soul.rescueAfter, now));
        out.method_10788(message, 240);
        UUID watched = WATCHING.get(player.method_5667());
        // -1 means no camera: nothing is watched, or the watched entity is not in the player's
        // current world.
        int camera = -1;
        if (watched != null) {
            class_1297 target = player.method_51469().method_14190(watched);
            if (target != null) camera = target.method_5628();
        }
        out.method_10804(camera);
        List<AnchorView> views = new ArrayList<>();
        // Only pumpkins and scarecrows in the player's dimension, loaded and within 96 blocks are
        // listed, each as a position plus pumpkin and scarecrow flags.
        for (var anchor : soul.anchors)
            if (anchor.dimension.equals(dimension(player.method_51469()))
                    && player.method_51469().method_22340(anchor.pos)
                    && player.method_5707(class_243.method_24953(anchor.pos)) <= WATCH_RANGE * WATCH_RANGE)
                views.add(new AnchorView(0, anchor.pos.method_10263(), anchor.pos.method_10264(), anchor.pos.method_10260()));
        for (var effigy : soul.effigies)
            if (effigy.dimension.equals(dimension(player.method_51469())) && player.method_51469().method_22340(effigy.pos)
                    && player.method_5707(class_243.method_24953(effigy.pos)) <= WATCH_RANGE * WATCH_RANGE)
                views.add(new AnchorView(1, effigy.pos.method_10263(), effigy.pos.method_10264(), effigy.pos.method_10260()));
        out.method_10804(views.size());
        for (var view : views) { out.method_10807(class_2338.method_49637(view.x, view.y, view.z));
            out.writeBoolean(view.entityId == 0); out.writeBoolean(view.entityId == 1); }
        ServerPlayNetworking.send(player, STATE, out);
    }

    /**
     * Same rounding as cooldown() but with a floor of 0: 5 ticks past due gives 14 / 20 = 0, and
     * Java's truncation toward zero keeps larger overruns at 0 as well.
     */
    private static int seconds(long due, long now) { return (int) Math.max(0, (due - now + 19) / 20); }
    public record NightView(int entityId, UUID uuid, int style) {}

    /**
     * At most 128 night-form players in the viewer's world, each with entity id, UUID and a packed
     * style number.
     */
    public static List<NightView> nightVisuals(class_3222 viewer) {
        // The style packs carving, ghost preset, look bits, flame, mood and hover into one number.
        return viewer.method_5682().method_3760().method_14571().stream()
            .filter(candidate -> candidate.method_51469() == viewer.method_51469() && nightForm(candidate))
            .limit(128)
            .map(candidate -> new NightView(candidate.method_5628(), candidate.method_5667(),
                Math.floorMod(HollowHarvestStore.get(candidate.method_5682())
                    .player(candidate.method_5667()).pumpkinStyle, 3)
                + 3 * HollowHarvestGhostFx.preset(candidate)
                + 18 * HollowHarvestLook.bits(candidate)
                + (HollowHarvestGhostFx.flameOn(candidate)
                    ? 72 : 0)
                + 144 * HollowHarvestLook.mood(candidate)
                + (HollowHarvestLook.hover(candidate) == 2 ? 720 : 0))).toList();
    }

    public static List<Integer> nightVisualIds(class_3222 viewer) {
        return nightVisuals(viewer).stream().map(NightView::entityId).toList();
    }

    /** Ids of active players in the viewer's world who hover by day. */
    public static List<Integer> hoverDayIds(class_3222 viewer) {
        // Daytime hover applies only to active players in the viewer's world whose hover setting
        // is 1; setting 2 is packed into the night style instead.
        return viewer.method_5682().method_3760().method_14571().stream().filter(
                candidate -> candidate.method_51469() == viewer.method_51469() && active(candidate)
                    && !nightTime(candidate.method_51469())
                    && HollowHarvestLook.hover(candidate) == 1).limit(128)
            .map(candidate -> candidate.method_5628()).toList();
    }
    /**
     * Writes the viewer's dimension id, the night entries as id, UUID and style, then the
     * day-hover entity ids.
     */
    public static class_2540 nightVisualPacket(class_3222 viewer) {
        class_2540 out = PacketByteBufs.create();
        out.method_10812(viewer.method_51469().method_27983().method_29177());
        var views = nightVisuals(viewer);
        out.method_10804(views.size());
        for (NightView view : views) {
            out.method_10804(view.entityId()); out.method_10797(view.uuid()); out.method_10804(view.style());
        }
        List<Integer> day = hoverDayIds(viewer);
        out.method_10804(day.size());
        for (int id : day) out.method_10804(id);
        return out;
    }

    /**
     * Each viewer that accepts VISUALS gets the entity ids of every soul's hosts present in the
     * viewer's world within 128 blocks, and separately their night visuals.
     */
    private static void broadcastVisuals(net.minecraft.server.MinecraftServer server) {
        for (class_3222 viewer : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(viewer, VISUALS)) {
                var visible = new ArrayList<Integer>();
                for (var soul : HollowHarvestStore.get(server).players.values())
                    for (var record : soul.hosts) {
                        class_1297 host = viewer.method_51469().method_14190(record.entity);
                        if (host != null && host.method_5858(viewer) <= 128 * 128)
                            visible.add(host.method_5628());
                    }
                class_2540 out = PacketByteBufs.create(); out.method_10804(visible.size());
                for (int id : visible) out.method_10804(id); ServerPlayNetworking.send(viewer, VISUALS, out);
            }
            if (ServerPlayNetworking.canSend(viewer, NIGHT_VISUALS))
                ServerPlayNetworking.send(viewer, NIGHT_VISUALS, nightVisualPacket(viewer));
        }
    }

    /**
     * Spreads count single particles evenly around a circle 0.15 above the centre; 18 points are
     * 20 degrees apart.
     */
    private static void ring(class_3218 world, class_243 center, class_2394 particle,
                             int count, double radius) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2 * i / count;
            world.method_14199(particle, center.field_1352 + Math.cos(angle) * radius, center.field_1351 + 0.15,
                center.field_1350 + Math.sin(angle) * radius, 1, 0, 0.05, 0, 0);
        }
    }

    private static String dimension(class_1937 world) { return world.method_27983().method_29177().toString(); }

    /**
     * Null for an unparseable id or a dimension the server does not have, which callers treat as a
     * missing world.
     */
    private static class_3218 world(net.minecraft.server.MinecraftServer server, String id) {
        class_2960 parsed = class_2960.method_12829(id);
        return parsed == null ? null : server.method_3847(class_5321.method_29179(class_7924.field_41223, parsed));
    }

    /** Lethal-only rescue: the player slips out as a wisp instead of dying. */
    public static boolean tryLethalRescue(class_3222 player, class_1282 source) {
        if (!rescueEligible(player) || player.method_7337()
            || source.method_48789(class_8103.field_42242)
            || source.method_49708(class_8111.field_42347) || source.method_49708(class_8111.field_44869)) return false;
        var store = HollowHarvestStore.get(player.method_5682());
        var soul = store.player(player.method_5667());
        long now = player.method_5682().method_30002().method_8510();
        // Rescue has its own 3600-tick cooldown (three minutes) and cannot fire while a wisp is
        // already active.
        if (soul.rescueAfter > now || WISPS.containsKey(player.method_5667())) return false;
        class_3218 world = player.method_51469();
        class_243 center = player.method_19538();
        // The watch closes first, health is set to at most 4, and motion and fall state are
        // cleared before the effects.
        stopWatching(player); player.method_6033(Math.min(4, player.method_6063()));
        player.method_18799(class_243.field_1353); player.field_6037 = true; player.field_6017 = 0;
        player.method_5646(); player.method_6092(new class_1293(class_1294.field_5907, 60, 4, false, false));
        player.method_6092(new class_1293(class_1294.field_5905, 60, 0, false, false));
        player.method_6092(new class_1293(class_1294.field_5906, 80, 0, false, false));
        // The original flight flags are saved before flying is granted, and flying is only granted
        // when the player is not in the method_7325 state.
        class_1656 abilities = player.method_31549(); WISPS.put(player.method_5667(), new Wisp(world, center, now + WISP_TICKS,
            abilities.field_7478, abilities.field_7479));
        if (!player.method_7325()) {
            abilities.field_7478 = true; abilities.field_7479 = true; player.method_7355();
        }
        soul.rescueAfter = now + 3600; store.method_80();
        List<class_1308> hunters = new ArrayList<>();
        // Up to 16 mobs within 16 blocks whose target is this player lose that target and stop
        // their navigation.
        world.method_47575(class_5575.method_31795(class_1308.class), player.method_5829().method_1014(16.0), mob -> mob.method_5968() == player, hunters, 16);
        for (class_1308 mob : hunters) { mob.method_5980(null); mob.method_5942().method_6340(); }
        HollowHarvestKit.fx(world, center, 7, buffer -> { buffer.method_10804(player.method_5628());
            buffer.method_10804(WISP_TICKS); HollowHarvestKit.vec(buffer, center); });
        world.method_8396(null, player.method_24515(), class_3417.field_23060, class_3419.field_15248, 1, 0.8f);
        world.method_8396(null, player.method_24515(), class_3417.field_21949, class_3419.field_15248, 0.8f, 0.6f);
        player.method_7353(class_2561.method_43470("Last Harvest: you slip out as a wisp. Drift clear; you reform in three seconds.")
            .method_27694(style -> style.method_36139(0xF59B42)), true);
        return true;
    }

    public static boolean wisp(class_3222 player) {
        return player != null && WISPS.containsKey(player.method_5667());
    }

    /** Keeps each wisp within its tether and reforms it when its time runs out. */
    private static void wispTick(net.minecraft.server.MinecraftServer server) {
        if (WISPS.isEmpty()) return; long now = server.method_30002().method_8510();
        for (var id : List.copyOf(WISPS.keySet())) {
            Wisp state = WISPS.get(id); class_3222 player = server.method_3760().method_14602(id);
            if (player == null) { WISPS.remove(id); continue; }
            if (!player.method_5805() || player.method_51469() != state.world())
                { endWisp(player, false); continue; }
            class_243 offset = player.method_19538().method_1020(state.center());
            // Past the 12-block tether the player is pulled back to 11.75 blocks along the same
            // direction; at 15 blocks east they land 11.75 blocks east.
            if (offset.method_1027() > WISP_RANGE * WISP_RANGE) {
                class_243 back = state.center().method_1019(offset.method_1029().method_1021(WISP_RANGE - 0.25));
                player.method_5859(back.field_1352, back.field_1351, back.field_1350);
                player.method_18799(class_243.field_1353); player.field_6037 = true;
            }
            if (now >= state.until()) endWisp(player, true);
        }
    }

    /**
     * Restores flight flags outside two player states and removes the rescue's hidden effect only
     * if 60 ticks or fewer remain, which leaves a longer one from elsewhere in place.
     */
    private static void endWisp(class_3222 player, boolean allowReform) {
        Wisp state = WISPS.remove(player.method_5667()); if (state == null) return;
        if (!player.method_7337() && !player.method_7325()) {
            class_1656 abilities = player.method_31549();
            abilities.field_7478 = state.allowFlying();
            abilities.field_7479 = state.allowFlying() && state.flying();
            player.method_7355();
        }
        class_1293 hidden = player.method_6112(class_1294.field_5905);
        if (hidden != null && hidden.method_5584() <= 60)
            player.method_6016(class_1294.field_5905);
        // Reforming is skipped when not allowed or when the player is dead.
        player.field_6017 = 0; if (!allowReform || !player.method_5805()) return;
        class_3218 world = player.method_51469();
        // Support is solid ground one or two blocks below the player's block.
        boolean supported = false; for (int depth = 1; depth <= 2 && !supported; depth++) {
            class_2338 below = player.method_24515().method_10087(depth);
            supported = world.method_22340(below) && world.method_8320(below)
                .method_26212(world, below);
        }
        if (world.method_17892(player) && supported) {
            world.method_8396(null, player.method_24515(), class_3417.field_21949,
                class_3419.field_15248, 0.8f, 0.9f);
            world.method_14199(class_2398.field_23114, player.method_23317(), player.method_23323(0.5), player.method_23321(), 6, 0.3, 0.4, 0.3, 0.01);
            return;
        }
        // When the spot is unsupported or fails the method_17892 check, safeNear searches from two
        // blocks below; if nothing is found, the player gets a 100-tick effect in place of a move.
        class_243 safe = safeNear(world, player, player.method_24515().method_10087(2));
        if (safe != null) {
            player.method_5859(safe.field_1352, safe.field_1351, safe.field_1350);
            player.method_18799(class_243.field_1353); player.field_6037 = true;
        }
        else player.method_6092(new class_1293(class_1294.field_5906, 100, 0, false, true));
        world.method_8396(null, player.method_24515(), class_3417.field_21949,
            class_3419.field_15248, 0.8f, 0.9f);
        world.method_14199(class_2398.field_23114, player.method_23317(), player.method_23323(0.5), player.method_23321(), 6, 0.3, 0.4, 0.3, 0.01);
    }

    /**
     * Like active(), but without the alive check (rescue runs at the moment of lethal damage) and
     * with an added method_31481 check.
     */
    private static boolean rescueEligible(class_3222 player) {
        var character = CharacterStore.get(player.method_5682()).player(player.method_5667());
        var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        return selected(player) && !character.paused && soul.awakened && !player.method_7325() && !player.method_31481();
    }
}
