// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1058 {
    public float method_4570(double a0) { return 0f; }
    public float method_4575() { return 0f; }
    public float method_4577() { return 0f; }
    public float method_4580(double a0) { return 0f; }
    public float method_4593() { return 0f; }
    public float method_4594() { return 0f; }
    public class_7764 method_45851() { return null; }
    public class_1058() {}
}
