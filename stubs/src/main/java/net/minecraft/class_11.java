// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_11 {
    public boolean method_21655() { return false; }
    public class_11() {}
}
