// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1068 {
    public static String method_4647(java.util.UUID a0) { return ""; }
    public static class_2960 method_4648(java.util.UUID a0) { return null; }
    public static class_2960 method_4649() { return null; }
    public class_1068() {}
}
