// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_763 {
    public class_1087 method_3304(class_1792 a0) { return null; }
    public class_763() {}
}
