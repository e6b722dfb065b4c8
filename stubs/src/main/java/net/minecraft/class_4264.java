// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4264 extends class_339 {
    public void method_25306() { }
    public class_4264() {}
}
