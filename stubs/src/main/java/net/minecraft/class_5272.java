// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** The item model predicates: a provider registered for an item under an id is kept and answered by get. */
public class class_5272 {
    private static final java.util.Map<class_1792, java.util.Map<class_2960, class_1800>> ITEM_SPECIFIC = new java.util.HashMap<>();
    public static void method_27879(class_1792 a0, class_2960 a1, class_6395 a2) { ITEM_SPECIFIC.computeIfAbsent(a0, k -> new java.util.HashMap<>()).put(a1, a2); }
    /** The provider of the item under the id, or null. */
    public static class_1800 method_27878(class_1792 a0, class_2960 a1) { return ITEM_SPECIFIC.getOrDefault(a0, java.util.Map.of()).get(a1); }
    public class_5272() {}
}
