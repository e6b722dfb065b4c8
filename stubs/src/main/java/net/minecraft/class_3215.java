// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_3215 {
    /** The world's generator: its biome source places the one biome every position lies in, the plains. */
    private final class_2794 generator = new class_2794(new class_1966(java.util.Set.of(class_1959.plains())));
    private final class_7869 placements = new class_7869();
    public class_2794 method_12129() { return generator; }
    public <T> void method_17297(class_3230<T> a0, class_1923 a1, int a2, T a3) { }
    public void method_18754(class_1297 a0, class_2596 a1) { }
    /** The world's structure placement calculator: the stand-in world places no structures. */
    public class_7869 method_46642() { return placements; }
    /** Loaded chunks: the stand-in's worlds load none. */
    public int method_14151() { return 0; }
    public class_3215() {}
}
