// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_338 {
    public int method_1811() { return 0; }
    public int method_1813() { return 0; }
    public double method_1814() { return 0.0; }
    public java.util.List<class_303.class_7590> field_2064;
    public int field_2066;
    public class_338() {}
}
