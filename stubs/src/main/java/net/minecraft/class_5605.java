// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5605 {
    public static class_5605 field_27715;
    public class_5605() {}
    public class_5605(float a0) {}
    public class_5605(float a0, float a1, float a2) {}
}
