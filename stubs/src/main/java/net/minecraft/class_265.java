// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_265 {
    public double method_1105(class_2350.class_2351 a0) { return 0.0; }
    public class_238 method_1107() { return null; }
    public boolean method_1110() { return false; }
    public class_265() {}
}
