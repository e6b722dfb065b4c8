// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_636 {
    public void method_2900(int a0, int a1) { }
    public class_636() {}
}
