/*
 * Runs the combat tarot card effects on the server. initialize() registers Fabric callbacks: the
 * attack callback records each melee swing, afterHit() turns confirmed hits into card effects, the
 * end-of-tick loop drives the timed cards, and the death hooks handle the scarecrow ward and rot
 * patches. Per-player state lives in static maps keyed by player UUID, and delayed damage waits in
 * a shared queue that each tick drains. A player's entries are dropped on disconnect and every map
 * is cleared when the server stops. Visuals go to nearby clients as FX packets built by fx().
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1267;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1613;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_5134;
import net.minecraft.class_5575;
import net.minecraft.class_7260;
import net.minecraft.class_7923;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

/** Server-side runtime for the combat tarot card effects. */
public final class HollowHarvestCombatCards {
    private HollowHarvestCombatCards() {
    }

    /**
     * Card ids as passed to HollowHarvestTarotRelics.has and to bit(). bit() subtracts 33, so
     * LANTERNS (38) tests mask bit 5 and ECHO (47) tests bit 14.
     */
    public static final int LANTERNS = 38;
    public static final int WAKE = 39;
    public static final int SEEDS = 40;
    public static final int WARD = 41;
    public static final int BRAMBLE = 42;
    public static final int ARC = 43;
    public static final int RAIN = 44;
    public static final int WISP = 45;
    public static final int ROT = 46;
    public static final int ECHO = 47;

    /**
     * Channel for the effect packets built in fx(); a client only receives them if
     * ServerPlayNetworking.canSend reports it registered this id.
     */
    public static final class_2960 FX = new class_2960("grimwake_reborn", "hollow_combat_fx");
    /**
     * Effect kind codes, written as the first byte of each FX packet.
     */
    public static final int FX_SEEDS = 0;
    public static final int FX_ROOTS = 1;
    public static final int FX_ARC = 2;
    public static final int FX_STAKES = 3;
    public static final int FX_BOLT = 4;
    public static final int FX_FLAME = 5;
    public static final int FX_ROT = 6;
    public static final int FX_ECHO = 7;
    public static final int FX_FLOCK = 8;
    public static final int FX_PECK = 9;

    /**
     * Orbit shape for lantern(): a radius of 2 blocks at 0.1 radians per tick, so one full turn
     * takes about 63 ticks.
     */
    public static final double LANTERN_RADIUS = 2.0;
    public static final double LANTERN_SPEED = 0.1;
    public static final double ROT_RADIUS = 2.0;
    /**
     * Tag that marks a scarecrow ward; the attack, damage and death callbacks all check for it.
     */
    public static final String WARD_TAG = "hollow_harvest.card_ward";

    /**
     * Fixed modifier id, so echoHealth() can find, add and remove the same health modifier across
     * calls.
     */
    private static final UUID ECHO_HEALTH = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0030");
    /**
     * Kinds of Pending entries; queue() drops new entries once 96 are waiting.
     */
    private static final int P_STAKE = 0, P_BOLT = 1, P_ECHO = 2, PENDING_CAP = 96;
    /**
     * The last melee swing per player: target entity id, the tick it happened on, and whether
     * crit() held at that moment.
     */
    private record Swing(int target, long tick, boolean crit) {}
    /**
     * Damage due at tick 'due' from 'owner' to the entity with numeric id 'target'; 'kind' selects
     * the impact in pending().
     */
    private record Pending(UUID owner, int kind, int target, float amount, long due) {}
    /**
     * A timed ground spot, used for flames and rot patches; it expires once the tick reaches
     * 'until'.
     */
    private record Spot(class_3218 world, class_243 at, long until) {}

    /**
     * Filled by the attack callback and consumed by afterHit(); entries more than 20 ticks old are
     * pruned every 200 ticks.
     */
    private static final Map<UUID, Swing> SWINGS = new HashMap<>();
    /**
     * Each of these cooldown maps holds the first tick at which the card may fire again; a missing
     * entry defaults to 0 and so never blocks.
     */
    private static final Map<UUID, Long> SEED_AFTER = new HashMap<>();
    private static final Map<UUID, Long> ARC_AFTER = new HashMap<>();
    private static final Map<UUID, Long> BRAMBLE_AFTER = new HashMap<>();
    private static final Map<UUID, Long> WARD_AFTER = new HashMap<>();
    /**
     * Next tick at which rain() or wisp() is tried again; a short retry is stored when no target
     * is found.
     */
    private static final Map<UUID, Long> RAIN_AT = new HashMap<>();
    private static final Map<UUID, Long> WISP_AT = new HashMap<>();
    /**
     * Lantern hit cooldowns, keyed by the packed owner, slot and target value built in lanterns();
     * the value is the tick of the last hit.
     */
    private static final Map<Long, Long> TOUCH = new HashMap<>();
    /**
     * Per-owner lists: up to 8 flame spots from wake() and up to 3 rot patches from rot().
     */
    private static final Map<UUID, List<Spot>> FLAMES = new HashMap<>();
    private static final Map<UUID, List<Spot>> PATCHES = new HashMap<>();
    /**
     * Owner UUID to the UUID of that owner's live scarecrow ward; wards() re-pulls mobs toward it.
     */
    private static final Map<UUID, UUID> WARDS = new HashMap<>();
    /**
     * Scheduled damage, shared by all players and processed in pending().
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    private static boolean initialized;

    /**
     * Registers every handler once; repeat calls return at once, so the callbacks are never
     * registered twice.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // Summon support starts first because ward() depends on HollowHarvestCardSummons.
        HollowHarvestCardSummons.initialize();
        ServerTickEvents.END_SERVER_TICK.register(HollowHarvestCombatCards::tick);
        AttackEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
            // Only server-side hits by a class_3222 on a class_1309 are handled; every other case
            // returns field_5811 unchanged.
            if (world.method_8608() || !(player instanceof class_3222 p) || !(target instanceof class_1309)) return class_1269.field_5811;
            // Player attacks on a ward return field_5814 and stop here, so the swing is not
            // recorded.
            if (target.method_5752().contains(WARD_TAG)) return class_1269.field_5814;
            // Swings are only recorded for players holding any card, and afterHit() only acts on
            // players with a non-zero mask.
            if (HollowHarvestTarotRelics.maskOf(p) != 0)
                SWINGS.put(p.method_5667(), new Swing(target.method_5628(), now(p), crit(p)));
            return class_1269.field_5811;
        });
        // A ward cannot be damaged by a class_1657 attacker; any other source is allowed through.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((victim, source, amount) -> !(source.method_5529() instanceof class_1657)
                || !victim.method_5752().contains(WARD_TAG));
        // A dying ward does not die the normal way: it bursts into particles, method_31472() is
        // called on it, and false cancels the death.
        ServerLivingEntityEvents.ALLOW_DEATH.register((victim, source, amount) -> {
            if (!victim.method_5752().contains(WARD_TAG)) return true;
            var level = victim.method_37908();
            if (level instanceof class_3218 w) w.method_14199(new class_2388(
                    class_2398.field_11217, class_2246.field_10359.method_9564()),
                    victim.method_23317(), victim.method_23318() + 1.0, victim.method_23321(), 16, 0.3, 0.5, 0.3, 0.05);
            victim.method_31472();
            return false;
        });
        // Rot only triggers when a player with the ROT card kills a foe, never on the player's own
        // death.
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            var attacker = source.method_5529();
            if (attacker instanceof class_3222 p && victim != p
                    && HollowHarvestTarotRelics.has(p, ROT) && HollowHarvestTarotRelics.foe(p, victim)) rot(p, victim);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> forget(handler.field_14140.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SWINGS.clear(); SEED_AFTER.clear(); ARC_AFTER.clear(); BRAMBLE_AFTER.clear();
            WARD_AFTER.clear(); RAIN_AT.clear(); WISP_AT.clear(); TOUCH.clear();
            FLAMES.clear(); PATCHES.clear(); WARDS.clear(); PENDING.clear();
        });
    }

    /**
     * Tick clock from the server's method_30002 world; tick() reads the same source, so swing
     * ticks and cooldowns line up.
     */
    private static long now(class_3222 p) {
        return p.method_5682().method_30002().method_8510();
    }

    /**
     * Example: for ECHO (47), 1 << 14 is tested. Ids below 33 would shift by a negative amount.
     */
    private static boolean bit(int mask, int id) {
        return (mask & (1 << (id - 33))) != 0;
    }

    /**
     * A swing counts as a crit only when method_7261(0.5f) is above 0.9, field_6017 is positive,
     * and none of the blocking checks on the player hold.
     */
    private static boolean crit(class_3222 p) {
        return p.method_7261(0.5f) > 0.9f && p.field_6017 > 0.0f
                && !p.method_24828() && !p.method_6101() && !p.method_5799()
                && !p.method_6059(class_1294.field_5919)
                && !p.method_5765() && !p.method_5624();
    }

    /**
     * Drops all per-player state on disconnect, including that player's queued damage.
     */
    private static void forget(UUID id) {
        SWINGS.remove(id); SEED_AFTER.remove(id); ARC_AFTER.remove(id);
        BRAMBLE_AFTER.remove(id); WARD_AFTER.remove(id); RAIN_AT.remove(id); WISP_AT.remove(id);
        FLAMES.remove(id); PATCHES.remove(id); WARDS.remove(id); PENDING.removeIf(pend -> pend.owner().equals(id));
    }

    /** Runs card effects after an accepted non-card hit. */
    public static void afterHit(class_1309 victim, class_1282 source, float amount,
                                boolean accepted, float before) {
        // Gates for the whole method: the hit must be accepted, deal positive damage, not come
        // from a card (cardHit()), and happen on the server side.
        if (!accepted || amount <= 0.0f || HollowHarvestTarotRelics.cardHit() || victim.method_37908().method_8608()) return;

        // Bearer-side cards (WARD, BRAMBLE) run when a card holder is hurt, whoever the attacker
        // is.
        if (victim instanceof class_3222 bearer && HollowHarvestTarotRelics.maskOf(bearer) != 0)
            hurtBearer(bearer, source, before);

        // Attacker-side cards need a player attacker other than the victim whose health actually
        // fell below 'before', who holds cards, and who counts the victim as a foe.
        if (!(source.method_5529() instanceof class_3222 p) || p == victim
                || victim.method_6032() >= before || HollowHarvestTarotRelics.maskOf(p) == 0
                || !HollowHarvestTarotRelics.foe(p, victim)) return;

        Swing swing = SWINGS.get(p.method_5667());
        // Melee is confirmed only when the direct source is the player and the recorded swing hit
        // this same entity on this same tick; ranged means the direct source is a class_1676.
        boolean melee = source.method_5526() == p && swing != null
                && swing.target() == victim.method_5628() && swing.tick() == now(p);
        boolean ranged = source.method_5526() instanceof class_1676;
        if (!melee && !ranged) return;
        // Card 35 counts both melee and ranged hits; everything after this point is melee only.
        if (HollowHarvestTarotRelics.has(p, 35))
            HollowHarvestTarotRelics.countHit(p, victim);
        if (!melee) return;
        // The swing is consumed, so a second damage event on the same tick cannot trigger melee
        // cards again.
        SWINGS.remove(p.method_5667());
        if (HollowHarvestTarotRelics.has(p, SEEDS)) seeds(p, victim);
        if (HollowHarvestTarotRelics.has(p, ARC) && swing.crit()) arc(p, victim);
        // The echo repeats 40% of the hit 10 ticks later, for example a 10-damage hit queues 4.0.
        if (HollowHarvestTarotRelics.has(p, ECHO) && victim.method_5805())
            queue(p, P_ECHO, victim, amount * 0.40f, now(p) + 10L);
    }

    /**
     * Called with the bearer's health from before the hit, to detect crossing the halfway mark.
     */
    private static void hurtBearer(class_3222 p, class_1282 source, float before) {
        if (!p.method_5805()) return;
        long now = now(p);
        float half = p.method_6063() * 0.5f;
        // The ward fires only on the hit that crosses half health. With a maximum of 20, half is
        // 10; going from 12 to 8 triggers it, while going from 9 to 5 does not.
        if (HollowHarvestTarotRelics.has(p, WARD) && before >= half && p.method_6032() < half
                && now >= WARD_AFTER.getOrDefault(p.method_5667(), 0L)) ward(p, now);
        // Bramble needs a living attacker that struck directly (not through a projectile or other
        // indirect source), damage outside both tags, and a squared distance of at most 25, so
        // within 5 blocks.
        if (HollowHarvestTarotRelics.has(p, BRAMBLE)
                && now >= BRAMBLE_AFTER.getOrDefault(p.method_5667(), 0L)
                && source.method_5529() instanceof class_1309 attacker && attacker != p
                && source.method_5526() == attacker && !source.method_48789(class_8103.field_42249)
                && !source.method_48789(class_8103.field_42247) && attacker.method_5858(p) <= 25.0)
            bramble(p, now);
    }

    /**
     * Per-tick driver. Players run on a cadence: lanterns every 5 ticks, echo health every 10,
     * wake every tick, and rain and wisp whenever their next-try tick is reached.
     */
    private static void tick(MinecraftServer server) {
        long now = server.method_30002().method_8510();
        for (var p : server.method_3760().method_14571()) {
            // A player failing method_5805() gets mask 0, so echoHealth() below removes the
            // modifier and no card runs.
            int m = p.method_5805() ? HollowHarvestTarotRelics.maskOf(p) : 0;
            // Runs before the mask check so the modifier is also taken away from players who lost
            // the card.
            if (now % 10L == 0L) echoHealth(p, bit(m, ECHO));
            if (m == 0) continue;
            if (bit(m, LANTERNS) && now % 5L == 0L) lanterns(p, now);
            if (bit(m, WAKE)) wake(p, now);
            if (bit(m, RAIN) && now >= RAIN_AT.getOrDefault(p.method_5667(), 0L)) rain(p, now);
            if (bit(m, WISP) && now >= WISP_AT.getOrDefault(p.method_5667(), 0L)) wisp(p, now);
        }
        // Patch effects and ward pulls run every 10 ticks; pending damage is checked every tick.
        if (now % 10L == 0L) {
            if (!PATCHES.isEmpty()) patches(server, now);
            if (!WARDS.isEmpty()) wards(server);
        }
        pending(server, now);
        // Housekeeping every 200 ticks keeps TOUCH, SWINGS and FLAMES from growing with stale
        // entries.
        if (now % 200L == 0L) {
            TOUCH.values().removeIf(t -> now - t > 40L);
            SWINGS.values().removeIf(s -> now - s.tick() > 20L);
            FLAMES.keySet().removeIf(id -> {
                var p = server.method_3760().method_14602(id);
                return p == null || !HollowHarvestTarotRelics.has(p, WAKE);
            });
        }
    }

    /**
     * Position of lantern k (0 to 2) at a given time. The three lanterns sit 120 degrees apart and
     * turn backwards as time grows. Example: at time 0, k = 1 gives an angle of about 2.094, so
     * the offset is (-1.0, 0.3 × method_17682(), 1.732).
     */
    public static class_243 lantern(class_1297 owner, int k, double time) {
        double angle = -time * LANTERN_SPEED + k * Math.PI * 2.0 / 3.0;
        return owner.method_19538().method_1031(Math.cos(angle) * LANTERN_RADIUS,
                owner.method_17682() * 0.30, Math.sin(angle) * LANTERN_RADIUS);
    }

    /**
     * Called every 5 ticks, so each lantern path is sampled at 0, 5/3 and 10/3 ticks back to cover
     * the gap between calls.
     */
    private static void lanterns(class_3222 p, long now) {
        List<class_1309> near = HollowHarvestTarotRelics.enemies(p, p.method_19538().method_1031(0.0, 0.6, 0.0), 3.8);
        if (near.isEmpty()) return;
        class_3218 w = p.method_51469();
        // Every lantern is tested against every living enemy within 3.8 of a point 0.6 above the
        // player.
        for (int k = 0; k < 3; k++) for (var t : near) {
            if (!t.method_5805()) continue;
            var box = t.method_5829().method_1014(0.4);
            class_243 at = null;
            boolean touched = false;
            // The update clause runs after each new point is computed, so 'touched' reflects the
            // latest sample and the loop stops at the first sample inside the box grown by 0.4.
            for (int s = 0; s < 3 && !touched; s++, touched = box.method_1006(at))
                at = lantern(p, k, now - s * 5 / 3.0);
            if (!touched) continue;
            // one cooldown entry per owner, lantern slot and target
            long key = ((long) p.method_5628() * 3L + k) << 32 | (t.method_5628() & 0xffffffffL);
            // A lantern hits the same target at most once per 20 ticks. The -100 default lets the
            // first touch through.
            if (now - TOUCH.getOrDefault(key, -100L) < 20L) continue;
            TOUCH.put(key, now);
            HollowHarvestTarotRelics.hurt(p, t, 3.0f);
            w.method_14199(class_2398.field_11240, at.field_1352, at.field_1351, at.field_1350, 3, 0.1, 0.1, 0.1, 0.01);
            sound(w, at, "simplyswords:magic_sword_whoosh_02", class_3417.field_14706, 0.3f, 1.7f);
        }
    }

    /**
     * Runs every tick for WAKE holders: every 10 ticks a new flame may be laid, and every 5 ticks
     * the flames ignite enemies.
     */
    private static void wake(class_3222 p, long now) {
        class_3218 w = p.method_51469();
        List<Spot> flames = FLAMES.get(p.method_5667());
        if (now % 10L == 0L && p.method_5624() && p.method_24828() && !p.method_5799()
                && !p.method_7325()) {
            class_243 at = p.method_19538();
            if (flames == null) FLAMES.put(p.method_5667(), flames = new ArrayList<>());
            var last = flames.isEmpty() ? null : flames.get(flames.size() - 1);
            // A new flame is laid only when the last one is more than 1 block away (squared
            // distance above 1.0) or in another world, so standing still adds nothing.
            if (last == null || last.world() != w || last.at().method_1025(at) > 1.0) {
                flames.add(new Spot(w, at, now + 60L));
                while (flames.size() > 8) flames.remove(0);
                fx(p, FX_FLAME, 60, p, List.of(), List.of(at));
            }
            // method_7322(0.03f) is applied each 10-tick step that meets the conditions, even when
            // no new flame is added.
            p.method_7322(0.03f);
        }
        if (flames == null) return;
        // Flames left in another world are removed when the player changes world.
        flames.removeIf(flame -> now >= flame.until() || flame.world() != w);
        if (flames.isEmpty()) { FLAMES.remove(p.method_5667()); return; }
        if (now % 5L != 0L) return;
        // One query box covers all flames, each grown by 1 horizontally and 1.5 vertically; at
        // most 16 entities are found.
        class_238 box = null;
        for (var f : flames) {
            class_238 b = new class_238(f.at(), f.at()).method_1009(1.0, 1.5, 1.0);
            box = box == null ? b : box.method_991(b);
        }
        List<class_1309> found = new ArrayList<>();
        w.method_47575(class_5575.method_31795(class_1309.class), box,
                t -> HollowHarvestTarotRelics.enemy(p, t) && !t.method_5753(), found, 16);
        for (var t : found) {
            for (var f : flames) {
                double dx = t.method_23317() - f.at().field_1352, dz = t.method_23321() - f.at().field_1350;
                // A target is inside a flame within 0.9 blocks horizontally (0.81 squared) and 1.2
                // vertically; one flame is enough, hence the break.
                if (dx * dx + dz * dz < 0.81 && Math.abs(t.method_23318() - f.at().field_1351) < 1.2) {
                    // method_5639(2) is only applied while method_20802() is below 20.
                    if (t.method_20802() < 20) t.method_5639(2);
                    break;
                }
            }
        }
    }

    /**
     * Fires three rays on a melee hit, with an 8-tick cooldown.
     */
    private static void seeds(class_3222 p, class_1309 struck) {
        long now = now(p);
        if (now < SEED_AFTER.getOrDefault(p.method_5667(), 0L)) return;
        SEED_AFTER.put(p.method_5667(), now + 8L);
        class_3218 w = p.method_51469();
        class_243 eye = p.method_33571(); class_243 look = p.method_5828(1.0f);
        List<class_1309> candidates = new ArrayList<>();
        w.method_47575(class_5575.method_31795(class_1309.class),
                new class_238(eye, eye).method_1014(7.0), t -> t != struck && HollowHarvestTarotRelics.enemy(p, t), candidates, 12);
        List<class_243> points = new ArrayList<>(); points.add(eye);
        // Rays at -15, 0 and +15 degrees, 6 blocks long, each cut short at the first block the
        // raycast reaches.
        for (int i = -1; i <= 1; i++) {
            class_243 end = eye.method_1019(look.method_1024((float) Math.toRadians(15 * i)).method_1021(6.0));
            var block = w.method_17742(new class_3959(eye, end,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
            if (block.method_17783() != class_239.class_240.field_1333) end = block.method_17784();
            class_1309 best = null; double nearest = Double.MAX_VALUE;
            class_243 bestAt = end;
            // Each ray picks the candidate whose box, grown by 0.3, is crossed closest to the eye.
            for (var t : candidates) {
                var hit = t.method_5829().method_1014(0.3).method_992(eye, end);
                if (hit.isPresent() && eye.method_1025(hit.get()) < nearest) {
                    best = t; nearest = eye.method_1025(hit.get()); bestAt = hit.get();
                }
            }
            if (best != null) {
                // A hit candidate is removed, so no two rays strike the same entity.
                candidates.remove(best);
                HollowHarvestTarotRelics.hurt(p, best, 2.0f);
                if (best.method_5805())
                    best.method_37222(new class_1293(class_1294.field_5909, 40, 0), p);
                end = bestAt;
            }
            points.add(end);
        }
        // Sends 4 points: the eye, then the end of each ray, at a target or at the block or full
        // length.
        fx(p, FX_SEEDS, 5, p, List.of(), points);
        w.method_43128(null, eye.field_1352, eye.field_1351, eye.field_1350, class_3417.field_14873,
                class_3419.field_15248, 0.4f, 1.6f);
    }

    /**
     * Creates a stack and writes rgb as "color" inside the "display" entry fetched with
     * method_7911.
     */
    static class_1799 dyed(class_1792 item, int rgb) {
        var stack = new class_1799(item);
        stack.method_7911("display").method_10569("color", rgb);
        return stack;
    }

    /**
     * Places a scarecrow ward about 2 blocks from the player; it is skipped when method_8407() is
     * field_5801.
     */
    private static void ward(class_3222 p, long now) {
        class_3218 w = p.method_51469();
        if (w.method_8407() == class_1267.field_5801) return;
        class_243 spot = null;
        // Up to 8 random angles are tried until ground() returns a spot; if all fail there is no
        // ward and no cooldown.
        for (int tries = 0; tries < 8 && spot == null; tries++) {
            double angle = p.method_6051().method_43058() * Math.PI * 2.0;
            spot = HollowHarvestCardSummons.ground(w, class_2338.method_49637(
                    p.method_23317() + Math.cos(angle) * 2.0, p.method_23318(), p.method_23321() + Math.sin(angle) * 2.0),
                    class_1299.field_6137, 0.0, true);
        }
        if (spot == null) return;
        class_1613 ward = class_1299.field_6137.method_5883(w);
        if (ward == null) return;
        ward.method_5808(spot.field_1352, spot.field_1351, spot.field_1350, p.method_36454(), 0.0f);
        ward.method_5977(true); ward.method_5803(true); ward.method_5952(false);
        ward.method_5673(class_1304.field_6169, new class_1799(class_1802.field_17519));
        ward.method_5673(class_1304.field_6174, dyed(class_1802.field_8577, 0xC9A44C));
        ward.method_5673(class_1304.field_6172, dyed(class_1802.field_8570, 0x6B4A2A));
        ward.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8861));
        ward.method_5665(class_2561.method_43470("Scarecrow Ward").method_27692(class_124.field_1065));
        ward.method_5880(true); ward.method_5780(WARD_TAG);
        // The ward is tracked with HollowHarvestCardSummons for 160 ticks before spawn() is
        // called.
        HollowHarvestCardSummons.track(p, ward, WARD, now + 160L, Long.MAX_VALUE,
                0, 0, null);
        // The 600-tick cooldown and WARDS entry are only set once the spawn succeeds.
        if (!HollowHarvestCardSummons.spawn(w, ward, true)) return;
        WARD_AFTER.put(p.method_5667(), now + 600L); WARDS.put(p.method_5667(), ward.method_5667());
        w.method_14199(new class_2388(
                class_2398.field_11217, class_2246.field_10359.method_9564()),
                spot.field_1352, spot.field_1351 + 0.8, spot.field_1350, 16, 0.3, 0.5, 0.3, 0.05);
        w.method_43128(null, spot.field_1352, spot.field_1351, spot.field_1350, class_3417.field_28601,
                class_3419.field_15248, 1.0f, 0.7f);
        pull(p, ward);
    }

    /**
     * Pulls up to 8 class_1308 foes within 8 blocks of the ward (squared 64) that have no target
     * or are targeting the owner. The three excluded types are never redirected.
     */
    private static void pull(class_3222 p, class_1309 ward) {
        List<class_1308> mobs = new ArrayList<>();
        p.method_51469().method_47575(class_5575.method_31795(class_1308.class),
                ward.method_5829().method_1014(8.0),
                mob -> mob != ward && mob.method_5858(ward) <= 64.0
                        && HollowHarvestTarotRelics.enemy(p, mob)
                        && !(mob instanceof class_1528) && !(mob instanceof class_1510)
                        && !(mob instanceof class_7260)
                        && (mob.method_5968() == null || mob.method_5968() == p), mobs, 8);
        for (var mob : mobs) mob.method_5980(ward);
    }

    /**
     * Drops entries whose summon is no longer live or whose owner is offline; otherwise the ward
     * is looked up in the owner's current world and pulls mobs again.
     */
    private static void wards(MinecraftServer server) {
        WARDS.entrySet().removeIf(e -> {
            if (!HollowHarvestCardSummons.live(e.getValue())) return true;
            var p = server.method_3760().method_14602(e.getKey());
            if (p == null) return true;
            var entity = p.method_51469().method_14190(e.getValue());
            if (entity instanceof class_1309 ward && ward.method_5805()) pull(p, ward);
            return false;
        });
    }

    /**
     * Holds up to 8 enemies within 3 blocks; the 120-tick cooldown starts only if there was at
     * least one.
     */
    private static void bramble(class_3222 p, long now) {
        List<class_1309> targets = HollowHarvestTarotRelics.enemies(
                p, p.method_19538(), 3.0).stream().limit(8).toList();
        if (targets.isEmpty()) return;
        BRAMBLE_AFTER.put(p.method_5667(), now + 120L);
        // Uses the "simplyswords:gloam_grasp" effect when registered; otherwise field_5909 for 20
        // ticks at amplifier 127 with both flags off.
        class_1291 hold = class_7923.field_41174.method_17966(new class_2960("simplyswords", "gloam_grasp")).orElse(null);
        List<Integer> ids = new ArrayList<>(); List<class_243> points = new ArrayList<>();
        // The first entry, id -1, marks the player's position; after it, at most 7 targets fit
        // under fx()'s 8-point cap.
        ids.add(-1); points.add(p.method_19538());
        for (var t : targets) {
            t.method_37222(hold != null ? new class_1293(hold, 20, 0)
                    : new class_1293(class_1294.field_5909, 20, 127, false, false), p);
            if (t instanceof class_1308 m) m.method_5942().method_6340();
            if (points.size() < 8) { ids.add(t.method_5628()); points.add(t.method_19538()); }
        }
        fx(p, FX_ROOTS, 14, p, ids, points);
        sound(p.method_51469(), p.method_19538(), "simplyswords:elemental_sword_earth_attack_01",
                class_3417.field_28601, 0.8f, 0.8f);
    }

    /**
     * Chains from a crit melee hit to up to 3 more enemies, with a 40-tick cooldown.
     */
    private static void arc(class_3222 p, class_1309 struck) {
        long now = now(p);
        if (now < ARC_AFTER.getOrDefault(p.method_5667(), 0L)) return;
        boolean pays = HollowHarvestOrigin.active(p);
        HollowHarvestStore store = HollowHarvestStore.get(p.method_5682());
        HollowHarvestStore.Soul soul = store.player(p.method_5667());
        // While HollowHarvestOrigin.active(p), the arc costs 2 dread and is refused below 2.
        if (pays && soul.dread < 2) return;
        class_3218 w = p.method_51469(); class_243 from = struck.method_19538().method_1031(0.0, struck.method_17682() * 0.6, 0.0);
        // The 8 nearest enemies within 6 of the struck entity's chest point, then those seen from
        // that point, then the first 3.
        List<class_1309> chain = HollowHarvestTarotRelics.enemies(p, from, 6.0).stream()
                .filter(candidate -> candidate != struck)
                .sorted(Comparator.comparingDouble(candidate -> candidate.method_5707(from)))
                .limit(8).filter(candidate -> HollowHarvestTarotRelics.seen(w, from, candidate)).limit(3).toList();
        if (chain.isEmpty()) return;
        // Cooldown and dread cost apply only when at least one link exists; method_80 is called on
        // the store after spending.
        ARC_AFTER.put(p.method_5667(), now + 40L);
        if (pays) { soul.dread -= 2; store.method_80(); }
        List<Integer> ids = new ArrayList<>(); List<class_243> points = new ArrayList<>();
        ids.add(struck.method_5628()); points.add(from);
        for (var t : chain) {
            ids.add(t.method_5628()); points.add(t.method_19538().method_1031(0.0, t.method_17682() * 0.6, 0.0));
            HollowHarvestTarotRelics.hurt(p, t, 4.0f);
        }
        fx(p, FX_ARC, 8, p, ids, points);
        sound(w, from, "simplyswords:distortion_arc_01", class_3417.field_14858, 0.6f, 1.4f);
    }

    /**
     * Only fires while 'fighting' (method_6083 or method_6117 within 100 of field_6012); otherwise
     * it retries in 20 ticks.
     */
    private static void rain(class_3222 p, long now) {
        boolean fighting = (p.method_6083() > 0 && p.field_6012 - p.method_6083() < 100)
                || (p.method_6117() > 0 && p.field_6012 - p.method_6117() < 100);
        class_3218 w = p.method_51469(); class_243 eye = p.method_33571();
        // Up to 4 visible enemies within 10, taken from the 12 nearest.
        List<class_1309> targets = !fighting ? List.<class_1309>of()
                : HollowHarvestTarotRelics.enemies(p, p.method_19538(), 10.0).stream()
                .sorted(Comparator.comparingDouble(t -> t.method_5858(p)))
                .limit(12).filter(t -> HollowHarvestTarotRelics.seen(w, eye, t)).limit(4).toList();
        if (targets.isEmpty()) { RAIN_AT.put(p.method_5667(), now + 20L); return; }
        // Stakes land 10 ticks later as pending damage of 5 each, matching the 10-tick FX; the
        // card then waits 160 ticks.
        RAIN_AT.put(p.method_5667(), now + 160L);
        List<Integer> ids = new ArrayList<>(); List<class_243> points = new ArrayList<>();
        for (var t : targets) { queue(p, P_STAKE, t, 5.0f, now + 10L); ids.add(t.method_5628()); points.add(t.method_19538()); }
        fx(p, FX_STAKES, 10, p, ids, points);
    }

    /**
     * Targets the nearest of the 6 closest enemies within 12 that can be seen from just above the
     * eye.
     */
    private static void wisp(class_3222 p, long now) {
        class_3218 w = p.method_51469(); class_243 from = p.method_33571().method_1031(0.0, 0.35, 0.0);
        class_1309 target = HollowHarvestTarotRelics.enemies(p, p.method_19538(), 12.0).stream()
                .sorted(Comparator.comparingDouble(t -> t.method_5858(p)))
                .limit(6).filter(t -> HollowHarvestTarotRelics.seen(w, from, t)).findFirst().orElse(null);
        // Retries after 10 ticks when no target is found, or fires every 30 ticks: a 2-damage bolt
        // due 4 ticks later.
        if (target == null) { WISP_AT.put(p.method_5667(), now + 10L); return; }
        WISP_AT.put(p.method_5667(), now + 30L);
        queue(p, P_BOLT, target, 2.0f, now + 4L);
        fx(p, FX_BOLT, 4, p, List.of(target.method_5628()), List.of(target.method_19538().method_1031(0.0, target.method_17682() * 0.6, 0.0)));
        w.method_43128(null, from.field_1352, from.field_1351, from.field_1350, class_3417.field_23060, class_3419.field_15248, 0.7f, 1.4f);
    }

    /**
     * Leaves a rot patch under a slain foe, looking at most 4 blocks down for a block where
     * method_26212 holds.
     */
    private static void rot(class_3222 p, class_1309 victim) {
        class_3218 w = p.method_51469();
        if (victim.method_37908() != w) return;
        class_2338 b = victim.method_24515();
        for (int i = 0; i < 4 && !w.method_8320(b.method_10074()).method_26212(w, b.method_10074()); i++) b = b.method_10074();
        // Gives up when no such block is found within that depth.
        if (!w.method_8320(b.method_10074()).method_26212(w, b.method_10074())) return;
        class_243 at = new class_243(victim.method_23317(), b.method_10264(), victim.method_23321());
        long now = now(p);
        var list = PATCHES.computeIfAbsent(p.method_5667(), k -> new ArrayList<>());
        // A patch lasts 80 ticks; only each owner's 3 newest are kept.
        list.add(new Spot(w, at, now + 80L));
        while (list.size() > 3) list.remove(0);
        fx(p, FX_ROT, 80, p, List.of(), List.of(at));
    }

    /**
     * Every 10 ticks: expired patches are removed, and the owner entry goes when the owner is
     * offline or has no patches left.
     */
    private static void patches(MinecraftServer server, long now) {
        PATCHES.entrySet().removeIf(e -> {
            List<Spot> list = e.getValue(); list.removeIf(old -> now >= old.until());
            var p = server.method_3760().method_14602(e.getKey());
            if (p == null || list.isEmpty()) return true;
            // Only patches in the owner's current world act. Enemies within 2 blocks horizontally
            // and 1.5 vertically get a 40-tick effect: field_5920 if method_5999() holds,
            // otherwise field_5899, and only when it is not already present.
            for (var s : list) if (s.world() == p.method_51469()) {
                for (var t : HollowHarvestTarotRelics.enemies(p, s.at().method_1031(0.0, 0.5, 0.0), 3.0)) {
                    double dx = t.method_23317() - s.at().field_1352, dz = t.method_23321() - s.at().field_1350;
                    if (dx * dx + dz * dz > ROT_RADIUS * ROT_RADIUS || Math.abs(t.method_23318() - s.at().field_1351) > 1.5) continue;
                    var effect = t.method_5999() ? class_1294.field_5920 : class_1294.field_5899;
                    if (!t.method_6059(effect))
                        t.method_37222(new class_1293(effect, 40, 0), p);
                }
            }
            return false;
        });
    }

    /**
     * Stores the target's numeric entity id; when the queue is full the damage is dropped without
     * notice.
     */
    private static void queue(class_3222 p, int kind, class_1309 t, float amount, long due) {
        if (PENDING.size() < PENDING_CAP) PENDING.add(new Pending(p.method_5667(), kind, t.method_5628(), amount, due));
    }

    private static void pending(MinecraftServer server, long now) {
        if (PENDING.isEmpty()) return;
        // Iterates a copy so entries can be removed from PENDING inside the loop.
        for (var x : List.copyOf(PENDING)) {
            if (now < x.due()) continue;
            // A due entry is removed before its checks, so one that no longer applies is
            // discarded, not retried.
            PENDING.remove(x); var p = server.method_3760().method_14602(x.owner());
            if (p == null || !p.method_5805()) continue;
            // The target id is resolved in the owner's current world; an entity that is gone or no
            // longer an enemy is skipped.
            class_3218 w = p.method_51469(); var entity = w.method_8469(x.target());
            if (!(entity instanceof class_1309 t) || !HollowHarvestTarotRelics.enemy(p, t)) continue;
            class_243 at = t.method_19538().method_1031(0.0, t.method_17682() * 0.6, 0.0);
            if (x.kind() == P_STAKE) {
                HollowHarvestTarotRelics.hurt(p, t, x.amount());
                w.method_14199(new class_2388(
                        class_2398.field_11217, class_2246.field_10075.method_9564()),
                        at.field_1352, at.field_1351, at.field_1350, 6, 0.2, 0.3, 0.2, 0.05);
                sound(w, at, "simplyswords:object_impact_thud_repeat", class_3417.field_15104, 0.6f, 0.9f);
            } else if (x.kind() == P_BOLT) {
                HollowHarvestTarotRelics.hurt(p, t, x.amount());
                w.method_14199(class_2398.field_22246, at.field_1352, at.field_1351, at.field_1350, 4, 0.15, 0.15, 0.15, 0.02);
            } else {
                // the echo ignores the target's hurt cooldown
                int saved = t.field_6008; t.field_6008 = 0;
                HollowHarvestTarotRelics.hurt(p, t, x.amount());
                // The saved field_6008 value is restored only if the target passes method_5805()
                // afterwards.
                if (t.method_5805()) t.field_6008 = saved;
                fx(p, FX_ECHO, 6, t, List.of(t.method_5628()), List.of(at));
                w.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_14898, class_3419.field_15248, 0.4f, 1.6f);
            }
        }
    }

    /**
     * Adds a -2.0 max-health modifier (operation field_6328) while ECHO is held, and removes it
     * otherwise.
     */
    private static void echoHealth(class_3222 p, boolean wanted) {
        class_1324 hp = p.method_5996(class_5134.field_23716);
        if (hp == null) return;
        boolean has = hp.method_6199(ECHO_HEALTH) != null;
        if (wanted && !has) {
            hp.method_26835(new class_1322(ECHO_HEALTH,
                    "Hollow Harvest tarot: Hollow Echo", -2.0, class_1322.class_1323.field_6328));
            // Health is clamped right away so it never stays above the lowered maximum.
            if (p.method_6032() > p.method_6063()) p.method_6033(p.method_6063());
        } else if (!wanted && has) hp.method_6200(ECHO_HEALTH);
    }

    /**
     * Looks the sound id up in the registry and plays the given fallback when that id is not
     * registered.
     */
    static void sound(class_3218 w, class_243 at, String id, class_3414 fallback, float volume, float pitch) {
        w.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
                class_7923.field_41172.method_17966(new class_2960(id)).orElse(fallback),
                class_3419.field_15248, volume, pitch);
    }

    /**
     * Layout: kind byte, duration, source id (or -1), point count n (at most 8), then for each
     * point an id (-1 once ids runs out) and three doubles.
     */
    public static void fx(class_3222 owner, int kind, int duration, class_1297 source,
                          List<Integer> ids, List<class_243> points) {
        // The first point is the center used for the viewer range check, so an empty list sends
        // nothing.
        if (points.isEmpty()) return;
        class_3218 w = owner.method_51469();
        class_243 center = points.get(0);
        int n = Math.min(8, points.size());
        var b = PacketByteBufs.create();
        b.writeByte(kind); b.method_10804(duration); b.method_10804(source == null ? -1 : source.method_5628());
        b.writeByte(n);
        for (int i = 0; i < n; i++) {
            b.method_10804(i < ids.size() ? ids.get(i) : -1);
            var v = points.get(i); b.writeDouble(v.field_1352); b.writeDouble(v.field_1351); b.writeDouble(v.field_1350);
        }
        try {
            // Sent to players in the owner's world within 64 blocks of the center; each gets its
            // own copy of the buffer.
            for (var viewer : w.method_18456()) if (viewer.method_5707(center) < 64.0 * 64.0
                    && ServerPlayNetworking.canSend(viewer, FX))
                ServerPlayNetworking.send(viewer, FX, PacketByteBufs.copy(b));
        } finally {
            // The original buffer is released even if sending fails.
            b.release();
        }
    }

    /**
     * Number of queued damage entries, including ones not yet due.
     */
    public static int pendingForTests() {
        return PENDING.size();
    }
}
