// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An interaction entity: a box of the width and height its data gives, that may answer a click. */
public class class_8150 extends class_1297 implements class_8152 {
    private boolean response;
    public class_8150() {}
    public class_8150(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
    public void method_5749(class_2487 a0) {
        if (a0.method_10573("width", 99)) setSize(a0.method_10583("width"), method_17682());
        if (a0.method_10573("height", 99)) setSize(method_17681(), a0.method_10583("height"));
        response = a0.method_10577("response");
    }
    public void method_5652(class_2487 a0) {
        a0.method_10548("width", method_17681());
        a0.method_10548("height", method_17682());
        a0.method_10556("response", response);
    }
}
