/*
 * Turns mob kills into stat points for a player by accumulating "marks", where 1000 marks make one
 * point. compute() builds a per-type spawn-weight share table from every biome, classifies each
 * catalog species into a Tier, and scales kills per point by species count. onDeath() ties the
 * pieces together: it lazily computes the tables, seeds the player's Hunt from journal and
 * advancement history, checks spawn tags and the in-memory RECENT windows, then passes the
 * resulting marks to credit(). TIERS, SHARE, species, perPoint and RECENT are static and shared by
 * every player, and reset() clears all of them.
 */
package dev.prince.grimwake.hunterfix;

import dev.prince.grimwake.HunterBestiaryJournal;
import dev.prince.grimwake.HunterRain;
import dev.prince.grimwake.blacksmith.BlacksmithSoulSummons;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1321;
import net.minecraft.class_161;
import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3730;
import net.minecraft.class_5134;
import net.minecraft.class_5135;
import net.minecraft.class_5483;
import net.minecraft.class_5761;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class HunterProgression {
    private HunterProgression() {
    }

    /**
     * Reward band of a mob type: label is shown in chat, factor is multiplied by perPoint to get
     * kills per point, and color is the RGB used for that band's chat text.
     */
    public enum Tier {
        COMMON("common", 3.5, 0xB9C7A0),
        UNCOMMON("uncommon", 1.2, 0x8FC3E8),
        RARE("rare", 0.35, 0xE0B65A),
        /**
         * A factor of 0 is never read, because killsPerPoint returns 1 for BOSS before using the
         * factor.
         */
        BOSS("boss", 0, 0xE06A5A);

        public final String label;
        final double factor;

        public final int color;

        Tier(String label, double factor, int color) {
            this.label = label;
            this.factor = factor;
            this.color = color;
        }
    }

    /**
     * Filled by compute() for catalog species only; tier() classifies any other type on the fly
     * without caching it.
     */
    static final Map<class_1299<?>, Tier> TIERS = new HashMap<>();
    /**
     * Sum over biomes and spawn groups of a type's fraction of the group's spawn weight; types
     * absent from every spawn list have no entry and read as 0.
     */
    static final Map<class_1299<?>, Double> SHARE = new HashMap<>();
    static int species = 0;
    /**
     * Catalog species per stat point, never below 1; with 300 species this is 300 / 120 = 2.5.
     */
    static double perPoint = 1;

    private static final class_6862<class_1299<?>> BOSSES = class_6862.method_40092(class_7924.field_41266,
            new class_2960("c", "bosses"));

    /**
     * Rebuilds both tables from scratch; if the catalog lookup fails, species becomes 0 and
     * onDeath and report will call this again on their next run.
     */
    public static void compute(MinecraftServer server) {
        TIERS.clear();
        SHARE.clear();
        List<HunterBestiaryJournal.Species> catalog;
        try {
            catalog = HunterBestiaryJournal.catalog(server);
        } catch (RuntimeException | LinkageError ignored) {
            catalog = List.of();
        }
        species = catalog.size();
        // The divisor 120 is the same count as UPGRADES, so the whole catalog fills 120 points
        // through discovery.
        perPoint = Math.max(1, species / 120.0);
        try {
            // Sum each mob's share of the spawn weight in every biome and spawn group
            class_2378<class_1959> biomes = server.method_30611().method_30530(class_7924.field_41236);
            for (class_1959 b : biomes) {
                class_5483 s = b.method_30966();
                for (class_1311 g : class_1311.values()) {
                    List<class_5483.class_1964> entries = s.method_31004(g).method_34994();
                    int total = 0;
                    for (class_5483.class_1964 e : entries)
                        total += e.method_34979().method_34976();
                    // A spawn group with no weight is skipped so the division below never divides
                    // by zero.
                    if (total <= 0)
                        continue;
                    // Example: weights 100 and 25 give 0.8 and 0.2; a type with 0.8 in three
                    // biomes ends with a share of 2.4.
                    for (class_5483.class_1964 e : entries)
                        SHARE.merge(e.field_9389, (double) e.method_34979().method_34976() / total, Double::sum);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Classification runs after SHARE is filled, because classify reads it.
        for (HunterBestiaryJournal.Species sp : catalog)
            TIERS.put(sp.type(), classify(sp.type()));
        HunterFix.LOG.info("Hunter progression: {}; tiers {}", scaleForTests(), tierCountsForTests());
    }

    /**
     * Also drops every player's kill windows in RECENT, which exist only in memory.
     */
    public static void reset() {
        TIERS.clear();
        SHARE.clear();
        species = 0;
        perPoint = 1;
        RECENT.clear();
    }

    /**
     * Uses the class_5134.field_23716 attribute when class_5135.method_26875 accepts the type, and
     * otherwise or on any error falls back to 20.
     */
    static double maxHealth(class_1299<?> type) {
        try {
            @SuppressWarnings("unchecked")
            class_1299<? extends class_1309> living = (class_1299<? extends class_1309>) type;
            return class_5135.method_26875(living)
                    ? class_5135.method_26873(living).method_26862(class_5134.field_23716)
                    : 20;
        } catch (RuntimeException | LinkageError ignored) {
            return 20;
        }
    }

    /**
     * Boss status comes first: any of four listed types, any member of the c:bosses tag, or at
     * least 150 health in spawn group field_6302.
     */
    static Tier classify(class_1299<?> type) {
        double hp = maxHealth(type);
        if (type == class_1299.field_6116 || type == class_1299.field_6119 || type == class_1299.field_38095
                || type == class_1299.field_6086 || type.method_20210(BOSSES)
                || (hp >= 150 && type.method_5891() == class_1311.field_6302))
            return Tier.BOSS;
        double share = SHARE.getOrDefault(type, 0.0);
        // Share thresholds: 1.5 or more is COMMON (1.0 is enough in group field_6294), 0.5 or more
        // is UNCOMMON, and anything lower is RARE.
        Tier t = share >= 1.5 || (type.method_5891() == class_1311.field_6294 && share >= 1.0) ? Tier.COMMON
                : share >= 0.5 ? Tier.UNCOMMON : Tier.RARE;
        // A share of exactly 0 means the type never appeared in a spawn list, and it is paid as
        // UNCOMMON instead of RARE.
        if (t == Tier.RARE && share <= 0)
            t = Tier.UNCOMMON;
        // Tough mobs with at least 60 health are raised out of COMMON even when they spawn often.
        if (t == Tier.COMMON && hp >= 60)
            t = Tier.UNCOMMON;
        return t;
    }

    /**
     * Spawn tags written onto a mob by markSpawn and markBred and read back in onDeath through
     * method_5752.
     */
    public static final String NO_CREDIT = "grimwake.hunt_farmed";

    public static final String COMMON_ONLY = "grimwake.hunt_event";

    /**
     * Length in server ticks (method_3780) of each fatigue window used by tired and packTired.
     */
    public static final int WINDOW = 36000;

    /**
     * Marks allowed in one window across all species before packTired starts halving, which is
     * about three points.
     */
    public static final int PACK_BUDGET = 3000;

    static final String ALL = "*";

    /**
     * Runs only on the server side; the first group of spawn reasons makes a kill worth nothing,
     * and the second caps it at the COMMON rate.
     */
    public static void markSpawn(class_1308 mob, class_3730 reason) {
        if (reason == null || mob.method_37908().field_9236)
            return;
        switch (reason) {
            case field_16469, field_16471, field_16463, field_16466, field_16465, field_16470, field_16473:
                mob.method_5780(NO_CREDIT);
                break;
            case field_16467, field_16527:
                mob.method_5780(COMMON_ONLY);
                break;
            default:
                break;
        }
    }

    public static void markBred(class_1297 e) {
        if (e instanceof class_1308 m && !m.method_37908().field_9236)
            m.method_5780(NO_CREDIT);
    }

    /**
     * Per player UUID, keyed by species id or ALL, holding {count, window start tick}.
     */
    private static final Map<UUID, Map<String, long[]>> RECENT = new HashMap<>();

    // Counts a player's kills of one species within WINDOW ticks; returns how often the reward is halved
    static int tired(class_3222 p, String species, int perPoint) {
        long now = p.method_5682().method_3780();
        long[] w = RECENT.computeIfAbsent(p.method_5667(), k -> new HashMap<>())
                .computeIfAbsent(species, k -> new long[]{0, now});
        // A window is fixed from its first kill, not sliding, and it restarts if the tick counter
        // moved backwards.
        if (now - w[1] >= WINDOW || now < w[1]) {
            w[0] = 0;
            w[1] = now;
        }
        // With perPoint 20, kills 1–20 have 0 halvings, kill 21 has 1 and kill 41 has 2; the cap
        // of 30 keeps later shift counts under Java's 32-bit wraparound.
        int halvings = (int) Math.min(30, w[0] / Math.max(1, perPoint));
        w[0] += 1;
        return halvings;
    }

    // Same as tired, but over the marks of all kills together
    static int packTired(class_3222 p, int marks) {
        long now = p.method_5682().method_3780();
        long[] w = RECENT.computeIfAbsent(p.method_5667(), k -> new HashMap<>())
                .computeIfAbsent(ALL, k -> new long[]{0, now});
        if (now - w[1] >= WINDOW || now < w[1]) {
            w[0] = 0;
            w[1] = now;
        }
        // The count is read before this kill's marks are added, so the kill that crosses 3000 is
        // still paid in full.
        int halvings = (int) Math.min(30, w[0] / PACK_BUDGET);
        w[0] += Math.max(0, marks);
        return halvings;
    }

    public static Tier tier(class_1299<?> type) {
        Tier t = TIERS.get(type);
        return t != null ? t : classify(type);
    }

    /**
     * Minimum kills per point, indexed by Tier ordinal: COMMON 20, UNCOMMON 6, RARE 2, BOSS 1.
     */
    static final int[] FLOOR = {20, 6, 2, 1};

    /**
     * With perPoint 20: COMMON is max(20, 70) = 70, UNCOMMON is max(6, 24) = 24 and RARE is max(2,
     * 7) = 7; with perPoint 2.5 all three sit at their floors.
     */
    public static int killsPerPoint(Tier t) {
        return t == Tier.BOSS ? 1
                : Math.max(FLOOR[t.ordinal()], (int) Math.round(t.factor * perPoint));
    }

    /**
     * Integer division means kills times marks can fall slightly short of 1000; for example, 24
     * kills per point gives 41 marks each, or 984 in total.
     */
    static int killMarks(Tier t) {
        return Math.max(1, 1000 / killsPerPoint(t));
    }

    /**
     * With perPoint 2.5, a first kill of a new species adds 400 marks.
     */
    static int discoveryMarks() {
        return Math.max(1, (int) Math.round(1000.0 / perPoint));
    }

    /**
     * Runs once per Hunt, marking every species the journal already lists as slain as credited so
     * none pays discovery twice, and keeping the larger of the stored and legacy species counts.
     */
    public static void seed(class_3222 p, HunterFixState.Hunt h) {
        if (h.seeded)
            return;
        try {
            for (HunterBestiaryJournal.Species s : HunterBestiaryJournal.catalog(p.method_5682()))
                if (HunterBestiaryJournal.slain(p, s.id()))
                    h.credited.add(s.id().toString());
        } catch (RuntimeException | LinkageError ignored) {
        }
        h.seedSpecies = Math.max(h.seedSpecies, oldAwardSpecies(p));
        h.seeded = true;
        HunterFixState.get(p.method_5682()).method_80();
    }

    /**
     * Counts completed advancements under hunter:slain/... and takes the larger of that count and
     * the ht.slain score, with negative scores read as 0.
     */
    static int oldAwardSpecies(class_3222 p) {
        int done = 0;
        try {
            for (class_161 a : p.method_5682().method_3851().method_12893()) {
                class_2960 id = a.method_688();
                if ("hunter".equals(id.method_12836()) && id.method_12832().startsWith("slain/")
                        && p.method_14236().method_12882(a).method_740())
                    done++;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return Math.max(done, Math.max(0, score(p, "ht.slain")));
    }

    /**
     * Calls the journal's private three-argument safe through a Method cached in the field below;
     * if the lookup or call fails, it falls back to requiring the same world, no class_1321 for
     * which method_6181 is true, and no ht.pet tag.
     */
    static boolean safe(class_3222 p, class_1309 mob) {
        try {
            if (safe == null) {
                safe = HunterBestiaryJournal.class.getDeclaredMethod("safe", class_3222.class, class_1309.class,
                        boolean.class);
                safe.setAccessible(true);
            }
            return Boolean.TRUE.equals(safe.invoke(null, p, mob, true));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return mob.method_37908() == p.method_37908()
                    && (!(mob instanceof class_1321 t) || !t.method_6181())
                    && !mob.method_5752().contains("ht.pet");
        }
    }

    private static Method safe;

    public static void onDeath(class_1309 victim, class_1282 source) {
        if (!(victim instanceof class_1308 mob))
            return;
        class_3222 p = HunterFixHelpers.creditedPlayer(victim, source);
        if (p == null || !HunterRain.eligible(p))
            return;
        // Mobs that BlacksmithSoulSummons reports as active give nothing at all, not even
        // discovery.
        if (BlacksmithSoulSummons.active(mob) != null)
            return;
        if (!safe(p, victim))
            return;
        if (species == 0)
            compute(p.method_5682());
        HunterFixState st = HunterFixState.get(p.method_5682());
        HunterFixState.Hunt h = st.hunt(p.method_5667());
        boolean wasSeeded = h.seeded;
        seed(p, h);
        class_2960 id = class_7923.field_41177.method_10221(victim.method_5864());
        // When this kill is the one that triggers seeding, its own species is removed again, so
        // the kill still counts as a new species even if the journal already lists it.
        if (!wasSeeded)
            h.credited.remove(id.toString());
        Tier t = tier(victim.method_5864());
        boolean fresh = h.credited.add(id.toString());
        boolean farmed = victim.method_5752().contains(NO_CREDIT)
                || (victim instanceof class_5761 b && b.method_6453());
        // A mob with the COMMON_ONLY tag is paid at the COMMON rate unless its tier is already
        // COMMON.
        Tier paid = victim.method_5752().contains(COMMON_ONLY) && t != Tier.COMMON ? Tier.COMMON : t;
        // Farmed kills skip the per-species window entirely, so they do not use up fatigue.
        int halvings = farmed ? 0 : tired(p, id.toString(), killsPerPoint(paid));
        int kill = !farmed && halvings < 30 ? killMarks(paid) >> halvings : 0;
        // The pack window only sees marks that survived per-species halving, and zero-mark kills
        // never reach it.
        int pack = kill > 0 ? packTired(p, kill) : 0;
        kill = pack >= 30 ? 0 : kill >> pack;
        // Discovery marks are added even to farmed kills, so the first kill of a species always
        // pays discovery.
        int add = kill + (fresh ? discoveryMarks() : 0);
        credit(p, h, add);
        h.kills++;
        st.method_80();
        lastKillForTests = kill;
        lastPackForTests = pack;
        String name = victim.method_5864().method_5897().getString();
        // Percent toward the next point, read after credit() has removed any full thousands.
        int pct = h.marks / 10;
        // Shown shift values stop at 20 so that 1L << n stays a small readable divisor, although
        // the real halving can go up to 30.
        String rate = farmed ? "farmed, bred or summoned: no hunt credit"
                : (paid != t ? "raid or patrol, " : t.label + ", ") + killsPerPoint(paid) + " per point"
                        + (halvings > 0 ? " · tired x1/" + (1L << Math.min(halvings, 20)) : "")
                        + (pack > 0 ? " · hunted out x1/" + (1L << Math.min(pack, 20)) : "");
        if (fresh) {
            p.method_7353(class_2561.method_43470("New quarry: " + name + " · ")
                    .method_27694(s -> s.method_36139(0xD3ECA6))
                    .method_10852(class_2561.method_43470(t.label)
                            .method_27694(s -> s.method_36139(t.color)))
                    .method_10852(class_2561.method_43470(" · hunt meter " + pct + "%")
                            .method_27694(s -> s.method_36139(0xD3ECA6))), false);
        } else
            p.method_7353(class_2561.method_43470("Hunt · " + name + " ")
                    .method_27694(s -> s.method_36139(0xCABF9E))
                    .method_10852(class_2561.method_43470("(" + rate + ")")
                            .method_27694(s -> s.method_36139(farmed ? 0x8F8A7E : paid.color)))
                    .method_10852(class_2561.method_43470(" · " + pct + "%")
                            .method_27694(s -> s.method_36139(0xF1E2C4))),
                    true);
    }

    /**
     * Example: 950 stored marks plus 400 give one point, and 350 marks carry over.
     */
    public static int credit(class_3222 p, HunterFixState.Hunt h, int marks) {
        if (marks <= 0)
            return 0;
        h.marks += marks;
        int points = h.marks / 1000;
        h.marks %= 1000;
        if (points > 0) {
            // addPoints does nothing when the ht.points objective is missing, but h.paid and the
            // chat message still count the points.
            addPoints(p, points);
            h.paid += points;
            p.method_7353(class_2561.method_43470(
                    "Hunt point" + (points > 1 ? "s" : "") + " earned · +" + points + " stat point"
                            + (points > 1 ? "s" : "") + ". Points ready: " + score(p, "ht.points"))
                    .method_27694(s -> s.method_36139(0xD3ECA6)), false);
            p.method_51469().method_8396(null, p.method_24515(), class_3417.field_14627,
                    class_3419.field_15248, 0.6f, 0.8f);
        }
        return points;
    }

    /**
     * Returns 0 when the objective does not exist or the player has no score in it.
     */
    static int score(class_3222 p, String objective) {
        class_269 sb = p.method_7327();
        class_266 o = sb.method_1170(objective);
        return o != null && sb.method_1183(p.method_5820(), o) ? sb.method_1180(p.method_5820(), o).method_1126() : 0;
    }

    static void addPoints(class_3222 p, int n) {
        class_269 sb = p.method_7327();
        class_266 o = sb.method_1170("ht.points");
        if (o == null)
            return;
        sb.method_1180(p.method_5820(), o).method_1124(n);
    }

    /**
     * Makes sure tables and seeding are ready before reporting, then sends the meter, the scale,
     * the kill rates per tier, the farm rules and the totals, and returns 1.
     */
    public static int report(class_3222 p) {
        if (species == 0)
            compute(p.method_5682());
        HunterFixState.Hunt h = HunterFixState.get(p.method_5682()).hunt(p.method_5667());
        seed(p, h);
        p.method_7353(class_2561
                .method_43470("HUNT METER · " + (h.marks / 10) + "% toward the next stat point · points ready: "
                        + score(p, "ht.points"))
                .method_27694(s -> s.method_36139(0xF1E2C4).method_10982(true)), false);
        p.method_7353(class_2561.method_43470("This pack has " + species
                + " creature species for 120 stat upgrades: " + String.format(Locale.ROOT, "%.1f", perPoint)
                + " new species fill one point.")
                .method_27694(s -> s.method_36139(0xCABF9E)), false);
        p.method_7353(class_2561.method_43470("Kills per point after the first: ")
                .method_27694(s -> s.method_36139(0xCABF9E))
                .method_10852(class_2561.method_43470("common " + killsPerPoint(Tier.COMMON))
                        .method_27694(s -> s.method_36139(Tier.COMMON.color)))
                .method_10852(class_2561.method_43470(" · ").method_27694(s -> s.method_36139(0x8F8A7E)))
                .method_10852(class_2561.method_43470("uncommon " + killsPerPoint(Tier.UNCOMMON))
                        .method_27694(s -> s.method_36139(Tier.UNCOMMON.color)))
                .method_10852(class_2561.method_43470(" · ").method_27694(s -> s.method_36139(0x8F8A7E)))
                .method_10852(class_2561.method_43470("rare " + killsPerPoint(Tier.RARE))
                        .method_27694(s -> s.method_36139(Tier.RARE.color)))
                .method_10852(class_2561.method_43470(" · ").method_27694(s -> s.method_36139(0x8F8A7E)))
                .method_10852(class_2561.method_43470("boss 1")
                        .method_27694(s -> s.method_36139(Tier.BOSS.color))),
                false);
        p.method_7353(class_2561.method_43470(
                "Farms: bred, hatched, spawner, spawn-egg, bucket and summoned creatures give no kill credit (a new species' first kill still counts); raids and patrols pay the common rate at most. Within 30 minutes one species pays in full for one point's worth of kills, and all kills together for about 3 points; then half, then a quarter...")
                .method_27694(s -> s.method_36139(0x8F8A7E)), false);
        p.method_7353(class_2561
                .method_43470("Species hunted: " + h.credited.size() + " / " + species + " · kills counted: " + h.kills)
                .method_27694(s -> s.method_36139(0xCABF9E)), false);
        return 1;
    }

    /**
     * Sums up the current scale in one line; compute() also writes this line to the log.
     */
    public static String scaleForTests() {
        return species + " species, " + String.format(Locale.ROOT, "%.3f", perPoint) + " per point, kills per point "
                + killsPerPoint(Tier.COMMON) + "/" + killsPerPoint(Tier.UNCOMMON) + "/" + killsPerPoint(Tier.RARE)
                + "/1";
    }

    public static String tierForTests(String id) {
        class_1299<?> t = (class_1299<?>) class_7923.field_41177.method_10223(new class_2960(id));
        return tier(t).label + " (share " + String.format(Locale.ROOT, "%.2f", SHARE.getOrDefault(t, 0.0))
                + ", hp " + (int) maxHealth(t) + ")";
    }

    public static String tierCountsForTests() {
        int[] n = new int[4];
        for (Tier t : TIERS.values())
            n[t.ordinal()]++;
        return "common " + n[0] + ", uncommon " + n[1] + ", rare " + n[2] + ", boss " + n[3];
    }

    public static int marksForTests(class_3222 p) {
        return HunterFixState.get(p.method_5682()).hunt(p.method_5667()).marks;
    }

    public static void resetRecentForTests(class_3222 p) {
        RECENT.remove(p.method_5667());
    }

    /**
     * Sets the player's pack window to raw marks starting at the current tick, so a test can push
     * packTired past its budget.
     */
    public static void packSetForTests(class_3222 p, long raw) {
        RECENT.computeIfAbsent(p.method_5667(), k -> new HashMap<>())
                .put(ALL, new long[]{raw, p.method_5682().method_3780()});
    }

    public static int seedSpeciesForTests(class_3222 p) {
        return HunterFixState.get(p.method_5682()).hunt(p.method_5667()).seedSpecies;
    }

    public static int oldAwardForTests(class_3222 p) {
        return oldAwardSpecies(p);
    }

    /**
     * Set by onDeath to the kill marks after pack halving and to the pack halving count.
     */
    public static int lastKillForTests = 0, lastPackForTests = 0;

    public static final int UPGRADES = 120;

    /**
     * Reads from a HashMap, so which entries appear within max is not in a fixed order.
     */
    public static List<String> sampleTiersForTests(int max) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<class_1299<?>, Tier> e : TIERS.entrySet()) {
            if (out.size() >= max)
                break;
            out.add(String.valueOf(class_7923.field_41177.method_10221(e.getKey())) + "=" + e.getValue().label);
        }
        return out;
    }
}
