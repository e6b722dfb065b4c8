// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3222 extends class_1657 {
    public class_2985 method_14236() { return null; }
    public void method_14240() { }
    public class_3442 method_14248() { return null; }
    public void method_14251(class_3218 a0, double a1, double a2, double a3, float a4, float a5) { }
    public class_3441 method_14253() { return null; }
    public class_2338 method_26280() { return null; }
    public class_5321 method_26281() { return null; }
    public boolean method_26282() { return false; }
    public float method_30631() { return 0f; }
    public class_3218 method_51469() { return null; }
    public class_3244 field_13987;
    public net.minecraft.server.MinecraftServer field_13995;
    public class_3222() {}
    public class_3222(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
