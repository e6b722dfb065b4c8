// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1277 implements class_1263 {
    public void method_5489(class_1265 a0) { }
    public class_1277() {}
    public class_1277(int a0) {}
    public class_1277(class_1799... a0) {}
}
