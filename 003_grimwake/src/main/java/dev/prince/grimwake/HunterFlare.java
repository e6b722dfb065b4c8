/*
 * Fires a bow art and resolves its bites later. cast checks eligibility and cooldown, finds the
 * burst point, picks up to MAX_HOUNDS nearby prey, queues BITES bites for each in BITES_PENDING,
 * sets the cooldown, and sends up to three VISUAL packets to nearby clients. tick then deals each
 * queued bite once the owner's world reaches its tick. Cooldowns live in a scoreboard objective
 * when it exists, otherwise in BACKUP. Both collections are emptied when the server stops, and a
 * player's entries are dropped on disconnect.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5575;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

/**
 * A bow art: a flare arrow arcs ahead of the hunter and bursts into a light that marks the prey
 * around it, and ghost hounds leap out of the light to bite that prey. Clients that can receive
 * VISUAL draw the arrow (type 0), the light (type 1) and the hounds (type 2); the bites resolve
 * here tick by tick on the times the packet gives the hounds.
 */
public final class HunterFlare {
    public static final class_2960 VISUAL = new class_2960("grimwake_reborn", "hunter_flare");
    public static final double REACH = 24.0;
    public static final double RADIUS = 12.0;
    public static final int MAX_HOUNDS = 8;
    public static final int LIGHT = 100;
    public static final int BITES = 3;
    /** Ticks between one hound's bites: the prey's hurt cooldown, so no bite is swallowed. */
    public static final int GAP = 10;
    public static final float BITE_DAMAGE = 2.0f;
    public static final float LEVEL_DAMAGE = 0.1f;

    private static final String SCORE = "ht.flarecd";

    /** One pending bite: the owner, the prey, the world tick it lands on and its damage. */
    private record Bite(UUID owner, UUID prey, long at, float damage) {}

    /**
     * Entries leave when they land, when their owner is offline or no longer eligible, or when the
     * owner disconnects.
     */
    private static final List<Bite> BITES_PENDING = new ArrayList<>();
    /**
     * Maps a player to the absolute overworld tick their cooldown ends; used only when the SCORE
     * objective is absent.
     */
    private static final Map<UUID, Long> BACKUP = new HashMap<>();
    private static boolean started;

    public static void init() {
        // Registering twice would double every command, tick and disconnect handler.
        if (started) return;
        started = true;
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> dispatcher.register(
                class_2170.method_9247("grimwake_hunter_flare")
                        .executes(context -> {
                            class_3222 p = context.getSource().method_44023();
                            if (p == null) return 0;
                            String result = cast(p);
                            p.method_7353(class_2561.method_43470(result), true);
                            // Only a successful cast returns 1, because no failure message starts
                            // with "Flare:".
                            return result.startsWith("Flare:") ? 1 : 0;
                        })));
        ServerTickEvents.END_SERVER_TICK.register(HunterFlare::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            BITES_PENDING.removeIf(b -> b.owner().equals(handler.field_14140.method_5667()));
            BACKUP.remove(handler.field_14140.method_5667());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            BITES_PENDING.clear();
            BACKUP.clear();
        });
    }

    /**
     * Fires the flare: 500 ticks (25 seconds) of cooldown, as the success message says.
     */
    public static String cast(class_3222 p) {
        if (!HunterRain.eligible(p)) return "Flare requires an active Hunter.";
        long wait = cooldown(p);
        // Rounds ticks up to whole seconds: 21 ticks gives (21+19)/20 = 2s, and 20 ticks gives 1s.
        if (wait > 0) return "Flare cooldown: " + ((wait + 19) / 20) + "s.";
        class_3218 world = p.method_51469();
        // The arrow starts 0.6 blocks along the look from the eye and 0.2 blocks lower.
        class_243 from = p.method_33571().method_1019(p.method_5828(1.0f).method_1021(0.6)).method_1031(0, -0.2, 0);
        class_243 to = burst(p);
        // Travel takes one tick per two blocks, clamped to 1..20 as the client clamps it.
        int travel = Math.max(1, Math.min(20, (int) Math.ceil(from.method_1022(to) / 2.0)));
        long start = world.method_8510();

        List<class_1309> prey = new ArrayList<>();
        // The box query is a cube around the burst, so the squared-distance test trims it to a
        // sphere of RADIUS; at most 64 candidates are collected.
        world.method_47575(class_5575.method_31795(class_1309.class), new net.minecraft.class_238(to, to).method_1014(RADIUS),
                t -> HunterRicochet.prey(p, t) && t.method_5707(to) <= RADIUS * RADIUS, prey, 64);
        prey.sort(Comparator.comparingDouble(t -> t.method_5707(to)));
        // Sorting first means the eight nearest prey are kept.
        if (prey.size() > MAX_HOUNDS) prey = prey.subList(0, MAX_HOUNDS);
        // A negative level counts as 0; at level 5, with a cap of at least 5, each bite deals 2.0
        // + 0.1 * 5 = 2.5.
        float damage = BITE_DAMAGE + LEVEL_DAMAGE * Math.min(HunterRicochet.LEVEL_CAP, Math.max(0, p.field_7520));

        class_2540 arrow = PacketByteBufs.create();
        // Arrow packet layout: type byte, start, burst point, start tick and travel ticks as a
        // byte.
        arrow.writeByte(0);
        vec(arrow, from);
        vec(arrow, to);
        arrow.writeLong(start);
        arrow.writeByte(travel);
        class_2540 light = PacketByteBufs.create();
        light.writeByte(1);
        vec(light, to);
        light.writeLong(start + travel);
        // The light packet ends with its duration as a varint.
        light.method_10804(LIGHT);
        class_2540 hounds = PacketByteBufs.create();
        hounds.writeByte(2);
        vec(hounds, to);
        hounds.writeLong(start + travel);
        // The hound count is followed, per hound, by spawn point, prey entity id, first delay, gap
        // and bite count, so a reader must take them in this order.
        hounds.writeByte(prey.size());
        for (int i = 0; i < prey.size(); i++) {
            class_1309 t = prey.get(i);
            // Hounds leave the light one after another, two ticks apart, and bite GAP ticks apart.
            int first = 6 + 2 * i;
            // Angle steps of 1.7 radians spread the hounds around a 1.5-block ring, half a block
            // below the burst.
            double angle = i * 1.7;
            vec(hounds, to.method_1031(Math.cos(angle) * 1.5, -0.5, Math.sin(angle) * 1.5));
            hounds.method_10804(t.method_5628());
            hounds.writeByte(first);
            hounds.writeByte(GAP);
            hounds.writeByte(BITES);
            for (int b = 0; b < BITES; b++) {
                // With start 1000, travel 13 and i = 1, first is 8, so bites land on ticks 1021,
                // 1031 and 1041.
                BITES_PENDING.add(new Bite(p.method_5667(), t.method_5667(), start + travel + first + (long) b * GAP, damage));
            }
            // Each marked prey gets this effect for LIGHT ticks, at amplifier 0, with no particles
            // shown.
            t.method_6092(new class_1293(class_1294.field_5912, LIGHT, 0, false, false));
        }
        // The cooldown is set before sending, so it holds even if a send throws.
        setCooldown(p, 500L);
        try {
            for (class_3222 viewer : world.method_18456()) {
                if (ServerPlayNetworking.canSend(viewer, VISUAL)
                        && (viewer.method_5858(p) < 5184.0 || viewer.method_5707(to) < 5184.0)) {
                    // Each viewer gets its own copy; the three originals are released in the
                    // finally block whether or not a send fails.
                    ServerPlayNetworking.send(viewer, VISUAL, PacketByteBufs.copy(arrow));
                    ServerPlayNetworking.send(viewer, VISUAL, PacketByteBufs.copy(light));
                    // When no prey was marked, no hounds packet is sent.
                    if (!prey.isEmpty()) ServerPlayNetworking.send(viewer, VISUAL, PacketByteBufs.copy(hounds));
                }
            }
        } finally {
            arrow.release();
            light.release();
            hounds.release();
        }
        return "Flare: " + prey.size() + " prey marked. 25s cooldown.";
    }

    /** Where the flare bursts: REACH blocks along the look, lifted 4 blocks, or short of a wall. */
    private static class_243 burst(class_3222 p) {
        class_243 eye = p.method_33571();
        // The end point is REACH blocks along the look and then raised 4 blocks, so the path is
        // slightly longer than REACH.
        class_243 end = eye.method_1019(p.method_5828(1.0f).method_1021(REACH)).method_1031(0, 4, 0);
        double step = 1.0, length = eye.method_1022(end);
        class_243 along = end.method_1020(eye).method_1029();
        class_243 last = eye;
        // The path is walked in 1-block steps, and the last point before a blocked segment is
        // returned, so the flare stops up to a block short of a wall.
        for (double d = step; d <= length; d += step) {
            class_243 at = eye.method_1019(along.method_1021(d));
            if (!CombatArts.clearPath(p.method_51469(), p, last, at)) return last;
            last = at;
        }
        return end;
    }

    private static void tick(MinecraftServer server) {
        if (BITES_PENDING.isEmpty()) return;
        Iterator<Bite> it = BITES_PENDING.iterator();
        while (it.hasNext()) {
            Bite b = it.next();
            class_3222 p = server.method_3760().method_14602(b.owner());
            // Bites whose owner has left or is no longer eligible are dropped at once, even if
            // they are not yet due.
            if (p == null || !HunterRain.eligible(p)) {
                it.remove();
                continue;
            }
            class_3218 world = p.method_51469();
            // Due times are compared against the owner's current world; bites that are not yet due
            // stay queued.
            if (world.method_8510() < b.at()) continue;
            // The bite is removed before the prey is checked, so a bite on a missing, dead or
            // no-longer-valid target is spent, not retried.
            it.remove();
            class_1297 entity = world.method_14190(b.prey());
            if (!(entity instanceof class_1309 t) || !t.method_5805() || !HunterRicochet.prey(p, t)) continue;
            // The damage type is looked up by key in the world's registry on each bite.
            class_6880.class_6883<class_8110> type = world.method_30349()
                    .method_30530(class_7924.field_42534).method_40290(class_8111.field_42320);
            // The flag is raised only for this hit and restored to its earlier value in finally,
            // even if damage throws.
            boolean previous = CombatArts.striking;
            CombatArts.striking = true;
            try {
                t.method_5643(new class_1282(type, p), b.damage());
            } finally {
                CombatArts.striking = previous;
            }
        }
    }

    private static void vec(class_2540 buf, class_243 v) {
        buf.writeDouble(v.field_1352);
        buf.writeDouble(v.field_1351);
        buf.writeDouble(v.field_1350);
    }

    /**
     * The scoreboard objective, when it exists, holds remaining ticks; without it, BACKUP holds an
     * absolute deadline in overworld time.
     */
    private static long cooldown(class_3222 p) {
        class_269 board = p.method_7327();
        class_266 objective = board.method_1165(SCORE);
        // The score holds remaining ticks, and a negative score counts as no cooldown.
        if (objective != null) return Math.max(0, board.method_1180(p.method_5820(), objective).method_1126());
        // With no BACKUP entry the deadline is 0, so there is no wait.
        return Math.max(0, BACKUP.getOrDefault(p.method_5667(), 0L) - p.method_5682().method_30002().method_8510());
    }

    private static void setCooldown(class_3222 p, long ticks) {
        class_269 board = p.method_7327();
        class_266 objective = board.method_1165(SCORE);
        // The score stores remaining ticks as an int, while BACKUP stores an absolute overworld
        // deadline.
        if (objective != null) board.method_1180(p.method_5820(), objective).method_1128((int) ticks);
        else BACKUP.put(p.method_5667(), p.method_5682().method_30002().method_8510() + ticks);
    }

    private HunterFlare() {}
}
