// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The six directions, with their unit offset and axis. */
public enum class_2350 implements class_3542 {
    field_11033("down", 0, -1, 0), field_11036("up", 0, 1, 0), field_11043("north", 0, 0, -1),
    field_11035("south", 0, 0, 1), field_11039("west", -1, 0, 0), field_11034("east", 1, 0, 0);

    private final String name;
    private final class_2382 vector;

    class_2350(String name, int x, int y, int z) { this.name = name; this.vector = new class_2382(x, y, z); }

    public int method_10148() { return vector.x; }
    public class_2382 method_10163() { return vector; }
    public int method_10164() { return vector.y; }
    public int method_10165() { return vector.z; }
    @Override public String method_15434() { return name; }

    public enum class_2351 implements class_3542, java.util.function.Predicate<class_2350> {
        field_11048, field_11051, field_11052;
        /** Whether the direction lies along this axis (x field_11048, y field_11052, z field_11051). */
        public boolean test(class_2350 a0) {
            class_2382 v = a0.method_10163();
            return (this == field_11048 ? v.x : this == field_11052 ? v.y : v.z) != 0;
        }
        @Override public String method_15434() { return this == field_11048 ? "x" : this == field_11052 ? "y" : "z"; }
    }
    /** The horizontal directions: north, east, south, west. */
    public enum class_2353 implements Iterable<class_2350> {
        field_11062;
        public java.util.Iterator<class_2350> iterator() { return java.util.List.of(field_11043, field_11034, field_11035, field_11039).iterator(); }
    }
}
