// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3879 {
    public void method_2828(class_4587 a0, class_4588 a1, int a2, int a3, float a4, float a5, float a6, float a7) { }
    public class_1921 method_23500(class_2960 a0) { return null; }
    public class_3879() {}
}
