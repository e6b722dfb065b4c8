// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A key of the loot data: its type and its id; two keys of the same type and id are equal. */
public class class_8488<T> {
    private final class_8490<T> type;
    private final class_2960 id;
    public class_8488() { this(null, null); }
    public class_8488(class_8490<T> a0, class_2960 a1) { type = a0; id = a1; }
    @Override public boolean equals(Object o) { return o instanceof class_8488<?> k && java.util.Objects.equals(type, k.type) && java.util.Objects.equals(id, k.id); }
    @Override public int hashCode() { return java.util.Objects.hash(type, id); }
}
