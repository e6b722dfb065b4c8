/*
 * Chains one aimed bow shot across up to MAX_HITS targets and resolves the damage over later
 * server ticks. cast checks the player and the cooldown, picks the first target with aim, extends
 * the chain greedily with bounce, and schedules an arrival tick for each target in a Chain kept in
 * CHAINS. It also sends the path to nearby clients that accept VISUAL. tick then replays each
 * Chain against world time and calls hit for every target that is due, dropping chains whose owner
 * leaves, loses eligibility or changes dimension. Cooldowns live in a scoreboard objective when
 * one exists, otherwise in BACKUP.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5575;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

/**
 * A bow art: one aimed shot chains up to five targets, and each hop
 * leaves a glowing line for nearby clients. Damage resolves tick by tick so
 * the light can visibly travel from victim to victim.
 */
public final class HunterRicochet {
    public static final class_2960 VISUAL = new class_2960("grimwake_reborn", "hunter_ricochet");
    public static final String DESCRIPTION = "One arrow bounces between up to five enemies and leaves a glowing line between each hit. It's a strong pick against packs.";
    public static final int COOLDOWN = 300;
    public static final int MAX_HITS = 5;
    public static final int LEVEL_CAP = 40;
    public static final double REACH = 32.0;
    public static final double BOUNCE = 9.0;
    public static final double FAR = 56.0;
    public static final float BASE_DAMAGE = 5.0f;
    public static final float LEVEL_DAMAGE = 0.6f;

    /**
     * Scoreboard objective holding the remaining cooldown in ticks; when it is absent, BACKUP
     * stores an absolute expiry tick per player instead.
     */
    private static final String SCORE = "ht.volleycd";
    /**
     * Entities carrying any of these tags fail prey, so aim, bounce and hit all skip them.
     */
    private static final Set<String> COMPANIONS = Set.of("fr.pet", "vb.bound",
            "li.mount", "ht.pet", "ro.pet", "ro.steed", "sculk.bonded",
            "sculk.hound", "ss.phantom", "ss.leech", "hx.familiar", "hx.contract",
            "grimwake_protected", "grimwake.sinbound");

    /**
     * One scheduled volley: targets[i] is hit once the owner's world time reaches start + at[i],
     * next counts the hits already resolved, and from is the point where the next path check
     * starts.
     */
    private static final class Chain {
        final UUID owner;
        final String dimension;
        final long start;
        final UUID[] targets;
        final int[] at;
        final float damage;
        int next;
        class_243 from;

        Chain(UUID owner, String dimension, long start, UUID[] targets, int[] at, float damage, class_243 from) {
            this.owner = owner;
            this.dimension = dimension;
            this.start = start;
            this.targets = targets;
            this.at = at;
            this.damage = damage;
            this.from = from;
        }
    }

    private static final List<Chain> CHAINS = new ArrayList<>();
    private static final Map<UUID, Long> BACKUP = new HashMap<>();
    private static boolean started;

    /**
     * Guarded by started, so repeated calls don't register the command and the event handlers
     * twice.
     */
    public static void init() {
        if (started) return;
        started = true;
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> dispatcher.register(
                class_2170.method_9247("grimwake_hunter_ricochet")
                        .executes(context -> {
                            class_3222 p = context.getSource().method_44023();
                            if (p == null) return 0;
                            String result = cast(p);
                            p.method_7353(class_2561.method_43470(result), true);
                            // Only a successful cast message starts with this prefix, so the
                            // command returns 1 for a fired shot and 0 for any refusal.
                            return result.startsWith("Ricochet Shot:") ? 1 : 0;
                        })));
        ServerTickEvents.END_SERVER_TICK.register(HunterRicochet::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Pending hits of a leaving player are dropped, and their BACKUP cooldown entry is
            // forgotten along with them.
            CHAINS.removeIf(c -> c.owner.equals(handler.field_14140.method_5667()));
            BACKUP.remove(handler.field_14140.method_5667());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            CHAINS.clear();
            BACKUP.clear();
        });
    }

    /**
     * Checked at aim, at each bounce and again at impact, so a target that stops qualifying
     * mid-flight is skipped. Besides sharing p's world, passing eligibleVictim and carrying no
     * COMPANIONS tag, the target must be a class_1569, a class_1657, or a class_1308 whose
     * method_5968 is p.
     */
    static boolean prey(class_3222 p, class_1309 t) {
        return t.method_37908() == p.method_37908()
                && CombatArts.eligibleVictim(p, t, false)
                && Collections.disjoint(t.method_5752(), COMPANIONS)
                && (t instanceof class_1569 || t instanceof class_1657
                || (t instanceof class_1308 mob && mob.method_5968() == p));
    }

    /**
     * Collects up to 64 qualifying entities in p's box stretched REACH blocks along the look
     * vector. It then ray-tests each box, inflated by 0.5, against the look segment and keeps the
     * entity whose hit point is closest and has a clear path. Returns null when none pass.
     */
    private static class_1309 aim(class_3222 p) {
        class_243 from = p.method_33571();
        class_243 look = p.method_5828(1.0f);
        class_243 to = from.method_1019(look.method_1021(REACH));
        List<class_1309> candidates = new ArrayList<>();
        p.method_51469().method_47575(class_5575.method_31795(class_1309.class),
                p.method_5829().method_18804(look.method_1021(REACH)).method_1014(1.0),
                t -> prey(p, t), candidates, 64);
        class_1309 aimed = null;
        double nearest = Double.MAX_VALUE;
        for (class_1309 t : candidates) {
            Optional<class_243> hit = t.method_5829().method_1014(0.5).method_992(from, to);
            if (hit.isPresent() && CombatArts.clearPath(p.method_51469(), p, from, hit.get())) {
                // Squared distance is enough here because only the ordering matters.
                double d = from.method_1025(hit.get());
                if (d < nearest) {
                    nearest = d;
                    aimed = t;
                }
            }
        }
        return aimed;
    }

    /**
     * Greedy nearest-neighbour walk: each step picks the closest unseen prey within BOUNCE of the
     * last link and within FAR of the shooter, with a clear path from centre to centre. The chain
     * stops early once no candidate qualifies. The list starts with first and never exceeds
     * MAX_HITS.
     */
    private static List<class_1309> bounce(class_3222 p, class_1309 first) {
        List<class_1309> chain = new ArrayList<>();
        chain.add(first);
        Set<UUID> seen = new HashSet<>();
        seen.add(first.method_5667());
        class_3218 world = p.method_51469();
        class_1309 at = first;
        while (chain.size() < MAX_HITS) {
            class_1309 last = at;
            List<class_1309> near = new ArrayList<>();
            // The box query is only a coarse filter; the squared-distance tests make the reach
            // spherical, and at most 24 candidates are considered per step.
            world.method_47575(class_5575.method_31795(class_1309.class),
                    last.method_5829().method_1014(BOUNCE),
                    t -> !seen.contains(t.method_5667()) && prey(p, t)
                            && last.method_5858(t) <= BOUNCE * BOUNCE
                            && p.method_5858(t) <= FAR * FAR, near, 24);
            class_243 from = last.method_5829().method_1005();
            class_1309 best = null;
            double nearest = Double.MAX_VALUE;
            for (class_1309 t : near) {
                class_243 to = t.method_5829().method_1005();
                double d = from.method_1025(to);
                if (d < nearest && CombatArts.clearPath(world, p, from, to)) {
                    nearest = d;
                    best = t;
                }
            }
            if (best == null) break;
            chain.add(best);
            seen.add(best.method_5667());
            at = best;
        }
        return chain;
    }

    public static String cast(class_3222 p) {
        if (!HunterRain.eligible(p)) return "Ricochet Shot requires an active Hunter.";
        int wait = cooldown(p);
        // Ticks round up to whole seconds: 21 remaining ticks give (21 + 19) / 20 = 2s.
        if (wait > 0) return "Ricochet Shot cooldown: " + ((wait + 19) / 20) + "s.";
        class_3218 world = p.method_51469();
        class_1309 first = aim(p);
        // aim checked a clear path only to the hit point; this rechecks it to the target's centre
        // and adds a squared-distance limit.
        if (first == null || p.method_5858(first) > 1040.0
                || !CombatArts.clearPath(world, p, p.method_33571(), first.method_5829().method_1005())) {
            return "Aim at hostile prey or a valid PvP target within 32 blocks.";
        }
        // Caps concurrent chains at 64 across the whole server.
        if (CHAINS.size() >= 64) return "Ricochet Shot is busy; try again shortly.";

        List<class_1309> chain = bounce(p, first);
        int n = chain.size();
        // Origin of the visual line, shifted slightly ahead of and below the method_33571
        // position. The path checks in hit start from the unshifted position stored in the Chain.
        class_243 from = p.method_33571().method_1019(p.method_5828(1.0f).method_1021(0.6)).method_1031(0, -0.2, 0);
        UUID[] targets = new UUID[n];
        int[] at = new int[n];
        class_243 previous = from;
        int time = 0;
        for (int i = 0; i < n; i++) {
            class_1309 e = chain.get(i);
            class_243 to = e.method_5829().method_1005();
            double d = previous.method_1022(to);
            // Arrival ticks accumulate: the first leg takes ceil(d / 3.2) ticks with a minimum of
            // 2, and later legs take ceil(d / 2) clamped to 3..6. For a first leg of 10 blocks and
            // a second of 7, at becomes 4 and then 8.
            time += i == 0 ? Math.max(2, (int) Math.ceil(d / 3.2)) : Math.max(3, Math.min(6, (int) Math.ceil(d / 2.0)));
            targets[i] = e.method_5667();
            at[i] = time;
            previous = to;
        }
        // Scales with p.field_7520 clamped to 0..LEVEL_CAP: a value of 10 gives 5 + 0.6 * 10 = 11,
        // and a value of 50 is capped to 40, giving 29.
        float damage = BASE_DAMAGE + LEVEL_DAMAGE * Math.min(LEVEL_CAP, Math.max(0, p.field_7520));
        // The cooldown is set only after the chain is queued, so every refusal above leaves it
        // untouched.
        CHAINS.add(new Chain(p.method_5667(), world.method_27983().method_29177().toString(),
                world.method_8510(), targets, at, damage, p.method_33571()));
        setCooldown(p, COOLDOWN);

        // The client must read this layout in order: the origin as three doubles and a byte count,
        // then for each target the method_5628 value written by method_10804, its centre as three
        // doubles and its arrival tick as a byte.
        class_2540 packet = PacketByteBufs.create();
        packet.writeDouble(from.field_1352);
        packet.writeDouble(from.field_1351);
        packet.writeDouble(from.field_1350);
        packet.writeByte(n);
        for (int i = 0; i < n; i++) {
            class_1309 e = chain.get(i);
            class_243 c = e.method_5829().method_1005();
            packet.method_10804(e.method_5628());
            packet.writeDouble(c.field_1352);
            packet.writeDouble(c.field_1351);
            packet.writeDouble(c.field_1350);
            packet.writeByte(at[i]);
        }
        try {
            // Each viewer gets its own copy of the buffer, and the original is released in finally
            // even if a send throws.
            for (class_3222 viewer : world.method_18456()) {
                if (ServerPlayNetworking.canSend(viewer, VISUAL)
                        && (viewer.method_5858(p) < 5184.0
                        || viewer.method_5858(first) < 5184.0)) {
                    ServerPlayNetworking.send(viewer, VISUAL, PacketByteBufs.copy(packet));
                }
            }
        } finally {
            packet.release();
        }

        world.method_43128(null, from.field_1352, from.field_1351, from.field_1350,
                sound("simplyswords:magic_bow_shoot_flyby_01", class_3417.field_14600),
                class_3419.field_15248, 1.0f, 1.2f);
        // The 15s text matches COOLDOWN: 300 ticks at 20 per second.
        return "Ricochet Shot: " + n + (n == 1 ? " target" : " targets") + ". 15s cooldown.";
    }

    /**
     * Hits follow elapsed world time rather than counted ticks, so the inner loop resolves every
     * overdue hit at once when ticks lag. A chain is removed when its owner is offline, no longer
     * eligible or in another dimension than the cast, and any unresolved hits are lost. Otherwise
     * it is removed once all of its hits have run.
     */
    private static void tick(MinecraftServer server) {
        if (CHAINS.isEmpty()) return;
        Iterator<Chain> it = CHAINS.iterator();
        while (it.hasNext()) {
            Chain c = it.next();
            class_3222 p = server.method_3760().method_14602(c.owner);
            if (p == null || !HunterRain.eligible(p)
                    || !p.method_37908().method_27983().method_29177().toString().equals(c.dimension)) {
                it.remove();
                continue;
            }
            long age = p.method_37908().method_8510() - c.start;
            while (c.next < c.at.length && age >= c.at[c.next]) {
                hit(p, c, c.next);
                c.next++;
            }
            if (c.next >= c.at.length) it.remove();
        }
    }

    /**
     * Resolves the target again by UUID at impact. A target that is gone, dead, no longer prey,
     * more than 56 blocks away or blocked from c.from is skipped, and c.from is not moved.
     */
    private static void hit(class_3222 p, Chain c, int i) {
        class_3218 world = p.method_51469();
        class_1297 entity = world.method_14190(c.targets[i]);
        if (!(entity instanceof class_1309 t) || !t.method_5805() || !prey(p, t)
                || p.method_5858(t) > 56.0 * 56.0) {
            return;
        }
        class_243 to = t.method_5829().method_1005();
        if (!CombatArts.clearPath(world, p, c.from, to)) return;
        class_6880.class_6883<class_8110> type = world.method_30349()
                .method_30530(class_7924.field_42534).method_40290(class_8111.field_42321);
        // The previous value of CombatArts.striking is restored in finally, so nested strikes and
        // thrown exceptions leave it as it was.
        boolean previous = CombatArts.striking;
        CombatArts.striking = true;
        boolean landed;
        try {
            landed = t.method_5643(new class_1282(type, null, p), c.damage);
        } finally {
            CombatArts.striking = previous;
        }
        // The next bounce starts from this target even if the damage didn't land.
        c.from = to;
        if (landed) {
            world.method_43128(null, to.field_1352, to.field_1351, to.field_1350, class_3417.field_26980,
                    class_3419.field_15248, 0.9f, 0.85f + 0.17f * i);
            world.method_43128(null, to.field_1352, to.field_1351, to.field_1350,
                    sound("simplyswords:magic_bow_shoot_impact_0" + (1 + (i % 3)),
                            class_3417.field_15151),
                    class_3419.field_15248, 0.6f, 1.0f);
        }
    }

    /**
     * Looks the id up in the sound registry and returns fallback when that id isn't registered.
     */
    private static class_3414 sound(String id, class_3414 fallback) {
        class_2960 key = new class_2960(id);
        return class_7923.field_41172.method_10250(key) ? class_7923.field_41172.method_10223(key) : fallback;
    }

    /**
     * Returns the remaining ticks and never a negative value. With the objective present it reads
     * the player's score. Otherwise it subtracts the current tick of the server's method_30002
     * world from the stored expiry, which gives 0 for a player with no entry.
     */
    private static int cooldown(class_3222 p) {
        class_269 board = p.method_7327();
        class_266 objective = board.method_1165(SCORE);
        if (objective != null) {
            return Math.max(0, board.method_1180(p.method_5820(), objective).method_1126());
        }
        return (int) Math.max(0, BACKUP.getOrDefault(p.method_5667(), 0L) - p.method_5682().method_30002().method_8510());
    }

    /**
     * Mirrors cooldown: it writes the tick count as a score, or stores the current tick plus ticks
     * as an absolute expiry.
     */
    private static void setCooldown(class_3222 p, int ticks) {
        class_269 board = p.method_7327();
        class_266 objective = board.method_1165(SCORE);
        if (objective != null) {
            board.method_1180(p.method_5820(), objective).method_1128(ticks);
        } else {
            BACKUP.put(p.method_5667(), p.method_5682().method_30002().method_8510() + ticks);
        }
    }

    /**
     * Number of chains still waiting on hits.
     */
    public static int activeForTests() {
        return CHAINS.size();
    }
}
