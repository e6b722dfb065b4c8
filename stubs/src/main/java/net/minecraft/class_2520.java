// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/**
 * An NBT value. Type ids: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte[], 8 string,
 * 9 list, 10 compound, 11 int[], 12 long[].
 */
public interface class_2520 {
    /** A deep copy (values that can't change are their own copy). */
    default class_2520 method_10707() { return this; }
    /** The value as text: a string's own text, else the SNBT form. */
    default String method_10714() { return toString(); }
    /** The type id. */
    byte method_10711();
}
