// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1927 {
    public static void method_8348() { }
    public class_1282 method_8349() { return null; }
    public class_1927() {}
}
