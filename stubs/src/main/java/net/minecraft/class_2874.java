// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_2874 {
    public boolean method_29960() { return false; }
    public java.util.OptionalLong comp_641() { return java.util.OptionalLong.empty(); }
    public boolean comp_642() { return true; }
    public boolean comp_643() { return false; }
    public boolean comp_644() { return false; }
    /** The one plain dimension type: sky light, no fixed time. */
    static final class_2874 PLAIN = new class_2874();
    public class_2874() {}
}
