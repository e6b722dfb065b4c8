// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_918 {
    public class_763 method_4012() { return null; }
    public class_1087 method_4019(class_1799 a0, class_1937 a1, class_1309 a2, int a3) { return null; }
    public static void method_23177(class_1309 a0, class_1799 a1, class_811 a2, boolean a3, class_4587 a4, class_4597 a5, class_1937 a6, int a7, int a8, int a9) { }
    public void method_23178(class_1799 a0, class_811 a1, int a2, int a3, class_4587 a4, class_4597 a5, class_1937 a6, int a7) { }
    public void method_23179(class_1799 a0, class_811 a1, boolean a2, class_4587 a3, class_4597 a4, int a5, int a6, class_1087 a7) { }
    public class_4588 method_23181(class_4597 a0, class_1921 a1, boolean a2, boolean a3) { return null; }
    public class_4588 method_29711(class_4597 a0, class_1921 a1, boolean a2, boolean a3) { return null; }
    public class_918() {}
}
