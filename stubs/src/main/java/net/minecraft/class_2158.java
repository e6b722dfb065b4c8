// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_2158 {
    private final class_2960 id;
    final java.util.List<String> lines;
    public class_2960 method_9194() { return id; }
    /** A function of the given command lines; they are read when it runs. */
    public static class_2158 method_9195(class_2960 a0, com.mojang.brigadier.CommandDispatcher<class_2168> a1, class_2168 a2, java.util.List<String> a3) { return new class_2158(a0, a3); }
    public class_2158() { this(null, java.util.List.of()); }
    class_2158(class_2960 id, java.util.List<String> lines) { this.id = id; this.lines = java.util.List.copyOf(lines); }
    public static class class_2161 {
        public class_2161() {}
    }
}
