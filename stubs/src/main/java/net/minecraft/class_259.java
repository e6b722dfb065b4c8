// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_259 {
    public static class_265 method_1078(class_238 a0) { return null; }
    public static double method_1085(class_2350.class_2351 a0, class_238 a1, Iterable<class_265> a2, double a3) { return 0.0; }
    public class_259() {}
}
