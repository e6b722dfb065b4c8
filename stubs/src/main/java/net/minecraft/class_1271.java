// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An action result with a value. */
public class class_1271<T> {
    private final class_1269 result;
    private final T value;

    public class_1271(class_1269 result, T value) { this.result = result; this.value = value; }

    public T method_5466() { return value; }
    public class_1269 method_5467() { return result; }
    public static <T> class_1271<T> method_22427(T a0) { return new class_1271<>(class_1269.field_5812, a0); }
    public static <T> class_1271<T> method_22428(T a0) { return new class_1271<>(class_1269.field_21466, a0); }
    public static <T> class_1271<T> method_22430(T a0) { return new class_1271<>(class_1269.field_5811, a0); }
    public static <T> class_1271<T> method_22431(T a0) { return new class_1271<>(class_1269.field_5814, a0); }
    public static <T> class_1271<T> method_29237(T a0, boolean a1) { return a1 ? method_22427(a0) : method_22428(a0); }
}
