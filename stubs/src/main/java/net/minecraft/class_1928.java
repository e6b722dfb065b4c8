// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The game rules: each boolean rule reads its value here, or the rule's default; /gamerule sets it. */
public class class_1928 {
    /** The rules by the names /gamerule knows them by. */
    public static final java.util.Map<String, class_1928.class_4313<?>> NAMES = new java.util.LinkedHashMap<>();
    private final java.util.Map<class_1928.class_4313<?>, Boolean> values = new java.util.HashMap<>();
    public boolean method_8355(class_1928.class_4313 a0) { return values.getOrDefault(a0, a0.initial); }
    /** Gives the rule the value, as /gamerule does. */
    public void set(class_1928.class_4313<?> rule, boolean value) { values.put(rule, value); }
    /** Mob griefing and mob spawning are on by default; limited crafting is off. */
    public static class_1928.class_4313 field_19388 = new class_1928.class_4313<>("mobGriefing", true);
    public static class_1928.class_4313 field_19390 = new class_1928.class_4313<>("doMobSpawning", true);
    public static class_1928.class_4313<?> field_19407 = new class_1928.class_4313<>("doLimitedCrafting", false);
    public class_1928() {}
    public static class class_4313<T> {
        final boolean initial;
        public class_4313() { this.initial = false; }
        class_4313(String name, boolean initial) { this.initial = initial; NAMES.put(name, this); }
    }
}
