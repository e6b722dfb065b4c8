/*
 * Ties three attribute values to a player's scoreboard-driven mode through server hooks and public
 * entry points. scaleSpell multiplies tagged lich magic damage by the active mode's bonus. healed
 * queues heals as fractional armor permille in PENDING, and the end-of-tick hook pays whole units
 * by running a datapack function as the player. Every 20 ticks the hook writes bonus percentages
 * to objectives created at server start. Kills in Lich mode run a darkness function.
 */
package dev.prince.grimwake.lichdk;

import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1324;
import net.minecraft.class_1531;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

public final class LichDeathKnight implements ModInitializer {
    public static final class_2960 UNHOLY =
            new class_2960("eternal_attributes", "unholy");
    public static final class_2960 BLOOD =
            new class_2960("eternal_attributes", "blood");
    public static final class_2960 FROST =
            new class_2960("spell_power", "frost");
    /**
     * Each attribute point adds 5%, so the 300% cap is reached at 60 points.
     */
    public static final float PER_POINT = 0.05F;
    public static final float MAX_BONUS = 3.0F;
    public static final int PERMILLE_PER_HP = 10;
    public static final int BLOOD_PERMILLE_PER_HP = 15;
    /**
     * Caps the permille a single healed call can queue, not the total per tick.
     */
    public static final int MAX_PERMILLE_PER_HEAL = 250;
    public static final int KILL_BASE = 4;
    public static final int KILL_MAX = 12;
    public static final int THEME_LICH = 0;
    public static final int THEME_FROSTFIRE = 2;
    public static final int THEME_BLOODFIRE = 4;
    /**
     * Damage tag that scaleSpell requires on a source before it scales anything.
     */
    public static final class_6862<class_8110> LICH_MAGIC = class_6862.method_40092(
            class_7924.field_42534, new class_2960("grimwake", "lich_flat"));

    /**
     * The order must match the ids array in publish: unholy, blood, frost.
     */
    static final String[] OBJECTIVES = new String[]{"li.dkunholy", "li.dkblood", "li.dkfrost"};
    static final String FULL = "hd.full";
    static final String FULL_SERIAL = "hd.fullser";
    /**
     * Per-UUID permille still owed; fractions below one stay here across ticks until they add up
     * to a whole unit.
     */
    static final Map<UUID, Float> PENDING = new HashMap<>();
    /**
     * Set only while pay runs, so heals caused by the payout commands are dropped rather than
     * queued.
     */
    private static boolean paying = false;

    /**
     * The -1 and empty values mean nothing has been recorded yet.
     */
    static volatile float lastSpellBefore = -1.0F;
    static volatile float lastSpellAfter = -1.0F;
    static volatile String lastSpellType = "";
    static volatile int lastHealPermille = -1;
    static volatile int lastKillGain = -1;
    static volatile float lastHealAmount = -1.0F;

    @Override
    public void onInitialize() {
        ServerTickEvents.END_SERVER_TICK.register(LichDeathKnight::tick);
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register(LichDeathKnight::killed);
        ServerLifecycleEvents.SERVER_STARTED.register(LichDeathKnight::objectives);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> PENDING.clear());
        // Dropping the queue on disconnect means a rejoining player starts with no owed permille.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> PENDING.remove(
                h.field_14140.method_5667()));
        CommandRegistrationCallback.EVENT.register((d, reg, env) -> d.register(
                class_2170.method_9247("lichdk")
                        .then(class_2170.method_9247("info").executes(LichDeathKnight::info))));
    }

    /**
     * Returns the fallback unless the objective exists and the holder check passes. Callers pick
     * sentinels such as -1 or Integer.MIN_VALUE to tell a missing score from a real one.
     */
    static int score(class_269 sb, String holder, String objective, int fallback) {
        class_266 o = sb.method_1170(objective);
        return o != null && sb.method_1183(holder, o)
                ? sb.method_1180(holder, o).method_1126() : fallback;
    }

    static int score(class_3222 player, String objective, int fallback) {
        return score(player.method_7327(), player.method_5820(), objective, fallback);
    }

    public static boolean started(class_3222 player) {
        // Only a score of exactly 1 counts; a missing score falls back to 0.
        return score(player, "li.started", 0) == 1;
    }

    /** Clamped li.theme (0..5). Modes 1/3/5 bind no power and drive no bonus here. */
    public static int theme(class_3222 player) {
        int t = score(player, "li.theme", 0);
        // Example: a theme of 7 or -1 reads as 0, the Lich mode.
        return t >= 0 && t <= 5 ? t : THEME_LICH;
    }

    /** Entity attribute value, or 0 when the attribute is absent, non-finite or not positive. */
    public static double power(class_1309 e, class_2960 id) {
        class_1320 attribute = (class_1320) class_7923.field_41190.method_10223(id);
        if (attribute == null) return 0.0;
        class_1324 inst = e.method_5996(attribute);
        if (inst == null) return 0.0;
        double v = inst.method_6194();
        // NaN, infinite, zero or negative values all yield 0, so a broken attribute can only
        // remove a bonus.
        return Double.isFinite(v) && v > 0.0 ? v : 0.0;
    }

    /** The attribute backing each death-knight mode, or null for modes without one. */
    public static class_2960 powerFor(int theme) {
        return switch (theme) {
            case THEME_LICH -> UNHOLY;
            case THEME_FROSTFIRE -> FROST;
            case THEME_BLOODFIRE -> BLOOD;
            default -> null;
        };
    }

    public static float bonus(double power) {
        // Example: power 20 gives 1.0 (+100%). Power 80 gives 4.0, which is capped to 3.0.
        // Negative power gives 0.
        return Math.min(MAX_BONUS, (float) (PER_POINT * Math.max(0.0, power)));
    }

    public static float bonus(class_3222 player, class_2960 id) {
        return id == null ? 0.0F : bonus(power(player, id));
    }

    public static float spellScale(class_3222 player) {
        // Ranges from 1.0 to 4.0; themes without an attribute get exactly 1.0.
        return 1.0F + bonus(player, powerFor(theme(player)));
    }

    /** Multiply the caster's bonus into lich magic damage dealt to another entity. */
    public static float scaleSpell(class_1309 victim, class_1282 source, float amount) {
        // NaN and non-positive amounts fail the first test and pass through unscaled, as does any
        // damage outside the tag.
        if (!(amount > 0.0F) || source == null || !source.method_48789(LICH_MAGIC)) return amount;
        // The attacker must be a started player, and hurting yourself is never scaled.
        if (!(source.method_5529() instanceof class_3222 player) || player == victim
                || !started(player)) return amount;
        float scale = spellScale(player);
        // When the scale is 1.0, the last-spell fields are not touched, so they reflect only hits
        // that were changed.
        if (scale <= 1.0F) return amount;
        float out = amount * scale;
        lastSpellBefore = amount;
        lastSpellAfter = out;
        lastSpellType = source.method_48793().method_40230()
                .map(k -> k.method_29177().toString()).orElse("?");
        return out;
    }

    /** Bound means initialised, armed (state 0), not under repair and alive. */
    public static boolean bound(class_3222 player) {
        // A missing la.state falls back to -1, so an absent state never counts as armed.
        return score(player, "la.init", 0) == 1
                && score(player, "la.state", -1) == 0
                && !player.method_5752().contains("la.repair")
                && player.method_5805();
    }

    /** Blood mode gains 50% more armor per HP healed, scaled by its bonus. */
    public static float permillePerHp(class_3222 player) {
        // Example: with blood power 20 the bonus is 1.0, giving 15 × 2 = 30 permille per HP. Other
        // modes use a flat 10.
        return theme(player) == THEME_BLOODFIRE
                ? BLOOD_PERMILLE_PER_HP * (1.0F + bonus(player, BLOOD))
                : PERMILLE_PER_HP;
    }

    /** Queue healed HP as armor permille, paid out on the next tick. */
    public static void healed(class_3222 player, float amount) {
        if (paying || amount <= 0.0F || !Float.isFinite(amount) || !bound(player)) return;
        // Example: a 4 HP heal in Lich mode adds 40. A 20 HP heal at 30 per HP would be 600 but is
        // capped to 250.
        float add = Math.min(MAX_PERMILLE_PER_HEAL, amount * permillePerHp(player));
        lastHealAmount = amount;
        // Repeated heals before the next tick are summed into one entry.
        PENDING.merge(player.method_5667(), add, Float::sum);
    }

    private static void tick(net.minecraft.server.MinecraftServer server) {
        // Payout happens before publishing, on every tick whenever anything is owed.
        if (!PENDING.isEmpty()) pay(server);
        // Re-publish the bonuses once a second so the sidebar never goes stale.
        if (server.method_3780() % 20 != 0) return;
        for (class_3222 player : server.method_3760().method_14571()) {
            if (started(player)) publish(player);
        }
    }

    private static void pay(net.minecraft.server.MinecraftServer server) {
        // Ignore heals that arrive while paying out.
        paying = true;
        try {
            // Entries are removed through the iterator so the map can shrink during the loop.
            Iterator it = PENDING.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                class_3222 player = server.method_3760().method_14602((UUID) e.getKey());
                float v = ((Number) e.getValue()).floatValue();
                // Only a still-bound player collects; anyone else's queue is dropped.
                if (player == null || !bound(player)) {
                    it.remove();
                    continue;
                }
                // The 0.001 slack absorbs float error: 2.9995 floors to 3 instead of 2.
                int whole = (int) Math.floor(v + 0.001F);
                // Below one whole unit, the entry is kept to accumulate with later heals.
                if (whole < 1) continue;
                // Example: 40.7 pays 40 and keeps 0.7. For 2.9995 the rest is slightly negative,
                // so it is clamped to 0 and the entry removed.
                float rest = Math.max(0.0F, v - whole);
                if (rest < 0.001F) it.remove();
                else e.setValue(rest);
                lastHealPermille = whole;
                // Sets the fake-holder score and then runs the function, in that order, once per
                // paying player.
                run(player,
                        "scoreboard players set #permille la.tmp " + whole,
                        "function grimwake:lich/heal_shell");
            }
        } finally {
            // The flag is cleared even if a command throws, so later heals are still queued.
            paying = false;
        }
    }

    /** Mirror each bonus as a percentage into its sidebar objective. */
    static void publish(class_3222 player) {
        class_269 sb = player.method_7327();
        class_2960[] ids = new class_2960[]{UNHOLY, BLOOD, FROST};
        for (int i = 0; i < ids.length; i++) {
            class_266 o = sb.method_1170(OBJECTIVES[i]);
            if (o == null) continue;
            // Example: a bonus of 0.75 is written as 75; an absent objective is skipped.
            int pct = Math.round(bonus(player, ids[i]) * 100.0F);
            class_267 score = sb.method_1180(player.method_5820(), o);
            // Writes only when the value differs or the holder check fails, avoiding a write every
            // second for unchanged scores.
            if (score.method_1126() != pct || !sb.method_1183(player.method_5820(), o)) {
                score.method_1128(pct);
            }
        }
    }

    private static void objectives(net.minecraft.server.MinecraftServer server) {
        class_269 sb = server.method_3845();
        for (String name : new String[]{OBJECTIVES[0], OBJECTIVES[1], OBJECTIVES[2],
                FULL, FULL_SERIAL}) {
            // Only missing objectives are created, each using its own name as display text, so
            // restarts keep existing scores.
            if (sb.method_1170(name) == null) {
                sb.method_1168(name, class_274.field_1468, class_2561.method_43470(name),
                        class_274.class_275.field_1472);
            }
        }
    }

    /** Record the shell's remaining count once per summon serial. */
    public static void summoned(class_3222 player) {
        // Copies hd.left into hd.full and hd.serial into hd.fullser, at most once per serial
        // value.
        if (player == null || !started(player)) return;
        class_269 sb = player.method_7327();
        String n = player.method_5820();
        int serial = score(sb, n, "hd.serial", Integer.MIN_VALUE);
        int left = score(sb, n, "hd.left", Integer.MIN_VALUE);
        // Both source scores must exist; Integer.MIN_VALUE marks a missing one.
        if (serial == Integer.MIN_VALUE || left == Integer.MIN_VALUE) return;
        // Example: after serial 3 is recorded with left 5, later calls while the serial is still 3
        // do nothing, even if hd.left changes.
        if (score(sb, n, FULL_SERIAL, Integer.MIN_VALUE) == serial) return;
        class_266 full = sb.method_1170(FULL);
        class_266 serialObjective = sb.method_1170(FULL_SERIAL);
        if (full == null || serialObjective == null) return;
        sb.method_1180(n, full).method_1128(left);
        sb.method_1180(n, serialObjective).method_1128(serial);
    }

    /** Darkness per kill: base plus one per 20 max health above 20, capped. */
    public static int darknessGain(float victimMaxHealth) {
        // Example: max health 100 gives 4 + floor(80 / 20) = 8. 20 or less gives 4. 300 gives 18,
        // capped to 12. A non-finite value gives 4.
        float extra = Float.isFinite(victimMaxHealth)
                ? Math.max(0.0F, victimMaxHealth - 20.0F) : 0.0F;
        return Math.min(KILL_MAX, KILL_BASE + (int) Math.floor(extra / 20.0F));
    }

    private static void killed(net.minecraft.class_3218 world, class_1297 entity,
            class_1309 victim) {
        // A failure here must never break an unrelated kill.
        try {
            // Skips non-player killers, self-kills and victims of the excluded entity type.
            if (!(entity instanceof class_3222 player) || victim instanceof class_1531
                    || victim == player) return;
            // Only Lich mode earns darkness from kills.
            if (!started(player) || theme(player) != THEME_LICH) return;
            int gain = darknessGain(victim.method_6063());
            lastKillGain = gain;
            run(player,
                    "scoreboard players set #gain hd.tmp " + gain,
                    "function grimwake:lich/kill_darkness");
        } catch (RuntimeException ignored) {
        }
    }

    /** Run commands as the player at permission level 2. */
    static void run(class_3222 player, String... commands) {
        // A single permission-level-2 source is reused for every command, and the commands run in
        // the order given.
        class_2168 src = player.method_5671().method_9206(2).method_9217();
        for (String c : commands) {
            player.method_5682().method_3734().method_44252(src, c);
        }
    }

    private static int info(CommandContext<class_2168> c) {
        class_3222 player = ((class_2168) c.getSource()).method_44023();
        // Returns 0 when the source is not a player.
        if (player == null) return 0;
        // theme() clamps to 0..5, so indexing this six-entry array cannot go out of range.
        String[] mode = {"Lich", "Sinner", "Frostfire", "Plague", "Bloodfire", "Void"};
        int t = theme(player);
        String msg = String.format(Locale.ROOT,
                "%s mode. Unholy %.1f (+%d%% Lich magic), Blood %.1f (+%d%% Bloodfire),"
                        + " Frost %.1f (+%d%% Frostfire). Now: magic x%.2f, healing -> armor %.1f%% per HP.",
                mode[t], power(player, UNHOLY), Math.round(bonus(player, UNHOLY) * 100),
                power(player, BLOOD), Math.round(bonus(player, BLOOD) * 100),
                power(player, FROST), Math.round(bonus(player, FROST) * 100),
                spellScale(player), permillePerHp(player) / 10.0F);
        ((class_2168) c.getSource()).method_9226(() -> class_2561.method_43470(msg), false);
        // The command result is the scale times 100. Example: 1.75 returns 175.
        return Math.round(spellScale(player) * 100);
    }

    public static String lastSpellForTests() {
        return lastSpellType + " " + lastSpellBefore + " -> " + lastSpellAfter;
    }

    public static float lastSpellAfterForTests() {
        return lastSpellAfter;
    }

    public static int lastHealPermilleForTests() {
        return lastHealPermille;
    }

    public static int lastKillGainForTests() {
        return lastKillGain;
    }

    public static float pendingForTests(class_3222 player) {
        // Returns 0 when the player has nothing queued.
        return ((Float) PENDING.getOrDefault(player.method_5667(), 0.0F)).floatValue();
    }

    public static void resetForTests() {
        // Restores the recorded values to their sentinels; the pending queue is left as is.
        lastSpellBefore = -1.0F;
        lastSpellAfter = -1.0F;
        lastHealPermille = -1;
        lastKillGain = -1;
        lastSpellType = "";
    }
}
