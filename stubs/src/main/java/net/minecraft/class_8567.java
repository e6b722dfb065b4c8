// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** The parameters of a loot roll: each parameter's value, as the builder was given them. */
public class class_8567 {
    final java.util.Map<class_169<?>, Object> parameters;
    public class_8567() { this(new java.util.HashMap<>()); }
    class_8567(java.util.Map<class_169<?>, Object> parameters) { this.parameters = parameters; }
    public static class class_8568 {
        private final java.util.Map<class_169<?>, Object> parameters = new java.util.HashMap<>();
        public class_8567.class_8568 method_51871(float a0) { return this; }
        /** Sets the parameter to the value. */
        public <T> class_8567.class_8568 method_51874(class_169<T> a0, T a1) { parameters.put(a0, a1); return this; }
        /** The parameter set of the values given so far. */
        public class_8567 method_51875(class_176 a0) { return new class_8567(new java.util.HashMap<>(parameters)); }
        /** The parameter's value, or null when it was not given. */
        @SuppressWarnings("unchecked")
        public <T> T method_51876(class_169<T> a0) { return (T) parameters.get(a0); }
        /** Sets the parameter to the value; a null value leaves it out. */
        public <T> class_8567.class_8568 method_51877(class_169<T> a0, T a1) { if (a1 == null) parameters.remove(a0); else parameters.put(a0, a1); return this; }
        public class_8568() {}
        public class_8568(class_3218 a0) {}
    }
}
