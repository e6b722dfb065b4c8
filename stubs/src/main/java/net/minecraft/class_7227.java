// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_7227 implements class_2394 {
    public class_7227() {}
    public class_7227(float a0) {}
}
