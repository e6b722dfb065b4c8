// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_927<T extends class_1308, M extends class_583<T>> extends class_922<T, M> {
    public void method_4072(T a0, float a1, float a2, class_4587 a3, class_4597 a4, int a5) {}
    public class_927() {}
    public class_927(class_5617.class_5618 a0, M a1, float a2) {}
}
