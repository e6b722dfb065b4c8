/*
 * Sends three operator-triggered vampire effects (blink, heart, coffin) and a flock on/off signal
 * to nearby players as custom packets. init registers the command tree, an end-of-tick flock
 * check, disconnect cleanup and a clear on server stop, and the initialized flag keeps a second
 * call from registering them again. Each effect builds a buffer and passes it to send, which
 * copies it for every viewer in range and then releases the original. Each effect then bumps a
 * counter and stores a summary in last, and the ForTests accessors read both back. FLOCK is shared
 * by tick and the disconnect handler, and maps a player's UUID to the tick of that player's last
 * FLOCK_ON send.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.geo.GeoFx;
import dev.prince.grimwake.geo.GeoModels;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_6335;
import net.minecraft.server.MinecraftServer;

public final class VampireGeoFx {
    private VampireGeoFx() {
    }

    public static final class_2960 PACKET = new class_2960("grimwake_reborn", "vampire_geo");
    /**
     * The first byte of every payload is one of these kind codes, and the fields written after it
     * differ for each kind.
     */
    public static final int BLINK = 1;
    public static final int HEART = 2;
    public static final int FLOCK_ON = 3;
    public static final int FLOCK_OFF = 4;
    public static final class_2960 COFFIN = GeoModels.id("banish_coffin");
    /**
     * Radius in blocks; send compares it squared (4096) against squared distances.
     */
    public static final int RANGE = 64;
    /**
     * Effect lengths in ticks, passed to GeoFx.play for banish and release.
     */
    public static final int BANISH_TICKS = 50;
    public static final int RELEASE_TICKS = 46;
    /**
     * tick only runs its flock check on ticks divisible by 10. A player who stays in mist gets
     * FLOCK_ON again once 40 ticks have passed, which is every fourth check.
     */
    static final int FLOCK_EVERY = 10;
    static final int FLOCK_RESEND = 40;
    private static final Map<UUID, Long> FLOCK = new HashMap<>();
    private static boolean initialized;
    private static long blinks;
    private static long hearts;
    private static long coffins;
    private static long flockSends;
    private static String last = "none";

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(class_2170
                .method_9247("grimwake_vampire_fx").requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("blink").executes(ctx -> blink(ctx.getSource())))
                .then(class_2170.method_9247("heart").then(class_2170.method_9244("target", class_2186.method_9309())
                .executes(ctx -> heart(ctx.getSource(), class_2186.method_9313(ctx, "target")))))
                .then(class_2170.method_9247("coffin")
                .then(class_2170.method_9247("banish")
                .then(class_2170.method_9244("target", class_2186.method_9309())
                .executes(ctx -> coffin(ctx.getSource(), class_2186.method_9313(ctx, "target"), false))))
                .then(class_2170.method_9247("release")
                .then(class_2170.method_9244("target", class_2186.method_9309())
                .executes(ctx -> coffin(ctx.getSource(), class_2186.method_9313(ctx, "target"), true)))))));
        ServerTickEvents.END_SERVER_TICK.register(VampireGeoFx::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // FLOCK_OFF goes out only for players who were flocking, so viewers drop the effect of
            // someone who left.
            if (FLOCK.remove(handler.field_14140.method_5667()) != null) {
                flock(handler.field_14140, FLOCK_OFF);
            }
        });
        // Clearing on stop means a later server in the same JVM starts with no stale entries; the
        // counters are not reset.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> FLOCK.clear());
    }

    /**
     * A viewer receives the packet if it is within RANGE of origin, or of other when other is
     * non-null. For example, a viewer 70 blocks from origin but 10 from other still gets it.
     * Viewers without the channel are skipped. The release in finally runs even if a send throws,
     * so callers must not touch buf afterwards. Returns how many players were sent a copy.
     */
    private static int send(class_3218 world, class_243 origin, class_243 other, class_2540 buf) {
        int sent = 0;
        try {
            for (class_3222 viewer : world.method_18456()) {
                if (viewer.method_5707(origin) > RANGE * (double) RANGE
                        && (other == null || viewer.method_5707(other) > RANGE * (double) RANGE)) {
                    continue;
                }
                if (ServerPlayNetworking.canSend(viewer, PACKET)) {
                    ServerPlayNetworking.send(viewer, PACKET, PacketByteBufs.copy(buf));
                    sent++;
                }
            }
        } finally {
            buf.release();
        }
        return sent;
    }

    private static void vec(class_2540 buf, class_243 pos) {
        // Writes x, y, z as doubles in that order, and the reader must use the same order.
        buf.writeDouble(pos.field_1352).writeDouble(pos.field_1351).writeDouble(pos.field_1350);
    }

    /**
     * Finds every marker tagged "bsy.blink" in a box grown by 24 around the executing entity and
     * blinks toward the farthest one, not the nearest. The payload is kind, entity id, from, to,
     * world time, then a random int, so every viewer gets the same value.
     */
    private static int blink(class_2168 src) {
        class_1297 owner = src.method_9228();
        if (owner == null) {
            return 0;
        }
        class_3218 world = src.method_9225();
        List<class_6335> markers = world.method_18023(class_1299.field_33456,
                owner.method_5829().method_1014(24),
                marker -> marker.method_5752().contains("bsy.blink"));
        class_6335 to = null;
        for (class_6335 candidate : markers) {
            // The strict > keeps the first of several equally distant markers.
            if (to == null || candidate.method_5858(owner) > to.method_5858(owner)) {
                to = candidate;
            }
        }
        // 0.25 is a squared distance: a marker closer than half a block counts as no blink.
        if (to == null || to.method_5858(owner) < 0.25) {
            return 0;
        }
        class_243 fromPos = owner.method_19538();
        class_243 toPos = to.method_19538();
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(BLINK);
        buf.method_10804(owner.method_5628());
        vec(buf, fromPos);
        vec(buf, toPos);
        buf.writeLong(world.method_8510());
        buf.writeInt(world.method_8409().method_43054());
        int sent = send(world, fromPos, toPos, buf);
        blinks++;
        last = "blink " + owner.method_5820() + " "
                + String.format(Locale.ROOT, "%.1f", fromPos.method_1022(toPos)) + " blocks -> " + sent + " players";
        // Returns at least 1, so the command reports success even when no player was in range.
        return Math.max(1, sent);
    }

    private static int heart(class_2168 src, class_1297 target) {
        class_1297 caster = src.method_9228();
        // Rejected when there is no executing entity, no target, the target is the caster, or the
        // two are in different worlds.
        if (caster == null || target == null || caster == target || caster.method_37908() != target.method_37908()) {
            return 0;
        }
        class_3218 world = src.method_9225();
        // Chest point is 0.62 of the target's height above its feet: a 1.8-tall target gives
        // +1.116.
        class_243 chest = target.method_19538().method_1031(0, target.method_17682() * 0.62, 0);
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(HEART);
        buf.method_10804(caster.method_5628());
        buf.method_10804(target.method_5628());
        vec(buf, chest);
        buf.writeLong(world.method_8510());
        buf.writeInt(world.method_8409().method_43054());
        // The caster's position is the second point, so players near either end see the effect.
        int sent = send(world, chest, caster.method_19538(), buf);
        hearts++;
        last = "heart " + caster.method_5820() + " <- " + target.method_5864().method_35050()
                + " -> " + sent + " players";
        return Math.max(1, sent);
    }

    private static int coffin(class_2168 src, class_1297 target, boolean release) {
        // The pattern binds world only when the target is in a class_3218.
        if (target == null || !(target.method_37908() instanceof class_3218 world)) {
            return 0;
        }
        class_1297 caster = src.method_9228();
        // 1024 is 32 squared. A missing, self, other-world or too-distant caster is replaced by
        // the result of method_18460 on the target with 32, which may be null.
        if (caster == null || caster == target || caster.method_37908() != world
                || caster.method_5858(target) > 1024) {
            caster = world.method_18460(target, 32);
        }
        float yaw = target.method_36454();
        if (caster != null) {
            double dx = caster.method_23317() - target.method_23317();
            double dz = caster.method_23321() - target.method_23321();
            // Below 0.01 blocks of horizontal offset the direction is undefined, so the target's
            // own yaw is kept. Otherwise the yaw faces the caster: a caster 1 block toward +x
            // gives atan2(-1, 0) = -90°.
            if (dx * dx + dz * dz > 1.0E-4) {
                yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            }
        }
        // Scale is height / 1.95 clamped to 0.6–1.6: height 1.95 gives 1.0, 0.9 gives 0.6, 3.9
        // gives 1.6.
        float scale = class_3532.method_15363(target.method_17682() / 1.95F, 0.6F, 1.6F);
        int sent = GeoFx.play(world, COFFIN, target.method_19538(), yaw, 0.0F, scale,
                release ? "release" : "banish", release ? RELEASE_TICKS : BANISH_TICKS, null);
        coffins++;
        last = "coffin " + (release ? "release " : "banish ") + target.method_5864().method_35050()
                + String.format(Locale.ROOT, " scale %.2f yaw %.0f", scale, yaw) + " -> " + sent + " players";
        return Math.max(1, sent);
    }

    /**
     * Yields 0 when the objective or the holder's score is absent, instead of creating a score
     * entry.
     */
    private static int score(class_269 board, String holder, String name) {
        class_266 objective = board.method_1170(name);
        return objective != null && board.method_1183(holder, objective)
                ? board.method_1180(holder, objective).method_1126() : 0;
    }

    /**
     * A flock payload is only the kind and the player's entity id, sent to viewers within RANGE of
     * the player.
     */
    private static void flock(class_3222 p, int kind) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(kind);
        buf.method_10804(p.method_5628());
        flockSends++;
        send(p.method_51469(), p.method_19538(), null, buf);
    }

    private static void tick(MinecraftServer server) {
        // Time comes from one world fetched from the server, so every player is measured against
        // the same clock.
        long now = server.method_30002().method_8510();
        if (now % FLOCK_EVERY != 0) {
            return;
        }
        for (class_3222 p : server.method_3760().method_14571()) {
            boolean mist = p.method_5805() && !p.method_7325()
                    && score(p.method_7327(), p.method_5820(), "bso.phase") >= 1;
            Long sent = FLOCK.get(p.method_5667());
            // Sends FLOCK_ON on the first check in mist, or once 40 ticks have passed. If it was
            // sent at 100, the checks at 110–130 skip and 140 resends. Leaving mist with an entry
            // sends FLOCK_OFF once.
            if (mist && (sent == null || now - sent >= FLOCK_RESEND)) {
                FLOCK.put(p.method_5667(), now);
                flock(p, FLOCK_ON);
            } else if (!mist && sent != null) {
                FLOCK.remove(p.method_5667());
                flock(p, FLOCK_OFF);
            }
        }
        // Above 256 entries, drops UUIDs of players no longer on the player list, which covers
        // entries that the disconnect handler missed.
        if (FLOCK.size() > 256) {
            FLOCK.keySet().removeIf(id -> server.method_3760().method_14602(id) == null);
        }
    }

    /**
     * These counters only ever increase while the class is loaded.
     */
    public static long blinksForTests() {
        return blinks;
    }

    public static long heartsForTests() {
        return hearts;
    }

    public static long coffinsForTests() {
        return coffins;
    }

    public static long flockSendsForTests() {
        return flockSends;
    }

    public static int flockingForTests() {
        return FLOCK.size();
    }

    public static String lastForTests() {
        return last;
    }
}
