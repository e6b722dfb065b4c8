/*
 * Keeps a server-wide list of pressure wells and drives them from cast to end. cast checks the
 * refusal rules, the one-well-per-owner rule and the server cap, then pays and calls open, which
 * sizes the well from the caster's scale and growth, stores it in ACTIVE and LAST and broadcasts
 * an opening effect. Each call to tick steps a copy of ACTIVE: a well ends when its owner is
 * missing, dead, inactive or in another world, or its life runs out, and otherwise pulls matching
 * entities down on even ages with a damage blow every tenth age. end removes a well once and
 * broadcasts a closing effect, while LAST keeps each owner's totals after the well is gone.
 */
package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.cthulhu.CthulhuDamage;
import dev.prince.grimwake.cthulhu.CthulhuScale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

/** Pressure well — a fixed field placed at the point the caster aims at; it drags foes down and grinds them. */
public final class CthWell {
    private CthWell() {}

    /**
     * Base radius in blocks; open multiplies it by the caster's scale and growth factors.
     */
    public static final int RADIUS = 8;
    /**
     * Base aim distance, scaled the same way as RADIUS in cast.
     */
    public static final int RANGE = 20;
    /**
     * Limit on wells across all owners together, not per owner.
     */
    public static final int CAP = 8;

    /**
     * One live well: c is its centre, r its radius, dmg the damage per blow, life its length in
     * ticks and seed a value shared by the opening and closing effects.
     */
    static final class W {
        final UUID owner;
        final class_3218 world;
        final class_243 c;
        final double r, dmg;
        final int life, seed;
        /**
         * Counts up once per step; compared against life and used to pick pull and blow ticks.
         */
        int age;
        double dealt;
        long blows;
        CthPower.Cast cast;

        W(UUID owner, class_3218 world, class_243 c, double r, double dmg, int life, int seed) {
            this.owner = owner;
            this.world = world;
            this.c = c;
            this.r = r;
            this.dmg = dmg;
            this.life = life;
            this.seed = seed;
        }
    }

    /**
     * Shared and mutable; every loop that may end a well walks a copy, because end removes from
     * this list.
     */
    public static final List<W> ACTIVE = new ArrayList<>();

    public static int activeForTests() {
        return ACTIVE.size();
    }

    /**
     * Returns the first well found for the owner as radius, life, age, dealt, blows and the
     * centre's three coordinates, or null when the owner has none.
     */
    public static double[] lastForTests(UUID owner) {
        for (W w : ACTIVE)
            if (w.owner.equals(owner)) {
                return new double[]{w.r, w.life, w.age, w.dealt, w.blows,
                        w.c.field_1352, w.c.field_1351, w.c.field_1350};
            }
        return null;
    }

    /** Aftermath of the last well, kept so it can be read after the zone is gone. */
    private static final Map<UUID, double[]> LAST = new HashMap<>();

    /**
     * The array is {radius, life, dealt, blows}; step writes into it while the well runs, and it
     * is null if the owner never opened a well or after endAll.
     */
    public static double[] doneForTests(UUID owner) {
        return LAST.get(owner);
    }

    /** Throw the well. Non-blank = the refuse line, nobody paid. */
    public static String cast(class_3222 p) {
        CthulhuAbilities.Def d = CthulhuAbilities.def("pressure_well");
        String why = CthulhuAbilities.refuse(p, d);
        if (why != null)
            return why;
        // Refusal comes before this check, and both the per-owner check and the cap come before
        // pay, so a refused cast costs nothing.
        for (W w : ACTIVE)
            if (w.owner.equals(p.method_5667()))
                return "THE WELL STILL DRAWS";
        if (ACTIVE.size() >= CAP)
            return "TOO MANY WELLS ON THIS SERVER";

        double v = CthulhuScale.v(p);
        // For example, with scale and growth factors of 1.0 and 1.5 the aim reaches 20 × 1.0 × 1.5
        // = 30 blocks.
        double range = RANGE * CthulhuScale.rad(v) * CthulhuAbilities.growth(p, 2, 0);
        class_243 at = CthAim.point(p, range);
        // A failed payment returns the cost line and opens nothing; an empty string means the well
        // opened.
        if (!CthulhuAbilities.pay(p, d, CthulhuAbilities.cooldownFor(p, d)))
            return "NEEDS " + d.cost() + " ABYSS";
        open(p, at);
        return "";
    }

    /**
     * Public and unchecked: it skips the cap and the one-per-owner rule that cast enforces.
     */
    public static void open(class_3222 p, class_243 at) {
        double v = CthulhuScale.v(p);
        double r = RADIUS * CthulhuScale.rad(v) * CthulhuAbilities.growth(p, 2, 0);
        // With both factors at 1.0, life is 120 ticks, which gives 60 pulls on even ages and 12
        // blows at ages 10, 20, … 120.
        int life = (int) Math.round(120 * CthulhuScale.dur(v) * CthulhuAbilities.growth(p, 2, 1));
        double dmg = 1.5 * CthulhuScale.dmg(v) * CthulhuAbilities.growth(p, 2, 3);
        W w = new W(p.method_5667(), p.method_51469(), at, r, dmg, life, p.method_6051().method_43054());
        w.cast = CthPower.cast(p);
        ACTIVE.add(w);
        // Overwrites any earlier totals for this owner, starting dealt and blows at zero.
        LAST.put(p.method_5667(), new double[]{r, life, 0.0, 0.0});
        // end sends the same first argument with 1 in the second slot and the same radius and
        // seed, so the two effects can be paired.
        CthNet.broadcast(w.world, at, p, new CthNet.Fx(6, 0, 0, p.method_5628(),
                at.field_1352, at.field_1351, at.field_1350,
                (float) r, life, w.seed, CthulhuAbilities.theme(p), null));
    }

    static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty())
            return;
        // A RuntimeException ends only the failing well; the others still step in the same tick.
        for (W w : List.copyOf(ACTIVE)) {
            try {
                step(server, w);
            } catch (RuntimeException e) {
                end(w);
                LoggerFactory.getLogger("Grimwake/Cthulhu2")
                        .error("A well stopped on an error", e);
            }
        }
    }

    private static void step(MinecraftServer server, W w) {
        class_3222 p = server.method_3760().method_14602(w.owner);
        if (p == null || !p.method_5805() || !CthulhuAbilities.active(p)
                || p.method_51469() != w.world) {
            end(w);
            return;
        }
        // Age rises before the test, so a life of 120 allows 120 steps and a life of 0 ends on the
        // first step.
        if (++w.age > w.life) {
            end(w);
            return;
        }
        if (w.age % 2 != 0)
            return;

        // The box is the bounding box of inZone's cylinder; for r = 8 it spans 8 blocks each way
        // horizontally and from 5 below to 9.6 above the centre.
        class_238 box = new class_238(
                w.c.field_1352 - w.r, w.c.field_1351 - w.r * 0.5 - 1, w.c.field_1350 - w.r,
                w.c.field_1352 + w.r, w.c.field_1351 + w.r * 1.2, w.c.field_1350 + w.r);
        List<class_1309> inside = w.world.method_8390(class_1309.class, box,
                e -> CthAim.foe(p, e) && inZone(w, e));
        // Blows land on ages divisible by 10, which are always also even pull ages.
        boolean blow = w.age % 10 == 0;
        for (class_1309 e : inside) {
            class_243 v = e.method_18798();
            // Pull down; bleed the horizontal speed they already had.
            double vy = class_3532.method_15350(Math.min(v.field_1351, 0.0) - 0.16, -1.2, 0.0);
            e.method_18800(v.field_1352 * 0.88, vy, v.field_1350 * 0.88);
            e.field_6037 = true;
            if (e.method_6059(class_1294.field_5902))
                e.method_6016(class_1294.field_5902);
            if (e instanceof class_1657 pl && pl.method_6128())
                pl.method_23670();
            if (blow) {
                // The effect lasts 24 ticks and is renewed every 10, so it stays on while the
                // target stays inside.
                e.method_6092(new class_1293(class_1294.field_5909, 24, 2, true, false, true));
                // dealt adds whatever CthPower.hit returns, not the requested dmg.
                w.dealt += CthPower.hit(w.cast, e,
                        CthulhuDamage.of(w.world, CthulhuDamage.PRESSURE, p),
                        w.dmg);
            }
        }
        if (blow) {
            w.blows++;
            // The LAST entry is null after endAll, in which case the totals are kept only on the
            // well.
            double[] last = LAST.get(w.owner);
            if (last != null) {
                last[2] = w.dealt;
                last[3] = w.blows;
            }
        }
    }

    static boolean inZone(W w, class_1309 e) {
        // Tests a vertical cylinder: for r = 8, a target at dx 6, dz 6 gives 72 > 64 and is
        // outside even though it lies in the box.
        double dx = e.method_23317() - w.c.field_1352;
        double dz = e.method_23321() - w.c.field_1350;
        double dy = e.method_23318() - w.c.field_1351;
        return dx * dx + dz * dz <= w.r * w.r && dy >= -w.r * 0.5 - 1 && dy <= w.r * 1.2;
    }

    static void end(W w) {
        // remove returns false for a well already ended, so repeated calls from tick, endOwner or
        // endAll broadcast the close only once.
        if (!ACTIVE.remove(w))
            return;
        CthNet.broadcast(w.world, w.c, null, new CthNet.Fx(6, 1, 0, 0,
                w.c.field_1352, w.c.field_1351, w.c.field_1350,
                (float) w.r, 0, w.seed, 0, null));
    }

    static void endOwner(UUID owner) {
        for (W w : List.copyOf(ACTIVE))
            if (w.owner.equals(owner))
                end(w);
    }

    /**
     * Unlike end and endOwner, this also drops every owner's stored totals.
     */
    static void endAll() {
        for (W w : List.copyOf(ACTIVE))
            end(w);
        LAST.clear();
    }
}
