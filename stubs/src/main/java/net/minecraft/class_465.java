// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_465<T extends class_1703> extends class_437 {
    public void method_2380(class_332 a0, int a1, int a2) { }
    protected void method_2388(class_332 a0, int a1, int a2) { }
    protected void method_2389(class_332 a0, float a1, int a2, int a3) { }
    public int field_2776;
    public int field_2779;
    public int field_2792;
    public T field_2797;
    public int field_2800;
    public class_465() {}
    public class_465(T a0, class_1661 a1, class_2561 a2) {}
}
