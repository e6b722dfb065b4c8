/*
 * Runs timed drownings that a player casts on an aimed creature, allowing one per caster, one per
 * victim and at most CAP across the server. cast checks the gate, the caster, the cap, the aim and
 * the victim, then pays and hands off to startOn, which builds a Drowning, registers it in ACTIVE
 * and BY_VICTIM and tags the victim. tick advances every drowning through step, which drains air,
 * lands blows on a fixed schedule and ends the drowning after total() ticks. end is the single
 * exit: it unregisters the drowning, undoes the tag, levitation and air loss, and broadcasts the
 * closing effect.
 */
package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.cthulhu.CthulhuDamage;
import dev.prince.grimwake.cthulhu.CthulhuScale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Drowning. Drains the aimed creature's air, then lands a series of drowning blows with the
 *  caster as the source. Non-boss victims are levitated for the duration; bosses, golems and
 *  some other targets take half damage per blow. Air and levitation are put back when it
 *  ends. */
public final class CthDrown {

    private CthDrown() {}

    /**
     * Base reach in blocks; cast scales it by CthulhuScale.rad and a growth factor.
     */
    public static final int RANGE = 24;
    /** Server-wide cap on running drownings. */
    public static final int CAP = 8;
    /** ticks over which the victim's air is drained before the first blow */
    public static final int AIR_TICKS = 20;
    /**
     * Base blow count, scaled by the duration factor in startOn.
     */
    public static final int BLOWS = 8;
    public static final int INTERVAL = 10;
    public static final double TOTAL = 16.0;

    public static final String TAG = "gw.cth2.drowned";

    /** A live drowning. */
    static final class Drowning {
        final UUID owner;
        final UUID victim;
        final net.minecraft.class_3218 world;
        /**
         * Damage per blow, already halved for big targets.
         */
        final double per;
        final double radius;
        final int blows;
        /**
         * Levitation length in ticks; end also uses it to recognise its own effect.
         */
        final int lev;
        final int seed;
        final boolean half;
        /** whether the victim was given levitation */
        final boolean lifted;
        int age;
        int done;
        /**
         * Air at capture, clamped to zero or more; the drain counts down from this value.
         */
        int startAir;
        /** damage dealt so far */
        double dealt;
        /** the caster's power taken at the start, used for every blow */
        CthPower.Cast cast;

        Drowning(UUID owner, net.minecraft.class_1309 v, double per, int blows, int lev,
                boolean half, boolean lifted, double radius, int seed) {
            this.owner = owner;
            this.victim = v.method_5667();
            this.world = (net.minecraft.class_3218) v.method_37908();
            this.per = per;
            this.blows = blows;
            this.lev = lev;
            this.half = half;
            this.lifted = lifted;
            this.radius = radius;
            this.seed = seed;
            this.startAir = Math.max(0, v.method_5669());
        }

        /**
         * With the defaults this is 20 + 8 * 10 = 100 ticks; blows land at ages 20, 30 … 90, so
         * every blow lands before the end at age 100.
         */
        int total() {
            return AIR_TICKS + blows * INTERVAL;
        }
    }

    /**
     * ACTIVE and BY_VICTIM must stay in step: only startOn adds to them and only end removes from
     * them.
     */
    public static final List<Drowning> ACTIVE = new ArrayList<>();
    private static final Map<UUID, Drowning> BY_VICTIM = new HashMap<>();

    public static int activeForTests() {
        return ACTIVE.size();
    }

    /** [dealt][done][blows][per][age][lifted][half] of the caster's live drowning. */
    public static double[] lastForTests(UUID owner) {
        for (Drowning d : ACTIVE) {
            if (d.owner.equals(owner)) {
                return new double[] { d.dealt, d.done, d.blows, d.per, d.age,
                        d.lifted ? 1 : 0, d.half ? 1 : 0 };
            }
        }
        return null;
    }

    /**
     * Per caster: dealt, done, blows, per, lifted, half. Only the first two change after the
     * start.
     */
    private static final Map<UUID, double[]> LAST = new HashMap<>();

    /** The caster's last drowning as recorded at its start and updated on every blow; it stays
     *  after the drowning ends until endAll. */
    public static double[] doneForTests(UUID owner) {
        return LAST.get(owner);
    }

    public static String cast(net.minecraft.class_3222 p) {
        CthulhuAbilities.Def def = CthulhuAbilities.def("drown");
        String gate = CthulhuAbilities.refuse(p, def);
        if (gate != null) {
            return gate;
        }
        // One drowning per caster; this is checked before the cap, the aim and the payment.
        for (Drowning x : ACTIVE) {
            if (x.owner.equals(p.method_5667())) {
                return "THE DEEP STILL HOLDS ITS PREY";
            }
        }
        if (ACTIVE.size() >= CAP) {
            return "TOO MANY DROWNINGS ON THIS SERVER";
        }

        double v = CthulhuScale.v(p);
        double range = RANGE * CthulhuScale.rad(v) * CthulhuAbilities.growth(p, 2, 0);
        net.minecraft.class_1309 target = CthAim.target(p, range);
        if (target == null) {
            return "AIM AT A CREATURE WITHIN " + (int) range + " BLOCKS";
        }
        // The victim check comes before payment, so a refused cast costs nothing.
        if (BY_VICTIM.containsKey(target.method_5667())) {
            return "ALREADY DROWNING";
        }
        if (!CthulhuAbilities.pay(p, def, CthulhuAbilities.cooldownFor(p, def))) {
            return "NEEDS " + def.cost() + " ABYSS";
        }
        startOn(p, target);
        return "";
    }

    /** Begin the drowning on an already chosen target, without any checks or payment. */
    public static void startOn(net.minecraft.class_3222 p, net.minecraft.class_1309 target) {
        double v = CthulhuScale.v(p);
        double dur = CthulhuScale.dur(v);
        // bosses, golems and the like take half damage per blow
        boolean boss = CthAim.boss(target);
        // Bosses and the other big cases are halved, but only a boss skips levitation, so a big
        // non-boss is both halved and lifted.
        boolean big = boss || target.method_5999() || target instanceof net.minecraft.class_1427;
        double per = 2.0 * CthulhuScale.dmg(v) * CthulhuAbilities.growth(p, 2, 3) * (big ? 0.5 : 1.0);
        // At dur 1 this gives 8 blows and 80 levitation ticks; at dur 0.05 the round gives 0,
        // which max lifts to 1 blow.
        int blows = Math.max(1, (int) Math.round(BLOWS * dur));
        int lev = (int) Math.round(80 * dur);
        // A creature 0.6 wide and 1.8 tall gets 0.6 * 1.8 + 0.4 = 1.48; the result is clamped to
        // 0.8–5.0.
        double r = net.minecraft.class_3532.method_15350(
                0.6 * Math.max(target.method_17681(), target.method_17682()) + 0.4, 0.8, 5.0);

        // big becomes the half flag, and !boss becomes the lifted flag.
        Drowning d = new Drowning(p.method_5667(), target, per, blows, lev, big, !boss, r,
                p.method_6051().method_43054());
        // Power is taken once here, so every later blow uses the caster's values from the start.
        d.cast = CthPower.cast(p);
        ACTIVE.add(d);
        BY_VICTIM.put(target.method_5667(), d);
        target.method_5780(TAG);
        // Each new cast replaces the caster's previous record.
        LAST.put(p.method_5667(), new double[] { 0, 0, blows, per, d.lifted ? 1 : 0, big ? 1 : 0 });
        // levitate anything that is not a boss
        if (d.lifted) {
            // Amplifier 1 matters, because end only removes levitation with that amplifier.
            target.method_6092(new net.minecraft.class_1293(
                    net.minecraft.class_1294.field_5902, lev, 1, true, false, true));
        }
        net.minecraft.class_3218 w = d.world;
        net.minecraft.class_243 c = target.method_19538()
                .method_1031(0, target.method_17682() / 2.0f, 0);
        // The client effect is told to last total() + 8 ticks.
        CthNet.broadcast(w, c, p, new CthNet.Fx(2, 0,
                target.method_5628(), p.method_5628(), c.field_1352, c.field_1351, c.field_1350,
                (float) r, d.total() + 8, d.seed, CthulhuAbilities.theme(p), null));
        w.method_43128(null, c.field_1352, c.field_1351, c.field_1350,
                net.minecraft.class_3417.field_15203, net.minecraft.class_3419.field_15248, 1.1f, 1.5f);
        w.method_43128(null, c.field_1352, c.field_1351, c.field_1350,
                net.minecraft.class_3417.field_14756, net.minecraft.class_3419.field_15248, 1.6f, 0.8f);
    }

    // -- the blow ---------------------------------------------------------------------------

    static void tick(net.minecraft.server.MinecraftServer server) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // The loop runs over a copy because end removes from ACTIVE. A throwing drowning is ended
        // alone, and the rest still step.
        for (Drowning d : List.copyOf(ACTIVE)) {
            try {
                step(server, d);
            } catch (RuntimeException e) {
                end(d, "error");
                org.slf4j.LoggerFactory.getLogger("Grimwake/Cthulhu2")
                        .error("A drowning stopped on an error", e);
            }
        }
    }

    private static void step(net.minecraft.server.MinecraftServer server, Drowning d) {
        net.minecraft.class_3222 p = server.method_3760().method_14602(d.owner);
        // The drowning ends when the caster is offline, dead, inactive or in another world.
        if (p == null || !p.method_5805() || !CthulhuAbilities.active(p)
                || p.method_51469() != d.world) {
            end(d, "the caster is gone");
            return;
        }
        net.minecraft.class_1297 raw = d.world.method_14190(d.victim);
        if (!(raw instanceof net.minecraft.class_1309 v) || !v.method_5805() || v.method_31481()) {
            end(d, "the prisoner is gone");
            return;
        }
        // age rises before the drain, so the first tick already lowers the air.
        d.age++;
        // drain the air linearly over AIR_TICKS, then hold it at zero
        v.method_5855(d.age <= AIR_TICKS ? (int) (d.startAir * (1.0 - d.age / (double) AIR_TICKS)) : 0);

        // With startAir 300, age 5 leaves 300 * (1 - 5/20) = 225, and age 20 leaves 0. Blows then
        // fall every INTERVAL ticks from age AIR_TICKS on, and the done < blows guard stops any
        // extra blow.
        if (d.age >= AIR_TICKS && (d.age - AIR_TICKS) % INTERVAL == 0 && d.done < d.blows) {
            d.done++;
            d.dealt += CthPower.hit(d.cast, v,
                            CthulhuDamage.of(d.world, CthulhuDamage.DROWN, p), d.per);
            v.field_6037 = true;
            // keep the recorded progress up to date
            double[] r = LAST.get(d.owner);
            if (r != null) {
                r[0] = d.dealt;
                r[1] = d.done;
            }
            // a sound on every second blow
            if (d.done % 2 == 0) {
                d.world.method_43128(null, v.method_23317(), v.method_23318(), v.method_23321(),
                        net.minecraft.class_3417.field_15205, net.minecraft.class_3419.field_15251,
                        0.8f, 0.9f);
            }
        }
        // This check runs after a blow on the same tick, so a blow scheduled at total() would
        // still land.
        if (d.age >= d.total()) {
            end(d, "");
        }
    }

    static void end(Drowning d, String why) {
        // A second call finds nothing to remove and returns, so end is safe to reach from tick,
        // onGone, endOwner and endAll alike.
        if (!ACTIVE.remove(d)) {
            return;
        }
        BY_VICTIM.remove(d.victim);
        net.minecraft.class_1297 raw = d.world.method_14190(d.victim);
        if (raw instanceof net.minecraft.class_1309 v) {
            restore(v);
            // only remove levitation that still looks like the one this drowning applied
            if (d.lifted) {
                net.minecraft.class_1293 e = v.method_6112(net.minecraft.class_1294.field_5902);
                // A levitation with another amplifier, or one longer than lev, came from elsewhere
                // and is kept.
                if (e != null && e.method_5578() == 1 && e.method_5584() <= d.lev) {
                    v.method_6016(net.minecraft.class_1294.field_5902);
                }
            }
            // Air is given back only to a live victim; restore and the levitation check run even
            // if it is dead.
            if (v.method_5805()) {
                // give the air back
                v.method_5855(v.method_5748());
            }
        }
        net.minecraft.class_3222 p = d.world.method_8503().method_3760()
                .method_14602(d.owner);
        // With no loaded victim, the effect is placed at the fixed field_1353 vector.
        net.minecraft.class_243 c = raw == null
                ? net.minecraft.class_243.field_1353
                : raw.method_19538().method_1031(0, raw.method_17682() / 2.0f, 0);
        // An entity that cannot be found is sent as -1, and the closing effect has zero lifetime.
        CthNet.broadcast(d.world, c, p, new CthNet.Fx(2, 1,
                raw == null ? -1 : raw.method_5628(), p == null ? -1 : p.method_5628(),
                c.field_1352, c.field_1351, c.field_1350, (float) d.radius, 0, d.seed,
                p == null ? 0 : CthulhuAbilities.theme(p), null));
        d.world.method_43128(null, c.field_1352, c.field_1351, c.field_1350,
                net.minecraft.class_3417.field_14810, net.minecraft.class_3419.field_15248, 1.2f, 0.8f);
    }

    /** Remove the drowning tag. */
    static void restore(net.minecraft.class_1309 v) {
        v.method_5738(TAG);
    }

    static boolean holds(net.minecraft.class_1297 e) {
        return BY_VICTIM.containsKey(e.method_5667());
    }

    /**
     * The drowning is looked up by the creature's UUID, so this does nothing for creatures that
     * are not held.
     */
    static void onGone(net.minecraft.class_1297 e, String why) {
        Drowning d = BY_VICTIM.get(e.method_5667());
        if (d != null) {
            end(d, why);
        }
    }

    static void endOwner(UUID owner, String why) {
        // The loop runs over a copy because end mutates ACTIVE.
        for (Drowning d : List.copyOf(ACTIVE)) {
            if (d.owner.equals(owner)) {
                end(d, why);
            }
        }
    }

    static void endAll(String why) {
        for (Drowning d : List.copyOf(ACTIVE)) {
            end(d, why);
        }
        // Clearing LAST here is what makes doneForTests return null afterwards.
        LAST.clear();
    }

}
