// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_638 extends class_1937 {
    public Iterable<class_1297> method_18112() { return java.util.List.of(); }
    public float method_23783(float a0) { return 0f; }
    public java.util.List<class_742> method_18456() { return null; }
    public class_638() {}
}
