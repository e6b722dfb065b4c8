// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1317 {
    public static class_1317.class_1319 method_6159(class_1299 a0) { return class_1317.class_1319.values().length > 0 ? class_1317.class_1319.values()[0] : null; }
    public static boolean method_20638(class_1299 a0, class_5425 a1, class_3730 a2, class_2338 a3, class_5819 a4) { return false; }
    public class_1317() {}
    public enum class_1319 {
        ;
    }
}
