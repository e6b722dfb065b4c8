// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_178 {
    public boolean method_784() { return false; }
    public class_178() {}
}
