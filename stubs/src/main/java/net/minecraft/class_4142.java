// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4142 {
    public class_4142() {}
    public class_4142(class_1297 a0, float a1, int a2) {}
}
