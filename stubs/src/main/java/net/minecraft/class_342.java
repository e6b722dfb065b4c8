// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_342 extends class_339 {
    public void method_1852(String a0) { }
    public void method_1863(java.util.function.Consumer<String> a0) { }
    public void method_1880(int a0) { }
    public class_342() {}
    public class_342(class_327 a0, int a1, int a2, int a3, int a4, class_2561 a5) {}
}
