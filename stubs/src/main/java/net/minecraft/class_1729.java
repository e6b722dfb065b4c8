// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1729<C extends class_1263> extends class_1703 {
    public class_1729() {}
}
