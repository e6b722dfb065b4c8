// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1738 extends class_1792 implements class_5151 {
    public class_1741 method_7686() { return null; }
    public int method_7687() { return 0; }
    public float method_26353() { return 0f; }
    public class_1738() {}
}
