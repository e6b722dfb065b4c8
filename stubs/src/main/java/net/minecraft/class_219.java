// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_219 implements class_5341 {
    public static class_5341.class_210 method_932(float a0) { return null; }
    public boolean test(class_47 a0) { return false; }
    public class_219() {}
}
