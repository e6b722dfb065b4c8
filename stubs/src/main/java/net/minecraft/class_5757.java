// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5757 extends class_1335 {
    public class_5757() {}
}
