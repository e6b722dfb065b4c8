// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** The loot data: its elements by key, as the server's data reload puts them in, and a few of the game's loot tables by id. */
public class class_60 {
    private final java.util.Map<class_8488<?>, Object> elements = new java.util.HashMap<>();
    private final java.util.Map<class_2960, class_52> tables = java.util.Map.of(
            new class_2960("entities/zombie"), new class_52(java.util.List.of(new class_1799(class_1802.field_8511, 2))),
            new class_2960("chests/simple_dungeon"), new class_52(java.util.List.of(new class_1799(class_1802.field_8229, 2),
                    new class_1799(class_1802.field_8276, 4), new class_1799(class_1802.field_8054, 3), new class_1799(class_1802.field_8448))));
    /** The ids of the loot tables it holds, when asked for loot tables; none of another type. */
    public java.util.Collection<class_2960> method_51193(class_8490<?> a0) { return a0 == class_8490.field_44498 ? new java.util.ArrayList<>(tables.keySet()) : new java.util.ArrayList<>(); }
    /** The loot table under the id, or the empty table for an id it doesn't hold. */
    public class_52 getLootTable(class_2960 a0) { return tables.getOrDefault(a0, new class_52()); }
    @SuppressWarnings("unchecked")
    public <T> T getElement(class_8488<T> a0) { return (T) elements.get(a0); }
    /** What the data reload does for each element a data pack holds: keeps it under its key. */
    public <T> void put(class_8488<T> key, T element) { elements.put(key, element); }
    public class_60() {}
}
