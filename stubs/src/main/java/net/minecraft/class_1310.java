// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1310 {
    public static class_1310 field_6289;
    public class_1310() {}
}
