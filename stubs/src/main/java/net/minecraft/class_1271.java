// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1271<T> {
    public T method_5466() { return null; }
    public class_1269 method_5467() { return null; }
    public static <T> class_1271<T> method_22427(T a0) { return null; }
    public static <T> class_1271<T> method_22428(T a0) { return null; }
    public static <T> class_1271<T> method_22430(T a0) { return null; }
    public static <T> class_1271<T> method_22431(T a0) { return null; }
    public static <T> class_1271<T> method_29237(T a0, boolean a1) { return null; }
    public class_1271() {}
}
