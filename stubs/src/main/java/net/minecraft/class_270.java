// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_270 {
    public String method_1197() { return ""; }
    public class_270() {}
}
