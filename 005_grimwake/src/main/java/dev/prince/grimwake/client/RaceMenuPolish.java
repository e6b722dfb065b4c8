/*
 * Ranks key bindings so the origins ability keys interleave with GrimWake Reborn's own keys, and
 * once the client has started, moves those origins keys into category.grimwake_reborn. rank maps
 * each known translation key to a number and anything else to 10000. compare applies it only to
 * two bindings in the same category and returns null to defer ordering when they differ or neither
 * is known.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.mixin.PowerKeyCategoryAccessor;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_304;

/**
 * Orders the origins ability keys and GrimWake Reborn's key bindings within a category, and
 * moves the origins ability keys into GrimWake Reborn's key category.
 */
public final class RaceMenuPolish implements ClientModInitializer {
    /**
     * An origins key named upstream[i]_active ranks 10 * (i + 1) + 1, right after the GrimWake key
     * at 10 * (i + 1): primary_active is 11, secondary_active 21, and denary_active 101, still
     * below menu at 110; other origins keys fall through to 10000.
     */
    public static int rank(String key) {
        if (key.startsWith("key.origins.")) {
            String[] upstream = {"primary","secondary","ternary","quaternary","quinary","senary","septenary","octonary","nonary","denary"};
            for (int i = 0; i < upstream.length; i++)
                if (key.equals("key.origins." + upstream[i] + "_active")) return 10 * (i + 1) + 1;
        }
        return switch (key) {
            case "key.grimwake_reborn.primary" -> 10;
            case "key.grimwake_reborn.secondary" -> 20;
            case "key.grimwake_reborn.ternary" -> 30;
            case "key.grimwake_reborn.menu" -> 110;
            case "key.grimwake_reborn.profile" -> 120;
            case "key.grimwake_reborn.origin_storage" -> 130;
            case "key.grimwake_reborn.werewolf_transformation" -> 140;
            case "key.grimwake.ceiling" -> 150;
            case "key.grimwake_reborn.sinbound_cycle" -> 160;
            case "key.grimwake_reborn.anti_lag" -> 170;
            case "key.grimwake_reborn.voidblade" -> 180;
            case "key.grimwake_reborn.dread_gaze" -> 190;
            default -> 10000;
        };
    }

    public static Integer compare(class_304 a, class_304 b) {
        if (!a.method_1423().equals(b.method_1423())) return null;
        int x = rank(a.method_1431());
        int y = rank(b.method_1431());
        // A ranked key always sorts before an unranked one, since 10000 is the largest rank.
        return x == 10000 && y == 10000 ? null : Integer.compare(x, y);
    }

    /**
     * Only the ten _active origins keys rank below 110, so every other origins key keeps its
     * category.
     */
    @Override public void onInitializeClient() {
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            for (class_304 key : client.field_1690.field_1839)
                // Only the origins ability keys (ranked below the menu key) change category.
                if (key.method_1431().startsWith("key.origins.") && rank(key.method_1431()) < 110)
                    ((PowerKeyCategoryAccessor) key).grimwakeCategory("category.grimwake_reborn");
        });
    }

}
