// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An item: its settings (max count, max damage, rarity, fireproof, food); its names come from its registry id. */
public class class_1792 implements class_1935 {
    public static java.util.UUID field_8001 = java.util.UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    public int field_8013;
    private final int maxDamage;
    private final class_1814 rarity;
    private final boolean fireproof;
    private final class_4174 food;

    public class_1271 method_7836(class_1937 a0, class_1657 a1, class_1268 a2) { return class_1271.method_22430(a1.method_5998(a2)); }
    public void method_7840(class_1799 a0, class_1937 a1, class_1309 a2, int a3) { }
    public int method_7841() { return maxDamage; }
    public com.google.common.collect.Multimap<class_1320, class_1322> method_7844(class_1304 a0) { return com.google.common.collect.ImmutableMultimap.of(); }
    public class_2561 method_7848() { return class_2561.method_43471(method_7876()); }
    public void method_7851(class_1799 a0, class_1937 a1, java.util.List<class_2561> a2, class_1836 a3) { }
    public class_1799 method_7854() { return new class_1799(this); }
    public boolean method_7857() { return false; }
    public class_2561 method_7864(class_1799 a0) { return class_2561.method_43471(method_7866(a0)); }
    public String method_7866(class_1799 a0) { return method_7876(); }
    /** "item.namespace.path" from the item's id in the item registry. */
    public String method_7876() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return "item." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }
    /** How many ticks it can be used: 32 for a food, else 0. */
    public int method_7881(class_1799 a0) { return food != null ? 32 : 0; }
    public int method_7882() { return field_8013; }
    public class_1269 method_7884(class_1838 a0) { return class_1269.field_5811; }
    public boolean method_19263() { return method_19264() != null; }
    public class_4174 method_19264() { return food; }
    public boolean method_24358() { return fireproof; }
    public class_1792() { this(new class_1793()); }
    public class_1792(class_1792.class_1793 a0) {
        field_8013 = a0.maxCount;
        maxDamage = a0.maxDamage;
        rarity = a0.rarity;
        fireproof = a0.fireproof;
        food = a0.food;
    }
    @Override public class_1792 method_8389() { return this; }
    /** The rarity the settings gave. */
    class_1814 rarity() { return rarity; }
    @Override public String toString() { return class_7923.field_41178.method_10221(this).method_12832(); }

    /** The values an item is made with. */
    public static class class_1793 {
        int maxCount = 64;
        int maxDamage;
        class_1814 rarity = class_1814.field_8906;
        boolean fireproof;
        class_4174 food;

        public class_1792.class_1793 method_7889(int a0) { maxCount = a0; return this; }
        public class_1792.class_1793 method_7894(class_1814 a0) { rarity = a0; return this; }
        /** A damageable item stacks to one. */
        public class_1792.class_1793 method_7895(int a0) { maxDamage = a0; maxCount = 1; return this; }
        public class_1792.class_1793 method_24359() { fireproof = true; return this; }
        public class_1792.class_1793 method_19265(class_4174 a0) { food = a0; return this; }
        public class_1793() {}
    }
}
