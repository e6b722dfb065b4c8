// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A loot context: its parameters and the set of conditions being tested in it. */
public class class_47 {
    private final class_8567 parameters;
    private final java.util.Set<class_47.class_8487> active = new java.util.HashSet<>();
    public class_5819 method_294() { return null; }
    /** Takes the entry out of the active set. */
    public void method_295(class_47.class_8487 a0) { active.remove(a0); }
    /** The parameter's value, or null when it is absent. */
    @SuppressWarnings("unchecked")
    public <T> T method_296(class_169<T> a0) { return (T) parameters.parameters.get(a0); }
    /** Adds the entry to the active set; false when it was there already. */
    public boolean method_298(class_47.class_8487 a0) { return active.add(a0); }
    public boolean method_300(class_169 a0) { return parameters.parameters.containsKey(a0); }
    /** The active-set entry of a condition; equal for the same condition. */
    public static class_47.class_8487 method_51187(class_5341 a0) { return new class_47.class_8487(a0); }
    public class_47() { this(new class_8567()); }
    class_47(class_8567 parameters) { this.parameters = parameters; }
    public static class class_48 {
        private final class_8567 parameters;
        /** A context holding the parameter set. */
        public class_47 method_309(class_2960 a0) { return new class_47(parameters); }
        public class_48() { this(new class_8567()); }
        public class_48(class_8567 a0) { parameters = a0; }
    }
    public static class class_8487 {
        private final Object value;
        public class_8487() { this(null); }
        class_8487(Object value) { this.value = value; }
        @Override public boolean equals(Object o) { return o instanceof class_8487 e && java.util.Objects.equals(value, e.value); }
        @Override public int hashCode() { return java.util.Objects.hashCode(value); }
    }
}
