package dev.prince.grimwake;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * The origin orb. With Origins present the use is handed to the Origins orb;
 * otherwise it reopens the character menu and is used up outside creative.
 */
public final class OriginOrb extends class_1792 {

    public OriginOrb() {
        super(new class_1792.class_1793().method_7889(16));
    }

    public static void init() {
        class_2378.method_10230(class_7923.field_41178, new class_2960("grimwake_reborn", "origin_orb"), new OriginOrb());
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // When field_9236 is true the stack comes back untouched and the character store is not
        // changed.
        if (world.field_9236) return class_1271.method_22427(stack);

        if (OriginsCompat.enabled()) {
            // Hand the use to the Origins orb, or fail if it is not registered.
            class_1792 provider = (class_1792) class_7923.field_41178.method_10223(new class_2960("origins", "orb_of_origin"));
            // A lookup that gives field_8162 means the Origins orb is not registered, so the use
            // fails.
            if (provider != class_1802.field_8162) return provider.method_7836(world, user, hand);
            return class_1271.method_22431(stack);
        }

        // Without Origins the orb re-enters the character menu.
        class_3222 p = (class_3222) user;
        CharacterStore store = CharacterStore.get(p.method_5682());
        // confirmed is cleared before the menu is sent, so the player has to choose again.
        store.player(p.method_5667()).confirmed = false;
        store.method_80();
        // One orb is consumed only when method_7337 is false.
        if (!p.method_7337()) stack.method_7934(1);
        Grimwake.send(p, true, "Choose your new origin, race and bloodline.");
        return class_1271.method_22427(stack);
    }

    /**
     * After Origins acted on its orb, sync with Origins and open our menu.
     */
    public static void afterProviderUse(class_3222 p, class_1799 stack) {
        Grimwake.safely("orb reset", () -> {
            OriginsCompat.reconcile(p);
            // An orb without targets resets the whole character, so it must be confirmed again.
            class_2487 tag = stack.method_7969();
            // A missing tag or an empty Targets list both count as untargeted.
            boolean untargeted = tag == null || tag.method_10554("Targets", 10).isEmpty();
            if (untargeted) {
                CharacterStore store = CharacterStore.get(p.method_5682());
                store.player(p.method_5667()).confirmed = false;
                store.method_80();
            }
            Grimwake.send(p, true, "Choose your new origin, race and bloodline.");
        });
    }
}
