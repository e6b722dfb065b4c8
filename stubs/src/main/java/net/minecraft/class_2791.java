// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2791 implements class_2810 {
    public class_2791() {}
}
