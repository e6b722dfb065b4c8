// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3341 {
    public class_2338 method_22874() { return null; }
    public class_3341() {}
}
