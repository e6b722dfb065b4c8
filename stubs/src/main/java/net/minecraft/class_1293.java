// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1293 {
    public int method_5578() { return 0; }
    public class_1291 method_5579() { return null; }
    public static class_1293 method_5583(class_2487 a0) { return null; }
    public int method_5584() { return 0; }
    public class_1293() {}
    public class_1293(class_1291 a0, int a1) {}
    public class_1293(class_1291 a0, int a1, int a2) {}
    public class_1293(class_1291 a0, int a1, int a2, boolean a3, boolean a4) {}
    public class_1293(class_1291 a0, int a1, int a2, boolean a3, boolean a4, boolean a5) {}
}
