package dev.prince.grimwake.goblin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1540;
import net.minecraft.class_1657;
import net.minecraft.class_1668;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_2680;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.class_5250;
import net.minecraft.class_8103;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loot Goblins get a chance to dodge incoming hits. */
public final class GoblinDodge implements ModInitializer {

    /** The Loot Goblin max-health penalty modifier; its presence marks a Loot Goblin. */
    public static final String PENALTY_NAME = "grimwake:goblin_scrappy";
    /** The Loot Goblin speed boost, counted as part of the goblin's own walking pace. */
    public static final String QUICK_NAME = "grimwake:goblin_quick";
    /** The race-speed modifier, counted as part of the goblin's own walking pace. */
    static final UUID RACE_SPEED = UUID.fromString("69690000-ef60-40d9-8fe2-000000000002");
    /** The sprinting speed modifier, left out of the speed part. */
    static final UUID SPRINT = UUID.fromString("662A6B8D-DA3E-4C1C-8813-96EA6097278D");

    // ---- the dodge: base + health part + speed part ----
    public static final double BASE = 10.0;
    public static final double HP_MAX = 20.0;
    public static final double HP_SCALE = 60.0;      // health lost at which the part reaches ~63%
    public static final double SPEED_MAX = 15.0;
    public static final double SPEED_SCALE = 30.0;   // % faster than your own pace for ~63%
    public static final double CAP = BASE + HP_MAX + SPEED_MAX;
    /** Rushdown's dodge chance; the higher of it and Scrappy Dodge applies, never both added. */
    public static final double RUSH = 55.0;

    /** Ticks between dodges. */
    static final int COOLDOWN = 10;
    /** How long the pop hangs around, in ticks. */
    static final int POP_LIFE = 14;
    /** How often, in ticks, the dodge is sent to the scoreboard and the HUD. */
    static final int SCORE_EVERY = 5;
    /** Speed factor for the sidestep, and the slide distance the search aims for. */
    static final double SLIDE = 0.95;
    /** Longest slide allowed. */
    static final double SLIDE_MAX = 1.4;
    static final double MARGIN = 0.45;
    /** Spacing of the checks along the slide. */
    static final double STEP = 0.3;
    /** Vertical velocity given with the sidestep, as when standing on the ground. */
    static final double GROUND_VY = -0.0784;

    /** Channel the dodge value is sent to the client on. */
    public static final class_2960 CHANNEL = new class_2960("grimwake", "goblin_dodge");
    /** Event phase that runs the dodge ahead of the default phase. */
    static final class_2960 PHASE = new class_2960("grimwake", "goblin_dodge");

    static final String POP_TAG = "gw.dodgepop";

    static final Vector3f GOLD = new Vector3f(0.95f, 0.82f, 0.47f);
    static final Vector3f PALE = new Vector3f(0.83f, 0.87f, 0.65f);
    static final int GOLD_RGB = 0xF3D179;
    static final int PALE_RGB = 0xD4DDA7;

    /** Per-player dodge state; dropped on disconnect and on server stop. */
    static final class D {
        /** Tick of the last dodge; starts far in the past so the first hit is never on cooldown. */
        int lastDodge = Integer.MIN_VALUE / 2;
        int rolls, dodges, chained;
        /**
         * Neither value can come from a real send, so the first report always goes out.
         */
        int sentScore = Integer.MIN_VALUE, sentNet = Integer.MIN_VALUE;
        /** Test hook: take the next admitted hit as a dodge, whatever the roll says. */
        boolean forceNext;
        /** The projectile dodged this tick; its explosion on the same tick is dodged as well,
         * without a roll. */
        class_1297 chainSrc;
        /**
         * Server ticks are never negative, so -1 never matches a tick.
         */
        int chainTick = -1;
        /** The explosion dodged this tick, whose shove noShove/noPush cancel. */
        class_1282 blastSrc;
        int blastTick = -1;
        /** The hit rushTook last counted this tick, so two observers of one hit count it once. */
        class_1282 tookSrc;
        int tookTick = -1;
        /** Counters for the tests: hits counted by rushTook, and from which reading point. */
        int rushTook, seenMixin, seenEvent;
    }

    static final Map<UUID, D> M = new HashMap<>();

    record Pop(class_1297 e, int born) {}
    static final List<Pop> POPS = new ArrayList<>();
    /** Leftover pops found when entities load; removed on the next tick. */
    static final List<class_1297> STALE = new ArrayList<>();
    static boolean warned;

    /** Explosion shoves cancelled because the blast was dodged. */
    static int shovesStopped;

    @Override
    public void onInitialize() {
        // The dodge runs in its own phase, ahead of the default-phase subscribers.
        ServerLivingEntityEvents.ALLOW_DAMAGE.addPhaseOrdering(PHASE, Event.DEFAULT_PHASE);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(PHASE, GoblinDodge::allowDamage);
        ServerTickEvents.END_SERVER_TICK.register(GoblinDodge::tick);

        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            objective(s, "lg.dodge"); objective(s, "lg.dodget");
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            // Pops are removed on stop so none are kept with their chunks. Any that are kept
            // anyway are caught on load through STALE.
            for (Pop p : POPS) p.e().method_31472();
            POPS.clear(); STALE.clear(); M.clear();
        });
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> M.remove(h.field_14140.method_5667()));
        // A pop that was saved with its chunk is not tracked; it is queued here and removed on the tick.
        ServerEntityEvents.ENTITY_LOAD.register((e, w) -> {
            // Tracked pops are compared by identity. Only a pop this run did not create is queued.
            if (e.method_5752().contains(POP_TAG) && POPS.stream().noneMatch(p -> p.e() == e))
                STALE.add(e);
        });

        // /goblindodge: prints the breakdown and returns the effective chance in tenths of a percent.
        CommandRegistrationCallback.EVENT.register((d, reg, env) ->
                d.register(class_2170.method_9247("goblindodge")
                        .executes(ctx -> {
                            class_2168 src = ctx.getSource();
                            class_1297 self = src.method_9228();
                            if (self instanceof class_3222 p) {
                                for (class_2561 line : describe(p))
                                    src.method_9226(() -> line, false);
                                // The result is the chance in tenths of a percent; 32.5% returns
                                // 325.
                                return (int) Math.round(effectivePct(p) * 10);
                            }
                            src.method_9226(() -> class_2561.method_43470(
                                    "Only a player has a dodge chance."), false);
                            return 0;
                        })));
    }

    /** A Loot Goblin is one carrying PENALTY_NAME on max health as a total multiplier between
     * 0 and -1. */
    public static class_1322 penalty(class_1657 p) {
        class_1324 inst = p.method_5996(class_5134.field_23716);
        if (inst == null) return null;
        for (class_1322 m : inst.method_6195())
            if (PENALTY_NAME.equals(m.method_6185())
                    && m.method_6182() == class_1322.class_1323.field_6331
                    && m.method_6186() < 0 && m.method_6186() > -1) return m;
        return null;
    }

    public static boolean goblin(class_1657 p) { return penalty(p) != null; }

    /** The health part: grows with the health the penalty takes, up to HP_MAX. */
    public static double healthPart(double hpLost) {
        // This approaches HP_MAX without reaching it. 60 HP lost gives 20 × (1 - e^-1) ≈ 12.6.
        return HP_MAX * (1 - Math.exp(-Math.max(0, hpLost) / HP_SCALE));
    }

    /** The speed part: grows with how much faster than your own pace you are, up to SPEED_MAX. */
    public static double speedPart(double pctFaster) {
        // 30% faster gives 15 × (1 - e^-1) ≈ 9.5. The parts stay below 20 and 15, so CAP at 45 is
        // never reached.
        return SPEED_MAX * (1 - Math.exp(-Math.max(0, pctFaster) / SPEED_SCALE));
    }

    /** The formula alone: base, both parts, and the cap. */
    public static double formula(double hpLost, double pctFaster) {
        return Math.min(CAP, BASE + healthPart(hpLost) + speedPart(pctFaster));
    }

    /** The attribute's value counting only the modifiers {@code keep} accepts. */
    static double value(class_1324 a, Predicate<class_1322> keep) {
        // Modifiers are applied in three passes: additions into sum, then field_6330 amounts as
        // shares of that sum, then each field_6331 amount compounding the total. Base 0.1 with
        // +0.02, +0.2 and +0.1 gives 0.12, then 0.144, then 0.1584.
        double sum = a.method_6201();
        for (var m : a.method_6195())
            if (m.method_6182() == class_1322.class_1323.field_6328 && keep.test(m))
                sum += m.method_6186();
        double v = sum;
        for (var m : a.method_6195())
            if (m.method_6182() == class_1322.class_1323.field_6330 && keep.test(m))
                v += sum * m.method_6186();
        for (var m : a.method_6195())
            if (m.method_6182() == class_1322.class_1323.field_6331 && keep.test(m))
                v *= 1 + m.method_6186();
        return a.method_6198().method_6165(v);
    }

    /** Every intermediate value of the formula: {hpLost, partHp, pctFaster, partSpeed, chance,
     * walkSpeed, currentSpeed, base, effective, rushing}. Null for a player with no penalty. */
    public static double[] breakdown(class_1657 p) {
        class_1322 mod = penalty(p);
        if (mod == null) return null;
        double cut = -mod.method_6186();
        double max = p.method_6063();
        // The penalty cuts max health by the fraction cut, so this recovers the health taken. With
        // a cut of 0.15 and 17 max HP left, 17 × 0.15 / 0.85 = 3 HP lost from an uncut 20.
        double hpLost = max * cut / (1 - cut);
        double partHp = healthPart(hpLost);

        class_1324 sp = p.method_5996(class_5134.field_23719);
        double base = 0.1, sprint = 0.1;
        if (sp != null) {
            // Own walking pace: race speed and the Loot Goblin boost only.
            base = value(sp, m -> RACE_SPEED.equals(m.method_6189()) || QUICK_NAME.equals(m.method_6185()));
            // Current speed: everything but sprinting.
            sprint = value(sp, m -> !SPRINT.equals(m.method_6189()));
        }
        // A zero pace would divide by zero, so it counts as not faster. For example, a pace of 0.1
        // against a current speed of 0.13 is 30% faster.
        double pctFaster = base > 1e-6 ? Math.max(0, (sprint / base - 1) * 100) : 0;
        double partSp = speedPart(pctFaster);
        // This is the same sum as formula().
        double chance = Math.min(CAP, BASE + partHp + partSp);
        boolean rushing = rushing(p);
        double effective = rushing ? Math.max(RUSH, chance) : chance;
        return new double[]{hpLost, partHp, pctFaster, partSp, chance, base, sprint, BASE, effective,
                rushing ? 1 : 0};
    }

    /** Is Rushdown running? Read from the lg.trick score. */
    public static boolean rushing(class_1657 p) {
        return score(p, "lg.trick") > 0;
    }

    static int score(class_1657 p, String name) {
        class_269 board = p.method_7327();
        class_266 o = board.method_1165(name);
        // A missing objective or a missing score both read as 0.
        return o == null || !board.method_1183(p.method_5820(), o) ? 0
                : board.method_1180(p.method_5820(), o).method_1126();
    }

    /** Does Rushdown cover this hit: a living attacker, not of the excluded type, while rushing. */
    public static boolean rushCovers(class_1657 p, class_1282 s) {
        return s.method_5529() instanceof class_1309
                && !s.method_48789(class_8103.field_42242)
                && rushing(p);
    }

    /** Scrappy Dodge's own roll on a hit Rushdown covers: only what lies beyond RUSH, scaled
     * into the rest of the 100. */
    public static double afterRush(double passive) {
        // Only the part of the passive chance above RUSH counts, stretched over the remaining 45
        // points. A passive of 64 gives 100 × 9 / 45 = 20.
        return passive <= RUSH ? 0.0 : 100.0 * (passive - RUSH) / (100.0 - RUSH);
    }

    /** The combined chance shown when Rushdown covers the hit. */
    public static double rushCombined(double passive) {
        // With that same 64, the result is 55 + 45 × 0.20 = 64. Whenever the passive chance is
        // above RUSH, the combined chance equals it, so the two never add.
        return RUSH + (100.0 - RUSH) * afterRush(passive) / 100.0;
    }

    /** The passive Scrappy Dodge chance in percent, 0 for a non-goblin. */
    public static double chancePct(class_1657 p) {
        double[] b = breakdown(p);
        return b == null ? 0 : b[4];
    }

    /** The effective chance in percent: the passive one, or Rushdown's when that is higher. */
    public static double effectivePct(class_1657 p) {
        double[] b = breakdown(p);
        return b == null ? 0 : b[8];
    }

    static String f1(double v) { return String.format(Locale.ROOT, "%.1f", v); }

    /** Literal text in the given colour. */
    static class_5250 c(String s, int rgb) {
        return class_2561.method_43470(s)
                .method_27694(st -> st.method_36139(rgb));
    }

    /** The player's chance as readable lines, the health and speed parts itemised; while
     * Rushdown is running the effective chance leads. */
    public static List<class_2561> describe(class_1657 p) {
        double[] b = breakdown(p);
        if (b == null)
            return List.of(c("Only a Loot Goblin dodges: Small and Scrappy turns 15% of its health"
                    + " into a dodge chance.", PALE_RGB));
        List<class_2561> out = new ArrayList<>();
        if (b[9] > 0)
            out.add(c("Dodge now ", GOLD_RGB)
                    .method_10852(c(f1(b[8]) + "%", GOLD_RGB).method_27694(st -> st.method_10982(true)))
                    .method_10852(c("  Rushdown's " + f1(RUSH) + "% (the higher of Rushdown and your Scrappy"
                            + " Dodge " + f1(b[4]) + "%, never added)", PALE_RGB)));
        out.add(c("Scrappy Dodge ", GOLD_RGB)
                .method_10852(c(f1(b[4]) + "%", GOLD_RGB).method_27694(st -> st.method_10982(true)))
                .method_10852(c("  (max 45%)", PALE_RGB)));
        out.add(c("  base: " + f1(BASE) + "% for every Loot Goblin", PALE_RGB));
        out.add(c("  health: " + f1(p.method_6063()) + " max HP, the 15% takes " + f1(b[0])
                + " HP -> +" + f1(b[1]) + "%  (20 x (1 - e^(-" + f1(b[0]) + " / 60)), up to +20)", PALE_RGB));
        out.add(c("  speed: +" + f1(b[2]) + "% over your own walking pace (race + Goblin; sprinting"
                + " not counted) -> +" + f1(b[3]) + "%  (15 x (1 - e^(-" + f1(b[2])
                + " / 30)), up to +15)", PALE_RGB));
        out.add(c("  Rushdown: " + f1(RUSH) + "% for its first ten seconds, instead of this (never"
                + " added). One dodge per half second. Melee, projectiles and creature blasts;"
                + " never falls, fire, lava, drowning, starving, the void or /kill.", 0xA9A08A));
        return out;
    }

    /** The ALLOW_DAMAGE judgement: false cancels the hit as a dodge. Any failure lets the hit
     * through. */
    static boolean allowDamage(class_1309 entity, class_1282 s, float dmg) {
        if (!(entity instanceof class_3222 p)) return true;
        try {
            int now = p.method_5682().method_3780();
            if (dmg <= 0) {
                // Zero-damage hits are only counted for Rushdown. They skip the spectator,
                // creative and death checks and every roll.
                rushTook(p, s, now, false);
                return true;
            }
            if (p.method_7325() || p.method_7337() || p.method_29504()) return true;
            D d = M.get(p.method_5667());

            // The explosion of a projectile dodged this tick is dodged too, without a roll.
            if (d != null && d.chainSrc != null && d.chainTick == now
                    && s.method_5526() == d.chainSrc && s.method_48789(class_8103.field_42249)) {
                d.chained++;
                d.blastSrc = s;
                d.blastTick = now;
                return false;
            }

            if (!dodgeable(p, s)) return true;

            // Still inside the hurt window: the hit is left alone unless its type ignores it.
            if (p.field_6008 > 10 && !s.method_48789(class_8103.field_42969)) return true;

            // A hit that the player's shield blocks is not dodged.
            if (p.method_6061(s)) return true;

            // shown is what the action bar reports; pct is what is actually rolled.
            double pct = chancePct(p), shown = pct;
            if (rushCovers(p, s)) {
                shown = rushCombined(pct);
                pct = afterRush(pct);
            }
            // CAP is 45 and RUSH is 55, so afterRush always returns 0 for a capped passive chance.
            // A hit Rushdown covers is therefore let through here and never rolled.
            if (pct <= 0) return true;

            if (d == null) M.put(p.method_5667(), d = new D());
            // The cooldown is checked before rolls is counted, so hits during it are not counted
            // as rolls.
            if (now - d.lastDodge < COOLDOWN) return true;
            d.rolls++;
            // forceNext short-circuits the roll, so no random number is drawn when it is set.
            boolean lands = d.forceNext || p.method_6051().method_43058() * 100 < pct;
            // forceNext is used up by the first roll after it is set, whether that roll lands or
            // not.
            d.forceNext = false;
            if (!lands) return true;
            d.dodges++;
            d.lastDodge = now;
            if (s.method_5526() instanceof class_1668 pe) {
                d.chainSrc = pe;
                d.chainTick = now;
            }
            if (s.method_48789(class_8103.field_42249)) {
                d.blastSrc = s;
                d.blastTick = now;
            }
            try {
                // A failure in the feedback is logged, but the dodge still stands.
                feedback(p, s, shown);
            } catch (RuntimeException | LinkageError e) {
                warn("feedback", e);
            }
            return false;
        } catch (RuntimeException | LinkageError e) {
            warn("dodge", e);
            return true;
        }
    }

    /** A hit that can be dodged: it comes from an entity other than the player and is none of
     * the excluded damage types and keys. Falling blocks are never dodged. */
    public static boolean dodgeable(class_1657 p, class_1282 s) {
        class_1297 attacker = s.method_5529();
        class_1297 direct = s.method_5526();
        if (attacker == null && direct == null) return false;
        if (attacker == p || direct == p) return false;
        if (s.method_48789(class_8103.field_42242)) return false;
        if (s.method_48789(class_8103.field_42250) || s.method_48789(class_8103.field_42251)
                || s.method_48789(class_8103.field_42252) || s.method_48789(class_8103.field_42253))
            return false;
        if (s.method_48789(class_8103.field_42246) && !s.method_48789(class_8103.field_42247)) return false;
        if (s.method_49708(class_8111.field_42330) || s.method_49708(class_8111.field_42357)
                || s.method_49708(class_8111.field_42356) || s.method_49708(class_8111.field_42358)
                || s.method_49708(class_8111.field_42343) || s.method_49708(class_8111.field_42347)
                || s.method_49708(class_8111.field_44869) || s.method_49708(class_8111.field_44868)
                || s.method_49708(class_8111.field_42340) || s.method_49708(class_8111.field_42341))
            return false;
        // Explosions count only when a living entity is behind them.
        if (s.method_48789(class_8103.field_42249) && !(attacker instanceof class_1309)
                && !(direct instanceof class_1309))
            return false;
        return !(direct instanceof class_1540);
    }

    /** The mixin's reading point for rushTook: a hit that reached the player without damage. */
    public static void reached(Object entity, class_1282 s, float dmg) {
        // !(dmg > 0) also accepts NaN damage as a hit without damage.
        if (!(dmg > 0) && entity instanceof class_3222 p && s != null) {
            try { rushTook(p, s, p.method_5682().method_3780(), true); }
            catch (RuntimeException | LinkageError e) { warn("rush", e); }
        }
    }

    /** Counts a goblin's hit that Rushdown covers, once per hit and tick, and marks its
     * projectile and explosion for the rest of the tick. */
    static void rushTook(class_3222 p, class_1282 s, int now, boolean mixin) {
        if (penalty(p) == null || !rushCovers(p, s)) return;
        D d = M.computeIfAbsent(p.method_5667(), k -> new D());
        if (mixin) d.seenMixin++; else d.seenEvent++;
        // One count per hit: two observers of the same hit must not count it twice.
        if (d.tookSrc == s && d.tookTick == now) return;
        d.tookSrc = s; d.tookTick = now;
        d.rushTook++;
        if (s.method_5526() instanceof class_1668 pe) {
            d.chainSrc = pe; d.chainTick = now;
        }
        if (s.method_48789(class_8103.field_42249)) {
            d.blastSrc = s; d.blastTick = now;
        }
    }

    /** True if {@code e} is a player who dodged this explosion, so its shove is skipped; counted. */
    public static boolean noShove(Object e, class_1282 explosion) {
        boolean skip = dodgedBlast(e, explosion);
        if (skip) shovesStopped++;
        return skip;
    }

    /** True if {@code e} is a player who dodged this explosion, so its push is skipped. */
    public static boolean noPush(Object e, class_1282 explosion) {
        return dodgedBlast(e, explosion);
    }

    /** The predicate the two hooks share: this player, this exact explosion, this tick. */
    static boolean dodgedBlast(Object e, class_1282 explosion) {
        if (!(e instanceof class_3222 p) || explosion == null)
            return false;
        D d = M.get(p.method_5667());
        // The match requires this very source instance on the current tick. Any other explosion
        // shoves as usual.
        return d != null && d.blastSrc == explosion && d.blastTick == p.method_5682().method_3780();
    }

    /** The dodge feedback: particles, sounds, the sidestep, the action-bar note and the pop. */
    static void feedback(class_3222 p, class_1282 s, double dodgePct) {
        class_3218 w = p.method_51469();
        class_243 at = p.method_19538();
        // A column of gold and pale dust rising around the player, narrower near the top.
        double h = Math.max(0.6, p.method_17682()), wd = Math.max(0.3, p.method_17681());
        // Twelve rings rise from 6% to 90% of the body height. Rings above 72% use the narrower
        // radius.
        for (int i = 0; i < 12; i++) {
            double y = at.field_1351 + h * (0.06 + 0.84 * i / 11.0);
            double r = (y > at.field_1351 + h * 0.72 ? wd * 0.28 : wd * 0.42);
            w.method_14199(new class_2390(i % 3 == 2 ? PALE : GOLD, 1.15f),
                    at.field_1352, y, at.field_1350, 3, r * 0.55, 0.03, r * 0.55, 0.0);
        }
        w.method_14199(class_2398.field_11203, at.field_1352, at.field_1351 + 0.12, at.field_1350,
                7, wd * 0.45, 0.03, wd * 0.45, 0.025);
        w.method_14199(class_2398.field_11227, at.field_1352, at.field_1351 + h * 0.55, at.field_1350,
                1, 0, 0, 0, 0);
        w.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
                class_3417.field_14706,
                class_3419.field_15248, 0.55f,
                1.72f + p.method_6051().method_43057() * 0.2f);
        w.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_14941,
                class_3419.field_15248, 0.4f,
                1.55f + p.method_6051().method_43057() * 0.15f);
        sidestep(p, s);
        p.method_7353(
                class_2561.method_43473()
                        .method_10852(c("DODGE", GOLD_RGB).method_27694(st -> st.method_10982(true)))
                        .method_10852(c("  " + f1(dodgePct) + "%", PALE_RGB)), true);
        popup(w, at.method_1031(0, h + 0.3, 0), p.method_5682().method_3780());
    }

    /** The step itself, given as velocity: sideways to the hit, to whichever side is safe. */
    static void sidestep(class_3222 p, class_1282 s) {
        // Only from the ground, and only when not already moving some other way.
        if (!p.method_24828() || p.method_5765() || p.method_6128() || p.method_5799()
                || p.method_5771() || p.method_6101() || p.method_5715()
                || p.method_31549().field_7479 || p.method_6113()) return;
        class_1297 direct = s.method_5526(), attacker = s.method_5529();
        // The heading of the hit: the projectile's motion, else away from its source, else the
        // player's facing.
        double hx = 0, hz = 0;
        // A direct entity that differs from the attacker is taken as a projectile, and its motion
        // is the heading.
        if (direct != null && direct != attacker) {
            class_243 v = direct.method_18798();
            hx = v.field_1352;
            hz = v.field_1350;
        }
        if (hx * hx + hz * hz < 1e-6) {
            class_1297 from = direct != null ? direct : attacker;
            if (from != null) {
                hx = p.method_23317() - from.method_23317();
                hz = p.method_23321() - from.method_23321();
            }
        }
        if (hx * hx + hz * hz < 1e-6) {
            float yaw = (float) Math.toRadians(p.method_36454());
            hx = -class_3532.method_15374(yaw);
            hz = class_3532.method_15362(yaw);
        }
        double len = Math.sqrt(hx * hx + hz * hz);
        // The heading is turned a quarter turn: a heading of (1, 0) gives a side of (0, 1). The
        // yaw fallback makes len nonzero.
        double rx = -hz / len, rz = hx / len; // the heading turned sideways
        // A random side first, then the other.
        int first = p.method_6051().method_43056() ? 1 : -1;
        // The second side is tried only when the first has no safe slide. If neither works, the
        // player does not step.
        for (int side : new int[]{first, -first}) {
            double ux = rx * side, uz = rz * side;
            double v = push(p, ux, uz);
            if (v > 0) {
                p.method_18800(ux * v, GROUND_VY, uz * v);
                p.field_6037 = true;
                return;
            }
        }
    }

    /** The starting speed for a slide along this heading, or 0 when no safe slide exists. */
    static double push(class_1657 p, double ux, double uz) {
        class_1937 w = p.method_37908();
        // For a constant friction f, a speed v travels about v / (1 - f) in total, so this start
        // lands near SLIDE. With f = 0.546, v = 0.4313 and the slide comes to about 0.95.
        double v = SLIDE * (1 - friction(w, p, 0, 0, true));
        double dist = slide(w, p, ux, uz, v);
        // Too far (slippery ground): search for a speed that slides about SLIDE.
        if (dist > SLIDE_MAX) {
            double lo = 0, hi = v;
            // Twelve halvings narrow the speed to within v / 4096. lo always keeps a speed whose
            // slide is at most SLIDE.
            for (int i = 0; i < 12; i++) {
                double mid = (lo + hi) / 2;
                if (slide(w, p, ux, uz, mid) > SLIDE) hi = mid; else lo = mid;
            }
            v = lo;
            dist = slide(w, p, ux, uz, v);
        }
        // This rejects a step too weak to matter, and a slide that stays too long even after the
        // search.
        if (v < 0.02 || dist > SLIDE_MAX) return 0;
        return clear(p, ux, uz, dist) ? v : 0;
    }

    /** How far a starting speed carries, ticked the way a body ticks: move, then keep the
     * ground's friction share of the speed. */
    static double slide(class_1937 w, class_1657 p, double ux, double uz, double v) {
        double d = 0;
        // The 400-tick bound ends the loop even if friction reaches 1 and the speed never drops
        // below 0.003.
        for (int t = 0; t < 400 && v >= 0.003; t++) {
            double f = friction(w, p, ux * d, uz * d, false);
            d += v;
            v *= f;
        }
        return d;
    }

    /** The speed kept per tick on the ground under the body at this horizontal offset: the
     * slipperiest block under it, times 0.91. */
    static double friction(class_1937 w, class_1657 p, double dx, double dz, boolean start) {
        class_238 b = p.method_5829();
        // The sample sits just over half a block under the feet, in the block being stood on.
        double y = b.field_1322 - 0.500001;
        double s = 0;
        // The edge samples are pulled 1e-3 inward so that a box flush with a block edge does not
        // read the neighbouring block.
        double[] xs = {b.field_1323 + dx + 1e-3, (b.field_1323 + b.field_1320) / 2 + dx, b.field_1320 + dx - 1e-3};
        double[] zs = {b.field_1321 + dz + 1e-3, (b.field_1321 + b.field_1324) / 2 + dz, b.field_1324 + dz - 1e-3};
        for (double x : xs) for (double z : zs)
            s = Math.max(s, w.method_8320(
                    class_2338.method_49637(x, y, z)).method_26204().method_9499());
        // At the start, the block the player is supported by counts too.
        if (start && p.field_44784.isPresent())
            s = Math.max(s, w.method_8320(p.field_44784.get()).method_26204().method_9499());
        // A slide keeps this share of its speed each tick.
        return s * 0.91;
    }

    /** Checks the slide step by step: every step up to the end must have room, ground below and
     * no hazard; a wall past the end is fine. */
    static boolean clear(class_1657 p, double ux, double uz, double dist) {
        class_1937 w = p.method_37908();
        class_238 box = p.method_5829();
        List<Double> at = new ArrayList<>();
        // The slide is sampled every STEP, then at its end and at two points beyond it. For a dist
        // of 0.95 the samples are 0.3, 0.6, 0.9, 0.95, 1.175 and 1.4.
        for (double d = STEP; d < dist; d += STEP) at.add(d);
        at.add(dist);
        // Samples past the end still run the drop and hazard checks when there is room. A ledge
        // just beyond the stopping point therefore fails the slide.
        at.add(dist + 0.225);
        at.add(dist + 0.45);
        for (double d : at) {
            class_238 b = box.method_989(ux * d, 0, uz * d);
            if (w.method_8587(p, b.method_989(0, 0.06, 0))) {
                // No ground under the centre: a drop.
                class_243 m = b.method_1005();
                // This is a thin probe, 0.2 wide, reaching from 0.01 to 0.75 below the feet at the
                // box centre.
                if (w.method_8587(p, new class_238(
                        m.field_1352 - 0.1, b.field_1322 - 0.75, m.field_1350 - 0.1,
                        m.field_1352 + 0.1, b.field_1322 - 0.01, m.field_1350 + 0.1))) return false;
                class_2338 feet = class_2338.method_49637(m.field_1352, b.field_1322 + 0.1, m.field_1350);
                // Both the block at the feet and the one under it must be free of hazards.
                if (hazard(w, feet) || hazard(w, feet.method_10074())) return false;
                continue;
            }
            // Blocked within the slide fails it; blocked only past its end stops the checks.
            if (d <= dist + 1e-9) return false;
            break;
        }
        return true;
    }

    /** Blocks the slide must not end in or on: lava and a list of harmful blocks. */
    static boolean hazard(class_1937 w, class_2338 pos) {
        class_2680 st = w.method_8320(pos);
        return w.method_8316(pos).method_15767(class_3486.field_15518) || st.method_26164(class_3481.field_21952)
                || st.method_26164(class_3481.field_23799) || st.method_27852(class_2246.field_10029)
                || st.method_27852(class_2246.field_16999) || st.method_27852(class_2246.field_10092)
                || st.method_27852(class_2246.field_27879) || st.method_27852(class_2246.field_10606)
                || st.method_27852(class_2246.field_28048);
    }

    // ---- the dodge pop: a text display reading "DODGE!" that rises and fades above the
    //      player, then is removed.

    static void popup(class_3218 w, class_243 at, int now) {
        // At 32 tracked pops, further dodges show no pop until older ones are removed.
        if (POPS.size() >= 32) return; // never let pops pile up
        class_1297 e = class_1299.field_42457.method_5883(w);
        if (e == null) return;
        e.method_5808(at.field_1352, at.field_1351, at.field_1350, 0, 0);
        class_2487 n = e.method_5647(new class_2487());
        n.method_10582("text", class_2561.class_2562.method_10867(
                c("DODGE!", GOLD_RGB).method_27694(st -> st.method_10982(true))));
        n.method_10582("billboard", "center");
        n.method_10569("background", 0); // transparent backdrop
        n.method_10556("shadow", true);
        n.method_10569("line_width", 200);
        class_2487 light = new class_2487();
        light.method_10569("sky", 15); light.method_10569("block", 15);
        n.method_10566("brightness", light);
        // Pops spawn at half scale, grow to 0.8 at age 1, and shrink to 0.7 as they fade.
        n.method_10566("transformation", transform(0f, 0.5f)); // spawn small
        class_2499 tags = new class_2499();
        tags.add(class_2519.method_23256(POP_TAG)); // lets leftover pops be found on load
        n.method_10566("Tags", tags);
        e.method_5651(n);
        // The pop is tracked before spawning. That way, should the load event fire during
        // spawning, it finds the pop already tracked and does not queue it as stale.
        POPS.add(new Pop(e, now));
        // The pop just added is always the last element, so removing that index drops exactly it.
        if (!w.method_8649(e)) POPS.remove(POPS.size() - 1); // refused: stop tracking it
    }

    static class_2487 transform(float up, float scale) {
        class_2487 t = new class_2487();
        t.method_10566("translation", floats(0f, up, 0f));
        t.method_10566("left_rotation", floats(0f, 0f, 0f, 1f));
        t.method_10566("right_rotation", floats(0f, 0f, 0f, 1f));
        t.method_10566("scale", floats(scale, scale, scale));
        return t;
    }

    static class_2499 floats(float... v) {
        class_2499 l = new class_2499();
        for (float x : v) l.add(class_2494.method_23244(x));
        return l;
    }

    /** Sets a new height/size/opacity; the client interpolates to it over {@code ticks}. */
    static void animate(class_1297 e, float up, float scale, int ticks, int opacity) {
        class_2487 n = e.method_5647(new class_2487());
        n.method_10566("transformation", transform(up, scale));
        n.method_10569("start_interpolation", 0);
        n.method_10569("interpolation_duration", ticks);
        if (opacity >= 0) n.method_10567("text_opacity", (byte) opacity);
        e.method_5651(n);
    }

    /** Clears per-tick marks, animates and removes pops, and sends the dodge value. */
    static void tick(MinecraftServer s) {
        int now = s.method_3780();
        for (D d : M.values()) {
            // Stale marks are cleared so no source or entity is kept beyond its tick. Every reader
            // already checks the tick, so this only drops the references.
            if (d.chainTick != now) d.chainSrc = null;
            if (d.blastTick != now) d.blastSrc = null;
            if (d.tookTick != now) d.tookSrc = null;
        }
        if (!STALE.isEmpty()) {
            for (class_1297 e : STALE) if (!e.method_31481()) e.method_31472();
            STALE.clear();
        }
        var it = POPS.iterator();
        while (it.hasNext()) {
            Pop p = it.next();
            // A pop spawned on tick N is first seen here at age 1, on tick N+1.
            int age = now - p.born();
            if (p.e().method_31481()) { it.remove(); continue; }
            try {
                // age 1: grow and rise; age 8: rise further and fade; POP_LIFE: removed.
                if (age == 1) {
                    animate(p.e(), 0.45f, 0.80f, 7, -1);
                } else if (age == POP_LIFE - 6) {
                    animate(p.e(), 0.62f, 0.70f, 6, 40);
                }
            } catch (RuntimeException | LinkageError e) {
                warn("popup", e);
                // A pop whose animation fails is removed at once.
                age = POP_LIFE;
            }
            // A negative age means the tick counter went backwards; such a pop is removed rather
            // than kept forever.
            if (age >= POP_LIFE || age < 0) {
                p.e().method_31472();
                it.remove();
            }
        }

        // Reports go out every SCORE_EVERY ticks. Each player's value is only sent when it
        // changes.
        if (now % SCORE_EVERY != 0) return;
        for (class_3222 p : s.method_3760().method_14571()) {
            try {
                // The effective chance in tenths of a percent, -1 for a non-goblin.
                double[] b = breakdown(p);
                int v = b == null ? -1 : (int) Math.round(b[8] * 10);
                // What was last sent to the client: the value and the rushing bit.
                int net1 = v < 0 ? v : v * 2 + (b[9] > 0 ? 1 : 0);
                D d = M.get(p.method_5667());
                // A player who has never been a goblin gets no state and no scores. A former
                // goblin is reported as -1 once, shown as 0 on the scores.
                if (v < 0 && d == null) continue;
                if (d == null) M.put(p.method_5667(), d = new D());
                if (v != d.sentScore) {
                    int t = Math.max(0, v); // the scores carry no -1
                    // The chance is split into whole percent and tenths: 325 becomes lg.dodge 32
                    // and lg.dodget 5.
                    put(s, p, "lg.dodge", t / 10);
                    put(s, p, "lg.dodget", t % 10);
                    d.sentScore = v;
                }
                if (net1 != d.sentNet
                        && ServerPlayNetworking.canSend(p, CHANNEL)) {
                    class_2540 buf = PacketByteBufs.create();
                    buf.method_10804(v);
                    buf.writeBoolean(b != null && b[9] > 0);
                    ServerPlayNetworking.send(p, CHANNEL, buf);
                    d.sentNet = net1;
                }
            } catch (RuntimeException | LinkageError e) {
                warn("score", e);
            }
        }
    }

    static class_266 objective(MinecraftServer s, String n) {
        class_2995 b = s.method_3845();
        class_266 o = b.method_1165(n);
        // The objective is only created when missing; an existing one with the same name is
        // reused.
        if (o == null)
            o = b.method_1168(n, class_274.field_1468,
                    class_2561.method_43470(n),
                    class_274.class_275.field_1472);
        return o;
    }

    static void put(MinecraftServer s, class_3222 p, String n, int v) {
        // objective() runs on every write, so an objective removed while the server runs is
        // created again.
        s.method_3845().method_1180(p.method_5820(), objective(s, n)).method_1128(v);
    }

    static void warn(String where, Throwable e) {
        // warned is never reset, so only the first failure in a server's run is logged.
        if (!warned) { warned = true;
            LOG.warn("Goblin dodge (" + where + ") failed; the hit is left alone", e); }
    }
    static final Logger LOG = LoggerFactory.getLogger("Grimwake");

    // ---- test hooks --------------------------------------------------------

    /** {rolls, dodges, chained, shoves stopped, rushTook, seenMixin, seenEvent}. */
    public static int[] statsForTests(class_1657 p) {
        D d = M.get(p.method_5667());
        return d == null ? new int[]{0, 0, 0, shovesStopped, 0, 0, 0}
                : new int[]{d.rolls, d.dodges, d.chained, shovesStopped, d.rushTook, d.seenMixin, d.seenEvent};
    }

    static int dodgesOf(class_1657 p) {
        D d = M.get(p.method_5667());
        return d == null ? 0 : d.dodges;
    }

    /** Fresh state for the player and the shove counter reset. */
    public static void resetForTests(class_1657 p) {
        // This replaces the state instead of clearing it, so every counter and mark starts fresh.
        M.put(p.method_5667(), new D());
        shovesStopped = 0;
    }

    /** Opens the cooldown, keeping every counter. */
    public static void cooldownResetForTests(class_1657 p) {
        D d = M.get(p.method_5667());
        // This restores the same far-past value a new D starts with.
        if (d != null) d.lastDodge = Integer.MIN_VALUE / 2;
    }

    /** The next admitted hit is taken as a dodge regardless of the roll. */
    public static void forceNextForTests(class_1657 p) {
        M.computeIfAbsent(p.method_5667(), k -> new D()).forceNext = true;
    }

    /** Pops currently tracked. */
    public static int popsForTests() {
        return POPS.size();
    }

    /** Would a sidestep along this heading be taken? */
    public static boolean safe(class_1657 p, double ux, double uz) {
        return push(p, ux, uz) > 0;
    }

    /** {speed, distance, friction} along this heading. */
    public static double[] planForTests(class_1657 p, double ux, double uz) {
        class_1937 w = p.method_37908();
        double v = push(p, ux, uz);
        return new double[]{v, v > 0 ? slide(w, p, ux, uz, v) : 0, friction(w, p, 0, 0, true)};
    }
}
