/*
 * Keeps werewolf characters' transformation state in CharacterStore: toggle and switchType flip
 * wolfForm and beast on command, moon forces and lifts the form by time of day, and canReturn
 * guards every return to humanoid form by checking for room. formFor picks between the two
 * Catalog.Body forms, and bite scales its damage from that choice and the player's level. The
 * event handlers that init registers block non-meat food for carnivores and block weapon use while
 * transformed. Each state change calls method_80 on the store.
 */
package dev.prince.grimwake;

import java.util.List;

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
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Werewolf transformation: a wolf form that bites and a werewolf form that
 * claws. Weapons are blocked while transformed.
 */
public final class WolfForms {
    public static final String FORM = "grimwake:wolf";
    public static final class_6862<class_1792> CARNIVORE_FOODS =
            class_6862.method_40092(class_7924.field_41197,
                    new class_2960("grimwake_reborn", "carnivore_foods"));
    public static final Catalog.Body MODEL = new Catalog.Body(
            FORM, "werewolf", "Wolf", "minecraft:wolf", 22, 1.30D, 6, 0, 0, 0, 0,
            "", false, "Natural bite", List.of());
    public static final String BEAST = "grimwake:werewolf";
    public static final Catalog.Body BEAST_MODEL = new Catalog.Body(
            BEAST, "werewolf", "Werewolf", "grimwake_reborn:werewolf", 26, 1.20D, 10,
            0, 0, 0, 0, "!bewitchment", false, "Claws", List.of());
    static final String TURNED_OFF = "The werewolf transformation is turned off for now.";
    static final String OFF = "Werewolves are off while Bewitchment is installed, it has its own.";

    public static boolean transformed(String form) {
        return FORM.equals(form) || BEAST.equals(form);
    }
    public static boolean active(class_1657 p) {
        RaceForms.Form f = RaceForms.current(p);
        return f != null && transformed(f.body());
    }
    public static boolean raceAvailable() { return !Grimwake.installed("bewitchment"); }
    public static boolean beastAvailable() { return raceAvailable(); }
    /**
     * The werewolf form is used when the moon forces it or the player chose it, but only while it
     * is available; otherwise the plain wolf form is used.
     */
    public static String formFor(CharacterStore.Character c) {
        return (c.nightForced || c.beast) && beastAvailable() ? BEAST : FORM;
    }
    public static boolean beast(class_1657 p) {
        RaceForms.Form f = RaceForms.current(p);
        return f != null && BEAST.equals(f.body());
    }
    public static boolean isWerewolf(CharacterStore.Character c) {
        Catalog.Body b = Catalog.body(c.body);
        // Needs a non-empty origin and a known body of race werewolf; an unknown body gives false.
        return !c.origin.isEmpty() && b != null && b.race().equals("werewolf");
    }
    public static boolean eligible(CharacterStore.Character c) {
        return c.confirmed && isWerewolf(c) && raceAvailable() && !ModConfig.raceOff("werewolf");
    }
    public static boolean carnivore(class_1657 p) {
        RaceForms.Form f = RaceForms.current(p);
        // True in either transformed form, and also when the current body itself belongs to the
        // werewolf race.
        return f != null && (transformed(f.body()) || Catalog.body(f.body()) != null
                && Catalog.body(f.body()).race().equals("werewolf"));
    }
    public static boolean meat(class_1799 stack) {
        // Counts as meat if the stack carries the carnivore_foods tag or is food whose
        // method_19232 check passes.
        return stack.method_31573(CARNIVORE_FOODS) || stack.method_19267() && stack.method_7909().method_19264().method_19232();
    }

    public static void init() {
        UseItemCallback.EVENT.register((p, w, h) -> {
            class_1799 food = p.method_5998(h);
            // A carnivore using any food that is not meat is refused; the message is sent only on
            // the server side.
            if (carnivore(p) && food.method_19267() && !meat(food)) {
                if (!w.field_9236) p.method_7353(class_2561.method_43470("Werewolves eat meat and fish."), true);
                return class_1271.method_22431(food);
            }
            // Returning method_22430 leaves the item use to the later callback and to vanilla
            // handling.
            return class_1271.method_22430(food);
        });
        // While transformed, the held weapon cannot be used on items, blocks or entities.
        UseItemCallback.EVENT.register((p, w, h) -> active(p) && weapon(p.method_5998(h))
                ? class_1271.method_22431(p.method_5998(h)) : class_1271.method_22430(p.method_5998(h)));
        UseBlockCallback.EVENT.register((p, w, h, hit) -> active(p) && weapon(p.method_5998(h))
                ? class_1269.field_5814 : class_1269.field_5811);
        UseEntityCallback.EVENT.register(
                (p, w, h, e, hit) -> active(p) && weapon(p.method_5998(h))
                        ? class_1269.field_5814 : class_1269.field_5811);
        // Reapplies form state and sends an update on every respawn, whether from death or not.
        ServerPlayerEvents.AFTER_RESPAWN.register((old, p, alive) -> {
            Grimwake.apply(p);
            Grimwake.send(p, false, "");
        });
    }

    public static boolean weapon(class_1799 stack) {
        // Counts the four weapon item classes, and also any item whose main-hand modifiers include
        // field_23721.
        return !stack.method_7960() && (stack.method_7909() instanceof class_1829
                || stack.method_7909() instanceof class_1743 || stack.method_7909() instanceof class_1835
                || stack.method_7909() instanceof class_1811
                || !stack.method_7926(class_1304.field_6173)
                .get(class_5134.field_23721).isEmpty());
    }
    public static float biteDamage(int level, double difficultyScale) {
        // At level 10 with scale 1.0 a bite does 8 + 2 = 10; a negative level counts as 0.
        return (float) (8D * difficultyScale + 0.2D * Math.max(0, level));
    }
    public static float clawDamage(int level, double difficultyScale) {
        // At level 10 with scale 1.0 the claws do 11 + 2.5 = 13.5.
        return (float) (11D * difficultyScale + 0.25D * Math.max(0, level));
    }

    public static String toggle(class_3222 p) {
        CharacterStore store = CharacterStore.get(p.method_5682());
        CharacterStore.Character c = store.player(p.method_5667());
        // The checks run in order and the first failure decides the message; a werewolf whose race
        // is unavailable gets OFF before any other check.
        if (isWerewolf(c) && !raceAvailable()) return OFF;
        if (ModConfig.raceOff("werewolf") || Capacity.raceDisabled(p)) return TURNED_OFF;
        if (!eligible(c)) return "Choose and confirm the Werewolf race to transform.";
        if (c.paused) return "Resume your origin before transforming.";
        if (!p.method_5805() || p.method_7325() || p.method_5765()
                || p.method_6113() || p.method_6128()) {
            return "Stand safely before transforming.";
        }
        // Time comes from method_30002().method_8510(), so the cooldown below counts in those
        // ticks.
        long now = p.method_5682().method_30002().method_8510();
        if (now < c.wolfToggleAfter) return "Wait a moment before transforming again.";
        // Both checks only block going back to humanoid form; transforming is still allowed.
        if (c.wolfForm && c.nightForced) return "The moon won't let you change back till morning.";
        if (c.wolfForm && !canReturn(p)) return "There is not enough room to return to your humanoid form.";
        c.wolfForm = !c.wolfForm;
        // Allows another toggle 20 ticks later.
        c.wolfToggleAfter = now + 20L;
        p.method_6075();
        CombatArts.cancel(p, "");
        store.method_80();
        Grimwake.apply(p);
        // When transforming with legacy content active and a positive bso.mode score, the
        // basic_origins:blades/dismiss function is run for the player.
        if (c.wolfForm && LegacyContent.active) {
            class_266 objective = p.method_7327().method_1170("bso.mode");
            if (objective != null && p.method_7327().method_1180(p.method_5820(), objective).method_1126() > 0) {
                p.method_5682().method_3740().method_12905(new class_2960(
                        "basic_origins", "blades/dismiss")).ifPresent(function ->
                        p.method_5682().method_3740().method_12904(function,
                                p.method_5671().method_9206(2).method_9217()));
            }
        }
        p.method_37908().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                c.wolfForm ? class_3417.field_15117 : class_3417.field_15042,
                class_3419.field_15248, 0.65f, 1f);
        // The message names the form formFor now gives, so it follows the current beast and moon
        // state.
        return c.wolfForm
                ? (BEAST.equals(formFor(c)) ? "Werewolf form: claws only, no weapons."
                                              : "Wolf form: attack to bite. Weapons disabled; +0.2 bite damage per XP level.")
                : "Returned to humanoid form.";
    }

    public static String switchType(class_3222 p) {
        CharacterStore store = CharacterStore.get(p.method_5682());
        CharacterStore.Character c = store.player(p.method_5667());
        if (isWerewolf(c) && !raceAvailable()) return OFF;
        if (ModConfig.raceOff("werewolf") || Capacity.raceDisabled(p)) return TURNED_OFF;
        // Unlike toggle, this checks no pause, cooldown or room; it only changes which form
        // formFor picks.
        if (!eligible(c)) return "Choose and confirm the Werewolf race to transform.";
        if (c.wolfForm && c.nightForced) return "The moon won't let you change back till morning.";
        c.beast = !c.beast;
        store.method_80();
        Grimwake.apply(p);
        return c.beast ? "Transformation: Werewolf" : "Transformation: Wolf";
    }

    public static void moon(class_3222 p) {
        CharacterStore store = CharacterStore.get(p.method_5682());
        store.player(p.method_5667());
        class_1937 w = p.method_37908();
        // Night is from 13000 up to, but not including, 23000 within the 24000-tick day; a time of
        // 37000 gives 13000 and counts as night.
        long time = w.method_8532() % 24000L;
        // Only dimensions where comp_642 holds and method_29960 does not can have night here;
        // anywhere else is always treated as day.
        moon(p, w.method_8597().comp_642() && !w.method_8597().method_29960()
                && time >= 13000L && time < 23000L);
    }
    public static void moon(class_3222 p, boolean night) {
        if (Capacity.raceDisabled(p)) return;
        CharacterStore store = CharacterStore.get(p.method_5682());
        CharacterStore.Character c = store.player(p.method_5667());
        // An ineligible, paused, dead or method_7325 player loses the moon's hold, and is turned
        // back only when the race has been made unavailable or switched off and there is room.
        if (!eligible(c) || c.paused || !p.method_5805() || p.method_7325()) {
            if (c.nightForced) { c.nightForced = false; store.method_80(); }
            if (c.wolfForm && isWerewolf(c) && (!raceAvailable() || ModConfig.raceOff("werewolf"))
                    && p.method_5805() && canReturn(p)) {
                c.wolfForm = false; store.method_80();
                p.method_7353(class_2561.method_43470(TURNED_OFF), true);
            }
            return;
        }
        // Nightfall acts only once per night, because nightForced is set here and checked first.
        if (night && !c.nightForced) {
            c.nightForced = true;
            boolean was = c.wolfForm;
            c.wolfForm = true;
            p.method_6075();
            CombatArts.cancel(p, "");
            store.method_80();
            p.method_37908().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                    class_3417.field_15117, class_3419.field_15248, 0.9f, 0.8f);
            p.method_7353(class_2561.method_43470(was ? "Night falls. You can't change back till morning."
                    : "Night falls. The werewolf takes over."), true);
        } else if (!night && c.nightForced) {
            c.nightForced = false;
            store.method_80();
            // Without room the player stays in wolf form, but the moon no longer holds them, so
            // toggle can change them back later.
            if (c.wolfForm && canReturn(p)) {
                c.wolfForm = false;
                p.method_7353(class_2561.method_43470("The sun's up. You're back to normal."), true);
            }
        }
    }

    public static boolean canReturn(class_3222 p) {
        // Takes the box of the moonbound body placed at the player's position; returning is
        // allowed only when the method_11966 and method_8587 checks on that box both pass.
        class_238 box = OriginScale.target(p, Catalog.body("moonbound"), false)
                .method_30757(p.method_19538());
        return p.method_37908().method_8621().method_11966(box)
                && p.method_37908().method_8587(p, box);
    }

    public static void bite(class_3222 p, class_1297 target) {
        if (!p.method_5805() || p.method_7325() || !(target instanceof class_1309 victim)) return;
        // The victim must pass eligibleVictim, be within 3 blocks (squared distance 9) and be in
        // sight.
        if (!CombatArts.eligibleVictim(p, victim, false)
                || p.method_5858(victim) > 9D || !p.method_6057(victim)) return;
        CharacterStore store = CharacterStore.get(p.method_5682());
        CharacterStore.Character c = store.player(p.method_5667());
        long now = p.method_5682().method_30002().method_8510();
        if (now < c.wolfBiteAfter) return;
        // The next bite is allowed 16 ticks later, and that cooldown starts even if the damage
        // below does not land.
        c.wolfBiteAfter = now + 16L;
        store.method_80();
        double scale = RaceStats.scale(p.method_37908().method_8407().method_5461(),
                store.raceMultiplier);
        float damage = BEAST.equals(formFor(c))
                ? clawDamage(p.field_7520, scale)
                : biteDamage(p.field_7520, scale);
        // Exhaustion and the sound apply only when method_5643 reports that the damage went
        // through.
        if (victim.method_5643(p.method_48923().method_48802(p), damage)) {
            p.method_7322(0.1F);
            p.method_37908().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                    class_3417.field_14575, class_3419.field_15248, 0.5f, 1.2f);
        }
    }
}
