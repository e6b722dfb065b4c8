// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2621 extends class_2624 {
    public void method_11285(class_2960 a0, long a1) { }
    public class_2621() {}
}
