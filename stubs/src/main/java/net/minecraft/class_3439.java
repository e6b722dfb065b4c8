// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3439 {
    public boolean method_14878(class_1860 a0) { return false; }
    public class_3439() {}
}
