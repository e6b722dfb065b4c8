/*
 * Guards eating and wraps item-use callbacks. forbidden combines a RaceDiet refusal with a
 * WolfForms rule: WolfForms.carnivore players are refused any method_19267 stack that
 * WolfForms.meat rejects. callback passes on every wrapped result except class_1269.field_5814.
 */
package dev.prince.grimwake;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

public final class BackpackFeedingCompat {
    public static boolean forbidden(class_1657 player, class_1799 stack) {
        // && binds tighter than ||, so the wolf clause needs all three conditions at once.
        return RaceDiet.refuse(player, stack) != null
                || stack.method_19267() && WolfForms.carnivore(player) && !WolfForms.meat(stack);
    }

    public static class_1271<class_1799> callback(UseItemCallback callback, class_1657 player, class_1937 world, class_1268 hand) {
        class_1271<class_1799> result = callback.interact(player, world, hand);
        if (result.method_5467() != class_1269.field_5814) return result;
        player.method_6075();
        return class_1271.method_22431(class_1799.field_8037);
    }

    private BackpackFeedingCompat() {
    }
}
