// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_8001 implements class_8000 {
    public static class_8000 field_41687;
    public class_8001() {}
}
