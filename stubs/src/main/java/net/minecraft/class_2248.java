// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2248 extends class_4970 implements class_1935 {
    public float method_9499() { return 0f; }
    public static class_2248 method_9503(class_1792 a0) { return new class_2248(); }
    public static class_265 method_9541(double a0, double a1, double a2, double a3, double a4, double a5) { return null; }
    public class_2680 method_9564() { return null; }
    public void method_9590(class_2680 a0) { }
    public class_2689<class_2248, class_2680> method_9595() { return null; }
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> a0) {}
    public class_2248() {}
    public class_2248(class_4970.class_2251 a0) {}
}
