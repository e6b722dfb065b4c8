// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A weight. */
public class class_6007 {
    private final int value;
    public int method_34976() { return value; }
    public class_6007() { this(0); }
    class_6007(int value) { this.value = value; }
}
