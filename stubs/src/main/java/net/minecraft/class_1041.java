// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1041 {
    public int method_4486() { return 0; }
    public long method_4490() { return 0; }
    public double method_4495() { return 0.0; }
    public int method_4502() { return 0; }
    public int method_4506() { return 0; }
    public class_1041() {}
}
