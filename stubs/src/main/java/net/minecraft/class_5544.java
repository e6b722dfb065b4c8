// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5544 extends class_2248 {
    public static class_2746 field_27175;
    public class_5544() {}
}
