/*
 * Tracks armor "fracture" marks that a player's piranha bites stack on a target, then makes that
 * player's own direct follow-up hits on the marked target stronger and siphons part of the damage
 * back as abyss and health. hit() runs bite damage with the BITING flag set and calls fracture(),
 * which adds stacks and reapplies one armor modifier under ARMOR_ID. A follow-up uses begin(),
 * then boost() on the amount, then finish() with the target's own loss, which Frame helps work
 * out. Static maps keyed by UUID hold marks, siphon budgets and notice times, and tick(),
 * endOwner() and clear() prune them. init() must run once to register those hooks.
 */
package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.abyssbalance.AbyssEconomy;
import dev.prince.grimwake.cthulhu.CthulhuDamage;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;
import dev.prince.grimwake.cthulhu.CthulhuScale;
import dev.prince.grimwake.cthulhu.CthulhuStore;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1531;
import net.minecraft.class_1676;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

/** Flat random-cycle bites per fish, armor fractures, follow-ups and siphon. */
public final class FractureCombat {
    /**
     * A fixed modifier id lets each reapplication replace the previous penalty, so stacks never
     * add up as separate modifiers.
     */
    public static final UUID ARMOR_ID = UUID.fromString("b58d31ab-8900-4c42-96dc-cae50d715226");
    /**
     * Past this many tracked marks fracture() creates no new mark, so new targets stay unmarked
     * until entries are pruned.
     */
    public static final int MAX_MARKS = 256;
    /**
     * Caps the armor penalty at -0.18 and the follow-up multiplier at 1.12.
     */
    public static final int MAX_STACKS = 6;
    /**
     * Lifetime of a mark in server ticks, refreshed on every bite; 160 ticks is the "8s" shown in
     * stats().
     */
    public static final int DURATION = 160;
    /**
     * Keyed by target UUID, so each target carries at most one mark, owned by a single player.
     */
    static final Map<UUID, Mark> MARKS = new HashMap<>();
    /**
     * Keyed by player UUID; tick() drops entries older than 200 ticks or whose player lookup
     * returns null.
     */
    static final Map<UUID, Integer> LAST_BITE = new HashMap<>();
    /**
     * One siphon window per player; see siphon() for the caps it enforces.
     */
    static final Map<UUID, Budget> BUDGETS = new HashMap<>();
    /**
     * Last low-abyss state that was reported to each player, read and written by feedback().
     */
    static final Map<UUID, Boolean> THRESHOLDS = new HashMap<>();
    /**
     * Tick of each player's last "paid" notice, used to rate-limit paid().
     */
    static final Map<UUID, Integer> LAST_NOTICE = new HashMap<>();
    /**
     * Tick of each player's last threshold notice; paid() also reads it to avoid playing two
     * sounds on the same tick.
     */
    static final Map<UUID, Integer> LAST_THRESHOLD = new HashMap<>();
    /**
     * True while a bite's damage is being dealt on this thread, so direct() can refuse to treat
     * that damage as a follow-up.
     */
    static final ThreadLocal<Boolean> BITING = ThreadLocal.withInitial(() -> false);
    static boolean initialized;

    /**
     * Holds the target weakly so a mark never keeps an entity alive; every lookup compares the
     * referent with the live entity to catch a cleared or replaced one.
     */
    public static final class Mark {
        final UUID owner; final WeakReference<class_1309> target; int stacks; int expires;
        Mark(class_3222 p, class_1309 t, int s, int e) { owner = p.method_5667(); target = new WeakReference<>(t); stacks = s; expires = e; }
    }
    /**
     * start is the tick that opened the 20-tick siphon window; energy and health are the amounts
     * already granted within it.
     */
    static final class Budget { int start; double energy; double health; Budget(int s) { start = s; } }
    /** Snapshot of a follow-up hit on a fractured target, taken before the damage lands. */
    public static final class Hit {
        public final class_3222 owner; public final class_1309 target; public final int stacks; public final double before;
        Hit(class_3222 o, class_1309 t, int s, double b) { owner = o; target = t; stacks = s; before = b; }
    }
    /**
     * Sentinel compared by identity: boost() returns the amount unchanged for it and finish()
     * ignores it.
     */
    public static final Hit NONE = new Hit(null, null, 0, 0);
    public static void init() {
        if (initialized) return; initialized = true;
        // Pruning runs every 5 ticks, so tick() can remove an expired mark up to 4 ticks late;
        // fracture() and begin() compare expiry directly.
        ServerTickEvents.END_SERVER_TICK.register(server -> { if (server.method_3780() % 5 == 0) tick(server); });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clear());
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> endOwner(h.field_14140.method_5667()));
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            Mark mark = MARKS.get(entity.method_5667());
            // Only drops the mark when the unloading entity is the exact object it references, so
            // a stale UUID match cannot clear another entity's mark.
            if (mark != null && mark.target.get() == entity) { remove(mark); MARKS.remove(entity.method_5667()); }
        });
    }
    public static List<String> stats(class_3222 p) {
        // Uses the same damage() formula as activeDamage(), so the listed bite matches what is
        // dealt.
        double dmg = damage(CthPower.level(p), CthulhuScale.dmg(CthulhuScale.v(p)), CthulhuAbilities.growth(p, 1, 4));
        return List.of("COST: 35 SUMMON / 20 COMMAND; SPARE HEALTH IF EMPTY", "3.5s BURST / 5s REST; EACH FISH BITES INDEPENDENTLY",
                String.format(Locale.ROOT, "FLAT BITE %.1f; CRIT 20%%: DOUBLE FRACTURE", dmg),
                "FRACTURE: -3% ARMOR / STACK, 6 MAX, 8s", "AFTER RECALL: +2% WEAPON DAMAGE / STACK; SIPHON",
                "SIPHON CAP: 8 ABYSS + 0.5 HEALTH / SECOND");
    }
    public static String axisValue(class_3222 p, int axis, int slot, int growthLevel) {
        if (axis != 1) return null; if (slot == 5) return "5s REST"; if (slot != 1 && slot != 4) return null;
        // Answers only axis 1: slot 5 is fixed text, slot 1 a per-second rate and slot 4 the bite
        // damage; the growth level is clamped to 0..10 before scaling.
        double v = CthulhuScale.v(p); double s = CthulhuScale.dmg(v); double growth = CthulhuScale.growth(Math.max(0, Math.min(10, growthLevel)));
        return slot == 1 ? String.format(Locale.ROOT, "%.1f/s", 8 * s * growth * CthPiranhas.capFactor(CthulhuStore.get(p.method_5682()).p(p).level(1,0)))
                : String.format(Locale.ROOT, "%.1f", damage(CthPower.level(p), s, growth));
    }
    public static int individualInterval(class_1309 entity) { return 10 + entity.method_6051().method_43048(11); }
    public static int initialInterval(class_1309 entity) { return 2 + entity.method_6051().method_43048(11); }
    /**
     * The level is clamped to 1..10; for example level 3, scale 1.0 and growth 1.0 give 5 × 3 × 1
     * × 1 = 15.
     */
    public static double damage(int level, double scale, double growth) { return 5.0 * Math.max(1, Math.min(10, level)) * scale * growth; }
    /**
     * Stacks are clamped to 0..6, so 4 stacks give -0.12 and 9 stacks still give -0.18.
     */
    public static double armorPenalty(int stacks) { return -0.03 * Math.max(0, Math.min(MAX_STACKS, stacks)); }
    /**
     * 4 stacks give 1.08; clamping keeps the result within 1.0..1.12.
     */
    public static double followupMultiplier(int stacks) { return 1.0 + 0.02 * Math.max(0, Math.min(MAX_STACKS, stacks)); }
    /**
     * A null last means no earlier bite; otherwise the gap must be at least 10 ticks in
     * independent mode and 20 ticks otherwise.
     */
    public static boolean ready(int now, Integer last, boolean independent) { return last == null || now - last >= (independent ? 10 : 20); }
    /**
     * A crit adds two stacks; 5 stacks plus a crit gives 7, which is capped to 6.
     */
    public static int nextStacks(int previous, boolean crit) { return Math.min(MAX_STACKS, Math.max(0, previous) + (crit ? 2 : 1)); }
    public static double hit(CthPower.Cast cast, class_1309 target, class_1282 source, double amount) {
        // Returns 0 with no damage dealt unless the attacker is an active-origin player on a
        // server and the target counts as a foe.
        if (!(source.method_5529() instanceof class_3222 p) || p.method_5682() == null || !CthulhuOrigin.active(p) || !CthAim.foe(p, target)) return 0.0;
        int now = p.method_5682().method_3780(); boolean primary = CthPiranhas.target(p) == target; boolean previous = BITING.get(); double result;
        // Saves and restores the earlier flag value rather than resetting it to false, so a bite
        // nested inside another keeps the outer flag set.
        try { BITING.set(true); result = CthPower.hit(cast, target, source, amount); } finally { BITING.set(previous); }
        if (!Double.isFinite(result) || result <= 0) return 0.0;
        // Only the piranhas' current target, and only while alive, gets fractured; the float below
        // 0.2 gives the 20% double-stack crit.
        if (primary && target.method_5805()) fracture(p, target, p.method_6051().method_43057() < 0.2f, now);
        return result;
    }
    public static void fracture(class_3222 p, class_1309 target, boolean crit, int now) {
        // An expired mark, or one whose referent is no longer this entity, is removed together
        // with its modifier before a new one is created.
        Mark m = MARKS.get(target.method_5667()); if (m != null && (now >= m.expires || m.target.get() != target)) { remove(m); MARKS.remove(target.method_5667()); m = null; }
        if (m != null && !m.owner.equals(p.method_5667())) return; // another player's live mark stays in place
        // A fresh mark starts at 0 stacks, so the first bite leaves 1 stack, or 2 on a crit.
        if (m == null) { if (MARKS.size() >= MAX_MARKS) return; m = new Mark(p, target, 0, now + DURATION); MARKS.put(target.method_5667(), m); }
        m.stacks = nextStacks(m.stacks, crit); m.expires = now + DURATION; apply(target, m.stacks);
    }
    /**
     * Removing the old modifier first leaves exactly one modifier under ARMOR_ID, carrying the
     * current stack amount.
     */
    static void apply(class_1309 e, int stacks) {
        class_1324 a = e.method_5996(class_5134.field_23724); if (a == null) return;
        a.method_6200(ARMOR_ID); a.method_26835(new class_1322(ARMOR_ID, "Eldritch reality fracture", armorPenalty(stacks), class_1322.class_1323.field_6331));
    }
    /**
     * Only strips the modifier; the caller must also drop the map entry.
     */
    static void remove(Mark m) { class_1309 e = m.target.get(); if (e != null) { class_1324 a = e.method_5996(class_5134.field_23724); if (a != null) a.method_6200(ARMOR_ID); } }
    /**
     * A mark stays valid only while its owner is alive, not method_7325, in the target's world and
     * holding an active origin.
     */
    static boolean ownerValid(class_3222 p, class_1309 t) {
        return p != null && p.method_5805() && !p.method_7325() && p.method_37908() == t.method_37908() && CthulhuOrigin.active(p);
    }
    public static void tick(MinecraftServer server) {
        int now = server.method_3780();
        for (Iterator<Map.Entry<UUID, Mark>> it = MARKS.entrySet().iterator(); it.hasNext();) { Mark m = it.next().getValue();
            class_1309 t = m.target.get(); class_3222 owner = server.method_3760().method_14602(m.owner);
            // The modifier is removed before the entry is dropped, so no penalty outlives its
            // mark.
            if (t == null || !t.method_5805() || t.method_31481() || now >= m.expires || !ownerValid(owner, t)) { remove(m); it.remove(); } }
        LAST_BITE.entrySet().removeIf(e -> now - e.getValue() > 200 || server.method_3760().method_14602(e.getKey()) == null);
        BUDGETS.entrySet().removeIf(e -> now - e.getValue().start > 200 || server.method_3760().method_14602(e.getKey()) == null);
    }
    /**
     * Clears every mark owned by this player, together with its modifier, and all per-player
     * bookkeeping.
     */
    public static void endOwner(UUID id) { MARKS.entrySet().removeIf(e -> { if (e.getValue().owner.equals(id)) { remove(e.getValue()); return true; } return false; });
        LAST_BITE.remove(id); BUDGETS.remove(id); THRESHOLDS.remove(id); LAST_NOTICE.remove(id); LAST_THRESHOLD.remove(id); }
    /**
     * BITING.remove() only resets the value for the thread that calls clear().
     */
    public static void clear() { for (Mark m : MARKS.values()) remove(m); MARKS.clear(); LAST_BITE.clear(); BUDGETS.clear(); THRESHOLDS.clear(); LAST_NOTICE.clear(); LAST_THRESHOLD.clear(); BITING.remove(); }

    /** Only a direct melee attack or the player's own projectile may consume the fracture. */
    static boolean direct(class_3222 player, class_1282 source) {
        // Damage dealt while a bite is in progress never counts as a follow-up.
        if (BITING.get()) return false;
        if (source.method_49708(CthulhuDamage.PIRANHA) || source.method_49708(CthulhuDamage.PRESSURE) ||
                source.method_49708(CthulhuDamage.CONSUMED) || source.method_49708(CthulhuDamage.DROWN) ||
                source.method_49708(CthulhuDamage.DRAIN) || source.method_49708(CthulhuDamage.PARCHED)) return false;
        class_1297 attacker = source.method_5526();
        // A projectile counts only when its owner is this same player.
        if (attacker instanceof class_1676 projectile) return projectile.method_24921() == player;
        return attacker == player && source.method_49708(PLAYER_ATTACK);
    }
    static final class_5321<class_8110> PLAYER_ATTACK =
            class_5321.method_29179(class_7924.field_42534,
            new class_2960("minecraft", "player_attack"));
    /**
     * Bonus and siphon are refused for class_1531 instances, class_1321 with a non-null
     * method_6139(), and any entity type whose id path contains dummy, mannequin or
     * training_target.
     */
    static boolean unfarmable(class_1309 target) {
        if (target instanceof class_1531) return true;
        if (target instanceof class_1321 tameable && tameable.method_6139() != null) return true;
        String id = class_7923.field_41177.method_10221(target.method_5864()).method_12832().toLowerCase(Locale.ROOT);
        return id.contains("dummy") || id.contains("mannequin") || id.contains("training_target");
    }
    public static Hit begin(class_1309 target, class_1282 source) {
        // Also returns NONE when the world's field_9236 flag is set.
        if (MARKS.isEmpty() || target.method_37908().field_9236 || unfarmable(target) || !(source.method_5529() instanceof class_3222 p)) return NONE;
        Mark m = MARKS.get(target.method_5667());
        if (m == null || m.target.get() != target || !m.owner.equals(p.method_5667())) return NONE;
        // Requires the caller to own a live mark and the piranhas to have no current target, which
        // is the "after recall" case; before records the target's health ahead of the damage.
        return ownerValid(p, target) && CthAim.foe(p, target) && p.method_5682().method_3780() < m.expires &&
                CthPiranhas.target(p) == null && direct(p, source)
                ? new Hit(p, target, m.stacks, target.method_6032()) : NONE;
    }
    public static float boost(Hit hit, float amount) {
        // Example: 10 damage on a 3-stack mark becomes 10 × 1.06 = 10.6; non-finite or
        // non-positive amounts pass through unchanged, and the result is capped at 1,000,000.
        return hit == NONE || !Float.isFinite(amount) || amount <= 0 ? amount
                : (float)Math.min(1_000_000, amount * followupMultiplier(hit.stacks));
    }
    /**
     * before is the health at entry and children collects losses from nested hits, so exclusive()
     * credits only this frame's own damage.
     */
    public static final class Frame { public final Hit hit; public final double before; public double children; public Frame(Hit h, double b) { hit = h; before = b; }
        public double total(double dead) { return Math.max(0, before - dead); }
        public double exclusive(double dead) { return exclusiveLoss(before, dead, children); } }
    /**
     * Example: before 20, current 12 and nested 3 give 20 − 12 − 3 = 5; the result never goes
     * below 0.
     */
    public static double exclusiveLoss(double before, double target, double nestedAndPrevious) { return Math.max(0, before - target - Math.max(0, nestedAndPrevious)); }
    public static void finish(Hit hit, boolean survived, double exclusive) {
        if (hit == NONE || !survived || hit.owner.method_5682() == null || !ownerValid(hit.owner, hit.target)) return;
        // Damage credited can never exceed the health the target had when begin() ran.
        double dealt = Math.min(hit.before, Math.max(0, exclusive)); if (!Double.isFinite(dealt) || dealt <= 0) return;
        siphon(hit.owner, dealt);
    }
    public static void siphon(class_3222 p, double dealt) {
        if (!Double.isFinite(dealt) || dealt <= 0) return; int now = p.method_5682().method_3780(); Budget b = BUDGETS.get(p.method_5667());
        // A window older than 20 ticks is replaced; once 128 players already hold budgets, a
        // player without one gets nothing.
        if (b == null || now - b.start >= 20) { if (b == null && BUDGETS.size() >= 128) return; b = new Budget(now); BUDGETS.put(p.method_5667(), b); }
        double energy = Math.max(0, 8 - b.energy); double gained = Math.min(energy, dealt);
        double health = Math.min(Math.max(0, 0.5 - b.health), dealt * 0.05);
        // While abyss is low, healing is also limited to a fifth of the remaining energy
        // allowance.
        if (AbyssEconomy.low(p)) health = Math.min(health, energy / 5.0);
        double abyss = AbyssEconomy.data(p).abyss + AbyssEconomy.data(p).abyssFrac;
        if (health > 0) { p.method_6033((float)(p.method_6032() + health)); b.health += health; }
        // abyss that healing itself added counts against the energy budget
        double healthCannibal = Math.max(0, AbyssEconomy.data(p).abyss + AbyssEconomy.data(p).abyssFrac - abyss);
        // Example: with an empty budget, dealt 10 gives gained 8 and health min(0.5, 0.5) = 0.5;
        // if healing raised abyss by 0.2, energyGain is min(7.8, 7.8) = 7.8 and b.energy grows by
        // 8.
        double energyGain = Math.max(0, Math.min(energy - healthCannibal, gained - healthCannibal));
        if (energyGain > 0) AbyssEconomy.gain(p, energyGain); b.energy += Math.min(energy, healthCannibal + energyGain);
    }
    /** Tells the player when the abyss crosses the low threshold, at most once per 40 ticks. */
    public static void feedback(class_3222 player) {
        if (player.method_5682() == null || !CthulhuOrigin.holds(player)) return;
        UUID id = player.method_5667(); boolean low = AbyssEconomy.low(player); Boolean was = THRESHOLDS.get(id);
        int now = player.method_5682().method_3780(); if (was == null && THRESHOLDS.size() >= 128) return;
        // A player first seen above the threshold is recorded silently, so no "stable" notice
        // appears at login.
        if (was == null && !low) { THRESHOLDS.put(id, false); return; }
        if (was != null && was == low) return;
        // A change blocked by the 40-tick cooldown is left unrecorded, so it is reported on a
        // later call.
        Integer last = LAST_THRESHOLD.get(id); if (last != null && now - last < 40) return;
        THRESHOLDS.put(id, low); LAST_THRESHOLD.put(id, now); sound(player, low ? "block.bubble_column.bubble_pop" : "block.amethyst_block.chime", low ? 0.7f : 1.2f);
        player.method_7353(class_2561.method_43470(low ? "ABYSS BELOW 80% · healing splits; meat/fish only; half saturation" :
                "ABYSS STABLE · full healing and normal food restored"), true);
    }
    static void sound(class_3222 player, String id, float pitch) {
        // Looks up the sound event by id and stays silent when the lookup returns null; the volume
        // is fixed at 0.12.
        class_3414 event = class_7923.field_41172.method_10223(new class_2960(id)); if (event != null) player.method_17356(event, class_3419.field_15248, 0.12f, pitch);
    }
    public static void paid(class_3222 player, double amount) {
        if (!Double.isFinite(amount) || amount <= 0 || player.method_5682() == null) return;
        // At most one notice every 20 ticks per player.
        int now = player.method_5682().method_3780(); Integer last = LAST_NOTICE.get(player.method_5667()); if (last != null && now - last < 20) return;
        // The sound is skipped when feedback() already played one on this tick; the text is still
        // sent.
        if (last == null && LAST_NOTICE.size() >= 128) return; LAST_NOTICE.put(player.method_5667(), now); if (!Integer.valueOf(now).equals(LAST_THRESHOLD.get(player.method_5667()))) sound(player, "block.sculk_catalyst.bloom", 0.7f);
        player.method_7353(class_2561.method_43470(String.format(Locale.ROOT, "THE ABYSS FEEDS · paid %.2f health", amount)), true);
    }
}
