/*
 * Adds a usable item registered by init as grimwake_reborn:origin_orb that resets a player's
 * character choice so it can be chosen again. When OriginsCompat.enabled() is true, using it
 * passes the use to the registered origins:orb_of_origin item instead. Otherwise it clears the
 * player's confirmed flag in CharacterStore, saves with method_80, removes one item unless
 * method_7337 holds, and prompts the player. afterProviderUse handles the other item's use: it
 * reconciles first and clears confirmation only for a stack without targets.
 */
package dev.prince.grimwake;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class OriginOrb extends class_1792 {
    public OriginOrb() {
        super(new class_1792.class_1793().method_7889(16));
    }

    public static void init() {
        class_2378.method_10230(class_7923.field_41178, new class_2960("grimwake_reborn", "origin_orb"), new OriginOrb());
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        var hold = user.method_5998(hand);
        // When field_9236 is set, the stack comes back unchanged, so the store changes below only
        // happen when it is false.
        if (world.field_9236) return class_1271.method_22427(hold);
        if (OriginsCompat.enabled()) {
            var item = (class_1792) class_7923.field_41178.method_10223(new class_2960("origins","orb_of_origin"));
            // A lookup that yields field_8162 means the other item is absent, so the use ends with
            // method_22431 and nothing is reset.
            return item != class_1802.field_8162 ? item.method_7836(world,user,hand) : class_1271.method_22431(hold);
        }
        // The flag is cleared before method_80 so the saved store already holds the reset.
        var player = (class_3222)user; var store = CharacterStore.get(player.method_5682()); store.player(player.method_5667()).confirmed=false; store.method_80();
        if (!player.method_7337()) hold.method_7934(1);
        Grimwake.send(player,true,"Choose your new origin, race and bloodline.");
        return class_1271.method_22427(hold);
    }

    public static void afterProviderUse(class_3222 player, class_1799 hold) {
        Grimwake.safely("orb reset", () -> {
            OriginsCompat.reconcile(player);
            // Only an orb without targets resets the whole character
            var nbt=hold.method_7969(); if (nbt == null || nbt.method_10554("Targets",10).isEmpty()) {
                var store = CharacterStore.get(player.method_5682()); store.player(player.method_5667()).confirmed=false; store.method_80();
                OriginLedger.note(store, player.method_5667(), store.player(player.method_5667()).origin, "origin orb used", player.method_5820());
            }
            Grimwake.send(player,true,"Choose your new origin, race and bloodline.");
        });
    }

}
