// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3999 {
    public static class_3999 field_17829;
    public class_3999() {}
}
