// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2873 implements class_2596 {
    public class_1799 method_12479() { return class_1799.field_8037; }
    public int method_12481() { return 0; }
    public class_2873() {}
}
