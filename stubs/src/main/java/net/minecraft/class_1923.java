// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1923 {
    public static long method_8331(int a0, int a1) { return 0; }
    public int method_33940() { return 0; }
    public int method_33942() { return 0; }
    public int field_9180;
    public int field_9181;
    public class_1923() {}
    public class_1923(class_2338 a0) {}
    public class_1923(int a0, int a1) {}
}
