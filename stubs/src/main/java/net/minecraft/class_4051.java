// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4051 {
    public boolean method_18419(class_1309 a0, class_1309 a1) { return false; }
    public class_4051() {}
}
