// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** Two floats: x field_1343, y field_1342. */
public class class_241 {
    public float field_1342;
    public float field_1343;
    public class_241() {}
    public class_241(float a0, float a1) { field_1343 = a0; field_1342 = a1; }
}
