// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1044 {
    public void method_4527(boolean a0, boolean a1) { }
    public int method_4624() { return 0; }
    public void method_4625(class_3300 a0) throws java.io.IOException {}
    public class_1044() {}
}
