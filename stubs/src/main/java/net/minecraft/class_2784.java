// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2784 {
    public boolean method_11952(class_2338 a0) { return false; }
    public boolean method_11966(class_238 a0) { return false; }
    public boolean method_35317(double a0, double a1) { return false; }
    public class_2784() {}
}
