/*
 * Adjusts players' combat, movement, mining, healing and effects according to the race body of
 * their active form. Almost every hook first asks body(), which yields a body only while the form
 * is live and allowed, and returns the vanilla value otherwise. Damage uses a three-step sequence:
 * begin builds a Hit snapshot, amount scales the incoming damage, and finish applies cooldowns and
 * procs once damage has landed. Combat, recovery and proc deadlines are tracked in per-player
 * State records in STATES. Pending damage-over-time entries live in DOTS, and tick drains them and
 * refreshes attribute modifiers every 20 ticks.
 */
package dev.prince.grimwake.racebalance;

import dev.prince.grimwake.Capacity;
import dev.prince.grimwake.Catalog;
import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.Grimwake;
import dev.prince.grimwake.RaceForms;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1321;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1531;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1685;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3483;
import net.minecraft.class_3532;
import net.minecraft.class_3922;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.class_8103;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

public final class RaceTraits {
    /**
     * Fixed modifier ids let attribute() find and replace its own modifier on every refresh
     * instead of stacking a new one each time.
     */
    public static final UUID SPEED = UUID.fromString("21598b33-7f37-4bba-a832-8f4497170010");
    public static final UUID ATTACK = UUID.fromString("21598b33-7f37-4bba-a832-8f4497170011");
    public static final UUID KB = UUID.fromString("21598b33-7f37-4bba-a832-8f4497170012");

    /**
     * Keyed by player UUID and created lazily by state(); entries are dropped on disconnect and
     * cleared when the server stops.
     */
    static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Filled by finish for moonbound procs and drained by tick, which deals the damage and removes
     * finished or invalid entries.
     */
    static final List<Dot> DOTS = new ArrayList<>();
    /**
     * Records, per thread, whether a player's swing was charged when attackStart ran; Hit reads it
     * and attackEnd removes the entry.
     */
    static final ThreadLocal<Map<UUID, Boolean>> CHARGED = ThreadLocal.withInitial(HashMap::new);
    /**
     * Guards init so the event handlers are registered at most once.
     */
    static boolean initialized;

    /**
     * Per-player cooldown deadlines, all compared against the server tick counter.
     */
    static final class State {
        /**
         * Fields left at 0 mean "ready now", because any current tick is at least 0; lastCombat
         * starts at creation so out-of-combat timers wait from first sight.
         */
        int lastCombat, nextProc, nextRecovery, nextBrace, retaliateUntil, nextRetaliate, nextWetDamage, nextWetEscape;
        State(int now) { lastCombat = now; }
    }
    /**
     * A pending moonbound damage-over-time applied by one owner to one target.
     */
    static final class Dot {
        final UUID owner;
        /**
         * Held weakly so a pending entry does not keep a removed entity reachable; tick discards
         * the entry once the reference clears.
         */
        final WeakReference<class_1309> target;
        /**
         * A dot created at tick 100 deals 1 damage at 140 and again at 180, then left reaches 0
         * and tick removes it.
         */
        int next, left = 2;
        Dot(class_3222 player, class_1309 victim, int now) {
            owner = player.method_5667(); target = new WeakReference<>(victim); next = now + 40;
        }
    }

    /** Returns null in every vanilla, disabled, paused or unavailable case. */
    public static Catalog.Body body(class_1657 player) {
        if (player == null) return null;
        var form = RaceForms.current(player); if (form == null) return null;
        var body = Catalog.body(form.body()); if (body == null) return null;
        // If the world flag is set or the player is not a server player, the form's body is
        // returned without the stored-character checks below.
        if (player.method_37908().field_9236 || !(player instanceof class_3222 server)) return body;
        // Reads the stored character to check the pause flag and the origin.
        var stored = CharacterStore.get(server.method_5682()).player(player.method_5667());
        var origin = Catalog.origin(stored.origin);
        // A body counts only when the character is not paused, the race is not disabled on this
        // server, the origin resolves, and both the origin's and the body's requirements pass
        // Grimwake::installed.
        if (!stored.paused && !Capacity.raceDisabled(server) && origin != null
                && Catalog.available(origin.requires(), Grimwake::installed)
                && Catalog.available(body.requires(), Grimwake::installed)) return body;
        return null;
    }
    /**
     * Undead covers the zombie and skeleton races plus the zombified_piglin body, whatever race
     * that body carries.
     */
    public static boolean undead(Catalog.Body body) {
        return body != null && (body.race().equals("zombie") || body.race().equals("skeleton")
                || body.id().equals("zombified_piglin"));
    }
    public static boolean skeleton(Catalog.Body body) { return body != null && body.race().equals("skeleton"); }
    /**
     * Returns null once 256 players are tracked and this player is not among them; every caller
     * checks for null and skips the trait.
     */
    static State state(class_3222 player) {
        var value = STATES.get(player.method_5667());
        if (value == null && STATES.size() < 256) {
            value = new State(player.method_5682().method_3780()); STATES.put(player.method_5667(), value);
        }
        return value;
    }

    /** 0 not undead or no skylight, 1 undead by day out of the sun, 2 undead in the sun, 3 undead at night. */
    public static int phase(class_3222 player) {
        var body = body(player);
        if (!undead(body) || !player.method_37908().method_8597().comp_642()) return 0;
        // floorMod keeps the time of day in 0..23999 even across many days or for negative values,
        // e.g. 37000 becomes 13000, which is night.
        long time = Math.floorMod(player.method_37908().method_8532(), 24000L);
        if (time >= 13000 && time < 23000) return 3;
        // Any time outside 13000..22999 is day; a held umbrella can turn phase 2 into phase 1.
        return exposed(player) ? 2 : 1;
    }
    /**
     * Sun exposure is cancelled when either hand holds an item whose registry path contains
     * "umbrella".
     */
    static boolean exposed(class_3222 player) {
        if (!Grimwake.sunExposed(player)) return false;
        for (var stack : List.of(player.method_6047(), player.method_6079()))
            if (class_7923.field_41178.method_10221(stack.method_7909()).method_12832().contains("umbrella")) return false;
        return true;
    }
    /**
     * Multiplier on outgoing damage for undead bodies; for example a zombie in the sun deals 10
     * damage as 6.5.
     */
    public static double cycleDamage(class_3222 player) {
        int phase = phase(player); if (phase == 0) return 1;
        if (phase == 3) return 1.20;
        if (phase == 1) return .90;
        // Only phase 2 reaches this line, and a nonzero phase implies body(player) returned a
        // body, so id() has a receiver.
        String id = body(player).id();
        return id.equals("husk") ? .80 : id.equals("zombified_piglin") ? .75 : .65;
    }
    /**
     * Fraction added to the attack attribute; it mirrors cycleDamage, with +15% at night and up to
     * -25% in the sun.
     */
    public static double cycleAttack(class_3222 player) {
        int phase = phase(player); if (phase == 0) return 0;
        if (phase == 3) return .15;
        if (phase == 1) return -.10;
        String id = body(player).id();
        return id.equals("husk") ? -.15 : id.equals("zombified_piglin") ? -.20 : -.25;
    }
    /**
     * Speed changes only at night or in the sun; shade by day leaves it at 0.
     */
    public static double cycleSpeed(class_3222 player) {
        int phase = phase(player); if (phase == 0 || phase == 1) return 0;
        if (phase == 3) return .15;
        String id = body(player).id();
        return id.equals("husk") ? -.10 : id.equals("zombified_piglin") ? -.15 : -.20;
    }
    /**
     * Brings the modifier with the given id to exactly amount; an amount of 0 only removes it.
     */
    static void attribute(class_3222 player, class_1320 type, UUID id, double amount) {
        class_1324 instance = player.method_5996(type);
        if (instance == null) return;
        var old = instance.method_6199(id);
        // Skips the call when the current value is within 1e-8, so repeated refreshes do not churn
        // the modifier.
        if (old != null && Math.abs(old.method_6186() - amount) < 1.0e-8) return;
        instance.method_6200(id);
        // The knockback attribute uses a different modifier operation from the speed and attack
        // attributes.
        if (Math.abs(amount) > 1.0e-8)
            instance.method_26835(new class_1322(id, "Grimwake inherited race trait", amount,
                    type == class_5134.field_23718
                            ? class_1322.class_1323.field_6328
                            : class_1322.class_1323.field_6331));
    }
    /**
     * Registry path of the block just below the player's feet, e.g. "red_sand".
     */
    static String floor(class_1657 player) {
        return class_7923.field_41175.method_10221(player.method_37908().method_8320(player.method_24515().method_10074()).method_26204()).method_12832();
    }
    /**
     * Matches sand, red_sand and any block whose path contains "terracotta".
     */
    static boolean dune(String floor) {
        return floor.equals("sand") || floor.equals("red_sand") || floor.contains("terracotta");
    }
    /**
     * True when the world's sky check at the player's block position fails.
     */
    static boolean covered(class_1657 player) {
        return !player.method_37908().method_8311(player.method_24515());
    }

    /**
     * Recomputes all three amounts from zero on each call and writes them, so a player who loses
     * the body has every modifier removed.
     */
    public static void apply(class_3222 player) {
        var body = body(player); double speed = 0, attack = 0, kb = 0;
        if (body != null) {
            speed = cycleSpeed(player); attack = cycleAttack(player);
            String id = body.id();
            // Skeletons have the two effects they are immune to stripped on each refresh, matching
            // immune().
            if (skeleton(body)) {
                player.method_6016(class_1294.field_5899);
                player.method_6016(class_1294.field_5920);
            }
            // Sets method_32317 to 0 on each refresh for skeletons and the two cold endermen.
            if (skeleton(body) || id.equals("ice_spikes_enderman") || id.equals("snowy_enderman"))
                player.method_32317(0);
            if (id.equals("swamp_enderman") || id.equals("mushroom_fields_enderman"))
                player.method_6016(class_1294.field_5899);
            // The race default is assigned first; the later id checks overwrite it rather than
            // adding to it.
            if (body.race().equals("zombie")) kb = 0.20;
            if (id.equals("wither_skeleton") || id.equals("piglin_brute")) kb = 0.25;
            if (id.equals("cave_enderman") && covered(player)) kb = 0.10;
            if (id.equals("dark_oak_enderman") && covered(player)) kb = 0.20;
            // Terrain bonuses add to the cycle speed; a desert_enderman on red_sand gets 0 + .10 =
            // .10.
            String floor = floor(player);
            if ((id.equals("husk") || id.equals("badlands_enderman")) && dune(floor)) speed += .08;
            if (id.equals("desert_enderman") && dune(floor)) speed += .10;
            if (id.equals("snowy_enderman") && floor.contains("snow")) speed += .10;
            // Savanna endermen gain speed only while sprinting, not wet, and 60 or more ticks
            // after their last recorded combat.
            if (id.equals("savanna_enderman") && player.method_5624() && !player.method_5637()) {
                var state = state(player);
                if (state != null && player.method_5682().method_3780() - state.lastCombat >= 60) speed += .15;
            }
        }
        // Runs even when body is null so any stale modifiers are reset to nothing.
        attribute(player, class_5134.field_23719, SPEED, speed);
        attribute(player, class_5134.field_23723, ATTACK, attack);
        attribute(player, class_5134.field_23718, KB, kb);
    }
    /**
     * Non-positive heals pass through unchanged; a 4-point heal becomes 4.2 for a human and 4.4
     * for the two flower and mushroom endermen.
     */
    public static float heal(class_1309 entity, float amount) {
        if (amount <= 0 || !(entity instanceof class_1657 player)) return amount;
        var body = body(player); if (body == null) return amount;
        double bonus = body.id().equals("human") ? .05
                : body.id().equals("flower_fields_enderman") || body.id().equals("mushroom_fields_enderman") ? .10 : 0;
        return (float) (amount * (1 + bonus));
    }
    /**
     * True means the effect is refused; the sets mirror the effects that apply() strips.
     */
    public static boolean immune(class_1309 entity, class_1293 instance) {
        if (!(entity instanceof class_1657 player)) return false;
        var body = body(player); if (body == null) return false;
        class_1291 effect = instance.method_5579();
        return skeleton(body) && (effect == class_1294.field_5899 || effect == class_1294.field_5920)
                || (body.id().equals("swamp_enderman") || body.id().equals("mushroom_fields_enderman"))
                && effect == class_1294.field_5899;
    }
    /**
     * Applies only when the player can harvest the block; later matches overwrite the bonus, so
     * bonuses never stack.
     */
    public static float mining(class_1657 player, class_2680 state, float speed) {
        var body = body(player); if (body == null || !player.method_7305(state)) return speed;
        // Here floor is the path of the block being mined, not of the ground; a human mining at
        // speed 2.0 gets 2.2.
        String id = body.id(), floor = class_7923.field_41175.method_10221(state.method_26204()).method_12832(); double bonus = 0;
        if (id.equals("human")) bonus = .10;
        if (id.equals("goblin_trader") && state.method_26164(class_3481.field_25806)) bonus = .15;
        if (id.equals("vein_goblin_trader") && state.method_26164(class_3481.field_25807)) bonus = .15;
        if (id.equals("badlands_enderman") && dune(floor)) bonus = .15;
        if (id.equals("desert_enderman") && dune(floor)) bonus = .20;
        if (id.equals("cave_enderman") && covered(player) && state.method_26164(class_3481.field_25806)) bonus = .20;
        if (id.equals("dark_oak_enderman") && covered(player) && state.method_26164(class_3481.field_15475)) bonus = .15;
        if (id.equals("crimson_forest_enderman") && (floor.contains("crimson") || floor.contains("warped"))
                && state.method_26164(class_3481.field_15475)) bonus = .15;
        return (float) (speed * (1 + bonus));
    }
    /**
     * On soul_sand the soulsand_valley_enderman gets a floor velocity factor of at least 1.
     */
    public static float floorVelocity(class_1297 entity, float vanilla) {
        if (!(entity instanceof class_1657 player)) return vanilla;
        var body = body(player);
        return body != null && body.id().equals("soulsand_valley_enderman")
                && floor(player).equals("soul_sand") ? Math.max(1, vanilla) : vanilla;
    }
    /**
     * Adds 0.04 of upward velocity to each jump of a windswept_hills_enderman.
     */
    public static void jump(class_1309 entity) {
        if (entity instanceof class_1657 player) {
            var body = body(player);
            if (body != null && body.id().equals("windswept_hills_enderman"))
                entity.method_5762(0, .04, 0);
        }
    }
    public static int oldSunSlow(Catalog.Body body) {
        return 0;
    }
    public static double legacySunFactor(int duration) { return 1; }
    /**
     * Default blink range is 8; end and end-islands endermen reach 10 and 9.
     */
    public static double blinkRange(class_1657 player) {
        var body = body(player); if (body == null) return 8;
        return body.id().equals("end_enderman") ? 10 : body.id().equals("end_islands_enderman") ? 9 : 8;
    }
    /**
     * Default blink cooldown is 24; warped-forest and end endermen get 16 and 20.
     */
    public static int blinkCooldown(class_1657 player) {
        var body = body(player); if (body == null) return 24;
        return body.id().equals("warped_forest_enderman") ? 16 : body.id().equals("end_enderman") ? 20 : 24;
    }

    /**
     * Server side only; records whether the charge from method_7261(0.5f) is at least 0.9. With 8
     * entries already stored, later swings are not recorded and count as neither direct nor
     * charged.
     */
    public static void attackStart(class_1657 player) {
        if (!player.method_37908().field_9236 && CHARGED.get().size() < 8)
            CHARGED.get().put(player.method_5667(), player.method_7261(0.5f) >= 0.9f);
    }
    public static void attackEnd(class_1657 player) { CHARGED.get().remove(player.method_5667()); }
    /**
     * Excludes self, class_1531 targets, targets method_5722 matches, class_1321 targets that have
     * a method_6139 value, and entity types whose id path contains dummy, mannequin or
     * training_target.
     */
    static boolean hostileTarget(class_3222 player, class_1309 target) {
        return player != target && !(target instanceof class_1531) && !player.method_5722(target)
                && (!(target instanceof class_1321 pet) || pet.method_6139() == null)
                && !class_7923.field_41177.method_10221(target.method_5864()).method_12832()
                .matches(".*(dummy|mannequin|training_target).*");
    }
    /**
     * Snapshot of one damage event, taken before damage is applied and shared by amount and
     * finish.
     */
    public static final class Hit {
        public final class_1309 target;
        public final class_3222 owner;
        public final Catalog.Body attacker, defender;
        public final boolean direct, arrow, trident, charged, brace;
        public final double before;
        Hit(class_1309 target, class_1282 source, class_3222 owner,
            Catalog.Body attacker, Catalog.Body defender) {
            this.target = target; this.before = target.method_6032(); this.owner = owner;
            this.attacker = attacker; this.defender = defender;
            var direct_attacker = source.method_5526();
            // A direct hit needs the owner as direct attacker, a source of key field_42320, and a
            // CHARGED entry, so only swings bracketed by attackStart and attackEnd qualify.
            direct = owner != null && direct_attacker == owner && source.method_49708(class_8111.field_42320) && CHARGED.get().containsKey(owner.method_5667());
            // Counts projectiles of the tagged type shot by the owner; class_1685 projectiles are
            // excluded here and counted as tridents instead.
            arrow = owner != null && direct_attacker instanceof class_1665 arrow
                    && !(arrow instanceof class_1685) && direct_attacker.method_5864()
                    .method_20210(class_3483.field_21508) && arrow.method_24921() == owner;
            trident = owner != null && direct_attacker instanceof class_1685 trident && trident.method_24921() == owner;
            charged = direct && Boolean.TRUE.equals(CHARGED.get().get(owner.method_5667()));
            State state = defender != null && target instanceof class_3222 value ? state(value) : null;
            // A piglin_brute brace needs one of three source keys, a living attacker, a tracked
            // State, and a passed nextBrace cooldown.
            brace = defender != null && defender.id().equals("piglin_brute")
                    && (source.method_49708(class_8111.field_42320) || source.method_49708(class_8111.field_42360)
                    || source.method_49708(class_8111.field_42319))
                    && source.method_5529() instanceof class_1309
                    && state != null && target.method_5682().method_3780() >= state.nextBrace;
        }
    }
    /**
     * Returns null when neither side has an active body, and amount and finish then return without
     * changes.
     */
    public static Hit begin(class_1309 target, class_1282 source) {
        var owner = source.method_5529() instanceof class_3222 value ? value : null;
        var attacker = owner == null ? null : body(owner);
        var defender = target instanceof class_1657 player ? body(player) : null;
        return attacker == null && defender == null ? null : new Hit(target, source, owner, attacker, defender);
    }
    /**
     * Factors multiply together; a zombie in the sun (.65) hitting a skeleton defender with a
     * field_42250-tagged source (.80) turns 10 damage into 5.2.
     */
    public static float amount(Hit hit, class_1282 source, float amount) {
        if (hit == null || !Float.isFinite(amount) || amount <= 0) return amount;
        double mult = 1;
        if (hit.attacker != null) mult *= cycleDamage(hit.owner);
        if (hit.attacker != null && hit.attacker.id().equals("skeleton") && hit.arrow
                && hit.owner.method_5858(hit.target) >= 256) mult *= 1.10;
        // With no defender body only the attacker factors apply; the result is capped at 1e6.
        if (hit.defender == null) return (float) Math.min(1.0e6, amount * mult);
        String id = hit.defender.id();
        // Immunities return 0 directly and ignore any attacker multiplier.
        if ((id.equals("drowned") || id.equals("coral_enderman")) && source.method_49708(class_8111.field_42342)) return 0;
        if (source.method_48789(class_8103.field_42246)) {
            if (hit.defender.race().equals("piglin")) mult *= id.equals("zombified_piglin") ? .30 : .50;
            else if (id.equals("nether_wastes_enderman")) mult *= .60;
            else if (id.equals("vein_goblin_trader")) mult *= .80;
        }
        if (source.method_48789(class_8103.field_42252) && (skeleton(hit.defender)
                || id.equals("ice_spikes_enderman") || id.equals("snowy_enderman"))) return 0;
        if (source.method_48789(class_8103.field_42250)) {
            // Skeletons take a .20 cut and other endermen .15; the two specific endermen then
            // overwrite that with .50 and .40.
            double reduce = skeleton(hit.defender) ? .20
                    : hit.defender.race().equals("enderman") ? .15 : 0;
            if (id.equals("end_islands_enderman")) reduce = .50;
            if (id.equals("windswept_hills_enderman")) reduce = .40;
            mult *= 1 - reduce;
        }
        // The cast holds because begin sets a defender body only when the target is a player.
        if (id.equals("dark_oak_enderman") && covered((class_1657) hit.target)) mult *= .95;
        if (hit.brace) mult *= .80;
        return (float) Math.min(1.0e6, amount * mult);
    }
    /**
     * Does nothing unless damage actually landed with a finite positive amount, so cancelled hits
     * start no cooldowns.
     */
    public static void finish(Hit hit, boolean damaged, double actualDamage) {
        if (hit == null || !damaged || actualDamage <= 0 || !Double.isFinite(actualDamage)) return;
        // Falls back to tick 0 when the target has no server.
        int now = hit.target.method_5682() == null ? 0 : hit.target.method_5682().method_3780();
        if (hit.target instanceof class_3222 defender && hit.defender != null) {
            State victim = state(defender);
            if (victim != null) {
                victim.lastCombat = now;
                if (hit.brace) victim.nextBrace = now + 400;
                // Taking damage opens a 120-tick retaliation window for a zombified_piglin, unless
                // its retaliation is still on cooldown.
                if (hit.defender.id().equals("zombified_piglin") && now >= victim.nextRetaliate)
                    victim.retaliateUntil = now + 120;
            }
        }
        // Re-reads the owner's body and requires the same id as at begin, so a body change during
        // the hit stops procs.
        if (hit.owner == null || hit.attacker == null || body(hit.owner) == null
                || !body(hit.owner).id().equals(hit.attacker.id())
                || !hostileTarget(hit.owner, hit.target)) return;
        State state = state(hit.owner); if (state == null) return;
        state.lastCombat = now; String id = hit.attacker.id();
        // A direct hit inside the open window heals up to 1 point, then closes the window and
        // starts a 160-tick cooldown.
        if (id.equals("zombified_piglin") && hit.direct && state.retaliateUntil >= now
                && state.retaliateUntil > 0 && now >= state.nextRetaliate) {
            hit.owner.method_6025((float) Math.min(1, actualDamage));
            state.nextRetaliate = now + 160; state.retaliateUntil = 0;
        }
        // Every proc below shares the single nextProc cooldown.
        if (now < state.nextProc) return;
        class_1291 effect = null; int duration = 0, cooldown = 0;
        if (id.equals("stray") && hit.arrow) { effect = class_1294.field_5909; duration = 60; cooldown = 160; }
        // Charged-hit procs; a match here overwrites the stray arrow proc, and drowned below
        // overwrites both.
        if (hit.charged) switch (id) {
            case "husk" -> { effect = class_1294.field_5911; duration = 80; cooldown = 200; }
            case "wither_skeleton" -> { effect = class_1294.field_5920; duration = 60; cooldown = 200; }
            case "goblin_trader" -> { effect = class_1294.field_5899; duration = 80; cooldown = 240; }
            case "vein_goblin_trader" -> { effect = class_1294.field_5911; duration = 80; cooldown = 240; }
            case "ice_spikes_enderman" -> { effect = class_1294.field_5909; duration = 60; cooldown = 200; }
            case "swamp_enderman" -> { effect = class_1294.field_5899; duration = 60; cooldown = 200; }
            // Calls method_5639(3) on the target instead of applying an effect.
            case "crimson_forest_enderman" -> { hit.target.method_5639(3); cooldown = 160; }
            // The cooldown starts only if the dot was actually queued, i.e. while DOTS holds fewer
            // than 256 entries.
            case "moonbound" -> { if (DOTS.size() < 256) { DOTS.add(new Dot(hit.owner, hit.target, now)); cooldown = 160; } }
            default -> {}
        }
        if (id.equals("drowned") && (hit.charged || hit.trident)) {
            effect = class_1294.field_5899; duration = 60; cooldown = 200;
        }
        // Amplifier 0, and the owner is passed as the source of the effect.
        if (effect != null) hit.target.method_37222(new class_1293(effect, duration, 0), hit.owner);
        if (cooldown > 0) state.nextProc = now + cooldown;
    }
    /**
     * Heals 1 point on a kill of a class_1588 hostile target, at most once per 160 ticks for
     * zombie and 200 for soulsand_valley_enderman.
     */
    public static void killed(class_1309 victim, class_1282 source) {
        var owner = killCredit(victim, source);
        if (owner == null || !owner.method_5805() || !(victim instanceof class_1588) || !hostileTarget(owner, victim)) return;
        var body = body(owner); if (body == null) return;
        int interval = body.id().equals("zombie") ? 160
                : body.id().equals("soulsand_valley_enderman") ? 200 : 0;
        if (interval == 0) return; var state = state(owner);
        if (state != null && owner.method_5682().method_3780() >= state.nextRecovery) {
            owner.method_6025(1); state.nextRecovery = owner.method_5682().method_3780() + interval;
        }
    }
    /**
     * Looks up an optional killCredit method by reflection on every call; if it cannot be found or
     * invoked, credit goes to the source's attacker when that is a server player.
     */
    static class_3222 killCredit(class_1309 victim, class_1282 source) {
        try {
            return (class_3222) Class.forName("dev.prince.grimwake.undead.UndeadRelations")
                    .getMethod("killCredit", class_1309.class, class_1282.class).invoke(null, victim, source);
        } catch (ReflectiveOperationException ignored) {
            return source.method_5529() instanceof class_3222 player ? player : null;
        }
    }
    /**
     * Tracks a health drop around nested damage: before 20, after 12 and children 3 give total 8
     * and exclusive 5.
     */
    public static final class Frame {
        public final Hit hit;
        public final double before;
        public double children;
        public Frame(Hit hit, double before) { this.hit = hit; this.before = before; }
        public double total(double after) { return Math.max(0, before - after); }
        public double exclusive(double after) {
            return Math.max(0, total(after) - Math.max(0, children));
        }
    }

    static void tick(MinecraftServer server) {
        int now = server.method_3780();
        // Dots are advanced every tick; an entry is dropped if its target is gone or dead, its
        // owner is offline or no longer moonbound, the target is not hostile, or the two are in
        // different worlds.
        for (Iterator<Dot> iterator = DOTS.iterator(); iterator.hasNext();) {
            var dot = iterator.next(); var target = dot.target.get();
            var owner = server.method_3760().method_14602(dot.owner);
            if (target == null || !target.method_5805() || target.method_31481() || owner == null
                    || body(owner) == null || !body(owner).id().equals("moonbound")
                    || !hostileTarget(owner, target) || owner.method_37908() != target.method_37908()) {
                iterator.remove(); continue;
            }
            if (now >= dot.next) {
                // Deals 1 damage from a source built on the target's method_48831 type with the
                // owner as attacker, then schedules the next pulse 40 ticks later.
                target.method_5643(new class_1282(target.method_48923().method_48831().method_48793(), owner), 1);
                dot.left--; dot.next = now + 40; if (dot.left <= 0) iterator.remove();
            }
        }
        // The per-player work below runs once every 20 ticks.
        if (now % 20 != 0) return;
        for (var player : server.method_3760().method_14571()) {
            var body = body(player);
            // A player without a body still gets apply(), which clears any leftover modifiers.
            if (body == null) { apply(player); continue; }
            String id = body.id();
            wetTick(player, now);
            // Drowned and coral endermen in water get a 25-tick effect, slightly longer than the
            // 20-tick refresh, and their air reset to method_5748.
            if ((id.equals("drowned") || id.equals("coral_enderman")) && player.method_5799()) {
                player.method_6092(new class_1293(class_1294.field_5900, 25, 0, true, false, false));
                player.method_5855(player.method_5748());
            }
            var state = state(player);
            // Passive recovery needs food level 12 or more and 200 ticks since combat; moonbound
            // heals every 160 ticks and flower_fields_enderman every 200.
            if (state != null && player.method_7344().method_7586() >= 12 && now - state.lastCombat >= 200
                    && now >= state.nextRecovery && (id.equals("moonbound") || id.equals("flower_fields_enderman"))) {
                player.method_6025(1); state.nextRecovery = now + (id.equals("moonbound") ? 160 : 200);
            }
            if (body.race().equals("goblin")) {
                int seen = 0;
                // Item entities within 3.5 blocks (12.25 squared) get method_5694 called with the
                // player; the counter stops after 32.
                for (var item : player.method_37908().method_8390(class_1542.class,
                        player.method_5829().method_1014(3.5), entity -> entity.method_5858(player) <= 12.25)) {
                    if (seen++ >= 32) break; item.method_5694(player);
                }
            }
            apply(player);
        }
    }

    /**
     * Enderman bodies other than coral that are alive, not method_7325 or method_7337, and
     * method_5637.
     */
    public static boolean wetEnderman(class_3222 player) {
        var body = body(player);
        return body != null && body.race().equals("enderman") && !body.id().equals("coral_enderman")
                && player.method_5805() && !player.method_7325() && !player.method_7337()
                && player.method_5637();
    }
    /** Searches rings around the player for a dry, loaded, unobstructed standing spot. */
    public static class_243 drySpot(class_3222 player) {
        class_3218 world = player.method_51469(); class_2338 origin = player.method_24515(); int tested = 0;
        // Tries 4 radii × 8 directions × 4 heights, which is exactly the 128-candidate cap below.
        for (int radius : new int[]{2,4,6,8}) {
            for (int direction = 0; direction < 8; direction++) {
                // Points are rounded onto the ring; at radius 8 a diagonal gives dx = dz = 6, so
                // 72 > 64 and it is skipped, while at radius 6 the diagonal 4,4 stays.
                int dx = (int)Math.round(Math.cos(direction*Math.PI/4)*radius), dz = (int)Math.round(Math.sin(direction*Math.PI/4)*radius);
                if (dx*dx + dz*dz > 64) continue;
                for (int up : new int[]{0,1,-1,3}) {
                    if (++tested > 128) return null;
                    class_2338 feet = origin.method_10069(dx, up, dz), ground = feet.method_10074();
                    // Keeps the feet at least one block above the bottom and the player's full
                    // height below the top of the world.
                    if (feet.method_10264() < world.method_31607()+1 || feet.method_10264()+Math.ceil(player.method_17682()) >= world.method_31600()) continue;
                    if (!world.method_22340(feet) || !world.method_8621().method_11952(feet)) continue;
                    class_2680 floor = world.method_8320(ground);
                    // The ground must be sturdy on its top face, not one of the excluded blocks or
                    // class_3922, and hold no fluid.
                    if (!floor.method_26206(world,ground,class_2350.field_11036) || floor.method_27852(class_2246.field_10092)
                            || floor.method_26204() instanceof class_3922 || !floor.method_26227().method_15769()) continue;
                    class_243 center = class_243.method_24955(feet);
                    // Moves the player's current box so it is centred on the candidate, then
                    // requires both of its corners inside the world border.
                    class_238 box = player.method_5829().method_997(center.method_1020(player.method_19538()));
                    if (!world.method_8621().method_35317(box.field_1323, box.field_1321)
                            || !world.method_8621().method_35317(box.field_1320, box.field_1324)) continue;
                    class_2680 feetState = world.method_8320(feet), headState = world.method_8320(feet.method_10084());
                    if (feetState.method_26164(class_3481.field_21952) || headState.method_26164(class_3481.field_21952)
                            || feetState.method_27852(class_2246.field_27879) || headState.method_27852(class_2246.field_27879)
                            || feetState.method_27852(class_2246.field_16999) || headState.method_27852(class_2246.field_16999)
                            || feetState.method_27852(class_2246.field_10606) || headState.method_27852(class_2246.field_10606)) continue;
                    int minChunkX = class_3532.method_15357(box.field_1323)>>4;
                    int maxChunkX = class_3532.method_15357(box.field_1320)>>4;
                    int minChunkZ = class_3532.method_15357(box.field_1321)>>4;
                    int maxChunkZ = class_3532.method_15357(box.field_1324)>>4;
                    boolean loaded = true;
                    // The && loaded in the outer loop ends it once the inner break finds an
                    // unloaded chunk.
                    for (int chunkX = minChunkX; chunkX <= maxChunkX && loaded; chunkX++)
                        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++)
                            if (!world.method_22340(new class_2338(chunkX << 4, feet.method_10264(), chunkZ << 4))) { loaded = false; break; }
                    // The box must be fully loaded, report no fluid and have no collisions for the
                    // player.
                    if (!loaded || world.method_22345(box) || !world.method_8587(player, box)) continue;
                    // Spots where method_8520 holds at the feet or head are rejected.
                    if (world.method_8520(feet) || world.method_8520(feet.method_10084())) continue;
                    return center;
                }
            }
        }
        return null;
    }
    /**
     * Called from tick at multiples of 20, so damage lands every 40 ticks and an escape is tried
     * every 60.
     */
    public static void wetTick(class_3222 player, int now) {
        if (!wetEnderman(player)) return;
        var state = state(player); if (state == null) return;
        if (now >= state.nextWetDamage) { state.nextWetDamage = now + 40; player.method_5643(player.method_48923().method_48824(), 1); }
        if (player.method_5805() && now >= state.nextWetEscape) {
            // The escape cooldown is set before searching, so a failed search is not retried until
            // 60 ticks later.
            state.nextWetEscape = now + 60; class_243 safe = drySpot(player);
            if (safe != null) {
                // Teleports within the same world, keeping yaw and pitch, then zeroes velocity and
                // calls method_38785 before the sound.
                player.method_14251(player.method_51469(), safe.field_1352, safe.field_1351, safe.field_1350,
                        player.method_36454(), player.method_36455());
                player.method_18799(class_243.field_1353); player.method_38785();
                player.method_17356(class_3417.field_14879, class_3419.field_15248, .4f, 1f);
            }
        }
    }
    public static void init() {
        if (initialized) return; initialized = true;
        ServerTickEvents.END_SERVER_TICK.register(RaceTraits::tick);
        ServerLivingEntityEvents.AFTER_DEATH.register(RaceTraits::killed);
        // Drops the player's State and every dot they own when they disconnect.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            STATES.remove(handler.field_14140.method_5667());
            DOTS.removeIf(dot -> dot.owner.equals(handler.field_14140.method_5667()));
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // CHARGED.remove clears only the map of the thread running this handler.
            STATES.clear(); DOTS.clear(); CHARGED.remove();
        });
    }
}
