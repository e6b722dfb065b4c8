// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_1275 {
    default class_2561 method_5476() { return class_2561.method_43473(); }
    default class_2561 method_5477() { return class_2561.method_43473(); }
    default class_2561 method_5797() { return class_2561.method_43473(); }
    default boolean method_16914() { return false; }
}
