// Stand-in for building and running the mod here: the game's NBT arrays (byte[], int[], long[]), not its code. // hand
package net.minecraft;

/** An NBT array: type 7 holds a byte[], 11 an int[], 12 a long[]. */
class NbtArray implements class_2520 {
    final byte type;
    final Object array;

    NbtArray(int type, Object array) { this.type = (byte) type; this.array = array; }

    int length() { return java.lang.reflect.Array.getLength(array); }

    @Override public byte method_10711() { return type; }
    @Override public class_2520 method_10707() {
        Object copy = array instanceof byte[] b ? b.clone() : array instanceof int[] i ? i.clone() : ((long[]) array).clone();
        return type == 11 ? new class_2495((int[]) copy) : new NbtArray(type, copy);
    }
    @Override public boolean equals(Object o) { return o instanceof NbtArray a && a.type == type && java.util.Objects.deepEquals(a.array, array); }
    @Override public int hashCode() { return java.util.Arrays.deepHashCode(new Object[] {array}); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder(type == 7 ? "[B;" : type == 11 ? "[I;" : "[L;");
        for (int i = 0; i < length(); i++) b.append(i > 0 ? "," : "").append(java.lang.reflect.Array.get(array, i)).append(type == 7 ? "B" : type == 12 ? "L" : "");
        return b.append(']').toString();
    }
}
