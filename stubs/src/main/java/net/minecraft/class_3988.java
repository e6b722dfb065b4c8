// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3988 extends class_1296 implements class_1915 {
    public class_1916 field_17721;
    public class_3988() {}
    public class_3988(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
