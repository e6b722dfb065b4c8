// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_746 extends class_742 {
    public float method_3140() { return 0f; }
    public class_746() {}
    /** The client-side player of the stand-in's single player. */
    public class_746(class_638 a0, com.mojang.authlib.GameProfile a1) { super(a0, a1); }
    public class_746(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
