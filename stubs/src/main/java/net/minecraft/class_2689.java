// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The states of an owner: method_11664 is the state with every property its builder listed, none of them set. */
public class class_2689<O, S extends class_2688<O, S>> {
    private final S base;
    public S method_11664() { return base; }
    public class_2689() { this(null); }
    class_2689(S base) { this.base = base; }
    public static class class_2690<O, S extends class_2688<O, S>> {
        final java.util.List<class_2769<?>> properties = new java.util.ArrayList<>();
        public class_2689.class_2690<O, S> method_11667(class_2769<?>... a0) { properties.addAll(java.util.List.of(a0)); return this; }
        public class_2690() {}
    }
}
