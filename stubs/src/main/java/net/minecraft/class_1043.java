// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1043 extends class_1044 {
    public void method_4524() { }
    public class_1043() {}
    public class_1043(class_1011 a0) {}
}
