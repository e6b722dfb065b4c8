// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An entity's tracked data: a value per key, and whether a value changed since the last look. */
public class class_2945 {
    private final java.util.Map<class_2940<?>, Object> values = new java.util.HashMap<>();
    private boolean dirty;

    /** Sets the value; a changed value marks the tracker dirty. */
    public <T> void method_12778(class_2940<T> a0, T a1) {
        if (!values.containsKey(a0) || !java.util.Objects.equals(values.get(a0), a1)) dirty = true;
        values.put(a0, a1);
    }
    /** Starts tracking the key with its first value. */
    public <T> void method_12784(class_2940<T> a0, T a1) { values.put(a0, a1); }
    public boolean method_12786() { return dirty; }
    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> a0) { return (T) values.get(a0); }
    /** A new key: keys are told apart by identity. */
    public static class_2940 method_12791(Class a0, class_2941 a1) { return new class_2940<>(); }
    public class_2945() {}
    /** A key with its value, as the tracker's packets carry them. */
    public static class class_7834<T> {
        final class_2940<T> key;
        final T value;
        public static <T> class_2945.class_7834<T> method_46360(class_2940<T> a0, T a1) { return new class_7834<>(a0, a1); }
        public class_7834() { this(null, null); }
        private class_7834(class_2940<T> key, T value) { this.key = key; this.value = value; }
    }
}
