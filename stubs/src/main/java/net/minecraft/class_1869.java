// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1869 implements class_3955 {
    public int method_8150() { return 0; }
    public int method_8158() { return 0; }
    public class_1869() {}
}
