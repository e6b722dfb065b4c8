// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_3908 extends class_1270 {
    default class_2561 method_5476() { return class_2561.method_43473(); }
}
