// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3298 {
    public java.io.InputStream method_14482() { return null; }
    public java.io.BufferedReader method_43039() { return null; }
    public class_3298() {}
}
