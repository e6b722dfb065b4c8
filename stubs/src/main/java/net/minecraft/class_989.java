// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_989<T extends class_1309, M extends class_583<T> & class_3881> extends class_3887<T, M> {
    public void method_4192(T a0, class_1799 a1, class_811 a2, class_1306 a3, class_4587 a4, class_4597 a5, int a6) { }
    public class_989() {}
}
