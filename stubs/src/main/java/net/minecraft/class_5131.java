// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5131 {
    public void method_26850(class_2499 a0) { }
    public double method_26856(class_1320 a0) { return 0.0; }
    public boolean method_27306(class_1320 a0) { return false; }
    public class_5131() {}
}
