// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/**
 * Returns null model data and sets no parts from the root, unlike the game, which builds both.
 */
public class class_572<T extends class_1309> extends class_583<T> implements class_3881 {
    public void method_2805(boolean a0) { }
    public static class_5609 method_32011(class_5605 a0, float a1) { return null; }
    public class_630 field_3391;
    public class_630 field_3392;
    public class_630 field_3394;
    public class_572.class_573 field_3395;
    public float field_3396;
    public class_630 field_3397;
    public class_630 field_3398;
    public class_572.class_573 field_3399;
    public boolean field_3400;
    public class_630 field_3401;
    public class_630 field_27433;
    public void method_17087(T a0, float a1, float a2, float a3, float a4, float a5) {}
    public void method_17086(T a0, float a1, float a2, float a3) {}
    public class_572() {}
    public class_572(class_630 a0) {}
    public enum class_573 {
        field_27434, field_3403, field_3405, field_3406, field_3407, field_3409, field_3410;
    }
}
