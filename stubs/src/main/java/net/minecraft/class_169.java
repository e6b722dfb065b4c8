// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_169<T> {
    public class_169() {}
    public class_169(class_2960 a0) {}
}
