// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1280 {
    /** The damage armour lets through: the armour, less what the hit breaks of it (toughness helps), at least a fifth kept, at most 20, takes 4% a point. */
    public static float method_5496(float a0, float a1, float a2) {
        float reduced = Math.max(a1 * 0.2f, Math.min(20, a1 - a0 / (2 + a2 / 4)));
        return a0 * (1 - reduced / 25);
    }
    public class_1280() {}
}
