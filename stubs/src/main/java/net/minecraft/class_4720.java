// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4720 {
    public static class_4588 method_24037(class_4588 a0, class_4588 a1) { return null; }
    public class_4720() {}
}
