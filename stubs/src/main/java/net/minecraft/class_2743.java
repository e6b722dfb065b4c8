// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2743 implements class_2596 {
    public class_2743() {}
    public class_2743(class_1297 a0) {}
}
