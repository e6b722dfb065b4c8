// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2624 extends class_2586 implements class_1263, class_3908, class_1275 {
    public void method_17488(class_2561 a0) { }
    public boolean method_17489(class_1657 a0) { return false; }
    public class_2561 method_5476() { return class_2561.method_43473(); }
    public class_1703 createMenu(int a0, class_1661 a1, class_1657 a2) { return null; }
    public class_2624() {}
}
