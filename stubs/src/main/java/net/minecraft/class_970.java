// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_970<T extends class_1309, M extends class_572<T>, A extends class_572<T>> extends class_3887<T, M> {
    public void method_17157(class_4587 a0, class_4597 a1, int a2, T a3, float a4, float a5, float a6, float a7, float a8, float a9) {}
    public class_970() {}
}
