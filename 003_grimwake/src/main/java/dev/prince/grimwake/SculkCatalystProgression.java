/*
 * Once a second, for players whose summon family is "sculk" while SculkGate is enabled, reads the
 * Catalysis level of the weapons in both hands and sets one-time unlock scores at tiers 1, 3 and
 * 5. unlock writes 1 to an objective and messages the player only on the first unlock, and it
 * never lowers a score when the tier later falls.
 */
package dev.prince.grimwake;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Unlocks the sculk summons as the Catalysis level of the held weapon rises.
 */
public final class SculkCatalystProgression {

    public static int required(String summon) {
        // Unknown names return MAX_VALUE, which no capped tier of 5 can reach.
        return switch (summon) {
            case "hound" -> 1;
            case "phantom" -> 3;
            case "warden" -> 5;
            default -> Integer.MAX_VALUE;
        };
    }

    /**
     * Catalysis level on a sculk_lord weapon, capped at 5; 0 for any other item.
     */
    private static int level(class_1799 stack) {
        // Items outside the weapons tag count as 0, as does a missing Catalysis enchantment.
        if (!stack.method_31573(class_6862.method_40092(class_7924.field_41197,
                new class_2960("sculk_lord:weapons")))) return 0;
        return class_7923.field_41176.method_17966(new class_2960("deeperdarker:catalysis"))
                .map(e -> Math.min(5, class_1890.method_8225(e,
                        stack))).orElse(0);
    }

    /** The highest level Catalysis in either hand, so it reads the same wherever it is held. */
    public static int update(class_3222 p) {
        if (!SculkGate.enabled()) return 0;
        if (!SummonCompanions.active(p)
                || !SummonCompanions.family(p).equals("sculk")) return 0;
        // With a main hand level of 2 and an off hand level of 4, the tier is 4, which unlocks
        // hounds and the phantom choir but not the warden.
        int tier = Math.max(level(p.method_6047()), level(p.method_6079()));
        unlock(p, "ss.hound", tier, required("hound"), "Brood Hounds", "I");
        unlock(p, "ss.leech", tier, required("phantom"), "Phantom Choir", "III");
        unlock(p, "ss.warden", tier, required("warden"), "Warden", "V");
        return tier;
    }

    private static void unlock(class_3222 p, String objective, int tier, int required,
                               String name, String roman) {
        var b = p.method_7327();
        class_266 o = b.method_1165(objective);
        // A missing objective silently skips that unlock.
        if (o == null || tier < required) return;
        class_267 score = b.method_1180(p.method_5820(), o);
        // A score already at 1 or more means the unlock and its message already happened.
        if (score.method_1126() >= 1) return;
        score.method_1128(1);
        p.method_7353(class_2561.method_43470("Catalysis " + roman + ": " + name + " unlocked.")
                .method_27694(s -> s.method_36139(0x5ED8DE)), false);
    }

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs only on ticks divisible by 20.
            if (server.method_3780() % 20 != 0) return;
            for (class_3222 p : server.method_3760().method_14571()) update(p);
        });
    }

    private SculkCatalystProgression() {
    }
}
