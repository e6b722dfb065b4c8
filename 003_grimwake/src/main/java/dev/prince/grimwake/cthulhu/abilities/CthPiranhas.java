package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.cthulhu.CthulhuAllies;
import dev.prince.grimwake.cthulhu.CthulhuDamage;
import dev.prince.grimwake.cthulhu.CthulhuScale;
import dev.prince.grimwake.cthulhu.CthulhuStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1536;
import net.minecraft.class_1676;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4048;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Eldritch piranhas. FRENZY summons a school of up to {@link #CAP} piranhas around the owner; pressing it again
 * while a school is out sends them at the aimed creature. Without an order, idle piranhas eat projectiles heading
 * toward the owner and bite whatever recently struck the owner. Each bite heals the owner.
 */
public final class CthPiranhas {

    public static class_1299<CthPiranha> TYPE;

    /** How long a summoned piranha lives on its own before fading. */
    public static final int LIFE = 800;
    /** How long an aimed swarm lasts before it forgets the target. */
    public static final int AGGRO = 240;
    /** Max piranhas an owner can keep at once. */
    public static final int CAP = 12;
    /** Piranhas an un-upgraded summon brings. */
    public static final int BASE = 8;
    /** Server-wide ceiling on live piranhas. */
    public static final int SERVER_CAP = 64;
    /** Base swarm radius in blocks. */
    public static final int RANGE = 24;
    public static final double HEAL_CAP = 5.0;
    public static final double SOFT = 0.15;

    /**
     * target is stored as a UUID and resolved on each lookup; until is an absolute server tick.
     */
    private static final class Swarm { java.util.UUID target; int until; }

    /** How many piranhas a frenzy brings, clamped between {@link #BASE} and {@link #CAP}. */
    public static int fishFor(double v, int schoolLevel) {
        // For example, v = 1.5 and schoolLevel 6 give 8 + floor(0.5/0.25) + 6/3 = 12. v at or
        // below 1 adds nothing, and a negative level counts as 0.
        int n = BASE + (int) Math.floor(Math.max(0, v - 1) / 0.25) + Math.max(0, schoolLevel) / 3;
        return Math.max(BASE, Math.min(CAP, n));
    }
    /** Live piranhas by owner. */
    private static final Map<UUID, List<CthPiranha>> BY = new HashMap<>();
    /** Each owner's current aimed target. */
    private static final Map<UUID, Swarm> SWARM = new HashMap<>();
    /** Per-owner bite School, always uncapped. */
    private static final Map<UUID, CthPower.Cast> SCHOOL = new HashMap<>();
    /** Recent {attacker, owner} pairs for passive retaliation; at most 16 queued. */
    private static final ArrayDeque<UUID[]> HITS = new ArrayDeque<>();
    /** When each owner's school last bit each foe — a foe is passively re-bitten at most every 10 ticks. */
    private static final Map<UUID, Map<UUID, Integer>> LAST_BITE = new HashMap<>();

    /** Per-owner heal budget that bites drain and that refills over time up to the current cap. */
    private static final Map<UUID, double[]> BUDGET = new HashMap<>();   // {remaining, lastGameTime}

    // ---- stats ----
    /** Bites landed through {@link #fed}. */
    public static long bites;
    public static long passiveEats, passiveBites;
    public static double totalDealt, totalHealed;
    /** The most recent bite heal. */
    public static double lastHeal;
    public static final int REACH = 5;
    public static final double EAT_RANGE = 4.5;

    private CthPiranhas() {}

    public static void init() {
        // TYPE stays null until this runs, and summon dereferences it.
        TYPE = class_2378.method_10230(class_7923.field_41177, new class_2960("grimwake_reborn", "cth_piranha"),
                FabricEntityTypeBuilder.create(class_1311.field_17715, CthPiranha::new)
                        .dimensions(class_4048.method_18385(0.5f, 0.4f)).fireImmune()
                        .trackRangeBlocks(64).trackedUpdateRate(1).build());
        FabricDefaultAttributeRegistry.register(TYPE, CthPiranha.attributes());
    }

    /** The owner's live piranhas, with dead or removed ones pruned. */
    public static List<CthPiranha> of(UUID owner) {
        List<CthPiranha> l = BY.get(owner);
        if (l == null) return List.of();
        // This prunes the stored list in place and returns that list, not a copy. An owner with no
        // entry gets an immutable empty list, which must not be added to.
        l.removeIf(e -> e.method_31481() || !e.method_5805());
        return l;
    }

    public static int countFor(UUID owner) { return of(owner).size(); }

    static int total() {
        int n = 0;
        for (List<CthPiranha> l : BY.values()) n += l.size();
        return n;
    }

    /** Assign spread slots so a school circles instead of stacking. */
    static void reslot(List<CthPiranha> list) {
        int i = 0, n = list.size();
        for (CthPiranha e : list) { e.slot = i++; e.count = n; }
    }

    /** Drop one piranha from its owner's school, then re-spread the survivors. */
    static void unregister(CthPiranha e) {
        List<CthPiranha> l = BY.get(e.ownerUuid());
        // Survivors are re-spread only when the fish was actually in the list.
        if (l != null && l.remove(e)) reslot(l);
    }

    /** Tests. */
    public static int activeForTests() { return total(); }
    public static java.util.UUID targetForTests(java.util.UUID owner) {
        Swarm s = SWARM.get(owner);
        return s == null ? null : s.target;
    }
    public static int aggroLeftForTests(net.minecraft.server.MinecraftServer server, java.util.UUID owner) {
        Swarm s = SWARM.get(owner);
        // The result is clamped so an expired swarm reads as 0, not a negative.
        return s == null ? 0 : Math.max(0, s.until - server.method_3780());
    }

    // ---- FRENZY ----
    /** The owner's leech level. */
    static int leech(class_3222 o) {
        return CthulhuStore.get(o.method_5682()).p(o).level(1, 0);
    }

    /** Fraction of damage past the heal budget that still heals, by leech level. */
    public static double overCapRatio(int lvl) {
        // The level is clamped to 0–10, and the result never exceeds leechOverMax.
        return Math.min(CthPower.leechOverMax, 0.15 + CthPower.leechOverStep * Math.max(0, Math.min(10, lvl)));
    }
    /** How much wider the heal cap is at this leech level. */
    public static double capFactor(int lvl) {
        // The level is clamped to 0–10, so the factor is 1.0 at level 0.
        return 1.0 + CthPower.leechCapStep * Math.max(0, Math.min(10, lvl));
    }
    static double biteFor(class_3222 o) {
        return 1.5 * CthulhuScale.dmg(CthulhuScale.v(o)) * CthulhuAbilities.growth(o, 1, 4);
    }

    /** Execute a FRENZY press — summon a school (if none out) or send the existing one at the aim. */
    public static String cast(class_3222 p) {
        CthulhuAbilities.Def d = CthulhuAbilities.def("piranha_frenzy");
        List<CthPiranha> mine = of(p.method_5667());
        double v = CthulhuScale.v(p);
        double range = 24.0 * CthulhuScale.rad(v) * CthulhuAbilities.growth(p, 1, 2);
        class_1309 t = CthAim.target(p, range);
        if (!mine.isEmpty()) {                       // re-press = send the existing school
            // A re-press with nothing aimed costs nothing and starts no cooldown.
            if (t == null) return mine.size() + " ELDRITCH PIRANHAS FOLLOW YOU · AIM AT A CREATURE WITHIN " + (int) range + " BLOCKS TO SEND THEM";
            sendAt(p, t);
            return "";
        }
        // Summon first (so a fresh school can hunt the aim the same press).
        String why = CthulhuAbilities.refuse(p, d);
        if (why != null) return why;
        if (total() >= SERVER_CAP) return "TOO MANY ELDRITCH PIRANHAS ON THIS SERVER";
        if (!CthulhuAbilities.pay(p, d, CthulhuAbilities.cooldownFor(p, d))) return "NEEDS " + d.cost() + " ABYSS";
        summon(p, fishFor(v, CthulhuStore.get(p.method_5682()).p(p).level(1, 3)));
        // Sending right after summoning lets a fresh school hunt the aim on the same press.
        if (t != null) sendAt(p, t);
        return "";
    }

    /** Spawn {@code n} fish around the owner with a dark-water poof. Returns how many actually spawned. */
    public static int summon(class_3222 p, int n) {
        class_3218 world = p.method_51469();
        List<CthPiranha> list = BY.computeIfAbsent(p.method_5667(), k -> new ArrayList<>());
        // The School is replaced only when no fish remain after pruning.
        list.removeIf(e -> e.method_31481());
        if (list.isEmpty()) SCHOOL.put(p.method_5667(), uncappedSchool(p));
        int made = 0;
        // The loop stops at the owner's CAP or at SERVER_CAP. total() counts the stored lists, and
        // tick prunes other owners' lists only every 20 ticks.
        for (int i = 0; i < n && list.size() < CAP && total() < SERVER_CAP; i++) {
            CthPiranha e = TYPE.method_5883(world);
            if (e == null) break;
            e.bindOwner(p, LIFE);
            double ang = world.field_9229.method_43058() * Math.PI * 2;
            double r = 1.5 + world.field_9229.method_43058();
            class_243 at = p.method_19538().method_1031(Math.cos(ang) * r, 0.4 + world.field_9229.method_43058() * 1.4, Math.sin(ang) * r);
            e.method_5808(at.field_1352, at.field_1351, at.field_1350, (float) Math.toDegrees(ang), 0);
            e.method_5780("gw.cth2.piranha");
            e.method_5780("grimwake_protected");
            // Only fish that join the world are kept, but a failed spawn still uses up one of the
            // n attempts.
            if (world.method_8649(e)) { list.add(e); made++;
                world.method_14199(class_2398.field_11247, at.field_1352, at.field_1351, at.field_1350, 4, 0.15, 0.15, 0.15, 0.02);
            }
        }
        // After this, slots run from 0 to size−1 and every fish's count equals the list size.
        reslot(list);
        if (made > 0) {
            class_243 at = p.method_19538();
            world.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_14887, class_3419.field_15248, 1.2f, 1.5f);
            world.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_14876, class_3419.field_15248, 0.7f, 1.3f);
        }
        return made;
    }

    // ---- aggression ----
    /** Send the owner's school at a target for {@link #AGGRO} ticks. */
    public static void sendAt(class_3222 p, class_1309 t) {
        Swarm s = SWARM.computeIfAbsent(p.method_5667(), k -> new Swarm());
        s.target = t.method_5667();
        // until is an absolute tick, and the swarm is dropped only once the tick is past it. Sent
        // at tick 1000, it still holds at 1240 and ends at 1241.
        s.until = p.method_5682().method_3780() + AGGRO;
        p.method_51469().method_43128(null, t.method_23317(), t.method_23318(), t.method_23321(), class_3417.field_14992, class_3419.field_15251, 0.9f, 1.6f);
    }

    /** Current swarm target for this owner, or null once it expires, stops being a foe or is over 40 blocks away. */
    static class_1309 target(class_3222 o) {
        Swarm s = SWARM.get(o.method_5667());
        if (s == null) return null;
        // Every branch that returns null also deletes the swarm, so a lost target is never picked
        // up again.
        if (o.method_5682().method_3780() > s.until) { SWARM.remove(o.method_5667()); return null; }
        // The target is looked up by UUID in the owner's current world each call. It must still be
        // a foe and within 40 blocks; the squared distance is compared against 1600.
        if (o.method_37908() instanceof class_3218 w
                && w.method_14190(s.target) instanceof class_1309 l && CthAim.foe(o, l) && l.method_5858(o) <= 40.0 * 40.0) {
            return l;
        }
        SWARM.remove(o.method_5667());
        return null;
    }

    /** A piranha's bite — one tracked strike through the owner's School. Returns the dealt damage. */
    public static double bite(class_3222 o, class_1309 t) {
        if (o.method_37908() instanceof class_3218 w) {
            CthPower.Cast school = SCHOOL.computeIfAbsent(o.method_5667(), k -> uncappedSchool(o));
            double dealt = FractureCombat.hit(school, t,
                    CthulhuDamage.of(w, CthulhuDamage.PIRANHA, o), biteFor(o, t));
            fed(o, t, dealt);
            return dealt;
        }
        return 0.0;
    }

    /** Test-only: the owner's current bite School. */
    public static CthPower.Cast schoolForTests(java.util.UUID owner) {
        return SCHOOL.get(owner);
    }

    /** Bite bookkeeping: tally the damage and heal the owner. Damage within the owner's heal budget heals in
     * full; the rest heals at {@link #overCapRatio}. The budget refills by its cap every 20 ticks. */
    static void fed(class_3222 o, class_1309 victim, double dealt) {
        bites++;
        if (dealt <= 0) return;
        totalDealt += dealt;
        int now = o.method_5682().method_3780();
        int leech = leech(o);
        double cap = 5.0 * CthulhuScale.dmg(CthulhuScale.v(o)) * CthulhuAbilities.growth(o, 1, 1) * capFactor(leech);
        // The first bite of an owner finds the budget full.
        double[] b = BUDGET.computeIfAbsent(o.method_5667(), k -> new double[]{cap, now});
        // The budget refills at a rate of one cap per 20 ticks, never above the cap. With cap 10,
        // 2 left and 10 ticks since the last bite, it becomes min(10, 2 + 10·10/20) = 7. The cap
        // is recomputed on every bite, so a lower cap also clamps what is left.
        b[0] = Math.min(cap, b[0] + cap * Math.max(0, now - b[1]) / 20.0);
        b[1] = now;
        double full = Math.min(dealt, b[0]);
        b[0] -= full;
        // Continuing that example, a 9-damage bite takes 7 from the budget and heals 7 +
        // 2·overCapRatio(leech).
        double heal = full + (dealt - full) * overCapRatio(leech);
        lastHeal = heal;
        // lastHeal still records the computed heal when it is skipped here.
        if (heal <= 0.001 || !o.method_5805()) return;
        float hp = o.method_6032();
        o.method_6025((float) heal);
        // At full health this adds 0.
        totalHealed += Math.max(0f, o.method_6032() - hp);   // what was actually applied
    }

    // ---- passive eating + biting ----
    /** Entity types piranhas passively eat besides projectiles. */
    static final class_6862<class_1299<?>> EATS = class_6862.method_40092(class_7924.field_41266,
            new class_2960("cthulhu", "ward_eats"));

    /** A moving projectile (or tagged entity) within {@link #EAT_RANGE} of the owner, heading toward them and not
     *  fired by the owner or an ally. Fishing bobbers are never eaten. */
    static boolean eatable(class_3222 p, class_1297 e, class_243 mid) {
        if (e == p || e.method_31481() || e instanceof class_1536) return false;
        if (!(e instanceof class_1676 || e.method_5864().method_20210(EATS))) return false;
        if (e.method_5707(mid) > EAT_RANGE * EAT_RANGE) return false;   // out of reach
        class_243 vel = e.method_18798();
        // A squared speed of 0.01 is a speed of 0.1 blocks per tick.
        if (vel.method_1027() < 0.01) return false;            // stationary
        if (e instanceof class_1676 pr) {                      // the owner's/allies' shots are left alone
            class_1297 o = pr.method_24921();
            if (o != null && (o == p || CthulhuAllies.isAlly(p, o))) return false;
        }
        // A positive dot product means the velocity has a component toward the owner's middle.
        return vel.method_1026(mid.method_1020(e.method_19538())) > 0;   // only what's travelling toward the owner
    }

    static void passive(net.minecraft.server.MinecraftServer server) {
        // With no owners, stale hits are cleared so they cannot pile up.
        if (BY.isEmpty()) { HITS.clear(); return; }
        int now = server.method_3780();
        for (var en : BY.entrySet()) {
            class_3222 o = server.method_3760().method_14602(en.getKey());
            if (o == null || !o.method_5805() || !(o.method_37908() instanceof class_3218 w)) continue;
            // Besides the check, this call clears an expired or invalid swarm.
            if (target(o) != null) {                  // aimed swarm: drop pending hits without answering them
                HITS.removeIf(h -> h[1].equals(en.getKey()));
                continue;
            }
            List<CthPiranha> idle = new ArrayList<>();
            // Only fish bound to this exact player object count as idle.
            for (CthPiranha f : en.getValue()) if (!f.isDecoy() && f.method_5805() && !f.method_31481() && f.owner() == o) idle.add(f);
            if (idle.isEmpty()) {
                HITS.removeIf(h -> h[1].equals(en.getKey()));
                continue;
            }
            // Eat projectiles closing in on the owner, nearest ready fish first.
            boolean ready = false;
            for (CthPiranha f : idle) if (f.field_6012 >= f.wardReady) { ready = true; break; }
            if (ready) {
                class_243 mid = o.method_19538().method_1031(0, o.method_17682() / 2.0, 0);
                // The 5-block box only gathers candidates; eatable narrows them to EAT_RANGE
                // around the owner's middle.
                List<class_1297> list = w.method_8333(o, new class_238(mid, mid).method_1014(5.0), e -> eatable(o, e, mid));
                int eaten = 0;
                for (class_1297 e : list) {
                    // This limit counts per owner.
                    if (eaten >= 3) break;             // at most three per tick
                    CthPiranha best = null; double bd = 1e18;
                    for (CthPiranha f : idle) {
                        if (f.field_6012 < f.wardReady) continue;
                        double d = f.method_5858(e); if (d < bd) { bd = d; best = f; }
                    }
                    if (best == null) break;
                    // The position is read before the entity is removed.
                    class_243 at = e.method_19538().method_1031(0, e.method_17682() * 0.5, 0);
                    e.method_31472();
                    best.wardReady = best.field_6012 + 80;   // four seconds before this fish eats again
                    lunge(best, at);
                    passiveEats++; eaten++;
                    w.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_20614, class_3419.field_15248, 0.7f, 1.5f);
                }
            }
            // Passive biting: answer whoever recently struck the owner.
            Map<UUID, Integer> last = LAST_BITE.computeIfAbsent(en.getKey(), k -> new HashMap<>());
            int bitten = 0;
            java.util.ArrayList<UUID> foes = new java.util.ArrayList<>();
            // Each attacker is answered once. All queued hits for this owner are consumed here, so
            // a foe skipped by the throttle or for lack of a ready fish is not retried.
            for (UUID[] h : HITS) if (h[1].equals(en.getKey()) && !foes.contains(h[0])) foes.add(h[0]);
            HITS.removeIf(h -> h[1].equals(en.getKey()));
            for (UUID id : foes) {
                // At most four foes per owner are bitten each tick.
                if (bitten >= 4) break;
                if (!(w.method_14190(id) instanceof class_1309 a) || !a.method_5805() || !CthAim.foe(o, a)) continue;
                Integer was = last.get(a.method_5667());
                // This is a per-owner throttle of 10 ticks for each foe.
                if (was != null && now - was < 10) continue;
                CthPiranha best = null; double bd = 1e18;
                for (CthPiranha f : idle) {
                    if (f.field_6012 < f.biteReady) continue;
                    double d = f.method_5858(a); if (d < bd) { bd = d; best = f; }
                }
                if (best == null) continue;
                // The throttle is recorded only when a fish actually bites.
                last.put(a.method_5667(), now);
                best.biteReady = best.field_6012 + 20;   // each fish bites at most once a second
                bitten++; passiveBites++;
                {
                CthPower.Cast school = SCHOOL.computeIfAbsent(o.method_5667(), k -> uncappedSchool(o));
                double dealt = CthPower.hit(school, a,
                        CthulhuDamage.of(w, CthulhuDamage.PIRANHA, o), biteFor(o, a));
                fed(o, a, dealt);
                }
                lunge(best, a.method_19538().method_1031(0, a.method_17682() * 0.55, 0));
                w.method_43128(null, a.method_23317(), a.method_23318(), a.method_23321(), class_3417.field_14992, class_3419.field_15251, 0.7f, 1.6f);
            }
        }
        lastPrune(now);
    }

    /** Every 200 ticks, drop bite-throttle entries older than 200 ticks. */
    private static void lastPrune(int now) {
        // This prune runs only on a tick where passive runs. Owner keys stay in LAST_BITE until
        // endOwner.
        if (now % 200 != 0) return;
        for (Map<UUID, Integer> m : LAST_BITE.values()) m.values().removeIf(t -> now - t > 200);
    }

    private static void lunge(CthPiranha f, class_243 at) {
        f.lungeAt(at);
    }

    /** Queue a direct attacker of a piranha owner for passive retaliation. */
    static void hurt(class_1309 victim, class_1282 src) {
        if (BY.isEmpty() || !(victim instanceof class_3222 p) || !BY.containsKey(p.method_5667())) return;
        class_1297 a = src.method_5529();   // only the attacker itself, not indirect sources
        // The attack is queued only when the attacker and the direct source are the same entity.
        if (a == null || src.method_5526() != a) return;
        // Once 16 hits are queued, further hits are dropped and older ones are kept.
        if (HITS.size() < 16) HITS.add(new UUID[]{a.method_5667(), p.method_5667()});
    }

    // ---- tick ----
    static void tick(net.minecraft.server.MinecraftServer server) {
        if (BY.isEmpty() && SWARM.isEmpty()) { HITS.clear(); return; }
        passive(server);
        // Dead and removed fish are swept only every 20 ticks.
        if (server.method_3780() % 20 != 0) return;
        java.util.Iterator<Map.Entry<UUID, List<CthPiranha>>> it = BY.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            List<CthPiranha> l = en.getValue();
            int before = l.size();
            l.removeIf(e -> e.method_31481() || !e.method_5805());
            // When a school is empty, all per-owner state except LAST_BITE is dropped. Removal
            // goes through the iterator so the loop over BY stays valid.
            if (l.isEmpty()) { it.remove(); SWARM.remove(en.getKey()); BUDGET.remove(en.getKey()); SCHOOL.remove(en.getKey()); continue; }
            if (l.size() != before) reslot(l);   // re-spread survivors so the gap closes
        }
        // Swarms of owners who no longer have fish are dropped.
        SWARM.keySet().removeIf(id -> !BY.containsKey(id));
    }

    /** End one owner's swarm: fish vanish and all per-owner state is cleared. */
    static void endOwner(UUID owner) {
        List<CthPiranha> l = BY.remove(owner);
        // Iterating a copy keeps the loop unaffected if vanish changes the list.
        if (l != null) for (CthPiranha f : List.copyOf(l)) f.vanish();
        SWARM.remove(owner);
        BUDGET.remove(owner);
        SCHOOL.remove(owner);
        LAST_BITE.remove(owner);
        HITS.removeIf(h -> h[1].equals(owner));
    }

    static void endAll() {
        // A copy of the keys is needed because endOwner removes from BY.
        for (UUID id : List.copyOf(BY.keySet())) endOwner(id);
        // This also clears state kept for owners that no longer have a BY entry.
        BY.clear(); SWARM.clear(); BUDGET.clear(); SCHOOL.clear(); LAST_BITE.clear(); HITS.clear();
    }

    /** One bite's base damage: 2 + 0.5·(level−1) + (0.010 + 0.0025·(level−1))·HP. */
    public static double balancedBite(int biteLv, double targetHp) {
        // Level 3 against 40 HP gives 2 + 1.0 + 0.015·40 = 3.6. The level is not clamped, so level
        // 0 gives 1.5 + 0.0075·HP.
        return 2.0 + 0.5 * (biteLv - 1) + (0.010 + 0.0025 * (biteLv - 1)) * targetHp;
    }

    /** A bite against this target: {@link #balancedBite} on its current health, scaled by the owner's power. */
    static double biteFor(class_3222 o, class_1309 t) {
        // The target's current health is used, so each bite shrinks as the target weakens.
        return balancedBite(CthPower.level(o), t.method_6032()) * CthulhuScale.dmg(CthulhuScale.v(o))
                * CthulhuAbilities.growth(o, 1, 4);
    }

    /** A School with both fractions at 1.0, so bites are never weakened by it. */
    static CthPower.Cast uncappedSchool(class_3222 o) {
        return new CthPower.Cast(1.0, 1.0);
    }
}
