package dev.prince.grimwake.cthulhu.abilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

/** FRENZY — piranhas erupt for 20s as repeated bite waves, then fade. */
public final class FrenzySwirl {
    /**
     * No instances; all state is static and shared by every player's frenzy.
     */
    private FrenzySwirl() {}
    public static final int DURATION = 400; // 20 seconds
    public static final int WAVE = 20;      // new synchronized wave every second
    public static final int WAVES = 20;     // 20 waves total, then no more
    public static final int LUNGE_GAP = 4;  // bites ripple through the swarm
    public static final int HIT_DELAY = 4;  // each bite lands 4 ticks after its lunge
    // Each bite deals FLAT plus its share of PERCENT of the target's max health;
    // the percent part is split across however many bites are planned.
    public static final double FLAT = 0.5;
    public static final double PERCENT = 0.15;

    /** Total bites for a fish count — mirrors the wave schedule (2,3,2,3,...), 20 waves. */
    public static int plannedBites(int fish) {
        int n = 0;
        // Waves alternate 2 and 3 bites (w & 1), never more than the fish count. 5 fish gives 10*2
        // + 10*3 = 50; 2 fish gives 40; 0 fish gives 0.
        for (int w = 0; w < WAVES; w++) n += Math.min(fish, 2 + (w & 1));
        return n;
    }

    private static final class Bite {
        final UUID fish; final int lungeAt; final int hitAt; boolean lunged;
        Bite(UUID f, int l, int h) { this.fish = f; this.lungeAt = l; this.hitAt = h; }
    }
    private static final class Active {
        final UUID target; final int end; int nextWave; int wave; int rot;
        final int planned; final double perBite; // bites + their share of the percent damage
        net.minecraft.class_1309 entity;
        final List<Bite> bites = new ArrayList<>();
        Active(UUID t, int end, int planned, double perBite) {
            this.target = t; this.end = end; this.planned = planned; this.perBite = perBite;
        }
    }
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();
    private static boolean hooked;

    public static void start(net.minecraft.class_3222 player, net.minecraft.class_1309 target) {
        // The static map outlives a server, so the tick and stop hooks are registered once and
        // stopping clears every pending frenzy.
        if (!hooked) {
            hooked = true;
            ServerTickEvents.END_SERVER_TICK.register(FrenzySwirl::tick);
            net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED
                .register(s -> ACTIVE.clear());
        }
        // Divide the percent damage evenly across the planned bites.
        int fish = CthPiranhas.of(player.method_5667()).size();
        // The floor of 1 keeps perBite finite with no fish. With 50 planned bites perBite is 0.15
        // / 50 = 0.003, so all 50 bites add up to 15% of max health.
        int planned = Math.max(1, plannedBites(fish));
        double perBite = PERCENT / planned;
        Active a = new Active(target.method_5667(),
            player.method_5682().method_3780() + DURATION, planned, perBite);
        a.entity = target;
        // The first wave comes 10 ticks after the start, not on the same tick.
        a.nextWave = player.method_5682().method_3780() + 10;
        // A new frenzy replaces the player's earlier one, pending bites included.
        ACTIVE.put(player.method_5667(), a);
        player.method_7353(net.minecraft.class_2561.method_43470("FRENZY: " + planned
            + " bites over 20 s (" + String.format(java.util.Locale.ROOT, "%.1f", planned * FLAT)
            + " damage + 15% of its max health)"), true);
    }

    /** True while this player's frenzy is running. */
    public static boolean active(UUID owner) { return !ACTIVE.isEmpty() && ACTIVE.containsKey(owner); }

    /** The player's current frenzy target, if any (still alive). */
    public static net.minecraft.class_1309 targetOf(UUID owner) {
        if (ACTIVE.isEmpty()) return null;
        Active a = ACTIVE.get(owner);
        return a != null && a.entity != null && a.entity.method_5805() ? a.entity : null;
    }

    /** Calls the swarm off. */
    public static void end(UUID owner) { ACTIVE.remove(owner); }

    private static void tick(net.minecraft.server.MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        int now = server.method_3780();
        var it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Active a = e.getValue();
            net.minecraft.class_3222 player = server.method_3760().method_14602(e.getKey());
            // The frenzy ends as soon as its owner is gone or fails the check.
            if (player == null || !player.method_5805()) { it.remove(); continue; }
            var lv = player.method_37908();
            net.minecraft.class_1309 target = null;
            if (lv instanceof net.minecraft.class_3218 sw) {
                var ent = sw.method_14190(a.target);
                if (ent instanceof net.minecraft.class_1309 le && le.method_5805()) target = le;
            }
            // The target is looked up by UUID in the player's current world, so it is lost, and
            // the frenzy ends, if either one changes world.
            if (target == null || (now >= a.end && a.bites.isEmpty())) { it.remove(); continue; }
            a.entity = target;
            var pack = CthPiranhas.of(e.getKey());
            if (pack.isEmpty()) { it.remove(); continue; }
            // schedule the next wave of bites, rotating through the swarm
            if (now >= a.nextWave && a.wave < WAVES) {
                // Same formula as plannedBites, so planned matches real bites only while the pack
                // size holds; a shrinking pack lands less than the full percent.
                int n = Math.min(pack.size(), 2 + (a.wave & 1));
                for (int i = 0; i < n; i++) {
                    // rot carries over between waves so different fish bite. With 5 fish: wave 0
                    // uses 0,1; wave 1 uses 2,3,4; wave 2 starts at 0 again.
                    CthPiranha piranha = pack.get((a.rot + i) % pack.size());
                    a.bites.add(new Bite(piranha.method_5667(),
                        now + i * LUNGE_GAP, now + i * LUNGE_GAP + HIT_DELAY));
                }
                a.rot = (a.rot + n) % pack.size();
                a.wave++;
                // Counted from this tick, not from the planned time.
                a.nextWave = now + WAVE;
            }
            var bi = a.bites.iterator();
            while (bi.hasNext()) {
                Bite b = bi.next();
                CthPiranha lunger = null;
                var ent = lv instanceof net.minecraft.class_3218 sw ? sw.method_14190(b.fish) : null;
                if (ent instanceof CthPiranha cp && cp.method_5805()) lunger = cp;
                // Each bite lunges once. The hit still lands if its fish is gone.
                if (!b.lunged && now >= b.lungeAt) {
                    b.lunged = true;
                    if (lunger != null) lunger.lungeAt(target.method_19538().method_1031(0, target.method_17682() * 0.5, 0));
                }
                if (now >= b.hitAt) {
                    bi.remove();
                    // Uses the target's value at hit time, not at the start.
                    double dmg = FLAT + a.perBite * target.method_6063();
                    target.field_6008 = 0;
                    if (target.method_5643(player.method_48923().method_48815(
                            lunger != null ? lunger : player, player), (float) dmg)) {
                        // Only hits the call reports as applied are counted.
                        totalBites++;
                        totalDealt += Math.round(dmg * 100);
                    }
                    // Later bites wait; on the next tick the dead target is not found and the
                    // frenzy is removed.
                    if (!target.method_5805()) break; // it died this wave
                }
            }
        }
    }

    /**
     * Running totals over every frenzy. totalDealt is in hundredths: a 0.56 bite adds 56.
     */
    public static long totalBites, totalDealt;
}
