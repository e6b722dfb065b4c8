// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_6007 {
    public int method_34976() { return 0; }
    public class_6007() {}
}
