// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2689<O, S extends class_2688<O, S>> {
    public S method_11664() { return null; }
    public class_2689() {}
    public static class class_2690<O, S extends class_2688<O, S>> {
        public class_2689.class_2690<O, S> method_11667(class_2769<?>... a0) { return this; }
        public class_2690() {}
    }
}
