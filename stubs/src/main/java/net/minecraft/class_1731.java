// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1731 implements class_1263 {
    public class_1731() {}
}
