// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The key of a registry entry: the registry's id and the entry's id. Keys are interned, so == compares them. */
public class class_5321<T> {
    private static final java.util.Map<String, class_5321<?>> KEYS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final class_2960 ROOT = new class_2960("root");
    private final class_2960 registry;
    private final class_2960 value;

    public class_2960 method_29177() { return value; }
    /** The key of the entry under the id in the registry whose own key is given. */
    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> a0, class_2960 a1) { return of(a0 == null ? null : a0.value, a1); }
    public class_5321() { this(null, null); }
    private class_5321(class_2960 registry, class_2960 value) { this.registry = registry; this.value = value; }

    /** The key of the registry with the given id. */
    static <T> class_5321<class_2378<T>> ofRegistry(class_2960 id) { return of(ROOT, id); }
    @SuppressWarnings("unchecked")
    private static <T> class_5321<T> of(class_2960 registry, class_2960 value) {
        return (class_5321<T>) KEYS.computeIfAbsent(registry + " / " + value, k -> new class_5321<>(registry, value));
    }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + value + "]"; }
}
