// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_276 {
    public void method_1230(boolean a0) { }
    public void method_1235(boolean a0) { }
    public void method_1236(float a0, float a1, float a2, float a3) { }
    public void method_1238() { }
    public void method_29329(class_276 a0) { }
    public int method_30277() { return 0; }
    public int field_1481;
    public int field_1482;
    public class_276() {}
}
