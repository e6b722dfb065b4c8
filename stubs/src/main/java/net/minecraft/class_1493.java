// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1493 extends class_1321 implements class_5354 {
    public class_1493() {}
    public class_1493(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
