// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A model's data with the size of its texture; makes the model's parts. */
public class class_5607 {
    private final class_5609 data;
    public class_630 method_32109() { return data.method_32111().createPart(); }
    public static class_5607 method_32110(class_5609 a0, int a1, int a2) { return new class_5607(a0); }
    public class_5607() { this(new class_5609()); }
    private class_5607(class_5609 data) { this.data = data; }
}
