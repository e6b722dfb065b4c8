// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_742 extends class_1657 {
    public class_2960 method_3117() { return null; }
    public String method_3121() { return null; }
    public class_243 method_49339(float a0) { return null; }
    public class_742() {}
    public class_742(class_638 a0, com.mojang.authlib.GameProfile a1) { super(a0, a1); }
    public class_742(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
