// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5904 implements class_2596 {
    public class_5904() {}
    public class_5904(class_2561 a0) {}
}
