// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1422 extends class_1480 implements class_5761 {
    public class_1422() {}
    public class_1422(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
    public static class class_1423 extends class_1335 {
        public class_1423() {}
    }
}
