// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> implements class_3883<T, M> {
    public boolean method_4046(class_3887 a0) { return false; }
    public void method_4058(T a0, class_4587 a1, float a2, float a3, float a4) { }
    public static int method_23622(class_1309 a0, float a1) { return 0; }
    public class_1921 method_24302(T a0, boolean a1, boolean a2, boolean a3) { return null; }
    public java.util.List<class_3887<T, M>> field_4738;
    protected void method_4042(T a0, class_4587 a1, float a2) {}
    public void method_4054(T a0, float a1, float a2, class_4587 a3, class_4597 a4, int a5) {}
    public class_922() {}
    public class_922(class_5617.class_5618 a0, M a1, float a2) {}
}
