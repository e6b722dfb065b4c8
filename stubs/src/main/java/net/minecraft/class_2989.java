// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2989 {
    public java.util.Collection<class_161> method_12893() { return new java.util.ArrayList<>(); }
    public class_161 method_12896(class_2960 a0) { return null; }
    public class_2989() {}
}
