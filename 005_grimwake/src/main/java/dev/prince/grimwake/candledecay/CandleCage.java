/*
 * Runs cages created by an operator command: grimwake_candlecage up and end add or remove a Cage
 * tied to the executing entity and send a packet to nearby players. Each server tick drops cages
 * whose marker is gone or that are older than MAX_LIFE ticks. refresh then works out which living
 * entities stand inside any cage and adds or removes a speed modifier on them. CAGES and SLOWED
 * are static state shared by the commands, the tick and the stopping hook, and after each refresh
 * SLOWED holds exactly the entities found that pass. Static counters and the ForTests accessors
 * expose this state for checks.
 */
package dev.prince.grimwake.candledecay;

import com.mojang.brigadier.arguments.FloatArgumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_6025;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class CandleCage implements ModInitializer {
    public static final class_2960 PACKET = new class_2960("grimwake_reborn", "candle_cage");
    /**
     * A fixed modifier id lets the slow be found, retuned and removed on the same entity from tick
     * to tick.
     */
    public static final UUID SLOW_ID = UUID.fromString("c7a3d2e0-5b1f-4c8a-9e6d-2f4b8a1c0d77");
    /**
     * Inside a cage the combined product of negative field_6331 modifiers is driven to 1 - SLOW,
     * which is 0.2.
     */
    public static final double SLOW = 0.8d;
    private static final class_6862<class_1299<?>> SPARED = class_6862.method_40092(class_7924.field_41266,
            new class_2960("candleborn", "spared"));
    /**
     * Entities carrying any of these tags are never slowed, in addition to entity types in the
     * SPARED tag.
     */
    private static final Set<String> SPARED_TAGS = Set.of("ro.pet", "ro.steed", "fr.pet",
            "sculk.bonded", "sculk.hound", "ss.leech", "ss.phantom", "hx.familiar",
            "hx.contract", "ht.pet", "vb.bound", "li.mount", "grimwake_protected", "grimwake.sinbound");
    /**
     * Only players within 96 blocks of the centre, compared as squared distance, receive cage
     * packets.
     */
    private static final double RANGE = 96d;
    /**
     * A cage expires once more than 120 world ticks have passed since it was created.
     */
    private static final int MAX_LIFE = 120;

    static final class Cage {
        final class_3218 world;
        final UUID marker;
        final int markerId;
        final class_243 centre;
        final double radius;
        /**
         * The marker's cb.owner score when the cage was made; Integer.MIN_VALUE is the fallback
         * passed to score and means no owner.
         */
        final int ownerPid;
        final long born;

        Cage(class_3218 world, class_1297 marker, class_243 centre, double radius, int ownerPid) {
            this.world = world;
            this.marker = marker.method_5667();
            this.markerId = marker.method_5628();
            this.centre = centre;
            this.radius = radius;
            this.ownerPid = ownerPid;
            this.born = world.method_8510();
        }
    }

    private static final List<Cage> CAGES = new ArrayList<>();
    /**
     * An identity set tracks entities as objects, independent of any equals override.
     */
    private static final Set<class_1309> SLOWED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static int ups;
    private static int ends;
    private static int slowsApplied;
    private static double lastRadius;

    @Override
    public void onInitialize() {
        // Needs permission level 2; the argument type accepts only radii from 1 to 16.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
                class_2170.method_9247("grimwake_candlecage")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9247("up")
                                .then(class_2170.method_9244("radius", FloatArgumentType.floatArg(1f, 16f))
                                        .executes(context -> up(context.getSource(),
                                                FloatArgumentType.getFloat(context, "radius")))))
                        .then(class_2170.method_9247("end")
                                .executes(context -> end(context.getSource())))));
        ServerTickEvents.END_SERVER_TICK.register(CandleCage::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (class_1309 entity : new ArrayList<>(SLOWED)) unslow(entity);
            SLOWED.clear();
            CAGES.clear();
        });
    }

    private static int up(class_2168 src, float radius) {
        class_1297 marker = src.method_9228();
        if (marker == null) return 0;
        class_3218 world = src.method_9225();
        // Running up again from the same marker replaces its cage instead of adding a second one.
        CAGES.removeIf(cage -> cage.marker.equals(marker.method_5667()));
        Cage cage = new Cage(world, marker, src.method_9222(), radius,
                CandleDecayScores.score(world.method_8503(), marker, "cb.owner", Integer.MIN_VALUE));
        CAGES.add(cage);
        ups++;
        lastRadius = radius;
        // The command result is the number of players the packet reached.
        return send(cage, true);
    }

    private static int end(class_2168 src) {
        class_1297 marker = src.method_9228();
        if (marker == null) return 0;
        int n = 0;
        for (Iterator<Cage> it = CAGES.iterator(); it.hasNext(); ) {
            Cage cage = it.next();
            if (!cage.marker.equals(marker.method_5667())) continue;
            it.remove();
            send(cage, false);
            n++;
            ends++;
        }
        // Refreshing at once removes the slow from entities freed by the ended cage without
        // waiting for the next tick.
        refresh();
        return n;
    }

    private static int send(Cage cage, boolean up) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(up);
        // The payload is the up flag, the marker's entity id, the centre as three doubles, the
        // radius as a float, then an int from the world's method_8409 source.
        buf.method_10804(cage.markerId);
        buf.writeDouble(cage.centre.field_1352);
        buf.writeDouble(cage.centre.field_1351);
        buf.writeDouble(cage.centre.field_1350);
        buf.writeFloat((float) cage.radius);
        buf.writeInt(cage.world.method_8409().method_43054());
        int n = 0;
        // Each player gets its own copy of the buffer, and the original is released in finally
        // even if a send throws.
        try {
            for (class_3222 player : cage.world.method_18456()) {
                if (player.method_5707(cage.centre) <= RANGE * RANGE
                        && ServerPlayNetworking.canSend(player, PACKET)) {
                    ServerPlayNetworking.send(player, PACKET, PacketByteBufs.copy(buf));
                    n++;
                }
            }
        } finally {
            buf.release();
        }
        return n;
    }

    private static void tick(MinecraftServer server) {
        // When no cage is live, SLOWED still has to be drained, so the early return needs both to
        // be empty.
        if (CAGES.isEmpty() && SLOWED.isEmpty()) return;
        for (Iterator<Cage> it = CAGES.iterator(); it.hasNext(); ) {
            Cage cage = it.next();
            class_1297 marker = cage.world.method_14190(cage.marker);
            // e.g. a cage born at tick 1000 survives through tick 1120 and is removed at tick
            // 1121, or sooner if its marker is missing or removed.
            if (marker == null || marker.method_31481() || cage.world.method_8510() - cage.born > MAX_LIFE) {
                it.remove();
                send(cage, false);
            }
        }
        refresh();
    }

    private static void refresh() {
        Set<class_1309> now = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Cage cage : CAGES) {
            class_1657 owner = owner(cage);
            // The box spans from 2 below to 5 above the centre and the radius on each horizontal
            // side; entities in it then face a circle test on x and z only.
            class_238 box = new class_238(cage.centre.field_1352 - cage.radius, cage.centre.field_1351 - 2,
                    cage.centre.field_1350 - cage.radius, cage.centre.field_1352 + cage.radius,
                    cage.centre.field_1351 + 5, cage.centre.field_1350 + cage.radius);
            double radiusSq = cage.radius * cage.radius;
            for (class_1309 entity : cage.world.method_8390(class_1309.class, box,
                    entity -> entity.method_5805() && eligible(entity, owner))) {
                double dx = entity.method_23317() - cage.centre.field_1352;
                double dz = entity.method_23321() - cage.centre.field_1350;
                // e.g. with radius 4, an entity 3 off in x and 2 in z is inside (9 + 4 = 13 <=
                // 16), but one 3 off in both is not (18).
                if (dx * dx + dz * dz <= radiusSq) now.add(entity);
            }
        }
        // slow runs every tick so the modifier follows changes to the entity's other modifiers; it
        // returns early when the amount is unchanged.
        for (class_1309 entity : now) {
            slow(entity);
            SLOWED.add(entity);
        }
        // Anything slowed before but not found in any cage this time loses the modifier and leaves
        // SLOWED.
        for (Iterator<class_1309> it = SLOWED.iterator(); it.hasNext(); ) {
            class_1309 entity = it.next();
            if (!now.contains(entity)) {
                unslow(entity);
                it.remove();
            }
        }
    }

    private static class_1657 owner(Cage cage) {
        // The owner is the first player whose cb.pid equals ownerPid; the pid fallback differs
        // from the owner fallback, so a missing pid never matches a missing owner.
        if (cage.ownerPid == Integer.MIN_VALUE) return null;
        for (class_3222 player : cage.world.method_18456()) {
            if (CandleDecayScores.score(cage.world.method_8503(), player, "cb.pid",
                    Integer.MIN_VALUE + 1) == cage.ownerPid) return player;
        }
        return null;
    }

    static boolean eligible(class_1309 entity, class_1657 owner) {
        if (entity instanceof class_1657 || entity instanceof class_1531) return false;
        if (entity.method_5864().method_20210(SPARED)) return false;
        for (String tag : entity.method_5752()) if (SPARED_TAGS.contains(tag)) return false;
        if (entity instanceof class_6025 tameable && tameable.method_6139() != null) return false;
        // With an owner, entities that method_5626 reports for the owner, or that the owner's
        // method_5854 returns, are spared.
        return owner == null || (!entity.method_5626(owner) && owner.method_5854() != entity);
    }

    private static void slow(class_1309 entity) {
        slow(entity, class_5134.field_23719);
        slow(entity, class_5134.field_23720);
    }

    private static void slow(class_1309 entity, class_1320 attr) {
        class_1324 instance = entity.method_5996(attr);
        if (instance == null) return;
        // others is the product of (1 + amount) over every negative field_6331 modifier except
        // this one.
        double others = 1d;
        for (class_1322 modifier : instance.method_6193(class_1322.class_1323.field_6331)) {
            if (!modifier.method_6189().equals(SLOW_ID) && modifier.method_6186() < 0) others *= 1d + modifier.method_6186();
        }
        // Scale so the combined multiplier lands at 1 - SLOW of the raw speed
        double want = others <= 1d - SLOW ? 0d : (1d - SLOW) / others - 1d;
        class_1322 old = instance.method_6199(SLOW_ID);
        // An amount within 1e-4 of the current one is left alone; otherwise the old modifier is
        // removed before a new one is added under the same id.
        if (old != null && Math.abs(old.method_6186() - want) < 1e-4) return;
        if (old != null) instance.method_6200(SLOW_ID);
        if (want < -1e-4) {
            instance.method_26835(new class_1322(SLOW_ID, "Candle Cage", want,
                    class_1322.class_1323.field_6331));
            // slowsApplied counts first applications only, not retunings.
            if (old == null) slowsApplied++;
        }
    }

    /**
     * Removes the modifier from both attributes that slow touches, skipping attributes the entity
     * lacks.
     */
    private static void unslow(class_1309 entity) {
        for (class_1320 attr : new class_1320[]{
                class_5134.field_23719, class_5134.field_23720}) {
            class_1324 instance = entity.method_5996(attr);
            if (instance != null && instance.method_6199(SLOW_ID) != null) instance.method_6200(SLOW_ID);
        }
    }

    public static int cagesForTests() {
        return CAGES.size();
    }

    public static double radiusForTests() {
        // Reports the newest cage's radius, or the radius given to the last up once no cage
        // remains.
        return CAGES.isEmpty() ? lastRadius : CAGES.get(CAGES.size() - 1).radius;
    }

    public static int upsForTests() {
        return ups;
    }

    public static int endsForTests() {
        return ends;
    }

    public static int slowsForTests() {
        return slowsApplied;
    }

    public static boolean slowedForTests(class_1297 entity) {
        return entity instanceof class_1309 living && SLOWED.contains(living);
    }

    /**
     * Reads the speed value, briefly removes the slow to read the raw value, restores it, and
     * divides out the other negative multipliers; e.g. with only the slow on a raw 0.3, the value
     * is 0.06 and the share 0.2, and -1 means unmeasurable.
     */
    public static double speedShareForTests(class_1297 entity) {
        if (!(entity instanceof class_1309 living)) return -1;
        class_1324 instance = living.method_5996(class_5134.field_23719);
        if (instance == null) return -1;
        double value = instance.method_6194();
        class_1322 modifier = instance.method_6199(SLOW_ID);
        if (modifier != null) instance.method_6200(SLOW_ID);
        double raw = instance.method_6194();
        if (modifier != null) instance.method_26835(modifier);
        double others = 1d;
        for (class_1322 other : instance.method_6193(class_1322.class_1323.field_6331)) {
            if (!other.method_6189().equals(SLOW_ID) && other.method_6186() < 0) others *= 1d + other.method_6186();
        }
        raw = others <= 0d ? 0d : raw / others;
        return raw <= 0d ? -1 : value / raw;
    }
}
