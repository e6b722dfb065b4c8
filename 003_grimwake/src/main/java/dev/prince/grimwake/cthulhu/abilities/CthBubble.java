package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.cthulhu.CthulhuAllies;
import dev.prince.grimwake.cthulhu.CthulhuCharm;
import dev.prince.grimwake.cthulhu.CthulhuScale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The pressure pearl. Seizes one aimed creature and holds it in a pearl of current: it is
 *  pulled back toward the centre, loses gravity, is kept blinded and has its target cleared,
 *  and now and then one creature just outside the pearl gets a charm roll.
 *
 *  <p>Ticked once per server tick. One pearl per caster, one pearl per victim, and a
 *  server-wide cap on how many run at once. */
public final class CthBubble {

    private CthBubble() {}

    /**
     * Base aim range in blocks. cast scales it by rad(v) and growth(p, 2, 0). The pearl's reach
     * uses RANGE * rad(v) without the growth factor. For example, 20 * 1.5 * 1.2 gives 36 blocks
     * of aim.
     */
    public static final int RANGE = 20;

    /**
     * Only cast checks this limit. startOn adds a pearl without looking at it, so a direct startOn
     * can push ACTIVE past CAP.
     */
    public static final int CAP = 12;

    /**
     * A pulse runs each time age reaches a multiple of 40. With a life of 400 ticks, pulses fall
     * at ages 40 through 360, which is nine pulses. Age 400 ends the pearl before a pulse can run.
     */
    public static final int PULSE = 40;

    /**
     * TAG is added to every victim. TAG_NG is added only when the victim already had the
     * no-gravity flag at capture. restore reads both tags and removes both.
     */
    public static final String TAG = "gw.cth2.bubbled";
    public static final String TAG_NG = "gw.cth2.hadng";

    // chance that a pulse rolls a charm at all
    public static volatile double pulseChance = 0.5;

    /** A live pearl, held only in memory. */
    static final class Pearl {
        final UUID owner;
        final UUID victim;
        final net.minecraft.class_3218 world;
        final net.minecraft.class_243 center;
        final double radius;
        final double pull;
        final double reach;
        final double chm;
        final double bait;
        final int life;
        final int seed;
        int age;
        int rolls;
        int charms;
        /**
         * A creature is added here before its roll is resolved. A failed roll therefore never gets
         * a second try within the same pearl.
         */
        final java.util.Set<UUID> rolled = new java.util.HashSet<>();
        final boolean mob;

        Pearl(UUID owner, net.minecraft.class_1309 victim, net.minecraft.class_243 center,
                double radius, int life, double pull, double reach, double chm, double bait,
                int seed) {
            this.owner = owner;
            this.victim = victim.method_5667();
            this.world = (net.minecraft.class_3218) victim.method_37908();
            this.center = center;
            this.radius = radius;
            this.life = life;
            this.pull = pull;
            this.reach = reach;
            this.chm = chm;
            this.bait = bait;
            this.seed = seed;
            this.mob = victim instanceof net.minecraft.class_1308;
        }
    }

    /**
     * ACTIVE and BY_VICTIM must always change together. startOn adds to both, and end removes from
     * both before anything else.
     */
    public static final List<Pearl> ACTIVE = new ArrayList<>();

    private static final Map<UUID, Pearl> BY_VICTIM = new HashMap<>();

    public static int activeForTests() {
        return ACTIVE.size();
    }

    private static long pops;
    private static long pulses;

    public static long popsForTests() {
        return pops;
    }

    /**
     * The array layout is [radius, life, age, rolls, charms, centre x, y, z, bait]. The result is
     * null when the owner holds no pearl.
     */
    public static double[] lastForTests(UUID owner) {
        for (Pearl p : ACTIVE) {
            if (p.owner.equals(owner)) {
                return new double[] { p.radius, p.life, p.age, p.rolls, p.charms,
                        p.center.field_1352, p.center.field_1351, p.center.field_1350, p.bait };
            }
        }
        return null;
    }

    /** A pearl wraps its target snugly: sized from the creature's own width and height,
     *  clamped so it is never too small to see nor larger than six blocks. */
    public static double radiusFor(double width, double height) {
        // For width 0.6 and height 1.8: 0.6 * 1.8 + 0.5 = 1.58. The lower limit of 1.0 applies
        // once the larger side is at most about 0.83. The upper limit of 6.0 applies from about
        // 9.17 upward.
        return net.minecraft.class_3532.method_15350(0.6 * Math.max(width, height) + 0.5, 1.0, 6.0);
    }

    /**
     * The result is in ticks: 6, 10 or 20 seconds, times 20 ticks per second, times dur. A boss at
     * dur 1.5 gets 10 * 20 * 1.5 = 300. A small dur can round to 0, and step then ends the pearl
     * on its first tick.
     */
    public static int lifeFor(net.minecraft.class_1309 v, double dur) {
        int secs = v instanceof net.minecraft.class_3222 ? 6
                : CthAim.boss(v) ? 10 : 20;
        return (int) Math.round(secs * 20 * dur);
    }

    /** Seize the aimed creature. Returns why it failed, or "" on success. */
    public static String cast(net.minecraft.class_3222 p) {
        CthulhuAbilities.Def def = CthulhuAbilities.def("pressure_bubble");
        String gate = CthulhuAbilities.refuse(p, def);
        if (gate != null) {
            return gate;
        }
        // one pearl per caster
        for (Pearl q : ACTIVE) {
            if (q.owner.equals(p.method_5667())) {
                return "THE PEARL STILL HOLDS";
            }
        }
        // server-wide cap on running pearls
        if (ACTIVE.size() >= CAP) {
            return "TOO MANY PEARLS ON THIS SERVER";
        }

        double v = CthulhuScale.v(p);
        double range = RANGE * CthulhuScale.rad(v) * CthulhuAbilities.growth(p, 2, 0);
        net.minecraft.class_1309 target = CthAim.target(p, range);

        if (target == null) {
            return "AIM AT A CREATURE WITHIN " + (int) range + " BLOCKS";
        }
        if (BY_VICTIM.containsKey(target.method_5667())) {
            return "ALREADY IN A PEARL";
        }
        // Payment comes after every refusal, so a refused cast costs nothing. The range in the
        // message is truncated, so 36.9 shows as 36.
        if (!CthulhuAbilities.pay(p, def, CthulhuAbilities.cooldownFor(p, def))) {
            return "NEEDS " + def.cost() + " ABYSS";
        }
        startOn(p, target);
        return "";
    }

    /** Start a pearl on an already chosen target, without any checks or payment. */
    public static void startOn(net.minecraft.class_3222 p, net.minecraft.class_1309 target) {
        double v = CthulhuScale.v(p);
        double dur = CthulhuScale.dur(v) * CthulhuAbilities.growth(p, 2, 1);
        // The centre is the victim's mid-height at capture. It stays fixed for the pearl's life,
        // and the pull and teleport always aim at it.
        Pearl pearl = new Pearl(p.method_5667(), target,
                target.method_19538().method_1031(0, target.method_17682() / 2.0f, 0),
                radiusFor(target.method_17681(), target.method_17682()),
                lifeFor(target, dur),
                CthulhuAbilities.growth(p, 2, 2),
                RANGE * CthulhuScale.rad(v),
                CthulhuAbilities.growth(p, 2, 4),
                6.0 * CthulhuScale.rad(v), p.method_6051().method_43054());
        // Neither map is checked here. Callers must already have ruled out an existing pearl on
        // the target, as cast does.
        ACTIVE.add(pearl);
        BY_VICTIM.put(target.method_5667(), pearl);

        // no gravity while held; remember whether it already had none so restore() can
        // put that back
        target.method_5780(TAG);
        // This must run before the flag is set to true on the next line. Otherwise the check would
        // see the pearl's own setting, and every victim would get TAG_NG.
        if (target.method_5740()) {
            target.method_5780(TAG_NG);
        }
        target.method_5875(true);
        if (target instanceof net.minecraft.class_1308 m) {
            CthMind.clear(m);
        }

        net.minecraft.class_3218 w = (net.minecraft.class_3218) target.method_37908();
        // The start message and the burst message from end share the same seed and radius, so the
        // two can be matched up.
        CthNet.broadcast(w, pearl.center, p, new CthNet.Fx(1, 0, target.method_5628(),
                p.method_5628(), pearl.center.field_1352, pearl.center.field_1351,
                pearl.center.field_1350, (float) pearl.radius, pearl.life, pearl.seed,
                CthulhuAbilities.theme(p), null));
        // two layered sounds at the centre
        w.method_43128(null, pearl.center.field_1352, pearl.center.field_1351, pearl.center.field_1350,
                net.minecraft.class_3417.field_14700, net.minecraft.class_3419.field_15248, 1.4f, 0.7f);
        w.method_43128(null, pearl.center.field_1352, pearl.center.field_1351, pearl.center.field_1350,
                net.minecraft.class_3417.field_14887, net.minecraft.class_3419.field_15248, 1.2f, 0.5f);
    }

    // -- the tick -------------------------------------------------------------------------

    static void tick(net.minecraft.server.MinecraftServer server) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // The loop walks a copy because step can call end, which removes from ACTIVE. Walking
        // ACTIVE directly would throw ConcurrentModificationException.
        for (Pearl pearl : List.copyOf(ACTIVE)) {
            try {
                step(server, pearl);
            } catch (RuntimeException e) {
                // a pearl that throws is ended on its own; it must never take the
                // list, and then every later pearl, down with it
                end(pearl, "error");
                org.slf4j.LoggerFactory.getLogger("Grimwake/Cthulhu2")
                        .error("A pearl stopped on an error", e);
            }
        }
    }

    private static void step(net.minecraft.server.MinecraftServer server, Pearl pearl) {
        net.minecraft.class_3222 p = server.method_3760().method_14602(pearl.owner);
        // These checks come before the age check. A pearl whose caster has left ends with a reason
        // instead of as a normal timeout.
        if (p == null || !p.method_5805() || !CthulhuAbilities.active(p)
                || p.method_51469() != pearl.world) {
            end(pearl, "the caster is gone");
            return;
        }
        net.minecraft.class_1297 raw = pearl.world.method_14190(pearl.victim);
        if (!(raw instanceof net.minecraft.class_1309 victim) || !victim.method_5805()
                || victim.method_31481()) {
            end(pearl, "the prisoner is gone");
            return;
        }
        // age is incremented before the comparison, so a life of 300 ends on the 300th step.
        if (++pearl.age >= pearl.life) {
            end(pearl, "");
            return;
        }

        // damped pull toward the centre; the speed cap keeps it from being flung around
        net.minecraft.class_243 mid = victim.method_19538().method_1031(0, victim.method_17682() / 2.0f, 0);
        net.minecraft.class_243 to = pearl.center.method_1020(mid);
        // The new velocity is 0.35 times the old one plus the offset times min(0.45, 0.3 * pull).
        // With pull 1, no old speed and 2 blocks to go, that gives 0.6, exactly the cap. With pull
        // 2 the factor caps at 0.45, giving 0.9, which is scaled back to 0.6.
        net.minecraft.class_243 vel = victim.method_18798().method_1021(0.35)
                .method_1019(to.method_1021(Math.min(0.45, 0.3 * pearl.pull)));
        double sp = vel.method_1033();
        if (sp > 0.6) {
            vel = vel.method_1021(0.6 / sp);
        }
        victim.method_18799(vel);
        // push the new velocity out and keep fall damage from building up
        victim.field_6037 = true;
        victim.field_6017 = 0;
        // if it has drifted well outside the pearl, put it back in the centre
        if (to.method_1033() > pearl.radius * 1.6) {
            CthAim.put(victim, pearl.world,
                    pearl.center.method_1023(0, victim.method_17682() / 2.0f, 0), victim.method_36454());
        }
        if (victim instanceof net.minecraft.class_1308 m && m.method_5968() != null) {
            CthMind.clear(m); // drop any target it picked up
        }

        // keep it blinded with a short refreshed effect
        if (pearl.age % 10 == 0) {
            // A 30-tick effect refreshed every 10 ticks overlaps by 20 ticks and never lapses. end
            // relies on that same 30 to recognise this blindness.
            victim.method_6092(new net.minecraft.class_1293(
                    net.minecraft.class_1294.field_5919, 30, 0, true, false, false));
            // keep its air full inside the pearl
            victim.method_5855(victim.method_5748());
            // The pose is switched only on this 10-tick beat. restore switches it back.
            if (victim instanceof net.minecraft.class_1308 m
                    && m.method_18376() == net.minecraft.class_4050.field_18076 && !m.method_6113()) {
                m.method_18380(net.minecraft.class_4050.field_18079);
            }
        }

        if (pearl.age % PULSE == 0) {
            pulse(p, pearl);
        }
    }

    /** Sometimes rolls the charm on one creature outside the pearl but within reach, never
     *  the same creature twice per pearl. */
    private static void pulse(net.minecraft.class_3222 p, Pearl pearl) {
        // This counts every pulse, including ones where the chance check fails.
        pulses++;
        // The roll goes ahead only when the draw is below pulseChance. A value of 0 disables
        // rolls, and 1 or more rolls every pulse.
        if (p.method_6051().method_43058() >= pulseChance) {
            return;
        }
        // The box is a cube of half-side reach around the centre. The filter cuts it down to a
        // shell: farther than radius and no farther than reach. Squared distances are compared
        // against squared limits.
        List<net.minecraft.class_1308> near = pearl.world.method_8390(net.minecraft.class_1308.class,
                new net.minecraft.class_238(pearl.center, pearl.center).method_1014(pearl.reach),
                m -> m.method_5805() && !m.method_5667().equals(pearl.victim)
                        && m.method_5707(pearl.center) > pearl.radius * pearl.radius
                        && m.method_5707(pearl.center) <= pearl.reach * pearl.reach
                        && !pearl.rolled.contains(m.method_5667())
                        && !m.method_5752().contains("gw.cth.charmed")
                        && CthulhuAllies.eligible(p, m)
                        && !CthAim.pet(p, m));
        if (near.isEmpty()) {
            return;
        }
        // one random creature per pulse, chosen from all who qualify
        net.minecraft.class_1308 pick = near.get(p.method_6051().method_43048(near.size()));
        pearl.rolled.add(pick.method_5667());
        pearl.rolls++;
        if (CthulhuCharm.roll(p, pick, "bubble", pearl.chm)) {
            pearl.charms++;
        }
    }

    // -- ending ---------------------------------------------------------------------------

    /** Let go: restore the prisoner, lift the blindness the pearl applied, give it a short
     *  slow fall and tell clients the pearl burst. */
    static void end(Pearl pearl, String why) {
        // The early return makes end safe to call more than once. tick, the error handler, onGone,
        // endOwner and endAll can all reach the same pearl.
        if (!ACTIVE.remove(pearl)) {
            return;
        }
        BY_VICTIM.remove(pearl.victim);
        net.minecraft.class_1297 raw = pearl.world.method_14190(pearl.victim);
        if (raw instanceof net.minecraft.class_1309 victim) {
            // restore runs even for a dead victim, so the tags and the gravity flag are cleared
            // either way.
            restore(victim);
            if (victim.method_5805()) {
                // only remove blindness that is no longer than the pearl's own
                net.minecraft.class_1293 bl = victim.method_6112(net.minecraft.class_1294.field_5919);
                // Blindness longer than 30 ticks did not come from the pearl and is kept. Shorter
                // blindness from any source is removed along with the pearl's own.
                if (bl != null && bl.method_5584() <= 30) {
                    victim.method_6016(net.minecraft.class_1294.field_5919);
                }
                // slow fall so a victim released in the air lands safely
                victim.method_6092(new net.minecraft.class_1293(
                        net.minecraft.class_1294.field_5906, 60, 0, true, false, false));
                victim.field_6017 = 0;
            }
        }
        pops++;
        // The caster may be offline here. In that case the message uses -1 for the caster id and 0
        // for the theme.
        net.minecraft.class_3222 p = pearl.world.method_8503().method_3760().method_14602(pearl.owner);
        CthNet.broadcast(pearl.world, pearl.center, p,
                new CthNet.Fx(1, 1, raw == null ? -1 : raw.method_5628(),
                        p == null ? -1 : p.method_5628(), pearl.center.field_1352,
                        pearl.center.field_1351, pearl.center.field_1350, (float) pearl.radius, 0,
                        pearl.seed, p == null ? 0 : CthulhuAbilities.theme(p), null));
        pearl.world.method_43128(null, pearl.center.field_1352, pearl.center.field_1351,
                pearl.center.field_1350, net.minecraft.class_3417.field_14876,
                net.minecraft.class_3419.field_15248, 1.3f, 0.8f);
        // tell the caster why it burst early; no note when it ran its course or errored
        if (p != null && !why.isEmpty() && !why.equals("error") && pearl.age < pearl.life) {
            p.method_7353(net.minecraft.class_2561.method_43470(
                    "The pearl bursts (" + why + ")."), true);
        }
    }

    /** Undo what the capture changed: the tags come off, and gravity is restored unless the
     *  creature already had none when it was caught. */
    static void restore(net.minecraft.class_1309 victim) {
        java.util.Set<String> tags = victim.method_5752();
        // TAG_NG is read before it is removed, because the removal on the next lines would
        // otherwise lose it.
        boolean hadNg = tags.contains(TAG_NG);
        victim.method_5738(TAG);
        victim.method_5738(TAG_NG);
        // If the flag is set now, or was set before capture, it is reset to hadNg. A creature
        // caught without gravity keeps that state, and others get gravity back.
        if (victim.method_5740() || hadNg) {
            victim.method_5875(hadNg);
        }
        // put back the pose the pearl set, unless it is actually in water
        if (victim instanceof net.minecraft.class_1308 m
                && m.method_18376() == net.minecraft.class_4050.field_18079 && !m.method_5799()) {
            m.method_18380(net.minecraft.class_4050.field_18076);
        }
    }

    /** Is this creature currently held? */
    static boolean holds(net.minecraft.class_1297 e) {
        return BY_VICTIM.containsKey(e.method_5667());
    }

    /** A creature left; if it was held in a pearl, that pearl ends. */
    static void onGone(net.minecraft.class_1297 e, String why) {
        Pearl pearl = BY_VICTIM.get(e.method_5667());
        if (pearl != null) {
            end(pearl, why);
        }
    }

    static void endOwner(UUID owner, String why) {
        for (Pearl pearl : List.copyOf(ACTIVE)) {
            if (pearl.owner.equals(owner)) {
                end(pearl, why);
            }
        }
    }

    static void endAll(String why) {
        for (Pearl pearl : List.copyOf(ACTIVE)) {
            end(pearl, why);
        }
    }

    // -- consequences ----------------------------------------------------------------------

    /** Whether this mob is held in a pearl. */
    public static boolean blinds(net.minecraft.class_1308 m) {
        // The isEmpty check only saves a lookup; the result is the same as containsKey alone.
        return !BY_VICTIM.isEmpty() && BY_VICTIM.containsKey(m.method_5667());
    }

    /** True when the attacker is held in a pearl and the target is its captor or one of the
     *  captor's allies. */
    static boolean blocks(net.minecraft.class_1309 target, net.minecraft.class_1282 src) {
        if (BY_VICTIM.isEmpty()) {
            return false; // the fast path while no pearl is active
        }
        net.minecraft.class_1297 a = src.method_5529();
        if (a == null) {
            return false;
        }
        // The lookup uses the attacker's id, not the target's. The result is false when the captor
        // is offline.
        Pearl pearl = BY_VICTIM.get(a.method_5667());
        if (pearl == null) {
            return false;
        }
        net.minecraft.class_3222 owner = target.method_5682().method_3760().method_14602(pearl.owner);
        return owner != null && (target == owner || CthulhuAllies.isAlly(owner, target));
    }

    /** Resolve the prisoner back to the live object, or nothing. */
    static net.minecraft.class_1309 prisoner(Pearl pearl) {
        net.minecraft.class_1297 raw = pearl.world.method_14190(pearl.victim);
        return raw instanceof net.minecraft.class_1309 v && v.method_5805() ? v : null;
    }
}
