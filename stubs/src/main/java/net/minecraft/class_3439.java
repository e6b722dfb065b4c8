// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A recipe book: the ids of the recipes unlocked in it. */
public class class_3439 {
    final java.util.Set<class_2960> unlocked = new java.util.HashSet<>();
    /** Whether the recipe is unlocked. */
    public boolean method_14878(class_1860 a0) { return unlocked.contains(a0.method_8114()); }
    public class_3439() {}
}
