// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A loot table: the stacks it drops, each roll a copy of each (the empty table drops nothing). */
public class class_52 {
    private final java.util.List<class_1799> drops;
    /** Hands a copy of each stack it drops to the consumer. */
    public void method_328(class_47 a0, java.util.function.Consumer<class_1799> a1) { for (class_1799 stack : drops) a1.accept(stack.method_7972()); }
    /** A copy of each stack it drops. */
    public it.unimi.dsi.fastutil.objects.ObjectArrayList<class_1799> method_51878(class_8567 a0) {
        it.unimi.dsi.fastutil.objects.ObjectArrayList<class_1799> out = new it.unimi.dsi.fastutil.objects.ObjectArrayList<>();
        method_51880(a0, 0L, out::add);
        return out;
    }
    /** Hands a copy of each stack it drops to the consumer. */
    public void method_51880(class_8567 a0, long a1, java.util.function.Consumer<class_1799> a2) { for (class_1799 stack : drops) a2.accept(stack.method_7972()); }
    public class_52() { this(java.util.List.of()); }
    class_52(java.util.List<class_1799> drops) { this.drops = drops; }
    public static class class_53 {
        public class_52.class_53 method_336(class_55.class_56 a0) { return this; }
        public class_53() {}
    }
}
