/*
 * Casts the Hollow Harvest stake rites: a three-stake volley, a six-stake circle and a single mask
 * toss. A player first picks a rite with choose, which records it in CHOSEN, then castChosen runs
 * either cast or throwMask. Each spawned projectile is tracked in the static LIVE set, and a
 * per-tick sweep discards stakes whose owner is no longer usable or is in a different world. The
 * first landing of each cast plants a lantern marker through landed and plantLantern; lanterns are
 * kept per owner in LANTERNS and retired by lanternTick, cleanup or server stop. Stake cooldowns
 * persist in the Cooldowns state, while mask gates, chosen rites and lanterns live only in memory.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1588;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4048;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

public final class HollowHarvestSpells {
    private record Prepared(MinecraftServer server, boolean circle) {}
    /** Grave stake projectile type; each stake is 0.18 blocks wide. */
    public static final class_1299<HollowHarvestStakeEntity> STAKE_TYPE = FabricEntityTypeBuilder
            .create(class_1311.field_17715, HollowHarvestStakeEntity::new)
            .dimensions(class_4048.method_18385(0.18f, 0.18f)).trackRangeBlocks(48).trackedUpdateRate(1).build();
    /**
     * Per-owner limit counted by activeStakes, so a six-stake circle can only be cast when the
     * owner has no other stake in LIVE on that server.
     */
    public static final int OWNER_CAP = 6;
    /**
     * Limit across one server; LIVE is static and may hold stakes from several servers, so every
     * count filters by method_5682 first.
     */
    public static final int SERVER_CAP = 120;
    /**
     * Rite codes stored in Chosen; chosen() falls back to VOLLEY when no entry matches the current
     * server.
     */
    public static final int VOLLEY = 0;
    public static final int CIRCLE = 1;
    public static final int MASK = 2;
    /**
     * With a cap of 2, planting a third lantern retires the owner's oldest one first.
     */
    public static final int LANTERN_CAP = 2;
    public static final int LANTERN_SERVER_CAP = 64;
    /**
     * 200 ticks is the 10 seconds promised in the lantern message, at 20 ticks per second.
     */
    public static final int LANTERN_TICKS = 200;
    /** Minimum interval between mask tosses per owner, in ticks. */
    public static final int MASK_GATE = 40;
    /**
     * Tag put on every lantern marker; retire and validLantern require it, and ENTITY_LOAD
     * discards tagged entities with no matching LANTERNS record.
     */
    public static final String LANTERN_TAG = "hollow_harvest.lantern_stake";
    /**
     * Static and shared by all servers in this JVM, which is why each stop handler only drops
     * entries of the stopping server.
     */
    private static final Set<HollowHarvestStakeEntity> LIVE = new HashSet<>();
    private record Chosen(MinecraftServer server, int rite) {}
    /**
     * Each entry keeps its server so a choice made on one server is ignored by chosen and
     * hasPrepared on another.
     */
    private static final Map<UUID, Chosen> CHOSEN = new HashMap<>();
    private record Lantern(UUID marker, class_3218 world, class_243 pos, long expires) {}
    /**
     * Each owner's list is ordered oldest first, so index 0 is the one retired when the cap is
     * reached.
     */
    private static final Map<UUID, List<Lantern>> LANTERNS = new HashMap<>();
    /**
     * Insertion order lets the eviction loop in landed drop the oldest owner:castId keys first.
     */
    private static final LinkedHashSet<String> LIT = new LinkedHashSet<>();
    /** In-memory earliest game time at which each owner may throw another mask. */
    private static final Map<UUID, Long> MASK_AFTER = new HashMap<>();
    /** Runtime-only cast sequence; one new token is shared by every stake in the volley. */
    private static int castSequence;
    /**
     * Guards initialize so a second call registers no duplicate entity type or event handlers.
     */
    private static boolean initialized;

    private HollowHarvestSpells() {}

    public static class_1792 stakeItem() { return HollowHarvestStakeItem.STAKE; }


    public static void initialize() {
        if (initialized) return;
        initialized = true;
        class_2378.method_10230(class_7923.field_41177, new class_2960("grimwake_reborn", "hollow_grave_stake"), STAKE_TYPE);
        HollowHarvestStakeItem.initialize();
        // On disconnect the player's stakes and lanterns go, and the chosen rite and mask gate are
        // forgotten too.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            cleanup(handler.field_14140);
            CHOSEN.remove(handler.field_14140.method_5667());
            MASK_AFTER.remove(handler.field_14140.method_5667());
        });
        // Death clears stakes and lanterns but keeps CHOSEN and MASK_AFTER, so the prepared rite
        // survives respawn.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof class_3222 player) cleanup(player);
        });
        // An unloaded stake is dropped from LIVE and discarded, so stakes are never saved with the
        // chunk and revived later.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (entity instanceof HollowHarvestStakeEntity s) {
                LIVE.remove(s);
                if (!s.method_31481()) s.method_31472();
            }
        });
        // LANTERNS is cleared when a server stops and is never saved, so a tagged marker reloaded
        // from disk has no record and is removed here.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity.method_5752().contains(LANTERN_TAG) && LANTERNS.values().stream()
                    .flatMap(List::stream).noneMatch(l -> l.marker().equals(entity.method_5667())))
                entity.method_31472();
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Drops choices of this server's players who are no longer in the player list.
            CHOSEN.entrySet().removeIf(e -> e.getValue().server() == server
                    && server.method_3760().method_14602(e.getKey()) == null);
            // Iterates a copy because the loop removes from LIVE.
            for (HollowHarvestStakeEntity s : List.copyOf(LIVE)) {
                if (s.method_31481()) LIVE.remove(s);
                else if (s.method_5682() != server) { }
                else if (s.method_24921() instanceof class_3222 owner && usable(owner)
                        && owner.method_51469() == s.method_37908()) { }
                else s.method_31472();
            }
            // Lantern expiry is checked every fifth tick, so a lantern may outlive its expiry by
            // up to 4 ticks.
            if (server.method_3780() % 5 == 0) lanternTick(server);
        });
        // Markers are retired while the worlds still exist; the later stopped event can only clear
        // the maps.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (List<Lantern> list : LANTERNS.values()) for (Lantern l : list) retire(l);
            LANTERNS.clear();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            LIVE.removeIf(s -> s.method_5682() == server);
            CHOSEN.values().removeIf(p -> p.server() == server);
            LANTERNS.clear();
            LIT.clear();
            MASK_AFTER.clear();
        });
    }

    public static String castVolley(class_3222 player) { return cast(player, false).message(); }
    public static String castCircle(class_3222 player) { return cast(player, true).message(); }
    public static String prepareVolley(class_3222 player) { return choose(player, VOLLEY); }
    public static String prepareCircle(class_3222 player) { return choose(player, CIRCLE); }
    public static String chooseMask(class_3222 player) { return choose(player, MASK); }
    /**
     * Any code other than CIRCLE or MASK is named as the volley.
     */
    public static String riteName(int rite) { return rite == CIRCLE ? "Gallows Stake Circle"
            : rite == MASK ? "Mask Toss" : "Grave Stake Volley"; }
    public static int chosen(class_3222 player) {
        Chosen c = CHOSEN.get(player.method_5667());
        return c != null && c.server() == player.method_5682() ? c.rite() : VOLLEY;
    }

    /**
     * Replacing an existing choice is always allowed; only new players are refused once 128
     * choices exist on this server.
     */
    private static String choose(class_3222 player, int rite) {
        if (!usable(player)) return "Awaken and resume the Hollow Harvest in your own body first.";
        if (!CHOSEN.containsKey(player.method_5667())
                && CHOSEN.values().stream().filter(p -> p.server() == player.method_5682()).count() >= 128)
            return "Too many rites are prepared; try again shortly.";
        CHOSEN.put(player.method_5667(), new Chosen(player.method_5682(), rite));
        return riteName(rite) + " chosen. Close the menu, aim, and hold Primary to cast it. A tap still plants a pumpkin.";
    }

    public static boolean hasPrepared(class_3222 player) {
        Chosen ready = CHOSEN.get(player.method_5667());
        return usable(player) && ready != null && ready.server() == player.method_5682();
    }

    public static String castPrepared(class_3222 player) { return castChosen(player); }

    /**
     * chosen() returns VOLLEY when nothing matching was prepared, so an unprepared player casts a
     * volley.
     */
    public static String castChosen(class_3222 player) {
        if (!usable(player)) return "Awaken and resume the Hollow Harvest in your own body first.";
        int rite = chosen(player);
        return rite == MASK ? throwMask(player) : cast(player, rite == CIRCLE).message();
    }

    static boolean usable(class_3222 p) { return HollowHarvestOrigin.active(p) && !HollowHarvestOrigin.borrowing(p) && !p.method_6113() && !HollowHarvestOrigin.wisp(p); }
    /** Whether a hostile may be targeted by this owner's grave stakes. */
    public static boolean eligibleTarget(class_3222 owner, class_1297 target) {
        return target instanceof class_1588 hostile && (hostile.method_5805() && !hostile.method_7325()
                && !target.method_5752().contains("grimwake_protected") && target.method_5781() == null
                && HollowHarvestOrigin.hostOwner(target) == null && HollowHarvestOrigin.effigyOwner(target) == null
                && !HollowHarvestOrigin.protectedTarget(owner.method_5667(), owner.method_5682(), target));
    }

    /**
     * accepted is true only after the stakes spawned and dread was spent; message is also shown to
     * the caller.
     */
    public record CastResult(boolean accepted, String message) {}

    /**
     * Checks run cheapest first (usability, cooldown, dread, caps, space); dread and cooldown are
     * charged only after every stake spawned, so any early return costs nothing.
     */
    static CastResult cast(class_3222 player, boolean circle) {
        if (!usable(player)) return new CastResult(false, "Awaken and resume the Hollow Harvest in your own body first.");
        class_3218 world = player.method_51469();
        HollowHarvestStore store = HollowHarvestStore.get(player.method_5682());
        HollowHarvestStore.Soul soul = store.player(player.method_5667());
        int count = circle ? 6 : 3;
        // Base costs of 15 for a circle and 8 for a volley are passed through
        // HollowHarvestCrusade.cost, which may adjust them.
        int cost = HollowHarvestCrusade.cost(player, circle ? 15 : 8);
        long now = player.method_5682().method_30002().method_8510();
        Cooldowns cooldowns = Cooldowns.get(player.method_5682());
        long after = cooldowns.after.getOrDefault(player.method_5667(), 0L);
        // Rounds remaining ticks up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2s, and
        // 1 tick gives 1s.
        if (after > now) return new CastResult(false, "The stakes reform in " + ((after - now + 19) / 20) + "s.");
        if (soul.dread < cost) return new CastResult(false, "This stake rite needs " + cost + " dread.");
        // Pruning first keeps the cap counts below from including entries for which method_31481
        // already holds.
        LIVE.removeIf(class_1297::method_31481);
        // Example: one active stake plus a circle of 6 makes 7, above OWNER_CAP of 6, so the cast
        // is refused.
        if (activeStakes(player) + count > OWNER_CAP
                || LIVE.stream().filter(e -> e.method_5682() == player.method_5682()).count() + count > SERVER_CAP)
            return new CastResult(false, "Too many grave stakes are already in flight.");
        // Every stake of this cast shares one id, which landed uses to light only one lantern per
        // cast.
        int castId = nextCast();
        List<HollowHarvestStakeEntity> created = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            HollowHarvestStakeEntity s = new HollowHarvestStakeEntity(STAKE_TYPE, world);
            s.method_7432(player);
            s.configure(circle, i, count);
            s.bindCast(castId);
            // Volley stakes start 0.45 ahead of the eye and are spread sideways by (i - 1) * 0.28,
            // giving offsets -0.28, 0 and 0.28 for i = 0, 1, 2.
            class_243 position = circle ? HollowHarvestStakeEntity.ringPosition(player, i, 0)
                    : player.method_33571().method_1019(player.method_5828(1.0f).method_1021(0.45))
                    .method_1019(sideways(player).method_1021((i - 1) * 0.28));
            // No stake has been added to the world yet, so returning here leaves nothing behind.
            if (!loadedPath(world, position, position) || !world.method_8621().method_11952(class_2338.method_49638(position)))
                return new CastResult(false, "The rite needs loaded space inside the world border.");
            s.method_33574(position);
            if (!circle) s.launch(player);
            created.add(s);
        }
        List<HollowHarvestStakeEntity> spawned = new ArrayList<>(count);
        try {
            for (HollowHarvestStakeEntity s : created) {
                // If any spawn fails, every created stake is discarded, including those already
                // spawned, so a cast is all or nothing.
                if (!world.method_8649(s) || s.method_31481()) {
                    created.forEach(class_1297::method_31472);
                    return new CastResult(false, "The stakes could not manifest; no dread was spent.");
                }
                spawned.add(s);
            }
        } catch (RuntimeException failure) {
            created.forEach(class_1297::method_31472);
            return new CastResult(false, "The stakes could not manifest; no dread was spent.");
        }
        // Rechecked after spawning, since the owner's state or dread may have changed during the
        // spawns; the stakes are then discarded with no charge.
        if (spawned.stream().anyMatch(class_1297::method_31481) || !usable(player) || soul.dread < cost) {
            created.forEach(class_1297::method_31472);
            return new CastResult(false, "The rite was interrupted; no dread was spent.");
        }
        // Only now are the stakes tracked and the cost committed.
        LIVE.addAll(spawned);
        soul.dread -= cost;
        store.method_80();
        // Cooldown is 160 ticks (8s) for a circle and 80 (4s) for a volley, stored in the saved
        // Cooldowns state; the item cooldown uses the same lengths.
        cooldowns.after.put(player.method_5667(), now + (circle ? 160L : 80L));
        cooldowns.method_80();
        player.method_7357().method_7906(HollowHarvestStakeItem.STAKE, circle ? 160 : 80);
        world.method_8396(null, player.method_24515(), class_3417.field_14858, class_3419.field_15248,
                0.55f, circle ? 0.75f : 1.25f);
        String message = circle
                ? "Six spectral grave stakes orbit, then launch after 1.2s. The first to land lights a lantern."
                : "Three grave stakes fly from your hand. The first to land lights a lantern.";
        HollowHarvestOrigin.send(player, false, message);
        return new CastResult(true, message);
    }

    /**
     * Wraps from 1,000,000 back to 1, never to 0, since landed ignores stakes whose castId is 0.
     */
    private static int nextCast() {
        castSequence = castSequence >= 1_000_000 ? 1 : castSequence + 1;
        return castSequence;
    }

    /** Throws a single mask that binds to a hostile below 40% health; gated by cooldown and dread. */
    static String throwMask(class_3222 player) {
        // Checks run in order: worn hosts, dread, the in-memory gate, one mask in flight, then the
        // stake caps; the mask counts against OWNER_CAP and SERVER_CAP like any stake.
        class_3218 world = player.method_51469();
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        long now = player.method_5682().method_30002().method_8510();
        if (soul.hosts.size() >= 3) return "Three masks are already worn.";
        int cost = HollowHarvestCrusade.cost(player, 20);
        if (soul.dread < cost) return "The mask needs " + cost + " dread to bind.";
        long after = MASK_AFTER.getOrDefault(player.method_5667(), 0L);
        // Same rounding up to whole seconds as the stake cooldown.
        if (after > now) return "The next mask is carved in " + ((after - now + 19) / 20) + "s.";
        LIVE.removeIf(class_1297::method_31481);
        // Only one mask per owner may be in LIVE at a time, whatever the gate says.
        if (LIVE.stream().anyMatch(s -> s.mask() && player.method_5667().equals(s.ownerId())))
            return "Your mask is still in flight.";
        if (activeStakes(player) + 1 > OWNER_CAP
                || LIVE.stream().filter(e -> e.method_5682() == player.method_5682()).count() + 1 > SERVER_CAP)
            return "Too many grave stakes are already in flight.";
        // Form the mask just in front of the eye.
        class_243 position = player.method_33571().method_1019(player.method_5828(1.0f).method_1021(0.5)).method_1031(0, -0.1, 0);
        // From equal to to checks only the chunks around the start point and the border there.
        if (!loadedPath(world, position, position)) return "The mask needs loaded space inside the world border.";
        HollowHarvestStakeEntity mask = new HollowHarvestStakeEntity(STAKE_TYPE, world);
        mask.method_7432(player);
        mask.configureMask();
        mask.method_16940(new class_1799(class_1802.field_17519));
        mask.method_33574(position);
        // Unlike volley stakes, the mask is launched in a straight line at speed 1.4.
        mask.launchStraight(player, 1.4);
        try {
            // On failure the mask is discarded and no gate is set, so the player may try again at
            // once.
            if (!world.method_8649(mask) || mask.method_31481()) {
                mask.method_31472();
                return "The mask could not form.";
            }
        } catch (RuntimeException failure) {
            mask.method_31472();
            return "The mask could not form.";
        }
        LIVE.add(mask);
        // The gate of 40 ticks is 2 seconds; it is in memory only and cleared on disconnect and
        // server stop.
        MASK_AFTER.put(player.method_5667(), now + MASK_GATE);
        HollowHarvestKit.play(world, player.method_19538(), "simplyswords:throw_mjolnir_short",
                class_3417.field_15001, 0.8f, 1.1f);
        return "The mask flies. It binds to a hostile below 40% health.";
    }

    /**
     * Ignored unless the stake carries a non-zero castId and both stake and owner are in the same
     * server world.
     */
    static void landed(HollowHarvestStakeEntity stake, class_3222 owner, class_243 at) {
        if (stake.castId() == 0 || !(stake.method_37908() instanceof class_3218 world)
                || owner.method_51469() != world) return;
        // A volley has several landing callbacks; only the round's first one may place a
        // lantern, otherwise the older lanterns would be retired at once.
        if (!LIT.add(owner.method_5667() + ":" + stake.castId())) return;
        while (LIT.size() > 256) LIT.remove(LIT.iterator().next());
        plantLantern(owner, world, at);
    }

    /**
     * Refuses non-loaded, out-of-border or non-finite points, then enforces the server-wide cap of
     * 64 before the per-owner cap.
     */
    private static void plantLantern(class_3222 owner, class_3218 world, class_243 at) {
        class_2338 block = class_2338.method_49638(at);
        if (!world.method_22340(block) || !world.method_8621().method_11952(block)
                || !Double.isFinite(at.field_1352 + at.field_1351 + at.field_1350)) return;
        if (LANTERNS.values().stream().mapToInt(List::size).sum() >= LANTERN_SERVER_CAP) return;
        List<Lantern> list = LANTERNS.computeIfAbsent(owner.method_5667(), id -> new ArrayList<>());
        while (list.size() >= LANTERN_CAP) retire(list.remove(0));
        // The marker's look is set from NBT: a fixed item at 0.38 scale with no rotation, full
        // block and sky brightness and a short view range.
        class_8113.class_8122 marker = new class_8113.class_8122(class_1299.field_42456, world);
        class_2487 nbt = new class_2487();
        nbt.method_10566("item", new class_1799(class_1802.field_8693).method_7953(new class_2487()));
        nbt.method_10582("item_display", "fixed");
        class_2487 pose = new class_2487();
        pose.method_10566("scale", floats(0.38f, 0.38f, 0.38f));
        pose.method_10566("translation", floats(0, 0, 0));
        pose.method_10566("left_rotation", floats(0, 0, 0, 1));
        pose.method_10566("right_rotation", floats(0, 0, 0, 1));
        nbt.method_10566("transformation", pose);
        class_2487 light = new class_2487(); light.method_10569("block", 15); light.method_10569("sky", 15);
        nbt.method_10566("brightness", light);
        nbt.method_10548("view_range", 0.6f);
        marker.method_5651(nbt);
        marker.method_33574(at.method_1031(0, 0.22, 0));
        marker.method_5875(true);
        marker.method_5684(true);
        marker.method_5780(LANTERN_TAG);
        // Expiry is the overworld time plus 200 ticks, matching the clock lanternTick and
        // validLantern read.
        Lantern lantern = new Lantern(marker.method_5667(), world, marker.method_19538(),
                owner.method_5682().method_30002().method_8510() + LANTERN_TICKS);
        // The record is added before spawning because the ENTITY_LOAD handler discards any tagged
        // entity it cannot find in LANTERNS.
        list.add(lantern);
        // On a failed spawn the record is rolled back so no lantern points at a missing marker.
        if (!world.method_8649(marker) || marker.method_31481()) {
            list.remove(lantern);
            marker.method_31472();
            return;
        }
        HollowHarvestKit.play(world, at, "simplyswords:dark_sword_enchant",
                class_3417.field_14619, 0.7f, 1.1f);
        owner.method_7353(class_2561.method_43470(
                "Lantern Stake lit for 10s. Shift + Primary looks through it.").method_27694(s -> s.method_36139(0xF59B42)), true);
    }

    /**
     * Builds an NBT float list in the given order, as used for the vectors and quaternions of the
     * pose.
     */
    private static class_2499 floats(float... values) {
        class_2499 list = new class_2499();
        for (float v : values) list.add(class_2494.method_23244(v));
        return list;
    }

    /**
     * Discards by UUID only when the entity still carries LANTERN_TAG, so a UUID lookup never
     * removes an unrelated entity.
     */
    private static void retire(Lantern lantern) {
        class_1297 entity = lantern.world().method_14190(lantern.marker());
        if (entity != null && entity.method_5752().contains(LANTERN_TAG)) entity.method_31472();
    }

    /**
     * Copies of the map and each list are iterated because entries are removed in place.
     */
    private static void lanternTick(MinecraftServer server) {
        if (LANTERNS.isEmpty()) return;
        long now = server.method_30002().method_8510();
        for (Map.Entry<UUID, List<Lantern>> entry : List.copyOf(LANTERNS.entrySet())) {
            class_3222 owner = server.method_3760().method_14602(entry.getKey());
            List<Lantern> list = entry.getValue();
            for (Lantern lantern : List.copyOf(list))
                if (lantern.world().method_8503() != server || owner == null
                        || lantern.expires() <= now || !HollowHarvestOrigin.active(owner)) {
                    retire(lantern); list.remove(lantern);
                }
            // Empty lists are removed so the isEmpty shortcut above can skip the work.
            if (list.isEmpty()) LANTERNS.remove(entry.getKey());
        }
    }

    /**
     * Returns the owner's lantern ids, oldest first, that pass validLantern right now.
     */
    public static List<UUID> lanternEyes(class_3222 player) {
        ArrayList<UUID> result = new ArrayList<>();
        for (Lantern lantern : LANTERNS.getOrDefault(player.method_5667(), List.of()))
            if (validLantern(player, lantern.marker())) result.add(lantern.marker());
        return result;
    }

    /**
     * Valid only for an unexpired lantern of this owner, in the owner's world, loaded, within 96
     * blocks (squared distance 9216) and backed by a live tagged marker.
     */
    public static boolean validLantern(class_3222 player, UUID id) {
        if (player == null || id == null) return false;
        long now = player.method_5682().method_30002().method_8510();
        for (Lantern lantern : LANTERNS.getOrDefault(player.method_5667(), List.of())) {
            if (!lantern.marker().equals(id)) continue;
            class_3218 world = lantern.world();
            if (lantern.expires() <= now || world != player.method_51469() || !world.method_22340(class_2338.method_49638(lantern.pos()))
                    || player.method_5707(lantern.pos()) > 96.0 * 96.0) return false;
            class_1297 marker = world.method_14190(id);
            // Check the live marker entity, not just its UUID.
            return marker != null && !marker.method_31481() && marker.method_5752().contains(LANTERN_TAG);
        }
        return false;
    }

    /**
     * Horizontal unit vector from the yaw; at yaw 0 it is (1, 0, 0), and at yaw 90 it is about (0,
     * 0, 1).
     */
    private static class_243 sideways(class_3222 player) {
        double yaw = Math.toRadians(player.method_36454());
        return new class_243(Math.cos(yaw), 0, Math.sin(yaw));
    }

    /** Requires loaded chunks around a short path crossing at most one chunk seam per axis, ending inside the world border. */
    static boolean loadedPath(class_3218 world, class_243 from, class_243 to) {
        if (!Double.isFinite(from.field_1352 + from.field_1351 + from.field_1350 + to.field_1352 + to.field_1351 + to.field_1350)
                || from.method_1025(to) > 16.0) return false;
        // Chunk indices come from floor(x) >> 4 after a 0.25 margin: x = 15.9 gives chunks
        // floor(15.65) >> 4 = 0 and floor(16.15) >> 4 = 1.
        int minX = class_3532.method_15357(Math.min(from.field_1352, to.field_1352) - 0.25) >> 4;
        int maxX = class_3532.method_15357(Math.max(from.field_1352, to.field_1352) + 0.25) >> 4;
        int minZ = class_3532.method_15357(Math.min(from.field_1350, to.field_1350) - 0.25) >> 4;
        int maxZ = class_3532.method_15357(Math.max(from.field_1350, to.field_1350) + 0.25) >> 4;
        // More than two chunks along an axis is refused, which keeps the loop below to at most
        // four checks.
        if (maxX - minX > 1 || maxZ - minZ > 1) return false;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
            if (!world.method_22340(new class_2338(x << 4, class_3532.method_15357(from.field_1351), z << 4))) return false;
        return world.method_8621().method_11952(class_2338.method_49638(to));
    }

    /**
     * Removes every stake and lantern this player owns on any server, as LIVE and LANTERNS are
     * keyed only by UUID.
     */
    public static void cleanup(class_3222 player) {
        for (HollowHarvestStakeEntity stake : List.copyOf(LIVE))
            if (player.method_5667().equals(stake.ownerId())) { stake.method_31472(); LIVE.remove(stake); }
        List<Lantern> lanterns = LANTERNS.remove(player.method_5667());
        if (lanterns != null) lanterns.forEach(HollowHarvestSpells::retire);
    }

    static void forget(HollowHarvestStakeEntity stake) { LIVE.remove(stake); }
    /** Active stake predicate: not removed, same server, owner UUID retained by the entity. */
    public static int activeStakes(class_3222 player) {
        return (int) LIVE.stream().filter(e -> !e.method_31481() && e.method_5682() == player.method_5682()
                && player.method_5667().equals(e.ownerId())).count();
    }

    /**
     * Saved per-player stake cooldowns, holding the game time after which each player may cast
     * again.
     */
    public static final class Cooldowns extends class_18 {
        final Map<UUID, Long> after = new HashMap<>();

        public static Cooldowns get(MinecraftServer server) {
            // Fetched or created under the key grimwake_hollow_stakes in the overworld's storage,
            // so every dimension shares one table.
            return server.method_30002().method_17983().method_17924(Cooldowns::read, Cooldowns::new, "grimwake_hollow_stakes");
        }

        /**
         * Keys that are not valid UUIDs are skipped and negative times are raised to 0.
         */
        public static Cooldowns read(class_2487 nbt) {
            Cooldowns state = new Cooldowns();
            class_2487 entries = nbt.method_10562("after");
            for (String id : entries.method_10541()) try {
                state.after.put(UUID.fromString(id), Math.max(0L, entries.method_10537(id)));
            } catch (IllegalArgumentException ignored) {}
            return state;
        }

        @Override
        public class_2487 method_75(class_2487 nbt) {
            class_2487 entries = new class_2487();
            after.forEach((id, value) -> entries.method_10544(id.toString(), value));
            nbt.method_10566("after", entries);
            return nbt;
        }
    }
}
