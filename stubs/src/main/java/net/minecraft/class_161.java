// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_161 {
    public class_2960 method_688() { return null; }
    public class_161() {}
}
