// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_2350 implements class_3542 {
    field_11033, field_11034, field_11035, field_11036, field_11039, field_11043;
    public int method_10148() { return 0; }
    public class_2382 method_10163() { return null; }
    public int method_10164() { return 0; }
    public int method_10165() { return 0; }
    public enum class_2351 implements class_3542, java.util.function.Predicate<class_2350> {
        field_11048, field_11051, field_11052;
        public boolean test(class_2350 a0) { return false; }
    }
    public enum class_2353 {
        field_11062;
    }
}
