// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_989<T extends class_1309, M extends class_583<T> & class_3881> extends class_3887<T, M> {
    protected void method_4192(T a0, class_1799 a1, class_811 a2, class_1306 a3, class_4587 a4, class_4597 a5, int a6) { }
    public void method_17162(class_4587 a0, class_4597 a1, int a2, T a3, float a4, float a5, float a6, float a7, float a8, float a9) {}
    public class_989() {}
    public class_989(class_3883<T, M> a0, class_759 a1) {}
}
