// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2874 {
    public boolean method_29960() { return false; }
    public java.util.OptionalLong comp_641() { return java.util.OptionalLong.empty(); }
    public boolean comp_642() { return true; }
    public boolean comp_643() { return false; }
    public boolean comp_644() { return false; }
    public class_2874() {}
}
