// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An NBT float (type 5). */
public class class_2494 extends NbtNumber {
    public static class_2494 method_23244(float a0) { return new class_2494(a0); }
    public class_2494() { this(0f); }
    class_2494(float value) { super(5, value); }
}
