// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_574<T extends class_1439> extends class_5597<T> {
    public class_574() {}
    public class_574(class_630 a0) {}
}
