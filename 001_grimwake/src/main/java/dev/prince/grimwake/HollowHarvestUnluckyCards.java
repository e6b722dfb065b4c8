/*
 * Keeps the eight Unlucky card definitions, picks one that can take effect for a player, and plays
 * it one server tick after it is revealed, trying the other cards in random order when the drawn
 * one cannot start. Each card with a lasting effect keeps per-player or per-mob state in a static
 * map keyed by UUID. The end-of-tick handler drains pending reveals, then polls those maps at
 * different rates to advance or expire the effects. Death, disconnect and server-stop handlers
 * strip the matching entries and undo lasting changes such as snuffed lures and cracked masks.
 * initialize must run once before any of this works, since it registers every handler.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1267;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1311;
import net.minecraft.class_1314;
import net.minecraft.class_1317;
import net.minecraft.class_1324;
import net.minecraft.class_1506;
import net.minecraft.class_1538;
import net.minecraft.class_1576;
import net.minecraft.class_1588;
import net.minecraft.class_1613;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_1948;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3730;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_5483;
import net.minecraft.class_5532;
import net.minecraft.class_5575;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

/**
 * The eight Unlucky cards and the timed effects they leave on a player. A
 * drawn card that cannot play is swapped for another one that can.
 */
public final class HollowHarvestUnluckyCards {
    /**
     * Card ids 48 to 55; offer, applicable, play and the run's hand all match on these exact
     * values, so each must stay distinct.
     */
    public static final int RIDER = 48;
    public static final int ROAD = 49;
    public static final int CROWS = 50;
    public static final int OMEN = 51;
    public static final int MASKS = 52;
    public static final int SNUFF = 53;
    public static final int DEBT = 54;
    public static final int GRUDGE = 55;
    /**
     * Tag put on a cracked host; on load, a tagged mob with no CRACKED entry (for example one
     * saved while cracked and loaded after a restart) is mended at once rather than staying
     * hostile.
     */
    public static final String CRACKED_TAG = "hollow_harvest.cracked_mask";

    /**
     * Tick lengths compared against world time: 2 * 60 * 20 = 2400 ticks, two minutes at 20 ticks
     * a second.
     */
    private static final long ROAD_TICKS = 2L * 60L * 20L;
    private static final long RIDER_TICKS = 2L * 60L * 20L;
    private static final long GRUDGE_TICKS = 5L * 60L * 20L;
    /**
     * Millisecond lengths that the card methods turn into ticks by dividing by 50, so 15000 ms
     * becomes 300 ticks.
     */
    private static final long CROW_MS = 15_000L;
    private static final long MASK_MS = 20_000L;
    private static final long SNUFF_MS = 60_000L;
    /**
     * Dread rewards handed to the summon tracker for the Rider and the Scarecrow; DEBT_DREAD is
     * the most the Debt Collector can take.
     */
    private static final int RIDER_DREAD = 40;
    private static final int GRUDGE_DREAD = 20;
    private static final int DEBT_DREAD = 25;
    private static final float CROW_DAMAGE = 1.0F;

    /**
     * Fixed card order; pick and fire walk this list, and fire reshuffles every card but the drawn
     * one.
     */
    private static final List<HollowHarvestTarot.Offer> CARDS = List.of(
            new HollowHarvestTarot.Offer(RIDER, class_1802.field_8791,
                    "The Headless Rider",
                    "Unlucky! A headless rider hunts you. Beat it in 2 minutes for a reshuffle and 40 Dread."),
            new HollowHarvestTarot.Offer(ROAD, class_1802.field_8251,
                    "The Lost Road",
                    "Unlucky! The road takes you somewhere far. Click this card within 2 minutes to go back."),
            new HollowHarvestTarot.Offer(CROWS, class_1802.field_8794,
                    "Murder of Crows",
                    "Unlucky! Crows harass you for 15 seconds, but never below 2 hearts."),
            new HollowHarvestTarot.Offer(OMEN, class_1802.field_8725,
                    "Blood Moon Omen",
                    "Unlucky! Tonight hostile mobs near you come twice as often, and glow."),
            new HollowHarvestTarot.Offer(MASKS, class_1802.field_17519,
                    "Cracked Masks",
                    "Unlucky! Your hosts break free and turn on you for 20 seconds, then flee."),
            new HollowHarvestTarot.Offer(SNUFF, class_1802.field_27062,
                    "Snuffed Candles",
                    "Unlucky! Your pumpkin eyes go dark for 60 seconds: no watching, Moon Step or lures."),
            new HollowHarvestTarot.Offer(DEBT, class_1802.field_8687,
                    "Debt Collector",
                    "Unlucky! The Debt Collector takes 25 Dread."),
            new HollowHarvestTarot.Offer(GRUDGE, class_1802.field_17528,
                    "Scarecrow's Grudge",
                    "Unlucky! A scarecrow climbs out of the ground to hunt you. Kill it for 20 Dread."));

    /** Where a Lost Road started and until when it can be walked back. */
    private record Road(class_5321<class_1937> world, class_2338 from, long until) {
    }

    /** A cracked mask on a loose host: its owner and the moment it mends. */
    private record Crack(UUID owner, long until) {
    }

    /** A player's living red moon. */
    private static final class Omen {
        /**
         * start and end are time-of-day values compared with the server's time of day, while
         * hardEnd and next are world-time ticks compared with now; risen records whether start has
         * been reached and the rise message sent.
         */
        long start;
        long end;
        long hardEnd;
        long next;
        boolean risen;
    }

    /** One player's snuffed candles: when they kindle and which lures they put out. */
    private static final class Snuff {
        /**
         * until is a world-time tick; markers holds the marker of each lure this snuff turned off,
         * so relight restores only those and leaves lures the player had off already.
         */
        long until;
        final Set<UUID> markers = new HashSet<>();
    }

    /**
     * REVEAL holds at most one pending card per player until the next tick fires it; ROADS, FLOCKS
     * and OMENS are keyed by player, CRACKED by the cracked mob's own UUID.
     */
    private static final Map<UUID, Integer> REVEAL = new HashMap<>();
    private static final Map<UUID, Road> ROADS = new HashMap<>();
    /**
     * Each array is {ending tick, next hit tick}, both in world time, and flocks moves the second
     * value forward in place.
     */
    private static final Map<UUID, long[]> FLOCKS = new HashMap<>();
    private static final Map<UUID, Omen> OMENS = new HashMap<>();
    private static final Map<UUID, Crack> CRACKED = new HashMap<>();
    private static final Map<UUID, Snuff> SNUFFS = new HashMap<>();

    /**
     * Guards initialize so a second call does not register every handler again.
     */
    private static boolean initialized;

    private HollowHarvestUnluckyCards() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Summon tracking is set up first, because the Rider, Omen and Grudge cards hand their
        // mobs to it.
        HollowHarvestCardSummons.initialize();
        ServerTickEvents.END_SERVER_TICK.register(HollowHarvestUnluckyCards::tick);
        // Only mobs carrying the tag but missing from CRACKED are mended; a mob already in CRACKED
        // is still inside its cracked window and is left to the tick.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof class_1308 mob
                    && mob.method_5752().contains(CRACKED_TAG)
                    && !CRACKED.containsKey(mob.method_5667())) {
                mend(mob, null);
            }
        });
        // A dead player loses the crows and any pending reveal, while ROADS, OMENS and SNUFFS are
        // kept; any other dead entity is dropped from CRACKED so the tick no longer looks for it.
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            if (victim instanceof class_3222 player) {
                FLOCKS.remove(player.method_5667());
                REVEAL.remove(player.method_5667());
            } else {
                CRACKED.remove(victim.method_5667());
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                leave(server, handler.field_14140));
        // Before stopping, every online player is handled as a disconnect, then cracked mobs still
        // listed are mended with no owner so they do not flee; the keys are copied because the
        // loop removes them.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                leave(server, player);
            }
            for (UUID id : List.copyOf(CRACKED.keySet())) {
                CRACKED.remove(id);
                class_1297 found = HollowHarvestCardSummons.find(server, id);
                if (found instanceof class_1308 mob) {
                    mend(mob, null);
                }
            }
        });
        // After the stop every map is emptied, so a server started again in the same process
        // begins with no leftover effects.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            REVEAL.clear();
            ROADS.clear();
            FLOCKS.clear();
            OMENS.clear();
            CRACKED.clear();
            SNUFFS.clear();
        });
    }

    /**
     * Uses the same server world clock as tick, so every deadline is measured on one clock
     * whatever dimension the player stands in.
     */
    private static long now(class_3222 player) {
        return player.method_5682().method_30002().method_8510();
    }

    /**
     * Shared by disconnect and server stop. ROADS is left alone, so a Lost Road can still be
     * walked back after logging in again, until its deadline.
     */
    private static void leave(MinecraftServer server, class_3222 player) {
        UUID id = player.method_5667();
        REVEAL.remove(id);
        FLOCKS.remove(id);
        OMENS.remove(id);
        // Snuffed lures are lit again before the state is dropped; otherwise the player's lures
        // would stay off with nothing left to restore them.
        Snuff state = SNUFFS.remove(id);
        if (state != null) {
            relight(player, state);
        }
        // the player's cracked hosts mend at once
        for (Map.Entry<UUID, Crack> entry : List.copyOf(CRACKED.entrySet())) {
            if (entry.getValue().owner().equals(id)) {
                CRACKED.remove(entry.getKey());
                if (HollowHarvestCardSummons.find(server, entry.getKey()) instanceof class_1308 mob) {
                    mend(mob, null);
                }
            }
        }
    }

    /**
     * Linear search of the eight cards; returns null for an id that is not an Unlucky card, which
     * click handles.
     */
    public static HollowHarvestTarot.Offer offer(int id) {
        for (HollowHarvestTarot.Offer card : CARDS) {
            if (card.id() == id) {
                return card;
            }
        }
        return null;
    }

    /**
     * Player must be active in HollowHarvestOrigin and pass both mode checks, and the world
     * difficulty must not be field_5801; pick and fire both check this.
     */
    public static boolean allowed(class_3222 player) {
        return HollowHarvestOrigin.active(player)
                && !player.method_7337() && !player.method_7325()
                && player.method_51469().method_8407() != class_1267.field_5801;
    }

    /**
     * Returns -1 when the player is not allowed or no card applies; otherwise picks evenly among
     * the applicable ids, so with three applicable cards each has a one-in-three chance.
     */
    public static int pick(class_3222 player, Random random) {
        if (!allowed(player)) {
            return -1;
        }
        java.util.ArrayList<Integer> ids = new java.util.ArrayList<>();
        for (HollowHarvestTarot.Offer card : CARDS) {
            if (applicable(player, card.id())) {
                ids.add(card.id());
            }
        }
        return ids.isEmpty() ? -1 : ids.get(random.nextInt(ids.size()));
    }

    /**
     * Only queues the card: putIfAbsent keeps the first card queued in a tick, and tick fires it
     * at the end of the server tick.
     */
    public static void reveal(class_3222 player, int id) {
        REVEAL.putIfAbsent(player.method_5667(), id);
    }

    /**
     * Handles a click on a revealed Unlucky card and returns the text shown. While the reveal is
     * still queued, nothing happens; afterwards only the Lost Road still acts, and any other id
     * gets a reply saying it is spent.
     */
    public static String click(class_3222 player, int id) {
        if (REVEAL.containsKey(player.method_5667())) {
            return "The Unlucky card is still turning over.";
        }
        if (id == ROAD) {
            return walkBack(player);
        }
        HollowHarvestTarot.Offer card = offer(id);
        return (card == null ? "That card" : card.title())
                + " has already played out. Choose one of the other two cards.";
    }

    /**
     * Plays the Unlucky card in the player's current run, once per run. The id must be in the
     * hand; the fired flag is set and the store's method_80 called before any card is tried, so
     * even a card that crumbles cannot fire again.
     */
    private static void fire(class_3222 player, int id) {
        HollowHarvestRunStore runs = HollowHarvestRunStore.get(player.method_5682());
        HollowHarvestRunStore.Run run = runs.player(player.method_5667());
        int index = run.hand.indexOf(id);
        if (index < 0 || run.unluckyFired) {
            return;
        }
        run.unluckyFired = true;
        runs.method_80();
        if (allowed(player)) {
            // the drawn card first, then the others in random order
            java.util.ArrayList<Integer> order = new java.util.ArrayList<>();
            for (HollowHarvestTarot.Offer card : CARDS) {
                if (card.id() != id) {
                    order.add(card.id());
                }
            }
            // The shuffle is seeded from the player's own random source rather than an unseeded
            // Random.
            Collections.shuffle(order, new Random(player.method_6051().method_43055()));
            // The drawn card goes back to the front, so it always gets the first attempt.
            order.add(0, id);
            for (int card : order) {
                // A card can pass applicable and still fail in play, for example when no spawn
                // spot is found, so the loop moves on. A substitute replaces the drawn id at the
                // same hand index, so later clicks see the card that really played, such as ROAD.
                if (applicable(player, card) && play(player, card)) {
                    if (card != id) {
                        run.hand.set(index, card);
                    }
                    announce(player, card);
                    return;
                }
            }
        }
        // Reached when the player is no longer allowed or every card failed.
        player.method_7353(class_2561.method_43470("An Unlucky card turns over and crumbles to ash. Nothing happens.")
                .method_27692(class_124.field_1080), false);
    }

    private static void announce(class_3222 player, int card) {
        player.method_7353(class_2561.method_43470("Unlucky card: ").method_27695(class_124.field_1079, class_124.field_1067)
                .method_10852(class_2561.method_43470(offer(card).title()).method_27692(class_124.field_1061)), false);
        player.method_17356(class_3417.field_15203, class_3419.field_15251, 0.35F, 1.4F);
    }

    /**
     * Checks whether a card can act now. Cards with summons need none of that kind still tracked;
     * Road and Omen need the field_25179 dimension; Masks needs at least one host that resolves to
     * a live mob in the player's current world; Snuff needs anchors; Debt always applies.
     */
    private static boolean applicable(class_3222 player, int card) {
        class_3218 world = player.method_51469();
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        return switch (card) {
            case RIDER -> HollowHarvestCardSummons.count(player.method_5667(), RIDER) == 0;
            // The two player checks match the mount and bed refusals in walkBack, so a road is
            // never opened that could not be walked back.
            case ROAD -> world.method_27983() == class_1937.field_25179
                    && !player.method_5765() && !player.method_6113();
            case CROWS -> !FLOCKS.containsKey(player.method_5667());
            case OMEN -> !OMENS.containsKey(player.method_5667())
                    && world.method_27983() == class_1937.field_25179;
            case MASKS -> soul.hosts.stream().anyMatch(host -> {
                if (host.entity == null) {
                    return false;
                }
                class_1297 found = world.method_14190(host.entity);
                return found instanceof class_1308 mob && mob.method_5805();
            });
            case SNUFF -> !soul.anchors.isEmpty() && !SNUFFS.containsKey(player.method_5667());
            case DEBT -> true;
            case GRUDGE -> HollowHarvestCardSummons.count(player.method_5667(), GRUDGE) == 0;
            default -> false;
        };
    }

    /**
     * Returns false when the effect could not start, which makes fire try the next card.
     */
    private static boolean play(class_3222 player, int card) {
        return switch (card) {
            case RIDER -> rider(player);
            case ROAD -> road(player);
            case CROWS -> crows(player);
            case OMEN -> omen(player);
            case MASKS -> masks(player);
            case SNUFF -> snuff(player);
            case DEBT -> debt(player);
            case GRUDGE -> grudge(player);
            default -> false;
        };
    }

    // ---- the tick ------------------------------------------------------

    /** Runs at the end of every server tick: pending reveals, then the timed effects. */
    private static void tick(MinecraftServer server) {
        // Same clock as now(player), so deadlines set by the cards line up with the checks here.
        long now = server.method_30002().method_8510();
        if (!REVEAL.isEmpty()) {
            // Each entry is removed before firing, so a reveal gets one attempt; a player who went
            // offline in between loses it quietly.
            for (Map.Entry<UUID, Integer> entry : List.copyOf(REVEAL.entrySet())) {
                REVEAL.remove(entry.getKey());
                class_3222 player = server.method_3760().method_14602(entry.getKey());
                if (player != null) {
                    fire(player, entry.getValue());
                }
            }
        }
        // Crows run every tick, snuffs every 10 ticks, and omens, cracks and roads every 20 ticks
        // (once a second). For example, at tick 40 all of these run, while at tick 30 only crows
        // and snuffs do.
        if (!FLOCKS.isEmpty()) {
            flocks(server, now);
        }
        if (now % 10L == 0L && !SNUFFS.isEmpty()) {
            snuffs(server, now);
        }
        if (now % 20L == 0L) {
            if (!OMENS.isEmpty()) {
                omens(server, now);
            }
            if (!CRACKED.isEmpty()) {
                cracked(server, now);
            }
            if (!ROADS.isEmpty()) {
                // Expired roads are dropped about once a second; walkBack checks the deadline
                // itself, so a road up to 19 ticks stale is still refused.
                ROADS.values().removeIf(r -> now > r.until());
            }
        }
    }

    // ---- I. The Headless Rider -----------------------------------------

    private static boolean rider(class_3222 player) {
        // Spawns a mounted Rider on a two-minute deadline and returns whether it got into the
        // world.
        class_3218 world = player.method_51469();
        long now = now(player);
        class_5819 random = player.method_6051();
        // Up to 12 tries at random points on a ring 12 to 20 blocks out at the player's height;
        // ground returns null when the column has no usable spot, and that try is skipped.
        for (int tries = 0; tries < 12; tries++) {
            double angle = random.method_43058() * Math.PI * 2.0;
            double distance = 12.0 + random.method_43058() * 8.0;
            class_243 spot = HollowHarvestCardSummons.ground(world,
                    class_2338.method_49637(player.method_23317() + Math.cos(angle) * distance, player.method_23318(),
                            player.method_23321() + Math.sin(angle) * distance), class_1299.field_6075, 2.0, true);
            if (spot == null) {
                continue;
            }
            class_1506 horse = class_1299.field_6075.method_5883(world);
            class_1613 rider = class_1299.field_6137.method_5883(world);
            // Failing to create either entity gives up at once rather than trying another spot.
            if (horse == null || rider == null) {
                return false;
            }
            // atan2 of the z and x offsets, minus 90 degrees, turns the rider toward the player: a
            // player straight along +z gives atan2(d, 0) = 90, so the yaw is 0, which faces +z.
            float yaw = (float) Math.toDegrees(Math.atan2(player.method_23321() - spot.field_1350,
                    player.method_23317() - spot.field_1352)) - 90.0F;
            horse.method_5808(spot.field_1352, spot.field_1351, spot.field_1350, yaw, 0.0F);
            horse.method_6766(true);
            horse.method_5614(0);
            // 2400 ticks matches RIDER_TICKS, so the effect lasts the whole hunt.
            horse.method_6092(new class_1293(class_1294.field_5912, 2400, 0, false, false));
            rider.method_5808(spot.field_1352, spot.field_1351, spot.field_1350, yaw, 0.0F);
            rider.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8102));
            rider.method_5673(class_1304.field_6169, new class_1799(class_1802.field_17519));
            class_1324 hp = rider.method_5996(class_5134.field_23716);
            if (hp != null) {
                // The attribute is scaled threefold only when the rider has it; the next line then
                // resets the rider's health using the new value.
                hp.method_6192(hp.method_6201() * 3.0);
            }
            rider.method_6033(rider.method_6063());
            rider.method_6092(new class_1293(class_1294.field_5910, 2400, 1));
            rider.method_6092(new class_1293(class_1294.field_5912, 2400, 0, false, false));
            rider.method_5665(class_2561.method_43470("The Headless Rider").method_27692(class_124.field_1065));
            rider.method_5880(true);
            // The rider is seated on the horse before tracking and spawning, so the horse is
            // spawned with its rider.
            rider.method_5873(horse, true);
            // Both mobs share the RIDER deadline; only the rider carries the 40 Dread reward, the
            // 1 and a link to the horse's UUID, while the horse is tracked with no reward.
            HollowHarvestCardSummons.track(player, horse, RIDER, now + RIDER_TICKS, Long.MAX_VALUE, 0, 0, null);
            HollowHarvestCardSummons.track(player, rider, RIDER, now + RIDER_TICKS, Long.MAX_VALUE,
                    RIDER_DREAD, 1, horse.method_5667());
            // A failed spawn returns false, so fire moves on to another card.
            if (!HollowHarvestCardSummons.spawn(world, horse, true)) {
                return false;
            }
            // Targeting is set only after the spawn has gone through.
            rider.method_5980(player);
            class_1538 bolt = class_1299.field_6112.method_5883(world);
            if (bolt != null) {
                bolt.method_24203(spot.field_1352, spot.field_1351, spot.field_1350);
                bolt.method_29498(true);
                world.method_8649(bolt);
            }
            world.method_43128(null, spot.field_1352, spot.field_1351, spot.field_1350, class_3417.field_14984,
                    class_3419.field_15251, 1.2F, 0.6F);
            player.method_7353(class_2561.method_43470("The Headless Rider comes for you. Beat it within 2 minutes for a free reshuffle and 40 Dread.")
                    .method_27692(class_124.field_1080), false);
            return true;
        }
        return false;
    }

    // ---- II. The Lost Road ---------------------------------------------

    private static boolean road(class_3222 player) {
        class_3218 world = player.method_51469();
        // The starting block is read before lostRoad moves the player; it is the spot walkBack
        // returns to.
        class_2338 from = player.method_24515();
        if (HollowHarvestOrigin.borrowing(player)) {
            HollowHarvestOrigin.stopWatching(player);
        }
        // lostRoad gives the name of the destination, or null when it sends the player nowhere, in
        // which case the card fails and another is tried.
        String where = HollowHarvestTreasure.lostRoad(player, 32);
        if (where == null) {
            return false;
        }
        // The road is recorded in the player's current world, with a deadline 2400 ticks from now.
        ROADS.put(player.method_5667(), new Road(world.method_27983(), from, now(player) + ROAD_TICKS));
        class_2338 feet = player.method_24515();
        // The landing counts as good only with no fluid at the feet or the block below, and at
        // least two blocks above the world's minimum height.
        if (world.method_8316(feet).method_15769() && world.method_8316(feet.method_10074()).method_15769()
                && feet.method_10264() > world.method_31607() + 1) {
            player.method_7353(class_2561.method_43470("The Lost Road takes you to " + where
                    + ". Click its card within 2 minutes to walk back.").method_27692(class_124.field_1080), false);
        } else {
            // a landing in fluid or at the world's floor is walked straight back
            walkBack(player);
            ROADS.remove(player.method_5667());
            return false;
        }
        return true;
    }

    /**
     * Returns the player to the road's start and gives the text to show. An expired or missing
     * road is removed; a wrong dimension or a mount or bed only refuses, keeping the road so the
     * player can try again before the deadline.
     */
    private static String walkBack(class_3222 player) {
        Road road = ROADS.get(player.method_5667());
        if (road == null || now(player) > road.until()) {
            ROADS.remove(player.method_5667());
            return "The Lost Road has closed behind you.";
        }
        class_3218 world = player.method_51469();
        if (world.method_27983() != road.world()) {
            return "The Lost Road starts in the Overworld.";
        }
        if (player.method_5765() || player.method_6113()) {
            return "Leave your mount or bed before walking the road back.";
        }
        class_2338 from = road.from();
        // Shifting right by 4 gives chunk coordinates (x = 100 is chunk 6), so the chunk at the
        // start is requested before the ground search reads it.
        world.method_8497(from.method_10263() >> 4, from.method_10260() >> 4);
        class_243 at = HollowHarvestCardSummons.ground(world, from, class_1299.field_6097, 0.0, false);
        // With no ground spot found, the player goes to the centre of the start column (+0.5 on x
        // and z) at the height the heightmap gives.
        if (at == null) {
            at = new class_243(from.method_10263() + 0.5, world.method_8624(
                    class_2902.class_2903.field_13203, from.method_10263(), from.method_10260()),
                    from.method_10260() + 0.5);
        }
        // The road is used up before the teleport, so a second click finds it closed.
        ROADS.remove(player.method_5667());
        if (HollowHarvestOrigin.borrowing(player)) {
            HollowHarvestOrigin.stopWatching(player);
        }
        player.method_14251(world, at.field_1352, at.field_1351, at.field_1350, player.method_36454(),
                player.method_36455());
        // Motion and the two fields are reset right after the teleport so that nothing from the
        // trip carries over to the landing.
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
        player.field_6017 = 0.0F;
        world.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_14879,
                class_3419.field_15248, 0.8F, 1.2F);
        return "You walk the Lost Road back to where you stood.";
    }

    // ---- III. Murder of Crows ------------------------------------------

    private static boolean crows(class_3222 player) {
        // Both times are ticks: the flock ends 300 ticks (15000 / 50) from now and the first hit
        // lands 20 ticks in.
        long now = now(player);
        // {ends-at, next-hit}
        FLOCKS.put(player.method_5667(), new long[] { now + CROW_MS / 50L, now + 20L });
        // Starts effect 8 of the combat cards' fx for the full 300 ticks, centred on the player.
        HollowHarvestCombatCards.fx(player, 8, (int) (CROW_MS / 50L), player,
                List.of(), List.of(player.method_19538()));
        player.method_51469().method_43128(null, player.method_23317(), player.method_23318() + 2.0,
                player.method_23321(), class_3417.field_15132, class_3419.field_15251, 0.8F, 0.5F);
        player.method_7353(class_2561.method_43470("A murder of crows descends on you for 15 seconds.")
                .method_27692(class_124.field_1080), false);
        return true;
    }

    /**
     * Due players are collected inside removeIf and harmed after it ends. Damage can kill, and the
     * death handler removes from FLOCKS, which must not happen during the map's own iteration.
     */
    private static void flocks(MinecraftServer server, long now) {
        java.util.ArrayList<class_3222> due = new java.util.ArrayList<>();
        java.util.ArrayList<Long> left = new java.util.ArrayList<>();
        FLOCKS.entrySet().removeIf(entry -> {
            class_3222 flockPlayer = server.method_3760().method_14602(entry.getKey());
            long[] times = entry.getValue();
            // A flock ends when its player is offline, dead or past the ending tick.
            if (flockPlayer == null || !flockPlayer.method_5805() || now >= times[0]) {
                return true;
            }
            // After the first hit at +20, hits come every 40 ticks: +20, +60, ... +260, seven in
            // all before removal at +300.
            if (now >= times[1]) {
                times[1] = now + 40L;
                due.add(flockPlayer);
                // The ticks still left are passed to fx so its running effect ends with the flock.
                left.add(times[0] - now);
            }
            return false;
        });
        for (int i = 0; i < due.size(); i++) {
            class_3222 player = due.get(i);
            if (!player.method_7337() && !player.method_7325()) {
                // the crows never take the player below two hearts
                if (player.method_6032() >= 5.0F) {
                    player.method_5643(player.method_48923().method_48831(), CROW_DAMAGE);
                }
                player.method_6092(new class_1293(class_1294.field_5919, 20, 0, false, false, true));
            }
            HollowHarvestCombatCards.fx(player, 8, left.get(i).intValue(), player,
                    List.of(), List.of(player.method_19538()));
            HollowHarvestCombatCards.fx(player, 9, 8, player,
                    List.of(), List.of(player.method_33571()));
            player.method_51469().method_43128(null, player.method_23317(), player.method_23318() + 2.0,
                    player.method_23321(), class_3417.field_15132, class_3419.field_15251, 0.6F, 0.45F);
        }
    }

    // ---- IV. Blood Moon Omen -------------------------------------------

    private static boolean omen(class_3222 player) {
        // Picks tonight's red moon window from the time of day. For tod 50000, day 2 and t 2000
        // give start 61000 and end 71000; for tod 71500, t is 23500, past 23000, so the window
        // moves to the next day, starting at 85000.
        long tod = player.method_5682().method_30002().method_8532();
        long day = Math.floorDiv(tod, 24_000L);
        long t = Math.floorMod(tod, 24_000L);
        Omen state = new Omen();
        state.start = t < 23_000L ? day * 24_000L + 13_000L
                : (day + 1L) * 24_000L + 13_000L;
        state.end = state.start + 10_000L;
        // hardEnd is a world-time limit: the ticks until start (none if start has already passed)
        // plus 12000. For tod 50000 that is now + 11000 + 12000, a backstop in case time of day
        // jumps.
        state.hardEnd = now(player) + Math.max(0L, state.start - tod) + 12_000L;
        // True when the card is played during the window itself, with t between 13000 and 23000,
        // so the message says the moon has already turned.
        state.risen = tod >= state.start;
        OMENS.put(player.method_5667(), state);
        player.method_7353(class_2561.method_43470(state.risen
                ? "The moon turns red. Until sunrise, hostile mobs near you come twice as often, and they glow."
                : "A red moon will rise tonight. Hostile mobs near you will come twice as often, and glow.")
                .method_27692(class_124.field_1079), false);
        return true;
    }

    /**
     * Runs once a second. An offline player's omen is dropped without ending its mobs; one past
     * end or hardEnd ends every OMEN summon of that player, and the set message only goes out if
     * the moon had risen.
     */
    private static void omens(MinecraftServer server, long now) {
        long tod = server.method_30002().method_8532();
        OMENS.entrySet().removeIf(entry -> {
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            Omen state = entry.getValue();
            if (player == null) {
                return true;
            }
            if (tod >= state.end || now >= state.hardEnd) {
                HollowHarvestCardSummons.endAll(server, player.method_5667(), OMEN);
                if (state.risen) {
                    player.method_7353(class_2561.method_43470("The red moon sets.").method_27692(class_124.field_1080), false);
                }
                return true;
            }
            class_3218 world = player.method_51469();
            // Before start, while dead or outside nightTime, the omen waits without being removed.
            if (tod < state.start || !player.method_5805() || !HollowHarvestOrigin.nightTime(world)) {
                return false;
            }
            if (!state.risen) {
                state.risen = true;
                player.method_7353(class_2561.method_43470("The red moon rises.").method_27692(class_124.field_1079), false);
            }
            // next starts at 0, so the first pulse comes on the first second after rising, then
            // one every 60 ticks.
            if (now >= state.next) {
                state.next = now + 60L;
                pulse(player, world, state);
            }
            return false;
        });
    }

    /**
     * Up to 32 living hostiles inside a 48 by 24 by 48 box and 48 blocks of the player are
     * gathered and given an 80-tick effect, longer than the 60-tick gap between pulses. A new mob
     * is tried only with fewer than 24 nearby, fewer than 12 OMEN summons, difficulty not
     * field_5801 and the game rule on.
     */
    private static void pulse(class_3222 player, class_3218 world, Omen state) {
        java.util.ArrayList<class_1588> near = new java.util.ArrayList<>();
        world.method_47575(class_5575.method_31795(class_1588.class),
                player.method_5829().method_1009(48.0, 24.0, 48.0),
                mob -> mob.method_5805() && mob.method_5858(player) <= 48.0 * 48.0, near, 32);
        for (class_1588 mob : near) {
            // hostiles near the player glow
            mob.method_6092(new class_1293(class_1294.field_5912, 80, 0, false, false));
        }
        if (near.size() >= 24
                || HollowHarvestCardSummons.count(player.method_5667(), OMEN) >= 12
                || world.method_8407() == class_1267.field_5801
                || !world.method_8450().method_8355(class_1928.field_19390)) {
            return;
        }
        spawnNear(player, world, state);
    }

    /**
     * Adds at most one mob per pulse. Each of four tries takes a random point 24 to 40 blocks out,
     * requires its column to be loaded, draws a spawn entry for the field_6302 category from that
     * biome, finds ground, and passes the placement and spawn-rule checks; the first mob that
     * spawns ends the loop.
     */
    private static void spawnNear(class_3222 player, class_3218 world, Omen state) {
        class_5819 random = player.method_6051();
        for (int tries = 0; tries < 4; tries++) {
            double angle = random.method_43058() * Math.PI * 2.0;
            double distance = 24.0 + random.method_43058() * 16.0;
            class_2338 column = class_2338.method_49637(player.method_23317() + Math.cos(angle) * distance,
                    player.method_23318(), player.method_23321() + Math.sin(angle) * distance);
            if (!world.method_22340(column)) {
                continue;
            }
            class_5483.class_1964 entry = world.method_23753(column).comp_349().method_30966()
                    .method_31004(class_1311.field_6302).method_34992(random).orElse(null);
            if (entry == null) {
                continue;
            }
            class_1299<?> type = entry.field_9389;
            class_243 at = HollowHarvestCardSummons.ground(world, column, type, 0.0, true);
            if (at == null) {
                continue;
            }
            class_2338 pos = class_2338.method_49638(at);
            if (!class_1948.method_8660(class_1317.method_6159(type), world, pos, type)
                    || !class_1317.method_20638(type, world, class_3730.field_16459, pos, random)
                    || !(type.method_5883(world) instanceof class_1308 mob)) {
                continue;
            }
            mob.method_5808(at.field_1352, at.field_1351, at.field_1350, random.method_43057() * 360.0F, 0.0F);
            // A mob that fails either of its own spawn checks is discarded, so nothing half-set-up
            // stays in the world.
            if (!mob.method_5979(world, class_3730.field_16459) || !mob.method_5957(world)) {
                mob.method_31472();
                continue;
            }
            mob.method_5943(world, world.method_8404(pos), class_3730.field_16459, null, null);
            // Initialization can seat the mob on another or add riders; the whole stack is
            // discarded and another spot tried.
            if (mob.method_5765() || mob.method_5782()) {
                mob.method_5668().method_24204().toList().forEach(class_1297::method_31472);
                continue;
            }
            // the new mob glows for its first ten seconds
            mob.method_6092(new class_1293(class_1294.field_5912, 200, 0, false, false));
            // Tracked until hardEnd in world time or end in time of day, with no Dread reward.
            HollowHarvestCardSummons.track(player, mob, OMEN, state.hardEnd, state.end, 0, 0, null);
            if (HollowHarvestCardSummons.spawn(world, mob, false)) {
                return;
            }
        }
    }

    // ---- V. Cracked Masks ----------------------------------------------

    private static boolean masks(class_3222 player) {
        // Turns the player's live hosts hostile for 20 seconds; returns false when none are found
        // in the player's current world.
        class_3218 world = player.method_51469();
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        java.util.ArrayList<class_1308> hosts = new java.util.ArrayList<>();
        for (HollowHarvestStore.Host host : soul.hosts) {
            if (host.entity != null && world.method_14190(host.entity) instanceof class_1308 mob && mob.method_5805()) {
                hosts.add(mob);
            }
        }
        if (hosts.isEmpty()) {
            return false;
        }
        // action(player, 8) is called once for each host in the soul, including hosts that are not
        // loaded.
        for (int i = soul.hosts.size(); i > 0; i--) {
            HollowHarvestOrigin.action(player, 8);
        }
        // 400 ticks (20000 / 50), shared by every host cracked now.
        long until = now(player) + MASK_MS / 50L;
        for (class_1308 mob : hosts) {
            // Hosts that died since the list was built, or that hostOwner still reports as owned,
            // are left alone.
            if (!mob.method_5805() || HollowHarvestOrigin.hostOwner(mob) != null) {
                continue;
            }
            mob.method_5673(class_1304.field_6169, new class_1799(class_1802.field_17519));
            // The drop chance for the new head item is set to 0, so killing a cracked host does
            // not drop it.
            mob.method_5946(class_1304.field_6169, 0.0F);
            mob.method_5780(CRACKED_TAG);
            mob.method_5980(player);
            mob.method_6092(new class_1293(class_1294.field_5912, (int) (MASK_MS / 50L), 0, false, false));
            // The crack remembers its owner, so cracked can re-aim the mob and leave can find it.
            CRACKED.put(mob.method_5667(), new Crack(player.method_5667(), until));
            world.method_14199(class_2398.field_11251, mob.method_23317(), mob.method_23320(), mob.method_23321(),
                    8, 0.2, 0.2, 0.2, 0.02);
            world.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(), class_3417.field_15075,
                    class_3419.field_15251, 0.8F, 0.6F);
        }
        player.method_7353(class_2561.method_43470("Your masks crack. Your hosts turn on you for 20 seconds.")
                .method_27692(class_124.field_1080), false);
        return true;
    }

    /**
     * Runs once a second. An entry whose mob cannot be found is only forgotten; one whose owner is
     * offline, whose time is up or whose mob died is mended first. Otherwise the mob is re-aimed
     * at its owner if both share a world, the owner is alive and not in either excluded mode, and
     * is within 48 blocks (2304 squared).
     */
    private static void cracked(MinecraftServer server, long now) {
        CRACKED.entrySet().removeIf(entry -> {
            Crack crack = entry.getValue();
            class_1297 found = HollowHarvestCardSummons.find(server, entry.getKey());
            if (!(found instanceof class_1308 mob)) {
                return true;
            }
            class_3222 player = server.method_3760().method_14602(crack.owner());
            if (player == null || now >= crack.until() || !mob.method_5805()) {
                mend(mob, player);
                return true;
            }
            if (mob.method_37908() == player.method_37908()
                    && player.method_5805() && !player.method_7337() && !player.method_7325()
                    && mob.method_5858(player) < 48.0 * 48.0) {
                mob.method_5980(player);
            }
            return false;
        });
    }

    /** Takes the cracked mask off a host; near its owner it is scared off or runs away. */
    private static void mend(class_1308 mob, class_3222 owner) {
        mob.method_5738(CRACKED_TAG);
        // The head slot is cleared only if it still holds the mask item, so anything put there
        // since is kept.
        if (mob.method_6118(class_1304.field_6169).method_31574(class_1802.field_17519)) {
            mob.method_5673(class_1304.field_6169, class_1799.field_8037);
        }
        mob.method_6016(class_1294.field_5912);
        mob.method_5980(null);
        // With no owner, as from load, stop or disconnect, the mob is only reset; an owner in the
        // same world makes a live mob react.
        if (owner != null && mob.method_37908() == owner.method_37908() && mob.method_5805()) {
            // When Fear.apply does not take, a pathing mob is sent to a point up to 16 blocks away
            // from the owner at speed 1.25; if no point is found it stays put.
            if (!HollowHarvestFear.apply(owner, mob, 100, 0) && mob instanceof class_1314 walker) {
                class_243 away = class_5532.method_31511(walker, 16, 6, owner.method_19538());
                if (away != null) {
                    walker.method_5942().method_6337(away.field_1352, away.field_1351, away.field_1350, 1.25);
                }
            }
        }
    }

    // ---- VI. Snuffed Candles -------------------------------------------

    private static boolean snuff(class_3222 player) {
        // Darkens the soul's lures for 1200 ticks (60000 / 50) and stops watching; returns false
        // with no anchors.
        HollowHarvestStore store = HollowHarvestStore.get(player.method_5682());
        HollowHarvestStore.Soul soul = store.player(player.method_5667());
        if (soul.anchors.isEmpty()) {
            return false;
        }
        long now = now(player);
        Snuff state = new Snuff();
        state.until = now + SNUFF_MS / 50L;
        SNUFFS.put(player.method_5667(), state);
        // manifestAfter is pushed past the end of the snuff
        soul.manifestAfter = Math.max(soul.manifestAfter, state.until);
        // Lures are turned off before the store's method_80 call, so the saved state already has
        // them dark.
        darken(soul, state);
        store.method_80();
        if (HollowHarvestOrigin.borrowing(player)) {
            HollowHarvestOrigin.stopWatching(player);
        }
        class_3218 world = player.method_51469();
        String here = world.method_27983().method_29177().toString();
        // Smoke and sound play only at anchors in the player's current dimension whose position is
        // loaded; anchors elsewhere are still darkened.
        for (HollowHarvestStore.Anchor anchor : soul.anchors) {
            if (here.equals(anchor.dimension) && world.method_22340(anchor.pos)) {
                class_243 center = class_243.method_24953(anchor.pos);
                world.method_14199(class_2398.field_11237, center.field_1352, center.field_1351 + 0.4, center.field_1350,
                        6, 0.2, 0.2, 0.2, 0.01);
                world.method_8396(null, anchor.pos, class_3417.field_26955,
                        class_3419.field_15248, 1.0F, 0.7F);
            }
        }
        player.method_7353(class_2561.method_43470("Your pumpkin eyes go dark for 60 seconds: no watching, Moon Step or lures.")
                .method_27692(class_124.field_1080), false);
        return true;
    }

    /** Turns off every lit, non-temporary lure of the soul and remembers which ones. */
    private static void darken(HollowHarvestStore.Soul soul, Snuff state) {
        // markers is a set, so darkening again during the snuff never duplicates an entry, and
        // only lures it turned off are ever relit.
        for (HollowHarvestStore.Anchor anchor : soul.anchors) {
            if (anchor.lure && !anchor.temporary) {
                anchor.lure = false;
                state.markers.add(anchor.marker);
            }
        }
    }

    /**
     * Lures whose marker is no longer among the anchors are simply not found and nothing is
     * changed for them.
     */
    private static void relight(class_3222 player, Snuff state) {
        HollowHarvestStore store = HollowHarvestStore.get(player.method_5682());
        for (HollowHarvestStore.Anchor anchor : store.player(player.method_5667()).anchors) {
            if (state.markers.contains(anchor.marker)) {
                anchor.lure = true;
            }
        }
        store.method_80();
    }

    /**
     * Runs every 10 ticks. An offline player's snuff is dropped without relighting here, because
     * leave has already relit and removed it; at the deadline the marked lures are lit and the
     * player told.
     */
    private static void snuffs(MinecraftServer server, long now) {
        SNUFFS.entrySet().removeIf(entry -> {
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            Snuff state = entry.getValue();
            if (player == null) {
                return true;
            }
            if (now >= state.until) {
                relight(player, state);
                player.method_7353(class_2561.method_43470("Your pumpkin eyes rekindle.").method_27692(class_124.field_1065), true);
                return true;
            }
            // lures lit during the snuff go dark as well
            HollowHarvestStore store = HollowHarvestStore.get(server);
            HollowHarvestStore.Soul soul = store.player(player.method_5667());
            // The store's method_80 is called only when new lures were darkened, comparing the
            // marker count before and after.
            int before = state.markers.size();
            darken(soul, state);
            if (state.markers.size() != before) {
                store.method_80();
            }
            // keep manifestAfter past the end of the snuff
            if (soul.manifestAfter < state.until) {
                soul.manifestAfter = state.until;
                store.method_80();
            }
            // no watching while snuffed
            if (HollowHarvestOrigin.borrowing(player)) {
                HollowHarvestOrigin.stopWatching(player);
                // Seconds are rounded up: with 21 ticks left, (21 + 19) / 20 = 2 seconds.
                player.method_7353(class_2561.method_43470("Your eyes are snuffed out for "
                        + (state.until - now + 19L) / 20L + "s.").method_27692(class_124.field_1080), true);
            }
            return false;
        });
    }

    // ---- VII. Debt Collector -------------------------------------------

    private static boolean debt(class_3222 player) {
        // Takes up to 25 Dread without going below zero. With 60 Dread, 25 is taken and 35 kept;
        // with 10, all 10 go; with none, the empty-purse message is shown.
        HollowHarvestStore store = HollowHarvestStore.get(player.method_5682());
        HollowHarvestStore.Soul soul = store.player(player.method_5667());
        int taken = Math.max(0, Math.min(DEBT_DREAD, soul.dread));
        soul.dread = Math.max(0, soul.dread - DEBT_DREAD);
        store.method_80();
        player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_24065, class_3419.field_15248, 1.0F, 0.6F);
        player.method_7353(class_2561.method_43470(taken > 0 ? "The Debt Collector takes " + taken + " Dread."
                : "The Debt Collector finds your purse empty.").method_27692(class_124.field_1080), false);
        return true;
    }

    // ---- VIII. Scarecrow's Grudge --------------------------------------

    private static boolean grudge(class_3222 player) {
        // Spawns the Scarecrow close by for up to five minutes or until sunrise; returns false if
        // no spot or spawn works.
        class_3218 world = player.method_51469();
        long now = now(player);
        class_5819 random = player.method_6051();
        for (int tries = 0; tries < 10; tries++) {
            double angle = random.method_43058() * Math.PI * 2.0;
            // Ten tries at random points 2.5 to 4.5 blocks away, so the scarecrow rises almost
            // beside the player.
            double distance = 2.5 + random.method_43058() * 2.0;
            class_243 spot = HollowHarvestCardSummons.ground(world,
                    class_2338.method_49637(player.method_23317() + Math.cos(angle) * distance, player.method_23318(),
                            player.method_23321() + Math.sin(angle) * distance), class_1299.field_6071, 0.0, true);
            if (spot == null) {
                continue;
            }
            class_1576 husk = class_1299.field_6071.method_5883(world);
            if (husk == null) {
                return false;
            }
            husk.method_5808(spot.field_1352, spot.field_1351, spot.field_1350,
                    (float) Math.toDegrees(Math.atan2(player.method_23321() - spot.field_1350,
                            player.method_23317() - spot.field_1352)) - 90.0F, 0.0F);
            husk.method_5673(class_1304.field_6169, new class_1799(class_1802.field_17519));
            // The dyed colours come from hex values passed to HollowHarvestCombatCards.dyed.
            husk.method_5673(class_1304.field_6174, HollowHarvestCombatCards.dyed(class_1802.field_8577, 0xD8B45A));
            husk.method_5673(class_1304.field_6172, HollowHarvestCombatCards.dyed(class_1802.field_8570, 0x8A6A3A));
            class_1324 hp = husk.method_5996(class_5134.field_23716);
            if (hp != null) {
                // The attribute is doubled when present, and the next line resets health using the
                // new value.
                hp.method_6192(hp.method_6201() * 2.0);
            }
            husk.method_6033(husk.method_6063());
            // 6000 ticks matches GRUDGE_TICKS, five minutes.
            husk.method_6092(new class_1293(class_1294.field_5912, 6000, 0, false, false));
            husk.method_5665(class_2561.method_43470("Scarecrow").method_27692(class_124.field_1065));
            husk.method_5880(true);
            // Tracked with a world-time deadline five minutes out and a time-of-day deadline at
            // the next sunrise, whichever the tracker reaches first, and a 20 Dread reward.
            HollowHarvestCardSummons.track(player, husk, GRUDGE, now + GRUDGE_TICKS, nextSunrise(player),
                    GRUDGE_DREAD, 0, null);
            // Targeting and effects only follow a successful spawn; a failure lets fire try
            // another card.
            if (!HollowHarvestCardSummons.spawn(world, husk, true)) {
                return false;
            }
            husk.method_5980(player);
            world.method_14199(new class_2388(class_2398.field_11217, class_2246.field_10253.method_9564()),
                    spot.field_1352, spot.field_1351 + 0.2, spot.field_1350, 24, 0.4, 0.2, 0.4, 0.1);
            world.method_43128(null, spot.field_1352, spot.field_1351, spot.field_1350, class_3417.field_28601,
                    class_3419.field_15251, 1.0F, 0.6F);
            world.method_43128(null, spot.field_1352, spot.field_1351, spot.field_1350, class_3417.field_14680,
                    class_3419.field_15251, 1.0F, 0.7F);
            player.method_7353(class_2561.method_43470("A scarecrow climbs out of the ground to hunt you. " +
                            "Kill it for 20 Dread; it crumbles at sunrise.").method_27692(class_124.field_1080), false);
            return true;
        }
        return false;
    }

    // ---- shared clock behaviour ----------------------------------------

    private static long nextSunrise(class_3222 player) {
        long tod = player.method_5682().method_30002().method_8532();
        long day = Math.floorDiv(tod, 24_000L);
        return Math.floorMod(tod, 24_000L) < 23_000L
                ? day * 24_000L + 23_000L : (day + 1L) * 24_000L + 23_000L;
    }

    // ---- test hooks ----------------------------------------------------

    public static int omensForTests() {
        return OMENS.size();
    }
}
