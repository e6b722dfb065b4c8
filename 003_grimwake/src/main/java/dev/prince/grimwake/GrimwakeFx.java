package dev.prince.grimwake;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.prince.grimwake.client.GluttonyWaveClient;
import dev.prince.grimwake.geo.GeoKit;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2223;
import net.minecraft.class_2232;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2709;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_4140;
import net.minecraft.class_5134;
import net.minecraft.class_7157;
import net.minecraft.class_7923;

/**
 * Server-side effect commands under {@code /grimwake_fx}: sounds, particles,
 * prey marking, directed hunts, candle flight, status effects and bile wave
 * packets. Requires op level 2.
 */
public final class GrimwakeFx implements ModInitializer {

    /** Companion marker tags - entities carrying any of them are never prey. */
    private static final Set<String> COMPANIONS = Set.of(
            "fr.pet", "vb.bound", "li.mount", "ht.pet", "ro.pet", "ro.steed",
            "sculk.bonded", "sculk.hound", "ss.phantom", "ss.leech",
            "hx.familiar", "hx.contract", "grimwake_protected", "grimwake.sinbound");

    @Override
    public void onInitialize() {
        MenuHover.init();
        GeoKit.init();
        GeoKit.init();
        // Client-side wave setup runs only in the client environment, so a dedicated server never
        // calls it.
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
            GluttonyWaveClient.init();
        }

        // The permission requirement sits on the root literal, so every subcommand below inherits
        // it.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
                dispatcher.register(
                        class_2170.method_9247("grimwake_fx")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.method_9247("sound")
                                        .then(class_2170.method_9244("id", class_2232.method_9441())
                                                .then(class_2170.method_9244("fallback", class_2232.method_9441())
                                                        .then(class_2170.method_9244("volume", FloatArgumentType.floatArg(0F, 4F))
                                                                .then(class_2170.method_9244("pitch", FloatArgumentType.floatArg(0F, 2F))
                                                                        .executes(c -> sound(c.getSource(),
                                                                                class_2232.method_9443(c, "id"),
                                                                                class_2232.method_9443(c, "fallback"),
                                                                                FloatArgumentType.getFloat(c, "volume"),
                                                                                FloatArgumentType.getFloat(c, "pitch"))))))))
                                .then(class_2170.method_9247("prey")
                                        .then(class_2170.method_9244("radius", FloatArgumentType.floatArg(1F, 24F))
                                                .then(class_2170.method_9244("skip", StringArgumentType.word())
                                                        .then(class_2170.method_9244("mark", StringArgumentType.word())
                                                                .executes(c -> prey(c.getSource(),
                                                                        FloatArgumentType.getFloat(c, "radius"),
                                                                        StringArgumentType.getString(c, "skip"),
                                                                        StringArgumentType.getString(c, "mark")))))))
                                .then(particle(registry))
                                .then(huntNode())
                                .then(candleRushNode())
                                .then(candleEffectNode())
                                .then(bileWaveNode())));
    }

    /**
     * Play a sound at the source position. A primary id that is not registered
     * falls back to the second id; returns 0 if neither is registered.
     */
    private static int sound(class_2168 source, class_2960 id, class_2960 fallback,
                             float volume, float pitch) {
        // The primary id wins whenever it is registered. The fallback is only looked up when the
        // primary is not.
        class_3414 event = class_7923.field_41172.method_10250(id)
                ? class_7923.field_41172.method_10223(id)
                : class_7923.field_41172.method_10250(fallback)
                ? class_7923.field_41172.method_10223(fallback) : null;
        if (event == null) {
            return 0;
        }
        class_243 at = source.method_9222();
        source.method_9225().method_43128(null, at.field_1352, at.field_1351, at.field_1350, event,
                class_3419.field_15248, volume, pitch);
        return 1;
    }

    /**
     * Tag the nearest enemy inside radius that the source position can see
     * with {@code mark}. Returns 1 if prey was marked.
     */
    private static int prey(class_2168 source, float radius, String skip, String mark) {
        class_3218 world = source.method_9225();
        class_243 origin = source.method_9222();
        class_1309 best = null;
        double bestDistance = Double.MAX_VALUE;
        // The radius grows a zero-size box into a cube of side 2 * radius. Its corners lie beyond
        // the radius, which is why the squared-distance test below trims to a sphere. For example,
        // radius 8 gives a 16-wide cube and a limit of 64.
        for (class_1309 e : world.method_8390(class_1309.class,
                new class_238(origin, origin).method_1014(radius), class_1309::method_5805)) {
            // An entity that already carries the skip tag is passed over, as are all players.
            if (e instanceof class_1657 || e.method_5752().contains(skip)) {
                continue;
            }
            // Companions and tamed animals are never prey - only hostiles and
            // mobs targeting a player count.
            if (e.method_5752().stream().anyMatch(COMPANIONS::contains)
                    || (e instanceof class_1321 t && t.method_6181())) {
                continue;
            }
            boolean enemy = e instanceof class_1569 || (e instanceof class_1308 mob
                    && mob.method_5968() instanceof class_1657);
            if (!enemy) {
                continue;
            }
            double d = e.method_5707(origin);
            // Distances stay squared, so no square root is taken. With >=, a tie keeps the
            // candidate found first. The ray trace comes last so that it only runs for candidates
            // nearer than the current best.
            if (d > radius * radius || d >= bestDistance) {
                continue;
            }
            class_243 eyes = e.method_33571();
            // The trace runs from the source position to the candidate's eyes, excluding the
            // candidate itself. Only the result type accepted below counts as a clear line.
            class_239 sight = world.method_17742(new class_3959(origin, eyes,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, e));
            if (sight.method_17783() != class_239.class_240.field_1333) {
                continue;
            }
            best = e;
            bestDistance = d;
        }
        if (best == null) {
            return 0;
        }
        best.method_5780(mark);
        return 1;
    }

    /** {@code /grimwake_fx particle <id> <fallback> <dx> <dy> <dz> <speed> <count> [fallbackCount]}. */
    private static LiteralArgumentBuilder<class_2168> particle(class_7157 registry) {
        // The fallback count only applies when the modded particle is missing
        // and the fallback particle is used instead.
        RequiredArgumentBuilder<class_2168, Integer> count =
                class_2170.method_9244("count", IntegerArgumentType.integer(0, 100))
                        .executes(c -> particle(c, -1))
                        .then(class_2170.method_9244("fallbackCount", IntegerArgumentType.integer(0, 100))
                                .executes(c -> particle(c,
                                        IntegerArgumentType.getInteger(c, "fallbackCount"))));
        // The fallback is parsed against the registry when the command is parsed. The id is a bare
        // identifier that may not be registered, which is why it is checked at run time.
        return class_2170.method_9247("particle")
                .then(class_2170.method_9244("id", class_2232.method_9441())
                        .then(class_2170.method_9244("fallback", class_2223.method_9417(registry))
                                .then(class_2170.method_9244("dx", FloatArgumentType.floatArg(0F, 16F))
                                        .then(class_2170.method_9244("dy", FloatArgumentType.floatArg(0F, 16F))
                                                .then(class_2170.method_9244("dz", FloatArgumentType.floatArg(0F, 16F))
                                                        .then(class_2170.method_9244("speed", FloatArgumentType.floatArg(0F, 4F))
                                                                .then(count)))))));
    }

    /** {@code /grimwake_fx hunt <hunters> <radius>}. */
    private static LiteralArgumentBuilder<class_2168> huntNode() {
        return class_2170.method_9247("hunt")
                .then(class_2170.method_9244("hunters", class_2186.method_9306())
                        .then(class_2170.method_9244("radius", FloatArgumentType.floatArg(1F, 24F))
                                .executes(c -> hunt(
                                        class_2186.method_9317(c, "hunters"),
                                        FloatArgumentType.getFloat(c, "radius")))));
    }

    /**
     * Spawn the modded particle if it is registered, otherwise the fallback
     * particle, for every player within 24 blocks of the source.
     *
     * @return 1 if the modded particle was used, 0 for the fallback
     */
    private static int particle(CommandContext<class_2168> c, int fallbackCount) {
        class_2168 source = c.getSource();
        class_2960 id = class_2232.method_9443(c, "id");
        // The modded particle is used only when id is registered and its registered type is itself
        // a class_2394. Any other registered type goes down the fallback path.
        class_2394 effect = class_7923.field_41180.method_10250(id)
                && class_7923.field_41180.method_10223(id) instanceof class_2394 simple ? simple : null;
        boolean modded = effect != null;
        int count = IntegerArgumentType.getInteger(c, "count");
        if (!modded) {
            effect = class_2223.method_9421(c, "fallback");
            // -1 comes from the short form and keeps count. An explicit 0 suppresses the fallback
            // entirely. For example, count 40 with fallbackCount 8 spawns 8 fallback particles.
            if (fallbackCount >= 0) {
                count = fallbackCount;
            }
        }
        float dx = FloatArgumentType.getFloat(c, "dx");
        float dy = FloatArgumentType.getFloat(c, "dy");
        float dz = FloatArgumentType.getFloat(c, "dz");
        float speed = FloatArgumentType.getFloat(c, "speed");
        class_3218 world = source.method_9225();
        class_243 at = source.method_9222();
        // With a count of 0 nothing is sent, but the modded/fallback result is still returned.
        if (count > 0) {
            for (class_3222 viewer : world.method_18456()) {
                // Only players within 24 blocks of the source position, 576 squared, are sent the
                // particles.
                if (viewer.method_5707(at) <= 24 * 24) {
                    world.method_14166(viewer, effect, false, at.field_1352, at.field_1351, at.field_1350,
                            count, dx, dy, dz, speed);
                }
            }
        }
        // The result lets a caller tell which particle was used, independent of how many were
        // drawn.
        return modded ? 1 : 0;
    }

    /**
     * Point each hunter at the nearest visible enemy inside radius, dropping
     * any player it was targeting. Without an enemy in range a hunter keeps its
     * current target unless that target died or wandered too far.
     *
     * @return the number of hunters left with a target
     */
    private static int hunt(Collection<? extends class_1297> hunters, float radius) {
        int hunting = 0;
        int seen = 0;
        for (class_1297 entity : hunters) {
            // Only the first 12 hunters are driven; extra selector matches are ignored.
            if (seen++ >= 12) {
                break;
            }
            if (!(entity instanceof class_1308 mob) || !mob.method_5805()) {
                continue;
            }
            // A player target is cleared before the scan, so a hunter never keeps a player even
            // when no enemy turns up.
            if (mob.method_5968() instanceof class_1657) {
                mob.method_5980(null);
            }
            class_1309 target = huntTarget(mob, radius);
            if (target == null) {
                class_1309 current = mob.method_5968();
                if (current != null && (!current.method_5805()
                        || current.method_5858(mob) > radius * radius * 2.25)) {
                    mob.method_5980(null);
                }
                if (mob.method_5968() != null) {
                    hunting++;
                }
                continue;
            }
            // An unchanged target is not assigned again on every call.
            if (mob.method_5968() != target) {
                mob.method_5980(target);
            }
            // The attack-target memory expires after 200 ticks.
            mob.method_18868().method_24525(class_4140.field_22355, target, 200L);
            // Mobs without an attack-damage attribute are walked to the target.
            if (!mob.method_6127().method_27306(class_5134.field_23721)) {
                mob.method_5942().method_6335(target, 1.25D);
            }
            hunting++;
        }
        return hunting;
    }

    /** Re-evaluate the nearest-enemy engagement at most once per 4 server ticks. */
    private static final int HUNT_SCAN_INTERVAL_TICKS = 4;
    /** hunter -> (last scan result, the tick a fresh scan is next due). */
    private record HuntScan(UUID target, long nextScanTick) {}
    /**
     * Weak keys let an entry go once its mob is no longer referenced elsewhere.
     */
    private static final Map<class_1308, HuntScan> HUNT_SCANS = new WeakHashMap<>();

    /**
     * The hunter's engagement scan, cached per hunter for
     * {@value #HUNT_SCAN_INTERVAL_TICKS} ticks. Within that window a cached
     * live, visible target inside range is reused without a scan.
     */
    private static class_1309 huntTarget(class_1308 mob, float radius) {
        long now = mob.method_37908().method_8510();
        HuntScan cached = HUNT_SCANS.get(mob);
        // A cached "none" stays "none" until the window closes.
        if (cached != null && now < cached.nextScanTick() && now >= cached.nextScanTick() - HUNT_SCAN_INTERVAL_TICKS) {
            if (cached.target() == null) {
                if (GrimProfiler.on) GrimProfiler.summonSkips++;
                return null;
            }
            // A cached target is looked up again by UUID and reused only if it is still alive, not
            // removed, inside radius and passes method_18395. The ray trace and the enemy test are
            // not repeated for it. Any failure falls through to a full scan.
            if (mob.method_37908() instanceof class_3218 w
                    && w.method_14190(cached.target()) instanceof class_1309 e
                    && e.method_5805() && !e.method_31481()
                    && e.method_5858(mob) <= radius * radius
                    && mob.method_18395(e)) {
                if (GrimProfiler.on) GrimProfiler.summonSkips++;
                return e;
            }
        }
        if (GrimProfiler.on) GrimProfiler.summonScans++;
        class_1309 found = nearestEnemy(mob, radius);
        HUNT_SCANS.put(mob, new HuntScan(found == null ? null : found.method_5667(),
                now + HUNT_SCAN_INTERVAL_TICKS));
        return found;
    }

    /** The nearest living enemy inside radius this hunter can actually see. */
    private static class_1309 nearestEnemy(class_1308 mob, float radius) {
        class_1937 world = mob.method_37908();
        class_243 eyes = mob.method_33571();
        class_1309 best = null;
        double bestDistance = Double.MAX_VALUE;
        // This mirrors prey, but centres on the hunter's box. It excludes the hunter itself and
        // anything method_5722 rejects, and traces from the hunter's eyes with the hunter
        // excluded. The cheap checks run first and the ray trace last.
        for (class_1309 e : world.method_8390(class_1309.class,
                mob.method_5829().method_1014(radius), class_1309::method_5805)) {
            if (e == mob || e instanceof class_1657 || mob.method_5722(e)
                    || e.method_5752().stream().anyMatch(COMPANIONS::contains)
                    || (e instanceof class_1321 t && t.method_6181())) {
                continue;
            }
            boolean enemy = e instanceof class_1569 || (e instanceof class_1308 other
                    && other.method_5968() instanceof class_1657);
            if (!enemy || !mob.method_18395(e)) {
                continue;
            }
            double d = e.method_5858(mob);
            if (d > radius * radius || d >= bestDistance) {
                continue;
            }
            if (world.method_17742(new class_3959(eyes, e.method_33571(),
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mob))
                    .method_17783() == class_239.class_240.field_1333) {
                best = e;
                bestDistance = d;
            }
        }
        return best;
    }

    /** {@code /grimwake_fx candle_rush <speed> <stop> <mark>}. */
    private static LiteralArgumentBuilder<class_2168> candleRushNode() {
        return class_2170.method_9247("candle_rush")
                .then(class_2170.method_9244("speed", FloatArgumentType.floatArg(0.1F, 3.0F))
                        .then(class_2170.method_9244("stop", FloatArgumentType.floatArg(0.5F, 6.0F))
                                .then(class_2170.method_9244("mark", StringArgumentType.word())
                                        .executes(c -> candleRush(c.getSource(),
                                                FloatArgumentType.getFloat(c, "speed"),
                                                FloatArgumentType.getFloat(c, "stop"),
                                                StringArgumentType.getString(c, "mark"))))));
    }

    /** {@code /grimwake_fx candle_effect <targets> <effect> <ticks> <amplifier>}. */
    private static LiteralArgumentBuilder<class_2168> candleEffectNode() {
        // Living targets take the effect; non-living entities are skipped.
        return class_2170.method_9247("candle_effect")
                .then(class_2170.method_9244("targets", class_2186.method_9306())
                        .then(class_2170.method_9244("effect", class_2232.method_9441())
                                .then(class_2170.method_9244("ticks", IntegerArgumentType.integer(1, 12000))
                                        .then(class_2170.method_9244("amplifier", IntegerArgumentType.integer(0, 255))
                                                .executes(c -> candleEffect(c.getSource(),
                                                        class_2186.method_9317(c, "targets"),
                                                        class_2232.method_9443(c, "effect"),
                                                        IntegerArgumentType.getInteger(c, "ticks"),
                                                        IntegerArgumentType.getInteger(c, "amplifier")))))));
    }

    /**
     * Steer the source entity toward the nearest living entity tagged
     * {@code mark} within 24 blocks, by velocity, until it is within the
     * {@code stop} gap of the target; then hold it there.
     *
     * @return 0 without a source or target, 1 while closing in, 2 once stopped
     */
    private static int candleRush(class_2168 source, float speed, float stop, String mark) {
        class_1297 self = source.method_9228();
        // A command run without an entity source has nothing to steer.
        if (self == null) {
            return 0;
        }
        class_1309 target = null;
        double best = Double.MAX_VALUE;
        // The search is a box grown by 24 on each axis around this entity, so corners farther than
        // 24 blocks away still count. Ties keep the first entity found.
        for (class_1309 e : source.method_9225().method_8390(class_1309.class,
                self.method_5829().method_1014(24.0),
                x -> x.method_5805() && x != self && x.method_5752().contains(mark))) {
            double d = e.method_5858(self);
            if (d < best) {
                best = d;
                target = e;
            }
        }
        // Reset the fall distance on every pulse.
        self.field_6017 = 0F;
        if (target == null) {
            return 0;
        }
        // Horizontal stop distance between the centres, based on both body widths.
        double belt = stop + (self.method_17681() + target.method_17681()) * 0.5 - 0.6;
        // For example, stop 0.5 clamps above to 0.
        double above = Math.max(0.0, stop - 0.6);
        double ddx = target.method_23317() - self.method_23317();
        double ddz = target.method_23321() - self.method_23321();
        double horizontal = Math.sqrt(ddx * ddx + ddz * ddz);
        class_238 sb = self.method_5829();
        class_238 tb = target.method_5829();
        // Vertically aligned means this entity's span overlaps the target's span stretched by the
        // above margin at both ends. For example, stop 0.5 gives above 0, so the spans must
        // overlap exactly.
        boolean aligned = sb.field_1322 < tb.field_1325 + above && sb.field_1325 > tb.field_1322 - above;
        // The entity moves unless the boxes touch, or it is aligned and within belt + 0.1. The 0.1
        // margin is the same one used for hspeed below, so moving and stopping agree on where the
        // belt ends.
        if (!sb.method_994(tb) && !(aligned && horizontal < belt + 0.1)) {
            class_243 dir = target.method_19538().method_1031(0, target.method_17682() * 0.5, 0)
                    .method_1020(self.method_19538().method_1031(0, self.method_17682() * 0.5, 0)).method_1029();
            // Outside the belt: close in horizontally, never overshooting it.
            // Inside it horizontally: only the vertical part moves.
            double hspeed = horizontal < belt + 0.1 ? 0
                    : Math.min(speed * Math.sqrt(dir.field_1352 * dir.field_1352 + dir.field_1350 * dir.field_1350),
                            Math.max(0.15, horizontal - belt - 0.05));
            // This guards the division when the centres sit almost on top of each other
            // horizontally.
            double hx = horizontal > 0.0001 ? ddx / horizontal * hspeed : 0;
            double hz = horizontal > 0.0001 ? ddz / horizontal * hspeed : 0;
            // Vertical velocity is clamped to between -0.5 and 0.6 per pulse.
            self.method_18800(hx, class_3532.method_15350(dir.field_1351 * speed, -0.5, 0.6), hz);
            self.field_6037 = true;
            return 1;
        }
        candleStop(self, target, belt);
        return 2;
    }

    /**
     * Stop the entity. If it sits horizontally closer to the target than
     * {@code reach}, slide it outward in 0.1-block steps up to {@code reach}
     * as far as the space is free. Players are teleported so their client
     * follows the new position.
     */
    private static void candleStop(class_1297 self, class_1309 target, double reach) {
        self.method_18799(class_243.field_1353);
        self.field_6037 = true;
        self.field_6017 = 0F;
        // A rider still has its velocity and fall distance cleared, but its position is left
        // alone.
        if (self.method_5765()) {
            return; // A riding entity is left where it is.
        }
        class_243 from = self.method_19538();
        class_243 to = from;
        double ddx = from.field_1352 - target.method_23317();
        double ddz = from.field_1350 - target.method_23321();
        double dist = Math.sqrt(ddx * ddx + ddz * ddz);
        // A 0.02 tolerance keeps tiny shortfalls from starting a slide.
        if (dist < reach - 0.02) {
            // The push points away from the target. If the centres coincide, it points opposite
            // the horizontal look direction. If that is near zero because the entity looks
            // straight up or down, +z is used.
            class_243 unit = dist > 0.001 ? new class_243(ddx / dist, 0, ddz / dist)
                    : new class_243(-self.method_5720().field_1352, 0, -self.method_5720().field_1350);
            if (unit.method_1027() < 1.0E-6) {
                unit = new class_243(0, 0, 1);
            }
            unit = unit.method_1029();
            double need = reach - dist;
            // The slide tries offsets in 0.1 steps and ends exactly on need. For example, need
            // 0.25 tries 0.1, 0.2, then 0.25. The first blocked step ends the loop, so to keeps
            // the last free offset, or from if even the first step is blocked.
            double moved = Math.min(0.1, need);
            while (true) {
                class_243 c = from.method_1019(unit.method_1021(moved));
                if (!self.method_37908().method_8587(self, self.method_5829().method_997(c.method_1020(from)))) {
                    break; // Blocked - keep the farthest free spot.
                }
                to = c;
                if (moved >= need) {
                    break;
                }
                moved = Math.min(need, moved + 0.1);
            }
        }
        // Players are always sent their position, even when nothing moved, using their current yaw
        // and pitch. Other entities are only moved when a free spot was found.
        if (self instanceof class_3222 sp) {
            sp.field_13987.method_14360(to.field_1352, to.field_1351, to.field_1350, sp.method_36454(),
                    sp.method_36455(), EnumSet.of(class_2709.field_12401, class_2709.field_12397));
        } else if (to != from) {
            self.method_5859(to.field_1352, to.field_1351, to.field_1350);
        }
    }

    /**
     * Apply a status effect to every living target.
     *
     * @return how many targets have the effect afterwards
     */
    private static int candleEffect(class_2168 source, Collection<? extends class_1297> targets,
                                    class_2960 effectId, int ticks, int amplifier) {
        // An unregistered id returns 0 before any target is touched.
        if (!class_7923.field_41174.method_10250(effectId)) {
            return 0;
        }
        class_1291 effect = class_7923.field_41174.method_10223(effectId);
        if (effect == null) {
            return 0;
        }
        int count = 0;
        for (class_1297 entity : targets) {
            if (entity instanceof class_1309 living && living.method_5805()) {
                living.method_37222(new class_1293(effect, ticks, amplifier, false, true, true),
                        source.method_9228());
                // Presence is checked after applying. A target that rejected the effect is not
                // counted, while one that already had it is.
                if (living.method_6059(effect)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The channel the bile wave packet is sent on. */
    public static final class_2960 BILE_WAVE =
            new class_2960("grimwake_reborn", "bile_wave");

    private static int bileWavesSent;

    /** {@code /grimwake_fx bilewave <length> <ticks> <width>}. */
    private static LiteralArgumentBuilder<class_2168> bileWaveNode() {
        return class_2170.method_9247("bilewave")
                .then(class_2170.method_9244("length", FloatArgumentType.floatArg(1F, 24F))
                        .then(class_2170.method_9244("ticks", IntegerArgumentType.integer(4, 60))
                                .then(class_2170.method_9244("width", FloatArgumentType.floatArg(1F, 8F))
                                        .executes(c -> bileWave(c.getSource(),
                                                FloatArgumentType.getFloat(c, "length"),
                                                IntegerArgumentType.getInteger(c, "ticks"),
                                                FloatArgumentType.getFloat(c, "width"))))));
    }

    /**
     * Send a bile wave, starting at the source and along its yaw, to every
     * player in range whose client accepts the channel.
     *
     * @return how many clients got the packet
     */
    private static int bileWave(class_2168 source, float length, int ticks, float width) {
        class_243 at = source.method_9222();
        float yaw = source.method_9210().field_1342;
        // A single seed is drawn per wave and written into the shared buffer, so every receiving
        // client gets the same wave.
        int seed = source.method_9225().method_8409().method_43054();
        int sent = 0;
        // The field order is x, y, z, yaw, length, ticks, width, seed. A client reader must
        // consume them in exactly this order.
        class_2540 buf = PacketByteBufs.create();
        buf.writeDouble(at.field_1352);
        buf.writeDouble(at.field_1351);
        buf.writeDouble(at.field_1350);
        buf.writeFloat(yaw);
        buf.writeFloat(length);
        buf.method_10804(ticks);
        buf.writeFloat(width);
        buf.writeInt(seed);
        try {
            // Every player within 48 blocks of the caster gets the wave.
            for (class_3222 viewer : source.method_9225().method_18456()) {
                if (viewer.method_5707(at) <= 48 * 48
                        && ServerPlayNetworking.canSend(viewer, BILE_WAVE)) {
                    // Each player gets a copy, so the original stays readable for the next player.
                    // The original is released once, in finally, even if a send throws.
                    ServerPlayNetworking.send(viewer, BILE_WAVE, PacketByteBufs.copy(buf));
                    sent++;
                }
            }
        } finally {
            buf.release();
        }
        // The counter counts waves, not packets. A wave sent to five clients adds one.
        if (sent > 0) {
            bileWavesSent++;
        }
        return sent;
    }

    /** Waves that reached at least one client. */
    public static int bileWavesForTests() {
        return bileWavesSent;
    }
}
