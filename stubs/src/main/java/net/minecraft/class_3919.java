// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3919 implements class_3913 {
    public class_3919() {}
    public class_3919(int a0) {}
}
