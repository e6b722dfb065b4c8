// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1683 extends class_3857 {
    public class_1683() {}
    public class_1683(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
