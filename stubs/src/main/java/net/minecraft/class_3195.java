// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3195 {
    public class_6885 method_41607() { return null; }
    public java.util.Map<class_1311, class_7061> method_41615() { return new java.util.HashMap<>(); }
    public class_3195() {}
}
