// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3940 extends class_703 {
    public float field_17867;
    public class_3940() {}
}
