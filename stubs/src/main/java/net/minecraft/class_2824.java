// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2824 implements class_2596 {
    public class_1297 method_12248(class_3218 a0) { return null; }
    public class_2824() {}
}
