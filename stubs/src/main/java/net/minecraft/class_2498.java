// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2498 {
    public class_3414 method_10594() { return null; }
    public float method_10597() { return 0f; }
    public float method_10599() { return 0f; }
    public class_2498() {}
}
