// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1867 implements class_3955 {
    public class_1867() {}
}
