// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1966 {
    public java.util.Set<class_6880<class_1959>> method_28443() { return new java.util.HashSet<>(); }
    public class_1966() {}
}
