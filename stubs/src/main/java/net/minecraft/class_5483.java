// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A biome's natural spawns: a weighted pool of entries per spawn group. */
public class class_5483 {
    private final java.util.Map<class_1311, java.util.List<class_5483.class_1964>> spawns = new java.util.EnumMap<>(class_1311.class);
    public class_6012<class_5483.class_1964> method_31004(class_1311 a0) { return new class_6012<>(spawns.getOrDefault(a0, java.util.List.of())); }
    /** Adds an entry to the type's spawn group. */
    class_5483 add(class_1299<?> type, int weight, int min, int max) {
        spawns.computeIfAbsent(type.method_5891(), g -> new java.util.ArrayList<>()).add(new class_1964(type, weight, min, max));
        return this;
    }
    public class_5483() {}
    public static class class_1964 implements class_6008 {
        public int field_9387;
        public int field_9388;
        public class_1299 field_9389;
        private final class_6007 weight;
        public class_1964() { this(null, 0, 0, 0); }
        public class_1964(class_1299<?> a0, int a1, int a2, int a3) { field_9389 = a0; weight = new class_6007(a1); field_9387 = a2; field_9388 = a3; }
        @Override public class_6007 method_34979() { return weight; }
    }
}
