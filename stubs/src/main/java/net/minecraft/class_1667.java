// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1667 extends class_1665 {
    public void method_7459(class_1799 a0) { }
    public class_1667() {}
}
