// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The world border: a square centred on 0, 0, as wide as the game's default border. */
public class class_2784 {
    static final double HALF = 29999984;
    public boolean method_11952(class_2338 a0) { return method_35317(a0.method_10263(), a0.method_10260()); }
    public boolean method_11966(class_238 a0) { return a0.field_1320 > -HALF && a0.field_1323 < HALF && a0.field_1324 > -HALF && a0.field_1321 < HALF; }
    public boolean method_35317(double a0, double a1) { return a0 >= -HALF && a0 < HALF && a1 >= -HALF && a1 < HALF; }
    public class_2784() {}
}
