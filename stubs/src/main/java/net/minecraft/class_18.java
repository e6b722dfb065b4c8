// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_18 {
    public class_2487 method_75(class_2487 a0) { return null; }
    public void method_80() { }
    public class_18() {}
}
