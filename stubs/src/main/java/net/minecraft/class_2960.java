// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2960 {
    public static class_2960 method_12829(String a0) { return null; }
    public String method_12832() { return null; }
    public String method_12836() { return null; }
    public class_2960() {}
    public class_2960(String a0, String a1) {}
    public class_2960(String a0) {}
}
