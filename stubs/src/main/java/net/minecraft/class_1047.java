// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1047 {
    public static class_2960 method_4539() { return null; }
    public class_1047() {}
}
