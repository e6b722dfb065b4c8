// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4831<T> {
    public T method_24637() { return null; }
    public class_4831() {}
}
