// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1685 extends class_1665 {
    public class_1799 field_7650;
    public class_1685() {}
    public class_1685(class_1937 a0, class_1309 a1, class_1799 a2) {}
    public class_1685(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
