// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2586 {
    public void method_5431() { }
    public class_2680 method_11010() { return null; }
    public class_2487 method_38244() { return null; }
    public class_2586() {}
}
