/*
 * Puts a registered status effect on a mob for a player, tracks a Threat per target UUID, and
 * makes qualifying mobs path away from the player or from a given point. apply and applyFrom check
 * the effect, eligibility, distance, a clear path and capacity before adding the effect and the
 * entry. tick then ends entries that lapse or fail the checks and re-issues retreats in rotating
 * batches, and shouldAvoid answers whether a mob should avoid a candidate entity. THREATS is the
 * shared state, capped at MAX_TRACKED, emptied per owner on disconnect and fully when the server
 * stops.
 */
package dev.prince.grimwake;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1528;
import net.minecraft.class_1588;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4081;
import net.minecraft.class_5134;
import net.minecraft.class_5532;
import net.minecraft.class_7260;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/** Bounded fear state with targeted retreat pulses. */
public final class HollowHarvestFear {
    public static final class_2960 ID = new class_2960("grimwake_reborn", "hollow_harvest_fear");
    public static final int MAX_TRACKED = 128;
    public static final int MAX_AI_UPDATES = 16;
    public static final int MAX_DURATION = 200;
    /**
     * until is the method_8510 value at which the entry lapses; a null from means retreat from the
     * owner's position.
     */
    private record Threat(UUID owner, class_1309 target, long until, class_243 from) {}
    /**
     * Insertion order keeps tick's position counter, and so each entry's bucket, the same between
     * passes unless entries are removed before it.
     */
    private static final Map<UUID, Threat> THREATS = new LinkedHashMap<>();
    private static class_1291 effect;
    private static boolean initialized;
    private static int lastUpdates;

    private HollowHarvestFear() {}

    public static class_1291 effect() { return effect; }

    /**
     * True only for a class_1588 that is neither class_1528 nor class_7260, whose tracked threat
     * refers to this same entity object, when the candidate is that threat's owner and the effect
     * is still active on the mob.
     */
    public static boolean shouldAvoid(class_1308 mob, class_1309 candidate) {
        Threat threat = THREATS.get(mob.method_5667());
        return mob instanceof class_1588
                && !(mob instanceof class_1528)
                && !(mob instanceof class_7260)
                && candidate != null && effect != null && threat != null
                && threat.target == mob && threat.owner.equals(candidate.method_5667())
                && mob.method_6059(effect);
    }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // Reuses an effect already registered under ID instead of registering a second one.
        if (class_7923.field_41174.method_10250(ID)) {
            effect = class_7923.field_41174.method_10223(ID);
        } else {
            effect = class_2378.method_10230(class_7923.field_41174, ID, new class_1291(
                    class_4081.field_18272, 0xEE963B) {}
                    .method_5566(class_5134.field_23719,
                            "f5a28361-ea5f-4414-b165-1b7d8b5bda91", -0.18,
                            class_1322.class_1323.field_6331)
                    .method_5566(class_5134.field_23721,
                            "f5a28361-ea5f-4414-b165-1b7d8b5bda92", -0.15,
                            class_1322.class_1323.field_6331));
        }
        ServerTickEvents.END_SERVER_TICK.register(HollowHarvestFear::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> clearOwner(h.field_14140.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> clear());
    }

    /**
     * Any failed check returns false with no change; 576 is 24 squared, so targets farther than 24
     * blocks from the owner are refused.
     */
    public static boolean apply(class_3222 owner, class_1309 target, int duration, int amplifier) {
        if (effect == null || !HollowHarvestArmory.canUse(owner)
                || !HollowHarvestArmory.eligibleEnemy(owner, target, false)
                || owner.method_5858(target) > 576
                || !CombatArts.clearPath(owner.method_51469(), owner, owner.method_33571(), target.method_5829().method_1005())) return false;
        // A new target is refused once MAX_TRACKED entries exist, but an already tracked target
        // can still be refreshed.
        if (!THREATS.containsKey(target.method_5667()) && THREATS.size() >= MAX_TRACKED) return false;
        // Duration is clamped to 20..200 ticks (500 becomes 200, 5 becomes 20) and amplifier to
        // 0..1.
        duration = class_3532.method_15340(duration, 20, MAX_DURATION);
        amplifier = class_3532.method_15340(amplifier, 0, 1);
        if (!target.method_37222(new class_1293(effect, duration, amplifier, false, true, true),
                owner)) return false;
        // until is the current method_8510 value plus the clamped duration, e.g. 1000 + 200 =
        // 1200; put replaces any earlier threat on the same target, owner included.
        THREATS.put(target.method_5667(), new Threat(owner.method_5667(), target,
                owner.method_5682().method_30002().method_8510() + duration, null));
        flee(owner, target, null);
        return true;
    }

    public static boolean applyFrom(class_3222 owner, class_1309 target,
                                    int duration, int amplifier, class_243 from) {
        // A null point falls back to apply, which measures from the owner.
        if (from == null) return apply(owner, target, duration, amplifier);
        // Distance and path are measured from the given point to the target instead of from the
        // owner.
        if (effect == null || !HollowHarvestArmory.canUse(owner)
                || !HollowHarvestArmory.eligibleEnemy(owner, target, false)
                || target.method_5707(from) > 576
                || !CombatArts.clearPath(owner.method_51469(), target, from,
                target.method_5829().method_1005())) return false;
        if (!THREATS.containsKey(target.method_5667()) && THREATS.size() >= MAX_TRACKED) return false;
        duration = class_3532.method_15340(duration, 20, MAX_DURATION);
        amplifier = class_3532.method_15340(amplifier, 0, 1);
        if (!target.method_37222(new class_1293(effect, duration, amplifier, false, true, true),
                owner)) return false;
        THREATS.put(target.method_5667(), new Threat(owner.method_5667(), target,
                owner.method_5682().method_30002().method_8510() + duration, from));
        flee(owner, target, from);
        return true;
    }

    private static void flee(class_3222 owner, class_1309 target, class_243 from) {
        // Only class_1588 mobs other than class_1528 and class_7260 are steered; other targets
        // keep just the effect.
        if (!(target instanceof class_1588 mob)
                || target instanceof class_1528 || target instanceof class_7260) return;
        // The mob's target is cleared only when it is this owner.
        if (mob.method_5968() == owner) mob.method_5980(null);
        // The retreat position is chosen relative to from, or the owner's position when from is
        // null, and is followed at speed 1.18 only if both block-position checks accept it.
        class_243 away = class_5532.method_31511(mob, 8, 4, from == null ? owner.method_19538() : from);
        if (away != null && mob.method_37908().method_22340(class_2338.method_49638(away))
                && mob.method_37908().method_8621().method_11952(class_2338.method_49638(away)))
            mob.method_5942().method_6337(away.field_1352, away.field_1351, away.field_1350, 1.18);
    }

    private static void tick(MinecraftServer server) {
        // bucket cycles through 0..7 on each tenth tick, so a given entry is steered at most once
        // every 80 ticks.
        if (server.method_3780() % 10 != 0) return;
        lastUpdates = 0;
        int position = 0, bucket = server.method_3780() / 10 % 8;
        var iterator = THREATS.entrySet().iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next().getValue(); class_1309 mob = threat.target;
            class_3222 owner;
            // Entries whose mob belongs to another server are skipped without removal and without
            // advancing position.
            if (mob.method_5682() != server) continue; owner = server.method_3760().method_14602(threat.owner);
            // Any failure ends the threat: unless the mob is already removed, the effect is taken
            // off and a class_1308's navigation is stopped.
            if (mob.method_31481() || !mob.method_5805() || owner == null || !HollowHarvestArmory.canUse(owner)
                    || !HollowHarvestArmory.eligibleEnemy(owner, mob, false)
                    || server.method_30002().method_8510() >= threat.until || !mob.method_6059(effect)) {
                if (!mob.method_31481()) {
                    mob.method_6016(effect);
                    if (mob instanceof class_1308 pathing) pathing.method_5942().method_6340();
                }
                iterator.remove(); continue;
            }
            // Only surviving entries whose index mod 8 equals bucket are steered, at most
            // MAX_AI_UPDATES per pass; at tick 30 the bucket is 3, so entries 3, 11, 19 and onward
            // qualify.
            if ((position++ % 8) == bucket && lastUpdates < MAX_AI_UPDATES) {
                flee(owner, mob, threat.from); lastUpdates++;
            }
        }
    }

    /**
     * Removes each of the owner's threats through the iterator while scanning, undoing the effect
     * and navigation as tick does.
     */
    public static void clearOwner(UUID owner) {
        var iterator = THREATS.entrySet().iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next().getValue(); if (!owner.equals(threat.owner)) continue;
            if (!threat.target.method_31481()) {
                threat.target.method_6016(effect);
                if (threat.target instanceof class_1308 pathing) pathing.method_5942().method_6340();
            }
            iterator.remove();
        }
    }

    public static void clear() {
        // Unlike clearOwner, this removes only the effect and leaves navigation as it is.
        for (Threat threat : THREATS.values()) if (!threat.target.method_31481()) threat.target.method_6016(effect);
        THREATS.clear();
    }

    public static int trackedForTests() { return THREATS.size(); }
    public static int lastAiUpdatesForTests() { return lastUpdates; }
    public static void tickForTests(MinecraftServer server) { tick(server); }
}
