// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5743 implements class_2394 {
    public class_5743() {}
    public class_5743(org.joml.Vector3f a0, org.joml.Vector3f a1, float a2) {}
}
