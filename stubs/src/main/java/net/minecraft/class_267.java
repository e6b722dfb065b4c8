// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_267 {
    public void method_1124(int a0) { }
    public int method_1126() { return 0; }
    public void method_1128(int a0) { }
    public String method_1129() { return null; }
    public class_267() {}
}
