// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The game rules: each boolean rule reads its value here, or the rule's default. */
public class class_1928 {
    private final java.util.Map<class_1928.class_4313<?>, Boolean> values = new java.util.HashMap<>();
    public boolean method_8355(class_1928.class_4313 a0) { return values.getOrDefault(a0, a0.initial); }
    /** Mob griefing and mob spawning are on by default; limited crafting is off. */
    public static class_1928.class_4313 field_19388 = new class_1928.class_4313<>(true);
    public static class_1928.class_4313 field_19390 = new class_1928.class_4313<>(true);
    public static class_1928.class_4313<?> field_19407 = new class_1928.class_4313<>();
    public class_1928() {}
    public static class class_4313<T> {
        final boolean initial;
        public class_4313() { this(false); }
        class_4313(boolean initial) { this.initial = initial; }
    }
}
