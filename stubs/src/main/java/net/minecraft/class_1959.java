// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1959 {
    /** The plains, the biome every position lies in unless another is set there, with the plains' spawns of the types registered here. */
    static final class_5321<class_1959> PLAINS = class_5321.method_29179(class_7924.field_41236, new class_2960("plains"));
    static final class_1959 PLAINS_BIOME = new class_1959();
    /** The badlands, with no spawns here; a world lies in it only where it is set. */
    static final class_5321<class_1959> BADLANDS = class_5321.method_29179(class_7924.field_41236, new class_2960("badlands"));
    static {
        PLAINS_BIOME.spawns.add(class_1299.field_6051, 95, 4, 4).add(class_1299.field_6054, 5, 1, 1)
            .add(class_1299.field_6137, 100, 4, 4).add(class_1299.field_6046, 100, 4, 4)
            .add(class_1299.field_6091, 10, 1, 4).add(class_1299.PIG, 10, 4, 4);
    }
    private final class_5483 spawns = new class_5483();
    public class_5483 method_30966() { return spawns; }
    /** The plains' entry, with its key, in the biome registry. */
    static class_6880<class_1959> plains() { return class_5455.STAND_IN.<class_1959>method_30530(class_7924.field_41236).method_40290(PLAINS); }
    public class_1959() {}
}
