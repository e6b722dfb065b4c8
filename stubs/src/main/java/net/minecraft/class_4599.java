// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4599 {
    public class_4597.class_4598 method_23000() { return null; }
    public java.util.SortedMap field_20957;
    public class_4599() {}
}
