/*
 * Keeps a saved, server-wide ledger of souls: captured creatures whose saved data is sealed into
 * one held weapon, which then gets a damage bonus. quote checks the player's held weapon against
 * one capture from the HunterSubdue bank and returns either a denial message or the creature's
 * stats. seal runs quote again, checks that nothing changed, removes the capture from the bank,
 * writes the KEY tag onto a copy of the weapon and indexes the new soul in all four maps. A
 * handler run at the end of each server tick scans online players' stacks to follow who holds each
 * soul and to mark a soul found in several stacks as conflicted. The ledger is written by
 * method_75 and rebuilt by read, which skips broken or clashing rows.
 */
package dev.prince.grimwake.blacksmith;

import dev.prince.grimwake.HunterRain;
import dev.prince.grimwake.HunterSubdue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1324;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class BlacksmithSoulLedger extends class_18 {
    /**
     * Name of the compound on a weapon stack that holds the soul's id, creator, epoch and stats;
     * id, valid, observe and damage all read it.
     */
    public static final String KEY = "GrimwakeSoul";
    /**
     * A soul's sin field is an index into this list, so each creator has seven slots, and seal
     * takes the lowest free index.
     */
    public static final List<String> SINS = List.of(
            "Pride", "Greed", "Lust", "Envy", "Gluttony", "Wrath", "Sloth");
    /**
     * Guards init so its event handlers are registered only once, however often init is called.
     */
    private static boolean initialized;
    /**
     * Set when a server starts and cleared only when that same server stops; damage has only a
     * stack to work with, so it reaches the ledger through this field.
     */
    private static MinecraftServer currentServer;

    /**
     * Every soul by id, retired ones included, in insertion order; this is the map that method_75
     * saves.
     */
    private final Map<UUID, Soul> souls = new LinkedHashMap<>();
    /**
     * Original creature UUID to soul; quote uses it to refuse a second binding, and the
     * entity-load handler uses it to find sealed creatures.
     */
    private final Map<UUID, Soul> byEntity = new HashMap<>();
    /**
     * Capture token to soul; reconcile drops bank captures whose token appears here, and quote
     * refuses tokens already present.
     */
    private final Map<UUID, Soul> byToken = new HashMap<>();
    /**
     * Only non-retired souls; created, all and the slot count in quote read this map, and retire
     * removes from it.
     */
    private final Map<UUID, Soul> outstanding = new LinkedHashMap<>();

    public static final class Soul {
        public UUID id;
        public UUID creator;
        public UUID token;
        public UUID entity;
        public UUID bonded;
        public String creatorName = "";
        public String bondedName = "";
        public String name = "";
        public String type = "";
        public String dimension = "";
        public int sin;
        /**
         * Starts at 1. observe and valid reject any stack whose tag epoch differs, so a higher
         * value here makes every older copy of the weapon lose its soul.
         */
        public int epoch = 1;
        public int mode;
        public int cooldown;
        public int activeTicks;
        public double health;
        public double attack;
        public boolean retired;
        public boolean conflicted;
        public boolean releasePending;
        public UUID holder;
        public String outDimension = "";
        /**
         * Wall-clock milliseconds, set when the soul is sealed and again each time the tick scan
         * finds a different bonded player.
         */
        public long lastRecipientLogin;
        public class_2487 creature = new class_2487();
        public class_2487 sourceCreature = new class_2487();
        public class_2487 weapon = new class_2487();

        /**
         * Uses the two-argument bonus rule on the stored attack and health.
         */
        public double damageBonus() { return BeastBindingRules.weaponDamageBonus(attack, health); }
    }

    /**
     * Result of quote; captive is null and both stats are 0 on every denial, and an empty denial
     * means sealing may go ahead.
     */
    public record Quote(class_1799 weapon, UUID token, class_2487 captive, double health, double attack,
                        String denial) {
        public boolean allowed() { return denial.isEmpty(); }
        public double damageBonus() { return BeastBindingRules.weaponDamageBonus(attack, health); }
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        // On start, each distinct creator is reconciled, so any bank capture whose token is
        // already sealed is removed before play begins.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            currentServer = s;
            BlacksmithSoulLedger ledger = get(s);
            for (UUID creator : ledger.souls.values().stream().map(e -> e.creator).distinct().toList())
                ledger.reconcile(s, creator);
        });
        // Clears the field only if the stopping server is the one stored, so a stop event from
        // another server leaves it in place.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { if (currentServer == s) currentServer = null; });
        BlacksmithSoulSummons.init();
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            BlacksmithSoulLedger ledger = get(s);
            // seen collects, per soul id, every accepted stack found this tick; owners keeps the
            // last player found holding each id.
            HashMap<UUID, List<class_1799>> seen = new HashMap<>();
            HashMap<UUID, class_3222> owners = new HashMap<>();
            // Each slot of each online player's inventory is checked, plus the stack from
            // field_7512.
            for (class_3222 p : s.method_3760().method_14571()) {
                for (int i = 0; i < p.method_31548().method_5439(); i++)
                    observe(p, p.method_31548().method_5438(i), seen, owners);
                observe(p, p.field_7512.method_34255(), seen, owners);
            }
            for (Map.Entry<UUID, List<class_1799>> pair : seen.entrySet()) {
                Soul soul = ledger.soul(pair.getKey());
                if (soul == null) continue;
                // The same soul showing up in more than one stack marks it as conflicted.
                boolean conflict = pair.getValue().size() != 1;
                // The ledger is marked changed only when the flag flips, not on every tick.
                if (soul.conflicted != conflict) { soul.conflicted = conflict; ledger.method_80(); }
                // A conflicted soul keeps its last bonded player and weapon snapshot until it is
                // found in exactly one stack again.
                if (conflict) continue;
                class_3222 p = owners.get(pair.getKey());
                class_1799 stack = pair.getValue().get(0);
                class_2487 snapshot = stack.method_7953(new class_2487());
                // If the holder, the stack snapshot or the holder's name differs, all three are
                // refreshed; handing the weapon to player B sets bonded to B and stamps
                // lastRecipientLogin, while a rename by the same holder refreshes only the names
                // and snapshot.
                if (!soul.bonded.equals(p.method_5667()) || !soul.weapon.equals(snapshot)
                        || !soul.bondedName.equals(p.method_5477().getString())) {
                    if (!soul.bonded.equals(p.method_5667())) soul.lastRecipientLogin = System.currentTimeMillis();
                    soul.bonded = p.method_5667(); soul.bondedName = p.method_5477().getString();
                    soul.weapon = snapshot; ledger.method_80();
                }
            }
            BlacksmithSoulSummons.tick(s);
        });
        // A loading mob whose UUID is a sealed creature's original is removed unless
        // BlacksmithSoulSummons accepts it.
        ServerEntityEvents.ENTITY_LOAD.register((e, w) -> {
            Soul soul = get(w.method_8503()).byEntity.get(e.method_5667());
            if (soul != null && e instanceof class_1308 mob && !BlacksmithSoulSummons.acceptLoad(soul, mob))
                e.method_31472();
        });
    }

    /**
     * Counts a stack only if its soul exists, is not retired, has the same epoch and creator as
     * the tag, and BlacksmithSoulReturns accepts it; rejected stacks never add to the conflict
     * count.
     */
    private static void observe(class_3222 p, class_1799 stack, Map<UUID, List<class_1799>> seen,
            Map<UUID, class_3222> owners) {
        UUID id = id(stack);
        if (id == null) return;
        class_2487 n = stack.method_7941(KEY);
        Soul soul = get(p.method_5682()).soul(id);
        if (soul == null || soul.retired || soul.epoch != n.method_10550("epoch")
                || !n.method_25928("creator") || !soul.creator.equals(n.method_25926("creator"))
                || !BlacksmithSoulReturns.accepted(p.method_5682(), stack)) return;
        seen.computeIfAbsent(id, k -> new ArrayList<>()).add(stack); owners.put(id, p);
    }

    /**
     * When currentServer is set and method_18854 is true, the bonus comes from the ledger and is 0
     * for a stack that fails valid; otherwise it is computed from the attack and health stored in
     * the stack's own tag.
     */
    public static double damage(class_1799 stack) {
        class_2487 tag = stack.method_7941(KEY);
        if (tag == null) return 0;
        if (currentServer != null && currentServer.method_18854()) {
            Soul soul = get(currentServer).valid(stack);
            return soul == null ? 0 : soul.damageBonus();
        }
        return BeastBindingRules.weaponDamageBonus(tag.method_10574("attack"), tag.method_10574("health"));
    }

    /**
     * Loads or creates the ledger under the name grimwake_sinbound in the state storage of the
     * world from method_30002, so every caller shares one instance per server.
     */
    public static BlacksmithSoulLedger get(MinecraftServer s) {
        return s.method_30002().method_17983().method_17924(BlacksmithSoulLedger::read,
                BlacksmithSoulLedger::new, "grimwake_sinbound");
    }

    public Soul soul(UUID id) { return souls.get(id); }
    /**
     * Returns a copy, so callers may retire souls while looping over the result.
     */
    public Collection<Soul> all() { return List.copyOf(outstanding.values()); }
    /**
     * The soul stays in souls, byToken and byEntity; only outstanding loses it, which frees its
     * sin slot.
     */
    public void retire(Soul soul) { soul.retired = true; outstanding.remove(soul.id); method_80(); }

    /**
     * A creator's live souls, ordered by sin index.
     */
    public List<Soul> created(UUID owner) {
        return outstanding.values().stream().filter(s -> s.creator.equals(owner))
                .sorted(Comparator.comparingInt(s -> s.sin)).toList();
    }

    /**
     * Removes from the creator's bank every capture whose token is already sealed, and marks the
     * bank changed only if something was removed.
     */
    private void reconcile(MinecraftServer server, UUID creator) {
        HunterSubdue.Bank bank = HunterSubdue.Bank.get(server);
        List<HunterSubdue.Stored> captures = bank.entry(creator).creatures;
        if (captures.removeIf(c -> byToken.containsKey(c.token))) bank.method_80();
    }

    /**
     * Builds a fresh compound from a capture, with copies of its data; seal compares two of these
     * to spot a capture that changed between quote and seal.
     */
    public static class_2487 captured(HunterSubdue.Stored c) {
        class_2487 n = new class_2487(); n.method_25927("token", c.token);
        if (c.type != null) n.method_10582("type", c.type.toString()); n.method_10582("name", c.name);
        n.method_10549("maxHealth", c.maxHealth); n.method_10566("data", c.data.method_10553());
        n.method_10582("dimension", c.dimension); n.method_10544("original", c.original.method_10063());
        n.method_10569("legacyType", c.legacyType); return n;
    }

    /**
     * Checks run from cheapest to costliest, and the first failure returns its message; only the
     * last step spawns a temporary mob.
     */
    public static Quote quote(class_3222 p, UUID token) {
        // A copy of the main-hand stack, so later checks and the Quote never alter what the player
        // holds.
        class_1799 weapon = p.method_6047().method_7972();
        if (!VillageBlacksmith.active(p) || !HunterRain.eligible(p) || !p.method_5682().method_18854())
            return denied(weapon, token, "Your Hunter forge must be active.");
        BlacksmithSoulLedger ledger = get(p.method_5682()); ledger.reconcile(p.method_5682(), p.method_5667());
        if (weapon.method_7960() || weapon.method_7947() != 1 || !weapon.method_7963()
                || !BlacksmithSoulShots.sealable(weapon))
            return denied(weapon, token, "Hold one durable weapon.");
        if (weapon.method_7941(KEY) != null) return denied(weapon, token, "This weapon already carries a soul.");
        // Counts live souls only, so retiring one frees a slot.
        if (ledger.created(p.method_5667()).size() >= SINS.size())
            return denied(weapon, token, "All seven Sinbound slots are occupied.");
        HunterSubdue.Stored stored = HunterSubdue.Bank.get(p.method_5682()).entry(p.method_5667())
                .creatures.stream().filter(c -> c.token.equals(token)).findFirst().orElse(null);
        if (stored == null) return denied(weapon, token, "Select a currently captured beast.");
        // Captures with a legacy type index, no type or no saved UUID cannot be bound.
        if (stored.legacyType >= 0 || stored.type == null || !stored.data.method_25928("UUID"))
            return denied(weapon, token, "Legacy type-only captures lack an original soul. Capture fresh prey.");
        if (!class_7923.field_41177.method_10250(stored.type))
            return denied(weapon, token, "The beast's provider is unavailable; it remains safely captured.");
        Soul existing = ledger.byEntity.get(stored.data.method_25926("UUID"));
        // A retired soul's entity may be bound again, but a token already in byToken never can.
        if (ledger.byToken.containsKey(token) || existing != null && !existing.retired)
            return denied(weapon, token, "This creature identity already belongs to the soul ledger.");
        // Every loaded world is searched for an entity with the original UUID.
        for (class_3218 w : p.method_5682().method_3738()) if (w.method_14190(stored.data.method_25926("UUID")) != null)
            return denied(weapon, token, "The original creature is still loaded. Binding was refused.");
        // Builds a throwaway mob from a copy of the stored data just to read its max health and
        // base attack, then removes it before anything is returned.
        try {
            class_1297 made = class_7923.field_41177.method_10223(stored.type).method_5883(p.method_51469());
            if (!(made instanceof class_1308 mob))
                return denied(weapon, token, "This provider cannot restore a mob.");
            mob.method_5651(stored.data.method_10553());
            double hp = mob.method_26826(class_5134.field_23716);
            class_1324 damage = mob.method_5996(class_5134.field_23721);
            double attack = damage == null ? 0 : damage.method_6201();
            mob.method_31472();
            if (!Double.isFinite(hp) || hp <= 0 || !Double.isFinite(attack))
                return denied(weapon, token, "The creature's native base stats are invalid.");
            // The attack kept in the Quote is the output of the one-argument bonus rule, not the
            // raw attribute; damageBonus later passes it with health into the two-argument rule.
            return new Quote(weapon, token, captured(stored), hp,
                    BeastBindingRules.weaponDamageBonus(attack), "");
        }
        catch (RuntimeException | LinkageError e) { return denied(weapon, token, "The provider could not safely round-trip its captured soul."); }
    }

    private static Quote denied(class_1799 weapon, UUID token, String message) {
        return new Quote(weapon, token, null, 0, 0, message);
    }

    /**
     * Works only on a Quote the player has already seen; every check is repeated so that nothing
     * is sealed from old data.
     */
    public static String seal(class_3222 p, Quote shown) {
        if (shown == null || !shown.allowed()) return "Review an available weapon and captured beast first.";
        if (!class_1799.method_7973(shown.weapon(), p.method_6047())) return "Your weapon changed. Nothing was sealed.";
        // A fresh quote must still allow binding, and its captive compound and both stats must
        // equal the ones shown, or nothing is changed.
        Quote current = quote(p, shown.token()); if (!current.allowed()) return current.denial();
        if (!shown.captive().equals(current.captive()) || shown.health() != current.health()
                || shown.attack() != current.attack()) return "The captive changed. Review it again; nothing was sealed.";
        BlacksmithSoulLedger ledger = get(p.method_5682());
        HunterSubdue.Bank captures = HunterSubdue.Bank.get(p.method_5682());
        HunterSubdue.Entry entry = captures.entry(p.method_5667());
        HunterSubdue.Stored source = entry.creatures.stream().filter(c -> c.token.equals(shown.token())).findFirst().orElse(null);
        if (source == null) return "The captive is no longer available.";
        HashSet<Integer> used = new HashSet<>();
        for (Soul soul : ledger.created(p.method_5667())) used.add(soul.sin);
        // Takes the lowest sin index not used by the creator's live souls; with 0, 1 and 3 in use
        // it picks 2.
        int sin = 0; while (used.contains(sin) && sin < SINS.size()) sin++;
        if (sin >= SINS.size()) return "All seven Sinbound slots are occupied.";

        Soul soul = new Soul();
        soul.id = UUID.randomUUID(); soul.creator = p.method_5667(); soul.creatorName = p.method_5477().getString();
        soul.bonded = p.method_5667(); soul.bondedName = soul.creatorName;
        soul.lastRecipientLogin = System.currentTimeMillis();
        soul.token = source.token; soul.entity = source.data.method_25926("UUID");
        soul.name = source.name; soul.type = source.type.toString(); soul.dimension = source.dimension;
        soul.creature = source.data.method_10553(); soul.sourceCreature = source.data.method_10553();
        soul.health = current.health(); soul.attack = current.attack(); soul.sin = sin;

        // The tag goes on a copy of the shown weapon, with the lowercased sin name as the tooltip
        // key.
        class_1799 result = shown.weapon().method_7972(); class_2487 data = result.method_7911(KEY);
        data.method_25927("id", soul.id); data.method_25927("creator", soul.creator); data.method_10569("epoch", soul.epoch);
        data.method_10569("sin", sin); data.method_10549("attack", soul.attack); data.method_10549("health", soul.health);
        data.method_10582("beastName", soul.name); data.method_10582("beastType", soul.type);
        data.method_10582("grimwake_reborn:sinbound_tooltip", SINS.get(sin).toLowerCase(Locale.ROOT));
        result = BlacksmithSimplySockets.prepare(result);
        result.method_7977(BlacksmithSoulShots.framed(
                class_2561.method_43470(SINS.get(sin) + " · ").method_10852(shown.weapon().method_7964()), sin));
        // The snapshot is taken after every change to the stack, so the next tick scan finds no
        // difference for the same holder.
        soul.weapon = result.method_7953(new class_2487());

        // The capture leaves the bank, the soul enters all four maps, the sealed weapon replaces
        // the main hand, and both stores are marked changed.
        entry.creatures.remove(source);
        ledger.souls.put(soul.id, soul); ledger.byEntity.put(soul.entity, soul);
        ledger.byToken.put(soul.token, soul); ledger.outstanding.put(soul.id, soul);
        p.method_6122(class_1268.field_5808, result);
        captures.method_80(); ledger.method_80();
        // Both the inventory and the open screen handler are updated so the new stack reaches the
        // player.
        p.method_31548().method_5431(); p.field_7512.method_7623();
        return SINS.get(sin) + " forged. The original " + source.name + " soul is sealed in this weapon.";
    }

    /**
     * Null for an empty stack, a stack without the KEY tag, or a tag without an id.
     */
    public static UUID id(class_1799 stack) {
        if (stack.method_7960()) return null; class_2487 n = stack.method_7941(KEY);
        return n != null && n.method_25928("id") ? n.method_25926("id") : null;
    }

    /**
     * A stack counts only if its soul is live and not conflicted, it is a single item, its item id
     * matches the id in the weapon snapshot, and its epoch and creator match;
     * BlacksmithSoulReturns is asked only when currentServer is set and method_18854 is true. n is
     * not null whenever id is found.
     */
    public Soul valid(class_1799 stack) {
        UUID id = id(stack); class_2487 n = stack.method_7941(KEY); Soul soul = id == null ? null : souls.get(id);
        return soul != null && !soul.retired && !soul.conflicted && stack.method_7947() == 1
                && class_7923.field_41178.method_10221(stack.method_7909()).toString().equals(soul.weapon.method_10558("id"))
                && n.method_10550("epoch") == soul.epoch && n.method_25928("creator") && n.method_25926("creator").equals(soul.creator)
                && (currentServer == null || !currentServer.method_18854()
                || BlacksmithSoulReturns.accepted(currentServer, stack)) ? soul : null;
    }

    /**
     * Rows are added in saved order, so when two rows clash the earlier one wins; a row that
     * throws IllegalArgumentException while being read is skipped.
     */
    public static BlacksmithSoulLedger read(class_2487 n) {
        BlacksmithSoulLedger ledger = new BlacksmithSoulLedger();
        for (class_2520 value : n.method_10554("souls", 10)) {
            try {
                class_2487 row = (class_2487) value; Soul soul = new Soul();
                soul.id = row.method_25926("id"); soul.creator = row.method_25926("creator"); soul.token = row.method_25926("token");
                // Rows without a bonded UUID fall back to the creator.
                soul.entity = row.method_25926("entity"); soul.bonded = row.method_25928("bonded") ? row.method_25926("bonded") : soul.creator;
                soul.creatorName = row.method_10558("creatorName"); soul.bondedName = row.method_10558("bondedName");
                soul.name = row.method_10558("name"); soul.type = row.method_10558("type"); soul.dimension = row.method_10558("dimension");
                // Epoch is raised to at least 1, and cooldown below is clamped to 0 through 6000.
                soul.sin = row.method_10550("sin"); soul.epoch = Math.max(1, row.method_10550("epoch"));
                soul.health = row.method_10574("health"); soul.attack = row.method_10574("attack");
                soul.retired = row.method_10577("retired"); soul.creature = row.method_10562("creature").method_10553();
                soul.sourceCreature = row.method_10573("sourceCreature", 10)
                        ? row.method_10562("sourceCreature").method_10553() : soul.creature.method_10553();
                soul.weapon = row.method_10562("weapon").method_10553(); soul.cooldown = Math.max(0, Math.min(6000, row.method_10550("cooldown")));
                soul.releasePending = row.method_10577("releasePending");
                soul.holder = row.method_25928("holder") ? row.method_25926("holder") : null;
                soul.lastRecipientLogin = row.method_10537("lastRecipientLogin");
                soul.outDimension = row.method_10558("outDimension");
                // A row is dropped for a bad sin, a non-finite or non-positive health, a
                // non-finite or negative attack, or a repeated id or token; a repeated entity
                // drops it only when both the earlier soul and this one are live, because the
                // entity test is joined to the rest with the tighter &&.
                if (soul.sin < 0 || soul.sin >= SINS.size() || !Double.isFinite(soul.health) || soul.health <= 0
                        || !Double.isFinite(soul.attack) || soul.attack < 0 || ledger.souls.containsKey(soul.id)
                        || ledger.byToken.containsKey(soul.token) || ledger.byEntity.containsKey(soul.entity)
                        && !ledger.byEntity.get(soul.entity).retired && !soul.retired) continue;
                // A second live soul in an already taken sin slot is retired.
                if (!soul.retired && ledger.created(soul.creator).stream().anyMatch(s -> s.sin == soul.sin)) soul.retired = true;
                ledger.souls.put(soul.id, soul); ledger.byToken.put(soul.token, soul);
                // For a shared entity, a live soul replaces a retired one in byEntity, but a
                // retired soul never replaces anything.
                if (!ledger.byEntity.containsKey(soul.entity) || ledger.byEntity.get(soul.entity).retired) ledger.byEntity.put(soul.entity, soul);
                if (!soul.retired) ledger.outstanding.put(soul.id, soul);
            } catch (IllegalArgumentException ignored) {}
        }
        return ledger;
    }

    /**
     * Writes every soul, retired ones included, with copies of its compounds; conflicted and
     * activeTicks are not written, so they start at their defaults after a reload.
     */
    @Override public class_2487 method_75(class_2487 n) {
        class_2499 rows = new class_2499();
        for (Soul soul : souls.values()) {
            class_2487 row = new class_2487(); row.method_25927("id", soul.id); row.method_25927("creator", soul.creator);
            row.method_25927("token", soul.token); row.method_25927("entity", soul.entity); row.method_25927("bonded", soul.bonded);
            row.method_10582("creatorName", soul.creatorName); row.method_10582("bondedName", soul.bondedName);
            row.method_10582("name", soul.name); row.method_10582("type", soul.type); row.method_10582("dimension", soul.dimension);
            row.method_10569("sin", soul.sin); row.method_10569("epoch", soul.epoch);
            row.method_10549("health", soul.health); row.method_10549("attack", soul.attack);
            row.method_10556("retired", soul.retired); row.method_10556("releasePending", soul.releasePending);
            row.method_10569("cooldown", soul.cooldown); row.method_10544("lastRecipientLogin", soul.lastRecipientLogin);
            row.method_10582("outDimension", soul.outDimension);
            if (soul.holder != null) row.method_25927("holder", soul.holder);
            row.method_10566("creature", soul.creature.method_10553()); row.method_10566("sourceCreature", soul.sourceCreature.method_10553());
            row.method_10566("weapon", soul.weapon.method_10553()); rows.add(row);
        }
        // The version number is written, but read never checks it.
        n.method_10569("version", 2); n.method_10566("souls", rows); return n;
    }
}
