// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1661 implements class_1263, class_1275 {
    public void method_7378(class_1799 a0) { }
    public boolean method_7394(class_1799 a0) { return false; }
    public void method_7398(class_1799 a0) { }
    public class_2371 field_7544;
    public int field_7545;
    public class_2371 field_7547;
    public class_2371 field_7548;
    public class_1661() {}
}
