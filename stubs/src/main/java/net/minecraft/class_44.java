// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_44 implements class_5658 {
    public static class_44 method_32448(float a0) { return new class_44(); }
    public class_44() {}
}
