// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4604 {
    public boolean method_23093(class_238 a0) { return false; }
    public class_4604() {}
}
