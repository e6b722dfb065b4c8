// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2488 extends class_2248 {
    public static class_2758 field_11518;
    public class_2488() {}
}
