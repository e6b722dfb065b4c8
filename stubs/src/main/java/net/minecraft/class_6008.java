// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_6008 {
    default class_6007 method_34979() { return null; }
}
