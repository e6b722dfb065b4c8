/*
 * Registers the grave stake item and casts HollowHarvestSpells when a server player uses it. The
 * first accepted cast binds the stack to the caster's UUID in its NBT, and any other player is
 * then refused before a cast is tried. Each accepted cast costs one durability and swings the
 * hand, and the tooltip shows three translated lines.
 */
package dev.prince.grimwake;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class HollowHarvestStakeItem extends class_1792 {
    public static final HollowHarvestStakeItem STAKE = new HollowHarvestStakeItem();

    private HollowHarvestStakeItem() {
        // Durability of 256 uses, so the stack allows 256 accepted casts.
        super(new class_1792.class_1793().method_7895(256).method_24359().method_7894(class_1814.field_8903));
    }

    static void initialize() {
        class_2378.method_10230(class_7923.field_41178, new class_2960("grimwake_reborn", "grave_stake"), STAKE);
    }

    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // The client returns at once without casting; only the server decides.
        if (world.method_8608()) {
            return class_1271.method_22428(stack);
        }
        if (!(user instanceof class_3222 player)) {
            return class_1271.method_22431(stack);
        }
        class_2487 data = stack.method_7948();
        // A stake bound to another player refuses to cast.
        if (data.method_25928("HarvestOwner") && !data.method_25926("HarvestOwner").equals(player.method_5667())) {
            player.method_7353(class_2561.method_43470("This grave stake is bound to another soul."), true);
            return class_1271.method_22431(stack);
        }

        // The user's sneak state is passed through to the cast.
        HollowHarvestSpells.CastResult result = HollowHarvestSpells.cast(player, user.method_5715());
        if (!result.accepted()) {
            player.method_7353(class_2561.method_43470(result.message()), true);
            return class_1271.method_22431(stack);
        }
        // Binding happens only after an accepted cast, so a rejected first use leaves the stack
        // unbound.
        data.method_25927("HarvestOwner", player.method_5667());
        // The break callback sends the break status for the hand that held the stack.
        stack.method_7956(1, player, p -> p.method_20236(hand));
        player.method_23667(hand, true);
        return class_1271.method_22427(stack);
    }

    public void method_7851(
            class_1799 stack,
            class_1937 world,
            List<class_2561> lines,
            class_1836 context
    ) {
        lines.add(class_2561.method_43471("item.grimwake_reborn.grave_stake.volley").method_27692(class_124.field_1065));
        lines.add(class_2561.method_43471("item.grimwake_reborn.grave_stake.circle").method_27692(class_124.field_1077));
        lines.add(class_2561.method_43471("item.grimwake_reborn.grave_stake.bound").method_27692(class_124.field_1080));
    }
}
