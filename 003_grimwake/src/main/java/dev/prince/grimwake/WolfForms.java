/*
 * Runs the wolf and werewolf transformation for werewolf-race characters and the eating and weapon
 * rules that come with it. Player commands call toggle and switchType, and moon is called to force
 * the form on at night and release it at sunrise. These methods change fields on the player's
 * CharacterStore character, notify the store and, in toggle and switchType, call Grimwake.apply to
 * rebuild the body. init registers use handlers that stop carnivores eating non-meat food and stop
 * transformed players using weapons. bite deals form-dependent damage on a shared cooldown.
 */
package dev.prince.grimwake;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/** Grimwake Reborn's transformation toggle and werewolf carnivore rule. */
public final class WolfForms {
    /** The wolf form and its model. */
    public static final String FORM = "grimwake:wolf";
    public static final Catalog.Body MODEL = new Catalog.Body(FORM, "werewolf", "Wolf", "minecraft:wolf",
        22D, 1.3D, 6D, 0D, 0D, 0, 0, "", false, "Natural bite", java.util.List.of());

    /** The upright werewolf form (claws) and its models. */
    public static final String BEAST = "grimwake:werewolf";
    /**
     * Differs from BEAST_FALLBACK only in its model id and its non-empty mod string, which
     * beastModel uses to pick between the two.
     */
    public static final Catalog.Body BEAST_MODEL = new Catalog.Body(BEAST, "werewolf", "Werewolf", "bewitchment:werewolf",
        26D, 1.2D, 10D, 0D, 0D, 0, 0, "bewitchment", false, "Claws", java.util.List.of());
    public static final Catalog.Body BEAST_FALLBACK = new Catalog.Body(BEAST, "werewolf", "Werewolf", "minecraft:wolf",
        26D, 1.2D, 10D, 0D, 0D, 0, 0, "", false, "Claws", java.util.List.of());

    /** True for either wolf form id. */
    public static boolean transformed(String form) {
        // Covers both the four-legged wolf and the upright beast, so callers need not care which
        // variant is chosen.
        return FORM.equals(form) || BEAST.equals(form);
    }

    /** True while the player is in a wolf-family racial form. */
    public static boolean active(class_1657 player) {
        var form = RaceForms.current(player);
        return form != null && transformed(form.body());
    }

    static final String TURNED_OFF = "The werewolf transformation is turned off for now.";

    /** True when a bewitchment-quality upright model is available. */
    public static boolean uprightModel() {
        return Grimwake.installed("bewitchment");
    }

    /** The beast model preferred for the current mod set. */
    public static Catalog.Body beastModel() {
        return uprightModel() ? BEAST_MODEL : BEAST_FALLBACK;
    }

    public static boolean raceAvailable() {
        return true;
    }

    public static boolean beastAvailable() {
        return true;
    }

    public static String formFor(CharacterStore.Character character) {
        // Night forcing always gives the beast body, even if the player chose wolf; with
        // beastAvailable always true, the second clause never picks FORM.
        return (!character.nightForced && !character.beast) || !beastAvailable() ? FORM : BEAST;
    }

    public static boolean beast(class_1657 player) {
        var form = RaceForms.current(player);
        return form != null && BEAST.equals(form.body());
    }

    /** True when the character has an origin whose body belongs to the werewolf race. */
    public static boolean isWerewolf(CharacterStore.Character character) {
        var origin = Catalog.body(character.body);
        // A character with no origin is never a werewolf, even if its body id names a
        // werewolf-race entry.
        return !character.origin.isEmpty() && origin != null && origin.race().equals("werewolf");
    }

    public static boolean eligible(CharacterStore.Character character) {
        // Also used by moon to undo night forcing once any of these stop holding.
        return character.confirmed && isWerewolf(character) && !ModConfig.raceOff("werewolf");
    }

    /** True while in a wolf form or a werewolf-race body. */
    public static boolean carnivore(class_1657 player) {
        var form = RaceForms.current(player);
        // A player with no current racial form is not a carnivore.
        if (form == null) return false;
        if (transformed(form.body())) return true;
        var origin = Catalog.body(form.body());
        return origin != null && origin.race().equals("werewolf");
    }

    /** True for items in the carnivore food tag or food marked as meat. */
    public static boolean meat(class_1799 stack) {
        // By operator precedence this is tag OR (food AND meat), so tagged items count even when
        // they are not food.
        return stack.method_31573(CARNIVORE_FOODS)
            || stack.method_19267() && stack.method_7909().method_19264().method_19232();
    }

    /**
     * Tag key in the item registry; membership comes from data, not code.
     */
    public static final class_6862<class_1792> CARNIVORE_FOODS = class_6862.method_40092(
        class_7924.field_41197,
        new class_2960("grimwake_reborn", "carnivore_foods")
    );

    public static void init() {
        UseItemCallback.EVENT.register((player, world, hand) -> {
            var stack = player.method_5998(hand);
            // Only food is blocked, so tools and blocks still pass to the next handler.
            if (carnivore(player) && stack.method_19267() && !meat(stack)) {
                // The message is sent only when the world is not client-side, so it appears once
                // even though the callback also runs on the client.
                if (!world.field_9236)
                    player.method_7353(class_2561.method_43470("Werewolves eat meat and fish."), true);
                // The first result form blocks the use; the one below lets other handlers and
                // normal use proceed.
                return class_1271.method_22431(stack);
            }
            return class_1271.method_22430(stack);
        });
        // Transformed players can't use weapons on items, blocks or entities.
        UseItemCallback.EVENT.register((player, world, hand) ->
            active(player) && weapon(player.method_5998(hand))
                ? class_1271.method_22431(player.method_5998(hand))
                : class_1271.method_22430(player.method_5998(hand)));
        // Block and entity use are blocked the same way, so weapon abilities cannot be reached
        // through right-clicks either.
        UseBlockCallback.EVENT.register((player, world, hand, hit) ->
            active(player) && weapon(player.method_5998(hand))
                ? class_1269.field_5814
                : class_1269.field_5811);
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
            active(player) && weapon(player.method_5998(hand))
                ? class_1269.field_5814
                : class_1269.field_5811);
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            // Reapply the form to the respawned player entity.
            Grimwake.apply(newPlayer);
            Grimwake.send(newPlayer, false, "");
        });
    }

    /** True for melee and ranged weapons or any item that adds attack damage in the main hand. */
    public static boolean weapon(class_1799 stack) {
        // An empty stack is never a weapon.
        return !stack.method_7960() && (stack.method_7909() instanceof class_1829
            || stack.method_7909() instanceof class_1743
            || stack.method_7909() instanceof class_1835
            || stack.method_7909() instanceof class_1811
            || !stack.method_7926(class_1304.field_6173).get(class_5134.field_23721).isEmpty());
    }

    public static float biteDamage(int experience, double level) {
        // Experience below zero is treated as zero; for example, experience 10 at level 1.0 gives
        // 8.0 + 2.0 = 10.0.
        return (float)(8.0D * level + 0.2D * Math.max(0, experience));
    }

    public static float clawDamage(int experience, double level) {
        // Claws scale harder than bites: experience 10 at level 1.0 gives 11.0 + 2.5 = 13.5.
        return (float)(11.0D * level + 0.25D * Math.max(0, experience));
    }

    public static String toggle(class_3222 player) {
        var store = CharacterStore.get(player.method_5682());
        var character = store.player(player.method_5667());
        // Checks run from broadest to most specific, so a disabled race reports TURNED_OFF before
        // eligibility or posture messages.
        if (ModConfig.raceOff("werewolf")
                || Capacity.raceDisabled(player)) return TURNED_OFF;
        if (!eligible(character)) return "Choose and confirm the Werewolf race to transform.";
        if (character.paused) return "Resume your origin before transforming.";
        if (!player.method_5805() || player.method_7325() || player.method_5765()
                || player.method_6113() || player.method_6128()) return "Stand safely before transforming.";
        // The same world clock is used for the bite cooldown, so both compare against one time
        // source.
        var now = player.method_5682().method_30002().method_8510();
        if (now < character.wolfToggleAfter) return "Wait a moment before transforming again.";
        // Turning into the wolf is allowed at night; only changing back is refused while the moon
        // forces the form.
        if (character.wolfForm && character.nightForced)
            return "The moon won't let you change back till morning.";
        // Refuses to return when the humanoid box would collide, so the player is not left stuck
        // inside blocks.
        if (character.wolfForm && !canReturn(player))
            return "There is not enough room to return to your humanoid form.";
        character.wolfForm = !character.wolfForm;
        // Sets a 20-tick cooldown on the world clock read above before the next toggle is
        // accepted.
        character.wolfToggleAfter = now + 20L;
        player.method_6075();
        CombatArts.cancel(player, "");
        // The store is notified before apply, so the rebuilt body reads the updated character.
        store.method_80();
        Grimwake.apply(player);
        // When entering the wolf form with the legacy content active, a positive bso.mode score
        // makes the server run the blades/dismiss function as this player.
        if (character.wolfForm && LegacyContent.active) {
            var mode = player.method_7327().method_1170("bso.mode");
            if (mode != null && player.method_7327().method_1180(player.method_5820(), mode).method_1126() > 0)
                player.method_5682().method_3740().method_12905(new class_2960("basic_origins", "blades/dismiss"))
                    .ifPresent(function -> player.method_5682().method_3740().method_12904(
                        function, player.method_5671().method_9206(2).method_9217()));
        }
        player.method_37908().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
            character.wolfForm ? class_3417.field_15117 : class_3417.field_15042, class_3419.field_15248, 0.65F, 1F);
        // The hint names the variant formFor picks, so a night-forced or beast character sees the
        // claws message.
        return character.wolfForm
            ? (FORM.equals(formFor(character)) ? "Wolf form: attack to bite. Weapons disabled; +0.2 bite damage per XP level."
                : "Werewolf form: claws only, no weapons.")
            : "Returned to humanoid form.";
    }

    public static String switchType(class_3222 player) {
        var store = CharacterStore.get(player.method_5682());
        var character = store.player(player.method_5667());
        if (ModConfig.raceOff("werewolf")
                || Capacity.raceDisabled(player)) return TURNED_OFF;
        if (!eligible(character)) return "Choose and confirm the Werewolf race to transform.";
        if (character.wolfForm && character.nightForced)
            return "The moon won't let you change back till morning.";
        // Changing beast while transformed rebuilds the body at once; while humanoid it only sets
        // the variant for the next change.
        character.beast = !character.beast;
        store.method_80();
        Grimwake.apply(player);
        return character.beast ? "Transformation: Werewolf" : "Transformation: Wolf";
    }

    public static void moon(class_3222 player) {
        var store = CharacterStore.get(player.method_5682());
        store.player(player.method_5667());
        var world = player.method_37908();
        // Day time wraps every 24000; for example 13500 falls inside the night window, but 23000
        // and 500 do not.
        var day = world.method_8532() % 24000L;
        moon(player, world.method_8597().comp_642() && !world.method_8597().method_29960()
            && day >= 13000L && day < 23000L);
    }

    public static void moon(class_3222 player, boolean night) {
        // Unlike toggle, a disabled race here simply leaves the character unchanged.
        if (Capacity.raceDisabled(player)) return;
        var store = CharacterStore.get(player.method_5682());
        var character = store.player(player.method_5667());
        // Dead or spectating players are treated like ineligible ones, so the night flag is
        // released.
        if (!eligible(character) || character.paused || !player.method_5805() || player.method_7325()) {
            // Turning the server-wide setting off must immediately remove its night-only form.
            if (character.nightForced) {
                character.nightForced = false;
                store.method_80();
            }
            // Only a server-wide race switch-off forces the wolf form off here, and only if there
            // is room; otherwise the player keeps the form.
            if (character.wolfForm && isWerewolf(character) && ModConfig.raceOff("werewolf")
                    && player.method_5805() && canReturn(player)) {
                character.wolfForm = false;
                store.method_80();
                player.method_7353(class_2561.method_43470(TURNED_OFF), true);
            }
            return;
        }
        // Forcing happens once per night because nightForced is set here and checked first; the
        // body is not rebuilt through Grimwake.apply in this method.
        if (night && !character.nightForced) {
            character.nightForced = true;
            var was = character.wolfForm;
            character.wolfForm = true;
            player.method_6075();
            CombatArts.cancel(player, "");
            store.method_80();
            player.method_37908().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_15117, class_3419.field_15248, 0.9F, 0.8F);
            player.method_7353(class_2561.method_43470(was
                ? "Night falls. You can't change back till morning."
                : "Night falls. The werewolf takes over."), true);
        } else if (!night && character.nightForced) {
            character.nightForced = false;
            store.method_80();
            // Return at sunrise only when there is room for the humanoid body.
            if (character.wolfForm && canReturn(player)) {
                character.wolfForm = false;
                player.method_7353(class_2561.method_43470("The sun's up. You're back to normal."), true);
            }
        }
    }

    /** True when the humanoid body fits at the player's position. */
    public static boolean canReturn(class_3222 player) {
        // Builds the humanoid box at the player's position using the moonbound body's size.
        var human = OriginScale.target(player, Catalog.body("moonbound"), false)
            .method_30757(player.method_19538());
        // Fits only if the box is inside the world border and meets no collisions other than the
        // player's own.
        return player.method_37908().method_8621().method_11966(human) && player.method_37908().method_8587(player, human);
    }

    public static void bite(class_3222 player, class_1297 entity) {
        // Squared distance above 9 means more than 3 blocks away; the target also needs line of
        // sight and to pass CombatArts' victim check.
        if (!player.method_5805() || player.method_7325() || !(entity instanceof class_1309 victim)
            || !CombatArts.eligibleVictim(player, victim, false)
            || player.method_5858(victim) > 9D || !player.method_6057(victim)) return;
        var store = CharacterStore.get(player.method_5682());
        var character = store.player(player.method_5667());
        var now = player.method_5682().method_30002().method_8510();
        // Short delay between bites.
        if (now < character.wolfBiteAfter) return;
        // The 16-tick cooldown is spent and saved before damage is dealt, so a blocked hit still
        // uses it up.
        character.wolfBiteAfter = now + 16L;
        store.method_80();
        // Scale damage by world difficulty and the server's race multiplier.
        var progression = RaceStats.scale(player.method_37908().method_8407().method_5461(), store.raceMultiplier);
        // Damage follows formFor, so a night-forced character bites with claws.
        var damage = BEAST.equals(formFor(character))
            ? clawDamage(player.field_7520, progression)
            : biteDamage(player.field_7520, progression);
        // Exhaustion and the sound apply only when the damage call reports a hit.
        if (victim.method_5643(player.method_48923().method_48802(player), damage)) {
            player.method_7322(0.1F);
            player.method_37908().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_14575, class_3419.field_15248, 0.5F, 1.2F);
        }
    }
}
