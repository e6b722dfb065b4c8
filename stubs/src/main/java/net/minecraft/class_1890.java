// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1890 {
    public int method_8206(class_1799 a0) { return 0; }
    public static void method_8214(java.util.Map<class_1887, Integer> a0, class_1799 a1) { }
    public static float method_8218(class_1799 a0, class_1310 a1) { return 0f; }
    public static java.util.Map<class_1887, Integer> method_8222(class_1799 a0) { return new java.util.HashMap<>(); }
    public static boolean method_8224(class_1799 a0) { return false; }
    public static int method_8225(class_1887 a0, class_1799 a1) { return 0; }
    public static java.util.List<class_1889> method_8229(int a0, class_1799 a1, boolean a2) { return new java.util.ArrayList<>(); }
    public static java.util.Map<class_1887, Integer> method_22445(class_2499 a0) { return new java.util.HashMap<>(); }
    public static class_2960 method_37423(class_1887 a0) { return null; }
    public class_1890() {}
}
