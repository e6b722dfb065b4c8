// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3922 extends class_2248 implements class_2343 {
    public class_3922() {}
}
