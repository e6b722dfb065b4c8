// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1320 {
    public double method_6165(double a0) { return 0.0; }
    public class_1320() {}
}
