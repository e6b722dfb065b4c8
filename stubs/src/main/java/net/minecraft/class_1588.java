// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1588 extends class_1314 implements class_1569 {
    public static class_5132.class_5133 method_26918() { return class_1308.method_26828(); }
    public class_1588() {}
    public class_1588(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
