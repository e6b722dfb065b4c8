// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3853 {
    public class_3853() {}
    public static class class_1648 {
        public class_1648() {}
    }
    public interface class_1652 {
        default class_1914 method_7246(class_1297 a0, class_5819 a1) { return null; }
    }
}
