package dev.prince.grimwake;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1321;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3730;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side ravens for Hollow Harvest players. Each active player keeps up
 * to two of Bewitchment's ravens, which follow, sit on command and can perch
 * on the left shoulder. Without Bewitchment installed there are no ravens and
 * the player is told so once.
 *
 * <p>State is held in memory per player and is not saved.
 */
public final class HollowHarvestRavens {
    /** Bewitchment's raven entity, by registry id. */
    public static final class_2960 RAVEN = new class_2960("bewitchment", "raven");
    /** Command tags on every raven summoned here; the owner tag carries the
     * player's UUID after the prefix. */
    public static final String TAG = "hollow_harvest.raven";
    public static final String OWNER = "hollow_harvest.raven_owner.";

    public static final int CALL = 302;
    public static final int SIT = 303;
    public static final int PERCH = 304;
    public static final int HOP_OFF = 305;
    public static final int PERCH_TOGGLE = 306;

    /** Ravens per player, flying and perched together. */
    public static final int PER_PLAYER = 2;
    /** Flying ravens on the whole server. */
    public static final int SERVER_CAP = 64;
    /** Ticks between two summons for one player. */
    public static final int SUMMON_GAP = 20;
    /** Ticks before a raven that died is replaced. */
    public static final int RESPAWN_TICKS = 1200;
    /** Ticks a wanted perch waits before a raven comes back to the shoulder. */
    public static final int SETTLE_TICKS = 40;
    /** Ticks after the player was hurt before a raven comes back to the
     * shoulder. */
    public static final int RETURN_TICKS = 100;
    /** Steering ticks a swoop may take before the raven tries to perch anyway. */
    public static final int SWOOP_TICKS = 80;
    /**
     * This is compared squared: 24 * 24 = 576.
     */
    public static final double PERCH_RANGE = 24.0;
    /** Within this distance the raven perches at once; further away it swoops
     * to the shoulder first. */
    public static final double PERCH_REACH = 2.5;
    /** Blocks a swooping raven moves per tick. */
    public static final double SWOOP_SPEED = 0.5;
    /** Distance to the shoulder point at which a swoop counts as arrived. */
    public static final double SWOOP_LAND = 0.6;

    public static final String MISSING =
            "Hollow Harvest's ravens need the Bewitchment mod (with Patchouli, Pehkui and Trinkets). " +
            "Without it you have no ravens.";
    private static final Logger LOG = LoggerFactory.getLogger("HollowHarvestRavens");

    private static final class Flock {
        final List<UUID> ravens = new ArrayList<>();
        /**
         * This is the world whose entities the flying UUIDs are looked up in.
         */
        class_3218 world;
        boolean away;
        boolean sitting;
        boolean perchWanted;
        /**
         * nextSummon is in game time; 0 allows a summon on the first pass.
         */
        long nextSummon;
        /** Game time since which a perch was wanted with an empty shoulder. */
        long droppedAt;
        /** Game time the player last took damage. */
        long hurtAt = Long.MIN_VALUE / 2;
        /** The raven flying to the shoulder, and its flight bookkeeping. */
        java.util.UUID swooping;
        /**
         * This is compared with hurtAt, so a hit after the swoop began ends it.
         */
        long swoopSince;
        int swoopTicks;
    }
    private static final Map<UUID, Flock> FLOCKS = new HashMap<>();
    /** Players told this session that Bewitchment is missing. */
    private static final Set<UUID> TOLD = new HashSet<>();
    private static Method setLeft;
    private static Method setRight;
    private static boolean looked;

    private static boolean loggedMissing;
    /**
     * This guard keeps the handlers from being registered twice.
     */
    private static boolean initialized;

    private HollowHarvestRavens() {
    }

    public static boolean installed() {
        return class_7923.field_41177.method_10250(RAVEN);
    }

    private static class_1299<?> type() {
        return class_7923.field_41177.method_17966(RAVEN).orElse(null);
    }

    public static boolean ours(class_1297 entity) {
        return entity != null && entity.method_5752().contains(TAG);
    }

    /** The player a raven is tied to, from its owner tag, or null. */
    public static UUID owner(class_1297 entity) {
        if (entity == null) {
            return null;
        }
        // The first owner tag that parses wins.
        for (String tag : entity.method_5752()) {
            if (tag.startsWith(OWNER)) {
                try {
                    return UUID.fromString(tag.substring(OWNER.length()));
                } catch (IllegalArgumentException ignored) {
                    // Malformed owner tag; look at the remaining tags.
                }
            }
        }
        return null;
    }

    /** A shoulder slot is ours if it holds the raven type and carries our tag. */
    public static boolean oursNbt(class_2487 nbt) {
        if (nbt == null || nbt.method_33133() || !RAVEN.toString().equals(nbt.method_10558("id"))) {
            return false;
        }
        // Type 8 is the NBT string type, so only string entries are read.
        class_2499 tags = nbt.method_10554("Tags", 8);
        for (int i = 0; i < tags.size(); i++) {
            if (TAG.equals(tags.method_10608(i))) {
                return true;
            }
        }
        return false;
    }

    /** Our ravens on either shoulder. */
    public static int shoulder(class_1657 p) {
        return (oursNbt(p.method_7356()) ? 1 : 0)
                + (oursNbt(p.method_7308()) ? 1 : 0);
    }

    /** Our ravens on either shoulder, not counting the one with this UUID. */
    private static int shoulderExcept(class_1657 p, java.util.UUID except) {
        int n = 0;
        for (class_2487 nbt : new class_2487[]{p.method_7356(), p.method_7308()}) {
            // A slot without a UUID is always counted.
            if (oursNbt(nbt) && (!nbt.method_25928("UUID") || !nbt.method_25926("UUID").equals(except))) {
                n++;
            }
        }
        return n;
    }

    /** Game time of the overworld. */
    private static long now(MinecraftServer server) {
        // Overworld time is used for every flock, so timestamps stay comparable when a player
        // changes worlds.
        return server.method_30002().method_8510();
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Timers are therefore checked every 10 ticks. For example, SUMMON_GAP of 20 means at
            // least two passes between summons.
            if (server.method_3780() % 10 == 0) {
                tick(server);
            }
            // Swoops are steered every tick.
            steer(server);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Only the flying ravens are removed; shoulder slots stay with the player.
            Flock f = FLOCKS.remove(handler.field_14140.method_5667());
            if (f != null) {
                discardLive(f);
            }
        });
        // A dead player loses the flying ravens; new ones come shortly after.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof class_3222 p) {
                Flock f = FLOCKS.get(p.method_5667());
                if (f != null) {
                    discardLive(f);
                    // Replacements start SETTLE_TICKS (40 ticks) after the death.
                    f.nextSummon = now(p.method_5682()) + SETTLE_TICKS;
                }
            }
        });
        // Record when the player was hurt, so ravens do not perch mid-fight.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (amount > 0.0F && entity instanceof class_3222 p) {
                Flock f = FLOCKS.get(p.method_5667());
                if (f != null) {
                    f.hurtAt = now(p.method_5682());
                }
            }
            // This handler only records the hit and always lets the damage through.
            return true;
        });
        // Our ravens never die: they vanish in a puff and are replaced later.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (!ours(entity)) {
                return true;
            }
            UUID id = owner(entity);
            Flock f = id == null ? null : FLOCKS.get(id);
            if (f != null) {
                f.ravens.remove(entity.method_5667());
                // Both the delay and the puff need a server. The respawn delay never shortens a
                // wait that is already longer.
                if (entity.method_5682() != null) {
                    f.nextSummon = Math.max(f.nextSummon, now(entity.method_5682()) + RESPAWN_TICKS);
                }
            }
            poof(entity);
            entity.method_31472();
            // Returning false cancels the death; the raven is removed instead. A raven with no
            // readable owner still vanishes.
            return false;
        });
        ServerEntityEvents.ENTITY_LOAD.register(HollowHarvestRavens::loaded);
        // Sneak-using your own raven puts it on your shoulder.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (!world.method_8608() && player.method_5715() && ours(entity)
                    && entity instanceof class_1321 raven
                    && player instanceof class_3222 p
                    && p.method_5667().equals(owner(entity))) {
                // Main hand only, so one use gives one message.
                if (hand == class_1268.field_5808) {
                    String result = perchRaven(p, raven, true);
                    if (!result.isBlank()) {
                        p.method_7353(class_2561.method_43470(result).method_27694(s -> s.method_36139(0xF59B42)), true);
                    }
                }
                // For the owner's sneak-use both hands return this result, while only the main
                // hand perches.
                return class_1269.field_5812;
            }
            return class_1269.field_5811;
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (Flock f : FLOCKS.values()) {
                discardLive(f);
            }
            FLOCKS.clear();
            TOLD.clear();
        });
    }

    /** Every ten ticks: keep each active player's flock summoned and settled. */
    private static void tick(MinecraftServer server) {
        boolean installed = installed();
        long now = now(server);
        // The total is counted once per pass and raised on each summon, so the cap also holds
        // across players within one pass. Ravens on a shoulder are not counted.
        int total = 0;
        for (Flock f : FLOCKS.values()) {
            total += f.ravens.size();
        }
        for (class_3222 p : server.method_3760().method_14571()) {
            boolean on = HollowHarvestOrigin.active(p);
            if (!installed) {
                // TOLD.add is true only the first time, so each player is told once until the
                // server stops. The log line appears once per run.
                if (on && TOLD.add(p.method_5667())) {
                    p.method_7353(class_2561.method_43470(MISSING).method_27692(class_124.field_1080), false);
                    if (!loggedMissing) {
                        loggedMissing = true;
                        LOG.info("Bewitchment is not installed: Hollow Harvest ravens are off.");
                    }
                }
                continue;
            }
            Flock f = FLOCKS.get(p.method_5667());
            // A player who is no longer active loses both the flying ravens and the shoulder ones.
            if (!on) {
                if (f != null) {
                    discardLive(f);
                    FLOCKS.remove(p.method_5667());
                }
                if (shoulder(p) > 0) {
                    clearShoulder(p);
                }
                continue;
            }
            if (f == null) {
                f = new Flock();
                f.world = p.method_51469();
                f.nextSummon = now + SUMMON_GAP;
                FLOCKS.put(p.method_5667(), f);
            }
            // This compares by identity. A new world object counts as a change.
            if (f.world != p.method_51469()) {
                // Changing worlds leaves the flying ravens behind; new ones follow.
                discardLive(f);
                f.world = p.method_51469();
                f.nextSummon = now + SUMMON_GAP;
            }
            prune(f);
            if (f.away) {
                if (!f.ravens.isEmpty()) {
                    discardLive(f);
                }
                if (shoulder(p) > 0) {
                    clearShoulder(p);
                }
                continue;
            }
            // summon runs last because it has side effects. It is reached only when the flock has
            // room, the gap has passed and the server cap allows another raven.
            if (f.ravens.size() + shoulder(p) < PER_PLAYER
                    && now >= f.nextSummon
                    && total < SERVER_CAP
                    && summon(p, f)) {
                total++;
                f.nextSummon = now + SUMMON_GAP;
            }
            settle(p, f, now);
        }
    }

    /** Brings a raven back to the shoulder when a perch is wanted and the
     * shoulder has been empty for a while. */
    private static void settle(class_3222 p, Flock f, long now) {
        if (!f.perchWanted || shoulder(p) > 0) {
            // A droppedAt of 0 means the wait has not started yet.
            f.droppedAt = 0;
            return;
        }
        if (f.droppedAt == 0) {
            f.droppedAt = now;
        }
        // hurtAt starts at Long.MIN_VALUE / 2, so now - hurtAt stays positive without overflowing
        // and never holds a perch back before the first hit. The swoop check comes first so a
        // second swoop is not started while one is in flight.
        if (f.swooping != null
                || now - f.droppedAt < SETTLE_TICKS
                || now - f.hurtAt < RETURN_TICKS
                || !calm(p)) {
            return;
        }
        class_1321 raven = nearest(p, f, PERCH_RANGE, true);
        if (raven == null) {
            return;
        }
        // This compares squared distances: 2.5 * 2.5 = 6.25, the same reach as PERCH_REACH.
        if (raven.method_5858(p) <= 2.5 * 2.5) {
            perchRaven(p, raven, false);
        } else {
            swoop(p, f, raven);
        }
    }

    /** Start the flight: the raven's AI is switched off and the steer tick
     * drives it. */
    private static void swoop(class_3222 p, Flock f, class_1321 raven) {
        raven.method_24346(false);
        raven.method_6179(false);
        raven.method_5942().method_6340();
        raven.method_5977(true);
        f.swooping = raven.method_5667();
        f.swoopTicks = 0;
        f.swoopSince = now(p.method_5682());
    }

    private static void land(Flock f) {
        if (f.swooping != null && f.world != null) {
            class_1297 e = f.world.method_14190(f.swooping);
            if (e instanceof class_1321 raven) {
                raven.method_5977(false);
            }
        }
        f.swooping = null;
        f.swoopTicks = 0;
    }

    /** The point a swooping raven flies to, beside the player's head. */
    private static class_243 shoulderPoint(class_3222 p) {
        // The point is 0.4 blocks out along the yaw; at yaw 0 that is x + 0.4 with z unchanged.
        double yaw = Math.toRadians(p.field_6283);
        return new class_243(p.method_23317() + Math.cos(yaw) * 0.4,
                p.method_23318() + p.method_17682() - 0.35,
                p.method_23321() + Math.sin(yaw) * 0.4);
    }

    /** Moves every swooping raven one step toward its shoulder, and perches it
     * when it arrives. */
    private static void steer(MinecraftServer server) {
        for (Map.Entry<UUID, Flock> entry : FLOCKS.entrySet()) {
            Flock f = entry.getValue();
            if (f.swooping == null) {
                continue;
            }
            class_3222 p = server.method_3760().method_14602(entry.getKey());
            class_1297 e = (p == null || f.world == null) ? null : f.world.method_14190(f.swooping);
            if (!(e instanceof class_1321 raven) || !raven.method_5805() || raven.method_31481()) {
                f.swooping = null;
                continue;
            }
            // The perch is no longer wanted, the shoulder filled, the player
            // changed worlds, was hurt or is not calm: stop the swoop.
            if (f.away || !f.perchWanted || shoulder(p) > 0
                    || raven.method_37908() != p.method_37908()
                    || f.hurtAt > f.swoopSince
                    || !calm(p)) {
                land(f);
                continue;
            }
            class_243 at = raven.method_19538();
            class_243 to = shoulderPoint(p);
            class_243 d = to.method_1020(at);
            double dist = d.method_1033();
            // swoopTicks is only counted while the raven has not arrived. Eighty steps of 0.5
            // blocks cover 40 blocks, which is more than the 24-block PERCH_RANGE.
            if (dist <= SWOOP_LAND || ++f.swoopTicks > SWOOP_TICKS) {
                // Arrived, or taking too long: try to perch where it is.
                f.swooping = null;
                String said = perchRaven(p, raven, false);
                if (!raven.method_31481()) {
                    raven.method_5977(false);
                    LOG.debug("Raven swoop ended without a perch: {}", said);
                }
                continue;
            }
            // This moves at most SWOOP_SPEED, and never past the target. At a distance of 4 the
            // factor is 0.5 / 4 = 0.125, a 0.5-block step. The distance is above SWOOP_LAND at
            // this point, so it is never zero.
            class_243 step = d.method_1021(Math.min(dist, SWOOP_SPEED) / dist);
            class_243 next = at.method_1019(step);
            // A heading toward +z gives atan2 = 90 degrees, and the 90 subtracted turns that into
            // a yaw of 0.
            float yaw = (float) (Math.toDegrees(Math.atan2(d.field_1350, d.field_1352)) - 90.0);
            raven.method_18799(class_243.field_1353);
            raven.method_5808(next.field_1352, next.field_1351, next.field_1350, yaw, 0.0f);
            raven.method_5847(yaw);
            raven.method_5636(yaw);
        }
    }

    /** Whether the player stands still enough for a raven to perch: on the
     * ground, not riding, in water, asleep, flying or gliding. */
    private static boolean calm(class_3222 p) {
        return p.method_24828()
                && !p.method_5765() && !p.method_5799() && !p.method_6113()
                && !p.method_31549().field_7479 && !p.method_6128();
    }

    /** A raven of ours entering the world is kept only if its owner is online,
     * active, in the same world and has room for it; otherwise it is removed. */
    private static void loaded(class_1297 entity, class_3218 world) {
        if (!ours(entity)) {
            return;
        }
        UUID id = owner(entity);
        class_3222 p = (id == null || !installed()) ? null
                : world.method_8503().method_3760().method_14602(id);
        Flock f = (p == null || !HollowHarvestOrigin.active(p)) ? null
                : FLOCKS.computeIfAbsent(id, k -> {
                    Flock n = new Flock();
                    n.world = p.method_51469();
                    return n;
                });
        if (f == null || f.away || p.method_51469() != world
                || !(f.ravens.contains(entity.method_5667())
                        || f.ravens.size() + shoulderExcept(p, entity.method_5667()) < PER_PLAYER)) {
            entity.method_31472();
            return;
        }
        if (!f.ravens.contains(entity.method_5667())) {
            f.ravens.add(entity.method_5667());
            f.world = world;
        }
        if (entity instanceof class_1321 raven) {
            if (!p.method_5667().equals(raven.method_6139())) {
                raven.method_6170(p);
            }
            // A raven saved mid-swoop still has its AI off; switch it back on.
            if (raven.method_5987() && !raven.method_5667().equals(f.swooping)) {
                raven.method_5977(false);
            }
        }
    }

    private static void prune(Flock f) {
        // UUIDs are only looked up in the flock's own world, so a raven left in another world is
        // dropped.
        f.ravens.removeIf(id -> {
            class_1297 e = (f.world == null) ? null : f.world.method_14190(id);
            return e == null || e.method_31481() || !e.method_5805();
        });
    }

    private static List<class_1321> live(Flock f) {
        ArrayList<class_1321> out = new ArrayList<>();
        if (f == null || f.world == null) {
            return out;
        }
        for (UUID id : f.ravens) {
            if (f.world.method_14190(id) instanceof class_1321 t && t.method_5805() && !t.method_31481()) {
                out.add(t);
            }
        }
        return out;
    }

    private static class_1321 nearest(class_3222 p, Flock f, double range, boolean skipSitting) {
        class_1321 best = null;
        double d = range * range;
        for (class_1321 r : live(f)) {
            if (r.method_37908() != p.method_37908()) {
                continue;
            }
            // settle skips sitting ravens, but the perch command may pick one.
            if (skipSitting && r.method_24345()) {
                continue;
            }
            // The range is inclusive. On equal distances the later raven in the list wins.
            if (r.method_5858(p) <= d) {
                d = r.method_5858(p);
                best = r;
            }
        }
        return best;
    }

    private static void discardLive(Flock f) {
        for (class_1321 r : live(f)) {
            poof(r);
            r.method_31472();
        }
        // All ids are cleared, including ones no longer found as live ravens.
        f.ravens.clear();
        f.swooping = null;
        f.swoopTicks = 0;
    }

    private static void poof(class_1297 e) {
        if (e.method_37908() instanceof class_3218 w) {
            w.method_14199(class_2398.field_11251, e.method_23317(), e.method_23323(0.5), e.method_23321(), 6, 0.2, 0.2, 0.2, 0.01);
        }
    }

    private static boolean summon(class_3222 p, Flock f) {
        class_1299<?> type = type();
        if (type == null) {
            return false;
        }
        class_3218 world = p.method_51469();
        // A random spot around the player; above the player's head if it does not fit.
        double angle = world.field_9229.method_43058() * Math.PI * 2.0;
        // The raven is placed on a circle of radius 1.6 at 1.4 above the feet. If any of the three
        // checks fails it goes just above the head instead.
        class_243 at = p.method_19538().method_1031(Math.cos(angle) * 1.6, 1.4, Math.sin(angle) * 1.6);
        if (!world.method_22340(class_2338.method_49638(at))
                || !world.method_8621().method_11952(class_2338.method_49638(at))
                || !world.method_18026(type.method_17683(at.field_1352, at.field_1351, at.field_1350))) {
            at = p.method_19538().method_1031(0, p.method_17682() + 0.4, 0);
        }
        class_1297 e = type.method_5883(world);
        if (!(e instanceof class_1321 raven)) {
            if (e != null) {
                e.method_31472();
            }
            return false;
        }
        raven.method_5808(at.field_1352, at.field_1351, at.field_1350, p.method_36454(), 0);
        raven.method_5943(world, world.method_8404(class_2338.method_49638(at)), class_3730.field_16471, null, null);
        raven.method_5971();
        raven.method_6170(p);
        // New ravens take on the flock's current sit state.
        raven.method_24346(f.sitting);
        raven.method_6179(f.sitting);
        raven.method_5780(TAG);
        raven.method_5780(OWNER + p.method_5667());
        // The UUID is added before the spawn, so the load handler finds the raven already tracked
        // and neither discards it nor adds it a second time. It is taken out again if the spawn
        // fails.
        f.ravens.add(raven.method_5667());
        if (!world.method_8649(raven)) {
            f.ravens.remove(raven.method_5667());
            raven.method_31472();
            return false;
        }
        world.method_8396(null, raven.method_24515(), class_3417.field_14925, class_3419.field_15254, 0.6f,
                0.8f);
        return true;
    }

    /** Puts a raven on the player's left shoulder. Returns a message for the
     * player; an empty one means the raven is not this player's. */
    static String perchRaven(class_3222 p, class_1321 raven, boolean wanted) {
        Flock f = FLOCKS.get(p.method_5667());
        if (f == null || !ours(raven)) {
            return "";
        }
        if (!calm(p)) {
            return "Stand on solid ground to take a raven on your shoulder.";
        }
        // The raven is stood up and its AI switched back on before any early return. Even a failed
        // perch then leaves it following.
        raven.method_24346(false);
        raven.method_6179(false);
        raven.method_5942().method_6340();
        raven.method_5977(false);
        // Only the left slot is used; a filled left slot ends the attempt.
        if (!p.method_7356().method_33133()) {
            return "Your left shoulder is taken; the right one belongs to your floating head.";
        }
        class_2487 nbt = new class_2487();
        if (!raven.method_5786(nbt)) {
            return "That raven cannot perch right now.";
        }
        if (!p.method_7298(nbt)) {
            return "Your left shoulder is taken.";
        }
        // The shoulder now holds a saved copy, so the entity is dropped from the flock and
        // removed. perchWanted is only ever set here, never cleared.
        f.ravens.remove(raven.method_5667());
        f.droppedAt = 0;
        if (wanted) {
            f.perchWanted = true;
        }
        if (raven.method_5667().equals(f.swooping)) {
            f.swooping = null;
        }
        raven.method_31472();
        p.method_51469().method_8396(null, p.method_24515(), class_3417.field_14925, class_3419.field_15254,
                0.5f, 1.25f);
        return "A raven settles on your shoulder.";
    }

    /** Takes our ravens off both shoulders and spawns each beside the player.
     * Returns how many came off. */
    private static int release(class_3222 p) {
        int released = 0;
        for (int side = 0; side < 2; side++) {
            boolean left = side == 0;
            class_2487 nbt = left ? p.method_7356() : p.method_7308();
            if (!oursNbt(nbt)) {
                continue;
            }
            // A copy is taken before the slot is emptied, so the raven is respawned from its saved
            // data.
            nbt = nbt.method_10553();
            // If the setter is unavailable the slot stays as it is and nothing is counted or
            // spawned.
            if (setShoulder(p, left, new class_2487())) {
                released++;
                double yaw = Math.toRadians(p.field_6283);
                // The offset is mirrored, +0.4 for the left slot and -0.4 for the right.
                double off = left ? 0.4 : -0.4;
                class_1299.method_5892(nbt, p.method_51469()).ifPresent(e -> {
                    e.method_5808(p.method_23317() + Math.cos(yaw) * off,
                            p.method_23318() + 1.5,
                            p.method_23321() + Math.sin(yaw) * off, p.method_36454(), 0);
                    p.method_51469().method_8649(e);
                });
            }
        }
        return released;
    }

    /** Removes our ravens from both shoulders with a puff. */
    private static void clearShoulder(class_3222 p) {
        for (int side = 0; side < 2; side++) {
            boolean left = side == 0;
            if (!oursNbt(left ? p.method_7356() : p.method_7308())) {
                continue;
            }
            if (setShoulder(p, left, new class_2487())) {
                p.method_51469().method_14199(class_2398.field_11251, p.method_23317(),
                        p.method_23323(0.9), p.method_23321(), 4, 0.2, 0.1, 0.2, 0.01);
            }
        }
    }

    /** The shoulder setters are not public, so they are looked up once by
     * their mapped name and called reflectively. */
    private static boolean setShoulder(class_1657 p, boolean left, class_2487 nbt) {
        // looked is set before the lookups, so a failed lookup is not retried; the setter stays
        // null.
        if (!looked) {
            looked = true;
            setLeft = setter("method_7273");
            setRight = setter("method_7345");
        }
        Method m = left ? setLeft : setRight;
        if (m == null) {
            return false;
        }
        try {
            m.invoke(p, nbt);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("Could not change a shoulder slot", e);
            return false;
        }
    }

    private static Method setter(String intermediary) {
        try {
            // The descriptor must match the single parameter, or no name is found and null is
            // returned.
            String name = FabricLoader.getInstance().getMappingResolver()
                    .mapMethodName("intermediary", "net.minecraft.class_1657", intermediary,
                            "(Lnet/minecraft/class_2487;)V");
            Method m = class_1657.class.getDeclaredMethod(name, class_2487.class);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("Shoulder slot setter " + intermediary
                    + " is unavailable; ravens can still perch but not be taken off by command", e);
            return null;
        }
    }

    private static Flock flock(class_3222 p) {
        return FLOCKS.get(p.method_5667());
    }

    // === Commands from the book ==========================================

    public static String call(class_3222 p) {
        if (!installed()) {
            return MISSING;
        }
        Flock f = flock(p);
        if (f == null) {
            return "Your ravens are still gathering.";
        }
        if (f.away) {
            // nextSummon is set to now, so the next pass may summon at once.
            f.away = false;
            f.nextSummon = now(p.method_5682());
            return "Your ravens are on their way back.";
        }
        // Sending the ravens away also drops any wanted perch and clears our ravens from both
        // shoulders.
        f.away = true;
        f.perchWanted = false;
        discardLive(f);
        clearShoulder(p);
        return "Your ravens fly off. Call them back from the book.";
    }

    public static String sit(class_3222 p) {
        if (!installed()) {
            return MISSING;
        }
        Flock f = flock(p);
        if (f == null) {
            return "Your ravens are still gathering.";
        }
        // A swooping raven stops too.
        land(f);
        // The toggle applies to live ravens now and to later summons through f.sitting.
        f.sitting = !f.sitting;
        for (class_1321 r : live(f)) {
            r.method_24346(f.sitting);
            r.method_6179(f.sitting);
            r.method_5942().method_6340();
        }
        return f.sitting ? "Your ravens settle and wait." : "Your ravens follow you again.";
    }

    public static String perch(class_3222 p) {
        if (!installed()) {
            return MISSING;
        }
        Flock f = flock(p);
        if (f == null) {
            return "Your ravens are still gathering.";
        }
        // perchWanted is set even when the shoulder is full, so settle brings a raven back after a
        // hop-off by other means.
        if (shoulder(p) > 0) {
            f.perchWanted = true;
            return "A raven is already on your shoulder.";
        }
        if (f.away) {
            return "Your ravens are away. Call them back first.";
        }
        if (f.swooping != null) {
            f.perchWanted = true;
            return "Your raven is already on its way to your shoulder.";
        }
        class_1321 raven = nearest(p, f, PERCH_RANGE, false);
        if (raven == null) {
            return "No raven of yours is close enough.";
        }
        // Calm is checked after a raven is found, so "no raven close enough" is reported first.
        if (!calm(p)) {
            return "Stand on solid ground to take a raven on your shoulder.";
        }
        f.perchWanted = true;
        f.droppedAt = 0;
        if (raven.method_5858(p) <= PERCH_REACH * PERCH_REACH) {
            return perchRaven(p, raven, true);
        }
        swoop(p, f, raven);
        return "Your raven flies to your shoulder.";
    }

    public static String hopOff(class_3222 p) {
        if (!installed()) {
            return MISSING;
        }
        Flock f = flock(p);
        if (f == null) {
            return "Your ravens are still gathering.";
        }
        // This is captured before the flags are cleared, to choose the final message.
        boolean wanted = f.perchWanted || f.swooping != null;
        f.perchWanted = false;
        f.droppedAt = 0;
        land(f);
        if (shoulder(p) > 0) {
            return release(p) > 0
                    ? "Your raven hops off and follows you. Hold Secondary to perch it again."
                    : "Your raven will not leave your shoulder right now.";
        }
        return wanted ? "Your raven stays off your shoulder." : "No raven is on your shoulder.";
    }

    /** A raven on its way, or a wanted perch, counts as perched here. */
    public static String perchToggle(class_3222 p) {
        Flock f = flock(p);
        // With no flock this falls to perch, which reports the missing mod or that the ravens are
        // still gathering.
        return (f != null && (f.perchWanted || f.swooping != null || shoulder(p) > 0))
                ? hopOff(p) : perch(p);
    }

    public static String status(class_3222 p) {
        if (!installed()) {
            return "RAVENS NEED BEWITCHMENT";
        }
        Flock f = flock(p);
        if (f == null) {
            return "RAVENS GATHERING";
        }
        return "RAVENS \u00b7 " + (f.away ? "AWAY" : f.sitting ? "SITTING" : "FOLLOWING")
                + " \u00b7 " + live(f).size() + " FLYING \u00b7 " + shoulder(p) + " PERCHED";
    }

    // === Accessors for the tests =========================================

    public static List<class_1297> liveForTests(class_3222 p) {
        // live returns an empty list for a null flock.
        return new ArrayList<>(live(flock(p)));
    }

    public static boolean perchWantedForTests(class_3222 p) {
        Flock f = flock(p);
        return f != null && f.perchWanted;
    }

    /** Whether a raven is flying to the player's shoulder. */
    public static boolean swoopingForTests(class_3222 p) {
        Flock f = flock(p);
        return f != null && f.swooping != null;
    }

    public static boolean toldForTests(class_3222 p) {
        return TOLD.contains(p.method_5667());
    }

}
