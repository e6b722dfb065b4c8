// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_8488<T> {
    public class_8488() {}
    public class_8488(class_8490<T> a0, class_2960 a1) {}
}
