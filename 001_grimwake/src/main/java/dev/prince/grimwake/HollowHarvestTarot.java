/*
 * Manages a fixed deck of 48 tarot cards. Each card grants Origins powers by id, except card 0,
 * which adds a max-health modifier and a Pehkui size scale; all of this is reached through
 * reflection, so each step fails soft when a library is absent. initialize registers tick, join,
 * disconnect and death hooks. Those hooks call refresh or clear so the powers a player holds match
 * the card recorded in their HollowHarvestStore soul. The public offer, reroll and choose entry
 * points send active players to HollowHarvestCrusade. Trades let a player keep a card outside the
 * origin, marked by soul.tarotTrade. reconcileRun aligns crusade-source powers and scale with a
 * set of run card ids.
 */
package dev.prince.grimwake;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1322;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

/** Tarot cards that lend Origins powers or stat changes to Hollow Harvest players. */
public final class HollowHarvestTarot {
    /**
     * Identifier that tags every power this class grants, so they can be listed and removed as a
     * group; it also names the registered scale type and modifier.
     */
    public static final class_2960 SOURCE =
        new class_2960("grimwake_reborn", "hollow_harvest_tarot");
    /**
     * Fixed modifier UUID for The Giant's extra health, letting later calls test for it with
     * method_6199 and remove it with method_6200 without stacking duplicates.
     */
    public static final UUID HEALTH =
        UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0010");
    /**
     * Cooldown between draws, in ticks; reroll divides by 20 to show seconds, so 400 reads as 20s.
     */
    public static final int REROLL_TICKS = 400;

    /**
     * Player-facing view of a card, handed out by the offer, library and trade lists.
     */
    public record Offer(int id, class_1792 icon, String title, String description) {}

    /**
     * Pairs an offer with the power ids it grants; an empty list means the card grants no Origins
     * power through this class.
     */
    private record Card(Offer offer, List<String> powers) {}

    /**
     * Builds a card; List.of copies the varargs array into an immutable list, so CARDS cannot be
     * altered through it.
     */
    private static Card card(int id, class_1792 icon, String title,
                             String description, String... powers) {
        return new Card(new Offer(id, icon, title, description), List.of(powers));
    }

    /**
     * Ids run 0 to 47 in order, but find matches on id rather than position. Cards with no power
     * ids are card 0 and 26 to 29 and 32 to 47; for these, apply only strips tarot-source powers,
     * except card 0, which takes its own branch.
     */
    private static final List<Card> CARDS = List.of(
        card(0, class_1802.field_17518, "The Giant",
            "+10 maximum hearts; +20% body size and block/entity reach."),
        card(1, class_1802.field_8183, "The Flame",
            "Immune to fire damage.",
            "origins:fire_immunity"),
        card(2, class_1802.field_8864, "The Tide",
            "Breathe underwater; ordinary breathing on land.",
            "origins-plus-plus:artificial-construct/water_breathing"),
        card(3, class_1802.field_8153, "The Wind",
            "+20% base movement speed.",
            "origins:tailwind"),
        card(4, class_1802.field_8614, "The Feather",
            "Immune to fall damage.",
            "origins:fall_immunity"),
        card(5, class_1802.field_8680, "The Antidote",
            "Immune to Poison and Hunger effects.",
            "origins:hotblooded"),
        card(6, class_1802.field_19044, "The Quiet",
            "Footsteps emit no step game event.",
            "origins:velvet_paws"),
        card(7, class_1802.field_8387, "The Miner",
            "Harvest natural stone barehanded; faster without an effective tool.",
            "origins:strong_arms", "origins:strong_arms_break_speed"),
        card(8, class_1802.field_8600, "The Long Hand",
            "+1.5 blocks of block and attack reach.",
            "origins:extra_reach"),
        card(9, class_1802.field_8071, "The Cat",
            "Night vision on land (strength 0.4).",
            "origins:cat_vision"),
        card(10, class_1802.field_8073, "The Spring",
            "+0.15 ordinary jump force.",
            "basic_origins:crag_jump"),
        card(11, class_1802.field_20412, "The Mountain",
            "+2 maximum hearts, +4 armor; half fall damage.",
            "basic_origins:crag_hide"),
        card(12, class_1802.field_8786, "The Spider",
            "Climb walls; crouch to hold position.",
            "royal_origins:brood_crawl"),
        card(13, class_1802.field_8370, "The Runner",
            "+50% base jump force while sprinting.",
            "origins:sprint_jump"),
        card(14, class_1802.field_8662, "Drowned Delver",
            "Remove water's ordinary mining penalties; Aqua Affinity remains respected.",
            "origins:aqua_affinity"),
        card(15, class_1802.field_8207, "Undertow's Embrace",
            "Base swim speed +150%.",
            "origins:swim_speed"),
        card(16, class_1802.field_8815, "Iron Rind",
            "Gain 8 armor from the Shulker's natural shell.",
            "origins:natural_armor"),
        card(17, class_1802.field_8833, "Wings of the Wake",
            "Glide with Elytrian wings without equipping an elytra. Vanilla glide controls.",
            "origins:elytra"),
        card(18, class_1802.field_8107, "Carrion Dive",
            "Deal +100% base attack damage only while fall-flying.",
            "origins:aerial_combatant"),
        card(19, class_1802.field_8814, "Cinder's Wrath",
            "Deal +3 attack damage while actually on fire; cosmetic flames do not count.",
            "origins:burning_wrath"),
        card(20, class_1802.field_8614, "Autumn's Descent",
            "Descend slowly without fall damage; crouch to fall normally when not gliding.",
            "origins:slow_falling"),
        card(21, class_1802.field_8782, "Unbowed Scarecrow",
            "Gain full ordinary knockback resistance.",
            "frankenstein:helper/steadfast"),
        card(22, class_1802.field_8741, "Everfull Harvest",
            "Actions no longer generate hunger exhaustion; direct hunger changes still apply.",
            "hex_enchanter:slow_hunger"),
        card(23, class_1802.field_38746, "Lantern in the Deep",
            "Immune to the Darkness status effect, not Blindness.",
            "sculk_lord:warden_kin_darkness"),
        card(24, class_1802.field_8255, "Sentinel's Vow",
            "Gain 5 armor while holding a supported Hunter shield in either hand.",
            "hunter:shield"),
        card(25, class_1802.field_8276, "Unsnared Soul",
            "Move through cobwebs without their ordinary slowdown.",
            "origins:no_cobweb_slowdown"),
        card(26, class_1802.field_8511, "Gravefolk's Truce",
            "Zombies, husks, drowned and zombie villagers will not target or strike you."),
        card(27, class_1802.field_8606, "Bone Court's Truce",
            "Skeletons, strays and wither skeletons will not target or strike you."),
        card(28, class_1802.field_8054, "Silent Fuse",
            "Creepers will not target you. Existing explosions can still hurt."),
        card(29, class_1802.field_8634, "The Unblinking Guest",
            "Endermen will not target or strike you."),
        card(30, class_1802.field_8614, "Between the Veil",
            "Toggle continuous phasing with the Veil key. Sneak to descend; protected blocks remain solid.",
            "hollow_harvest:tarot/phase_state", "hollow_harvest:tarot/phase_walk"),
        card(31, class_1802.field_8153, "The Unbound Crow",
            "Creative-style flight in survival. Double-jump to fly; your game mode stays unchanged.",
            "hollow_harvest:tarot/flight"),
        card(32, class_1802.field_8288, "The Last Candle",
            "Once this life, survive a lethal hit at 2 hearts. Totems resolve first; void and kill commands bypass it."),
        card(33, class_1802.field_8303, "The Whirling Sickles",
            "Three spectral sickles circle you and cut every enemy they pass."),
        card(34, class_1802.field_8626, "The Powder Keg",
            "Your arrows burst where they land, hurting enemies nearby. Never you, your friends or blocks."),
        card(35, class_1802.field_8153, "Crow Volley",
            "Every 5th hit you land sends crows to peck the 2 nearest other enemies and outline them."),
        card(36, class_1802.field_27024, "The Candle's Wrath",
            "Each kill sets enemies within 4 blocks alight and mends a heart."),
        card(37, class_1802.field_8693, "The Jack-o'-Bomb",
            "Every 8 seconds a grinning lantern falls on a nearby enemy and bursts."),
        card(38, class_1802.field_16539, "Lantern Orbit",
            "Three little jack o'lanterns circle you, striking and knocking back every enemy they touch."),
        card(39, class_1802.field_27026, "Candle Wake",
            "Sprinting leaves candle flames behind you that set enemies alight. You hunger a little faster."),
        card(40, class_1802.field_8706, "Seed Spray",
            "Every melee hit flings 3 pumpkin seeds forward that hurt and slow enemies."),
        card(41, class_1802.field_8694, "Scarecrow Ward",
            "Dropping under half health raises a scarecrow that draws enemies to it. Once every 30s."),
        card(42, class_1802.field_28656, "Bramble Skin",
            "When something hits you up close, roots burst out and hold nearby enemies still."),
        card(43, class_1802.field_23842, "Soul Arc",
            "Critical hits arc soul fire into up to 3 more enemies. Each arc costs 2 Dread."),
        card(44, class_1802.field_28042, "Gallows Rain",
            "While you fight, grave stakes fall on the 4 nearest enemies every 8 seconds."),
        card(45, class_1802.field_22001, "Wisp Familiar",
            "A wisp at your shoulder shoots a soul bolt at the nearest enemy you can see."),
        card(46, class_1802.field_8711, "Rot Patch",
            "Kills leave a patch of rot on the ground that poisons enemies standing in it."),
        card(47, class_1802.field_8070, "Hollow Echo",
            "Each melee hit strikes again half a second later for 40% damage. One less maximum heart."));

    /**
     * Guards initialize so its event listeners are registered at most once.
     */
    private static boolean initialized;
    /**
     * Set on the first initScale call, so the Pehkui setup is attempted at most once even if it
     * failed.
     */
    private static boolean scaleTried;
    /**
     * The private scale type built in initScale, or null when Pehkui is missing or setup failed;
     * its value is what the modifier's supplier returns.
     */
    private static Object ownScale;
    private static Object ownModifier;
    /**
     * Holds the WIDTH, HEIGHT and REACH scale types after a successful setup, and is emptied on
     * failure, so scaleSupported requires exactly three.
     */
    private static final List<Object> scaleTargets = new ArrayList<>();

    /**
     * Linear search by id; an unknown id, including the -1 used for "no card chosen", yields null,
     * which valid and apply callers treat as absent.
     */
    private static Card find(int id) {
        return CARDS.stream().filter(c -> c.offer.id() == id).findFirst().orElse(null);
    }

    /**
     * Tick count read from the player's server, compared against soul.tarotAfter for the reroll
     * cooldown.
     */
    private static long now(class_3222 player) {
        return player.method_5682().method_30002().method_8510();
    }

    private static HollowHarvestStore.Soul soul(class_3222 player) {
        return HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
    }

    /**
     * Resolves an Apoli class by simple name at call time, so a missing Apoli surfaces as
     * ClassNotFoundException inside the callers' catch blocks.
     */
    private static Class<?> api(String simple) throws ClassNotFoundException {
        return Class.forName("io.github.apace100.apoli." + simple);
    }

    /**
     * Looks up the player's power holder through the component KEY's get method.
     */
    private static Object holder(class_3222 player) throws ReflectiveOperationException {
        Object key = api("component.PowerHolderComponent").getField("KEY").get(null);
        return OriginsCompat.call(key, "get", player);
    }

    private static Object powerType(String id) throws ReflectiveOperationException {
        return OriginsCompat.call(api("power.PowerTypeRegistry"), "get", new class_2960(id));
    }

    /**
     * Decides whether a card can be offered or granted. Card 0 depends only on the size scale
     * working for this player, and cards that HollowHarvestTarotPacts marks native pass outright.
     * Any other card needs Origins enabled and each of its power ids registered, not disabled and
     * resolvable. A non-native card with no power ids therefore passes whenever Origins is
     * enabled. Any reflective failure counts as unsupported.
     */
    private static boolean valid(class_3222 player, Card card) {
        if (card == null) return false;
        if (card.offer.id() == 0) return scaleSupported(player);
        if (HollowHarvestTarotPacts.nativeCard(card.offer.id())) return true;
        if (!OriginsCompat.enabled()) return false;
        try {
            for (String id : card.powers) {
                class_2960 key = new class_2960(id);
                if (!((Boolean) OriginsCompat.call(api("power.PowerTypeRegistry"), "contains", key))
                    || ((Boolean) OriginsCompat.call(api("power.PowerTypeRegistry"), "isDisabled", key))
                    || powerType(id) == null) return false;
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /**
     * Registers the listeners and initializes the pacts, crusade and relics helpers; later calls
     * return at once.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // Runs before the listeners are registered, so the scale type exists before the first
        // refresh tries to use it.
        initScale();
        HollowHarvestTarotPacts.initialize();
        HollowHarvestCrusade.initialize();
        HollowHarvestTarotRelics.initialize();

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Refreshes each listed player only when the server counter is a multiple of 10,
            // rather than every tick.
            if (server.method_3780() % 10 != 0) return;
            for (class_3222 player : server.method_3760().method_14571()) refresh(player);
        });
        // A joining player has their held card re-granted or cleared, and a disconnecting player
        // is stripped.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> refresh(handler.field_14140));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.field_14140));
        // On a player's death, the granted powers and stats are removed, and the hand, chosen card
        // and trade flag are reset before the store's method_80 is called; a new hand is drawn
        // later.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!(entity instanceof class_3222 player)) return;
            clear(player);
            HollowHarvestStore.Soul soul = soul(player);
            soul.tarotChosen = -1;
            soul.tarotOffers.clear();
            soul.tarotTrade = false;
            HollowHarvestStore.get(player.method_5682()).method_80();
        });
    }

    /**
     * Players for whom HollowHarvestOrigin.active holds get the crusade's offers; any other player
     * gets an empty list.
     */
    public static List<Offer> offers(class_3222 player) {
        if (HollowHarvestOrigin.active(player)) return HollowHarvestCrusade.offers(player);
        if (!HollowHarvestOrigin.active(player)) return List.of();
        HollowHarvestStore.Soul soul = soul(player);
        if (soul.tarotOffers.isEmpty() || now(player) >= soul.tarotAfter) draw(player);
        List<Card> hand = soul.tarotOffers.stream().map(HollowHarvestTarot::find).toList();
        if (hand.size() != 3 || hand.stream().anyMatch(card -> !valid(player, card)))
            return List.of();
        return hand.stream().map(Card::offer).toList();
    }

    /**
     * Active players are sent to the crusade's reroll; others get a message asking them to resume
     * the Hollow Harvest.
     */
    public static String reroll(class_3222 player) {
        if (HollowHarvestOrigin.active(player)) return HollowHarvestCrusade.reroll(player);
        if (!HollowHarvestOrigin.active(player))
            return "Awaken and resume the Hollow Harvest before drawing cards.";
        // The remaining cooldown is rounded up to whole seconds: 21 ticks left gives (21+19)/20 =
        // 2s, and 20 ticks gives 39/20 = 1s.
        long remaining = soul(player).tarotAfter - now(player);
        if (remaining > 0)
            return "Tarot recovers for " + ((remaining + 19) / 20) + "s.";
        return draw(player) ? "A different hand is offered. The previous borrowed power is removed."
            : "Too few supported powers; your existing hand is unchanged.";
    }

    /**
     * Draws a new three-card hand and starts the cooldown. It returns false, leaving the soul
     * untouched, when fewer than three cards are valid.
     */
    private static boolean draw(class_3222 player) {
        HollowHarvestStore.Soul soul = soul(player);
        ArrayList<Card> pool = new ArrayList<>(CARDS.stream()
            .filter(c -> valid(player, c)).toList());
        if (pool.size() < 3) return false;
        // With six or more valid cards, the current hand is excluded so the new hand shares no
        // card with it. For example, 10 valid cards minus 3 held leaves 7, from which 3 are taken.
        // With three to five valid cards, repeats are allowed, because excluding the hand could
        // leave fewer than three.
        if (pool.size() >= 6) pool.removeIf(c -> soul.tarotOffers.contains(c.offer.id()));
        // The shuffle is seeded with a value drawn from the player's own random source; the first
        // three cards after shuffling form the hand.
        Collections.shuffle(pool, new Random(player.method_6051().method_43055()));
        List<Integer> next = pool.subList(0, 3).stream().map(c -> c.offer.id()).toList();
        // Any borrowed power and stats are removed before the hand changes, so nothing from the
        // previous pick survives a redraw.
        clear(player);
        soul.tarotOffers.clear();
        soul.tarotOffers.addAll(next);
        soul.tarotChosen = -1;
        soul.tarotTrade = false;
        soul.tarotAfter = now(player) + REROLL_TICKS;
        HollowHarvestStore.get(player.method_5682()).method_80();
        return true;
    }

    /**
     * Active players are sent to the crusade's choose; others get a message asking them to resume
     * the Hollow Harvest.
     */
    public static String choose(class_3222 player, int offerIndex) {
        if (HollowHarvestOrigin.active(player)) return HollowHarvestCrusade.choose(player, offerIndex);
        if (!HollowHarvestOrigin.active(player))
            return "Awaken and resume the Hollow Harvest before choosing a card.";
        HollowHarvestStore.Soul soul = soul(player);
        if (offerIndex < 0 || offerIndex >= soul.tarotOffers.size())
            return "That card is not in your current hand.";
        int id = soul.tarotOffers.get(offerIndex);
        if (soul.tarotChosen >= 0) return "One card is already chosen. Reroll to replace it.";
        Card card = find(id);
        if (!valid(player, card)) return "That power is unavailable; your hand is unchanged.";
        try {
            apply(player, card);
            soul.tarotChosen = id;
            soul.tarotTrade = false;
            HollowHarvestStore.get(player.method_5682()).method_80();
            return card.offer.title() + ": " + card.offer.description();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            clear(player);
            return "That power could not be granted; no card was consumed.";
        }
    }

    /**
     * Lists every valid card other than card 0 as tradeable. A null player is safe here because
     * card 0 is filtered out before valid runs, and valid checks no player for the other cards.
     */
    public static List<Offer> offersForTrade() {
        return CARDS.stream()
            .filter(c -> c.offer.id() != 0 && valid(null, c))
            .map(Card::offer).toList();
    }

    /**
     * A player can hold a traded card only while their character is confirmed and not paused,
     * Capacity does not disable their origin, and two further player state checks pass.
     */
    private static boolean tradeActive(class_3222 player) {
        CharacterStore.Character c = CharacterStore.get(player.method_5682()).player(player.method_5667());
        return c.confirmed && !c.paused && !Capacity.originDisabled(player)
            && player.method_5805() && !player.method_7325();
    }

    /**
     * The Giant is never tradeable, and the pacts helper must also agree to bind this card to the
     * recipient.
     */
    public static boolean tradeSupported(class_3222 recipient, int cardId) {
        Card card = find(cardId);
        return card != null && cardId != 0 && tradeActive(recipient)
            && valid(recipient, card) && HollowHarvestTarotPacts.canBind(recipient, cardId);
    }

    /**
     * Swaps the recipient's card for a traded one. The prior card, trade flag and health are
     * captured first so a failed grant can be rolled back. It returns false without changes if the
     * trade is unsupported, or if the pacts hook refuses to let tarot-source powers be removed.
     */
    public static boolean tradeChoose(class_3222 recipient, int cardId) {
        if (!tradeSupported(recipient, cardId)) return false;
        if (!HollowHarvestTarotPacts.beforeRemovingSource(recipient, SOURCE)) return false;
        HollowHarvestStore.Soul soul = soul(recipient);
        int before = soul.tarotChosen;
        boolean beforeTrade = soul.tarotTrade;
        float beforeHealth = recipient.method_6032();
        Card old = find(before);
        try {
            clear(recipient);
            apply(recipient, find(cardId));
            // Caps health at its pre-trade value, so a card that raises maximum health does not
            // also heal the recipient.
            recipient.method_6033(Math.min(beforeHealth, recipient.method_6032()));
            soul.tarotChosen = cardId;
            soul.tarotTrade = true;
            HollowHarvestStore.get(recipient.method_5682()).method_80();
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            // Rollback: the failed card is cleared and the old choice restored. The old card is
            // re-granted only if it is still valid, and a second failure is swallowed. Health is
            // then restored but capped at the current maximum.
            clear(recipient);
            soul.tarotChosen = before;
            soul.tarotTrade = beforeTrade;
            try { if (valid(recipient, old)) apply(recipient, old); }
            catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
            recipient.method_6033(Math.min(beforeHealth, recipient.method_6063()));
            return false;
        }
    }

    /**
     * Called every 10 ticks and on join; applies, re-applies or clears the held card according to
     * the soul state and the player's origin.
     */
    public static void refresh(class_3222 player) {
        HollowHarvestStore.Soul soul = soul(player);
        Card card = find(soul.tarotChosen);
        // A non-traded card on a Hollow Harvest character is handled by the crusade. Only
        // tarot-source powers and the health modifier are dropped here, and the scale is left for
        // the crusade to set.
        if (!soul.tarotTrade && "hollow_harvest:hollow_harvest".equals(
            CharacterStore.get(player.method_5682()).player(player.method_5667()).origin)) {
            HollowHarvestCrusade.refresh(player);
            removePowers(player);
            var hp = player.method_5996(class_5134.field_23716);
            if (hp != null && hp.method_6199(HEALTH) != null) hp.method_6200(HEALTH);
            return;
        }
        // A non-traded card on any other origin is cleared, along with the hand. The store's
        // method_80 is called only when something was actually reset, which avoids a call on every
        // tick.
        if (!soul.tarotTrade && !"hollow_harvest:hollow_harvest".equals(
            CharacterStore.get(player.method_5682()).player(player.method_5667()).origin)) {
            clear(player);
            if (soul.tarotChosen >= 0 || !soul.tarotOffers.isEmpty()) {
                soul.tarotChosen = -1; soul.tarotOffers.clear();
                HollowHarvestStore.get(player.method_5682()).method_80();
            }
            return;
        }
        // Only trade-held cards reach this check; they are re-applied while trading is allowed and
        // the card is valid and not The Giant. If applying throws, the player is cleared instead.
        if ((soul.tarotTrade ? tradeActive(player) && card != null && card.offer.id() != 0 :
            HollowHarvestOrigin.active(player)) && valid(player, card)) {
            try { apply(player, card); } catch (ReflectiveOperationException | RuntimeException |
                LinkageError unavailable) { clear(player); }
            return;
        }
        clear(player);
    }

    /**
     * Grants a card's effects under SOURCE, and is safe to repeat: it only adds what is missing
     * and removes what does not belong.
     */
    private static void apply(class_3222 player, Card card)
        throws ReflectiveOperationException {
        // The Giant has no powers. Tarot powers are removed, the scale is enabled, and 20.0 is
        // added to maximum health under HEALTH, matching +10 hearts at two health per heart; the
        // modifier is added only when absent.
        if (card.offer.id() == 0) {
            removePowers(player);
            scale(player, true);
            var hp = player.method_5996(class_5134.field_23716);
            if (hp.method_6199(HEALTH) == null) hp.method_26835(new class_1322(
                HEALTH, "Hollow Harvest tarot: The Giant", 20.0,
                class_1322.class_1323.field_6328));
            return;
        }
        // Any Giant stats are dropped first. Scale then falls back to whatever
        // HollowHarvestCrusade.scaleBound says.
        clearStats(player);
        if (card.powers.isEmpty()) { removePowers(player); return; }
        // When the new card lacks phase_walk and the pacts hook refuses removal of SOURCE, the two
        // phase powers are kept rather than stripped.
        boolean retainPhase = !card.powers.contains("hollow_harvest:tarot/phase_walk")
            && !HollowHarvestTarotPacts.beforeRemovingSource(player, SOURCE);
        Object comp = holder(player);
        boolean changed = false;
        // Iterates a copy because removePower changes the holder's set of powers from this source
        // during the loop.
        for (Object type : List.copyOf((Collection<?>) OriginsCompat.call(comp, "getPowersFromSource", SOURCE))) {
            String id = OriginsCompat.call(type, "getIdentifier").toString();
            if (retainPhase && (id.equals("hollow_harvest:tarot/phase_state")
                || id.equals("hollow_harvest:tarot/phase_walk"))) continue;
            // Keeps any power whose id is a granted id or starts with a granted id plus "_". For
            // example, "origins:strong_arms_break_speed" would survive under
            // "origins:strong_arms". Every other tarot-source power is removed.
            if (!card.powers.contains(id)
                && card.powers.stream().noneMatch(parent -> id.startsWith(parent + "_"))) {
                OriginsCompat.call(comp, "removePower", type, SOURCE); changed = true;
            }
        }
        // addPower reports whether it changed anything. sync runs only if a removal or addition
        // happened, so repeated refreshes of an unchanged card send nothing.
        for (String id : card.powers)
            changed |= (Boolean) OriginsCompat.call(comp, "addPower", powerType(id), SOURCE);
        if (changed) OriginsCompat.call(comp, "sync");
    }

    /**
     * Strips every SOURCE power unless Origins is off or the pacts hook refuses; sync runs only
     * when at least one power was removed, and failures are ignored.
     */
    private static void removePowers(class_3222 player) {
        if (!OriginsCompat.enabled()
            || !HollowHarvestTarotPacts.beforeRemovingSource(player, SOURCE))
            return;
        try {
            Object comp = holder(player);
            int removed = (Integer) OriginsCompat.call(comp, "removeAllPowersFromSource", SOURCE);
            if (removed > 0) OriginsCompat.call(comp, "sync");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
    }

    /**
     * Returns the offer for any card id, or null for an unknown id, without checking validity.
     */
    public static Offer libraryOffer(int id) {
        Card card = find(id);
        return card == null ? null : card.offer;
    }

    public static List<Offer> libraryOffers() {
        return CARDS.stream().map(Card::offer).toList();
    }

    /**
     * True only when each of the card's powers already has at least one source other than the
     * crusade's. It is false for a null player, a card with no powers, or any reflective failure.
     */
    private static boolean alreadyProvided(class_3222 player, Card card) {
        if (player == null || card.powers.isEmpty()) return false;
        try {
            Object comp = holder(player);
            for (String id : card.powers) {
                @SuppressWarnings("unchecked")
                Collection<Object> sources = (Collection<Object>)
                    OriginsCompat.call(comp, "getSources", powerType(id));
                if (sources.stream().noneMatch(source -> !HollowHarvestCrusade.SOURCE.equals(source)))
                    return false;
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /**
     * The run library lists valid, bindable cards other than The Giant whose powers the player
     * does not already get from elsewhere.
     */
    public static List<Offer> runLibrary(class_3222 player) {
        return CARDS.stream()
            .filter(card -> card.offer.id() != 0 && valid(player, card)
                && HollowHarvestTarotPacts.canBind(player, card.offer.id())
                && !alreadyProvided(player, card))
            .map(Card::offer).toList();
    }

    /** Brings the scale and the crusade-source powers in line with the given run card ids. */
    public static void reconcileRun(class_3222 player, Collection<Integer> ids) {
        // Card 0 in the ids turns the scale on, and its absence turns it off; scale failures are
        // ignored so the power sync still runs.
        try { scale(player, ids.contains(0)); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        if (!OriginsCompat.enabled()) return;
        try {
            // The ordered set merges the power ids of each valid card other than 0, adding each id
            // once even when several cards share it.
            LinkedHashSet<String> wanted = new LinkedHashSet<>();
            for (int id : ids) {
                Card card = find(id);
                if (card == null || id == 0 || !valid(player, card)) continue;
                wanted.addAll(card.powers);
            }
            // Mirrors the phase rule in apply, but for the crusade source: if the pacts hook
            // refuses removal, both phase powers stay wanted.
            if (!wanted.contains("hollow_harvest:tarot/phase_walk")
                && !HollowHarvestTarotPacts.beforeRemovingSource(player, HollowHarvestCrusade.SOURCE)) {
                wanted.add("hollow_harvest:tarot/phase_state");
                wanted.add("hollow_harvest:tarot/phase_walk");
            }
            Object comp = holder(player);
            boolean changed = false;
            // Same keep-or-remove rule as apply, applied to crusade-source powers: an id survives
            // if it is wanted or starts with a wanted id plus "_".
            for (Object type : List.copyOf((Collection<?>)
                OriginsCompat.call(comp, "getPowersFromSource", HollowHarvestCrusade.SOURCE))) {
                String id = OriginsCompat.call(type, "getIdentifier").toString();
                if (!wanted.contains(id) && wanted.stream().noneMatch(parent -> id.startsWith(parent + "_"))) {
                    OriginsCompat.call(comp, "removePower", type, HollowHarvestCrusade.SOURCE);
                    changed = true;
                }
            }
            for (String id : wanted)
                changed |= (Boolean) OriginsCompat.call(comp, "addPower", powerType(id),
                    HollowHarvestCrusade.SOURCE);
            if (changed) OriginsCompat.call(comp, "sync");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
    }

    /**
     * Full reset for the tarot source: powers first, then the health modifier and scale.
     */
    private static void clear(class_3222 player) { removePowers(player); clearStats(player); }

    /**
     * Removes the Giant health modifier if present and lowers current health to the new maximum.
     * It then sets the scale to what the crusade binds instead of simply disabling it.
     */
    private static void clearStats(class_3222 player) {
        var hp = player.method_5996(class_5134.field_23716);
        if (hp != null && hp.method_6199(HEALTH) != null) {
            hp.method_6200(HEALTH);
            if (player.method_6032() > player.method_6063()) player.method_6033(player.method_6063());
        }
        try { scale(player, HollowHarvestCrusade.scaleBound(player)); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
    }

    /** Calls a public method by name; boxed numbers and booleans are accepted for primitive parameters. */
    private static Object invoke(Object target, String name, Object... args)
        throws ReflectiveOperationException {
        // A Class target means static methods, called with a null receiver; otherwise the target's
        // runtime class is searched.
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        for (Method method : type.getMethods()) {
            // Takes the first public method with a matching name and argument count whose
            // parameters accept the arguments. A null argument never matches, because null fails
            // both the instance test and the Number/Boolean test.
            if (!method.getName().equals(name) || method.getParameterCount() != args.length)
                continue;
            boolean fits = true;
            for (int i = 0; i < args.length; i++) {
                Class<?> t = method.getParameterTypes()[i];
                // Primitive parameters accept any boxed Number or Boolean here; the reflective
                // call itself then unboxes or rejects the value.
                if (!t.isInstance(args[i])) {
                    if (!t.isPrimitive() || (!(args[i] instanceof Number)
                        && !(args[i] instanceof Boolean))) fits = false;
                }
            }
            if (fits) return method.invoke(target instanceof Class<?> ? null : target, args);
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /** Registers a private Pehkui scale type whose modifier drives width, height and reach. */
    private static void initScale() {
        // One attempt only. When Pehkui is not installed, the fields stay null and the scale
        // features report unsupported.
        if (scaleTried) return;
        scaleTried = true;
        if (!Grimwake.installed("pehkui")) return;
        try {
            Class<?> types = Class.forName("virtuoel.pehkui.api.ScaleTypes");
            Class<?> registry = Class.forName("virtuoel.pehkui.api.ScaleRegistries");
            Class<?> builderClass = Class.forName("virtuoel.pehkui.api.ScaleType$Builder");
            // The modifier must exist before the type it belongs to is built. Its supplier
            // therefore reads this array, which is filled in once build returns.
            final Object[] reference = new Object[1];
            Supplier<Object> supplier = () -> reference[0];
            ownModifier = Class.forName("virtuoel.pehkui.api.TypedScaleModifier")
                .getConstructor(Supplier.class, float.class).newInstance(supplier, 1024.0f);
            Object builder = invoke(builderClass, "create");
            // The type's default scale is bounded between 1.0 and 1.2, and changes apply with no
            // tick delay.
            invoke(builder, "defaultMinPositiveScale", 1.0f);
            invoke(builder, "defaultMaxPositiveScale", 1.2f);
            invoke(builder, "defaultTickDelay", 0);
            invoke(builder, "addDependentModifier", ownModifier);
            reference[0] = ownScale = invoke(builder, "build");
            // Both the type and its modifier are registered under SOURCE in Pehkui's registries.
            invoke(registry, "register",
                registry.getField("SCALE_TYPES").get(null), SOURCE, ownScale);
            invoke(registry, "register", registry.getField("SCALE_MODIFIERS").get(null),
                SOURCE, ownModifier);
            for (String name : List.of("WIDTH", "HEIGHT", "REACH"))
                scaleTargets.add(types.getField(name).get(null));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            // Any failure resets all scale state, so scaleSupported reports false and scale does
            // nothing.
            ownModifier = null; ownScale = null; scaleTargets.clear();
        }
    }

    /**
     * The Giant is offered only if each of the three scale targets is finite and within range for
     * this player. When our modifier is not yet applied, the upper bound is 13.333333, since
     * 13.333333 × 1.2 ≈ 16, the bound used once it is applied.
     */
    public static boolean scaleSupported(class_3222 player) {
        initScale();
        if (ownScale == null || ownModifier == null || scaleTargets.size() != 3) return false;
        try {
            for (Object target : scaleTargets) {
                Object data = invoke(target, "getScaleData", player);
                float size = ((Number) invoke(data, "getScale")).floatValue();
                boolean applied = ((Set<?>) invoke(data, "getBaseValueModifiers")).contains(ownModifier);
                if (!Float.isFinite(size) || size < 0.05f || size > (applied ? 16.0f : 13.333333f))
                    return false;
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /**
     * Adds or removes our modifier on width, height and reach. onUpdate is called only for targets
     * whose modifier set actually changed.
     */
    private static void scale(class_3222 player, boolean enabled)
        throws ReflectiveOperationException {
        initScale();
        if (ownScale == null || ownModifier == null) return;
        for (Object target : scaleTargets) {
            Object data = invoke(target, "getScaleData", player);
            @SuppressWarnings("unchecked")
            Set<Object> modifiers = (Set<Object>) invoke(data, "getBaseValueModifiers");
            boolean changed = enabled ? modifiers.add(ownModifier) : modifiers.remove(ownModifier);
            if (changed) invoke(data, "onUpdate");
        }
        Object privateData = invoke(ownScale, "getScaleData", player);
        // Sets the private type's value to 1.2 when enabled and 1.0 otherwise, writing only on a
        // mismatch so repeated refreshes avoid redundant updates.
        float expected = enabled ? 1.2f : 1.0f;
        if (((Number) invoke(privateData, "getBaseScale")).floatValue() != expected)
            invoke(privateData, "setScale", expected);
    }

    private HollowHarvestTarot() {}
}
