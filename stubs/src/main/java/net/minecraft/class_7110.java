// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_7110 extends class_1422 {
    public class_7110() {}
    public class_7110(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
