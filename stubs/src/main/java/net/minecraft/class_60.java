// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** The loot data: its elements by key, as the server's data reload puts them in. */
public class class_60 {
    private final java.util.Map<class_8488<?>, Object> elements = new java.util.HashMap<>();
    public java.util.Collection<class_2960> method_51193(class_8490<?> a0) { return new java.util.ArrayList<>(); }
    public class_52 getLootTable(class_2960 a0) { return null; }
    @SuppressWarnings("unchecked")
    public <T> T getElement(class_8488<T> a0) { return (T) elements.get(a0); }
    /** What the data reload does for each element a data pack holds: keeps it under its key. */
    public <T> void put(class_8488<T> key, T element) { elements.put(key, element); }
    public class_60() {}
}
