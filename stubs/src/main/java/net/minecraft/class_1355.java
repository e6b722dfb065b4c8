// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1355 {
    public void method_6277(int a0, class_1352 a1) { }
    public void method_6280(class_1352 a0) { }
    public void method_35113(java.util.function.Predicate<class_1352> a0) { }
    public class_1355() {}
}
