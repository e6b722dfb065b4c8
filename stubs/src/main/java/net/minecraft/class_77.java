// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_77 {
    public static class_85.class_86 method_411(class_1935 a0) { return new class_85.class_86(); }
    public class_77() {}
}
