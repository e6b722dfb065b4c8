// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1706 extends class_4861 {
    public boolean method_7625(String a0) { return false; }
    public int method_17369() { return 0; }
    public class_1706() {}
    public class_1706(int a0, class_1661 a1, class_3914 a2) {}
}
