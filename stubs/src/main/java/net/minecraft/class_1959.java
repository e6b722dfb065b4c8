// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1959 {
    public class_5483 method_30966() { return null; }
    public class_1959() {}
}
