// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_6880<T> {
    default boolean method_40220(class_6862 a0) { return false; }
    default boolean method_40225(class_5321 a0) { return false; }
    default java.util.Optional<class_5321<T>> method_40230() { return null; }
    default T comp_349() { return null; }
    public static class class_6883<T> implements class_6880<T> {
        public class_5321 method_40237() { return null; }
        public class_6883() {}
    }
}
