// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1747 extends class_1792 {
    public class_2248 method_7711() { return null; }
    public class_1269 method_7712(class_1750 a0) { return class_1269.values().length > 0 ? class_1269.values()[0] : null; }
    public class_1747() {}
}
