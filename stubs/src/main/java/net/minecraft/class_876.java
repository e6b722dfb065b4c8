// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_876<T extends class_1665> extends class_897<T> {
    public class_876() {}
}
