// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_7869 {
    public java.util.List<class_6880<class_7059>> method_46697() { return new java.util.ArrayList<>(); }
    public java.util.List<class_1923> method_46707(class_6871 a0) { return new java.util.ArrayList<>(); }
    public java.util.List<class_6874> method_46708(class_6880<class_3195> a0) { return new java.util.ArrayList<>(); }
    public long method_46714() { return 0; }
    public class_7869() {}
}
