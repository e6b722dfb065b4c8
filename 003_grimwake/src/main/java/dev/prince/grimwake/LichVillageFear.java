/*
 * Gives active Lich players influence over nearby mobs, driven from the end of each server tick.
 * On every tick, golems under a Lich's control have their anger toward her cleared. On every tenth
 * tick, each active Lich scans for up to 16 living villagers within 12 blocks, which path away and
 * go into FLEEING, and up to 16 golems within 24 blocks, which target her and go into
 * GOLEM_TARGETS and CONTROLLED_GOLEMS. A mob near several Liches stays with the one it follows
 * while she is active and closer. Entries missed by a scan are released, and all maps are cleared
 * when the server stops.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1439;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_5532;
import net.minecraft.class_5575;
import net.minecraft.server.MinecraftServer;

/** Makes villagers flee from an active Lich and lets nearby iron golems target her without lasting anger. */
public final class LichVillageFear implements ModInitializer {
    public static final double VILLAGER_RADIUS = 12.0D;
    public static final double GOLEM_RADIUS = 24.0D;
    /**
     * Maps a villager UUID to the UUID of the Lich it is fleeing, read to decide whether a closer
     * Lich keeps it.
     */
    private static final Map<UUID, UUID> FLEEING = new HashMap<>();
    /**
     * Maps a golem UUID to its controlling Lich's UUID; every put here also fills
     * CONTROLLED_GOLEMS, and suppressOwnedAnger walks these entries.
     */
    private static final Map<UUID, UUID> GOLEM_TARGETS = new HashMap<>();
    /**
     * Caches the golem instance so it can be calmed or released even when no world lookup by UUID
     * finds it.
     */
    private static final Map<UUID, class_1439> CONTROLLED_GOLEMS = new HashMap<>();

    @Override
    public void onInitialize() {
        ServerTickEvents.END_SERVER_TICK.register(LichVillageFear::tick);
        // Clearing on stop keeps entity instances and UUIDs from one server run out of the next.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
    }

    /* A confirmed, unpaused, living Lich outside spectator mode whose la.state is not 2. */
    public static boolean active(class_3222 player) {
        var c = CharacterStore.get(player.method_5682()).player(player.method_5667());
        return "lich:lich".equals(c.origin) && c.confirmed && !c.paused
                && !Capacity.originDisabled(player)
                && LichArts.score(player.method_5682().method_3845(), player, "la.state") != 2
                && player.method_5805() && !player.method_7325();
    }

    private static void tick(MinecraftServer server) {
        suppressOwnedAnger(server);
        // Scans run only on every tenth server tick, while the anger suppression above runs on
        // every tick.
        if (server.method_3780() % 10 != 0) return;
        var seenVillagers = new HashSet<UUID>();
        var seenGolems = new HashSet<UUID>();
        for (var lich : server.method_3760().method_14571()) {
            if (!active(lich)) continue;
            var world = lich.method_51469();
            var villagers = new ArrayList<class_1646>();
            // The box is grown by the radius and the predicate trims it to a sphere: a villager
            // offset by 10 and 7 blocks gives 149 > 144 and is left out. The final argument, 16,
            // bounds how many are collected per Lich.
            world.method_47575(class_5575.method_31795(class_1646.class),
                lich.method_5829().method_1014(VILLAGER_RADIUS),
                e -> e.method_5805() && e.method_5858(lich) <= VILLAGER_RADIUS * VILLAGER_RADIUS,
                villagers, 16);
            for (var villager : villagers) {
                // Marked seen before any skip, so a villager kept by another Lich is not released
                // below.
                seenVillagers.add(villager.method_5667());
                var old = FLEEING.get(villager.method_5667());
                if (old != null) {
                    var prior = server.method_3760().method_14602(old);
                    // Compares squared distances; the earlier Lich keeps the villager only while
                    // she is active and strictly closer.
                    if (prior != null && active(prior) && villager.method_5858(prior) < villager.method_5858(lich))
                        continue;
                }
                var target = fleePoint(villager, lich);
                var pos = class_2338.method_49638(target);
                // If this position check fails, the villager is neither redirected nor recorded
                // this round, though it still counts as seen.
                if (world.method_22340(pos)) {
                    villager.method_5942().method_6337(target.field_1352, target.field_1351, target.field_1350, 1.25D);
                    villager.method_5988().method_20248(lich.method_23317(), lich.method_23320(), lich.method_23321());
                    FLEEING.put(villager.method_5667(), lich.method_5667());
                }
            }
            var golems = new ArrayList<class_1439>();
            world.method_47575(class_5575.method_31795(class_1439.class),
                lich.method_5829().method_1014(GOLEM_RADIUS),
                e -> e.method_5805() && e.method_5858(lich) <= GOLEM_RADIUS * GOLEM_RADIUS,
                golems, 16);
            for (var golem : golems) {
                seenGolems.add(golem.method_5667());
                var old = GOLEM_TARGETS.get(golem.method_5667());
                // A golem not yet controlled is taken only if it holds no anger or target aimed at
                // anyone but this Lich.
                if (old == null && !availableForControl(golem, lich)) continue;
                if (old != null) {
                    var prior = server.method_3760().method_14602(old);
                    if (prior != null && active(prior) && golem.method_5858(prior) < golem.method_5858(lich))
                        continue;
                }
                targetTransiently(golem, lich);
                GOLEM_TARGETS.put(golem.method_5667(), lich.method_5667());
                CONTROLLED_GOLEMS.put(golem.method_5667(), golem);
            }
        }
        // Entries not seen in this scan are released. A villager's path is stopped only when it is found
        // in one of the worlds.
        for (var world : server.method_3738()) {
            // The key sets are copied because entries are removed inside the loop.
            for (var id : new HashSet<>(FLEEING.keySet())) {
                // A villager entry is released only in the world where its UUID resolves to a
                // villager; entries never resolved are dropped by retainAll below without their
                // path being stopped.
                if (world.method_14190(id) instanceof class_1646 villager && !seenVillagers.contains(id)) {
                    villager.method_5942().method_6340();
                    FLEEING.remove(id);
                }
            }
            for (var id : new HashSet<>(GOLEM_TARGETS.keySet())) {
                var e = world.method_14190(id);
                // Falls back to the cached instance, so an unseen golem is released on the first
                // world pass even when no world resolves its UUID.
                var golem = e instanceof class_1439 found ? found : CONTROLLED_GOLEMS.get(id);
                if (golem != null && !seenGolems.contains(id)) {
                    var owned = GOLEM_TARGETS.remove(id);
                    CONTROLLED_GOLEMS.remove(id);
                    clearOwnedReaction(golem, owned);
                }
            }
        }
        FLEEING.keySet().retainAll(seenVillagers);
    }

    /* Full-server hook for GameTests. */
    public static void tickForTests(net.minecraft.server.MinecraftServer server) {
        tick(server);
    }

    /* Every tick, clears anger a controlled golem holds toward its controlling Lich. */
    private static void suppressOwnedAnger(MinecraftServer server) {
        // Walks a copy of the entries. A golem angry at someone other than its controller keeps
        // that anger; if it has no anger or is angry at the controller, the angry UUID is set to
        // null and the anger time to 0.
        for (var entry : new HashSet<>(GOLEM_TARGETS.entrySet())) {
            var golem = CONTROLLED_GOLEMS.get(entry.getKey());
            // Cached golems reported as removed are skipped here but stay in the maps until a scan
            // misses them and releases them.
            if (golem != null && !golem.method_31481()) {
                UUID angry = golem.method_29508();
                if (angry != null && !entry.getValue().equals(angry)) continue;
                golem.method_29513(null);
                golem.method_29514(0);
            }
        }
    }

    private static class_243 fleePoint(class_1646 villager, class_3222 lich) {
        // The helper gets ranges 10 and 7 and the Lich's position; when it returns null, the
        // fallback heads straight away from her.
        var target = class_5532.method_31511(villager, 10, 7, lich.method_19538());
        if (target != null) return target;
        var away = villager.method_19538().method_1020(lich.method_19538());
        // A villager within 0.1 blocks of the Lich has no usable direction, so +x replaces a
        // near-zero vector before normalizing.
        if (away.method_1027() < 0.01D) away = new class_243(1, 0, 0);
        // Example: an offset of (3, 0, 4) normalizes to (0.6, 0, 0.8), which gives a point 6
        // blocks along x and 8 along z from the villager.
        return villager.method_19538().method_1019(away.method_1029().method_1021(10.0D));
    }

    private static boolean availableForControl(class_1439 golem, class_3222 lich) {
        UUID angry = golem.method_29508();
        var target = golem.method_5968();
        // A golem is free when its anger and its current target are each either absent or this
        // Lich.
        return (angry == null || angry.equals(lich.method_5667())) && (target == null || target == lich);
    }

    public static boolean availableForTests(class_1439 golem, class_3222 lich) {
        return availableForControl(golem, lich);
    }

    /* Targets the Lich while keeping any anger the golem already held toward someone else. */
    private static void targetTransiently(class_1439 golem, class_3222 lich) {
        // The anger UUID and time are read before the target is set, then written back or cleared,
        // so the target change leaves no anger toward this Lich.
        UUID priorAngry = golem.method_29508();
        int priorTime = golem.method_29507();
        golem.method_5980(lich);
        if (priorAngry != null && !priorAngry.equals(lich.method_5667())) {
            golem.method_29513(priorAngry);
            golem.method_29514(priorTime);
        } else {
            golem.method_29513(null);
            golem.method_29514(0);
        }
    }

    private static void clearOwnedReaction(class_1439 golem, UUID owned) {
        // A target is dropped only if it is the releasing Lich; a target the golem chose since
        // then is kept.
        if (golem.method_5968() != null && golem.method_5968().method_5667().equals(owned)) golem.method_5980(null);
        // owned is null when the map had no entry, and then the anger is left untouched.
        if (owned != null && owned.equals(golem.method_29508())) {
            golem.method_29513(null);
            golem.method_29514(0);
        }
    }

    /**
     * Applies both reactions directly, skipping the 10-tick gate, the radius, availability and
     * position checks, and the closer-Lich rule that tick uses.
     */
    public static void reactForTests(class_3222 lich, class_1646 villager, class_1439 golem) {
        var target = fleePoint(villager, lich);
        villager.method_5942().method_6337(target.field_1352, target.field_1351, target.field_1350, 1.25D);
        FLEEING.put(villager.method_5667(), lich.method_5667());
        targetTransiently(golem, lich);
        GOLEM_TARGETS.put(golem.method_5667(), lich.method_5667());
        CONTROLLED_GOLEMS.put(golem.method_5667(), golem);
    }

    /**
     * Stops the villager's path whether or not it was recorded, and releases the golem the same
     * way a missed scan does.
     */
    public static void clearForTests(class_3222 lich, class_1646 villager, class_1439 golem) {
        villager.method_5942().method_6340();
        FLEEING.remove(villager.method_5667());
        var owned = GOLEM_TARGETS.remove(golem.method_5667());
        CONTROLLED_GOLEMS.remove(golem.method_5667());
        clearOwnedReaction(golem, owned);
    }

    /**
     * Report whether a scan currently records the golem or the villager under some Lich.
     */
    public static boolean controlsGolem(UUID id) { return GOLEM_TARGETS.containsKey(id); }
    public static boolean controlsVillager(UUID id) { return FLEEING.containsKey(id); }
    /**
     * Also run on server stop.
     */
    public static void reset() {
        FLEEING.clear();
        GOLEM_TARGETS.clear();
        CONTROLLED_GOLEMS.clear();
    }
}
