// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3887<T extends class_1297, M extends class_583<T>> {
    public M method_17165() { return null; }
    public void method_23199(M a0, class_2960 a1, class_4587 a2, class_4597 a3, int a4, class_1309 a5, float a6, float a7, float a8) { }
    public void method_4199(class_4587 a0, class_4597 a1, int a2, T a3, float a4, float a5, float a6, float a7, float a8, float a9) {}
    public class_3887() {}
    public class_3887(class_3883<T, M> a0) {}
}
