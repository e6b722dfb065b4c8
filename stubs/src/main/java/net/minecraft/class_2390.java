// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2390 implements class_2394 {
    public class_2390() {}
    public class_2390(org.joml.Vector3f a0, float a1) {}
}
