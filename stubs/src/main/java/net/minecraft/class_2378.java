// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A registry: values under ids; {@link MapRegistry} is the one kind here. */
public interface class_2378<T> extends class_2359<T> {
    default class_2960 method_10221(T a0) { return null; }
    default T method_10223(class_2960 a0) { return null; }
    /** Puts the entry under the id in the registry and gives it back. */
    static <V, T extends V> T method_10230(class_2378<V> a0, class_2960 a1, T a2) { ((MapRegistry<V>) a0).add(a1, a2); return a2; }
    default java.util.Set<class_2960> method_10235() { return null; }
    default boolean method_10250(class_2960 a0) { return false; }
    default java.util.Optional<T> method_17966(class_2960 a0) { return null; }
    default T method_29107(class_5321<T> a0) { return null; }
    default java.util.Set<java.util.Map.Entry<class_5321<T>, T>> method_29722() { return null; }
    default java.util.Optional<class_6880.class_6883<T>> method_40264(class_5321<T> a0) { return null; }
    default java.util.Optional<class_6885.class_6888<T>> method_40266(class_6862<T> a0) { return null; }
    default java.util.stream.Stream<class_6880.class_6883<T>> method_40270() { return null; }
    default java.util.stream.Stream<class_6862<T>> method_40273() { return null; }
    default Iterable<class_6880<T>> method_40286(class_6862<T> a0) { return null; }
    default class_6880.class_6883 method_40290(class_5321 a0) { return null; }
    default class_6880<T> method_47983(T a0) { return null; }
}
