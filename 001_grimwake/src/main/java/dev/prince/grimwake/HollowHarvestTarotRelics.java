/*
 * Runs server-side effects for a range of relic cards whose ownership comes from
 * HollowHarvestTarotPacts. Every 10 ticks each player's owned relics are packed into a bitmask,
 * stored in MASKS and broadcast to clients when it changes. The end-of-tick handler then drives
 * orbiting sickles, periodic bombs, tracked keg arrows and a queue of delayed strikes. Death,
 * entity-load, join and disconnect events feed the candle effect, keg tracking and state sync. All
 * maps and lists are static, shared by these handlers, and emptied when the server stops.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.server.MinecraftServer;

public final class HollowHarvestTarotRelics {
    /**
     * Bit (id - FIRST) of a mask marks ownership of a relic, so SICKLES is bit 0 (value 1) and
     * BOMB is bit 4 (value 16).
     */
    public static final int SICKLES = 33, KEG = 34, CROWS = 35, CANDLE = 36, BOMB = 37;
    /**
     * LAST is 47, giving 15 ids and 15 mask bits, which fits in an int.
     */
    public static final int FIRST = SICKLES, LAST = BOMB + 10;
    /**
     * STATE packets carry an owner's entity id and mask as varints; STRIKE packets carry one
     * strike effect.
     */
    public static final class_2960 STATE = new class_2960("grimwake_reborn", "hollow_relics");
    public static final class_2960 STRIKE = new class_2960("grimwake_reborn", "hollow_relic_strike");
    /**
     * Kinds used both in Pending entries and as the first byte of STRIKE packets.
     */
    public static final int DIVE = 0, DROP = 1, BURST = 2;

    public static final double SICKLE_RADIUS = 1.8;
    /**
     * Radians per unit of time passed to sickle; at 0.22 a full turn takes about 28.6 ticks.
     */
    public static final double SICKLE_SPEED = 0.22;

    /**
     * Entities carrying any of these tags are never treated as foes.
     */
    private static final Set<String> COMPANIONS = Set.of(
        "fr.pet", "vb.bound", "li.mount", "ht.pet", "ro.pet", "ro.steed", "sculk.bonded",
        "sculk.hound", "ss.phantom", "ss.leech", "hx.familiar", "hx.contract", "grimwake_protected",
        "grimwake.sinbound", "hollow_harvest.card_ward");
    /**
     * Current relic bitmask per player; an absent entry means zero, and zero is never stored.
     */
    private static final Map<UUID, Integer> MASKS = new HashMap<>();
    /**
     * Hits toward a crow dive, capped at 5.
     */
    private static final Map<UUID, Integer> HITS = new HashMap<>();
    /**
     * Tick at or after which each player's next bomb may fire.
     */
    private static final Map<UUID, Long> NEXT_BOMB = new HashMap<>();
    // Last sickle hit tick per (player id, target id) pair.
    private static final Map<Long, Long> CUT = new HashMap<>();
    private record Keg(class_1665 arrow, UUID owner) {}
    /**
     * Arrows from KEG owners awaiting impact, capped at 256 entries by the load handler.
     */
    private static final List<Keg> KEGS = new ArrayList<>();
    /**
     * A strike due at tick when; at is the target's position when it was queued and target its
     * entity id.
     */
    private record Pending(UUID owner, int kind, class_243 at, int target, long when) {}
    private static final List<Pending> PENDING = new ArrayList<>();
    private static boolean initialized;
    // Nesting depth of damage dealt by relics themselves.
    private static int cardHits;

    private HollowHarvestTarotRelics() {}

    public static boolean relic(int id) { return id >= FIRST && id <= LAST; }
    /**
     * Reads the cached mask, so it can lag the pact state by up to 10 ticks.
     */
    static boolean has(class_3222 player, int id) { return (MASKS.getOrDefault(player.method_5667(), 0) & (1 << (id - FIRST))) != 0; }
    static int maskOf(class_3222 player) { return MASKS.getOrDefault(player.method_5667(), 0); }
    private static int mask(class_3222 player) {
        int bits = 0;
        // Rebuilds the mask by asking HollowHarvestTarotPacts.bound about each of the 15 ids.
        for (int i = FIRST; i <= LAST; i++) if (HollowHarvestTarotPacts.bound(player, i)) bits |= 1 << (i - FIRST);
        return bits;
    }
    public static void initialize() {
        // Guard so repeated calls do not register every handler twice.
        if (initialized) return; initialized = true;
        ServerTickEvents.END_SERVER_TICK.register(HollowHarvestTarotRelics::tick);
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // The candle effect needs a player killer who is not the victim and who holds CANDLE.
            if (source.method_5529() instanceof class_3222 killer && entity != killer && has(killer, CANDLE)) candle(killer, entity);
        });
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // Checked when the arrow loads, so an arrow is tracked only if its owner holds KEG at
            // that moment.
            if (entity instanceof class_1665 arrow && arrow.method_24921() instanceof class_3222 player
                    && has(player, KEG) && KEGS.size() < 256) KEGS.add(new Keg(arrow, player.method_5667()));
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // A joining client is sent every online player's nonzero mask; zero masks are skipped.
            for (var other : server.method_3760().method_14571()) {
                int bits = MASKS.getOrDefault(other.method_5667(), 0);
                if (bits != 0) sendState(handler.field_14140, other, bits);
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            var id = handler.field_14140.method_5667();
            // Viewers are told the mask is 0 only when one was stored.
            if (MASKS.remove(id) != null) broadcastState(handler.field_14140, 0);
            HITS.remove(id); NEXT_BOMB.remove(id); KEGS.removeIf(keg -> keg.owner().equals(id));
            PENDING.removeIf(pending -> pending.owner().equals(id));
        });
        // Resets all shared state so a later server in the same process starts empty.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { MASKS.clear(); HITS.clear(); NEXT_BOMB.clear(); KEGS.clear(); PENDING.clear(); CUT.clear(); cardHits = 0; });
        HollowHarvestCombatCards.initialize();
    }

    static boolean enemy(class_3222 player, class_1309 entity) {
        // Adds a liveness check to foe.
        return entity.method_5805() && foe(player, entity);
    }
    static boolean foe(class_3222 player, class_1309 entity) {
        // Self, any class_1657, entities in another world, tamed class_1321 and tagged companions
        // are excluded first.
        if (entity == player || entity instanceof class_1657 || entity.method_37908() != player.method_37908()) return false;
        if (entity instanceof class_1321 tame && tame.method_6181()) return false;
        if (entity.method_5752().stream().anyMatch(COMPANIONS::contains)) return false;
        // Only class_1569 instances, or class_1308 mobs whose method_5968 is this player, qualify.
        return entity instanceof class_1569 || (entity instanceof class_1308 mob && mob.method_5968() == player);
    }
    static List<class_1309> enemies(class_3222 player, class_243 at, double radius) {
        // The box query is a cube of half-width radius; the squared-distance filter trims it to a
        // sphere.
        return player.method_51469().method_8390(class_1309.class, new class_238(at, at).method_1014(radius),
            entity -> enemy(player, entity) && entity.method_5707(at) <= radius * radius);
    }
    static boolean seen(class_3218 world, class_243 from, class_1297 to) {
        // True when the block raycast from `from` to the target's method_33571 point reports
        // field_1333.
        return world.method_17742(new class_3959(from, to.method_33571(), class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348, to)).method_17783() == class_239.class_240.field_1333;
    }
    static void hurt(class_3222 player, class_1309 entity, float amount) {
        // The counter is raised around the damage call so cardHit tells relic damage apart from
        // other damage, even when relic hits nest; finally keeps it balanced if damage throws.
        cardHits++;
        try { entity.method_5643(player.method_48923().method_48802(player), amount); } finally { cardHits--; }
    }
    static boolean cardHit() { return cardHits > 0; }
    private static void tick(MinecraftServer server) {
        // All timing uses the time from server.method_30002(), shared across worlds.
        long tick = server.method_30002().method_8510();
        // Masks refresh every 10 ticks; a player who is not alive gets mask 0, and clients are
        // told only on change.
        if (tick % 10 == 0) for (var player : server.method_3760().method_14571()) {
            int bits = player.method_5805() ? mask(player) : 0;
            int old = MASKS.getOrDefault(player.method_5667(), 0);
            if (bits != old) {
                if (bits == 0) MASKS.remove(player.method_5667()); else MASKS.put(player.method_5667(), bits);
                broadcastState(player, bits);
            }
        }
        // Nothing to drive; this return also skips CUT pruning.
        if (MASKS.isEmpty() && KEGS.isEmpty() && PENDING.isEmpty()) return;
        for (var player : server.method_3760().method_14571()) if (player.method_5805() && MASKS.containsKey(player.method_5667())) {
            if (has(player, SICKLES) && tick % 2 == 0) sickles(player, tick);
            if (has(player, BOMB) && tick >= NEXT_BOMB.getOrDefault(player.method_5667(), 0L)) bomb(player, tick);
        }
        kegs(server);
        // Due entries are always removed, and land runs only when the owner is online and alive.
        PENDING.removeIf(pending -> {
            if (tick < pending.when()) return false;
            var player = server.method_3760().method_14602(pending.owner());
            if (player != null && player.method_5805()) land(player, pending);
            return true;
        });
        // Entries older than 40 ticks can no longer block a hit, since the cooldown is 12 ticks.
        if (tick % 200 == 0) CUT.values().removeIf(last -> tick - last > 40);
    }
    /**
     * Three sickles sit 2π/3 apart. Index 1 at time 0 has angle about 2.094, giving offsets x -0.9
     * and z about 1.56 at height 0.55 of the owner's method_17682.
     */
    public static class_243 sickle(class_1297 owner, int index, double time) {
        double angle = time * SICKLE_SPEED + index * Math.PI * 2 / 3;
        return owner.method_19538().method_1031(Math.cos(angle) * SICKLE_RADIUS, owner.method_17682() * 0.55, Math.sin(angle) * SICKLE_RADIUS);
    }
    private static void sickles(class_3222 player, long tick) {
        // Search radius 3.4 around a point one block above the player covers the 1.8 orbit plus
        // margin.
        var targets = enemies(player, player.method_19538().method_1031(0, 1, 0), SICKLE_RADIUS + 1.6);
        if (targets.isEmpty()) return;
        for (int i = 0; i < 3; i++) {
            class_243 at = sickle(player, i, tick);
            for (class_1309 target : targets) {
                // A sickle touches a target if its box grown by 0.45 contains the sickle point, or
                // its box center is within the 0.8 method_1025 bound.
                if (!target.method_5829().method_1014(0.45).method_1006(at) &&
                        !(target.method_5829().method_1005().method_1025(at) < 0.8)) continue;
                // Packs both entity ids into one long key for the per-pair cooldown.
                long key = ((long) player.method_5628() << 32) ^ target.method_5628();
                // A pair can be hit once per 12 ticks; the -100 default lets the first contact
                // through.
                if (tick - CUT.getOrDefault(key, -100L) < 12) continue;
                CUT.put(key, tick); hurt(player, target, 3.5f);
                player.method_51469().method_14199(class_2398.field_11227, at.field_1352, at.field_1351, at.field_1350, 1, 0, 0, 0, 0);
                player.method_51469().method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_14706,
                    class_3419.field_15248, 0.35f, 1.5f);
            }
        }
    }
    private static void kegs(MinecraftServer server) {
        KEGS.removeIf(keg -> {
            var arrow = keg.arrow();
            var player = server.method_3760().method_14602(keg.owner());
            if (player == null) return true;
            boolean broken = arrow.method_31481();
            // An arrow past field_6012 of 2 with squared velocity under 0.0001 counts as stuck;
            // the age check keeps a fresh arrow from counting as stuck.
            boolean blocked = !broken && arrow.field_6012 > 2 && arrow.method_18798().method_1027() < 0.0001;
            // Arrows still flying are kept until field_6012 exceeds 200, then dropped without a
            // burst.
            if (!broken && !blocked) return arrow.field_6012 > 200;
            burst(player, arrow.method_19538(), 2.5, 4.5f, true);
            if (blocked) arrow.method_31472();
            return true;
        });
    }
    /**
     * Damages up to 6 (small) or 8 nearest enemies within radius, then plays particles and sound
     * scaled by size.
     */
    private static void burst(class_3222 player, class_243 at, double radius, float amount, boolean small) {
        var world = player.method_51469();
        for (class_1309 target : enemies(player, at, radius).stream()
                .sorted(Comparator.comparingDouble(entity -> entity.method_5707(at)))
                .limit(small ? 6 : 8).toList()) hurt(player, target, amount);
        world.method_14199(class_2398.field_11236, at.field_1352, at.field_1351 + 0.2, at.field_1350, small ? 2 : 4, 0.3, 0.2, 0.3, 0);
        world.method_14199(class_2398.field_11240, at.field_1352, at.field_1351 + 0.2, at.field_1350, small ? 8 : 16, 0.4, 0.3, 0.4, 0.04);
        world.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_15152, class_3419.field_15248,
            small ? 0.45f : 0.7f, small ? 1.6f : 1.25f);
    }
    /**
     * Counts hits per player, clamped at 5; the fifth sends up to two crows at visible enemies
     * within 8 blocks other than the victim.
     */
    static void countHit(class_3222 player, class_1309 victim) {
        int count = Math.min(5, HITS.getOrDefault(player.method_5667(), 0) + 1);
        HITS.put(player.method_5667(), count); if (count < 5) return;
        var world = player.method_51469();
        var eye = player.method_33571();
        var targets = enemies(player, player.method_19538(), 8.0).stream()
            .filter(entity -> entity != victim && seen(world, eye, entity))
            .sorted(Comparator.comparingDouble(entity -> entity.method_5858(player))).limit(2).toList();
        // With no target the count stays at 5, so the very next hit tries again.
        if (targets.isEmpty()) return;
        HITS.put(player.method_5667(), 0);
        long tick = player.method_5682().method_30002().method_8510();
        for (class_1309 target : targets) {
            // Server-side damage lands 10 ticks later; the STRIKE packet carries the same delay so
            // clients can match the timing.
            PENDING.add(new Pending(player.method_5667(), DIVE, target.method_19538(), target.method_5628(), tick + 10));
            strike(player, DIVE, target.method_19538(), 10, target.method_5628());
        }
        world.method_43128(null, player.method_23317(), player.method_23318() + 2, player.method_23321(), class_3417.field_14869,
            class_3419.field_15248, 0.6f, 1.6f);
    }
    private static void bomb(class_3222 player, long tick) {
        var targets = enemies(player, player.method_19538(), 12.0);
        // No enemy within 12 blocks: retry in 20 ticks rather than waiting the full 160-tick
        // cooldown.
        if (targets.isEmpty()) { NEXT_BOMB.put(player.method_5667(), tick + 20); return; }
        NEXT_BOMB.put(player.method_5667(), tick + 160);
        // Target chosen at random from those in range; the drop lands 18 ticks later.
        class_1309 target = targets.get(player.method_6051().method_43048(targets.size()));
        PENDING.add(new Pending(player.method_5667(), DROP, target.method_19538(), target.method_5628(), tick + 18));
        strike(player, DROP, target.method_19538(), 18, target.method_5628());
    }
    private static void land(class_3222 player, Pending pending) {
        var world = player.method_51469();
        // The target is found again by entity id, as it may have died or unloaded since queuing.
        class_1297 entity = world.method_8469(pending.target());
        if (pending.kind() == DIVE) {
            // A DIVE does nothing if the target is gone or no longer an enemy.
            if (entity instanceof class_1309 target && enemy(player, target)) {
                hurt(player, target, 2.0f);
                // The 60-tick field_5912 effect is applied only if the target survived the hit.
                if (target.method_5805()) target.method_6092(new class_1293(class_1294.field_5912, 60, 0, false, false));
                world.method_14199(class_2398.field_11233, target.method_23317(), target.method_23318() + target.method_17682() * 0.7,
                    target.method_23321(), 6, 0.2, 0.2, 0.2, 0.02);
                world.method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(), class_3417.field_14729,
                    class_3419.field_15248, 0.5f, 1.4f);
            }
            return;
        }
        // A DROP follows the target if it is still alive, otherwise hits the queued position.
        class_243 at = entity instanceof class_1309 living && living.method_5805() ? living.method_19538() : pending.at();
        burst(player, at, 3.0, 6.0f, false);
        // Delay 0 and target -1 tell clients the burst has already happened and is not tied to an
        // entity.
        strike(player, BURST, at, 0, -1);
    }
    private static void candle(class_3222 player, class_1309 victim) {
        var at = victim.method_19538();
        var world = player.method_51469();
        // Every enemy within 4 blocks of the victim gets method_5639(4), and the killer gets
        // method_6025(2.0f).
        for (class_1309 target : enemies(player, at, 4.0)) target.method_5639(4);
        player.method_6025(2.0f);
        world.method_14199(class_2398.field_22246, at.field_1352, at.field_1351 + 0.5, at.field_1350, 14, 1.2, 0.3, 1.2, 0.01);
        world.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_15013, class_3419.field_15248, 0.5f, 1.3f);
    }
    private static void sendState(class_3222 viewer, class_3222 owner, int bits) {
        // Clients that cannot receive the STATE channel are skipped.
        if (!ServerPlayNetworking.canSend(viewer, STATE)) return;
        class_2540 buf = PacketByteBufs.create(); buf.method_10804(owner.method_5628()); buf.method_10804(bits);
        ServerPlayNetworking.send(viewer, STATE, buf);
    }
    private static void broadcastState(class_3222 owner, int bits) {
        // Sent to every online player, including the owner.
        for (var viewer : owner.method_5682().method_3760().method_14571()) sendState(viewer, owner, bits);
    }
    private static void strike(class_3222 owner, int id, class_243 at, int delay, int target) {
        class_2540 buf = PacketByteBufs.create(); buf.writeByte(id); buf.writeDouble(at.field_1352); buf.writeDouble(at.field_1351);
        buf.writeDouble(at.field_1350); buf.method_10804(delay); buf.method_10804(target);
        // Only players in the owner's world within 64 blocks (squared 4096) receive it; each gets
        // its own copy so the original can be released in finally whatever happens.
        try { for (var viewer : owner.method_51469().method_18456()) {
            if (viewer.method_5707(at) < 64 * 64 && ServerPlayNetworking.canSend(viewer, STRIKE))
                ServerPlayNetworking.send(viewer, STRIKE, PacketByteBufs.copy(buf));
        } } finally { buf.release(); }
    }
    /**
     * Same value as maskOf, exposed publicly.
     */
    public static int maskForTests(class_3222 player) { return MASKS.getOrDefault(player.method_5667(), 0); }
}
