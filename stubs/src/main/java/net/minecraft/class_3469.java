// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A player's statistics: a count per stat, 0 until increased. */
public class class_3469 {
    private final java.util.Map<class_3445<?>, Integer> counts = new java.util.HashMap<>();
    public <T> int method_15024(class_3448<T> a0, T a1) { return method_15025(a0.method_14956(a1)); }
    public int method_15025(class_3445<?> a0) { return counts.getOrDefault(a0, 0); }
    /** Adds to the stat's count, which stays within an int. */
    void increase(class_3445<?> stat, int amount) { counts.put(stat, (int) Math.min(Integer.MAX_VALUE, (long) method_15025(stat) + amount)); }
    public class_3469() {}
}
