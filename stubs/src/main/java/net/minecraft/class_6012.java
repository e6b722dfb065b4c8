// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A weighted pool of entries. */
public class class_6012<E extends class_6008> {
    private final java.util.List<E> entries;
    /** An entry drawn by weight; none from an empty or weightless pool. */
    public java.util.Optional<E> method_34992(class_5819 a0) {
        int total = 0;
        for (E e : entries) total += e.method_34979().method_34976();
        if (total <= 0) return java.util.Optional.empty();
        int roll = a0.method_43048(total);
        for (E e : entries) if ((roll -= e.method_34979().method_34976()) < 0) return java.util.Optional.of(e);
        return java.util.Optional.empty();
    }
    public java.util.List<E> method_34994() { return entries; }
    public class_6012() { this(java.util.List.of()); }
    class_6012(java.util.List<E> entries) { this.entries = java.util.List.copyOf(entries); }
}
