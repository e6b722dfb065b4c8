// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1796 {
    public boolean method_7904(class_1792 a0) { return false; }
    public void method_7906(class_1792 a0, int a1) { }
    public class_1796() {}
}
