// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A tag's key: the registry's key and the tag's id. */
public class class_6862<T> {
    private static final java.util.Map<String, class_6862<?>> TAGS = new java.util.concurrent.ConcurrentHashMap<>();
    private final class_5321 registry;
    private final class_2960 id;

    @SuppressWarnings("unchecked")
    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> a0, class_2960 a1) { return (class_6862<T>) TAGS.computeIfAbsent(a0 + " / " + a1, k -> new class_6862<>(a0, a1)); }
    public class_2960 comp_327() { return id; }
    /** The key of the tag's registry. */
    class_5321 registry() { return registry; }
    public class_6862() { this(null, null); }
    private class_6862(class_5321 registry, class_2960 id) { this.registry = registry; this.id = id; }
    @Override public String toString() { return "TagKey[" + (registry == null ? null : registry.method_29177()) + " / " + id + "]"; }
}
