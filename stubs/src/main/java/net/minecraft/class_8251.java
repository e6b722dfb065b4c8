// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_8251 {
    public static class_8251 field_43360;
    public static class_8251 field_43361;
    public class_8251() {}
}
