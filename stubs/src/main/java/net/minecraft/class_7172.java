// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_7172<T> {
    public T method_41753() { return null; }
    public class_7172() {}
}
