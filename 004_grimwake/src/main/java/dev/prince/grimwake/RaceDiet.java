/*
 * Applies race diets from the race of the player's current body. Skeleton bodies are refused all
 * food and regain hunger from the souls of what they kill. Zombie bodies are refused food that
 * WolfForms does not count as meat. Item use and cake use are cancelled through Fabric callbacks
 * with an action-bar message. A death listener hands kills by living skeleton players to devour,
 * which adds hunger and saturation and plays particles and a sound.
 */
package dev.prince.grimwake;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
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

/** Race diets: zombies only eat meat, skeletons cannot eat at all and feed on the souls of mobs they kill instead. */
public final class RaceDiet {
    public static final String SKELETON = "skeleton";
    public static final String ZOMBIE = "zombie";
    /** Saturation modifier for each soul eaten. */
    public static final float SOUL_SATURATION = 0.4f;

    /** Hunger restored by one soul: a fifth of the victim's max health, between 1 and 8. */
    public static int soulFood(class_1309 victim) {
        // Rounds a fifth of max health up, then clamps. Max health 20 gives 4, 2 gives 1, and 100
        // gives 20, clamped to 8.
        return class_3532.method_15340(class_3532.method_15386(victim.method_6063() / 5f), 1, 8);
    }

    /** Race of the player's current body, or empty when there is none or the player is in a wolf form. */
    private static String race(class_1657 player) {
        RaceForms.Form form = RaceForms.current(player);
        // Wolf forms count as having no race, so their diet is not restricted here.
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

    /** Message for a food the player's body refuses, or null when allowed. */
    public static String refuse(class_1657 player, class_1799 food) {
        // Non-food items are never refused.
        if (!food.method_19267()) return null;
        String race = race(player);
        if (SKELETON.equals(race)) return "Skeletons can't eat. Kill mobs to eat their souls.";
        if (ZOMBIE.equals(race) && !WolfForms.meat(food)) return "Zombies only eat meat.";
        return null;
    }

    public static void init() {
        UseItemCallback.EVENT.register((player, world, hand) -> {
            class_1799 stack = player.method_5998(hand);
            String refusal = refuse(player, stack);
            // Pass lets vanilla use proceed. A refusal returns fail on both sides so the item is
            // not eaten, while the message is sent only from the server so it appears once.
            if (refusal == null) return class_1271.method_22430(stack);
            if (!world.field_9236) player.method_7353(class_2561.method_43470(refusal), true);
            return class_1271.method_22431(stack);
        });
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            class_2248 block = world.method_8320(hit.method_17777()).method_26204();
            // Only cake and candle cake count, and not when the player sneaks holding an item in
            // either hand, since that use goes to the item instead of the block.
            boolean consumable = (block instanceof class_2272 || block instanceof class_5545)
                    && !(player.method_21823() && (!player.method_6047().method_7960()
                    || !player.method_6079().method_7960()));
            if (!consumable) return class_1269.field_5811;
            String race = race(player);
            // Block eating has no meat check, so zombie bodies are refused any cake, as are
            // skeleton bodies.
            String refusal = SKELETON.equals(race)
                    ? "Skeletons can't eat. Kill mobs to eat their souls."
                    : ZOMBIE.equals(race) ? "Zombies only eat meat." : null;
            if (refusal == null) return class_1269.field_5811;
            if (!world.field_9236) player.method_7353(class_2561.method_43470(refusal), true);
            return class_1269.field_5814;
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            // A living skeleton player eats the soul of whatever it kills, except itself and armor stands.
            if (!(source.method_5529() instanceof class_3222 player)
                    || player == victim || victim instanceof class_1531
                    || !player.method_5805() || !soulEater(player)) return;
            devour(player, victim);
        });
    }

    public static void devour(class_3222 player, class_1309 victim) {
        // A victim with 20 max health gives 4 hunger with a 0.4 saturation modifier and 10 soul
        // particles at 60 percent of its height. It also adds a small burst at the player and a
        // sound pitched between 0.8 and 1.1.
        int food = soulFood(victim);
        player.method_7344().method_7585(food, SOUL_SATURATION);
        class_3218 world = player.method_51469();
        double x = victim.method_23317(), y = victim.method_23323(0.6), z = victim.method_23321();
        world.method_14199(class_2398.field_23114, x, y, z, 6 + food, 0.25, 0.35, 0.25, 0.03);
        world.method_14199(class_2398.field_38002,
                player.method_23317(), player.method_23323(0.7), player.method_23321(), 3, 0.2, 0.2, 0.2, 0.01);
        world.method_43128(null, x, y, z, class_3417.field_23060, class_3419.field_15248,
                1.2f, 0.8f + player.method_6051().method_43057() * 0.3f);
        player.method_7353(class_2561.method_43470("Ate a soul +" + food + " hunger"), true);
    }
}
