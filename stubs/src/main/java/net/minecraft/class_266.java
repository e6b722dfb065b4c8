// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_266 {
    public String method_1113() { return null; }
    public class_266() {}
}
