// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2483 {
    public byte method_10601() { return 0; }
    public class_2483() {}
}
