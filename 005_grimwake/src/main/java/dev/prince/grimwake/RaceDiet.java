/*
 * Registers three server handlers for race diet rules. Item use asks refuse() whether undead
 * players may eat the held stack. Block use refuses interaction with two block types for undead
 * players unless the moving condition holds. After a death, a skeleton-race killer is fed through
 * devour(). race() resolves the race from the current RaceForms body via Catalog, and yields an
 * empty race for a wolf-transformed or unknown body.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.racefood.UndeadFood;
import dev.prince.grimwake.undead.UndeadRelations;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2272;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5545;

/**
 * Race diet rules.
 * <p>The race is taken from the selected body's Catalog entry. Skeleton
 * bodies gain hunger from the souls of entities they kill; undead bodies
 * refuse food that is neither meat nor a damaging golden apple.
 */
public final class RaceDiet {
    public static final String SKELETON = "skeleton";
    public static final String ZOMBIE = "zombie";

    public static final float SOUL_SATURATION = 0.4f;

    public static int soulFood(class_1309 victim) {
        // Computes ceil(method_6063() / 5), clamped to the range 1 to 8. A value of 20 gives 4, 50
        // gives 8 after clamping, and 2 gives 1.
        return class_3532.method_15340(class_3532.method_15386(victim.method_6063() / 5f), 1, 8);
    }

    /**
     * An empty string results when there is no form, when the body is wolf-transformed or when the
     * body is missing from Catalog, so soulEater and meatEater are both false then.
     */
    private static String race(class_1657 player) {
        RaceForms.Form form = RaceForms.current(player);
        if (form == null || WolfForms.transformed(form.body())) return "";
        Catalog.Body body = Catalog.body(form.body());
        return body == null ? "" : body.race();
    }

    public static boolean soulEater(class_1657 player) {
        return SKELETON.equals(race(player));
    }

    public static boolean meatEater(class_1657 player) {
        return ZOMBIE.equals(race(player));
    }

    /** Returns the refusal message, or null if the food is allowed. */
    public static String refuse(class_1657 player, class_1799 stack) {
        // Allows any stack that fails method_19267 and any stack for a non-undead player. For
        // undead players it also allows golden apples whose appleDamage is above 0 and meat.
        if (!stack.method_19267() || !UndeadFood.undead(player)
                || UndeadFood.appleDamage(stack) > 0 || UndeadFood.meat(stack)) return null;
        return "Undead bodies eat meat and fish. Golden apples burn.";
    }

    public static void init() {
        UseItemCallback.EVENT.register((player, world, hand) -> {
            class_1799 stack = player.method_5998(hand);
            String refusal = refuse(player, stack);
            if (refusal != null) {
                // The message is sent only when field_9236 is false. The stack comes back with a
                // different result than on the allowed path.
                if (!world.field_9236) player.method_7353(class_2561.method_43470(refusal), true);
                return class_1271.method_22431(stack);
            }
            return class_1271.method_22430(stack);
        });
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            var block = world.method_8320(hit.method_17777()).method_26204();
            // When method_21823 holds and either hand has a non-empty stack, moving is true and
            // the block refusal is skipped.
            boolean moving = player.method_21823() && (!player.method_6047().method_7960()
                    || !player.method_6079().method_7960());
            if ((block instanceof class_2272 || block instanceof class_5545) && !moving) {
                race(player);
                String refusal = UndeadFood.undead(player)
                        ? "Undead bodies eat meat and fish." : null;
                if (refusal != null) {
                    if (!world.field_9236) player.method_7353(class_2561.method_43470(refusal), true);
                    return class_1269.field_5814;
                }
            }
            return class_1269.field_5811;
        });

        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            class_3222 player = UndeadRelations.killCredit(victim, source);
            // Skips the kill when there is no credited player, when the player killed themselves,
            // when the victim is a class_1531, when the player fails method_5805 or when the
            // player is not skeleton-race.
            if (player == null || player == victim
                    || victim instanceof class_1531 || !player.method_5805() || !soulEater(player)) return;
            devour(player, victim);
        });
    }

    /** Feeds the player from the soul of a killed entity. */
    public static void devour(class_3222 player, class_1309 victim) {
        int soulFood = soulFood(victim);
        // Adds soulFood together with the fixed SOUL_SATURATION. The particle count scales with
        // the meal, so a value of 4 emits 10 particles at the victim.
        player.method_7344().method_7585(soulFood, SOUL_SATURATION);
        class_3218 world = player.method_51469();
        double x = victim.method_23317(), y = victim.method_23323(0.6), z = victim.method_23321();
        world.method_14199(class_2398.field_23114, x, y, z, 6 + soulFood,
                0.25, 0.35, 0.25, 0.03);
        world.method_14199(class_2398.field_38002, player.method_23317(), player.method_23323(0.7), player.method_23321(),
                3, 0.2, 0.2, 0.2, 0.01);
        world.method_43128(null, x, y, z, class_3417.field_23060,
                class_3419.field_15248, 1.2f, 0.8f + player.method_6051().method_43057() * 0.3f);
        player.method_7353(class_2561.method_43470("Ate a soul +" + soulFood + " hunger"), true);
    }
}
