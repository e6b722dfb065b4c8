// Stand-in for building and running the mod here: the game's numeric NBT values (byte, short, int, long, float, double), not its code. // hand
package net.minecraft;

/** An NBT number of one of the types 1 to 6; every number reads as any other numeric type. */
class NbtNumber implements class_2520 {
    final byte type;
    final Number value;

    NbtNumber(int type, Number value) { this.type = (byte) type; this.value = value; }

    /** The number an element holds, or null when it is not numeric. */
    static Number of(class_2520 e) { return e instanceof NbtNumber n ? n.value : null; }

    @Override public byte method_10711() { return type; }
    @Override public boolean equals(Object o) { return o instanceof NbtNumber n && n.type == type && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return value + (type == 1 ? "b" : type == 2 ? "s" : type == 4 ? "L" : type == 5 ? "f" : type == 6 ? "d" : ""); }
}
