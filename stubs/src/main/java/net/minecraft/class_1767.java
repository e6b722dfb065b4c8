// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_1767 implements class_3542 {
    ;
    public float[] method_7787() { return null; }
    public int method_7789() { return 0; }
    public int method_7790() { return 0; }
    public String method_7792() { return ""; }
}
