// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_7172<T> {
    private T value;
    public T method_41753() { return value; }
    public class_7172() {}
    /** An option holding the given value (stand-in only). */
    public class_7172(T value) { this.value = value; }
}
