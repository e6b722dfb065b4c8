// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2281 extends class_2248 implements class_2343 {
    public class_2754 field_10770;
    public class_2281() {}
}
