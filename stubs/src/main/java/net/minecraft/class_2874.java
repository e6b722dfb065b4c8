// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2874 {
    public boolean method_29960() { return false; }
    public class_2874() {}
}
