/*
 * Runs a charm system in which worn charm armor fills a per-mob meter and, once it is full, turns
 * a nearby mob into a timed follower of the player. Once every 20 ticks, pass() scans around each
 * player, raises or decays the meters in ACC and sends each player their top meters. It then hands
 * full meters to charm(), which either delegates inside a domain or records a Follow in FOLLOW.
 * Each tick, followers() steers, drains and expires tracked followers, heals their owners and
 * syncs follower lists to clients. The server event hooks registered by init() share these static
 * maps, and clearAll() resets them when the server stops.
 */
package dev.prince.grimwake.cthulhu.charm;

import dev.prince.grimwake.cthulhu.CthulhuAllies;
import dev.prince.grimwake.cthulhu.CthulhuCharm;
import dev.prince.grimwake.cthulhu.CthulhuDamage;
import dev.prince.grimwake.cthulhu.CthulhuDomain;
import dev.prince.grimwake.cthulhu.CthulhuDomains;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1307;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1420;
import net.minecraft.class_1545;
import net.minecraft.class_1569;
import net.minecraft.class_1634;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4140;
import net.minecraft.class_4141;
import net.minecraft.class_4142;
import net.minecraft.class_4466;
import net.minecraft.class_5819;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

public final class CharmTide {

    private CharmTide() {}

    public static final String FOLLOWER = "cth_charmed_follower";
    /** Per-owner marker tag prefix; the owner's UUID without dashes follows it. */
    public static final String CHARMER = "cth_charmer_";
    /**
     * Per-mob meter: fill runs 0 to 100, seen holds the pass that last credited it, rate is the
     * largest rate credited during that pass, and owner is the player who supplied that rate.
     */
    static final class Acc { float fill; int seen; double rate; UUID owner; }
    /**
     * One tracked follower. The mob reference is swapped by onLoad when the entity reloads, until
     * is the tick at which the follower expires, teleportAt limits teleports, and guard counts
     * ticks spent in the removed state.
     */
    public static final class Follow {
        public class_1308 mob;
        public final UUID mobId, owner;
        public int until, born, teleportAt, levels, pieces, guard;
        public final boolean flier;
        Follow(class_1308 m, UUID owner, int born, int until, int levels, int pieces) {
            this.mob = m; this.mobId = m.method_5667(); this.owner = owner;
            this.born = born; this.until = until; this.levels = levels; this.pieces = pieces;
            this.flier = flier(m);
        }
    }
    static final Map<UUID, Acc> ACC = new java.util.HashMap<>();
    /**
     * Kept in insertion order, so syncFollow's cap of eight takes the oldest followers first.
     */
    static final Map<UUID, Follow> FOLLOW = new java.util.LinkedHashMap<>();
    /**
     * Maps a mob to the pass number at which CthulhuAllies.eligible rejected it, blocking retries
     * for TEAR / 20 = 10 passes.
     */
    private static final java.util.Map<UUID, Integer> NOT_ELIGIBLE = new java.util.HashMap<>();
    /**
     * Players whose last tide packet had entries, so sendTide sends an empty clearing packet only
     * once.
     */
    private static final Set<UUID> TIDE_SHOWN = new HashSet<>();
    private static int pass;
    /**
     * DECAY is the fill lost per pass without a scan, MAP_CAP bounds ACC, and TEAR is an unload
     * grace period in ticks that also sets the ineligibility cooldown through TEAR / 20.
     */
    public static final int DECAY = 10, MAP_CAP = 512, TEAR = 200;
    public static double rateBoost = 1.0;
    public static boolean autoPass = true;
    public static long charms, domeCharms, drainHits, healed100, finalHits, followerDamageEvents;
    /**
     * CharmConfig is loaded before the other charm parts initialise and before any event can run.
     * The disconnect hook releases the player's followers without the weak effect and forgets
     * their tide state.
     */
    public static void init() {
        CharmConfig.load();
        Tidebound.init();
        CharmPets.init();
        CharmVariant.init();
        ServerTickEvents.END_SERVER_TICK.register(CharmTide::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clearAll());
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(CharmTide::allowDamage);
        ServerEntityEvents.ENTITY_LOAD.register(CharmTide::onLoad);
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            releaseOwner(h.field_14140.method_5667(), false);
            TIDE_SHOWN.remove(h.field_14140.method_5667());
        });
    }

    /**
     * Resets every map and the pass counter. rateBoost, autoPass and the statistic counters are
     * left unchanged.
     */
    public static void clearAll() {
        ACC.clear();
        FOLLOW.clear();
        NOT_ELIGIBLE.clear();
        TIDE_SHOWN.clear();
        CHIME.clear();
        pass = 0;
    }
    private static void tick(MinecraftServer server) {
        int now = server.method_3780();
        // Meters advance once per 20 ticks, and only while players are online. When autoPass is
        // off, pass() must be called from elsewhere.
        if (autoPass && (now % 20) == 0 && !server.method_3760().method_14571().isEmpty()) pass(server);
        if (!FOLLOW.isEmpty()) followers(server, now);
    }

    /**
     * Each call is one meter step. Because a pass runs every 20 ticks, a rate of 100 / fillSeconds
     * fills the meter in fillSeconds passes, so a fillSeconds of 5 adds 20 per pass and the meter
     * is full after five passes.
     */
    public static void pass(MinecraftServer server) {
        pass++;
        // Chime timestamps older than 120 ticks are dropped here, matching the window that
        // followers() checks.
        if (!CHIME.isEmpty()) CHIME.values().removeIf(t -> server.method_3780() - t >= 120);
        Map<UUID, class_1308> full = new LinkedHashMap<>();
        for (class_3222 p : server.method_3760().method_14571()) {
            // A skipped player still goes through sendTide, so a bar they were shown earlier is
            // cleared.
            if (!p.method_5805() || p.method_7325()) { sendTide(p, new ArrayList<>()); continue; }
            CharmArmor.Worn w = CharmArmor.worn(p);
            if (!w.any()) { sendTide(p, new ArrayList<>()); continue; }
            double range = w.range();
            double r2 = range * range;
            List<int[]> shown = new ArrayList<>();
            for (var m : p.method_51469().method_8390(class_1308.class,
                    p.method_5829().method_1014(range), x -> hostile(p, x))) {
                // The search box is a cube, so its corners extend past the range; this
                // squared-distance check trims the result to a sphere.
                if (m.method_5858(p) > r2) continue;
                if (!usable(p, m)) continue;
                UUID id = m.method_5667();
                Acc a = ACC.computeIfAbsent(id, k -> new Acc());
                double mine = (100.0 / w.fillSeconds(m)) * rateBoost;
                // When several players reach the same mob in one pass, only the highest rate
                // counts. For example, A at 10 and then B at 25 add 10 and then 15, for 25 in
                // total, and B becomes the owner. A later, lower rate adds nothing.
                if (a.seen == pass) {
                    if (mine > a.rate) { a.fill += (float) (mine - a.rate); a.rate = mine; a.owner = p.method_5667(); }
                } else { a.seen = pass; a.rate = mine; a.owner = p.method_5667(); a.fill += (float) mine; }
                // The fill is clamped at 100. A full mob that fails to charm keeps 100 and is
                // offered again on the next pass.
                if (a.fill >= 100f) { a.fill = 100f; full.put(id, m); }
                shown.add(new int[]{m.method_5628(), Math.round(a.fill)});
            }
            sendTide(p, shown);
        }
        var it = ACC.entrySet().iterator();
        while (it.hasNext()) {
            Acc a = it.next().getValue();
            // A meter not scanned in this pass loses 10. A fill of 35 goes 25, 15, 5 and then -5,
            // so the entry is removed on the fourth pass without a scan.
            if (a.seen != pass) { a.fill -= DECAY; if (a.fill <= 0) it.remove(); }
        }
        // Above 512 entries, the lowest fills are removed until 512 remain. A removed mob that was
        // full this pass is then skipped by the a == null check below.
        if (ACC.size() > MAP_CAP) {
            var by = new java.util.ArrayList<>(ACC.entrySet());
            by.sort(java.util.Comparator.comparingDouble(e -> e.getValue().fill));
            for (int i = 0; i < by.size() - MAP_CAP; i++) ACC.remove(by.get(i).getKey());
        }
        // Stale ineligibility marks are pruned only once the map passes 256 entries. Entries that
        // are still recent are kept.
        if (NOT_ELIGIBLE.size() > 256) NOT_ELIGIBLE.values().removeIf(v -> v < pass - (TEAR / 20));
        // Each full mob is charmed on behalf of the meter's final owner, who must still be alive,
        // in the mob's world and wearing charm armor. A successful charm removes the meter.
        for (Map.Entry<UUID, class_1308> e : full.entrySet()) {
            Acc a = ACC.get(e.getKey());
            class_1308 m = e.getValue();
            if (a == null || a.owner == null) continue;
            class_3222 owner = server.method_3760().method_14602(a.owner);
            if (owner == null || !owner.method_5805() || owner.method_37908() != m.method_37908()) continue;
            CharmArmor.Worn worn = CharmArmor.worn(owner);
            if (!worn.any()) continue;
            if (charm(owner, m, worn)) ACC.remove(e.getKey());
        }
    }
    /**
     * A mob qualifies if it is alive, not removed, and either of type class_1569 or currently
     * targeting this player.
     */
    private static boolean hostile(class_3222 p, class_1308 m) {
        if (!m.method_5805() || m.method_31481()) return false;
        return (m instanceof class_1569) || m.method_5968() == p;
    }
    /**
     * A mob is rejected if it is already a follower, carries any charm, spirit, entranced or
     * follower tag, is inside its ineligibility cooldown, or stands in a domain owned by another
     * player. Only a failed eligibility check records a cooldown.
     */
    private static boolean usable(class_3222 p, class_1308 m) {
        UUID id = m.method_5667();
        if (FOLLOW.containsKey(id)) return false;
        java.util.Set<String> tags = m.method_5752();
        if (!tags.isEmpty() && (tags.contains("gw.cth.charmed") || tags.contains("gw.cth.entranced")
                || tags.contains("gw.cth.spirit") || tags.contains(FOLLOWER))) return false;
        Integer bad = NOT_ELIGIBLE.get(id);
        if (bad != null && pass - bad < (TEAR / 20)) return false;
        CthulhuDomain dome = CthulhuDomains.at(p.method_51469(), m.method_19538());
        if (dome != null && !dome.owner.equals(p.method_5667())) return false;
        if (!CthulhuAllies.eligible(p, m)) {
            NOT_ELIGIBLE.put(id, pass);
            return false;
        }
        return true;
    }
    /**
     * Inside a domain, the charm goes through CthulhuCharm and counts as a dome charm, which has
     * no follower limit. Outside a domain, an existing follower of any owner reports success, the
     * owner's follower cap is enforced, and the full-set heal applies only to a mob not accepted
     * before.
     */
    public static boolean charm(class_3222 owner, class_1308 m, CharmArmor.Worn w) {
        if (owner == null || m == null || !m.method_5805()) return false;
        CthulhuDomain dome = CthulhuDomains.at(owner.method_51469(), m.method_19538());
        if (dome != null) {
            if (!dome.owner.equals(owner.method_5667())) return false;
            boolean ok = CthulhuCharm.charm(owner, m);
            if (ok) domeCharms++;
            return ok;
        }
        if (FOLLOW.containsKey(m.method_5667())) return true;
        if (count(owner.method_5667()) >= w.followers()) return false;
        boolean acceptedBefore = CthulhuCharm.charmedBy(m, owner.method_5667())
                || m.method_5752().contains("gw.cth.charmed")
                || m.method_5752().contains("gw.cth.spirit")
                || m.method_5752().contains("gw.cth.entranced")
                || m.method_5752().contains(FOLLOWER);
        boolean ok = follow(owner, m, w);
        if (ok && !acceptedBefore) healFullSet(owner);
        return ok;
    }
    public static void domainCharmConverted(class_3222 owner) {
        if (owner == null || !owner.method_5805() || owner.method_31481()) return;
        healFullSet(owner);
    }
    /**
     * Heals 4% of max health when the full set is at max rank. For example, a max health of 20
     * heals 0.8.
     */
    private static void healFullSet(class_3222 owner) {
        if (CharmArmor.worn(owner).fullSetMaxRank()) owner.method_6025(owner.method_6063() * 0.04f);
    }
    /**
     * The reduction needs the server side, a full max-rank set, and either a live tagged follower
     * of this owner in the owner's world that has not expired, or the owner's own domain in the
     * owner's world holding an active charm.
     */
    public static boolean fullSetReductionActive(class_3222 owner) {
        if (owner == null || owner.method_37908().field_9236
                || !CharmArmor.worn(owner).fullSetMaxRank()) return false;
        UUID id = owner.method_5667();
        int now = owner.method_5682().method_3780();
        for (Follow f : FOLLOW.values()) {
            if (f.owner.equals(id) && f.until > now && f.mob != null && f.mob.method_5805()
                    && !f.mob.method_31481() && f.mob.method_37908() == owner.method_37908()
                    && f.mob.method_5752().contains(FOLLOWER)) return true;
        }
        CthulhuDomain dome = CthulhuDomains.of(owner);
        return dome != null && dome.world == owner.method_51469() && dome.hasActiveCharm();
    }
    /**
     * Amounts that are not finite or not positive, sources without a value, and the two excluded
     * damage types pass unchanged. Otherwise, while the reduction is active, 10 damage becomes
     * 9.5.
     */
    public static float reduceIncoming(class_3222 owner, class_1282 source, float amount) {
        if (!Float.isFinite(amount) || amount <= 0f || source == null
                || source.method_49708(class_8111.field_42347)
                || source.method_49708(class_8111.field_44869)) return amount;
        return fullSetReductionActive(owner) ? amount * 0.95f : amount;
    }
    /**
     * This is a linear scan over FOLLOW, so the cost grows with the total number of followers.
     */
    public static int count(UUID owner) {
        int n = 0;
        for (Follow f : FOLLOW.values()) if (f.owner.equals(owner)) n++;
        return n;
    }
    /**
     * The per-owner tag is CHARMER plus the owner's UUID string with its dashes removed, which
     * charmerOf parses back. The duration is 20 ticks per armor second, so 30 seconds expires 600
     * ticks later. This always returns true.
     */
    public static boolean follow(class_3222 owner, class_1308 m, CharmArmor.Worn w) {
        int now = owner.method_5682().method_3780();
        m.method_5780(FOLLOWER);
        m.method_5780(CHARMER + owner.method_5845().replace("-", ""));
        clearTarget(m);
        Follow f = new Follow(m, owner.method_5667(), now, now + 20 * w.seconds(), w.levels(), w.pieces());
        FOLLOW.put(m.method_5667(), f);
        charms++;
        mood(m);
        syncFollow(owner, now);
        return true;
    }
    private static void mood(class_1308 m) {
        class_3218 w = (class_3218) m.method_37908();
        w.method_14199(class_2398.field_11229, m.method_23317(), m.method_23323(1.0),
                m.method_23321(), 14, 0.4, 0.5, 0.4, 0.3);
        w.method_43128(null, m.method_23317(), m.method_23318(), m.method_23321(), class_3417.field_14881,
                class_3419.field_15251, 1.0f, 0.6f);
    }
    /**
     * An entry is dropped when its mob is removed, dies, loses its owner, changes world, gains
     * another charm state's tag or expires. Every drop marks the owner for a resync. Only the
     * owner, world and expiry cases call end(), and only the world and expiry cases apply the weak
     * effect.
     */
    private static void followers(MinecraftServer server, int now) {
        Set<UUID> dirty = null;
        Map<UUID, Float> heal = null;
        var it = FOLLOW.values().iterator();
        while (it.hasNext()) {
            Follow f = it.next();
            class_1308 m = f.mob;
            if (m.method_31481()) {
                class_1297.class_5529 why = m.method_35049();
                // A removal whose reason fails method_31486 keeps the entry for up to TEAR ticks,
                // so onLoad can reattach a reloaded entity. Any other removal drops the entry at
                // once.
                if (why != null && !why.method_31486() && ++f.guard <= TEAR) continue;
                it.remove(); dirty = mark(dirty, f.owner); continue;
            }
            if (!m.method_5805()) { it.remove(); dirty = mark(dirty, f.owner); continue; }
            class_3222 o = server.method_3760().method_14602(f.owner);
            if (o == null || !o.method_5805()) { end(f, false); it.remove(); dirty = mark(dirty, f.owner); continue; }
            if (m.method_37908() != o.method_37908()) { end(f, true); it.remove(); dirty = mark(dirty, f.owner); continue; }
            java.util.Set<String> tags = m.method_5752();
            // Another charm state has taken the mob, so the follower tags are stripped without
            // end(), and the mob's target and effects stay as they are.
            if (tags.contains("gw.cth.charmed") || tags.contains("gw.cth.spirit") || tags.contains("gw.cth.entranced")) {
                strip(m); it.remove(); dirty = mark(dirty, f.owner); continue;
            }
            if (now >= f.until) { end(f, true); it.remove(); dirty = mark(dirty, f.owner); continue; }
            // The phase is offset by born, so followers created on different ticks steer on
            // different ticks.
            if ((now + f.born) % 5 == 0) steer(o, m, f, now);
            if (f.flier) fly(o, m);
            // Drain runs once per second, at ticks where now % 20 is 10, and not within the first
            // five ticks after the charm. The health taken is summed per owner.
            if (now % 20 == 10 && now > f.born + 5) {
                float lost = drain(o, m, f);
                if (lost > 0f) {
                    if (heal == null) heal = new HashMap<>();
                    heal.merge(f.owner, lost, Float::sum);
                }
            }
        }
        // The owner's heal is capped at 2 per drain tick no matter how many followers drain, and
        // no heal is applied at full health. healed100 counts healing in hundredths.
        if (heal != null) for (Map.Entry<UUID, Float> e : heal.entrySet()) {
            class_3222 o = server.method_3760().method_14602(e.getKey());
            if (o == null || !o.method_5805()) continue;
            float amt = Math.min(2f, e.getValue());
            if (o.method_6032() >= o.method_6063()) continue;
            o.method_6025(amt);
            healed100 += Math.round(amt * 100f);
            Integer last = CHIME.get(e.getKey());
            // The chime plays at most once per 120 ticks for each owner.
            if (last != null && now - last < 120) continue;
            CHIME.put(e.getKey(), now);
            o.method_51469().method_43128(null, o.method_23317(), o.method_23318(), o.method_23321(),
                    class_3417.field_26980, class_3419.field_15248, 0.25f, 1.7f);
        }
        // Owners whose lists changed are synced at once. A full resync of all owners runs every
        // 100 ticks, but only on ticks with no changes.
        if (dirty != null) for (UUID id : dirty) {
            class_3222 o = server.method_3760().method_14602(id);
            if (o != null) syncFollow(o, now);
        } else if (now % 100 == 0) {
            for (UUID id : owners()) {
                class_3222 o = server.method_3760().method_14602(id);
                if (o != null) syncFollow(o, now);
            }
        }
    }
    private static Set<UUID> mark(Set<UUID> s, UUID id) {
        if (s == null) s = new HashSet<>();
        s.add(id); return s;
    }
    private static Set<UUID> owners() {
        HashSet<UUID> s = new HashSet<>();
        for (Follow f : FOLLOW.values()) s.add(f.owner);
        return s;
    }
    /**
     * The drain amount comes from CharmConfig based on the mob's max health. While at least 0.5
     * health would remain, health is set directly; otherwise a DRAIN damage attributed to the
     * owner deals before + 1 to finish the mob. For example, with before 3 and amount 2, health is
     * set to 1 and 2 is returned. With before 2 and amount 2, the mob takes 3 damage.
     */
    private static float drain(class_3222 o, class_1308 m, Follow f) {
        float amt = (float) CharmConfig.drainPerSecond(m.method_6063());
        float before = m.method_6032();
        if (amt <= 0) return 0f;
        drainHits++;
        if (before - amt >= 0.5f) { m.method_6033(before - amt); return amt; }
        finalHits++;
        class_243 v = m.method_18798();
        m.method_5643(CthulhuDamage.of((class_3218) m.method_37908(), CthulhuDamage.DRAIN, o), before + 1f);
        // A mob that survives the finishing hit keeps its earlier velocity, which cancels any
        // knockback.
        if (m.method_5805()) m.method_18799(v);
        // The return value is the health actually lost, measured after the hit, and is never
        // negative.
        return Math.max(0f, before - Math.max(0f, m.method_6032()));
    }
    private static void steer(class_3222 o, class_1308 m, Follow f, int now) {
        double d2 = m.method_5858(o);
        // Past 32 blocks, a teleport is tried at most once per 40 ticks. The cooldown starts even
        // when no landing spot is found.
        if (d2 > 32.0 * 32.0 && now >= f.teleportAt) {
            f.teleportAt = now + 40;
            teleportNear(m, o);
            d2 = m.method_5858(o);
        }
        class_1309 t = m.method_5968();
        // A target is dropped if it is dead, an ally of the owner, or more than 28 blocks from the
        // owner.
        if (t != null && (!t.method_5805() || CthulhuAllies.isAlly(o, t)
                || t.method_5858(o) > 28.0 * 28.0)) {
            clearTarget(m);
            t = null;
        }
        if (t == null && (now + f.born) % 10 == 0) {
            class_1309 pick = foe(o, m);
            if (pick != null) { aim(m, pick); t = pick; }
        }
        // With no target, the follower walks toward the owner once it is farther than 4 blocks,
        // using both the navigation and the brain walk memory.
        if (t == null && d2 > 16.0) {
            m.method_5942().method_6335(o, 1.15);
            brainWalk(m, o);
        }
    }
    /**
     * Candidates are checked in a fixed order. Two entities taken from the owner come first, each
     * valid only within 200 or 100 ticks of the owner's matching timestamp. After them comes the
     * nearest untracked class_1569 mob within 12 blocks. Players, allies, the follower itself and
     * anything 24 or more blocks away are never chosen.
     */
    private static class_1309 foe(class_3222 o, class_1308 m) {
        class_1309 pick = o.method_6052();
        if (pick != null && pick.method_5805() && pick != m && !(pick instanceof class_1657)
                && o.field_6012 - o.method_6083() < 200 && !CthulhuAllies.isAlly(o, pick)
                && pick.method_5858(m) < 24.0 * 24.0) return pick;
        pick = o.method_6065();
        if (pick != null && pick.method_5805() && pick != m && !(pick instanceof class_1657)
                && o.field_6012 - o.method_6117() < 100 && !CthulhuAllies.isAlly(o, pick)
                && pick.method_5858(m) < 24.0 * 24.0) return pick;
        class_1309 best = null; double bd = 12.0 * 12.0;
        for (var c : m.method_37908().method_8390(class_1308.class,
                m.method_5829().method_1014(12.0), x -> x != m && x.method_5805()
                && (x instanceof class_1569) && !CthulhuAllies.isAlly(o, x)
                && !FOLLOW.containsKey(x.method_5667())
                && !x.method_5752().contains(FOLLOWER))) {
            double q = c.method_5858(m);
            if (q < bd) { bd = q; best = c; }
        }
        return best;
    }
    /**
     * The brain memory is written only when its state check passes. Any runtime or linkage error
     * is swallowed, so mobs whose brain lacks the memory still keep the plain target.
     */
    static void aim(class_1308 m, class_1309 target) {
        m.method_5980(target);
        try {
            if (m.method_18868().method_18876(class_4140.field_22355, class_4141.field_18458)) {
                m.method_18868().method_18878(class_4140.field_22355, target);
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }
    private static void clearTarget(class_1308 m) {
        m.method_5980(null);
        try {
            if (m.method_18868().method_18876(class_4140.field_22355, class_4141.field_18456)) {
                m.method_18868().method_18875(class_4140.field_22355);
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }
    /**
     * Sets a walk target toward the entity at speed 1.15 with a completion range of 3.
     */
    private static void brainWalk(class_1308 m, class_1297 to) {
        try {
            if (m.method_18868().method_18876(class_4140.field_18445, class_4141.field_18458)) {
                m.method_18868().method_18878(class_4140.field_18445,
                        new class_4142(to, 1.15f, 3));
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }
    /**
     * Pulls a flier toward a point at 0.8 of the owner's height while it has no target and is at
     * least 5 blocks away (25 squared). Velocity is damped by 0.9 and nudged by 0.045 along the
     * direction. A near-zero direction is skipped so that a zero vector is never normalised.
     */
    private static void fly(class_3222 o, class_1308 m) {
        if (m.method_5968() != null || m.method_5858(o) < 25.0) return;
        class_243 to = o.method_19538().method_1031(0, o.method_17682() * 0.8, 0)
                .method_1020(m.method_19538().method_1031(0, m.method_17682() * 0.5, 0));
        if (to.method_1027() < 1.0e-4) return;
        m.method_18799(m.method_18798().method_1021(0.9)
                .method_1019(to.method_1029().method_1021(0.045)));
    }
    private static boolean flier(class_1308 m) {
        return m instanceof class_1307
                || m instanceof class_1420
                || m instanceof class_4466
                || m instanceof class_1634
                || m instanceof class_1545
                || m.method_5740();
    }
    /**
     * Tries up to eight random spots on a ring 2 to 4 blocks from the owner, at the owner's
     * height. A spot is used only if the mob's moved box passes both world box checks. When every
     * try fails, the mob stays where it is.
     */
    private static void teleportNear(class_1308 m, class_3222 o) {
        class_3218 w = o.method_51469();
        class_5819 r = o.method_6051();
        for (int i = 0; i < 8; i++) {
            double a = r.method_43058() * Math.PI * 2;
            double d = 2 + 2 * r.method_43058();
            double x = o.method_23317() + Math.cos(a) * d;
            double z = o.method_23321() + Math.sin(a) * d;
            double y = o.method_23318();
            class_238 box = m.method_5829().method_989(x - m.method_23317(), y - m.method_23318(), z - m.method_23321());
            if (!w.method_8587(m, box) || w.method_22345(box)) continue;
            // walkers need a block with a collision shape beneath the spot
            if (!flier(m) && w.method_8320(class_2338.method_49637(x, y - 1, z))
                    .method_26220(w, class_2338.method_49637(x, y - 1, z)).method_1110()) continue;
            m.method_5808(x, y, z, m.method_36454(), 0f);
            // Navigation is stopped after the move, so the mob does not resume a path planned from
            // its old position.
            m.method_5942().method_6340();
            return;
        }
    }
    private static void strip(class_1308 m) {
        m.method_5738(FOLLOWER);
        // The tags are iterated over a copy because they are removed while looping. Tags with
        // CHARMER as a prefix are removed whatever their suffix.
        for (String t : new java.util.ArrayList<>(m.method_5752())) {
            if (t.startsWith(CHARMER)) m.method_5738(t);
        }
    }
    /**
     * Only clears the mob's state and leaves map removal to the caller. A weak release gives a
     * surviving mob a 60-tick effect and particles.
     */
    static void end(Follow f, boolean weak) {
        class_1308 m = f.mob;
        if (m.method_31481()) return;
        strip(m);
        clearTarget(m);
        if (weak && m.method_5805()) {
            m.method_6092(new class_1293(class_1294.field_5911, 60, 0));
            if (m.method_37908() instanceof class_3218 w)
                w.method_14199(class_2398.field_11229, m.method_23317(), m.method_23323(0.6), m.method_23321(),
                        8, 0.3, 0.4, 0.3, 0.15);
        }
    }
    public static void releaseOwner(UUID owner, boolean weak) {
        var it = FOLLOW.values().iterator();
        while (it.hasNext()) {
            Follow f = it.next();
            if (f.owner.equals(owner)) { end(f, weak); it.remove(); }
        }
    }
    private static void onLoad(class_1297 e, class_3218 world) {
        if (!(e instanceof class_1308 m)) return;
        if (m.method_5752().isEmpty() || !m.method_5752().contains(FOLLOWER)) return;
        Follow f = FOLLOW.get(m.method_5667());
        if (f != null) {
            f.mob = m; f.guard = 0;  // a reloaded entity is a new instance; restart its unload grace counter
        } else {
            strip(m);  // a tagged follower with no tracked state loses its follower tags
        }
    }
    public static boolean isFollowerOf(class_3222 owner, class_1297 e) {
        if (FOLLOW.isEmpty() || owner == null || e == null) return false;
        Follow f = FOLLOW.get(e.method_5667());
        return f != null && f.owner.equals(owner.method_5667());
    }
    public static boolean isFollower(class_1297 e) {
        return e != null && !FOLLOW.isEmpty() && FOLLOW.containsKey(e.method_5667());
    }
    /**
     * A follower refuses every player target, and refuses the owner's allies only while the owner
     * is online.
     */
    public static boolean refuses(class_1308 m, class_1309 target) {
        if (FOLLOW.isEmpty() || target == null) return false;
        Follow f = FOLLOW.get(m.method_5667());
        if (f == null) return false;
        MinecraftServer srv = m.method_5682();
        if (srv == null) return false;
        if (target instanceof class_1657) return true;
        class_3222 o = srv.method_3760().method_14602(f.owner);
        return o != null && CthulhuAllies.isAlly(o, target);
    }
    /**
     * This only counts hits on followers. It blocks damage dealt by a follower to any player, and
     * to the owner's allies while the owner is online. Damage with no attacker entity is always
     * allowed.
     */
    private static boolean allowDamage(class_1309 target, class_1282 src, float amount) {
        if (FOLLOW.isEmpty()) return true;
        if (FOLLOW.containsKey(target.method_5667())) followerDamageEvents++;
        class_1297 att = src.method_5529();
        if (att == null) return true;
        Follow f = FOLLOW.get(att.method_5667());
        if (f == null) return true;
        if (target instanceof class_1657) return false;
        MinecraftServer srv = att.method_5682();
        if (srv == null) return true;
        class_3222 o = srv.method_3760().method_14602(f.owner);
        return o == null || !CthulhuAllies.isAlly(o, target);
    }
    /**
     * Checks the live map first, then the tag, then the entity's saved data, where writeMarker
     * stores the same key. A failure while saving counts as not a follower.
     */
    public static boolean isCharmFollower(class_1297 e) {
        if (e == null) return false;
        if (!FOLLOW.isEmpty() && FOLLOW.containsKey(e.method_5667())) return true;
        if (e.method_5752().contains(FOLLOWER)) return true;
        try {
            class_2487 tag = e.method_5647(new class_2487());
            return tag.method_10545(FOLLOWER);
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }
    public static UUID charmerOf(class_1297 e) {
        if (e == null) return null;
        Follow f = FOLLOW.get(e.method_5667());
        if (f != null) return f.owner;
        for (String t : e.method_5752()) {
            // Only a suffix of exactly 32 characters is accepted. It is split 8-4-4-4-12 back into
            // dashed UUID form, and an unparseable value falls through to the saved-data check.
            if (t.startsWith(CHARMER) && t.length() == CHARMER.length() + 32) {
                String h = t.substring(CHARMER.length());
                try {
                    return UUID.fromString(h.substring(0, 8) + "-" + h.substring(8, 12) + "-"
                            + h.substring(12, 16) + "-" + h.substring(16, 20) + "-" + h.substring(20));
                } catch (IllegalArgumentException ignored) {}
            }
        }
        try {
            class_2487 tag = e.method_5647(new class_2487());
            if (!tag.method_25928("cth_charmer")) return null;
            return tag.method_25926("cth_charmer");
        } catch (RuntimeException | LinkageError ex) {
            return null;
        }
    }
    /**
     * Adds the follower flag and the owner UUID only for followers tracked right now. Untracked
     * entities get nothing.
     */
    public static void writeMarker(class_1297 e, class_2487 nbt) {
        if (FOLLOW.isEmpty() || nbt == null || e == null) return;
        Follow f = FOLLOW.get(e.method_5667());
        if (f == null) return;
        nbt.method_10556(FOLLOWER, true);
        nbt.method_25927("cth_charmer", f.owner);
    }
    private static final java.util.Map<UUID, Integer> CHIME = new java.util.HashMap<>();
    public static final float HEAL_CAP = 2.0f;
    public static final float FLOOR = 0.5f;
    /**
     * Sends each player their top eight meters by fill, highest first, as entity network ids
     * paired with rounded fills. An empty list sends one clearing packet and then nothing until
     * meters return.
     */
    private static void sendTide(class_3222 p, java.util.List<int[]> shown) {
        if (shown.isEmpty()) {
            if (TIDE_SHOWN.remove(p.method_5667())) CharmNet.send(p, CharmNet.TIDE,
                    CharmNet.write(new CharmNet.Tide(new int[0], new int[0], CharmVariant.variantOf(p.method_5682(), p.method_5667()))));
            return;
        }
        shown.sort((a, b) -> Integer.compare(b[1], a[1]));
        int n = Math.min(8, shown.size());
        int[] ids = new int[n], fills = new int[n];
        for (int i = 0; i < n; i++) { ids[i] = shown.get(i)[0]; fills[i] = shown.get(i)[1]; }
        TIDE_SHOWN.add(p.method_5667());
        CharmNet.send(p, CharmNet.TIDE,
                CharmNet.write(new CharmNet.Tide(ids, fills, CharmVariant.variantOf(p.method_5682(), p.method_5667()))));
    }

    /**
     * Lists at most the first eight followers of the owner in map order, with the ticks left
     * clamped at 0. The packet goes to every player in the owner's CharmNet audience.
     */
    static void syncFollow(class_3222 o, int now) {
        java.util.ArrayList<Follow> list = new java.util.ArrayList<>();
        for (Follow f : FOLLOW.values()) if (f.owner.equals(o.method_5667()) && list.size() < 8) list.add(f);
        int[] ids = new int[list.size()], left = new int[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i).mob.method_5628();
            left[i] = Math.max(0, list.get(i).until - now);
        }
        for (class_3222 p : CharmNet.audience(o)) CharmNet.send(p, CharmNet.FOLLOW,
                CharmNet.write(new CharmNet.Follow(o.method_5628(), ids, left, CharmVariant.variantOf(o.method_5682(), o.method_5667()))));
    }
    public static float fillOf(UUID mob) { Acc a = ACC.get(mob); return a == null ? 0 : a.fill; }
    public static void setFill(UUID mob, float v) { ACC.computeIfAbsent(mob, k -> new Acc()).fill = v; }
    public static int followersOf(UUID owner) { return count(owner); }
    public static Follow followOf(UUID mob) { return FOLLOW.get(mob); }
    public static int followTotal() { return FOLLOW.size(); }
    public static int trackedForTests() { return ACC.size(); }
    /**
     * Setting until to 0 makes the next followers() tick end the follower with the weak effect.
     */
    public static void expire(UUID mob) { Follow f = FOLLOW.get(mob); if (f != null) f.until = 0; }
}
