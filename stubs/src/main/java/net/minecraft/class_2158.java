// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2158 {
    public class_2960 method_9194() { return null; }
    public static class_2158 method_9195(class_2960 a0, com.mojang.brigadier.CommandDispatcher<class_2168> a1, class_2168 a2, java.util.List<String> a3) { return new class_2158(); }
    public class_2158() {}
    public static class class_2161 {
        public class_2161() {}
    }
}
