// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_7919 {
    public static class_7919 method_47407(class_2561 a0) { return new class_7919(); }
    public class_7919() {}
}
