// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1959 {
    /** The one plain biome every position lies in here, with the plains' spawns of the types registered here. */
    static final class_6880<class_1959> PLAIN = new class_6880.class_6883<>(null, new class_1959());
    static {
        PLAIN.comp_349().spawns.add(class_1299.field_6051, 95, 4, 4).add(class_1299.field_6054, 5, 1, 1)
            .add(class_1299.field_6137, 100, 4, 4).add(class_1299.field_6046, 100, 4, 4)
            .add(class_1299.field_6091, 10, 1, 4).add(class_1299.PIG, 10, 4, 4);
    }
    private final class_5483 spawns = new class_5483();
    public class_5483 method_30966() { return spawns; }
    public class_1959() {}
}
