// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5600 {
    public static java.util.Map<class_5601, class_5607> method_32073() { return new java.util.HashMap<>(); }
    public class_5600() {}
}
