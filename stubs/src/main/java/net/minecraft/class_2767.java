// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2767 implements class_2596 {
    public class_2767() {}
    public class_2767(class_6880<class_3414> a0, class_3419 a1, double a2, double a3, double a4, float a5, float a6, long a7) {}
}
