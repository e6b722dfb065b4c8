// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A candle: its state holds lit (LIT), unlit at first. */
public class class_5544 extends class_2248 {
    public static class_2746 field_27175 = new class_2746();
    public class_5544() { this(new class_4970.class_2251()); }
    public class_5544(class_4970.class_2251 a0) {
        super(a0);
        method_9590(method_9564().method_11657(field_27175, false));
    }
    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> a0) { a0.method_11667(field_27175); }
}
