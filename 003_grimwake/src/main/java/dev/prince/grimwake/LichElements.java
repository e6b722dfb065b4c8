package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1893;
import net.minecraft.class_1894;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_5321;
import net.minecraft.class_5354;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8110;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;

public final class LichElements {
    /** Element ids, indexed by the li.theme score. */
    static final String[] ID = {"necrotic", "hellfire", "frost", "plague", "blood", "darkness"};

    /** Particle colour per element, indexed by the 0..5 li.theme score. */
    static final int[] COLOR = {0x6EE1B9, 0x78F046, 0x96A8C4, 0xCDE13C, 0xEB4637, 0x9650EB};

    static final float BONUS = 2.0f;    // one heart
    static final float DOT = 1.0f;      // half-heart/sec
    /**
     * This value is in ticks; 50 ticks is 2.5 seconds.
     */
    static final int EFFECT = 50;     // 2.5s
    static final int HUNT_COOLDOWN = 400;

    /** Execution threshold: necrotic strikes kill mobs at or below this fraction of max HP. */
    public static final double EXECUTE_FRACTION = 0.15;
    /** Cap on the stored execution harvest. */
    public static final double MAX_HARVEST = 666;

    private static final String HARVEST = "executionDurability";

    /** Damage multiplier for a lich with the given number of lives. */
    public static float lifeDamageScale(int lives) {
        return LichCombatRules.lifeDamageScale(lives);
    }

    /** Damage multiplier from the lich's li.life score. */
    public static float damageScale(class_3222 lich) {
        return lifeDamageScale(LichArts.score(lich.method_7327(), lich, "li.life"));
    }

    /** The harvest after an execution of a target with the given maximum health. */
    public static double harvestAfter(double before, double maximumHealth) {
        return LichCombatRules.harvestAfter(before, maximumHealth);
    }

    /** The lich's stored execution harvest, clamped to 0..MAX_HARVEST. */
    public static double harvested(class_3222 lich) {
        // The stored harvest is clamped to 0..MAX_HARVEST on every read.
        return Math.max(0, Math.min(MAX_HARVEST,
                CharacterStore.get(lich.method_5682()).player(lich.method_5667()).lichEnchants.method_10574(HARVEST)));
    }

    /** Adds the whole points of the stored harvest to the lich's la.max score. */
    public static int addHarvestCapacity(class_3222 lich) {
        class_269 board = lich.method_7327();
        class_266 max = board.method_1170("la.max");
        if (max == null) return 0;
        class_267 score = board.method_1180(lich.method_5820(), max);
        // Sums in long and caps at Integer.MAX_VALUE so a large la.max score cannot wrap negative.
        // The 1e-9 keeps a stored 2.9999999999 counting as 3 whole points.
        score.method_1128((int) Math.min(Integer.MAX_VALUE,
                (long) score.method_1126() + (int) Math.floor(harvested(lich) + 1.0E-9)));
        return 1;
    }

    /** Clears the stored harvest. */
    public static void resetHarvest(class_3222 lich) {
        CharacterStore store = CharacterStore.get(lich.method_5682());
        store.player(lich.method_5667()).lichEnchants.method_10551(HARVEST);
        store.method_80();
    }

    /** A necrotic strike on a mob at or below {@link #EXECUTE_FRACTION} of its max health kills it; a kill
        adds to the stored harvest and runs the armor capacity function. */
    private static void execute(class_3222 lich, class_1309 target) {
        // Only necrotic liches (element 0) execute, and only living class_1308 targets.
        if (element(lich) != 0 || !(target instanceof class_1308) || !target.method_5805()) return;
        // For example, a mob with 40 max health is executed at 6 health or less.
        if (target.method_6032() > target.method_6063() * (float) EXECUTE_FRACTION) return;
        // Max health and the old harvest are read before the strike, so they describe the target
        // and harvest as they were before the kill.
        double max = target.method_6063();
        double old = harvested(lich);
        // Float.MAX_VALUE is passed as the amount; strike() keeps the scaled value finite.
        strike(lich, target, 0, Float.MAX_VALUE);
        // No harvest, capacity function or pool change unless the finishing strike actually
        // killed.
        if (target.method_5805()) return; // the target survived the finishing strike
        double next = harvestAfter(old, max);
        CharacterStore store = CharacterStore.get(lich.method_5682());
        store.player(lich.method_5667()).lichEnchants.method_10549(HARVEST, next);
        store.method_80();
        // Counts only whole points crossed, with the same epsilon as addHarvestCapacity. For
        // example, old 2.7 and next 3.4 give 1, while old 3.1 and next 3.8 give 0.
        int gained = (int) Math.floor(next + 1.0E-9) - (int) Math.floor(old + 1.0E-9);
        class_2168 source = lich.method_5671().method_9206(2).method_9217();
        class_2170 commands = lich.method_5682().method_3734();
        // The capacity function runs on every execution kill; the pool grows only when a whole
        // point was gained.
        commands.method_44252(source, "function lich:armor/capacity");
        if (gained > 0)
            commands.method_44252(source, "resource change @s lich:armor_pool " + gained);
    }

    /** Tag of the lich element damage types. */
    public static final class_6862<class_8110> ELEMENT = class_6862.method_40092(class_7924.field_42534,
            new class_2960("grimwake", "lich_element"));

    /** Damage-type keys, indexed to ID. */
    static final List<class_5321<class_8110>> TYPES = Arrays.stream(ID)
            .map(id -> class_5321.method_29179(class_7924.field_42534,
                    new class_2960("grimwake", "lich_" + id)))
            .toList();

    /** A damage-over-time on a target. */
    record Dot(UUID owner, UUID target, class_5321<class_1937> dim, int element, int[] left, long[] next) {}

    /** A follow-up strike, dealt on the next server tick. */
    record Pending(UUID lich, class_1309 target, int element, float amount) {}

    private static final List<Pending> PENDING = new ArrayList<>();
    /** Blood-element liches whose hits landed this tick, mended on the next tick. */
    private static final Set<UUID> MEND = new HashSet<>();

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("Grimwake");
    private static boolean warned;

    /** One live damage-over-time per target (re-applying replaces rather than stacking). */
    private static final Map<UUID, Dot> DOTS = new HashMap<>();

    /** Next tick each blood lich may mend again. */
    private static final Map<UUID, Long> HEAL_READY = new HashMap<>();

    /** Next tick each target may take a bonus hit. */
    private static final Map<UUID, Long> BONUS_READY = new HashMap<>();

    /** Re-entrancy flag: true while strike() deals its damage, so its land event doesn't recurse. */
    private static boolean busy;


    /** Per-target darkness hit tally (count, last hit time): every third strike within 200 ticks of the
        previous one makes the target lose track. */
    private static final Map<UUID, int[]> HITS = new HashMap<>();

    /** Mobs that lost their target to a darkness strike, until the given game time. */
    private static final Map<UUID, Long> LOST = new HashMap<>();

    /** Players currently in frostfire form. */
    private static final Set<UUID> FROST_FORMS = new HashSet<>();
    /** Last block position where frostfire froze water under each player. */
    private static final Map<UUID, class_2338> FROST_STEPS = new HashMap<>();
    private static final Set<String> COLD_DAMAGE = Set.of("minecraft:freeze", "grimwake:lich_frost",
            "hex_enchanter:frost", "spell_power:frost", "zenith_attributes:cold_damage");
    private static final Set<String> COLD_EFFECTS = Set.of("mcda:freezing", "soulsweapons:freezing",
            "prominent:frostbite_mark", "prominent:frostbitten", "prominent:chilling_winds", "minecells:frozen",
            "more_rpg_classes:frozen_solid", "more_rpg_classes:frosted", "mythicupgrades:freeze", "simplyswords:freeze",
            "wizards:frost_slowness", "wizards:frozen", "archers_expansion:frozen_pact");

    /** True for an eligible frost lich whose la.state score is 0. */
    public static boolean frostfire(class_3222 p) {
        if (LichBookmarks.eligible(p) && element(p) == 2) {
            class_269 board = p.method_7327();
            class_266 state = board.method_1170("la.state");
            // A missing la.state objective or score means the player is not in frostfire.
            return state != null && board.method_1183(p.method_5820(), state)
                    && board.method_1180(p.method_5820(), state).method_1126() == 0;
        }
        return false;
    }

    /** Whether a frostfire player ignores this cold damage. */
    public static boolean rejectsCold(class_1309 target, class_1282 source) {
        // Cold is matched either by the damage-type tag or by the damage type's key being listed
        // in COLD_DAMAGE.
        return target instanceof class_3222 p && frostfire(p) && (source.method_48789(class_8103.field_42252)
                || source.method_48793().method_40230()
                .map(k -> COLD_DAMAGE.contains(k.method_29177().toString())).orElse(false));
    }

    /** Whether a frostfire player ignores this cold effect. */
    public static boolean rejectsColdEffect(class_1309 target, class_1293 effect) {
        return target instanceof class_3222 p && frostfire(p) && coldEffect(effect.method_5579());
    }

    private static boolean coldEffect(class_1291 effect) {
        class_2960 id = class_7923.field_41174.method_10221(effect);
        // Effects without a registry id and beneficial effects never count as cold.
        return id != null && !effect.method_5573() && COLD_EFFECTS.contains(id.toString());
    }

    /** Keeps frostfire players unfrozen and free of cold effects, freezes water under them, and reapplies
        enchant bonuses when the form changes. */
    static void frostfireTick(MinecraftServer server) {
        // Collects online players so entries for players who left are pruned at the end.
        Set<UUID> live = new HashSet<>();
        for (class_3222 p : server.method_3760().method_14571()) {
            UUID id = p.method_5667();
            live.add(id);
            boolean active = frostfire(p);
            boolean was = FROST_FORMS.contains(id);
            if (active) {
                FROST_FORMS.add(id);
                p.method_32317(0);
                // Iterates a copy because matching effects are removed from the live collection.
                for (class_1293 effect : List.copyOf(p.method_6026()))
                    if (coldEffect(effect.method_5579())) p.method_6016(effect.method_5579());
                class_2338 at = p.method_24515();
                // Water is frozen only on the ground and once per new block, so standing still
                // does not repeat it.
                if (p.method_24828() && !at.equals(FROST_STEPS.get(id))) {
                    class_1894.method_8236(p, p.method_37908(), at, class_1893.field_9122.method_8183());
                    FROST_STEPS.put(id, at.method_10062());
                }
            } else {
                FROST_FORMS.remove(id);
                FROST_STEPS.remove(id);
            }
            // Enchant bonuses are also reapplied when the form is off but a frost bonus is still
            // present.
            if (active != was || (!active && LichEnchants.hasFrostBonus(p))) LichEnchants.apply(p);
        }
        FROST_FORMS.retainAll(live);
        FROST_STEPS.keySet().retainAll(live);
    }

    public static boolean dotted(UUID target) { return DOTS.containsKey(target); }

    /** True while this entity is still lost after a darkness strike. */
    public static boolean lost(class_1297 e) {
        Long until = LOST.get(e.method_5667());
        return until != null && until > e.method_37908().method_8510();
    }

    private static void lose(class_1308 m) {
        m.method_5980(null);
        m.method_6015(null);
        m.method_19540(false);
        m.method_5942().method_6340();
        if (m instanceof class_5354 angry) angry.method_29922();
        class_4095<?> brain = m.method_18868();
        brain.method_18875(class_4140.field_22355);
        brain.method_18875(class_4140.field_22333);
        brain.method_18875(class_4140.field_18452);
    }

    /** Per-lich cooldown for the hunt pursuit. */
    private static final Map<UUID, Long> HUNT_READY = new HashMap<>();

    static void init() {
        LichWeaponJealousy.init();
        EntitySleepEvents.ALLOW_SLEEPING.register((player, pos) -> {
            if (player instanceof class_3222 sleeper && LichBookmarks.eligible(sleeper)) {
                sleeper.method_7353(class_2561.method_43470("Liches cannot sleep in beds."), true);
                return class_1657.class_1658.field_7531;
            }
            // Returning null leaves the sleep decision to other handlers.
            return null;
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // The stored harvest is cleared on death, but only for players whose origin is
            // lich:lich.
            if (entity instanceof class_3222 player
                    && "lich:lich".equals(CharacterStore.get(player.method_5682()).player(player.method_5667()).origin))
                resetHarvest(player);
        });
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
                dispatcher.register(
                        class_2170.method_9247("lichexecutioncapacity")
                                .requires(source -> source.method_9259(2))
                                .executes(context -> addHarvestCapacity(
                                        context.getSource().method_9207()))
                )
        );
        ServerTickEvents.END_SERVER_TICK.register(LichElements::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Drop all per-server state so nothing carries over to the next server start.
            DOTS.clear(); HEAL_READY.clear(); BONUS_READY.clear(); HUNT_READY.clear(); PENDING.clear();
            MEND.clear(); HITS.clear(); LOST.clear(); FROST_FORMS.clear();
            FROST_STEPS.clear();
        });
    }

    /** Damage hook: applies the lich's element when a lich (or their mount) lands a hit. Failures are
        logged once and skipped. */
    public static void landed(class_1309 target, class_1282 source) {
        // Damage dealt by strike() itself is ignored.
        if (busy) return;
        // A throw from either handler skips the rest of this hit's handling.
        try {
            VampireBloodguard.landed(target, source);
            landedSafe(target, source);
        } catch (Throwable throwable) {
            warn("lich element hook", throwable);
        }
    }

    private static void warn(String operation, Throwable throwable) {
        // A single flag for all operations: after the first logged failure, later failures of any
        // kind are swallowed silently.
        if (warned) return;
        warned = true;
        LOG.warn("Grimwake " + operation + " failed, skipping it", throwable);
    }

    private static void landedSafe(class_1309 target, class_1282 source) {
        class_1297 attacker = source.method_5529();
        // Ignores client-side worlds, dead targets, armor stands, and damage already carrying the
        // element tag, so element damage never chains.
        if (attacker == null || target.method_37908().method_8608()
                || !target.method_5805()
                || target instanceof class_1531
                || source.method_48789(ELEMENT)) return;
        class_3222 lich = lichOf(attacker);
        if (lich == null || lich == target) return;
        execute(lich, target);
        // The execution strike above may already have killed the target.
        if (!target.method_5805()) return;
        hit(lich, target);
        // Only the lich's own direct attack starts a hunt, never an arts strike.
        if (attacker == lich && !CombatArts.striking && !LichArts.striking
                && (source.method_49708(class_8111.field_42320)
                    || source.method_48789(class_8103.field_42247)))
            hunt(lich, target);
    }

    /** The hunt's pursuit: starts a hunt on the struck target, at most once per cooldown. */
    static void hunt(class_3222 lich, class_1309 target) {
        long now = lich.method_51469().method_8510();
        // The hunt is skipped while the lich is on cooldown or already hunting this target.
        if (!target.method_5805() || HUNT_READY.getOrDefault(lich.method_5667(), 0L) > now
                || target.method_5667().equals(CombatArts.lichHuntTarget(lich.method_5667())))
            return;
        if (!CombatArts.eligibleVictim(lich, target, false)) return;
        var catalyst = LichArts.huntItem(lich);
        if (!CombatArts.lichHunt(lich, target, catalyst))
            return; // no pursuit started: no cooldown
        HUNT_READY.put(lich.method_5667(), now + HUNT_COOLDOWN); // 20s cooldown for one pursuit
        lich.method_51469().method_8396(null, target.method_24515(),
                class_3417.field_14898, class_3419.field_15248,
                0.8f, 0.5f);
    }

    /** The player this strike is on behalf of: themselves, or the first passenger of a li.mount entity. */
    static class_3222 lichOf(class_1297 attacker) {
        if (attacker instanceof class_3222 p) return LichArts.isLich(p) ? p : null;
        // A mount counts only when it carries the li.mount tag and its first passenger is a lich
        // player.
        if (attacker.method_5752().contains("li.mount")
                && attacker.method_31483() instanceof class_3222 rider
                && LichArts.isLich(rider)) return rider;
        return null;
    }

    static int element(class_3222 player) {
        int score = LichArts.score(player.method_5682().method_3845(), player, "li.theme");
        return score >= 0 && score < ID.length ? score : 0; // out-of-range scores fall back to necrotic
    }

    /** Applies the lich's element to every living target except the lich and armor stands. */
    static int command(class_3222 lich, Collection<? extends class_1297> entities) {
        // The result counts only the entities the element was actually applied to.
        int hit = 0;
        for (class_1297 entity : entities) {
            if (entity instanceof class_1309 victim && victim != lich && victim.method_5805()
                    && !(victim instanceof class_1531)) {
                hit(lich, victim);
                hit++;
            }
        }
        return hit;
    }

    /** Apply the player's lich element to a struck target. */
    public static void hit(class_3222 lich, class_1309 target) {
        // Ignores the lich itself, dead targets and client-side worlds. This also makes the
        // server-world cast below hold.
        if (target == lich || !target.method_5805() || target.method_37908().method_8608()) return;
        execute(lich, target);
        if (!target.method_5805()) return;
        int el = element(lich);
        class_3218 w = (class_3218) target.method_37908();
        boolean immune = false;

        switch (el) {
            case 0 -> { // necrotic
                immune = !give(target, class_1294.field_5920, 0, lich);
                if (!immune) LichAfflictions.mark(target, 0, lich);
            }
            case 1 -> { // hellfire, fire
                // Fire-immune targets and those carrying the given effect count as immune and take
                // damage over time instead.
                if (target.method_5753() || target.method_6059(class_1294.field_5918)) immune = true;
                else {
                    target.method_5639(3); LichAfflictions.mark(target, 1, lich);
                }
                // Mobs also lose 5% of their max health, at most once every 200 ticks.
                LichAfflictions.State sl = LichAfflictions.state(target);
                long now = w.method_8510();
                // Only class_1308 targets pay the toll. sinnerReady is kept on the target's
                // affliction state, so the 200-tick limit holds across all liches.
                if (target instanceof class_1308 && now >= sl.sinnerReady) {
                    sl.sinnerReady = now + 200;
                    float toll = target.method_6063() * 0.05f;
                    target.method_6015(lich); // the lich is the attacker
                    // When the 5% toll would be fatal, the kill goes through strike() so it is
                    // dealt as the lich's element damage. Otherwise health is set directly, which
                    // no armor reduces. For example, 20 max health gives a toll of 1.
                    if (target.method_6032() <= toll) strike(lich, target, 1, Float.MAX_VALUE);
                    else target.method_6033(target.method_6032() - toll);
                }
            }
            case 2 -> { // frost
                if (target instanceof class_3222 frozen && frostfire(frozen)) immune = true;
                else {
                    give(target, class_1294.field_5909, 1, lich);
                    if (target.method_32316()) {
                        // Push the target past the freezing threshold.
                        target.method_32317(Math.max(target.method_32312(), target.method_32315() + 20));
                        LichAfflictions.mark(target, 2, lich);
                    } else immune = true;
                }
            }
            case 3 -> { // plague
                immune = !give(target, class_1294.field_5899, 0, lich);
                if (!immune) LichAfflictions.mark(target, 3, lich);
            }
            case 4 -> { // blood: the lich mends on the next tick, at most once a second
                long now = w.method_8510();
                // Limits blood mending to once per 20 ticks per lich, no matter how many targets
                // are hit.
                if (HEAL_READY.getOrDefault(lich.method_5667(), 0L) <= now) {
                    HEAL_READY.put(lich.method_5667(), now + 20);
                    MEND.add(lich.method_5667()); // healed in tick()
                }
            }
            case 5 -> { // darkness: every 3rd strike within 200 ticks of the last one makes a mob lose its target
                long now = w.method_8510();
                int[] h = HITS.computeIfAbsent(target.method_5667(), k -> new int[2]);
                // The 200-tick gap is measured from the previous hit, not the first. Hits at 0,
                // 150 and 300 trigger the effect; hits at 0 and 250 restart the count.
                if (now - h[1] > 200) h[0] = 0;
                h[1] = (int) now;
                if (++h[0] >= 3) {
                    h[0] = 0;
                    if (give(target, class_1294.field_5919, 0, lich)) {
                        LichAfflictions.mark(target, 5, lich); LichAfflictions.tick(target);
                        // The mob stays lost for 50 ticks, and tick() clears its target again if
                        // it reacquires one in that time.
                        if (target instanceof class_1308 m) { LOST.put(m.method_5667(), now + 50); lose(m); }
                    }
                }
            }
            default -> {
            }
        }

        // Queue a bonus strike, at most once a second per target.
        long now = w.method_8510();
        // The bonus cooldown is per target, so a second lich striking the same target within the
        // second queues nothing.
        if (BONUS_READY.getOrDefault(target.method_5667(), 0L) <= now) {
            BONUS_READY.put(target.method_5667(), now + 20);
            PENDING.add(new Pending(lich.method_5667(), target, el, 2f));
        }

        // Targets that couldn't take the element's effect take damage over time instead.
        if (immune && target.method_5805())
            DOTS.putIfAbsent(target.method_5667(), new Dot(lich.method_5667(), target.method_5667(), w.method_27983(), el,
                    new int[]{EFFECT / 20}, new long[]{w.method_8510() + 20}));

        burst(w, target, el, 6);
    }

    /** Apply an element effect (or do nothing) and report whether the target can carry it. */
    private static boolean give(class_1309 t, class_1291 effect, int amp, class_1297 summoner) {
        class_1293 fx = new class_1293(effect, EFFECT, amp, false, true, true);
        // A target that cannot carry the effect makes the caller treat it as immune.
        if (!t.method_6049(fx)) return false;
        // A stronger instance is already running: leave it in place.
        class_1293 have = t.method_6112(effect);
        // A stronger instance is left running and is still reported as carried, so the target is
        // not treated as immune.
        if (have != null && have.method_5578() > amp) return true;
        t.method_37222(fx, summoner);
        return true;
    }

    /** Deals element-typed damage from the lich, scaled by their lives, without knockback. */
    private static void strike(class_3222 lich, class_1309 t, int el, float amount) {
        var type = lich.method_37908().method_30349().method_30530(class_7924.field_42534).method_40264(TYPES.get(el));
        if (type.isEmpty()) {
            // Shares the warned flag with warn(), so only the first problem of either kind is ever
            // logged.
            if (!warned) { warned = true; LOG.warn("Grimwake damage type " + TYPES.get(el).method_29177() + " is missing"); }
            return;
        }
        var back = t.method_18798();
        boolean moved = t.field_6037;
        // While busy is set, landed() returns at once, so this damage never re-applies the element
        // or queues another strike.
        busy = true;
        try {
            // The product is formed in double and capped, because Float.MAX_VALUE times a scale
            // above 1 would overflow to infinity in float.
            t.method_5643(new class_1282(type.get(), lich),
                    (float) Math.min(Float.MAX_VALUE, (double) amount * damageScale(lich)));
        } catch (Throwable throwable) {
            warn("lich element hit", throwable);
        } finally {
            busy = false;
        }
        // Runs after the finally block, so velocity and field_6037 are put back even when the
        // damage call threw.
        t.method_18799(back); t.field_6037 = moved; // element hits deal no knockback
    }

    private static void burst(class_3218 w, class_1309 t, int el, int n) {
        // Splits the hex colour into RGB fractions. For example, 0x6EE1B9 gives about 0.43, 0.88
        // and 0.73.
        int c = COLOR[el];
        double y = t.method_23323(0.6);
        w.method_14199(new class_2390(
                        new Vector3f(((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f), 1.1f),
                t.method_23317(), y, t.method_23321(), n, 0.25, 0.35, 0.25, 0);
        class_2394 extra = switch (el) {
            case 0 -> class_2398.field_38002; case 1 -> class_2398.field_27783;
            case 2 -> class_2398.field_28013; case 3 -> class_2398.field_11234;
            case 4 -> class_2398.field_11209; default -> class_2398.field_11233; };
        // Spawns half as many extra particles as dust, never fewer than one; n = 3 gives 1.
        w.method_14199(extra, t.method_23317(), y, t.method_23321(), Math.max(1, n / 2), 0.2, 0.3, 0.2, 0.01);
    }

    private static void tick(MinecraftServer server) {
        frostfireTick(server);
        // Every 200 ticks, expired bonus cooldowns and darkness tallies older than their 200-tick
        // window are pruned.
        if (server.method_3780() % 200 == 0) {
            long now = server.method_30002().method_8510();
            BONUS_READY.values().removeIf(t -> t < now);
            HITS.values().removeIf(h -> now - h[1] > 200);
        }
        if (!LOST.isEmpty()) {
            long now = server.method_30002().method_8510();
            Iterator<Map.Entry<UUID, Long>> it = LOST.entrySet().iterator();
            while (it.hasNext()) {
                var en = it.next();
                // Expired entries are dropped here. A mob that is still lost has its target and
                // anger cleared again on every tick.
                if (en.getValue() <= now) { it.remove(); continue; }
                for (class_3218 w : server.method_3738()) {
                    if (w.method_14190(en.getKey()) instanceof class_1308 m) {
                        if (m.method_5968() != null || m.method_6510()) { lose(m); break; }
                        // Stops at the first world holding the entity, whether or not anything
                        // needed clearing.
                        break; // still calm: nothing to clear
                    }
                }
            }
        }
        if (!MEND.isEmpty()) { // deferred out of the hit that queued it
            for (UUID id : List.copyOf(MEND)) {
                class_3222 lich = server.method_3760().method_14602(id);
                if (lich == null || !lich.method_5805()) continue;
                // la.state 0 mends through the datapack function instead.
                if (LichArts.score(server.method_3845(), lich, "la.state") == 0) {
                    server.method_3734().method_44252(
                            lich.method_5671().method_9206(2).method_9217(),
                            "function grimwake:lich/blood_mend");
                    continue;
                }
                lich.method_6025(2.0f);
            }
            MEND.clear();
        }
        if (!PENDING.isEmpty()) { // land the queued follow-up strikes
            // The queue is snapshotted and cleared first, so strikes queued while these land wait
            // for the next tick.
            List<Pending> due = List.copyOf(PENDING); PENDING.clear();
            for (Pending p : due) {
                class_3222 lich = server.method_3760().method_14602(p.lich());
                // Skips strikes whose lich is offline or whose held target has died or been
                // removed.
                if (lich == null || !p.target().method_5805() || p.target().method_31481()) continue;
                strike(lich, p.target(), p.element(), p.amount());
            }
        }
        if (DOTS.isEmpty()) return;
        long start = java.lang.System.nanoTime();
        try {
        // Iterates a copy because finished or stale entries are removed from DOTS inside the loop.
        for (Dot d : List.copyOf(DOTS.values())) {
            class_3218 w = server.method_3847(d.dim());
            // Drops the entry when its dimension is no longer loaded.
            if (w == null) { DOTS.remove(d.target()); continue; }
            long now = w.method_8510();
            if (now < d.next()[0]) continue;
            class_3222 lich = server.method_3760().method_14602(d.owner());
            // Drops the entry when the owner is offline or the target is gone or dead.
            if (lich == null || !(w.method_14190(d.target()) instanceof class_1309 t) || !t.method_5805()) { DOTS.remove(d.target()); continue; }
            strike(lich, t, d.element(), DOT);
            burst(w, t, d.element(), 3);
            d.next()[0] = now + 20;
            if (--d.left()[0] <= 0) DOTS.remove(d.target());
        }
        } finally {
            // Timing is recorded even when the loop throws.
            ServerTiming.grimwake(start);
        }
    }
}
