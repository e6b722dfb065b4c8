package dev.prince.grimwake.goblin;

import dev.prince.grimwake.CharacterStore;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5819;

/**
 * Extra loot-table rolls for confirmed, unpaused Goblin characters.
 */
public final class GoblinLuck {

    public static final String ORIGIN = "basic_origins:goblin";

    private GoblinLuck() {}

    /** Any failure while looking up the character resolves to "no goblin luck",
     *  never an exception. */
    public static boolean goblin(class_3222 p) {
        try {
            CharacterStore.Character c = CharacterStore.get(p.method_5682()).player(p.method_5667());
            // Only a confirmed, unpaused character with this origin counts.
            return ORIGIN.equals(c.origin) && c.confirmed && !c.paused;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Extra rolls to add for this loot drain; the chance grows with the player's luck.
     *  Announces the find; never adds items. */
    public static int extraRolls(class_3222 p, class_5819 r) {
        if (!goblin(p)) return 0;
        // Luck 0 gives 30% and luck 3 gives 60%. Luck 5.5 or more hits the 85% cap. Negative luck
        // counts as 0.
        double chance = Math.min(0.85, 0.30 + 0.10 * Math.max(0.0F, p.method_7292()));
        int n = (r.method_43058() < chance) ? 1 : 0;
        // The second draw is independent, at half the chance, so n is 0 to 2.
        if (r.method_43058() < chance * 0.5) n++;
        if (n > 0) {
            p.method_7353(class_2561.method_43470(
                    "Lucky find! " + n + " extra roll" + (n > 1 ? "s" : "") + " of treasure."), true);
        }
        return n;
    }
}
