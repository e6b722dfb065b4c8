// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A registry entry: a value, with its key when it is registered; it is in a tag when its key's id is a member (see {@link TagFiles}). */
public interface class_6880<T> {
    default boolean method_40220(class_6862 a0) { return method_40230().map(k -> TagFiles.contains(a0, k)).orElse(false); }
    default boolean method_40225(class_5321 a0) { return method_40230().map(k -> k == a0).orElse(false); }
    default java.util.Optional<class_5321<T>> method_40230() { return java.util.Optional.empty(); }
    default T comp_349() { return null; }

    /** A registered entry: its key and value. */
    public static class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;
        public class_5321 method_40237() { return key; }
        public class_6883() { this(null, null); }
        class_6883(class_5321<T> key, T value) { this.key = key; this.value = value; }
        @Override public java.util.Optional<class_5321<T>> method_40230() { return java.util.Optional.ofNullable(key); }
        @Override public T comp_349() { return value; }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
