// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5132 {
    public double method_26862(class_1320 a0) { return 0.0; }
    public boolean method_27310(class_1320 a0) { return false; }
    public class_5132() {}
    public static class class_5133 {
        public class_5132.class_5133 method_26868(class_1320 a0, double a1) { return null; }
        public class_5133() {}
    }
}
