package dev.prince.grimwake;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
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
 * Diet rules by the player's current race: skeletons cannot eat and instead gain hunger from the
 * souls of mobs they kill, zombies eat only meat. A wolf-transformed body is left to
 * {@link WolfForms}.
 */
public final class RaceDiet {

    /** Race key of skeletons, who live on souls. */
    public static final String SKELETON = "skeleton";
    /** Race key of zombies, who only eat meat. */
    public static final String ZOMBIE = "zombie";

    /** Saturation modifier granted with each soul. */
    public static final float SOUL_SATURATION = 0.4F;

    // ----------------------------------------------------------------- the two intakes

    /** How much hunger a soul restores: one point per five max health of the victim, from 1 to 8. */
    public static int soulFood(class_1309 victim) {
        // Max health 20 gives 4, 3 gives 1 after rounding up, and 100 gives 20, capped to 8.
        return class_3532.method_15340(class_3532.method_15386(victim.method_6063() / 5f), 1, 8);
    }

    /** The current race key, or "" without a known form or while wolf-transformed. */
    private static String race(class_1657 player) {
        RaceForms.Form current = RaceForms.current(player);
        // A wolf-transformed body gives "", so neither diet rule applies and WolfForms decides.
        if (current == null || WolfForms.transformed(current.body())) return "";
        Catalog.Body body = Catalog.body(current.body());
        return body == null ? "" : body.race();
    }

    public static boolean soulEater(class_1657 player) {
        return SKELETON.equals(race(player));
    }

    public static boolean meatEater(class_1657 player) {
        return ZOMBIE.equals(race(player));
    }

    /**
     * Why an item cannot be eaten under the player's current race, or null when vanilla rules apply.
     * Returns a message rather than a boolean so callers can cancel and explain in one place.
     */
    public static String refuse(class_1657 player, class_1799 stack) {
        // Stacks failing method_19267 are never refused.
        if (!stack.method_19267()) return null;
        String race = race(player);
        if (SKELETON.equals(race)) return "Skeletons can't eat. Kill mobs to eat their souls.";
        if (ZOMBIE.equals(race) && !WolfForms.meat(stack)) return "Zombies only eat meat.";
        return null;
    }

    // ----------------------------------------------------------------- wiring

    public static void init() {
        // Cancel eating food the race does not allow.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            class_1799 stack = player.method_5998(hand);
            String message = refuse(player, stack);
            // No refusal lets the use go on unchanged.
            if (message == null) return class_1271.method_22430(stack);
            // The message is sent only from the server world, which keeps it from appearing twice.
            if (!world.field_9236) player.method_7353(class_2561.method_43470(message), true);
            return class_1271.method_22431(stack);
        });

        // Blocks eaten by clicking them are refused too, unless the player sneaks with an item in hand.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            class_2248 block = world.method_8320(hit.method_17777()).method_26204();
            // Sneaking with anything in either hand counts as placing and skips the refusal.
            boolean placing = player.method_21823() && (!player.method_6047().method_7960()
                    || !player.method_6079().method_7960());
            // Only these two block classes are guarded.
            boolean box = block instanceof class_2272 || block instanceof class_5545;
            if (box && !placing) {
                String race = race(player);
                String message = SKELETON.equals(race) ? "Skeletons can't eat. Kill mobs to eat their souls."
                        : ZOMBIE.equals(race) ? "Zombies only eat meat." : null;
                if (message != null) {
                    if (!world.field_9236) player.method_7353(class_2561.method_43470(message), true);
                    return class_1269.field_5814;
                }
            }
            return class_1269.field_5811;
        });

        // A living skeleton player eats the soul of what it kills, except itself and armor stands.
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            class_1297 attacker = source.method_5529();
            // Only a player killer counts, and killing oneself gives no soul.
            if (!(attacker instanceof class_3222 skeleton) || skeleton == victim) return;
            if (victim instanceof class_1531) return;
            if (skeleton.method_5805() && soulEater(skeleton)) devour(skeleton, victim);
        });
    }

    /** Eats one soul: hunger, particles at the victim and the eater, a sound and a message. */
    public static void devour(class_3222 skeleton, class_1309 victim) {
        int hunger = soulFood(victim);
        // Each soul adds its hunger with the fixed saturation modifier.
        skeleton.method_7344().method_7585(hunger, SOUL_SATURATION);

        class_3218 world = skeleton.method_51469();
        double vx = victim.method_23317();
        double vy = victim.method_23323(0.6D);
        double vz = victim.method_23321();
        // The particle count grows with hunger, from 7 for one point to 14 for eight.
        world.method_14199(class_2398.field_23114, vx, vy, vz, 6 + hunger, 0.25D, 0.35D, 0.25D, 0.03D);
        world.method_14199(class_2398.field_38002,
                skeleton.method_23317(), skeleton.method_23323(0.700D), skeleton.method_23321(),
                3, 0.2D, 0.2D, 0.2D, 0.01D);
        world.method_43128(null, vx, vy, vz, class_3417.field_23060, class_3419.field_15248, 1.2F,
                0.8F + skeleton.method_6051().method_43057() * 0.3F);
        skeleton.method_7353(class_2561.method_43470("Ate a soul +" + hunger + " hunger"), true);
    }
}
