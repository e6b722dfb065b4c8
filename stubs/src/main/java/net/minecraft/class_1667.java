// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1667 extends class_1665 {
    public void method_7459(class_1799 a0) { }
    public class_1667() {}
    /** An arrow of the shooter, in the world, just below its eyes. */
    public class_1667(class_1937 a0, class_1309 a1) {
        super(class_1299.ARROW, a0);
        method_5814(a1.method_23317(), a1.method_23320() - 0.1, a1.method_23321());
        method_7432(a1);
    }
    public class_1667(class_1937 a0, double a1, double a2, double a3) {}
    public class_1667(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
