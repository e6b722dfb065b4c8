// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4836 extends class_5418 implements class_1603 {
    public class_4836() {}
}
