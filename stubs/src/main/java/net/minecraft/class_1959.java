// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1959 {
    /** The one plain biome every position lies in here. */
    static final class_6880<class_1959> PLAIN = new class_6880.class_6883<>(null, new class_1959());
    private final class_5483 spawns = new class_5483();
    public class_5483 method_30966() { return spawns; }
    public class_1959() {}
}
