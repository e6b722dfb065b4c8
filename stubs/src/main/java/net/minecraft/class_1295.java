// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1295 extends class_1297 implements class_8046 {
    public class_1309 method_5601() { return null; }
    public class_1295() {}
    public class_1295(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
