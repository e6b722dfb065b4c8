// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_364 {
    default boolean method_25370() { return false; }
    default boolean method_25401(double a0, double a1, double a2) { return false; }
    default boolean method_25402(double a0, double a1, int a2) { return false; }
    default boolean method_25404(int a0, int a1, int a2) { return false; }
    default boolean method_25405(double a0, double a1) { return false; }
}
