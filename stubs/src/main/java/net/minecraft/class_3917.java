// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3917<T extends class_1703> {
    public class_3917() {}
}
