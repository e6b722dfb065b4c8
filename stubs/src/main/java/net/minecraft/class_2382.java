// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2382 implements Comparable<class_2382> {
    public int method_10260() { return 0; }
    public double method_10262(class_2382 a0) { return 0.0; }
    public int method_10263() { return 0; }
    public int method_10264() { return 0; }
    public boolean method_19769(class_2374 a0, double a1) { return false; }
    public double method_19770(class_2374 a0) { return 0.0; }
    public boolean method_19771(class_2382 a0, double a1) { return false; }
    public String method_23854() { return null; }
    public int compareTo(class_2382 a0) { return 0; }
    public class_2382() {}
}
