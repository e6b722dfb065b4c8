/*
 * Drives possessed mobs from player input and holds the rules around possession. drive and hold
 * run per host and both go through begin, which keeps one Drive per host UUID in DRIVES and raises
 * step height and knockback resistance once; release undoes that from the saved Drive. act routes
 * the attack key to swelling, snowball throwing or melee with per-host cooldown ticks. lure,
 * pruneMissing, nightDread and broadcastGlow are separate passes over static maps (hint, miss,
 * dread and glow state) that clearAll and forgetPlayer reset.
 */
package dev.prince.grimwake;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1439;
import net.minecraft.class_1473;
import net.minecraft.class_1545;
import net.minecraft.class_1548;
import net.minecraft.class_1560;
import net.minecraft.class_1680;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2261;
import net.minecraft.class_2320;
import net.minecraft.class_2338;
import net.minecraft.class_2356;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2488;
import net.minecraft.class_2521;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Possession control of hosts: movement, jumping, swimming and attacks while
 * a host is driven. This class also owns the eligibility list, pumpkin
 * placement helpers, the client-glow packet, night dread trickle, and
 * missing-host reconciliation.
 */
public final class HollowHarvestPossession {
    /**
     * Channel id for the glow packet; broadcastGlow skips any viewer for whom
     * ServerPlayNetworking.canSend reports it is not registered.
     */
    public static final class_2960 GLOW = new class_2960("grimwake_reborn", "hollow_host_glow");
    public static final int STALE = 8;

    /**
     * Fixed id lets begin detect an already applied modifier and lets release remove it by id; a
     * different id would leave earlier modifiers in place.
     */
    private static final UUID KNOCKBACK = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0010");
    /**
     * begin only ever raises a lower step height to this value, and release puts the saved one
     * back.
     */
    private static final float STEP_UP = 1.f; // reach the next block without jumping
    /**
     * Registry namespace whose entity types count as hosts in listedHost and get the faster walk
     * in walk.
     */
    private static final String ENDERMAN_MOD = "endermanoverhaul";

    /**
     * Keyed by host UUID; the Drive holds its host only weakly, so the entry itself lasts until
     * release, forget or clearAll removes it.
     */
    private static final Map<UUID, Drive> DRIVES = new HashMap<>();
    /**
     * Per host UUID, how many pruneMissing passes found the host absent while its last chunk was
     * loaded; cleared once the host is found again.
     */
    private static final Map<UUID, Integer> MISSING = new HashMap<>();
    /**
     * Per player, the server tick before which hint stays silent.
     */
    private static final Map<UUID, Long> HINT_AFTER = new HashMap<>();
    /**
     * Per player, the fractional dread left over between nightDread calls.
     */
    private static final Map<UUID, Double> DREAD_ACC = new HashMap<>();
    /**
     * Players whose last glow packet held ids, so exactly one empty packet follows when their list
     * empties.
     */
    private static final Set<UUID> GLOW_SENT = new HashSet<>();

    private static final class Drive {
        WeakReference<class_1308> host;
        /**
         * Step height before control began, written back by release.
         */
        float oldStep;
        long jumpAfter; // jump cooldown tick
        /**
         * Tick from which the next attack is allowed; act moves it 10 ticks ahead for melee and 20
         * for snowballs.
         */
        long attackAfter;
    }

    private HollowHarvestPossession() {}

    // ---- eligibility and costume ----
    public static boolean listedHost(class_1308 mob) {
        // Four concrete types qualify directly; any other mob qualifies only through its registry
        // namespace.
        if (mob == null) return false;
        if (mob instanceof class_1548 || mob instanceof class_1560
                || mob instanceof class_1439 || mob instanceof class_1473) return true;
        var id = class_7923.field_41177.method_10221(mob.method_5864());
        return id != null && ENDERMAN_MOD.equals(id.method_12836());
    }

    /** Whether the host's head slot is empty, unless the config allows hosts
     *  wearing helmets. */
    public static boolean headFree(class_1308 mob) {
        // When the config allows helmets this returns true without looking at the head slot.
        return HollowHarvestConfig.get().hostsMayWearHelmets
                || mob.method_6118(class_1304.field_6169).method_7960();
    }

    /** Drops any non-pumpkin helmet the host was wearing, and gives a snow
     *  golem its pumpkin back. */
    static void dress(class_1308 mob) {
        // Only a non-empty head item that matches neither of the two pumpkin items is dropped;
        // those two stay worn.
        var old = mob.method_6118(class_1304.field_6169);
        if (!old.method_7960()
                && !old.method_31574(class_1802.field_17519) && !old.method_31574(class_1802.field_8693)) {
            try { mob.method_5775(old.method_7972()); } catch (RuntimeException ignored) {
                // A displaced helmet must never cancel the possession.
            }
        }
        // Passing true to the golem restores its pumpkin, as the doc comment describes.
        if (mob instanceof class_1473 golem) golem.method_6642(true);
    }

    /** How this host answers the attack key. */
    public static String typeHint(class_1308 host) {
        // Each hint starts with a space so it can be appended to another message; hosts without a
        // special attack get an empty string.
        if (host instanceof class_1548) return " Hold attack to swell; it blasts after about a second and a half.";
        if (host instanceof class_1473) return " Attack throws snowballs; it leaves its snow trail as it walks.";
        return "";
    }

    // ---- trail plants and pumpkin targeting ----
    /** Small plants and single snow layers that a placed pumpkin may clear. */
    public static boolean breakablePlant(class_2680 state) {
        // A null or air-like state is never clearable.
        if (state == null || state.method_26215()) return false;
        // Snow only counts at exactly one layer; a two-layer snow block returns false.
        if (state.method_27852(class_2246.field_10477)) return state.method_11654(class_2488.field_11518) == 1;
        class_2248 block = state.method_26204();
        // Two block classes and two block tags are clearable with no further check.
        if (block instanceof class_2356 || block instanceof class_2521 || state.method_26164(class_3481.field_15480)
                || state.method_26164(class_3481.field_20338))
            return true;
        // Any other plant of this class must be replaceable and carry an empty fluid state, so a
        // waterlogged plant is kept.
        return block instanceof class_2261 && state.method_45474()
                && state.method_26227().method_15769();
    }

    static class_2338 plantBase(class_2338 pos, class_2680 state) {
        // The upper half of a two-block plant maps to the block below it, so both halves resolve
        // to one base; every other state returns pos unchanged.
        return state.method_28498(class_2320.field_10929)
                && state.method_11654(class_2320.field_10929) == class_2756.field_12609 ? pos.method_10074() : pos;
    }

    private static boolean solidFloor(class_3218 world, class_2338 at) {
        class_2338 below = at.method_10074();
        // An unloaded chunk below counts as no floor, so nothing is placed over unloaded ground.
        return world.method_22340(below) && world.method_8320(below).method_26212(world, below);
    }

    /** Resolve where a pumpkin aimed at this hit goes. A clearable plant is
     *  replaced at its base when that base stands on a solid floor. */
    static class_2338 pumpkinSpot(class_3218 world, class_3965 hit) {
        // Candidates are tried in order: the aimed block, then the spot beside the hit face, then
        // the block under that spot; a plant wins only if its base stands on a solid floor. Aiming
        // at the top of tall grass on dirt resolves to the grass's lower half.
        class_2338 aimed = hit.method_17777();
        class_2338 pos = aimed.method_10093(hit.method_17780());
        // With plant clearing off, the spot beside the hit face is always used.
        if (!HollowHarvestConfig.get().pumpkinBreaksPlants) return pos;
        class_2680 state = world.method_8320(aimed);
        if (breakablePlant(state)) {
            class_2338 base = plantBase(aimed, state);
            if (solidFloor(world, base)) return base;
        }
        state = world.method_8320(pos);
        if (breakablePlant(state)) {
            class_2338 base = plantBase(pos, state);
            // A plant already in the default spot keeps that spot even without a floor, which
            // matches the final fallback.
            return solidFloor(world, base) ? base : pos;
        }
        state = world.method_8320(pos.method_10074());
        if (breakablePlant(state)) {
            class_2338 base = plantBase(pos.method_10074(), state);
            if (solidFloor(world, base)) return base;
        }
        return pos;
    }

    static boolean replaceableSpot(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        // Reads as replaceable, or else (clearing enabled and a clearable plant that is its own
        // base); an upper half that is not replaceable is rejected.
        return state.method_45474() || HollowHarvestConfig.get().pumpkinBreaksPlants
                && breakablePlant(state) && plantBase(pos, state).equals(pos);
    }

    /** Break a clearable plant at pos as the player would. Returns an error
     *  message, or null when it was cleared or there was nothing to clear. */
    static String clearPlant(class_3222 player, class_3218 world, class_2338 pos) {
        class_2680 before = world.method_8320(pos);
        if (!HollowHarvestConfig.get().pumpkinBreaksPlants || !breakablePlant(before)) return null;
        // An upper half is left alone and reported as nothing to clear, since pumpkinSpot aims
        // placement at the base.
        if (!plantBase(pos, before).equals(pos)) return null;
        // Three gates must all pass: the world's modify check for the player at pos, the player's
        // own modify permission, and Fabric's before-break event (given a null block entity); any
        // refusal yields the protected message.
        if (!world.method_8505(player, pos) || !player.method_7294()
                || !PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(world, player, pos, before, null))
            return "That plant is protected, so the pumpkin cannot clear it.";
        // The break runs with drops enabled and the player as breaker; a false result becomes the
        // failure message.
        return world.method_8651(pos, true, player) ? null : "That plant could not be cleared.";
    }

    // ---- placed pumpkin pull ----
    static void lure(class_3222 owner, HollowHarvestStore.Soul soul, HollowHarvestStore.Anchor anchor) {
        // Only lure-enabled, permanent anchors pull creatures.
        if (!anchor.lure || anchor.temporary) return;
        MinecraftServer server = owner.method_5682();
        class_3218 world = worldOf(server, anchor.dimension);
        // Stops when the anchor's world is unknown, its chunk is unloaded, or the block there is
        // no longer the expected block type.
        if (world == null || !world.method_22340(anchor.pos)
                || !world.method_8320(anchor.pos).method_27852(class_2246.field_10009)) return;
        HollowHarvestConfig.Values cfg = HollowHarvestConfig.get();
        class_243 center = class_243.method_24953(anchor.pos);
        double reach = cfg.placedPumpkinRadius;
        // The pull radius is never smaller than the reach, so every mob in reach is also scanned.
        double pull = Math.max(cfg.placedPumpkinPullRadius, reach);
        List<class_1308> nearby = new ArrayList<>();
        // Scans a box 2 blocks wider than the pull radius for eligible hosts, keeping at most 40.
        world.method_47575(class_5575.method_31795(class_1308.class),
                new class_238(center, center).method_1014(pull + 2.0),
                HollowHarvestOrigin::eligibleHost, nearby, 40);
        if (nearby.isEmpty()) return;
        // Sorting by box distance puts the mob nearest the pumpkin first, which both loops below
        // rely on.
        nearby.sort(Comparator.comparingDouble(e -> reachSq(e, center)));
        class_1308 first = nearby.get(0);
        boolean inReach = reachSq(first, center) <= reach * reach;
        // Dread cost of binding, from a base of 20 adjusted by HollowHarvestCrusade.
        int cost = HollowHarvestCrusade.cost(owner, 20);
        // Three hosts is the limit; the hint is sent only when a mob is already in reach, so
        // distant mobs stay silent.
        if (soul.hosts.size() >= 3) {
            if (inReach) hint(owner, "A pumpkin eye finds a creature, but all three masks are already worn.");
            return;
        }
        // A free-mask config skips the dread check entirely.
        if (!cfg.placedPumpkinFreeMask && soul.dread < cost) {
            if (inReach) hint(owner, "A pumpkin eye finds a creature and wants " + cost + " dread to bind it.");
            return;
        }

        // Creatures already in reach are bound first, nearest first.
        for (class_1308 mob : nearby) {
            // Because the list is sorted, the first mob outside reach ends the loop; one
            // successful possession ends lure.
            if (reachSq(mob, center) > reach * reach) break;
            if (HollowHarvestOrigin.possessLenient(owner, soul, anchor, mob)) return;
        }

        // Otherwise up to three creatures outside reach are called toward the pumpkin.
        int called = 0;
        for (class_1308 mob : nearby) {
            // If every in-reach mob was refused, it is skipped here and only mobs outside reach
            // are called.
            if (reachSq(mob, center) <= reach * reach) continue;
            // called is compared before it grows, so counts 0, 1 and 2 pass and the fourth mob
            // breaks out.
            if (called++ >= 3) break;
            // Each called mob paths toward the pumpkin centre at speed factor 1.15 and looks at
            // it.
            mob.method_5942().method_6337(center.field_1352, center.field_1351, center.field_1350, 1.15);
            mob.method_5988().method_20248(center.field_1352, center.field_1351, center.field_1350);
        }
    }

    static double reachSq(class_1297 e, class_243 p) {
        class_238 b = e.method_5829();
        // Squared distance from p to the nearest point of the box, zero when p is inside; for a
        // box spanning x 0 to 1 and p at x 3, dx is max(max(-3, 0), 2) = 2.
        double dx = Math.max(Math.max(b.field_1323 - p.field_1352, 0), p.field_1352 - b.field_1320);
        double dy = Math.max(Math.max(b.field_1322 - p.field_1351, 0), p.field_1351 - b.field_1325);
        double dz = Math.max(Math.max(b.field_1321 - p.field_1350, 0), p.field_1350 - b.field_1324);
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- missing hosts and client glow ----
    private static void hint(class_3222 owner, String text) {
        long now = owner.method_5682().method_3780();
        // At most one hint per player every 400 ticks; later hints in that window are dropped, not
        // queued.
        if (now < HINT_AFTER.getOrDefault(owner.method_5667(), 0L)) return;
        HINT_AFTER.put(owner.method_5667(), now + 400L);
        // Sent with the overlay flag set and coloured 0xF59B42.
        owner.method_7353(class_2561.method_43470(text).method_27694(s -> s.method_36139(0xF59B42)), true);
    }

    static boolean pruneMissing(MinecraftServer server, HollowHarvestStore.Soul soul) {
        boolean dirty = false;
        // Iterates a copy because matching records are removed from soul.hosts inside the loop.
        for (var rec : List.copyOf(soul.hosts)) {
            class_1297 found = null;
            // Searches every loaded world for the host UUID, since a host can change dimension.
            for (var w : server.method_3738()) { found = w.method_14190(rec.entity); if (found != null) break; }
            if (found != null) {
                MISSING.remove(rec.entity);
                continue;
            }
            // Only count a miss when the host's last known chunk is loaded.
            class_3218 w = worldOf(server, rec.dimension);
            // An unknown dimension, no last position or an unloaded chunk skips the record without
            // counting, so hosts in unloaded chunks are never pruned.
            if (w == null || rec.lastPos == null || !w.method_22340(rec.lastPos)) continue;
            // Misses add up across passes until the host is seen again; the fifth removes the
            // record, and the true return tells the caller the soul changed.
            if (MISSING.merge(rec.entity, 1, Integer::sum) >= 5) {
                soul.hosts.remove(rec);
                MISSING.remove(rec.entity);
                dirty = true;
            }
        }
        return dirty;
    }

    // ---- driving a host ----
    static void drive(class_3222 owner, class_1308 host, float forward, float sideways, float yaw, float pitch,
            boolean jump, boolean attack, long tick) {
        // begin runs first so the step and knockback changes and the cooldown fields exist before
        // input is applied.
        Drive d = begin(host);
        HollowHarvestConfig.Values cfg = HollowHarvestConfig.get();
        // Clearing target and path, as hold also does, keeps the host's own AI from steering
        // against the input.
        host.method_5980(null);
        host.method_5942().method_6340();
        // The same yaw is written to several rotation fields so body and head turn with the look
        // direction.
        host.method_36456(yaw);
        host.method_36457(pitch);
        host.method_5847(yaw);
        host.method_5636(yaw);
        // Movement speed is walk(host) scaled by the config's control speed.
        host.method_6125((float) (walk(host) * cfg.controlSpeedScale));
        host.method_5930(forward);
        host.method_5938(sideways);
        boolean fluid = host.method_5799() || host.method_5771();
        // A jump needs ground contact, no water or lava and an expired cooldown; it keeps
        // horizontal velocity and sets vertical to 0.42 plus the host's jump boost, then blocks
        // jumping for 10 ticks.
        if (jump && host.method_24828() && !fluid && tick >= d.jumpAfter) {
            class_243 v = host.method_18798();
            host.method_18800(v.field_1352, 0.42 + host.method_37416(), v.field_1350);
            d.jumpAfter = tick + 10L;
        }
        // Holding jump in water or lava swims upward.
        host.method_6100(jump && fluid);
        host.field_6007 = true;
        act(owner, host, d, attack, tick);
    }

    /** Keeps a host still while it is not driven; a swelling creeper calms down. */
    static void hold(class_1308 host) {
        // begin is called here too, so a host that is held rather than driven keeps its Drive
        // entry and raised limits.
        begin(host);
        host.method_5980(null);
        host.method_5942().method_6340();
        host.method_5930(0.0F);
        host.method_5938(0.0F);
        host.method_6100(false);
        // An unignited creeper with a running fuse gets direction -1 so it shrinks back.
        if (host instanceof class_1548 creeper && !creeper.method_7000() && creeper.method_7007() > 0) {
            creeper.method_7005(-1);
        }
    }

    /** Starts or resumes control of a host, raising its step height and
     *  knockback resistance the first time. */
    private static Drive begin(class_1308 host) {
        Drive d = DRIVES.get(host.method_5667());
        // Reused only when the weak reference still points at this exact entity; a cleared
        // reference or a new entity with the same UUID gets a fresh Drive that saves its current
        // step.
        if (d != null && d.host != null && d.host.get() == host) return d;
        d = new Drive();
        d.host = new WeakReference<>(host);
        d.oldStep = host.method_49476();
        DRIVES.put(host.method_5667(), d);
        if (d.oldStep < STEP_UP) host.method_49477(STEP_UP);
        class_1324 knockback = host.method_5996(class_5134.field_23718);
        // Added only when absent, so repeated begin calls never stack the 0.6 bonus.
        if (knockback != null && knockback.method_6199(KNOCKBACK) == null) {
            knockback.method_26835(new class_1322(KNOCKBACK, "Hollow Harvest control", 0.6,
                    class_1322.class_1323.field_6328));
        }
        return d;
    }

    /** Restores what control changed on the host and clears its inputs. */
    public static void release(class_1308 host) {
        if (host == null) return;
        // Without a Drive control never changed the host, so nothing is restored.
        Drive d = DRIVES.remove(host.method_5667());
        if (d == null) return;
        host.method_49477(d.oldStep);
        class_1324 knockback = host.method_5996(class_5134.field_23718);
        if (knockback != null) knockback.method_6200(KNOCKBACK);
        host.method_5930(0.0F);
        host.method_5938(0.0F);
        host.method_6100(false);
        // Same fuse reset as hold, so a released creeper does not go on swelling.
        if (host instanceof class_1548 creeper && !creeper.method_7000() && creeper.method_7007() > 0) {
            creeper.method_7005(-1);
        }
    }

    /** Walking speed scaled from the host's movement attribute, clamped. */
    static double walk(class_1308 host) {
        double attr = host.method_26825(class_5134.field_23719);
        // Scales as the square root of the attribute relative to 0.23: 0.23 gives 0.1, 0.4 gives
        // about 0.132; the 0.05 floor keeps a zero or negative attribute from breaking the root.
        double speed = 0.1 * Math.sqrt(Math.max(0.05, attr) / 0.23);
        // One listed type and the mod's types walk 12% faster, another 5% slower.
        if (host instanceof class_1560 || isEndermanMod(host)) speed *= 1.12;
        else if (host instanceof class_1439) speed *= 0.95;
        // Clamped to 0.065–0.16; an attribute of 0.05 gives about 0.047 and is raised to 0.065.
        return class_3532.method_15350(speed, 0.065, 0.16);
    }

    static boolean isEndermanMod(class_1297 e) {
        var id = class_7923.field_41177.method_10221(e.method_5864());
        return id != null && ENDERMAN_MOD.equals(id.method_12836());
    }

    private static void act(class_3222 owner, class_1308 host, Drive d, boolean attack, long tick) {
        // Creepers ignore the attack cooldown: holding attack keeps the fuse rising, and letting
        // go reverses it unless the creeper is ignited.
        if (host instanceof class_1548 creeper) {
            // Creepers swell while attack is held.
            if (attack) creeper.method_7005(1);
            else if (!creeper.method_7000() && creeper.method_7007() > 0) creeper.method_7005(-1);
            return;
        }
        // Other hosts act only on attack and only once the cooldown tick is reached.
        if (!attack || tick < d.attackAfter) return;
        if (host instanceof class_1473) {
            d.attackAfter = tick + 20L;
            throwSnowball(owner, host);
            return;
        }
        d.attackAfter = tick + 10L;
        melee(owner, host);
    }

    /** Hits the nearest valid living target along the host's look ray,
     *  stopping at blocks. */
    private static void melee(class_3222 owner, class_1308 host) {
        // Reach is at least 3 and grows with host width; a width of 0.6 gives 2.8, raised to 3.0.
        double reach = Math.max(3.0, host.method_17681() + 2.2);
        class_243 from = host.method_33571();
        class_243 to = from.method_1019(host.method_5828(1.0F).method_1021(reach));
        // A block raycast along the look ray; nearest starts at its squared distance, so a target
        // is hit only when it is closer than the first block, or than the ray end on a miss.
        class_239 block = host.method_37908().method_17742(new class_3959(from, to,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, host));
        double nearest = from.method_1025(block.method_17784());
        class_1309 victim = null;
        // Candidates lie in the host's box stretched along the ray and grown by 1, excluding the
        // host, dead entities, spectators, protected targets and ineligible victims.
        for (class_1309 target : host.method_37908().method_8390(class_1309.class,
                host.method_5829().method_18804(to.method_1020(from)).method_1014(1.0),
                e -> e != host && e.method_5805() && !e.method_7325()
                        && !HollowHarvestOrigin.protectedTarget(owner.method_5667(), owner.method_5682(), e)
                        && CombatArts.eligibleVictim(owner, e, false))) {
            // Each candidate's box, grown by 0.1, is clipped against the ray, and the closest
            // intersection becomes the victim.
            Optional<class_243> hit = target.method_5829().method_1014(0.1).method_992(from, to);
            if (hit.isPresent()) {
                double distance = from.method_1025(hit.get());
                if (distance < nearest) {
                    nearest = distance;
                    victim = target;
                }
            }
        }
        // The arm swings even when nothing is hit.
        host.method_6104(class_1268.field_5808);
        if (victim == null) return;
        // Mobs without an attack damage attribute deal a fixed hit.
        if (host.method_5996(class_5134.field_23721) != null) host.method_6121(victim);
        else victim.method_5643(host.method_48923().method_48812(host), 3.0F);
    }

    private static void throwSnowball(class_3222 owner, class_1308 host) {
        // Snowballs are only spawned on a server world.
        if (!(host.method_37908() instanceof class_3218 world)) return;
        // Only the owner's UUID is captured, so the hit handler looks the player up again and
        // deals no damage if the owner has left.
        UUID ownerId = owner.method_5667();
        double damage = HollowHarvestConfig.get().snowballDamage;
        // The anonymous subclass replaces the entity-hit handling so damage passes the same
        // protection and victim checks as melee.
        class_1680 ball = new class_1680(world, host) {
            @Override
            protected void method_7454(class_3966 hit) {
                MinecraftServer server = world.method_8503();
                class_1297 target = hit.method_17782();
                class_3222 player = server == null ? null : server.method_3760().method_14602(ownerId);
                if (player != null && target instanceof class_1309 living
                        && !HollowHarvestOrigin.protectedTarget(ownerId, server, living)
                        && CombatArts.eligibleVictim(player, living, false)) {
                    // Blazes always take at least 3 damage from a snowball.
                    living.method_5643(host.method_48923().method_48800(this, host),
                            (float) Math.max(damage, living instanceof class_1545 ? 3.0 : 0.0));
                }
            }
        };
        // Launched along the host's pitch and yaw at speed 1.6 with spread 1.0.
        ball.method_24919(host, host.method_36455(), host.method_36454(), 0.0F, 1.6F, 1.0F);
        // The throw sound plays only if the spawn succeeded, at a random pitch from 0.8 to 1.2.
        if (world.method_8649(ball)) {
            world.method_8396(null, host.method_24515(), class_3417.field_14745, class_3419.field_15254, 1.0F,
                    0.8F + world.field_9229.method_43057() * 0.4F);
        }
    }

    public static boolean controllingHost(class_3222 p) {
        // False when the disguise config is off or the player is not watching anything.
        if (p == null || !HollowHarvestConfig.get().controlDisguise) return false;
        UUID id = HollowHarvestOrigin.watchingTarget(p);
        if (id == null) return false;
        // The watched UUID is looked up only in the player's current world, and must be a mob that
        // this player owns.
        class_1297 e = p.method_51469().method_14190(id);
        return e instanceof class_1308 mob && HollowHarvestOrigin.ownedHost(p, mob);
    }

    public static boolean sneaking(class_3222 p) {
        // Requires the config, sneaking, and five more player-state checks that must all be false.
        return p != null && HollowHarvestConfig.get().sneakPumpkin && p.method_5715() && !p.method_5765()
                && !p.method_5681() && !p.method_6128() && !p.method_6113() && !p.method_31549().field_7479;
    }

    /** Adds the configured dread per call, carrying fractions, up to 100.
     *  Returns whether dread changed. */
    static boolean nightDread(class_3222 p, HollowHarvestStore.Soul soul) {
        double rate = HollowHarvestConfig.get().dreadNightPerSecond;
        // Stops at 100 dread or a non-positive rate, without adding to the accumulator.
        if (rate <= 0.0 || soul.dread >= 100) return false;
        // Fractions carry over: at rate 0.25 the first three calls return false and the fourth
        // reaches 1.0, adds 1 and leaves 0.
        double acc = DREAD_ACC.merge(p.method_5667(), rate, Double::sum);
        int whole = (int) acc;
        if (whole <= 0) return false;
        DREAD_ACC.put(p.method_5667(), acc - whole);
        // The addition is capped at 100; with dread 99 and 3 whole points, only 1 is added.
        int add = Math.min(whole, 100 - soul.dread);
        soul.dread += add;
        return add > 0;
    }

    static void broadcastGlow(MinecraftServer server) {
        boolean on = HollowHarvestConfig.get().hostGlow;
        // Builds one id list per online viewer that can receive the channel.
        for (var viewer : server.method_3760().method_14571()) {
            if (!ServerPlayNetworking.canSend(viewer, GLOW)) continue;
            List<Integer> ids = new ArrayList<>();
            if (on) {
                for (var entry : HollowHarvestStore.get(server).players.entrySet()) {
                    class_3222 owner = server.method_3760().method_14602(entry.getKey());
                    // A viewer sees its own hosts and those of any online owner for which
                    // viewer.method_5722(owner) holds.
                    if (owner == null || owner != viewer && !viewer.method_5722(owner)) continue;
                    for (var host : entry.getValue().hosts) {
                        class_1297 e = viewer.method_51469().method_14190(host.entity);
                        // An id is kept only when the entity is in the viewer's world, within 128
                        // blocks, still has an owner, and fewer than 64 ids are listed.
                        if (e != null && ids.size() < 64
                                && e.method_5858(viewer) <= 128.0 * 128.0
                                && HollowHarvestOrigin.hostOwner(e) != null) ids.add(e.method_5628());
                    }
                }
            }
            // An empty list is sent once so the client clears its glow.
            if (ids.isEmpty() && !GLOW_SENT.contains(viewer.method_5667())) continue;
            // Non-empty lists are resent on every call, while an empty one goes out once and then
            // GLOW_SENT forgets the viewer.
            if (ids.isEmpty()) GLOW_SENT.remove(viewer.method_5667());
            else GLOW_SENT.add(viewer.method_5667());
            class_2540 out = PacketByteBufs.create();
            // Payload is a varint count followed by one varint entity id per host.
            out.method_10804(ids.size());
            for (int id : ids) out.method_10804(id);
            ServerPlayNetworking.send(viewer, GLOW, out);
        }
    }

    public static List<Integer> glowIdsForTests(class_3222 viewer) {
        // Same owner and world filter as broadcastGlow, without the config flag, the 64-id cap or
        // the distance limit.
        List<Integer> ids = new ArrayList<>();
        MinecraftServer server = viewer.method_5682();
        for (var entry : HollowHarvestStore.get(server).players.entrySet()) {
            class_3222 owner = server.method_3760().method_14602(entry.getKey());
            if (owner == null || owner != viewer && !viewer.method_5722(owner)) continue;
            for (var host : entry.getValue().hosts) {
                class_1297 e = viewer.method_51469().method_14190(host.entity);
                if (e != null && HollowHarvestOrigin.hostOwner(e) != null) ids.add(e.method_5628());
            }
        }
        return ids;
    }

    static class_3218 worldOf(MinecraftServer server, String id) {
        // A malformed id gives null, as does a well-formed id with no matching world on this
        // server.
        class_2960 parsed = class_2960.method_12829(id);
        return parsed == null ? null : server.method_3847(class_5321.method_29179(class_7924.field_41223, parsed));
    }

    /**
     * Drops the Drive without restoring step height or knockback on the host.
     */
    public static void forget(UUID host) { if (host != null) DRIVES.remove(host); }

    /**
     * Resets every map, dropping Drives without restoring their hosts.
     */
    public static void clearAll() {
        DRIVES.clear();
        MISSING.clear();
        HINT_AFTER.clear();
        DREAD_ACC.clear();
        GLOW_SENT.clear();
    }

    /**
     * Only per-player state is cleared; DRIVES and MISSING are keyed by host and stay.
     */
    public static void forgetPlayer(UUID id) {
        HINT_AFTER.remove(id);
        DREAD_ACC.remove(id);
        GLOW_SENT.remove(id);
    }

    public static int drivesForTests() { return DRIVES.size(); }

    public static double walkForTests(class_1308 host) { return walk(host); }

    public static boolean nightDreadForTests(class_3222 p) {
        // Runs nightDread against the player's soul from the store.
        return nightDread(p, HollowHarvestStore.get(p.method_5682()).player(p.method_5667()));
    }

    public static boolean pruneForTests(class_3222 p) {
        return pruneMissing(p.method_5682(), HollowHarvestStore.get(p.method_5682()).player(p.method_5667()));
    }

    public static void driveForTests(class_3222 owner, class_1308 host,
            float forward, float sideways, float yaw, float pitch, boolean jump, boolean attack) {
        // Uses the current server tick, so cooldowns compare with real game time.
        drive(owner, host, forward, sideways, yaw, pitch, jump, attack, owner.method_5682().method_3780());
    }

    public static void lureForTests(class_3222 owner, int anchorIndex) {
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(owner.method_5682()).player(owner.method_5667());
        // An out-of-range anchor index is ignored.
        if (anchorIndex >= 0 && anchorIndex < soul.anchors.size())
            lure(owner, soul, soul.anchors.get(anchorIndex));
    }
}
