// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1681 extends class_3857 {
    public class_1681() {}
    public class_1681(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
