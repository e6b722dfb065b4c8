// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_747 implements class_3908 {
    public class_747() {}
}
