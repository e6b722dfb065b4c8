// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_980<T extends class_1551> extends class_3887<T, class_623<T>> {
    public class_980() {}
}
