// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1429 extends class_1296 {
    public void method_49794(class_3218 a0, class_1429 a1, class_1296 a2) { }
    public class_1429() {}
    public class_1429(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
