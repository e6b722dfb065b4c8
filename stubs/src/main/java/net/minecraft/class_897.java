// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_897<T extends class_1297> {
    public float field_4673;
    public boolean method_3921(T a0) { return a0.method_16914(); }
    public class_2960 method_3931(T a0) { return null; }
    public void method_3926(T a0, class_2561 a1, class_4587 a2, class_4597 a3, int a4) {}
    public void method_3936(T a0, float a1, float a2, class_4587 a3, class_4597 a4, int a5) {}
    public class_897() {}
    public class_897(class_5617.class_5618 a0) {}
}
