// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_286 {
    public static void method_43433(class_287.class_7433 a0) { }
    public class_286() {}
}
