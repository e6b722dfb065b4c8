// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A state of an owner (a block): the owner and a value per property (null until one is set); equal when both match. */
public class class_2688<O, S> {
    protected O owner;
    protected final java.util.Map<class_2769<?>, Comparable<?>> values = new java.util.HashMap<>();
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> a0) { return (T) values.get(a0); }
    /** The state with this property's value changed. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> a0, V a1) {
        class_2688<O, S> next = blank();
        next.owner = owner;
        next.values.putAll(values);
        next.values.put(a0, a1);
        return (S) next;
    }
    public boolean method_28498(class_2769 a0) { return values.containsKey(a0); }
    /** A new empty state of the same kind, filled by method_11657. */
    protected class_2688<O, S> blank() { return new class_2688<>(); }
    @Override public boolean equals(Object o) {
        return o instanceof class_2688<?, ?> s && s.getClass() == getClass() && s.owner == owner && s.values.equals(values);
    }
    @Override public int hashCode() { return System.identityHashCode(owner) * 31 + values.hashCode(); }
    public class_2688() {}
}
