// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A vertex sink: each element call hands back the consumer for the next, as a builder does; the stand-in keeps nothing. */
public interface class_4588 {
    default class_4588 method_1336(int a0, int a1, int a2, int a3) { return this; }
    default void method_1344() { }
    default void method_22901(int a0, int a1, int a2, int a3) { }
    default class_4588 method_22912(double a0, double a1, double a2) { return this; }
    default class_4588 method_22913(float a0, float a1) { return this; }
    default class_4588 method_22914(float a0, float a1, float a2) { return this; }
    default class_4588 method_22915(float a0, float a1, float a2, float a3) { return this; }
    default class_4588 method_22916(int a0) { return this; }
    default class_4588 method_22917(int a0, int a1) { return this; }
    default class_4588 method_22918(org.joml.Matrix4f a0, float a1, float a2, float a3) { return this; }
    default class_4588 method_22921(int a0, int a1) { return this; }
    default class_4588 method_22922(int a0) { return this; }
    default class_4588 method_23763(org.joml.Matrix3f a0, float a1, float a2, float a3) { return this; }
    default void method_23919(float a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7, float a8, int a9, int a10, float a11, float a12, float a13) { }
    default void method_35666() { }
    default class_4588 method_39415(int a0) { return this; }
}
