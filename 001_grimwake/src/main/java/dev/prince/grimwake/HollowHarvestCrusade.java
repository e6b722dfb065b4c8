/*
 * Tracks a per-life run of earned Tarot cards for players whose Hollow Harvest origin is active.
 * Eligible hostile kills are credited to the run store, each reward yields a drawn hand of cards,
 * and choose binds one of them until death. initialize wires server events so that a periodic tick
 * and each join call refresh, deaths call reset or creditKill, and ALLOW_DAMAGE and afterHit apply
 * the defensive and on-hit cards. refresh is the one place that turns the earned list into
 * attribute modifiers and library reconciliation, so each path here that changes earned calls it
 * afterwards. Run state lives in HollowHarvestRunStore and must be flagged through dirty after
 * every edit, while pulse cooldowns are kept only in memory.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

/** Milestone-earned Tarot cards bound until death. */
public final class HollowHarvestCrusade {
    /**
     * Ids 100 to 109 name the native cards; any other id is resolved by find through the unlucky
     * set or the library.
     */
    public static final int HEARTS = 100, HASTE = 101, FURY = 102, PACE = 103, VENOM = 104,
            HARVEST = 105, WARD = 106, THORNS = 107, DREAD = 108, BARGAIN = 109;
    public static final class_2960 SOURCE = new class_2960("grimwake_reborn", "hollow_harvest_crusade");
    /**
     * Fixed UUIDs let attribute find the modifier it added, skip re-adding it and later remove
     * exactly that one; HEALTH and GIANT both target maximum health but stay separate so that both
     * can stack.
     */
    private static final UUID HEALTH = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0025"),
            ATTACK_SPEED = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0021"),
            DAMAGE = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0022"),
            SPEED = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0023"),
            GIANT = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0024");
    /**
     * These cards start every pool before the run's library offers are appended; their order here
     * only sets the order of the pool list.
     */
    private static final List<HollowHarvestTarot.Offer> NATIVE = List.of(
            new HollowHarvestTarot.Offer(HEARTS, class_1802.field_8279, "Hearts of Straw", "Gain 2 maximum hearts until death."),
            new HollowHarvestTarot.Offer(HASTE, class_1802.field_8371, "Fervent Hands", "Attack 25% faster until death."),
            new HollowHarvestTarot.Offer(FURY, class_1802.field_8183, "Harvest's Fury", "Deal 20% more attack damage until death."),
            new HollowHarvestTarot.Offer(PACE, class_1802.field_8153, "Fleet Roots", "Move 20% faster until death."),
            new HollowHarvestTarot.Offer(VENOM, class_1802.field_8680, "Poisoned Fang", "Your landed attacks poison unprotected foes for 3 seconds."),
            new HollowHarvestTarot.Offer(HARVEST, class_1802.field_8597, "Grave's Bounty", "Hostile kills have a 15% chance to heal 1 heart."),
            new HollowHarvestTarot.Offer(WARD, class_1802.field_8255, "Hollow Ward", "Block 10% of ordinary incoming attacks."),
            new HollowHarvestTarot.Offer(THORNS, class_1802.field_16998, "Briar's Answer", "After taking an attack, pulse 1 heart of damage to nearby hostile foes. 3-second recovery."),
            new HollowHarvestTarot.Offer(DREAD, class_1802.field_22016, "Dread's Chalice", "Hostile kills grant twice their usual Dread."),
            new HollowHarvestTarot.Offer(BARGAIN, class_1802.field_8397, "Merciful Rite", "Rites cost 25% less Dread, rounded up."));
    /** Draw tier per card id (0, 1 or 2); ids missing here are never drawn. */
    private static final Map<Integer, Integer> RARITY = Map.ofEntries(
            Map.entry(33, 2), Map.entry(34, 1), Map.entry(35, 0), Map.entry(36, 0), Map.entry(37, 0),
            Map.entry(38, 1), Map.entry(39, 1), Map.entry(40, 0), Map.entry(41, 1), Map.entry(42, 0),
            Map.entry(43, 2), Map.entry(44, 1), Map.entry(45, 1), Map.entry(46, 0), Map.entry(47, 2),
            Map.entry(HEARTS, 0), Map.entry(FURY, 1), Map.entry(HARVEST, 0), Map.entry(DREAD, 1), Map.entry(BARGAIN, 0));
    /**
     * Percent chance, rolled once per non-reshuffle draw, that a hand includes an unlucky card.
     */
    public static final int UNLUCKY_PERCENT = 5;
    /**
     * Game time before which a player's Briar's Answer cannot pulse again; it is cleared on
     * disconnect and on reset.
     */
    private static final Map<UUID, Long> PULSE_AFTER = new HashMap<>();
    private static final Set<UUID> PULSING = new HashSet<>();
    private static boolean initialized;

    private HollowHarvestCrusade() {
    }

    public static boolean known(int id) {
        return HollowHarvestRunStore.known(id);
    }

    public static boolean unlucky(int id) {
        return HollowHarvestRunStore.unlucky(id);
    }

    /**
     * -1 marks an id that draw never offers.
     */
    public static int rarity(int id) {
        return RARITY.getOrDefault(id, -1);
    }

    /**
     * Every card effect is gated here: the origin must be active and method_7337 must be false, so
     * earned cards stay stored but do nothing while either check fails.
     */
    private static boolean on(class_3222 player) {
        return HollowHarvestOrigin.active(player) && !player.method_7337();
    }

    /**
     * Reads the Run from the server-wide run store on each call, so callers always see current
     * state.
     */
    private static HollowHarvestRunStore.Run run(class_3222 player) {
        return HollowHarvestRunStore.get(player.method_5682()).player(player.method_5667());
    }
    /**
     * Game time from the world returned by method_30002, so cooldowns share one clock whichever
     * world the player is in.
     */
    private static long now(class_3222 player) {
        return player.method_5682().method_30002().method_8510();
    }
    /**
     * Run fields are mutated in place, so every edit in this class is followed by this method_80
     * call on the run store.
     */
    private static void dirty(class_3222 player) {
        HollowHarvestRunStore.get(player.method_5682()).method_80();
    }
    private static boolean has(class_3222 player, int id) {
        return on(player) && run(player).earned.contains(id);
    }
    /**
     * True only while the run is on and card id 0 is earned.
     */
    public static boolean scaleBound(class_3222 player) {
        return has(player, 0);
    }

    /**
     * Lookup order is unlucky set, then native cards, then library; boundCards drops a null
     * result.
     */
    private static HollowHarvestTarot.Offer find(int id) {
        if (unlucky(id)) return HollowHarvestUnluckyCards.offer(id);
        return NATIVE.stream().filter(card -> card.id() == id).findFirst()
                .orElseGet(() -> HollowHarvestTarot.libraryOffer(id));
    }

    /** Card 3 and Fleet Roots are never bound together. */
    static boolean distinctFromBound(int candidate, Collection<Integer> bound) {
        // Example: candidate 103 with card 3 bound gives false; candidate 3 with nothing bound
        // gives true.
        return (candidate != 3 || !bound.contains(PACE))
                && (candidate != PACE || !bound.contains(3));
    }

    /**
     * The pool still holds earned cards and cards absent from RARITY; draw filters those out
     * itself.
     */
    private static List<HollowHarvestTarot.Offer> pool(class_3222 player) {
        var cards = new java.util.ArrayList<>(NATIVE);
        cards.addAll(HollowHarvestTarot.runLibrary(player));
        cards.removeIf(card -> !distinctFromBound(card.id(), run(player).earned));
        return cards;
    }

    /**
     * The initialized guard keeps repeated calls from registering the handlers twice.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        HollowHarvestUnluckyCards.initialize();
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Refreshes every listed player only when the tick count from method_3780 is divisible
            // by 10, limiting the attribute work.
            if (server.method_3780() % 10 != 0) return;
            for (var player : server.method_3760().method_14571()) refresh(player);
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> refresh(handler.field_14140));
        // Drops only the in-memory pulse state for the leaving player; the run itself stays in the
        // store.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            PULSE_AFTER.remove(handler.field_14140.method_5667()); PULSING.remove(handler.field_14140.method_5667()); });
        // Returning false cancels the damage. Hollow Ward blocks only when the player has the
        // card, the amount is positive, there is an attacking entity, the source is outside tag
        // class_8103.field_42242, and a random float falls below 0.1, about one hit in ten.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (!(entity instanceof class_3222 player) || !has(player, WARD)
                    || !(amount > 0.0F) || source.method_5529() == null
                    || source.method_48789(class_8103.field_42242)
                    || player.method_6051().method_43057() >= 0.1F) return true;
            return false;
        });
        // A player's death ends their run through reset; any other death credits the player that
        // creditOwner resolves, if there is one.
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            if (victim instanceof class_3222 player) reset(player);
            else { class_3222 killer = creditOwner(source); if (killer != null) creditKill(killer, victim); }
        });
    }

    /**
     * Credits a direct player attacker, or an attacking mob whose host owner is online and still
     * lists the mob's UUID among their host records; anything else yields null.
     */
    private static class_3222 creditOwner(class_1282 source) {
        if (source.method_5529() instanceof class_3222 player) return player;
        if (!(source.method_5529() instanceof class_1308 mob)) return null;
        var host = HollowHarvestOrigin.hostOwner(mob);
        if (host == null || mob.method_5682() == null) return null;
        var owner = mob.method_5682().method_3760().method_14602(host);
        return owner == null || HollowHarvestStore.get(mob.method_5682()).player(host).hosts.stream()
                .noneMatch(record -> record.entity.equals(mob.method_5667()))
                ? null : owner;
    }

    /**
     * True when the victim is hosted by the owner, or by an online player for whom
     * owner.method_5722 holds.
     */
    private static boolean friendlyHost(class_3222 owner, class_1309 victim) {
        var host = HollowHarvestOrigin.hostOwner(victim);
        if (host == null) return false;
        var ownerPlayer = owner.method_5682().method_3760().method_14602(host);
        return owner.method_5667().equals(host) || (ownerPlayer != null && owner.method_5722(ownerPlayer));
    }

    /**
     * Every check must pass: the victim is a class_1588 but not a player, is neither a friendly
     * host nor an effigy, lacks the grimwake_protected tag, has an entity type id without "dummy",
     * is not a protected target and passes CombatArts.
     */
    public static boolean eligibleKill(class_3222 owner, class_1309 victim) {
        return on(owner) && victim instanceof class_1588
                && !(victim instanceof class_1657)
                && !friendlyHost(owner, victim)
                && HollowHarvestOrigin.effigyOwner(victim) == null
                && !victim.method_5752().contains("grimwake_protected")
                && !victim.method_5864().method_40124().method_40230()
                        .map(key -> key.method_29177().toString().contains("dummy")).orElse(false)
                && !HollowHarvestOrigin.protectedTarget(owner.method_5667(), owner.method_5682(), victim)
                && CombatArts.eligibleVictim(owner, victim, true);
    }

    /**
     * state.credit reports whether this kill completed a reward. draw only fills an empty hand, so
     * an unchosen hand is kept and the new reward waits in rewards. The Grave's Bounty heal of 2.0
     * health rolls on each eligible kill, apart from rewards.
     */
    public static void creditKill(class_3222 owner, class_1309 victim) {
        if (!eligibleKill(owner, victim)) return;
        HollowHarvestRunStore.Run state = run(owner);
        boolean reward = state.credit();
        dirty(owner);
        if (reward) {
            draw(owner, false);
            owner.method_7353(class_2561.method_43470("A harvest is complete. Choose one of three Tarot cards in your grimoire ("
                    + state.earned.size() + " / 6 bound)."), false);
        }
        if (has(owner, HARVEST) && owner.method_6051().method_43057() < 0.15f)
            owner.method_6025(2.0f);
    }

    /**
     * Calls refresh first so modifiers match, then draws lazily if a reward is pending with no
     * hand. If any non-unlucky hand id has left the pool, for example by conflicting with a newly
     * bound card, the result is an empty list rather than a partial hand.
     */
    public static List<HollowHarvestTarot.Offer> offers(class_3222 player) {
        if (!on(player)) return List.of();
        refresh(player);
        HollowHarvestRunStore.Run state = run(player);
        if (state.rewards > 0 && state.hand.isEmpty()) draw(player, false);
        var cards = new ArrayList<HollowHarvestTarot.Offer>();
        var allowed = pool(player);
        for (int id : state.hand) {
            var card = unlucky(id) ? HollowHarvestUnluckyCards.offer(id)
                    : allowed.stream().filter(c -> c.id() == id).findFirst().orElse(null);
            if (card == null) return List.of();
            cards.add(card);
        }
        // reveal runs only while unluckyFired is false; each new draw and each bind set it back to
        // false.
        if (!state.unluckyFired) for (int id : state.hand) if (unlucky(id))
                HollowHarvestUnluckyCards.reveal(player, id);
        return List.copyOf(cards);
    }

    /**
     * Returns false and leaves the hand untouched when no reward is pending, the run is full,
     * fewer than three candidates remain, or a non-reshuffle draw finds a hand already present.
     */
    private static boolean draw(class_3222 player, boolean reshuffle) {
        HollowHarvestRunStore.Run state = run(player);
        if (state.rewards <= 0 || state.remaining() == 0 || !reshuffle && !state.hand.isEmpty()) return false;
        var cards = new java.util.ArrayList<>(pool(player).stream()
                .filter(candidate -> RARITY.containsKey(candidate.id()) && !state.earned.contains(candidate.id()))
                .toList());
        if (cards.size() < 3) return false; // Too few cards for a full hand.
        // A reshuffle must not redraw the hand players are comparing.
        if (reshuffle && cards.size() >= 6) cards.removeIf(candidate -> state.hand.contains(candidate.id()));
        // A fresh Random seeded from the player's own generator drives every roll below.
        java.util.Random random = new java.util.Random(player.method_6051().method_43055());
        // Only a non-reshuffle draw after at least one bind can add an unlucky card, and never
        // twice in a row because of unluckyLast. For example, nextInt(100) returning 3 is below 5,
        // so pick supplies the id; a negative pick leaves three normal cards.
        int unlucky = !reshuffle && !state.earned.isEmpty() && !state.unluckyLast && random.nextInt(100) < UNLUCKY_PERCENT
                ? HollowHarvestUnluckyCards.pick(player, random) : -1;
        var hand = new java.util.ArrayList<Integer>();
        while (hand.size() < (unlucky < 0 ? 3 : 2) && !cards.isEmpty()) {
            int roll = random.nextInt(100);
            // Tier weights are 50/35/15: rolls 0–49 give tier 0, 50–84 tier 1 and 85–99 tier 2, so
            // a roll of 72 picks tier 1. An empty tier falls back to all remaining cards, and at
            // least three candidates are guaranteed, so the hand always fills.
            int tier = roll < 50 ? 0 : roll < 85 ? 1 : 2;
            var tierCards = cards.stream().filter(c -> RARITY.get(c.id()) == tier).toList();
            var from = tierCards.isEmpty() ? cards : tierCards;
            var card = from.get(random.nextInt(from.size()));
            hand.add(card.id()); cards.remove(card);
        }
        // The unlucky card lands at a random index from 0 to hand.size(), so with two normal cards
        // it can take any of three positions.
        if (unlucky >= 0) hand.add(random.nextInt(hand.size() + 1), unlucky);
        // Reshuffles leave unluckyLast alone, so a reroll cannot reset the streak guard.
        if (!reshuffle) state.unluckyLast = unlucky >= 0;
        state.unluckyFired = false;
        state.hand.clear(); state.hand.addAll(hand);
        dirty(player); return true;
    }

    public static String choose(class_3222 player, int index) {
        if (!on(player)) return "Resume the Hollow Harvest to bind an earned card.";
        HollowHarvestRunStore.Run state = run(player);
        var hand = offers(player);
        // offers runs first and may draw; the full-run check comes before the index checks, so a
        // full run always gets this message.
        if (state.remaining() == 0) return "Six Tarot cards already bind this life.";
        if (state.rewards <= 0 || index < 0 || index >= hand.size())
            return "Defeat ten hostile creatures to earn a hand of three cards.";
        int id = hand.get(index).id();
        // Unlucky cards go to HollowHarvestUnluckyCards.click and consume no reward here.
        if (unlucky(id)) return HollowHarvestUnluckyCards.click(player, id);
        if (state.earned.contains(id)) return "That card already binds this life.";
        state.earned.add(id); state.rewards--; state.hand.clear(); state.unluckyFired = false;
        // On the sixth bind, leftover rewards and kill progress are discarded, since a remaining()
        // of 0 blocks further draws.
        if (state.remaining() == 0) { state.rewards = 0; state.kills = 0; }
        // refresh applies the new modifiers before draw deals the next hand for any rewards still
        // pending.
        dirty(player); refresh(player); draw(player, false);
        var card = find(id);
        return card.title() + " bound until death (" + state.earned.size() + " / 6). " + card.description();
    }

    public static String reroll(class_3222 player) {
        if (!on(player)) return "Resume the Hollow Harvest to reshuffle an earned hand.";
        HollowHarvestRunStore.Run state = run(player);
        if (state.rewards <= 0 || state.hand.isEmpty()) return "There is no earned hand to reshuffle.";
        // Remaining ticks are rounded up to seconds: 21 ticks left gives (21 + 19) / 20 = 2s.
        if (now(player) < state.rerollAfter)
            return "Tarot recovers for " + (state.rerollAfter - now(player) + 19) / 20 + "s.";
        boolean free = state.freeRerolls > 0;
        // Free reshuffles are spent first; otherwise the cost is 12 Dread, or 9 with Merciful Rite
        // (ceil of 12 × 0.75).
        int payment = free ? 0 : cost(player, 12);
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        if (soul.dread < payment) return "Reshuffling needs " + payment + " Dread.";
        // Drawing before charging means a failed draw costs no Dread and no free reshuffle, and
        // sets no cooldown.
        if (!draw(player, true)) return "Too few supported cards; your hand is unchanged.";
        if (free) state.freeRerolls--;
        else { soul.dread -= payment; HollowHarvestStore.get(player.method_5682()).method_80(); }
        // The 400-tick cooldown, 20 seconds by the /20 conversion above, applies to free and paid
        // reshuffles alike.
        state.rerollAfter = now(player) + 400L;
        dirty(player);
        return free ? "Free reshuffle used (" + state.freeRerolls + " left). Your bound cards remain."
                : "The earned hand is reshuffled. Your bound cards remain.";
    }

    public static int freeRerolls(class_3222 player) { return run(player).freeRerolls; }
    public static int rewards(class_3222 player) { return run(player).rewards; }
    public static int kills(class_3222 player) { return run(player).kills; }
    public static List<Integer> handIds(class_3222 player) { return List.copyOf(run(player).hand); }
    public static int remaining(class_3222 player) { return run(player).remaining(); }
    /**
     * Uses the same rounding as reroll, clamped to 0 once the cooldown has passed.
     */
    public static int rerollSeconds(class_3222 player) {
        return (int) Math.max(0, (run(player).rerollAfter - now(player) + 19) / 20);
    }

    public static List<HollowHarvestTarot.Offer> boundCards(class_3222 player) {
        return run(player).earned.stream().map(HollowHarvestCrusade::find)
                .filter(java.util.Objects::nonNull).toList();
    }

    public static String status(class_3222 player) {
        var state = run(player);
        return state.earned.size() + " / 6 cards bound until death | "
                + state.kills + " / 10 hostile kills | "
                + state.rewards + " earned hand" + (state.rewards == 1 ? "" : "s");
    }

    /**
     * Rounds up and never goes below 1 for a positive raw: raw 5 gives ceil(3.75) = 4, and raw 1
     * gives 1.
     */
    public static int cost(class_3222 player, int raw) {
        if (raw <= 0) return 0; return has(player, BARGAIN) ? Math.max(1, (int) Math.ceil(raw * 0.75)) : raw;
    }
    /**
     * A negative raw is clamped to 0 before doubling.
     */
    public static int killGain(class_3222 player, int raw) {
        return has(player, DREAD) ? Math.max(0, raw) * 2 : Math.max(0, raw);
    }
    /**
     * Doubles only for eligible kills; other kills get the raw value clamped at 0.
     */
    public static int killGain(class_3222 player, class_1309 victim, int raw) {
        return eligibleKill(player, victim) ? killGain(player, raw) : Math.max(0, raw);
    }

    /**
     * A one-time migration moves a legacy soul.tarotChosen into earned when the player has not
     * traded, the origin is hollow_harvest, the card is known and not unlucky, and room remains;
     * the legacy fields are then cleared. migrated is set either way, so the migration never
     * reruns.
     */
    public static void refresh(class_3222 player) {
        var state = run(player);
        if (!state.migrated) {
            var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
            if (!soul.tarotTrade && "hollow_harvest:hollow_harvest"
                    .equals(CharacterStore.get(player.method_5682()).player(player.method_5667()).origin)
                    && known(soul.tarotChosen)
                    && !unlucky(soul.tarotChosen) && state.remaining() > 0) {
                if (!state.earned.contains(soul.tarotChosen)) state.earned.add(soul.tarotChosen);
                soul.tarotChosen = -1; soul.tarotOffers.clear();
                HollowHarvestStore.get(player.method_5682()).method_80();
            }
            state.migrated = true; dirty(player);
        }
        // Each modifier follows active plus its earned card, so going inactive removes them all.
        // HEARTS adds 4 health (2 hearts) and GIANT adds 20, while the others add 0.25 or 0.2 with
        // operation field_6331.
        boolean active = on(player);
        attribute(player, class_5134.field_23716, HEALTH,
                4, class_1322.class_1323.field_6328, active && state.earned.contains(HEARTS));
        attribute(player, class_5134.field_23723, ATTACK_SPEED,
                0.25, class_1322.class_1323.field_6331, active && state.earned.contains(HASTE));
        attribute(player, class_5134.field_23721, DAMAGE,
                0.2, class_1322.class_1323.field_6331, active && state.earned.contains(FURY));
        attribute(player, class_5134.field_23719, SPEED,
                0.2, class_1322.class_1323.field_6331, active && state.earned.contains(PACE));
        attribute(player, class_5134.field_23716, GIANT, 20,
                class_1322.class_1323.field_6328,
                active && state.earned.contains(0));
        // While inactive, library reconciliation gets an empty list, mirroring the removed
        // modifiers.
        HollowHarvestTarot.reconcileRun(player, active ? state.earned : List.of());
    }
    /**
     * Adds only when the UUID is absent and removes only when it is present; an existing modifier
     * keeps its amount even if the argument differs.
     */
    private static void attribute(class_3222 player, class_1320 type,
            UUID id, double amount, class_1322.class_1323 operation, boolean enabled) {
        class_1324 instance = player.method_5996(type);
        if (instance == null) return;
        if (enabled) {
            if (instance.method_6199(id) == null) instance.method_26837(
                    new class_1322(id, "Hollow Harvest earned Tarot", amount, operation));
            return;
        }
        if (instance.method_6199(id) == null) return;
        instance.method_6200(id);
        // Removing a health modifier can leave current health above the new maximum, so health is
        // clamped down to it.
        if (type == class_5134.field_23716 && player.method_6032() > player.method_6063())
            player.method_6033(player.method_6063());
    }
    /**
     * Clears the run and the pulse state, then refresh reapplies modifiers from the cleared run.
     */
    public static void reset(class_3222 player) {
        run(player).reset(); dirty(player); PULSE_AFTER.remove(player.method_5667()); PULSING.remove(player.method_5667());
        refresh(player);
    }

    /**
     * Combat cards run first for every hit; the Crusade cards below need an accepted hit that
     * actually lowered health.
     */
    public static void afterHit(class_1309 victim, class_1282 source,
            float amount, boolean accepted, float beforeHealth) {
        HollowHarvestCombatCards.afterHit(victim, source, amount, accepted, beforeHealth);
        if (!accepted || amount <= 0 || victim.method_6032() >= beforeHealth) return;
        class_3222 attacker = creditOwner(source);
        // Poisoned Fang uses the same creditOwner resolution as kills, so hosted mobs poison too;
        // the effect lasts 60 ticks at amplifier 0.
        if (attacker != null && has(attacker, VENOM) && victim.method_5805()
                && !HollowHarvestOrigin.protectedTarget(attacker.method_5667(), attacker.method_5682(), victim)
                && CombatArts.eligibleVictim(attacker, victim, false))
            victim.method_6092(new class_1293(class_1294.field_5899, 60, 0));
        if (!(victim instanceof class_3222 player) || !has(player, THORNS)
                || source.method_5529() == null || PULSING.contains(player.method_5667())
                || now(player) < PULSE_AFTER.getOrDefault(player.method_5667(), 0L)) return;
        // The 60-tick cooldown is set before any damage, so it still holds if the pulse throws.
        PULSE_AFTER.put(player.method_5667(), now(player) + 60L);
        // Guards against the pulse's own damage triggering another pulse.
        PULSING.add(player.method_5667());
        try {
            // The box grown by 4, plus a squared distance of at most 16, keeps targets within a
            // 4-block sphere; only targets passing eligibleKill take 2.0 damage from a
            // player-attack source.
            for (var target : player.method_51469().method_8390(
                    class_1588.class, player.method_5829().method_1014(4.0), e -> e.method_5805()
                        && e.method_5858(player) <= 16 && eligibleKill(player, e)))
                target.method_5643(player.method_48923().method_48802(player), 2.0f);
        } finally { PULSING.remove(player.method_5667()); }
    }

    /** Binds the given cards directly, for tests. */
    public static void earnForTests(class_3222 player, int... ids) {
        // Skips unknown, unlucky and already-earned ids and stops once the run is full; setting
        // migrated keeps refresh from running the legacy migration.
        var state = run(player);
        for (int id : ids) if (known(id) && !unlucky(id) && !state.earned.contains(id)
                && state.remaining() > 0) state.earned.add(id);
        state.migrated = true; dirty(player); refresh(player);
    }

    /** Sets the current hand directly, for tests. */
    public static void handForTests(class_3222 player, int... ids) {
        // Keeps at most three known, unearned ids in the hand.
        var state = run(player); state.hand.clear();
        for (int id : ids) if (known(id) && !state.earned.contains(id) && state.hand.size() < 3)
            state.hand.add(id);
        // Forces rewards into the range 1 to remaining so that offers serves the hand: rewards 0
        // with 4 remaining becomes 1, and rewards 3 with 2 remaining becomes 2. A full run still
        // gets 1.
        state.rewards = Math.max(1, Math.min(state.remaining(), state.rewards));
        state.unluckyFired = false; dirty(player);
    }
}
